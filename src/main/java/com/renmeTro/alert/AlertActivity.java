/*
 * Shows the saved bus-arrival alerts as a list. Each row has bus, stop and direction, plus a check
 * box that turns the alert on or off in the database. onCreate stores the layout's list view in a
 * static field and adds the nested list fragment once. The fragment's onActivityCreated reads all
 * alerts and binds them to that static list view, and the fragment closes the cursor in its
 * onDestroy. The activity also loads a banner ad that follows its own pause, resume and destroy,
 * and its menu goes to stops or settings or closes the screen.
 */
package com.renmeTro.alert;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renmeTro.MainActivity;
import com.renmeTro.R;
import com.renmeTro.StopActivity;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.settings.MainSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AlertActivity extends SherlockFragmentActivity {
	
	/**
	 * Static so the nested static fragment can reach it; the fragment puts its adapter on this
	 * list view, not on its own. onDestroy lets it go.
	 */
	private static ListView listView;
	private AdView adView;
	static final String EmptyList = "No Alerts available. Please add Bus arrival time alerts from Stops or Favorite by selecting the Add Alert option";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Sherlock_Light);
        setContentView(R.layout.alert_layout);
        
        // Set before the fragment is added, so the field is filled by the time the fragment's
        // onActivityCreated runs after this onCreate.
        listView = (ListView) findViewById(R.id.list_view_alert);
        
        FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager brings back the earlier fragment, so adding
		// another one unconditionally would stack two lists in the content area.
		if (fm.findFragmentById(android.R.id.content) == null) {
			AlertCursorLoaderListFragment list = new AlertCursorLoaderListFragment();
		    fm.beginTransaction().add(android.R.id.content, list).commit();
		}
		setupAd();        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
	}
	
	
	
	public static class AlertCursorLoaderListFragment extends SherlockListFragment {
		CommentsDataSource cdb;
		Cursor mCursor;
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			 // The cursor stays in mCursor after the data source is closed, because the adapter
			 // keeps reading it; onDestroy below closes it.
			 cdb = new CommentsDataSource(getActivity());
			 cdb.open();
			 mCursor = cdb.getAllAlerts();
			 cdb.close();
			 setListShown(true);
			 setEmptyText(EmptyList);
			 // Maps value2 to the bus, value1 to the stop, status to the check box and value4 to
			 // the direction; the binder below handles only the status column.
			 SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.alert,
						mCursor,
						new String[] {"value2", "value1", "status", "value4"},
						new int[] {R.id.alertBus, R.id.alertStop, R.id.alertCheckBox1,R.id.alertDirection});
				
			 adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            	@Override
            	public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					if(cursor.getColumnName(columnIndex).equals("status")){
						final CheckBox cb = (CheckBox) view;	
						boolean enabled = false;
						// The row's _id rides on the check box tag, so the listener can hand it to
						// enableAlert or disableAlert without a cursor.
						cb.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
						// Any positive status shows as checked; zero or a negative value leaves it
						// unchecked.
						if(cursor.getInt(columnIndex) > 0){
							enabled = true;
						}
						
						// The listener of the row this view showed before must not hear the rebind.
						cb.setOnCheckedChangeListener(null);
						cb.setChecked(enabled);
					 	// Each toggle opens the data source for writing, updates that one alert
					 	// and closes it again; unchecking also shows a toast.
					 	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						    @Override
						    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						    	if (isChecked) {
                                    cdb.openWrite();
                                    cdb.enableAlert(buttonView.getTag());
                                } else {
                                    cdb.openWrite();
                                    cdb.disableAlert(buttonView.getTag());
                                    Toast.makeText(MainActivity.mContext, "Alert will be removed on next check" , Toast.LENGTH_SHORT).show();
                                }
                                cdb.close();
						    }
						});
					 	// Returning true tells the adapter this view is bound; returning false for
					 	// the other columns lets the adapter set their text itself.
					 	return true;
					}
					return false;
				}
            	
            });
				
			listView.setAdapter(adapter);
			// Borrows the fragment's own empty view, which carries the EmptyList text set above.
			listView.setEmptyView(getListView().getEmptyView());

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mCursor.close();
		}
	}
	/**
	 * Loads the banner with the emulator and one device registered as test devices.
	 */
	private void setupAd() {
		adView = (AdView) findViewById(R.id.ad_view_alert);
		AdRequest re = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("9CB27B592A833201AF190EAAE28EE4A9")
						.build();
		// Start loading the ad in the background.
		adView.loadAd(re);
		
	}

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		// Clears the static reference so the destroyed activity's view is not held on to.
		listView = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Each item's id is the same resource id as its icon, and onOptionsItemSelected switches
		// on those values.
		MenuItem stopsItem = menu
			.add(0, android.R.drawable.ic_menu_mapmode, 0, "Stops")
			.setIcon(android.R.drawable.ic_menu_mapmode);
			stopsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem settingsItem = menu
			.add(0, R.drawable.ic_menu_settings_holo_light,	1, "Settings")
			.setIcon(R.drawable.ic_menu_settings_holo_light);
		
			settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Stops opens StopActivity and finishes this screen; Settings leaves this screen on the
		// back stack; close and home just finish. Every path returns true.
		switch (item.getItemId()) {
		case android.R.drawable.ic_menu_mapmode:
			Intent i = new Intent(this,StopActivity.class);
			startActivity(i);
			finish();
			break;
		case R.drawable.ic_menu_settings_holo_light:
			Intent settingsIntent = new Intent(this,MainSettings.class);
			startActivity(settingsIntent);
			break;
	    case R.id.menuclose:
	    	  finish();
	    	  break;
	    case android.R.id.home:
	    	  finish();
	    	  break;
		}
		return true;
	}
	
	
}
