/*
 * Holds one shopping-list category: a name, a color int, a sort order, a random UUID as its
 * identity, a last-changed date and a deleted flag. compareTo sorts by order first and by
 * locale-aware name second. writeObject and readObject exchange the fields in one fixed sequence
 * headed by a version int, and readObject must read them back in exactly that sequence.
 */
package de.galvelio.shoppinglist;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Category implements Comparable<Category> {
	/**
	 * Written at the head of every stream; readObject branches on the value it reads back.
	 */
	private static int version = 1;
	private String name = new String();
	private String uuid = new String();
	private Date changed = new Date();
	private boolean deleted = false;
	private int color = 0xff009688;
	private int order = 0;
	
	Category()
	{
		uuid = UUID.randomUUID().toString();
	}
	
	Category(String name)
	{
		uuid = UUID.randomUUID().toString();
		this.name = name;
		this.order = 0;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Copies every field except uuid, so the target keeps its identity while taking on the other
	 * category's content and changed date.
	 */
	public void set(Category otherCategory) {
		this.name = otherCategory.name;
		this.changed = otherCategory.changed;
		this.deleted = otherCategory.deleted;
		this.order = otherCategory.order;
		this.color = otherCategory.color;

	}
	
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Date getChanged() {
		return changed;
	}

	public void setChanged(Date changed) {
		this.changed = changed;
	}

	public void setChangedToNow() {
		this.setChanged( new Date());
	}

	@Override
	public int compareTo(Category arg0) {
		int compare = 0;
		
		// Equal orders fall back to names at PRIMARY strength, so "apple" and "Apple" compare as
		// 0; otherwise order 1 against order 3 gives -2 and the first sorts earlier.
		if(arg0.order == this.order)
		{
		Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.PRIMARY);
		compare = collator.compare(this.name, arg0.name);
		}
		else{
			compare = this.order - arg0.order;
		}
		
		return compare;
	}
	
	public void writeObject(ObjectOutputStream out) throws IOException {
    	// Save class version as first object in file
        out.writeInt(version);
        // Save identifier
        out.writeObject(name);
        out.writeInt(color);
        out.writeInt(order);
        // Save category UUID
        out.writeObject(uuid);
        // Save changed date
        out.writeObject(changed);
        // Deleted object
        out.writeBoolean(deleted);
    }
    
    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // A version-0 stream still carries color and order, so these reads are shared by both
        // versions.
        int version = in.readInt();
        name = (String)in.readObject();
        color = in.readInt();
        order = in.readInt();
        
        // No UUID was saved in old version, so use the name as an UUID
        // to build a static relation
        if(version == 0) {
        	// Version 0 also leaves changed at construction time and deleted false, since neither
        	// is in the stream.
        	uuid = name;
        }
        if(version > 0) {
        	uuid = (String)in.readObject();
        	changed = (Date) in.readObject();
        	deleted = in.readBoolean();
        }
    }
}
