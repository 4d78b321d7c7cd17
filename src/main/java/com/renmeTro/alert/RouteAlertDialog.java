/*
 * Lets the user pick one of the route ids passed in the launching intent and one of seven fixed
 * delay values for the stop named in the intent. OK posts an inner runnable onto a main-thread
 * handler and finishes the activity. That runnable later sets a one-shot alarm that broadcasts to
 * AlertReceiver and stores the stop, route and delay through CommentsDataSource. Dismiss only
 * finishes the activity, so nothing is scheduled or stored.
 */
package com.renmeTro.alert;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmeTro.R;
import com.renmeTro.database.CommentsDataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Deprecated!
 */
@Deprecated
public class RouteAlertDialog extends Activity{

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; a posted
	 * runnable runs after the click handler returns, which is after finish() has been called.
	 */
	Handler handler = new Handler();
	private String stopId = null;

	/**
	 * Values shown by the second spinner; the chosen one is passed unchanged to setAlerts.
	 */
	List<Integer> alertDelay;
	List<String> routeid;
	Context mContext;

	private Spinner spinner1, spinner2;
	private Button buttonOk;
	private Button buttonDismiss;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_alert_dialog);
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry both extras: stopId is dereferenced by toString() below
		// and routeid backs the first spinner's adapter.
		stopId = bundle.getString("stopId");
		routeid = bundle.getStringArrayList("routeid");
		mContext = getApplicationContext();

		alertDelay = new ArrayList<Integer>();
		alertDelay.add(5);
		alertDelay.add(10);
		alertDelay.add(15);
		alertDelay.add(20);
		alertDelay.add(30);
		alertDelay.add(45);
		alertDelay.add(60);

		TextView stopIdText = (TextView)findViewById(R.id.routedialogbuslable);
		// append keeps the label text from the layout and adds the stop id after it.
		stopIdText.append(stopId.toString());

		spinner1 = (Spinner) findViewById(R.id.routedialogspinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routeid);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(adapter);

		spinner2 = (Spinner) findViewById(R.id.routedialogspinner2);
		ArrayAdapter<Integer> adapter2 = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, alertDelay);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter2);

		// The buttons are hidden where the layout is a dialog's content with buttons of its own.
		findViewById(R.id.routedialogbuttons).setVisibility(View.VISIBLE);
		buttonOk = (Button) findViewById(R.id.routedialogbuttonok);
		buttonDismiss = (Button) findViewById(R.id.routedialogbuttondismiss);
		buttonDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();

			}});

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String selectedBus = String.valueOf(spinner1.getSelectedItem());
				// The spinner holds Integers, so this round-trips through a String, e.g. 15
				// becomes "15" and then 15.
				int selectedDistance = Integer.parseInt(String.valueOf(spinner2.getSelectedItem()));
				// mContext is the application context, so the runnable can still use it after this
				// activity has finished.
				handler.post(new SetAlertThread(mContext, stopId, selectedBus, selectedDistance));
				finish();

			}});

	}

	/**
	 * Holds copies of the selections taken at click time, so later spinner changes do not affect
	 * what run() stores.
	 */
	private class SetAlertThread implements Runnable {
		Context mContext;
		String stopId;
		String selectedBus;
		int selectedDistance;

		private SetAlertThread(Context context, String stopId, String selectedBus, int selectedDistance){
			mContext = context;
			this.stopId = stopId;
			this.selectedBus = selectedBus;
			this.selectedDistance = selectedDistance;
		}

		public void run() {

			Calendar cal = Calendar.getInstance();
			// The alarm is set for 3 seconds after run() executes; the receiver then reads the
			// alert stored below.
			cal.add(Calendar.SECOND, 3);

			Intent intent = new Intent(mContext, AlertReceiver.class);
			// Request code 0 and the same explicit intent resolve to the same PendingIntent on
			// every call, so a later set() replaces a pending alarm for AlertReceiver instead of
			// adding another.
			PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when it
			// fires.
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

			CommentsDataSource cd = new CommentsDataSource(mContext);
			cd.open();
			// This path stores no direction and no final alert time, so both are passed as null.
			cd.setAlerts(stopId, selectedBus, null, selectedDistance, null);
			cd.close();
		}
	}

}
