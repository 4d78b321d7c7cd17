/*
 * Slides a marker to a target position by reposting one Runnable on a Handler of the calling
 * thread. Each frame turns the elapsed time into an eased fraction and asks the given interpolator
 * for the point at that fraction.
 */
package com.renmeTro.util;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a marker to its new position over three seconds, a frame every 16 ms.
 */
public class MarkerAnimation {
	static final float DURATION_IN_MS = 3000;

	public static void animateMarker(final Marker marker, final LatLng finalPosition,
			final LatLngInterpolator latLngInterpolator) {
		final LatLng startPosition = marker.getPosition();
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Clamping at 1 makes the last frame land exactly on finalPosition; for example,
				// 1500 ms elapsed gives t = 0.5.
				float t = Math.min(1, (SystemClock.uptimeMillis() - start) / DURATION_IN_MS);
				float v = interpolator.getInterpolation(t);
				marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
				if (t < 1) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}
}
