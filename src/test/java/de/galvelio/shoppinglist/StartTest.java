/*
 * Checks what a start shows: the sample list with the introduction only on the first start, and
 * that the app ends when the permission request is denied.
 */
package de.galvelio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void newProcess() {
		Host.newProcess();
	}

	@Test
	public void firstStartShowsTheSampleListAndTheIntroOnce() {
		MainActivity activity = Host.launch();
		assertEquals("Groceries", Host.title(activity));
		assertEquals(Arrays.asList("Groceries*"), Host.drawerLists(activity));
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(activity));
		assertNotNull(Host.nextStarted(Intro.class));

		// The second process keeps the storage, so the rows stay and the introduction does not
		// start again.
		Host.newProcess();
		activity = Host.launch();
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(activity));
		assertNull(Host.nextStarted(Intro.class));
	}

	@Test
	public void deniedStorageEndsTheApp() {
		MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(activity.findViewById(R.id.toolbar));
		// An empty grant array counts as a denial; until then the activity has no toolbar.
		activity.onRequestPermissionsResult(101, new String[0], new int[0]);
		assertTrue(activity.isFinishing());
	}
}
