package app.feed;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class TwitterRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final TimelineFragment timelineFragment;

    public TwitterRefreshListener(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    @Override
    public void onRefresh() {
        TimelineViewModel viewModel = timelineFragment.viewModel;
        // Ads held by the view model are destroyed before the loader asks for a fresh batch.
        viewModel.clearAds();
        viewModel.repository.nativeAdManager.reloadAds();
        TwitterFeedRepository repository = viewModel.repository;
        Boolean loading = repository.isLoading.getValue();
        //only start a load when none is already running
        if (repository.application.canLoad() && (loading == null || !loading)) {
            repository.isLoading.setValue(Boolean.TRUE);
            repository.new LoadTask().execute();
        }
    }
}
