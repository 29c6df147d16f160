/*
 * Adds the video feed's options menu to the landing fragment and opens the YouTube site in an
 * outside viewer when its logo item is chosen.
 */
package app.feed;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import sylador.app.R;

/**
 * Menu listener for only the Video Landing Feed
 */
public final class VideoFeedMenuListener implements androidx.core.view.MenuProvider {
    /**
     * Kept so menu item selections can be handed to the fragment's startActivity.
     */
    public final VideoFeedLandingFragment landingFragment;

    public VideoFeedMenuListener(VideoFeedLandingFragment landingFragment) {
        this.landingFragment = landingFragment;
    }

    @Override
    public void onPrepareMenu(final Menu menu) {
    }

    @Override
    public void onCreateMenu(final Menu menu, final MenuInflater menuInflater) {
        // Fills the given menu from the video_feed_landing_items menu resource.
        menuInflater.inflate(R.menu.video_feed_landing_items, menu);
    }

    @Override
    public boolean onMenuItemSelected(final MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.action_youtube_logo:
                // ACTION_VIEW with an https address lets the system choose a browser or app that
                // can show it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://youtube.com/"));
                landingFragment.startActivity(intent);
                return true;
            default:
                // Returning false for any other item lets the host or other menu providers handle
                // it.
                return false;
        }
    }

    @Override
    public void onMenuClosed(final Menu menu) {
    }
}
