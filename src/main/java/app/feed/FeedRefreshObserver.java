/*
 * Mirrors a loading flag into the landing fragment's swipe-to-refresh spinner, showing it while
 * the flag is true.
 */
package app.feed;

import androidx.lifecycle.Observer;

public final class FeedRefreshObserver implements Observer<Boolean> {
    public final VideoFeedLandingFragment landingFragment;

    public FeedRefreshObserver(VideoFeedLandingFragment landingFragment) {
        this.landingFragment = landingFragment;
    }

    @Override
    public void onChanged(final Boolean isLoading) {
        if (isLoading != null) {
            landingFragment.binding.swipeRefreshLayout.setRefreshing(isLoading);
        }
        else {
            // A null flag counts as not loading, so the spinner is hidden.
            landingFragment.binding.swipeRefreshLayout.setRefreshing(false);
        }
    }
}
