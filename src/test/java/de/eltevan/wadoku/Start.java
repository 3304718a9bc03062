/*
 * Drives the app from a terminal. main runs the single JUnit test under Robolectric. That test
 * keeps a stack of activity controllers and applies each line of standard input to the views of
 * the top screen. Any activity the action starts is pushed, and the visible views are printed
 * after every step. roots, find and print all look at the showing dialog first and then at the top
 * activity's decor view, and wifi is shared with MainActivityTest.
 */
package de.eltevan.wadoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, for a run by hand (the start script): launches MainActivity under Robolectric
 * on a device with Wi-Fi, follows the activities that get started and reads the user's actions
 * from standard input, one a line: "type <text>", "tap <label>", "menu <title>", "back". After each
 * step it prints the screen as text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Going through JUnitCore lets the Robolectric runner set up Android. The exit code is 0 only
	 * if the test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Gives the device's active network the Wi-Fi transport, as a phone has. */
	static void wifi(Context context) {
		ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		// The capabilities are attached to the current active network, so code that inspects it
		// sees Wi-Fi.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
	}

	/**
	 * The top of the deque is the screen being shown. "back" pops it, and an empty deque ends the
	 * loop.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	/**
	 * The number of toasts already printed, so print reports only a new toast.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		wifi(RuntimeEnvironment.getApplication());
		screens.push(Robolectric.buildActivity(MainActivity.class).setup());
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Stops at the end of input or once "back" has closed the last screen.
		for (String line; (line = in.readLine()) != null && !screens.isEmpty(); ) {
			System.out.println("> " + line);
			// Splits at the first space only, so "tap zu Favoriten" gives the action "tap" and the
			// argument "zu Favoriten".
			String[] action = line.trim().split(" ", 2);
			String argument = action.length > 1 ? action[1] : "";
			// Taken before the action runs, so an activity it starts is read from the screen that
			// started it.
			Activity activity = screens.peek().get();
			if (action[0].equals("back")) {
				// Drives the popped activity through its closing lifecycle steps.
				screens.pop().pause().stop().destroy();
			} else if (action[0].equals("type")) {
				((EditText) find(roots(), EditText.class, null)).setText(argument);
			} else if (action[0].equals("tap")) {
				View view = find(roots(), Button.class, argument);
				// Prints a notice when no shown button matches the label.
				if (view == null) System.out.println("(kein " + argument + ")");
				else view.performClick();
			} else if (action[0].equals("menu")) {
				Toolbar toolbar = (Toolbar) find(roots(), Toolbar.class, null);
				for (int i = 0; i < toolbar.getMenu().size(); i++) {
					MenuItem item = toolbar.getMenu().getItem(i);
					// Needs an exact title match. If no title matches, nothing happens.
					if (item.getTitle().toString().equals(argument)) toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
				}
			} else {
				System.out.println("(type <Text> | tap <Beschriftung> | menu <Titel> | back)");
			}
			// Runs pending main-thread tasks so the effects of the action are done before the
			// screen is checked.
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				// The intent is passed on, so the new activity receives it with its extras.
				screens.push(Robolectric.buildActivity(type, started).setup());
			}
			// Nothing is printed after the last screen has been popped.
			if (!screens.isEmpty()) print();
		}
	}

	/** The showing dialog first, then the current activity's window. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog counts only while it is showing.
		if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
		roots.add(screens.peek().get().getWindow().getDecorView());
		return roots;
	}

	/** The first shown view of the type whose text starts with the label, or whose id is named so. */
	private static View find(List<View> views, Class<?> type, String label) {
		for (View view : views) {
			// Hidden views are skipped along with their whole subtree.
			if (!view.isShown()) continue;
			// A null label matches any view of the type. Otherwise the view's text must start with
			// a non-empty label, or its id name must equal the label. An empty label therefore
			// matches only a view whose id name is empty.
			if (type.isInstance(view) && (label == null || (!label.isEmpty()
					&& ((TextView) view).getText().toString().startsWith(label)) || label.equals(idName(view)))) {
				return view;
			}
			// The search is depth-first, so the first match in tree order wins, with the dialog
			// ahead of the activity.
			if (view instanceof ViewGroup) {
				List<View> children = new ArrayList<>();
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) children.add(((ViewGroup) view).getChildAt(i));
				View found = find(children, type, label);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String idName(View view) {
		// Ids of 0 or below, such as View.NO_ID, have no resource name and give "".
		return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
	}

	private void print() {
		System.out.println("=== " + screens.peek().get().getClass().getSimpleName());
		for (View root : roots()) print(root);
		// Prints only when the toast count has grown since the last print.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println();
	}

	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof Toolbar) {
			List<String> titles = new ArrayList<>();
			Toolbar toolbar = (Toolbar) view;
			for (int i = 0; i < toolbar.getMenu().size(); i++) titles.add(toolbar.getMenu().getItem(i).getTitle().toString());
			System.out.println("Menü: " + String.join(" | ", titles));
		} else if (view instanceof EditText) {
			EditText field = (EditText) view;
			System.out.println("Feld: \"" + field.getText() + "\" (" + field.getHint() + ")");
		} else if (view instanceof CompoundButton) {
			CompoundButton button = (CompoundButton) view;
			System.out.println("[" + idName(view) + button.getText() + ": " + (button.isChecked() ? "an" : "aus") + "]");
		} else if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			System.out.println(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		}
		// WebView is a ViewGroup, but its inner views are not walked; its loaded data was printed
		// above instead.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
