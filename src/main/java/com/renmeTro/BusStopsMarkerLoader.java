/*
 * Builds map markers for the bus stops inside a latitude/longitude box, off the UI thread. The
 * constructor captures the box and the zoom level. loadInBackground queries the local stops data
 * source for that box and turns each row into a marker keyed by its stop id. It returns an empty
 * map when zoom is below 14 or the query gives no cursor.
 */
package com.renmeTro;

import android.content.Context;
import android.database.Cursor;

import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.util.SimpleResultLoader;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class BusStopsMarkerLoader extends SimpleResultLoader<HashMap<String, MarkerOptions>> {
	private static final String stopsUrl = "http://203.0.113.14/phpgtfsmysql/getStops.php?"
			+ "bottomLat=%s" + "&topLat=%s" + "&bottomLon=%s" + "&topLon=%s";

	private double bottomLat;
	private double bottomLog;
	private double topLat;
	private double topLog;
	private float zoom;
	private Context context;

	public BusStopsMarkerLoader(Context context, double bl, double bg, double tl, double tg, float zoom) {
		super(context);
		this.context = context;
		bottomLat = bl;
		bottomLog = bg;
		topLat = tl;
		topLog = tg;
		this.zoom = zoom;
	}

	@Override
	public HashMap<String, MarkerOptions> loadInBackground() {
		HashMap<String, MarkerOptions> markers = new HashMap<String, MarkerOptions>();
		// Stops are only shown when zoomed in far enough
		if (zoom < 14) {
			return markers;
		}
		Cursor ourCursor = new CommentsDataSource(this.context).getStopsInsideScreen(bottomLat, bottomLog, topLat, topLog);

		if (ourCursor != null) {
			while (ourCursor.moveToNext()) {
				MarkerOptions markerStops = new MarkerOptions();
				markerStops.draggable(false);
				// Anchor at the horizontal centre and bottom edge, so the pin's tip rather than
				// its middle sits on the stop's coordinates.
				markerStops.anchor(0.5f, 1f);
				int sn = ourCursor.getInt(ourCursor.getColumnIndex("_id"));

				markerStops.position(new LatLng(ourCursor.getDouble(ourCursor.getColumnIndex("latt")), ourCursor
						.getDouble(ourCursor.getColumnIndex("log"))));
				// The snippet carries the same id string that is used as the map key, so a row
				// with a repeated id replaces the earlier marker.
				markerStops.snippet("" + sn);
				markerStops.title(ourCursor.getString(ourCursor.getColumnIndex("name")));

				markerStops.icon(BitmapDescriptorFactory.fromResource(R.drawable.busstop));

				markers.put("" + sn, markerStops);
			}
			// The cursor is closed only after every row is read; a null cursor skips this and
			// yields the empty map.
			ourCursor.close();

		}
		return markers;
	}

}
