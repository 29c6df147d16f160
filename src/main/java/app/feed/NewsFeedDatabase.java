package app.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import sylador.app.R;
import sylador.app.SylaDorApplication;

/**
 * The stored feeds and their items (newsfeed.db). Members lock on this object, as
 * NewsFeedRepository does around its own queries.
 */
public final class NewsFeedDatabase extends SQLiteOpenHelper {
    /**
     * Setting that replaces the default feed list (R.array.default_feeds) when the database is
     * created: one feed a line, its name, a space and its URL, e.g. "Local news file:/tmp/a.xml".
     */
    public static final String FEEDS_SETTING = "feeds";
    /**
     * An item times out when its date is older than this and its feed no longer lists it.
     */
    public static final long ITEM_TIMEOUT_MILLIS = 30L * 24 * 60 * 60 * 1000;

    public static NewsFeedDatabase instance;

    public final Context context;
    public final SQLiteDatabase db;

    public NewsFeedDatabase(final Context context) {
        super(context, "newsfeed.db", null, 1);
        this.context = context;
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT NOT NULL, link TEXT, icon BLOB)");
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER NOT NULL, guid TEXT NOT NULL,"
                + " title TEXT, link TEXT, pubdate INTEGER, content TEXT, image TEXT, UNIQUE (feed_id, guid))");
        final String setting = context.getSharedPreferences(SylaDorApplication.SETTINGS, Context.MODE_PRIVATE).getString(FEEDS_SETTING, null);
        final String[] lines = setting != null ? setting.split("\n") : context.getResources().getStringArray(R.array.default_feeds);
        for (String line : lines) {
            line = line.trim();
            final int space = line.lastIndexOf(' ');
            if (space > 0) {
                final ContentValues values = new ContentValues();
                values.put("name", line.substring(0, space).trim());
                values.put("url", line.substring(space + 1));
                db.insert("feeds", null, values);
            }
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public static URL toUrl(final String text) throws MalformedURLException {
        return text == null ? null : new URL(text);
    }

    /**
     * URL.toString() writes file:///a as file:/a, which the image loader does not read, so the
     * stored text keeps the file:/// form.
     */
    public static String toText(final URL url) {
        return url == null ? null : url.toString().replaceFirst("^file:/(?!/)", "file:///");
    }

    /**
     * Returns null when there is no item with this id.
     */
    public synchronized FeedItem getItem(final long id) {
        try (Cursor cursor = db.query("items", new String[]{"feed_id", "guid", "title", "link", "pubdate", "content", "image"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            final FeedItem item = new FeedItem();
            item.id = id;
            item.feedId = cursor.getLong(0);
            item.guid = cursor.getString(1);
            item.title = cursor.getString(2);
            item.link = toUrl(cursor.getString(3));
            item.pubDate = new Date(cursor.getLong(4));
            item.content = cursor.getString(5);
            item.imageUrl = toUrl(cursor.getString(6));
            return item;
        } catch (MalformedURLException e) {
            Log.e("NewsFeedDatabase", "Bad URL in item " + id, e);
            return null;
        }
    }

    /**
     * Returns null when there is no feed with this id, or its URL is not one.
     */
    public synchronized Feed getFeed(final long id) {
        try (Cursor cursor = db.query("feeds", new String[]{"name", "url", "link"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            final Feed feed = new Feed();
            feed.id = id;
            feed.name = cursor.getString(0);
            feed.url = new URL(cursor.getString(1));
            feed.siteUrl = toUrl(cursor.getString(2));
            return feed;
        } catch (MalformedURLException e) {
            Log.e("NewsFeedDatabase", "Bad URL in feed " + id, e);
            return null;
        }
    }

    public synchronized void deleteItem(final long id) {
        db.delete("items", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Stores the feed's site link and, read from its logoUrl, the bytes of its logo as the icon. A
     * logo that can't be read keeps the stored icon. The logo is read before the lock is taken.
     */
    public void updateFeedInfo(final Feed feed) {
        final ContentValues values = new ContentValues();
        values.put("link", toText(feed.siteUrl));
        if (feed.logoUrl != null) {
            try (InputStream is = feed.logoUrl.openStream()) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                values.put("icon", bytes.toByteArray());
            } catch (IOException e) {
                Log.w("NewsFeedDatabase", "Can't read the logo of feed " + feed.id, e);
            }
        }
        synchronized (this) {
            db.update("feeds", values, "_id = ?", new String[]{String.valueOf(feed.id)});
        }
    }

    /**
     * Adds the items whose guid the feed has not stored yet; stored items stay as they are. An item
     * without a date takes the time it is first stored.
     */
    public synchronized void updateFeedItems(final Feed feed) {
        db.beginTransaction();
        try {
            for (final FeedItem item : feed.items) {
                final ContentValues values = new ContentValues();
                values.put("feed_id", feed.id);
                values.put("guid", item.guid);
                values.put("title", item.title);
                values.put("link", toText(item.link));
                values.put("pubdate", (item.pubDate != null ? item.pubDate : new Date()).getTime());
                values.put("content", item.content);
                values.put("image", toText(item.imageUrl));
                db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the feed's timed-out items: dated more than ITEM_TIMEOUT_MILLIS ago and not in the
     * feed's latest items (by guid).
     */
    public synchronized void clearTimedOutFeedItems(final Feed feed) {
        final StringBuilder where = new StringBuilder("feed_id = ? AND pubdate < ? AND guid NOT IN (");
        final String[] args = new String[feed.items.size() + 2];
        args[0] = String.valueOf(feed.id);
        args[1] = String.valueOf(System.currentTimeMillis() - ITEM_TIMEOUT_MILLIS);
        for (int i = 0; i < feed.items.size(); ++i) {
            where.append(i == 0 ? "?" : ", ?");
            args[i + 2] = feed.items.get(i).guid;
        }
        db.delete("items", where.append(")").toString(), args);
    }
}
