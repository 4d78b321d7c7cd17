package com.renmeTro.model;

/**
 * A row of the trips table. Equal when trip id, route id and headsign are equal, so a set keeps
 * one of each.
 */
public class Trips {
	private String trip_id;
	private String route_id;
	private String trip_headsign;

	public void setTrip_id(String trip_id) {
		this.trip_id = trip_id;
	}

	public String getRoute_id() {
		return route_id;
	}

	public void setRoute_id(String route_id) {
		this.route_id = route_id;
	}

	public String getTrip_headsign() {
		return trip_headsign;
	}

	public void setTrip_headsign(String trip_headsign) {
		this.trip_headsign = trip_headsign;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Trips)) {
			return false;
		}
		Trips t = (Trips) o;
		return eq(trip_id, t.trip_id) && eq(route_id, t.route_id) && eq(trip_headsign, t.trip_headsign);
	}

	@Override
	public int hashCode() {
		return (trip_id + "|" + route_id + "|" + trip_headsign).hashCode();
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
