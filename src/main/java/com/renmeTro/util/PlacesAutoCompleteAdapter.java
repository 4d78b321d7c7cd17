package com.renmeTro.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.renmeTro.RoutePlannerList;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.database.ConnectDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The from/to suggestions of the route planner: "My Location", the recent route searches, then
 * the Google Places Autocomplete predictions for the typed text. The filter runs on the Filter's
 * background thread; publishResults swaps the list on the main thread.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements
		Filterable {

	/**
	 * Address of the Places Autocomplete service; tests point it at this machine.
	 */
	public static String PLACES_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

	private List<String> resultList = new ArrayList<String>();

	public PlacesAutoCompleteAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<String> list = new ArrayList<String>();
				list.add(RoutePlannerList.MY_LOCATION);
				addRecentSearches(list);
				if (constraint != null && constraint.toString().trim().length() > 0) {
					for (String place : autocomplete(constraint.toString())) {
						addOnce(list, place);
					}
				}
				FilterResults filterResults = new FilterResults();
				filterResults.values = list;
				filterResults.count = list.size();
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				if (results != null && results.values != null) {
					resultList = (List<String>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	/**
	 * The searches kept by CommentsDataSource.storeRecentRouteSearch: value1 to value4 of its
	 * settings row (columns 2 to 5).
	 */
	private void addRecentSearches(List<String> list) {
		Cursor cursor = null;
		try {
			cursor = new CommentsDataSource(getContext())
					.getSetting(CommentsDataSource.RecentRouteSeach);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 2; i <= 5; i++) {
					addOnce(list, cursor.getString(i));
				}
			}
		} catch (Exception e) {
			Log.e("PlacesAutoCompleteAdapter", "Cannot read recent searches", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static void addOnce(List<String> list, String value) {
		if (value != null && value.trim().length() > 0 && !list.contains(value)) {
			list.add(value);
		}
	}

	/**
	 * The predictions' descriptions for input; none when the request fails.
	 */
	private List<String> autocomplete(String input) {
		List<String> predictions = new ArrayList<String>();
		try {
			String body = ConnectDatabase.download(PLACES_URL + "?input="
					+ URLEncoder.encode(input, "UTF-8") + "&types=geocode");
			JSONArray predsJsonArray = new JSONObject(body)
					.optJSONArray("predictions");
			if (predsJsonArray != null) {
				for (int i = 0; i < predsJsonArray.length(); i++) {
					JSONObject prediction = predsJsonArray.optJSONObject(i);
					if (prediction != null && !prediction.isNull("description")) {
						predictions.add(prediction.optString("description"));
					}
				}
			}
		} catch (Exception e) {
			Log.e("PlacesAutoCompleteAdapter", "Cannot load place predictions", e);
		}
		return predictions;
	}
}
