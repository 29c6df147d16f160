/*
 * Copies each new item list from observed LiveData into the landing fragment's adapter, replacing
 * the old contents and redrawing the whole list.
 */
package app.feed;

import androidx.lifecycle.Observer;

import java.util.List;

public final class FeedItemsObserver implements Observer<List> {
    public final VideoFeedLandingFragment landingFragment;

    public FeedItemsObserver(VideoFeedLandingFragment landingFragment) {
        this.landingFragment = landingFragment;
    }

    @Override
    public void onChanged(final List items) {
        // A null list leaves the adapter's current items and display as they are.
        if (items != null) {
            landingFragment.adapter.items.clear();
            // Clearing first and inserting at index 0 means the adapter ends up holding exactly
            // the new list.
            landingFragment.adapter.items.addAll(0, items);
            landingFragment.adapter.notifyDataSetChanged();
        }
    }
}
