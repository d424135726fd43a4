/*
 * Holds one shopping-list item: its name, the UUID of its category, a dismissed flag, its own
 * random UUID, a deleted flag and a last-changed date. Entries sort by name alone, locale-aware
 * and at primary strength. writeObject and readObject exchange the fields in one fixed sequence
 * behind a version int; a version-0 stream ends after the dismissed flag and the name is reused as
 * the UUID.
 */
package de.galvelio.shoppinglist;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Entry implements Comparable<Entry> {
	private static int version = 1;
	private String name = new String();
	private String categoryUuid = new String();
	private boolean dismissed = false;
	private String uuid = new String();
	private boolean deleted = false;
	private Date changed = new Date();

	public Entry() {
		this.uuid = UUID.randomUUID().toString();
	}

	/**
	 * The second argument is stored as categoryUuid, so it links the entry to a category by that
	 * category's UUID.
	 */
	public Entry(String name, String category) {
		this.uuid = UUID.randomUUID().toString();
		this.changed = new Date();
		this.name = name;
		this.categoryUuid = category;
	}

	public String getName() {
		return name;
	}

	public void setChangedToNow() {
		this.setChanged(new Date());
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Copies all content but uuid; changed is taken from the other entry rather than set to now.
	 */
	public void set(Entry otherEntry) {
		this.name = otherEntry.name;
		this.categoryUuid = otherEntry.categoryUuid;
		this.dismissed = otherEntry.dismissed;
		this.deleted = otherEntry.deleted;
		this.changed = otherEntry.changed;

	}

	public String getCategoryUuid() {
		return categoryUuid;
	}

	public void setCategoryUuid(String categoryUuid) {
		this.categoryUuid = categoryUuid;
	}

	public boolean isDismissed() {
		return dismissed;
	}

	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Unlike the other setters, replacing the UUID also stamps changed with the current time.
	 */
	public void setUuid(String uuid) {
		this.changed = new Date();
		this.uuid = uuid;
	}

	public Date getChanged() {
		return changed;
	}

	public void setChanged(Date changed) {
		this.changed = changed;
	}

	@Override
	public int compareTo(Entry arg0) {
		// PRIMARY strength ignores case and accent differences, so "Milk" and "milk" compare as 0.
		Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.PRIMARY);
		return collator.compare(this.name, arg0.name);
	}

	public void writeObject(ObjectOutputStream out) throws IOException {
		// Save class version as first object in file
		out.writeInt(version);
		// Save name of entry
		out.writeObject(name);
		// Save category UUID
		out.writeObject(categoryUuid);
		// Save dismiss state
		out.writeBoolean(dismissed);
		// Save entry UUID
		out.writeObject(uuid);
		// Save changed date
		out.writeObject(changed);
		// Deleted object
		out.writeBoolean(deleted);
	}

	public void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		int version = in.readInt();
		name = (String) in.readObject();
		categoryUuid = (String) in.readObject();
		dismissed = in.readBoolean();

		// No UUID was saved in old version, so use the name as an UUID
		// to build a static relation
		if (version == 0) {
			// Version 0 leaves changed at construction time and deleted false, since neither is in
			// the stream.
			uuid = name;
		}
		if (version > 0) {
			uuid = (String) in.readObject();
			changed = (Date) in.readObject();
			deleted = in.readBoolean();
		}
	}
}
