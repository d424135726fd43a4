/*
 * Robolectric tests of the model rules without any screen. They check how ShoppingList orders
 * categories and entries into rows, how MainList writes and reads its version-1 file, and how it
 * reads a version-0 file. They also check how merging takes newer changes. Rows come from
 * getListItems, with category headers and the done header put in brackets.
 */
package de.galvelio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Builds a Category with an explicit sort order.
	 */
	private static Category category(String name, int order) {
		Category category = new Category(name);
		category.setOrder(order);
		return category;
	}

	private static List<String> rows(ShoppingList list) {
		List<String> rows = new ArrayList<>();
		for (ListItem item : list.getListItems(RuntimeEnvironment.getApplication()))
			rows.add(item.isHeader() || item.isDoneHeader() ? "[" + item.getText() + "]" : item.getText());
		return rows;
	}

	@Test
	public void categoriesSortByOrderThenNameAndEntriesByName() {
		ShoppingList list = new ShoppingList(new MainList());
		// Äpfel and bakery share order 0, and Drinks has order 1, so Drinks would sort after both.
		Category drinks = category("Drinks", 1), bakery = category("bakery", 0), fruit = category("Äpfel", 0);
		list.addEntry("Water", drinks);
		list.addEntry("rolls", bakery);
		list.addEntry("Bread", bakery);
		list.addEntry("Cherry", fruit);
		list.addEntry("banana", fruit);
		list.addEntry("Apple", fruit).setDismissed(true);
		list.addEntry("Tea", drinks).setDismissed(true);
		// Removing Water leaves Drinks without open entries, so no Drinks header appears. Tea is
		// done and is still listed under Done.
		list.removeEntry("Water");
		// Äpfel precedes bakery and banana precedes Cherry, so names are compared
		// case-insensitively and not by raw character codes. Done entries follow the done header
		// whatever their category.
		assertEquals(Arrays.asList("[Äpfel]", "banana", "Cherry", "[bakery]", "Bread", "rolls", "[Done]", "Apple", "Tea"),
				rows(list));
	}

	@Test
	public void version1FileKeepsEverything() throws IOException {
		MainList lists = new MainList();
		ShoppingList list = new ShoppingList(lists);
		list.setName("Groceries");
		Category dairy = category("Dairy", 2);
		dairy.setColor(-1552832);
		list.addEntry("Milk", dairy).setDismissed(true);
		list.addEntry("Cheese", dairy).setDeleted(true);
		lists.add(list);
		ShoppingList gone = new ShoppingList(lists);
		gone.setName("Old");
		gone.setDeleted(true);
		lists.add(gone);
		File file = File.createTempFile("lists", ".bin");
		lists.writeFile(file.getPath());

		MainList read = new MainList();
		// readFile returns the version it read, which is 1 for a file written by writeFile.
		assertEquals(1, read.readFile(new FileInputStream(file)));
		ShoppingList back = read.findShoppingList(list.getUuid());
		assertEquals("Groceries", back.getName());
		// The change timestamp is written and read back exactly.
		assertEquals(list.getChanged(), back.getChanged());
		// Deleted lists are kept in the file with their flag, not dropped.
		assertTrue(read.findShoppingList(gone.getUuid()).isDeleted());
		Category dairyBack = back.findCategoryByUuid(dairy.getUuid());
		assertEquals(Arrays.asList("Dairy", 2, -1552832), Arrays.asList(dairyBack.getName(), dairyBack.getOrder(), dairyBack.getColor()));
		Entry milk = back.findEntryByName("Milk");
		// Dismissed and deleted flags and the category link by uuid all come back.
		assertEquals(Arrays.asList(true, false, dairy.getUuid()), Arrays.asList(milk.isDismissed(), milk.isDeleted(), milk.getCategoryUuid()));
		assertTrue(back.findEntryByName("Cheese").isDeleted());

		// A file cut short in its last list keeps the whole lists before it.
		byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
		MainList cut = new MainList();
		// Cutting the last 10 bytes breaks the final list. readFile must not throw, and it keeps
		// Groceries.
		cut.readFile(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 10)));
		assertEquals(Arrays.asList("Groceries"), cut.getNames());
	}

	@Test
	public void version0FileLinksEntriesByCategoryName() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeInt(0); // file version
		out.writeInt(0); // no categories
		out.writeInt(0); // no entries
		out.writeInt(1); // one list
		out.writeInt(0); // list version
		out.writeObject("Groceries");
		// One category in this list.
		out.writeInt(1);
		out.writeInt(0); // category version
		out.writeObject("Dairy");
		// Colour, then order, as the later assertion reads them back.
		out.writeInt(-1552832);
		out.writeInt(3);
		// One entry in this list.
		out.writeInt(1);
		out.writeInt(0); // entry version
		out.writeObject("Milk");
		// In version 0, an entry names its category instead of pointing to a uuid.
		out.writeObject("Dairy");
		out.writeBoolean(true);
		out.close();

		MainList read = new MainList();
		assertEquals(0, read.readFile(new ByteArrayInputStream(bytes.toByteArray())));
		// A version-0 file has no uuids, so names stand in as uuids for the list, the category and
		// the entry.
		ShoppingList list = read.findShoppingList("Groceries");
		Category dairy = list.findCategoryByUuid("Dairy");
		assertEquals(Arrays.asList("Dairy", 3, -1552832), Arrays.asList(dairy.getName(), dairy.getOrder(), dairy.getColor()));
		Entry milk = list.findEntryByUuid("Milk");
		assertEquals(Arrays.asList("Milk", "Dairy", true), Arrays.asList(milk.getName(), milk.getCategoryUuid(), milk.isDismissed()));
	}

	@Test
	public void mergeTakesNewerChangesAndAddsWhatIsUnknown() {
		MainList here = new MainList(), there = new MainList();
		ShoppingList mine = new ShoppingList(here), theirs = new ShoppingList(there), newList = new ShoppingList(there);
		mine.setUuid("list");
		theirs.setUuid("list");
		mine.setName("Groceries");
		theirs.setName("Food");
		mine.setChanged(new java.util.Date(1000));
		// Their list was changed later, so its name Food wins the merge.
		theirs.setChanged(new java.util.Date(2000));
		Category category = category("Dairy", 0);
		mine.addEntry("Milk", category).setChanged(new java.util.Date(1000));
		Entry milk = theirs.addEntry("Milk", category);
		milk.setUuid(mine.findEntryByName("Milk").getUuid());
		milk.setName("Oat milk");
		// Their Milk is older than ours (500 against 1000), so our name Milk is kept.
		milk.setChanged(new java.util.Date(500));
		theirs.addEntry("Eggs", category);
		here.add(mine);
		there.add(theirs);
		there.add(newList);

		// A one-element array serves as an out-parameter that merge sets when it changes
		// something.
		boolean[] changed = { false };
		here.merge(there, changed);
		assertTrue(changed[0]);
		assertEquals("Food", mine.getName());
		// Eggs exists only on their side and is added. The unknown list is added too, giving 2
		// lists.
		assertEquals(Arrays.asList("Eggs", "Milk"), mine.getEntryStrings());
		assertEquals(2, here.size());

		// Nothing newer: nothing changes.
		changed[0] = false;
		// Both sides now hold the same data, so merging again changes nothing and leaves the flag
		// false.
		mine.merge(theirs, changed);
		assertEquals(false, changed[0]);
	}
}
