/*
 * Fetches the authenticated account's home timeline with twitter4j on a background thread. Each
 * status becomes a map with "title" (its HTML decoded to plain text) and "pubDate" (the creation
 * Date's toString). The Twitter client is a static shared by all instances; it is set up with
 * OAuth credentials by the first constructor call and reused by later instances.
 */
package com.renmeTro.newsfeed;

import android.content.Context;
import android.text.Html;

import com.renmeTro.util.SimpleResultLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterLoader extends SimpleResultLoader<ArrayList<Map<String, String>>> {
   static Twitter twitter;

   static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
   static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

   static String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
   static String ACCESS_TOKEN_SECRET = "YOUR_ACCESS_TOKEN_SECRET";
   /**
    * Each load fills a new list, so a second load on the same instance repeats no earlier items
    * and the list that the UI holds is not changed.
    */
   ArrayList<Map<String, String>> twitterList = new ArrayList<Map<String, String>>();

   public TwitterLoader(Context context, String Url) {
      super(context);
      // Only the first construction configures the shared singleton; later loaders reuse it as it
      // is.
      if (twitter == null) {
         twitter = TwitterFactory.getSingleton();

         twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
         twitter.setOAuthAccessToken(new AccessToken(ACCESS_TOKEN, ACCESS_TOKEN_SECRET));
      }
   }


   @Override
   public ArrayList<Map<String, String>> loadInBackground() {
      twitterList = new ArrayList<Map<String, String>>();

      try {
         // A TwitterException is printed and the list is returned as filled so far, usually empty,
         // which the fragment treats as no data.
         ResponseList<twitter4j.Status> statuses = twitter.getHomeTimeline();
         for (twitter4j.Status status : statuses) {
            // Html.fromHtml decodes entities and drops tags, so for example "&amp;" in a tweet
            // becomes "&".
            twitterList.add(putData(Html.fromHtml(status.getText()).toString(), status.getCreatedAt().toString()));
         }
      } catch (TwitterException e) {
         e.printStackTrace();
      }

      return twitterList;


   }

   private HashMap<String, String> putData(String title, String pubDate) {
      HashMap<String, String> item = new HashMap<String, String>();
      item.put("title", title);
      item.put("pubDate", pubDate);
      return item;
   }


}
