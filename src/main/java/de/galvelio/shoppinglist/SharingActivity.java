/*
 * Shows who owns the Google Drive file named ShoppingList.bin and who else can access it, and lets
 * the owner add or remove writers. onCreate sets up the theme and layout, then searchSyncFiles
 * builds a Drive client for the account name stored in preferences and runs doSearchFiles on a
 * worker thread. The search requests matching files that are not in the trash and stops with a
 * message when it finds none or several. Otherwise it fills one owner row and up to five rows for
 * other people with access, downloading their photos along the way. Every view change is posted
 * through runOnUiThread, and the add and revoke actions call the Drive permissions API on new
 * threads and then restart the activity to show the result.
 */
package de.galvelio.shoppinglist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.api.services.drive.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class SharingActivity extends AppCompatActivity {

	/**
	 * Set while a search runs, so that a second call to searchSyncFiles does not start an
	 * overlapping search.
	 */
	private boolean syncRunning = false;

	private static final String PROFILE_PHOTO = "profile_photo.png";

	private static final String SYNC_FILE_NAME = "ShoppingList.bin";

	private static final String PREF_GOOGLE_ACCOUNT = "pref_google_account";
	private static final String PREF_GOOGLE_ACCOUNT_NAME = "pref_google_account_name";

	private GoogleAccountCredential mCredential;

	/**
	 * Static, so every instance shares it; it is replaced on each search that has a stored
	 * account, and the add and revoke threads use it.
	 */
	private static Drive mService;

	private Drive getDriveService(GoogleAccountCredential credential) {
		// The root URL comes from preferences, and the client library's default root is used when
		// none is stored.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setRootUrl(PrefHelper.readPref(PrefHelper.DRIVE_ROOT_URL, this, Drive.DEFAULT_ROOT_URL)).build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The theme is applied before super.onCreate so that it takes effect on the window
			// that super.onCreate creates.
			ThemeSetter.setThemeWithActionbar(this);
			super.onCreate(savedInstanceState);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setContentView(R.layout.activity_sharing);

			ThemeSetter.setStatusBarColor(this, ThemeSetter.getActionBarColor(this));
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeSetter.getActionBarColor(this)));

			searchSyncFiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void searchSyncFiles() {
		// Asks for the full Drive scope, which the permission changes below need.
		mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));

		String accountName = PrefHelper.readPref(PREF_GOOGLE_ACCOUNT, SharingActivity.this);
		// Without a stored account no search starts, so the owner and permission views stay as the
		// layout first set them.
		if (accountName == null || accountName.length() <= 0)
			return;
		mCredential.setSelectedAccountName(accountName);
		mService = getDriveService(mCredential);

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if (!syncRunning) {
						syncRunning = true;
						doSearchFiles();
						syncRunning = false;
					}
				} catch (Exception e) {
					// Cleared on failure as well, so that a later search is not blocked.
					syncRunning = false;
					hideProgress();
					if (e.getMessage() != null) {
						Log.e("OurBudget", e.getMessage());
						showToast(e.getMessage());
					} else {
						showToast(getString(R.string.found_no_sync_file_in_google_drive));
					}
				}
			}
		});
		t.start();
	}

	private boolean doSearchFiles() throws IOException {
		// showProgress and hideProgress post to the UI thread, so this worker thread can call
		// them.
		showProgress(getString(R.string.searching_sync_file));

		Bitmap bm = null;
		boolean done = false;

		// Matches on the exact title and excludes trashed files, so only a live sync file with
		// that name is found.
		Drive.Files.List request = mService.files().list().setQ("trashed = false and title='" + SYNC_FILE_NAME + "'");

		do {
			try {
				// Each pass asks for the page that the last one's token names.
				FileList files = request.execute();
				List<File> fileList = files.getItems();
				if (fileList.size() == 0) {
					hideProgress();
					runOnUiThread(new Runnable() {
						public void run() {
							MsgBox.msg(SharingActivity.this, getString(R.string.found_no_sync_file_in_google_drive));
						}
					});
					return false;
				}
				// Several files with this title make the choice ambiguous, so the search stops and
				// does not pick one.
				if (fileList.size() > 1) {
					hideProgress();
					runOnUiThread(new Runnable() {
						public void run() {
							MsgBox.msg(SharingActivity.this, getString(R.string.several_bbsync_bin_files));
						}
					});
					return false;
				}
				for (final File file : fileList) {
					// Stays empty when the file lists no owner, and the permission filter below
					// compares emails against this value.
					String ownerAccount = "";
					boolean isOwner = false;
					// Only the first owner is shown.
					for (final User o : file.getOwners()) {
						User.Picture pic = o.getPicture();

						if (pic != null) {
							// Photo download errors are ignored and the row is shown without a
							// picture; the photo and the display name are stored only when none is
							// stored yet.
							try (InputStream in = new URL(pic.getUrl()).openConnection().getInputStream()) {
								bm = BitmapFactory.decodeStream(in);
								if (Util.loadBitmap(this, PROFILE_PHOTO) == null)
									Util.saveBitmap(this, bm, PROFILE_PHOTO);
								if (PrefHelper.readPref(PREF_GOOGLE_ACCOUNT_NAME, this) == null) {
									PrefHelper.writePref(PREF_GOOGLE_ACCOUNT_NAME, o.getDisplayName(), this);
								}
							} catch (Exception e) {
							}
						}
						ownerAccount = o.getEmailAddress();
						// isOwner records whether the signed-in account owns the file, and it
						// decides below whether the revoke buttons work.
						if (o.getIsAuthenticatedUser())
							isOwner = true;
						// bm is reassigned later in the loop, so the runnable gets its own final
						// copy.
						final Bitmap bitmap = bm;
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									TextView tvPerson;
									tvPerson = (TextView) findViewById(R.id.textViewPerson);
									tvPerson.setText(o.getDisplayName());
									tvPerson.setVisibility(View.VISIBLE);
									TextView tvEmail;
									tvEmail = (TextView) findViewById(R.id.textViewEmail);
									tvEmail.setText(o.getEmailAddress());
									tvEmail.setVisibility(View.VISIBLE);
									ImageView iv;
									iv = (ImageView) findViewById(R.id.imageView);
									if (bitmap != null)
										iv.setImageBitmap(bitmap);
									iv.setVisibility(View.VISIBLE);
									findViewById(R.id.textViewOwnerTitle).setVisibility(View.VISIBLE);
									Button btn = (Button) SharingActivity.this.findViewById(R.id.buttonAdd);
									btn.setVisibility(View.VISIBLE);
									findViewById(R.id.textAddHint).setVisibility(View.VISIBLE);
									findViewById(R.id.sep1).setVisibility(View.VISIBLE);
									// Someone who is not the owner still sees the add button, but
									// it is disabled.
									if (!o.getIsAuthenticatedUser()) {
										btn.setEnabled(false);
									} else {
										btn.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												final EditText input = new EditText(SharingActivity.this);

												LinearLayout layout = new LinearLayout(SharingActivity.this);
												layout.setOrientation(LinearLayout.VERTICAL);
												LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
												params.setMargins(16, 16, 16, 16);
												layout.setPadding(16, 16, 16, 16);
												layout.addView(input, params);

												new AlertDialog.Builder(SharingActivity.this).setTitle(R.string.share_sync_file_)
														.setMessage(R.string.gmail_address_of_the_new_editor).setView(layout)
														.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
																// The text is read on the UI thread, and the Drive
																// call runs on a new thread because Android forbids
																// network access on the main thread.
																String value = input.getText().toString();

																Thread t = new Thread(new Runnable() {

																	@Override
																	public void run() {
																		try {
																			// A permission of type user with role writer gives
																			// the address entered in the dialog write access to
																			// the file.
																			Permission newPermission = new Permission();
																			newPermission.setValue(value);
																			newPermission.setType("user");
																			newPermission.setRole("writer");

																			mService.permissions().insert(file.getId(), newPermission).execute();
																			// Restarting runs the search again, so the list
																			// shows the new editor.
																			restart();
																		} catch (Exception e) {
																			showToast(e.getMessage());
																		}
																	}
																});
																t.start();
															}
														}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
															}
														}).show();
											}
										});
									}
								} catch (Exception e) {
									if (e.getMessage() != null) {
										Log.e("OurBudget", e.getMessage());
										showToast(e.getMessage());
									} else {
										showToast(getString(R.string.found_no_sync_file_in_google_drive));
									}
								}
							}
						});
						break;
					}
					// The list of permissions also includes the owner, who is skipped below by
					// comparing email addresses.
					PermissionList pl = mService.permissions().list(file.getId()).execute();

					List<Permission> permList = pl.getItems();
					int q = 0;
					// These four parallel arrays give five slots of views, and q is the index of
					// the next free slot.
					int[] persons = new int[] { R.id.textViewPerson1, R.id.textViewPerson2, R.id.textViewPerson3, R.id.textViewPerson4,
							R.id.textViewPerson5 };
					int[] emails = new int[] { R.id.textViewEmail1, R.id.textViewEmail2, R.id.textViewEmail3, R.id.textViewEmail4, R.id.textViewEmail5 };
					int[] images = new int[] { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5 };
					int[] buttons = new int[] { R.id.buttonDel1, R.id.buttonDel2, R.id.buttonDel3, R.id.buttonDel4, R.id.buttonDel5 };
					for (final Permission p : permList) {
						// Stops once slots 0 to 4 are filled, so further people with access are
						// not shown.
						if (q > 4)
							break;
						// For example, with owner a@x and permissions [a@x, b@y, c@z], b@y goes
						// into slot 0 and c@z into slot 1.
						if (!ownerAccount.equals(p.getEmailAddress())) {
							bm = null;
							try (InputStream in = new URL(p.getPhotoLink()).openConnection().getInputStream()) {
								bm = BitmapFactory.decodeStream(in);
							} catch (Exception e) {
							}
							final Bitmap bitmap = bm;
							// The slot index is captured before q is incremented, so the runnable
							// fills the slot it was given even though it runs later.
							final int index = q;
							final boolean isTheOwner = isOwner;
							q++;
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										SharingActivity.this.findViewById(R.id.textViewPermTitle).setVisibility(View.VISIBLE);
										TextView tvPerson = (TextView) findViewById(persons[index]);
										tvPerson.setText(p.getName());
										tvPerson.setVisibility(View.VISIBLE);
										TextView tvEmail = (TextView) findViewById(emails[index]);
										tvEmail.setText(p.getEmailAddress());
										tvEmail.setVisibility(View.VISIBLE);
										ImageView iv = (ImageView) findViewById(images[index]);
										if (bitmap != null)
											iv.setImageBitmap(bitmap);
										iv.setVisibility(View.VISIBLE);
										Button btn = (Button) findViewById(buttons[index]);
										btn.setVisibility(View.VISIBLE);
										// Revoking works only for the owner; everyone else sees
										// the delete button disabled.
										if (!isTheOwner) {
											btn.setEnabled(false);
										} else {
											btn.setOnClickListener(new View.OnClickListener() {
												public void onClick(View view) {
													MsgBox.ask(SharingActivity.this, getString(R.string.really_revoke_access_),
															getString(android.R.string.yes), getString(android.R.string.no), new Runnable() {
																public void run() {
																	Thread t = new Thread(new Runnable() {

																		@Override
																		public void run() {
																			try {
																				// Removes this permission from the file by its id,
																				// and the restart then reloads the list without it.
																				mService.permissions().delete(file.getId(), p.getId()).execute();

																				restart();
																			} catch (Exception e) {
																				showToast(e.getMessage());
																			}
																		}
																	});
																	t.start();
																}
															}, null);
												}
											});
										}
									} catch (Exception e) {
										if (e.getMessage() != null) {
											Log.e("OurBudget", e.getMessage());
											showToast(e.getMessage());
										} else {
											showToast(getString(R.string.found_no_sync_file_in_google_drive));
										}
									}
								}
							});
						}
					}
				}
				hideProgress();

				if (!done) {
					// An empty or null token ends the loop; otherwise the next pass runs the same
					// query for the next page.
					request.setPageToken(files.getNextPageToken());
				}
			} catch (Exception e) {
				// Clearing the token on any error ends the loop after the message is shown.
				request.setPageToken(null);
				hideProgress();
				syncRunning = false;

				if (e.getMessage() != null) {
					Log.e("OurBudget", e.getMessage());
					showToast(e.getMessage());
				} else {
					showToast(getString(R.string.found_no_sync_file_in_google_drive));
				}
			}
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		return done;
	}

	public void restart() {
		// Reuses the intent that started this screen, and no animation is played, so the restart
		// looks like a refresh that runs onCreate and the search again.
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sharing, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		switch (menuItemIndex) {
		case android.R.id.home:
			// The up arrow in the action bar closes the screen; every item reports as handled.
			finish();
			break;
		}
		return true;
	}

	/**
	 * Created on first use by showProgress and reused for each later message.
	 */
	ProgressDialog mProgressDialog;

	public void showProgress(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(SharingActivity.this);
				}
				// Keeps the screen on while the dialog is visible, so the device does not sleep
				// during network calls.
				mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mProgressDialog.setMessage(message);
				mProgressDialog.show();
			}
		});
	}

	public void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The dialog is null if nothing was shown yet, and the exception that follows
					// is caught here.
					mProgressDialog.dismiss();
				} catch (Exception e) {
					if (e.getMessage() != null) {
						Log.e("OurBudget", e.getMessage());
					}
				}
			}
		});
	}

	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A long toast placed in the center of the screen; posting it lets worker threads
				// report errors.
				Toast t = Toast.makeText(SharingActivity.this, toast, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}
}
