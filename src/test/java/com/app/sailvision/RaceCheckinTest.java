/*
 * Robolectric tests of race check-in's three screens, each built directly with the extras that the
 * screen before it passes. CompetitionActivity lists competitions and opens EntryActivity.
 * EntryActivity lists entrants and opens CheckinActivity. CheckinActivity sends the pass code and,
 * on success, stores the competition type and race class and returns to the main screen. The list
 * and tap helpers wait for each list's adapter, which is set only once the server's reply arrives,
 * and then read the next started intent to see what a tap opened.
 */
package com.app.sailvision;

import static com.app.sailvision.TestServer.app;
import static com.app.sailvision.TestServer.await;
import static com.app.sailvision.TestServer.dialog;
import static com.app.sailvision.TestServer.press;
import static com.app.sailvision.TestServer.race;
import static com.app.sailvision.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Competitions, entries and check-in with a pass code. */
@RunWith(RobolectricTestRunner.class)
public class RaceCheckinTest {
	/**
	 * Two competitions: Spring Regatta with id "1" and type 2, and Harbour Series with id "2" and
	 * type 1.
	 */
	static final String COMPETITIONS = "{\"competitions\":[{\"competition_id\":\"1\",\"competition_name\":\"Spring Regatta\",\"competition_type\":2},"
			+ "{\"competition_id\":\"2\",\"competition_name\":\"Harbour Series\",\"competition_type\":1}]}";
	/**
	 * Two entrants of competition 1. Entry 7 is already checked in ("1"); entry 8 is not.
	 */
	static final String ENTRIES = "{\"competition_id\":\"1\",\"competition_name\":\"Spring Regatta\",\"entries\":["
			+ "{\"entry_number\":\"7\",\"entry_sail_number\":\"JPN 101\",\"entry_class\":\"470\",\"entry_name\":\"Blue Wind\",\"checkin\":\"1\"},"
			+ "{\"entry_number\":\"8\",\"entry_sail_number\":\"JPN 202\",\"entry_class\":\"470\",\"entry_name\":\"Sea Breeze\",\"checkin\":\"0\"}]}";
	@Rule
	public final TestServer server = new TestServer();

