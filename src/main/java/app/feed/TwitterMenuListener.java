/*
 * Adds the Twitter timeline's menu items and opens the Twitter home page when the logo item is
 * chosen. The page is opened through a view intent started from the fragment.
 */
package app.feed;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuProvider;

import sylador.app.R;

/**
 * Menu listener for only the Twitter timeline
 */
public final class TwitterMenuListener implements MenuProvider {
    public final TimelineFragment timelineFragment;

    public TwitterMenuListener(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    @Override
    public void onCreateMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.twitter_landing_items, menu);
    }

    @Override
    public boolean onMenuItemSelected(final MenuItem menuItem) {
        // Returns true only for the logo item
        if (menuItem.getItemId() == R.id.action_twitter_logo) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://twitter.com/"));
            // The view intent goes to whatever app handles https links, such as a browser or an
            // installed Twitter app.
            timelineFragment.startActivity(intent);
            return true;
        }
        // false leaves the item to any other menu provider or the activity.
        return false;
    }
}
