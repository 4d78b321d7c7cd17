package com.renmeTro;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.renmeTro.util.Log;

/**
 * Reads the device position from the last known location of an enabled provider, GPS first. It
 * registers no listener, so it may be used from a background thread.
 */
public class GPSTracker {
	private LocationManager locationManager;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns null when no enabled provider knows a location.
	 */
	public Location getLocation() {
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		try {
			for (String provider : providers) {
				if (locationManager.isProviderEnabled(provider)) {
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null) {
						return location;
					}
				}
			}
		} catch (SecurityException e) {
			Log.e("GPSTracker", "No permission to read the location", e);
		}
		return null;
	}

	/**
	 * Nothing to stop: only last known locations are read.
	 */
	public void stopUsingGPS() {
	}
}
