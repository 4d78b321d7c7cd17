/*
 * Wraps an SQLite transit database, built through DataBaseHelper, and answers the app's queries
 * about stops, routes, trips and upcoming arrival times. It also stores alerts, favorites,
 * settings and recent route searches as tagged rows of one shared settings table. Every query runs
 * on the single database field, which open() or openWrite() replaces and close() releases through
 * the helper, so a method that does not call open() itself needs the caller to have opened first.
 * Methods that return a Cursor leave it open for the caller, while the list-returning methods copy
 * rows into model objects and close their cursor.
 */
package com.renmeTro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renmeTro.model.Stop;
import com.renmeTro.model.StopTimes;
import com.renmeTro.model.Trips;
import com.renmeTro.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CommentsDataSource {
	/**
	 * Handle used by every query; it is reassigned on each open() or openWrite(), so it reflects
	 * whichever mode was opened last.
	 */
	private SQLiteDatabase database;
	private DataBaseHelper dbHelper;

	public CommentsDataSource(Context context) {
		dbHelper = new DataBaseHelper(context);
		// Copies or creates the database on first run; any failure here is only logged, so the
		// constructor never throws from this step.
		try {
			dbHelper.createDataBase();
		} catch (SQLException ioe) {			
			Log.i("SQLiteDatabase", "Creating databse for the first time ");
		} catch (Exception ioe) {			
			Log.i("SQLiteDatabase", "Creating databse for the first time ");
		}
	}

	public void open() throws SQLException {		
		this.database = dbHelper.getReadableDatabase();
	}

	public void openWrite() throws SQLException {
		this.database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public List<StopTimes> getAllStopTimes() {
		List<StopTimes> stopTimes = new ArrayList<StopTimes>();

		// Reads columns by position rather than name and skips index 2, so this depends on the
		// stopTimes column order matching the StopTimes constructor arguments.
		Cursor cursor = database.query("stopTimes",
				null, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			StopTimes stopTime = new StopTimes(
					cursor.getString(0),
					cursor.getString(1),
					cursor.getString(3),
					cursor.getInt(4),
					cursor.getInt(5),
					cursor.getString(6),
					cursor.getString(7),
					cursor.getString(8),
					cursor.getString(9));
			stopTimes.add(stopTime);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return stopTimes;
	}

	public List<Stop> getAllStops() {
		List<Stop> stops = new ArrayList<Stop>();

		Cursor cursor = database.query("stops", new String[] {"_id", "name", "latt", "log"},
				null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Stop stop = new Stop(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getDouble(cursor.getColumnIndex("latt")),
					cursor.getDouble(cursor.getColumnIndex("log"))
					);
			stops.add(stop);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return stops;
	}

	/**
	 * Opens a readable handle itself and returns an open cursor for the caller to close; all four
	 * bound comparisons are strict, so a stop lying exactly on an edge of the box is excluded.
	 */
	public synchronized Cursor getStopsInsideScreen(double bottomLat,
			double bottomLog,
			double topLat,
			double topLog) {
		 open();
		String stopsFromQuery = "select _id, name, latt, log from stops"
		+ " where latt > " + bottomLat + " AND latt <" + topLat
		+ " AND log > " + bottomLog + " AND log < " + topLog;
		 Cursor cursor = database.rawQuery(stopsFromQuery, null);
		return cursor;
	}

	/**
	 * Returns null when no stop has this id; otherwise builds the stop from the first matching
	 * row.
	 */
	public Stop getStop(String stopId) {
		Stop stop = null;
		Cursor cursor = database.query("stops",
				new String[] {"_id", "name", "latt", "log"},
				"_id = ?",
				new String[] {stopId}, 
				null, 
				null, 
				null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			stop =new Stop(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getDouble(cursor.getColumnIndex("latt")),
					cursor.getDouble(cursor.getColumnIndex("log"))
					);
		}		
		// Make sure to close the cursor
		cursor.close();	
		return stop;
	}

	/**
	 * If several stops share the name, whichever row the query returns first is used; null when
	 * none match.
	 */
	public Stop getStopByName(String stopName) {
		Stop stop = null;		
		
		Cursor cursor = database.query("stops",
				new String[] {"_id", "name", "latt", "log"},
				"name = ?",
				new String[] {stopName}, 
				null, 
				null, 
				null);
		if(cursor.getCount() > 0){
		cursor.moveToFirst();
		stop =new Stop(
				cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getString(cursor.getColumnIndex("name")),
				cursor.getDouble(cursor.getColumnIndex("latt")),
				cursor.getDouble(cursor.getColumnIndex("log"))
				);
		}		
		// Make sure to close the cursor
		cursor.close();	
		return stop;
	}
	
	/**
	 * Matches names containing the text anywhere but ids only by prefix, capped at 10 rows; e.g.
	 * '12' finds id 1234 but not id 512. The cursor comes back open and positioned on its first
	 * row.
	 */
	public Cursor getStopSearchCursor(String searchString) {
		
		Cursor mCursor = database.rawQuery("select _id, name, latt, log"
				+ " from stops"
				+ " where name LIKE ? OR _id like ? limit 10",
				new String[] {"%" + searchString + "%", searchString + "%"});
				if (mCursor != null) {
				mCursor.moveToFirst();
				}
				return mCursor;
				}

	/**
	 * Delegates with route formatting requested.
	 */
	public List<Trips> getRouteFromStop(String stopId) {
		return getRouteFromStop(stopId, true);
	}


	public List<Trips> getRouteFromStop(String stopId, boolean formatRoute) {
		
		List<Trips> tripSet = new  ArrayList<Trips>();
		// Joining trips to this stop's stopTimes and grouping by route_id yields one row per route
		// serving the stop, with trip_id and headsign taken from one of that route's trips.
		Cursor cursor = database	.rawQuery(
						"select t._id, t.trip_id, t.route_id, t.trip_headsign" +
						" from trips t " +
						"JOIN stopTimes st " +
						"on t.trip_id=st.trip_id" +
						" where st.stop_id=?" +
						" GROUP by t.route_id", new String[]{stopId});
					

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String route = cursor.getString(cursor.getColumnIndex("route_id"));
			Trips trip = new Trips();
			trip.setTrip_id(cursor.getString(cursor.getColumnIndex("trip_id")));
			trip.setRoute_id(route);
			trip.setTrip_headsign(cursor.getString(cursor.getColumnIndex("trip_headsign")));
			
			tripSet.add(trip);
			cursor.moveToNext();
		  }
		cursor.close();
		Log.d("GetRouteFromStop Size: ", "" + tripSet.size());
		return tripSet;
	}	

	/**
	 * Same route-per-stop query as getRouteFromStop, but handed back as an open cursor; _id is
	 * selected because Android cursor adapters require that column.
	 */
	public Cursor getRouteCursorFromStop(String stopId) {		
		Cursor cursor = database
				.rawQuery(
						"select t._id, t.route_id, t.trip_headsign" +
						" from trips t " +
						"JOIN stopTimes st " +
						"on t.trip_id=st.trip_id" +
						" where st.stop_id=?" +  
						" GROUP by t.route_id", new String[]{stopId});

		cursor.moveToFirst();
		Log.d("GetRouteCursorFromStop Size: ", "" + cursor.getCount());
		return cursor;
	}
	
	/**
	 * Lists the trip rows of one route with their headsigns in query order, opening its own handle
	 * and closing the helper in finally, so the shared handle is closed afterwards even if the
	 * caller opened it. Errors are logged and the rows collected so far are returned.
	 */
	public List<Trips> getRouteFromTrip(String routeID, boolean formatRoute) {
		Cursor cursor = null;
		Set<Trips> routes = new LinkedHashSet<Trips>();	
		try{	
			open();	
			cursor = database
					.query("trips",new String[]{"route_id", "trip_headsign"},
							"route_id = ?", 
							new String[]{routeID}, null, null, null);
			cursor.moveToFirst();			

			while (!cursor.isAfterLast()) {
				
				String route = cursor.getString(cursor.getColumnIndex("route_id"));
				
				// Parsing as a Canada-locale number drops leading zeros and any trailing letters:
				// '095' becomes '95' and '12A' becomes '12'. An id with no leading number, such as
				// 'X5B', throws and falls back to its first two characters, 'X5'.
				if (formatRoute) {
					try {
						route = NumberFormat.getNumberInstance(Locale.CANADA).parse(cursor.getString(cursor.getColumnIndex("route_id"))).toString();
					} catch (ParseException e) {
						route = cursor.getString(cursor.getColumnIndex("route_id"));
						route = route.substring(0, Math.min(2, route.length()));
					}
				}	
				Trips trip = new Trips();
				// The route id is stored in the trip_id field, since this query selects no
				// trip_id.
				trip.setTrip_id(routeID);
				trip.setRoute_id(route);
				trip.setTrip_headsign(cursor.getString(cursor.getColumnIndex("trip_headsign")));
				
				routes.add(trip);
				cursor.moveToNext();
			}
		}
		catch(Exception e){
			Log.e("GetRouteCursorFromTrip:", e.getLocalizedMessage(), e);
		}
		finally{
			close();
		}			
		return new ArrayList<Trips>(routes);
	}

	/**
	 * Builds a one-element list holding a map for this stop and route with the next two arrival
	 * times; each time stays 'No Service' when no row supplies it, and the direction argument is
	 * replaced by the first arrival's headsign when one is found.
	 */
	public ArrayList<Map<String, String>> getBusTimeFromLocal(String stopId,
			String route, String direction) {
		ArrayList<Map<String, String>> buslist = new ArrayList<Map<String, String>>();
		String busTime1 = "No Service";
		String busTime2 = "No Service";
		open();
		
		//Get valid service ids from valid_service_ids view.
		
		String validServiceIdsSql = "select * from valid_service_ids";
		// Collects the first column of the valid_service_ids view; below, only whether this list
		// is empty matters, because the SQL reads the view by name.
		List<String> valid_service_ids = new ArrayList<String>();
		Cursor cursor_valid_service_ids = database.rawQuery(validServiceIdsSql, null);
		cursor_valid_service_ids.moveToFirst();
		if(cursor_valid_service_ids.getCount()>0){
			do {
				valid_service_ids.add(cursor_valid_service_ids.getString(0));
		    } while (cursor_valid_service_ids.moveToNext());
		}
		cursor_valid_service_ids.close();
		Log.d("getBusTimeFromLocal valid_service_ids Size: ", "" + valid_service_ids.toString());
		
		Cursor cursor = null;
		
		//If the valid_service_ids list is not empty, get the time from list given.
		if(!valid_service_ids.isEmpty()){
			// arrival_time is compared as text with SQLite's local 'HH:MM:SS' time, which orders
			// correctly for zero-padded values; ascending order with limit 2 gives the next two
			// departures after now.
			String sql = "select distinct arrival_time, t.trip_headsign AS direction from stoptimes st join trips t on st.trip_id = t.trip_id and st.stop_id = ? " +
					"and t.route_id = ? and st.arrival_time > (time('now','localtime')) and t.service_id in valid_service_ids order by st.arrival_time ASC limit 2";
			cursor = database.rawQuery(sql, new String[] {
					 stopId, route});
		}
		else{
			
			// Without view ids, today's services come from calendar: today's date as YYYYMMDD must
			// fall between start_date and end_date, and the weekday column named by getDayOfWeek,
			// such as monday, must hold '1'.
			String dayOfWeek = getDayOfWeek();
			String sql = "select distinct arrival_time, t.trip_headsign AS direction from stoptimes st join trips t on st.trip_id = t.trip_id and st.stop_id = ? " +
					"and t.route_id = ? and st.arrival_time > (time('now','localtime')) and t.service_id in " +
					"(select service_id from calendar where (SELECT strftime('%Y%m%d','now', 'localtime')) between start_date and end_date and "+dayOfWeek+"='1') " +
					"order by st.arrival_time ASC limit 2";
			cursor = database.rawQuery(sql, new String[] {
					 stopId, route});
		}
		cursor.moveToFirst();
		Log.d("getBusTimeFromLocal Size: ", "" + cursor.getCount());
		// busTime1 and direction come from the first row and the second time is read after
		// moveToNext; any exception while reading is logged and the values already set are kept.
		if (cursor.getCount() > 0) {
			try {
				busTime1 = formatTimeInMin(cursor.getString(cursor
						.getColumnIndex("arrival_time")));
				direction = cursor.getString(cursor.getColumnIndex("direction"));
				cursor.moveToNext();
				if (cursor.getCount() > 0) {
					busTime2 = formatTimeInMin(cursor.getString(cursor
							.getColumnIndex("arrival_time")));
				}

			} catch (Exception ex) {
				Log.e("getBusTimeFromLocal", "ERROR:" + ex);
			} finally {
				cursor.close();
			}
		} else {
			cursor.close();
		}
		buslist.add(putData(route, stopId, direction, busTime1, busTime2));
		return buslist;
	}


	/**
	 * strftime('%w') yields 0 for Sunday through 6 for Saturday, and the CASE turns that into the
	 * lowercase day name used as a calendar column; returns null only if the query gives no row.
	 */
	public String getDayOfWeek(){
		String sql = "select case cast(strftime('%w', (date('now','localtime'))) as integer)  when 0 then 'sunday' when 1 then 'monday' when 2 then 'tuesday' when 3 then 'wednesday' when 4 then 'thursday' when 5 then 'friday' when 6 then 'saturday' end";
		String dayOfWeek = null;
		open();
		Cursor cursor = database.rawQuery(sql,null);
		cursor.moveToFirst();
		Log.d("getDayOfWeek Size: ", "" + cursor.getCount());
		if (cursor.getCount() > 0) {
			dayOfWeek = cursor.getString(0);
		}
		cursor.close();
		return dayOfWeek;
	} 

	/**
	 * Returns every alert row regardless of status, as an open cursor already on its first row.
	 */
	public Cursor getAllAlerts() {
		Cursor cursor = database.query("settings", new String[]{
				"_id", 
				"fieldname",
				"value1",
				"value2",
				"value3",
				"value4",
				"value5",
				"status"}, 
				"fieldname = ?", new String []{ALERT}, null, null, null);
		cursor.moveToFirst();
		Log.d("GetAllAlerts Size: ", "" + cursor.getCount());
		return cursor;
	}
	
	/**
	 * Matches the layout setAlerts writes: value1 stop, value2 route, value4 direction.
	 */
	public Cursor getAlertStatus(String busStopID, String routeID, String busDirection) {
		Cursor cursor = database.query("settings", new String[]{
				"_id", 
				"status"}, 
				"fieldname = ? AND value1=? AND value2=? AND value4=?"
				 , new String []{ALERT, busStopID, routeID, busDirection}, null, null, null);
		cursor.moveToFirst();
		Log.d("GetAlertStatus Size: ", "" + cursor.getCount());
		return cursor;
	}
	
	/**
	 * Converts the alert time to text, e.g. 15 becomes '15'.
	 */
	public boolean setAlerts(String busStopID, String routeID, String busDirection, int walkTime, int alertTime) {
		return setAlerts(busStopID, routeID, busDirection, walkTime,alertTime+"");
	}
	
	/**
	 * Alert rows store the stop in value1, route in value2, walk time in value3, direction in
	 * value4 and, if given, the alert time in value5; status is not set here. The re-query of the
	 * new _id only feeds the log, and the result is true unless insert returned -1.
	 */
	public boolean setAlerts(String busStopID, String routeID, String busDirection, int walkTime, String alertTime) {
		ContentValues values = new ContentValues();
		values.put("fieldname", ALERT);
		values.put("value1", busStopID);
		values.put("value2", routeID);
		values.put("value3", walkTime);
		values.put("value4", busDirection);
		if(alertTime!=null)
		values.put("value5", alertTime);
		long insertId = database.insert("settings", null, values);
		Cursor cursor = database.query("settings",
				new String[]{"_id", 
				"fieldname",
				"value1",
				"value2"}, "_id = " + insertId, null, null, null,
				null);
		Log.d("SetAlerts insert id: ", "" + insertId);
		Log.d("SetAlerts Size: ", "" + cursor.getCount());
		cursor.close();
		return insertId != -1;
	}
	
	/**
	 * Sets status to 0 on the row whose _id equals the argument's toString; true when at least one
	 * row changed.
	 */
	public boolean disableAlert(Object id) {
		String idStr = id.toString();
		ContentValues values = new ContentValues();
		values.put("status", 0);
		long updatedRows = database.update("settings", values, "_id = ?", new String []{idStr});
		Log.d("disableAlert : ", ""+updatedRows);
		return (updatedRows>0);
	}

	/**
	 * Mirror of disableAlert, setting status to 1.
	 */
	public boolean enableAlert(Object id) {
		String idStr = id.toString();
		ContentValues values = new ContentValues();
		values.put("status", 1);
		long updatedRows = database.update("settings", values, "_id = ?", new String []{idStr});
		Log.d("enableAlert : ", ""+updatedRows);
		return (updatedRows>0);
	}
	
	
	/**
	 * Orders favorites by value4, the alias; rows saved without one hold null there, which SQLite
	 * sorts first in ascending order.
	 */
	public Cursor getAllFavorite() {
		open();
		Cursor cursor = database.query("settings",
				new String[] { "_id",
				"fieldname",
				"value1",
				"value2",
				"value3",
				"value4",
				"status" }, "fieldname = ?", new String []{FAVORITE}, null, null, "value4");
		cursor.moveToFirst();
		Log.d("GetAllFavorite Size: ", "" + cursor.getCount());
		return cursor;
	}

	/**
	 * Leaves the alias null and drops the boolean result of the four-argument form.
	 */
	public void setFavorite(String stopID, String stopName, String stopAdress) {
		setFavorite(stopID, stopName, stopAdress, null);
	}
	
	/**
	 * Favorite layout: value1 stop id, value2 name, value3 address, value4 alias. The result
	 * reflects only whether an exception escaped the insert, and the returned row id is just
	 * logged.
	 */
	public boolean setFavorite(String stopID, String stopName, String stopAdress, String alias) {
		try{
			ContentValues values = new ContentValues();
			values.put("fieldname", FAVORITE);
			values.put("value1", stopID);
			values.put("value2", stopName);
			values.put("value3", stopAdress);
			values.put("value4", alias);
			long insertId = database.insert("settings", null, values);
			Log.d("SetFavorite insert id: ", "" + insertId);
		}
		catch(Exception ex)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the rows tagged with this fieldname, positioned on the first; the helper is closed
	 * in finally, so the shared handle is closed when this returns.
	 */
	public Cursor getSetting(String fieldname){
		Cursor cursor = null;
		try{
			open();
			cursor = database.query("settings",
					new String[] { "_id",
					"fieldname",
					"value1",
					"value2",
					"value3",
					"value4",
					"status" }, "fieldname = ?", new String []{fieldname}, null, null, null);
			cursor.moveToFirst();
			Log.d("GetAllSetting Size: ", "" + cursor.getCount());
			
		}catch(Exception ex){
			// On failure the cursor obtained so far (possibly null) is returned
		}finally {
			close();
		}
		return cursor;
	}
	
	/**
	 * Updates every row with this fieldname, and null value2 to value4 are left out so those
	 * columns keep their stored values. The result is the count of updated rows: when it is 0 a
	 * new row is inserted but 0 is still returned, and -1 means an exception.
	 */
	public long setSetting(String fieldName, String value1, String value2, String value3, String value4)
	{
		long insertOrUpdateId = -1;
		open();
		try{
			ContentValues values = new ContentValues();
			values.put("fieldname", fieldName);
			values.put("value1", value1);
			if(value2!=null)
			values.put("value2", value2);
			if(value3!=null)
			values.put("value3", value3);
			if(value4!=null)
			values.put("value4", value4);
			
			insertOrUpdateId = database.updateWithOnConflict("settings", values, "fieldname = ?", new String[]{fieldName}, SQLiteDatabase.CONFLICT_REPLACE);
			Log.d("SetSetting upgrade id: ", "" + insertOrUpdateId);
			if(insertOrUpdateId == 0){
				long insertId = database.insert("settings", null, values);
				Log.d("SetSetting insert id: ", "" + insertId);
			}
			return  insertOrUpdateId;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			close();
		}
		return -1;
	}	
	
	
	/**
	 * Reports true whenever delete does not throw, even when no row had this _id; the deleted
	 * count is only logged.
	 */
	public boolean deleteFromSettings(long id){
		boolean isSuccess = false;
		try{
			long i = database.delete("settings", "_id=?", new String[]{""+id});
			Log.d("SetFavorite delete id: ", "" + i);
			isSuccess = true;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return isSuccess;
	}
	
	
	/**
	 * Keeps a single recentRouteSeach row: new addresses go into value1, value2 and so on by
	 * position, while the previously stored value1 and value2 shift into value3 and value4. For
	 * example, stored ('A','B') and a call with ('C','D') leave ('C','D','A','B').
	 */
	public void storeRecentRouteSearch(String... addresses) 
	{
		try{
			
			ContentValues values = new ContentValues();
			values.put("fieldname", RecentRouteSeach);
			long insertId = 0;
			open();
			Cursor allStoredSearchesCursor = getSetting(RecentRouteSeach);
			
			
			// Column indexes follow getSetting's projection: 0 _id, 1 fieldname, 2 value1, 3
			// value2.
			if (allStoredSearchesCursor.getCount() > 0 && allStoredSearchesCursor.getString(1).equals(RecentRouteSeach))
			{
				String saved1 = allStoredSearchesCursor.getString(2);
				String saved2 = allStoredSearchesCursor.getString(3);
				values.put("value3", saved1);
				values.put("value4", saved2);
			}
			
			for (int i =0; i<addresses.length;i++)
			{
				// Null and 'My Location' entries are skipped, so on update that position keeps its
				// old value; e.g. ('My Location','D') over stored ('A','B') gives 'A', 'D', 'A',
				// 'B'.
				String add = addresses[i] == null ? null : addresses[i].trim();
				if (add != null && !add.equals("My Location"))
					values.put("value" + (i+1), add);
			}
			// Reopens in write mode before writing; with no stored row it inserts, otherwise it
			// updates the existing row by its _id, and insertId then holds a row count.
			close();
			openWrite();
			if(allStoredSearchesCursor.getCount() == 0)
				insertId = database.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			else
				insertId =  database.update("settings", values, "_id=?", new String[]{allStoredSearchesCursor.getString(0)});
			Log.d("StoreRecentRouteSearch", "Values:" +values);
			Log.d("StoreRecentRouteSearch", "Number of inserts:" +insertId);
			allStoredSearchesCursor.close();
		}catch(Exception ex){
			ex.printStackTrace();
			
		} finally{
			close();
		}
	}
	
	
	/**
	 * Packs one arrival result under the keys route, stop, direction, bus1 and bus2.
	 */
	private HashMap<String, String> putData(String route, String stop,
			String from, String busTime1, String busTime2) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("route", route);
		item.put("stop", stop);
		item.put("direction", from);
		item.put("bus1", busTime1);
		item.put("bus2", busTime2);
		return item;
	}

	/**
	 * Converts an 'HH:mm:ss' arrival into minutes from now, ignoring seconds and the date: a bus
	 * at 14:05:00 seen at 13:50 gives 845 - 830 = 15, so '15 mins'. A difference outside -1 to 99,
	 * such as 130 for 16:00, is shown as clock time with the pattern 'hh:mm aa'. The text 'null'
	 * gives 'No Service', and a parse failure returns null.
	 */
	private String formatTimeInMin(String busTime) {
		Date currentTime = Calendar.getInstance().getTime();
		SimpleDateFormat formatDate;
		final int MIN =60;
		String min = null;
		if (!busTime.equals("null")) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
  			formatDate = new SimpleDateFormat( "hh:mm aa", Locale.CANADA);
			try {
				Date date = sdf.parse(busTime);
				int diff = (date.getHours()*MIN + date.getMinutes() - (currentTime.getHours()*MIN + currentTime.getMinutes()) );
				
				if (diff >= -1 && diff <= 99 ) {
					min=  diff+ " mins";
				} else {
					min= formatDate.format(date);					
				}
			} catch (ParseException e) {				
				Log.e("Exception while parsing time", e.toString());
			}
		} else
			min = "No Service";
		return min;
	}
	
	/**
	 * fieldname tag of the single recent-route-search row in settings.
	 */
	public final static String RecentRouteSeach = "recentRouteSeach";
	
	/**
	 * fieldname tags that separate favorites and alerts inside the shared settings table.
	 */
	public final static String FAVORITE = "favorite";
	public final static String ALERT = "alert";
	/**
	 * Table names matching those used in the queries above.
	 */
	public final static String SETTINGS = "settings";
	public final static String TRIPS = "trips";

}
