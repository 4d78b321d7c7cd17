/*
 * Robolectric tests drive the Stops map screen from the main screen and check which stop markers
 * appear, what the marker menu does, how the search box suggests and locates stops, and where the
 * camera opens. Each test starts from a MainActivity built in setUp. The helpers open StopActivity
 * from an intent, fetch its GoogleMap, and poll the main looper until the map's markers match an
 * expected string. Markers are compared as a sorted set of "snippet title" labels, so the order in
 * which the screen adds them does not matter.
 */
package com.renmeTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renmeTro.util.GoogleAnalyticsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StopActivityTest {
	/**
	 * A new main screen for each test; clicking its buttons records an intent that
	 * getNextStartedActivity returns, and the tests replay that intent into the target activity.
	 */
	MainActivity main;

	@Before
	public void setUp() {
		LocalAddresses.pointAtNothing();
		main = Robolectric.setupActivity(MainActivity.class);
	}

	ActivityController<StopActivity> open(Intent intent) {
		// setup() takes the activity through create, start and resume, so the map fragment exists
		// before map() looks it up.
		return Robolectric.buildActivity(StopActivity.class, intent).setup();
	}

	static GoogleMap map(StopActivity a) {
		return ((StopMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapfragment1)).getMap();
	}

	/** Idles the main looper until the map shows exactly these stop markers ("id name"), up to 10 s. */
	static void awaitMarkers(GoogleMap map, String expected) throws InterruptedException {
		String shown = null;
		// The loop ends as soon as the label string equals expected; otherwise the assertEquals
		// below reports the last set seen.
		for (int i = 0; i < 500 && !expected.equals(shown); i++) {
			// Idling runs the tasks posted to the main thread, and the sleep gives time to work
			// that posts to the looper later.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			// A TreeSet sorts and de-duplicates the labels, so its toString prints "[a, b, ...]"
			// in alphabetical order, the same form as ALL.
			Set<String> s = new TreeSet<String>();
			for (Marker m : map.getMarkers()) s.add(m.getSnippet() + " " + m.getTitle());
			shown = s.toString();
		}
		assertEquals(expected, shown);
	}

	/**
	 * These are the six stops the map shows at its opening camera, sorted the way the TreeSet
	 * prints them.
	 */
	static final String ALL = "[1001 Mumford Terminal, 1002 Joseph Howe Dr, 1003 Quinpool Rd, 1004 Bayers Rd, "
			+ "1005 Dutch Village Rd, 1006 Chebucto Rd]";

	static Marker marker(GoogleMap map, String id) {
		// The snippet holds the stop id, as the "id name" labels show. The AssertionError makes a
		// missing marker fail the test instead of returning null.
		for (Marker m : map.getMarkers()) if (id.equals(m.getSnippet())) return m;
		throw new AssertionError("no marker " + id);
	}

	static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
		CameraPosition p = map.getCameraPosition();
		// The tolerance of 1e-9 and the zoom delta of 0 require the camera to land exactly on the
		// stop's coordinates and zoom, not just near them.
		assertEquals(lat, p.target.latitude, 1e-9);
		assertEquals(lng, p.target.longitude, 1e-9);
		assertEquals(zoom, p.zoom, 0);
	}

	@Test
	public void stopsMapShowsStopsAndAddToFavoriteListsTheStopInFavorites() throws Exception {
		main.findViewById(R.id.button_stops).performClick();
		// Replaying the Stops button's own intent also checks that the button starts StopActivity.
		StopActivity a = open(shadowOf(main).getNextStartedActivity()).get();
		GoogleMap map = map(a);
		awaitMarkers(map, ALL);

		map.clickMarker(marker(map, "1001"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bus Stop - 1001\nMumford Terminal", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(1); // Add To Favorite
		// Lets the favorite save finish before the favorites screen queries it.
		shadowOf(Looper.getMainLooper()).idle();

		main.findViewById(R.id.button_favorites).performClick();
		FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.list_view_favorite);
		// Polls for up to 500 rounds of idle and 20 ms until the favorites adapter has a row.
		for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("1001", ((TextView) row.findViewById(R.id.favoritelable1)).getText().toString());
		assertEquals("Mumford Terminal", ((TextView) row.findViewById(R.id.favorite_direction)).getText().toString());

		// The same marker opens the menu again; item 0 starts RouteListActivity3 and passes the
		// stop id as the "stop" extra.
		map.clickMarker(marker(map, "1001"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Show All Buses
		Intent buses = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteListActivity3.class.getName(), buses.getComponent().getClassName());
		assertEquals("1001", buses.getStringExtra("stop"));
		// The first hit the app tracker records must carry the action "Show Buses".
		assertEquals("Show Buses", ((GoogleAnalyticsApp) a.getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER).getHits().get(0).get("action"));
	}

	@Test
	public void stopMarkersFollowTheCameraFromZoom14Only() throws Exception {
		GoogleMap map = map(open(new Intent(main, StopActivity.class)).get());
		awaitMarkers(map, ALL);
		// At zoom 13 on the opening centre the map empties, so markers load only from zoom 14 up.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.6763, -63.6083), 13));
		awaitMarkers(map, "[]");
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.6812, -63.6010), 18));
		awaitMarkers(map, "[1003 Quinpool Rd]");
		// At the same zoom 18, moving the camera replaces 1003 with 1005, so the markers follow
		// the visible area.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.6700, -63.6040), 18));
		awaitMarkers(map, "[1005 Dutch Village Rd]");
	}

	@Test
	public void searchSuggestsStopsAndMovesTheMapToTheChosenOrSubmittedStop() throws Exception {
		StopActivity a = open(new Intent(main, StopActivity.class)).get();
		GoogleMap map = map(a);
		// "rD" matches names case-insensitively and anywhere in the name: "Mumford" contains "rd",
		// but "Joseph Howe Dr" does not, which leaves five stops.
		a.mSearchView.setQuery("rD", false);
		CursorAdapter suggestions = a.mSearchView.getSuggestionsAdapter();
		Set<String> rows = new TreeSet<String>();
		for (int i = 0; i < suggestions.getCount(); i++) {
			android.view.View row = suggestions.getView(i, null, null);
			rows.add(((TextView) row.findViewById(R.id.stopsearch1)).getText() + " "
					+ ((TextView) row.findViewById(R.id.stopsearch2)).getText());
		}
		assertEquals("[1001 Mumford Terminal, 1003 Quinpool Rd, 1004 Bayers Rd, 1005 Dutch Village Rd, 1006 Chebucto Rd]",
				rows.toString());
		// The first cursor is kept so the test can check that it is closed once the suggestions
		// are replaced.
		Cursor shown = suggestions.getCursor();
		// "100" is a prefix of every stop id, so all six stops are suggested.
		a.mSearchView.setQuery("100", false);
		assertEquals(6, a.mSearchView.getSuggestionsAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("replaced suggestions stay open", shown.isClosed());
		// A query with no matches leaves the adapter on the previous six rows.
		a.mSearchView.setQuery("zzz", false); // no match keeps the last suggestions
		assertEquals(6, a.mSearchView.getSuggestionsAdapter().getCount());

		a.mSearchView.setQuery("Chebucto", false);
		AutoCompleteTextView box = (AutoCompleteTextView) a.mSearchView
				.findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
		// Choosing suggestion 0 puts the stop id, not the name, into the query and centres the map
		// on that stop at zoom 18.
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("1006", a.mSearchView.getQuery().toString());
		assertCamera(map, 44.6745, -63.6005, 18);

		// Submitting (true) an id moves the camera to the stop, and the markers then shrink to
		// just that stop.
		a.mSearchView.setQuery("1002", true);
		assertCamera(map, 44.6790, -63.6050, 18);
		awaitMarkers(map, "[1002 Joseph Howe Dr]");

		// An unknown id shows a toast and leaves the camera where the previous search put it.
		a.mSearchView.setQuery("9999", true);
		assertEquals("Bus Stop can not be found", ShadowToast.getTextOfLatestToast());
		assertCamera(map, 44.6790, -63.6050, 18);
	}

	@Test
	public void mapReopensWhereItWasLeftUnlessAStopIsGiven() throws Exception {
		ActivityController<StopActivity> first = open(new Intent(main, StopActivity.class));
		// A first open with no saved position starts at this centre, at zoom 14.
		assertCamera(map(first.get()), 44.6763, -63.6083, 14);
		map(first.get()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.6812, -63.6010), 16));
		awaitMarkers(map(first.get()), "[1002 Joseph Howe Dr, 1003 Quinpool Rd]");
		// Ending the activity's lifecycle is what lets it keep the camera for the next open.
		first.pause().stop().destroy();

		GoogleMap again = map(open(new Intent(main, StopActivity.class)).get());
		assertCamera(again, 44.6812, -63.6010, 16);
		awaitMarkers(again, "[1002 Joseph Howe Dr, 1003 Quinpool Rd]");

		// The coordinates are passed as strings under "latt" and "log". They take precedence over
		// the saved camera and open at zoom 18.
		Intent showInMap = new Intent(main, StopActivity.class).putExtra("latt", "44.67").putExtra("log", "-63.604");
		assertCamera(map(open(showInMap).get()), 44.67, -63.604, 18);
	}
}
