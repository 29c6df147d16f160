/*
 * Runs FeedParser over the RSS, RDF and Atom files under stubs/content/feeds, and over small RSS
 * documents written to a temporary file. It checks feed metadata, item fields, the fallback from
 * guid to link, the choice of item image, the cap on item count and date parsing. The parse helper
 * wraps the given item markup in an RSS channel that declares the media namespace. The item helper
 * builds one item with a fixed RFC 822 date, so each test varies only the part it checks. Tests
 * run under Robolectric.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * Prefix for every link and image URL in the generated items, so expected strings are built
     * the same way as the input.
     */
    static final String HOST = "http://127.0.0.1:1/";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the document to a new file from the TemporaryFolder rule and parses it through a file
     * URL, the same entry point as for any feed URL. The rule removes the file after each test.
     */
    Feed parse(String items) throws Exception {
        File file = dir.newFile();
        Files.write(file.toPath(), ("<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>" + items
                + "</channel></rss>").getBytes("UTF-8"));
        return new FeedParser().parse(file.toURI().toURL());
    }

    /**
     * The title is name and the link is HOST plus name. Any markup in more, such as enclosures,
     * media tags or a description, is placed inside the item. No guid element is written, so the
     * link becomes the guid: item("kept", "") gets the guid HOST + "kept".
     */
    static String item(String name, String more) {
        return "<item><title>" + name + "</title><link>" + HOST + name + "</link>"
                + "<pubDate>Mon, 02 Jun 2025 10:00:00 GMT</pubDate>" + more + "</item>";
    }

    /**
     * The path is relative, so it resolves against the working directory, which must be the
     * project directory.
     */
    static Feed stub(String name) throws Exception {
        return new FeedParser().parse(new File("stubs/content/feeds/" + name + ".xml").toURI().toURL());
    }

    @Test
    public void readsRssRdfAndAtom() throws Exception {
        // The RSS 2.0 file holds three items; only the first has its own guid, which is read as
        // given.
        Feed rss = stub("rss2");
        assertEquals("rss", rss.format);
        assertEquals(HOST + "sky-notes", rss.siteUrl.toString());
        assertTrue(rss.logoUrl.toString().endsWith("/logo.png"));
        assertEquals(3, rss.items.size());
        FeedItem comet = rss.items.get(0);
        assertEquals("Comet brightens in the evening sky", comet.title);
        assertEquals("sky-notes-comet", comet.guid);
        assertEquals(1748858400000L, comet.pubDate.getTime());
        assertTrue(comet.content.contains("two degrees after sunset"));
        // without a guid the link is the guid
        assertEquals(HOST + "sky-notes/nebula", rss.items.get(1).guid);
        // with neither, the item is left out and the rest are read
        assertEquals(HOST + "kept", parse("<item><title>lost</title></item>" + item("kept", "")).items.get(0).guid);

        // For RDF, the test checks the site link, logo, item count, and the first item's guid,
        // date and image; format is not asserted.
        Feed rdf = stub("rdf");
        assertEquals(HOST + "observatory", rdf.siteUrl.toString());
        assertTrue(rdf.logoUrl.toString().endsWith("/logo-rdf.png"));
        assertEquals(3, rdf.items.size());
        assertEquals(HOST + "observatory/galaxy", rdf.items.get(0).guid);
        assertEquals(1748725200000L, rdf.items.get(0).pubDate.getTime());
        assertTrue(rdf.items.get(0).imageUrl.toString().endsWith("/galaxy.png"));

        // Atom keeps link and guid apart: the entry id becomes the guid while link holds the page
        // URL, and each enclosure keeps its MIME type.
        Feed atom = stub("atom");
        assertEquals("atom", atom.format);
        assertEquals(HOST + "deep-space", atom.siteUrl.toString());
        assertTrue(atom.logoUrl.toString().endsWith("/logo-atom.png"));
        FeedItem planet = atom.items.get(0);
        assertEquals(HOST + "deep-space/exoplanet", planet.link.toString());
        assertEquals("urn:example:deep-space-log:exoplanet", planet.guid);
        assertEquals(1748943000000L, planet.pubDate.getTime());
        assertTrue(planet.imageUrl.toString().endsWith("/exoplanet.png"));
        assertEquals("image/png", planet.enclosures.get(0).mimeType);
    }

    @Test
    public void choosesTheItemImage() throws Exception {
        // Five items, each isolating one rule of image choice; the result's indices 0 to 4 follow
        // the order in which they are written.
        Feed feed = parse(
                // an image enclosure wins over a later thumbnail
                item("a", "<enclosure url=\"" + HOST + "e.png\" type=\"image/png\"/><media:thumbnail url=\"" + HOST + "t.png\"/>")
                // an audio enclosure is no image, so the thumbnail is taken
                + item("b", "<enclosure url=\"" + HOST + "e.mp3\" type=\"audio/mpeg\"/><media:thumbnail url=\"" + HOST + "t.png\"/>")
                // media:content replaces the enclosure image
                + item("c", "<enclosure url=\"" + HOST + "e.png\" type=\"image/png\"/><media:content url=\"" + HOST + "m.png\"/>")
                // declared sizes: 120x80 is too small, 150x100 is taken and cut from the content
                + item("d", "<description>&lt;img src=\"" + HOST + "s.png\" width=\"120\" height=\"80\"&gt;"
                        + "&lt;img src=\"" + HOST + "b.png\" width=\"150px\" height=\"100\"&gt;</description>")
                + item("e", "<description>&lt;img src=\"" + HOST + "s.png\" width=\"99\" height=\"300\"&gt;</description>"));
        assertEquals(HOST + "e.png", feed.items.get(0).imageUrl.toString());
        assertEquals(HOST + "t.png", feed.items.get(1).imageUrl.toString());
        assertEquals(HOST + "m.png", feed.items.get(2).imageUrl.toString());
        // The taken img tag is cut from the content while the rejected one stays, as the two
        // contains checks show; a width written as "150px" still counts as 150.
        FeedItem d = feed.items.get(3);
        assertEquals(HOST + "b.png", d.imageUrl.toString());
        assertTrue(d.content.contains("s.png"));
        assertFalse(d.content.contains("b.png"));
        // A 99 width rejects the image despite its 300 height, and with no other candidate
        // imageUrl stays null.
        assertNull(feed.items.get(4).imageUrl);
    }

    @Test
    public void keepsAtMost200ItemsAndFailsOnAnUnknownDate() throws Exception {
        // 201 items exceed the cap by one; the kept ones are the first 200 in document order, so
        // the last is n199.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 201; i++) {
            items.append(item("n" + i, ""));
        }
        Feed feed = parse(items.toString());
        assertEquals(200, feed.items.size());
        assertEquals(HOST + "n199", feed.items.get(199).guid);

        // an ISO date with a Z, with or without milliseconds, is UTC whatever the device zone
        TimeZone zone = TimeZone.getDefault();
        // Moving the default zone away from UTC shows a Z suffix is not read as local time; the
        // old zone is restored in finally so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Both items replace the fixed RFC 822 date with ISO 8601 forms of the same instant,
            // so each must yield the same milliseconds as the RFC date in the first test.
            feed = parse(item("z", "").replace("Mon, 02 Jun 2025 10:00:00 GMT", "2025-06-02T10:00:00Z")
                    + item("ms", "").replace("Mon, 02 Jun 2025 10:00:00 GMT", "2025-06-02T10:00:00.000Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(1748858400000L, feed.items.get(0).pubDate.getTime());
        assertEquals(1748858400000L, feed.items.get(1).pubDate.getTime());

        // A date in no recognised format fails the whole parse with SAXException rather than
        // skipping the item; fail() is reached only if parse returns.
        try {
            parse(item("late", "").replace("Mon, 02 Jun 2025 10:00:00 GMT", "2nd of June"));
            fail();
        } catch (SAXException expected) {
        }
    }
}
