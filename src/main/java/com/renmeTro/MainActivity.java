/*
 * Shows the start screen and opens a screen for each of its seven buttons. onCreate stores the
 * application context in the shared static field and registers this activity as the click listener
 * of every id in buttons. onClick then maps the clicked id to an activity class and starts it.
 */
package com.renmeTro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.renmeTro.alert.AlertActivity;
import com.renmeTro.newsfeed.NewsFeed;
import com.renmeTro.settings.MainSettings;

/**
 * The start screen: one button for each screen of the app.
 */
public class MainActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * The application context, for the toasts and adapters that have no context of their own.
	 */
	public static Context mContext;

	static final int[] buttons = { R.id.button_stops, R.id.button_buses, R.id.button_favorites,
			R.id.button_route_planner, R.id.button_alerts, R.id.button_news, R.id.button_settings };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, which build the window and
		// its action bar from it.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		setContentView(R.layout.activity_main);
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Class<?> screen;
		switch (v.getId()) {
		case R.id.button_stops:
			screen = StopActivity.class;
			break;
		case R.id.button_buses:
			screen = RouteListActivity3.class;
			break;
		case R.id.button_favorites:
			screen = FavoriteActivity.class;
			break;
		case R.id.button_route_planner:
			screen = RoutePlannerList.class;
			break;
		case R.id.button_alerts:
			screen = AlertActivity.class;
			break;
		case R.id.button_news:
			screen = NewsFeed.class;
			break;
		// The settings button, and any id not listed above, falls to this default and opens
		// MainSettings.
		default:
			screen = MainSettings.class;
			break;
		}
		startActivity(new Intent(this, screen));
	}
}
