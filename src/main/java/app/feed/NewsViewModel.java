package app.feed;

import android.app.Application;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The view-model for the news feed view.
 */
public final class NewsViewModel extends androidx.lifecycle.AndroidViewModel {
    public NewsFeedRepository repository;
    public androidx.lifecycle.Observer adObserver;
    public HashMap<Long, NativeAd> nativeAds;
    public LinkedList<NativeAd> adPool;
    public final androidx.lifecycle.MutableLiveData itemsLiveData;
    public final androidx.lifecycle.MutableLiveData statusLiveData;
    public final NativeAdLoader adCacheLiveData;

    /**
     * Creates a new instance of the view-model for the news feed fragment.
     * @param application The application.
     */
    public NewsViewModel(Application application) {
        super(application);
        repository = NewsFeedRepository.getInstance(application);
        // Maps ad-slot row ids (the negative _id values) to the ad shown in that slot, so a slot
        // keeps the same ad across rebinds.
        nativeAds = new HashMap<>(8, 0.75f);
        adPool = new LinkedList<>();
        // Null values are skipped, so the pool only holds real ads. push adds to the front, so pop
        // hands out the most recent ad first.
        adObserver = (Object o) -> {
            NativeAd ad = (NativeAd) o;
            if (ad != null)
                adPool.push(ad);
        };
        adCacheLiveData = repository.adLoader;
        // The same observer instance is passed to removeObserver in onCleared(), which is why it is kept in a field.
        adCacheLiveData.observeForever(adObserver);
        // Expose the live data to the UI-controller
        itemsLiveData = repository.feedCursor;
        statusLiveData = repository.loading;
    }

    /**
     * Clean up the ads in the current ad pool and cache.
     */
    public final void clearAds() {
        // Both cached and pooled ads are destroyed before the collections are emptied, so neither
        // keeps a destroyed ad.
        for (NativeAd ad : nativeAds.values())
            ad.destroy();
        for (NativeAd ad : adPool)
            ad.destroy();
        nativeAds.clear();
        adPool.clear();
    }

    @Override
    public final void onCleared() {
        // Runs before the collections are nulled, because clearAds iterates over them.
        clearAds();
        adCacheLiveData.removeObserver(adObserver);
        adObserver = null;
        nativeAds = null;
        adPool = null;
        repository = null;
    }
}
