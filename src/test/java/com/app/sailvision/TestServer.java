/*
 * A JUnit rule that answers the app's HTTP requests from a JDK HttpServer on the loopback address,
 * at base_url's port, for the length of each test. Tests register replies by path, start
 * activities, and then use await to run the main looper while the server thread answers. The
 * request log lets tests count and inspect what was sent. The static helpers build URLs from the
 * app's string settings and install id, so they match what the app asks for.
 */
package com.app.sailvision;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A test rule: a loopback server at the address the app's URL settings name, answering each URL with the reply a
 * test sets (404 where none is set), and recording each request as "METHOD path?query body".
 */
class TestServer extends ExternalResource {
	/**
	 * Keyed by path alone, so a reply serves every query on that path; each value is a status and
	 * a body. It is concurrent because the server thread reads while tests write.
	 */
	final Map<String, Object[]> replies = new ConcurrentHashMap<>();
	/**
	 * The server thread appends while tests read, so a copy-on-write list keeps iteration
	 * consistent.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;
	/** The MainActivity that startMain last started. */
	ActivityController<MainActivity> main;

	@Override
	protected void before() throws IOException {
		// Binds the port named in base_url; a backlog of 0 leaves the queue size to the system.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(text(R.string.base_url)).getPort()), 0);
		server.createContext("/", ex -> {
			URI uri = ex.getRequestURI();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(ex.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
			// A path with no reply gets 404 with "{}".
			Object[] reply = replies.getOrDefault(uri.getPath(), new Object[] { 404, "{}" });
			byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
			// Giving the exact byte length sends the reply with a Content-Length.
			ex.sendResponseHeaders((Integer) reply[0], bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	/** Answers requests to url (its path; any query) with status and body. */
	TestServer reply(String url, int status, String body) {
		replies.put(URI.create(url).getPath(), new Object[] { status, body });
		return this;
	}

	/** The requests to url's path. */
	List<String> to(String url) {
		// The path is the second token, cut at the '?' or the space before a body, so "GET
		// /a/b?x=1" gives "/a/b".
		return requests.stream().filter(r -> r.split("[ ?]")[1].equals(URI.create(url).getPath())).collect(Collectors.toList());
	}

	long count(String url) {
		return to(url).size();
	}

	String last(String url) {
		// Throws an index error when nothing was sent to that path.
		return to(url).get(to(url).size() - 1);
	}

	/** Starts MainActivity on this race status reply (marina status 0 unless set) and waits for its check-in button. */
	MainActivity startMain(String status) {
		reply(race(R.string.status_url), 200, status);
		// putIfAbsent keeps any marina status a test set before calling this.
		replies.putIfAbsent(URI.create(marinaStatus()).getPath(), new Object[] { 200, "{\"status\":\"0\"}" });
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		// The check-in button becomes visible once the race status reply has been handled.
		await(() -> activity.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Override
	protected void after() {
		// stop(0) closes at once, freeing the port for the next test.
		server.stop(0);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String text(int id) {
		return app().getString(id);
	}

	/** A race URL of the app: base_url, install id, then the path setting. */
	static String race(int path) {
		return text(R.string.base_url) + AppUUID.get(app()) + text(path);
	}

	static String marinaStatus() {
		return text(R.string.marina_url) + text(R.string.marina_status_url) + AppUUID.get(app());
	}

	/** A boat URL of the marina API: sailin_api_url, boat id, then the path setting. */
	static String boat(int boatId, int path) {
		return text(R.string.sailin_api_url) + boatId + text(path);
	}

	/** Runs the main looper until done holds, while replies arrive from other threads. */
	static void await(BooleanSupplier done) {
		// 500 rounds of 20 ms allow about ten seconds. A condition that is already true returns
		// after one idle.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** The alert dialog on screen, or null. */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return isAlertOnScreen(d) ? (AlertDialog) d : null;
	}

	/** Whether d is an alert dialog (not a progress one) that is showing. */
	static boolean isAlertOnScreen(Dialog d) {
		// ProgressDialog extends AlertDialog, so it has to be excluded by name.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
	}

	/** Taps the on-screen dialog's button (DialogInterface.BUTTON_POSITIVE for Yes). */
	static void press(int button) {
		await(() -> dialog() != null);
		dialog().getButton(button).performClick();
		// Idles after the click so that work posted by the button runs before the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
