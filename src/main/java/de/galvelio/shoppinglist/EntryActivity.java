/*
 * Screen for adding a new entry to the current shopping list, or editing one, depending on whether
 * the "EntryName" intent extra is present. onCreate takes the current list from the MainList that
 * MainActivity shares, makes sure an uncategorized category exists, and fills a category spinner
 * and a name autocomplete from that list. It then wires buttons that add or delete categories,
 * delete entries and save. Both save buttons call saveEntry, which looks up the list again and
 * either updates the edited entry or adds a new one. Listeners capture the same list object, so
 * every change goes to the shared in-memory list.
 */
package de.galvelio.shoppinglist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.Collections;

public class EntryActivity extends AppCompatActivity {

    private MainList mMainList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        ThemeSetter.setTheme(this);
        // MainList is held statically by MainActivity, so this screen works on the same objects as
        // the main screen.
        mMainList = MainActivity.getMainList();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeSetter.getActionBarColor(EntryActivity.this)));
        ThemeSetter.setStatusBarColor(this, ThemeSetter.getActionBarColor(this));

        // Final because the listeners below capture it. All reads and writes on this screen go to
        // this list.
        final ShoppingList sl = mMainList.getWithoutDeleted(MainActivity.getCurrentShoppingListId());

        //check if "uncategorized" exists, if not -> add
        if (sl.findCategoryByName(getString(R.string.uncategorized)) == null) {
            // Fallback category with order 0. New entries preselect it further down, and the
            // suggestion handler uses it when an entry's category uuid finds no category.
            Category cat = new Category();
            cat.setName(getString(R.string.uncategorized));
            cat.setColor(ContextCompat.getColor(this, R.color.green));
            cat.setOrder(0);
            sl.addCategory(cat);
        }
        final Intent intent = getIntent();
        // Null means a new entry. Otherwise it is the name of the entry being edited, and names
        // are used as lookup keys.
        final String entryName = intent.getStringExtra("EntryName");

        final MyAutoCompleteTextView etName = (MyAutoCompleteTextView) findViewById(R.id.editTextName);
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerCategory);

        ImageButton btnDelCat = (ImageButton) findViewById(R.id.imageButtonDelCatagory);
        ImageButton btnDelEnt = (ImageButton) findViewById(R.id.imageButtonDelEntry);
        ImageButton btnAddCat = (ImageButton) findViewById(R.id.imageButtonAddCatagory);

        //show create category dialog
        if (btnAddCat != null) {
            // When the dialog finishes, the spinner gets a fresh adapter built from the list's
            // category names, so the new category shows up and is then selected by its name.
            btnAddCat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final CategoryDialog cd = new CategoryDialog(EntryActivity.this, mMainList);
                    cd.createCategory(null, new Runnable() {
                        @Override
                        public void run() {
                            // notify spinner of new category and select the new one
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EntryActivity.this, R.layout.category_spinner_item, sl.getCategoriesAsStrings());
                            spinner.setAdapter(dataAdapter);
                            dataAdapter.notifyDataSetChanged();
                            // getPosition returns the index of the matching name in the rebuilt
                            // adapter.
                            int spinnerPosition = dataAdapter.getPosition(cd.getCategory().getName());
                            spinner.setSelection(spinnerPosition);
                        }
                    });
                }
            });
        }


        //display categories in spinner
        Collections.sort(sl.getCategories());
        // The categories are sorted in place just before this, using Category's own ordering, so
        // the spinner order follows that ordering.
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.category_spinner_item, sl.getCategoriesAsStrings());
        dataAdapter.setDropDownViewResource(R.layout.category_spinner_item);
        spinner.setAdapter(dataAdapter);
        // Both handlers are empty; the selection is only read when saving or deleting.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (etName != null) {
            // Together with setThreshold(0) below, focusing the field shows every suggestion
            // before anything is typed. Any exception from showDropDown is swallowed, so a focus
            // change never fails.
            etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        try {
                            etName.showDropDown();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            });
        }
        ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner.getAdapter();
        if (entryName != null) {
            etName.setText(entryName);
            // Editing: the entry's category is found through its uuid, and that category's display
            // name picks the spinner position.
            final String cat = sl.findCategoryByUuid(sl.findEntryByName(entryName).getCategoryUuid()).getName();

            int spinnerPosition = myAdap.getPosition(cat);

            //set the default according to value
            spinner.setSelection(spinnerPosition);
        } else {
            // New entry: uncategorized is preselected, and the block at the top guarantees that it
            // exists in the list.
            int spinnerPosition = myAdap.getPosition(getString(R.string.uncategorized));

            //set the default according to value
            spinner.setSelection(spinnerPosition);
        }

        // Suggestions are the list's current entry names.
        ArrayAdapter<String> adapterName = new ArrayAdapter<String>(this, R.layout.category_spinner_item, sl.getEntryStrings());

        etName.setAdapter(adapterName);
        etName.setThreshold(0);
        // Picking a suggestion also selects that entry's category. For example, choosing "Milk"
        // whose uuid points to "Dairy" selects "Dairy".
        etName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String item = parent.getItemAtPosition(position).toString();

                Entry e = sl.findEntryByName(item);
                Category c = sl.findCategoryByUuid(e.getCategoryUuid());
                if (c == null) c = sl.findCategoryByName(getString(R.string.uncategorized));
                String cat = c.getName();

                ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner.getAdapter();
                int spinnerPosition = myAdap.getPosition(cat);

                //set the default according to value
                spinner.setSelection(spinnerPosition);
            }
        });

        // Deletes the selected category, but only after the user confirms in MsgBox.ask.
        if (btnDelCat != null) {
            btnDelCat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MsgBox.ask(EntryActivity.this, getString(R.string.question_delete), getString(R.string.delete), getString(android.R.string.cancel) , new Runnable() {
                        @Override
                        public void run() {
                            // The category is removed by its display name from both the list and
                            // the adapter, so names serve as keys here. A new category gives the
                            // spinner a new adapter, so the one it shows now is used.
                            String cat = spinner.getSelectedItem().toString();
                            sl.removeCategory(cat, EntryActivity.this);
                            ArrayAdapter<String> shownAdapter = (ArrayAdapter<String>) spinner.getAdapter();
                            shownAdapter.remove(cat);
                            shownAdapter.notifyDataSetChanged();//you need this to update your spinner data
                            // The spinner goes back to index 0, because the removed item was the
                            // one selected.
                            spinner.setSelection(0);//reset selection to first item
                        }
                    },null);

                }
            });
        }

        if (btnDelEnt != null) {
            btnDelEnt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The entry is removed by the text typed in the field, both from the list and
                    // from the suggestions. The field is then cleared.
                    sl.removeEntry(etName.getText().toString());
                    adapterName.remove(etName.getText().toString());
                    adapterName.notifyDataSetChanged();
                    etName.setText("");
                }
            });
        }

        // Saves and closes. A name that is empty or only whitespace is ignored, and the screen
        // stays open.
        Button btnSaveClose = (Button) findViewById(R.id.btnSaveClose);
        if (btnSaveClose != null) {
            btnSaveClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String name = etName.getText().toString();
                    name = name.trim();
                    if (name.length() > 0) {
                        // The trimmed new name is passed along with entryName, the original name,
                        // which saveEntry needs to find the entry being edited.
                        saveEntry(name, spinner, entryName);
                        finish();
                    }
                }
            });
        }

        // Saves but keeps the screen open, clearing the field for the next entry.
        final Button btnSaveKeep = (Button) findViewById(R.id.btnSaveKeep);
        if (btnSaveKeep != null) {
            btnSaveKeep.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String name = etName.getText().toString();
                    name = name.trim();
                    if (name.length() > 0) {
                        saveEntry(name, spinner, entryName);
                        etName.setText("");
                    }
                }
            });
        }
        // only show button "save and new" if this is a new entry and not editing an existing
        if (entryName != null && btnSaveKeep != null) {
            btnSaveKeep.setVisibility(View.GONE);
        }
        // show the keyboard for the name field after a short delay
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait runs on a background thread so onCreate is not blocked. Focus and
                    // the keyboard are then handled through runOnUiThread, because views may only
                    // be touched on the UI thread.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        etName.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etName, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

            }
        }).start();


    }

    /**
     * Resolves the category whose name is selected in the spinner, then branches on entryName.
     * When editing, the entry with the old name is renamed, moved to that category's uuid and
     * stamped as changed now. For example, editing "Milk" into "Oat milk" under "Dairy" finds
     * "Milk" and sets both fields. When entryName is null, a new entry is added with the category.
     */
    private void saveEntry(String name, Spinner spinner, String entryName) {
        String categoryName = spinner.getSelectedItem().toString();
        ShoppingList sl = mMainList.getWithoutDeleted(MainActivity.getCurrentShoppingListId());
        Category cat = sl.findCategoryByName(categoryName);
        sl.addCategory(cat);
        if (entryName != null) {
            Entry e = sl.findEntryByName(entryName);
            e.setName(name);
            e.setCategoryUuid(cat.getUuid());
            e.setChangedToNow();
        } else sl.addEntry(name,cat);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen. True is returned for every item, so all of
        // them count as handled.
        int menuItemIndex = item.getItemId();

        switch (menuItemIndex) {

            case android.R.id.home:

                finish();

                break;
            default:
                break;
        }
        return true;
    }
}
