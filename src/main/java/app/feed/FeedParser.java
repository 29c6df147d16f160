/*
 * Downloads an RSS, RDF or Atom document and turns it into one Feed of FeedItems through SAX
 * callbacks on this same object. parse opens the stream and drives the parser. startDocument
 * creates the Feed, startElement raises a flag and copies attributes into currentUrl and
 * currentType, characters gathers text, and endElement turns what was gathered into item,
 * enclosure or feed fields before lowering the flag. Item HTML goes through Jsoup, where findImage
 * picks a lead image and stripFeedFlare cleans the markup. Reading ends early through a
 * SAXException once itemLimit items have started, and parse swallows it.
 */
package app.feed;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * SAX handler that builds one Feed from an RSS, RDF or Atom document. All parse state lives
 * in fields, so an instance can serve only one parse at a time. The in* flags record which element
 * is open, and textBuffer collects its text.
 */
public final class FeedParser extends DefaultHandler {

    /**
     * Tried in this order by endElement for every date element, and the first pattern that parses
     * wins. The first three take day-name dates with a zone, the ISO forms differ in how the zone
     * is written (z, Z or X, with or without milliseconds), and the last takes a day-name date
     * with no zone.
     */
    public final static String[] DATE_PATTERNS = new String[]{
            "EEE, dd MMM yyyy HH:mm z",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssz",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "EEE, dd MMM yyyy HH:mm:ss"
    };

    /**
     * Elements from any other namespace are ignored in both startElement and endElement, so their
     * text and attributes never reach the Feed. The empty string covers plain RSS elements that
     * have no namespace.
     */
    public final static HashSet<String> SUPPORTED_NAMESPACES = new HashSet<>(Arrays.asList(new String[]{
            "",
            "http://purl.org/rss/1.0/modules/content/",
            "http://www.w3.org/2005/Atom",
            "http://purl.org/rss/1.0/",
            "http://purl.org/dc/elements/1.1/",
            "http://search.yahoo.com/mrss/"
    }));

    /**
     * Used with find() to take the first run of digits from an img width or height attribute, so
     * "120px" gives 120 and "50%" gives 50; the unit is not considered.
     */
    public final static Pattern NUMBER_PATTERN = Pattern.compile("[^\\d]*([\\d]+)[^\\d]*");

    /**
     * One formatter per entry of DATE_PATTERNS at the same index, built once in the constructor.
     * SimpleDateFormat keeps state while parsing, which is one more reason an instance serves a
     * single parse at a time.
     */
    public final SimpleDateFormat dateFormats[] = new SimpleDateFormat[8];

    /**
     * Created by startDocument, filled as elements close and returned by parse.
     */
    public Feed feed = null;
    /**
     * The item being built; replaced at each item or entry start, and added to feed.items only if
     * it closes with a guid.
     */
    public FeedItem item = null;
    /**
     * Replaced at each enclosure element or link with rel enclosure, and filled when that element
     * closes.
     */
    public Enclosure enclosure = null;
    /**
     * Attribute values taken in startElement and used in endElement of the same element.
     * endElement clears them after link, content, thumbnail, media content and enclosure, so a
     * later element can't pick up a stale value.
     */
    public String currentUrl = null;
    public String currentType = null;
    /**
     * Replaced with an empty buffer at every start of a supported-namespace element, so it holds
     * only text that arrived after the most recent such start.
     */
    public StringBuffer textBuffer = null;
    /**
     * Counts down once per item or entry start, and nothing resets it. With 200, the 200th item
     * leaves 0 and the 201st drives it to -1, which throws and ends the parse with 200 items kept.
     */
    public int itemLimit = 200;
    /**
     * Scheme of the feed URL. findImage compares image sources against it before retrying over the
     * other scheme.
     */
    public String protocol = null;

    public boolean inChannel = false;
    public boolean inItem = false;
    public boolean inTitle = false;
    public boolean inImage = false;
    public boolean inLogo = false;
    public boolean inLink = false;
    public boolean inPubDate = false;
    public boolean inGuid = false;
    public boolean inSummary = false;
    public boolean inContent = false;
    public boolean inThumbnail = false;
    /**
     * Set inside a source element so that its title, link, id, icon and logo don't overwrite the
     * item's own values.
     */
    public boolean inSource = false;
    public boolean inMediaContent = false;
    public boolean inEnclosure = false;
    /**
     * Set inside a textInput element; it blocks that element's title, link and description from
     * being taken as item or channel data.
     */
    public boolean inTextInput = false;

