/*
 * Shows the user's saved favorites in a list and lets them act on each one. The activity hosts a
 * list fragment that reads favorite rows from CommentsDataSource through a loader, and re-queries
 * on every resume. FavouritesCursorAdapter binds the columns value1 to value4 into each row. A tap
 * opens a stop map or a route list; a long press opens an action dialog. The tap handler, the
 * long-press handler and the dialog callbacks share the row values in the fields bus, latt, log
 * and direction; the dialogs can start an alert lookup on a worker pool or delete the row and
 * reload.
 */
package com.renmeTro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renmeTro.alert.AlertThread2;
import com.renmeTro.database.CommentsDataSource;
import com.renmeTro.model.Trips;
import com.renmeTro.settings.MainSettings;
import com.renmeTro.util.SimpleCursorLoader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class display favorite bus and stop selected by user
 * Use can also add alert or show bus timing or close the item
 */
@Deprecated
public class FavoriteActivity2 extends SherlockFragmentActivity {

	/**
	 * Passed to setEmptyText, so it appears whenever the favorites cursor has no rows.
	 */
	final static CharSequence EmptyList = "No Favorites avialable. Please add favorite bus and stop from Stops";

	/**
	 * Entries for stop favorites, where column 4 of the row is non-null. The order must match the
	 * case numbers in openDialogStop: inserting an entry shifts every action after it.
	 */
	final static CharSequence[] itemsStop = { "Show In Map", "Show All Buses",
			"Add Alert", "Delete Me", "Close" };

	/**
	 * Entries for bus favorites; indexes 0 to 3 match the cases in openDialogBus in the same
	 * order.
	 */
	final static CharSequence[] itemsBus = { "Show Bus Timing", "Add Alert",
			"Delete Me", "Close" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate so that it applies to the window being
		// created.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		// The fragment is added only when the content view holds none. When the activity is
		// re-created, the FragmentManager restores the old fragment, and this check stops a second
		// one being stacked over it.
		if (fm.findFragmentById(android.R.id.content) == null) {
			final FavoriteCursorLoaderListFragment list = new FavoriteCursorLoaderListFragment();

			fm.beginTransaction().add(android.R.id.content, list).commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// Each item's id reuses its icon's drawable resource id, and onOptionsItemSelected
		// switches on those same ids.
		menu.add(0, android.R.drawable.ic_menu_mapmode, 0, "Stops")
				.setIcon(android.R.drawable.ic_menu_mapmode)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(
				0,
				R.drawable.ic_menu_settings_holo_light,
				1,
				"Settings")
				.setIcon(
						R.drawable.ic_menu_settings_holo_light)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case android.R.drawable.ic_menu_mapmode:
			// Show stops
			startActivity(new Intent(this, StopActivity.class));
			// Finishing after starting StopActivity keeps this screen from staying under it on the
			// back stack.
			this.finish();
			break;
		case R.drawable.ic_menu_settings_holo_light:
			final Intent i = new Intent(this, MainSettings.class);
			startActivity(i);
			break;
		case R.id.menuclose:
			this.finish();
			break;
		}

		// Returns true for every item, including ids no case matches, so the menu event is always
		// treated as handled.
		return true;
	}

