// Stand-in for the web services the app calls (Google Directions, Google Places Autocomplete and
// the Twitter home timeline): one small HTTP server on 127.0.0.1 that tests start on a free port.
package standin;

import com.renmeTro.model.Stop;
import com.renmeTro.model.Trips;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Endpoints, matched by the end of the request path:
 * <ul>
 * <li>".../directions/json?origin=lat,lng&amp;destination=lat,lng[&amp;departure_time=epochSeconds]":
 * one transit route (walk to the stop nearest the origin, bus to the stop nearest the destination,
 * walk on), or ZERO_RESULTS when an end is farther than 1.5 km from every stop or both ends share
 * their nearest stop. Walking goes at 80 m/min, the bus at 400 m/min and leaves at the next whole
 * five minutes after the walk. Times read like "2:15pm" in the default time zone.</li>
 * <li>".../place/autocomplete/json?input=text": the PlaceList names containing the text.</li>
 * <li>".../statuses/home_timeline.json": the statuses of the timeline file, newest first, in
 * twitter4j's JSON (set the system property twitter4j.restBaseURL to start() + "/1.1/").</li>
 * </ul>
 * The timeline file holds one status a line: an ISO-8601 instant (e.g. 2024-05-01T14:15:00Z), a
 * TAB, then the raw status text (it may hold HTML entities such as &amp;amp;). Blank lines are
 * skipped. The file is read again on every request; a missing file is an empty timeline.
 */
public class WebServices {

	private static final double MAX_STOP_DISTANCE = 1500;
	private static final double WALK_METRES_PER_MINUTE = 80;
	private static final double BUS_METRES_PER_MINUTE = 400;
	private static final int POINTS_PER_SEGMENT = 4;

	private final List<Stop> stops;
	private final Map<String, List<Trips>> routesAtStop;
	private final File timeline;
	private HttpServer server;

	/**
	 * routesAtStop maps a stop id (as text) to the routes serving that stop.
	 */
	public WebServices(List<Stop> stops, Map<String, List<Trips>> routesAtStop, File timeline) {
		this.stops = stops;
		this.routesAtStop = routesAtStop;
		this.timeline = timeline;
	}

	/**
	 * Starts the server on a free port of 127.0.0.1 and returns its base address,
	 * "http://127.0.0.1:PORT".
	 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		int code = 200;
		String body;
		try {
			if (path.endsWith("/directions/json")) {
				body = directions(query).toString();
			} else if (path.endsWith("/place/autocomplete/json")) {
				body = places(query.get("input")).toString();
			} else if (path.endsWith("/statuses/home_timeline.json")) {
				body = homeTimeline().toString();
			} else {
				code = 404;
				body = "{\"error\":\"not found\"}";
			}
		} catch (Exception e) {
			code = 500;
			body = JSONObject.quote(String.valueOf(e));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery == null) {
			return map;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}

	// ---- Directions ----

	private JSONObject directions(Map<String, String> query) throws JSONException {
		double[] origin = latLng(query.get("origin"));
		double[] destination = latLng(query.get("destination"));
		if (origin == null || destination == null) {
			return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
		}
		long now = System.currentTimeMillis();
		String departure = query.get("departure_time");
		if (departure != null && departure.matches("\\d+")) {
			now = Long.parseLong(departure) * 1000L;
		}

		Stop a = nearestStop(origin);
		Stop b = nearestStop(destination);
		Trips line = null;
		if (a != null && b != null && a.getId() != b.getId()
				&& distance(origin, at(a)) <= MAX_STOP_DISTANCE
				&& distance(destination, at(b)) <= MAX_STOP_DISTANCE) {
			line = lineBetween(a, b);
		}
		if (line == null) {
			return new JSONObject().put("status", "ZERO_RESULTS").put("routes", new JSONArray());
		}

		long walk1 = minutes(distance(origin, at(a)), WALK_METRES_PER_MINUTE);
		long ride = Math.max(1, minutes(distance(at(a), at(b)), BUS_METRES_PER_MINUTE));
		long walk2 = minutes(distance(at(b), destination), WALK_METRES_PER_MINUTE);
		long atStop = now + walk1 * 60000L;
		long busDeparts = (atStop / 300000L + 1) * 300000L;
		long leave = busDeparts - walk1 * 60000L;
		long busArrives = busDeparts + ride * 60000L;
		long arrive = busArrives + walk2 * 60000L;
		String headsign = line.getTrip_headsign() != null ? line.getTrip_headsign() : line.getRoute_id();

		JSONArray steps = new JSONArray();
		steps.put(step("WALKING", "Walk to " + a.getName(), origin, at(a), walk1));
		JSONObject bus = step("TRANSIT", "Bus towards " + headsign, at(a), at(b), ride);
		bus.put("transit_details", new JSONObject()
				.put("line", new JSONObject()
						.put("short_name", line.getRoute_id())
						.put("name", line.getRoute_id() + " " + headsign)
						.put("vehicle", new JSONObject().put("type", "BUS").put("name", "Bus")))
				.put("headsign", headsign)
				.put("departure_stop", stop(a))
				.put("arrival_stop", stop(b))
				.put("departure_time", time(busDeparts))
				.put("arrival_time", time(busArrives)));
		steps.put(bus);
		steps.put(step("WALKING", "Walk to destination", at(b), destination, walk2));

		JSONObject leg = new JSONObject()
				.put("departure_time", time(leave))
				.put("arrival_time", time(arrive))
				.put("duration", duration((arrive - leave) / 60000L))
				.put("start_location", location(origin))
				.put("end_location", location(destination))
				.put("steps", steps);
		JSONObject route = new JSONObject()
				.put("summary", line.getRoute_id())
				.put("legs", new JSONArray().put(leg));
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
	}

	/**
	 * A route serving both stops, else the first route at a; null when no route serves a.
	 */
	private Trips lineBetween(Stop a, Stop b) {
		List<Trips> atA = routesAtStop.get(String.valueOf(a.getId()));
		List<Trips> atB = routesAtStop.get(String.valueOf(b.getId()));
		if (atA == null || atA.isEmpty()) {
			return null;
		}
		if (atB != null) {
			for (Trips t : atA) {
				for (Trips u : atB) {
					if (t.getRoute_id() != null && t.getRoute_id().equals(u.getRoute_id())) {
						return t;
					}
				}
			}
		}
		return atA.get(0);
	}

