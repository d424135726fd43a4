/*
 * Robolectric tests of list management through the drawer and the options menu. They cover
 * creating, switching, renaming and deleting shopping lists, the column toggle, and what survives
 * Host.restart. Host.restart waits for saving and then relaunches with cleared static lists.
 * Drawer lists are read as names in order, with the shown list starred.
 */
package de.galvelio.shoppinglist;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private MainActivity main;

	@Before
	public void start() {
		Host.newProcess();
		main = Host.launch();
	}


	/**
	 * Opens the new-list dialog from the drawer, checks that its field takes plain text, and
	 * confirms the name.
	 */
	private void newList(String name) {
		Host.drawer(main, "New shopping list");
		assertEquals(InputType.TYPE_CLASS_TEXT, inputClass());
		Host.answer(name);
	}

	private int inputClass() {
		// Masking keeps only the input class, so flags such as capitalisation don't affect the
		// comparison.
		return Host.find(Host.dialog().getWindow().getDecorView(), EditText.class).getInputType() & InputType.TYPE_MASK_CLASS;
	}

	private int columns() {
		RecyclerView recyclerView = main.findViewById(R.id.recyclerview);
		return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
	}

	@Test
	public void columnsToggleAndAreKept() {
		// The toggle switches between one and two columns, and the choice is restored after a
		// restart.
		assertEquals(1, columns());
		Host.menu(main, R.id.action_columns);
		assertEquals(2, columns());
		main = Host.restart();
		assertEquals(2, columns());
		Host.menu(main, R.id.action_columns);
		assertEquals(1, columns());
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void aLandscapeTabletTogglesToThreeColumns() {
		// With the sw720dp-land qualifier, one toggle gives three columns instead of two.
		Host.menu(main, R.id.action_columns);
		assertEquals(3, columns());
	}

	@Test
	public void switchListsInTheDrawerAndKeepTheLastOne() {
		newList("Pharmacy");
		Host.drawer(main, "Pharmacy");
		assertEquals("Pharmacy", Host.title(main));
		// Drawer lists are sorted by name, and the picked list is starred.
		assertEquals(Arrays.asList("Groceries", "Pharmacy*"), Host.drawerLists(main));
		// A new list shows only the done header.
		assertEquals(Arrays.asList("[Done]"), Host.rows(main));
		main = Host.restart();
		assertEquals("Pharmacy", Host.title(main));
		Host.drawer(main, "Groceries");
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
	}

	@Test
	public void newListKeepsTheShownOneAndRevivesADeletedName() {
		newList("Apples");
		// Creating a list leaves the shown list, Groceries, starred.
		assertEquals(Arrays.asList("Apples", "Groceries*"), Host.drawerLists(main));
		Host.addEntries(main, null, "Milk");
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Uncategorized]", "Milk", "[Done]"),
				Host.rows(main));
		Host.menu(main, R.id.action_delete_list);
		Host.answer(null);
		assertEquals(Arrays.asList("Apples*"), Host.drawerLists(main));
		// "groceries" matches the deleted Groceries regardless of case. It brings Groceries back
		// with its name and entries, Milk included, and Apples stays shown.
		newList("groceries");
		assertEquals(Arrays.asList("Apples*", "Groceries"), Host.drawerLists(main));
		Host.drawer(main, "Groceries");
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Uncategorized]", "Milk", "[Done]"),
				Host.rows(main));
	}

	@Test
	public void renameTheShownList() {
		// A deleted list that sorts first takes no place in the drawer.
		newList("Apples");
		newList("Zoo");
		Host.drawer(main, "Apples");
		Host.menu(main, R.id.action_delete_list);
		Host.answer(null);
		// After Apples is deleted, the shown list is Groceries, so the rename turns Groceries into
		// Bakery with its entries kept.
		Host.menu(main, R.id.action_rename_list);
		assertEquals(InputType.TYPE_CLASS_TEXT, inputClass());
		Host.answer("Bakery");
		assertEquals("Bakery", Host.title(main));
		assertEquals(Arrays.asList("Bakery*", "Zoo"), Host.drawerLists(main));
		// The new name and the shown list both survive a restart.
		main = Host.restart();
		assertEquals("Bakery", Host.title(main));
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
	}

	@Test
	public void deleteTheShownListMovesOn() {
		newList("Pharmacy");
		Host.menu(main, R.id.action_delete_list);
		Host.answer(null);
		// Deleting the shown Groceries moves the display on to Pharmacy, the only list left.
		assertEquals(Arrays.asList("Pharmacy*"), Host.drawerLists(main));
		assertEquals("Pharmacy", Host.title(main));
		Host.addEntries(main, null, "Plasters");
		// The first entry of an empty list goes under Uncategorized.
		assertEquals(Arrays.asList("[Uncategorized]", "Plasters", "[Done]"), Host.rows(main));
		// The last list gives way to the sample list.
		Host.menu(main, R.id.action_delete_list);
		Host.answer(null);
		assertEquals(Arrays.asList("Groceries*"), Host.drawerLists(main));
		main = Host.restart();
		// The sample list that replaces the last deleted one is also what a restart brings back.
		assertEquals(Arrays.asList("Groceries*"), Host.drawerLists(main));
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
	}

	@Test
	public void everythingComesBackAfterARestart() {
		Host.addEntries(main, null, "Milk", "Eggs");
		// A right swipe marks Milk done. After the restart, Milk sits below the done header with
		// the done marker.
		Host.swipe(main, "Milk", android.support.v7.widget.helper.ItemTouchHelper.RIGHT);
		main = Host.restart();
		assertEquals("Groceries", Host.title(main));
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Uncategorized]", "Eggs", "[Done]",
				"Milk (done)"), Host.rows(main));
	}
}
