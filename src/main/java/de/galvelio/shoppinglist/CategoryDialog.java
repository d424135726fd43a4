/*
 * Builds and shows a dialog for adding or editing a category: a name field and a spinner of fixed
 * colors stacked in a vertical LinearLayout. The spinner's listener writes the chosen color into
 * mColor, and the OK handler reads that field and the text field. It then either creates a
 * Category and adds it to the current shopping list or updates the one passed in, re-sorts that
 * list's categories and runs the caller's callback. The category field is shared between
 * createCategory and the OK handler, so each call resets it before the dialog opens.
 */
package de.galvelio.shoppinglist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CategoryDialog
{
	private MainList mMainList;
	private Category category;
	private Context mContext;
	/**
	 * Color used on OK if the spinner never reports a selection; any selection replaces it.
	 */
	private int mColor = 0xff444444;
	private Runnable runOnOk;
	
	/**
	 * Palette offered by the spinner: a spinner position is an index into this list, and an edited
	 * category's color is matched against it by value.
	 */
	final List<Integer> COLORS = Arrays.asList(
			-1552832, -1762269, -2287331,
			-3139818, -3927023, -1294214,
			-1499549, -2614432, -4056997,
			-5434281, -5552196, -6543440,
			-7461718, -8708190, -9823334,
			-8497214, -10011977, -10603087,
			-11457112, -12245088, -10720320,
			-12627531, -13022805, -13615201,
			-14142061, -9203714, -11110404,
			-11637521, -12230946, -12889906,
			-14043402, -16537100, -16540699,
			-16611119, -16615491, -14235942,
			-16728876, -16732991, -16738393,
			-16743537, -14244198, -16738680,
			-16742021, -16746133, -16750244,
			-13914325, -14312668, -16085240,
			-16089593, -16421120, -6501275,
			-7617718, -8604862, -9920712,
			-11171025, -2825897, -3285959,
			-4142541, -5262293, -6382300,
			-4520, -5317, -141259,
			-278483, -415707, -13784,
			-16121, -19712, -24576,
			-28928, -22746, -26624,
			-291840, -689152, -1086464,
			-36797, -43230, -765666,
			-1684967, -2604267, -7508381,
			-8825528, -9614271, -10665929,
			-11652050, -4342339, -6381922,
			-9079435, -10395295, -12434878,
			-8875876, -10453621, -11243910,
			-12232092, -13154481
			);
	
	public CategoryDialog(Context context, MainList mainList)
	{
		mContext = context;
		mMainList = mainList;
	}
	
	Category getCategory()
	{
		return category;
	}
	
	public void createCategory(Category init, Runnable runOnOk) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				final EditText input = new EditText(mContext);
				//text input with the first letter of each word capitalized
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				input.setHint(R.string.category_name);
				
				if(init == null)
					alert.setTitle(R.string.new_category);
				else
				{
					alert.setTitle(R.string.edit_category);
					input.setText(init.getName());
				}
				
				Spinner colorSpinner = new Spinner(mContext);
				
				LinearLayout layout = new LinearLayout(mContext);
				layout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.FILL_PARENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// Converts 16 dp to pixels for the margins around both views; at a display density
				// of 2.0 this gives 32 px.
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
				params.setMargins(px, px, px, px);
				layout.addView(input, params);
				layout.addView(colorSpinner,params);
				
				 CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(
						 mContext,
						 COLORS
						 );
				 mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
				 colorSpinner.setAdapter(mSpinnerAdapter);
				 colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View v, int pos, long id) {
						// pos indexes COLORS directly because the adapter is built on the same
						// list.
						mColor = COLORS.get(pos);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				 });
				 
				 if(init != null) {
					 for(int i = 0; i< COLORS.size(); i++) {
						 // The Integer from the list is unboxed before comparing, so this matches
						 // by value; the loop does not stop early, so the last matching index
						 // wins, and a color not in the palette leaves the spinner at its default
						 // position.
						 if(COLORS.get(i) == init.getColor())
						 {
							 colorSpinner.setSelection(i);
						 }
					 }
				 }
				// The caller's object itself is kept, so OK changes it directly rather than a
				// copy. A null init clears what an earlier call kept, so OK adds a new one.
				category = init;
				
				alert.setView(layout);

				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				  String categoryName = input.getText().toString();
				  
				  // Surrounding whitespace is dropped; a name that trims to empty is stored as it
				  // is.
				  categoryName = categoryName.trim();
				 
				  ShoppingList sl = mMainList.getWithoutDeleted(MainActivity.getCurrentShoppingListId());
				  
				 // A new category gets a fresh UUID and is added to the list; an edited one keeps
				 // its UUID, has its changed date set to now, and the main list is saved.
				 if(category == null)
				 {
					  category = new Category();
					  category.setName(categoryName);
					  category.setColor(mColor);
					  sl.addCategory(category);
				 }
				 else
				 {
					 category.setName(categoryName);
					 category.setColor(mColor);

					 category.setChangedToNow();
					 mMainList.save();
				 }
				 
				 // Re-sorts with Category.compareTo, so a new or renamed category lands in its
				 // order-then-name position.
				 Collections.sort(sl.getCategories());
				 
				 // Runs only after the model has been updated, so the callback sees the final
				 // state.
				 runOnOk.run();
				}
				});

				// Cancel changes nothing; neither the category field nor the caller's object is
				// touched.
				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				  }
				});

				AlertDialog dialog = alert.create();
				// Asks for the soft keyboard to be shown as soon as the dialog opens, ready for
				// typing the name.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
				}
	
	
	
	/**
	 * Renders each palette entry as an empty TextView whose background is that color, both in the
	 * closed spinner and in its drop-down. The context must be an Activity, because rows are
	 * inflated through its layout inflater.
	 */
	public class CustomSpinnerAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter {

		  private final Context context;
		  private final List<Integer> colors;

		  public CustomSpinnerAdapter(Context context, List<Integer> colors) {
		    super(context, R.layout.spinner_item,  colors);
		    this.context = context;
		    this.colors = colors;
		  }

		  @Override
		  public View getDropDownView(int position, View convertView,
		    ViewGroup parent) {
		    TextView rowView = (TextView) convertView;

		    super.getDropDownView(position, convertView, parent);
		    if (rowView == null) {
		      LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		      rowView = (TextView) inflater.inflate(R.layout.spinner_item, null);

		      rowView.setBackgroundColor(colors.get(position));
		      rowView.setText("");
		    } else {
		      rowView.setBackgroundColor(colors.get(position));
		      rowView.setText("");
		    }

		    return rowView;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    TextView rowView = (TextView) convertView;

		    if (rowView == null) {
		      LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		      rowView = (TextView) inflater.inflate(R.layout.spinner_item, null);

		      rowView.setBackgroundColor(colors.get(position));
		      rowView.setText("");
		    } else {
		      rowView.setBackgroundColor(colors.get(position));
		      rowView.setText("");
		    }

		    return rowView;
		  }

		  /**
		   * Observers are not kept; the palette is fixed, so there is never a change to report.
		   */
		  @Override
		  public void registerDataSetObserver(DataSetObserver observer) {
		  }

		  @Override
		  public void unregisterDataSetObserver(DataSetObserver observer) {
		  }

		  @Override
		  public int getCount() {
		    return colors.size();
		  }

		  @Override
		  public Integer getItem(int position) {
		    return colors.get(position);
		  }

		  @Override
		  public long getItemId(int position) {
		    // Ids are list positions, which stay stable because the list never changes.
		    return position;
		  }

		  @Override
		  public boolean hasStableIds() {
		    return true;
		  }

		  @Override
		  public int getItemViewType(int position) {
		    return 0;
		  }

		  @Override
		  public int getViewTypeCount() {
		    return 1;
		  }

		  @Override
		  public boolean isEmpty() {
		    return colors.isEmpty();
		  }
		}	
}
