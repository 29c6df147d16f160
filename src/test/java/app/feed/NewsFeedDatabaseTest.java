/*
 * Tests NewsFeedDatabase on Robolectric's application. It covers seeding the feeds table from a
 * resource array or from a settings string, reading feeds and items by id, and storing a site link
 * and logo bytes. It also covers storing items keyed by guid, pruning timed-out items, and the
 * repository cursor that mixes negative-id ad rows into the item list. Both singletons are cleared
 * before and after each test, so every test builds its own database and repository.
 */
package app.feed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sylador.app.R;
import sylador.app.SylaDorApplication;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedDatabaseTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void dropSingletons() {
        // Nulling both static instances makes getInstance build new objects rather than reuse
        // those of an earlier test.
        NewsFeedRepository.instance = null;
        NewsFeedDatabase.instance = null;
    }

    /**
     * The title and link derive from guid, the image is a file URL and date is the publication
     * time in ms. feedId is left unset, so the stored feedId must come from the feed passed to
     * updateFeedItems, as checked below.
     */
    static FeedItem item(String guid, long date) throws Exception {
        FeedItem item = new FeedItem();
        item.guid = guid;
        item.title = guid;
        item.link = new URL("http://127.0.0.1:1/" + guid);
        item.imageUrl = new URL("file:///tmp/" + guid + ".png");
        item.content = "<p>" + guid + "</p>";
        item.pubDate = new Date(date);
        return item;
    }

    @Test
    public void keepsFeedsAndItems() throws Exception {
        // With no feeds setting present, creation seeds one feed row per entry of the
        // default_feeds array.
        NewsFeedDatabase database = new NewsFeedDatabase(app);
        assertEquals(app.getResources().getStringArray(R.array.default_feeds).length,
                DatabaseUtils.queryNumEntries(database.db, "feeds"));
        Feed feed = database.getFeed(1);
        assertEquals("NASA News", feed.name);
        assertEquals("https://www.nasa.gov/news-release/feed/", feed.url.toString());
        // Ids with no row give null rather than throwing.
        assertNull(database.getFeed(99));
        assertNull(database.getItem(99));

        // updateFeedInfo stores the site link as text and the logo as a blob, which is compared
        // byte for byte with the file the logo URL points at.
        File logo = new File("stubs/content/feeds/logo.png");
        feed.siteUrl = new URL("http://127.0.0.1:1/site");
        feed.logoUrl = logo.toURI().toURL();
        database.updateFeedInfo(feed);
        try (Cursor cursor = database.db.rawQuery("SELECT link, icon FROM feeds WHERE _id = 1", null)) {
            cursor.moveToFirst();
            assertEquals("http://127.0.0.1:1/site", cursor.getString(0));
            assertArrayEquals(Files.readAllBytes(logo.toPath()), cursor.getBlob(1));
        }

        long now = System.currentTimeMillis();
        // old lies one second beyond ITEM_TIMEOUT_MILLIS before now, so it counts as timed out.
        long old = now - NewsFeedDatabase.ITEM_TIMEOUT_MILLIS - 1000;
        feed.items.add(item("fresh", now));
        feed.items.add(item("stale", old));
        feed.items.add(item("kept", old));
        // Storing the same three guids twice still leaves three rows. The title read back is
        // "fresh", not "changed", so a second store of a known guid does not overwrite the stored
        // row.
        database.updateFeedItems(feed);
        feed.items.get(0).title = "changed";
        database.updateFeedItems(feed);
        assertEquals(3, DatabaseUtils.queryNumEntries(database.db, "items"));
        long id = DatabaseUtils.longForQuery(database.db, "SELECT _id FROM items WHERE guid = 'fresh'", null);
        FeedItem fresh = database.getItem(id);
        assertEquals("fresh", fresh.title);
        assertEquals(1, fresh.feedId);
        assertEquals("http://127.0.0.1:1/fresh", fresh.link.toString());
        assertEquals(now, fresh.pubDate.getTime());
        assertEquals("<p>fresh</p>", fresh.content);
        assertEquals("file:///tmp/fresh.png", DatabaseUtils.stringForQuery(database.db,
                "SELECT image FROM items WHERE _id = " + id, null));

        // the latest feed lists only "kept": "stale" is old and gone, "fresh" is new
        feed.items.remove(1);
        // Removing index 1 first and then index 0 leaves only "kept" in the list.
        feed.items.remove(0);
        // Only items past the timeout that the latest feed no longer lists are deleted: "stale"
        // goes, "kept" survives because it is still listed, and "fresh" survives because it is
        // new, leaving 2 rows.
        database.clearTimedOutFeedItems(feed);
        assertEquals(2, DatabaseUtils.queryNumEntries(database.db, "items"));
        // min() over no matching rows gives one row holding NULL, so stringForQuery returns null
        // instead of throwing.
        assertNull(DatabaseUtils.stringForQuery(database.db, "SELECT min(_id) FROM items WHERE guid = 'stale'", null));
        database.deleteItem(id);
        assertNull(database.getItem(id));

        // the setting replaces the default list when the database is created
        database.close();
        // Closing and deleting the file makes the next constructor run creation again, which reads
        // the setting written below.
        app.deleteDatabase("newsfeed.db");
        // Each line is a name, a space and a URL. The name may itself contain spaces, as in "Local
        // Sky", and the blank line is skipped, so exactly two feeds result.
        app.getSharedPreferences(SylaDorApplication.SETTINGS, 0).edit()
                .putString(NewsFeedDatabase.FEEDS_SETTING, "Local Sky file:/tmp/a.xml\n\nB file:/tmp/b.xml").commit();
        database = new NewsFeedDatabase(app);
        assertEquals("Local Sky", database.getFeed(1).name);
        assertEquals("file:/tmp/b.xml", database.getFeed(2).url.toString());
        assertNull(database.getFeed(3));
    }

    @Test
    public void cursorMixesFiveAdSlotsInAbove35Items() throws Exception {
        // Replaces the default list with a single feed at a file that does not exist, so feed 1 is
        // the only feed.
        app.getSharedPreferences(SylaDorApplication.SETTINGS, 0).edit()
                .putString(NewsFeedDatabase.FEEDS_SETTING, "Missing file:/nonexistent/feed.xml").commit();
        NewsFeedRepository repository = NewsFeedRepository.getInstance(app);
        Feed feed = repository.database.getFeed(1);
        // The 35 items have dates 0, 1000, ... 34000 ms; at exactly 35 items the cursor holds no
        // ad rows.
        for (int i = 0; i < 35; i++) {
            feed.items.add(item("n" + i, i * 1000L));
        }
        repository.database.updateFeedItems(feed);
        repository.buildFeedCursor();
        assertEquals(35, repository.feedCursor.getValue().getCount());

        // A 36th item takes the count above 35, giving 36 items plus five ad rows, 41 in all.
        feed.items.add(item("n35", 35000L));
        repository.database.updateFeedItems(feed);
        // The cursor is rebuilt 20 times so that any variation in ad placement between builds is
        // covered. Each run expects ids -1 to -5 in order, each ad 3 to 7 rows after the previous
        // one (the first counted from row 0), and items newest first.
        for (int run = 0; run < 20; run++) {
            repository.buildFeedCursor();
            Cursor cursor = repository.feedCursor.getValue();
            assertEquals(41, cursor.getCount());
            long nextAd = -1;
            int lastAd = 0;
            long date = 36000L;
            for (int i = 0; cursor.moveToNext(); i++) {
                // Ad rows carry a negative _id in column 0; item rows carry pubdate in column 3,
                // which must step down from 35000 by 1000.
                if (cursor.getLong(0) < 0) {
                    assertEquals(nextAd--, cursor.getLong(0));
                    assertTrue(i - lastAd >= 3 && i - lastAd <= 7);
                    lastAd = i;
                } else {
                    assertEquals(date -= 1000, cursor.getLong(3));
                }
            }
            // After five ad rows, nextAd has been decremented from -1 to -6.
            assertEquals(-6, nextAd);
        }
    }
}
