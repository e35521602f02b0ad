/*
 * Robolectric tests of the main screen, run against TestServer's loopback server with a chosen
 * race status reply. They check which button, name and map show; that check-in opens the
 * competition list; that the race page opens in the browser; and that a failed status or check-out
 * leads to a retry dialog. Each test sets its replies before the activity starts, because the
 * activity asks the server as it is created. await then lets replies arrive from the client's
 * threads before the checks.
 */
package com.app.sailvision;

import static com.app.sailvision.TestServer.app;
import static com.app.sailvision.TestServer.await;
import static com.app.sailvision.TestServer.dialog;
import static com.app.sailvision.TestServer.press;
import static com.app.sailvision.TestServer.race;
import static com.app.sailvision.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start, the race page and check-out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A checked-in race status: status "1" with the entry's sail number and name, which the screen
	 * joins together.
	 */
	static final String CHECKED_IN = "{\"status\":\"1\",\"current_entry_sail_number\":\"JPN 202\",\"current_entry_name\":\"Sea Breeze\"}";
	@Rule
	public final TestServer server = new TestServer();

	@Test
	public void statusZeroShowsCheckInThatOpensCompetitions() {
		MainActivity activity = server.startMain("{\"status\":\"0\"}");
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map).getView());
		Button checkin = activity.findViewById(R.id.button2);
		assertEquals(text(R.string.checkin), checkin.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.textView2).getVisibility());
		checkin.performClick();
		assertEquals(CompetitionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statusOneShowsCheckOutNameAndMapAndTracks() {
		MainActivity activity = server.startMain(CHECKED_IN);
		assertEquals(text(R.string.checkout), ((Button) activity.findViewById(R.id.button2)).getText().toString());
		// Sail number, name and the checkin_text_name string are joined with no separator.
		assertEquals("JPN 202Sea Breeze" + text(R.string.checkin_text_name), ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
		assertEquals(View.VISIBLE, activity.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
		// Checked in, the app registers exactly one location listener for tracking.
		assertEquals(1, TrackingTest.locationManager().getLocationUpdateListeners().size());
	}

	@Test
	public void failedStatusesOfferRetriesThatAskAgainAndShowNoEmergency() {
		// No replies are set, so both the race and the marina status get the server's 404, and
		// each shows its own server-error dialog.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> retries().size() == 2);
		retries().forEach(retry -> retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		// Each retry asks once more, so each status URL is requested twice in all.
		await(() -> server.count(race(R.string.status_url)) == 2 && server.count(TestServer.marinaStatus()) == 2);
		assertEquals(View.GONE, activity.findViewById(R.id.buttonEmergency).getVisibility());
	}

	/** The server-error dialogs on screen, one for each status that failed. */
	private static List<AlertDialog> retries() {
		// isAlertOnScreen drops progress dialogs and dismissed ones.
		return ShadowDialog.getShownDialogs().stream().filter(TestServer::isAlertOnScreen)
				.map(AlertDialog.class::cast).collect(Collectors.toList());
	}

	@Test
	public void racePageOpensInTheBrowserWithTheInstallId() {
		MainActivity activity = server.startMain("{\"status\":\"0\"}");
		activity.findViewById(R.id.button1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The browser gets race_url with the install id as the uuid query.
		assertEquals(text(R.string.race_url) + "?uuid=" + AppUUID.get(app()), intent.getDataString());
	}

	@Test
	public void confirmedCheckOutReturnsToCheckIn() {
		// A type stored beforehand lets the test see check-out reset it to -1.
		CompetitionType.put(app(), 1);
		MainActivity activity = server.startMain(CHECKED_IN);
		server.reply(race(R.string.checkout_url), 200, "{\"code\":\"0000\"}");
		activity.findViewById(R.id.button2).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		Button checkin = activity.findViewById(R.id.button2);
		await(() -> checkin.getText().toString().equals(text(R.string.checkin)));
		assertEquals(View.GONE, activity.findViewById(R.id.textView2).getVisibility());
		assertEquals(-1, (int) CompetitionType.get(app()));
		// Check-out stops tracking, leaving no location listener.
		assertEquals(0, TrackingTest.locationManager().getLocationUpdateListeners().size());
	}

	@Test
	public void failedOrRefusedCheckOutOffersARetryThatAsksAgain() {
		MainActivity activity = server.startMain(CHECKED_IN);
		// The success code is "0000", as the previous test shows. Any other code is a refusal,
		// shown as logout_error.
		server.reply(race(R.string.checkout_url), 200, "{\"code\":\"9999\"}");
		activity.findViewById(R.id.button2).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> dialog() != null && shadowOf(dialog()).getMessage().toString().equals(text(R.string.logout_error)));
		// Next comes a 500, which shows server_error instead.
		server.reply(race(R.string.checkout_url), 500, "");
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> dialog() != null && shadowOf(dialog()).getMessage().toString().equals(text(R.string.server_error)));
		press(DialogInterface.BUTTON_POSITIVE);
		// Three requests: refused, failed, and one after the last Yes. The button still shows
		// check-out because the third reply is also a 500.
		await(() -> server.count(race(R.string.checkout_url)) == 3);
		assertEquals(text(R.string.checkout), ((Button) activity.findViewById(R.id.button2)).getText().toString());
	}
}
