package de.eltevan.wadoku;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Settings screen: switches the favorite buttons of the search results on or off. MainActivity
 * reads the value anew at each search.
 */
public class SettingsActivity extends Activity {

	SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		settings = getApplicationContext().getSharedPreferences(MainActivity.PREF_ID, Context.MODE_PRIVATE);
		Switch swiFavorites = findViewById(R.id.swiFavorites);
		swiFavorites.setChecked(settings.getBoolean(MainActivity.PREF_USE_FAVORITES, false));
		swiFavorites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.edit().putBoolean(MainActivity.PREF_USE_FAVORITES, isChecked).apply();
			}
		});
	}
}
