// Stand-in for Google Play services maps Projection: the visible region is a box centred on the
// camera target, 720 / 2^zoom degrees wide and high (a 512-px wide screen).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	static final int SCREEN_PX = 512;
	static final double SCREEN_DEGREES = 720.0;

	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double half = SCREEN_DEGREES / Math.pow(2, camera.zoom) / 2;
		LatLng t = camera.target;
		return new VisibleRegion(new LatLngBounds(
				new LatLng(t.latitude - half, t.longitude - half),
				new LatLng(t.latitude + half, t.longitude + half)));
	}
}
