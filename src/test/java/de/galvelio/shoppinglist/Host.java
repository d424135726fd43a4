package de.galvelio.shoppinglist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.SubMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays Android's part around the app: the launcher, the permission prompt answered with a grant,
 * and starting the screens the app asks for. It also reads what a screen shows.
 */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new process: the app's static lists are gone, its storage and settings stay.
	 */
	static void newProcess() {
		MainActivity.getMainList().clear();
	}

	/**
	 * Starts MainActivity from the launcher; a permission prompt is answered with a grant.
	 */
	static MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), MainActivity.class);
		return grantAsked(Robolectric.buildActivity(MainActivity.class, launcher).setup().get());
	}

	/**
	 * Grants what the activity asked for, as the user does at the prompt, and starts the screen
	 * that the app then starts.
	 */
	static MainActivity grantAsked(MainActivity activity) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (asked == null)
			return activity;
		shadowOf(app()).grantPermissions(asked.requestedPermissions);
		int[] results = new int[asked.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
		return grantAsked(startNext(MainActivity.class));
	}

	/**
	 * The next screen the app started, or null; screens of other types started before it are
	 * passed over.
	 */
	static Intent nextStarted(Class<? extends Activity> type) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
				return intent;
		return null;
	}

	static <T extends Activity> T startNext(Class<T> type) {
		Intent intent = nextStarted(type);
		if (intent == null)
			throw new AssertionError("the app started no " + type.getSimpleName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(MainActivity activity) {
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	/**
	 * The lists in the drawer, the checked one marked with a star.
	 */
	static List<String> drawerLists(MainActivity activity) {
		NavigationView nav = activity.findViewById(R.id.nav_view);
		SubMenu lists = nav.getMenu().findItem(R.id.menu_lists).getSubMenu();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lists.size(); i++)
			names.add(lists.getItem(i).getTitle() + (lists.getItem(i).isChecked() ? "*" : ""));
		return names;
	}

	/**
	 * The rows of the shown list in order: headers in brackets, done items marked.
	 */
	static List<String> rows(MainActivity activity) {
		idle();
		RecyclerView recyclerView = activity.findViewById(R.id.recyclerview);
		ListItemAdapter adapter = (ListItemAdapter) recyclerView.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			ListItem item = adapter.getValueAt(i);
			if (item.getType() == ListItem.ItemType.Header)
				rows.add("[" + item.getText() + "]");
			else if (item.getType() == ListItem.ItemType.DismissedItem)
				rows.add(item.getText() + " (done)");
			else
				rows.add(item.getText());
		}
		return rows;
	}
}
