package sylador.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: shared typefaces, the image loader's set-up and the app's settings.
 */
public class SylaDorApplication extends Application {

    /** Name of the preferences file that holds the settings (feed list, service addresses). */
    public static final String SETTINGS = "settings";

    public static Typeface noticeTypeface;
    public static Typeface detailTypeface;
    public static Typeface contentTypeface;
    public static Typeface captionTypeface;
    public static Typeface titleTypeface;
    public static Typeface bodyTypeface;
    public static Typeface buttonTypeface;
    public static Typeface textTypeface;

    @Override
    public void onCreate() {
        super.onCreate();

        // The article CSS names the same font file
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface bold = Typeface.create(regular, Typeface.BOLD);
        noticeTypeface = Typeface.create(regular, Typeface.ITALIC);
        detailTypeface = regular;
        contentTypeface = bold;
        captionTypeface = regular;
        titleTypeface = bold;
        bodyTypeface = regular;
        buttonTypeface = bold;
        textTypeface = regular;

        // ImageLoader fails on use until it is initialised once
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Whether the news page's notice is hidden (the setting "notice_hidden").
     */
    public boolean isNoticeHidden() {
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getBoolean("notice_hidden", false);
    }

    /**
     * Whether a network connection is up, which the loaders ask before they start.
     */
    public boolean canLoad() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The setting named key, or the resource defaultResId where none is set.
     */
    public String getSetting(String key, int defaultResId) {
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(key, getString(defaultResId));
    }
}
