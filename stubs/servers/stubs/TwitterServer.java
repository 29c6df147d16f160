// A stand-in for the Twitter API (REST v1.1) on this machine, not the real service. It answers the one
// call that the tweets page makes, GET 1.1/statuses/user_timeline.json, from the tweets it is given,
// newest first, honouring count (default 20, at most 200), in the JSON that twitter4j reads; and it
// serves the avatar and photo files those tweets name (GET media/<file>). Sign-in is not rebuilt: any
// credentials are accepted, and it holds one timeline, whatever screen_name asks for.
//
// A tweet is given in a short form; the server fills in what Twitter derives itself (id_str,
// created_at, entity indices, hashtags, "RT @name: " text, image URLs and sizes):
//   {"id": 1040, "age_seconds": 1800, "text": "... https://t.co/x #tag https://t.co/p",
//    "user": {"id": 11, "name": "Orbit Desk", "screen_name": "orbitdesk", "avatar": "a.png"},
//    "urls": [{"url": "https://t.co/x", "display_url": "...", "expanded_url": "..."}],
//    "media": [{"url": "https://t.co/p", "display_url": "...", "expanded_url": "...", "file": "p.png"}]}
// or, for a retweet, {"id", "age_seconds", "user", "retweeted_status": {a tweet}}. created_at is the
// time the server took the tweet in, less age_seconds. Files are read from the content file's folder.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TwitterServer {
    private final File mediaDir;
    private final List<JSONObject> tweets = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;

    /** Takes the tweets of a JSON array file (short form above); its folder holds the image files. */
    public TwitterServer(File content) throws IOException, JSONException {
        mediaDir = content.getAbsoluteFile().getParentFile();
        JSONArray array = new JSONArray(new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            add(array.getJSONObject(i));
        }
    }

    /** Adds a tweet (short form) to the timeline, created now less its age_seconds. */
    public synchronized void add(JSONObject tweet) throws JSONException {
        stamp(tweet, System.currentTimeMillis());
        tweets.add(tweet);
    }

    private static void stamp(JSONObject tweet, long now) throws JSONException {
        tweet.put("created_ms", now - 1000L * tweet.optLong("age_seconds"));
        if (tweet.has("retweeted_status")) {
            stamp(tweet.getJSONObject("retweeted_status"), now);
        }
    }

    /** Binds 127.0.0.1 on a free port; returns the API's base URL (the setting twitter_api_url). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/1.1/statuses/user_timeline.json", this::timeline);
        server.createContext("/media/", this::media);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl + "1.1/";
    }

    public void close() {
        server.stop(0);
    }

    private void timeline(HttpExchange exchange) throws IOException {
        int count = 20;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("count=")) {
                count = Math.min(200, Integer.parseInt(pair.substring(6)));
            }
        }
        List<JSONObject> sorted;
        synchronized (this) {
            sorted = new ArrayList<>(tweets);
        }
        sorted.sort((a, b) -> a.optLong("created_ms") != b.optLong("created_ms")
                ? Long.compare(b.optLong("created_ms"), a.optLong("created_ms"))
                : Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray out = new JSONArray();
        try {
            for (int i = 0; i < Math.min(count, sorted.size()); i++) {
                out.put(status(sorted.get(i)));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject status(JSONObject tweet) throws JSONException, IOException {
        JSONObject out = new JSONObject();
        JSONObject source = tweet;
        String text = tweet.optString("text");
        if (tweet.has("retweeted_status")) {
            source = tweet.getJSONObject("retweeted_status");
            out.put("retweeted_status", status(source));
            text = "RT @" + source.getJSONObject("user").getString("screen_name") + ": " + source.optString("text");
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long id = tweet.getLong("id");
        out.put("id", id).put("id_str", String.valueOf(id)).put("text", text)
                .put("created_at", format.format(new Date(tweet.getLong("created_ms"))))
                .put("user", user(tweet.getJSONObject("user")));

        JSONArray urls = new JSONArray();
        JSONArray given = source.optJSONArray("urls");
        for (int i = 0; given != null && i < given.length(); i++) {
            urls.put(link(given.getJSONObject(i), text));
        }
        JSONArray hashtags = new JSONArray();
        Matcher tag = Pattern.compile("#(\\w+)").matcher(text);
        while (tag.find()) {
            hashtags.put(new JSONObject().put("text", tag.group(1))
                    .put("indices", new JSONArray().put(tag.start()).put(tag.end())));
        }
        JSONObject entities = new JSONObject().put("urls", urls).put("hashtags", hashtags)
                .put("user_mentions", new JSONArray()).put("symbols", new JSONArray());
        given = source.optJSONArray("media");
        if (given != null) {
            JSONArray media = new JSONArray();
            for (int i = 0; i < given.length(); i++) {
                JSONObject item = given.getJSONObject(i);
                String file = item.getString("file");
                long mediaId = source.getLong("id") * 100 + i;
                media.put(link(item, text).put("id", mediaId).put("id_str", String.valueOf(mediaId))
                        .put("media_url", baseUrl + "media/" + file).put("media_url_https", baseUrl + "media/" + file)
                        .put("type", "photo").put("sizes", sizes(new File(mediaDir, file))));
            }
            entities.put("media", media);
        }
        return out.put("entities", entities);
    }

    private static JSONObject link(JSONObject given, String text) throws JSONException {
        String url = given.getString("url");
        int start = text.indexOf(url);
        return new JSONObject().put("url", url).put("display_url", given.getString("display_url"))
                .put("expanded_url", given.getString("expanded_url"))
                .put("indices", new JSONArray().put(start).put(start + url.length()));
    }

    // Twitter's sizes: thumb is cropped to 150x150, the others fit within their bound
    private static JSONObject sizes(File image) throws JSONException, IOException {
        BufferedImage read = ImageIO.read(image);
        int w = read.getWidth(), h = read.getHeight();
        JSONObject sizes = new JSONObject()
                .put("thumb", new JSONObject().put("w", 150).put("h", 150).put("resize", "crop"));
        String[] names = {"small", "medium", "large"};
        int[] bounds = {680, 1200, 2048};
        for (int i = 0; i < names.length; i++) {
            double scale = Math.min(1.0, bounds[i] / (double) Math.max(w, h));
            sizes.put(names[i], new JSONObject().put("w", (int) Math.round(w * scale))
                    .put("h", (int) Math.round(h * scale)).put("resize", "fit"));
        }
        return sizes;
    }

    private JSONObject user(JSONObject user) throws JSONException {
        long id = user.getLong("id");
        String avatar = baseUrl + "media/" + user.getString("avatar");
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id))
                .put("name", user.getString("name")).put("screen_name", user.getString("screen_name"))
                .put("profile_image_url", avatar).put("profile_image_url_https", avatar);
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(mediaDir, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
