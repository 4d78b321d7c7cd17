/*
 * Binds bus time rows through the base list adapter, then recolours the two route labels from each
 * row's bus1, bus2 and live values.
 */
package com.renmeTro;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusTimesAdapter extends SimpleAdapter {

	public BusTimesAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = super.getView(position, convertView, parent);
		HashMap<String, String> item = (HashMap<String, String>)getItem(position);
		String bus1 = item.get("bus1");
		String bus2 = item.get("bus2");
		String live = item.get("live");
		
		TextView r1 = (TextView)vi.findViewById(R.id.routelabel2);
		TextView r2 = (TextView)vi.findViewById(R.id.routelabel3);

		setTextColor(bus1, live, r1);
		setTextColor(bus2, live, r2);
		return vi;
	}


	private void setTextColor(String bus1, String live, TextView r1) {
		// Red needs live to be exactly "true" and text that starts with a minus sign followed by
		// at least one more character; other live rows are green and the rest are black. For
		// example, "-4" with live "true" is red, "-" with live "true" is green, and "-4" with no
		// live value is black.
		if (live != null && live.equals("true") && bus1.startsWith("-") && bus1.length() > 1) {
			r1.setTextColor(Color.parseColor("#e71111"));
		} else if (live != null && live.equals("true")) {
			r1.setTextColor(Color.parseColor("#009966"));
		} else {
			r1.setTextColor(Color.BLACK);
		}
	}

}
