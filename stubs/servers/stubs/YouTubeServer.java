// A stand-in for the YouTube Data API v3 on this machine, not the real service. An HTTPS server on
// 127.0.0.1 answering the two calls the videos page makes, GET youtube/v3/playlistItems (playlistId,
// maxResults: default 5, at most 50, part=snippet) and GET youtube/v3/channels (id, comma-separated,
// part=snippet), from the playlists and channels it is given; any key is accepted. It also serves the
// files of its content folder (GET files/<name>), e.g. thumbnails.
//
// Content: playlists {"<playlistId>": [item, ...]} with items in the API's own shape,
//   {"snippet": {"publishedAt": "2024-01-02T03:04:05Z", "title": "...",
//                "thumbnails": {"default": {"url": "..."}, "high": {...}, ...},
//                "resourceId": {"videoId": "..."}, "videoOwnerChannelId": "<channelId>"}},
// and channels {"<channelId>": {"snippet": {"title": "...", "thumbnails": {...}}}}. A string value that
// begins with "/" is answered as an address on this server (e.g. "/files/a.png").
//
// Its certificate is self-signed, made at start with the JDK's keytool; trust() makes this JVM's
// HttpsURLConnection trust it (the app's code is not changed for that).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class YouTubeServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final JSONObject playlists;
    private final JSONObject channels;
    private final File folder;
    private KeyStore keys;
    private HttpsServer server;
    private String base;

    /** Playlists and channels as described above; folder (may be null) holds the served files. */
    public YouTubeServer(JSONObject playlists, JSONObject channels, File folder) {
        this.playlists = playlists;
        this.channels = channels;
        this.folder = folder;
    }

    /** Content from folder/playlists.json and folder/channels.json; the folder's files are served. */
    public YouTubeServer(File folder) throws IOException, JSONException {
        this(new JSONObject(read(new File(folder, "playlists.json"))), new JSONObject(read(new File(folder, "channels.json"))), folder);
    }

    /** Makes the certificate, binds 127.0.0.1 on a free port and returns the base URL (https://127.0.0.1:port). */
    public String start() throws Exception {
        File store = File.createTempFile("youtube-stand-in", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    /** Address for the setting youtube_playlist_items_url. */
    public String playlistItemsUrl() {
        return base + "/youtube/v3/playlistItems";
    }

    /** Address for the setting youtube_channels_url. */
    public String channelsUrl() {
        return base + "/youtube/v3/channels";
    }

    /** Makes HttpsURLConnection (this JVM's default) trust this server's certificate. */
    public void trust() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Adds a video (an item as described above) at the top of a playlist, as an upload lands. */
    public synchronized void addVideo(String playlistId, JSONObject item) throws JSONException {
        JSONArray items = playlists.optJSONArray(playlistId);
        JSONArray updated = new JSONArray().put(item);
        for (int i = 0; items != null && i < items.length(); i++) {
            updated.put(items.get(i));
        }
        playlists.put(playlistId, updated);
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            File file = path.startsWith("/files/") && folder != null ? new File(folder, path.substring(7)) : null;
            if (file != null && file.isFile() && file.getParentFile().equals(folder)) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream",
                        Files.readAllBytes(file.toPath()));
            } else if (!path.equals("/youtube/v3/playlistItems") && !path.equals("/youtube/v3/channels")) {
                error(exchange, 404, "notFound");
            } else if (!"snippet".equals(query.get("part"))) {
                error(exchange, 400, "invalidPart");
            } else if (path.endsWith("/playlistItems")) {
                JSONArray items;
                synchronized (this) {
                    items = playlists.optJSONArray(String.valueOf(query.get("playlistId")));
                }
                if (items == null) {
                    error(exchange, 404, "playlistNotFound");
                    return;
                }
                int max = query.containsKey("maxResults") ? Math.max(0, Math.min(50, Integer.parseInt(query.get("maxResults")))) : 5;
                JSONArray page = new JSONArray();
                for (int i = 0; i < items.length() && i < max; i++) {
                    page.put(resolve(items.get(i)));
                }
                json(exchange, new JSONObject().put("kind", "youtube#playlistItemListResponse").put("items", page));
            } else {
                JSONArray found = new JSONArray();
                for (String id : String.valueOf(query.get("id")).split(",")) {
                    JSONObject channel = channels.optJSONObject(id);
                    if (channel != null) {
                        found.put(((JSONObject) resolve(channel)).put("kind", "youtube#channel").put("id", id));
                    }
                }
                json(exchange, new JSONObject().put("kind", "youtube#channelListResponse").put("items", found));
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 400, "badRequest");
        } finally {
            exchange.close();
        }
    }

    /** A copy in which strings beginning with "/" are addresses on this server. */
    private Object resolve(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, resolve(((JSONObject) value).get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(resolve(((JSONArray) value).get(i)));
            }
            return copy;
        }
        return value instanceof String && ((String) value).startsWith("/") ? base + value : value;
    }

    private static void error(HttpExchange exchange, int code, String reason) throws IOException {
        try {
            send(exchange, code, "application/json", new JSONObject().put("error", new JSONObject().put("code", code)
                    .put("errors", new JSONArray().put(new JSONObject().put("reason", reason)))).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
