package app.feed;

import java.net.URL;

/**
 * A file attached to a feed item (RSS enclosure, Atom link rel="enclosure").
 */
public final class Enclosure {
    public URL url;
    public String mimeType;
}
