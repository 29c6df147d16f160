/*
 * Holds one tweet as plain public fields, using twitter4j entity arrays for hashtags, links and
 * media. A retweet can point to the original through retweetedStatus.
 */
package app.feed;

import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

public final class Tweet {
    public HashtagEntity[] hashtags;
    public long id;
    public Date createdAt;
    public String avatarUrl;
    public String text;
    public String userName;
    public String screenName;
    public Tweet retweetedStatus;
    public URLEntity[] urls;
    public String userId;
    public Boolean isRetweet;
    public long statusId;
    public MediaEntity[] media;

    /**
     * Array fields start null. isRetweet starts false, not null.
     */
    public Tweet() {
        id = 0;
        statusId = 0;
        createdAt = null;
        avatarUrl = null;
        text = null;
        userName = null;
        screenName = null;
        userId = null;
        isRetweet = false;
        retweetedStatus = null;
    }

    /**
     * Same defaults as the no-argument constructor, except that id comes from the argument;
     * statusId still starts at 0.
     */
    public Tweet(long id) {
        this.id = id;
        statusId = 0;
        createdAt = null;
        text = null;
        avatarUrl = null;
        userName = null;
        screenName = null;
        userId = null;
        isRetweet = false;
        retweetedStatus = null;
    }
}
