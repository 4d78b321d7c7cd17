/*
 * Shows bus times for a stop or route named in the launching intent, in a list with a header row
 * and a banner ad. onCreate copies the intent's "stop", "bus" and "direction" extras into static
 * fields and adds the nested list fragment once. The fragment reads those statics to start loader
 * 0, and the loader's rows fill the activity's own ListView (also static) through a
 * BusTimesAdapter. Tapping a row opens a menu to show the live vehicle, save a favorite or add an
 * alert; each choice runs its database work on a short-lived thread pool. The activity handles the
 * home, legend and settings items, and the fragment handles refresh.
 */
package com.renmeTro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renmeTro.alert.AlertThread2;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.database.ConnectDatabase;
import com.renmeTro.dialog.MainDialogFragment;
import com.renmeTro.model.RealTimeVehiclePosition;
import com.renmeTro.model.Trips;
import com.renmeTro.settings.MainSettings;
import com.renmeTro.util.BusTimesLoader;
import com.renmeTro.util.GoogleAnalyticsApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Route List, list the routes based on the parameter passed in.
 */
public class RouteListActivity3 extends SherlockFragmentActivity {

	/**
	 * Static so the nested fragment can reach it; the fragment puts its header, adapter, empty
	 * view and click listener on this list, not on its own. Reassigned on each onCreate.
	 */
	private static ListView listView;
	/**
	 * The row menu's click index follows this order (0 live route, 1 favorite, 2 alert, 3 close),
	 * so reordering changes which action runs.
	 */
	static final CharSequence[] items = { "Show Live Route", "Add To Favorite",
			"Add Alert", "Close" };
	/**
	 * Only overwritten when the intent has extras; otherwise, being static, values from an earlier
	 * launch stay. The loader runs only if busStop or busRoute is non-null.
	 */
	static String busStop = null, busRoute = null, direction = null;
	static final String EmptyList = "No Bus List avaliable, there is no previous search history found. Please go to Stops or Favorite and select \"Show Buses\" from the option";
	static final String Nodata = "No Bus Data available to show, Either bus data is not available or connection problem, Please check your connection and try again later";
	/**
	 * Paired by position with to: "route" goes to routelabel1, "direction" to routeDirection,
	 * "bus1" to routelabel2 and "bus2" to routelabel3, so both arrays must keep the same length
	 * and order.
	 */
	static String[] from = { "route", "direction", "bus1", "bus2" };
	static final int[] to = { R.id.routelabel1, R.id.routeDirection, R.id.routelabel2, R.id.routelabel3 };
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme is in place before any view is created.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.buslist_layout);
		listView = (ListView) findViewById(R.id.list_view_buslist);
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			busStop = bundle.getString("stop");
			busRoute = bundle.getString("bus");
			direction = bundle.getString("direction");
		}

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the manager restores the existing fragment, so this check keeps a
		// second list fragment from being added.
		if (fm.findFragmentById(android.R.id.content) == null) {
			RouteCursorLoaderListFragment list = new RouteCursorLoaderListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
		setupAd();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}
	
	/**
	 * Also called from onResume when adView is still null; emulator requests are marked as test
	 * devices so they get test ads.
	 */
	private void setupAd() {
		adView = (AdView)this.findViewById(R.id.ad_view_buslist);
		AdRequest re = new AdRequest.Builder()
			    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			    .addTestDevice("9CB27B592A833201AF190EAAE28EE4A9")
			    .build();
		adView.loadAd(re);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are drawable resource ids, and both the activity's and the fragment's
		// onOptionsItemSelected switch on these same ids, so they must stay in step.
		menu.add(0, R.drawable.ic_menu_refresh, 0, "Refresh")
				.setIcon(R.drawable.ic_menu_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu
				.add(0, android.R.drawable.ic_dialog_info, 1, "Legend")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, R.drawable.ic_menu_settings_holo_light,
				2, "Settings")
				.setIcon(R.drawable.ic_menu_settings_holo_light)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true; only unmatched items, such as refresh, reach the default branch and return
		// false, which leaves them for the fragment's handler.
		boolean consumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case android.R.drawable.ic_dialog_info: {
			MainDialogFragment newFragment = MainDialogFragment.newInstance(
					"Legend", R.string.dialog_routelist_notice);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
			break;
		case R.drawable.ic_menu_settings_holo_light: {
			// open the settings screen
			Intent i = new Intent(this, MainSettings.class);
			this.startActivity(i);
		}
			break;
		case R.id.menuclose:
			finish();
		default:
			consumed = false;
			break;
		}
		return consumed;
	}


	@Override
	public void onPause(){
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if (adView != null) {
			adView.resume();
		}else{
			setupAd();
		}
	}
	
	@Override
	public void onDestroy(){
	    if (adView != null) {
	        adView.destroy();
	      }
	    finish();
	    super.onDestroy();
	}
	/**
	 * Retained list fragment that drives the loader and the row menu; all of its work lands on the
	 * activity's static listView.
	 */
	public static class RouteCursorLoaderListFragment extends
			SherlockListFragment implements
			LoaderManager.LoaderCallbacks<ArrayList<Map<String, String>>> {
		SimpleAdapter mAdapter;
		/**
		 * mContext is set in onActivityCreated and is later used from pool threads to post work
		 * back with runOnUiThread.
		 */
		ConnectDatabase cd = new ConnectDatabase();
		Activity mContext;
		TextView headerText;
		Tracker tracker;
		ViewGroup header;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			mContext = getActivity();
			setEmptyText(EmptyList);
			// Retained across configuration changes, so fields such as tracker and mAdapter
			// survive.
			setRetainInstance(true);
			setHasOptionsMenu(true);
			// Shows the progress state until onLoadFinished or the no-query branch below calls
			// setListShown(true).
			setListShown(false);
			LayoutInflater inflater = getLayoutInflater(savedInstanceState);
			// Inflated with listView as parent only for layout params (false = not attached), then
			// added as a header with no data that cannot be selected.
			header = (ViewGroup)inflater.inflate(R.layout.header,listView,false);
			listView.addHeaderView(header,null,false);
			headerText = (TextView)header.findViewById(R.id.routelist_header);
			// Copies the fragment's empty view and item click listener onto listView, so the empty
			// text shows and onListItemClick fires for taps on that list.
			listView.setEmptyView(getListView().getEmptyView());
			listView.setOnItemClickListener(getListView().getOnItemClickListener());

			if (busStop != null || busRoute != null) {
				// Initialize the loader
				getLoaderManager().initLoader(0, null, this);
			} else {
				setListShown(true);
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean consumed = true;
			switch (item.getItemId()) {
			// Refresh restarts the loader and so rebuilds the list from the current static stop,
			// route and direction.
			case R.drawable.ic_menu_refresh:
				consumed = reloadBusTimes();
				break;
			}
			return consumed;
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {

			// The header takes position 0; the ListView's wrapped adapter offsets for it, so
			// position maps to the right row. The cast needs the loader's rows to be HashMaps, and
			// each row must carry a "stop" key besides the shown ones.
			HashMap<String,String> selectedItem = (HashMap)l.getAdapter().getItem(position);
			
			final String bus = selectedItem.get("route");
			final String stop = selectedItem.get("stop");
			final String direction = selectedItem.get("direction");
			AlertDialog.Builder dialogAlert = new AlertDialog.Builder(
					getActivity());
			dialogAlert.setTitle("Bus: " + bus + "\nDirection: " + direction);
			dialogAlert.setItems(items,
					new DialogInterface.OnClickListener() {
						// Runs on the UI thread; item is the index into items. A new pool is made
						// per click and shut down after the switch.
						public void onClick(DialogInterface dialog, int item) {
							ExecutorService thread = Executors
									.newCachedThreadPool();
							switch (item) {
							case 0:
								// get() waits on the pool's thread, then the stop map or the toast
								// follows on the UI thread. A failed query and an empty result
								// (get(0) throws) both end in the toast.
								final Future<RealTimeVehiclePosition> futureVehiclePosition = thread
										.submit(new Callable<RealTimeVehiclePosition>() {
											public RealTimeVehiclePosition call()
													throws Exception {
												return ConnectDatabase
														.getInstance()
														.getRealTimeVehicle(
																stop,
																bus,
																mContext).get(0);
											}
										});
								// This task blocks on the first future; the cached pool gives it
								// its own thread, so the wait stays off the UI thread and cannot
								// starve the query.
								thread.submit(new Runnable() {
									public void run() {
										try {
											RealTimeVehiclePosition vehicle = futureVehiclePosition
													.get();
											final Intent intent1 = new Intent(mContext,
													StopActivity.class);
											// Coordinates go as strings under the keys "latt" and
											// "log", which StopActivity has to read by those
											// names.
											intent1.putExtra("latt", ""
													+ vehicle.getLatitude());
											intent1.putExtra("log", ""
													+ vehicle.getLongitude());
											mContext.runOnUiThread(new Runnable() {
												public void run() {
													mContext.startActivity(intent1);
												}
											});
										} catch (Exception e) {
											mContext.runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(mContext,
															"No Live Vehicle in found",
															Toast.LENGTH_SHORT).show();
												}
											});
											e.printStackTrace();
										}
									}
								});
								break;

							case 1:
								trackerBus("Show Buses", stop, bus);
								// The Handler is made on the UI thread, so the favorite write runs
								// there too, after this click returns, instead of on the pool.
								Handler hr = new Handler();

								hr.post(new Runnable() {
									public void run() {
										CommentsDataSource cd = new CommentsDataSource(
												mContext);
										cd.openWrite();
										cd.setFavorite(bus, stop, null,
												direction);
										cd.close();
									}
								});

								break;
							case 2:
								trackerBus("Show Buses", stop, bus);
								// Alert
								Future<List<Trips>> futureResultRoutes = thread
										.submit(new Callable<List<Trips>>() {
											@Override
											public List<Trips> call()
													throws Exception {
												CommentsDataSource cd = new CommentsDataSource(
														mContext);
												cd.open();
												List<Trips> routes = cd
														.getRouteFromStop(stop);
												cd.close();
												return routes;
											}
										});
								AlertThread2 at = new AlertThread2(
										getActivity().getSupportFragmentManager(),
										stop, item, futureResultRoutes, bus,
										direction);
								thread.submit(at);
								break;
							case 3:
								dialog.dismiss();
								break;
							}
							// The pool's threads end once what was submitted above has run.
							thread.shutdown();

						}
					});

			AlertDialog alert = dialogAlert.create();
			alert.show();

		}

		@Override
		public Loader<ArrayList<Map<String, String>>> onCreateLoader(int arg0,
				Bundle arg1) {
			// Reads the static fields at creation time; restartLoader builds a new loader that
			// picks up their current values.
			return new BusTimesLoader(getActivity(), busStop, busRoute,
					direction);
		}

		@Override
		public void onLoadFinished(Loader<ArrayList<Map<String, String>>> arg0,
				ArrayList<Map<String, String>> result) {
			// A null and an empty result are treated alike: no rows, plus the no-data message.
			if (result == null || result.isEmpty()) {
				// Bus times of an earlier load must not stay in view.
				listView.setAdapter(null);
				setEmptyText(Nodata);
				// Reattached after the adapter is cleared so listView shows the fragment's updated
				// empty text.
				listView.setEmptyView(getListView().getEmptyView());
			} else {
				headerText.setText("Bus Stop:" + busStop);
				mAdapter = new BusTimesAdapter(mContext, result,
						R.layout.buslist, from, to);
				listView.setAdapter(mAdapter);
			}
			// Reached on both branches, ending the progress state started in onActivityCreated or
			// reloadBusTimes.
			setListShown(true);
		}

		/**
		 * Nothing needs releasing here: the adapter keeps its own reference to the result list.
		 */
		@Override
		public void onLoaderReset(Loader<ArrayList<Map<String, String>>> arg0) {

		}

		/**
		 * Reloads the bus times for the current stop or route.
		 * 
		 * @return always true
		 */

		private boolean reloadBusTimes() {
			// Returns true even when there is no stop or route and nothing reloads.
			// Reloads the list if bus stop is not null
			if (busStop != null || busRoute != null) {
				setListShown(false);
				getLoaderManager().restartLoader(0, null, this);
			}
			return true;
		}

		/**
		 * Record Google Analytic
		 * 
		 * @param stop
		 */
		final void trackerBus(String action, String stop, String route) {
			// The label joins stop, route and the current time with commas; with stop "S1" and
			// route "R2" it starts "S1,R2," followed by Date.toString().
			getHomeTracker().send(
					new HitBuilders.EventBuilder()
							.setCategory("BusAnalysis")
							.setAction(action)
							.setLabel(
									stop + "," + route + ","
											+ new Date().toString()).build());
		}

		/**
		 * Fetched lazily once and cached; the cast needs the application class to be
		 * GoogleAnalyticsApp.
		 */
		Tracker getHomeTracker() {
			if (tracker == null) {
				GoogleAnalyticsApp application = (GoogleAnalyticsApp) getActivity()
						.getApplication();
				tracker = application
						.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
			}
			return tracker;
		}
	}

}
