/*
 * Holds one settings row as fixed values: the constructor takes every column, and each getter
 * returns one of them unchanged.
 */
package com.renmeTro.model;

/**
 * A row of the settings table (favourites, alerts, saved values), as DataBaseHelper keeps it
 * across an upgrade.
 */
public class Settings {
	private int id;
	private String fieldname;
	private String value1;
	private String value2;
	private String value3;
	private String value4;
	private String value5;
	private String value6;
	private int checkInTime;
	private boolean status;

	/**
	 * The arguments follow the field order: id, fieldname, value1 to value6, checkInTime, status.
	 * The six values are all Strings, so swapping two of them would still compile.
	 */
	public Settings(int id, String fieldname, String value1, String value2, String value3, String value4,
			String value5, String value6, int checkInTime, boolean status) {
		this.id = id;
		this.fieldname = fieldname;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
		this.value5 = value5;
		this.value6 = value6;
		this.checkInTime = checkInTime;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public String getFieldname() {
		return fieldname;
	}

	public String getValue1() {
		return value1;
	}

	public String getValue2() {
		return value2;
	}

	public String getValue3() {
		return value3;
	}

	public String getValue4() {
		return value4;
	}

	public String getValue5() {
		return value5;
	}

	public String getValue6() {
		return value6;
	}

	public int getCheckInTime() {
		return checkInTime;
	}

	public boolean isStatus() {
		return status;
	}
}
