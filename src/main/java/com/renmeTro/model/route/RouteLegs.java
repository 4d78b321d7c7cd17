package com.renmeTro.model.route;

import java.util.List;

/**
 * One leg of a Directions route: the times and duration are the JSON's display texts, and the
 * steps are kept in the order the route takes them.
 */
public class RouteLegs {
	private String arrival_time;
	private String departure_time;
	private String duration;
	private List<RouteSteps> stepsList;

	public RouteLegs(String arrival_time, String departure_time,
			String duration, List<RouteSteps> stepsList) {
		this.arrival_time = arrival_time;
		this.departure_time = departure_time;
		this.duration = duration;
		this.stepsList = stepsList;
	}

	public String getArrival_time() {
		return arrival_time;
	}

	public String getDeparture_time() {
		return departure_time;
	}

	public String getDuration() {
		return duration;
	}

	public List<RouteSteps> getStepsList() {
		return stepsList;
	}
}
