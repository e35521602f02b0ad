/*
 * Stand-in for the race and marina server the app talks to, which can't be had here. It keeps its
 * state in memory, seeded with competitions, entries and pass codes from seed.txt beside it, and
 * answers the requests the app makes (see the README). Plain JDK; listens on 127.0.0.1 only.
 *
 *   java stubs/server/RaceServer.java [port]      (default 8765, the port of the app's URL settings)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps competitions, check-ins, boats and sail logs in memory and answers every path through
 * handle. Because handle is synchronized, requests change this state one at a time.
 */
public class RaceServer {
	/**
	 * Entries are keyed by entry number in seed order. classes holds each distinct entry class
	 * once, in first-seen order, and an entry's race_class_id is its class's index plus one.
	 */
	static class Competition {
		String id, name;
		int type;
		Map<String, Entry> entries = new LinkedHashMap<>();
		List<String> classes = new ArrayList<>();
	}

	/**
	 * uuid and the checkins map are kept in step: each key of checkins maps to an entry whose uuid
	 * is that key.
	 */
	static class Entry {
		Competition competition;
		String number, sailNumber, entryClass, name, passCode;
		String uuid; // the install checked in as this entry, or null
		String[] lastFix; // latitude, longitude, timeStamp
	}

	static class Boat {
		int id;
		String name, owner, marina, emergencyNumber;
	}

	/**
	 * A log stays open until its boat returns or its install sails in again; fixes from boat
	 * tracking posts are appended in order.
	 */
	static class SailLog {
		int id;
		Boat boat;
		String uuid;
		boolean open = true;
		List<String[]> fixes = new ArrayList<>();
	}

