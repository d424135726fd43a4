/*
 * Onboarding slideshow built on AppIntro2. init adds nine slides in a fixed order, each with a
 * title and description string, an image and a background color, then turns on fade transitions
 * and vibration and hides the status bar. Pressing done closes the activity, and slide changes and
 * next presses do nothing extra.
 */
package de.galvelio.shoppinglist;

import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class Intro extends AppIntro2 {

	// Please DO NOT override onCreate. Use init.
	@Override
	public void init(Bundle savedInstanceState) {

		// Slides appear in the order they are added. The first and last slides use the launcher
		// image, and the others use screenshots screen1 to screen7.
		addSlide(AppIntroFragment.newInstance(getString(R.string.welcome), getString(R.string.inroduction), R.drawable.ic_launcher_web, Color.parseColor("#424242")));
		addSlide(AppIntroFragment.newInstance(getString(R.string.add_items), getString(R.string.press_plus), R.drawable.screen1, Color.parseColor("#0288D1")));
		addSlide(AppIntroFragment.newInstance(getString(R.string.check_off), getString(R.string.swipe_right), R.drawable.screen2, Color.parseColor("#0097A7")));
		addSlide(AppIntroFragment.newInstance(getString(R.string.delete_items), getString(R.string.swipe_delete), R.drawable.screen3, Color.parseColor("#00796B")));
		addSlide(AppIntroFragment.newInstance(getString(R.string.restore_items), getString(R.string.swipe_left), R.drawable.screen4, Color.parseColor("#0288D1")));
		addSlide(AppIntroFragment.newInstance(getString(R.string.sort_cats), getString(R.string.drag_cats), R.drawable.screen5, Color.parseColor("#0097A7")));
		addSlide(AppIntroFragment.newInstance(getString(R.string.sync_family), getString(R.string.switch_on_sync), R.drawable.screen6, Color.parseColor("#00796B")));
		addSlide(AppIntroFragment.newInstance(getString(R.string.setup_share), getString(R.string.share_with_family), R.drawable.screen7, Color.parseColor("#0288D1")));
		addSlide(AppIntroFragment.newInstance(getString(R.string.thats_it), getString(R.string.start_using), R.drawable.ic_launcher_web, Color.parseColor("#F57F17")));

		setFadeAnimation();
		setVibrate(true);
		// This intensity applies because vibration was switched on in the line before.
		setVibrateIntensity(30);
		showStatusBar(false);
	}

	@Override
	public void onDonePressed() {
		// Only closes the intro; nothing is recorded here about it having been shown.
		finish();
	}

	@Override
	public void onSlideChanged() {
	}

	@Override
	public void onNextPressed() {
	}
}
