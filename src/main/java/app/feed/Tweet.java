package app.feed;

import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

/**
 * Tweet fields copied into a plain holder. All fields are public and set directly by callers.
 */
public final class Tweet {
    public HashtagEntity[] hashtags;
    public long id;
    public Date createdAt;
    public String text;
    public String source;
    public String lang;
    public String placeName;
    public Tweet retweetedStatus;
    public URLEntity[] urls;
    public String userName;
    public Boolean favorited;
    public long retweetCount;
    public MediaEntity[] media;

    /**
     * Array fields start null. favorited starts false, not null.
     */
    public Tweet() {
        id = 0;
        retweetCount = 0;
        createdAt = null;
        text = null;
        source = null;
        lang = null;
        placeName = null;
        userName = null;
        favorited = false;
        retweetedStatus = null;
    }

    /**
     * Same defaults as the no-argument constructor, but with the given id.
     */
    public Tweet(long id) {
        this.id = id;
        retweetCount = 0;
        createdAt = null;
        source = null;
        text = null;
        lang = null;
        placeName = null;
        userName = null;
        favorited = false;
        retweetedStatus = null;
    }
}
