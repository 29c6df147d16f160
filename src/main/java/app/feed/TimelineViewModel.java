/*
 * Holds the timeline state for the fragment. It shares one repository instance, exposes that
 * repository's tweets and loading LiveData directly, and collects the native ads emitted by the
 * repository's ad source into a pool. The adapter moves ads from adPool into adCache, keyed by
 * item id, and onCleared destroys every ad held and unregisters the observer.
 */
package app.feed;

import android.app.Application;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;
import java.util.LinkedList;

public final class TimelineViewModel extends androidx.lifecycle.AndroidViewModel
{
    public final androidx.lifecycle.MutableLiveData tweets;

    public final androidx.lifecycle.MutableLiveData isLoading;

    public final NativeAdLoader adSource;

    public TwitterFeedRepository repository;

    public HashMap<Long, NativeAd> adCache;

    public LinkedList<NativeAd> adPool;

    public AdObserver adObserver;


    public TimelineViewModel(Application app)
    {
        super(app);
        // double-checked creation of the shared repository
        if (TwitterFeedRepository.instance == null)
        {
            // The lock makes sure threads racing on the first creation build only one repository.
            // The outer check skips the lock once the instance exists.
            synchronized (TwitterFeedRepository.class)
            {
                if (TwitterFeedRepository.instance == null)
                {
                    TwitterFeedRepository.instance = new TwitterFeedRepository(app);
                }
            }
        }
        repository = TwitterFeedRepository.instance;

        adCache = new HashMap<Long, NativeAd>(8, 0.75f);

        adPool = new LinkedList<NativeAd>();
        adObserver = new AdObserver();

        adSource = repository.nativeAdManager;
        // observeForever has no lifecycle owner, so the observer stays registered until onCleared
        // removes it.
        adSource.observeForever(adObserver);

        tweets = repository.tweets;
        isLoading = repository.isLoading;

        // A load is started only when the application allows it.
        if (repository.application.canLoad())
        {
            repository.new LoadTask().execute();
        }

    }



    /**
     * Every ad in both collections is destroyed before the collections are cleared, so no
     * destroyed ad can be handed out again.
     */
    public final void clearAds()
    {
        for (NativeAd ad : this.adCache.values())
        {
            ad.destroy();
        }

        for (NativeAd ad : this.adPool)
        {
            ad.destroy();
        }

        this.adCache.clear();
        this.adPool.clear();
    }

    @Override
    public final void onCleared()
    {
        this.clearAds();

        adSource.removeObserver(adObserver);

        adObserver = null;

        adCache = null;

        adPool = null;

        repository = null;
    }

    // Puts every newly loaded ad into the pool
    public final class AdObserver implements androidx.lifecycle.Observer
    {

        @Override
        public final void onChanged(Object data)
        {
            NativeAd ad = (NativeAd) data;

            if (ad != null)
            {
                // push adds to the head of the list, the same end that pop reads from in the
                // adapter.
                TimelineViewModel.this.adPool.push(ad);
            }
        }
    }
}
