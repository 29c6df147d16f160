/*
 * Drives the news page inside NavigationHomeActivity against local feed files. It first waits
 * until every readable feed is listed with its ad slots, then serves one native ad. It then checks
 * each row's view holder, ordering, title, date format and icon. Finally it rewrites one feed and
 * calls the swipe-refresh listener to see the new item on top. Singletons are dropped through
 * NavigationHomeActivityTest before and after the test. waitFor idles the main looper so that
 * results posted to it are delivered.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sylador.app.NavigationHomeActivity;
import sylador.app.NavigationHomeActivityTest;
import sylador.app.R;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedFragmentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    @After
    public void dropSingletons() throws Exception {
        new NavigationHomeActivityTest().dropSingletons();
    }

    /** Items an hour apart from 10 June 2025, newer than those of stubs/content/feeds. */
    static void writeFeed(File file, int count) throws Exception {
        // The US locale keeps day and month names in English. Item i is i hours after the base, so
        // the last item written is the newest.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<rss><channel><link>http://127.0.0.1:1/</link>");
        for (int i = 0; i < count; i++) {
            xml.append("<item><title>Item ").append(i).append("</title><link>http://127.0.0.1:1/").append(i)
                    .append("</link><pubDate>").append(rfc822.format(new Date(1749513600000L + i * 3600000L)))
                    .append("</pubDate></item>");
        }
        Files.write(file.toPath(), xml.append("</channel></rss>").toString().getBytes("UTF-8"));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper each round so posted updates
        // and callbacks run; it fails with "timed out" once the deadline passes.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pageListsEveryFeedNewestFirstWithAdSlotsAndRefreshes() throws Exception {
        // broken.xml holds an unclosed channel, so its parse fails. It is listed among valid feeds
        // to show that one failure does not stop the others.
        File bulk = dir.newFile("bulk.xml");
        File broken = dir.newFile("broken.xml");
        writeFeed(bulk, 30);
        Files.write(broken.toPath(), "<rss><channel>".getBytes("UTF-8"));
        StringBuilder feeds = new StringBuilder("Bulk " + bulk.toURI() + "\nBroken " + broken.toURI());
        // Adds the three feed files parsed in FeedParserTest, three items each.
        for (String name : new String[]{"rss2", "rdf", "atom"}) {
            feeds.append("\nStand-in ").append(new File("stubs/content/feeds/" + name + ".xml").toURI());
        }
        // start takes the feeds setting text: one feed per line, a name followed by a file URL.
        NavigationHomeActivity home = NavigationHomeActivityTest.start(feeds.toString());
        NewsFeedFragment page = (NewsFeedFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewsFeedFragment).findFirst().get();
        ListView list = page.getListView();
        // 30 + 3 * 3 items and five ad slots; the broken feed is logged and left out
        waitFor(() -> list.getCount() == 44 && !ShadowLog.getLogsForTag("NewsFeedDataRepository").isEmpty());

        // Queues one native ad for AdLoader, then asks for ads. Pool plus shown ads totalling one
        // means the ad has arrived.
        AdLoader.serveForTest(new NativeAd("Telescope sale", "Half price", "Buy"));
        page.viewModel.adCacheLiveData.reloadAds();
        waitFor(() -> page.viewModel.adPool.size() + page.viewModel.nativeAds.size() == 1);
        Cursor cursor = page.adapter.getCursor();
        long newest = Long.MAX_VALUE;
        int ads = 0, filled = 0, icons = 0, firstAd = -1;
        ImageView image = null;
        // Builds a fresh view for each position and reads its holder from the tag. The cursor is
        // moved to the same position to tell ad rows, which have a negative _id, from items.
        for (int i = 0; i < list.getCount(); i++) {
            Object holder = page.adapter.getView(i, null, list).getTag();
            cursor.moveToPosition(i);
            if (cursor.getLong(0) < 0) {
                View slot = ((NativeAdLoader.NativeAdViewHolder) holder).rootContainer;
                firstAd = ads++ == 0 ? i : firstAd;
                // Only a slot given a loaded ad makes its root container visible, so with one ad
                // served exactly one slot is expected visible.
                filled += slot.getVisibility() == View.VISIBLE ? 1 : 0;
                continue;
            }
            NewsFeedFragment.NewsItemHolder row = (NewsFeedFragment.NewsItemHolder) holder;
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("pubdate"));
            // Dates must never increase down the list, so items from all feeds are merged newest
            // first.
            assertTrue(date <= newest);
            newest = date;
            assertEquals(cursor.getString(cursor.getColumnIndexOrThrow("title")), row.title.getText().toString());
            assertEquals(DateFormat.format(page.getString(R.string.human_date_display_pattern), date).toString(),
                    row.date.getText().toString());
            // Counts rows whose icon drawable holds a bitmap. Nine do, matching the three items of
            // each logo-bearing feed file, while Bulk rows have none.
            icons += ((BitmapDrawable) row.icon.getDrawable()).getBitmap() != null ? 1 : 0;
            // The comet item from the RSS file has an image, so its view is kept to wait for the
            // download.
            if (row.title.getText().toString().startsWith("Comet")) {
                image = row.image;
            }
        }
        assertEquals(5, ads);
        // a cursor not yet moved, as the list's recycler first sees a new one, still types its ad slots
        cursor.moveToPosition(-1);
        // View type 1 marks an ad slot; it must follow from the position alone, since the cursor
        // is still before its first row afterwards.
        assertEquals(1, page.adapter.getItemViewType(firstAd));
        assertTrue(cursor.isBeforeFirst());
        assertEquals(1, filled);
        assertEquals(9, icons);
        // A final copy for the lambda, since image is reassigned in the loop.
        ImageView comet = image;
        waitFor(() -> comet.getDrawable() != null);

        // Rewriting Bulk with 31 items adds one newer item, "Item 30", so after the refresh the
        // list grows from 44 to 45 rows.
        writeFeed(bulk, 31);
        SwipeRefreshLayout swipe = page.binding.swipeRefresh;
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, with refreshing turned on first as a user pull would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waits for both the new count and the spinner being off, so the refresh must finish and
        // clear its indicator.
        waitFor(() -> list.getCount() == 45 && !swipe.isRefreshing());
        page.adapter.getCursor().moveToFirst();
        // Column 2 of the first row holds the newest item's title.
        assertEquals("Item 30", page.adapter.getCursor().getString(2));
    }
}
