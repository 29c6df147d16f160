/*
 * Follows one news item from the news page into the article screen. The test writes a one-item RSS
 * file into the app's files directory, starts the home activity with it as the only feed, clicks
 * the row, and runs ItemViewActivity with the intent that click produced. It then checks the shown
 * fields, the HTML handed to the web view, the image, the share, read-online and instructions
 * actions, and that a restart carrying only the saved instance state shows the same item.
 */
package sylador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sylador.app.NavigationHomeActivityTest.dialogText;
import static sylador.app.NavigationHomeActivityTest.idle;
import static sylador.app.NavigationHomeActivityTest.waitFor;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.feed.NewsFeedFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ItemViewActivityTest {
    /**
     * Loopback address on port 1; the test compares it only as text inside the shared and browser
     * intents.
     */
    static final String LINK = "http://127.0.0.1:1/comet";

    /**
     * The same reset runs before and after, so no singleton is left for the next class either.
     */
    @Before
    @After
    public void dropSingletons() throws Exception {
        new NavigationHomeActivityTest().dropSingletons();
    }

    @Test
    public void newsRowOpensTheArticleScreen() throws Exception {
        File feed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "feed.xml");
        // The description is escaped HTML that the article must show unescaped. The enclosure
        // points at a local PNG through a file URI.
        Files.write(feed.toPath(), ("<rss version=\"2.0\"><channel><title>Sky</title><link>http://127.0.0.1:1/</link>"
                + "<item><title>Comet seen</title><link>" + LINK + "</link><pubDate>Mon, 02 Jun 2025 10:00:00 GMT</pubDate>"
                + "<description>&lt;p&gt;Bright comet&lt;/p&gt;</description><enclosure type=\"image/png\" url=\"file://"
                + new File("stubs/content/feeds/comet.png").getAbsolutePath() + "\"/></item></channel></rss>").getBytes("UTF-8"));
        // The setting value is a name, a space, then the feed URI, the same form StartApp writes
        // for each feed.
        NavigationHomeActivity home = NavigationHomeActivityTest.start("Sky News " + feed.toURI());
        // The pager holds several pages, so the news page is picked out by its type.
        NewsFeedFragment page = (NewsFeedFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewsFeedFragment).findFirst().get();
        ListView list = page.getListView();
        waitFor(() -> list.getCount() == 1);
        // A row view, its position and its id are enough for performItemClick to act as a tap on
        // row 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());
        // The row id travels as the sylador.app._id extra; the default of -1 makes a missing extra
        // fail the check.
        assertEquals(list.getItemIdAtPosition(0), intent.getLongExtra("sylador.app._id", -1));

        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
        ItemViewActivity activity = controller.get();
        // Runs up to one second of pending main-looper work before any view is read.
        idle();
        assertEquals("Comet seen", text(activity, R.id.title));
        assertEquals("Sky News / ", text(activity, R.id.feedsource));
        // The expected text uses the same pattern resource and the item's pubDate in epoch
        // milliseconds, so it matches whatever that pattern produces.
        assertEquals(DateFormat.format(activity.getText(R.string.human_date_display_pattern),
                new Date(1748858400000L)).toString(), text(activity, R.id.pubdate));
        // The article is loaded as data with a base URL. Its head must carry both embed scripts
        // and a forced text colour, and its body the unescaped description.
        String html = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        String head = html.substring(html.indexOf("<head>"), html.indexOf("</head>"));
        assertTrue(head.contains("platform.instagram.com/en_US/embeds.js"));
        assertTrue(head.contains("platform.twitter.com/widgets.js"));
        assertTrue(head.contains("color:#333333 !important"));
        assertTrue(html.contains("<p>Bright comet</p>"));
        // The ad view stays gone in this setup.
        assertEquals(View.GONE, activity.adView.getVisibility());
        // the local picture that the news row shows
        waitFor(() -> ((ImageView) activity.findViewById(R.id.item_image)).getDrawable() != null);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Share goes through a chooser; the text of the wrapped intent must begin with the title,
        // a blank line, then the link.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("Comet seen\n\n" + LINK));

        activity.findViewById(R.id.readonline).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Read online opens the item's own link in a view intent.
        assertEquals(LINK, browser.getDataString());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_usage_instructions, 0);
        idle();
        // The instructions item shows this screen's own text in an alert dialog.
        assertEquals(activity.getString(R.string.instructions_item_view), dialogText());

        // A restart without the extra shows the item saved in the instance state
        Bundle saved = new Bundle();
        // State is saved from the first activity. The second one gets an intent with no id extra,
        // so it can only find the item through the bundle.
        controller.saveInstanceState(saved);
        ItemViewActivity restarted = Robolectric.buildActivity(ItemViewActivity.class,
                new Intent(home, ItemViewActivity.class)).setup(saved).get();
        assertEquals("Comet seen", text(restarted, R.id.title));
    }

    /**
     * The cast fails if the view with that id is not a TextView.
     */
    static String text(ItemViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
