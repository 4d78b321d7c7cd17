/*
 * Waits on a Future of trips, collects their route ids, and then opens the route alert chooser. If
 * a fragment manager was supplied, it shows a RouteAlertDialogFragment, which the last constructor
 * can seed with a bus and direction. The context-only constructor leaves the manager null, so run
 * starts the RouteAlertDialogSupport activity with the stop and route ids as extras instead.
 * Future.get in run blocks until the trips are ready.
 */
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

public class AlertThread2 implements Runnable  {
	FragmentManager mFragmentManager = null;
	Context mContext;
	String stop;
	int item; 
	private String bus = null;
	private String direction = null;
	Future<List<Trips>> listRoutes;
	public AlertThread2(final Context context,String stop,int item,Future<List<Trips>> futureResultRoutes) {
		mContext = context;
		this.stop = stop;
		this.item = item;
		listRoutes = futureResultRoutes;
   }
	
	public AlertThread2(FragmentManager fragmentManager,String stop,int item,Future<List<Trips>> futureResultRoutes) {
		mFragmentManager = fragmentManager;
		this.stop =stop;
		this.item = item;
		listRoutes = futureResultRoutes;
   }
	public AlertThread2(FragmentManager fragmentManager,String stop,int item,Future<List<Trips>> futureResultRoutes,String bus,String direction) {
		mFragmentManager = fragmentManager;
		this.stop =stop;
		this.item = item;
		this.bus = bus;
		this.direction = direction;
		listRoutes = futureResultRoutes;
   }
	/**
	 * On interruption or failure the stack trace is printed and whatever ids were collected,
	 * possibly none, are returned, so the chooser still opens.
	 */
	private  ArrayList<String> getAllRoutes(Future<List<Trips>> futureResultRoutes) {
		ArrayList<String> routes = new ArrayList<String>();
		List<Trips> result;
		try {
			result = futureResultRoutes.get();
			for(Trips t:result){
				routes.add(t.getRoute_id());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return routes;
	}
	@Override
    public void run() {
	    ArrayList<String> routeid = this.getAllRoutes(listRoutes);
		
		if (mFragmentManager != null) {
			RouteAlertDialogSupport.RouteAlertDialogFragment routeFragment = RouteAlertDialogSupport.RouteAlertDialogFragment
					.newInstance(stop, bus, direction, routeid);
			routeFragment.show(mFragmentManager, "dialog");
		} else {
			Log.d(this.getClass().getSimpleName(),"Thread stop:"+stop);
			Intent intentRouteAlertDialog = new Intent(mContext,
					RouteAlertDialogSupport.class);
			intentRouteAlertDialog.putExtra("stopId", stop);
			// Only the stop and route ids travel on this path; bus and direction are not passed.
			intentRouteAlertDialog.putStringArrayListExtra("routeid", routeid);
			mContext.startActivity(intentRouteAlertDialog);
		}
	}
	
	

}
