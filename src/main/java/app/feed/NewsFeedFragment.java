/*
 * Shows a pull-to-refresh list of news rows read from a Cursor that NewsViewModel publishes, and
 * draws rows whose _id is negative as native ads. onViewCreated connects the parts: it gets the
 * view model, sends refresh gestures to its repository, installs NewsAdapter and observes two live
 * data streams, so swapCursor and the refresh spinner follow the repository. Ad rows share state
 * with the view model: bindView reuses the ad stored in nativeAds for that row id, or else pops
 * one from adPool, which the view model's observer fills. Tapping a row opens ItemViewActivity
 * with that row's id.
 */
package app.feed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import sylador.app.SylaDorApplication;
import sylador.app.ItemViewActivity;
import sylador.app.R;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import databinding.ActivityNewsFeedLandingBinding;

/**
 * A fragment representing a news feed.
 */
public class NewsFeedFragment extends ListFragment {
    /**
     * The library's process-wide singleton; the adapter's image requests and the scroll listener
     * below act on the same loader.
     */
    public final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Valid only from onCreateView until onDestroyView, which sets it back to null.
     */
    public ActivityNewsFeedLandingBinding binding;
    public NewsAdapter adapter;
    /**
     * Taken again on each view creation and dropped in onDestroyView; the provider keyed on this
     * fragment hands back the same instance, so cached ads outlive a recreated view.
     */
    public NewsViewModel viewModel;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned root itself.
        binding = new ActivityNewsFeedLandingBinding(
                inflater.inflate(R.layout.activity_news_feed_landing, container, false)
        );
        return binding.root;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The provider is scoped to the fragment rather than its view, so a rotation or a view
        // rebuild returns the existing model with its ad pool and per-row ad map intact.
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(NewsViewModel.class);
        binding.swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        binding.swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.colorPrimary);
        // The gesture only asks the repository to update; the spinner is switched off by the
        // status observer below, not by this listener.
        binding.swipeRefresh.setOnRefreshListener(() -> viewModel.repository.updateAllFeeds());
        adapter = new NewsAdapter(requireActivity());
        setListAdapter(adapter);
        // Arguments are pauseOnScroll=false and pauseOnFling=true, so image loading continues
        // during a slow drag and pauses only while the list flings.
        getListView().setOnScrollListener(
                new PauseOnScrollListener(imageLoader, false, true)
        );
        // The view lifecycle owner stops delivery at onDestroyView, when adapter becomes null. The
        // cast assumes the live data carries a Cursor.
        viewModel.itemsLiveData.observe(getViewLifecycleOwner(), items -> adapter.swapCursor((Cursor) items));
        // The value is unboxed from Boolean, so the status live data must never hold null here.
        viewModel.statusLiveData.observe(getViewLifecycleOwner(), status -> binding.swipeRefresh.setRefreshing((boolean) status));
        // The notice is made visible only when the application reports it not hidden; otherwise
        // noticeText keeps the visibility set in the layout.
        if (!((SylaDorApplication)requireActivity().getApplication()).isNoticeHidden()) {
            binding.noticeText.setTypeface(SylaDorApplication.noticeTypeface);
            binding.noticeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onViewStateRestored(Bundle outState) {
        super.onViewStateRestored(outState);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes nothing to the bundle; the list content is restored from the retained view model
     * instead.
     */
    @Override
    public final void onSaveInstanceState(Bundle state) {
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onDestroyView() {
        // The ListView lets go of the adapter before the fields are cleared, and the refresh
        // listener, whose lambda reads this fragment's viewModel field, is removed before binding
        // is dropped.
        setListAdapter(null);
        adapter = null;
        viewModel = null;
        binding.swipeRefresh.setOnRefreshListener(null);
        binding = null;
        super.onDestroyView();
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // For a CursorAdapter the id passed in is the row's _id column, which the item screen
        // receives under this extra key.
        Intent intent = new Intent(getActivity(), ItemViewActivity.class);
        intent.putExtra("sylador.app._id", id);
        startActivity(intent);
    }

    /**
     * Here is your Feed Adapter.
     */
    public final class NewsAdapter extends CursorAdapter {
        public final LayoutInflater inflater;
        public final DisplayImageOptions displayOptions;

        public NewsAdapter(Context context) {
            // Starts with no cursor; rows arrive later through swapCursor in onViewCreated(). Flags 0 register
            // no automatic requery or content observer.
            super(context, null, 0);
            // Memory and disk caching let a row image re-shown while scrolling avoid another
            // download; resetViewBeforeLoading blanks a recycled ImageView so the old row's
            // picture does not show while the new one loads.
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.resetViewBeforeLoading(true);
            displayOptions = optionsBuilder.build();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Two types let the ListView hand recycled ad views only to ad rows and item views only to
         * item rows; the count must match the values 0 and 1 that getItemViewType returns.
         */
        @Override
        public final int getViewTypeCount() { return 2; }

        // Rows with a negative id are native ad slots (type 1), all others are news items (type 0)
        @Override
        public final int getItemViewType(int position) {
            Cursor itemCursor = getCursor();
            int pos = itemCursor.getPosition();
            boolean adRow;
            // If the cursor already sits on the asked row, the id is read without moving it.
            if (pos == position) {
                adRow = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("_id")) < 0;
            } else {
                // Example: the cursor is on row 5 and the list asks about row 7; it moves to 7,
                // reads an _id of -3 (an ad row), then moves back to 5.
                itemCursor.moveToPosition(position);
                adRow = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("_id")) < 0;
                // Restoring the position matters because newView and bindView read the cursor
                // where CursorAdapter left it for their own row.
                itemCursor.moveToPosition(pos);
            }
            if (adRow)
                return 1;
            return 0;
        }

        /**
         * Inflates a native ad view or a news item view, depending on the row's type.
         *
         * @param context The current context.
         * @param cursor The cursor, positioned at the row.
         * @param parent The parent ViewGroup.
         * @return A newly inflated View, or null for an unknown row type.
         */
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            // Passing the cursor's own position takes the no-move branch of getItemViewType.
            int itemViewType = getItemViewType(cursor.getPosition());
            Object holder;
            if (itemViewType == 1) {
                view = inflater.inflate(R.layout.news_list_native_ad, parent,false);
                // The holder keeps each ad child view so bindView needs no lookups, and typefaces
                // are set once here because recycled views keep them.
                NativeAdLoader.NativeAdViewHolder adHolder = new NativeAdLoader.NativeAdViewHolder();
                adHolder.rootContainer = view.findViewById(R.id.ad_root_container);
                adHolder.appIcon = view.findViewById(R.id.ad_app_icon);
                adHolder.headline = view.findViewById(R.id.ad_headline);
                adHolder.advertiser = view.findViewById(R.id.ad_advertiser);
                adHolder.stars = view.findViewById(R.id.ad_stars);
                adHolder.body = view.findViewById(R.id.ad_body);
                adHolder.media = view.findViewById(R.id.ad_media);
                adHolder.price = view.findViewById(R.id.ad_price);
                adHolder.store = view.findViewById(R.id.ad_store);
                adHolder.callToAction = view.findViewById(R.id.ad_call_to_action);
                adHolder.advertiser.setTypeface(SylaDorApplication.detailTypeface);
                adHolder.headline.setTypeface(SylaDorApplication.contentTypeface);
                adHolder.body.setTypeface(SylaDorApplication.contentTypeface);
                adHolder.price.setTypeface(SylaDorApplication.detailTypeface);
                adHolder.store.setTypeface(SylaDorApplication.detailTypeface);
                holder = adHolder;
            } else if (itemViewType == 0) {
                view = inflater.inflate(R.layout.news_list_item, parent, false);
                // Holds the item row's four child views for bindView; the date and title fonts are
                // likewise set once per inflation.
                NewsItemHolder feedHolder = new NewsItemHolder();
                feedHolder.image = view.findViewById(R.id.listimage);
                feedHolder.title = view.findViewById(R.id.title);
                feedHolder.date = view.findViewById(R.id.pubdate);
                feedHolder.icon = view.findViewById(R.id.feedicon);
                feedHolder.date.setTypeface(SylaDorApplication.detailTypeface);
                holder = feedHolder;
                ((TextView) view.findViewById(R.id.title)).setTypeface(SylaDorApplication.contentTypeface);
            } else {
                // Not reached as written, since getItemViewType only returns 0 or 1.
                return null;
            }
            // bindView reads this tag back and casts it to the holder type that matches the row
            // type.
            view.setTag(holder);
            return view;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            int itemViewType = getItemViewType(cursor.getPosition());
            if (itemViewType == 1) {
                // The negative _id is the key, so a row rebound while scrolling keeps showing the
                // same ad instead of taking a new one.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                NativeAd nativeAd = null;
                Long rowId = id;
                // Reuse the ad cached for this row, else take one from the pool and cache it
                if (viewModel.nativeAds.containsKey(rowId)) {
                    nativeAd = viewModel.nativeAds.get(rowId);
                } else if (viewModel.adPool.size() > 0) {
                    nativeAd = viewModel.adPool.pop();
                    viewModel.nativeAds.put(rowId, nativeAd);
                }
                NativeAdLoader.NativeAdViewHolder adViewHolder = (NativeAdLoader.NativeAdViewHolder) view.getTag();
                if (nativeAd != null) {
                    // Each optional asset is hidden with INVISIBLE, which keeps its space, and
                    // shown again otherwise; both branches are needed because a recycled view may
                    // carry the last ad's state.
                    if (nativeAd.getHeadline() == null) {
                        adViewHolder.headline.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.headline.setText(nativeAd.getHeadline());
                        adViewHolder.headline.setVisibility(View.VISIBLE);
                    }
                    if (nativeAd.getMediaContent() == null) {
                        adViewHolder.media.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.media.setMediaContent(nativeAd.getMediaContent());
                        adViewHolder.media.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                        adViewHolder.media.setVisibility(View.VISIBLE);
                    }
                    NativeAd.Image icon = nativeAd.getIcon();
                    if (icon == null) {
                        adViewHolder.appIcon.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.appIcon.setImageDrawable(icon.getDrawable());
                        adViewHolder.appIcon.setVisibility(View.VISIBLE);
                    }
                    // The advertiser view is hidden for every ad, whatever the ad provides.
                    adViewHolder.advertiser.setVisibility(View.INVISIBLE);
                    if (nativeAd.getStarRating() == null) {
                        adViewHolder.stars.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.stars.setRating( nativeAd.getStarRating().floatValue() );
                        adViewHolder.stars.setVisibility(View.VISIBLE);
                    }
                    if (nativeAd.getBody() == null) {
                        adViewHolder.body.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.body.setText(nativeAd.getBody());
                        adViewHolder.body.setVisibility(View.VISIBLE);
                    }
                    if (nativeAd.getPrice() == null) {
                        adViewHolder.price.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.price.setText(nativeAd.getPrice());
                        adViewHolder.price.setVisibility(View.VISIBLE);
                    }
                    if (nativeAd.getStore() == null) {
                        adViewHolder.store.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.store.setText(nativeAd.getStore());
                        adViewHolder.store.setVisibility(View.VISIBLE);
                    }
                    if (nativeAd.getCallToAction() == null) {
                        adViewHolder.callToAction.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.callToAction.setText(nativeAd.getCallToAction());
                        adViewHolder.callToAction.setVisibility(View.VISIBLE);
                    }
                    // The cast requires news_list_native_ad to have a NativeAdView as its root.
                    // Asset views are registered before setNativeAd so the ad is attached with its
                    // views already known.
                    NativeAdView adView = (NativeAdView) view;
                    adView.setHeadlineView(adViewHolder.headline);
                    adView.setMediaView(adViewHolder.media);
                    adView.setIconView(adViewHolder.appIcon);
                    adView.setAdvertiserView(adViewHolder.advertiser);
                    adView.setStarRatingView(adViewHolder.stars);
                    adView.setBodyView(adViewHolder.body);
                    adView.setPriceView(adViewHolder.price);
                    adView.setStoreView(adViewHolder.store);
                    adView.setCallToActionView(adViewHolder.callToAction);
                    adView.setNativeAd(nativeAd);
                    adViewHolder.rootContainer.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so an ad row with no ad takes no space in the
                    // list.
                    adViewHolder.rootContainer.setVisibility(View.GONE);
                }
            } else if (itemViewType == 0) {
                // Holds the fields for the feed items list
                NewsItemHolder itemHolder = (NewsItemHolder) view.getTag();

                // Load image
                String imgSrc = cursor.getString(cursor.getColumnIndexOrThrow("image"));
                // When there is no image URL, any pending load for this recycled ImageView is
                // cancelled so an earlier row's download does not land in it.
                if (imgSrc != null) {
                    imageLoader.displayImage(imgSrc, itemHolder.image, displayOptions);
                } else {
                    imageLoader.cancelDisplayTask(itemHolder.image);
                }

                itemHolder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                // DateFormat.format treats this value as milliseconds since the epoch and formats
                // it with the pattern from resources.
                long date = cursor.getLong(cursor.getColumnIndexOrThrow("pubdate"));
                CharSequence dateString = android.text.format.DateFormat.format(getResources().getText(R.string.human_date_display_pattern), date);
                itemHolder.date.setText(dateString);

                // The stored icon is decoded at its own pixel size (inScaled false, full
                // ARGB_8888) and then scaled uniformly so its longer side equals 24dp in pixels.
                byte[] iconBuffer = cursor.getBlob(cursor.getColumnIndexOrThrow("icon"));
                Bitmap bitmap = null;
                if (iconBuffer != null) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap b = BitmapFactory.decodeByteArray(iconBuffer, 0, iconBuffer.length, options);
                    if (b != null) {
                        int height = b.getHeight();
                        int width = b.getWidth();
                        Matrix matrix = new Matrix();
                        DisplayMetrics metrics = new DisplayMetrics();
                        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        if (height > 0 && width > 0) {
                            float conversionRatio = 24;
                            // The int cast truncates; at a density of 1.5, 24dp gives 36 pixels.
                            int scaledIconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, conversionRatio, metrics);
                            // Example at density 2.0: a 96x64 icon gives 48 / 96 = 0.5, so
                            // createBitmap returns a 48x32 bitmap with filtering on.
                            float scalingFactor = width >= height ? width : height;
                            scalingFactor = scaledIconWidth / scalingFactor;
                            matrix.setScale(scalingFactor, scalingFactor);
                            b = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
                        }
                        bitmap = b;
                    }
                }
                // Setting null when nothing could be decoded clears any icon left from the row
                // this view showed before.
                if (bitmap != null) {
                    itemHolder.icon.setImageBitmap(bitmap);
                } else {
                    itemHolder.icon.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * Helper class for the news feed's list-items.
     */
    public static final class NewsItemHolder {
        /**
         * Filled once in newView and reused on each bind of the same view.
         */
        public TextView title;
        public ImageView image;
        public TextView date;
        public ImageView icon;
    }
}
