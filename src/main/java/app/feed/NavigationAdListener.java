/*
 * Hides the navigation screen's banner ad when it fails to load, so no empty ad area stays on
 * screen.
 */
package app.feed;

import android.view.View;

import sylador.app.NavigationHomeActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class NavigationAdListener extends AdListener {
    public final NavigationHomeActivity navigationActivity;

    public NavigationAdListener(NavigationHomeActivity navigationActivity) {
        this.navigationActivity = navigationActivity;
    }

    @Override
    public void onAdFailedToLoad(final LoadAdError loadAdError) {
        // GONE, unlike INVISIBLE, also removes the space the ad took up in the layout.
        navigationActivity.adView.setVisibility(View.GONE);
    }
}
