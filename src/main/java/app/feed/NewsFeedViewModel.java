/*
 * Backs the news feed screen. It takes the shared NewsFeedController, queues every native ad the
 * controller's ad loader publishes, exposes the controller's videos and loading LiveData, and
 * starts a feed load when the application allows it. destroyAds releases every ad held in either
 * collection. onCleared does the same and then detaches from the loader.
 */
package app.feed;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;
import java.util.LinkedList;

public class NewsFeedViewModel extends AndroidViewModel {
    public Observer<NativeAd> adObserver;
    public HashMap<Long, NativeAd> adsById;
    public LinkedList<NativeAd> pendingAds;
    public final NativeAdLoader adLoader;
    public NewsFeedController repository;

    public final MutableLiveData videos;
    public final MutableLiveData<Boolean> isLoading;

    public NewsFeedViewModel(@NonNull final Application application) {
        super(application);
        if (NewsFeedController.instance == null) {
            synchronized (NewsFeedController.class) {
                if (NewsFeedController.instance == null) {
                    // Created only if no other caller has made it yet, so all view models share
                    // one controller.
                    NewsFeedController.instance = new NewsFeedController(application);
                }
            }
        }
        repository = NewsFeedController.instance;
        adsById = new HashMap(8, 0.75f);
        pendingAds = new LinkedList<>();
        adObserver = new Observer<NativeAd>() {
            @Override
            public void onChanged(final NativeAd value) {
                if(value != null) {
                    // push adds at the head, so the most recently loaded ad comes first; the null
                    // a loader reset publishes is ignored.
                    NewsFeedViewModel.this.pendingAds.push(value);
                }
            }
        };
        adLoader = repository.nativeAds;
        // observeForever is not tied to a lifecycle, so onCleared must remove the observer or the
        // loader keeps this view model reachable.
        adLoader.observeForever(adObserver);
        videos = repository.videos;
        isLoading = repository.loading;
        if (repository.application.canLoad()) {
            // The load starts only when canLoad allows it; otherwise the screen relies on whatever
            // videos already holds.
            repository.new FeedLoadTask().execute();
        }
    }

    public void destroyAds() {
        // Each ad is destroyed before the collections are emptied, so none is dropped while still
        // holding its resources.
        for(NativeAd ad : adsById.values()) ad.destroy();
        for(NativeAd ad : pendingAds) ad.destroy();
        adsById.clear();
        pendingAds.clear();
    }

    @Override
    public void onCleared() {
        destroyAds();
        // Removed after destroyAds, so no new ad is queued into collections that are about to be
        // nulled.
        adLoader.removeObserver(adObserver);
        adObserver = null;
        adsById = null;
        pendingAds = null;
        repository = null;
    }
}
