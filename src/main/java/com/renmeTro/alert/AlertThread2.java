package com.renmeTro.alert;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.renmeTro.model.Trips;
import com.renmeTro.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Waits for the route list, then shows the route alert picker either as a dialog fragment or as an
 * activity.
 */
public class AlertThread2 implements Runnable  {
	FragmentManager mFragmentManager = null;
	Context mContext;
	String stop;
	int case1; 
	private String bus = null;
	private String direction = null;
	Future<List<Trips>> listRoutes;
	/**
	 * Leaves mFragmentManager null, so run() starts RouteAlertDialogSupport as an activity and
	 * passes only the stop and routes.
	 */
	public AlertThread2(final Context con,String stop1,int case11,Future<List<Trips>> futureResultRoutes) {
		mContext = con;
		stop = stop1;
		case1 = case11;
		listRoutes = futureResultRoutes;
   }
	
	public AlertThread2(FragmentManager fragmentManager,String stop1,int case11,Future<List<Trips>> futureResultRoutes) {
		mFragmentManager = fragmentManager;
		stop =stop1;
		case1 = case11;
		listRoutes = futureResultRoutes;
   }
	public AlertThread2(FragmentManager fragmentManager,String stop1,int case11,Future<List<Trips>> futureResultRoutes,String bus1,String direction1) {
		mFragmentManager = fragmentManager;
		stop =stop1;
		case1 = case11;
		bus = bus1;
		direction = direction1;
		listRoutes = futureResultRoutes;
   }
	private  ArrayList<String> getAllRoutes(Future<List<Trips>> futureResultRoutes) {
		ArrayList<String> templist = new ArrayList<String>();
		List<Trips> result;
		try {
			// Blocks the calling thread until the routes are ready; on interruption or failure an
			// empty list is returned.
			result = futureResultRoutes.get();
			for(Trips t:result){
				templist.add(t.getRoute_id());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return templist;
	}
	@Override
    public void run() {
	    ArrayList<String> routeid = this.getAllRoutes(listRoutes);
		
		// When a fragment manager is set it takes priority over the context path.
		if (mFragmentManager != null) {
			RouteAlertDialogSupport.RouteAlertDialogFragment routeFragment = RouteAlertDialogSupport.RouteAlertDialogFragment
					.newInstance(stop, bus, direction, routeid);
			routeFragment.show(mFragmentManager, "dialog");
		} else {
			Log.d(this.getClass().getSimpleName(),"Thread stop:"+stop);
			Intent intentRouteAlertDialog = new Intent(mContext,
					RouteAlertDialogSupport.class);
			intentRouteAlertDialog.putExtra("stopId", stop);
			intentRouteAlertDialog.putStringArrayListExtra("routeid", routeid);
			mContext.startActivity(intentRouteAlertDialog);
		}
	}
	
	

}
