package com.renmeTro.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A vehicle of the live vehicle-positions feed; the route label is the route id it serves.
 */
public class RealTimeVehiclePosition {
	private String vehicleId;
	private String routeLabel;
	private double latitude;
	private double longitude;

	public RealTimeVehiclePosition(String vehicleId, String routeLabel, double latitude, double longitude) {
		this.vehicleId = vehicleId;
		this.routeLabel = routeLabel;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getVehicleId() {
		return vehicleId;
	}

	public String getRouteLabel() {
		return routeLabel;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
}