    /**
     * Locale.US lets English day and month names parse whatever the device locale is.
     */
    public FeedParser() {
        for (int i = 0; i < DATE_PATTERNS.length; ++i) {
            dateFormats[i] = new SimpleDateFormat(DATE_PATTERNS[i], Locale.US);
        }
    }

    /**
     * Stops without error once itemLimit is used up and returns the items read so far. The feed
     * URL always overwrites url. A missing siteUrl becomes scheme plus host of the feed URL,
     * with any path dropped.
     */
    public final Feed parse(URL url) throws IOException, ParserConfigurationException, SAXException {
        // The stream is opened before the parser is configured. The finally block below closes it
        // whether parsing ends normally, at the item limit or by an error.
        URLConnection connection = url.openConnection();
        InputStream is = connection.getInputStream();

        // Must be set before xr.parse, because findImage reads it during the callbacks.
        protocol = url.getProtocol();

        SAXParserFactory spf = null;
        SAXParser sp = null;

        try {
            spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // With external entities off, the parser doesn't load files or URLs that a DOCTYPE in
            // the feed refers to.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // This instance receives every callback, so the whole Feed is built in its fields
            // during xr.parse.
            xr.setContentHandler(this);

            xr.parse(new InputSource(is));
        } catch (SAXException se) {
            // Thrown on purpose by startElement once enough items were read
            if (!se.getMessage().equals("RSS item limit reached"))
                throw se;
        } finally {
            is.close();
        }

        // Assigned after parsing, so no URL found inside the document can replace it.
        feed.url = url;
        if (feed.siteUrl == null) {
            // getHost carries no port, so a feed served on a non-default port gets a siteUrl
            // without that port. Query and fragment are dropped as well.
            feed.siteUrl = new URL(url.getProtocol() + "://" + url.getHost());
        }

        return feed;
    }

    /**
     * Needs both enclosure and item to be set. It fills only an empty imageUrl, and only when the
     * MIME type starts with "image": "image/jpeg" sets it, while "audio/mpeg" leaves it unchanged.
     */
    public final void applyEnclosureImage() {
        final String type = enclosure.mimeType;
        if (item.imageUrl == null && type != null) {
            if (type.startsWith("image")) {
                item.imageUrl = enclosure.url;
            }
        }
    }

    /**
     * SAX may deliver one element's text in several calls, so pieces are appended rather than
     * assigned. inEnclosure is among the flags so that the url and type child elements of an
     * enclosure have their text kept.
     */
    @Override
    public final void characters(char[] ch, int start, int length) {
        if (inTitle
                || inLogo
                || inLink
                || inPubDate
                || inGuid
                || inSummary
                || inContent
                || inEnclosure) {
            textBuffer.append(new String(ch, start, length));
        }
    }

    /**
     * Nothing to finish here; parse sets url and siteUrl after the parser returns.
     */
    @Override
    public final void endDocument() {

    }