	/**
	 * Insertion order keeps the competitions list in seed order.
	 */
	final Map<String, Competition> competitions = new LinkedHashMap<>();
	final Map<String, Entry> checkins = new HashMap<>(); // install id -> entry
	final Map<Integer, Boat> boats = new HashMap<>();
	final List<SailLog> sailLogs = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path seed = Path.of(System.getProperty("seed", "stubs/server/seed.txt"));
		RaceServer state = new RaceServer();
		state.load(Files.readAllLines(seed));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", state::handle);
		server.start();
		System.out.println("race and marina server stand-in on http://127.0.0.1:" + port + "/");
	}

	/**
	 * Each line is split on '|' as competition|id|name|type or entry|competition id|number|sail
	 * number|class|name|pass code, and other lines are skipped. An entry line must come after its
	 * competition line, since its competition is looked up by id.
	 */
	void load(List<String> lines) {
		for (String line : lines) {
			String[] f = line.split("\\|");
			if (f[0].equals("competition")) {
				Competition c = new Competition();
				c.id = f[1];
				c.name = f[2];
				c.type = Integer.parseInt(f[3]);
				competitions.put(c.id, c);
			} else if (f[0].equals("entry")) {
				Entry e = new Entry();
				e.competition = competitions.get(f[1]);
				e.number = f[2];
				e.sailNumber = f[3];
				e.entryClass = f[4];
				e.name = f[5];
				e.passCode = f[6];
				e.competition.entries.put(e.number, e);
				if (!e.competition.classes.contains(e.entryClass)) {
					e.competition.classes.add(e.entryClass);
				}
			}
		}
	}

	/**
	 * Query and POST form fields go into one map, and body fields replace query fields of the same
	 * name. The path is split on '/', so /api/race/abc/status gives ["", api, race, abc, status],
	 * length 5. Any RuntimeException thrown while answering becomes a 500 with code 9500.
	 */
	synchronized void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().split("/");
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST")) {
			q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		try {
			if (p.length == 5 && p[1].equals("api") && p[2].equals("race")) {
				race(ex, p[3], p[4], q);
			} else if (p.length == 6 && p[1].equals("api") && p[2].equals("race") && p[5].equals("entries")) {
				entries(ex, p[4]);
			} else if (p.length == 2 && p[1].equals("race")) {
				racePage(ex, q.get("uuid"));
			} else if (p.length == 5 && p[1].equals("api") && p[2].equals("marina") && p[3].equals("status")) {
				send(ex, 200, "{\"status\":\"" + (openLog(p[4]) != null ? "1" : "0") + "\"}");
			} else if (p.length == 5 && p[1].equals("api") && p[2].equals("boat")) {
				boat(ex, boats.get(parseId(p[3])), p[4], q);
			} else if (p.length >= 3 && p[1].equals("sp")) {
				marinaPage(ex, p, q);
			} else {
				send(ex, 404, "{\"code\":\"9404\"}");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "{\"code\":\"9500\"}");
		}
	}

	void race(HttpExchange ex, String uuid, String action, Map<String, String> q) throws IOException {
		// The entry this install is checked in as, or null.
		Entry mine = checkins.get(uuid);
		switch (action) {
		case "competitions": {
			List<String> items = new ArrayList<>();
			for (Competition c : competitions.values()) {
				items.add("{" + fields("competition_id", c.id, "competition_name", c.name) + ",\"competition_type\":" + c.type + "}");
			}
			send(ex, 200, "{\"competitions\":[" + String.join(",", items) + "]}");
			break;
		}
		case "checkin": {
			Competition c = competitions.get(q.get("competition_id"));
			Entry e = c == null ? null : c.entries.get(q.get("entry_number"));
			// Check-in fails with 1001 for an unknown competition or entry, a wrong pass code, or
			// an entry held by another install; the same install may check in to its own entry
			// again.
			if (e == null || !e.passCode.equals(q.get("pass_code")) || (e.uuid != null && !e.uuid.equals(uuid))) {
				send(ex, 200, "{\"code\":\"1001\",\"race_class_id\":0}");
				break;
			}
			// Releases the install's earlier entry, so one install holds at most one entry.
			if (mine != null) {
				mine.uuid = null;
			}
			e.uuid = uuid;
			checkins.put(uuid, e);
			// With classes [A, B], an entry of class B gets race_class_id 2.
			send(ex, 200, "{\"code\":\"0000\",\"race_class_id\":" + (c.classes.indexOf(e.entryClass) + 1) + "}");
			break;
		}
		case "status":
			send(ex, 200, mine == null ? "{\"status\":\"0\"}"
					: "{\"status\":\"1\"," + fields("current_entry_sail_number", mine.sailNumber, "current_entry_name", mine.name) + "}");
			break;
		case "checkout":
			if (mine == null) {
				send(ex, 200, "{\"code\":\"1002\"}");
				break;
			}
			mine.uuid = null;
			checkins.remove(uuid);
			send(ex, 200, "{\"code\":\"0000\"}");
			break;
		case "tracking":
			List<String[]> fixes = fixes(q);
			// Only the last fix of the batch is kept, for the race page.
			if (mine == null || fixes.isEmpty()) {
				send(ex, 400, "{\"code\":\"1003\"}");
				break;
			}
			mine.lastFix = fixes.get(fixes.size() - 1);
			send(ex, 200, "{\"code\":\"0000\"}");
			break;
		default:
			send(ex, 404, "{\"code\":\"9404\"}");
		}
	}

	void entries(HttpExchange ex, String competitionId) throws IOException {
		Competition c = competitions.get(competitionId);
		if (c == null) {
			send(ex, 404, "{\"code\":\"9404\"}");
			return;
		}
		List<String> items = new ArrayList<>();
		for (Entry e : c.entries.values()) {
			// checkin is 1 while some install holds the entry.
			items.add("{" + fields("entry_number", e.number, "entry_sail_number", e.sailNumber, "entry_class", e.entryClass,
					"entry_name", e.name, "checkin", e.uuid != null ? "1" : "0") + "}");
		}
		send(ex, 200, "{" + fields("competition_id", c.id, "competition_name", c.name)
				+ ",\"entries\":[" + String.join(",", items) + "]}");
	}

	void racePage(HttpExchange ex, String uuid) throws IOException {
		StringBuilder rows = new StringBuilder();
		// Entries in checkins always carry the uuid they are keyed by; a request without a uuid
		// makes no row bold.
		for (Entry e : checkins.values()) {
			String fix = e.lastFix == null ? "no fix yet" : e.lastFix[0] + ", " + e.lastFix[1] + " at " + e.lastFix[2];
			rows.append("<tr").append(e.uuid.equals(uuid) ? " style=\"font-weight:bold\"" : "").append("><td>")
					.append(html(e.competition.name)).append("</td><td>").append(html(e.sailNumber + " " + e.name))
					.append("</td><td>").append(html(fix)).append("</td></tr>\n");
		}
		page(ex, 200, "Race", "<table border=\"1\"><tr><th>Competition</th><th>Boat</th><th>Last fix</th></tr>\n" + rows + "</table>");
	}

	void boat(HttpExchange ex, Boat boat, String action, Map<String, String> q) throws IOException {
		if (boat == null) {
			send(ex, 404, "{\"message\":\"unknown boat\"}");
			return;
		}
		SailLog log = null;
		// When a boat has several open logs, the last one in the list wins.
		for (SailLog l : sailLogs) {
			if (l.boat == boat && l.open) {
				log = l;
			}
		}
		if (action.equals("tracking")) {
			List<String[]> fixes = fixes(q);
			if (log == null || fixes.isEmpty()) {
				send(ex, 400, "{\"message\":\"no open sail log\"}");
				return;
			}
			log.fixes.addAll(fixes);
			send(ex, 200, "{\"message\":\"success\"}");
		} else if (action.equals("return")) {
			// Returning with no open log still answers 200.
			if (log == null) {
				send(ex, 200, "{\"message\":\"no open sail log\"}");
				return;
			}
			log.open = false;
			send(ex, 200, "{\"message\":\"success\"}");
		} else {
			send(ex, 404, "{\"message\":\"unknown\"}");
		}
	}

	/** /sp/sailin (form), /sp/sailin/register (its submit), /sp/boat/checkin/{id} (form) and .../start (its submit). */
	void marinaPage(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
		// A missing uuid counts as empty, which register and start reject.
		String uuid = q.getOrDefault("uuid", "");
		if (p.length == 3 && p[2].equals("sailin")) {
			// The form is sent by GET, so its fields arrive in the query. The inline script fills
			// the install id from a page variable uuid when one is set.
			page(ex, 200, "Sail in", "<form action=\"/sp/sailin/register\" method=\"get\">\n"
					+ field("Boat name", "boat_name", "") + field("Owner", "boat_owner", "") + field("Marina", "marina_name", "")
					+ field("Emergency number", "emergency_number", "") + field("Install id", "uuid", "")
					+ "<input type=\"submit\" value=\"Sail in\"></form>\n"
					+ "<script>if (window.uuid) document.getElementsByName('uuid')[0].value = uuid;</script>");
		} else if (p.length == 4 && p[2].equals("sailin") && p[3].equals("register")) {
			if (uuid.isEmpty() || q.getOrDefault("boat_name", "").isEmpty()) {
				page(ex, 400, "Sail in", "Boat name and install id are needed.");
				return;
			}
			Boat boat = new Boat();
			// Boats are never removed, so ids run 1, 2, 3 and never collide with parseId's -1.
			boat.id = boats.size() + 1;
			boat.name = q.get("boat_name");
			boat.owner = q.getOrDefault("boat_owner", "");
			boat.marina = q.getOrDefault("marina_name", "");
			boat.emergencyNumber = q.getOrDefault("emergency_number", "");
			boats.put(boat.id, boat);
			openSailLog(ex, boat, uuid);
		} else if (p.length >= 5 && p[2].equals("boat") && p[3].equals("checkin") && boats.containsKey(parseId(p[4]))) {
			Boat boat = boats.get(parseId(p[4]));
			// Without /start or without a uuid, the boat's form is shown, passing the uuid on to
			// the start link in a hidden field.
			if (p.length == 6 && p[5].equals("start") && !uuid.isEmpty()) {
				openSailLog(ex, boat, uuid);
				return;
			}
			page(ex, 200, "Sail in", "<p>" + html(boat.name + " (" + boat.owner + "), " + boat.marina) + "</p>\n"
					+ "<form action=\"/sp/boat/checkin/" + boat.id + "/start\" method=\"get\">\n"
					+ "<input type=\"hidden\" name=\"uuid\" value=\"" + html(uuid) + "\">\n"
					+ "<input type=\"submit\" value=\"Sail in\"></form>");
		} else {
			page(ex, 404, "Not found", "No such page.");
		}
	}

	/** Opens a sail log of the boat for the install and ends at the link that hands it to the app. */
	void openSailLog(HttpExchange ex, Boat boat, String uuid) throws IOException {
		// Closing the install's earlier log means openLog finds at most one open log per install.
		SailLog previous = openLog(uuid);
		if (previous != null) {
			previous.open = false;
		}
		SailLog log = new SailLog();
		log.id = sailLogs.size() + 1;
		log.boat = boat;
		log.uuid = uuid;
		sailLogs.add(log);
		String link = "native://js?boat_id=" + boat.id + "&sail_log_id=" + log.id + "&boat_name=" + enc(boat.name)
				+ "&boat_owner=" + enc(boat.owner) + "&marina_name=" + enc(boat.marina) + "&emergency_number=" + enc(boat.emergencyNumber);
		ex.getResponseHeaders().set("Location", link);
		page(ex, 302, "Sail in", "<a href=\"" + html(link) + "\">Back to the app</a>");
	}

	/**
	 * The install's open log, if any; marina status answers 1 exactly when there is one.
	 */
	SailLog openLog(String uuid) {
		for (SailLog l : sailLogs) {
			if (l.open && l.uuid.equals(uuid)) {
				return l;
			}
		}
		return null;
	}

	/** The fixes of a tracking post: comma-joined lists of equal length. */
	static List<String[]> fixes(Map<String, String> q) {
		List<String[]> fixes = new ArrayList<>();
		if (q.getOrDefault("latitude", "").isEmpty()) {
			return fixes;
		}
		String[] lat = q.get("latitude").split(","), lon = q.getOrDefault("longitude", "").split(","),
				time = q.getOrDefault("timeStamp", "").split(",");
		// Lists of uneven length are cut to the shortest: latitude=1,2 longitude=3 timeStamp=a,b
		// gives the one fix [1, 3, a].
		for (int i = 0; i < lat.length && i < lon.length && i < time.length; i++) {
			fixes.add(new String[] { lat[i], lon[i], time[i] });
		}
		return fixes;
	}

	/**
	 * -1 marks a bad id; boat ids start at 1.
	 */
	static int parseId(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		// Pairs with no '=' or with an empty name are dropped, and a repeated name keeps its last
		// value.
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
			}
		}
		return m;
	}

	/** JSON object members from key, value pairs of strings, without the braces. */
	static String fields(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i > 0 ? "," : "").append(json(kv[i])).append(':').append(json(kv[i + 1]));
		}
		return sb.toString();
	}

	static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}

	static String field(String label, String name, String value) {
		return "<p><label>" + label + " <input name=\"" + name + "\" value=\"" + html(value) + "\"></label></p>\n";
	}

	static String html(String s) {
		// & is replaced first, so the entities added by the later replacements are not escaped
		// twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		// URLEncoder writes a space as '+', and a literal '+' is already written as %2B, so only
		// spaces become %20.
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static void page(HttpExchange ex, int status, String title, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		write(ex, status, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>\n" + body + "\n</body></html>");
	}

	static void send(HttpExchange ex, int status, String json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		write(ex, status, json);
	}

	static void write(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the char count; closing the body stream ends the
		// exchange.
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
