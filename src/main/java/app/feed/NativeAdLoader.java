/*
 * A LiveData that fetches native ads for one ad unit and publishes each loaded ad as its value.
 * When it gains an active observer it requests a batch of five ads; if that batch fails, it
 * retries once with a single-ad request. An ad that arrives while nobody observes is destroyed
 * instead of published. Going inactive with no observers, or calling reloadAds, sets the value
 * back to null. The nested holder only groups view references for an ad layout.
 */
package app.feed;

import android.content.Context;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class NativeAdLoader extends MutableLiveData<NativeAd> {
    /**
     * Context used by onActive and reloadAds; loadAds itself builds with the context it is passed.
     */
    public Context context;
    public String adUnitId;

    public NativeAdLoader(final Context context, final String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    protected void onActive() {
        // Runs each time the LiveData gains an active observer, so every such activation starts a
        // new batch request.
        loadAds(this.context, false);
    }

    @Override
    protected void onInactive() {
        // Clearing the value means an observer that attaches later is not handed the last ad
        // again.
        if(!hasObservers()) {
            //no observers so we'd better clean up
            setValue(null);
        }
    }

    /**
     * With retry false it asks for five ads and adds a failure listener; with retry true it asks
     * for one ad and adds no listener, so at most one retry follows a failed batch.
     */
    public void loadAds(final Context context, final Boolean retry) {
        final AdLoader.Builder builder = new AdLoader.Builder(context, this.adUnitId);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(final NativeAd unifiedNativeAd) {
                // Before we broadcast that we're ready, make sure we're still
                // waiting for a result
                if(!hasObservers()) {
                    //no one's still waiting; we can destroy this ad
                    unifiedNativeAd.destroy();
                }
                else {
                    // Each ad in a batch arrives in its own callback, so observers get them one at
                    // a time, and the value holds only the latest.
                    setValue(unifiedNativeAd);
                }
            }
        });
        if(!retry) {
            //a failed batch load is retried once with a single ad request
            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(final LoadAdError loadAdError) {
                    // Passing true builds a loader without a failure listener, so a second failure
                    // ends the attempts.
                    loadAds(context, true);
                    Log.e("NewsFeedLanding N-ADs", "Message: " + loadAdError.getMessage() + " <<--->> Domain: " + loadAdError.getDomain());
                }
            });
        }
        // Options shared by both request paths: video starts muted and more than one image per ad
        // may be returned.
        final NativeAdOptions requestOptions = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                .setAdChoicesPlacement(1)
                .setRequestMultipleImages(true).build();
        builder.withNativeAdOptions(requestOptions);
        final AdLoader adLoader = builder.build();
        if(retry) {
            adLoader.loadAd(new AdRequest.Builder().build());
        }
        else {
            // Batch path: one AdRequest asking for five ads.
            adLoader.loadAds(new AdRequest.Builder().build(), 5);
        }
    }

    public void reloadAds() {
        // Observers see null first; the loads started next then publish fresh ads one by one.
        setValue(null); //get rid of the old ads...
        //go get new ones
        loadAds(context, false);
    }

    /**
     * Plain holder of view references for the parts of a native ad layout; it has no logic, and
     * every field starts null.
     */
    public static final class NativeAdViewHolder {
        public TextView advertiser;
        public TextView body;
        public Button callToActionButton;
        public ImageView image;
        public TextView headline;
        public RatingBar ratingBar;
        public LinearLayout container;
        public MediaView mediaView;
        public LinearLayout rootContainer;
        public ImageView appIcon;
        public RatingBar stars;
        public MediaView media;
        public TextView price;
        public TextView store;
        public Button callToAction;
    }
}
