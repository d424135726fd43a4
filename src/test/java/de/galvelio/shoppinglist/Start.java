package de.galvelio.shoppinglist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app twice as Android does, the second time in a new process with the same storage,
 * and prints what the screen shows. Not part of the test suite: run it with
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		for (int run = 1; run <= 2; run++) {
			Host.newProcess();
			MainActivity activity = Host.launch();
			System.out.println("Start " + run);
			System.out.println("  title:  " + Host.title(activity));
			System.out.println("  drawer: " + Host.drawerLists(activity));
			System.out.println("  rows:   " + Host.rows(activity));
			System.out.println("  intro started: " + (Host.nextStarted(Intro.class) != null));
		}
	}
}
