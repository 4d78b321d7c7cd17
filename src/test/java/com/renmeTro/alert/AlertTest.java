/*
 * Robolectric tests cover bus alerts: adding one from the stop map's marker menu, from the route
 * list and from the route alert screens, switching it off in the alert list, and what a fired
 * alarm does. alerts() reads the stored rows back through CommentsDataSource, while alarms,
 * notifications, toasts and started activities are read through Robolectric shadows. feed() writes
 * a GTFS-realtime trip-updates file into a temporary folder and points
 * ConnectDatabase.TRIP_UPDATES_URL at it, so a fired alarm sees arrival times that the test chose.
 * waitUntil polls for results the alarm or screens produce later.
 */
package com.renmeTro.alert;

import static org.junit.Assert.*;
import static com.renmeTro.RouteListTest.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.transit.realtime.GtfsRealtime.*;
import com.renmeTro.*;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.database.ConnectDatabase;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	/**
	 * TemporaryFolder deletes the feed files written by feed() after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * JUnit creates a new instance for each test, so these fields refer to that test's application
	 * and its shadowed AlarmManager.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() {
		LocalAddresses.pointAtNothing();
	}

	/** The stored alerts as "stop route minutes direction status" lines. */
	private List<String> alerts() {
		CommentsDataSource cd = new CommentsDataSource(app);
		cd.open();
		Cursor c = cd.getAllAlerts();
		List<String> rows = new ArrayList<String>();
		// The loop starts at the cursor's current position without calling moveToFirst, so it
		// relies on getAllAlerts returning a cursor already on its first row.
		for (; !c.isAfterLast(); c.moveToNext()) {
			// A null direction column prints as the text null, as in "1001 2 10 null 1".
			rows.add(c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5) + " " + c.getInt(7));
		}
		c.close();
		cd.close();
		return rows;
	}

	@Test
	public void alertAddedOnStopIsListedSwitchedOffAndDroppedByTheAlarm() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.button_stops).performClick();
		StopActivity stops = Robolectric.buildActivity(StopActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final GoogleMap map = ((SupportMapFragment) stops.getSupportFragmentManager().findFragmentById(R.id.mapfragment1)).getMap();
		// The map shows the six stops before a marker is clicked.
		waitUntil(() -> map.getMarkers().size() == 6);
		for (Marker m : map.getMarkers()) {
			if (m.getSnippet().equals("1001")) map.clickMarker(m);
		}
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the marker menu opens the alert dialog; the wait below ends once a dialog
		// other than the menu is the latest.
		shadowOf(menu).clickOnItem(2); // Add Alert
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bus Stop: 1001", ((TextView) dialog.findViewById(R.id.routedialogbuslable)).getText().toString());
		Spinner routes = (Spinner) dialog.findViewById(R.id.routedialogspinner1);
		// The spinner holds the three routes at stop 1001, and "2" is at position 1.
		assertEquals(3, routes.getCount());
		assertEquals("2", routes.getItemAtPosition(1));
		routes.setSelection(1);
		((Spinner) dialog.findViewById(R.id.routedialogspinner2)).setSelection(1); // 10 minutes
		// Taken just before OK, so the alarm time can be checked against the click.
		long clicked = System.currentTimeMillis();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[1001 2 10 null 1]", alerts().toString());
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlertReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The first check is scheduled about 3 s after the click, with 1000 ms of tolerance.
		assertEquals(clicked + 3000, alarm.getTriggerAtMs(), 1000);

		main.findViewById(R.id.button_alerts).performClick();
		AlertActivity list = Robolectric.buildActivity(AlertActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list_view_alert);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("2", ((TextView) row.findViewById(R.id.alertBus)).getText().toString());
		assertEquals("1001", ((TextView) row.findViewById(R.id.alertStop)).getText().toString());
		CheckBox box = (CheckBox) row.findViewById(R.id.alertCheckBox1);
		assertTrue(box.isChecked());
		// Unchecking keeps the row but sets its status to 0.
		box.performClick();
		assertEquals("[1001 2 10 null 0]", alerts().toString());
		assertEquals("Alert will be removed on next check", ShadowToast.getTextOfLatestToast());
		// Binding the row again from the list's cursor must not write the old checked state back.
		rows.getAdapter().getView(0, row, rows); // the row rebound from the list's cursor
		assertEquals("[1001 2 10 null 0]", alerts().toString());

		// Firing the alarm drops the switched-off alert, and waitUntil polls until the table is
		// empty.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		waitUntil(() -> alerts().isEmpty());
	}

	@Test
	public void alertForAnotherRouteThanTheTappedRowsFiresForThatRoute() throws Exception {
		// Route 2's next bus reaches stop 1001 in 4 min 30 s.
		feed(new String[] { "2" }, new int[] { 4 * 60 + 30 });
		Intent stop = new Intent(app, RouteListActivity3.class).putExtra("stop", "1001").putExtra("bus", "80")
				.putExtra("direction", "Sackville");
		RouteListActivity3 list = Robolectric.buildActivity(RouteListActivity3.class, stop).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.list_view_buslist);
		waitUntil(() -> rows.getAdapter() != null);
		rows.performItemClick(null, 1, 0);
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(2); // Add Alert
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner routes = (Spinner) dialog.findViewById(R.id.routedialogspinner1);
		// The dialog preselects the route from the intent's "bus" extra, not the route of the
		// tapped row.
		assertEquals("80", routes.getSelectedItem());
		routes.setSelection(1); // route 2
		((Spinner) dialog.findViewById(R.id.routedialogspinner2)).setSelection(1); // 10 minutes
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1001 2 10 null 1]", alerts().toString());
		// Saving from the route list leaves the list open.
		assertFalse(list.isFinishing());

		// 4 min 30 s is within the 10-minute lead, so the alarm removes the alert and starts
		// AlertDismissDialog for route 2.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		waitUntil(() -> alerts().isEmpty());
		Robolectric.buildActivity(AlertDismissDialog.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		assertEquals("Your bus:2 will be here soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void routeAlertScreensStoreTheChosenRouteAndMinutesAndClose() {
		Intent pick = new Intent(app, RouteAlertDialog.class).putExtra("stopId", "1002")
				.putStringArrayListExtra("routeid", new ArrayList<String>(Arrays.asList("7", "80")));
		// Position 1 of the route spinner is "80", from the "routeid" extra, and position 2 of the
		// minutes spinner is 15.
		RouteAlertDialog screen = Robolectric.buildActivity(RouteAlertDialog.class, pick).setup().get();
		((Spinner) screen.findViewById(R.id.routedialogspinner1)).setSelection(1);
		((Spinner) screen.findViewById(R.id.routedialogspinner2)).setSelection(2); // 15 minutes
		screen.findViewById(R.id.routedialogbuttonok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK stores the alert, schedules the alarm and finishes this screen.
		assertTrue(screen.isFinishing());
		assertEquals("[1002 80 15 null 1]", alerts().toString());
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

		// The dialog's own screen, as AlertThread2 starts it without a fragment manager.
		RouteAlertDialogSupport host = Robolectric.buildActivity(RouteAlertDialogSupport.class,
				pick.setClass(app, RouteAlertDialogSupport.class)).setup().get();
		// The negative button of the hosted dialog finishes its host activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.isFinishing());
	}

	/** A trip-updates feed: each route's next bus at stop 1001 this many seconds from now. */
	private void feed(String[] routes, int[] seconds) throws Exception {
		FeedMessage.Builder feed = FeedMessage.newBuilder().setHeader(FeedHeader.newBuilder().setGtfsRealtimeVersion("2.0"));
		// GTFS-realtime arrival times are in seconds since the epoch, so milliseconds are divided
		// by 1000.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < routes.length; i++) {
			// Each route gets one entity with a unique id "e" + i and a single arrival at stop
			// 1001. routes and seconds must have the same length.
			feed.addEntity(FeedEntity.newBuilder().setId("e" + i).setTripUpdate(TripUpdate.newBuilder()
					.setTrip(TripDescriptor.newBuilder().setRouteId(routes[i]))
					.addStopTimeUpdate(TripUpdate.StopTimeUpdate.newBuilder().setStopId("1001")
							.setArrival(TripUpdate.StopTimeEvent.newBuilder().setTime(now + seconds[i])))));
		}
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		feed.build().writeTo(out);
		out.close();
		// The field is static, so this file: URI stays in effect until something sets it again.
		ConnectDatabase.TRIP_UPDATES_URL = file.toURI().toString();
	}

	@Test
	public void alarmAnnouncesDueBusNotifiesFarBusAndDropsNoService() throws Exception {
		// Route 2 is due in 5 min 30 s and route 80 in 40 min 30 s.
		feed(new String[] { "2", "80" }, new int[] { 5 * 60 + 30, 40 * 60 + 30 });
		// run() is called directly, so each alert is stored and its alarm scheduled on this thread
		// before the next line.
		new SetAlertThread(app, "1001", "2", null, 10).run();
		new SetAlertThread(app, "1001", "80", null, 10).run();
		new SetAlertThread(app, "1001", "7", null, 10).run(); // route 7 does not stop at 1001
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		long fired = System.currentTimeMillis();
		// Route 2, within its 10-minute lead, is announced and dropped. Route 7, absent from the
		// feed, is dropped with a toast. Only route 80 remains.
		waitUntil(() -> alerts().size() == 1);
		assertEquals("[1001 80 10 null 1]", alerts().toString());

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlertDismissDialog.class.getName(), started.getComponent().getClassName());
		AlertDismissDialog due = Robolectric.buildActivity(AlertDismissDialog.class, started).setup().get();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your bus:2 will be here soon", shadowOf(shown).getMessage().toString());
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(due.isFinishing());
		assertEquals("No Service avaliable for bus: 7", ShadowToast.getTextOfLatestToast());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getNotification(100180);
		assertEquals("Bus 80 at 1001", shadowOf(n).getContentTitle().toString());
		// Route 80 is 40 min 30 s away against a 10-minute lead, and the text reads 30min.
		assertEquals("Alert in 30min", shadowOf(n).getContentText().toString());
		assertEquals(R.drawable.notification_bus_icon, n.icon);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(AlertActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The next check is scheduled about one minute after the fire, with 5 s of tolerance.
		assertEquals(fired + 60000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(), 5000);
	}
}
