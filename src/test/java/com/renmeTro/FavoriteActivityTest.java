/*
 * Robolectric tests of the favourites screens. Most tests store two favourites through
 * CommentsDataSource: a stop with coordinates, and a bus at a stop with a direction. They open
 * FavoriteActivity through the home screen's Favorites button and wait for its list rows. Then
 * they pick items from the row dialogs and check the started intent or the rows left. One test
 * drives FavoriteActivity2's list fragment in the same way, and one checks the menu items.
 */
package com.renmeTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.settings.MainSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

	@Before
	public void setUp() {
		// Before each test, every address the app reads points at a local port that nothing
		// answers, so no screen waits on a real server.
		LocalAddresses.pointAtNothing();
	}

	/** Stores the favourites as the map's and the bus list's "Add Favorite" do. */
	private void addFavourites() {
		CommentsDataSource cd = new CommentsDataSource(RuntimeEnvironment.getApplication());
		cd.openWrite();
		cd.setFavorite("1001", "44.6763", "-63.6083", "Mumford Terminal");
		// For the bus favourite the second argument is its stop, 1005, and the third is null; the
		// list is expected to show it as "80|at 1005|Downtown".
		cd.setFavorite("80", "1005", null, "Downtown");
		cd.close();
	}

	private FavoriteActivity open() {
		// Going through MainActivity means FavoriteActivity gets exactly the intent the Favorites
		// button builds; setup() then takes it through create, start and resume.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.button_favorites).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(FavoriteActivity.class, started).setup().get();
	}

	private ListView waitForRows(FavoriteActivity activity, int rows) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.list_view_favorite);
		// The rows come from a load off the main thread, so this polls up to 500 times with 20 ms
		// sleeps, about 10 s. Each pass idles the main looper to deliver a finished load. If the
		// count never matches, the assertEquals below fails.
		for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(rows, list.getAdapter().getCount());
		return list;
	}

	/** The row's three labels, joined by "|". */
	private String row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so the labels read belong to
		// this position and not to a recycled view.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.favoritelable1)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.favoritelable2)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.favorite_direction)).getText();
	}

	private int position(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matching the label plus "|" stops "1001" from also matching a row whose first label
			// only starts with 1001.
			if (row(list, i).startsWith(label + "|")) return i;
		}
		throw new AssertionError("no row " + label);
	}

	private AlertDialog choose(ListView list, String label, boolean longPress, int item) {
		int p = position(list, label);
		if (longPress) {
			// A long press calls the registered listener directly with a null view, and a short
			// press goes through performItemClick. Both pass the adapter's own item id for that
			// position.
			list.getOnItemLongClickListener().onItemLongClick(list, null, p, list.getAdapter().getItemId(p));
		} else {
			list.performItemClick(null, p, list.getAdapter().getItemId(p));
		}
		// The row's choice dialog is taken to be the latest AlertDialog. Clicking the item and
		// then idling runs its handler, so a started activity or a removed row can be checked
		// straight after.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void favouritesListAndOpenTheirScreens() throws Exception {
		addFavourites();
		FavoriteActivity activity = open();
		ListView list = waitForRows(activity, 2);
		assertEquals("1001||Mumford Terminal", row(list, position(list, "1001")));
		assertEquals("80|at 1005|Downtown", row(list, position(list, "80")));

		// Item 0 of a stop's dialog is Show In Map. It starts StopActivity with the stored
		// coordinates as the latt and log extras.
		AlertDialog stop = choose(list, "1001", false, 0);
		assertEquals("[Show In Map, Show All Buses, Add Alert, Delete Me, Close]", items(stop));
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(StopActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("44.6763", map.getStringExtra("latt"));
		assertEquals("-63.6083", map.getStringExtra("log"));

		// A bus favourite's dialog has no map item, so item 0 is Show Bus Timing. It opens
		// RouteListActivity3 with the bus, stop and direction.
		AlertDialog bus = choose(list, "80", false, 0);
		assertEquals("[Show Bus Timing, Add Alert, Delete Me, Close]", items(bus));
		Intent times = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteListActivity3.class.getName(), times.getComponent().getClassName());
		assertEquals("80", times.getStringExtra("bus"));
		assertEquals("1005", times.getStringExtra("stop"));
		assertEquals("Downtown", times.getStringExtra("direction"));
	}

	private static String items(AlertDialog dialog) {
		StringBuilder s = new StringBuilder();
		// A separator goes before every item but the first, so the result reads like
		// List.toString, e.g. "[Show Bus Timing, Add Alert, Delete Me, Close]".
		for (CharSequence c : shadowOf(dialog).getItems()) s.append(s.length() == 0 ? "" : ", ").append(c);
		return "[" + s + "]";
	}

	@Test
	public void longPressShowsAllBusesAndDeleteMeRemovesTheRow() throws Exception {
		addFavourites();
		FavoriteActivity activity = open();
		ListView list = waitForRows(activity, 2);

		// Item 1 of the stop's long-press dialog lists all buses at the stop, so the intent
		// carries only the stop and no bus extra.
		choose(list, "1001", true, 1);
		Intent buses = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteListActivity3.class.getName(), buses.getComponent().getClassName());
		assertEquals("1001", buses.getStringExtra("stop"));
		assertEquals(false, buses.hasExtra("bus"));

		// Item 2 of the bus dialog is Delete Me, and item 3 is Delete Me in a stop's dialog. Each
		// removal shows up in this same list without reopening the screen.
		choose(list, "80", true, 2);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0).startsWith("1001|"));
		choose(list, "1001", false, 3);
		assertEquals(0, list.getAdapter().getCount());
		// With no rows left, the list's empty view is shown and holds FavoriteActivity.EmptyList.
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals(FavoriteActivity.EmptyList, ((TextView) list.getEmptyView()).getText().toString());

		// gone from the database too: a new screen lists nothing
		waitForRows(open(), 0);
	}

	@Test
	public void olderFavouritesScreenShowsOpensAndDeletesItsRows() throws Exception {
		addFavourites();
		// FavoriteActivity2 is built with no intent, and its ListFragment sits in
		// android.R.id.content.
		FavoriteActivity2 activity = Robolectric.buildActivity(FavoriteActivity2.class).setup().get();
		ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
		RouteListTest.waitUntil(() -> list.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			// ListView recycles views by type, so every row's type must be below the count the
			// adapter declares.
			assertTrue(list.getAdapter().getItemViewType(i) < list.getAdapter().getViewTypeCount());
		}
		assertEquals("80|at 1005|Downtown", row(list, position(list, "80")));

		int stop = position(list, "1001");
		// On this screen a short tap on a stop row starts the map straight away, with no choice
		// dialog.
		list.performItemClick(null, stop, list.getAdapter().getItemId(stop));
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals("44.6763 -63.6083", map.getStringExtra("latt") + " " + map.getStringExtra("log"));

		choose(list, "80", true, 2); // Delete Me
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("1001||Mumford Terminal", row(list, 0));
	}

	@Test
	public void menuOpensStopsAndSettings() {
		FavoriteActivity activity = open();
		// Menu items are found by their icon resource ids. The map item also finishes the
		// favourites screen, which the last assertion checks.
		shadowOf(activity).clickMenuItem(R.drawable.ic_menu_settings_holo_light);
		assertEquals(MainSettings.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(android.R.drawable.ic_menu_mapmode);
		assertEquals(StopActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
