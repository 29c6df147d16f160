/*
 * Checks the home screen's three-page pager and its drawer, and holds helpers that the other test
 * classes import. start writes the settings and launches the home activity; idle and waitFor run
 * the main looper; settle drives the drawer; dialogText and title read what is on screen;
 * dropSingletons clears static state. start points the video and tweet URLs at a closed local
 * port, so only the given feed list decides what loads. The tests cover the welcome dialog on
 * first start, the pager and drawer keeping the same page and title, back handling, and the
 * instructions dialog for each page.
 */
package sylador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import app.feed.NewsFeedController;
import app.feed.NewsFeedDatabase;
import app.feed.NewsFeedFragment;
import app.feed.NewsFeedRepository;
import app.feed.TimelineFragment;
import app.feed.TwitterFeedRepository;
import app.feed.VideoFeedLandingFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationHomeActivityTest {
    /**
     * https on loopback port 1; start appends endpoint paths to it.
     */
    static final String CLOSED = "https://127.0.0.1:1/";

    /**
     * Runs before and after every test here, and other test classes call it too, because the
     * fields it clears are static and outlive a single test in one JVM.
     */
    @Before
    @After
    public void dropSingletons() throws Exception {
        // lifecycle's static view model factory keeps the first test's Application
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("_instance");
        factory.setAccessible(true);
        // With the field null, the next lookup builds a factory for the current test's
        // Application.
        factory.set(null, null);
        // Each feed singleton is cleared so it is rebuilt from the settings of the test that
        // follows.
        NewsFeedRepository.instance = null;
        NewsFeedDatabase.instance = null;
        NewsFeedController.instance = null;
        TwitterFeedRepository.instance = null;
    }

    /** Feed list as the news page's setting; the video and tweet services on a closed local port. */
    public static NavigationHomeActivity start(String feeds) {
        SharedPreferences.Editor settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SylaDorApplication.SETTINGS, 0).edit();
        settings.putString(NewsFeedDatabase.FEEDS_SETTING, feeds);
        settings.putString("youtube_playlist_items_url", CLOSED + "playlistItems");
        settings.putString("youtube_channels_url", CLOSED + "channels");
        settings.putString("twitter_api_url", CLOSED);
        // commit writes synchronously, so the activity built next reads these values.
        settings.commit();
        // setup runs create, start and resume; the idle after it lets posted work such as the
        // welcome dialog appear.
        NavigationHomeActivity activity = Robolectric.buildActivity(NavigationHomeActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Advances the main looper's clock by one second, running every task posted within that
        // span, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles the main looper until the background tasks have brought about the condition. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition depends on work on other threads, so this polls every 20 ms of real time
        // and idles the looper in between. It fails with "timed out" after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** No frames are drawn here, so the drawer's slide is driven by hand. */
    static void settle(DrawerLayout drawer) {
        // Twenty rounds of computeScroll and idle are used to bring the drawer's slide to rest.
        for (int i = 0; i < 20; i++) {
            drawer.computeScroll();
            idle();
        }
    }

    static String dialogText() {
        // Reads the latest alert dialog's view, which must be a TextView or the cast fails.
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    static String title(android.app.Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void startShowsNewsPageWelcomeOnceAndHidesFailedBanner() {
        // An empty feed list is enough for the welcome dialog and for the database file to be
        // created.
        NavigationHomeActivity activity = start("");
        assertEquals(activity.getString(R.string.latest_news_screen_title), title(activity));
        assertEquals(3, activity.pager.getAdapter().getCount());
        assertEquals(View.GONE, activity.adView.getVisibility());
        assertEquals(activity.getString(R.string.welcome_message), dialogText());
        assertTrue(activity.getDatabasePath("newsfeed.db").exists());

        NavigationHomeActivity again = Robolectric.buildActivity(NavigationHomeActivity.class).setup().get();
        // A second start must find no fragment under the tag NavigationHomeActivity, so the
        // welcome is not shown twice.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("NavigationHomeActivity"));
    }

    @Test
    public void pagesAndDrawerStayInStep() {
        NavigationHomeActivity activity = start("");
        int[] titles = {R.string.latest_news_screen_title, R.string.videos_screen_title, R.string.chat_screen_title};
        int[] items = {R.id.nav_latest_news_screen, R.id.nav_videos_screen, R.id.nav_chat_screen};
        // Only pages 1 and 2 are checked, since page 0 is already current after start.
        for (int page : new int[] {1, 2}) {
            activity.pager.setCurrentItem(page);
            idle();
            assertEquals(activity.getString(titles[page]), title(activity));
            assertEquals(items[page], activity.navigationView.getCheckedItem().getItemId());
        }

        Class<?>[] pages = {NewsFeedFragment.class, VideoFeedLandingFragment.class, TimelineFragment.class};
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int page : new int[] {0, 1, 2}) {
            // The drawer opens without animation, an item is chosen, and settle runs the close
            // that follows.
            drawer.openDrawer(GravityCompat.START, false);
            activity.navigationView.getMenu().performIdentifierAction(items[page], 0);
            settle(drawer);
            assertEquals(page, activity.pager.getCurrentItem());
            // The chosen page's fragment type must be among the activity's fragments.
            assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(pages[page]::isInstance));
            assertEquals(activity.getString(titles[page]), title(activity));
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }

        drawer.openDrawer(GravityCompat.START, false);
        // The first back only closes the open drawer, so the activity keeps running; the second
        // back, with the drawer closed, finishes it.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void instructionsItemShowsTheCurrentPagesDialog() {
        NavigationHomeActivity activity = start("");
        int[] texts = {R.string.instructions_news_feed_landing, R.string.instructions_video_feed_landing,
                R.string.instructions_twitter_landing};
        for (int page = 0; page < 3; page++) {
            // No idle comes between the page switch and the menu action, so the dialog must follow
            // the pager's current item at once.
            activity.pager.setCurrentItem(page);
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                    .performIdentifierAction(R.id.action_usage_instructions, 0);
            idle();
            assertEquals(activity.getString(texts[page]), dialogText());
        }
    }
}
