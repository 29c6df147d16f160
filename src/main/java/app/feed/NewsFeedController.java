/*
 * Loads a playlist's videos from the YouTube Data API off the main thread and publishes them
 * through LiveData with ad placeholders mixed in. The controller owns the LiveData outputs and an
 * ad loader, and its inner FeedLoadTask reads settings through the controller's application.
 * doInBackground fetches the playlist, then makes one channel request per video to get the owner's
 * avatar. onPostExecute, on the main thread, splices in ad entries and then sets videos before
 * clearing loading.
 */
package app.feed;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import sylador.app.SylaDorApplication;
import sylador.app.R;

import util.StreamReader;

import androidx.lifecycle.MutableLiveData;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewsFeedController {

    public final MutableLiveData<List<VideoItem>> videos;
    public final MutableLiveData<Boolean> loading;
    public final SylaDorApplication application;
    public final NativeAdLoader nativeAds;
    public static NewsFeedController instance;

    public NewsFeedController(Application application) {
        // The cast means the passed Application must be a SylaDorApplication, or construction
        // fails with ClassCastException.
        this.application = (SylaDorApplication) application;
        videos = new MutableLiveData<>();
        loading = new MutableLiveData<>();
        nativeAds = new NativeAdLoader(this.application.getApplicationContext(), this.application.getString(R.string.video_feed_native_ad_unit_id));
    }

    public final class FeedLoadTask extends AsyncTask<Void, Integer, List<VideoItem>> {
        @Override
        protected List<VideoItem> doInBackground(Void... voids) {
            List<VideoItem> out = new ArrayList<>();
            // Each part comes from a stored setting, falling back to the string resource. It asks
            // for up to 50 playlist entries in a single response.
            String urlString =
                    application.getSetting("youtube_playlist_items_url", R.string.youtube_playlist_items_url) + "?key=" + application.getSetting("youtube_api_key", R.string.youtube_api_key) + "&part=snippet&maxResults=50&playlistId=" + application.getSetting("youtube_playlist_id", R.string.youtube_playlist_id);
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(urlString).openConnection();
                JSONArray items = new JSONObject(StreamReader.read(connection.getInputStream())).getJSONArray("items");
                JSONObject snippet;
                String videoId;
                String videoCreationDate;
                String videoTitle;
                String videoThumbnailUrl;
                JSONObject videoThumbnailUrls;
                JSONObject videoResourceId;
                String channelThumbnailUrl;
                JSONObject channelSnippet;
                JSONArray channelItems;
                JSONObject channelInfo;
                JSONObject channelThumbnailUrls;
                String videoOwnerChannelId;
                // Every kept entry costs one extra channel request, so one load can make up to 51
                // HTTPS requests.
                for (int i = 0; i < items.length(); ++i) {
                    snippet = items.getJSONObject(i).getJSONObject("snippet");
                    // A private or deleted video has no owner channel or resource id; it is skipped.
                    if (!snippet.has("resourceId") || !snippet.has("videoOwnerChannelId"))
                        continue;
                    videoCreationDate = snippet.getString("publishedAt");
                    videoTitle = snippet.getString("title");
                    videoThumbnailUrls = snippet.getJSONObject("thumbnails");
                    videoThumbnailUrl = "";
                    // Take the best available thumbnail size; fail if none is present
                    for (int j = 0; j < thumbnailQualities.length; ++j) {
                        try {
                            videoThumbnailUrl = videoThumbnailUrls.getJSONObject(thumbnailQualities[j]).getString("url");
                            break;
                        }
                        catch (JSONException e) {
                            if (j == thumbnailQualities.length - 1) {
                                throw e;
                            }
                        }
                    }
                    videoResourceId = snippet.getJSONObject("resourceId");
                    videoId = videoResourceId.getString("videoId");
                    videoOwnerChannelId = snippet.getString("videoOwnerChannelId");
                    connection = (HttpsURLConnection) new URL(application.getSetting("youtube_channels_url", R.string.youtube_channels_url) + "?key=" + application.getSetting("youtube_api_key", R.string.youtube_api_key) + "&part=snippet&id=" + videoOwnerChannelId).openConnection();
                    channelInfo = new JSONObject(StreamReader.read(connection.getInputStream()));
                    channelItems = channelInfo.getJSONArray("items");
                    // Only the first channel result is read. An empty items array throws and stops
                    // the loop.
                    channelSnippet = channelItems.getJSONObject(0).getJSONObject("snippet");
                    channelThumbnailUrls = channelSnippet.getJSONObject("thumbnails");
                    channelThumbnailUrl = "";
                    for (int j = 0; j < thumbnailQualities.length; ++j) {
                        try {
                            channelThumbnailUrl = channelThumbnailUrls.getJSONObject(thumbnailQualities[j]).getString("url");
                            break;
                        }
                        catch (JSONException e) {
                            if (j == thumbnailQualities.length - 1) {
                                throw e;
                            }
                        }
                    }
                    // The id is the playlist index, so skipped entries leave gaps, and video ids
                    // are never negative like the ad ids.
                    out.add(new VideoItem(i, videoId, videoCreationDate, videoTitle, videoThumbnailUrl, channelThumbnailUrl));
                }
            }
            catch (IOException | JSONException e) {
                Log.e("VideoDataRepository", "...", e);
            }
            finally {
                // Only the connection held last, which is the most recent channel request when any
                // was made, is disconnected here.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return out;
        }

        @Override
        protected void onPostExecute(List<VideoItem> videoItems) {
            // Insert five ad placeholders with negative ids at random gaps
            if (videoItems.size() > 35) {
                Random random = new Random();
                int adModulo = 3 + random.nextInt(5);
                long nextAdId = -1L;
                for (int i = 0; i < 5; ++i) {
                    videoItems.add(adModulo, new VideoItem(nextAdId));
                    adModulo += 3 + random.nextInt(5);
                    nextAdId -= 1L;
                }
            }
            // setValue is used because onPostExecute runs on the main thread. The list is
            // published before loading turns false.
            videos.setValue(videoItems);
            loading.setValue(false);
        }
    }

    /**
     * Sizes run from the largest to the smallest, which is the order of preference for both
     * thumbnail lookups.
     */
    public final static String[] thumbnailQualities = new String[]{"maxres", "standard", "high", "medium", "default"};
}
