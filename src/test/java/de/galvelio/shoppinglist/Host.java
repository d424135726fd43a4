package de.galvelio.shoppinglist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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
	 * Ends the app once its saving is done, and starts it again in a new process.
	 */
	static MainActivity restart() {
		awaitBackground();
		newProcess();
		return launch();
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
		return nextStarted(type.getName());
	}

	static Intent nextStarted(String className) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className))
				return intent;
		return null;
	}

	/**
	 * Picks the account in the system's account picker that the app opened, and waits for the
	 * sync that follows.
	 */
	static void pickAccount(MainActivity main, String account) {
		Intent picker = nextStarted("android.accounts.ChooseTypeAndAccountActivity");
		if (picker == null)
			throw new AssertionError("no account picker");
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account));
		awaitBackground();
	}

	static <T extends Activity> T startNext(Class<T> type) {
		Intent intent = nextStarted(type);
		if (intent == null)
			throw new AssertionError("the app started no " + type.getSimpleName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Runs what is due on the main thread, a frame included, so views are laid out.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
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

	/**
	 * Waits for the app's background work, such as doSave's thread, then runs what it posted.
	 */
	static void awaitBackground() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if ((thread.getName().startsWith("Thread-") || thread.getName().startsWith("pool-"))
					&& thread != Thread.currentThread())
				try {
					thread.join(10000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
		idle();
	}

	static ListItem item(MainActivity activity, String text) {
		RecyclerView recyclerView = activity.findViewById(R.id.recyclerview);
		return ((ListItemAdapter) recyclerView.getAdapter()).getValueAt(row(activity, text).getAdapterPosition());
	}

	static RecyclerView.ViewHolder row(MainActivity activity, String text) {
		idle();
		RecyclerView recyclerView = activity.findViewById(R.id.recyclerview);
		ListItemAdapter adapter = (ListItemAdapter) recyclerView.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
			if (adapter.getValueAt(i).getText().equals(text)) {
				recyclerView.scrollToPosition(i);
				idle();
				return recyclerView.findViewHolderForAdapterPosition(i);
			}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Taps a row of the shown list.
	 */
	static void tap(MainActivity activity, String text) {
		row(activity, text).itemView.performClick();
		idle();
	}

	private static ItemTouchHelper.Callback touchCallback(MainActivity activity) {
		RecyclerView recyclerView = activity.findViewById(R.id.recyclerview);
		for (int i = 0; i < recyclerView.getItemDecorationCount(); i++)
			if (recyclerView.getItemDecorationAt(i) instanceof ItemTouchHelper)
				try {
					java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
					callback.setAccessible(true);
					return (ItemTouchHelper.Callback) callback.get(recyclerView.getItemDecorationAt(i));
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
		throw new AssertionError("no touch helper");
	}

	/**
	 * A swipe that ItemTouchHelper has recognised, in direction ItemTouchHelper.LEFT or RIGHT.
	 */
	static void swipe(MainActivity activity, String text, int direction) {
		touchCallback(activity).onSwiped(row(activity, text), direction);
		idle();
	}

	/**
	 * A drag of a header onto another row, as ItemTouchHelper reports it; false when refused.
	 */
	static boolean drag(MainActivity activity, String header, String target) {
		RecyclerView recyclerView = activity.findViewById(R.id.recyclerview);
		RecyclerView.ViewHolder from = row(activity, header), to = row(activity, target);
		int fromPos = from.getAdapterPosition(), toPos = to.getAdapterPosition();
		ItemTouchHelper.Callback callback = touchCallback(activity);
		if (!callback.onMove(recyclerView, from, to))
			return false;
		callback.onMoved(recyclerView, from, fromPos, to, toPos, 0, 0);
		idle();
		return true;
	}

	static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogMessage() {
		idle();
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/**
	 * Types into the latest dialog's text field and presses its positive button.
	 */
	static void answer(String text) {
		AlertDialog dialog = dialog();
		if (text != null)
			find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Opens the entry screen with the + button.
	 */
	static EntryActivity openNewEntry(MainActivity main) {
		main.findViewById(R.id.fab).performClick();
		return startNext(EntryActivity.class);
	}

	/**
	 * Closes a screen the main screen started for a result, and hands the result back.
	 */
	static void close(Activity screen, MainActivity main) {
		if (!screen.isFinishing())
			screen.finish();
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		awaitBackground();
	}

	static void typeName(EntryActivity entry, String name) {
		((TextView) entry.findViewById(R.id.editTextName)).setText(name);
	}

	static void selectCategory(EntryActivity entry, String category) {
		android.widget.Spinner spinner = entry.findViewById(R.id.spinnerCategory);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(category))
				spinner.setSelection(i);
		idle();
	}

	/**
	 * Adds entries through the + button and the entry screen, with Save & new, then Save.
	 */
	static void addEntries(MainActivity main, String category, String... names) {
		EntryActivity entry = openNewEntry(main);
		if (category != null)
			selectCategory(entry, category);
		for (String name : names) {
			typeName(entry, name);
			entry.findViewById(R.id.btnSaveKeep).performClick();
		}
		entry.findViewById(R.id.btnSaveClose).performClick();
		close(entry, main);
	}

	/**
	 * Picks an entry of the drawer by its title.
	 */
	static void drawer(MainActivity main, String title) {
		NavigationView nav = main.findViewById(R.id.nav_view);
		android.view.MenuItem item = findItem(nav.getMenu(), title);
		if (item == null)
			throw new AssertionError("no drawer entry " + title);
		nav.getMenu().performIdentifierAction(item.getItemId(), 0);
		idle();
	}

	private static android.view.MenuItem findItem(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
				return item;
			if (item.hasSubMenu() && findItem(item.getSubMenu(), title) != null)
				return findItem(item.getSubMenu(), title);
		}
		return null;
	}

	static void menu(MainActivity main, int id) {
		shadowOf(main).clickMenuItem(id);
		idle();
	}

	/**
	 * The pull gesture that SwipeRefreshLayout has recognised.
	 */
	static void pullToRefresh(android.support.v4.widget.SwipeRefreshLayout layout) {
		try {
			java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}
}
