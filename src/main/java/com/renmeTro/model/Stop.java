package com.renmeTro.model;

/**
 * A bus stop of the stops table. latitude and longitude are public because the map code reads
 * them directly.
 */
public class Stop {
	private int id;
	private String name;
	public double latitude;
	public double longitude;

	public Stop() {
	}

	public Stop(int id, String name, double latitude, double longitude) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
