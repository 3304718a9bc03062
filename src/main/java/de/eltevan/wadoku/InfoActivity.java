/*
 * Displays the bundled readme as HTML in a WebView, reading the raw resource through
 * MainActivity.readRawTextFile.
 */
package de.eltevan.wadoku;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the app's readme (raw/readme).
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		WebView wvInfo = findViewById(R.id.wvInfo);
		// The text is handed over as data with an empty base URL, so nothing is fetched from a
		// URL.
		wvInfo.loadDataWithBaseURL("", MainActivity.readRawTextFile(this, R.raw.readme), "text/html", "UTF-8", null);
	}
}
