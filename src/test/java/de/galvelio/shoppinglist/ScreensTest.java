/*
 * Robolectric tests of the screens opened from the drawer and of the home-screen widget: settings
 * for theme and colour, the introduction slides, the two HTML pages and the widget's item list.
 * Each test begins in a new process with a launched MainActivity, and main is replaced whenever a
 * step starts a new MainActivity.
 */
package de.galvelio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private MainActivity main;

	@Before
	public void start() {
		Host.newProcess();
		main = Host.launch();
	}

	/**
	 * Taps a row of the settings screen and picks an item of the dialog it opens.
	 */
	private static void choose(SettingsActivity settings, int row, int item) {
		// Takes the first ListView in the settings window; getChildAt counts only rows that are
		// laid out, so row must be a visible position.
		ListView list = Host.find(settings.getWindow().getDecorView(), ListView.class);
		list.performItemClick(list.getChildAt(row), row, row);
		// Idling lets the dialog open before the latest one is fetched, and the second idle lets
		// the chosen item take effect.
		Host.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle();
	}

	@Test
	public void settingsApplyThemeAndColourOnReturn() {
		Host.drawer(main, "Settings");
		SettingsActivity settings = Host.startNext(SettingsActivity.class);
		choose(settings, 0, 1); // Dark
		choose(settings, 1, 6); // the seventh colour
		Host.close(settings, main);
		// The test expects a new MainActivity once settings close, and checks that one rather than
		// the activity that opened settings.
		main = Host.startNext(MainActivity.class);
		// The value expected for the seventh colour, compared with the toolbar, the button tint
		// and the entry screen's toolbar.
		int colour = -1552832;
		assertEquals(R.style.Base_Theme_Dark, main.getThemeResId());
		assertEquals(colour, ((ColorDrawable) ((Toolbar) main.findViewById(R.id.toolbar)).getBackground()).getColor());
		ColorStateList fab = ((FloatingActionButton) main.findViewById(R.id.fab)).getBackgroundTintList();
		assertEquals(colour, fab.getDefaultColor());

		EntryActivity entry = Host.openNewEntry(main);
		assertEquals(R.style.Base_Theme_Dark, entry.getThemeResId());
		assertEquals(colour, ((ColorDrawable) ((Toolbar) entry.findViewById(R.id.toolbar)).getBackground()).getColor());
		Host.close(entry, main);
		Host.drawer(main, "Privacy policy");
		// Screens with an action bar are expected to use the ActionBar variant of the dark theme.
		assertEquals(R.style.Base_Theme_Dark_ActionBar, Host.startNext(HtmlActivity.class).getThemeResId());
		Host.drawer(main, "Share");
		assertEquals(R.style.Base_Theme_Dark_ActionBar, Host.startNext(SharingActivity.class).getThemeResId());
	}

	@Test
	public void introShowsNineSlidesFromTheDrawerAndDoneClosesIt() {
		Host.drawer(main, "Introduction");
		Intro intro = Host.startNext(Intro.class);
		List<String> titles = new ArrayList<>();
		// String.valueOf turns a missing title into the text null, so a slide without one fails
		// the comparison instead of throwing.
		for (Fragment slide : intro.getSlides())
			titles.add(String.valueOf(slide.getArguments().getCharSequence("title")));
		assertEquals(Arrays.asList("Welcome", "Add items", "Check off", "Delete items", "Restore items", "Sort categories",
				"Sync with your family", "Share", "That's it"), titles);
		assertEquals(main.getString(R.string.press_plus), intro.getSlides().get(1).getArguments().getCharSequence("desc"));
		// Index 8 is the last of the nine slides, where the done button is clicked.
		intro.getPager().setCurrentItem(8);
		Host.idle();
		intro.findViewById(R.id.done).performClick();
		assertTrue(intro.isFinishing());
	}

	@Test
	public void privacyAndLegalPagesShowTheirAssets() throws Exception {
		for (String entry : Arrays.asList("Privacy policy", "Legal information")) {
			Host.drawer(main, entry);
			HtmlActivity page = Host.startNext(HtmlActivity.class);
			String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
			String asset = url.substring("file:///android_asset/".length());
			String html = new String(page.getAssets().open(asset).readAllBytes(), "UTF-8");
			assertTrue(html.contains("<h1>" + entry + "</h1>"));
		}
	}

	@Test
	public void widgetShowsTheOpenItemsAfterStartAndSave() {
		// Registers a WidgetProvider instance with the shadow manager and keeps its id to read the
		// view later.
		int widget = shadowOf(AppWidgetManager.getInstance(main)).createWidget(WidgetProvider.class, R.layout.widget);
		Host.swipe(main, "Butter", android.support.v7.widget.helper.ItemTouchHelper.RIGHT);
		Host.addEntries(main, null, "Milk");
		View view = shadowOf(AppWidgetManager.getInstance(main)).getViewFor(widget);
		assertEquals("Groceries", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
		// Open items in list order, joined by newlines: Butter is checked off and left out, and
		// Milk, added last, comes last.
		assertEquals("Bread\nCheese\nMilk", ((TextView) view.findViewById(R.id.widget_items)).getText().toString());
	}
}
