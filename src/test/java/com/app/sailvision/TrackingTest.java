/*
 * Robolectric tests of the app's GPS tracking. Each test starts MainActivity through the
 * TestServer rule, which answers the app's HTTP calls with replies set up beforehand. Fixes are
 * pushed through the shadow location manager. The tests then read back the screen's text views,
 * the stub map's markers, the form body the server received and the row count of location_table.
 * The private members map, updateServerCount and deleteCacheData are reached by reflection, so
 * renaming them in MainActivity breaks these tests.
 */
package com.app.sailvision;

import static com.app.sailvision.MainActivityTest.CHECKED_IN;
import static com.app.sailvision.TestServer.app;
import static com.app.sailvision.TestServer.await;
import static com.app.sailvision.TestServer.dialog;
import static com.app.sailvision.TestServer.press;
import static com.app.sailvision.TestServer.race;
import static com.app.sailvision.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** GPS tracking. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	@Rule
	public final TestServer server = new TestServer();

	/**
	 * Shadow of the app's one location service; listeners and requests registered by any started
	 * activity stay visible here for the rest of the test.
	 */
	static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	/** A GPS fix at 5 m/s heading 90°, five minutes after the last, longer than any interval the app asks for. */
	static void fix(double latitude, double longitude) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// 5 m/s is 5 × 3600 / 1852 ≈ 9.719 knots, the SOG checked in the marker snippet below; the
		// bearing of 90 becomes its COG.
		location.setSpeed(5);
		location.setBearing(90);
		// Time 0 puts the fix at the epoch, which is why the posted timeStamp is 1970-01-01
		// 00:00:00 +0000.
		location.setTime(0);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locationManager().simulateLocation(location);
	}

	/**
	 * Opens its own helper and closes the database after every count, so await can poll it
	 * repeatedly.
	 */
	static long rows() {
		try (SQLiteDatabase db = new LocationDataHelper(app()).getReadableDatabase()) {
			return DatabaseUtils.queryNumEntries(db, "location_table");
		}
	}

	@Test
	public void aFixIsShownStoredAndSentAndTheSentRowsDeleted() throws Exception {
		// The tracking URL answers 200; the race class id 5 stored next must show up in the posted
		// form.
		server.reply(race(R.string.traking_url), 200, "{}");
		RaceClassId.put(app(), 5);
		MainActivity activity = server.startMain(CHECKED_IN);
		fix(35.6812, 139.7671);
		TextView sendTime = activity.findViewById(R.id.sendTimeTextView);
		// The send time is only filled once a post has succeeded (the failed-post test sees it
		// stay empty), so the test polls for it.
		await(() -> sendTime.getText().length() > 0);
		assertTrue(sendTime.getText().toString().startsWith(text(R.string.send_time)));
		// 35.6812° is 35° and 0.6812 × 60 = 40.872′, and 0.872 × 60 = 52.32″; 139.7671° gives
		// 46.026′, so 46′ and 1.56″.
		assertEquals(text(R.string.lat) + "35°40′52.320\"" + text(R.string.lon) + "139°46′1.560\"",
				((TextView) activity.findViewById(R.id.mapLatLonTextView)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.getTimeTextView)).getText().toString().startsWith(text(R.string.get_time)));
		Field map = MainActivity.class.getDeclaredField("map");
		map.setAccessible(true);
		List<MarkerOptions> markers = ((GoogleMap) map.get(activity)).getMarkers();
		assertEquals("COG:90  SOG:9.719", markers.get(0).getSnippet());
		String post = server.last(race(R.string.traking_url));
		assertTrue(post, post.contains("race_class_id=5") && post.contains("latitude=35.6812")
				&& post.contains("timeStamp=1970-01-01+00%3A00%3A00+%2B0000"));
		// Rows are removed only after a successful post, so a count of zero shows the stored fix
		// was both sent and deleted.
		await(() -> rows() == 0);
		// Destroying the activity must unregister every location listener it added.
		server.main.destroy();
		assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsOffOffersTheLocationSettings() {
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = server.startMain(CHECKED_IN);
		// The dialog can appear after start returns, so the test waits for one titled gps_error;
		// its positive button must then start the system location settings.
		await(() -> dialog() != null && shadowOf(dialog()).getTitle().toString().equals(text(R.string.gps_error)));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void positionsAreShownInDegreesMinutesSeconds() {
		// A status of 0 (not checked in) is enough, since the conversion needs no check-in.
		MainActivity activity = server.startMain("{\"status\":\"0\"}");
		assertEquals("35°40′52.320\"", activity.getSexagesimal(35.6812));
		assertEquals("0°30′0.000\"", activity.getSexagesimal(0.5));
		// -33.86 gives 0.86 × 60 = 51.6′ and 0.6 × 60 = 36″; the -0.5 case below shows the minus
		// sign is kept when the whole degrees are 0.
		assertEquals("-33°51′36.000\"", activity.getSexagesimal(-33.86));
		assertEquals("-73°30′0.000\"", activity.getSexagesimal(-73.5));
		assertEquals("35°18′0.000\"", activity.getSexagesimal(35.3));
		assertEquals("-0°30′0.000\"", activity.getSexagesimal(-0.5));
	}

	/**
	 * Each call starts the activity again, so requests from earlier starts remain and only the
	 * last GPS request is checked.
	 */
	private static void assertTracking(TestServer server, int type, long millis, float metres, int sendAfter) {
		CompetitionType.put(app(), type);
		server.startMain(CHECKED_IN);
		List<LocationRequest> requests = locationManager().getLocationRequests(LocationManager.GPS_PROVIDER);
		LocationRequest request = requests.get(requests.size() - 1);
		assertEquals(millis, request.getIntervalMillis());
		assertEquals(metres, request.getMinUpdateDistanceMeters(), 0);
		assertEquals(sendAfter, (int) ReflectionHelpers.getStaticField(MainActivity.class, "updateServerCount"));
	}

	@Test
	public void intervalsAndBatchSizeFollowTheCompetitionTypeAndASailLog() {
		// Types 0, 1 and 2 each get their own interval, distance and send count; type 7 gets the
		// type 1 values, and once a sail log id is stored, type 0 gets the type 2 values.
		assertTracking(server, 0, 10000, 5, 6);
		assertTracking(server, 1, 20000, 10, 3);
		assertTracking(server, 2, 300000, 50, 4);
		assertTracking(server, 7, 20000, 10, 3);
		SailLogId.put(app(), 3);
		assertTracking(server, 0, 300000, 50, 4);
	}

	@Test
	public void deleteCacheDataTakesAllNoneOrUpToARowid() {
		MainActivity activity = server.startMain(CHECKED_IN);
		SQLiteDatabase db = new LocationDataHelper(app()).getWritableDatabase();
		for (int i = 0; i < 3; i++) {
			ContentValues values = new ContentValues();
			values.put("latitude", "1");
			values.put("longitude", "2");
			values.put("altitude", "0");
			values.put("timeStamp", "t");
			db.insert("location_table", null, values);
		}
		// With the three rows just inserted, id 0 deletes none, 2 deletes up to rowid 2 and leaves
		// one, and -1 deletes the rest.
		for (int[] idAndLeft : new int[][] { { 0, 3 }, { 2, 1 }, { -1, 0 } }) {
			ReflectionHelpers.callInstanceMethod(activity, "deleteCacheData", ClassParameter.from(int.class, idAndLeft[0]));
			assertEquals(idAndLeft[1], rows());
		}
	}

	@Test
	public void aFailedPostKeepsTheRows() throws Exception {
		server.reply(race(R.string.traking_url), 500, "");
		MainActivity activity = server.startMain(CHECKED_IN);
		fix(35.6812, 139.7671);
		await(() -> server.count(race(R.string.traking_url)) == 1);
		// The sleep and the looper idle give the app time to handle the 500 reply before the kept
		// row and the still-empty send time are checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows());
		assertEquals("", ((TextView) activity.findViewById(R.id.sendTimeTextView)).getText().toString());
	}
}