	/**
	 * Loads the favorites through loader id 0 and handles taps and long presses on rows. The
	 * fields bus, latt, log and direction hold the values of the row touched last, and the dialog
	 * lambdas read them later, when an entry is picked.
	 */
	public static class FavoriteCursorLoaderListFragment extends
			SherlockListFragment implements
			LoaderManager.LoaderCallbacks<Cursor>,
			AdapterView.OnItemLongClickListener {

		SimpleCursorAdapter mAdapter;
		Activity mContext;

		CommentsDataSource cdb;

		FragmentManager mFragment;
		ExecutorService thread;
		Cursor mCursor;

		String bus = null, latt = null, log = null, direction = null;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			mContext = getActivity();
			mFragment = getActivity().getSupportFragmentManager();
			// This data source stays in use for the fragment's whole life and is closed in
			// onDestroy; requery and the delete actions also close it after each use.
			cdb = new CommentsDataSource(mContext.getApplicationContext());

			setEmptyText(EmptyList);

			setHasOptionsMenu(true);

			// Shows the progress state until onLoadFinished makes the list visible.
			setListShown(false);

			Toast.makeText(mContext, "Tip: Hold items for more options",
					Toast.LENGTH_LONG).show();
			// Create an empty adapter we will use to display the loaded data.
			mAdapter = new SimpleCursorAdapter(mContext, R.layout.favorite,
					null, new String[] {
							"value1",
							"value3",
							"value4" }, new int[] {
							R.id.favoritelable1, R.id.favoritelable2,
							R.id.favorite_direction });

			mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					if (cursor.getColumnName(columnIndex).equals(
							"value3")) {
						String value3 = cursor.getString(columnIndex);
						TextView label = (TextView) view;
						if (value3 == null)
						{
							// This relies on the column just before value3 in the cursor holding
							// value2; reordering the query columns changes what follows "at".
							String value2 = cursor.getString(columnIndex - 1);
							label.setText("at " + value2);
						}
						else
							label.setText(null);

						return true;
						
					}
					return false;
				}
			});
			cdb.open();
			// The first cursor is read synchronously, so the list has rows before the loader
			// returns. The adapter takes its column indexes from this cursor, so every later
			// cursor passed to changeCursor must keep the same column layout.
			final Cursor cursor = cdb.getAllFavorite();

			final FavouritesCursorAdapter adapter = new FavouritesCursorAdapter(
					mContext, cursor);
			setListAdapter(adapter);

			final ListView listView = getListView();

			// Long presses go to onItemLongClick below; plain taps reach onListItemClick through
			// the list fragment.
			listView.setOnItemLongClickListener(this);

			// Prepare the loader. Either re-connect with an existing one,
			// or start a new one.
			getLoaderManager().initLoader(0, null, this);

		}

		// DialogClickListener
		final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
			switch (which) {
			}
		};

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {

			final Cursor c = ((CursorAdapter) l.getAdapter())
					.getCursor();

			c.moveToPosition(position);// now cursor is at the position u want to

			// Columns are read by position: 2 is bus, 3 is latt and 4 is log. If all three are
			// set, StopActivity opens with latt and log. If log is null, RouteListActivity3 opens
			// with bus, and latt passed as "stop". If bus or latt is null, the tap does nothing.
			bus = c.getString(2);
			latt = c.getString(3);
			log = c.getString(4);

			if (bus != null && latt != null) {
				if (log != null) {

					final Intent intent = new Intent(mContext,
							StopActivity.class);
					intent.putExtra("latt", latt);
					intent.putExtra("log", log);
					startActivity(intent);

				} else {
					final Intent intent = new Intent(mContext,
							RouteListActivity3.class);
					intent.putExtra("bus", bus);
					intent.putExtra("stop", latt);
					startActivity(intent);

				}

			}
		}

		@Override
		public boolean onItemLongClick(final AdapterView<?> l, final View v,
				final int position, final long id) {
			try {
				final Cursor c = ((CursorAdapter) l.getAdapter())
						.getCursor();

				c.moveToPosition(position);// now cursor is at the position u
				// want to

				bus = c.getString(2);
				latt = c.getString(3);
				log = c.getString(4);

				if (bus != null && latt != null && log != null) {

					openDialogStop(l, v, position, id, c);

				} else if (bus != null && latt != null) {

					openDialogBus(l, v, position, id, c);

				}

			} catch (final NullPointerException e) {

			}
			return true;
		}

		private void openDialogBus(final AdapterView<?> l, final View v,
				final int position, final long id, final Cursor c) {

			bus = c.getString(2);
			latt = c.getString(3);
			// Column 5 supplies the direction, which is passed only to AlertThread2.
			direction = c.getString(5);

			final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

			dialog.setTitle("Favorite");

			dialog.setItems(itemsBus, (dialog1, item) -> {
				switch (item) {
				case 0:
					final Intent intent = new Intent(mContext,
							RouteListActivity3.class);
					intent.putExtra("stop", latt);
					startActivity(intent);

					break;
				case 1:
					// A new pool of two threads per choice: one thread runs the route lookup and
					// the other runs AlertThread2, which receives the Future. The lookup opens its
					// own CommentsDataSource instead of sharing cdb. Calling shutdown after both
					// submits lets the threads end once the two tasks finish.
					thread = Executors.newFixedThreadPool(2);
					final Future<List<Trips>> futureResultRoutes = thread
							.submit(() -> {

								final CommentsDataSource cd = new CommentsDataSource(
										mContext);
								cd.open();
								final List<Trips> routes = cd
										.getRouteFromStop(latt);
								cd.close();
								return routes;

							});

					final AlertThread2 at = new AlertThread2(mFragment,
							latt, item, futureResultRoutes, bus, direction);
					thread.submit(at);
					thread.shutdown();

					break;
				case 2:
					// The dialog callback runs on the main thread, so this Handler posts there.
					// The delete runs after the callback returns, using the adapter row id from
					// the long press, and requery then reloads the list.
					final Handler mHandler = new Handler();

					mHandler.post(() -> {

						cdb.openWrite();
						cdb.deleteFromSettings(id);
						cdb.close();
						requery();

					});

					break;
				case 3:

					dialog1.dismiss();
					break;

				}

			}

			);

			final AlertDialog alert = dialog.create();
			alert.show();
		}

		private void openDialogStop(final AdapterView<?> l, final View v,
				final int position, final long id, final Cursor c) {

			// In this dialog column 2 (bus) is the stop key for both the route list and the alert
			// lookup, while the bus dialog uses latt.
			bus = c.getString(2);
			latt = c.getString(3);
			log = c.getString(4);

			final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

			dialog.setTitle("Favorite");

			dialog.setItems(itemsStop, (dialog1, item) -> {

				// A pool is created for every choice, even those that never submit to it; the
				// shutdown call at the end of this lambda releases it.
				thread = Executors.newFixedThreadPool(2);
				switch (item) {
				case 0:

					final Intent intent1 = new Intent(mContext,
							StopActivity.class);
					intent1.putExtra("latt", latt);
					intent1.putExtra("log", log);
					startActivity(intent1);

					break;
				case 1:

					final Intent intent = new Intent(mContext,
							RouteListActivity3.class);
					intent.putExtra("stop", bus);
					startActivity(intent);

					break;
				case 2:

					final Future<List<Trips>> futureResultRoutes = thread
							.submit(() -> {

								final CommentsDataSource cd = new CommentsDataSource(
										mContext);
								cd.open();
								final List<Trips> routes = cd
										.getRouteFromStop(bus);
								cd.close();

								return routes;

							});

					// This four-argument AlertThread2 form receives no bus or direction values.
					// The dialog index item, 2 here, is passed on as it is.
					final AlertThread2 at = new AlertThread2(mFragment,
							bus, item, futureResultRoutes);
					thread.submit(at);

					break;
				case 3:
					final Handler mHandler = new Handler();

					mHandler.post(() -> {

						cdb.openWrite();
						cdb.deleteFromSettings(id);
						cdb.close();
						requery();

					});

					break;
				case 4:
					dialog1.dismiss();
					break;

				}
				// The pool's threads end once what was submitted above has run.
				thread.shutdown();

			}

			);

			final AlertDialog alert = dialog.create();
			alert.show();
		}

		// The following function will requery the database
		final void requery() {

			// Runs synchronously on the calling thread. changeCursor closes the adapter's previous
			// cursor.
			cdb.openWrite();
			final Cursor values = cdb.getAllFavorite();
			cdb.close();

			((CursorAdapter) getListAdapter()).changeCursor(values);

		}

		@Override
		public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
			// Queries through the fragment's shared cdb on the loader's background thread, opening
			// it again on each load.
			return new SimpleCursorLoader(mContext) {
				@Override
				public Cursor loadInBackground() {
					cdb.open();
					return cdb.getAllFavorite();
				}
			};
		}

		@Override
		public void onLoadFinished(final Loader<Cursor> loader,
				final Cursor data) {
			// changeCursor closes the previous cursor, so the list's adapter owns each cursor it
			// receives.
			((CursorAdapter) getListAdapter()).changeCursor(data);

			// The list should now be shown.
			if (isResumed()) {
				// The list fades in only while the fragment is resumed; otherwise it appears at
				// once.
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}

		/**
		 * Dropping the cursor stops the adapter from reading data the loader is about to release.
		 */
		@Override
		public void onLoaderReset(final Loader<Cursor> loader) {
			((CursorAdapter) getListAdapter()).changeCursor(null);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			cdb.close();
		}

		@Override
		public void onResume() {
			super.onResume();

			// restartLoader runs on every resume, so favorites added on another screen appear on
			// return. The first resume therefore also queries again after the initLoader call.
			getLoaderManager().restartLoader(0, null, this);
		}

	}

	/**
	 * Column indexes are looked up by name once, in the constructor; getColumnIndex gives -1 for a
	 * missing column.
	 */
	public static class FavouritesCursorAdapter extends CursorAdapter {

		/**
		 * Rows where value3 is null are type 1 (bus); all other rows are type 0 (stop), which
		 * makes two view types.
		 */
		private static final int VIEW_TYPE_GROUP_STOP = 0;
		private static final int VIEW_TYPE_GROUP_BUS = 1;
		/**
		 * 1 - 0 + 1 = 2 view types.
		 */
		private static final int VIEW_TYPE_COUNT = VIEW_TYPE_GROUP_BUS
				- VIEW_TYPE_GROUP_STOP + 1;
		private int mDirection;
		private int mStop;
		private int mValue3;
		private int value2;

		LayoutInflater mInflater;

		public FavouritesCursorAdapter(final Context context,
				final Cursor cursor) {
			super(context, cursor);
			mInflater = LayoutInflater.from(context);
			mDirection = cursor
					.getColumnIndex("value4");
			mStop = cursor.getColumnIndex("value1");
			mValue3 = cursor.getColumnIndex("value3");
			value2 = cursor.getColumnIndex("value2");
		}

		/**
		 * Holder attached to each inflated row as its tag.
		 * */
		public static class ViewHolder {
			public ImageView image;
			public TextView text;
		}

		@Override
		public void bindView(final View view, final Context context,
				final Cursor cursor) {
			TextView tv1 = (TextView) view.findViewById(R.id.favorite_direction);
			tv1.setText(cursor.getString(mDirection));

			tv1 = (TextView) view.findViewById(R.id.favoritelable1);
			tv1.setText(cursor.getString(mStop));

				tv1 = (TextView) view.findViewById(R.id.favoritelable2);
			// Example: when value3 is null and value2 is "Main St", the label reads "at Main St";
			// when value3 is set, the label is cleared.
			if (cursor.getString(mValue3) == null)
			{
				tv1.setText("at " + cursor.getString(value2));
			}
			else
				tv1.setText(null);

		}

		@Override
		public int getViewTypeCount() {

			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(final int position) {
			final Cursor cursor = getCursor();

			// Find the type that applies to this row, or something is wrong
			cursor.moveToPosition(position);
			final int newGroup = whichNewGroup(cursor, position);
			switch (newGroup) {
			case VIEW_TYPE_GROUP_STOP:
				return VIEW_TYPE_GROUP_STOP;

			case VIEW_TYPE_GROUP_BUS:
				return VIEW_TYPE_GROUP_BUS;
			}

			return VIEW_TYPE_GROUP_STOP;
		}

		/**
		 * Decides only on value3, so position has no effect on the result.
		 */
		private int whichNewGroup(final Cursor cursor, final int position) {
			// Rows without a value3 belong to the bus group.
			if (cursor.getString(mValue3) == null) {
				return VIEW_TYPE_GROUP_BUS;
			}
			return VIEW_TYPE_GROUP_STOP;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			final View rowView;
			ViewHolder holder;
			// Any recycled view is reused whatever its view type, because both types inflate the
			// same favorite2 layout.
			if (convertView != null) {

				rowView = convertView;

			} else {
				rowView = mInflater.inflate(R.layout.favorite2, parent,
						false);

				holder = new ViewHolder();

				rowView.setTag(holder);

			}

			holder = (ViewHolder) rowView.getTag();
			// The cursor must be on this row before bindView runs, because bindView reads whatever
			// row the cursor is on.
			getCursor().moveToPosition(position);
			bindView(rowView, mContext, getCursor());

			return rowView;

		}

		@Override
		public View newView(final Context context, final Cursor cursor,
				final ViewGroup parent) {
			// Inflates the same layout that getView uses for new rows.
			return mInflater.inflate(R.layout.favorite2, parent, false);
		}

	}

	/**
	 * Opens its own CommentsDataSource from the given context instead of sharing one with the
	 * fragment.
	 */
	public static class FavouritesCursorLoader extends SimpleCursorLoader {
		/**
		 * Data source for the favorites
		 */
		private CommentsDataSource cdb;

		/**
		 * Create the loader
		 * 
		 * @param context
		 */
		public FavouritesCursorLoader(final Context context) {
			super(context);
			cdb = new CommentsDataSource(context);
		}

		@Override
		public Cursor loadInBackground() {
			// Opens the data source on each load before the query, then returns the cursor from
			// that query.
			cdb.open();
			return cdb.getAllFavorite();
		}
	}

}
