/*
 * Holds one stopTimes row as the constructor receives it, one field for each column.
 */
package com.renmeTro.model;

/**
 * A row of the stopTimes table, in the column order CommentsDataSource.getAllStopTimes reads.
 */
public class StopTimes {
	private String trip_id;
	private String arrival_time;
	private String stop_id;
	private int stop_sequence;
	private int pickup_type;
	private String drop_off_type;
	private String stop_headsign;
	private String shape_dist_traveled;
	private String timepoint;

	/**
	 * The arguments follow the table's column order. stop_sequence and pickup_type are the only
	 * int columns, so the caller converts those two, while every other column, arrival_time
	 * included, stays the text it was read as.
	 */
	public StopTimes(String trip_id, String arrival_time, String stop_id, int stop_sequence, int pickup_type,
			String drop_off_type, String stop_headsign, String shape_dist_traveled, String timepoint) {
		this.trip_id = trip_id;
		this.arrival_time = arrival_time;
		this.stop_id = stop_id;
		this.stop_sequence = stop_sequence;
		this.pickup_type = pickup_type;
		this.drop_off_type = drop_off_type;
		this.stop_headsign = stop_headsign;
		this.shape_dist_traveled = shape_dist_traveled;
		this.timepoint = timepoint;
	}
}
