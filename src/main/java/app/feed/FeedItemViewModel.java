/*
 * Looks up single feed items by id in the database held by the shared feed repository.
 */
package app.feed;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public class FeedItemViewModel extends AndroidViewModel {
    public final NewsFeedRepository repository;

    public FeedItemViewModel(@NonNull final Application application) {
        super(application);
        // getInstance hands back one static repository, so every view model of this kind reads the
        // same database.
        repository = NewsFeedRepository.getInstance(application);
    }

    public FeedItem findItem(final long id) {
        return repository.database.getItem(id);
    }
}
