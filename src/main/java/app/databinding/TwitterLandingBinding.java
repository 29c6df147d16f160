/*
 * Looks up the Twitter timeline layout's swipe-refresh view once, by id, in an inflated root, and
 * keeps it with that root for a fragment to use.
 */
package app.databinding;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import sylador.app.R;

/**
 * The views of activity_twitter_landing that TimelineFragment reads.
 */
public class TwitterLandingBinding {
    public final View root;
    public final SwipeRefreshLayout refreshLayout;

    public TwitterLandingBinding(View root) {
        this.root = root;
        refreshLayout = root.findViewById(R.id.refresh_layout);
    }
}
