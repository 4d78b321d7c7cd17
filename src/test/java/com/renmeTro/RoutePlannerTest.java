/*
 * Tests the route planner against a local WebServices server built from the app's own stops and
 * each stop's routes. Geocoder calls go through ShadowGeocoder. search() fills in the planner
 * dialog and builds the RoutePlannerList its search starts. It then waits until rows are set or
 * the empty text changes. The tests cover a found route and the actions on its detail screen, the
 * error texts of failed searches, and the suggestions offered from recent searches and typed
 * places.
 */
package com.renmeTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.model.Stop;
import com.renmeTro.model.Trips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ShadowGeocoder;
import standin.WebServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoder.class)
public class RoutePlannerTest {
	/**
	 * Matches clock times such as "9:05am" or "12:40pm": one or two hour digits, two minute digits
	 * and a lowercase am or pm.
	 */
	private static final String TIME = "\\d{1,2}:\\d\\d[ap]m";
	private WebServices web;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		CommentsDataSource cd = new CommentsDataSource(app);
		cd.open();
		List<Stop> stops = cd.getAllStops();
		Map<String, List<Trips>> routes = new HashMap<String, List<Trips>>();
		// Routes are keyed by the stop id as a string, so the server is given the same stops and
		// routes the app holds.
		for (Stop s : stops) routes.put("" + s.getId(), cd.getRouteFromStop("" + s.getId()));
		cd.close();
		web = new WebServices(stops, routes, null);
		// start() returns the base address that pointAt uses. Directions, place autocomplete and
		// twitter4j requests go to this server, while the vehicle and trip feeds stay at the port
		// nothing answers.
		LocalAddresses.pointAt(web.start());
	}

	@After
	public void tearDown() {
		// Each test starts its own server in setUp, so each one is stopped here.
		web.stop();
	}

	private static RoutePlannerList openPlanner() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.button_route_planner).performClick();
		return Robolectric.buildActivity(RoutePlannerList.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Types from and to into host's planner dialog, flips them if asked, searches. */
	private static RoutePlannerList search(Activity host, String from, String to, boolean flip) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The planner dialog is taken to be the latest AlertDialog, either from the planner screen
		// or from a list's directions menu.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(R.id.route_search_View1)).setText(from);
		((TextView) d.findViewById(R.id.route_search_View2)).setText(to);
		// Flipping swaps the fields. Typing "Dalhousie Campus" then "My Location" and flipping
		// searches from My Location to Dalhousie Campus.
		if (flip) d.findViewById(R.id.route_search_btnFlip).performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RoutePlannerList list = Robolectric.buildActivity(RoutePlannerList.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		// The search is done once rows are set (a route found) or the empty text has moved off
		// EmptyList (an error shown).
		RouteListTest.waitUntil(() -> rows(list).getAdapter() != null || !RoutePlannerList.EmptyList.equals(shown(list)));
		return list;
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list_view_routeplannerlist);
	}

	private static String shown(Activity list) {
		return ((TextView) rows(list).getEmptyView()).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Cursor alerts() {
		CommentsDataSource cd = new CommentsDataSource(RuntimeEnvironment.getApplication());
		cd.open();
		// The cursor is returned open so the caller can read its rows.
		return cd.getAllAlerts();
	}

	/** The device's position becomes known: beside Mumford Terminal. */
	private void locate() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// This point lies about 40 m from the Mumford Terminal stop at 44.6763, -63.6083, where
		// the route's bus step begins.
		here.setLatitude(44.6760);
		here.setLongitude(-63.6085);
		// GPS is set as enabled and given this point as its last known location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void fromMyLocationToAPlaceListsARouteWhoseDetailShowsAndStoresSteps() throws Exception {
		locate();
		RoutePlannerList list = search(openPlanner(), "Dalhousie Campus", "My Location", true);
		ListView rows = rows(list);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertTrue(text(row, R.id.route_planner_departureTime).matches(TIME));
		assertTrue(text(row, R.id.route_planner_arrivalTime).matches(TIME));
		assertTrue(text(row, R.id.route_planner_duration).matches("\\d+ mins"));
		assertEquals("via Mumford Terminal", text(row, R.id.route_planner_busname));
		// The first bus label reads "1", the route later shown as "Bus 1" on the detail screen.
		assertEquals("1", text(row, R.id.route_planner_bustime0));

		rows.performItemClick(row, 0, 0);
		// sent is kept because its stopTime0 extra must match the time stored with the alert.
		Intent sent = shadowOf(list).getNextStartedActivity();
		RoutePlannerDetail detail = Robolectric.buildActivity(RoutePlannerDetail.class, sent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = detail.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		GoogleMap map = ((MapView) screen.findViewById(R.id.route_detail_map)).getMap();
		assertEquals(1, map.getPolylines().size());
		List<LatLng> line = map.getPolylines().get(0).getPoints();
		assertEquals(5, line.size()); // the bus step, Mumford Terminal to Joseph Howe Dr
		// The line starts at Mumford Terminal, and the only marker, "Bus 1", sits on that first
		// point.
		assertEquals(new LatLng(44.6763, -63.6083), line.get(0));
		assertEquals(new LatLng(44.6790, -63.6050), line.get(4));
		assertEquals(1, map.getMarkers().size());
		assertEquals("Bus 1", map.getMarkers().get(0).getTitle());
		assertEquals(line.get(0), map.getMarkers().get(0).getPosition());

		ListView steps = (ListView) screen.findViewById(R.id.route_detail_list);
		View step = steps.getAdapter().getView(0, null, steps);
		assertEquals("Bus 1", text(step, android.R.id.text1));
		assertEquals("Spring Garden", text(step, android.R.id.text2));
		steps.performItemClick(step, 0, 0);
		// Item 0 of a step's dialog is Call Transit, which starts an ACTION_CALL intent.
		assertEquals("Call Transit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_CALL, shadowOf(detail).getNextStartedActivity().getAction());
		for (int item = 1; item <= 2; item++) { // "Add To Favorite", then "Add Alert"
			steps.performItemClick(step, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Cursor fav = new CommentsDataSource(app).getAllFavorite();
		assertEquals(1, fav.getCount());
		// The stored favourite has route 1 in column 2, stop 1001 in column 3 and Spring Garden in
		// column 5.
		assertEquals("1|1001|Spring Garden", fav.getString(2) + "|" + fav.getString(3) + "|" + fav.getString(5));
		assertEquals("Adding Alert for bus:1", ShadowToast.getTextOfLatestToast());
		// The alert is stored in the background after the toast, so the test polls until one row
		// exists.
		RouteListTest.waitUntil(() -> alerts().getCount() == 1);
		Cursor alert = alerts();
		String finalTime = sent.getStringExtra("stopTime0");
		assertTrue(finalTime.matches(TIME));
		// The alert table puts the stop in column 2 and the route in column 3, the reverse of
		// favourites. Column 6 holds the final stop time sent to the detail screen.
		assertEquals("1001|1|Spring Garden|" + finalTime, alert.getString(2) + "|" + alert.getString(3)
				+ "|" + alert.getString(5) + "|" + alert.getString(6));
	}

	@Test
	public void searchesWithoutARouteShowTheirErrorText() throws Exception {
		RoutePlannerList list = search(openPlanner(), "", "", false);
		// Empty from and to fields give IncorrectAddress.
		assertEquals(RoutePlannerList.IncorrectAddress, shown(list));

		// no location known, then a place too far from every stop; the list's menu reopens the dialog
		shadowOf(list).clickMenuItem(R.drawable.ic_menu_directions);
		list = search(list, "My Location", "Dalhousie Campus", false);
		// My Location with no known position gives a text starting with NoLocation.
		assertTrue(shown(list).startsWith(RoutePlannerList.NoLocation));
		locate(); // then the list's refresh finds the route
		shadowOf(list).clickMenuItem(R.drawable.ic_menu_refresh);
		// The lambda needs an effectively final variable, and list is reassigned below.
		RoutePlannerList located = list;
		RouteListTest.waitUntil(() -> rows(located).getAdapter() != null);

		shadowOf(list).clickMenuItem(R.drawable.ic_menu_directions);
		list = search(list, "Point Pleasant Park", "Dalhousie Campus", false);
		assertEquals(RoutePlannerList.Nodata, shown(list));
		// A failed search leaves no adapter at all, not an empty one.
		assertEquals(null, rows(list).getAdapter());
	}

	@Test
	public void recentSearchesAndTypedPlacesAreSuggested() throws Exception {
		RoutePlannerList list = search(openPlanner(), "Quinpool Plaza", "Dalhousie Campus", false);
		shadowOf(list).clickMenuItem(R.drawable.ic_menu_directions);
		list = search(list, "Bayers Road Centre", "My Location", false);
		shadowOf(list).clickMenuItem(R.drawable.ic_menu_directions);
		shadowOf(Looper.getMainLooper()).idle();
		final AutoCompleteTextView from = (AutoCompleteTextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.route_search_View1);
		// Focus makes the field offer its suggestions before anything is typed.
		from.requestFocus();
		RouteListTest.waitUntil(() -> from.getAdapter().getCount() > 0);
		// The newest search comes first, and within each search the destination comes before the
		// origin. Search 2 gives My Location, Bayers Road Centre; search 1 gives Dalhousie Campus,
		// Quinpool Plaza.
		assertEquals("[My Location, Bayers Road Centre, Dalhousie Campus, Quinpool Plaza]",
				suggestions(from.getAdapter()).toString());

		from.setText("park");
		// Typing "park" adds place results after the four recent entries, so the test waits for
		// more than 4.
		RouteListTest.waitUntil(() -> from.getAdapter().getCount() > 4);
		assertEquals("[My Location, Bayers Road Centre, Dalhousie Campus, Quinpool Plaza,"
				+ " Dutch Village Park, Point Pleasant Park]", suggestions(from.getAdapter()).toString());
	}

	private static List<Object> suggestions(ListAdapter adapter) {
		List<Object> items = new ArrayList<Object>();
		// getItem is collected for each position so the list prints the entries the adapter holds.
		for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
		return items;
	}
}
