/*
 * Tests MainActivity against a loopback HttpServer whose address is given through the
 * "wadoku.server" system property, with Wi-Fi set on the device. The tests cover the first-start
 * dialog and settings, paged search results, the toasts for no results, a dead server and no
 * network, storing a favorite, the favorites switch, and the menu items that open the other
 * screens.
 */
package de.eltevan.wadoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private HttpServer server;
	private MainActivity activity;
	private SharedPreferences settings;

	/** A search server on loopback: 45 matches for every query but "nichts", which has none. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back when the system property is
		// set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/v1/search", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// Only a query containing "query=nichts" yields zero results.
			int total = query.contains("query=nichts") ? 0 : 45;
			// Keeps just the digits of the offset parameter. A query without one would leave the
			// whole query string and make parseInt throw.
			int offset = Integer.parseInt(query.replaceAll(".*offset=(\\d+).*", "$1"));
			StringBuilder entries = new StringBuilder();
			// Sends at most 30 entries from offset. Offset 0 gives entries 0 to 29, and offset 30
			// gives 30 to 44 because total caps it at 45.
			for (int i = offset; i < Math.min(total, offset + 30); i++) {
				// Every entry but the first is preceded by a comma. The tests expect "水0(すい)"
				// shown as "水0" and the relative "/entry/0" link made absolute.
				entries.append(i > offset ? "," : "").append(String.format("{\"furigana\":\"みず%d\",\"writing\":\"水%d(すい)\","
						+ "\"definition\":\"<a href=\\\"/entry/%d\\\">Wasser</a>\",\"wadoku_id\":\"%d\"}", i, i, i, i));
			}
			byte[] body = ("{\"total\":" + total + ",\"limit\":30,\"entries\":[" + entries + "]}").getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the character count, because each kana or
			// kanji takes three bytes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Points searches at the loopback server; this is done before the activity is built.
		System.setProperty("wadoku.server", "http://127.0.0.1:" + server.getAddress().getPort());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settings = activity.getSharedPreferences(MainActivity.PREF_ID, 0);
		// Gives the active network a Wi-Fi transport. The no-network case later turns the default
		// network off.
		Start.wifi(activity);
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("wadoku.server");
	}

	private void search(String text) {
		((EditText) activity.findViewById(R.id.input)).setText(text);
		activity.findViewById(R.id.btnSearch).performClick();
	}

	@Test
	public void firstStartShowsTheUpdateDialogOnceAndSwitchesFavoritesOn() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// A first start is expected to store 320 under "version" and to turn favorites on.
		assertEquals(320, settings.getInt("version", 0));
		assertTrue(settings.getBoolean(MainActivity.PREF_USE_FAVORITES, false));
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(5, toolbar.getMenu().size());

		// Clearing the recorded dialog means that finding none after a second launch proves the
		// dialog appears only once.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchListsEntriesAndPagesOnWithTheMoreButton() {
		search("Wasser");
		// furigana, kanji, definition and favorite button for each of 30 entries, then "more"
		assertEquals(121, activity.ll.getChildCount());
		assertEquals("みず0", ((TextView) activity.ll.getChildAt(0)).getText().toString());
		assertEquals("水0", ((TextView) activity.ll.getChildAt(1)).getText().toString());
		String html = shadowOf((WebView) activity.ll.getChildAt(2)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<style type=\"text/css\">" + MainActivity.readRawTextFile(activity, R.raw.style) + "</style>"));
		assertTrue(html.contains("href=\"https://wadoku.eu/entry/0\""));
		Button more = (Button) activity.ll.getChildAt(120);
		// The label shows the entries shown so far over the total, here 30 of 45.
		assertEquals("30/45   " + activity.getString(R.string.btnext_more), more.getText().toString());

		more.performClick();
		// The second page shows 15 entries with 4 views each, which is 60 views and no more button
		// since all 45 are shown. Index 56 (14 × 4) is the last entry's furigana.
		assertEquals(60, activity.ll.getChildCount());
		assertEquals("みず30", ((TextView) activity.ll.getChildAt(0)).getText().toString());
		assertEquals("みず44", ((TextView) activity.ll.getChildAt(56)).getText().toString());
	}

	@Test
	public void searchToastsWhenThereIsNoResultNoNetworkOrNoServer() {
		search("nichts");
		assertEquals(activity.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.ll.getChildCount());

		// With the server stopped the request fails, which is expected to toast error_text instead
		// of error_internet.
		server.stop(0);
		search("Wasser");
		assertEquals(activity.getString(R.string.error_text), ShadowToast.getTextOfLatestToast());

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fresh activity with the default network inactive is expected to report missing
		// internet before any request.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		search("Wasser");
		assertEquals(activity.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addingAFavoriteStoresTheEntryAndRemovesItsButton() {
		search("Wasser");
		Button add = (Button) activity.ll.getChildAt(3);
		assertEquals("\u2605 zu Favoriten hinzufügen", add.getText().toString());
		add.performClick();

		// The stored id is the entry's wadoku_id, and each field is kept under a key suffixed with
		// it.
		assertEquals(Collections.singleton("0"), settings.getStringSet("favorites", null));
		assertEquals("みず0", settings.getString("furigana_0", null));
		assertEquals("水0", settings.getString("kanji_0", null));
		assertTrue(settings.getString("german_html_0", "").contains("https://wadoku.eu/entry/0"));
		assertEquals("Eintrag zu Favoriten hinzugefügt.", ShadowToast.getTextOfLatestToast());
		// The clicked button is removed, so index 3 now holds the next entry's view.
		assertFalse(activity.ll.getChildAt(3) instanceof Button);

		search("Wasser");
		// On a new search, entry 0, now a favorite, has only three views, so index 3 is entry 1's
		// furigana.
		assertEquals("みず1", ((TextView) activity.ll.getChildAt(3)).getText().toString());
	}

	@Test
	public void theSettingsSwitchShowsAndSetsWhetherTheNextSearchOffersFavorites() {
		Switch swiFavorites = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.swiFavorites);
		// The switch starts checked because the first start turned favorites on.
		assertTrue(swiFavorites.isChecked());
		swiFavorites.performClick();
		assertFalse(settings.getBoolean(MainActivity.PREF_USE_FAVORITES, true));
		search("Wasser");
		// furigana, kanji and definition for each of 30 entries, then "more"
		assertEquals(91, activity.ll.getChildCount());

		swiFavorites.performClick();
		search("Wasser");
		assertEquals(121, activity.ll.getChildCount());
	}

	@Test
	public void theMenuItemsOpenTheirScreens() {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// The two arrays are parallel: item i must start screen i.
		int[] items = {R.id.action_info, R.id.action_settings, R.id.action_favorites, R.id.action_privacy};
		Class<?>[] screens = {InfoActivity.class, SettingsActivity.class, FavoritesActivity.class, PrivacyActivity.class};
		for (int i = 0; i < items.length; i++) {
			menu.performIdentifierAction(items[i], 0);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// The WebView must hold exactly the raw readme text as its loaded data.
		assertEquals(MainActivity.readRawTextFile(info, R.raw.readme),
				shadowOf((WebView) info.findViewById(R.id.wvInfo)).getLastLoadDataWithBaseURL().data);
		Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		assertEquals(MainActivity.readRawTextFile(privacy, R.raw.privacy),
				shadowOf((WebView) privacy.findViewById(R.id.wvPrivacy)).getLastLoadDataWithBaseURL().data);
	}
}
