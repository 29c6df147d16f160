/*
 * Shows a timeline of tweets in a pull-to-refresh list, with native ad rows mixed in.
 * onViewCreated gets the view model, adds the menu provider and refresh listener, installs a
 * TimelineAdapter, and observes the view model's tweets and loading LiveData through observer
 * classes that receive this fragment. The adapter chooses a row type for each item. Items with a
 * negative id become ad rows that take an ad from the view model's adCache or adPool, and all
 * other items become tweet rows bound through a ViewHolder. The click listeners and text spans on
 * tweet rows each open a web URL with an ACTION_VIEW intent started from the fragment, and
 * onDestroyView drops the adapter, view model and binding.
 */
package app.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.databinding.TwitterLandingBinding;

import sylador.app.SylaDorApplication;
import sylador.app.R;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

public class TimelineFragment extends ListFragment
{
    /**
     * Set in onViewCreated and nulled in onDestroyView. The adapter reads its adCache and adPool
     * while binding ad rows, so rows can only be bound between those two calls.
     */
    public TimelineViewModel viewModel;

    /**
     * Holds the layout inflated in onCreateView and is null once onDestroyView has run.
     */
    public TwitterLandingBinding binding;

    public TimelineAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated with attachToRoot false because the fragment adds the returned
        // root to the container itself.
        binding = new TwitterLandingBinding(inflater.inflate(R.layout.activity_twitter_landing, container, false));
        return binding.root;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance,
        // with its ad cache, is returned across configuration changes until its onCleared runs.
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(TimelineViewModel.class);

        // The provider is tied to the view lifecycle owner and the RESUMED state, so its menu is
        // shown only while the view is resumed and is removed when the view is destroyed.
        requireActivity().addMenuProvider(new TwitterMenuListener(this), this.getViewLifecycleOwner(), androidx.lifecycle.Lifecycle.State.RESUMED);

        this.binding.refreshLayout.setColorSchemeResources(R.color.colorAccent);
        this.binding.refreshLayout.setProgressBackgroundColorSchemeResource(R.color.colorPrimary);
        // The listener receives the fragment rather than the binding, so it can reach whatever the
        // fragment holds at the moment a refresh happens.
        this.binding.refreshLayout.setOnRefreshListener(new TwitterRefreshListener(this));

        // The adapter is built on the activity context. Its rows also inflate through
        // requireActivity(), so getView can only run while the fragment is attached.
        adapter = new TimelineAdapter(requireActivity());
        setListAdapter(this.adapter);

