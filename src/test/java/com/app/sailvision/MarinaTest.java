package com.app.sailvision;

import static com.app.sailvision.TestServer.app;
import static com.app.sailvision.TestServer.await;
import static com.app.sailvision.TestServer.boat;
import static com.app.sailvision.TestServer.dialog;
import static com.app.sailvision.TestServer.marinaStatus;
import static com.app.sailvision.TestServer.press;
import static com.app.sailvision.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Marina status, sail-in, return to port and emergency. */
@RunWith(RobolectricTestRunner.class)
public class MarinaTest {
	/**
	 * The link the marina page opens after sail-in. Its query names the boat, sail log, boat name,
	 * owner, marina and emergency number, all still percent-encoded.
	 */
	static final String LINK = "native://js?boat_id=4&sail_log_id=9&boat_name=Sea%20Gull&boat_owner=Ann&marina_name=North%20Bay&emergency_number=%2B81-110";
	@Rule
	public final TestServer server = new TestServer();

	private MainActivity start(String marinaStatus) {
		// Set before startMain, whose putIfAbsent then keeps this reply.
		server.reply(marinaStatus(), 200, "{\"status\":\"" + marinaStatus + "\"}");
		MainActivity activity = server.startMain("{\"status\":\"0\"}");
		// startMain waits only for the check-in button; the marina button appears once the
		// separate marina status reply is handled.
		await(() -> activity.findViewById(R.id.buttonMarina).getVisibility() == View.VISIBLE);
		return activity;
	}

	private static void sailing() {
		// Stores the same values the link would (boat 4, sail log 9 and the encoded number), so a
		// test starts as if already sailing.
		BoatId.put(app(), 4);
		SailLogId.put(app(), 9);
		MarinaTel.put(app(), "%2B81-110");
	}

	private static String marinaButton(MainActivity activity) {
		return ((Button) activity.findViewById(R.id.buttonMarina)).getText().toString();
	}

	@Test
	public void statusZeroShowsSailInThatOpensTheSailInPage() {
		MainActivity activity = start("0");
		assertEquals(text(R.string.sailin), marinaButton(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.buttonEmergency).getVisibility());
		activity.findViewById(R.id.buttonMarina).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WebView web = Robolectric.buildActivity(MarinaActivity.class, intent).setup().get().findViewById(R.id.webView);
		assertEquals(text(R.string.marina_url) + text(R.string.sailin_url), shadowOf(web).getLastLoadedUrl());
		assertNull(dialog());
	}

	@Test
	public void statusOneShowsReturnToPortAndEmergencyAndTracksToTheMarina() throws Exception {
		sailing();
		// Boat 4's tracking endpoint answers 200, so the position post succeeds.
		server.reply(boat(4, R.string.marina_tracking_url), 200, "{}");
		MainActivity activity = start("1");
		assertEquals(text(R.string.return_to_port), marinaButton(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonEmergency).getVisibility());
		// A fix while sailing posts to boat 4's tracking URL, with the boat and sail log ids taken
		// from the stores.
		TrackingTest.fix(35.6812, 139.7671);
		await(() -> server.count(boat(4, R.string.marina_tracking_url)) == 1);
		String post = server.last(boat(4, R.string.marina_tracking_url));
		assertTrue(post, post.contains("boat_id=4") && post.contains("sail_log_id=9") && post.contains("longitude=139.7671"));
	}

	@Test
	public void sailingWhileCheckedInToARaceTracksThroughOneListener() {
		sailing();
		server.reply(marinaStatus(), 200, "{\"status\":\"1\"}");
		MainActivity activity = server.startMain(MainActivityTest.CHECKED_IN);
		await(() -> marinaButton(activity).equals(text(R.string.return_to_port)));
		// Race check-in and marina sailing both track, yet only one listener is registered.
		assertEquals(1, TrackingTest.locationManager().getLocationUpdateListeners().size());
	}

	private WebView marinaPage(String url) {
		WebView web = Robolectric.buildActivity(MarinaActivity.class).setup().get().findViewById(R.id.webView);
		// The page must be loaded first, because the client checks the link against the origin of
		// the loaded page.
		web.loadUrl(url);
		return web;
	}

