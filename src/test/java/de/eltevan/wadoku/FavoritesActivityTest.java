/*
 * Robolectric tests for FavoritesActivity. Before each test, two favorites are stored in the
 * preferences file named by MainActivity.PREF_ID, and then the activity is built. The tests check
 * the listing and lasting removal of a favorite, search filtering with its no-match toast, and the
 * settings menu item.
 */
package de.eltevan.wadoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

	private SharedPreferences settings;
	private FavoritesActivity activity;

	@Before
	public void saveTwoFavorites() {
		// Mode 0 is Context.MODE_PRIVATE. This is the same preferences file the app uses, so the
		// activity sees the seeded favorites.
		settings = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_ID, 0);
		// Each id in the "favorites" set has its furigana, kanji and definition HTML stored under
		// keys ending in that id.
		settings.edit().putStringSet("favorites", new HashSet<>(Arrays.asList("2001", "1001")))
				.putString("furigana_2001", "いぬ").putString("kanji_2001", "犬").putString("german_html_2001", "<body>Hund</body>")
				.putString("furigana_1001", "みず").putString("kanji_1001", "水").putString("german_html_1001", "<body>Wasser</body>")
				.apply();
		// The activity is built after apply, so it reads both favorites when it is created.
		activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
	}

	private void searchInFavorites(String text) {
		((EditText) activity.findViewById(R.id.edtSearch)).setText(text);
		activity.findViewById(R.id.button).performClick();
	}

	@Test
	public void listsTheFavoritesAndRemovesOneForGood() {
		// furigana, kanji, definition and "entfernen" for each favorite
		assertEquals(8, activity.layout.getChildCount());
		// HashSet order is not fixed, so the test records which kanji came first instead of
		// assuming it.
		String first = ((TextView) activity.layout.getChildAt(1)).getText().toString();
		Button remove = (Button) activity.layout.getChildAt(3);
		assertEquals("entfernen", remove.getText().toString());
		remove.performClick();

		assertEquals(4, activity.layout.getChildCount());
		assertEquals("Eintrag aus Favoriten entfernt.", ShadowToast.getTextOfLatestToast());
		// Maps the first-listed kanji back to its id to check that the removed entry's keys are
		// gone.
		String id = first.equals("犬") ? "2001" : "1001";
		assertFalse(settings.getStringSet("favorites", null).contains(id));
		assertFalse(settings.contains("kanji_" + id));
		// A fresh activity rereads the preferences and shows only the remaining favorite's four
		// views, so the removal was saved.
		assertEquals(4, Robolectric.buildActivity(FavoritesActivity.class).setup().get().layout.getChildCount());
	}

	@Test
	public void searchKeepsTheMatchingFavoritesOrToastsWhenNoneMatches() {
		searchInFavorites("犬");
		assertEquals(4, activity.layout.getChildCount());
		assertEquals("犬", ((TextView) activity.layout.getChildAt(1)).getText().toString());

		// A search with no match toasts and leaves the earlier four views of the "犬" result in
		// place.
		searchInFavorites("Katze");
		assertEquals("Keine Einträge gefunden!", ShadowToast.getTextOfLatestToast());
		assertEquals(4, activity.layout.getChildCount());
	}

	@Test
	public void theSettingsItemOpensTheSettings() {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
