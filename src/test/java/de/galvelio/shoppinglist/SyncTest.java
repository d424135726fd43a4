/*
 * Tests sync with Google Drive against a local DriveServer whose root URL is stored in preferences
 * before the app starts, so the app and the second client from drive() share one set of files.
 * Tests switch sync on through the switch, the permission and the account picker, change data on
 * either side and check rows, drawer, preferences and the sharing screen against the server.
 */
package de.galvelio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import drivestub.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static final String ANN = "ann@example.com";
	private DriveServer server;
	private MainActivity main;

	@Before
	public void start() throws IOException {
		server = new DriveServer(0);
		server.start();
		// Written before the new process starts so the app launched next can use this server
		// instead of Drive.
		PrefHelper.writePref(PrefHelper.DRIVE_ROOT_URL, server.rootUrl(), Host.app());
		Host.newProcess();
		main = Host.launch();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Another device of the same user: a Drive client of its own.
	 */
	private Drive drive(String account) {
		// Scopes stay null: this credential only sends the account name as bearer token, which the
		// server takes as the user.
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(Host.app(), null);
		credential.setSelectedAccountName(account);
		return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setRootUrl(server.rootUrl())
				.build();
	}

	private List<File> driveFiles(String account) throws IOException {
		// Lists the files titled ShoppingList.bin that this account can see, its own or shared
		// with it.
		return drive(account).files().list().setQ("title='ShoppingList.bin'").execute().getItems();
	}

	private MainList driveLists(String account) throws IOException {
		File file = driveFiles(account).get(0);
		MainList lists = new MainList();
		lists.readFile(drive(account).getRequestFactory()
				.buildGetRequest(new com.google.api.client.http.GenericUrl(file.getDownloadUrl())).execute().getContent());
		return lists;
	}

	private void switchSync() {
		((SwitchCompat) main.findViewById(R.id.switchSync)).performClick();
		Host.idle();
	}

	private void switchSyncOn(String account) {
		switchSync();
		main = Host.grantAsked(main);
		Host.pickAccount(main, account);
	}

	@Test
	public void syncUploadsMergesOnRefreshSavesAndForgets() throws IOException {
		switchSyncOn(ANN);
		List<File> files = driveFiles(ANN);
		assertEquals(1, files.size());
		// Switching on uploads exactly one file and stores its id as SYNC_ID.
		assertEquals(files.get(0).getId(), PrefHelper.readPref(PrefHelper.SYNC_ID, main));
		assertEquals(Arrays.asList("Bread", "Butter", "Cheese"), driveLists(ANN).get(0).getEntryStrings());

		// A second device adds Milk, and a list Bakery that sorts before Groceries.
		MainList other = driveLists(ANN);
		other.get(0).addEntry("Milk", other.get(0).getCategories().get(0));
		ShoppingList bakery = new ShoppingList(other);
		bakery.setName("Bakery");
		other.add(bakery);
		// writeFile takes a path, so the other device's lists go through a temporary file before
		// upload.
		java.io.File copy = java.io.File.createTempFile("other", ".bin");
		other.writeFile(copy.getPath());
		// Empty metadata replaces only the content; the server keeps the title and id.
		drive(ANN).files().update(files.get(0).getId(), new File(),
				new ByteArrayContent("application/octet_stream", java.nio.file.Files.readAllBytes(copy.toPath()))).execute();

		// The refresh gesture goes to the SwipeRefreshLayout that holds the list.
		Host.pullToRefresh((SwipeRefreshLayout) main.findViewById(R.id.recyclerview).getParent());
		Host.awaitBackground();
		// The merge is expected to start a new MainActivity, which the checks read.
		main = Host.startNext(MainActivity.class);
		assertEquals("Groceries", Host.title(main));
		assertEquals(Arrays.asList("Bakery", "Groceries*"), Host.drawerLists(main));
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "Milk", "[Done]"), Host.rows(main));
		assertEquals(main.getString(R.string.merged_from_drive),
				((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
		MainList backup = new MainList();
		// The backup holds the list as it was before the merge, without Milk.
		backup.readFile(new FileInputStream(new java.io.File(Environment.getExternalStorageDirectory(), "ShoppingList/ShoppingList.bak")));
		assertEquals(Arrays.asList("Bread", "Butter", "Cheese"), backup.get(0).getEntryStrings());

		Host.addEntries(main, null, "Eggs");
		Host.awaitBackground();
		// Saving uploads in the background, so Eggs is on Drive only after that work ends.
		assertTrue(driveLists(ANN).find("Groceries").getEntryStrings().contains("Eggs"));

		// A second click turns sync off and removes the account, file id and timestamp.
		switchSync();
		assertNull(PrefHelper.readPref("pref_google_account", main));
		assertNull(PrefHelper.readPref(PrefHelper.SYNC_ID, main));
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(main).contains(PrefHelper.SYNC_TIMESTAMP));
	}

	@Test
	public void cleanupEmptiesTheListsHereAndOnDrive() throws IOException {
		switchSyncOn(ANN);
		Host.addEntries(main, null, "Milk");
		Host.menu(main, R.id.action_cleanup);
		Host.awaitBackground();
		main = Host.startNext(MainActivity.class);
		// With sync on, cleanup leaves no lists on Drive while the app starts again from the
		// sample list.
		assertEquals(0, driveLists(ANN).size());
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
	}

	@Test
	public void cleanupWithoutSyncStartsAfresh() {
		Host.addEntries(main, null, "Milk");
		Host.menu(main, R.id.action_cleanup);
		main = Host.startNext(MainActivity.class);
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Done]"), Host.rows(main));
		Host.addEntries(main, null, "Eggs");
		main = Host.restart();
		// Without sync the sample list returns, and an item added with no category shows under
		// Uncategorized after a restart.
		assertEquals(Arrays.asList("[Groceries]", "Bread", "Butter", "Cheese", "[Uncategorized]", "Eggs", "[Done]"),
				Host.rows(main));
	}

	private SharingActivity openSharing() {
		Host.drawer(main, "Share");
		SharingActivity sharing = Host.startNext(SharingActivity.class);
		// The sharing screen loads permissions in the background, so the checks wait for it.
		Host.awaitBackground();
		return sharing;
	}

	private static String text(SharingActivity sharing, int id) {
		return ((TextView) sharing.findViewById(id)).getText().toString();
	}

	@Test
	public void ownerAddsAndRevokesAnEditor() {
		switchSyncOn(ANN);
		SharingActivity sharing = openSharing();
		// The owner row shows the part of the address before the @ as the name.
		assertEquals(Arrays.asList("ann", ANN), Arrays.asList(text(sharing, R.id.textViewPerson), text(sharing, R.id.textViewEmail)));
		assertTrue(sharing.findViewById(R.id.buttonAdd).isEnabled());
		// With no other permission the title over the others stays hidden.
		assertEquals(View.GONE, sharing.findViewById(R.id.textViewPermTitle).getVisibility());

		sharing.findViewById(R.id.buttonAdd).performClick();
		Host.answer("bob@example.com");
		Host.awaitBackground();
		sharing = Host.startNext(SharingActivity.class);
		Host.awaitBackground();
		assertEquals(Arrays.asList("bob", "bob@example.com"),
				Arrays.asList(text(sharing, R.id.textViewPerson1), text(sharing, R.id.textViewEmail1)));
		assertTrue(sharing.findViewById(R.id.buttonDel1).isEnabled());

		sharing.findViewById(R.id.buttonDel1).performClick();
		Host.answer(null);
		Host.awaitBackground();
		sharing = Host.startNext(SharingActivity.class);
		Host.awaitBackground();
		assertEquals(View.GONE, sharing.findViewById(R.id.textViewPermTitle).getVisibility());
	}

	@Test
	public void anEditorSeesTheOwnerWithTheButtonsDisabled() throws IOException {
		switchSyncOn(ANN);
		// Ann's client makes Bob a writer, and the account preference then makes the app act as
		// Bob.
		com.google.api.services.drive.model.Permission bob = new com.google.api.services.drive.model.Permission()
				.setValue("bob@example.com").setType("user").setRole("writer");
		drive(ANN).permissions().insert(driveFiles(ANN).get(0).getId(), bob).execute();
		PrefHelper.writePref("pref_google_account", "bob@example.com", main);
		SharingActivity sharing = openSharing();
		assertEquals(ANN, text(sharing, R.id.textViewEmail));
		// Bob is not the owner, so both buttons are expected to be off.
		assertFalse(sharing.findViewById(R.id.buttonAdd).isEnabled());
		assertEquals("bob@example.com", text(sharing, R.id.textViewEmail1));
		assertFalse(sharing.findViewById(R.id.buttonDel1).isEnabled());
	}

	@Test
	public void sharingTellsOfNoSyncFileAndOfSeveral() throws IOException {
		PrefHelper.writePref("pref_google_account", ANN, main);
		openSharing();
		// The account is set but sync was never switched on, so Drive holds no file.
		assertEquals(main.getString(R.string.found_no_sync_file_in_google_drive), Host.dialogMessage());
		// Two files with the sync title make the lookup ambiguous.
		for (int i = 0; i < 2; i++)
			drive(ANN).files().insert(new File().setTitle("ShoppingList.bin"),
					new ByteArrayContent("application/octet_stream", new byte[] { 1 })).execute();
		openSharing();
		assertEquals(main.getString(R.string.several_bbsync_bin_files), Host.dialogMessage());
	}
}
