// Stand-in for Google Play services maps Marker: a marker on a GoogleMap stand-in. The map makes
// it with the list of markers it shows; remove() takes it out of that list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final String title;
	private final String snippet;
	private LatLng position;
	private boolean visible = true;

	public Marker(MarkerOptions options, List<Marker> owner) {
		this.owner = owner;
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.position = options.getPosition();
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** No info window is ever shown by the stand-in. */
	public boolean isInfoWindowShown() {
		return false;
	}

	public void remove() {
		owner.remove(this);
	}
}
