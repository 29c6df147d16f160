package app.feed;

import java.net.URL;
import java.util.ArrayList;

/**
 * One news feed: a row of the feeds table, and what FeedParser reads from the feed document.
 */
public final class Feed {
    public long id;
    public String name;
    /**
     * Address of the feed document.
     */
    public URL url;
    /**
     * The site that the feed belongs to (column link).
     */
    public URL siteUrl;
    public URL logoUrl;
    /**
     * "rss", "rdf" or "atom".
     */
    public String format;
    public ArrayList<FeedItem> items = new ArrayList<>();
}
