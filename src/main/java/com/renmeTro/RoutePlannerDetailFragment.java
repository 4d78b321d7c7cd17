/*
 * Shows one planned transit trip from the hosting activity's intent extras, which hold a "count"
 * and, per leg i, "bus", "busName", "stopName", "stopTime" and "polyline" strings. onCreateView
 * must run first, because it inflates the offscreen marker view and finds the MapView and list.
 * onActivityCreated then draws all legs on the map, fills the list, and wires list taps to a
 * dialog. The dialog can dial transit, save a favorite through CommentsDataSource or queue a
 * SetAlertThread. The MapView is fed each fragment lifecycle callback, as the Maps API requires.
 */
package com.renmeTro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.renmeTro.alert.SetAlertThread;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.util.DirectionsJSONParser;
import com.renmeTro.util.Log;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RoutePlannerDetailFragment extends SherlockFragment {
	/**
	 * Packs the two strings into the arguments bundle of a fresh fragment.
	 */
	public RoutePlannerDetailFragment newInstance(String bus, String polyline) {
		RoutePlannerDetailFragment f = new RoutePlannerDetailFragment();
		Bundle args = new Bundle();
		args.putString("bus", bus);
		args.putString("polyline", polyline);
		f.setArguments(args);
		return f;
	}

	private GoogleMap mMap;
	private MapView mMapView;
	ListView listView;
	/**
	 * 12-hour time with an AM/PM marker, such as "01:30PM"; one static instance is shared by every
	 * fragment.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("hh:mmaa",
			Locale.CANADA);
	private Activity mContext;
	/**
	 * The dialog's switch cases 0 to 3 rely on this order.
	 */
	static final CharSequence[] items = { "Call Transit", "Add To Favorite",
			"Add Alert", "Close" };
	/**
	 * A single marker view is reused for every leg: its text is changed and then it is redrawn
	 * into a new bitmap each time.
	 */
	private View marker;
	private TextView customMarkernumTxt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.route_planner_detail, container,
				false);
		// Inflated without attaching to the container, so it is only ever drawn offscreen by
		// createDrawableFromView.
		marker = inflater.inflate(R.layout.custom_marker_layout, container,
				false);
		customMarkernumTxt = (TextView) marker.findViewById(R.id.num_txt);

		mMapView = (MapView) view.findViewById(R.id.route_detail_map);
		mMapView.onCreate(savedInstanceState);

		listView = (ListView) view.findViewById(R.id.route_detail_list);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mContext = getActivity();
		// When no map is returned, the map view is hidden and only the list is shown.
		mMap = mMapView.getMap();
		if (mMap != null) {
			UiSettings mapUi = mMap.getUiSettings();
			mapUi.setAllGesturesEnabled(true);
			mapUi.setCompassEnabled(false);
			mapUi.setMyLocationButtonEnabled(false);
			mapUi.setZoomControlsEnabled(false);
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			setUpMapMaker();
		} else {
			mMapView.setVisibility(View.GONE);
		}
		setUpDtailList();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A new data source per tap: it is opened for the stop lookup and closed before
				// the dialog shows, then reopened for writing if a favorite is added.
				final CommentsDataSource cd = new CommentsDataSource(mContext);

				@SuppressWarnings("unchecked")
				final HashMap<String, String> selectedItem = (HashMap<String, String>) parent
						.getAdapter().getItem(position);
				try {

					cd.open();
					// value1 is "Bus <id>" from putData, so dropping three characters and trimming
					// turns "Bus 52" into "52". The stop name loses its first four characters and
					// is lowercased before the lookup. A short string or a failed lookup falls to
					// the catch below.
					final String bus = selectedItem.get("value1").substring(3)
							.trim();
					final String stopName = selectedItem.get("value3")
							.substring(4).trim().toLowerCase();
					final String stop = ""
							+ cd.getStopByName(stopName).getId();
					final String direction = selectedItem.get("value2").trim();
					final String timeString = selectedItem.get("value4").trim();
					cd.close();
					AlertDialog.Builder dialogAlert = new AlertDialog.Builder(
							getActivity());
					dialogAlert.setTitle("Bus: " + bus + "\nDirection: "
							+ direction);
					// The cases below follow the order of items: call, favourite, alert, dismiss.
					dialogAlert.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int item) {
									switch (item) {
									case 0:
										Intent callIntent = new Intent(
												Intent.ACTION_CALL);
										callIntent
												.setData(Uri
														.parse("tel:902 480 8000"));
										startActivity(callIntent);
										break;
									case 1:

										// The write is posted to the current thread's looper, so
										// it runs after this click callback returns.
										new Handler().post(new Runnable() {

											@Override
											public void run() {

												// adding route to the database
												cd.openWrite();
												cd.setFavorite(bus, stop, null,
														direction);
												cd.close();
											}
										});
										break;
									case 2:
										// shutdown after submit lets an already queued task finish
										// while accepting no more.
										ExecutorService thread = Executors
												.newFixedThreadPool(2);
										try {
											// Used only as a check: a non-numeric route such as
											// "52A" throws here, so no alert is submitted and the
											// "No GoTime" toast is shown instead.
											Integer.parseInt(bus);
											thread.submit(new SetAlertThread(
													mContext, stop, bus,
													direction, 5, timeString));
											Log.d("RoutePlannerDetails",
													"Adding Alert Stop:" + stop
															+ " Bus:" + bus
															+ " Direction:"
															+ direction
															+ " String Time:"
															+ timeString);
											Toast.makeText(
													mContext,
													"Adding Alert for bus:"
															+ bus,
													Toast.LENGTH_LONG).show();

										} catch (NumberFormatException e) {
											e.printStackTrace();
											Toast.makeText(
													mContext,
													"No GoTime available for bus: "
															+ bus,
													Toast.LENGTH_SHORT).show();
										}
										thread.shutdown();

										break;
									case 3:
										dialog.dismiss();
										break;
									}
								}
							});
					AlertDialog alert = dialogAlert.create();
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
					cd.close();
					Toast.makeText(mContext,
							"ERROR Update not available for the stop",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

	}

	/**
	 * Each leg's encoded polyline is decoded and appended to one point list, and a bus-number
	 * marker is placed at that leg's first point. The combined points are drawn as one blue line,
	 * and the camera is fitted to a sample of them. Each leg needs at least one decoded point, or
	 * get(0) throws.
	 */
	private void setUpMapMaker() {
		List<LatLng> listPolyline = new ArrayList<LatLng>();
		MapsInitializer.initialize(getActivity());

		Bundle extra = getActivity().getIntent().getExtras();
		final int count = Integer.parseInt(extra.getString("count"));
		String polyline;
		DirectionsJSONParser directionsJSONParser;
		List<LatLng> polylineDecoded;
		for (int i = 0; i < count; i++) {
			polyline = extra.getString("polyline" + i);
			directionsJSONParser = new DirectionsJSONParser();
			polylineDecoded = directionsJSONParser.decodePoly(polyline);
			listPolyline.addAll(polylineDecoded);
			// Set before rendering, because the shared marker view is snapshotted with whatever
			// text it holds.
			customMarkernumTxt.setText(extra.getString("bus" + i));
			mMap.addMarker(new MarkerOptions()
					.position(polylineDecoded.get(0))
					.title("Bus " + extra.getString("bus" + i))
					.snippet("via " + extra.getString("stopName" + i))
					.icon(BitmapDescriptorFactory
							.fromBitmap(createDrawableFromView(getActivity(),
									marker))));

		}

		PolylineOptions rectLine = new PolylineOptions().width(8).color(
				Color.BLUE);
		// Traversing through all the routes
		for (int i = 0; i < listPolyline.size(); i++) {
			rectLine.add(listPolyline.get(i));
		}
		// Adding route on the map
		mMap.addPolyline(rectLine);
		LatLngBounds.Builder bc = new LatLngBounds.Builder();
		// Samples about 30 points for the bounds. For example, 95 points gives a step of 3,
		// including indices 3, 6 … 93. Fewer than 30 points gives a step of 0, forced to 1, so
		// every point from index 1 is included.
		int listCount = listPolyline.size() / 30;
		if (listCount == 0) {
			listCount = 1;
		}
		for (int i = listCount; i < listPolyline.size(); i += listCount) {
			bc.include(listPolyline.get(i));
		}
		// The last point is always included; an empty list would throw here.
		bc.include(listPolyline.get(listPolyline.size() - 1));
		// Bounds are applied on the first camera change, since newLatLngBounds with padding needs
		// a map that has been laid out. The listener then removes itself so later user pans are
		// not overridden.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(),
						80));
				mMap.setOnCameraChangeListener(null);
			}
		});

	}

	/**
	 * Renders a view that was never attached into a bitmap. It is measured and laid out against
	 * the screen size, and the bitmap takes the measured size. The context must be an Activity for
	 * the cast.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels,
				displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * Only value1 and value2 are shown; value3 and value4 ride along for the tap handler.
	 */
	private void setUpDtailList() {
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), putData(),
				android.R.layout.simple_expandable_list_item_2, new String[] {
						"value1", "value2" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		listView.setAdapter(adapter);
	}

	private List<HashMap<String, String>> putData() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		Bundle extra = getActivity().getIntent().getExtras();
		int count = Integer.parseInt(extra.getString("count"));

		for (int i = 0; i < count; i++) {
			HashMap<String, String> data = new HashMap<String, String>();
			// Strips the bus id's length from the front of busName. For example, bus "52" and
			// busName "52 Downtown" gives substring(2) = " Downtown", then "Downtown".
			data.put("value1", "Bus " + extra.getString("bus" + i));
			data.put(
					"value2",
					extra.getString("busName" + i)
							.substring(
									extra.getString("bus" + i).trim().length())
							.trim());
			data.put("value3", extra.getString("stopName" + i));
			data.put("value4", extra.getString("stopTime" + i));

			list.add(data);
		}

		return list;
	}

	/**
	 * Minutes since midnight from an sdf string. For example, "01:30PM" gives HOUR_OF_DAY 13, so
	 * 13*60+30 = 810. An unparsable string gives 0.
	 */
	private int convertTimeStringtoIntMinutes(String timeString) {
		int hrs_times_60 = 0, min = 0, timetoBus;
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdf.parse(timeString));
			hrs_times_60 = (calendar.get(Calendar.HOUR_OF_DAY) * 60);
			min = (calendar.get(Calendar.MINUTE));
			timetoBus = min + hrs_times_60;
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		return timetoBus;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the hosting activity; false is returned in every case.
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// MapView needs these lifecycle calls forwarded to keep its map running and release it.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

}
