/*
 * Runs the main screen: a navigation drawer over a three-page ViewPager holding news, videos and a
 * timeline, plus a banner ad and help dialogs. Page indexes 0, 1 and 2 are the shared contract.
 * The adapter builds the fragment for each index, the drawer handler moves the pager to an index,
 * and the page listener maps the selected index back to the checked drawer item and the toolbar
 * title. The help menu passes the current index to NewsInstructionDialogFragment to pick a layout,
 * and the code 999 picks the welcome layout when no database file exists yet.
 */
package sylador.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.feed.NavigationAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import androidx.core.view.GravityCompat;
import androidx.core.view.MenuProvider;

public class NavigationHomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static final int DEFAULT_ID = 0;
    /**
     * Created only inside the posted runnable in onCreate, so it stays null until that runnable
     * runs.
     */
    public AdView adView;
    public FrameLayout adContainer;
    public NavigationView navigationView;
    /**
     * The menu provider reads this at tap time, after onCreate has assigned it.
     */
    public ViewPager pager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Inject content
        setContentView(R.layout.activity_navigation_home);

        //Use Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Default Toolbar title
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.latest_news_screen_title));

        addMenuProvider(new MenuProvider() {
            @Override
            public final void onPrepareMenu(Menu menu) {}
            @Override
            public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.default_items, menu);
            }
            @Override
            public final boolean onMenuItemSelected(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                //Handle usage instructions item
                if (itemId == R.id.action_usage_instructions) {
                    //get the currentPage the user was on
                    int currentPage = pager.getCurrentItem();

                    //create an new instance of the dialog
                    NewsInstructionDialogFragment dialog = new NewsInstructionDialogFragment();

                    //add the relevant instructions to the dialog
                    Bundle bundle = new Bundle();
                    // The page index is the dialog's only argument. Keeping it in the arguments
                    // bundle preserves it when the dialog is recreated.
                    bundle.putInt("currentPage", currentPage);
                    dialog.setArguments(bundle);

                    //show the dialog
                    dialog.show(getSupportFragmentManager(), "NavigationHomeActivity");
                    return true;
                }
                return false;
            }
            @Override
            public final void onMenuClosed(Menu menu) {
            }
        });

        //Register the drawer toggle and sync its indicator with the drawer state
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState sets the toolbar's drawer indicator to match the drawer's current open or
        // closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Initialize the SDK
        MobileAds.initialize(this, new MobileAdsInitListener());

        // Create the banner ad once the container view has been laid out
        adContainer = findViewById(R.id.navigation_home_adView_container);
        // MobileAds.initialize above starts SDK setup. The ad itself is built in this posted
        // runnable once the container has been laid out.
        adContainer.post(new Runnable() {
            @Override
            public final void run() {
                // Create a new ad view.
                adView = new com.google.android.gms.ads.AdView(NavigationHomeActivity.this);
                adView.setAdUnitId(getString(R.string.navigation_banner_ad_unit_id));
                adView.setAdListener(new NavigationAdListener(NavigationHomeActivity.this));

                // Determine the screen width (less decorations) to use for the ad width.
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                float widthPixels = outMetrics.widthPixels;
                float density = outMetrics.density;

                // The width in dp is pixels divided by density, truncated: 1440 px at density 3.5
                // gives 411 dp.
                int adWidth = (int) (widthPixels / density);

                // Get Adaptive ad size and insert the ad view into the ad container.
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(NavigationHomeActivity.this, adWidth);
                // The anchored adaptive size suits a banner fixed to a screen edge, unlike the
                // inline size used on the item screen.
                adView.setAdSize(adSize);
                // Clearing the container first keeps a single ad view in it.
                adContainer.removeAllViews();
                adContainer.addView(adView);

                // Start loading the ad
                AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });

        //set the default first-time instruction dialog
        final File database = getDatabasePath("newsfeed.db");

        // The welcome dialog appears whenever newsfeed.db is not on disk when onCreate runs. 999
        // is not a page index, so the dialog maps it to the welcome layout instead of a page's
        // help.
        if (!database.exists()) {
            //Show the welcome dialog
            NewsInstructionDialogFragment dialog = new NewsInstructionDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("currentPage", 999);
            dialog.setArguments(bundle);

            //show the dialog
            dialog.show(getSupportFragmentManager(), "NavigationHomeActivity");
        }

        NewsPagerAdapter adapter = new NewsPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        //Keep the checked navigation item and the title in sync with the page
        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                // Any position other than 1 or 2 falls to the news item and title, which matches
                // the adapter's default branch.
                switch (position) {
                    case 1:
                        navigationView.setCheckedItem(R.id.nav_videos_screen);
                        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.videos_screen_title));
                        break;
                    case 2:
                        navigationView.setCheckedItem(R.id.nav_chat_screen);
                        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.chat_screen_title));
                        break;
                    default:
                        navigationView.setCheckedItem(R.id.nav_latest_news_screen);
                        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.latest_news_screen_title));
                        break;
                }
            }
        };
        // The listener is added after setAdapter and does not fire for the initial page 0, so that
        // page's title relies on the default set earlier in onCreate.
        pager.addOnPageChangeListener(pageChangeListener);

    }

    /**
     * FragmentPagerAdapter keeps each fragment once it is created and calls getItem only for
     * positions without one, so getItem returns a new instance each time.
     */
    public final class NewsPagerAdapter extends FragmentPagerAdapter {
        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must equal the number of positions handled by getItem and onPageSelected: 0, 1 and
            // 2.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new app.feed.VideoFeedLandingFragment();
                case 2:
                    return new app.feed.TimelineFragment();
                default:
                    return new app.feed.NewsFeedFragment();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_videos_screen) {
            pager.setCurrentItem(1);
        } else if (itemId == R.id.nav_chat_screen) {
            pager.setCurrentItem(2);
        } else {
            // Any other drawer item, including latest news, goes to page 0.
            pager.setCurrentItem(0);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected in the drawer.
        return true;
    }

    public static class NewsInstructionDialogFragment extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            //get the current page from the arguments
            Bundle bundle = getArguments();
            // Missing arguments leave 0, which picks the news help layout.
            int pageViewed = 0;
            if (bundle != null) {
                pageViewed = bundle.getInt("currentPage");
            }

            FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            int dialogToShow;

            // Opening help on the videos page, for example, passes 1 and shows the video help
            // layout. 999 comes only from the first-run check in onCreate.
            switch (pageViewed) {
                case 1:
                    //video view
                    dialogToShow = R.layout.instruction_dialog_video_feed_landing;
                    break;
                case 2:
                    //Twitter Feeds view
                    dialogToShow = R.layout.instruction_dialog_twitter_landing;
                    break;
                case 999:
                    //User's first time in the app
                    dialogToShow = R.layout.welcome_message;
                    break;
                default:
                    //default news view
                    dialogToShow = R.layout.instruction_dialog_news_feed_landing;
                    break;
            }

            builder.setView(getLayoutInflater().inflate(dialogToShow, null));

            return builder.create();
        }
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer consumes the back press; back goes to the default handling only when the
        // drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // The new intent is not passed to setIntent, so getIntent still returns the intent that
        // started the activity.
        super.onNewIntent(intent);
    }

    @Override
    public final void onDestroy() {
        // adView may still be null if the activity ends before the posted runnable runs.
        if (adView != null) {
            adView.destroy();
        }

        adView = null;
        adContainer = null;

        // Clearing the fields drops this instance's view references once it is destroyed.
        pager = null;
        navigationView = null;

        super.onDestroy();
    }

    /** Called when leaving the activity */
    @Override
    public final void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public final void onResume() {
        // Skips the call when the ad has not been created yet, as in onPause.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
}
