/*
 * Tests TimelineFragment and TwitterFeedRepository against a local TwitterServer that serves
 * stubs/content/twitter/tweets.json. The server's address is written to the twitter_api_url
 * setting before the fragment starts. The tests cover the rows for four tweets with avatars,
 * photos and retweet labels, the intents opened by clicks and text spans, and the age labels. They
 * also cover link and hashtag spans, pull to refresh with its isLoading sequence, and where ad
 * slots go among more than 35 tweets. The tall w360dp-h1600dp screen lets all rows lay out at
 * once, so getChildAt reaches each of them. Singletons are dropped before each test, and the
 * server and ImageLoader are shut down after it.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import stubs.TwitterServer;
import sylador.app.R;
import sylador.app.NavigationHomeActivityTest;
import sylador.app.SylaDorApplication;
import twitter4j.TwitterObjectFactory;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TimelineFragmentTest {
    /**
     * Set by page() and closed in tearDown; stays null in the test that builds a repository
     * directly.
     */
    private TwitterServer server;

    @Before
    public void setUp() throws Exception {
        new NavigationHomeActivityTest().dropSingletons();
    }

    @After
    public void tearDown() {
        // Cleared after each test so no repository carries over into the next.
        TwitterFeedRepository.instance = null;
        if (server != null) {
            server.close();
        }
        // destroy undoes the init done in the application's onCreate, so the next test's
        // application can initialise the loader with its own context.
        ImageLoader.getInstance().destroy();
    }

    /**
     * Rows come in list order: photo tweet, retweet, then two older tweets. Under native graphics,
     * decoded bitmaps carry real pixels, so the colour checks below are meaningful.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsTimelineOpensTwitterAndRefreshes() throws Exception {
        // the spinner's view animation, whose end starts the refresh, advances only as the window draws
        ShadowView.setUseRealDrawTraversals(true);
        TimelineFragment page = page();
        ListView list = page.getListView();
        // pixel gives 0 when there is no drawable, so a non-zero value means the first row's photo
        // and the second row's avatar have both reached their views.
        await(() -> list.getChildCount() == 4 && pixel(list.getChildAt(0), R.id.mediaimage) != 0
                && pixel(list.getChildAt(1), R.id.avatar) != 0);
        View photo = list.getChildAt(0);
        View retweet = list.getChildAt(1);
        // Only a retweet shows the retweeted-by line. It names the retweeting account, while the
        // name, handle and avatar belong to the tweet's author.
        assertEquals(View.GONE, photo.findViewById(R.id.retweetedby).getVisibility());
        assertEquals("  retweeted by Orbit Desk", text(retweet, R.id.retweetedby));
        assertEquals("Comet Watch", text(retweet, R.id.username));
        assertEquals("@cometwatch", text(retweet, R.id.screen_name));
        assertEquals(0xFF6A1B9A, pixel(retweet, R.id.avatar));
        // Expected labels for the four rows, from newest to oldest.
        String[] times = {"30m", "3h", "1d", "over a year ago"};
        for (int i = 0; i < 4; i++) {
            assertEquals(times[i], text(list.getChildAt(i), R.id.timestamp));
        }
        // The shown text puts display URLs in place of short links and drops the photo's own link,
        // leaving the trailing space that preceded it.
        assertEquals("Tonight the Moon passes Jupiter: stars.example.org/moon-jupiter #skywatching ", text(photo, R.id.text));
        assertEquals(0xFF0D1B3E, pixel(photo, R.id.mediaimage));

        AppCompatActivity activity = (AppCompatActivity) page.requireActivity();
        // Each view on the retweet row opens the URL at the same index. The name opens a user
        // intent by user id, the timestamp and text open the status, and the three buttons open
        // the reply, retweet and favourite intents for the tweet id.
        int[] views = {R.id.username, R.id.timestamp, R.id.text, R.id.replybutton, R.id.retweetbutton, R.id.favoritebutton};
        String[] opened = {"https://twitter.com/intent/user?user_id=22", "https://twitter.com/cometwatch/status/990",
                "https://twitter.com/cometwatch/status/990", "https://twitter.com/intent/tweet?in_reply_to=990",
                "https://twitter.com/intent/retweet?tweet_id=990", "https://twitter.com/intent/favorite?tweet_id=990"};
        for (int i = 0; i < views.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // intent its own click started.
            retweet.findViewById(views[i]).performClick();
            assertEquals(opened[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        TextView text = photo.findViewById(R.id.text);
        opened = new String[] {"https://t.co/mj1", "http://twitter.com/search?q=%23skywatching&src=hash"};
        // The photo row's spans in text order: the link opens its short URL, and the hashtag opens
        // a search for the tag.
        for (int i = 0; i < 2; i++) {
            spans(text)[i].onClick(text);
            assertEquals(opened[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // The toolbar's logo menu item opens the Twitter home page.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_twitter_logo));
        assertEquals("https://twitter.com/", shadowOf(activity).getNextStartedActivity().getDataString());

        // pull to refresh: spinner on, then off, with the tweet added meanwhile on top
        server.add(new JSONObject("{id: 1050, text: 'Clear skies tonight',"
                + " user: {id: 33, name: 'Sky Log', screen_name: 'skylog', avatar: 'avatar-skylog.png'}}"));
        // observeForever delivers the current value at once, so the list starts with false; the
        // refresh then adds true and then false.
        List<Boolean> loading = new ArrayList<>();
        page.viewModel.repository.isLoading.observeForever(loading::add);
        // A synthetic drag from the top, so the refresh starts through the layout's own gesture
        // handling rather than a direct call.
        swipeDown(page.binding.refreshLayout);
        await(() -> loading.size() == 3);
        assertEquals("[false, true, false]", loading.toString());
        assertTrue(!page.binding.refreshLayout.isRefreshing());
        // A fifth row means the added tweet arrived, and it must be first, newest on top.
        await(() -> list.getChildCount() == 5);
        assertEquals("Clear skies tonight", text(list.getChildAt(0), R.id.text));
        assertEquals("right now", text(list.getChildAt(0), R.id.timestamp));
        // the text-only tweet on the recycled photo row shows no photo and opens nothing; the photo moved with its tweet
        assertEquals(0, pixel(list.getChildAt(0), R.id.mediaimage));
        // performClick returns false when no click listener is set, so the reused photo view's
        // listener was cleared for the text-only tweet.
        assertTrue(!list.getChildAt(0).findViewById(R.id.mediaimage).performClick());
        // The photo's colour must show up in row 1 once its image is loaded again for the new
        // position.
        await(() -> pixel(list.getChildAt(1), R.id.mediaimage) == 0xFF0D1B3E);
    }

    @Test
    public void labelsEachTweetWithItsAge() throws Exception {
        TimelineFragment page = page();
        // Ages in ms before now. A negative age (a future time) and 3 s both give "right now", and
        // 45 s is shown in seconds. 90 s rounds down to 1m, and 1500000 is 25m. 5400000 (90 min)
        // gives 1h, and 100000000 (about 28 h) gives 1d. 34560000000 (400 days) gives "over a year
        // ago".
        long[] ages = {-60000, 3000, 45000, 90000, 1500000, 5400000, 10800000, 100000000, 259200000, 34560000000L};
        String[] labels = {"right now", "right now", "45s", "1m", "25m", "1h", "3h", "1d", "3d", "over a year ago"};
        List<Tweet> tweets = new ArrayList<>();
        for (long age : ages) {
            // Tweet's constructor takes the id; only text and createdAt are set, and that is
            // enough for the row to render.
            Tweet tweet = new Tweet(tweets.size());
            tweet.text = "";
            tweet.createdAt = new Date(System.currentTimeMillis() - age);
            tweets.add(tweet);
        }
        // Setting the repository's LiveData directly reaches the adapter without a server round
        // trip.
        page.viewModel.repository.tweets.setValue(tweets);
        for (int i = 0; i < ages.length; i++) {
            assertEquals(labels[i], text(row(page, i), R.id.timestamp));
        }
    }

    @Test
    public void marksLinksAndHashtagsInTheShownText() throws Exception {
        TimelineFragment page = page();
        // Venus has indices 0 to 0, where its tag does not appear, so it gets no span. The media
        // entity's short URL is the last in the text and is dropped from the shown text.
        String json = "{id: 7, created_at: 'Mon Jan 05 10:00:00 +0000 2026', user: {id: 1, name: 'N', screen_name: 'n'},"
                + " text: 'See https://t.co/a #Moon and #Mars https://t.co/b https://t.co/p', entities: {"
                + " urls: [{url: 'https://t.co/a', display_url: 'example.org/a-long-path', expanded_url: 'https://example.org/a-long-path', indices: [4, 18]},"
                + " {url: 'https://t.co/b', display_url: 'example.org/b', expanded_url: 'https://example.org/b', indices: [35, 49]}],"
                + " hashtags: [{text: 'Moon', indices: [19, 24]}, {text: 'Mars', indices: [29, 34]}, {text: 'Venus', indices: [0, 0]}],"
                + " media: [{id: 8, url: 'https://t.co/p', display_url: 'pic.twitter.com/p', expanded_url: 'https://twitter.com/n/status/7/photo/1',"
                + " media_url: 'http://127.0.0.1:9/p.png', media_url_https: 'http://127.0.0.1:9/p.png', type: 'photo', indices: [50, 64], sizes: {}}]}}";
        List<Tweet> tweets = new ArrayList<>();
        tweets.add(TwitterFeedRepository.toTweet(0, TwitterObjectFactory.createStatus(json)));
        page.viewModel.repository.tweets.setValue(tweets);
        TextView text = row(page, 0).findViewById(R.id.text);
        Spanned shown = (Spanned) text.getText();
        // Display URLs replace short links and shift later positions. "example.org/a-long-path"
        // (23 chars) spans 4 to 27. Then "#Moon" spans 28 to 33, "#Mars" 38 to 43, and the second
        // link 44 to 57.
        assertEquals("See example.org/a-long-path #Moon and #Mars example.org/b ", shown.toString());
        StringBuilder marks = new StringBuilder();
        // In getSpans order, as the expected string shows, both links come before both hashtags;
        // links open their short URLs, not the expanded ones.
        for (ClickableSpan span : spans(text)) {
            span.onClick(text);
            marks.append(shown.getSpanStart(span)).append('-').append(shown.getSpanEnd(span)).append(' ')
                    .append(shadowOf(page.requireActivity()).getNextStartedActivity().getDataString()).append(' ');
        }
        // each link in its display form opening its own URL, each found hashtag with its '#'; Venus is not in the text
        assertEquals("4-27 https://t.co/a 44-57 https://t.co/b 28-33 http://twitter.com/search?q=%23Moon&src=hash"
                + " 38-43 http://twitter.com/search?q=%23Mars&src=hash ", marks.toString());
    }

    /**
     * Calls LoadTask.onPostExecute directly with plain tweet lists. 35 tweets come back unchanged.
     * 36 gain five ad slots with ids -1 to -5, each 3 to 7 positions after the previous one (the
     * first counted from 0), for 41 entries.
     */
    @Test
    public void mixesFiveAdSlotsIntoMoreThan35Tweets() {
        TwitterFeedRepository repository = new TwitterFeedRepository(RuntimeEnvironment.getApplication());
        List<Tweet> tweets = new ArrayList<>();
        for (int i = 0; i < 35; i++) {
            tweets.add(new Tweet(i));
        }
        // A copy is passed so the later add to tweets does not alter the first run's input.
        repository.new LoadTask().onPostExecute(new ArrayList<>(tweets));
        assertEquals(35, repository.tweets.getValue().size());
        tweets.add(new Tweet(35));
        repository.new LoadTask().onPostExecute(tweets);
        assertEquals(41, repository.tweets.getValue().size());
        int previous = 0;
        int slots = 0;
        for (int i = 0; i < 41; i++) {
            long id = repository.tweets.getValue().get(i).id;
            if (id < 0) {
                assertEquals(-(++slots), id);
                assertTrue("gap " + (i - previous), i - previous >= 3 && i - previous <= 7);
                previous = i;
            }
        }
        assertEquals(5, slots);
        // Delivering results also ends loading, so isLoading reads false afterwards.
        assertEquals(Boolean.FALSE, repository.isLoading.getValue());
    }

    /**
     * Starts the server on tweets.json and writes its address to twitter_api_url before the
     * fragment is added, so the first load uses it. It then attaches a new TimelineFragment to a
     * plain AppCompatActivity and waits until the four tweets reach the adapter.
     */
    private TimelineFragment page() throws Exception {
        server = new TwitterServer(new File("stubs/content/twitter/tweets.json"));
        RuntimeEnvironment.getApplication().getSharedPreferences(SylaDorApplication.SETTINGS, 0).edit()
                .putString("twitter_api_url", server.start()).commit();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TimelineFragment page = new TimelineFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        await(() -> page.adapter.getCount() == 4);
        return page;
    }

    private static View row(TimelineFragment page, int position) {
        // Builds a detached row for the position without a recycled view, so any position can be
        // checked whether or not it is on screen.
        return page.adapter.getView(position, null, page.getListView());
    }

    /**
     * All clickable spans across the whole shown text.
     */
    private static ClickableSpan[] spans(TextView text) {
        Spanned shown = (Spanned) text.getText();
        return shown.getSpans(0, shown.length(), ClickableSpan.class);
    }

    /**
     * Unlike NewsFeedFragmentTest.waitFor, allows 30 s and advances the main looper's clock by 50
     * ms each round, so delayed posts and animations make progress.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Sends a down at y 10, moves in 40-pixel steps to y 800 with event times rising, then an up,
     * giving the layout a pull long enough to count as a refresh.
     */
    static void swipeDown(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 800; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, x, 800, 0));
    }

    /**
     * Top-left pixel of the image view's bitmap, or 0 when it has no drawable; any drawable set is
     * cast to BitmapDrawable.
     */
    static int pixel(View row, int id) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
        return image == null ? 0 : image.getBitmap().getPixel(0, 0);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