	private static ListView list(Activity activity) {
		ListView list = activity.findViewById(R.id.listView1);
		// The adapter is set only after the reply. populateItems then lays out the rows, so
		// getChildAt returns them.
		await(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return list;
	}

	private static Intent tap(Activity activity, int position) {
		ListView list = list(activity);
		// Passes the position as the item id as well.
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void competitionsAreListedAndATapOpensItsEntries() {
		server.reply(race(R.string.competition_url), 200, COMPETITIONS);
		Activity activity = Robolectric.buildActivity(CompetitionActivity.class).setup().get();
		// Each competition row is itself a text view showing the name.
		assertEquals("Harbour Series", ((TextView) list(activity).getChildAt(1)).getText().toString());
		Intent intent = tap(activity, 0);
		assertEquals(EntryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("competition_id"));
		assertEquals("Spring Regatta", intent.getStringExtra("competition_name"));
		assertEquals(2, intent.getIntExtra("competition_type", -1));
	}

	@Test
	public void aFirstCompetitionWithIdZeroOpensNothing() {
		// With the first competition's id replaced by "0", a tap on the second row starts no
		// activity.
		server.reply(race(R.string.competition_url), 200, COMPETITIONS.replace("\"competition_id\":\"1\"", "\"competition_id\":\"0\""));
		Activity activity = Robolectric.buildActivity(CompetitionActivity.class).setup().get();
		assertNull(tap(activity, 1));
	}

	@Test
	public void failedCompetitionsOfferARetryThatAsksAgain() {
		// No reply is set, so the 404 brings up the error dialog, and Yes asks again.
		Robolectric.buildActivity(CompetitionActivity.class).setup();
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> server.count(race(R.string.competition_url)) == 2);
	}

	/** The entries URL of competition 1: base_url, install id, competition id, entry_url. */
	private static String entriesUrl() {
		// For example, base_url, the install id, "/1", then entry_url.
		return text(R.string.base_url) + AppUUID.get(app()) + "/1" + text(R.string.entry_url);
	}

	private Activity entries() {
		Intent intent = new Intent(app(), EntryActivity.class).putExtra("competition_id", "1")
				.putExtra("competition_name", "Spring Regatta").putExtra("competition_type", 2);
		return Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
	}

	@Test
	public void entriesAreListedAndATapOpensCheckIn() {
		server.reply(entriesUrl(), 200, ENTRIES);
		// Row 1 is entry 8. Its entry number goes out as sail_id, and its sail number and name,
		// joined by a space, go out as sail_name.
		Intent intent = tap(entries(), 1);
		assertEquals(CheckinActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("competition_id"));
		assertEquals("Spring Regatta", intent.getStringExtra("competition_name"));
		assertEquals(2, intent.getIntExtra("competition_type", -1));
		assertEquals("8", intent.getStringExtra("sail_id"));
		assertEquals("JPN 202 Sea Breeze", intent.getStringExtra("sail_name"));
	}

	@Test
	public void aCheckedInEntrantIsMarkedAndCannotBeTapped() {
		server.reply(entriesUrl(), 200, ENTRIES);
		ListView list = list(entries());
		ListAdapter adapter = list.getAdapter();
		// The checked-in entrant's row is disabled, so taps on it do nothing.
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		View row = adapter.getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView10).getVisibility());
		// the same row reused for an entrant not checked in loses the mark
		assertEquals(View.GONE, adapter.getView(1, row, list).findViewById(R.id.imageView10).getVisibility());
	}

	@Test
	public void failedEntriesOfferARetryThatAsksAgain() {
		entries();
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> server.count(entriesUrl()) == 2);
	}

	private Activity checkin(String passCode) {
		Intent intent = new Intent(app(), CheckinActivity.class).putExtra("competition_id", "1")
				.putExtra("competition_name", "Spring Regatta").putExtra("competition_type", 2)
				.putExtra("sail_id", "8").putExtra("sail_name", "JPN 202 Sea Breeze");
		Activity activity = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();
		// The entrant chosen on the previous screen is shown from the sail_name extra.
		assertEquals("JPN 202 Sea Breeze", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		((EditText) activity.findViewById(R.id.editText1)).setText(passCode);
		// Taps the check-in button after filling in the pass code.
		activity.findViewById(R.id.button2).performClick();
		return activity;
	}

	@Test
	public void theRightPassCodeStoresTypeAndClassAndReturnsToMain() {
		// The success code along with race class 5, which the app stores.
		server.reply(race(R.string.checkin_url), 200, "{\"code\":\"0000\",\"race_class_id\":5}");
		Activity activity = checkin("2222");
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// CLEAR_TOP makes the main screen replace the check-in screens.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(2, (int) CompetitionType.get(app()));
		assertEquals(5, (int) RaceClassId.get(app()));
		// The competition id, the entry number and the pass code are sent as a query in this
		// order.
		assertTrue(server.last(race(R.string.checkin_url)).endsWith("?competition_id=1&entry_number=8&pass_code=2222"));
	}

	@Test
	public void aWrongPassCodeShowsTheLoginErrorAndStoresNothing() {
		// A code other than "0000" refuses the pass code.
		server.reply(race(R.string.checkin_url), 200, "{\"code\":\"1001\",\"race_class_id\":0}");
		Activity activity = checkin("9999");
		await(() -> dialog() != null);
		assertEquals(text(R.string.login_error), shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Both stores stay at their empty value of -1.
		assertEquals(-1, (int) CompetitionType.get(app()));
		assertEquals(-1, (int) RaceClassId.get(app()));
	}
}
