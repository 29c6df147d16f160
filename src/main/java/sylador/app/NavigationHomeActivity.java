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
import androidx.fragment.app.j0_2;
import androidx.fragment.app.k_2;
import androidx.fragment.app.t_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import e.i_2;

import app.feed.NavigationAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import k0.m_2;

public class NavigationHomeActivity extends i_2 implements NavigationView.a_2 {

    public static final int DEFAULT_ID = 0;
    public AdView adView;
    public FrameLayout adContainer;
    public NavigationView navigationView;
    public ViewPager pager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Inject content
        setContentView(R.layout.activity_navigation_home);

        //Use Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        E().v(toolbar);

        //Default Toolbar title
        Objects.requireNonNull(F()).q(getString(R.string.latest_news_screen_title));

        w(new m_2() {
            @Override
            public final void b(Menu menu) {}
            @Override
            public final void c(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.default_items, menu);
            }
            @Override
            public final boolean a(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                //Handle usage instructions item
                if (itemId == R.id.action_usage_instructions) {
                    //get the currentPage the user was on
                    int currentPage = pager.getCurrentItem();

                    //create an new instance of the dialog
                    NewsInstructionDialogFragment dialog = new NewsInstructionDialogFragment();

                    //add the relevant instructions to the dialog
                    Bundle bundle = new Bundle();
                    bundle.putInt("currentPage", currentPage);
                    dialog.Y(bundle);

                    //show the dialog
                    dialog.h0(C(), "NavigationHomeActivity");
                    return true;
                }
                return false;
            }
            @Override
            public final void d(Menu menu) {
            }
        });

        //Register the drawer toggle and sync its indicator with the drawer state
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        e.c_2 toggle = new e.c_2(this, drawer, toolbar);
        if (drawer.B == null) {
            drawer.B = new ArrayList<>();
        }
        drawer.B.add(toggle);
        toggle.e(toggle.b.n() ? 1.0F : 0.0F);
        g.e_2 arrowDrawable = toggle.c;
        int contentDescription = toggle.b.n() ? toggle.e_4 : toggle.d;
        if (!toggle.f && !toggle.a.b()) {
            Log.w("ActionBarDrawerToggle",
                    "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
            toggle.f = true;
        }
        toggle.a.a(arrowDrawable, contentDescription);

        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Initialize the SDK
        MobileAds.initialize(this, new MobileAdsInitListener());

        // Create the banner ad once the container view has been laid out
        adContainer = (FrameLayout) findViewById(R.id.navigation_home_adView_container);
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

                int adWidth = (int) (widthPixels / density);

                // Get Adaptive ad size and insert the ad view into the ad container.
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(NavigationHomeActivity.this, adWidth);
                adView.setAdSize(adSize);
                adContainer.removeAllViews();
                adContainer.addView(adView);

                // Start loading the ad
                AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });

        //set the default first-time instruction dialog
        final File database = getDatabasePath("newsfeed.db");

        if (!database.exists()) {
            //Show the welcome dialog
            NewsInstructionDialogFragment dialog = new NewsInstructionDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("currentPage", 999);
            dialog.Y(bundle);

            //show the dialog
            dialog.h0(C(), "NavigationHomeActivity");
        }

        NewsPagerAdapter adapter = new NewsPagerAdapter(C());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        //Keep the checked navigation item and the title in sync with the page
        ViewPager.j_2 pageChangeListener = new ViewPager.j_2() {
            @Override
            public final void c(int position) {
                switch (position) {
                    case 1:
                        navigationView.setCheckedItem(R.id.nav_videos_screen);
                        Objects.requireNonNull(F()).q(getString(R.string.videos_screen_title));
                        break;
                    case 2:
                        navigationView.setCheckedItem(R.id.nav_chat_screen);
                        Objects.requireNonNull(F()).q(getString(R.string.chat_screen_title));
                        break;
                    default:
                        navigationView.setCheckedItem(R.id.nav_latest_news_screen);
                        Objects.requireNonNull(F()).q(getString(R.string.latest_news_screen_title));
                        break;
                }
            }
        };
        if (pager.b0 == null) {
            pager.b0 = new ArrayList<>();
        }
        pager.b0.add(pageChangeListener);

    }

    public final class NewsPagerAdapter extends j0_2 {
        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    public static class NewsInstructionDialogFragment extends k_2 {
        @Override
        public final Dialog f0() {
            //get the current page from the arguments
            Bundle bundle = this.o;
            int pageViewed = 0;
            if (bundle != null) {
                pageViewed = bundle.getInt("currentPage");
            }

            t_2 activity = g();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            int dialogToShow;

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

            LayoutInflater inflater = S;
            builder.setView((inflater == null ? S(null) : inflater).inflate(dialogToShow, null));

            return builder.create();
        }
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.n()) {
            drawer.b();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public final void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        adView = null;
        adContainer = null;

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
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
}