        // Both observers are bound to the view lifecycle owner, so they stop after onDestroyView,
        // and a recreated view registers a fresh pair without leaving duplicates behind.
        viewModel.tweets.observe(this.getViewLifecycleOwner(), new TweetListObserver(this));
        viewModel.isLoading.observe(this.getViewLifecycleOwner(), new RefreshingObserver(this));
    }

    @Override
    public final void onSaveInstanceState(Bundle out)
    {

    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
    }

    @Override
    public final void onDestroyView()
    {
        // The order matters. The list adapter is detached first, and the refresh listener is
        // cleared while binding is still non-null, because setting binding to null earlier would
        // make the listener line dereference null.
        this.setListAdapter(null);
        adapter = null;
        viewModel = null;
        binding.refreshLayout.setOnRefreshListener(null);
        binding = null;
        super.onDestroyView();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
    }

    @Override
    public final void onStop()
    {
        super.onStop();
    }

    /**
     * Caches the child views of a tweet row on the row's tag, so a recycled row is rebound without
     * further findViewById calls.
     */
    public static final class ViewHolder
    {
        public TextView retweetedBy;
        public ImageView avatar;
        public TextView username;
        public TextView screenName;
        public TextView timestamp;
        public TextView text;
        public ImageView mediaImage;
        public ImageView replyButton;
        public ImageView retweetButton;
        public ImageView favoriteButton;
    }

    /**
     * Binds two row layouts from one list: type 0 for tweets and type 1 for native ads. Because
     * getViewTypeCount declares both types, ListView only passes a convertView of the matching
     * type, which makes the holder cast in each branch valid.
     */
    public final class TimelineAdapter extends ArrayAdapter<Tweet>
    {
        /**
         * A single shared loader instance serves every avatar and media image in the list.
         */
        public final ImageLoader imageLoader = ImageLoader.getInstance();
        public final DisplayImageOptions displayOptions;

        public TimelineAdapter(Context context)
        {
            super(context, R.layout.timeline_list_item);

            // These options are shared by every displayImage call. They cache in memory and on
            // disk, blank the view before loading so a recycled row does not briefly show the
            // previous image, and stretch the image to the view's exact size.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.resetViewBeforeLoading(true);
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            displayOptions = builder.build();
        }

        /**
         * @return the number of different view types available
         */
        @Override
        public final int getViewTypeCount()
        {
            // This must equal the number of values getItemViewType can return (0 and 1), because
            // ListView keeps one recycle pool per type.
            return 2;
        }

        /**
         * Items with a negative id are native ads (type 1),
         * all other items are tweets (type 0).
         */
        @Override
        public final int getItemViewType(int position)
        {
            // A null item is reported as type 0, but getView binds nothing for it.
            Tweet tweet = getItem(position);
            return (tweet != null && tweet.id < 0L)
                    ? 1
                    : 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup viewGroup)
        {
            // get the tweet
            Tweet tweet = getItem(position);

            // For a null item nothing is bound, and convertView is returned exactly as it was
            // passed in.
            if (tweet != null)
            {
                int viewType = this.getItemViewType(position);

                if (viewType == 1)
                {
                    NativeAdLoader.NativeAdViewHolder holder;

                    // Inflate a new row and cache its views in a holder
                    if (convertView == null)
                    {
                        // Passing the parent without attaching lets the row take its layout params
                        // from the list, while the list itself adds the row.
                        convertView = requireActivity().getLayoutInflater()
                                .inflate(R.layout.timeline_list_native_ad, viewGroup, false);

                        holder = new NativeAdLoader.NativeAdViewHolder();

                        holder.container      = (LinearLayout) convertView.findViewById(R.id.ad_root_container);
                        holder.image          = (ImageView)    convertView.findViewById(R.id.ad_app_icon);
                        holder.headline       = (TextView)     convertView.findViewById(R.id.ad_headline);
                        holder.advertiser     = (TextView)     convertView.findViewById(R.id.ad_advertiser);
                        holder.ratingBar      = (RatingBar)    convertView.findViewById(R.id.ad_stars);
                        holder.body           = (TextView)     convertView.findViewById(R.id.ad_body);
                        holder.mediaView      = (MediaView)    convertView.findViewById(R.id.ad_media);
                        holder.price          = (TextView)     convertView.findViewById(R.id.ad_price);
                        holder.store          = (TextView)     convertView.findViewById(R.id.ad_store);
                        holder.callToActionButton = (Button)   convertView.findViewById(R.id.ad_call_to_action);

                        // Typefaces are set only when the row is inflated, because a recycled row
                        // keeps them.
                        holder.advertiser.setTypeface(SylaDorApplication.captionTypeface);
                        holder.headline.setTypeface(SylaDorApplication.titleTypeface);
                        holder.body.setTypeface(SylaDorApplication.titleTypeface);
                        holder.price.setTypeface(SylaDorApplication.captionTypeface);
                        holder.store.setTypeface(SylaDorApplication.captionTypeface);

                        convertView.setTag(holder);
                    }
                    // Otherwise reuse the holder of the recycled view
                    else
                    {
                        holder = (NativeAdLoader.NativeAdViewHolder) convertView.getTag();
                    }

                    // The negative item id is the key that pins one ad to this row across redraws.
                    long adTweetId = tweet.id;

                    // Reuse the ad already bound to this item, else take one from the pool
                    com.google.android.gms.ads.nativead.NativeAd ad = null;

                    // For example, the first draw of item -1 misses the cache, pops ad A from the
                    // pool and stores -1→A. Scrolling back later finds A in the cache, so that row
                    // keeps the same ad and does not use up another one. If the cache and the pool
                    // are both empty, ad stays null and the row is hidden below.
                    if (viewModel.adCache.containsKey(adTweetId))
                    {
                        ad = viewModel.adCache.get(adTweetId);
                    }
                    else if (viewModel.adPool.size() > 0)
                    {
                        // pop takes from the head of the list, which is where AdObserver pushes,
                        // so the most recently loaded ad is used first.
                        ad = viewModel.adPool.pop();
                        viewModel.adCache.put(adTweetId, ad);
                    }

                    if (ad != null)
                    {
                        // Each optional asset follows the same pattern. When the value is null the
                        // view is made INVISIBLE, so its space is kept. When it is non-null the
                        // value is set and the view is made VISIBLE again, which a recycled row
                        // needs if an earlier ad left that view hidden.
                        NativeAd.Image icon;
                        if (ad.getHeadline() == null)
                        {
                            holder.headline.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.headline.setText(ad.getHeadline());
                            holder.headline.setVisibility(View.VISIBLE);
                        }

                        if (ad.getMediaContent() == null)
                        {
                            holder.mediaView.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.mediaView.setMediaContent(ad.getMediaContent());
                            holder.mediaView.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            holder.mediaView.setVisibility(View.VISIBLE);
                        }

                        icon = ad.getIcon();

                        if (icon == null)
                        {
                            holder.image.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.image.setImageDrawable(icon.getDrawable());
                            holder.image.setVisibility(View.VISIBLE);
                        }

                        // The advertiser view is always hidden, but it is still registered with
                        // the ad view below.
                        holder.advertiser.setVisibility(View.INVISIBLE);

                        if (ad.getStarRating() == null)
                        {
                            holder.ratingBar.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            // getStarRating returns a Double, and RatingBar takes a float.
                            holder.ratingBar.setRating(ad.getStarRating().floatValue());
                            holder.ratingBar.setVisibility(View.VISIBLE);
                        }

                        if (ad.getBody() == null)
                        {
                            holder.body.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.body.setText(ad.getBody());
                            holder.body.setVisibility(View.VISIBLE);
                        }

                        if (ad.getPrice() == null)
                        {
                            holder.price.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.price.setText(ad.getPrice());
                            holder.price.setVisibility(View.VISIBLE);
                        }

                        if (ad.getStore() == null)
                        {
                            holder.store.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.store.setText(ad.getStore());
                            holder.store.setVisibility(View.VISIBLE);
                        }

                        if (ad.getCallToAction() == null)
                        {
                            holder.callToActionButton.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.callToActionButton.setText(ad.getCallToAction());
                            holder.callToActionButton.setVisibility(View.VISIBLE);
                        }

                        // Register the asset views and bind the native ad

                        NativeAdView adView = (NativeAdView) convertView;

                        // All asset views are registered before setNativeAd, so the ad is bound
                        // with its views already known to the NativeAdView.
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

                        // This is made VISIBLE again because a recycled row may have been
                        // collapsed to GONE when it last had no ad.
                        holder.container.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // No ad available: hide the whole row content
                        holder.container.setVisibility(View.GONE);
                    }
                }
                // otherwise we only want to deal with tweets
                else if (viewType == 0)
                {
                    ViewHolder viewHolder;

                    // Inflate a new row and cache its views in a holder
                    if (convertView == null)
                    {
                        convertView = requireActivity().getLayoutInflater()
                                .inflate(R.layout.timeline_list_item, viewGroup, false);

                        viewHolder = new ViewHolder();

                        viewHolder.retweetedBy      = convertView.findViewById(R.id.retweetedby);
                        viewHolder.avatar           = convertView.findViewById(R.id.avatar);
                        viewHolder.username         = convertView.findViewById(R.id.username);
                        viewHolder.screenName       = convertView.findViewById(R.id.screen_name);
                        viewHolder.timestamp        = convertView.findViewById(R.id.timestamp);
                        viewHolder.text             = convertView.findViewById(R.id.text);
                        viewHolder.mediaImage       = convertView.findViewById(R.id.mediaimage);
                        viewHolder.replyButton      = convertView.findViewById(R.id.replybutton);
                        viewHolder.retweetButton    = convertView.findViewById(R.id.retweetbutton);
                        viewHolder.favoriteButton   = convertView.findViewById(R.id.favoritebutton);

                        // As with ad rows, typefaces are applied once at inflation and are kept
                        // through recycling.
                        viewHolder.retweetedBy.setTypeface(SylaDorApplication.captionTypeface);
                        viewHolder.username.setTypeface(SylaDorApplication.titleTypeface);
                        viewHolder.screenName.setTypeface(SylaDorApplication.captionTypeface);
                        viewHolder.timestamp.setTypeface(SylaDorApplication.captionTypeface);
                        viewHolder.text.setTypeface(SylaDorApplication.bodyTypeface);

                        convertView.setTag(viewHolder);
                    }
                    else
                    {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    // t starts as the outer item. For a retweet it is swapped for the inner
                    // status, so every later line binds the original author and content.
                    Tweet t = tweet;

                    // A retweet selects the retweet layout. Its userName is filled into
                    // retweeted_by, and the rest of the row is bound from retweetedStatus instead
                    // of the outer item. The two leading spaces separate the text from the retweet
                    // icon set as its left drawable.
                    if (t.isRetweet)
                    {
                        // This uses the outer item's userName, the account that retweeted, and not
                        // the name from the inner status.
                        String user = tweet.userName;
                        String text = "  " + getResources().getString(R.string.retweeted_by, user);

                        viewHolder.retweetedBy.setText(text);

                        viewHolder.retweetedBy.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_indicator_retweet, 0, 0, 0);

                        viewHolder.retweetedBy.setVisibility(View.VISIBLE);


                        t = tweet.retweetedStatus;
                    }
                    else
                    {
                        // GONE collapses the line completely for plain tweets, which also clears
                        // the retweet state a recycled row may carry.
                        viewHolder.retweetedBy.setVisibility(View.GONE);
                    }

                    // extract handle
                    String handle = t.screenName;

                    // New listeners are created on every bind, so each one holds the current
                    // item's ids and replaces the listeners left on a recycled row.
                    UserClickListener userClickListener = new UserClickListener();

                    userClickListener.userId = t.userId;

                    TweetClickListener tweetClickListener = new TweetClickListener();

                    // The status URL is built from the status id and the handle as the
                    // screen name. The same id also feeds the reply, retweet and favorite actions.
                    tweetClickListener.statusId = t.statusId;

                    tweetClickListener.screenName = handle;

                    String avatarUrl = t.avatarUrl;


                    // The image loads asynchronously. Because displayOptions reset the view before
                    // loading, a recycled row's old avatar is cleared first.
                    imageLoader.displayImage(avatarUrl, viewHolder.avatar, displayOptions);

                    viewHolder.avatar.setOnClickListener(userClickListener);

                    viewHolder.username.setText(t.userName);

                    viewHolder.username.setOnClickListener(userClickListener);

                    // For a handle abc this shows @abc.
                    String screenName = "@" + handle;

                    viewHolder.screenName.setText(screenName);

                    viewHolder.screenName.setOnClickListener(userClickListener);

                    Date currentDate = new Date();

                    Date tweetTime = t.createdAt;

                    // This is the age of the tweet in milliseconds, converted to float. A
                    // createdAt in the future makes it negative, which falls into the first
                    // branch.
                    float diff = currentDate.getTime() - tweetTime.getTime();

                    String relativeTimeStamp;

                    // The branches are checked in ascending order, so each one only sees ages at
                    // or above the previous limit. For example, 45,000 ms gives 45s, 90,000 gives
                    // 1m, 5,400,000 gives 1h, and 10,800,000 gives floor(3.0) = 3h.
                    if (diff < 7000f)
                    {
                        relativeTimeStamp = "right now";
                    }
                    else if (diff < 60000f)
                    {
                        relativeTimeStamp =
                                (int) (Math.floor(diff / 1000f)) + "s";
                    }
                    else if (diff < 120000f)
                    {
                        relativeTimeStamp = "1m";
                    }
                    else if (diff < 3600000f) {

                        relativeTimeStamp =
                                (int) (Math.floor(diff / 60000f)) + "m";

                    }
                    else if (diff < 7200000f) {
                        relativeTimeStamp = "1h";
                    }
                    else if (diff < 86400000f) {
                        relativeTimeStamp =
                                (int) (Math.floor(diff / 3600000f)) + "h";
                    }
                    else if (diff > 86400000f
                            && diff < 172800000f) {
                        relativeTimeStamp = "1d";
                    }
                    else if (!(diff < 31536000000f)) {
                        relativeTimeStamp = "over a year ago";
                    }
                    else {
                        // Ages from 2 days up to 365 days are shown in whole days. For example,
                        // 259,200,000 ms gives floor(3.0) = 3d.
                        relativeTimeStamp =
                                (int) (Math.floor(diff / 86400000f)) + "d";
                    }

                    viewHolder.timestamp.setText(relativeTimeStamp);

                    viewHolder.timestamp.setOnClickListener(tweetClickListener);

                    // The status id in string form is placed into the action intent URLs.
                    String statusId = String.valueOf(t.statusId);

                    // The action codes 1, 2 and 3 (reply, retweet, favorite) must match the cases
                    // in ActionClickListener.onClick.
                    viewHolder.replyButton.setOnClickListener(
                            this.newActionListener(1, statusId)
                    );

                    viewHolder.retweetButton.setOnClickListener(
                            this.newActionListener(2, statusId)
                    );

                    viewHolder.favoriteButton.setOnClickListener(
                            this.newActionListener(3, statusId)
                    );


                    // text is edited before the spans are built. Media links are removed from it
                    // first, and then short URLs are replaced by their display form.
                    String text = t.text;

                    SpannableStringBuilder builder = null;

                    // Each media entity overwrites the image view's listener and image, so with
                    // several entities the last one is what stays shown and clickable.
                    if (t.media != null && t.media.length > 0) {
                        for (MediaEntity entity : t.media) {

                            String url = entity.getMediaURLHttps();
                            // String.replace removes every occurrence of the media entity's short
                            // link from the text.
                            text = text.replace(entity.getURL(), "");

                            UrlClickListener urlClickListener = new UrlClickListener();

                            urlClickListener.url = url;

                            viewHolder.mediaImage
                                    .setOnClickListener(urlClickListener);


                            imageLoader.displayImage(url, viewHolder.mediaImage, displayOptions);

                        }
                    } else {
                        // A recycled row may still show another tweet's photo and open its URL.
                        imageLoader.cancelDisplayTask(viewHolder.mediaImage);
                        // Cancelling first stops a pending load from an earlier binding from
                        // filling the view after it has been cleared.
                        viewHolder.mediaImage.setImageDrawable(null);
                        viewHolder.mediaImage.setOnClickListener(null);
                    }

                    if (t.urls != null && t.urls.length > 0) {
                        // Each short URL is replaced by its display form before the builder is
                        // made once, so every link keeps its span and the builder holds exactly
                        // the text that the hashtag indices below are computed against.
                        for (URLEntity entity : t.urls) {
                            text = text.replace(entity.getURL(), entity.getDisplayURL());
                        }
                        builder = new SpannableStringBuilder(text);
                        for (URLEntity entity : t.urls) {
                            String url = entity.getURL();
                            String displayUrl = entity.getDisplayURL();
                            // The span keeps the original short URL for the click, while the text
                            // shows the display form.
                            UrlSpan span = new UrlSpan();
                            span.url = url;
                            // For example, a display form of 9 characters found at index 4 gives a
                            // span from 4 to 13.
                            int urlIndex = text.indexOf(displayUrl);
                            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of
                            // the span.
                            builder.setSpan(span, urlIndex, urlIndex + displayUrl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        // Without URL entities, the builder holds the text after only the media
                        // links have been removed.
                        builder = new SpannableStringBuilder(text);
                    }

                    if (t.hashtags != null && t.hashtags.length > 0) {
                        for (HashtagEntity hashtagEntity : t.hashtags) {
                            HashtagSpan span = new HashtagSpan();
                            String hashtag = hashtagEntity.getText();
                            span.hashtag = hashtag;
                            // The search runs on the same text the builder holds, so the indices
                            // line up. For "hi #news", startIndex is 3 and the end is 3 + 1 + 4 =
                            // 8, which covers "#news".
                            int startIndex = text.indexOf("#" + hashtag);
                            int length = hashtag.length() + (startIndex + 1);
                            // The end index is computed even when the tag is missing, but it is
                            // only used once startIndex shows the tag was found.
                            if (startIndex > -1)
                                builder.setSpan(span, startIndex, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    viewHolder.text.setText(builder);
                    viewHolder.text.setOnClickListener(tweetClickListener);
                    // ClickableSpans only receive taps under a LinkMovementMethod. Checking first
                    // avoids installing it again on every bind of a recycled row.
                    MovementMethod method = viewHolder.text.getMovementMethod();
                    if (!(method instanceof LinkMovementMethod)) {
                        viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
            return convertView;
        }

        /**
         * The type selects the URL pattern (1 reply, 2 retweet, 3 favorite), and the value is the
         * status id added to that URL.
         */
        public final ActionClickListener newActionListener(int type, String value)
        {
            ActionClickListener listener = new ActionClickListener();
            listener.actionValue = value;
            listener.actionType = type;
            return listener;
        }

        public final class ActionClickListener implements View.OnClickListener
        {

            public String actionValue = "";

            /**
             * The default of -1 matches no case, so a listener whose type was never set does
             * nothing when clicked.
             */
            public int actionType = -1;

            @Override
            public final void onClick(View view)
            {
                String word = null;
                switch (actionType)
                {
                    case 3:
                    {
                        word = "https://twitter.com/intent/favorite?tweet_id=" + this.actionValue;
                        break;
                    }
                    case 1:
                    {
                        word = "https://twitter.com/intent/tweet?in_reply_to=" + this.actionValue;
                        break;
                    }
                    case 2:
                    {
                        word = "https://twitter.com/intent/retweet?tweet_id=" + this.actionValue;
                        break;
                    }
                }

                // A type outside 1 to 3 leaves word null, and then no intent is started.
                if (word != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(word));
                    // startActivity on the fragment requires it to be attached when the click
                    // happens.
                    TimelineFragment.this.startActivity(intent);
                }
            }
        }

        public final class UserClickListener implements View.OnClickListener
        {

            /**
             * This is assigned from the tweet's userId at bind time and added to the user intent
             * URL.
             */
            public String userId = "";

            @Override
            public final void onClick(View view)
            {
                String e = "https://twitter.com/intent/user?user_id=" + this.userId;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(e));
                TimelineFragment.this.startActivity(intent);
            }
        }

        public final class TweetClickListener implements View.OnClickListener
        {

            /**
             * Both fields are assigned on every bind before the listener is attached, so these
             * defaults never reach a URL from this adapter.
             */
            public long statusId = -1L;

            public String screenName = null;

            @Override
            public final void onClick(View view)
            {
                // The path is made of the handle, then /status/, then the id. For handle abc and
                // id 42 it ends in abc/status/42.
                String e = "https://twitter.com/" + this.screenName + "/status/" + this.statusId;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(e));
                TimelineFragment.this.startActivity(intent);
            }
        }

        public final class UrlClickListener implements View.OnClickListener
        {

            public String url = "";

            @Override
            public final void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(this.url));
                TimelineFragment.this.startActivity(intent);
            }
        }

        /**
         * Covers a link's display text and opens the original short URL it keeps in url.
         */
        public final class UrlSpan extends ClickableSpan
        {
            public String url;

            @Override
            public final void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(this.url));
                TimelineFragment.this.startActivity(intent);
            }

            @Override
            public final void updateDrawState(TextPaint ds)
            {
                // Uses the primary color without an underline, which replaces ClickableSpan's
                // default link style.
                ds.setColor(ContextCompat.getColor(TimelineAdapter.this.getContext(), R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        }

        /**
         * Covers a #tag in the tweet text and opens a search for that tag.
         */
        public final class HashtagSpan extends ClickableSpan
        {

            public String hashtag;

            @Override
            public final void onClick(View view)
            {
                // %23 is the percent-encoded hash sign, so the search query is the tag preceded by
                // #.
                String e = "http://twitter.com/search?q=%23" + this.hashtag +
                        "&src=hash";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(e));
                TimelineFragment.this.startActivity(intent);
            }

            @Override
            public final void updateDrawState(TextPaint ds)
            {
                ds.setColor(ContextCompat.getColor(TimelineAdapter.this.getContext(), R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        }
    }
}
