/*
 * Keeps one shared store of news feeds and their items. Construction sets up the native ad loader
 * and the shared database, starts a background cleanup when the items table holds more than 1000
 * rows, reads every stored feed, starts one background update per feed, and publishes a first
 * cursor. The cursor lists items newest first with each feed's icon, and once there are more than
 * 35 items it mixes in five ad placeholder rows. Each finished feed update rebuilds and
 * republishes the cursor and sets loading to false.
 */
package app.feed;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import sylador.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class NewsFeedRepository {
    public final NewsFeedDatabase database;
    /**
     * Feeds read from the database at construction, in ascending id order; updateAllFeeds starts
     * one update for each entry.
     */
    public final ArrayList feeds;
    public final NativeAdLoader adLoader;
    /**
     * Rows for the feed list, newest first, possibly with placeholder rows; replaced by
     * buildFeedCursor at construction and after each feed update.
     */
    public final MutableLiveData<Cursor> feedCursor = new MutableLiveData<>();
    /**
     * Set to false as each feed update finishes; nothing in this class sets it to true.
     */
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>();

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    public static NewsFeedRepository instance;

    @NonNull
    public static NewsFeedRepository getInstance(final Application application) {
        // The outer check skips the lock once the instance exists; the inner check covers a thread
        // that waited on the lock while another one created it.
        if( instance == null ) {
            synchronized (NewsFeedRepository.class) {
                if( instance == null ) {
                    instance = new NewsFeedRepository(application);
                }
            }
        }
        return instance;
    }

    public NewsFeedRepository(final Application application) {
        adLoader = new NativeAdLoader(application.getApplicationContext(),
                application.getString(R.string.news_feed_native_ad_unit_id));
        final Context applicationContext = application.getApplicationContext();
        // Same create-once pattern for the shared database, so the repository and any other user
        // of NewsFeedDatabase.instance share one object.
        if (NewsFeedDatabase.instance == null) {
            synchronized (NewsFeedDatabase.class) {
                if (NewsFeedDatabase.instance == null) {
                    NewsFeedDatabase.instance = new NewsFeedDatabase(applicationContext);
                }
            }
        }
        database = NewsFeedDatabase.instance;
        final boolean tooBig;
        // Queries made directly on database.db here and in the cleanup task hold the database
        // object's lock.
        synchronized (database) {
            // Above 1000 rows the cleanup deletes 250 of the oldest in the background, so 1001
            // rows drop to 751 while construction carries on.
            tooBig = DatabaseUtils.queryNumEntries(database.db, "items") > 1000L;
        }
        if(tooBig) {
            (new CleanupItemsTask()).execute();
        }

        //prep feed data (and start update process)
        final ArrayList loadedFeeds;
        synchronized (database) {
            loadedFeeds = new ArrayList<>();
            final Cursor cursor = database.db.query("feeds", new String[]{"_id"}, null, null, null, null, "_id ASC");
            // On an empty table the cursor is already past its last row, so the loop body never
            // runs and feeds stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final Feed feed = database.getFeed(cursor.getLong(cursor.getColumnIndex("_id")));
                // Ids for which getFeed returns null are skipped.
                if (feed != null) {
                    loadedFeeds.add(feed);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        feeds = loadedFeeds;
        // The cursor built next shows the items already stored; each update rebuilds it when it
        // finishes.
        updateAllFeeds();

        buildFeedCursor();
    }

    public void buildFeedCursor() {
        final Cursor baseCursor;
        synchronized (database) {
            baseCursor = database.db.rawQuery("SELECT items._id, items.image, items.title, items.pubdate, feeds.icon FROM items INNER JOIN feeds ON items.feed_id = feeds._id ORDER BY items.pubdate DESC",
                    null);
        }
        Cursor builtCursor = baseCursor;
        // Position of the first placeholder row, counted in output rows.
        int position = 3 + (new Random()).nextInt(5); //3 + (0 to 4)
        final int baseItemCount = baseCursor.getCount();

        //with more than 35 items, up to 5 placeholder rows (negative ids) for ads are mixed in
        if((baseItemCount > 35) && baseCursor.moveToFirst()) {
            // Uses the query's column names, so readers see the same columns with or without
            // placeholders.
            MatrixCursor withAdsCursor = new MatrixCursor(baseCursor.getColumnNames());
            long placeHolderId = -1L;
            int adsRemaining = 5;
            // Runs baseItemCount + 5 times because a placeholder step does not advance baseCursor.
            // Gaps are 3 to 7, so the fifth placeholder falls at row 35 at the latest, which more
            // than 35 items always reach; all five are placed and every item is copied. Example: a
            // first position of 4 and then gaps of 5, 3, 7 and 6 put placeholders at rows 4, 9,
            // 12, 19 and 25.
            for (int i = 0; i < baseItemCount + 5; ++i) {
                if (adsRemaining != 0 && i == position) {
                    // Placeholder rows carry ids -1 to -5 in order and null in every other column.
                    withAdsCursor.addRow(new Object[]{placeHolderId, null, null, null, null});
                    position += 3 + (new Random()).nextInt(5);
                    --placeHolderId;
                    --adsRemaining;
                } else {
                    //just one of our usual rows
                    final Object[] rowData = new Object[5];
                    rowData[0] = baseCursor.getLong(baseCursor.getColumnIndexOrThrow("_id"));
                    rowData[1] = baseCursor.getString(baseCursor.getColumnIndexOrThrow("image"));
                    rowData[2] = baseCursor.getString(baseCursor.getColumnIndexOrThrow("title"));
                    rowData[3] = baseCursor.getLong(baseCursor.getColumnIndexOrThrow("pubdate"));
                    // The feed icon is copied as raw bytes.
                    rowData[4] = baseCursor.getBlob(baseCursor.getColumnIndexOrThrow("icon"));
                    withAdsCursor.addRow(rowData);
                    baseCursor.moveToNext();
                }
            }
            baseCursor.close(); //clean up before we overwrite the variable...
            builtCursor = withAdsCursor;
        }
        //else nothing to do here
        //builtCursor is either the database result without any ads or the new cursor with placeholders for ads to be inserted

        //broadcast results
        feedCursor.setValue(builtCursor);
    }

    /**
     * Deletes the 250 items with the oldest pubdate in one transaction, under the database lock.
     */
    public final class CleanupItemsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            synchronized (database) {
                database.db.beginTransaction();
                try {
                    //delete the 250 oldest items
                    try (Cursor cursor = database.db.query("items", new String[]{"_id"}, null, null, null, null, "pubdate ASC", "250")) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            database.deleteItem(cursor.getLong(cursor.getColumnIndex("_id")));
                            cursor.moveToNext();
                        }
                        // Marked successful only after every delete has run; if a delete throws,
                        // endTransaction rolls them all back.
                        database.db.setTransactionSuccessful();
                    }
                } finally {
                    database.db.endTransaction();
                }
            }
            // The result is not read, since onPostExecute is empty.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean cleanupDone) {
        }
    }

    public void updateAllFeeds() {
        if(feeds != null) {
            try {
                // executeOnExecutor with the thread pool lets feeds update in parallel instead of
                // one after another, as plain execute would.
                for (Object feedObject : feeds) new UpdateFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Feed) feedObject);
            }
            catch (Exception e) {
                // An exception here stops the loop, so the feeds after that point get no update
                // task.
                e.printStackTrace();
            }
        }
    }

    public final class UpdateFeedTask extends AsyncTask<Feed, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(final Feed... feeds) {
            // Only the first Feed argument is used.
            final long feedId = feeds[0].id;
            final FeedParser parser = new FeedParser();

            try {
                final Feed updateFeed = parser.parse(feeds[0].url);
                updateFeed.id = feedId; //we need the same ID for the update...
                // Feed info is written, then items, then timed-out items are removed, all under
                // the stored id; a parse or I/O failure skips all three and leaves the stored data
                // unchanged.
                database.updateFeedInfo(updateFeed);
                database.updateFeedItems(updateFeed);
                database.clearTimedOutFeedItems(updateFeed);
            }
            catch (IOException | SAXException | ParserConfigurationException exception) {
                Log.e("NewsFeedDataRepository", "Uh-oh... Problems in UpdateFeedTasks doInBackground for feed with ID: " + feedId, exception);
            }

            // Returns false whether or not the update worked; onPostExecute runs either way.
            return false;
        }

        /**
         * Runs on the main thread once for each feed's task, so with several feeds the cursor is
         * rebuilt and loading set to false once per feed, the first time as soon as any one feed
         * finishes.
         */
        @Override
        protected void onPostExecute(final Boolean canLoad) {
            //repopulate the Cursor after update any time a refresh happens...
            buildFeedCursor();

            //we are done loading...
            loading.setValue(Boolean.FALSE);
        }
    }
}
