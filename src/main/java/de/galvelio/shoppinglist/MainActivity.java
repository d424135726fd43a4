/*
 * Runs the main screen of the shopping list app. It loads the shared static MainList, fills the
 * navigation drawer with one entry per non-deleted list, and shows the chosen list in a
 * ShoppingListFragment that is replaced on each selection. Edits from this screen and from the
 * screens it starts are saved on a background thread under ioLock and then passed to sync. When
 * the sync preference is on and permissions are granted, sync downloads ShoppingList.bin from
 * Google Drive, merges it, saves and uploads the result on a single-thread executor. Drawer menu
 * ids are list positions among non-deleted lists, so adding, renaming or deleting a list rebuilds
 * the drawer and selects a list by position again.
 */
package de.galvelio.shoppinglist;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends AppCompatActivity {
    /**
     * Intent extra read in onResume. restart and restartAfterSync set it true so the recreated
     * activity does not sync again at once, and restartSync sets it false so the new instance does
     * sync.
     */
    private static final String SKIP_SYNC="SkipSync";
    /**
     * Intent extra set only by restartAfterSync; onCreate then shows the merged-from-Drive
     * snackbar.
     */
    private static final String SHOW_BAK = "ShowBak";
    /**
     * Constant true, so onCreate loads the ad and reserves space for it on every start.
     */
    private final boolean showAds = true;
    /**
     * Request codes for the runtime permission dialogs, answered in onRequestPermissionsResult: a
     * grant of the full set leads to restartSync, a grant of the storage pair leads to restart.
     */
    private final static int PERMISSIONS_REQUEST_GET_ALL = 100;
    private final static int PERMISSIONS_REQUEST_GET_STORAGE = 101;
    /**
     * Used for the entry and sharing screens: onActivityResult saves and refreshes the shown
     * fragment whatever result code comes back. REQ_CODE_RESTART is used for settings and restarts
     * the activity.
     */
    public static final int REQ_CODE_REFRESH = 444;
    public static final int REQ_CODE_RESTART = 555;
    private ShoppingListFragment mMainFragment;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private boolean active = false;
    /**
     * Static, so one MainList is shared by every instance of this activity and by other classes
     * through getMainList; onCreate hands it the newest activity before loading.
     */
    private final static MainList mMainList=new MainList();
    /**
     * Drawer position of the shown list, counted over non-deleted lists only. selectShoppingList
     * sets it, and setupDrawerContent checks the drawer entry with this id.
     */
    private static int mCurrentShoppingListId=0;// number of selected shopping list
    /**
     * Drive client built in sync or after the account picker returns. Being static, it stays set
     * across restarts of the activity within the process; getFileInDrive and both upload tasks use
     * it.
     */
    private static Drive mService;
    /**
     * Request codes for the account picker and the Drive consent screen, both handled in
     * onActivityResult.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1;
    static final int REQUEST_AUTHORIZATION = 2;
    /**
     * Created anew in each sync call. onActivityResult uses it when the account picker or the
     * consent screen returns, and both of those are only started after sync has set it.
     */
    private GoogleAccountCredential mCredential;
    private static final String GOOGLE_DRIVE_SYNC="Google Drive Sync...";
    /**
     * Created by showProgress and dismissed by hideProgress, both on the UI thread.
     */
    private ProgressDialog mProgressDialog;
    private GoogleApiClient client;
    /**
     * Guards the local list file and the Drive transfer: doSave, syncToDriveFile and
     * cleanupDriveFile each hold it for their whole run, so a save and an upload never interleave.
     */
    public static final ReentrantLock ioLock=new ReentrantLock();

    /**
     * Public access to the same lock for code outside this class that touches the list file.
     */
    public static final ReentrantLock getIoLock(){
        return ioLock;
    }

    /**
     * Returns the fragment most recently created by selectShoppingList; every selection or refresh
     * replaces it with a new instance.
     */
    public ShoppingListFragment getMainFragment() {
        return mMainFragment;
    }

    public static MainList getMainList() {
        return mMainList;
    }


    public static int getCurrentShoppingListId() {
        return mCurrentShoppingListId;
    }

    /**
     * The theme is applied before super.onCreate and before any view is inflated. Without storage
     * permission the method stops after requesting it; onRequestPermissionsResult then restarts on
     * a grant or finishes on a refusal, so everything after that check runs only with storage
     * access.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeSetter.setTheme(this);
        super.onCreate(savedInstanceState);


        if (!checkStoragePermission()) {
            requestStoragePermissions();
            return;
        }

        // The shared static list is handed this activity before it loads.
        mMainList.setMainActivity(this);
        setContentView(R.layout.activity_main);

        // A first start, or a saved file with no list left, gets sample lists so the screen is
        // never blank.
        mMainList.load();
        if (mMainList.sizeWithoutDeleted() == 0) {
            mMainList.createSampleData(this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The action bar, status bar and floating button all take their colour from
        // ThemeSetter.getActionBarColor.
        ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(ThemeSetter.getActionBarColor(this)));
        ThemeSetter.setStatusBarColor(this,ThemeSetter.getActionBarColor(this));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // setupDrawer builds the entries from mMainList, so it must come after loading and after
        // the sample-data step.
        setupDrawer();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry screen is started for REQ_CODE_REFRESH, so its return saves the data
                // and refreshes the shown list.
                Intent intent = new Intent(MainActivity.this, EntryActivity.class);
                startActivityForResult(intent,REQ_CODE_REFRESH);
            }
        });
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeSetter.getActionBarColor(this)));


        // Restores the last shown list and column count, defaulting to position 0 and one column.
        // If the saved position has no drawer entry, for example 5 with only 3 lists, selectList
        // falls back to entry 0.
        int last_list = PrefHelper.readPrefInt(PrefHelper.PREF_LAST_LIST,this,0);int columns = PrefHelper.readPrefInt(PrefHelper.PREF_COLUMNS,this,1);
        selectList(last_list,columns);

        // Set only when restartAfterSync recreated the activity after a merge or a cleanup upload.
        boolean showBakToast = getIntent().getBooleanExtra(SHOW_BAK,false);
        if(showBakToast){
            showBakSnack();
        }

        // Refreshes the home-screen widget with the data just loaded.
        updateWidget(this);

        //intro
        boolean showIntro = PrefHelper.readPrefBool(PrefHelper.PREF_INTRO,this,true);
        // The intro shows on the first start only, because the preference is written false right
        // after it is launched.
        if(showIntro){
            showIntro();
            PrefHelper.writePref(PrefHelper.PREF_INTRO,false,this);
        }

        if(showAds) {
            final AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("TEST_DEVICE_ID")
                    .build();
            adView.loadAd(adRequest);
            // Until the ad has a height the content keeps a zero bottom margin and the listener
            // stays; once the height is positive, say 150 px, the content gets a 150 px bottom
            // margin so the ad does not cover the list, and the listener removes itself.
            adView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            int height = adView.getHeight();
                            if (height > 0) {
                                ((ViewGroup.MarginLayoutParams)findViewById(R.id.main_content).getLayoutParams()).setMargins(0, 0, 0, height);
                                adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }else{
                                ((ViewGroup.MarginLayoutParams)findViewById(R.id.main_content).getLayoutParams()).setMargins(0, 0, 0, 0);
                            }
                        }
                    });
        }

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Syncs on every resume unless the starting intent carries SKIP_SYNC true. The extra stays on
     * that intent, so later resumes of the same instance skip as well.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean skipSync = getIntent().getBooleanExtra(SKIP_SYNC,false);

        if(!skipSync) {
            sync();
        }
        // Marks the activity as in the foreground; restartAfterSync acts only while this is true.
        active = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a sync that finishes in the background while the screen
        // is paused does not restart it.
        active = false;
        super.onPause();
    }

    private void showIntro(){
        Intent introIntent = new Intent(this,Intro.class);
        startActivity(introIntent);
    }

    /**
     * Tells the user that data from Drive was merged; shown once the restarted activity is built.
     */
    private void showBakSnack(){
        Snackbar.make(mDrawerLayout, R.string.merged_from_drive, Snackbar.LENGTH_LONG).show();
    }
    /**
     * Recreates the activity without animation and with SKIP_SYNC true, so the new instance does
     * not sync on resume. It reuses the starting intent, so extras set by an earlier restart, such
     * as SHOW_BAK, carry over.
     */
    public void restart(){
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(MainActivity.SKIP_SYNC,true);
        finish();
        startActivity(intent);
    }

    /**
     * Used after all sync permissions were granted: turns the sync preference on and clears
     * SKIP_SYNC, so the recreated instance syncs in onResume.
     */
    public void restartSync(){
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PrefHelper.writePref(PrefHelper.PREF_SYNC,true,this);
        intent.putExtra(MainActivity.SKIP_SYNC,false);
        finish();
        startActivity(intent);
    }

    /**
     * Called on the sync worker thread after a merge changed data or after a cleanup upload. It
     * recreates the activity with SKIP_SYNC so the reload does not start another sync, and with
     * SHOW_BAK for the notice; while the activity is paused it does nothing.
     */
    public void restartAfterSync() {
        if(active) {
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(MainActivity.SKIP_SYNC, true);
            intent.putExtra(MainActivity.SHOW_BAK, true);
            finish();
            startActivity(intent);
            overridePendingTransition(0,0);
        }
    }
    /**
     * Continues flows started elsewhere in this class: account choice and Drive authorization from
     * sync, and the entry, sharing and settings screens from the fab and the drawer.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // The chosen account is stored in the preference that sync and the drawer header
                // read. The Drive client is then built and the upload task started directly,
                // without sync's preference and permission checks.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        PrefHelper.writePref("pref_google_account",accountName,this);
                        mCredential.setSelectedAccountName(accountName);
                        mService = getDriveService(mCredential);
                        syncToDriveFile();
                    }
                }
                break;
            // On approval the whole download, merge and upload task runs again; on refusal the
            // account picker opens so another account can be chosen.
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    syncToDriveFile();
                } else {
                    startActivityForResult(
                            mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                }
                break;
            // The result code is not checked: a cancelled entry screen also triggers a background
            // save and a refresh of the current fragment.
            case REQ_CODE_REFRESH:
                doSave();
                refreshCurrentFragment();
                break;
            // Settings returned; the activity restarts with SKIP_SYNC so the next start does not
            // sync.
            case REQ_CODE_RESTART:
                restart();
                break;
        }
    }
    /**
     * Rebuilds the drawer's list entries and registers the header filler; with no nav_view in the
     * layout it does nothing.
     */
    private void setupDrawer(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
            setupDrawerHeader();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sample_actions, menu);
        return true;
    }



    /**
     * Starts at 2 columns. In landscape a Phone or 7inchTablet keeps 2 and a 10inchTablet gets 3;
     * in portrait any of those three keeps 2 and any other value of the deviceSize string gets 1.
     * If reading the resources throws, the result is 1. For example a 10inchTablet gives 2 in
     * portrait and 3 in landscape.
     */
    public int getNumColumns(){// number of columns depending on device size and orientation
        int numColumns;
        try{
            numColumns = 2;
            String deviceSizeName = getResources().getString(R.string.deviceSize);
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(deviceSizeName.equals("Phone") || deviceSizeName.equals("7inchTablet")){
                    numColumns = 2;
                }else if(deviceSizeName.equals("10inchTablet")){
                    numColumns = 3;
                }
            }else{
                if(!deviceSizeName.equals("Phone") && !deviceSizeName.equals("7inchTablet") && !deviceSizeName.equals("10inchTablet")){
                    numColumns = 1;
                }
            }

        }catch (Exception ex){
            numColumns = 1;
        }

        return numColumns;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            // Toggles between one column and the device count from getNumColumns; on a phone in
            // portrait 1 becomes 2 and 2 becomes 1. Where getNumColumns returns 1 the toggle stays
            // at one column. The choice is saved and the fragment rebuilt for the same list.
            case R.id.action_columns:
                int newCols;
                if(mMainFragment.getColumns() == 1){
                    newCols = getNumColumns();
                }else{
                    newCols = 1;
                }
                PrefHelper.writePref(PrefHelper.PREF_COLUMNS,newCols,this);
                selectShoppingList(mMainFragment.getListNumber(), newCols);
                return true;
            case R.id.delete_all:
                deleteAll();
                return true;
            case R.id.action_delete_list:
                deleteList();
                return true;
            case R.id.action_rename_list:
                renameList();
                return true;
           case R.id.action_cleanup:
               cleanup();
               return true;
       }

        return super.onOptionsItemSelected(item);
    }

    private void deleteAll(){
        mMainFragment.deleteAll();
    }

    /**
     * Checks the entry with id position and unchecks the others, then stores and shows the entry
     * actually found, which is entry 0 when position has no item. The loop looks up ids 0 to
     * sizeWithoutDeleted minus 1, the ids setupDrawerContent creates, so the drawer must be
     * rebuilt before this runs after the list count changes.
     */
    private void selectList(int position,int columns){

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem listMenuItem = navigationView.getMenu().findItem(R.id.menu_lists);
        SubMenu listMenu = listMenuItem.getSubMenu();
        MenuItem menuItem = listMenu.findItem(position);
        if(menuItem==null){
            menuItem = listMenu.findItem(0);
        }
        for (int i = 0 ; i < mMainList.sizeWithoutDeleted(); i++) {
            if(i==position) {
                listMenu.findItem(i).setChecked(true);
            }else{
                listMenu.findItem(i).setChecked(false);
            }
        }
        PrefHelper.writePref(PrefHelper.PREF_LAST_LIST,menuItem.getItemId(),this);
        selectShoppingList(menuItem.getItemId(),columns);
    }

    /**
     * Fills the header on the next layout of the navigation view. The listener removes itself
     * first, so each call fills the header once.
     */
    private void setupDrawerHeader(){
        mNavigationView = (NavigationView) mDrawerLayout.findViewById(R.id.nav_view);
        mNavigationView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top,
                                       int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                mNavigationView.removeOnLayoutChangeListener(this);
                TextView tvUser = (TextView) mNavigationView.findViewById(R.id.user_name);
                // Shows the stored account name, or a single space when none is stored.
                tvUser.setText(PrefHelper.readPref("pref_google_account", MainActivity.this, " "));
                final SwitchCompat switchSync = (SwitchCompat) mNavigationView.findViewById(R.id.switchSync);
                boolean syncOn = PrefHelper.readPrefBool(PrefHelper.PREF_SYNC, MainActivity.this, false);

                // The stored state is applied before the listener is attached, so restoring the
                // switch does not start a sync.
                switchSync.setChecked(syncOn);
                switchSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PrefHelper.writePref(PrefHelper.PREF_SYNC,isChecked, MainActivity.this);

                        // Turning sync on without permissions flips the switch back, writes the
                        // preference false and asks for permissions; a grant then goes through
                        // restartSync, which writes it true. Flipping the switch back runs this
                        // listener again with false, which also clears the stored account and
                        // Drive ids.
                        if(isChecked) {
                            if (!checkPermissions()) {
                                switchSync.setChecked(false);
                                PrefHelper.writePref(PrefHelper.PREF_SYNC,false, MainActivity.this);
                                requestPermissions();
                            }else{
                                sync();
                            }
                        }else{
                            // Turning sync off forgets the account, the Drive file id and the
                            // timestamp, so the next enable opens the account picker and
                            // getFileInDrive searches for the file by title.
                            PrefHelper.writePref("pref_google_account",null,MainActivity.this);
                            PrefHelper.writePref(PrefHelper.SYNC_ID,null,MainActivity.this);
                            PrefHelper.writePref(PrefHelper.SYNC_TIMESTAMP,null,MainActivity.this);
                        }
                        mDrawerLayout.closeDrawers();
                    }});
            }});

    }


    /**
     * Each non-deleted list gets menu id equal to its index among non-deleted lists in mMainList's
     * current order; lists A, deleted B and C get ids 0 and 1. selectShoppingList passes that same
     * index on as list_number.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        final Menu menu = navigationView.getMenu();
        MenuItem listMenuItem = menu.findItem(R.id.menu_lists);
        SubMenu listMenu = listMenuItem.getSubMenu();
        listMenu.clear();
        int id=0;
        for(ShoppingList sl:mMainList){
            if(!sl.isDeleted()){
                listMenu.add(0,id,0,sl.getName()).setIcon(R.drawable.ic_view_list_24dp);
                id++;
            }
        }

        for (int i = 0 ; i < id; i++) {
            if(i==mCurrentShoppingListId) {
                listMenu.findItem(i).setChecked(true);
            }else{
                listMenu.findItem(i).setChecked(false);
            }
        }

            // Entry count captured for the listener: ids below it are treated as lists and any
            // other id as one of the fixed drawer actions.
            final int size = id;

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // Unchecks every list entry, checks the chosen one, remembers it as the
                        // last list and shows it with the current column count.
                        if(menuItem.getItemId() < size){
                            for (int i = 0 ; i < size; i++) {
                                menu.findItem(i).setChecked(false);
                            }
                            menuItem.setCheckable(true);
                            menuItem.setChecked(true);
                            PrefHelper.writePref(PrefHelper.PREF_LAST_LIST,menuItem.getItemId(),MainActivity.this);
                            selectShoppingList(menuItem.getItemId(),mMainFragment.getColumns());
                        }else{
                            // Action entries are not left checked, so the list entry that was
                            // checked keeps its mark.
                            menuItem.setCheckable(false);
                            menuItem.setChecked(false);
                            switch (menuItem.getItemId()) {
                                case R.id.settings:
                                    Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                    // Settings are started for REQ_CODE_RESTART, so closing them
                                    // restarts this activity.
                                    startActivityForResult(settingsIntent, REQ_CODE_RESTART);
                                    break;
                                case R.id.new_shopping_list:
                                    newShoppingList();
                                    break;
                                case R.id.share:
                                    Intent sharingIntent = new Intent(MainActivity.this, SharingActivity.class);
                                    // Sharing is started for REQ_CODE_REFRESH, so its return saves
                                    // and refreshes like the entry screen.
                                    startActivityForResult(sharingIntent, REQ_CODE_REFRESH);
                                    break;
                                case R.id.intro:
                                    showIntro();
                                    break;
                                case R.id.menu_privacy_policy:
                                    // HtmlActivity receives the asset name to display in the extra
                                    // named asset.
                                    Intent intent = new Intent(MainActivity.this, HtmlActivity.class);
                                    intent.putExtra("asset", getString(R.string.asset_privacy));
                                    startActivity(intent);
                                    break;
                                case R.id.menu_legal_info:
                                    intent = new Intent(MainActivity.this, HtmlActivity.class);
                                    intent.putExtra("asset", getString(R.string.asset_legal_info));
                                    startActivity(intent);
                                    break;
                            }
                        }
                        // Close the navigation drawer when an item is selected.
                        mDrawerLayout.closeDrawers();
                        return true;

                    }
                });
    }

    /**
     * Rebuilds the fragment for the same list and column count, replacing the current one.
     */
    public void refresh(){
        selectShoppingList(mMainFragment.getListNumber(),mMainFragment.getColumns());
    }
    /**
     * Asks the existing fragment to redraw its data without replacing it.
     */
    private void refreshCurrentFragment(){
        getMainFragment().refresh();
    }

    /**
     * Always creates a new fragment and swaps it into content_frame. mMainFragment and
     * mCurrentShoppingListId change at once, even though the transaction itself commits later, so
     * getMainFragment returns the new fragment straight away.
     */
    public void selectShoppingList(int position,int columns) {
        mMainFragment = new ShoppingListFragment();
        Bundle args = new Bundle();
        args.putInt("list_number",position);
        args.putInt("columns",columns);
        mMainFragment.setArguments(args);
        mCurrentShoppingListId=position;

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, mMainFragment).commit();
    }

    /**
     * Saving runs on a new thread so the UI thread does not wait on file I/O, and under ioLock so
     * it cannot overlap a Drive transfer. Its sync call only submits the Drive task to another
     * executor thread, which waits for this thread to release the lock, so the upload sees the
     * file just saved.
     */
    public void doSave(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ioLock.lock();
                try {
                    mMainList.save();
                    updateWidget(MainActivity.this);

                    sync();
                }finally {
                    ioLock.unlock();
                }
            }
        }).start();
    }


    /**
     * Asks for a name. A name equal to an existing list's name ignoring case reuses that list and
     * clears its deleted flag instead of adding a second one: with a deleted list Market, entering
     * market restores Market under its old spelling. An empty input is not rejected.
     */
    public void newShoppingList() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);


        alert.setTitle(R.string.new_shopping_list);
        alert.setMessage(R.string.enter_shopping_list_name);

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);


        input.setHint(R.string.shopping_list_name);

    LinearLayout layout = new LinearLayout(this);

    layout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    // Converts a 16 dp margin to pixels for this display; at density 2.0 it becomes 32 px on every
    // side.
    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,getResources().getDisplayMetrics());
    params.setMargins(px,px,px,px);
    layout.addView(input, params);

    alert.setView(layout);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

        // Matching runs over all lists, including deleted ones, and stops at the first match.
        String value = input.getText().toString();
                boolean found = false;
                for (ShoppingList sl:mMainList) {
                    if(sl.getName()
                            .equalsIgnoreCase(value)){
                    found =true;
                   sl.setDeleted(false);
                    break;
                }
           }
                if(!found){
                    ShoppingList sl = new ShoppingList(mMainList);
                    sl.setName(value);
                    mMainList.add(sl);
                }
                // Sorted before the drawer is rebuilt, so menu ids follow the sorted order. The shown
                // list may move, so it is selected again at its new position.
                ShoppingList shown = mMainFragment.getShoppingList();
                Collections.sort(mMainList);
                setupDrawer();
                selectList(mMainList.indexWithoutDeleted(shown),mMainFragment.getColumns());
                doSave();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        // Canceled.
            }
        });
        AlertDialog dialog = alert.create();
        // Opens the soft keyboard together with the dialog so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();


    }


    private void renameList() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.action_rename_list);


// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint(R.string.shopping_list_name);
        // The field is prefilled with the shown list's current name.
        input.setText(mMainFragment.getShoppingList().getName());
        alert.setView(input);
        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,getResources().getDisplayMetrics());
        params.setMargins(px,px,px,px);
        layout.addView(input, params);

        alert.setView(layout);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // After sorting, the list is looked up again by its new name and selected at its
                // new drawer position; when that position is -1 the selection is left as it was.
                String value = input.getText().toString();
                mMainFragment.getShoppingList().setName(value);
                mMainFragment.getShoppingList().setChanged(new Date());
                Collections.sort(mMainList);
                doSave();
                setupDrawer();
                ShoppingList sl = mMainList.find(value);
                int pos = mMainList.indexWithoutDeleted(sl);
                if(pos>-1){
                    selectList(pos,mMainFragment.getColumns());
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        AlertDialog dialog = alert.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * The list is only flagged deleted and stamped with the time, so it stays in mMainList but
     * drops out of the drawer. The runnable passed to MsgBox.ask performs the deletion, and
     * afterwards the first list is selected.
     */
    private void deleteList(){
        MsgBox.ask(this, getString(R.string.question_delete), getString(R.string.action_delete_list), getString(R.string.cancel), new Runnable() {
            @Override
            public void run() {
                mMainFragment.getShoppingList().setDeleted(true);
                mMainFragment.getShoppingList().setChanged(new Date());
                // As at the start, the sample list takes the place of the last one.
                if (mMainList.sizeWithoutDeleted() == 0) {
                    mMainList.createSampleData(MainActivity.this);
                }
                doSave();
                setupDrawer();
                selectList(0,mMainFragment.getColumns());
            }
        }, null);
    }

    /**
     * Does nothing when the sync preference is off. Without permissions it only requests them.
     * With a stored account it builds the Drive client and starts syncToDriveFile; without one it
     * opens the account picker, whose answer continues in onActivityResult. Any exception here is
     * ignored, so a failure just means no sync this time.
     */
    public void sync(){// here we decide whether to keep or to skip synchronisation
        boolean syncOn = PrefHelper.readPrefBool(PrefHelper.PREF_SYNC,MainActivity.this,false);
        try {
            if(syncOn) {
                if (!checkPermissions()) {
                    requestPermissions();
                    return;
                }

                mCredential = GoogleAccountCredential.usingOAuth2(
                        MainActivity.this,
                        Arrays.asList(new String[]{DriveScopes.DRIVE}));

                String accountName = PrefHelper.readPref("pref_google_account", MainActivity.this);

                if (accountName != null && accountName.length()>0) {
                    mCredential.setSelectedAccountName(accountName);
                    mService = getDriveService(mCredential);
                    syncToDriveFile();
                } else {
                    // Start a dialog from which the user can choose an account
                    startActivityForResult(
                            mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                }
            }
        }catch(Exception ex){
        }
    }

    /**
     * The root URL comes from a preference and falls back to Drive.DEFAULT_ROOT_URL when it is
     * unset.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(PrefHelper.readPref(PrefHelper.DRIVE_ROOT_URL, this, Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Built on the UI thread because callers may run on worker threads. Cancel calls shutdownNow
     * on the executor passed in, which interrupts its running task and drops queued ones, then
     * closes the dialog.
     */
    public void showProgress(final String message,final ExecutorService es){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(MainActivity.this);
                mProgressDialog.setMessage(message);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        es.shutdownNow();
                        dialog.dismiss();
                    }
                });
                mProgressDialog.show();
            }
        });
    }

    /**
     * Errors are ignored, for example when showProgress never ran and mProgressDialog is still
     * null.
     */
    public void hideProgress(){
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mProgressDialog.dismiss();
                }catch (Exception ex){

                }
            }
        });

    }

    /**
     * Tries the file id stored by the last sync first; if fetching it fails or the file is in the
     * trash, it searches for non-trashed files titled ShoppingList.bin, takes the first result and
     * stores its id. It returns null when nothing matches, which makes the callers insert a new
     * file, and it throws when the search request fails.
     */
    File getFileInDrive() throws Exception {
        File result;
        String id = PrefHelper.readPref(PrefHelper.SYNC_ID,this,null);
        if(id!=null){
            try {
                result = mService.files().get(id).execute();
                if (!result.getLabels().getTrashed()) {
                    return result;
                }
            }catch(Exception ex){
            }
        }
        result = null;
        String fileName = "ShoppingList.bin";
        Drive.Files.List request = mService.files().list().setQ("trashed = false and title='"+fileName+"'");
        FileList files = request.execute();
        do {

            List<File> fileList = files.getItems();
            Iterator<File> iterator = fileList.iterator();
            if (iterator.hasNext()) {// take the first matching file
                File file = iterator.next();
                result = file;
                id = file.getId();
                PrefHelper.writePref(PrefHelper.SYNC_ID,id,this);
            }
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);
        return result;

    }

    /**
     * Drive sync runs on its own single-thread executor in this order: download the remote file,
     * merge it, save locally, then upload the local file. The merged data is therefore what gets
     * uploaded. shutdown() after submit lets the task finish and then ends the thread. It holds
     * ioLock throughout, so overlapping syncs run one after another.
     */
    private void syncToDriveFile() {
        ExecutorService es = Executors.newSingleThreadExecutor();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // One sync at a time, and none while doSave writes the file.
                ioLock.lock();
                try {
                    // The fragment shows its progress state while the task runs; the finally block
                    // turns it off again.
                    getMainFragment().showProgress(true);
                    String fileName = "ShoppingList.bin";
                    File file = getFileInDrive();
                    // One-element array so merge can report through it whether local data changed.
                    boolean[] hasChanged = new boolean[]{false};

                    if (file!=null) {
                        InputStream is = downloadFile(mService, file);

                        MainList otherList = new MainList();
                        int version = otherList.readFile(is);
                        // Only a positive version counts as a readable remote file. Otherwise
                        // nothing is merged, but the upload still runs and replaces the remote
                        // content with the local one.
                        if (version >0) {
                            // The lists as they were stay in the backup file.
                            mMainList.saveBak();
                            mMainList.merge(otherList,hasChanged);
                        }
                        // Records the remote file's modified time; a successful upload below
                        // overwrites it with the new file's time.
                        PrefHelper.writePref(PrefHelper.SYNC_TIMESTAMP,file.getModifiedDate().getValue(),MainActivity.this);
                    }


                    // The local file is written before the upload, because the upload sends that
                    // file.
                    mMainList.save();

                    java.io.File root = Environment.getExternalStorageDirectory();
                    java.io.File dir = new java.io.File(root.getAbsolutePath() + "/ShoppingList");
                    // The upload sends the file ShoppingList/ShoppingList.bin under the external
                    // storage root.
                    String path = dir + "/" + fileName;
                    java.io.File content = new java.io.File(path);
                    FileContent mediaContent = new FileContent("application/octet_stream", content);
                    File body = new File();
                    body.setTitle(fileName);
                    body.setMimeType("application/octet_stream");

                    File file2;

                    // Without a remote file a new one is inserted; otherwise the existing file is
                    // updated in place by its id.
                    if (file == null) {
                        file2 = mService.files().insert(body, mediaContent).execute();
                    } else {
                        file2 = mService.files().update(file.getId(), body, mediaContent).execute();
                    }

                    // The id of the uploaded file is stored, so the next getFileInDrive can fetch
                    // it directly instead of searching.
                    if (file2 != null) {
                        PrefHelper.writePref(PrefHelper.SYNC_TIMESTAMP,file2.getModifiedDate().getValue(),MainActivity.this);
                        String id = file2.getId();
                        PrefHelper.writePref(PrefHelper.SYNC_ID,id,MainActivity.this);
                    }

                    // Restart only when the merge changed local data, so the screen shows the
                    // merged lists. They load sorted, so the shown list is remembered at its sorted
                    // position, or the first list if the merge deleted it.
                    if(hasChanged[0]) {
                        MainList sorted = new MainList();
                        sorted.addAll(mMainList);
                        Collections.sort(sorted);
                        PrefHelper.writePref(PrefHelper.PREF_LAST_LIST,Math.max(sorted.indexWithoutDeleted(getMainFragment().getShoppingList()),0),MainActivity.this);
                        restartAfterSync();
                    }

                } catch (UserRecoverableAuthIOException e) {
                    try {
                        e.printStackTrace();
                        if(e.getIntent()!=null){
                            startActivityForResult(e.getIntent(),REQUEST_AUTHORIZATION);
                        }
                    }catch(Throwable ce){}
                } catch (Exception ce){
                    ce.printStackTrace();
                } finally{
                    // Hiding the progress may fail without keeping the lock from being released.
                    try {
                        hideProgress();
                        getMainFragment().showProgress(false);
                    }catch(Exception iex){}
                    ioLock.unlock();
                }
            }
        };
        es.submit(r);
        es.shutdown();
    }

    /**
     * Returns the response body stream, or null when the file has no download URL or the request
     * throws an IOException.
     */
    private static InputStream downloadFile(Drive service, File file) {

        InputStream is = null;
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            try {
                HttpResponse resp =
                        service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
                                .execute();
                is = resp.getContent();
            } catch (IOException e) {
                // An error occurred.
                e.printStackTrace();
            }
        }
        return is;
    }
    /**
     * Shows a short snackbar and can be called from any thread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run()
            {
                Snackbar.make(mDrawerLayout, toast, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Calls the widget provider's onUpdate directly instead of through a broadcast, passing null
     * for the widget ids.
     */
    public void updateWidget(Context context) {
        WidgetProvider wp = new WidgetProvider();
        wp.onUpdate(context,AppWidgetManager.getInstance(context),null);
    }

    /**
     * When Util.isMarshMallow is true, all three permissions for account lookup and storage must
     * be granted; when it is false, the method returns true without checking.
     */
    private boolean checkPermissions(){
        // accounts and storage are needed for the synchronisation
        if (Util.isMarshMallow()) {
            boolean permissionForGettingAccount = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS)
                    == PackageManager.PERMISSION_GRANTED;
            boolean permissionReadingStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean permissionWritingStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            return permissionForGettingAccount && permissionReadingStorage &&  permissionWritingStorage;

        }
        return true;
    }

    /**
     * Asks for all three sync permissions; the answer arrives under PERMISSIONS_REQUEST_GET_ALL.
     */
    private void requestPermissions(){
        if(!checkPermissions()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_GET_ALL);
        }
    }

    /**
     * Same check limited to reading and writing storage, which onCreate needs before it loads
     * anything.
     */
    private boolean checkStoragePermission(){
        if (Util.isMarshMallow()) {
            boolean permissionReadingStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean permissionWritingStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            return  permissionReadingStorage &&  permissionWritingStorage;

        }
        return true;
    }

    /**
     * Asks only for storage; the answer arrives under PERMISSIONS_REQUEST_GET_STORAGE.
     */
    private void requestStoragePermissions(){
        if(!checkStoragePermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_GET_STORAGE);

        }
    }
    /**
     * Only grantResults[0] decides, which is the first permission in the request array:
     * GET_ACCOUNTS for the sync set and WRITE_EXTERNAL_STORAGE for the storage pair. The sync path
     * checks all three again in the next sync after restartSync. A refusal or a cancelled request,
     * which gives an empty array, finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_GET_ALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restartSync();
                } else {
                    finish();
                }
                return;
            }
            case PERMISSIONS_REQUEST_GET_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restart();
                } else {
                    finish();
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }
     /**
      * Empties the local data, saves it, then overwrites the Drive file with the empty local file
      * without merging. The remote copy therefore cannot bring the old lists back. Errors are
      * ignored. Either way the screen restarts, and a start with no list shows the sample list.
      */
     private void cleanup(){
        try {
            // Removes every list, deleted ones included, before the empty state is written.
            mMainList.clear();
            mMainList.save();

            // Without sync only the lists here are emptied, and the screen starts afresh.
            if (PrefHelper.readPrefBool(PrefHelper.PREF_SYNC, this, false)) {
                cleanupDriveFile();
            } else {
                restart();
            }
        }catch(Exception ex){
        }
    }

    /**
     * The upload half of syncToDriveFile without the download and merge, so the remote file is
     * replaced by the emptied local file. It relies on mService having been built by an earlier
     * sync.
     */
    private void cleanupDriveFile() {
        ExecutorService es = Executors.newSingleThreadExecutor();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // One sync at a time, and none while doSave writes the file.
                ioLock.lock();
                try {
                    getMainFragment().showProgress(true);
                    String fileName = "ShoppingList.bin";
                    File file = getFileInDrive();
                    java.io.File root = Environment.getExternalStorageDirectory();
                    java.io.File dir = new java.io.File(root.getAbsolutePath() + "/ShoppingList");
                    String path = dir + "/" + fileName;
                    java.io.File content = new java.io.File(path);
                    FileContent mediaContent = new FileContent("application/octet_stream", content);
                    File body = new File();
                    body.setTitle(fileName);
                    body.setMimeType("application/octet_stream");

                    if (file == null) {
                        mService.files().insert(body, mediaContent).execute();
                    } else {
                        mService.files().update(file.getId(), body, mediaContent).execute();
                    }

                        // Reached only when the upload did not throw. restartAfterSync also sets
                        // SHOW_BAK, so the restarted screen shows the merged-from-Drive notice.
                        restartAfterSync();

                } catch (UserRecoverableAuthIOException e) {
                    try {
                        e.printStackTrace();
                        if(e.getIntent()!=null){
                            startActivityForResult(e.getIntent(),REQUEST_AUTHORIZATION);
                        }
                    }catch(Throwable ce){}
                } catch (Exception ce){
                    ce.printStackTrace();
                } finally{
                    try {
                        hideProgress();
                        getMainFragment().showProgress(false);
                    }catch(Exception iex){}
                    ioLock.unlock();
                }
            }
        };
        es.submit(r);
        es.shutdown();
    }
}
