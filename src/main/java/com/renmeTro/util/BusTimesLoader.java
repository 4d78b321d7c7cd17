package com.renmeTro.util;

import android.content.Context;

import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.database.ConnectDatabase;
import com.renmeTro.model.RealTimeBusTimes;
import com.renmeTro.model.Trips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The next two buses of each route at a stop (only the given route when there is one): the
 * schedule's times, replaced by the live arrivals where the trip-updates feed has them.
 */
public class BusTimesLoader extends SimpleResultLoader<ArrayList<Map<String, String>>> {
	private Context context;
	private String stop;
	private String route;
	private String direction;

	public BusTimesLoader(Context context, String stop, String route, String direction) {
		super(context);
		this.context = context;
		this.stop = stop;
		this.route = route;
		this.direction = direction;
	}

	@Override
	public ArrayList<Map<String, String>> loadInBackground() {
		ArrayList<Map<String, String>> busList = new ArrayList<Map<String, String>>();
		CommentsDataSource cd = new CommentsDataSource(context);
		List<String> routes = new ArrayList<String>();
		if (route != null) {
			routes.add(route);
		} else {
			cd.open();
			for (Trips t : cd.getRouteFromStop(stop)) {
				routes.add(t.getRoute_id());
			}
		}
		List<RealTimeBusTimes> liveTimes = ConnectDatabase.getInstance().getRealTimeBusTimes(stop);
		for (String r : routes) {
			Map<String, String> row = cd.getBusTimeFromLocal(stop, r, direction).get(0);
			for (RealTimeBusTimes live : liveTimes) {
				if (r.equals(live.getBusRoute())) {
					Iterator<Long> arrivals = live.getRealTimeBus().iterator();
					row.put("bus1", minutesFromNow(arrivals.next()));
					if (arrivals.hasNext()) {
						row.put("bus2", minutesFromNow(arrivals.next()));
					}
					row.put("live", "true");
				}
			}
			busList.add(row);
		}
		cd.close();
		return busList;
	}

	/**
	 * "N mins" to an arrival given in epoch seconds; negative once it has passed.
	 */
	private String minutesFromNow(long arrival) {
		return Math.floorDiv(arrival * 1000 - System.currentTimeMillis(), 60000) + " mins";
	}
}
