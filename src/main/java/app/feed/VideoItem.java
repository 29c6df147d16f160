package app.feed;

/**
 * One row of the videos page: a playlist video, or a native-ad slot when id is negative.
 */
public final class VideoItem {
    public final long id;
    public final String videoId;
    public final String publishedAt;
    public final String title;
    public final String thumbnailUrl;
    public final String channelThumbnailUrl;

    public VideoItem(long id, String videoId, String publishedAt, String title, String thumbnailUrl, String channelThumbnailUrl) {
        this.id = id;
        this.videoId = videoId;
        this.publishedAt = publishedAt;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.channelThumbnailUrl = channelThumbnailUrl;
    }

    public VideoItem(long adId) {
        this(adId, null, null, null, null, null);
    }
}
