/*
 * Starts the YouTube and Twitter servers from stubs/content, or from paths given in start.* system
 * properties, and writes their URLs, the playlist id and the feed list into the app's settings. It
 * then launches whichever activity the package's launch intent names. For each pager page it
 * switches without animation, idles until that page's list has rows and its spinner is off, prints
 * the toolbar title and the visible text, and saves target/start-page-N.png. Both servers are
 * closed in finally, even if a page fails.
 */
package sylador.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.TwitterServer;
import stubs.YouTubeServer;

/**
 * The start command (start/run), not a test: runs the manifest's launcher activity under Robolectric
 * with the stand-in servers of stubs/ on this machine, prints the visible text of each page once it has
 * loaded and writes a PNG of the screen for each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File content = new File("stubs/content");
        // start.youtube names a content directory; when unset or empty, stubs/content/youtube is
        // used.
        YouTubeServer youtube = new YouTubeServer(new File(option("start.youtube", new File(content, "youtube").getPath())));
        youtube.start();
        youtube.trust();
        TwitterServer twitter = new TwitterServer(new File(option("start.tweets", new File(content, "twitter/tweets.json").getPath())));
        // Of the two servers, only the Twitter one returns its base URL from start.
        String twitterUrl = twitter.start();

        StringBuilder feeds = new StringBuilder();
        // By default, every .xml file in stubs/content/feeds becomes a feed.
        File[] feedFiles = new File(content, "feeds").listFiles((dir, name) -> name.endsWith(".xml"));
        // When start.feeds is set, its comma-separated paths replace the directory scan, each used
        // as given.
        if (!option("start.feeds", "").isEmpty()) {
            String[] named = option("start.feeds", "").split(",");
            feedFiles = new File[named.length];
            for (int i = 0; i < named.length; i++) {
                feedFiles[i] = new File(named[i]);
            }
        }
        for (File file : feedFiles) {
            // One line per feed: the file name, a space, then the absolute file URI. The news
            // page's setting takes this form, and the name is shown as the feed's source.
            feeds.append(file.getName()).append(' ').append(file.getAbsoluteFile().toURI()).append('\n');
        }

        SharedPreferences.Editor settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SylaDorApplication.SETTINGS, 0).edit();
        settings.putString(app.feed.NewsFeedDatabase.FEEDS_SETTING, feeds.toString());
        settings.putString("youtube_playlist_items_url", youtube.playlistItemsUrl());
        settings.putString("youtube_channels_url", youtube.channelsUrl());
        // start.playlist overrides the playlist id; otherwise PLstandInAstronomy is used.
        settings.putString("youtube_playlist_id", option("start.playlist", "PLstandInAstronomy"));
        settings.putString("twitter_api_url", twitterUrl);
        settings.commit();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is taken from the manifest's launch intent, so whichever activity the
        // manifest marks as launcher is built, with that intent.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        try {
            // The launcher's layout must contain a ViewPager with id pager that has an adapter.
            ViewPager pager = activity.findViewById(R.id.pager);
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                // The switch is not animated, so the page is current without any scroll having to
                // finish.
                pager.setCurrentItem(page, false);
                View pageView = waitForPage(pager, page);
                Toolbar toolbar = activity.findViewById(R.id.toolbar);
                System.out.println("=== page " + page + ": " + toolbar.getTitle());
                printText(pageView);
                // The whole decor view is drawn, so the toolbar appears in the image.
                save(activity.getWindow().getDecorView(), new File("target", "start-page-" + page + ".png"));
            }
        } finally {
            youtube.close();
            twitter.close();
        }
    }

    private static String option(String name, String otherwise) {
        String value = System.getProperty(name, "");
        // An unset property and an empty one both give the default.
        return value.isEmpty() ? otherwise : value;
    }

    /** Idles the main looper until the page's list has rows and its spinner is off, 30 s at most. */
    private static View waitForPage(ViewPager pager, int page) throws InterruptedException {
        // On reaching the deadline the loop ends, and the last view found is returned, which may
        // be null.
        long end = System.currentTimeMillis() + 30000;
        View pageView = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The lookup relies on the tag form that FragmentPagerAdapter gives its pages:
            // android:switcher, the pager id, then the position.
            androidx.fragment.app.Fragment fragment = ((androidx.fragment.app.FragmentActivity) pager.getContext())
                    .getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
            pageView = fragment == null ? null : fragment.getView();
            if (pageView != null) {
                ListView list = pageView.findViewById(android.R.id.list);
                SwipeRefreshLayout refresh = findRefresh(pageView);
                // A page without a refresh layout counts as ready once its list has rows.
                if (list != null && list.getCount() > 0 && (refresh == null || !refresh.isRefreshing())) {
                    break;
                }
            }
            Thread.sleep(100);
        }
        // One more idle lets rows bound during the last pass lay out before they are printed and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        return pageView;
    }

    /**
     * Depth-first search that returns the first SwipeRefreshLayout found, the view itself
     * included.
     */
    private static SwipeRefreshLayout findRefresh(View view) {
        if (view instanceof SwipeRefreshLayout) {
            return (SwipeRefreshLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SwipeRefreshLayout found = findRefresh(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printText(View view) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so labels without content print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File out) throws Exception {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target when it does not exist yet.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("(screen: " + out + ")");
    }
}
