/*
 * Holds the app's shopping lists in memory and stores them in one binary file on external storage.
 * Counting and lookup by position skip lists flagged as deleted. Other lookups find a list by name
 * or by uuid, and merge combines another set of lists into this one by uuid. The file holds an int
 * version, then a categories section and an entries section (both written with a count of 0, and
 * read only to skip past them), then a count of shopping lists followed by each list's own
 * serialized data. Every read and write catches and prints its own exceptions and does not pass
 * them on.
 */
package de.galvelio.shoppinglist;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MainList extends ArrayList<ShoppingList> {

	private static final long	serialVersionUID		= 1L;

	public static final String	SHOPPING_LIST_FOLDER	= "/ShoppingList";
	public static final String	SHOPPING_LIST_BIN		= "ShoppingList.bin";
	public static final String	SHOPPING_LIST_BAK		= "ShoppingList.bak";
	private static final String	SHOPPING_LIST_TXT		= "ShoppingList.txt";
	public static final String	FILE_NAME				= "/Data.txt";
	public static final String	FILE_NAME2				= "/Backlist.txt";

	public static final String	PREF_LAST_LIST			= "pref_last_list";

	private MainActivity mainActivity;

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Counts only lists whose deleted flag is clear; an empty or fully deleted set gives 0.
	 */
	public int sizeWithoutDeleted() {
		int c = 0;
		for (ShoppingList sl : this) {
			if (!sl.isDeleted())
				c++;
		}
		return c;
	}

	/**
	 * The list at a position among the lists that are not deleted, as the drawer numbers them, or
	 * null.
	 */
	public ShoppingList getWithoutDeleted(int position) {
		for (ShoppingList sl : this) {
			// The comparison runs before the decrement, so position counts down only on visible
			// lists: for [A, B(deleted), C] and position 1, A brings it to 0, B is skipped and C
			// matches; a negative or too large position gives null.
			if (!sl.isDeleted() && position-- == 0)
				return sl;
		}
		return null;
	}

	/**
	 * The position of the list among the lists that are not deleted, or -1.
	 */
	public int indexWithoutDeleted(ShoppingList list) {
		int position = 0;
		for (ShoppingList sl : this) {
			// Compares by identity, so only this exact instance is found, not an equal copy; a
			// deleted instance gives -1 rather than its slot.
			if (sl == list)
				return list.isDeleted() ? -1 : position;
			if (!sl.isDeleted())
				position++;
		}
		return -1;
	}

	/**
	 * Builds a single list with the fixed uuid "FirstList" and the current time as its change
	 * date, filled by the list's own sample routine.
	 */
	public void createSampleData(Context c) {
		ShoppingList s = new ShoppingList(this);
		s.setUuid("FirstList");
		s.setChanged(new Date());
		s.createSampleList(0, c);
		add(s);
	}

	public ArrayList<String> getNames() {
		ArrayList<String> res = new ArrayList<String>();
		for (ShoppingList s : this) {
			res.add(s.getName());
		}
		return res;
	}

	public ShoppingList find(String name) {
		for (ShoppingList s : this) {
			// Matching ignores case and the first list in order wins; a null name never matches,
			// so it gives null.
			if (s.getName().equalsIgnoreCase(name))
				return s;
		}
		return null;
	}

	// Entries are read only to skip their section of the file.
	private void readEntriesFromFile(ObjectInputStream ois) {
		try {
			// Each object's readObject consumes its own bytes, so the stream lands at the start of
			// the next section; the objects are then dropped.
			int count = ois.readInt();
			for (int i = 0; i < count; i++) {
				Entry e = new Entry();
				e.readObject(ois);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeEntriesToFile(ObjectOutputStream oos) {
		try {
			// A count of 0 leaves this section empty, so the matching reader skips nothing in
			// files this class writes.
			oos.writeInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Categories are read only to skip their section of the file.
	private void readCategoriesFromFile(ObjectInputStream ois) {
		try {
			int count = ois.readInt();
			for (int i = 0; i < count; i++) {
				Category c = new Category();
				c.readObject(ois);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeCategoriesToFile(ObjectOutputStream oos) {
		try {
			oos.writeInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readShoppingListsFromFile(ObjectInputStream ois) {
		try {
			// Clearing first makes the file replace the lists in memory; if reading fails partway,
			// the lists read so far stay, and they are left unsorted because the sort is never
			// reached.
			clear();
			int count = ois.readInt();
			for (int i = 0; i < count; i++) {
				ShoppingList s = new ShoppingList(this);
				s.readObject(ois);
				add(s);
			}
			// Relies on ShoppingList's natural ordering, so the order after loading can differ
			// from the order in the file.
			Collections.sort(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeShoppingListsToFile(ObjectOutputStream oos) {
		try {
			int count = size();
			// Writes the count and then every list, deleted ones included, in the layout
			// readShoppingListsFromFile expects.
			oos.writeInt(count);
			for (ShoppingList s : this) {
				s.writeObject(oos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ShoppingList findShoppingList(String uuid) {
		for (ShoppingList sl : this) {
			if (sl.getUuid().equals(uuid))
				return sl;
		}
		return null;
	}

	private void mergeShoppingList(ShoppingList othersl, boolean[] hasChanged) {
		// hasChanged is a one-element array used as an out flag; a list new to this set is added
		// as the same instance and sets it, while known lists pass the flag on to their own merge.
		ShoppingList sl = findShoppingList(othersl.getUuid());
		if (sl != null) {
			sl.merge(othersl, hasChanged);
		} else {
			hasChanged[0] = true;
			add(othersl);
		}
	}

	/**
	 * The flag is only ever set here, never reset, so the caller must clear it first.
	 */
	public void merge(MainList otherList, boolean[] changed) {
		for (ShoppingList othersl : otherList) {
			mergeShoppingList(othersl, changed);
		}
	}

	public int readFile(InputStream is) {
		// Stays 0 if the stream fails before the version is read, for example on a file that is
		// not an object stream.
		int version = 0;
		try {
			ObjectInputStream ois = new ObjectInputStream(is);
			version = ois.readInt();
			// The three sections must be read in the order writeFile wrote them, because each one
			// starts where the last one stopped.
			readCategoriesFromFile(ois);
			readEntriesFromFile(ois);
			readShoppingListsFromFile(ois);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	public static final String ENCODING = "UTF-16";

	public String writeFile(String fileName) {
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fileName))) {
			// Version number 1 is written first; readFile hands this value back to its caller.
			oos.writeInt(1);
			writeCategoriesToFile(oos);
			writeEntriesToFile(oos);
			writeShoppingListsToFile(oos);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned even when writing failed.
		return fileName;
	}

	public void save() {
		saveFile(SHOPPING_LIST_BIN);
	}

	public void saveBak() {
		saveFile(SHOPPING_LIST_BAK);
	}

	private void saveFile(String fileName) {
		try {
			File root = Environment.getExternalStorageDirectory();
			// When the storage root is not writable nothing is saved and no error is reported; the
			// file goes to <root>/ShoppingList/<fileName>.
			if (root.canWrite()) {
				File dir = new File(root.getAbsolutePath() + SHOPPING_LIST_FOLDER);
				dir.mkdirs();
				String filePath = dir + "/" + fileName;
				writeFile(filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void load() {
		loadFile(SHOPPING_LIST_BIN);
	}

	public void loadBak() {
		loadFile(SHOPPING_LIST_BAK);
	}

	private void loadFile(String fileName) {
		try {
			File root = Environment.getExternalStorageDirectory();
			// A missing file throws FileNotFoundException, which the catch below prints, leaving
			// the lists in memory unchanged.
			if (root.canRead()) {
				File dir = new File(root.getAbsolutePath() + SHOPPING_LIST_FOLDER);
				dir.mkdirs();
				String filePath = dir + "/" + fileName;
				InputStream is = new FileInputStream(filePath);
				readFile(is);
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getFileSize() {
		try {
			File root = Environment.getExternalStorageDirectory();
			if (root.canRead()) {
				File dir = new File(root.getAbsolutePath() + SHOPPING_LIST_FOLDER);
				dir.mkdirs();
				String filePath = dir + "/" + SHOPPING_LIST_BIN;
				File file = new File(filePath);
				// File.length gives 0 for a file that does not exist, and 0 is also returned when
				// the storage root cannot be read.
				return file.length();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