    /**
     * Branches are checked in order and only the first match runs, so a closing content element
     * goes to the content branch while inContent is set and to the media content branch otherwise.
     * A malformed link or enclosure URL, or a date no pattern can read, throws a SAXException that
     * parse passes on to its caller.
     */
    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (SUPPORTED_NAMESPACES.contains(namespaceURI)) {
            String element = localName.trim();

            if (element.equalsIgnoreCase("item") || element.equalsIgnoreCase("entry")) {
                // An item without a guid takes its link as guid, so the link must have been read
                // before the item closes. An item with neither can't be stored and is left out.
                if (item.guid == null && item.link != null) {
                    item.guid = item.link.toString();
                }

                if (item.guid != null)
                    feed.items.add(item);
                inItem = false;
            } else if (element.equalsIgnoreCase("title") && inTitle) {
                // A channel-level title is read and trimmed here, but only an item title is
                // stored.
                String title = textBuffer.toString().trim();
                if (inItem) {
                    // Decode the entities that are left escaped in titles
                    item.title = title
                            .replace("&#x26;", "&")
                            .replace("&#x3C;", "<")
                            .replace("&#x3E;", ">")
                            .replace("&#x22;", "\"")
                            .replace("&#x27;", "'")
                            .replace("&amp;", "&")
                            .replace("&lt;", "<")
                            .replace("&gt;", ">")
                            .replace("&quot;", "\"")
                            .replace("&apos;", "'");
                }
                inTitle = false;
            } else if (element.equalsIgnoreCase("link") && inLink) {
                try {
                    if (inItem) {
                        // Atom link with rel enclosure: the href and type taken at its start
                        // become the enclosure, which is added to the item and may also supply its
                        // image.
                        if (inEnclosure) {
                            enclosure.mimeType = currentType;
                            enclosure.url = new URL(currentUrl);
                            item.enclosures.add(enclosure);

                            applyEnclosureImage();

                            inEnclosure = false;
                        } else if (currentUrl != null) {
                            item.link = new URL(currentUrl);
                        } else if (textBuffer != null && !textBuffer.toString().isEmpty()) {
                            item.link = new URL(textBuffer.toString().trim());
                        }
                    } else if (inChannel) {
                        // The first site link found in the channel is kept. RSS link text is used
                        // first; an Atom link counts only when its type is text/html, so an
                        // alternate link without a type attribute sets nothing.
                        if (feed.siteUrl == null) {
                            if (textBuffer != null && !textBuffer.toString().isEmpty()) {
                                feed.siteUrl = new URL(textBuffer.toString().trim());
                            } else if (currentType != null && currentType.equalsIgnoreCase("text/html")) {
                                feed.siteUrl = new URL(currentUrl);
                            }
                        }
                    }
                    // Cleared on every closing link so the next element starts without this link's
                    // attributes.
                    currentType = null;
                    currentUrl = null;
                    inLink = false;
                } catch (java.net.MalformedURLException ex) {
                    throw new SAXException(ex);
                }
            } else if (element.equalsIgnoreCase("pubDate") || element.equalsIgnoreCase("published") || element.equalsIgnoreCase("date")) {
                if (inItem) {
                    // Tries the formatters in DATE_PATTERNS order and stops at the first success.
                    // Only when the last one also fails is the error rethrown, and that stops the
                    // whole parse, not just this item; an empty date text reaches that case as
                    // well.
                    for (int i = 0; i < DATE_PATTERNS.length; ++i) {
                        try {
                            item.pubDate = dateFormats[i].parse(textBuffer.toString().trim());
                            break;
                        } catch (ParseException ex) {
                            if (i == DATE_PATTERNS.length - 1)
                                throw new SAXException(ex);
                        }
                    }
                }
                inPubDate = false;
            } else if ((element.equalsIgnoreCase("guid") || element.equalsIgnoreCase("id")) && inGuid) {
                // Atom also has a feed-level id; it sets inGuid, but its text is dropped here
                // because it is outside an item.
                if (inItem) {
                    item.guid = textBuffer.toString().trim();
                }
                inGuid = false;
            } else if ((element.equalsIgnoreCase("summary") || element.equalsIgnoreCase("description")) && inSummary) {
                if (inItem) {
                    // A description fills only empty content, while a content or encoded element
                    // overwrites item.content whatever the order, so full content is preferred
                    // over the summary.
                    if (item.content == null) {
                        // findImage runs before stripFeedFlare because it removes the chosen img
                        // from this same document, so the stored HTML doesn't repeat the lead
                        // image.
                        final Document document = Jsoup.parse(textBuffer.toString());
                        final URL url = findImage(document);
                        // A found image overwrites any imageUrl set earlier, for example one taken
                        // from an enclosure.
                        if (url != null) {
                            item.imageUrl = url;
                        }

                        // The stored text is the whole document Jsoup builds around the fragment,
                        // including its html, head and body elements.
                        final String encoded = stripFeedFlare(document);
                        item.content = encoded.trim();
                    }
                }
                inSummary = false;
            } else if ((element.equalsIgnoreCase("content") || element.equalsIgnoreCase("encoded")) && inContent) {
                if (inItem) {
                    final String encoded;
                    final Document document = Jsoup.parse(textBuffer.toString());
                    // Atom content with a src attribute has its body elsewhere, so a fixed notice
                    // replaces it.
                    if (currentUrl != null) {
                        encoded = "<p>Touch button below to view the article.</p>\n";
                        item.content = encoded;
                    } else {
                        // Atom type text is kept as rendered markup, with no image search or
                        // feedflare removal. html, xhtml and an element with no type attribute all
                        // go through findImage and stripFeedFlare. Any other type leaves
                        // item.content unchanged.
                        if (currentType != null) {
                            if (currentType.equalsIgnoreCase("text")) {
                                encoded = document.outerHtml();
                                item.content = encoded.trim();
                            } else if (currentType.equalsIgnoreCase("html")) {
                                URL image;
                                image = findImage(document);

                                if (image != null) {
                                    item.imageUrl = image;
                                }

                                encoded = stripFeedFlare(document);
                                item.content = encoded.trim();
                            } else if (currentType.equalsIgnoreCase("xhtml")) {
                                URL image;
                                image = findImage(document);

                                if (image != null) {
                                    item.imageUrl = image;
                                }

                                encoded = stripFeedFlare(document);
                                item.content = encoded.trim();
                            }
                        } else {
                            URL image;
                            image = findImage(document);

                            if (image != null) {
                                item.imageUrl = image;
                            }

                            encoded = stripFeedFlare(document);
                            item.content = encoded.trim();
                        }
                    }
                }

                currentType = null;
                currentUrl = null;
                inContent = false;
            } else if (element.equalsIgnoreCase("source")) {
                inSource = false;
            } else if (element.equalsIgnoreCase("thumbnail") && inThumbnail) {
                if (inItem) {
                    // A thumbnail only fills an empty image, unlike media content below, which
                    // replaces one.
                    if (currentUrl != null && item.imageUrl == null) {
                        try {
                            item.imageUrl = new URL(currentUrl);
                        } catch (MalformedURLException e) {
                            item.imageUrl = null;
                        }
                    }
                }
                currentUrl = null;
                inThumbnail = false;
            } else if (element.equalsIgnoreCase("content") && inMediaContent) {
                if (inItem) {
                    // Accepted when neither medium nor type was given, or when the value contains
                    // "image", such as medium "image" or type "image/png"; a video entry is
                    // skipped.
                    if (currentUrl != null && (currentType == null || currentType.contains("image"))) {
                        try {
                            item.imageUrl = new URL(currentUrl);
                        } catch (MalformedURLException e) {
                            item.imageUrl = null;
                        }
                    }
                }
                currentUrl = null;
                currentType = null;
                inMediaContent = false;
            } else if (element.equalsIgnoreCase("enclosure")) {
                if (inItem) {
                    if (currentUrl != null) {
                        try {
                            enclosure.url = new URL(currentUrl);
                            if (currentType != null) {
                                enclosure.mimeType = currentType;
                            }
                        } catch (java.net.MalformedURLException ex) {
                            throw new SAXException(ex);
                        }
                    }
                }

                item.enclosures.add(enclosure);
                // Runs after the enclosure is filled because it reads the enclosure's mimeType and
                // url.
                applyEnclosureImage();

                currentType = null;
                currentUrl = null;
                inEnclosure = false;
            } else if (element.equalsIgnoreCase("feed") || element.equalsIgnoreCase("channel")) {
                inChannel = false;
            } else if (element.equalsIgnoreCase("image")) {
                inImage = false;
            } else if (element.equalsIgnoreCase("type") && inEnclosure) {
                enclosure.mimeType = textBuffer.toString().trim();
            } else if (element.equalsIgnoreCase("url") && inEnclosure) {
                try {
                    enclosure.url = new URL(textBuffer.toString().trim());
                } catch (java.net.MalformedURLException ex) {
                    throw new SAXException(ex);
                }
            } else if (((element.equalsIgnoreCase("url") && inImage)
                    || element.equalsIgnoreCase("icon")
                    || element.equalsIgnoreCase("logo"))
                    && inLogo) {
                // Covers an RSS image url and an Atom icon or logo, and the last of these to close
                // wins. An unreadable URL clears logoUrl instead of failing the parse.
                try {
                    feed.logoUrl = new URL(textBuffer.toString().trim());
                } catch (MalformedURLException e) {
                    feed.logoUrl = null;
                }
                inLogo = false;
            } else if (element.equalsIgnoreCase("textinput")) {
                inTextInput = false;
            }
        }
    }

    /**
     * Returns the first image of the document that is at least 100x100, measuring it over the
     * network when its tag gives no size. The chosen image and images that could not be loaded
     * are removed from the document.
     */
    public final URL findImage(Document document) {
        // select returns a list held apart from the tree, so element.remove() during the loop
        // doesn't disturb the iterator.
        Iterator<Element> iterator = document.select("img").iterator();
        InputStream is = null;
        URL linkUrl = null;
        BitmapFactory.Options options = null;

        while (iterator.hasNext()) {
            // Reset for each img, so a size from an earlier image never carries over.
            int w = 0, h = 0;
            Element element = iterator.next();
            if (element != null) {
                String src = element.attr("src");
                // URLUtil.isValidUrl accepts only absolute URLs with a known scheme, so an img
                // with a relative src is removed and skipped.
                if (URLUtil.isValidUrl(src)) {
                    try {
                        linkUrl = new URL(src);
                        // Both attributes must be present; with only one, w and h stay 0 and the
                        // image is measured by download instead. For example, width "640" and
                        // height "480px" give 640 and 480, and the image is returned without
                        // network access.
                        if (element.hasAttr("width") && element.hasAttr("height")) {
                            String widthText = element.attr("width");
                            String heightText = element.attr("height");
                            Matcher widthMatcher = NUMBER_PATTERN.matcher(widthText);
                            Matcher heightMatcher = NUMBER_PATTERN.matcher(heightText);
                            if (widthMatcher.find()) {
                                final String widthString = widthMatcher.group(1);
                                if (widthString != null) {
                                    w = Integer.parseInt(widthString);
                                }
                            }
                            if (heightMatcher.find()) {
                                final String heightString = heightMatcher.group(1);
                                if (heightString != null) {
                                    h = Integer.parseInt(heightString);
                                }
                            }
                        }

                        // Size known from the tag, no need to download the image
                        if (w != 0 && h != 0) {
                            // An image declared too small, such as 90 by 300, is skipped but stays
                            // in the document.
                            if (w >= 100 && h >= 100) {
                                element.remove();
                                return linkUrl;
                            } else {
                                continue;
                            }
                        }

                        is = linkUrl.openConnection().getInputStream();

                        // inJustDecodeBounds makes BitmapFactory read only the header and fill
                        // outWidth and outHeight, which are -1 when the stream can't be decoded.
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, options);
                        w = options.outWidth;
                        h = options.outHeight;

                        // If decoding fails and the src already uses the feed's scheme, the image
                        // is given up. Otherwise it is fetched once more over the other scheme:
                        // for a feed over https, a failing src starting with "http:" is retried as
                        // "https:" plus the rest.
                        if (w == -1 || h == -1) {
                            if ((src.startsWith(protocol + ":"))) {
                                continue;
                            } else {
                                // Retry over the other scheme
                                if (src.startsWith("http:")) {
                                    src = "https:" + src.substring(5);
                                } else if (src.startsWith("https:")) {
                                    src = "http:" + src.substring(6);
                                }

                                // The same options object is reused, and the second decodeStream
                                // sets its out fields again.
                                linkUrl = new URL(src);
                                if (is != null) {
                                    is.close();
                                }
                                is = linkUrl.openConnection().getInputStream();
                                BitmapFactory.decodeStream(is, null, options);
                                w = options.outWidth;
                                h = options.outHeight;
                            }
                        }
                    } catch (IOException e) {
                        // An img that can't be fetched is removed from the document.
                        element.remove();
                    } finally {
                        // Also runs on the continue and return paths; it closes the stream and
                        // clears is for the next image.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                Log.d("FeedHandler", "Closing IS");
                            }
                            is = null;
                        }
                    }
                } else {
                    element.remove();
                }

                // Checks the measured size. A -1 from a failed decode fails it, and the loop moves
                // on with that element left in place.
                if (w >= 100 && h >= 100) {
                    element.remove();
                    return linkUrl;
                }
            }
        }

        return null;
    }

    /**
     * Deletes each div whose class contains "feedflare" and that has child nodes; an empty one is
     * left as it is. It then returns the markup of the whole document, wrapper elements included.
     */
    public final String stripFeedFlare(Document document) {
        for (final Element e : document.select("div[class*=feedflare]")) {
            if (e.childNodeSize() != 0) {
                e.empty();
                e.remove();
            }
        }

        return document.outerHtml();
    }

    @Override
    public final void startDocument() {
        // Each document starts a fresh record, which parse then returns.
        feed = new Feed();
    }

    /**
     * Title and link are ignored inside image, source or textInput, and description inside image
     * or textInput. The media variants are told apart by comparing the qualified name, so they are
     * recognised only under the literal prefix "media".
     */
    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (SUPPORTED_NAMESPACES.contains(namespaceURI)) {
            // A fresh buffer for every supported element, so text from an earlier sibling doesn't
            // leak into this one.
            textBuffer = new StringBuffer();
            String element = localName.trim();

            if (element.equalsIgnoreCase("item") || element.equalsIgnoreCase("entry")) {
                --itemLimit;
                if (itemLimit < 0) {
                    inChannel = false;
                    // The message must equal the string parse compares against, or the limit would
                    // come out of parse as an error.
                    throw new SAXException("RSS item limit reached");
                }
                item = new FeedItem();
                inItem = true;
            } else if (element.equalsIgnoreCase("title") && !qName.equalsIgnoreCase("media:title") && !inImage && !inSource && !inTextInput) {
                inTitle = true;
            } else if (element.equalsIgnoreCase("link") && !inImage && !inSource && !inTextInput) {
                inLink = true;
                // An RSS link has no attributes and is read from its text; an Atom link is read
                // from href.
                if (atts.getLength() > 0) {
                    final String rel = atts.getValue("rel");

                    if (rel != null) {
                        // rel enclosure starts an enclosure; alternate or a missing rel gives the
                        // item or site link; any other rel, such as self, is ignored by clearing
                        // inLink.
                        if (rel.equalsIgnoreCase("enclosure")) {
                            enclosure = new Enclosure();
                            currentType = atts.getValue("type");
                            currentUrl = atts.getValue("href");
                            inEnclosure = true;
                        } else if (rel.equalsIgnoreCase("alternate")) {
                            currentUrl = atts.getValue("href");
                            currentType = atts.getValue("type");
                        } else {
                            inLink = false;
                        }
                    } else {
                        currentUrl = atts.getValue("href");
                        currentType = atts.getValue("type");
                    }

                    // A link whose hreflang doesn't start with "en" is dropped along with its
                    // attributes, so only English or unlabelled links count.
                    if (atts.getValue("hreflang") != null && !atts.getValue("hreflang").startsWith("en")) {
                        // Not English
                        inLink = false;
                        currentType = null;
                        currentUrl = null;
                    }
                }
            } else if (element.equalsIgnoreCase("pubDate") || element.equalsIgnoreCase("published") || element.equalsIgnoreCase("date")) {
                inPubDate = true;
            } else if ((element.equalsIgnoreCase("guid") || element.equalsIgnoreCase("id")) && !inSource) {
                inGuid = true;
            } else if ((element.equalsIgnoreCase("summary") ||
                    (element.equalsIgnoreCase("description") &&
                            !qName.equalsIgnoreCase("media:description") &&
                            !inTextInput &&
                            !inImage))) {
                inSummary = true;
            } else if ((element.equalsIgnoreCase("encoded") ||
                    (element.equalsIgnoreCase("content") &&
                            !qName.equalsIgnoreCase("media:content"))
                    )) {
                inContent = true;
                // type decides how endElement treats the body, and src marks content stored
                // elsewhere.
                if (atts.getLength() > 0) {
                    currentType = atts.getValue("type");
                    currentUrl = atts.getValue("src");
                }
            } else if (element.equalsIgnoreCase("thumbnail")) {
                inThumbnail = true;
                currentUrl = atts.getValue("url");
            } else if (element.equalsIgnoreCase("content") && qName.equalsIgnoreCase("media:content")) {
                inMediaContent = true;
                if (atts.getLength() > 0) {
                    currentUrl = atts.getValue("url");
                    // medium is preferred over the MIME type when both are present.
                    currentType = atts.getValue("medium");
                    if (currentType == null) {
                        currentType = atts.getValue("type");
                    }
                }
            } else if (element.equalsIgnoreCase("source")) {
                inSource = true;
            } else if (element.equalsIgnoreCase("enclosure")) {
                inEnclosure = true;
                enclosure = new Enclosure();
                if (atts.getLength() > 0) {
                    currentType = atts.getValue("type");
                    currentUrl = atts.getValue("url");
                }
            } else if (element.equalsIgnoreCase("feed")) {
                // Atom root; it also opens the channel scope used for the site link.
                feed.format = "atom";
                inChannel = true;
            } else if (element.equalsIgnoreCase("channel")) {
                // While inChannel is set and no item is open, a closing link can become siteUrl.
                inChannel = true;
            } else if (element.equalsIgnoreCase("rss")) {
                feed.format = "rss";
            } else if (element.equalsIgnoreCase("rdf")) {
                feed.format = "rdf";
            } else if (element.equalsIgnoreCase("image")) {
                inImage = true;
            } else if ((element.equalsIgnoreCase("url") && inImage)
                    || (element.equalsIgnoreCase("icon")
                    || element.equalsIgnoreCase("logo")) && !inSource) {
                inLogo = true;
            } else if (element.equalsIgnoreCase("textinput")) {
                inTextInput = true;
            }
        }
    }
}
