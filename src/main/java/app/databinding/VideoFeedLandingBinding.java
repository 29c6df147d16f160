/*
 * Looks up the video page layout's swipe-refresh view once, by id, in an inflated root, and keeps
 * it with that root for the fragment.
 */
package app.databinding;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import sylador.app.R;

/**
 * Binding of layout activity_video_feed_landing.
 */
public class VideoFeedLandingBinding {
    public final View root;
    public final SwipeRefreshLayout swipeRefreshLayout;

    public VideoFeedLandingBinding(View root) {
        this.root = root;
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
    }
}
