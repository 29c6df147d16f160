/*
 * Hides the item view screen's banner ad when it fails to load, so no empty ad area stays on
 * screen.
 */
package app.feed;

import android.view.View;

import sylador.app.ItemViewActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class ItemViewAdListener extends AdListener {
    public final ItemViewActivity itemViewActivity;

    public ItemViewAdListener(ItemViewActivity itemViewActivity) {
        this.itemViewActivity = itemViewActivity;
    }

    @Override
    public void onAdFailedToLoad(final LoadAdError loadAdError) {
        // GONE, unlike INVISIBLE, also removes the space the ad took up in the layout.
        itemViewActivity.adView.setVisibility(View.GONE);
    }
}
