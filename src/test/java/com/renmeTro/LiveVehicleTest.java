/*
 * Tests the live vehicle markers on StopActivity. The feed is a GTFS-realtime FeedMessage written
 * to a temporary file, and VEHICLE_POSITIONS_URL points at that file's URI. writeFeed overwrites
 * the same file, so the next poll reads the new vehicles without changing the address. The tests
 * check that markers appear, move and are hidden or shown again, and that the interval chosen in
 * settings sets the poll period. They also check which feed entries
 * ConnectDatabase.getRealTimeVehicle keeps, and what it returns for unreadable or missing feeds.
 */
package com.renmeTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.google.transit.realtime.GtfsRealtime.FeedEntity;
import com.google.transit.realtime.GtfsRealtime.FeedHeader;
import com.google.transit.realtime.GtfsRealtime.FeedMessage;
import com.google.transit.realtime.GtfsRealtime.Position;
import com.google.transit.realtime.GtfsRealtime.TripDescriptor;
import com.google.transit.realtime.GtfsRealtime.VehicleDescriptor;
import com.google.transit.realtime.GtfsRealtime.VehiclePosition;
import com.renmeTro.database.ConnectDatabase;
import com.renmeTro.model.RealTimeVehiclePosition;
import com.renmeTro.settings.MainSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveVehicleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File feed;

	@Before
	public void setUp() throws Exception {
		LocalAddresses.pointAtNothing();
		// The live-vehicle switch is a static flag, so it is set before every test rather than
		// left as an earlier test ended it.
		StopActivity.toggleLiveVehcile = true;
		feed = tmp.newFile("vehicles.pb");
		// This runs after pointAtNothing, which had aimed this URL at a port nothing answers. A
		// file URI lets the app read the feed without any server.
		ConnectDatabase.VEHICLE_POSITIONS_URL = feed.toURI().toString();
	}

	/** Each vehicle: {id, route, lat, lng}; an id of "" leaves out the vehicle descriptor. */
	private void writeFeed(Object[]... vehicles) throws Exception {
		FeedMessage.Builder m = FeedMessage.newBuilder().setHeader(FeedHeader.newBuilder().setGtfsRealtimeVersion("1.0"));
		for (Object[] v : vehicles) {
			VehiclePosition.Builder vp = VehiclePosition.newBuilder()
					.setTrip(TripDescriptor.newBuilder().setRouteId((String) v[1]));
			// An empty id leaves out the VehicleDescriptor. The entity id is still "e" + id +
			// route, so bus("", "7", ...) gets the id "e7", which feedRulesAndUnreadableFeeds
			// expects back as the vehicle id.
			if (!"".equals(v[0])) vp.setVehicle(VehicleDescriptor.newBuilder().setId((String) v[0]));
			// A two-element entry such as {"v3", "7"} gets no Position. The feed test expects such
			// a vehicle to be dropped.
			if (v.length > 2) vp.setPosition(Position.newBuilder().setLatitude((Float) v[2]).setLongitude((Float) v[3]));
			m.addEntity(FeedEntity.newBuilder().setId("e" + v[0] + v[1]).setVehicle(vp));
		}
		// The same file is rewritten, so the URL stays fixed and the next read sees only the new
		// contents.
		FileOutputStream out = new FileOutputStream(feed);
		m.build().writeTo(out);
		out.close();
	}

	private static Object[] bus(String id, String route, float lat, float lng) {
		return new Object[] { id, route, lat, lng };
	}

	private static Intent press(int button) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(button).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static List<Marker> vehicles(StopActivity a) {
		List<Marker> found = new ArrayList<Marker>();
		// Only markers whose title starts with "Vehicle:" are kept, in the map's marker order; any
		// other markers are left out.
		for (Marker m : a.mapFragment.getMap().getMarkers())
			if (m.getTitle().startsWith("Vehicle:")) found.add(m);
		return found;
	}

	/** Idles the main looper, without moving the clock, until marker v of a is at lat/lng (up to 10 s). */
	private static boolean waitAt(StopActivity a, int count, int v, float lat, float lng) throws Exception {
		// The feed is read off the main thread, so this tries 500 times with 20 ms sleeps, about
		// 10 s. idle() runs posted work without moving the clock, so no timed poll fires here.
		// Positions are compared to within 1e-5 degrees because the feed holds floats and the
		// markers hold doubles.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Marker> ms = vehicles(a);
			if (ms.size() == count && Math.abs(ms.get(v).getPosition().latitude - lat) < 1e-5
					&& Math.abs(ms.get(v).getPosition().longitude - lng) < 1e-5) return true;
			Thread.sleep(20);
		}
		return false;
	}

	private static void idleFor(long ms) throws Exception {
		// Moving the clock by ms lets timed polls fire. The 300 ms sleep gives the background read
		// time to finish, and the last idle delivers its result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void vehiclesAppearMoveAndSwitchOffAndOn() throws Exception {
		writeFeed(bus("v1", "1", 44.65f, -63.58f), bus("v2", "7", 44.66f, -63.59f));
		StopActivity a = Robolectric.buildActivity(StopActivity.class, press(R.id.button_stops)).setup().get();
		// Waiting for the last marker at its position shows that both vehicles have been read.
		assertTrue(waitAt(a, 2, 1, 44.66f, -63.59f));
		List<Marker> ms = vehicles(a);
		assertEquals("Vehicle:v1 1", ms.get(0).getTitle() + " " + ms.get(0).getSnippet());
		assertEquals("Vehicle:v2 7", ms.get(1).getTitle() + " " + ms.get(1).getSnippet());
		assertEquals(44.65, ms.get(0).getPosition().latitude, 1e-5);

		// the default interval, 10 s, brings the second feed (a new bus shows it is read); v1 glides there in 3 s
		writeFeed(bus("v1", "1", 44.67f, -63.57f), bus("v2", "7", 44.66f, -63.59f), bus("v3", "2", 44.64f, -63.6f));
		idleFor(10000);
		assertTrue(waitAt(a, 3, 2, 44.64f, -63.6f));
		// 3100 ms is just past the 3 s glide. ms is still the list taken before the second feed,
		// so its first marker is the same object, now moved to v1's new position.
		idleFor(3100);
		assertEquals(44.67, ms.get(0).getPosition().latitude, 1e-5);
		assertEquals(-63.57, ms.get(0).getPosition().longitude, 1e-5);

		// The refresh item toggles the feed off: markers are hidden, and after 30 s the v4 just
		// written has still not appeared, so there are 3 markers.
		shadowOf(a).clickMenuItem(R.drawable.ic_menu_refresh);
		assertEquals("Live Vehcile Feed turned:Off", ShadowToast.getTextOfLatestToast());
		for (Marker m : vehicles(a)) assertTrue(!m.isVisible());
		writeFeed(bus("v1", "1", 44.67f, -63.57f), bus("v4", "80", 44.63f, -63.61f));
		idleFor(30000);
		assertEquals(3, vehicles(a).size());

		// Switching back on reads the feed without moving the clock. v4 becomes a fourth marker,
		// while v2 and v3, which the new feed lacks, stay on the map, giving 4.
		shadowOf(a).clickMenuItem(R.drawable.ic_menu_refresh);
		assertEquals("Live Vehcile Feed turned:On", ShadowToast.getTextOfLatestToast());
		assertTrue(waitAt(a, 4, 3, 44.63f, -63.61f));
		for (Marker m : vehicles(a)) assertTrue(m.isVisible());
	}

	@Test
	public void intervalChosenInSettingsIsThePollingInterval() throws Exception {
		// The preference is reached through the home screen's Settings button and starts at "10".
		PreferenceActivity settings = Robolectric.buildActivity(MainSettings.class, press(R.id.button_settings)).setup().get();
		ListPreference pref = (ListPreference) settings.findPreference("vehicle_prefrence");
		assertEquals("10", pref.getValue());
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		// The vehicle preference is the first entry of the settings list. Item 3 of its dialog
		// stores "30".
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30", pref.getValue());

		writeFeed(bus("v1", "1", 44.65f, -63.58f));
		StopActivity a = Robolectric.buildActivity(StopActivity.class, press(R.id.button_stops)).setup().get();
		assertTrue(waitAt(a, 1, 0, 44.65f, -63.58f));
		writeFeed(bus("v1", "1", 44.65f, -63.58f), bus("v2", "7", 44.66f, -63.59f));
		// After 29 s with the 30 s interval no poll has run, so v2 is absent. One more second
		// reaches 30 s and the poll adds it.
		idleFor(29000);
		assertEquals(1, vehicles(a).size());
		idleFor(1000);
		assertTrue(waitAt(a, 2, 1, 44.66f, -63.59f));
	}

	@Test
	public void feedRulesAndUnreadableFeeds() throws Exception {
		writeFeed(bus("v1", "1", 44.65f, -63.58f), bus("v2", "7", 44.66f, -63.59f), new Object[] { "v3", "7" },
				bus("", "7", 44.7f, -63.5f));
		ConnectDatabase db = ConnectDatabase.getInstance();
		// Each call reads the feed again. With null arguments nothing is filtered, and of the four
		// entities v3 has no position and is dropped, leaving 3. Passing "7" as the second
		// argument keeps route 7 only: v2 and the entity without a descriptor.
		List<RealTimeVehiclePosition> all = db.getRealTimeVehicle(null, null, null);
		assertEquals(3, all.size());
		List<RealTimeVehiclePosition> seven = db.getRealTimeVehicle(null, "7", null);
		assertEquals(2, seven.size());
		assertEquals("v2 7 44.66 -63.59", seven.get(0).getVehicleId() + " " + seven.get(0).getRouteLabel() + " "
				+ (float) seven.get(0).getLatLng().latitude + " " + (float) seven.get(0).getLatLng().longitude);
		assertEquals("e7", seven.get(1).getVehicleId());

		FileOutputStream out = new FileOutputStream(feed);
		out.write("not a feed".getBytes());
		out.close();
		// Bytes that are not a feed, and then a file that does not exist, each give an empty list
		// rather than an exception.
		assertEquals(0, db.getRealTimeVehicle(null, null, null).size());
		ConnectDatabase.VEHICLE_POSITIONS_URL = new File(tmp.getRoot(), "missing.pb").toURI().toString();
		assertEquals(0, db.getRealTimeVehicle(null, null, null).size());
	}
}
