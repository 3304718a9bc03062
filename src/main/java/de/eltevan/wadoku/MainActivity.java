/*
 * Runs a dictionary lookup screen: the search text is URL-encoded, sent to a remote JSON search
 * API, and each returned entry is rendered as furigana, bold writing and an HTML definition inside
 * a vertical list in the scroll view. Paging happens by re-calling getWadokuData with a larger
 * offset from a "more" button, and entries can be saved as favorites in the shared preferences.
 * onCreate must run before any search, because it creates the list container ll and loads
 * settings, which both the search and the favorite buttons use.
 */
package de.eltevan.wadoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Both sizes go to TextView.setTextSize(float), which reads them as scaled pixels.
	 */
	public final static int KANJI_SIZE = 16;
	public final static int FURIGANA_SIZE = 12;
	
	// SharedPreferences 
	public final static String PREF_ID = "de.eltevan.wadoku";
	/**
	 * Read on every search; the first-run branch in onCreate sets it to true.
	 */
	public final static String PREF_USE_FAVORITES = "use_favorites";
	
	/**
	 * Page size sent as the limit parameter, and also the divisor for the size of the last page.
	 */
	private static final int LIMIT_DEFAULT = 30;

	/**
	 * Holds the most recent page response; each page request replaces it.
	 */
	JSONObject json;
	/**
	 * Every page first clears this container, so only one page of results is shown at a time.
	 */
	LinearLayout ll;
	SharedPreferences settings;
	boolean useFavorites = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// allow network access on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Searches fetch over the network directly on the UI thread from click handlers, so this
		// lax thread policy keeps StrictMode from rejecting those calls.
		StrictMode.setThreadPolicy(policy);
		// set toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				Intent intent;
				if(id == R.id.action_info) {
					intent = new Intent(MainActivity.this, InfoActivity.class);
					MainActivity.this.startActivity(intent);
				}
				if(id == R.id.action_settings) {
					intent = new Intent(MainActivity.this, SettingsActivity.class);
					MainActivity.this.startActivity(intent);
				}
				if(id == R.id.action_favorites) {
					intent = new Intent(MainActivity.this, FavoritesActivity.class);
					MainActivity.this.startActivity(intent);
				}
				if(id == R.id.action_privacy) {
					intent = new Intent(MainActivity.this, PrivacyActivity.class);
					MainActivity.this.startActivity(intent);
				}
				if(id == R.id.action_exit) {
					System.exit(0);
				}				
				// Returns false for every item, including the ones handled above.
				return false;
			}
		});		
		
		EditText edtSearch = findViewById(R.id.input);
		edtSearch.setHint(R.string.search_expression);
		// set color depending to theme
		int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if(currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
			RelativeLayout rlayout =findViewById(R.id.rlayout1);
			rlayout.setBackgroundColor(ContextCompat.getColor(this, R.color.nightbg));
	        edtSearch.setBackgroundColor(ContextCompat.getColor(this, R.color.darkyellow));
	        edtSearch.setHintTextColor(ContextCompat.getColor(this, R.color.grey));
	    }
		
		ScrollView scv = findViewById(R.id.scrollView);
		ll = new LinearLayout(this);		
		ll.setOrientation(LinearLayout.VERTICAL);		
		scv.addView(ll);
		
		// show hints
		settings = getApplicationContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		// stored version decides whether the update dialog is shown
		int version = settings.getInt("version", 0);
		// Stored versions below 6, including 0 on a fresh install, show the update dialog once and
		// turn favorites on. Writing 6 stops the dialog from showing again. apply() updates the
		// in-memory values at once, so the check below already reads 6 and can raise it to the
		// build's version code.
		if(version < 6) {
			int dialogtheme;
			if(currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
				dialogtheme = R.style.UpdateAlertDialogDark;
		    }else {
		    	dialogtheme = R.style.UpdateAlertDialog;
		    }
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogtheme);
			builder.setTitle(R.string.title_update_v3_0)
			       .setMessage(R.string.message_update_v3_0)
			       .setNeutralButton("OK", null)
			       .show();
			// show dialog just one time
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("version", 6);

			// enable favorites by default
			editor.putBoolean(PREF_USE_FAVORITES, true);
			editor.apply();
		}		
		if( settings.getInt("version", 0) < BuildConfig.VERSION_CODE) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("version", BuildConfig.VERSION_CODE);
			editor.apply();
		}		
	}
	
	
	
	/**
	 * Takes a View parameter, which matches a view click callback. It re-reads the favorites flag
	 * so a change made in the settings screen applies to the next search.
	 */
	public void doSearch(View view) {
		
		useFavorites = settings.getBoolean(PREF_USE_FAVORITES, false);
		
		try {
			if (!isNetworkAvailable()) {
				Toast.makeText(getApplicationContext(), R.string.error_internet, Toast.LENGTH_LONG).show();
			}else {
				EditText edt = findViewById(R.id.input);
				// Encoding here lets spaces and Japanese characters pass safely in the query
				// string. The paging button reuses this encoded text unchanged.
				String searchtext = URLEncoder.encode(edt.getText().toString(), "UTF-8");

				getWadokuData(searchtext, 0);
			}
		}catch(Exception e) {
			Toast.makeText(getApplicationContext(), R.string.error_text, Toast.LENGTH_LONG).show();
		}
	}



	private void getWadokuData(String searchtext, int offset)  {

		try {
			json = JsonReader.readJsonFromUrl(System.getProperty("wadoku.server", "https://wadoku.eu:10010") + "/api/v1/search?query=" + searchtext + "&offset="+ offset+"&format=html&limit="+LIMIT_DEFAULT);
			// The old page is cleared only after the fetch succeeds, so a failed request leaves
			// the previous results on screen.
			ll.removeAllViews();
			int total = json.getInt("total");
			// Example: total 75, offset 60, limit 30. Because 90 > 75, datasize becomes 75 % 30 =
			// 15, so entries 60–74 are shown.
			int datasize = json.getInt("limit");

			// set limit for remaining entries
			if(datasize+offset > total) datasize = total%LIMIT_DEFAULT;
			
			// no valid entries, return
			if(total == 0){
				// The list has already been cleared, so an empty result leaves the screen blank
				// apart from this toast.
				Toast.makeText(getApplicationContext(), R.string.no_results, Toast.LENGTH_LONG).show();
				return;
			}
			
			// loop to collect entries
			for(int i = 0; i < datasize; i ++) {
				// Stops early if the response holds fewer entries than datasize.
				if(json.getJSONArray("entries").length() == i )break;
				
				// variables to store data
				String furigana, kanji, german, wadoku_id;
				
				// displayed data 
				JSONObject jo = json.getJSONArray("entries").getJSONObject(i);
				TextView tvFurigana = new TextView(this);
				// get and set furigana
				furigana = jo.getString("furigana");
				tvFurigana.setText(furigana);
				tvFurigana.setTextSize(FURIGANA_SIZE);
				ll.addView(tvFurigana);

				// get and set word(s)
				TextView tvKanji = new TextView(this);
				kanji =  jo.getString("writing");
				// Drops any bracketed annotation from the writing before it is shown or saved.
				kanji = removeLongKanjiTag(kanji);
				tvKanji.setText(kanji);
				tvKanji.setTextSize(KANJI_SIZE);
				tvKanji.setTypeface(tvKanji.getTypeface(), Typeface.BOLD);
				ll.addView(tvKanji);

				// get and set definition, i.e. German translation(s)
				WebView definitionhtml = new WebView(this);				
				// add (inline) css and correct relative href-links
				german = jo.getString("definition");
				// The definition becomes a complete HTML document, with the raw CSS resource
				// inlined for each entry. Links are rewritten to absolute ones because the WebView
				// loads this document with an empty base URL. This wrapped HTML is also what a
				// favorite stores.
				german = "<html><head><style type=\"text/css\">"+readRawTextFile(MainActivity.this,R.raw.style)+"</style></head><body>"+correctHref(german)+"</body></html>";
				// using a string as data source			
				definitionhtml.loadDataWithBaseURL("",german, "text/html","UTF-8",null);
				
				ll.addView(definitionhtml);
				jo.has("sub_entries");
				
				// get id
				wadoku_id = jo.getString("wadoku_id");
				
				// save favorite data
				Button btnMk = null;
				// show button only for non-favorite entries
				if(useFavorites && !settings.contains("furigana_"+wadoku_id)) {
					// A button is added only when favorites are enabled and no "furigana_" key
					// exists for this id, so entries that are already saved get none.
					btnMk = new Button(this);
					// Final copies let the click listener capture this entry's values.
					final String f = furigana, w = wadoku_id, k = kanji, g = german;
					btnMk.setTextColor(ContextCompat.getColor(this, R.color.favButtonText));
					btnMk.setText("\u2605 zu Favoriten hinzufügen");					
					btnMk.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View view) {
							// A favorite is stored as three keys suffixed with the id, and the id
							// is added to the "favorites" string set.
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("furigana_"+w, f);
							editor.putString("kanji_"+w, k);
							editor.putString("german_html_"+w, g);

							// copy, the set returned by SharedPreferences must not be modified
							Set<String> favorites = new HashSet<>(settings.getStringSet("favorites", new HashSet<>()));
							// only add if not yet included
							if(!favorites.contains(w)) { 
								favorites.add(w);
							}
							editor.putStringSet("favorites", favorites);

							editor.apply();

							// Removes the clicked button itself, so the same entry cannot be added
							// twice from this page.
							ll.removeView(view);
							Toast.makeText(getApplicationContext(), "Eintrag zu Favoriten hinzugefügt.", Toast.LENGTH_LONG).show();
						}
					});

					ll.addView(btnMk);
				}
				// i restarts at 0 on every page, so the first entry of each page always uses
				// bg_entry1.
				if(i%2 ==0){
					// stripes to differ entries
					tvFurigana.setBackgroundResource(R.color.bg_entry1);
					tvKanji.setBackgroundResource(R.color.bg_entry1);
					definitionhtml.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_entry1));
					if(btnMk != null) btnMk.setBackgroundResource(R.color.bg_entry1);
				}else {
					tvFurigana.setBackgroundResource(R.color.bg_entry2);	
					tvKanji.setBackgroundResource(R.color.bg_entry2);
					definitionhtml.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_entry2));
					if(btnMk != null) btnMk.setBackgroundResource(R.color.bg_entry2);
				}
			}
			// further entries >= LIMIT_DEFAULT
			if(offset+datasize < total) {
				// Example: total 75. Offset 0 gives the label "30/75", offset 30 gives "60/75",
				// and the last page of 15 reaches 75, so no button appears there.
				Button btnNext = new Button(this);
				btnNext.setTextColor(ContextCompat.getColor(this, R.color.favButtonText));
				final int nextOffset = offset+datasize;
				btnNext.setText(nextOffset + "/" + total + "   "+getResources().getString(R.string.btnext_more));
				btnNext.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View view) {						        
						// Fetching the next page replaces the current list instead of appending to
						// it.
						getWadokuData(searchtext, nextOffset);
					}
				});
				ll.addView(btnNext);
			}
		}catch(Exception ex) {			
			// Any failure while fetching or parsing ends up here, and the entries built so far
			// stay on screen.
			System.err.println(ex);
			Toast.makeText(getApplicationContext(), R.string.error_text, Toast.LENGTH_LONG).show();
		}
	}
	
	// cleanup
	private  String removeLongKanjiTag(String text) {
		// The greedy pattern removes everything from the first ( or < to the last > or ), across
		// any text between them: "ab<x>cd<y>" becomes "ab". Because . does not match newlines, the
		// removal stays within one line.
		return text.replaceAll("[(<].*[>)]", "");
	}

	// correct relative href-link by absolute one
	private String correctHref(String html) {
		// Puts the site's https host in front of every href value, whether in double or single
		// quotes, so href="/a" points to /a on that host.
		return html.replaceAll("href=\"","href=\"https://wadoku.eu").replaceAll("href='","href='https://wadoku.eu");
	}


	/**
	 * Reads a text file with the given resource ID (e.g. R.raw.helloworld) from
	 * the raw folder of the given context (e.g. the current activity), and returns it as a string.
	 */
	public static String readRawTextFile(Context ctx, int resId)
	{
		// The stream is read line by line with the platform default charset. Every line, including
		// the last, gets a '\n', so line endings become \n. The try-with-resources closes the
		// reader and the stream beneath it. An IOException makes the method return null, and that
		// null is then concatenated into the style block.
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		StringBuilder text = new StringBuilder();

		try (buffreader) {
			String line;
			while (( line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}


	private boolean isNetworkAvailable() {
		// Returns true only when an active network has Wi-Fi, cellular, Ethernet or Bluetooth
		// transport. A missing network or missing capabilities give false.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		Network nw      = cm.getActiveNetwork();
		if (nw == null) return false;
		NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
		return actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
							     actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
							     actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
							     actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
	}
}
