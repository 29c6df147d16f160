/*
 * Loads one user timeline through twitter4j on a background task and publishes it, with ad
 * placeholders mixed in, through two LiveData values: the tweet list and a loading flag. A caller
 * sets isLoading to true and runs a new LoadTask. doInBackground builds a client from the settings
 * and converts each status into a Tweet. onPostExecute then inserts the placeholders, posts the
 * list and clears the flag. The native-ad loader is created with the repository and reached
 * through it by the refresh listener.
 */
package app.feed;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import sylador.app.SylaDorApplication;
import sylador.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The timeline's repository: one user timeline read through twitter4j, with native-ad slots mixed
 * in. The credentials, the timeline (a screen name) and the API's base URL are settings.
 */
public final class TwitterFeedRepository {

    public final MutableLiveData<List<Tweet>> tweets;
    public final MutableLiveData<Boolean> isLoading;
    public final SylaDorApplication application;
    public final NativeAdLoader nativeAdManager;
    public static TwitterFeedRepository instance;

    public TwitterFeedRepository(Application application) {
        this.application = (SylaDorApplication) application;
        tweets = new MutableLiveData<>();
        isLoading = new MutableLiveData<>();
        nativeAdManager = new NativeAdLoader(this.application.getApplicationContext(), this.application.getString(R.string.twitter_native_ad_unit_id));
    }

    /**
     * Copies a status into a Tweet the way TimelineFragment reads it.
     */
    public static Tweet toTweet(long id, Status status) {
        // The id is the status's position in the loaded page, not its status id, which goes to
        // statusId; a retweet's inner status reuses the same position id.
        Tweet tweet = new Tweet(id);
        tweet.isRetweet = status.isRetweet();
        if (status.isRetweet()) {
            tweet.retweetedStatus = toTweet(id, status.getRetweetedStatus());
        }
        tweet.userName = status.getUser().getName();
        tweet.screenName = status.getUser().getScreenName();
        tweet.userId = String.valueOf(status.getUser().getId());
        tweet.statusId = status.getId();
        tweet.avatarUrl = status.getUser().getProfileImageURLHttps();
        tweet.text = status.getText();
        tweet.createdAt = status.getCreatedAt();
        tweet.urls = status.getURLEntities();
        tweet.hashtags = status.getHashtagEntities();
        tweet.media = status.getMediaEntities();
        return tweet;
    }

    public final class LoadTask extends AsyncTask<Void, Integer, List<Tweet>> {
        @Override
        protected List<Tweet> doInBackground(Void... voids) {
            List<Tweet> out = new ArrayList<>();
            // The client is configured anew on each load, so a changed credential, screen name or
            // base URL is read by the next refresh.
            ConfigurationBuilder config = new ConfigurationBuilder()
                    .setOAuthConsumerKey(application.getSetting("twitter_consumer_key", R.string.twitter_consumer_key))
                    .setOAuthConsumerSecret(application.getSetting("twitter_consumer_secret", R.string.twitter_consumer_secret))
                    .setOAuthAccessToken(application.getSetting("twitter_access_token", R.string.twitter_access_token))
                    .setOAuthAccessTokenSecret(application.getSetting("twitter_access_token_secret", R.string.twitter_access_token_secret))
                    .setRestBaseURL(application.getSetting("twitter_api_url", R.string.twitter_api_url));
            try {
                // Page 1 with a count of 50, so only the newest 50 statuses are read.
                List<twitter4j.Status> statuses = new TwitterFactory(config.build()).getInstance()
                        .getUserTimeline(application.getSetting("twitter_screen_name", R.string.twitter_screen_name), new Paging(1, 50));
                // Positions give ids 0, 1, 2 and so on, so tweet ids never collide with the
                // negative ids of ad placeholders.
                for (int i = 0; i < statuses.size(); ++i) {
                    out.add(toTweet(i, statuses.get(i)));
                }
            }
            catch (TwitterException e) {
                Log.e("TwitterFeedRepository", "timeline not loaded", e);
            }
            // On failure this is an empty list.
            return out;
        }

        @Override
        protected void onPostExecute(List<Tweet> tweetList) {
            // Insert five ad placeholders with negative ids at random gaps
            if (tweetList.size() > 35) {
                Random random = new Random();
                // Each gap is 3 to 7 (3 + nextInt(5)). For example, a first gap of 5 puts ad -1 at
                // index 5; a next gap of 4 puts ad -2 at index 9. Indices count positions in the
                // already grown list. The fifth index is at most 7 + 4 × 7 = 35, while the list
                // then holds at least 36 + 4 entries, so add never runs past the end.
                int adModulo = 3 + random.nextInt(5);
                long nextAdId = -1L;
                for (int i = 0; i < 5; ++i) {
                    tweetList.add(adModulo, new Tweet(nextAdId));
                    adModulo += 3 + random.nextInt(5);
                    nextAdId -= 1L;
                }
            }
            // onPostExecute runs on the main thread, so setValue is allowed here; observers get
            // the new list before the flag turns false.
            tweets.setValue(tweetList);
            isLoading.setValue(false);
        }
    }
}
