// Stand-in for Google Play services maps CameraUpdateFactory: makes camera moves. A bounds move
// centres on the bounds and picks the zoom at which they fit the stand-in's visible region
// (Projection: 720 / 2^zoom degrees across a 512-px screen), less the padding on each side.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private static final float MAX_ZOOM = 21f;

	private CameraUpdateFactory() {}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
		int usable = Projection.SCREEN_PX - 2 * padding;
		if (usable > 0) {
			span = span * Projection.SCREEN_PX / usable;
		}
		float zoom = MAX_ZOOM;
		if (span > 0) {
			zoom = (float) Math.min(MAX_ZOOM, Math.log(Projection.SCREEN_DEGREES / span) / Math.log(2));
		}
		return new CameraUpdate(centre, zoom);
	}
}
