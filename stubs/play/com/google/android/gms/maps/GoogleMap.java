// Stand-in for Google Play services maps GoogleMap: keeps its markers, polylines and camera. A
// camera move applies at once (animate = move) and the camera-change listener hears of it
// afterwards, posted to the main looper; the map's first showing posts one such call too.
// getMarkers(), getPolylines() and clickMarker(Marker) let tests see and tap what it shows.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private boolean shown;

	GoogleMap() {}

	/** Called by the fragment or view that owns the map when it is first shown. */
	void onShown() {
		if (!shown) {
			shown = true;
			postCameraChange();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
		postCameraChange();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The markers on the map, in the order they were added; removed ones are gone. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
	}

	/**
	 * A person tapping the marker: hands it to the marker-click listener and returns what that
	 * returns (false without a listener). The marker must be on this map and visible.
	 */
	public boolean clickMarker(Marker marker) {
		if (!markers.contains(marker) || !marker.isVisible()) {
			throw new IllegalArgumentException("marker is not shown on this map: " + marker.getTitle());
		}
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	private void postCameraChange() {
		final CameraPosition position = camera;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the call runs, so one cleared meanwhile is not called.
				OnCameraChangeListener listener = cameraChangeListener;
				if (listener != null) {
					listener.onCameraChange(position);
				}
			}
		});
	}
}
