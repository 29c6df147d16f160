/*
 * Shows one stored feed item full-screen and lets the user share it, open its link, or read a help
 * dialog. onCreate takes the item id from saved state or the launching intent and looks the item
 * up through FeedItemViewModel. It fills the header views, then rewrites the item's HTML with
 * jsoup (extra head scripts, layout CSS, a font and a text color) and loads the result into the
 * WebView. A banner ad is built after the ad container is laid out, then paused, resumed and
 * destroyed along with the activity. articleId is the shared key read by the share action, the
 * read-online handler and onSaveInstanceState.
 */
package sylador.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import androidx.appcompat.app.AppCompatActivity;

import app.feed.Feed;
import app.feed.FeedItem;
import app.feed.FeedItemViewModel;
import app.feed.ItemViewAdListener;
import app.feed.NewsFeedDatabase;

import java.util.Objects;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ItemViewActivity extends AppCompatActivity {

    public final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Options shared by every image load on this screen. The instance initializer below assigns
     * them, and it runs as part of construction, so the final field is set before onCreate uses
     * it.
     */
    public final DisplayImageOptions displayOptions;
    {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // Clears the target view before a new image arrives, so a stale picture is not left
        // showing while the load runs.
        builder.resetViewBeforeLoading(true);
        // Scales the decoded bitmap to exactly the target size, stretching it if the aspect ratios
        // differ.
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        displayOptions = builder.build();
    }

    public static final int DEFAULT_ID = 0;
    /**
     * -1 marks that no id was found; onCreate then skips filling the content views and the
     * WebView.
     */
    public long articleId;
    /**
     * Stays null when no article was loaded, which onBackPressed checks before touching the
     * WebView history.
     */
    public WebView webView;
    public FeedItemViewModel viewModel;
    public com.google.android.gms.ads.AdView adView;
    public FrameLayout adContainer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_view);

        //Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull turns a missing action bar into an immediate exception. The bar is
        // present here because setSupportActionBar has just installed the toolbar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Returning true from onMenuItemSelected marks an item as handled; false leaves it to
        // other menu handlers.
        addMenuProvider(new MenuProvider() {
            @Override
            public final void onPrepareMenu(Menu menu) {}
            @Override
            public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.item_view_items, menu);
            }
            @Override
            public final boolean onMenuItemSelected(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_usage_instructions) {
                    InstructionDialogFragment dialog = new InstructionDialogFragment();
                    dialog.show(getSupportFragmentManager(), "ItemViewActivity");
                    return true;
                } else if (itemId == R.id.action_share) {
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The item is looked up again at tap time by articleId rather than kept from
                    // onCreate.
                    final FeedItem selectedNews = viewModel.findItem(articleId);
                    String newsLink = selectedNews.link.toString();
                    String newsTitle = selectedNews.title;
                    String appDownload = "\n\n- Shared via Astronomy News. Download free on Google Play: https://play.google.com/store/apps/details?id=sylador.app";
                    // The share text is the title, two newlines, the link, and then a fixed
                    // promotional suffix that starts with two more newlines.
                    String shareMessage = newsTitle + "\n\n" + newsLink + appDownload;

                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Astronomy News: article");
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                    // createChooser shows the app picker on every share instead of reusing a
                    // default handler for ACTION_SEND.
                    startActivity(Intent.createChooser(sendIntent, "Share using:"));
                    return true;
                }
                return false;
            }
            @Override
            public final void onMenuClosed(Menu menu) {}
        });

        webView = null;
        // A restored id takes precedence, and the intent extra is read only while articleId is
        // still -1, which is the fresh-start case.
        if (savedInstanceState != null) {
            articleId = savedInstanceState.getLong("_id");
        }else {
            articleId = -1;
        }

        //Get the article that was selected from the last Activity (check both onSaveInstanceState and onCreate intents)
        if (articleId == -1) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The intent extra uses the key "sylador.app._id", while saved state uses "_id".
                articleId = extras.getLong("sylador.app._id");
            }
        }

        //Get the view model
        viewModel = new ViewModelProvider(this).get(FeedItemViewModel.class);

        // Everything that depends on the item is set up only inside this block, including the
        // webView field; the ad below is set up either way.
        if (articleId != -1) {
            FeedItem selectedNews = viewModel.findItem(articleId);

            //Set up UI elements and data
            TextView feedTitle = findViewById(R.id.title);
            TextView feedSource = findViewById(R.id.feedsource);
            TextView datePublished = findViewById(R.id.pubdate);
            ImageView newsImage = findViewById(R.id.item_image);
            webView = findViewById(R.id.content);
            Button readOnlineButton = findViewById(R.id.readonline);

            //use font styles
            feedTitle.setTypeface(SylaDorApplication.titleTypeface);
            readOnlineButton.setTypeface(SylaDorApplication.buttonTypeface);

            feedTitle.setText(selectedNews.title);

            //Get the name of the source of this article for display
            Feed feed = viewModel.repository.database.getFeed(selectedNews.feedId);
            // When no feed is found, the source view keeps its layout text. The " / " suffix
            // separates the source name from the date shown after it.
            if (feed != null) {
                feedSource.setTypeface(SylaDorApplication.textTypeface);
                feedSource.setText(feed.name.concat(" / "));
            }

            datePublished.setTypeface(SylaDorApplication.textTypeface);
            // The pattern comes from a string resource, so the date layout can vary per locale;
            // DateFormat.format applies it to pubDate.
            datePublished.setText(DateFormat.format(getResources().getText(R.string.human_date_display_pattern), selectedNews.pubDate));

            // Setup featured image
            if (selectedNews.imageUrl != null) {
                imageLoader.displayImage(NewsFeedDatabase.toText(selectedNews.imageUrl), newsImage, displayOptions);
            } else {
                // Without an image URL, any pending load into this view is cancelled so an earlier
                // request cannot fill it later.
                imageLoader.cancelDisplayTask(newsImage);
            }

            //Get CSS color value as String
            String cssTextColorValue = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.dark_grey_text)).substring(2);

            //Parse the html content
            Document doc = Jsoup.parse(selectedNews.content);

            //Add the embed scripts for Twitter and Instagram content
            Elements jsoupDocHeaders = doc.select("head");
            // The additions go into the first head element, and jsoup appends each given HTML
            // string as child nodes at its end.
            Element headerElem = jsoupDocHeaders.isEmpty() ? null : jsoupDocHeaders.get(0);

            // These scripts render embedded posts in the article body, and JavaScript is switched
            // on in the settings below so they can run. The first src starts with //, so it takes
            // its scheme from the https base URL passed to loadDataWithBaseURL.
            headerElem.append("<script async=\"\" defer src=\"//platform.instagram.com/en_US/embeds.js\"></script>");
            headerElem.append("<script async=\"\" src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>");

            //add responsive and universal roboto font CSS
            String responsiveCSS = "<style type =\"text/css\">iframe {display: inline; max-width: 100% !important; padding: auto; margin: auto} div {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} object {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} embed {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} figure {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} img {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} video {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} table {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} @font-face {font-family:roboto; src:url(\"file:///android_asset/fonts/Roboto-Regular.ttf\")} body * {font-family:roboto !important; color:" + cssTextColorValue + " !important;}</style>";
            // The CSS limits embedded media and tables to the view width and forces one bundled
            // font and one text color on every body element. The color string drops the two alpha
            // hex digits from the ARGB resource value: an opaque 0xFF333333 gives "ff333333", then
            // "333333", then "#333333". This needs an alpha of at least 0x10 so that toHexString
            // returns eight digits.
            headerElem.append(responsiveCSS);

            //Build Html to Layout
            String articleHtml = doc.outerHtml();

            // set webview contents
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setDomStorageEnabled(true);
            // The default font size comes from an integer resource, so it can differ per screen
            // configuration.
            webSettings.setDefaultFontSize(getResources().getInteger(R.integer.webview_textsize));

            // Allow a mixture of HTTP and HTTPS content
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // MIXED_CONTENT_ALWAYS_ALLOW lets http images and frames in the article load under
                // the https base URL. The setter exists only from API 21, which is why the version
                // check is there.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            //Set background color of WebView
            webView.setBackgroundColor(ContextCompat.getColor(this, R.color.card_bg_bottom_grey));

            //Load the article html with Twitter as the base URL
            webView.loadDataWithBaseURL("https://twitter.com", articleHtml, "text/html", "UTF-8", null);
        }

        // Create the banner ad once the container view has been laid out
        adContainer = findViewById(R.id.itemview_inline_adView_container);
        // post queues the ad setup on the UI thread until after the current layout pass, so the
        // container and window are ready when the ad view is sized and inserted.
        adContainer.post(new Runnable() {
            @Override
            public final void run() {
                // Create a new ad view.
                adView = new com.google.android.gms.ads.AdView(ItemViewActivity.this);
                adView.setAdUnitId(getString(R.string.item_view_inline_banner_ad_unit_id));
                adView.setAdListener(new ItemViewAdListener(ItemViewActivity.this));

                // Determine the screen width (less decorations) to use for the ad width.
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                float widthPixels = outMetrics.widthPixels;
                float density = outMetrics.density;

                // The width in dp is the pixel width divided by density, truncated: 1080 px at
                // density 2.75 gives 392.7, so 392 dp goes to the adaptive size.
                int adWidth = (int) (widthPixels / density);

                // Get Adaptive ad size and insert the ad view into the ad container.
                AdSize adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(ItemViewActivity.this, adWidth);
                adView.setAdSize(adSize);
                // Clearing the container first leaves exactly one ad view in it even if this
                // runnable runs again.
                adContainer.removeAllViews();
                adContainer.addView(adView);

                // Start loading the ad
                AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });

    }

    /**
     * Looks the item up by articleId and passes its link as a URI to whatever app handles
     * ACTION_VIEW for it.
     */
    public void readOnlineButtonClicked(View v) {
        FeedItem selectedNews = viewModel.findItem(articleId);
        String newsLink = selectedNews.link.toString();
        Intent browser = new Intent(Intent.ACTION_VIEW,
                Uri.parse(newsLink));
        startActivity(browser);
    }

    @Override
    public final void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            WebBackForwardList webViewHistory = webView.copyBackForwardList();
            // canGoBack guarantees an earlier entry, so currentIndex - 1 is a valid index. The
            // article was loaded with a null history URL, which WebView records as about:blank, so
            // going back to it would show an empty page.
            WebHistoryItem previousItem = webViewHistory.getItemAtIndex(webViewHistory.getCurrentIndex() - 1);

            //If previousItem is about:blank, restart the activity instead of going back
            if (previousItem.getUrl().equals("about:blank")) {
                //Restart the activity with its intent
                finish();
                // finish followed by startActivity with the original intent replaces this instance
                // with a fresh one, which reloads the article from the intent extra.
                startActivity(getIntent());
            } else {
                webView.goBack();
            }
        } else {
            // With no WebView history to go back through, back leaves the activity normally.
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        // adView is created only when the posted runnable runs, so it can still be null if the
        // activity ends first.
        if (adView != null) {
            adView.destroy();
        }

        adView = null;
        adContainer = null;

        webView = null;
        viewModel = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (adView != null) {
            // The ad is paused while the activity is out of the foreground and resumed in
            // onResume; both calls skip an ad that does not exist yet.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The long is stored boxed under "_id", and onCreate reads it back with getLong after
        // recreation.
        outState.putSerializable("_id", articleId);
    }

    /**
     * Static nested, so the fragment manager can recreate it without an outer activity instance;
     * the dialog only shows a fixed help layout.
     */
    public static class InstructionDialogFragment extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            // A null parent inflates the layout without root layout params; the AlertDialog's own
            // container supplies the placement.
            builder.setView(getLayoutInflater().inflate(R.layout.instruction_dialog_item_view, null));
            return builder.create();
        }
    }
}
