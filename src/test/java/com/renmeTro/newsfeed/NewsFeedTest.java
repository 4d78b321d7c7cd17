/*
 * Robolectric tests of the NewsFeed screen against a local WebServices HTTP server whose home
 * timeline comes from a temporary file. setUp starts the server, passes its address to
 * LocalAddresses, and writes the twitter4j.restBaseURL property into the shared TwitterFactory
 * configuration. Each test appends timeline lines with post, then opens NewsFeed through
 * MainActivity's news button with openNews. Displayed text is read back through the list adapter
 * with rows. tearDown stops the server.
 */
package com.renmeTro.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renmeTro.RouteListTest.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeTro.LocalAddresses;
import com.renmeTro.MainActivity;
import com.renmeTro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.WebServices;
import twitter4j.TwitterFactory;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   /**
    * WebServices reads this file again on every timeline request, so lines that post appends
    * mid-test show up on the next load.
    */
   private File timeline;
   private WebServices web;

   @Before
   public void setUp() throws Exception {
      timeline = folder.newFile("timeline.txt");
      web = new WebServices(Collections.emptyList(), Collections.emptyMap(), timeline);
      LocalAddresses.pointAt(web.start());
      // twitter4j reads twitter4j.restBaseURL once per class loader into the configuration of
      // TwitterFactory.getSingleton() (TwitterLoader's client), so whichever test opened NewsFeed
      // first fixed it: hand it the address just set.
      Field base = Class.forName("twitter4j.conf.ConfigurationBase").getDeclaredField("restBaseURL");
      base.setAccessible(true);
      base.set(TwitterFactory.getSingleton().getConfiguration(), System.getProperty("twitter4j.restBaseURL"));
   }

   @After
   public void tearDown() {
      // The second test has already stopped the server; that is harmless, since stop clears server
      // and skips a second call.
      web.stop();
   }

   @Test
   public void newsShowsTheTimelineNewestFirstAndRefreshAndResumeLoadAgain() throws Exception {
      // These are posted out of time order: the server sorts by instant, newest first, so the rows
      // should read 11:30, 10:15, 09:00.
      post("2024-05-01T09:00:00Z", "Route 7 detour on Spring Garden");
      post("2024-05-01T11:30:00Z", "Fares &amp; passes: <b>new</b> prices from June");
      post("2024-05-01T10:15:00Z", "Route 80 back on schedule");

      ActivityController<NewsFeed> news = openNews();
      ListView list = (ListView) news.get().findViewById(R.id.list_view_newsfeed);
      waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
      // The expected first row has the &amp; entity decoded and the <b> tags gone.
      assertEquals("[Fares & passes: new prices from June, Route 80 back on schedule, Route 7 detour on Spring Garden]",
         rows(list, R.id.newsfeedtext1).toString());
      // created_at is sent to the second, so the parsed date equals this exact instant, and
      // Date.toString renders it in the default time zone.
      assertEquals(new Date(Instant.parse("2024-05-01T11:30:00Z").toEpochMilli()).toString(),
         rows(list, R.id.newsfeedtext2).get(0));
      assertEquals(View.GONE, list.getEmptyView().getVisibility());
      // a second load on the same loader gives each entry once and leaves the first result alone
      TwitterLoader loader = new TwitterLoader(news.get(), null);
      List<?> first = loader.loadInBackground();
      assertEquals(3, loader.loadInBackground().size());
      // This is checked after the second load: if a reload added entries to the list it returned
      // before, first would have grown to 6.
      assertEquals(3, first.size());

      post("2024-05-02T08:00:00Z", "Snow plan in effect");
      // clickMenuItem is true only when the activity handled the refresh item.
      assertTrue(shadowOf(news.get()).clickMenuItem(R.drawable.ic_menu_refresh));
      waitUntil(() -> list.getAdapter().getCount() == 4);
      assertEquals("Snow plan in effect", rows(list, R.id.newsfeedtext1).get(0));

      post("2024-05-03T08:00:00Z", "Snow plan lifted");
      // Pausing and resuming alone must trigger a new load; the count rises to 5 only if the line
      // posted after the refresh is fetched.
      news.pause().resume();
      waitUntil(() -> list.getAdapter().getCount() == 5);
      assertEquals("Snow plan lifted", rows(list, R.id.newsfeedtext1).get(0));
   }

   @Test
   public void withTheStandInStoppedTheEmptyTextShows() throws Exception {
      post("2024-05-01T09:00:00Z", "Route 7 detour on Spring Garden");
      // The server is stopped before the screen opens, so the request fails and no adapter is ever
      // set.
      web.stop();

      ListView list = (ListView) openNews().get().findViewById(R.id.list_view_newsfeed);
      TextView empty = (TextView) list.getEmptyView();
      waitUntil(empty::isShown);
      assertEquals(NewsFeed.EmptyList, empty.getText().toString());
      assertEquals(null, list.getAdapter());
   }

   /**
    * Each call writes one "instant TAB text" line; an instant that is not ISO-8601 makes the
    * server answer 500.
    */
   private void post(String instant, String text) throws Exception {
      Files.write(timeline.toPath(), (instant + "\t" + text + "\n").getBytes(StandardCharsets.UTF_8),
         java.nio.file.StandardOpenOption.APPEND);
   }

   /**
    * NewsFeed is started with the intent that the news button fired, so the button's wiring is
    * exercised too.
    */
   private static ActivityController<NewsFeed> openNews() {
      MainActivity main = Robolectric.setupActivity(MainActivity.class);
      main.findViewById(R.id.button_news).performClick();
      return Robolectric.buildActivity(NewsFeed.class, shadowOf(main).getNextStartedActivity()).setup();
   }

   /**
    * Each row is built anew with no convert view; the adapter must already be set.
    */
   private static List<String> rows(ListView list, int id) {
      ListAdapter adapter = list.getAdapter();
      List<String> texts = new ArrayList<String>();
      for (int i = 0; i < adapter.getCount(); i++) {
         texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
      }
      return texts;
   }
}
