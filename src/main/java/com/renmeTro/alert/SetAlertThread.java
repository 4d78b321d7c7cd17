/*
 * Schedules a one-shot broadcast to AlertReceiver three seconds after run() executes, then writes
 * the alert (stop, bus, direction, time, optional final alert time) through CommentsDataSource.
 * The constructors differ only in whether finalAlertTime is set. The alarm and the database write
 * happen on whatever thread runs it, which is the main handler in the dialogs that post it.
 */
package com.renmeTro.alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renmeTro.database.CommentsDataSource;

import java.util.Calendar;

public class SetAlertThread implements Runnable {
	Context mContext;
	String stopId;
	String selectedBus;
	String selectedBusDirection;
	int selectedTime;
	/**
	 * Stays null with the five-argument constructor and is passed straight to setAlerts.
	 */
	String finalAlertTime;
	
	public SetAlertThread(Context context, String stopId, String selectedBus, String selectedBusDirection, int selectedTime){
		mContext = context;
		this.stopId = stopId;
		this.selectedBus = selectedBus;
		this.selectedBusDirection = selectedBusDirection;
		this.selectedTime = selectedTime;
	}
	
	public SetAlertThread(Context context, String stopId, String selectedBus, String selectedBusDirection, int selectedTime, String finalAlertTime){
		mContext = context;
		this.stopId = stopId;
		this.selectedBus = selectedBus;
		this.selectedBusDirection = selectedBusDirection;
		this.selectedTime = selectedTime;
		this.finalAlertTime = finalAlertTime;
	}
	
	
	public void run() {
		Calendar cal  = Calendar.getInstance();
		// The delay is measured from the moment run() executes, not from construction.
		cal.add(Calendar.SECOND, 3);
		
		Intent intent = new Intent(mContext, AlertReceiver.class);
		// The same request code and intent give the same PendingIntent, so each run replaces any
		// alarm still pending for AlertReceiver.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		
		CommentsDataSource cd = new CommentsDataSource(mContext);
		// open and close bracket the single setAlerts write.
		cd.open();
		cd.setAlerts(stopId, selectedBus, selectedBusDirection, selectedTime, finalAlertTime);
		cd.close();
		
	}
}
