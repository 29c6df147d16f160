/*
 * Drives the video feed page under Robolectric against a local YouTubeServer, whose URLs and
 * playlist id serve writes into the app's settings; each test calls serve first, and tearDown
 * closes the server it stored. The first test shows the page on a tall screen and checks the rows,
 * their images, pull-to-refresh, and the viewing intents started by the toolbar logo and by a row
 * click. The other two tests call the controller's FeedLoadTask steps directly. One checks which
 * thumbnail is chosen and where parsing stops. The other checks how ad slots are mixed into the
 * adapter. Waiting and reading views go through the await, pixel, swipeDown and text helpers of
 * TimelineFragmentTest.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.feed.TimelineFragmentTest.await;
import static app.feed.TimelineFragmentTest.pixel;
import static app.feed.TimelineFragmentTest.swipeDown;
import static app.feed.TimelineFragmentTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

import stubs.YouTubeServer;
import sylador.app.R;
import sylador.app.NavigationHomeActivityTest;
import sylador.app.SylaDorApplication;

/**
 * The tall screen lets all three rows, and then all four, be laid out as children at once, which
 * the child counts in the first test rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class VideoFeedLandingFragmentTest {
    /**
     * Playlist id that serve writes into settings and that keys the in-memory items; the refresh
     * test adds its new video under it too.
     */
    private static final String PLAYLIST = "PLstandInAstronomy";
    /**
     * Stored by serve and closed by tearDown without a null check, so each test calls serve before
     * anything else can fail.
     */
    private YouTubeServer server;

    @Before
    public void setUp() throws Exception {
        // Reuses the other test class's reset of the static view model factory and the feed
        // singletons, so nothing built for an earlier test carries over.
        new NavigationHomeActivityTest().dropSingletons();
    }

    @After
    public void tearDown() {
        // Only the controller is cleared here; the next setUp clears the other singletons.
        NewsFeedController.instance = null;
        server.close();
        // Tears down the image loader singleton, so the next test's page sets it up again.
        ImageLoader.getInstance().destroy();
        // Turns real draw traversals back off only under native graphics, the mode of the one test
        // that turned them on.
        if (ShadowView.useRealGraphics()) {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsRefreshesAndOpensPlaylistVideos() throws Exception {
        // the spinner's view animation, whose end starts the refresh, advances only as the window draws
        ShadowView.setUseRealDrawTraversals(true);
        // Playlist, channel and image responses come from the files under stubs/content/youtube.
        serve(new YouTubeServer(new File("stubs/content/youtube")));
        VideoFeedLandingFragment page = page();
        ListView list = page.getListView();
        // Waits until exactly three rows exist and each has a non-zero pixel in both image views,
        // meaning the loader has drawn them.
        await(() -> list.getChildCount() == 3 && imagesShown(list));
        String[] titles = {"Walking on the Moon, fifty years on", "Why Saturn's rings are fading", "Chasing a comet's tail"};
        String[] dates = {"Mar 5, 2024", "Feb 20, 2024", "Jan 11, 2024"};
        // Expected ARGB values read by pixel from each row's two images; rows one and three share
        // one channel value.
        int[] thumbnails = {0xFFD32F2F, 0xFF388E3C, 0xFFF57C00};
        int[] channels = {0xFF1976D2, 0xFF7B1FA2, 0xFF1976D2};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.video_title));
            assertTrue(text(row, R.id.video_date).startsWith(dates[i]));
            assertEquals(thumbnails[i], pixel(row, R.id.video_thumbnail));
            assertEquals(channels[i], pixel(row, R.id.channel_thumbnail));
        }

        // pull to refresh: spinner on, then off, with the video added meanwhile on top
        server.addVideo(PLAYLIST, new JSONObject("{snippet: {publishedAt: '2024-04-01T12:00:00Z', title: 'Aurora night',"
                + " thumbnails: {high: {url: '/files/orbit-lab.png'}}, resourceId: {videoId: 'aurora04'},"
                + " videoOwnerChannelId: 'UCstandInOrbitLab'}}"));
        List<Boolean> loading = new ArrayList<>();
        // observeForever also delivers the value already held, which is the leading false in the
        // expected list.
        page.viewModel.isLoading.observeForever(loading::add);
        swipeDown(page.binding.swipeRefreshLayout);
        // Three values are expected: the value held before the swipe, true while the load runs,
        // and false when it ends.
        await(() -> loading.size() == 3);
        assertEquals("[false, true, false]", loading.toString());
        // The layout's own spinner must be off as well, not only the view model's flag.
        assertTrue(!page.binding.swipeRefreshLayout.isRefreshing());
        await(() -> list.getChildCount() == 4);
        assertEquals("Aurora night", text(list.getChildAt(0), R.id.video_title));
        // The formerly first video has moved down by one, so the new item was inserted above it
        // rather than replacing it.
        assertEquals(titles[0], text(list.getChildAt(1), R.id.video_title));

        AppCompatActivity activity = (AppCompatActivity) page.requireActivity();
        // clickMenuItem returns true only if the activity handled the logo item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_youtube_logo));
        assertEquals("https://youtube.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Position 1 now holds the first of the originally served videos, whose video id appears
        // in the watch URL.
        shadowOf(list).performItemClick(1);
        assertEquals("https://www.youtube.com/watch?v=moonWalk001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void takesLargestThumbnailAndEndsListAtAVideoWithNone() throws Exception {
        // a private video has no thumbnails and no owner channel: it is skipped
        JSONObject hidden = new JSONObject("{snippet: {publishedAt: '2024-01-01T12:00:00Z', title: 'Private video',"
                + " thumbnails: {}, resourceId: {videoId: 'gone'}}}");
        // Order: a with default and medium sizes, the hidden item, b with high and maxres sizes, c
        // with no sizes, d with default. Only a and b are expected back, so the hidden item is
        // skipped and the list ends at c, leaving d unread.
        JSONArray items = new JSONArray().put(video("a", "default", "medium")).put(hidden).put(video("b", "high", "maxres"))
                .put(video("c")).put(video("d", "default"));
        // The server is built from in-memory JSON keyed by playlist id, plus the channels from
        // channels().
        Application app = serve(new YouTubeServer(new JSONObject().put(PLAYLIST, items), channels(), null));
        // Runs the background step synchronously on the test thread, so no looper or executor has
        // to run.
        List<VideoItem> videos = new NewsFeedController(app).new FeedLoadTask().doInBackground();
        assertEquals(2, videos.size());
        // For a, the larger medium size wins over default; for b, maxres wins over high.
        assertEquals("a-medium", videos.get(0).thumbnailUrl);
        assertEquals("b-maxres", videos.get(1).thumbnailUrl);
        // The channel thumbnail comes from channels(), where standard beats default.
        assertEquals("ch-standard", videos.get(1).channelThumbnailUrl);
        assertEquals("b", videos.get(1).videoId);
        assertEquals(2, videos.get(1).id);
    }

    @Test
    public void mixesFiveAdSlotsIntoMoreThan35Videos() throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < 36; i++) {
            // 36 items, one more than the 35 that the last part of this test shows get no slots.
            items.put(video("v" + i, "default"));
        }
        Application app = serve(new YouTubeServer(new JSONObject().put(PLAYLIST, items), channels(), null));
        // The AdLoader in use hands queued ads to later loads, one per requested ad, and reports
        // no fill once the queue is empty.
        AdLoader.serveForTest(new NativeAd("Telescope sale", "Half price", "Shop"));
        VideoFeedLandingFragment page = page();
        await(() -> page.adapter.getCount() > 0);
        // 36 videos plus 5 ad slots.
        assertEquals(41, page.adapter.getCount());
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < 41; i++) {
            // Ad slots are recognised by negative item ids, numbered -1, -2 and so on in list
            // order.
            if (page.adapter.getItemId(i) < 0) {
                slots.add(i);
                assertEquals(-slots.size(), page.adapter.getItemId(i));
            }
        }
        assertEquals(5, slots.size());
        for (int k = 0; k < 5; k++) {
            // The first gap is counted from position 0. For example, slots at 4, 9 and 15 give
            // gaps of 4, 5 and 6, all within 3 to 7.
            int gap = slots.get(k) - (k == 0 ? 0 : slots.get(k - 1));
            assertTrue("gap " + gap, gap >= 3 && gap <= 7);
        }
        // the one served ad fills the first slot; the others collapse
        View first = row(page.getListView(), slots.get(0));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ad_root_container).getVisibility());
        assertEquals("Telescope sale", text(first, R.id.ad_headline));
        // Only one ad was queued, so the second slot has nothing to show and its container is
        // gone.
        assertEquals(View.GONE, row(page.getListView(), slots.get(1)).findViewById(R.id.ad_root_container).getVisibility());

        // 35 videos get no slots
        List<VideoItem> few = new ArrayList<>();
        for (int i = 0; i < 35; i++) {
            // Plain items built directly, with only an id and a video id set.
            few.add(new VideoItem(i, "v" + i, null, null, null, null));
        }
        NewsFeedController controller = new NewsFeedController(app);
        // onPostExecute publishes into controller.videos; with 35 items the size must stay 35, so
        // no slot is added.
        controller.new FeedLoadTask().onPostExecute(few);
        assertEquals(35, controller.videos.getValue().size());
    }

    /**
     * Starts the server, calls its trust step, and points the three YouTube settings at it. commit
     * writes synchronously, so a fragment created afterwards reads these values.
     */
    private Application serve(YouTubeServer youTube) throws Exception {
        server = youTube;
        youTube.start();
        youTube.trust();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(SylaDorApplication.SETTINGS, 0).edit()
                .putString("youtube_playlist_items_url", youTube.playlistItemsUrl())
                .putString("youtube_channels_url", youTube.channelsUrl())
                .putString("youtube_playlist_id", PLAYLIST).commit();
        return app;
    }

    /**
     * Hosts a fresh fragment in a plain AppCompatActivity. commitNow runs it through view creation
     * before returning, so getListView, binding and adapter can be used at once.
     */
    private static VideoFeedLandingFragment page() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoFeedLandingFragment page = new VideoFeedLandingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /**
     * Builds one playlist item whose thumbnail URLs are the id and size joined by a dash; for
     * example, video("a", "medium") gives a-medium. Every item is owned by channel ch, to match
     * channels().
     */
    private static JSONObject video(String id, String... sizes) throws Exception {
        JSONObject thumbnails = new JSONObject();
        for (String size : sizes) {
            thumbnails.put(size, new JSONObject().put("url", id + "-" + size));
        }
        return new JSONObject().put("snippet", new JSONObject().put("publishedAt", "2024-01-01T12:00:00Z")
                .put("title", id).put("thumbnails", thumbnails).put("resourceId", new JSONObject().put("videoId", id))
                .put("videoOwnerChannelId", "ch"));
    }

    /**
     * One channel, ch, with a default and a standard thumbnail.
     */
    private static JSONObject channels() throws Exception {
        return new JSONObject("{ch: {snippet: {thumbnails: {default: {url: 'ch-default'}, standard: {url: 'ch-standard'}}}}}");
    }

    /**
     * Scrolls the position into view and idles the looper so the ListView lays it out. Only
     * visible rows are children, so the child index is the position minus the first visible
     * position.
     */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * True when every child has both images drawn, judged by a non-zero pixel. It is also true
     * with no children, which is why callers check the count as well.
     */
    private static boolean imagesShown(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (pixel(list.getChildAt(i), R.id.video_thumbnail) == 0 || pixel(list.getChildAt(i), R.id.channel_thumbnail) == 0) {
                return false;
            }
        }
        return true;
    }
}
