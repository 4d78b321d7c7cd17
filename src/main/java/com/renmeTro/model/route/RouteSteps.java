package com.renmeTro.model.route;

/**
 * One step of a leg. mode is the travel_mode ("TRANSIT" for a bus, "WALKING"…); the transit fields
 * are null for a step that is not a transit step.
 */
public class RouteSteps {
	private String mode;
	private String html_instructions;
	private String polyline;
	private String transit_details_bus_short_name;
	private String transit_details_bus_name;
	private String departure_stop;
	private String departure_Stop_time;

	public RouteSteps(String mode, String html_instructions, String polyline,
			String transit_details_bus_short_name,
			String transit_details_bus_name, String departure_stop,
			String departure_Stop_time) {
		this.mode = mode;
		this.html_instructions = html_instructions;
		this.polyline = polyline;
		this.transit_details_bus_short_name = transit_details_bus_short_name;
		this.transit_details_bus_name = transit_details_bus_name;
		this.departure_stop = departure_stop;
		this.departure_Stop_time = departure_Stop_time;
	}

	public String getMode() {
		return mode;
	}

	public String getHtml_instructions() {
		return html_instructions;
	}

	/**
	 * The step's path as a Google encoded polyline.
	 */
	public String getPolyline() {
		return polyline;
	}

	public String getTransit_details_bus_short_name() {
		return transit_details_bus_short_name;
	}

	public String getTransit_details_bus_name() {
		return transit_details_bus_name;
	}

	public String getDeparture_stop() {
		return departure_stop;
	}

	public String getDeparture_Stop_time() {
		return departure_Stop_time;
	}
}
