package com.renmeTro.database;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.transit.realtime.GtfsRealtime.FeedEntity;
import com.google.transit.realtime.GtfsRealtime.FeedMessage;
import com.google.transit.realtime.GtfsRealtime.TripUpdate;
import com.google.transit.realtime.GtfsRealtime.VehiclePosition;
import com.renmeTro.model.RealTimeBusTimes;
import com.renmeTro.model.RealTimeVehiclePosition;
import com.renmeTro.model.Stop;
import com.renmeTro.model.route.RouteLegs;
import com.renmeTro.util.DirectionsJSONParser;
import com.renmeTro.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The external data: the live GTFS-realtime feeds, the geocoder and Google Directions. Each
 * address is a setting, so it can be pointed elsewhere.
 */
public class ConnectDatabase {

	public static String VEHICLE_POSITIONS_URL = "http://203.0.113.14/gtfsrealtime/VehiclePositions";
	public static String TRIP_UPDATES_URL = "http://203.0.113.14/gtfsrealtime/TripUpdates";
	public static String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

	private static ConnectDatabase instance;

	public static synchronized ConnectDatabase getInstance() {
		if (instance == null) {
			instance = new ConnectDatabase();
		}
		return instance;
	}

	/**
	 * The vehicles of the live feed, all of them when bus is null, else those on route bus. A
	 * feed that can't be read gives none.
	 */
	public List<RealTimeVehiclePosition> getRealTimeVehicle(String stop, String bus, Context context) {
		List<RealTimeVehiclePosition> vehicles = new ArrayList<RealTimeVehiclePosition>();
		try {
			for (FeedEntity entity : readFeed(VEHICLE_POSITIONS_URL).getEntityList()) {
				VehiclePosition vp = entity.getVehicle();
				if (!entity.hasVehicle() || !vp.hasPosition()) {
					continue;
				}
				String route = vp.getTrip().getRouteId();
				if (bus == null || bus.equals(route)) {
					String id = vp.getVehicle().hasId() ? vp.getVehicle().getId() : entity.getId();
					vehicles.add(new RealTimeVehiclePosition(id, route, vp.getPosition().getLatitude(),
							vp.getPosition().getLongitude()));
				}
			}
		} catch (Exception e) {
			Log.e("ConnectDatabase", "Vehicle feed not read: " + e);
		}
		return vehicles;
	}

	/**
	 * The live arrivals at the stop from the trip-updates feed: one entry a route, holding every
	 * predicted arrival time (epoch seconds) of that route there. A feed that can't be read gives
	 * none.
	 */
	public List<RealTimeBusTimes> getRealTimeBusTimes(String stop) {
		List<RealTimeBusTimes> busTimes = new ArrayList<RealTimeBusTimes>();
		try {
			for (FeedEntity entity : readFeed(TRIP_UPDATES_URL).getEntityList()) {
				TripUpdate tu = entity.getTripUpdate();
				String route = tu.getTrip().getRouteId();
				for (TripUpdate.StopTimeUpdate stu : tu.getStopTimeUpdateList()) {
					if (!stu.getStopId().equals(stop) || !stu.getArrival().hasTime()) {
						continue;
					}
					RealTimeBusTimes found = null;
					for (RealTimeBusTimes b : busTimes) {
						if (b.getBusRoute().equals(route)) {
							found = b;
						}
					}
					if (found == null) {
						busTimes.add(new RealTimeBusTimes(stop, route, null, null, true, tu.getVehicle().getId(),
								tu.getVehicle().getLabel(), stu.getStopSequence(), stu.getArrival().getTime()));
					} else {
						found.getRealTimeBus().add(stu.getArrival().getTime());
					}
				}
			}
		} catch (Exception e) {
			Log.e("ConnectDatabase", "Trip updates feed not read: " + e);
		}
		return busTimes;
	}

	/**
	 * Geocodes the address; an address the geocoder can't place gives an empty list.
	 */
	public List<Address> getLocationFromAddress(Context context, String address) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocationName(address, 5);
			if (addresses != null) {
				return addresses;
			}
		} catch (Exception e) {
			Log.e("ConnectDatabase", "Geocoding failed: " + e);
		}
		return new ArrayList<Address>();
	}

	/**
	 * Transit routes between the two places from Google Directions, one RouteLegs a leg; null when
	 * the service can't be reached.
	 */
	public List<RouteLegs> getRoutePlannerFromGoogle(Stop from, Stop to) {
		try {
			String url = DIRECTIONS_URL + "?origin=" + from.latitude + "," + from.longitude
					+ "&destination=" + to.latitude + "," + to.longitude
					+ "&mode=transit&alternatives=true&departure_time=" + (System.currentTimeMillis() / 1000);
			return new DirectionsJSONParser().parse(new JSONObject(download(url)));
		} catch (Exception e) {
			Log.e("ConnectDatabase", "Directions not read: " + e);
			return null;
		}
	}

	private FeedMessage readFeed(String address) throws IOException {
		InputStream in = new URL(address).openStream();
		try {
			return FeedMessage.parseFrom(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The body of the answer at address, as text.
	 */
	public static String download(String address) throws IOException {
		InputStream in = new URL(address).openStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				body.write(buffer, 0, length);
			}
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
