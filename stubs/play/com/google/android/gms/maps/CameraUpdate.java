// Stand-in for Google Play services maps CameraUpdate: a camera move, kept as its new target and
// (unless the move keeps the zoom) its new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target, zoom == null ? current.zoom : zoom.floatValue());
	}
}
