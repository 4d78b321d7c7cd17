package com.renmeTro;

import com.renmeTro.database.ConnectDatabase;
import com.renmeTro.util.PlacesAutoCompleteAdapter;

/**
 * Points every address the app reads at this machine: by default at nothing that answers, so
 * no test reaches the internet or 203.0.113.14.
 */
public class LocalAddresses {
	public static final String NOTHING = "http://127.0.0.1:1";

	public static void pointAt(String webServices) {
		ConnectDatabase.VEHICLE_POSITIONS_URL = NOTHING + "/vehicles";
		ConnectDatabase.TRIP_UPDATES_URL = NOTHING + "/tripupdates";
		ConnectDatabase.DIRECTIONS_URL = webServices + "/maps/api/directions/json";
		PlacesAutoCompleteAdapter.PLACES_URL = webServices + "/maps/api/place/autocomplete/json";
		System.setProperty("twitter4j.restBaseURL", webServices + "/1.1/");
	}

	public static void pointAtNothing() {
		pointAt(NOTHING);
	}
}
