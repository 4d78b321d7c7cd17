/*
 * Shows a map of bus stops with a stop search box in the action bar, an ad banner and a menu. On
 * first creation onCreate picks the map fragment's starting view and adds it once as a retained
 * fragment. It uses the intent extras "latt"/"log" first, then the "lastMapView" setting that
 * StopMapFragment.onPause saves, then the fragment's own default. Typing queries
 * CommentsDataSource for matching stops and installs a new suggestion adapter, and submitting or
 * clicking a suggestion moves the fragment's camera to that stop. The static toggleLiveVehcile
 * flag is shared with StopMapFragment, which reads it before it starts polling live vehicles.
 */
package com.renmeTro;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.model.Stop;
import com.renmeTro.settings.MainSettings;
import com.renmeTro.util.SuggestionSimpleCursorAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class StopActivity extends SherlockFragmentActivity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
	
	SearchView mSearchView;
	StopMapFragment mapFragment;
	/**
	 * Zoom passed to animataToInitStop when the camera is centred on a searched or suggested stop.
	 */
	static final int initZoomLevel = 18;
	static final CharSequence[] items = {"Show All Buses","Add To Favorite","Close" };
	static final LatLng latLog = null;
	/**
	 * Static, so the value outlives this activity and is read by
	 * StopMapFragment.startRepeatingTask; an intent extra or the menu toggle changes it.
	 */
	public static boolean toggleLiveVehcile = true; 
	CommentsDataSource cdb;
	/**
	 * Paired by index with columnTextId: "_id" is shown in R.id.stopsearch1 and "name" in
	 * R.id.stopsearch2, so both arrays must keep the same length and order.
	 */
	final String[] columns = new String[] {"_id", "name", };
  	final int[] columnTextId = new int[] { R.id.stopsearch1, R.id.stopsearch2, };
    /**
     * Assigned while the activity is constructed; onCreate uses it to look for and add the map
     * fragment.
     */
    FragmentManager fm = getSupportFragmentManager();
    private AdView adView; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapfragment);
		// Kept in a field because the search callbacks below query it again.
		cdb =new CommentsDataSource(getApplicationContext());
        // Only add the map fragment on first creation; it is retained afterwards
        if(savedInstanceState == null)
        {
        	Intent intent = getIntent();
        	
        	// The static flag is only overwritten when the extra is present; otherwise it keeps
        	// the value set earlier in the process.
        	if (intent.hasExtra("toggleLiveVehcile")) 
        		toggleLiveVehcile = intent.getExtras().getBoolean("toggleLiveVehcile",true);
        	
        	// Columns 1 to 4 of this row are read below as key name, latitude, longitude and zoom,
        	// in the order StopMapFragment.onPause writes them.
        	Cursor lmv =cdb.getSetting("lastMapView");
        	
        	
        	 // Guards against adding a second map fragment into the same container.
        	 if (fm.findFragmentById(R.id.mapfragment1)==null){
        		 try {
        			 	// Explicit coordinates win and use the fragment's fixed zoom of 18; the
        			 	// saved view keeps its stored zoom; a fragment with no arguments falls
        			 	// back to its halifaxLatLng default in animataToInitStop.
        			 	if (intent.hasExtra("latt") && intent.hasExtra("log"))
        				 mapFragment = StopMapFragment.newInstance(intent.getStringExtra("latt"),intent.getStringExtra("log"));
        			 	else if ((lmv.getCount() > 0) && (lmv.getString(1).equals("lastMapView")) )  {
        			 		mapFragment = StopMapFragment.newInstance( lmv.getString(2), lmv.getString(3) , lmv.getInt(4) );
        			 		cdb.close();
            			} else mapFragment = new StopMapFragment();
        			 	lmv.close();
        		 } catch (Exception e) {
        			 
        			 // Any failure above ends here; for example, a "latt" extra of "abc" makes
        			 // Double.parseDouble in newInstance throw, and a plain fragment is used.
        			 mapFragment = new StopMapFragment();
        		 }
        		
        		// Retained, so the map, its markers and its polling handler survive activity
        		// recreation, which is why it is only added when savedInstanceState is null.
        		mapFragment.setRetainInstance(true);
        		fm.beginTransaction().add(R.id.mapfragment1, mapFragment).commit();
        	}
        }
        
        // Also reached from onResume when adView is still null.
        this.setupAd();
        
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
	}
        
    private void setupAd(){
        // Relies on R.layout.mapfragment having been set in onCreate; otherwise the view lookup
        // finds nothing.
        this.adView = (AdView)this.findViewById(R.id.ad_view_map);
        
        // The emulator and the listed device id receive test ads instead of live ones.
        AdRequest re = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("9CB27B592A833201AF190EAAE28EE4A9")
        .build();
        
        this.adView.loadAd(re);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	 // Built from the action bar's themed context so it matches the bar's styling; both
    	 // listeners route typing and suggestion events to this activity.
    	 mSearchView = new SearchView(getSupportActionBar().getThemedContext());
         mSearchView.setQueryHint("Search bus stops");
         mSearchView.setOnQueryTextListener(this);
         mSearchView.setOnSuggestionListener(this);
    	
            MenuItem searchItem = menu.add("Search");
            searchItem.setIcon(R.drawable.abs__ic_search);
            searchItem.setActionView(mSearchView);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	// Drawable resource ids double as menu item ids; onOptionsItemSelected switches on those
    	// same ids.
    	menu.add(0, R.drawable.ic_menu_directions,1, "Route Planner").setIcon(R.drawable.ic_menu_directions).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	menu.add(0, R.drawable.ic_menu_refresh,2, "On/Off Live Vehicle Feed").setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	menu.add(0, R.drawable.ic_menu_settings_holo_light, 3, "Settings").setIcon(R.drawable.ic_menu_settings_holo_light).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; only unknown items defer to the superclass
        // result.
        boolean retItem = true;
    	switch (item.getItemId()) {
    		// The up arrow enabled in onCreate simply closes this activity.
    		case android.R.id.home:
	            finish();
	            break;
	        case R.drawable.ic_menu_directions:
	        	RoutePlanner routeFragment = RoutePlanner.newInstance();
	        	
	        	/* Open the fragment as a popup */
	        	routeFragment.show(getSupportFragmentManager(), "dialog");
	        		
        		break;
    		case R.drawable.ic_menu_refresh: 
    			// Flips the shared flag and then reads it back, so lv and the toast below reflect
    			// the stored value.
    			boolean lv = !isToggleLiveVehcile();
    			setToggleLiveVehcile(lv);
    			lv = isToggleLiveVehcile();
    			// mapFragment is only assigned on first creation; when it is null only the flag
    			// changes, and the fragment reads it on its next onResume.
    			if (mapFragment !=null) 
    				if (lv == false) {
    					mapFragment.stopRepeatingTask();
    					// Vehicle markers are hidden rather than removed, so they keep their last
    					// positions and reappear when the feed is turned back on.
    					for (Marker m: mapFragment.markerVehicleMapList.values()){
    						m.setVisible(false);
    					}
    				} else {
    					mapFragment.startRepeatingTask();
    					for (Marker m: mapFragment.markerVehicleMapList.values()){
    						m.setVisible(true);
    					}
    	    		}
    			Toast.makeText(getBaseContext(), "Live Vehcile Feed turned:"+((lv)?"On":"Off"), Toast.LENGTH_LONG).show();
    			break;
    		case R.drawable.ic_menu_settings_holo_light: 
        		Intent i = new Intent(this, MainSettings.class);
            	startActivity(i);
        		break;
            default:
                retItem = super.onOptionsItemSelected(item);
        }
        return retItem;
    }
    
    @Override
    public boolean onSuggestionSelect(int position) {
       // Returning false leaves selection by keypad to the SearchView's default handling.
       return false;
    }
	
	@Override
    public boolean onQueryTextSubmit(String query) {
		
		// Opens the data source before the stop lookup.
		cdb.open();
		Stop stop = cdb.getStop((query != null) ? query : "@@@@");
        if (stop != null){
        	// Looks the fragment up through the manager rather than the mapFragment field, so this
        	// also works after the activity was recreated.
        	StopMapFragment f = (StopMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapfragment1);
        	f.animataToInitStop(stop,StopActivity.initZoomLevel);
        	// Focus is cleared only on success, so on failure the user can still edit the query.
        	mSearchView.clearFocus();
        } else {
        	Toast.makeText(getBaseContext(), "Bus Stop can not be found", Toast.LENGTH_LONG).show();
        }
        // The submit is always consumed, whether or not a stop was found.
        return true;
    }
    
    @Override
    public boolean onSuggestionClick(int position) {
    	// getItem moves the adapter's cursor to the clicked row; the row must carry "_id", "name",
    	// "latt" and "log" columns.
    	SQLiteCursor cursor = (SQLiteCursor) mSearchView.getSuggestionsAdapter().getItem(position);
        int indexColumnSuggestion = cursor.getColumnIndex("_id");
        String stopId = cursor.getString(indexColumnSuggestion);
        // Passing false fills the box without triggering onQueryTextSubmit again.
        mSearchView.setQuery(stopId, false);
        StopMapFragment f = (StopMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapfragment1);
        // Builds a Stop from the clicked row, with the id read as an int, and centres the map on
        // it at initZoomLevel.
        f.animataToInitStop(new Stop(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getDouble(cursor.getColumnIndex("latt")), cursor.getDouble(cursor.getColumnIndex("log"))),StopActivity.initZoomLevel);
        return true;
    }
    
    @Override
    public boolean onQueryTextChange(String newText) {

		// Returned to SearchView; it becomes true only when new suggestions were installed.
		boolean switchToSuggestionMode = false;
    	cdb.open();
    	Cursor cursor =cdb.getStopSearchCursor(newText);
    	// For example, text matching three stops gets a new adapter over those rows; text matching
    	// none closes its cursor and leaves the previous suggestions in place.
    	if (!(cursor.getCount() == 0)) {
    		// The cursor of the adapter replaced here is closed once the callback that may still
    		// read it (onSuggestionClick) has returned.
    		if (mSearchView.getSuggestionsAdapter() != null) {
    			final Cursor shown = mSearchView.getSuggestionsAdapter().getCursor();
    			new Handler().post(new Runnable() {
    				public void run() {
    					shown.close();
    				}
    			});
    		}
    		// Flag 0 registers no content observer, so the list changes only when the next text
    		// change installs a new adapter.
    		SuggestionSimpleCursorAdapter stopSearchAdapter = new SuggestionSimpleCursorAdapter(getBaseContext(), R.layout.stopsearchlist, cursor, columns, columnTextId,0);
    		mSearchView.setSuggestionsAdapter(stopSearchAdapter);
    		switchToSuggestionMode = true;
    	} else {
    		cursor.close();
    	}
		return switchToSuggestionMode;
	}
    
    @Override
    public void onPause() {
      // The ad is paused before the superclass pause, mirroring onResume, which resumes it after
      // the superclass call.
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
    	  // Covers the case where adView was never set, so the ad is loaded here instead.
    	  this.setupAd();
      }
    }

    @Override
    public void onDestroy() {
      if (adView != null) {
        // Releases the ad view's resources before the activity is torn down.
        adView.destroy();
      }
      finish();
      super.onDestroy();
    }

	/**
	 * Static accessor used by StopMapFragment and by the menu toggle.
	 */
	public static boolean isToggleLiveVehcile() {
		return toggleLiveVehcile;
	}

	public static void setToggleLiveVehcile(boolean toggleLiveVehcile) {
		StopActivity.toggleLiveVehcile = toggleLiveVehcile;
	}
    
}
