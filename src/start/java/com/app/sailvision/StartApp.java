/*
 * Runs the app under Robolectric as a scripted session rather than as a test of outcomes. start
 * opens the launcher activity, reads the steps property, hands each step to tap, text entry, fix,
 * submitForm or the back step, and calls show after each one. Every open activity is a controller
 * in the stack deque, and its top is the screen each step acts on. settle, called from show, runs
 * the main looper and pushes the app's own started activities, so a newly opened screen is on top
 * before it is printed. Events gathered during a step are printed and cleared by show, and shot
 * numbers the screenshots in order.
 */
package com.app.sailvision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host, Robolectric: launches the manifest's launcher activity against the
 * server the URL settings name, then runs the steps given in -Dsteps (separated by '|'), printing
 * the screen and saving a screenshot under target/start/ after each. Not part of the test run; the
 * README's start command runs it. Steps:
 * tap:TEXT (a button, list row or dialog button), type:TEXT (into the text field), fix:LAT,LON[,KNOTS,COURSE]
 * (a GPS fix, five minutes after the last), form:NAME=VALUE&... (submits the page's form in the web view, as its browser), back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Controllers of the open activities, newest first. peek gives the screen that steps act on,
	 * and back pops it.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Next screenshot number. show formats it with two digits, so the start screen is 00.png and
	 * the first step is 01.png.
	 */
	private int shot;
	/** What a step did beyond the screen, printed under its heading. */
	private final StringBuilder events = new StringBuilder();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager supplies the launch intent, so whichever activity the manifest marks
		// as launcher opens first.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch);
		show("start");
		String steps = System.getProperty("steps", "");
		// An empty property gives no steps. Splitting it would give one empty step, which would
		// fall through to the unknown-step branch.
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
			// Everything after the first colon, so "fix:35.6,139.7" gives "35.6,139.7". For
			// "back", which has no colon, indexOf returns -1 and arg is the whole step, which is
			// unused.
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("tap:")) {
				tap(arg);
			} else if (step.startsWith("type:")) {
				// The first visible text field of the top activity gets the text. find is given no
				// text, so any EditText matches, and dialogs are not searched.
				find(top().getWindow().getDecorView(), EditText.class, null).setText(arg);
			} else if (step.startsWith("fix:")) {
				fix(arg.split(","));
			} else if (step.startsWith("form:")) {
				submitForm(arg);
			} else if (step.equals("back")) {
				// Destroys the top activity, then brings the one beneath it through restart and
				// resume, as the system back stack would.
				stack.pop().pause().stop().destroy();
				stack.peek().restart().resume();
			} else {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			// show settles first, so the printout reflects the replies and activities this step
			// set off.
			show(step);
		}
	}

	private Activity top() {
		return stack.peek().get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws ClassNotFoundException {
		// The component's class is loaded by name so Robolectric can build that exact activity.
		// Both callers pass intents that name a component: the launch intent, and the in-app
		// intents settle picks out.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// With CLEAR_TOP, every open activity is destroyed, newest first, so the new one ends up
		// alone on the stack. The app's check-in success sends such an intent to the main screen.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			while (!stack.isEmpty()) {
				stack.pop().pause().stop().destroy();
			}
		}
		// setup takes the activity through create, start, resume and visible, so it is laid out
		// and drawable before it is pushed.
		stack.push(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Lets replies arrive and opens the app's activities that were started; names the others. */
	private void settle() throws Exception {
		// Twenty rounds of idling plus 100 ms sleeps give background replies about two seconds to
		// land. Each round also takes one started intent, so a chain of up to twenty started
		// activities is followed.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			// getNextStartedActivity removes the intent it returns, so each intent is opened or
			// reported only once.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) {
				continue;
			}
			// Only intents whose component is in the app's package become activities on the stack.
			// Browser or dial intents are recorded with their action and data instead.
			if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.app.sailvision")) {
				open(next);
			} else {
				events.append("  opens outside the app: " + next.getAction() + " " + next.getData() + "\n");
			}
		}
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it is showing, so once it is dismissed,
		// taps go back to the activity.
		return d != null && d.isShowing() ? d : null;
	}

	private void tap(String text) throws Exception {
		// A showing dialog covers the screen, so taps search its window instead of the activity's.
		View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
		TextView view = find(root, TextView.class, text);
		if (view == null) {
			throw new IllegalArgumentException("nothing shows " + text);
		}
		View row = view;
		// Climbs from the matched text view to the child sitting directly in a list, or to the top
		// of the tree when there is no list.
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		if (row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			// A row is tapped through the list's item click, with its position and id, because
			// rows rely on the list's listener. Rows the adapter disables, such as checked-in
			// entrants, are noted instead.
			int position = list.getPositionForView(row);
			if (((android.widget.ListAdapter) list.getAdapter()).isEnabled(position)) {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			} else {
				events.append("  (that row can't be tapped)\n");
			}
		} else {
			// Outside lists the matched view itself is clicked, which covers buttons, including
			// dialog buttons.
			view.performClick();
		}
	}

	private void fix(String[] f) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(f[0]));
		location.setLongitude(Double.parseDouble(f[1]));
		// Location speed is in metres per second, so knots are divided by 1.9438; for example, 10
		// knots gives about 5.14 m/s. A missing speed or course is 0.
		location.setSpeed(f.length > 2 ? Float.parseFloat(f[2]) / 1.9438f : 0);
		location.setBearing(f.length > 3 ? Float.parseFloat(f[3]) : 0);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// five minutes pass before each fix, longer than any interval the app asks for
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// Read after the five-minute idle, so each fix's elapsed time is five minutes past the
		// previous one.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) top().getSystemService(Activity.LOCATION_SERVICE);
		// The shadow location manager of the top activity hands the fix to the listeners the app
		// registered there.
		shadowOf(manager).simulateLocation(location);
	}

	/** Does what the web view's browser would: fills the page's form, submits it and follows the reply. */
	private void submitForm(String values) throws Exception {
		// The page is fetched again over HTTP from the web view's current URL, because
		// Robolectric's web view does not run the page.
		WebView web = find(top().getWindow().getDecorView(), WebView.class, null);
		URL page = new URL(web.getUrl());
		String html = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Only the first form's action counts, and the patterns expect the attribute order that
		// the served page uses.
		Matcher action = Pattern.compile("<form action=\"([^\"]*)\"").matcher(html);
		action.find();
		Map<String, String> fields = new LinkedHashMap<>();
		// Matches text and hidden inputs written as name, then value. &amp; is undone last, so
		// "&amp;lt;" becomes "&lt;" rather than "<".
		Matcher input = Pattern.compile("<input (?:type=\"hidden\" )?name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (input.find()) {
			fields.put(input.group(1), input.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		}
		// the page's script fills the install id from the uuid the app evaluated in it
		if (fields.containsKey("uuid") && fields.get("uuid").isEmpty()) {
			fields.put("uuid", AppUUID.get(top()));
		}
		// Step values replace page values of the same name and add new ones; for example,
		// "name=Ann&boat=4". A pair without '=' is skipped.
		for (String pair : values.split("&")) {
			if (pair.contains("=")) {
				fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		StringBuilder query = new StringBuilder();
		// Fields go into a GET query in page order, each value URL-encoded once, so "Sea Gull" is
		// sent as "Sea+Gull".
		for (Map.Entry<String, String> e : fields.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		// The action is resolved against the page URL, so a relative action lands beside the page.
		HttpURLConnection submit = (HttpURLConnection) new URL(page, action.group(1) + query).openConnection();
		// Redirects are not followed, so the Location header can be offered to the app's
		// WebViewClient, as a real navigation would be.
		submit.setInstanceFollowRedirects(false);
		String location = submit.getHeaderField("Location");
		events.append("  form sent: " + submit.getResponseCode() + (location != null ? " -> " + location : "") + "\n");
		// The web view loads the redirect only when the app's client declines it; a client
		// returning true handles the URL itself.
		if (location != null && !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location)) {
			web.loadUrl(location);
		}
	}

	private void show(String step) throws Exception {
		settle();
		System.out.println("== " + step + ": " + top().getClass().getSimpleName() + " \"" + top().getTitle() + "\"");
		System.out.print(events);
		events.setLength(0);
		print(top().getWindow().getDecorView(), "  ");
		if (dialog() != null) {
			System.out.println("  dialog:");
			print(dialog().getWindow().getDecorView(), "    ");
		}
		View root = top().getWindow().getDecorView();
		// A view that has not been laid out may be 0 pixels wide, and createBitmap rejects zero
		// sizes, so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/start/" + String.format("%02d", shot++) + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + file);
	}

	private void print(View view, String indent) {
		// Hidden views and everything below them are left out, as they are not on screen.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String kind = view instanceof Button ? "[button] " : view instanceof EditText ? "[field] " : "";
			System.out.println(indent + kind + ((TextView) view).getText());
		} else if (view instanceof ImageView && view.getId() == R.id.imageView10) {
			System.out.println(indent + "[checked in]");
		} else if (view instanceof WebView) {
			System.out.println(indent + "[web page] " + ((WebView) view).getUrl());
		}
		// A web view's children are skipped; its URL stands for the page.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	/** The first visible view of that class below root, with that text when text is given. */
	private static <T extends View> T find(View root, Class<T> cls, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Callers pass a text only with TextView as the class, so the cast holds. Matching is
		// exact and depth-first, in child order.
		if (cls.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
