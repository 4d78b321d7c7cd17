/*
 * Tests RouteListActivity3 and BusTimesLoader. Scheduled times come from the app's database and
 * live times from a GTFS-realtime trip-update feed, written to temporary files and named by file
 * URI. scheduleSoon inserts trips arriving 2 and 3 minutes from now, so scheduled rows exist at
 * any hour. trip() builds arrivals at the current time plus given offsets. Rows are read through
 * the adapter one position past their index. waitUntil and list are also used by other tests.
 */
package com.renmeTro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.transit.realtime.GtfsRealtime.*;
import com.renmeTro.database.*;
import com.renmeTro.util.BusTimesLoader;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		LocalAddresses.pointAtNothing();
		// Static fields keep their values between tests in the same JVM. Nulling them stops a
		// stop, route or direction from one test reaching the next.
		RouteListActivity3.busStop = RouteListActivity3.busRoute = RouteListActivity3.direction = null;
	}

	/** Route's trip update at stop: arrivals now + offsets (s). */
	static FeedEntity trip(String route, String stop, long... offsets) {
		TripUpdate.Builder tu = TripUpdate.newBuilder().setTrip(TripDescriptor.newBuilder().setRouteId(route));
		for (long o : offsets) {
			tu.addStopTimeUpdate(TripUpdate.StopTimeUpdate.newBuilder().setStopId(stop)
					.setArrival(TripUpdate.StopTimeEvent.newBuilder().setTime(System.currentTimeMillis() / 1000 + o)));
		}
		return FeedEntity.newBuilder().setId(route + stop).setTripUpdate(tu).build();
	}

	String feed(String name, FeedEntity... entities) throws IOException {
		FeedMessage.Builder m = FeedMessage.newBuilder().setHeader(FeedHeader.newBuilder().setGtfsRealtimeVersion("1.0"));
		m.addAllEntity(Arrays.asList(entities));
		File f = tmp.newFile(name);
		try (OutputStream o = new FileOutputStream(f)) {
			m.build().writeTo(o);
		}
		// The feed file's URI can be set straight into the URL fields that ConnectDatabase reads.
		return f.toURI().toString();
	}

	/** Trips of route at stop in 2 and 3 minutes: buses at any hour. */
	void scheduleSoon(String route, String headsign, String stop) {
		new CommentsDataSource(context).close();
		SQLiteDatabase db = new DataBaseHelper(context).getWritableDatabase();
		for (int in = 2; in <= 3; in++) {
			db.execSQL("insert into trips (trip_id, route_id, trip_headsign, service_id) values (?, ?, ?, 'WEEK')",
					new Object[] { "soon" + route + in, route, headsign });
			// arrival_time is built in SQL from local minutes since midnight plus in, then written
			// as HH:MM:00. At 14:58 with in = 3, m = 898 + 3 = 901, which gives "15:01:00".
			db.execSQL("insert into stopTimes (trip_id, arrival_time, stop_id) select ?, printf('%02d:%02d:00', m / 60, m % 60), ?"
					+ " from (select strftime('%H', 'now', 'localtime') * 60 + strftime('%M', 'now', 'localtime') + ? m)",
					new Object[] { "soon" + route + in, stop, in });
		}
		db.close();
	}

	/** Idles the main looper until shown holds, up to about 10 s. */
	public static void waitUntil(Callable<Boolean> shown) throws Exception {
		for (int i = 0; i < 500 && !shown.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// shown is checked once more after the loop, so a timeout fails with "not shown".
		assertTrue("not shown", shown.call());
	}

	static RouteListActivity3 open(Intent intent) {
		return Robolectric.buildActivity(RouteListActivity3.class, intent).setup().get();
	}

	Intent stop(String stop) {
		return new Intent(context, RouteListActivity3.class).putExtra("stop", stop);
	}

	static ListView list(Activity a) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.list_view_buslist);
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** Row i as shown: route|direction|bus1|bus2|colour of bus1|of bus2. */
	static String row(ListView list, int i) {
		// Adapter position 0 is not a route row, so row i is at i + 1. That is also why a stop
		// with two routes has a count of 3.
		View v = list.getAdapter().getView(i + 1, null, list);
		String s = "";
		for (int id : new int[] { R.id.routelabel1, R.id.routeDirection, R.id.routelabel2, R.id.routelabel3 }) {
			s += ((TextView) v.findViewById(id)).getText() + "|";
		}
		return s + colour(v, R.id.routelabel2) + "|" + colour(v, R.id.routelabel3);
	}

	static String colour(View v, int id) {
		int c = ((TextView) v.findViewById(id)).getCurrentTextColor();
		// A colour that is not named comes back as its decimal int, so a failed assertion shows
		// the actual value.
		return c == 0xff000000 ? "black" : c == 0xff009966 ? "green" : c == 0xffe71111 ? "red" : "" + c;
	}

	static void tapRow(ListView list, int i, int choice) {
		// This uses the same one-position offset as row(). The choice dialog is the latest
		// AlertDialog.
		list.performItemClick(null, i + 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stopListsItsRoutesLiveOnesFromTheFeedAndShowsTheLiveRoute() throws Exception {
		scheduleSoon("2", "Fairview", "1006");
		scheduleSoon("7", "Robie", "1006");
		// Route 7 gets live arrivals at stop 1006 in 12 and 25 minutes. Route 2's live trip is at
		// stop 1003, so route 2 at 1006 keeps its scheduled times.
		ConnectDatabase.TRIP_UPDATES_URL = feed("trips", trip("7", "1006", 12 * 60 + 55, 25 * 60 + 55), trip("2", "1003", 60));
		String vehicles = feed("vehicles", FeedEntity.newBuilder().setId("v").setVehicle(
				VehiclePosition.newBuilder().setTrip(TripDescriptor.newBuilder().setRouteId("7"))
						.setPosition(Position.newBuilder().setLatitude(44.6755f).setLongitude(-63.6012f))).build());
		// the vehicle feed answers after 1.5 s
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Binding loopback port 0 lets the system choose a free port, which is read back when the
		// URL is set below.
		slow.createContext("/", x -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			byte[] body = Files.readAllBytes(Paths.get(URI.create(vehicles)));
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		slow.start();
		ConnectDatabase.VEHICLE_POSITIONS_URL = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";

		RouteListActivity3 a = open(stop("1006"));
		ListView list = list(a);
		assertEquals("Bus Stop:1006", ((TextView) a.findViewById(R.id.routelist_header)).getText().toString());
		assertEquals(3, list.getAdapter().getCount());
		String time = "(\\d+ mins|\\d\\d:\\d\\d .+)";
		// Route 2 shows scheduled times in black, either "N mins" or a clock time. Route 7 shows
		// its live minutes in green.
		assertTrue(row(list, 0), row(list, 0).matches("2\\|Fairview\\|" + time + "\\|" + time + "\\|black\\|black"));
		assertEquals("7|Robie|12 mins|25 mins|green|green", row(list, 1));

		// Choice 0 shows the route's live vehicle. It needs the slow vehicle feed, so nothing has
		// started right after the tap.
		tapRow(list, 1, 0);
		assertNull("the tap waited for the feed", shadowOf(a).getNextStartedActivity());
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The server is stopped only once the intent exists, after its reply has been read.
		slow.stop(0);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(StopActivity.class.getName(), started.getComponent().getClassName());
		// The vehicle's float coordinates arrive as strings and are compared to within 1e-4.
		assertEquals(44.6755, Double.parseDouble(started.getStringExtra("latt")), 1e-4);
		assertEquals(-63.6012, Double.parseDouble(started.getStringExtra("log")), 1e-4);
	}

	@Test
	public void busesButtonWithoutSearchShowsEmptyTextAndStopWithoutDataTheNodataText() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.button_buses).performClick();
		// The Buses button opens the list with no stop, which shows EmptyList. The unknown stop
		// 9999 below shows Nodata only after its load ends, hence the wait.
		ListView list = (ListView) open(shadowOf(main).getNextStartedActivity()).findViewById(R.id.list_view_buslist);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RouteListActivity3.EmptyList, ((TextView) list.getEmptyView()).getText().toString());

		TextView empty = (TextView) ((ListView) open(stop("9999")).findViewById(R.id.list_view_buslist)).getEmptyView();
		waitUntil(() -> RouteListActivity3.Nodata.equals(empty.getText().toString()));
	}

	@Test
	public void refreshShowsAPassedLiveBusInRedAsTheLegendSays() throws Exception {
		ConnectDatabase.TRIP_UPDATES_URL = feed("before", trip("7", "1006", 5 * 60 + 55));
		RouteListActivity3 a = open(stop("1006").putExtra("bus", "7").putExtra("direction", "Robie"));
		ListView list = list(a);
		// With bus and direction given, one route row follows the non-route position 0, giving 2.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(row(list, 0), row(list, 0).startsWith("7|Robie|5 mins|"));

		// The new feed has one arrival 125 s ago and one in 7 min 55 s. -125 s shows as "-3 mins",
		// dropping part minutes toward the lower value as 775 s gives 12.
		ConnectDatabase.TRIP_UPDATES_URL = feed("after", trip("7", "1006", -125, 7 * 60 + 55));
		shadowOf(a).clickMenuItem(R.drawable.ic_menu_refresh);
		// Refresh reloads in the background, so the test waits until the old "5 mins" is gone.
		waitUntil(() -> !row(list, 0).contains("|5 mins|"));
		assertEquals("7|Robie|-3 mins|7 mins|red|green", row(list, 0));

		// The info item opens the legend dialog, whose message must be the string resource.
		shadowOf(a).clickMenuItem(android.R.drawable.ic_dialog_info);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.dialog_routelist_notice),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void rowChoicesWithoutLiveVehicleToastAndStoreFavouriteAndAlertThisBus() throws Exception {
		ListView list = list(open(stop("1006").putExtra("bus", "7").putExtra("direction", "Robie")));
		// The vehicle address answers nothing, so choice 0 ends in a toast instead of opening the
		// map.
		tapRow(list, 0, 0);
		waitUntil(() -> "No Live Vehicle in found".equals(ShadowToast.getTextOfLatestToast()));

		// Choice 1 stores a favourite. The favourites cursor has the bus in column 2, the stop in
		// column 3 and the direction in column 5.
		tapRow(list, 0, 1);
		CommentsDataSource cd = new CommentsDataSource(context);
		Cursor c = cd.getAllFavorite();
		assertEquals("7 1006 Robie", c.getString(2) + " " + c.getString(3) + " " + c.getString(5));
		cd.close();

		tapRow(list, 0, 2);
		// Choice 2 opens the alert dialog. Its spinner appears only after loading, so the test
		// waits for it.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.routedialogspinner1) != null);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("Bus Stop: 1006", ((TextView) alert.findViewById(R.id.routedialogbuslable)).getText().toString());
		assertEquals("7", ((Spinner) alert.findViewById(R.id.routedialogspinner1)).getSelectedItem());
	}

	@Test
	public void loaderCalledDirectlyGivesTheRouteWithLiveTimesOnlyForThatRouteAndStop() throws Exception {
		// loadInBackground is called on the test thread, with no loader manager. The direction
		// comes from the database, and with no live feed "live" is null.
		List<Map<String, String>> rows = new BusTimesLoader(context, "1001", "80", null).loadInBackground();
		assertEquals(1, rows.size());
		assertEquals("80 1001 Sackville null", rows.get(0).get("route") + " " + rows.get(0).get("stop") + " "
				+ rows.get(0).get("direction") + " " + rows.get(0).get("live"));

		// One live trip is for route 80 but at stop 1004, and one is for route 1 at stop 1001. Of
		// the three routes at 1001, only route 1's row is marked live.
		ConnectDatabase.TRIP_UPDATES_URL = feed("others", trip("80", "1004", 300), trip("1", "1001", 300));
		rows = new BusTimesLoader(context, "1001", null, null).loadInBackground();
		assertEquals(3, rows.size());
		for (Map<String, String> r : rows) {
			assertEquals(r.toString(), "1".equals(r.get("route")), "true".equals(r.get("live")));
		}
	}
}
