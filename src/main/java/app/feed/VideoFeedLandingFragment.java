/*
 * Shows the videos of a playlist in a list, with native-ad rows mixed in, and refreshes them on a
 * swipe. onViewCreated gets the NewsFeedViewModel, adds the menu and refresh listener, and
 * observes the view model's videos and loading flag through FeedItemsObserver and
 * FeedRefreshObserver, each handed this fragment. VideoAdapter draws two row types from its items
 * list. Negative ids become ad rows, each holding an ad taken from the view model's pendingAds and
 * remembered in adsById. Other ids become video rows whose images ImageLoader fetches. A tap on a
 * video row opens its YouTube watch page, and onDestroyView drops the adapter, view model and
 * binding.
 */
package app.feed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.databinding.VideoFeedLandingBinding;

import sylador.app.SylaDorApplication;
import sylador.app.R;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The videos page: the videos of a YouTube playlist, with native-ad slots mixed in.
 */
public class VideoFeedLandingFragment extends ListFragment {
    public NewsFeedViewModel viewModel;
    public VideoFeedLandingBinding binding;
    public VideoAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment adds the returned root to container
        // itself.
        binding = new VideoFeedLandingBinding(inflater.inflate(R.layout.activity_video_feed_landing, container, false));
        return binding.root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // viewModel is set before the adapter exists, because ad rows read its ads.
        viewModel = new ViewModelProvider(this).get(NewsFeedViewModel.class);
        // Tied to the view lifecycle and active only while RESUMED, so the items leave with the
        // view and are not added twice when the view is recreated.
        requireActivity().addMenuProvider(new VideoFeedMenuListener(this), getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        // The spinner arrow takes the accent colour on a primary-coloured disc.
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.colorPrimary);
        binding.swipeRefreshLayout.setOnRefreshListener(new FeedRefreshListener(this));
        // The adapter is set before the observers are registered, since they are handed this
        // fragment and reach its adapter field.
        adapter = new VideoAdapter();
        setListAdapter(adapter);
        viewModel.videos.observe(getViewLifecycleOwner(), new FeedItemsObserver(this));
        viewModel.isLoading.observe(getViewLifecycleOwner(), new FeedRefreshObserver(this));
    }

    @Override
    public void onDestroyView() {
        // The refresh listener is detached while binding, its only path, is still set.
        setListAdapter(null);
        adapter = null;
        viewModel = null;
        // Clearing the listener means a swipe can no longer start a refresh for a view that is
        // being torn down.
        binding.swipeRefreshLayout.setOnRefreshListener(null);
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // Ad slots (negative ids) have no video to open.
        if (id >= 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + adapter.items.get(position).videoId));
            startActivity(intent);
        }
    }

    /**
     * Holds a video row's views in the row's tag.
     */
    public static final class VideoHolder {
        public ImageView thumbnail;
        public TextView title;
        public TextView date;
        public ImageView channelThumbnail;
    }

    /**
     * Videos and native-ad slots in one list; ad rows take their ads from the view model.
     */
    public final class VideoAdapter extends BaseAdapter {
        /**
         * Changed by callers outside this class, who must call notifyDataSetChanged afterwards so
         * the ListView re-reads the count and rows.
         */
        public final List<VideoItem> items = new ArrayList<>();
        public final ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * The view is reset before loading, so a recycled row does not show the previous video's
         * image while the new one loads. EXACTLY_STRETCHED scales the decoded image to the view's
         * size, upscaling if needed.
         */
        public final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        // publishedAt is UTC in ISO 8601; fractions of a second after the seconds are ignored.
        public final SimpleDateFormat publishedAtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        public VideoAdapter() {
            // The pattern has no zone field. Without UTC, 2021-03-04T05:06:07 would be read in the
            // device zone and shift the shown date by the zone offset.
            publishedAtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public VideoItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // This id reaches onListItemClick, where a negative value marks an ad slot.
            return items.get(position).id;
        }

        @Override
        public int getViewTypeCount() {
            // With two types, the ListView recycles ad rows only into ad rows and video rows only
            // into video rows. getView relies on this when it casts a row's tag to the holder of
            // its type.
            return 2;
        }

        /**
         * Items with a negative id are native ads (type 1), all others are videos (type 0).
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).id < 0L ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoItem item = items.get(position);
            if (getItemViewType(position) == 1) {
                NativeAdLoader.NativeAdViewHolder holder;
                // A new ad row stores every asset view in its holder and sets its fonts once; a
                // recycled row keeps both.
                if (convertView == null) {
                    convertView = requireActivity().getLayoutInflater().inflate(R.layout.video_list_native_ad, parent, false);
                    holder = new NativeAdLoader.NativeAdViewHolder();
                    holder.container = convertView.findViewById(R.id.ad_root_container);
                    holder.image = convertView.findViewById(R.id.ad_app_icon);
                    holder.headline = convertView.findViewById(R.id.ad_headline);
                    holder.advertiser = convertView.findViewById(R.id.ad_advertiser);
                    holder.ratingBar = convertView.findViewById(R.id.ad_stars);
                    holder.body = convertView.findViewById(R.id.ad_body);
                    holder.mediaView = convertView.findViewById(R.id.ad_media);
                    holder.price = convertView.findViewById(R.id.ad_price);
                    holder.store = convertView.findViewById(R.id.ad_store);
                    holder.callToActionButton = convertView.findViewById(R.id.ad_call_to_action);
                    holder.advertiser.setTypeface(SylaDorApplication.captionTypeface);
                    holder.headline.setTypeface(SylaDorApplication.titleTypeface);
                    holder.body.setTypeface(SylaDorApplication.titleTypeface);
                    holder.price.setTypeface(SylaDorApplication.captionTypeface);
                    holder.store.setTypeface(SylaDorApplication.captionTypeface);
                    convertView.setTag(holder);
                } else {
                    holder = (NativeAdLoader.NativeAdViewHolder) convertView.getTag();
                }
                // An ad once taken for an id stays with it; with an empty pool nothing is stored,
                // so a later bind can still pick up an ad that arrived meanwhile.
                NativeAd ad = null;
                // For example, with two pending ads, rows -1 and -2 take one each. Row -3 finds
                // none and stays hidden until an ad arrives. When row -1 scrolls back, it gets the
                // same ad from adsById.
                if (viewModel.adsById.containsKey(item.id)) {
                    ad = viewModel.adsById.get(item.id);
                } else if (viewModel.pendingAds.size() > 0) {
                    ad = viewModel.pendingAds.pop();
                    viewModel.adsById.put(item.id, ad);
                }
                if (ad != null) {
                    // Missing assets are INVISIBLE rather than GONE, so the row keeps its layout.
                    if (ad.getHeadline() == null) {
                        holder.headline.setVisibility(View.INVISIBLE);
                    } else {
                        holder.headline.setText(ad.getHeadline());
                        holder.headline.setVisibility(View.VISIBLE);
                    }
                    if (ad.getMediaContent() == null) {
                        holder.mediaView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.mediaView.setMediaContent(ad.getMediaContent());
                        holder.mediaView.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.mediaView.setVisibility(View.VISIBLE);
                    }
                    NativeAd.Image icon = ad.getIcon();
                    if (icon == null) {
                        holder.image.setVisibility(View.INVISIBLE);
                    } else {
                        holder.image.setImageDrawable(icon.getDrawable());
                        holder.image.setVisibility(View.VISIBLE);
                    }
                    // The advertiser view is hidden for every ad, though it is still registered
                    // with the ad view below.
                    holder.advertiser.setVisibility(View.INVISIBLE);
                    if (ad.getStarRating() == null) {
                        holder.ratingBar.setVisibility(View.INVISIBLE);
                    } else {
                        // The rating comes as a Double, and RatingBar takes a float.
                        holder.ratingBar.setRating(ad.getStarRating().floatValue());
                        holder.ratingBar.setVisibility(View.VISIBLE);
                    }
                    if (ad.getBody() == null) {
                        holder.body.setVisibility(View.INVISIBLE);
                    } else {
                        holder.body.setText(ad.getBody());
                        holder.body.setVisibility(View.VISIBLE);
                    }
                    if (ad.getPrice() == null) {
                        holder.price.setVisibility(View.INVISIBLE);
                    } else {
                        holder.price.setText(ad.getPrice());
                        holder.price.setVisibility(View.VISIBLE);
                    }
                    if (ad.getStore() == null) {
                        holder.store.setVisibility(View.INVISIBLE);
                    } else {
                        holder.store.setText(ad.getStore());
                        holder.store.setVisibility(View.VISIBLE);
                    }
                    if (ad.getCallToAction() == null) {
                        holder.callToActionButton.setVisibility(View.INVISIBLE);
                    } else {
                        holder.callToActionButton.setText(ad.getCallToAction());
                        holder.callToActionButton.setVisibility(View.VISIBLE);
                    }
                    // Every asset view is registered before the ad is bound.
                    NativeAdView adView = (NativeAdView) convertView;
                    adView.setHeadlineView(holder.headline);
                    adView.setMediaView(holder.mediaView);
                    adView.setIconView(holder.image);
                    adView.setAdvertiserView(holder.advertiser);
                    adView.setStarRatingView(holder.ratingBar);
                    adView.setBodyView(holder.body);
                    adView.setPriceView(holder.price);
                    adView.setStoreView(holder.store);
                    adView.setCallToActionView(holder.callToActionButton);
                    adView.setNativeAd(ad);
                    // Shown again because this recycled row may have been hidden earlier, when it
                    // had no ad.
                    holder.container.setVisibility(View.VISIBLE);
                } else {
                    // No ad available: the slot takes no space.
                    holder.container.setVisibility(View.GONE);
                }
                return convertView;
            }
            // From here on, the row is a video row (type 0).
            VideoHolder holder;
            if (convertView == null) {
                convertView = requireActivity().getLayoutInflater().inflate(R.layout.video_list_item, parent, false);
                holder = new VideoHolder();
                holder.thumbnail = convertView.findViewById(R.id.video_thumbnail);
                holder.title = convertView.findViewById(R.id.video_title);
                holder.date = convertView.findViewById(R.id.video_date);
                holder.channelThumbnail = convertView.findViewById(R.id.channel_thumbnail);
                // Fonts are set only when the row is created; a recycled row keeps them.
                holder.title.setTypeface(SylaDorApplication.contentTypeface);
                holder.date.setTypeface(SylaDorApplication.detailTypeface);
                convertView.setTag(holder);
            } else {
                holder = (VideoHolder) convertView.getTag();
            }
            // Both images are requested again on every bind, so a recycled row's views load the
            // new item's images.
            imageLoader.displayImage(item.thumbnailUrl, holder.thumbnail, displayOptions);
            imageLoader.displayImage(item.channelThumbnailUrl, holder.channelThumbnail, displayOptions);
            holder.title.setText(item.title);
            // The raw publishedAt text is the fallback. parse reads only the prefix the pattern
            // matches, so 2021-03-04T05:06:07.000Z is parsed and .000Z is ignored.
            CharSequence date = item.publishedAt;
            try {
                // The display pattern comes from a string resource. DateFormat.format renders the
                // UTC instant in the device's default time zone.
                date = android.text.format.DateFormat.format(getResources().getText(R.string.human_date_display_pattern), publishedAtFormat.parse(item.publishedAt));
            } catch (ParseException e) {
                // An unreadable date is shown as the service wrote it.
            }
            holder.date.setText(date);
            return convertView;
        }
    }
}
