/*
 * Holds one shopping list: its entries, its categories and the metadata used to sync it (uuid,
 * changed date, deleted flag). Entries refer to their category by uuid, and every lookup is a
 * linear scan by name or uuid. getListItems flattens the data into display rows (category headers
 * with their open entries, then a done header with dismissed entries), and syncData writes edited
 * rows back onto the same Entry objects and saves through the owning MainList. removeEntry,
 * removeCategory and syncData mark objects deleted instead of removing them, so merge can pass
 * deletions on by comparing changed timestamps.
 */
package de.galvelio.shoppinglist;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

public class ShoppingList implements Comparable<ShoppingList>{
	private ArrayList<Entry> entries = new ArrayList<Entry>();
	private final ArrayList<Category> categories = new ArrayList<Category>();
	private String name = new String();
	private String uuid = new String();
	private boolean deleted = false;
	private Date changed = new Date();
	private final MainList mainList;

	/**
	 * Format number written first by writeObject; readObject treats 0 as the old layout without
	 * uuid, changed date and deleted flag.
	 */
	private static int version = 1;

	public ShoppingList(final MainList mainList) {
		super();
		this.mainList = mainList;
		// Merging matches lists and their contents by uuid, so a new list gets a random one unless
		// setUuid or readObject replaces it.
		uuid = UUID.randomUUID().toString();
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(final boolean deleted) {
		this.deleted = deleted;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}
	
	public void createSampleList(final int type, final Context context) {
		switch (type) {
		case 0:
			name = context.getString(R.string.groceries);
			final Category cat = new Category(name);
			// Fixed uuids (the localized name for the category, literal words for the entries)
			// mean that creating the sample twice gives objects with matching uuids, which
			// mergeEntry and mergeCategory then treat as the same objects.
			cat.setUuid(name);
			addEntry(context.getString(R.string.bread), cat).setUuid("Bread");
			addEntry(context.getString(R.string.butter), cat).setUuid("Butter");
			addEntry(context.getString(R.string.cheese), cat).setUuid("Cheese");
			break;
		default:
			break;
		}
	}

	/**
	 * An exact name match revives the existing entry and moves it to the category; the category is
	 * only added for a new entry, which then takes the listed category of that name.
	 */
	public Entry addEntry(final String name, final Category category) {
		Entry e = findEntryByName(name);
		if (e != null) {
			e.setCategoryUuid(category.getUuid());
			e.setDismissed(false);
			e.setDeleted(false);
			e.setChangedToNow();
		} else {
			e = new Entry(name, category.getUuid());
			e.setChangedToNow();
			entries.add(e);
			addCategory(category);
			e.setCategoryUuid(findCategoryByName(category.getName()).getUuid());
		}
		return e;
	}

	/**
	 * Exact, case-sensitive match on the first entry found, including dismissed or deleted ones;
	 * null when none matches.
	 */
	Entry findEntryByName(final String name) {
		for (final Entry entry : entries)
			if (entry.getName().equals(name))
				return entry;
		return null;
	}
	
	Entry findEntryByUuid(final String uuid) {
		for (final Entry entry : entries)
			if (entry.getUuid().equals(uuid))
				return entry;
		return null;
	}

	/**
	 * Names are unique among categories: a second category with an existing name is dropped and
	 * the listed one is revived instead.
	 */
	public void addCategory(final Category category) {
		final Category cat = findCategoryByName(category.getName());
		if (cat == null)
			categories.add(category);
		else
			cat.setDeleted(false);
	}

	Category findCategoryByName(final String name) {
		for (final Category category : categories)
			if (category.getName().equals(name))
				return category;
		return null;
	}

	/**
	 * Returns the live list, so callers' changes alter this shopping list; getListItems also
	 * re-sorts it in place.
	 */
	public ArrayList<Category> getCategories() {
		return categories;
	}

	public ArrayList<Entry> getUnDismissedEntries() {
		final ArrayList<Entry> res = new ArrayList<Entry>();
		for (final Entry e : entries)
			if (!e.isDismissed())
				res.add(e);
		return res;
	}

	public ArrayList<Entry> getEntries() {
		return entries;
	}

	public void setEntries(final ArrayList<Entry> entries) {
		this.entries = entries;
	}

	public ArrayList<ListItem> getListItems(final Context context) {
		final ArrayList<ListItem> result = new ArrayList<ListItem>();
		// Sorts the shared category list in place, so getCategories sees this order afterwards.
		Collections.sort(categories);
		for (final Category cat : categories) {
			final ArrayList<Entry> ents = getEntriesForCategory(cat.getUuid(),
					true);
			// Deleted entries are left out, so a header appears only with items under it.
			for (final Iterator<Entry> it = ents.iterator(); it.hasNext();)
				if (it.next().isDeleted())
					it.remove();
			if (ents.size() > 0) {
				result.add(new ListItem(cat.getName(), cat)); // header
				Collections.sort(ents);
				for (final Entry e : ents)
					result.add(new ListItem(e.getName(), e,
							ListItem.ItemType.Item, cat.getName(),
							cat.getOrder(), cat.getColor()));
			}
		}

		// Dismissed
		final ListItem done = new ListItem(context.getString(R.string.done), null,
				ListItem.ItemType.Header, "", 0, 0);
		// The done header is added even when nothing is dismissed.
		done.setDoneHeader(true);
		result.add(done);

		final ArrayList<Entry> dismissed = getDismissedEntries();
		if (dismissed.size() > 0) {
			Collections.sort(dismissed);
			for (final Entry e : dismissed) {
				if (!e.isDeleted()) {
					// Dismissed rows still carry their category's name, order and color, found
					// through the entry's category uuid.
					final Category cat = findCategoryByUuid(e
							.getCategoryUuid());
					result.add(new ListItem(e.getName(), e,
							ListItem.ItemType.DismissedItem, cat.getName(), cat
									.getOrder(), cat.getColor()));
				}
			}
		}
		return result;
	}

	/**
	 * The first argument is matched against category uuids. Entries marked deleted are included;
	 * getListItems filters them out.
	 */
	public ArrayList<Entry> getEntriesForCategory(final String category,
			final boolean skipDismissed) {
		final ArrayList<Entry> res = new ArrayList<Entry>();
		for (final Entry e : entries)
			if (e.getCategoryUuid().equals(category))
				if (skipDismissed) {
					if (!e.isDismissed())
						res.add(e);
				} else
					res.add(e);
		return res;
	}

	public ArrayList<Entry> getDismissedEntries() {
		final ArrayList<Entry> res = new ArrayList<Entry>();
		for (final Entry e : entries)
			if (e.isDismissed())
				res.add(e);
		return res;
	}

	Category findCategoryByUuid(final String uuid) {
		for (final Category category : categories)
			if (category.getUuid().equals(uuid))
				return category;
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public int compareTo(final ShoppingList other) {
		return name.compareTo(other.name);
	}

	/**
	 * Matches names ignoring case, unlike addEntry(String, Category); on a match only the category
	 * uuid is copied and the passed entry is not added.
	 */
	public void addEntry(final Entry ent) {
		// Check if entry with same name exists
		for (final Entry e : entries)
			if (e.getName().equalsIgnoreCase(ent.getName())) {
				e.setCategoryUuid(ent.getCategoryUuid());
				return;
			}
		entries.add(ent);
	}

	public ArrayList<String> getEntryStrings() {
		final ArrayList<String> result = new ArrayList<String>();
		for (final Entry ent : entries)
			result.add(ent.getName());
		final Collator collator = java.text.Collator.getInstance(Locale
				.getDefault());
		// PRIMARY strength compares base letters only, so "apple" and "Apple" sort together.
		collator.setStrength(java.text.Collator.PRIMARY);
		Collections.sort(result, collator); // Sort case insensitive
		return result;
	}

	public void removeEntry(final String name) {
		for (final Entry ent : entries) {
			if (ent.getName().equals(name)) {
				// Touching the timestamp lets merge carry the deletion to other copies, since
				// newer changed dates win there.
				ent.setChangedToNow();
				ent.setDeleted(true);
				return;
			}
		}
	}

	/**
	 * Rows are matched to entries by object identity, so listItems must come from getListItems on
	 * this same list. An entry with no row is marked deleted, which also keeps already deleted
	 * entries deleted, since getListItems leaves them out.
	 */
	public void syncData(final ArrayList<ListItem> listItems,
			final boolean setOrders) {
		for (final Entry e : entries) {
			boolean found = false;
			for (final ListItem li : listItems)
				if (li.getObject() == e) {
					found = true;
					e.setName(li.getText());
					// The row type alone decides dismissal: a row moved below the done header
					// becomes dismissed.
					e.setDismissed(li.getType() == ListItem.ItemType.DismissedItem);
					e.setDeleted(false);
					if (li.isModified()) e.setChangedToNow();
					break;
				}
			if (!found)
				e.setDeleted(true); // Mark this entry as deleted
		}
		// Header rows get consecutive order numbers in display order, e.g. headers Fruit then
		// Dairy get 0 and 1.
		int order = 0;
		if (setOrders) {
			for (final ListItem li : listItems) {
				if (li.isHeader()) {
					final Category c = findCategoryByName(li.getText());
					c.setOrder(order);
					c.setChangedToNow();
					order++;
				}
			}
		}
		// Every sync saves at once.
		mainList.getMainActivity().doSave();
	}

	/**
	 * Reads fields in the order writeObject writes them: version, name, category count and
	 * categories, entry count and entries, then uuid, changed date and deleted flag for version 1
	 * and later.
	 */
	public void readObject(final ObjectInputStream in) {
		// Any exception prints a stack trace and is passed on, so the caller drops the half-read
		// list.
		try {
			final int version = in.readInt();

			name = (String) in.readObject();

			// Clearing first replaces, rather than appends to, any categories already held.
			categories.clear();
			int count = in.readInt();
			if (count > 0)
				for (int i = 0; i < count; i++) {
					final Category c = new Category();
					c.readObject(in);
					categories.add(c);
				}

			entries.clear();
			count = in.readInt();
			if (count > 0)
				for (int i = 0; i < count; i++) {
					final Entry e = new Entry();
					e.readObject(in);
					entries.add(e);
				}

			// Restore the uuids for the list categories
			if (version == 0)
				for (final Entry e : entries) {
					// Version 0 streams stored the category name in the entry's category field; it
					// is swapped for that category's uuid.
					final String catName = e.getCategoryUuid();
					final Category cat = findCategoryByName(catName);
					e.setCategoryUuid(cat.getUuid());
				}

			if (version == 0)
				uuid = name; // Simply use the listname as the uuid to "upgrade"
								// from a version without this

			if (version > 0) {
				// For version 0 these fields keep their current values, such as the construction
				// time for changed.
				uuid = (String) in.readObject();
				changed = (Date) in.readObject();
				deleted = in.readBoolean();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	public void writeObject(final ObjectOutputStream out) {
		try {
			// Always writes the current format, so a version 0 list is saved in the newer layout.
			out.writeInt(version);

			out.writeObject(name);

			int count = categories.size();
			out.writeInt(count);
			for (final Category cat : categories)
				cat.writeObject(out);

			count = entries.size();
			out.writeInt(count);
			for (final Entry ent : entries)
				ent.writeObject(out);

			out.writeObject(uuid);

			out.writeObject(changed);

			out.writeBoolean(deleted);
		} catch (final Exception e) {
			// Failures are printed and not rethrown, unlike readObject.
			e.printStackTrace();
		}
	}

	public ArrayList<String> getCategoriesAsStrings() {
		final ArrayList<String> res = new ArrayList<String>();
		for (final Category cat : categories)
			if (!cat.isDeleted()) // Exclude categories marked as deleted
				res.add(cat.getName());
		final Collator collator = java.text.Collator.getInstance(Locale
				.getDefault());
		collator.setStrength(java.text.Collator.PRIMARY);
		Collections.sort(res, collator); // Sort case insensitive
		return res;
	}

	public void removeCategory(final String name, final Context context) {
		final Category cat = findCategoryByName(name);
		// The category stays in the list with a fresh timestamp, so merge passes the deletion on.
		cat.setDeleted(true);
		cat.setChangedToNow();

		// By deleting a category, set associated entries to undefined category
		final Category undef = findCategoryByName(context.getString(R.string.uncategorized));
		for (final Entry e : entries)
			if (e.getCategoryUuid() != null && e.getCategoryUuid().equals(cat.getUuid()))
				e.setCategoryUuid(undef.getUuid());
	}

	/**
	 * hasChanged is a one-element out flag that is only ever set to true here, so the caller
	 * clears it first. List fields are taken from the other copy only when its changed date is
	 * strictly newer, e.g. 10:05 against our 10:00; on a tie ours is kept. Entries and categories
	 * are merged whatever the list dates are.
	 */
	public void merge(final ShoppingList otherList, final boolean[] hasChanged) {
		if (otherList.getChanged().getTime() > getChanged().getTime()) {
			deleted = otherList.deleted;
			changed = otherList.changed;
			name = otherList.name;
			hasChanged[0] = true;
		}
		for (final Entry otherEntry : otherList.getEntries())
			mergeEntry(otherEntry, hasChanged);
	
		for (final Category otherCat : otherList.getCategories())
			mergeCategory(otherCat, hasChanged);
	}
	
	public void mergeEntry(final Entry otherEntry, final boolean[] hasChanged) {
		final Entry entry = findEntryByUuid(otherEntry.getUuid());
		if (entry != null) {
			if (otherEntry.getChanged().getTime() > entry.getChanged().getTime()) {
				entry.set(otherEntry);
				hasChanged[0] = true;
			}
		}
		else {
			// An entry unknown here is added as the other list's own object.
			entries.add(otherEntry);
			hasChanged[0] = true;
		}
	}
	
	public void mergeCategory(final Category otherCategory, final boolean[] hasChanged) {
		final Category category = findCategoryByUuid(otherCategory.getUuid());
		if (category != null) {
			// As with entries, the newer changed date wins and a tie keeps the local category.
			if (otherCategory.getChanged().getTime() > category.getChanged().getTime()) {
				category.set(otherCategory);
				hasChanged[0] = true;
			}
		}
		else {
			categories.add(otherCategory);
			hasChanged[0] = true;
		}
	}

	public Date getChanged() {
		return changed;
	}

	public void setChanged(final Date changed) {
		this.changed = changed;
	}
}
