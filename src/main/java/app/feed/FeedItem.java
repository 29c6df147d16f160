package app.feed;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * One article of a feed: a row of the items table.
 */
public final class FeedItem {
    public long id;
    public long feedId;
    public String guid;
    public String title;
    public URL link;
    public Date pubDate;
    /**
     * HTML of the article.
     */
    public String content;
    public URL imageUrl;
    /**
     * Read by the parser only; the database does not keep them.
     */
    public ArrayList<Enclosure> enclosures = new ArrayList<>();
}
