/*
 * Map fragment that shows bus stop markers for the visible region and, when enabled, live vehicle
 * markers on a timer. Each camera change restarts loader 0 with the visible bounds and zoom, and
 * addItemsToMap merges the loader's result into busStopMarkers, dropping stops that left view.
 * mStatusChecker runs a RealTimeVehicleThread and reposts itself every mVechincleInterval ms;
 * onResume starts it when StopActivity's flag is on and onPause removes it. onPause also stores
 * the camera under "lastMapView" for StopActivity. Tapping a stop marker opens a dialog to list
 * its buses, save it as a favourite or set an alert.
 */
package com.renmeTro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.renmeTro.alert.AlertThread2;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.database.ConnectDatabase;
import com.renmeTro.model.RealTimeVehiclePosition;
import com.renmeTro.model.Stop;
import com.renmeTro.model.Trips;
import com.renmeTro.util.GoogleAnalyticsApp;
import com.renmeTro.util.LatLngInterpolator;
import com.renmeTro.util.Log;
import com.renmeTro.util.MarkerAnimation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class StopMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,  LoaderManager.LoaderCallbacks<HashMap<String, MarkerOptions>>{
	/**
	 * Zoom stored by the two-argument newInstance.
	 */
	private static final int initZoomLevel = 18;
	/**
	 * Fallback camera target, used with halifaxLatLngZoom when neither a stop nor arguments are
	 * available or when moving the camera throws.
	 */
	LatLng halifaxLatLng = new LatLng(44.6763,-63.6083);
	int halifaxLatLngZoom = 14;
	// Google Map
    private GoogleMap mMap;
    /**
     * Prefix on vehicle marker titles; onMarkerClick uses it to tell vehicles from stops.
     */
    private static final String VEHICLE = "Vehicle:";
    /**
     * Keyed by the loader's map keys and kept between loads, so stops already shown are not added
     * again.
     */
    private final HashMap<String, Marker> busStopMarkers = new HashMap<String, Marker>();
    private Activity mContext;
    private Tracker tracker;

    	// periodic polling of live vehicle positions
    	private Handler mHandler = new Handler();
    	/**
    	 * Milliseconds; replaced in onCreate by the preference value.
    	 */
    	private long mVechincleInterval = 10000;
    	/**
    	 * Keyed by vehicle id; package-private so StopActivity can hide or show these markers.
    	 */
    	Map<String, Marker> markerVehicleMapList = new HashMap<String, Marker>();
    					
  	   /**
  	    * Dialog entries whose indexes 0 to 3 match the switch cases in popUpMarkerItem.
  	    */
  	   static final CharSequence[] items = {"Show All Buses","Add To Favorite", "Add Alert","Close" };
    	/**
    	 * Runs on mHandler's looper; each run starts one fetch and schedules the next, and
    	 * removing the pending post in stopRepeatingTask breaks the chain.
    	 */
    	Runnable mStatusChecker = new Runnable() {
    		@Override 
    		public void run() {
    	        new StopMapFragment.RealTimeVehicleThread().execute();
    	        mHandler.postDelayed(mStatusChecker, mVechincleInterval);
    	        Log.d(getClass().getCanonicalName(), "Thread Handler post created:" + mHandler.getLooper().getThread().getId() + " Interval:" + mVechincleInterval );
    	    }
    	};
  		
  		/**
  		 * Fetches positions off the UI thread and updates markers in onPostExecute on the UI
  		 * thread.
  		 */
  		public class RealTimeVehicleThread extends AsyncTask<Void, Void, List<RealTimeVehiclePosition>>{			
  			@Override
  			protected List<RealTimeVehiclePosition> doInBackground(Void... params) {
  				List<RealTimeVehiclePosition> vp = null;
  				try {
  					 // Any failure is logged and null is returned, so onPostExecute leaves the
  					 // markers unchanged.
  					 vp = new ConnectDatabase().getRealTimeVehicle(null, null, mContext);
  				} catch (Exception e) {
  					Log.e(getClass().getName(), e.getLocalizedMessage(), e);
  				}
  		        return vp;
  			}
  			
  			@Override
  		    protected void onPostExecute(List<RealTimeVehiclePosition> vpList) {
  				
  				MarkerOptions markerVp;
  				LatLng position;
  				Marker vechileMarker;
  				
  			    LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();

  			     if (vpList != null) {
  			    	 for(RealTimeVehiclePosition vp: vpList) {
  			        	// A vehicle seen for the first time gets a new marker; a known one is
  			        	// moved. Vehicles absent from a later list keep their marker where it was
  			        	// last placed.
  			        	vechileMarker = markerVehicleMapList.get(vp.getVehicleId());
  			        	position = vp.getLatLng();
  			        	if (vechileMarker == null){
  			        		markerVp = new MarkerOptions();
  			        		markerVp.draggable(false);
  			        		// Anchored at the bottom centre, so the icon's base sits on the
  			        		// reported position.
  			        		markerVp.anchor(0.5f, 1f);
  			        		markerVp.position(vp.getLatLng());
  			        		markerVp.snippet(vp.getRouteLabel());
  			        		markerVp.title(VEHICLE+vp.getVehicleId());
  			        		markerVp.icon(BitmapDescriptorFactory.fromResource(R.drawable.route_planner_bus));
  			        		markerVehicleMapList.put(vp.getVehicleId(), mMap.addMarker(markerVp));
  			        	} else {
  			        		// Moves the existing marker to the new position with the Spherical
  			        		// interpolator.
  			        		MarkerAnimation.animateMarker(vechileMarker,position, latLngInterpolator);
  			        		vechileMarker.setPosition(position);
  			        		markerVehicleMapList.put(vp.getVehicleId(), vechileMarker);
  			         	}
  			    	 }
  			     }
  		  }
  	}
    
    
    

    /**
     * Default public constructor
     */
    public StopMapFragment() {}
    
    /**
     * Parses the strings here, so a non-numeric value throws NumberFormatException to the caller;
     * StopActivity catches it.
     */
    public static StopMapFragment newInstance(String latitude, String longitude) {
    	StopMapFragment f = new StopMapFragment();

		// Supply index input as an argument.
		Bundle b = new Bundle();
    	b.putDouble("latt", Double.parseDouble(latitude));
    	b.putDouble("log", Double.parseDouble(longitude));
    	b.putInt("zoom", initZoomLevel);
		f.setArguments(b);
		
		return f;
	}
    
    /**
     * Variant that keeps a caller-given zoom, used when StopActivity restores the saved view.
     */
    public static StopMapFragment newInstance(String latitude, String longitude, int zoom) {
    	StopMapFragment f = new StopMapFragment();

		// Supply index input as an argument.
		Bundle b = new Bundle();
    	b.putDouble("latt", Double.parseDouble(latitude));
    	b.putDouble("log", Double.parseDouble(longitude));
    	b.putInt("zoom", zoom);
		f.setArguments(b);
		
		return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps mMap, the markers and the handler chain across activity recreation.
        setRetainInstance(true);
        setHasOptionsMenu(false);
        // Called while the fragment is attached, since getVehcilePreferences needs getActivity.
        mVechincleInterval = getVehcilePreferences();
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Refreshed on every activity creation, so a retained instance works with the current
        // activity.
        mContext = getActivity();	
        // A retained instance still holds mMap, so setup runs only once per fragment.
        if (mMap == null) {

            // Finds the fragment in the R.id.mapfragment1 container, which StopActivity filled
            // with this fragment; if getMap returns null, no listeners or markers are set up.
            mMap = ((SupportMapFragment) getFragmentManager()
                    .findFragmentById(R.id.mapfragment1)).getMap();

            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        if (mMap != null) {
            // Enable MyLocation Layer of Google Map
        	try {
        	// A failure to enable the location layer is only logged, so the listeners and markers
        	// below are still set up.
        	mMap.setMyLocationEnabled(true);
        	} catch (Exception e) {
        		Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
        	}

            // Set listeners for camera and marker events.
            mMap.setOnCameraChangeListener(this);
            mMap.setOnMarkerClickListener(this);

            // Move to the initial location and load the visible stops.
            animataToInitStop(null, 0);
            // Loads stops for the starting view before any camera change callback arrives.
            refreshBusStopMarkers(null);
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
        // A null mMap or another failure here is only logged, so polling still starts below.
        try{
        	mMap.setMyLocationEnabled(true);
        } catch (Exception e){
        	 Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
        }
		try{
	        startRepeatingTask();
		} catch (Exception e) { 
			Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
			
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Saves the view as strings, such as zoom "15.5"; StopActivity reads it back on its
			// next first creation.
			CameraPosition position = mMap.getCameraPosition();
			CommentsDataSource cd = new CommentsDataSource(mContext);
			cd.setSetting("lastMapView", ""+position.target.latitude, ""+position.target.longitude,""+position.zoom, null);
			try {
				mMap.setMyLocationEnabled(false);
	        } catch (Exception e){
	        	 Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
	        }
		} catch (Exception e) {
			 Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
		}
		// Outside the try, so polling stops even if saving the view failed.
		stopRepeatingTask();
		

	}

	/**
     * Callback invoked when the map view's viewport changes.
     */
    @Override
    public void onCameraChange(CameraPosition position) {

		// Every viewport change reloads the stops for the new bounds.
		refreshBusStopMarkers(position);
    }
    
    
    @Override
	public Loader<HashMap<String, MarkerOptions>> onCreateLoader(int id,
			Bundle args) {
    	
		// The bundle keys must match those written in refreshBusStopMarkers.
		return new BusStopsMarkerLoader(
        		mContext,
        		args.getDouble("bottomLat"),
        		args.getDouble("bottomLog"),
        		args.getDouble("topLat"),
        		args.getDouble("topLog"),
        		args.getFloat("zoom")
        		);
	}
    
	@Override
	public void onLoadFinished(
			Loader<HashMap<String, MarkerOptions>> loader,
			HashMap<String, MarkerOptions> markers) {
		addItemsToMap(markers);	
	}

	@Override
	public void onLoaderReset(Loader<HashMap<String, MarkerOptions>> arg0) {}
    
    
    /**
     * Callback called when Marker is touched.<BR/>
     *
    **/
    @Override
    public boolean onMarkerClick(Marker marker) {
    	// Stop markers open the dialog and consume the click; vehicle markers return false, so the
    	// map's default click handling applies to them.
    	if (!marker.getTitle().startsWith(VEHICLE)) {
    		popUpMarkerItem(marker);
        	return true;
    	} else {
    		return false;
    	}
    }
    

    private void refreshBusStopMarkers(CameraPosition position) {
        // Null comes from setUpMap; then the current camera supplies the zoom.
        if(position == null) {
			position = mMap.getCameraPosition();
		}
        // The bounds always come from the projection; the position only supplies the zoom.
        LatLngBounds bounds =mMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng bottom = bounds.southwest;
        LatLng top = bounds.northeast;
        float zoom = position.zoom;
        Log.d("StopMapRefresh", " top " + top + " bottom " + bottom);

        Bundle b = new Bundle();
        b.putDouble("bottomLat", bottom.latitude);
        b.putDouble("bottomLog", bottom.longitude);
        b.putDouble("topLat", top.latitude);
        b.putDouble("topLog", top.longitude);
        b.putFloat("zoom", zoom);
		
		// Restarting loader 0 replaces any load still running for older bounds, so only the latest
		// viewport's result reaches onLoadFinished.
		getLoaderManager().restartLoader(0, b, this);
	}
    
	
	private void addItemsToMap(HashMap<String, MarkerOptions> result) {
        // Remove markers of stops no longer in view and reuse the ones already shown
		
		final Object [] currentStops = this.busStopMarkers.keySet().toArray();
		Marker marker;
		
        for(Object currentStop : currentStops) {
			marker = this.busStopMarkers.get(currentStop);
			// A stop is kept if it is still in view or its info window is open, and it is dropped
			// from result so it is not added twice. For example, shown {A,B} and result {B,C}: A
			// is removed, B is kept and C is added.
			if(result.containsKey(currentStop) || marker.isInfoWindowShown()) {
				result.remove(currentStop);
			} else {
				marker.remove();
				this.busStopMarkers.remove(currentStop);
			}
		}
		
		for(String newStop : result.keySet()) {
			this.busStopMarkers.put(newStop, mMap.addMarker(result.get(newStop)));
		}
	}
	
	
	/**
	 * Precedence: a given stop with the given zoom and animation, then the fragment's "latt"/"log"
	 * arguments without animation, then the default location.
	 */
	public void animataToInitStop(Stop stop, int zoom) {
        Bundle args = getArguments();

        try {
			if (stop != null) {
				moveToLocation( new LatLng(stop.latitude, stop.longitude), zoom, true);
			} else if ((args != null) && (args.containsKey("latt")) && (args.containsKey("log") )) {
	
				// move camera to the location passed in the arguments
				moveToLocation( new LatLng(args.getDouble("latt"), args.getDouble("log")), args.getInt("zoom"), false);
			} else  {
				//animate camera to halifax latlog
				moveToLocation( halifaxLatLng, halifaxLatLngZoom, true);
			}
		} catch (Exception e) {
			// Any exception above retries with the default location.
			moveToLocation( halifaxLatLng , halifaxLatLngZoom, true);
		}
	}
	
	private void moveToLocation(LatLng location, int zoom, boolean animate) {
		
		if (location != null) {
			CameraUpdate update;
			// Zoom 0 keeps the current zoom and only recentres the camera.
			if (zoom != 0)
				update = CameraUpdateFactory.newLatLngZoom(location, zoom);
			else
				update = CameraUpdateFactory.newLatLng(location);
			
			if (animate)
				mMap.animateCamera(update);
			else 
				mMap.moveCamera(update);
		}
	}
	
	
	private void popUpMarkerItem(Marker m) {
        // Stop markers carry the stop id in their snippet; only stop markers reach this dialog.
        final String stopId = m.getSnippet();
        final String title = m.getTitle();
        final double latitude =m.getPosition().latitude;
        final double longitude =m.getPosition().longitude;
        

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("Bus Stop - " + stopId + "\n"+title);
    	dialog.setItems(items, new DialogInterface.OnClickListener() {
    	    @Override
			public void onClick(DialogInterface dialog, int item) {
    	    
    	       switch(item) {
    	        case 0: 
    	        	 // Logs the choice to analytics, then opens RouteListActivity3 with the stop
    	        	 // id as the "stop" extra.
    	        	 trackerStops("Show Buses", stopId, latitude+"",longitude+"");
					Intent intent = new Intent(mContext, RouteListActivity3.class);
					intent.putExtra("stop", stopId);
					startActivity(intent);
					
					
    	            break;
    	        case 1:
    		        	// Posted to a handler on the current thread, so the favourite is written
    		        	// after the click handling returns, still on this thread.
    		        	new Handler().post( new Runnable() {
							@Override
							public void run() {		
							 	CommentsDataSource cd =new CommentsDataSource(mContext);
				 	        	cd.openWrite();
				 	        	cd.setFavorite(stopId, latitude+"", longitude+"", title);
				 	        	cd.close();
							}
						});
 	        	break;
	    		case 2:
	        		
	        		// Two threads let the route query and AlertThread2, which receives its Future,
	        		// run at the same time; shutdown lets both submitted tasks finish and accepts
	        		// no new ones.
	        		ExecutorService thread = Executors.newFixedThreadPool(2);
	
		            Future<List<Trips>> futureResultRoutes =  thread.submit(new Callable<List<Trips>>() {
						@Override
						public List<Trips> call() throws Exception {
							 List<Trips> routes;
				            CommentsDataSource cd = new CommentsDataSource(mContext);
				            cd.open();
				            routes = cd.getRouteFromStop(stopId);
				            cd.close();
							return routes;
						}
		            });
		            AlertThread2 at = new AlertThread2(getActivity().getSupportFragmentManager(), stopId, item, futureResultRoutes);
		            thread.submit(at);
		            thread.shutdown();
	        	break;
	            case 3: // to close menu
	            	// Closes the dialog without further action.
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
	
	private void trackerStops(String action, String stop, String lat, String lng){
    	// The label joins stop, latitude, longitude and the current time with commas.
    	this.getHomeTracker().send(new HitBuilders.EventBuilder()
        .setCategory("StopAnalysis")
        .setAction(action)
        .setLabel(stop + "," + lat + "," + lng +"," + new Date().toString())
        .build());
    }
	
	Tracker getHomeTracker() {
        // Created lazily and cached; this cast requires the application class to be
        // GoogleAnalyticsApp.
        if (tracker == null) {
          GoogleAnalyticsApp application = (GoogleAnalyticsApp) getActivity().getApplication();
          tracker = application.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
         }
        return tracker;
     }
	
	/**
	 * When the flag is off, any pending post is removed, so no poll stays scheduled.
	 */
	void startRepeatingTask() {
		if (StopActivity.isToggleLiveVehcile()) {
			// Calling run directly fetches at once instead of waiting one interval.
			mStatusChecker.run();
			Log.d(getClass().getName(), "Starting repeating tasks for route");
		} else {
			this.stopRepeatingTask();
		}
	}
		 
	void stopRepeatingTask() {
		mHandler.removeCallbacks(mStatusChecker);
		Log.d(getClass().getName(), "Stoping repeating tasks for route");
	}
	
	public int getVehcilePreferences() {
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference holds seconds as a string: the default "10" gives 10000 ms and "30" gives
        // 30000; a non-numeric value throws NumberFormatException.
        return (Integer.parseInt(sharedPref.getString("vehicle_prefrence", "10")) * 1000);
	}
}