	private Stop nearestStop(double[] point) {
		Stop nearest = null;
		double best = Double.MAX_VALUE;
		for (Stop s : stops) {
			double d = distance(point, at(s));
			if (d < best) {
				best = d;
				nearest = s;
			}
		}
		return nearest;
	}

	private static JSONObject step(String mode, String instructions, double[] from, double[] to,
			long minutes) throws JSONException {
		return new JSONObject()
				.put("travel_mode", mode)
				.put("html_instructions", instructions)
				.put("duration", duration(minutes))
				.put("start_location", location(from))
				.put("end_location", location(to))
				.put("polyline", new JSONObject().put("points", encode(from, to)));
	}

	private static JSONObject stop(Stop s) throws JSONException {
		return new JSONObject().put("name", s.getName()).put("location", location(at(s)));
	}

	private static JSONObject location(double[] p) throws JSONException {
		return new JSONObject().put("lat", p[0]).put("lng", p[1]);
	}

	private static JSONObject duration(long minutes) throws JSONException {
		return new JSONObject().put("text", minutes + " mins").put("value", minutes * 60);
	}

	/**
	 * {"text":"2:15pm","value":epochSeconds,"time_zone":…}, in the default time zone.
	 */
	private static JSONObject time(long millis) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("h:mma", Locale.US);
		return new JSONObject()
				.put("text", format.format(new Date(millis)).toLowerCase(Locale.US))
				.put("value", millis / 1000L)
				.put("time_zone", TimeZone.getDefault().getID());
	}

	private static long minutes(double metres, double metresPerMinute) {
		return (long) Math.ceil(metres / metresPerMinute);
	}

	private static double[] at(Stop s) {
		return new double[] { s.latitude, s.longitude };
	}

	private static double[] latLng(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Great-circle distance in metres.
	 */
	private static double distance(double[] p, double[] q) {
		double dLat = Math.toRadians(q[0] - p[0]);
		double dLng = Math.toRadians(q[1] - p[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(p[0]))
				* Math.cos(Math.toRadians(q[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * The straight line from p to q in POINTS_PER_SEGMENT pieces, as a Google encoded polyline.
	 */
	private static String encode(double[] p, double[] q) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (int i = 0; i <= POINTS_PER_SEGMENT; i++) {
			double f = (double) i / POINTS_PER_SEGMENT;
			long lat = Math.round((p[0] + (q[0] - p[0]) * f) * 1e5);
			long lng = Math.round((p[1] + (q[1] - p[1]) * f) * 1e5);
			encodeValue(sb, lat - lastLat);
			encodeValue(sb, lng - lastLng);
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(StringBuilder sb, long value) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	// ---- Places Autocomplete ----

	private static JSONObject places(String input) throws JSONException {
		JSONArray predictions = new JSONArray();
		for (PlaceList.Place p : PlaceList.find(input)) {
			predictions.put(new JSONObject().put("description", p.name));
		}
		return new JSONObject().put("status", "OK").put("predictions", predictions);
	}

	// ---- Twitter home timeline ----

	private JSONArray homeTimeline() throws IOException, JSONException {
		List<long[]> order = new ArrayList<long[]>();
		List<String> texts = new ArrayList<String>();
		if (timeline != null && timeline.exists()) {
			for (String line : Files.readAllLines(timeline.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty()) {
					continue;
				}
				int tab = line.indexOf('\t');
				if (tab < 0) {
					throw new IOException("timeline line without TAB: " + line);
				}
				long millis = Instant.parse(line.substring(0, tab).trim()).toEpochMilli();
				order.add(new long[] { millis, texts.size() });
				texts.add(line.substring(tab + 1));
			}
		}
		Collections.sort(order, new Comparator<long[]>() {
			@Override
			public int compare(long[] x, long[] y) {
				return x[0] != y[0] ? Long.compare(y[0], x[0]) : Long.compare(y[1], x[1]);
			}
		});
		SimpleDateFormat createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		createdAt.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject user = new JSONObject()
				.put("id", 1L)
				.put("id_str", "1")
				.put("name", "Transit News")
				.put("screen_name", "transitnews")
				.put("created_at", createdAt.format(new Date(0)));
		JSONArray statuses = new JSONArray();
		for (long[] o : order) {
			long id = o[0] * 1000L + o[1];
			statuses.put(new JSONObject()
					.put("created_at", createdAt.format(new Date(o[0])))
					.put("id", id)
					.put("id_str", Long.toString(id))
					.put("text", texts.get((int) o[1]))
					.put("source", "web")
					.put("truncated", false)
					.put("favorited", false)
					.put("retweeted", false)
					.put("retweet_count", 0)
					.put("favorite_count", 0)
					.put("lang", "en")
					.put("user", user));
		}
		return statuses;
	}
}
