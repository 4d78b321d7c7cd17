// Stand-in for Google Play services maps UiSettings: the map's controls; the setters only store.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean allGestures = true;
	private boolean compass = true;
	private boolean myLocationButton = true;
	private boolean zoomControls = true;

	UiSettings() {}

	public void setAllGesturesEnabled(boolean enabled) {
		allGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}
}
