/*
 * Preference whose dialog shows a fixed palette as a single-choice list and stores the picked
 * color int in SharedPreferences under the preference key. onPrepareDialogBuilder looks up the
 * stored value to pre-check its row and installs ColorAdapter with this object as the click
 * listener. onClick then writes the choice and closes the dialog, so a single tap saves it without
 * an OK button.
 */
package de.galvelio.shoppinglist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class ColorPreference extends DialogPreference implements DialogInterface.OnClickListener {
    /**
     * Row index in the dialog equals index in this array, both for the pre-checked row and for the
     * value saved in onClick.
     */
    private final Integer[] m_colors = new Integer[] {
		-11751600, -16777216, -15066598,
		-14606047, -13421773, -11711155,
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
		-12232092, -13154481 };

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // A missing key reads as 0, and a stored value not found in the array leaves row 0
        // checked.
        int selectedValue = getSharedPreferences().getInt(getKey(), 0);
        int checked_item = 0;
        for (int idx = 0; idx < m_colors.length; idx++) {
            if (m_colors[idx] == selectedValue) {
                checked_item = idx;
                break;
            }
        }

        ColorAdapter adapter = new ColorAdapter();
        builder.setSingleChoiceItems(adapter, checked_item, this);
        // With the positive button removed, tapping a row is the only way to save a color.
        builder.setPositiveButton(null, null);
    }

    // This is called when the user has selected a color
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog buttons report negative which values, so they fail this check and store nothing;
        // only taps on rows in range are saved.
        if (which >= 0 && which < m_colors.length) {
        	SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putInt(getKey(), m_colors[which]);

            // commit writes synchronously, so the new value is stored before the dialog is
            // dismissed.
            editor.commit();
            dialog.dismiss();
        }
    }

    public class ColorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_colors.length;
        }

        @Override
        public Object getItem(int position) {
            return m_colors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater li = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Uses the platform single-choice row so each row keeps its check mark; a recycled
                // view skips inflation and only gets its background reset.
                view = li.inflate(android.R.layout.select_dialog_singlechoice,
                        parent, false);
            }

            // the row of each choice is filled with its color
            if (view != null) {
                CheckedTextView tv = (CheckedTextView) view
                        .findViewById(android.R.id.text1);
                tv.setBackgroundColor(m_colors[position]);
            }

            return view;
        }
    }
}
