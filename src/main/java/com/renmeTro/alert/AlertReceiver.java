/*
 * Runs on each alarm broadcast and reads every saved alert. Enabled alerts each go to a background
 * task that works out how many minutes remain until the bus; disabled alerts have their
 * notification cancelled and are removed. The task either uses the alert's final time or asks
 * BusTimesLoader for live arrivals that match route and direction. onPostExecute then either
 * re-arms the same broadcast a minute later and posts an ongoing notification, or clears the alert
 * and opens AlertDismissDialog. The receiver fields set in onReceive are shared by every task it
 * starts.
 */
package com.renmeTro.alert;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.renmeTro.R;
import com.renmeTro.RoutePlannerDetailFragment;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.database.ConnectDatabase;
import com.renmeTro.model.Alerts;
import com.renmeTro.util.BusTimesLoader;
import com.renmeTro.util.Log;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class AlertReceiver extends BroadcastReceiver {
	ConnectDatabase externalDB = new ConnectDatabase();
  	Context context;
  	AlarmManager am;
  	PendingIntent sender;
  	Intent intent;
  	CommentsDataSource cd;
  	String message = "Your bus:%s will be here soon";
  	private NotificationCompat.Builder mNotification;
    private NotificationManager nm;
  	/**
  	 * Parses and formats 12-hour clock text such as "07:45 PM"; several tasks share it, so each
  	 * use is synchronized on it.
  	 */
  	SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.CANADA);
  	HashSet<Integer> storedSetNotification = new HashSet<Integer>();
    int icon = R.drawable.ic_bus;
    CharSequence tickerText = "Alert";
    @Override
    public void onReceive(Context context, Intent intent) {
    	try{
    	this.context = context;
        this.intent = intent;
        cd = new CommentsDataSource(context);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Wraps the received intent itself, so the am.set call in onPostExecute fires this same
        // receiver again. With request code 0 the pending intent matches the earlier one, so each
        // new alarm replaces the previous one.
        sender = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        cd.open();
        Cursor cursor = cd.getAllAlerts();
        cd.close();
        while(!cursor.isAfterLast()){
        	// Columns value1 to value5 hold stop, bus, wait minutes, direction and final time.
        	String stop = cursor.getString(cursor.getColumnIndex("value1"));
        	String bus =  cursor.getString(cursor.getColumnIndex("value2"));
        	String waitTime = cursor.getString(cursor.getColumnIndex("value3"));
        	String direction = cursor.getString(cursor.getColumnIndex("value4"));
        	String finalTime = cursor.getString(cursor.getColumnIndex("value5"));
        	int alertStatus = cursor.getInt(cursor.getColumnIndex("status"));
        	Integer idDeleteTag = cursor.getInt(cursor.getColumnIndex("_id"));
        	
        	Log.d("AlertReceiverd", "stop:"+stop+" bus:"+bus+" waitime:"+waitTime+" direction:"+direction+" status"+alertStatus+" id"+idDeleteTag.toString());
            Alerts alert = new Alerts(stop,bus,waitTime,direction,finalTime,alertStatus+"",idDeleteTag.toString());
            // Each enabled alert gets its own task, and results come back independently on the
            // main thread.
            if(alertStatus > 0){
            	new backgroundCheckForBus().execute(alert);
            }else{
           		// The notification id is the stop and bus text joined and parsed, for example stop
           		// "3012" and bus "9" give 30129; the task uses the same formula. Non-numeric text
           		// or a number beyond int range throws here, and the catch below then ends the pass
           		// over the remaining alerts.
           		int noticeIndex = Integer.parseInt(stop+bus);	
            	removeAlert(noticeIndex, idDeleteTag);
            }
        	cursor.moveToNext();
        }
        cursor.close();
       }catch(Exception e){
    		Log.e("AlertReceiver", "ERROR: There was an error somewhere, but we still received an alarm");
    	   e.printStackTrace();
    	}    
   }
    
    /**
     * currentDate is captured when the task is created in onReceive; calendar is reused as scratch
     * space for each conversion below.
     */
    public class backgroundCheckForBus extends AsyncTask<Alerts, Void, Integer>{
    	
    	String stop,bus,direction;
    	int waitTime;
    	Calendar currentDate = Calendar.getInstance();
    	Calendar calendar = Calendar.getInstance();
    	Object idTag = null;
    	int noticeIndex = 0;
    	String finalTime = null;
    	boolean busFinalTimeset = false;
    	@Override
    	protected Integer doInBackground(Alerts... params) {
    		idTag = params[0].getIdTag();
    		stop = params[0].getStop();
        	bus =  params[0].getBus();
        	waitTime = Integer.parseInt(params[0].getWaitTime());
        	direction = params[0].getDirection();
        	finalTime = params[0].getFinalTime();
        	try {
        		// An unparseable id returns 0, which onPostExecute treats as no service, so the
        		// alert is removed with notification id 0.
        		noticeIndex = Integer.parseInt(stop+bus);	
        	} catch (NumberFormatException e) {
        		return 0;
        	}
        	
        	// Stays 0 when no row matches or an exception is caught below, and that leads to the
        	// no-service path.
        	int hrmBusTimeMinusCurrentTime = 0;      
        	// Today's date and the current seconds, with the hour and minute replaced by those of
        	// the final time.
        	Date finalTimeCalendar = new Date();//this field is used for Final Time
        	
            try {
            	if(finalTime != null){
            		Log.e("####", finalTime);
            		Date tempDate = RoutePlannerDetailFragment.sdf.parse(finalTime);
            		finalTimeCalendar.setHours(tempDate.getHours());
            		finalTimeCalendar.setMinutes(tempDate.getMinutes());
            		calendar.setTime(finalTimeCalendar);
            		int finalTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
            		int finalTimeMin = calendar.get(Calendar.MINUTE);

            		Log.d("Alert Receiver", "Final Time:"+finalTimeHour+":"+finalTimeMin+" Current Time:"+currentDate.get(Calendar.HOUR_OF_DAY)+":"+currentDate.get(Calendar.MINUTE));
            		Log.e("####CalendarBEFORE", ""+calendar.getTime());
            		// Moves the checkpoint to 17 minutes before the final time.
            		calendar.add(Calendar.MINUTE, -1*17);//we extra minus 17 minutes form final time
            		Log.e("####CalendarAFTER", ""+calendar.getTime());
            		Log.e("####CalendarCURRENT", ""+currentDate.getTime());
            		Log.e("####", "Future  Compaire :"+calendar.compareTo(currentDate));
            		Log.e("####", "Current Compaire :"+currentDate.compareTo(calendar));
            		// If now is at or before that checkpoint, the result is the final time in
            		// minutes after midnight. For example, a final time of 18:30 checked at 18:00
            		// (checkpoint 18:13) returns 1110. At 18:20 the check falls through to the
            		// live lookup.
            		if(currentDate.compareTo(calendar) < 1){
            			busFinalTimeset = true;
            			return finalTimeHour*60+finalTimeMin;
            		}
            	}
            	// loadInBackground runs directly on this worker thread.
            	BusTimesLoader busTimesLoader = new BusTimesLoader(context, stop, bus,direction);
        		ArrayList<Map<String, String>> busTimeList = busTimesLoader.loadInBackground();
        		if(busTimeList.size() > 0) {
        			for(Map<String, String> busTime:busTimeList){
        				String bus1Time = busTime.get("bus1");
		    			String bus2Time = busTime.get("bus2");
		    			String bus1Bus = busTime.get("route");
		    			String bus1Direction = busTime.get("direction");
		    			Log.d("Alert Receiver","Local BUS:"+bus+" RBus:"+bus1Bus+"  Local Direct:"+direction+" RDirect:"+bus1Direction);
                    	boolean directionSame = false;
                    	// The stored direction, lower-cased and trimmed, matches when it contains,
                    	// or is contained in, any '@'-separated part of the feed's direction. For
                    	// example, "downtown" matches "Express@Downtown Terminal". With no stored
                    	// direction any row matches, and the feed's direction is adopted.
                    	if(direction != null){
                    		direction = direction.toLowerCase().trim();
                    		String[] directionS = bus1Direction.split("@");
                    		for(String d :directionS ){
                    			d = d.toLowerCase().trim();
                    			Log.d("Alert Receiver","Direction Name1:"+d);
                    			Log.d("Alert Receiver","Direction Name2:"+direction);
                    			Log.d("Alert Receiver","Direction 1:"+direction.contains(d.trim()));
                    			Log.d("Alert Receiver","Direction 2:"+d.trim().contains(direction));
                    			if((direction.contains(d.trim()))||(d.trim().contains(direction))){
                    				directionSame = true;
                    				break;
                    			}else{
                    				directionSame = false;
                    			}
                    		}
                    	}else{
                    		if(bus1Direction != null){
                    			direction = bus1Direction.toLowerCase().trim();
                    		}
                    		directionSame = true;
                    	}
                    	//here we set the bus time for the next arrival
                    	Log.d("Alert Receiver","Before setting Bus alert : "+busFinalTimeset + " Bus time:"+bus1Time+" Bus:"+bus1Bus+"Bus2:"+bus2Time);
                    	// A time starting with "-" is unusable, so the second arrival is used
                    	// instead, or "No" if both start with "-".
                    	if(bus1Time.startsWith("-")){
                    		bus1Time = bus2Time.startsWith("-")? "No":bus2Time;
                    	}
                    	if((busFinalTimeset == false) && (bus1Time.contains("No") == false) && (bus1Time.equals("-")==false)){
                    		if(bus1Bus.equals(bus)){
	                    		if(directionSame){
	                    			Log.d("Alert Receiver","Setting Bus alert "+bus+" DirectionSame Match:"+directionSame);
	                    			// For "12 mins", dropping the last three characters leaves "12
	                    			// m". NumberFormat parses the leading number and stops at the
	                    			// letter, giving 12.
	                    			if(bus1Time.endsWith("mins")){
	                    				hrmBusTimeMinusCurrentTime = NumberFormat.getNumberInstance(Locale.CANADA).parse(bus1Time.substring(0, bus1Time.length()-3).trim()).intValue();
	                    			}else{
	                    				currentDate = Calendar.getInstance();
						 			    int cHours = currentDate.get(Calendar.HOUR_OF_DAY);
						 			    int cMinutes = currentDate.get(Calendar.MINUTE);
	                    				// A clock time becomes the minutes from now. For example,
	                    				// at 23:50 a bus at "12:05 AM" gives (0-23)*60+(5-50) =
	                    				// -1425, then +1440 = 15.
	                    				synchronized (sdf) { calendar.setTime(sdf.parse(bus1Time)); }
							 			int hours = calendar.get(Calendar.HOUR_OF_DAY);
							 			int min = calendar.get(Calendar.MINUTE);
	                    				int totalHour = (hours-cHours);
	                    				hrmBusTimeMinusCurrentTime = ((totalHour)*60)+(min - cMinutes);
	                    				if (hrmBusTimeMinusCurrentTime < 0) {
	                    					// A clock time earlier than now is after midnight.
	                    					hrmBusTimeMinusCurrentTime += 24*60;
	                    				}
	                    			}
	                    			Log.i("Alert Receiver","Bus Recived "+hrmBusTimeMinusCurrentTime);
	                    			// The first matching row decides the result, and later rows
	                    			// are ignored.
	                    			break;
	                    		}
	                		}
                    	}else{
                    		Log.d("Alert Receiver","busFinalTimeset: "+busFinalTimeset + " Bus time:"+bus1Time);
                    	}
        			}
		    		
        		}
        	} catch (Exception e) {
        		Log.e(this.getClass().getCanonicalName(), "ERROR Parsing Alert Receiver ", e);
        	}
        	
        	return hrmBusTimeMinusCurrentTime;
    	}
    	@Override
    	protected void onPostExecute(Integer hrmBusTimeMinusCurrentTime) {
    		if(hrmBusTimeMinusCurrentTime == 0){
    			Toast.makeText(context, "No Service avaliable for bus: "+bus, 3).show();
    			removeAlert(noticeIndex, idTag);
    		}else{
    			// Keep waiting when the final-time path was taken, or when the bus is further away
    			// than the saved wait. For example, a bus 12 minutes away with a wait of 5 re-arms
    			// the alarm, and one 4 minutes away ends the alert.
    			boolean busNotHere = (busFinalTimeset == true)?busFinalTimeset:(hrmBusTimeMinusCurrentTime > waitTime);//here is the code to wait for the bus value time before we clear the alarm
            	Log.d("Alert Receiver", "External bus time:"+hrmBusTimeMinusCurrentTime + " Saved bus wait time:"+waitTime+" Final Time:"+finalTime+" Current time:"+currentDate.getTimeInMillis()+" Sys time:"+System.currentTimeMillis());
    			if(busNotHere){
                    	// The next alarm is 60 seconds after currentDate, which is the task's
                    	// creation time, or the moment it was reset on the clock-time path.
                    	currentDate.add(Calendar.SECOND, 60);//adds 60 seconds
                    	
                    	// For more than 60 minutes the value is split into hours and minutes and
                    	// shown as clock text; for example, 125 becomes "in 02:05 AM". Otherwise
                    	// it is shown as plain minutes.
                    	int alertMin = hrmBusTimeMinusCurrentTime - waitTime;
                    	String alertIn;
                    	if(alertMin > 60){
                    			int hours = alertMin / 60; 
                    		    int min = alertMin % 60; 
                    		    Date d = new Date();
                    		    d.setHours(hours);
                    		    d.setMinutes(min);
                    		    calendar.setTime(d);
                    		    synchronized (sdf) { alertIn = "in " + sdf.format(d); }
                    	}else{
                    		alertIn = "in " + alertMin + "min";
                    	}
                    	
                    	CharSequence contentTitle = "Bus " + bus +" at " + stop;
                		CharSequence contentText = "Alert " + alertIn;
                		Intent notificationIntent = new Intent(context, AlertActivity.class);
                		// Tapping the notification opens the alert list.
                		PendingIntent contentIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                		
                		mNotification = new NotificationCompat.Builder(context)
	                        .setContentTitle(contentTitle)
	                        .setContentText(contentText)
	                        .setSmallIcon(R.drawable.notification_bus_icon) 
	                        .setContentIntent(contentIntent);
                		
                    	// Re-arms this receiver through the shared pending intent, replacing any
                    	// alarm already set with it.
                    	am.set(AlarmManager.RTC_WAKEUP, currentDate.getTimeInMillis(), sender);
                    	Log.d("Alert Receiver", "Bus not here yet ");
                    	Notification n;
                        if (Build.VERSION.SDK_INT > 15){
                            n = mNotification.build(); 
                        }else{
                            n = mNotification.getNotification(); 
                        }
                        // Ongoing and not swipe-clearable, so it stays until removeAlert cancels
                        // it by the same id.
                        n.flags |= Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
                    	// Using the stop and bus id means one notification per stop and bus,
                    	// replaced on every check.
                    	nm.notify(noticeIndex, n);
    			}else{
                    	// The bus is within the wait time, so the alert is cleared and the dismiss
                    	// dialog is started. A receiver context needs FLAG_ACTIVITY_NEW_TASK for
                    	// that.
                    	removeAlert(noticeIndex, idTag);//remove from system
    				Intent alertDismissDialogIntent = new Intent(context, AlertDismissDialog.class);
                	alertDismissDialogIntent.putExtra("alarm_message", String.format(message, bus));
                	alertDismissDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 	context.startActivity(alertDismissDialogIntent);
    			}
    		}
    	}
    }
    
    /**
     * Cancels the notification, marks the alert disabled, then deletes its settings entry. The
     * tag's text must parse as a long, or deleteFromSettings is never reached.
     */
    private void removeAlert(int noticeIndex,Object idDeleteTag){
    	nm.cancel(noticeIndex);
    	cd.openWrite();
    	cd.disableAlert(idDeleteTag);//disable from database
    	cd.deleteFromSettings(Long.parseLong(idDeleteTag.toString()));//delete from settings
    	cd.close();
    }
}
