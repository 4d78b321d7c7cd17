package com.renmeTro.util;

import com.renmeTro.model.route.RouteLegs;
import com.renmeTro.model.route.RouteSteps;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Google Directions JSON answer into RouteLegs (one per leg of every route) and decodes
 * Google's encoded polylines.
 */
public class DirectionsJSONParser {

	/**
	 * routes[] -> legs[] -> steps[]. A status other than "OK", or an answer without routes, gives
	 * an empty list. Missing values are read as null.
	 */
	public List<RouteLegs> parse(JSONObject json) {
		List<RouteLegs> legsList = new ArrayList<RouteLegs>();
		if (json == null || !"OK".equals(json.optString("status"))) {
			return legsList;
		}
		JSONArray routes = json.optJSONArray("routes");
		if (routes == null) {
			return legsList;
		}
		for (int i = 0; i < routes.length(); i++) {
			JSONObject route = routes.optJSONObject(i);
			JSONArray legs = route == null ? null : route.optJSONArray("legs");
			if (legs == null) {
				continue;
			}
			for (int j = 0; j < legs.length(); j++) {
				JSONObject leg = legs.optJSONObject(j);
				if (leg == null) {
					continue;
				}
				List<RouteSteps> stepsList = new ArrayList<RouteSteps>();
				JSONArray steps = leg.optJSONArray("steps");
				if (steps != null) {
					for (int k = 0; k < steps.length(); k++) {
						JSONObject step = steps.optJSONObject(k);
						if (step != null) {
							stepsList.add(parseStep(step));
						}
					}
				}
				legsList.add(new RouteLegs(text(leg, "arrival_time"), text(leg,
						"departure_time"), text(leg, "duration"), stepsList));
			}
		}
		return legsList;
	}

	private RouteSteps parseStep(JSONObject step) {
		JSONObject polyline = step.optJSONObject("polyline");
		String shortName = null, name = null, stopName = null, stopTime = null;
		JSONObject transit = step.optJSONObject("transit_details");
		if (transit != null) {
			JSONObject line = transit.optJSONObject("line");
			if (line != null) {
				shortName = string(line, "short_name");
				name = string(line, "name");
			}
			JSONObject departureStop = transit.optJSONObject("departure_stop");
			if (departureStop != null) {
				stopName = string(departureStop, "name");
			}
			stopTime = text(transit, "departure_time");
		}
		return new RouteSteps(string(step, "travel_mode"), string(step,
				"html_instructions"), polyline == null ? null : string(
				polyline, "points"), shortName, name, stopName, stopTime);
	}

	/**
	 * The "text" of the object under key, such as {"text":"2:15pm","value":…}.
	 */
	private static String text(JSONObject parent, String key) {
		JSONObject o = parent.optJSONObject(key);
		return o == null ? null : string(o, "text");
	}

	private static String string(JSONObject o, String key) {
		return o.isNull(key) ? null : o.optString(key);
	}

	/**
	 * Google's encoded polyline: each point is the difference from the one before, in 1e-5
	 * degrees, zig-zag signed and written five bits a character (+63, 0x20 marks more to come).
	 */
	public List<LatLng> decodePoly(String encoded) {
		List<LatLng> poly = new ArrayList<LatLng>();
		if (encoded == null) {
			return poly;
		}
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20 && index < len);
			lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

			if (index >= len) {
				break;
			}
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20 && index < len);
			lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
