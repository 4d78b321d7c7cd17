/*
 * Clicks each home-screen button in MainActivity.buttons order and checks that it starts the
 * matching screen in the screens array, which must line up with buttons index by index. Each
 * started screen is then set up and must not finish by itself. The button labels, read in the same
 * order, must form the expected list.
 */
package com.renmeTro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.renmeTro.alert.AlertActivity;
import com.renmeTro.newsfeed.NewsFeed;
import com.renmeTro.settings.MainSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		LocalAddresses.pointAtNothing();
	}

	@Test
	public void homeScreenButtonsOpenTheirScreens() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(main.getApplicationContext(), MainActivity.mContext);

		Class<?>[] screens = { StopActivity.class, RouteListActivity3.class, FavoriteActivity.class,
				RoutePlannerList.class, AlertActivity.class, NewsFeed.class, MainSettings.class };
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < MainActivity.buttons.length; i++) {
			Button button = (Button) main.findViewById(MainActivity.buttons[i]);
			labels.add(button.getText().toString());
			button.performClick();
			// getNextStartedActivity removes the intent it returns, so each click's intent is read
			// once and the next click's intent is the next one read.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], started).setup().get();
			// Idling runs work the screen posted during setup before isFinishing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(false, screen.isFinishing());
		}
		System.out.println("Home screen: " + labels);
		assertEquals("[Stops, Buses, Favorites, Route Planner, Alerts, News, Settings]", labels.toString());
	}
}
