/*
 * Displays the bundled privacy text as HTML in a WebView, reading the raw resource through
 * MainActivity.readRawTextFile.
 */
package de.eltevan.wadoku;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the app's privacy text (raw/privacy).
 */
public class PrivacyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);

		WebView wvPrivacy = findViewById(R.id.wvPrivacy);
		// The text is passed as inline HTML data with an empty base URL instead of a URL to load.
		wvPrivacy.loadDataWithBaseURL("", MainActivity.readRawTextFile(this, R.raw.privacy), "text/html", "UTF-8", null);
	}
}
