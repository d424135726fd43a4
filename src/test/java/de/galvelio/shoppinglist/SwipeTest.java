/*
 * Tests swiping and dragging rows of the main list as Host.rows reports them, a header as [Name]
 * and a checked-off item as Name (done). Each test starts a new process on the sample list, and
 * most end with Host.restart to check that the result was saved.
 */
package de.galvelio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.helper.ItemTouchHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SwipeTest {
	private MainActivity main;

	@Before
	public void start() {
		Host.newProcess();
		main = Host.launch();
	}


	@Test
	public void checkOffMovesItemsUnderDone() {
		Host.swipe(main, "Butter", ItemTouchHelper.RIGHT);
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Cheese", "[Done]", "Butter (done)"), Host.rows(main));
		// An open item is checked off whichever way it is swiped.
		Host.swipe(main, "Bread", ItemTouchHelper.LEFT);
		Host.swipe(main, "Cheese", ItemTouchHelper.RIGHT);
		// The Groceries header goes once its last open item leaves, and done items stay in the
		// order they were checked off.
		assertEquals(Arrays.asList("[Done]", "Butter (done)", "Bread (done)", "Cheese (done)"), Host.rows(main));
		main = Host.restart();
		// After a restart the done items come back in name order.
		assertEquals(Arrays.asList("[Done]", "Bread (done)", "Butter (done)", "Cheese (done)"), Host.rows(main));
	}

	@Test
	public void restoreBringsBackItemAndHeader() {
		Host.swipe(main, "Bread", ItemTouchHelper.RIGHT);
		Host.swipe(main, "Butter", ItemTouchHelper.RIGHT);
		Host.swipe(main, "Cheese", ItemTouchHelper.RIGHT);
		// Swiping a done item left restores it and brings back its category's header.
		Host.swipe(main, "Butter", ItemTouchHelper.LEFT);
		assertEquals(Arrays.asList("[Groceries]", "Butter", "[Done]", "Bread (done)", "Cheese (done)"), Host.rows(main));
		Host.swipe(main, "Cheese", ItemTouchHelper.LEFT);
		assertEquals(Arrays.asList("[Groceries]", "Butter", "Cheese", "[Done]", "Bread (done)"), Host.rows(main));
		main = Host.restart();
		assertEquals(Arrays.asList("[Groceries]", "Butter", "Cheese", "[Done]", "Bread (done)"), Host.rows(main));
	}

	@Test
	public void deleteDoneItemsWithUndoAndDeleteAll() {
		Host.swipe(main, "Bread", ItemTouchHelper.RIGHT);
		Host.swipe(main, "Butter", ItemTouchHelper.RIGHT);
		// Swiping a done item right deletes it and offers an undo in the snackbar.
		Host.swipe(main, "Bread", ItemTouchHelper.RIGHT);
		assertEquals(Arrays.asList("[Groceries]", "Cheese", "[Done]", "Butter (done)"), Host.rows(main));
		main.findViewById(R.id.snackbar_action).performClick();
		Host.idle();
		assertEquals(Arrays.asList("[Groceries]", "Cheese", "[Done]", "Bread (done)", "Butter (done)"), Host.rows(main));
		// Deletes every done item but keeps the Done header.
		Host.menu(main, R.id.delete_all);
		assertEquals(Arrays.asList("[Groceries]", "Cheese", "[Done]"), Host.rows(main));
		main = Host.restart();
		assertEquals(Arrays.asList("[Groceries]", "Cheese", "[Done]"), Host.rows(main));
	}

	@Test
	public void undoAfterACheckOffThatEmptiedACategory() {
		Host.swipe(main, "Bread", ItemTouchHelper.RIGHT);
		Host.swipe(main, "Butter", ItemTouchHelper.RIGHT);
		Host.swipe(main, "Butter", ItemTouchHelper.RIGHT);
		Host.swipe(main, "Cheese", ItemTouchHelper.RIGHT);
		// The test expects this undo to bring back the deleted Butter, with Cheese still done and
		// no empty Groceries header returning.
		main.findViewById(R.id.snackbar_action).performClick();
		Host.idle();
		assertEquals(Arrays.asList("[Done]", "Bread (done)", "Butter (done)", "Cheese (done)"), Host.rows(main));
	}

	@Test
	public void draggedHeadersKeepTheirOrder() {
		EntryActivity entry = Host.openNewEntry(main);
		// The new category is named through the dialog and is expected to sort before Groceries.
		entry.findViewById(R.id.imageButtonAddCatagory).performClick();
		Host.answer("Drinks");
		Host.typeName(entry, "Water");
		entry.findViewById(R.id.btnSaveClose).performClick();
		Host.close(entry, main);
		assertEquals(Arrays.asList("[Drinks]", "Water", "[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
		// A header goes only onto another header, never into a group or under Done.
		assertFalse(Host.drag(main, "Groceries", "Water"));
		assertFalse(Host.drag(main, "Drinks", "Done"));
		// Dropping a header on another header moves its whole group, items included.
		Host.drag(main, "Groceries", "Drinks");
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Drinks]", "Water", "[Done]"), Host.rows(main));
		main = Host.restart();
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Drinks]", "Water", "[Done]"), Host.rows(main));
	}
}
