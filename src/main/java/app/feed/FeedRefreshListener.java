package app.feed;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class FeedRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final VideoFeedLandingFragment landingFragment;

    public FeedRefreshListener(VideoFeedLandingFragment landingFragment) {
        this.landingFragment = landingFragment;
    }

    @Override
    public void onRefresh() {
        NewsFeedViewModel viewModel = landingFragment.viewModel;
        // Ads held by the view model are destroyed before the loader clears its value and asks for
        // a fresh batch.
        viewModel.destroyAds();
        viewModel.repository.nativeAds.reloadAds();
        NewsFeedController repository = viewModel.repository;
        // When canLoad says no, no update starts and loading is left as it was.
        if (repository.application.canLoad()) {
            Boolean loading = repository.loading.getValue();
            //only start an update when none is already running
            if (loading == null || !loading) {
                repository.loading.setValue(Boolean.TRUE);
                if (repository.application.canLoad()) {
                    repository.new FeedLoadTask().execute();
                }
            }
        }
    }
}
