/*
 * Shows a planned route's details by adding a RoutePlannerDetailFragment under the content view
 * only when none is there, so recreation keeps the restored fragment. The intent's "bustime0" and
 * "polyline0" extras are read when it is created; the action bar shows up navigation.
 */
package com.renmeTro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows the details of a planned route.
 */
public class RoutePlannerDetail extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies before any view is created.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		Intent intent = getIntent();
		if (fm.findFragmentById(android.R.id.content) == null) {
			RoutePlannerDetailFragment rpdf = new RoutePlannerDetailFragment();
			rpdf.newInstance(intent.getStringExtra("bustime0"),
					intent.getStringExtra("polyline0"));
			fm.beginTransaction().add(android.R.id.content, rpdf).commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

}
