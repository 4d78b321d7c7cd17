/*
 * Robolectric tests exercise the local transit database through CommentsDataSource and
 * DataBaseHelper: stop lookup and search, routes and next departures at a stop, saved alerts, and
 * upgrading an older database file. Most tests open a data source on the application context,
 * query it and close it. The upgrade test first writes a version-26 file by hand at the helper's
 * database path, then opens it twice through the data source. The departure test derives the
 * expected "N mins" text from the clock and the route's 20-minute timetable.
 */
package com.renmeTro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renmeTro.LocalAddresses;
import com.renmeTro.MainActivity;
import com.renmeTro.R;
import com.renmeTro.StopActivity;
import com.renmeTro.model.Trips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Context context;

	@Before
	public void setUp() {
		LocalAddresses.pointAtNothing();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstUseCopiesTheAssetAndStopSearchFindsAStop() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.button_stops).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		StopActivity stops = Robolectric.buildActivity(StopActivity.class, started).setup().get();

		// The Stops screen's search box, submitted with a stop id, moves the map to that stop.
		stops.onQueryTextSubmit("1003");
		LatLng target = ((SupportMapFragment) stops.getSupportFragmentManager()
				.findFragmentById(R.id.mapfragment1)).getMap().getCameraPosition().target;
		assertEquals(44.6812, target.latitude, 1e-9);
		assertEquals(-63.6010, target.longitude, 1e-9);
	}

	@Test
	public void stopsAreFoundByIdByLowerCasedNameAndBySearch() {
		CommentsDataSource cd = new CommentsDataSource(context);
		cd.open();
		assertEquals("Quinpool Rd", cd.getStop("1003").getName());
		assertNull(cd.getStop("9999"));
		// The lower-cased name "quinpool rd" still finds stop 1003.
		assertEquals(1003, cd.getStopByName("quinpool rd").getId());
		assertNull(cd.getStopByName("nowhere"));
		Cursor byName = cd.getStopSearchCursor("village");
		assertEquals(1, byName.getCount());
		// The cursor is read without moveToFirst, so it comes back positioned on its first row.
		assertEquals("Dutch Village Rd", byName.getString(1));
		// "100" is an id prefix shared by all six stops.
		Cursor byIdPrefix = cd.getStopSearchCursor("100");
		assertEquals(6, byIdPrefix.getCount());
		cd.close();
	}

	@Test
	public void routesAtAStopAndTheirNextTwoBusesOrNoService() {
		CommentsDataSource cd = new CommentsDataSource(context);
		cd.open();
		List<String> routes = new ArrayList<String>();
		for (Trips t : cd.getRouteFromStop("1001")) {
			routes.add(t.getRoute_id() + " " + t.getTrip_headsign());
		}
		assertEquals("[1 Spring Garden, 2 Fairview, 80 Sackville]", routes.toString());

		// Route 1 reaches stop 1001 at minute 8 + 20k of the day (00:08 to 23:48).
		Map<String, String> row;
		int now;
		// The minute is re-read until it has not changed across the query, so now is the same
		// minute the lookup used.
		do {
			now = minuteOfDay();
			row = cd.getBusTimeFromLocal("1001", "1", "given").get(0);
		} while (now != minuteOfDay());
		// Before 00:08 the next bus is at minute 8. Otherwise it is now + 20 - (now - 8) % 20: at
		// 10:15 (615), 615 + 20 - 7 = 628, which gives "13 mins". At exactly 628 the result is
		// 648, so a bus in the current minute is not counted.
		int next = now < 8 ? 8 : now + 20 - (now - 8) % 20;
		// 1428 is 23:48, the last departure. After it the text is "No Service" and the direction
		// falls back to the one given.
		assertEquals(next <= 1428 ? (next - now) + " mins" : "No Service", row.get("bus1"));
		assertEquals(next + 20 <= 1428 ? (next + 20 - now) + " mins" : "No Service", row.get("bus2"));
		assertEquals(next <= 1428 ? "Spring Garden" : "given", row.get("direction"));

		// Route 7 does not serve stop 1001, so both buses read "No Service" and the direction
		// given is returned.
		row = cd.getBusTimeFromLocal("1001", "7", "given").get(0);
		assertEquals("No Service", row.get("bus1"));
		assertEquals("No Service", row.get("bus2"));
		assertEquals("given", row.get("direction"));

		DataBaseHelper helper = new DataBaseHelper(context);
		Cursor count = helper.getReadableDatabase().rawQuery("select count(*) from stopTimes", null);
		count.moveToFirst();
		// The raw row count has to equal the size of the list, so getAllStopTimes returns every
		// row.
		assertEquals(count.getInt(0), cd.getAllStopTimes().size());
		helper.close();
		cd.close();
	}

	@Test
	public void aSavedAlertIsFoundByStopRouteAndDirection() {
		CommentsDataSource cd = new CommentsDataSource(context);
		cd.openWrite();
		cd.setAlerts("1002", "7", "Robie", 4, 10);
		Cursor status = cd.getAlertStatus("1002", "7", "Robie");
		assertEquals(1, status.getCount());
		// A new alert's status, column 1 of this cursor, reads 1.
		assertEquals(1, status.getInt(1));
		status.close();
		cd.close();
	}

	@Test
	public void upgradeFromVersion26KeepsFavouriteAndAlertBesideTheNewStops() {
		File file = context.getDatabasePath(DataBaseHelper.DB_NAME);
		// The databases directory may not exist yet before any helper has run.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE stops (_id INTEGER PRIMARY KEY, name TEXT, latt REAL, log REAL)");
		old.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, fieldname TEXT, value1 TEXT,"
				+ " value2 TEXT, value3 TEXT, checkInTime INTEGER, status INTEGER DEFAULT 1, value4 TEXT, value5 TEXT, value6 TEXT)");
		old.execSQL("INSERT INTO settings (_id, fieldname, value1, value2, value3, value4) VALUES"
				+ " (3, 'favorite', '1001', 'Mumford Terminal', 'Mumford Rd', 'Home')");
		old.execSQL("INSERT INTO settings (_id, fieldname, value1, value2, value3, value4, value5, status) VALUES"
				+ " (5, 'alert', '1002', '7', '4', 'Robie', '10', 0)");
		// Version 26 makes the helper run its upgrade on the next open.
		old.setVersion(26);
		old.close();

		// Read 0 is the first read after the upgrade, read 1 the one after a reopen.
		for (int read = 0; read < 2; read++) {
			CommentsDataSource cd = new CommentsDataSource(context);
			cd.open();
			// After the upgrade, stop 1001 is found, so the new stops sit beside the kept settings
			// rows.
			assertEquals("Mumford Terminal", cd.getStop("1001").getName());
			Cursor favorite = cd.getAllFavorite();
			assertEquals(1, favorite.getCount());
			// The favorite keeps id 3, and its status takes the column default of 1.
			assertEquals("3 favorite 1001 Mumford Terminal Mumford Rd Home 1", row(favorite));
			Cursor alert = cd.getAllAlerts();
			assertEquals(1, alert.getCount());
			// The alert keeps id 5 and its status 0.
			assertEquals("5 alert 1002 7 4 Robie 10 0", row(alert));
			cd.close();
		}
		SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(27, upgraded.getVersion());
		upgraded.close();
		// The file is replaced only once the open helper's handle is closed, so closing it fails nowhere.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("DataBaseHelper")) {
			// No ERROR entry may be logged under the DataBaseHelper tag, and the failure message
			// is that entry's text.
			assertNotEquals(log.msg, Log.ERROR, log.type);
		}
	}

	private static String row(Cursor c) {
		// Column 0 must not be null, because the StringBuilder(String) constructor throws on null.
		// Later null columns are appended as "null".
		StringBuilder s = new StringBuilder(c.getString(0));
		for (int i = 1; i < c.getColumnCount(); i++) {
			s.append(' ').append(c.getString(i));
		}
		return s.toString();
	}

	private static int minuteOfDay() {
		Calendar c = Calendar.getInstance();
		// Local time in minutes, from 0 to 1439.
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}
}
