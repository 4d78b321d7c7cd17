/*
 * Shows public-transit route options between two places as a list. When the launching intent
 * carries both "from" and "to" extras, onCreate adds a retained list fragment; its loader geocodes
 * each end, or takes the current GPS fix when the text contains "My Location". The loader then
 * stores the search, requests routes and flattens each leg into a map of strings. Without both
 * extras, the RoutePlanner dialog opens instead. The fragment binds rows to the activity's static
 * listView through a SimpleAdapter, and a tap passes the row's numbered step entries to
 * RoutePlannerDetail. State is shared through static fields: listView, ErrorMsg, fromList/toList
 * and the loader's fromDirection/toDirection.
 */
package com.renmeTro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.database.ConnectDatabase;
import com.renmeTro.model.Stop;
import com.renmeTro.model.route.RouteLegs;
import com.renmeTro.model.route.RouteSteps;
import com.renmeTro.settings.MainSettings;
import com.renmeTro.util.SimpleResultLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RoutePlannerList extends SherlockFragmentActivity {

	/**
	 * Compared with contains, so any text that includes this phrase, not only an exact match,
	 * makes the loader use the GPS fix for that end.
	 */
	static final public String MY_LOCATION = "My Location";

	/**
	 * Last "from"/"to" extras read by onCreate; static, so they outlive a single activity
	 * instance.
	 */
	static String fromSearch = null;
	static String toSearch = null;
	/**
	 * Row-map keys that SimpleAdapter binds to the view ids in toList at the same index, for
	 * example "duration" to route_planner_duration. Both arrays must keep the same length and
	 * order; setUpFromNTo replaces both with longer copies.
	 */
	static String fromList[] = { "arrivalTime", "departureTime", "duration",
			"stopName0" };
	static int toList[] = { R.id.route_planner_arrivalTime,
			R.id.route_planner_departureTime, R.id.route_planner_duration,
			R.id.route_planner_busname };
	/**
	 * Static so the nested fragment can reach the activity's own list. It is set in onCreate and
	 * nulled in onDestroy, so the fragment may use it only between those calls.
	 */
	private static ListView listView;
	final static CharSequence[] items = { "Add To Favorite", "Add Alarm",
			"Close" };

	/**
	 * Written by the loader's loadInBackground and read in onLoadFinished; null means no error. It
	 * is reset before each load starts.
	 */
	static String ErrorMsg = null;
	static final String IncorrectAddress = "Error creating Route with adress. Please correct the address and try again";
	static final String NoLocation = "Location is currently unavailable please try later";
	static final String Nodata = "No Data available to show, Either bus data is not available or connection problem, Please check your connection and try again later";
	static final String EmptyList = "No Route avaliable, Please reconfirm your directions or try again ";
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_planner_list_layout);
		listView = (ListView) findViewById(R.id.list_view_routeplannerlist);

		FragmentManager fm = getSupportFragmentManager();
		Intent intent = getIntent();

		boolean hasFrom = intent.hasExtra("from");
		boolean hasTo = intent.hasExtra("to");

		if ((hasFrom) && (hasTo)) {
			// A restored state already holds the retained fragment, and the findFragmentById check
			// keeps a second copy from being added.
			if (savedInstanceState == null) {
				if (fm.findFragmentById(R.id.route_planner_list_layout1) == null) {
					RoutePlannerListFragment f;
					if ((intent.hasExtra("from")) && (intent.hasExtra("to"))) {
						Bundle bundle = intent.getExtras();
						fromSearch = bundle.get("from").toString();
						toSearch = bundle.get("to").toString();
						f = RoutePlannerListFragment.newInstance(fromSearch,
								toSearch);
					} else {
						f = new RoutePlannerListFragment();
					}
					// Retained so the fragment and its loader survive a configuration change
					// without running the route query again.
					f.setRetainInstance(true);
					fm.beginTransaction()
							.add(R.id.route_planner_list_layout1, f).commit();
				}
			}
		} else {
			RoutePlanner routeFragment = RoutePlanner.newInstance();
			routeFragment.show(getSupportFragmentManager(), "dialog");
		}

		setupAd();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	private void setupAd() {
		adView = (AdView) this.findViewById(R.id.ad_view_routeplannerlist);

		// The emulator and one device id are registered as test devices, so they receive test ads.
		AdRequest re = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("9CB27B592A833201AF190EAAE28EE4A9").build();
		adView.loadAd(re);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids reuse drawable resource ids, which both this activity's and the fragment's
		// onOptionsItemSelected switch on.
		menu.add(0, R.drawable.ic_menu_refresh, 0, "Refresh")
				.setIcon(R.drawable.ic_menu_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.drawable.ic_menu_directions, 1, "Route Planner")
				.setIcon(R.drawable.ic_menu_directions)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_WITH_TEXT
								| MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.drawable.ic_menu_settings_holo_light, 2,"Settings").setIcon(
				R.drawable.ic_menu_settings_holo_light).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns false for ids it does not handle, refresh included, so the framework goes on to
	 * offer refresh to the fragment's handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case R.drawable.ic_menu_directions:
			RoutePlanner routeFragment = RoutePlanner.newInstance();
			routeFragment.show(getSupportFragmentManager(), "dialog");
			break;
		case R.drawable.ic_menu_settings_holo_light:
			Intent i = new Intent(this, MainSettings.class);
			startActivity(i);
			break;
		case R.id.menuclose:
			finish();
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Loads routes through loader id 0 and fills the activity's listView rather than its own list.
	 * Its own empty view is reused as that list's empty view.
	 */
	public static class RoutePlannerListFragment extends SherlockListFragment
			implements
			LoaderManager.LoaderCallbacks<ArrayList<Map<String, String>>> {
		
		private Activity mContext;
		SimpleAdapter mAdapter;

		public static RoutePlannerListFragment newInstance() {
			return new RoutePlannerListFragment();
		}

		public static RoutePlannerListFragment newInstance(String from,
				String to) {

			RoutePlannerListFragment f = new RoutePlannerListFragment();

			Bundle args = new Bundle();
			// These keys are the ones the loader's two-argument constructor reads.
			args.putString("from", from);
			args.putString("to", to);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Bundle args = getArguments();
			ErrorMsg = null;

			mContext = getActivity();
			setRetainInstance(true);

			setEmptyText(EmptyList);
			setHasOptionsMenu(true);
			// Shows the progress indicator until onLoadFinished calls setListShown(true).
			setListShown(false);

			listView.setEmptyView(getListView().getEmptyView());

			// args become the loader's bundle through onCreateLoader.
			getLoaderManager().initLoader(0, args, this);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = true;
			switch (item.getItemId()) {
			case R.drawable.ic_menu_refresh:
				handled = reloadRoutes();
				break;
			}

			return handled;
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {

			// The cast holds because putData builds every row as a HashMap.
			HashMap<String, String> selectedItem = (HashMap<String, String>) l
					.getAdapter().getItem(position);

			Intent intent = new Intent(getActivity(), RoutePlannerDetail.class);

			// For count "2" this copies bus0, busName0, polyline0, stopName0, stopTime0 and the
			// same five keys for index 1.
			int count = Integer.parseInt(selectedItem.get("count"));
			for (int i = 0; i < count; i++) {

				intent.putExtra("bus" + i, selectedItem.get("bus" + i));
				intent.putExtra("busName" + i, selectedItem.get("busName" + i));
				intent.putExtra("polyline" + i, selectedItem.get("polyline" + i));
				intent.putExtra("stopName" + i, selectedItem.get("stopName" + i));
				intent.putExtra("stopTime" + i, selectedItem.get("stopTime" + i));

			}
			intent.putExtra("count", selectedItem.get("count"));

			startActivity(intent);

		}

		private boolean reloadRoutes() {
			Bundle args = getArguments();
			if (args != null) {
				// Clears any message left by an earlier load before the loader starts again.
				ErrorMsg = null;
				setListShown(false);
				// Null args make the loader constructor leave the static fromDirection/toDirection
				// unchanged, so the reload reuses the last pair. With no fragment arguments
				// nothing happens, but true is still returned.
				getLoaderManager().restartLoader(0, null, this);
			}

			return true;
		}

		@Override
		public Loader<ArrayList<Map<String, String>>> onCreateLoader(int arg0,
				Bundle arg1) {
			// arg1 is the fragment's arguments when it comes from initLoader, and null when it
			// comes from reloadRoutes.
			return new RoutePlannerCursorLoader(getActivity(), arg1);
		}

		@Override
		public void onLoadFinished(
				Loader<ArrayList<Map<String, String>>> loader,
				ArrayList<Map<String, String>> result) {

			// ErrorMsg is checked first, so a recorded error message is shown even when the result
			// holds rows.
			if (ErrorMsg != null) {
				setEmptyText(ErrorMsg);
				listView.setEmptyView(getListView().getEmptyView());
			} else if (result.isEmpty()) {
				setEmptyText(Nodata);
				listView.setEmptyView(getListView().getEmptyView());
			} else {
				// Runs before the adapter is built so the adapter sees the extended key and id
				// arrays.
				setUpFromNTo(result);
				mAdapter = new SimpleAdapter(mContext, result,
						R.layout.route_planner_list, fromList, toList);
				listView.setAdapter(mAdapter);
				// Routes taps on the activity's list to this fragment's listener, which ends in
				// onListItemClick.
				listView.setOnItemClickListener(getListView()
						.getOnItemClickListener());
			}

			setListShown(true);
		}

		// Adds bus and icon columns for each row to the adapter mapping.
		private void setUpFromNTo(ArrayList<Map<String, String>> result) {

			List<String> listFrom = new ArrayList<String>();
			// Copies into ArrayLists because both Arrays.asList and the asList view are fixed-size
			// and cannot take add.
			listFrom.addAll(Arrays.asList(RoutePlannerList.fromList));
			List<Integer> listTo = new ArrayList<Integer>();
			listTo.addAll(asList(RoutePlannerList.toList));

			// Adds one key pair and one view-id pair per transit step of the longest row. For two
			// steps it appends bus0, iconType0, bus1, iconType1 and the ids named
			// route_planner_bustime0, route_planner_image0, route_planner_bustime1,
			// route_planner_image1. getIdentifier returns 0 when no view has that name.
			int steps = 0;
			for (Map<String, String> row : result) {
				// Every row has "count" from putData. For rows with counts 1 and 3, steps becomes
				// 3.
				steps = Math.max(steps, Integer.parseInt(row.get("count")));
			}
			for (int i = 0; i < steps; i++) {

				listFrom.add("bus" + i);
				listFrom.add("iconType" + i);
				listTo.add(getResources().getIdentifier(
						"route_planner_bustime" + i, "id",
						getActivity().getPackageName()));
				listTo.add(getResources().getIdentifier(
						"route_planner_image" + i, "id",
						getActivity().getPackageName()));

			}

			// The static arrays are replaced, so later loads and later instances start from these
			// extended arrays.
			RoutePlannerList.fromList = listFrom.toArray(new String[listFrom
					.size()]);
			RoutePlannerList.toList = convertIntegers(listTo);
		}

		// Read-only list view over an int array.
		private List<Integer> asList(final int[] values) {
			// Arrays.asList would turn an int[] into a one-element List<int[]>, hence this boxing
			// view. It reads the array live, and add throws UnsupportedOperationException.
			return new AbstractList<Integer>() {

				@Override
				public Integer get(int i) {
					return values[i];
				}

				@Override
				public int size() {
					return values.length;
				}
			};
		}

		public static int[] convertIntegers(List<Integer> integers) {
			int[] ret = new int[integers.size()];
			Iterator<Integer> iterator = integers.iterator();
			for (int i = 0; i < ret.length; i++) {
				// Unboxes in iteration order; a null element would throw NullPointerException.
				ret[i] = iterator.next().intValue();
			}
			return ret;
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<Map<String, String>>> arg0) {
		}

	}

	/**
	 * Turns the from/to text into one row map per route leg. The from/to fields are static, so a
	 * constructor call with null args keeps the previous pair.
	 */
	public static class RoutePlannerCursorLoader extends
			SimpleResultLoader<ArrayList<Map<String, String>>> {

		private static String fromDirection = null;
		private static String toDirection = null;

		/**
		 * Created only by the two-argument constructor.
		 */
		private CommentsDataSource internalDB;
		private ConnectDatabase externalDB = new ConnectDatabase();
		private ArrayList<Map<String, String>> routePlanner = new ArrayList<Map<String, String>>();

		public RoutePlannerCursorLoader(Context context) {
			super(context);
		}

		public RoutePlannerCursorLoader(Context context, Bundle args) {
			super(context);

			internalDB = new CommentsDataSource(context);
			if (args != null) {
				fromDirection = args.getString("from");
				toDirection = args.getString("to");
			}
		}

		@Override
		public ArrayList<Map<String, String>> loadInBackground() {
			// The lookup proceeds unless both ends are null or both are empty.
			if (!(((fromDirection == null) && (toDirection == null))
					|| ((fromDirection.isEmpty()) && (toDirection.isEmpty())))) {

				Stop fromLatLng = new Stop();
				Stop toLatLng = new Stop();
				GPSTracker gpsTracker;
				Location mostRecentLocation;
				List<Address> fromGoogleLatLng = new ArrayList<Address>();
				List<Address> toGoogleLatLng = new ArrayList<Address>();
				// On the GPS path fromGoogleLatLng stays empty, so the geocoder block below is
				// skipped. With no fix, the Stop keeps its defaults and ErrorMsg records which end
				// failed.
				if (fromDirection.contains(MY_LOCATION)) {
					gpsTracker = new GPSTracker(getContext());
					mostRecentLocation = gpsTracker.getLocation();
					if (mostRecentLocation != null) {
						fromLatLng.setLongitude(mostRecentLocation.getLongitude());
						fromLatLng.setLatitude(mostRecentLocation.getLatitude());
						gpsTracker.stopUsingGPS();
					} else {
						ErrorMsg = NoLocation + "\nDetail:Error getting location from 'From My Location', Please turn the GPS or Network on  ";
					}

				} else {
					fromGoogleLatLng = externalDB.getLocationFromAddress(
							getContext(), fromDirection);
				}

				// Uses only the first of the geocoder's matches.
				if (!fromGoogleLatLng.isEmpty()) {
					fromLatLng.setLatitude(fromGoogleLatLng.get(0)
							.getLatitude());
					fromLatLng.setLongitude(fromGoogleLatLng.get(0)
							.getLongitude());
				}

				if (toDirection.contains(MY_LOCATION)) {
					gpsTracker = new GPSTracker(getContext());
					mostRecentLocation = gpsTracker.getLocation();
					if (mostRecentLocation != null) {
						toLatLng.setLongitude(mostRecentLocation.getLongitude());
						toLatLng.setLatitude(mostRecentLocation.getLatitude());
						gpsTracker.stopUsingGPS();
					} else {
						ErrorMsg = NoLocation + "\nDetail:Error getting location from 'To My Location', Please turn the GPS or Network on  ";
					}

				} else {
					toGoogleLatLng = externalDB.getLocationFromAddress(
							getContext(), toDirection);
				}

				if (!toGoogleLatLng.isEmpty()) {
					toLatLng.setLatitude(toGoogleLatLng.get(0).getLatitude());
					toLatLng.setLongitude(toGoogleLatLng.get(0).getLongitude());
				}

				if ((fromLatLng != null) && (toLatLng != null)) {

					// The search is stored before routes are requested, so it is saved even when
					// none come back.
					internalDB.storeRecentRouteSearch(fromDirection,
							toDirection);

					internalDB.close();

					List<RouteLegs> routeLegsList = externalDB
							.getRoutePlannerFromGoogle(fromLatLng, toLatLng);

					// A null list leaves routePlanner empty, which onLoadFinished shows as Nodata
					// unless ErrorMsg is set.
					if (routeLegsList != null) {
						for (RouteLegs rl : routeLegsList) {
							routePlanner.add(putData(rl.getArrival_time(),
									rl.getDeparture_time(), rl.getDuration(),
									rl.getStepsList()));
						}
					}
				} else if (ErrorMsg.isEmpty()) {
					ErrorMsg = IncorrectAddress;
				}
			} else {
				ErrorMsg = IncorrectAddress;
			}
			return routePlanner;
		}

		/**
		 * Only TRANSIT steps get numbered entries, so count is the number of transit steps. For
		 * walk, bus, walk, bus the row gets bus0 and bus1 and count "2".
		 */
		private HashMap<String, String> putData(String arrivalTime,
				String departureTime, String duration, List<RouteSteps> list) {

			HashMap<String, String> item = new HashMap<String, String>();
			item.put("arrivalTime", arrivalTime);
			item.put("departureTime", departureTime);
			item.put("duration", duration);

			int count = 0;
			Integer drawMode = R.drawable.route_planner_bus;
			Integer drawPedestrian = R.drawable.route_planner_pedestrian;

			for (RouteSteps rs : list) {

				if (rs.getMode().equals("TRANSIT")) {

					item.put("bus" + count, rs.getTransit_details_bus_short_name());
					item.put("busName" + count, rs.getTransit_details_bus_name());
					// Holds the drawable id as a decimal string; SimpleAdapter parses it and sets
					// it as the image resource of the ImageView it is bound to.
					item.put("iconType" + count, Integer.toString(drawMode));
					item.put("polyline" + count, rs.getPolyline());
					item.put("htmlInstructions" + count, rs.getHtml_instructions());
					// stopName0 is bound through fromList to route_planner_busname in each list
					// row.
					item.put("stopName" + count, "via " + rs.getDeparture_stop());
					item.put("stopTime" + count, rs.getDeparture_Stop_time());

					count++;

				}
			}
			// Kept as a string like every other value; setUpFromNTo and onListItemClick parse it
			// back.
			item.put("count", "" + count);
			return item;
		}

	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		} else {
			// Builds the ad when no AdView is held yet.
			setupAd();
		}
	}

	@Override
	public void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}
		finish();
		super.onDestroy();
		// Drops the static reference so the destroyed activity's list view is no longer held.
		listView = null;

	}

}
