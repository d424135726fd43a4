/*
 * Robolectric tests of the entry screen: adding, renaming, moving and deleting entries, and
 * adding, editing and deleting categories. Each test is checked through the rows the main list
 * shows afterwards. Each test starts from cleared static lists and a launched MainActivity, whose
 * list holds Groceries with Bread, Butter and Cheese, as the expected rows show. Host drives the
 * screens, hands results back with close and waits for background work before rows are read.
 */
package de.galvelio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
	private MainActivity main;

	@Before
	public void start() {
		// Clears static lists left by an earlier test in the same JVM before launching.
		Host.newProcess();
		main = Host.launch();
	}

	@Test
	public void addEntriesUnderUncategorized() {
		EntryActivity entry = Host.openNewEntry(main);
		MyAutoCompleteTextView name = entry.findViewById(R.id.editTextName);
		// Suggestions load in the background, so they are awaited before the popup is checked. The
		// popup shows on an empty field because MyAutoCompleteTextView filters at any length.
		Host.awaitBackground();
		assertTrue(name.isPopupShowing());
		assertEquals(3, name.getAdapter().getCount());
		Host.typeName(entry, "Milk");
		// Save & new clears the name and keeps the screen open for the next entry.
		entry.findViewById(R.id.btnSaveKeep).performClick();
		assertEquals("", ((TextView) entry.findViewById(R.id.editTextName)).getText().toString());
		assertFalse(entry.isFinishing());
		// A name of only spaces is refused, so Save leaves the screen open.
		Host.typeName(entry, "  ");
		entry.findViewById(R.id.btnSaveClose).performClick();
		assertFalse(entry.isFinishing());
		Host.typeName(entry, "Eggs");
		entry.findViewById(R.id.btnSaveClose).performClick();
		assertTrue(entry.isFinishing());
		Host.close(entry, main);
		// Eggs precedes Milk although it was added later, because entries sort by name within
		// their category. The done header always comes last.
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Uncategorized]", "Eggs", "Milk", "[Done]"),
				Host.rows(main));
	}

	@Test
	public void editAnEntryRenamesAndMovesIt() {
		Host.addEntries(main, null, "Milk");
		Host.tap(main, "Bread");
		// Tapping an entry row starts the entry screen filled with that entry's name and category.
		EntryActivity entry = Host.startNext(EntryActivity.class);
		assertEquals("Bread", ((TextView) entry.findViewById(R.id.editTextName)).getText().toString());
		assertEquals("Groceries", ((Spinner) entry.findViewById(R.id.spinnerCategory)).getSelectedItem());
		Host.typeName(entry, "Rolls");
		Host.selectCategory(entry, "Uncategorized");
		entry.findViewById(R.id.btnSaveClose).performClick();
		Host.close(entry, main);
		assertEquals(Arrays.asList("[Groceries]", "Butter", "Cheese", "[Uncategorized]", "Milk", "Rolls", "[Done]"),
				Host.rows(main));
	}

	@Test
	public void deleteEntriesFromTheEntryScreen() {
		Host.addEntries(main, null, "Milk");
		Host.tap(main, "Milk");
		EntryActivity entry = Host.startNext(EntryActivity.class);
		entry.findViewById(R.id.imageButtonDelEntry).performClick();
		Host.close(entry, main);
		// The category left with no entry shows no header.
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
	}

	@Test
	public void newCategoryWithItsColourIsSelected() {
		EntryActivity entry = Host.openNewEntry(main);
		entry.findViewById(R.id.imageButtonAddCatagory).performClick();
		AlertDialog dialog = Host.dialog();
		Spinner colours = Host.find(dialog.getWindow().getDecorView(), Spinner.class);
		// The colour is picked by spinner position. Rows carry their category's colour, so the
		// pick is read back from the Water row.
		colours.setSelection(3);
		Host.answer("Drinks");
		assertEquals("Drinks", ((Spinner) entry.findViewById(R.id.spinnerCategory)).getSelectedItem());
		Host.typeName(entry, "Water");
		entry.findViewById(R.id.btnSaveClose).performClick();
		Host.close(entry, main);
		// Drinks is listed before Groceries, so category headers sort by name here.
		assertEquals(Arrays.asList("[Drinks]", "Water", "[Groceries]", "Bread", "Butter", "Cheese", "[Done]"),
				Host.rows(main));
		assertEquals(-3139818, Host.item(main, "Water").getColor());
	}

	@Test
	public void editACategoryFromItsHeader() {
		Host.tap(main, "Groceries");
		Spinner colours = Host.find(Host.dialog().getWindow().getDecorView(), Spinner.class);
		colours.setSelection(5);
		Host.answer("Bakery");
		// Renaming a category keeps its entries under the new name and gives them the new colour.
		assertEquals(Arrays.asList("[Bakery]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
		assertEquals(-1294214, Host.item(main, "Bread").getColor());

		// Scrolled out of sight, a header's row comes back as the done header, which opens nothing.
		Host.addEntries(main, null, java.util.stream.IntStream.range(0, 8).mapToObj(i -> "Item " + i).toArray(String[]::new));
		android.support.v7.widget.RecyclerView list = main.findViewById(R.id.recyclerview);
		for (int i = 0; i < 20; i++) {
			list.scrollBy(0, 60);
			Host.idle();
		}
		// The row showing "Done" is the done header. A tap on it must not open a new dialog, so
		// the latest dialog stays the dismissed one.
		Host.tap(main, "Done");
		assertFalse(Host.dialog().isShowing());
	}

	@Test
	public void deleteACategoryMovesItsEntriesToUncategorized() {
		EntryActivity entry = Host.openNewEntry(main);
		// A category made on this screen leaves the spinner too.
		entry.findViewById(R.id.imageButtonAddCatagory).performClick();
		Host.answer("Drinks");
		entry.findViewById(R.id.imageButtonDelCatagory).performClick();
		// A null answer presses the positive button without typing, confirming the deletion.
		Host.answer(null);
		Host.selectCategory(entry, "Groceries");
		entry.findViewById(R.id.imageButtonDelCatagory).performClick();
		Host.answer(null);
		Spinner spinner = entry.findViewById(R.id.spinnerCategory);
		// After both categories are deleted, only Uncategorized is left in the spinner, and it is
		// selected.
		assertEquals(Arrays.asList(1, "Uncategorized"), Arrays.asList(spinner.getCount(), spinner.getSelectedItem()));
		Host.close(entry, main);
		// Groceries' entries now appear under Uncategorized.
		assertEquals(Arrays.asList("[Uncategorized]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
	}
}