	@Test
	public void theMarinasLinkStoresTheBoatAndReturnsToMain() {
		WebView web = marinaPage(text(R.string.marina_url) + "sp/sailin/register");
		// true means the client took the link itself, so the web view does not load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK));
		assertEquals(4, (int) BoatId.get(app()));
		assertEquals(9, (int) SailLogId.get(app()));
		assertEquals("%2B81-110", MarinaTel.get(app()));
		// Values are stored as they arrive, still percent-encoded.
		assertEquals("Sea%20Gull", HistoryBoatInfo.get(app()).get("boat_name"));
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The same link with an empty number stores an empty string, replacing the earlier number.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK.replace("%2B81-110", "")));
		assertEquals("", MarinaTel.get(app()));
	}

	@Test
	public void aLinkFromAPageOfAnotherOriginStoresNothing() {
		// Changing the port from 8765 to 8766 gives the page another origin. The link is still
		// taken, but nothing is stored and no activity starts.
		WebView web = marinaPage(text(R.string.marina_url).replace(":8765/", ":8766/") + "sp/sailin/register");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK));
		// -1 is what the store returns when nothing has been stored.
		assertEquals(-1, (int) BoatId.get(app()));
		assertNull(HistoryBoatInfo.get(app()).get("boat_id"));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void withABoatFromBeforeItsHistoryShowsAndItsCheckInPageOpens() {
		Map<String, String> history = new HashMap<>();
		history.put("boat_id", "4");
		history.put("boat_name", "Sea%20Gull");
		history.put("boat_owner", "Ann%20Lee");
		history.put("marina_name", "North%20Bay");
		// With a stored boat, MarinaActivity opens that boat's check-in page with the install id
		// and shows a dialog of the stored names, decoded: "Sea%20Gull" shows as "Sea Gull".
		HistoryBoatInfo.put(app(), history);
		WebView web = Robolectric.buildActivity(MarinaActivity.class).setup().get().findViewById(R.id.webView);
		assertEquals(text(R.string.marina_url) + "sp/boat/checkin/4?uuid=" + AppUUID.get(app()), shadowOf(web).getLastLoadedUrl());
		assertEquals(text(R.string.checkin_history_desc) + text(R.string.checkin_history_desc_marina) + "North Bay"
				+ text(R.string.checkin_history_desc_owner) + "Ann Lee" + text(R.string.checkin_history_desc_name) + "Sea Gull",
				shadowOf(dialog()).getMessage().toString());
		HistoryBoatInfo.delete(app());
		// After delete every key reads null.
		assertTrue(HistoryBoatInfo.get(app()).values().stream().allMatch(v -> v == null));
	}

	/** Sailing with boat 4, taps Return to port and Yes, with this reply from the server. */
	private MainActivity returnToPort(int status, String reply) {
		sailing();
		server.reply(boat(4, R.string.return_to_port_url), status, reply);
		MainActivity activity = start("1");
		activity.findViewById(R.id.buttonMarina).performClick();
		// Yes in the return-to-port confirmation dialog sends the request.
		press(DialogInterface.BUTTON_POSITIVE);
		return activity;
	}

	@Test
	public void confirmedReturnToPortGoesBackToSailInAndClearsTheBoat() {
		MainActivity activity = returnToPort(200, "{\"message\":\"success\"}");
		// The stored boat is cleared on the client's thread after the reply reaches the screen.
		await(() -> marinaButton(activity).equals(text(R.string.sailin)) && SailLogId.get(app()) == -1);
		assertEquals(-1, (int) BoatId.get(app()));
		assertEquals("", MarinaTel.get(app()));
		assertEquals(View.GONE, activity.findViewById(R.id.buttonEmergency).getVisibility());
	}

	@Test
	public void aFailedReturnToPortOffersARetryAndKeepsTheBoat() {
		// A 500 reply shows server_error and leaves the stores untouched.
		MainActivity activity = returnToPort(500, "");
		await(() -> dialog() != null);
		assertEquals(text(R.string.server_error), shadowOf(dialog()).getMessage().toString());
		assertEquals(4, (int) BoatId.get(app()));
		assertEquals("%2B81-110", MarinaTel.get(app()));
		press(DialogInterface.BUTTON_POSITIVE);
		// The retry asks again, so return to port is requested twice, and the button keeps its
		// return-to-port label.
		await(() -> server.count(boat(4, R.string.return_to_port_url)) == 2);
		assertEquals(text(R.string.return_to_port), marinaButton(activity));
	}

	@Test
	public void emergencyDialsTheMarinasNumber() {
		sailing();
		MainActivity activity = start("1");
		activity.findViewById(R.id.buttonEmergency).performClick();
		// Yes in the emergency confirmation dialog. The dial intent carries the stored number
		// decoded, "%2B81-110" becoming "+81-110".
		press(DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("+81-110", intent.getData().getSchemeSpecificPart());
	}
}
