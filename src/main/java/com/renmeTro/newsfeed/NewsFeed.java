/*
 * Shows a list of tweets. The activity sets up its layout, an ad banner and the action bar, and
 * adds one TwitterFragment. The fragment asks the LoaderManager for a TwitterLoader and puts the
 * loaded title and date maps into the activity's list view through a SimpleAdapter. Loads restart
 * on every fragment resume and from the Refresh menu item. The static listView links fragment and
 * activity, so the fragment works only after an activity's onCreate has set it.
 */
package com.renmeTro.newsfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renmeTro.R;
import com.renmeTro.settings.MainSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Map;

public class NewsFeed extends SherlockFragmentActivity {
   /**
    * Static so the nested fragment can set its adapter. Each onCreate assigns it again and
    * onDestroy lets it go.
    */
   private static ListView listView;
   static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
   static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

   static String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
   static String ACCESS_TOKEN_SECRET = "YOUR_ACCESS_TOKEN_SECRET";

   /**
    * Shown by the fragment when the list has no items.
    */
   static final CharSequence EmptyList = "No News Feed avialable. Please check your connection or try again later";
   private AdView adView;

   String feed = "https://api.twitter.com/1/statuses/user_timeline.rss?screen_name=hfxtransit";

   @Override
   public void onCreate(Bundle savedInstanceState) {

      // The theme is set before super.onCreate and setContentView so the Sherlock action bar and
      // the inflated views use it.
      setTheme(R.style.Theme_Sherlock_Light);
      super.onCreate(savedInstanceState);

      //Parent/Main view
      setContentView(R.layout.newsfeed_layout);

      listView = (ListView) findViewById(R.id.list_view_newsfeed);

      FragmentManager fm = getSupportFragmentManager();


      // After recreation, for example on rotation, the fragment manager restores the existing
      // fragment; adding only when none is found keeps a second one from being stacked on top.
      if (fm.findFragmentById(android.R.id.content) == null) {
         TwitterFragment list = new TwitterFragment();
         fm.beginTransaction().add(android.R.id.content, list).commit();
      }

      //The Ad Banner at the bottom
      setupAd();
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(true);

   }

   @Override
   protected void onPause() {
      // The AdView assigned in setupAd follows the activity's pause, resume and destroy.
      adView.pause();
      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      adView.resume();
   }

   @Override
   protected void onDestroy() {
      adView.destroy();
      super.onDestroy();
      // Cleared after super.onDestroy so the static field keeps no view from a finished activity.
      listView = null;
   }

   private void setupAd() {
      adView = (AdView) this.findViewById(R.id.ad_view_newsfeed);
      // The emulator and the one listed device receive test ads instead of live ones.
      AdRequest re = new AdRequest.Builder()
         .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
         .addTestDevice("YOUR_TEST_DEVICE_ID")
         .build();
      adView.loadAd(re);

   }

   // 1) Refresh 2) Settings
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Item ids are drawable resource ids, which is how both menu handlers here tell the items
      // apart; order 0 and 1 puts Refresh first.
      menu.add(0, R.drawable.ic_menu_refresh, 0, "Refresh")
         .setIcon(R.drawable.ic_menu_refresh)
         .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      menu.add(0, R.drawable.ic_menu_settings_holo_light, 1, "Settings")
         .setIcon(R.drawable.ic_menu_settings_holo_light)
         .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Refresh matches no case here and goes to default; super then offers it to the fragment,
      // whose own handler restarts the loader.
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            break;
         case R.drawable.ic_menu_settings_holo_light: {
            Intent i = new Intent(this, MainSettings.class);
            startActivity(i);
            break;
         }
         // There is no break, so after finish this falls into default and returns super's result
         // rather than true.
         case R.id.menuclose:
            finish();
         default:
            return super.onOptionsItemSelected(item);
      }
      return true;
   }

   public static class TwitterFragment extends SherlockListFragment implements
      LoaderManager.LoaderCallbacks<ArrayList<Map<String, String>>> {

      // This is the Adapter being used to display the list's data.
      SimpleAdapter mAdapter;


      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);


         // Without this the fragment's onOptionsItemSelected would never see Refresh.
         setHasOptionsMenu(true);
         // Start out with a progress indicator and give some text to display if there is no data.
         setListShown(false);
         setEmptyText(EmptyList);
         // The activity's list uses the fragment's empty view, so the EmptyList text shows
         // whenever that list has no items.
         listView.setEmptyView(getListView().getEmptyView());

         // Prepare the loader.  Either re-connect with an existing one,
         // or start a new one.
         getLoaderManager().initLoader(0, null, this);
      }

      @Override
      public Loader<ArrayList<Map<String, String>>> onCreateLoader(int id, Bundle args) {
         // The second argument is null because TwitterLoader does not use its Url parameter.
         return new TwitterLoader(getActivity(), null);
      }

      @Override
      public void onLoadFinished(Loader<ArrayList<Map<String, String>>> loader, ArrayList<Map<String, String>> result) {

         try {
            // A null or empty result leaves any earlier adapter in place, so a failed refresh
            // keeps the previous tweets. The key names must match the keys written by
            // TwitterLoader.putData.
            if (result != null && !result.isEmpty()) {
               mAdapter = new SimpleAdapter(getActivity(), result, R.layout.newfeed, new String[]{"title", "pubDate"}, new int[]{R.id.newsfeedtext1, R.id.newsfeedtext2});
               listView.setAdapter(mAdapter);

            }//end of if statement check for when list is empty

         } catch (Exception e) {
         }
         // Runs after both the success and the exception path, so the progress indicator is always
         // replaced.
         setListShown(true);

      }


      @Override
      public void onLoaderReset(Loader<ArrayList<Map<String, String>>> loader) {

      }


      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
            case R.drawable.ic_menu_refresh:
               getLoaderManager().restartLoader(0, null, this);
               break;
         }
         // Returns true for every item that reaches it, including ones it does not handle.
         return true;
      }

      @Override
      public void onResume() {
         super.onResume();
         // Restarting on every resume, the first included, drops the loader started by initLoader
         // and fetches the timeline again each time the screen returns.
         getLoaderManager().restartLoader(0, null, this);
      }


   }








}
