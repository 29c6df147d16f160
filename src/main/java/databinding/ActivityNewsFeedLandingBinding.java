/*
 * Finds the news page's swipe-refresh view and notice text once, by id, in an inflated root, so a
 * fragment reaches them through fields rather than repeated lookups.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import sylador.app.R;

/**
 * Views of layout activity_news_feed_landing that NewsFeedFragment reads.
 */
public final class ActivityNewsFeedLandingBinding {
    public final View root;
    public final SwipeRefreshLayout swipeRefresh;
    public final TextView noticeText;

    public ActivityNewsFeedLandingBinding(View root) {
        this.root = root;
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        noticeText = root.findViewById(R.id.notice_text);
    }
}
