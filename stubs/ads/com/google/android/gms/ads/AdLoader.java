// Stand-in for the ads SDK's native AdLoader (the ad service is not rebuilt). It serves no ad of its
// own: a load ends in onAdFailedToLoad unless a test has handed it native ads with serveForTest, which
// the next loads deliver, one per requested ad, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class AdLoader {
    private static final ArrayDeque<NativeAd> served = new ArrayDeque<>();

    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    AdLoader(Builder builder) {
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    /** For tests only: the ads that the next loads deliver. */
    public static void serveForTest(NativeAd... ads) {
        synchronized (served) {
            served.addAll(Arrays.asList(ads));
        }
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    public void loadAds(AdRequest request, int maxNumberOfAds) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int delivered = 0;
            while (delivered < maxNumberOfAds) {
                NativeAd ad;
                synchronized (served) {
                    ad = served.poll();
                }
                if (ad == null) {
                    break;
                }
                nativeAdListener.onNativeAdLoaded(ad);
                delivered++;
            }
            if (delivered == 0 && adListener != null) {
                adListener.onAdFailedToLoad(LoadAdError.NO_FILL);
            }
        });
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
