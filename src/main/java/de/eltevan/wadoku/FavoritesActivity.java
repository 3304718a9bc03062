/*
 * Shows the favorite dictionary entries saved in the app's preferences as a scrolling list, and
 * lets the user filter and remove them. onCreate puts a vertical LinearLayout into the scroll
 * view, then reads the "favorites" string set and adds, for each id, a furigana and a kanji text
 * view and a WebView with stored German HTML, all read from keys built from a prefix plus the id.
 * searchInFavorites uses the same settings and layout fields, so it needs onCreate to have run,
 * and rebuilds the layout with the matching entries only. Rows take turns between two background
 * colors.
 */
package de.eltevan.wadoku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesActivity extends Activity {

	/**
	 * Preferences file holding the favorites set and the per-id furigana_, kanji_ and german_html_
	 * keys; assigned in onCreate and read by the search and by every remove listener.
	 */
	SharedPreferences settings;
	/**
	 * Holds every row's views; onCreate fills it and searchInFavorites clears and refills it.
	 */
	LinearLayout layout;
	/**
	 * Holds the remove button of the entry being built, so the coloring step after it can reach
	 * it; it is set to null for each entry.
	 */
	Button btnRemove;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		final Toolbar toolbar = findViewById(R.id.toolbar);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				// Only the settings item starts an activity; returning false leaves the event
				// marked as not consumed.
				if(id == R.id.action_settings){
					Intent settingsActivity = new Intent(FavoritesActivity.this, SettingsActivity.class);
					startActivity(settingsActivity);
				}
				return false;
			}
		});
		
		// apply night mode colors
		int nightModeFlags = this.getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK;
		// The mask keeps only the night bits of uiMode, so the colors change only when night mode
		// is on.
		if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
			RelativeLayout rl = findViewById(R.id.rlayout_favorites);
			rl.setBackgroundColor(ContextCompat.getColor(this,R.color.nightbg));
			EditText edt = findViewById(R.id.edtSearch);
			edt.setBackgroundColor(ContextCompat.getColor(this,R.color.nightgreen));
			edt.setHintTextColor(ContextCompat.getColor(this,R.color.grey));
		}
		
		ScrollView sv = findViewById(R.id.scvFavorites);
		
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		sv.addView(layout);
		
		// The default empty set below means that with no favorites the loop never runs and the
		// list stays empty.
		settings = getApplicationContext().getSharedPreferences("de.eltevan.wadoku", Context.MODE_PRIVATE);		
		int counter = 0;
		
		// A Set gives no fixed order, so the rows' order is not tied to the order in which
		// favorites were added.
		Set<String> favorites = settings.getStringSet("favorites", new HashSet<String>());

        for (final String wadokuId : favorites) {
        	
        	final TextView txtViewFurigana = new TextView(this);
        	// A missing key gives an empty string, so the entry still gets its views.
        	txtViewFurigana.setText(settings.getString("furigana_"+wadokuId,""));
        	txtViewFurigana.setTextSize(MainActivity.FURIGANA_SIZE);
        	layout.addView(txtViewFurigana);
        	
        	final TextView txtViewKanji = new TextView(this);
        	txtViewKanji.setText(settings.getString("kanji_"+wadokuId,""));
        	txtViewKanji.setTextSize(MainActivity.KANJI_SIZE);
        	txtViewKanji.setTypeface(txtViewKanji.getTypeface(), Typeface.BOLD);
        	layout.addView(txtViewKanji);
        	
        	final WebView webViewGerman = new WebView(this);
        	MainActivity.readRawTextFile(this, R.raw.style);
        	// Empty base URL and null history URL; the stored HTML is shown as UTF-8 text/html.
        	webViewGerman.loadDataWithBaseURL("", settings.getString("german_html_"+wadokuId,""), "text/html", "UTF-8", null);
        	layout.addView(webViewGerman);
        	
        	// Without this reset, an entry with no button would color the button of the entry
        	// before it.
        	btnRemove = null;
        	
        	// Only favorites with no "entry_" key get a remove button.
        	if(!settings.contains("entry_"+wadokuId)){
        		
        		btnRemove = new Button(this);
        		btnRemove.setTextColor(ContextCompat.getColor(this,R.color.favButtonText));
        		btnRemove.setText("entfernen");
	        	btnRemove.setOnClickListener(new OnClickListener() {

	        		@Override
					public void onClick(View v) {
	        			// The three per-id keys and the id in the set are changed in one editor;
	        			// apply writes them in the background.
	        			SharedPreferences.Editor editor = settings.edit();
	        			editor.remove("furigana_"+wadokuId);
	        			editor.remove("kanji_"+wadokuId);
	        			editor.remove("german_html_"+wadokuId);
	        			
	        			// copy the set, the instance returned by the preferences must not be modified
	        			Set<String> favs = new HashSet<String>(settings.getStringSet("favorites", new HashSet<String>()));
	        			// Removing an id that is not in the set would also leave it unchanged; the
	        			// copy is written back either way.
	        			if(favs.contains(wadokuId)){
	        				favs.remove(wadokuId);
	        			}
	        			editor.putStringSet("favorites", favs);
	        			editor.apply();
	        			
	        			// Takes out just this row's four views; v is the clicked button itself.
	        			layout.removeView(txtViewFurigana);
	        			layout.removeView(txtViewKanji);
	        			layout.removeView(webViewGerman);
	        			layout.removeView(v);
	        			
	        			Toast.makeText(getApplicationContext(), "Eintrag aus Favoriten entfernt.", Toast.LENGTH_LONG).show();
	    			}
				});
	        	layout.addView(btnRemove);
        	}

        	// counter counts every entry, with or without a button: entry 0 gets bg_entry1, entry
        	// 1 bg_entry2, entry 2 bg_entry1, and so on.
        	if (counter % 2 == 0) {
        		txtViewFurigana.setBackgroundResource(R.color.bg_entry1);
        		txtViewKanji.setBackgroundResource(R.color.bg_entry1);
        		webViewGerman.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_entry1));
        		if(btnRemove != null){
        			btnRemove.setBackgroundResource(R.color.bg_entry1);
        		}
        	} else {
        		txtViewFurigana.setBackgroundResource(R.color.bg_entry2);
        		txtViewKanji.setBackgroundResource(R.color.bg_entry2);
        		webViewGerman.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_entry2));
				if (btnRemove != null) {
					btnRemove.setBackgroundResource(R.color.bg_entry2);
				}
        	}
        	counter++;
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is marked as handled here and nothing else happens; other items go to
		// the superclass.
		if(id == R.id.action_settings){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Keeps the favorites whose furigana, kanji or German HTML contains the query, ignoring case.
	 * The else-if chain adds each id at most once, even if more than one field matches. The HTML
	 * is searched raw, so markup text can match too. An empty query is contained in every string,
	 * so all favorites match and the full list is rebuilt.
	 */
	public void searchInFavorites(View view){
		List<String> searchResults = new ArrayList<String>();
		
		final EditText query = findViewById(R.id.edtSearch);
		// Matching uses the query as typed, since the favorites are stored as plain text.
		String text = query.getText().toString();
		Set<String> favorites = settings.getStringSet("favorites", new HashSet<String>());

		for (final String wadokuId : favorites) {
			if(settings.getString("furigana_"+wadokuId,"").toLowerCase().contains(text.toLowerCase())){
				searchResults.add(wadokuId);
			} else if(settings.getString("kanji_"+wadokuId,"").toLowerCase().contains(text.toLowerCase())){
				searchResults.add(wadokuId);
			} else if(settings.getString("german_html_"+wadokuId,"").toLowerCase().contains(text.toLowerCase())){
				searchResults.add(wadokuId);
			}
		}
		
		// With no match a toast is shown and the current list is kept as it is.
		if(searchResults.isEmpty()) {
			Toast.makeText(getApplicationContext(), "Keine Einträge gefunden!", Toast.LENGTH_LONG).show();
		} else {
			
			// Clearing first and restarting counter at 0 makes the colors start again with
			// bg_entry1 for the first result.
			layout.removeAllViews();
			int counter = 0;
			for(final String wadokuId : searchResults){
				final TextView txtViewFurigana = new TextView(this);
	        	txtViewFurigana.setText(settings.getString("furigana_"+wadokuId,""));
	        	txtViewFurigana.setTextSize(MainActivity.FURIGANA_SIZE);
	        	layout.addView(txtViewFurigana);
	        	
	        	final TextView txtViewKanji = new TextView(this);
	        	txtViewKanji.setText(settings.getString("kanji_"+wadokuId,""));
	        	txtViewKanji.setTextSize(MainActivity.KANJI_SIZE);
	        	txtViewKanji.setTypeface(txtViewKanji.getTypeface(), Typeface.BOLD);
	        	layout.addView(txtViewKanji);
	        	
	        	final WebView webViewGerman = new WebView(this);
	        	MainActivity.readRawTextFile(this, R.raw.style);
	        	webViewGerman.loadDataWithBaseURL("", settings.getString("german_html_"+wadokuId,""), "text/html", "UTF-8", null);
	        	layout.addView(webViewGerman);
	        	
	        	btnRemove = null;
				
				if(!settings.contains("entry_"+wadokuId)){

					btnRemove = new Button(this);
					btnRemove.setTextColor(ContextCompat.getColor(this,R.color.favButtonText));
					btnRemove.setText("entfernen");
					btnRemove.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Same removal as in onCreate, but without a toast.
							SharedPreferences.Editor editor = settings.edit();
							editor.remove("furigana_"+wadokuId);
							editor.remove("kanji_"+wadokuId);
							editor.remove("german_html_"+wadokuId);

							// copy the set, the instance returned by the preferences must not be modified
							Set<String> favs = new HashSet<String>(settings.getStringSet("favorites", new HashSet<String>()));
							if(favs.contains(wadokuId)){
								favs.remove(wadokuId);
							}
							editor.putStringSet("favorites", favs);
							editor.apply();

							layout.removeView(txtViewFurigana);
		        			layout.removeView(txtViewKanji);
		        			layout.removeView(webViewGerman);
		        			layout.removeView(v);
						}
					});
					layout.addView(btnRemove);
				}

				if (counter % 2 == 0) {
		        	txtViewFurigana.setBackgroundResource(R.color.bg_entry1);
		        	txtViewKanji.setBackgroundResource(R.color.bg_entry1);
		        	webViewGerman.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_entry1));
		        	if(btnRemove != null){
		    			btnRemove.setBackgroundResource(R.color.bg_entry1);
		    		}
				} else {
					txtViewFurigana.setBackgroundResource(R.color.bg_entry2);
		        	txtViewKanji.setBackgroundResource(R.color.bg_entry2);
		        	webViewGerman.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_entry2));
		        	if(btnRemove != null){
		    			btnRemove.setBackgroundResource(R.color.bg_entry2);
		    		}
				}
				counter++;
			}
		}
	}
	
}
