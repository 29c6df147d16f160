package app.feed;

import androidx.lifecycle.Observer;

import java.util.List;

public final class TweetListObserver implements Observer<List<Tweet>> {
    public final TimelineFragment timelineFragment;

    public TweetListObserver(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    @Override
    public void onChanged(final List<Tweet> tweets) {
        // A null list leaves the shown tweets unchanged; otherwise the adapter's list is replaced
        // whole and redrawn.
        if (tweets != null) {
            timelineFragment.adapter.clear();
            timelineFragment.adapter.addAll(tweets);
            timelineFragment.adapter.notifyDataSetChanged();
        }
    }
}
