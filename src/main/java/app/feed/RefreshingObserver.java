/*
 * Mirrors a loading flag onto the timeline's swipe-refresh spinner, reaching the view through the
 * fragment's binding each time the observed flag changes.
 */
package app.feed;

import androidx.lifecycle.Observer;

public final class RefreshingObserver implements Observer<Boolean> {
    public final TimelineFragment timelineFragment;

    public RefreshingObserver(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    @Override
    public void onChanged(final Boolean isLoading) {
        // A null state counts as not loading.
        timelineFragment.binding.refreshLayout.setRefreshing(isLoading != null && isLoading);
    }
}
