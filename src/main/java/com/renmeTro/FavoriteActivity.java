/*
 * Shows the user's saved favorites (stops and bus lines) in a list under an ad banner, and opens a
 * per-row action dialog. The activity inflates a layout containing a list view, keeps it in a
 * static field, and adds a list fragment. The fragment loads every favorite from
 * CommentsDataSource through a cursor loader, restarts that loader on each resume, and binds the
 * rows into that static list view. A tap or long press reads cursor columns 2–4 and opens the stop
 * dialog or the bus dialog. Each choice starts another activity, logs an analytics event, hands a
 * background route lookup to AlertThread2, or deletes the row and re-queries.
 */
package com.renmeTro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renmeTro.alert.AlertThread2;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.model.Trips;
import com.renmeTro.settings.MainSettings;
import com.renmeTro.util.GoogleAnalyticsApp;
import com.renmeTro.util.SimpleCursorLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FavoriteActivity extends SherlockFragmentActivity {

	/**
	 * Labels for the stop dialog; the listener in openDialogStop switches on their positions 0–4,
	 * so reordering or adding labels means changing that switch as well.
	 */
	static final CharSequence[] itemsStop = new CharSequence[] {
			"Show In Map", "Show All Buses", "Add Alert", "Delete Me", "Close" };

	/**
	 * Labels for the bus dialog, matched by position 0–3 in the switch inside openDialogBus.
	 */
	static final CharSequence[] itemsBus = new CharSequence[] {
		"Show Bus Timing","Add Alert", "Delete Me", "Close" };

	/**
	 * Passed to setEmptyText, so it appears through the empty view when the loader returns no
	 * rows.
	 */
	static final CharSequence EmptyList = "No Favorites avialable. Please add favorite bus and stop from Stops";

	/**
	 * Static so the nested static fragment can reach the list view inflated by the activity; it is
	 * assigned in onCreate before the fragment's onActivityCreated uses it, and cleared in
	 * onDestroy.
	 */
	private static ListView listView;
	// AdMob
	private AdView adView;

	static final String NEXUS_TEST_DEVICE = "CE2FA635C42D7766CE9DA1E3B5907515";

	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView so the inflated
		// views pick it up.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_layout);
		listView = (ListView) findViewById(R.id.list_view_favorite);
		FragmentManager fm = getSupportFragmentManager();

		// Create the list fragment and add it as our sole content.
		if (fm.findFragmentById(android.R.id.content) == null) {
			// Adding only when no fragment sits in android.R.id.content keeps a recreated
			// activity, e.g. after rotation, from stacking a second list fragment over the one the
			// fragment manager restored.
			FavoriteCursorLoaderListFragment list = new FavoriteCursorLoaderListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
		setupAd();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setDisplayShowTitleEnabled(true);

	}

	private void setupAd() {
		// Looks up the banner in the layout and loads a request that marks the emulator and one
		// more device as test devices.
		adView = (AdView) this.findViewById(R.id.ad_view_favorite);
		AdRequest re = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("9CB27B592A833201AF190EAAE28EE4A9").build();
		adView.loadAd(re);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The icon resource IDs double as item IDs, which is what onOptionsItemSelected matches
		// on; Stops always shows on the action bar, Settings goes to the overflow.
		menu.add(0, android.R.drawable.ic_menu_mapmode, 0,
				"Stops")
				.setIcon(android.R.drawable.ic_menu_mapmode)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, R.drawable.ic_menu_settings_holo_light, 1, "Settings")
	    .setIcon(R.drawable.ic_menu_settings_holo_light)
	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every path returns true, so the item counts as handled even when no case matches;
		// opening Stops also finishes this screen so Back does not come back to it.
		switch (item.getItemId()) {
		case R.drawable.ic_menu_settings_holo_light:
			Intent i = new Intent(this, MainSettings.class);
			startActivity(i);
			break;
		case android.R.drawable.ic_menu_mapmode:
			startActivity(new Intent(this, StopActivity.class));
			finish();
			break;
		case android.R.id.home:
			finish();
			break;
		case R.id.menuclose:
			finish();
			break;
		}
		return true;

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
		// A null banner on resume triggers setupAd again, which looks the view up and loads a new
		// request.
		if (adView != null) {
			adView.resume();
		} else {
			setupAd();
		}
	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		finish();
		super.onDestroy();
		// Cleared after super.onDestroy so the static field no longer holds a view of the finished
		// activity.
		listView = null;
	}

	/**
	 * This is a list fragment that loads the favorites from the database
	 * through a cursor loader and shows them in the activity's list view.
	 */
	public static class FavoriteCursorLoaderListFragment extends
			SherlockListFragment implements
			LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
		// This is the Adapter being used to display the list's data.
		SimpleCursorAdapter mAdapter;
		/**
		 * mContext, mFragment and cdb are set in onActivityCreated; bus, stop, log and direction
		 * are overwritten on each row click and read later by the dialog listeners.
		 */
		Activity mContext;
		CommentsDataSource cdb;
		Cursor mCursor;
		FragmentManager mFragment;
		private Tracker tracker;
		String bus = null;
		String stop = null;
		String log = null;
		String direction = null;
		ExecutorService thread;

		// Dialog button listener that takes no action
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				default:
					return;
				}
			}
		};

		@SuppressWarnings({ "unchecked", "deprecation" })
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Give some text to display if there is no data. In a real
			// application this would come from a resource.
			mContext = getActivity();
			mFragment = getActivity()
					.getSupportFragmentManager();
			// The application context lets the shared data source outlive this fragment's
			// activity; it is opened and closed around each use and closed again in onPause.
			cdb = new CommentsDataSource(mContext.getApplicationContext());

		
			setEmptyText(FavoriteActivity.EmptyList);

			// We have a menu item to show in action bar.
			setHasOptionsMenu(true);
			// Start out with a progress indicator.
			setListShown(false);

			// Starts with no cursor; the loader supplies one in onLoadFinished. Columns value1,
			// value3 and value4 map in order to the three text views of R.layout.favorite.
			mAdapter = new SimpleCursorAdapter(mContext,
					R.layout.favorite, null, new String[] { "value1",
							"value3", "value4" }, new int[] {
							R.id.favoritelable1, R.id.favoritelable2,
							R.id.favorite_direction });
			
			mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

	 		       // Only the value3 column is handled here; returning false for the others lets
	 		       // the adapter set their text normally. A null value3 shows the column just
	 		       // before it (columnIndex - 1) with a prefix, e.g. value2 "Main St" gives "at
	 		       // Main St", while a non-null value3 clears the label. This relies on the query
	 		       // placing value2 directly before value3.
	 		       public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	 		            boolean retValue=false;
	 		            // Check if we are trying to bind the proper column
	 		            if(cursor.getColumnName(columnIndex).equals("value3")) {
	 		                String value3 = cursor.getString(columnIndex);
	 		                TextView label = (TextView) view;
	 		            
	 		              
	 		               if(value3==null){
	 		            	   String value2 = cursor.getString(columnIndex-1);
	 		            	   label.setText("at "+value2);
	 		            	   
	 		               }else{
	 		            	   label.setText(null);
	 		            	   
	 		               }
	 		               retValue=true;
	 		            }
	 		            return retValue;
	 		        }
	 		});
			
			// The fragment drives the activity's list view rather than its own, so the long-click
			// listener, adapter and empty view are attached to it, and the fragment list's click
			// listener is copied over so taps reach onListItemClick.
			listView.setOnItemLongClickListener(this);
			listView.setOnItemClickListener(getListView().getOnItemClickListener());
			listView.setAdapter(mAdapter);
			listView.setEmptyView(getListView().getEmptyView());

			// Prepare the loader. Either re-connect with an existing one,
			// or start a new one.
			getLoaderManager().initLoader(0, null, this);
			

		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			

		
			try{
				
			        // Columns are read by position, so they depend on the column order of
			        // getAllFavorite. Non-null bus, stop and log open the stop dialog; non-null
			        // bus and stop with a null log open the bus dialog; anything else opens
			        // nothing. Any exception is swallowed, leaving the tap without a dialog.
			        Cursor c=((SimpleCursorAdapter)l.getAdapter()).getCursor();                
			        c.moveToPosition(position);
			    
			    bus = c.getString(2);
				stop = c.getString(3);
				log = c.getString(4);
				if(bus!=null && stop!=null && log!=null){
					openDialogStop(l, v, position, id, c);
				}else if(bus!=null && stop!=null){
					openDialogBus(l, v, position, id, c);
				}
				
				
			}catch(Exception e){
				
			}

		}
			/**
			 * Routes a long press exactly like a tap, but only NullPointerException is caught;
			 * returning true consumes the long press.
			 */
			public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

			
			
			try {
				  Cursor c=((SimpleCursorAdapter)l.getAdapter()).getCursor();                
			        c.moveToPosition(position);            
				
				bus = c.getString(2);
				stop = c.getString(3);
			    log = c.getString(4);
			    if(bus!=null && stop!=null && log!=null){
					openDialogStop(l, v, position, id, c);
				}else if(bus!=null && stop!=null){
					openDialogBus(l, v, position, id, c);
				}
				

				
				
				
			} catch (NullPointerException e) {
			}

			return true;
		}

	

		/**
		 * Column 5 supplies the direction passed on to the route screen and the alert; the fields
		 * set here are read when the user picks an item.
		 */
		private void openDialogBus(AdapterView<?> l, View v, int position,
				final long id, Cursor c) {
			bus = c.getString(2);
			stop = c.getString(3);
			direction = c.getString(5);

			AlertDialog.Builder dialog;

			dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle("Favorite");

			dialog.setItems(itemsBus,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {

							switch (item) {
							case 0:
								trackerBus("Show Buses", stop, bus);
								// Opens the route list for this bus at this stop in the stored
								// direction.
								Intent intent = new Intent(mContext, RouteListActivity3.class);
								intent.putExtra("bus", bus);
								intent.putExtra("stop", stop);
								intent.putExtra("direction", direction);
								startActivity(intent);
								break;
							case 1:
								trackerBus("Show Buses", stop, bus);
								// A two-thread pool runs the route lookup and AlertThread2 side by
								// side; AlertThread2 receives the Future so it can obtain the
								// routes from it. shutdown lets both queued tasks finish and then
								// ends the threads.
								thread = Executors.newFixedThreadPool(2);
								// Load the routes in the background
								Future<List<Trips>> futureResultRoutes = thread
										.submit(new Callable<List<Trips>>() {
											@Override
											public List<Trips> call()
													throws Exception {
												// this is done on background
												// thread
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
										mFragment, stop, item,
										futureResultRoutes, bus,
										direction);
								thread.submit(at);
								thread.shutdown();
								break;
							case 2:
								// The delete runs later on the main thread's looper, after this
								// click returns; it removes the favorite by the list row id and
								// then reloads the list.
								new Handler().post(new Runnable() {
									public void run() {
										cdb.openWrite();
										cdb.deleteFromSettings(id);
										cdb.close();
										requery();
									}
								});
								break;
							case 3:
								dialog.dismiss();
								break;
							default:
								break;
							}

						}

					});

			AlertDialog alert = dialog.create();
			alert.show();

		}

		/**
		 * Same flow as openDialogBus, with column 4 read into log and a five-item menu.
		 */
		private void openDialogStop(AdapterView<?> l, View v, int position,
				final long id, Cursor c2) {

			bus = c2.getString(2);
			stop = c2.getString(3);
			log = c2.getString(4);

			AlertDialog.Builder dialog;
			dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle("Favorite");

			dialog.setItems(itemsStop,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {
							// A new pool is created for every choice, including those that submit
							// nothing, and shut down after the switch.
							thread = Executors.newFixedThreadPool(2);
							switch (item) {
							case 0:
								trackerStops("Show Buses", bus, stop, log);
								Intent intent = new Intent(mContext,
										StopActivity.class);
								// StopActivity receives the column 3 value as "latt" and column 4
								// as "log".
								intent.putExtra("latt", stop);
								intent.putExtra("log", log);
								startActivity(intent);
								break;
							case 1:
								trackerStops("Show Buses", bus, stop, log);
								Intent intent2 = new Intent(mContext,
										RouteListActivity3.class);
								// The column 2 value (held in bus) goes to the route list as its
								// "stop" extra.
								intent2.putExtra("stop", bus);
								startActivity(intent2);
								break;
							case 2:

								trackerStops("Show Buses", bus, stop, log);
								Future<List<Trips>> futureResultRoutes = thread
										.submit(new Callable<List<Trips>>() {
											@Override
											public List<Trips> call()
													throws Exception {
												// this is done on background
												// thread
												CommentsDataSource cd = new CommentsDataSource(
														mContext);
												cd.open();
												// Here the route lookup uses the column 2 value,
												// matching the "stop" extra passed for Show All
												// Buses.
												List<Trips> routes = cd
														.getRouteFromStop(bus);
												cd.close();
												return routes;
											}
										});
								// This constructor takes no bus or direction, unlike the one in
								// openDialogBus.
								AlertThread2 at = new AlertThread2(
										mFragment, bus, item,
										futureResultRoutes);
								thread.submit(at);
								break;

							case 3:
								new Handler().post(new Runnable() {
									public void run() {
										cdb.openWrite();
										cdb.deleteFromSettings(id);
										cdb.close();
										requery();
									}
								});
								break;
							case 4:
								dialog.dismiss();
								break;
							default:
								break;
							}
							// The pool's threads end once what was submitted above has run.
							thread.shutdown();

						}

					});

			AlertDialog alert = dialog.create();
			alert.show();

		}

		/**
		 * Runs the query synchronously on the calling thread; changeCursor swaps the new cursor
		 * into the adapter and closes the previous one.
		 */
		final void requery() {
			cdb.openWrite();
			Cursor values = cdb.getAllFavorite();
			cdb.close();
			mAdapter.changeCursor(values);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// This is called when a new Loader needs to be created.
			// The favorites are read from the database, so the arguments
			// are not needed.

			return new SimpleCursorLoader(mContext) {
				@Override
				public Cursor loadInBackground() {

					cdb.open();
					return cdb.getAllFavorite();

				}
			};
		}



		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			// Swap the new cursor in. (The framework will take care of closing
			// the
			// old cursor once we return.)
			mAdapter.changeCursor(data);
			// The list should now be shown.
			if (isResumed()) {
				// Animates the list in only while the fragment is resumed; otherwise it is shown
				// at once.
				setListShown(true);

			} else {
				setListShownNoAnimation(true);

			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// This is called when the last Cursor provided to onLoadFinished()
			// above is about to be closed. We need to make sure we are no
			// longer using it.
			mAdapter.changeCursor(null);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Restarting on every resume reloads favorites that may have changed while this screen
			// was paused.
			getLoaderManager().restartLoader(0, null, this);
		}

		@Override
		public void onPause() {
			super.onPause();
			cdb.close();
		}

		/**
		 * The label joins the arguments with commas and the current date, e.g. ("Show Buses",
		 * "12", "A", "B") gives "12,A,B," followed by the date string; openDialogStop passes bus,
		 * stop and log in these positions.
		 */
		final void trackerStops(String action, String stop, String lat,
				String lng) {
			// Get the tracker and track this clicked event
			getHomeTracker().send(
					new HitBuilders.EventBuilder()
							.setCategory("StopAnalysis")
							.setAction(action)
							.setLabel(
									stop + "," + lat + "," + lng + ","
											+ new Date().toString()).build());

		}

		/**
		 * Label is stop, bus and the current date joined by commas, under the BusAnalysis
		 * category.
		 */
		final void trackerBus(String action, String stop, String bus) {
			// Get the tracker and track this clicked event
			getHomeTracker().send(
					new HitBuilders.EventBuilder()
							.setCategory("BusAnalysis")
							.setAction(action)
							.setLabel(
									stop + "," + bus + "," + new Date().toString())
									.build());

		}

		/**
		 * Created on first use and cached; the application object has to be a GoogleAnalyticsApp
		 * for the cast to succeed.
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


		/**
		 * getView reuses the recycled view or inflates R.layout.favorite; bindView runs the
		 * default binding and then applies the same value3 rule as the view binder above, finding
		 * value3 by name instead of by index.
		 */
		public class FavouritesCursorAdapter extends SimpleCursorAdapter {

			public FavouritesCursorAdapter(Context context, int layout,
					Cursor c, String[] from, int[] to) {
				super(context, layout, c, from, to);

			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) parent.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.favorite, null);
				}
				return v;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				super.bindView(view, context, cursor);
				int value3Index = cursor.getColumnIndex("value3");
				if (cursor.getColumnName(value3Index).equals("value3")) {
					String value3 = cursor.getString(value3Index);
					TextView label = (TextView) view;

					if (value3 == null) {
						String value2 = cursor.getString(value3Index - 1);
						label.setText("at " + value2);

					} else {
						label.setText(null);
					}
				}

			}

		}

	}

	/**
	 * Returns all favorites on the loader's background thread, using its own data source built
	 * from the given context; it runs the same query as the anonymous loader in onCreateLoader.
	 */
	public static class FavouritesCursorLoader extends SimpleCursorLoader {

		private CommentsDataSource cdb;

		public FavouritesCursorLoader(Context context) {
			super(context);
			cdb = new CommentsDataSource(context);
		}

		@Override
		public Cursor loadInBackground() {

			cdb.open();
			return cdb.getAllFavorite();

		}

	}
}
