/*
 * Hosts the preference screen from R.xml.preferences in a fragment. It tints the action bar and
 * status bar with ThemeSetter's colour and closes when the up arrow is pressed.
 */
package de.galvelio.shoppinglist;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Theme ("pref_theme_1") and toolbar colour ("pref_color"); MainActivity restarts on return so
 * they apply.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate because Android applies a theme only if it is set
		// before the window is created.
		ThemeSetter.setThemeWithActionbarWithoutWallpaper(this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeSetter.getActionBarColor(this)));
		ThemeSetter.setStatusBarColor(this, ThemeSetter.getActionBarColor(this));
		// This runs only on first creation, because after a rotation the fragment manager restores
		// the existing fragment.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish just closes this screen, so the up arrow acts like back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
