// Stand-in for Google Play services maps MapView: a FrameLayout standing for the map;
// onCreate(Bundle) shows its GoogleMap stand-in, the other lifecycle calls do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GoogleMap map;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		getMap().onShown();
	}

	public void onResume() {}

	public void onPause() {}

	public void onDestroy() {}

	public void onLowMemory() {}

	public void onSaveInstanceState(Bundle outState) {}
}
