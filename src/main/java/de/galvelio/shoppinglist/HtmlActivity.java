/*
 * Shows, in a WebView, the URL passed in the "asset" intent extra, under the themed action bar;
 * its up arrow closes the screen.
 */
package de.galvelio.shoppinglist;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HtmlActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeSetter.setThemeWithActionbar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legal_info);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ThemeSetter.setStatusBarColor(this, ThemeSetter.getActionBarColor(this));
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeSetter.getActionBarColor(HtmlActivity.this)));

		WebView webView = (WebView) findViewById(R.id.webView1);
		String asset = getIntent().getStringExtra("asset");
		// With a WebViewClient set, links open inside this WebView rather than being handed to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(asset);


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated, but returning true still lets the options menu be created.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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


	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy, which frees its resources while the
		// activity ends.
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.destroy();
		super.onDestroy();
	}
}
