package de.galvelio.shoppinglist;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * Filters at any length, so the suggestions also show while the field is empty.
 */
public class MyAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
