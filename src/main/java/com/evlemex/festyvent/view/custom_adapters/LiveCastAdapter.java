/*
 * Binds YouTubeModel items to list rows that show a title, description, publish text and a YouTube
 * thumbnail, and plays a clicked row's video inline in one VideoWrapper that all rows share.
 * Clicking a thumbnail moves that wrapper into the row's video container, hides the row's play
 * image, shows the previously hidden one again and passes the position to the fragment's listener.
 * Thumbnail loaders are created once per inflated row and reused when ListView recycles it. When a
 * recycled row now shows the video the wrapper holds, getView reattaches the wrapper there, unless
 * a sticky YoutubeFullscreen event reports full screen.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.custom_serializable_models.YouTubeModel;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.YoutubeFullscreen;
import com.evlemex.festyvent.view.event.LiveCastsFragment;
import com.evlemex.festyvent.view.individualViews.VideoWrapper;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LiveCastAdapter extends ArrayAdapter<YouTubeModel> {
    private String TAG = "LiveCastAdapter";
    /**
     * Backing list for getCount, getItem and getVideoId; it starts as the constructor's list and
     * setObjects swaps it.
     */
    List<YouTubeModel> objects = new ArrayList<>();
    /**
     * Play image of the row whose video was opened last; it is tagged with that row's position
     * before it is hidden, so a non-null value always carries a tag that getView can parse.
     */
    ImageView lastInvisiblePlay;
    /**
     * Keyed by thumbnail view, so a recycled row reuses the loader from its first initialize()
     * instead of starting another one. releaseLoaders empties it.
     */
    Map<View, YouTubeThumbnailLoader> loaders = new HashMap<>();
    private Context context;
    Fragment parentFragment;
    /**
     * The only player view; every attach first removes it from its current parent, so at most one
     * row's container holds it.
     */
    VideoWrapper videoWrapperV;
    //Listener
    LiveCastsFragment.onAdapterItemClick itemClickLitener;

    /**
     * Builds the shared wrapper once, with autoplay on and a layout of full width and content
     * height.
     */
    public LiveCastAdapter(Context context, ArrayList<YouTubeModel> resource, Fragment frag, LiveCastsFragment.onAdapterItemClick listener) {
        super(context, R.layout.adapter_livecast_list_item, resource);
        this.objects = resource;
        this.context = context;
        this.parentFragment = frag;
        this.videoWrapperV = new VideoWrapper(context);
        this.videoWrapperV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.videoWrapperV.setAutoplay(true);
        this.itemClickLitener = listener;
    }

    /**
     * Stops the shared wrapper's playback; rows are not changed.
     */
    public void onStop() {
        this.videoWrapperV.stopVideo();
    }

    /**
     * Callers must call this when their fragment's view is destroyed; its rows' loaders go with it.
     */
    public void releaseLoaders() {
        for (YouTubeThumbnailLoader loader : loaders.values()) {
            loader.release();
        }
        loaders.clear();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Get the data item for this position
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Read from objects through the getItem override, so it follows setObjects.
        final YouTubeModel singleItem = getItem(position);
        // A null convertView means a freshly inflated row whose thumbnail view still needs
        // initialize(); the else branch reuses the loader stored for that view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_livecast_list_item, parent, false);
            final YouTubeThumbnailView livecastVideoThumbnailV = (YouTubeThumbnailView) convertView.findViewById(R.id.livecast_list_item_video_thumbnail);
            livecastVideoThumbnailV.setVisibility(View.VISIBLE);
            Text description = (Text) convertView.findViewById(R.id.livecast_list_item_description);
            description.setText(singleItem.getDescription());
            Text date = (Text) convertView.findViewById(R.id.livecast_list_item_published);
            date.setText(singleItem.getPublished());
            Text title = (Text) convertView.findViewById(R.id.livecast_list_item_title);
            title.setText(singleItem.getTitle());
            // Set before initialize so the success callback finds which position to load.
            livecastVideoThumbnailV.setTag(position);
            // Initialization is asynchronous and keyed by the string resource api_key; until it
            // succeeds, loaders has no entry for this view.
            livecastVideoThumbnailV.initialize(parentFragment.getString(R.string.api_key), new YouTubeThumbnailView.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, final YouTubeThumbnailLoader youTubeThumbnailLoader) {
                    // The tag holds the position the row shows now, so this loader first loads the
                    // video of that position even if the row was recycled meanwhile.
                    loaders.put(youTubeThumbnailView, youTubeThumbnailLoader);
                    youTubeThumbnailLoader.setVideo(getItem(Integer.parseInt(youTubeThumbnailView.getTag().toString())).getVideoId());
                }

                @Override
                public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                    // Failures are ignored; the thumbnail simply stays empty
                }
            });

            // Reads the clicked row's siblings through the thumbnail's parent, so it acts on
            // whatever row the view belongs to when it is clicked.
            livecastVideoThumbnailV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout currentVideoContainer = (FrameLayout) ((View) v.getParent()).findViewById(R.id.livecast_list_item_video_wrapper);
                    currentVideoContainer.setVisibility(View.VISIBLE);
                    currentVideoContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ImageView currentInvisiblePlay = (ImageView) ((View) v.getParent()).findViewById(R.id.livecast_list_item_video_play_image);
                    // Null only before the first click; after that, the earlier row's play image
                    // is shown again before this row's is hidden.
                    if (lastInvisiblePlay != null) {
                        lastInvisiblePlay.setVisibility(View.VISIBLE);
                    }
                    lastInvisiblePlay = currentInvisiblePlay;
                    lastInvisiblePlay.setTag(position);
                    lastInvisiblePlay.setVisibility(View.GONE);
                    // The wrapper must leave its old FrameLayout before addView, because Android
                    // throws when a view that already has a parent is added again.
                    videoWrapperV.stopVideo();
                    if (videoWrapperV.getParent() != null) {
                        ((FrameLayout) videoWrapperV.getParent()).removeView(videoWrapperV);
                    }
                    currentVideoContainer.addView(videoWrapperV);
                    // The listener gets the captured position, but the video comes from the
                    // thumbnail's tag. For a fresh row both hold the same value.
                    itemClickLitener.itemClicked(position);
                    YouTubeModel singleItem = getItem(Integer.parseInt(v.getTag().toString()));
                    videoWrapperV.setUrl(singleItem.getContentUri(), parentFragment.getFragmentManager(), null, null);
                }
            });

        } else {
            // Sticky, so it reports the last posted full screen state even if no event arrives
            // during this call.
            YoutubeFullscreen youTubeFullscreen = EventBus.getDefault().getStickyEvent(YoutubeFullscreen.class);
            final FrameLayout currentVideoContainer = (FrameLayout) convertView.findViewById(R.id.livecast_list_item_video_wrapper);
            // Recycled rows start with the player area collapsed; only the matching-video branch
            // below opens it again.
            currentVideoContainer.setVisibility(View.GONE);
            currentVideoContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            videoWrapperV.getParent();
            final YouTubeThumbnailView livecastVideoThumbnailV = (YouTubeThumbnailView) convertView.findViewById(R.id.livecast_list_item_video_thumbnail);
            // Null when initialize has not succeeded yet or failed. In that case the pending
            // callback still loads the video by the tag set at the end of this branch.
            final YouTubeThumbnailLoader youTubeThumbnailLoader = loaders.get(livecastVideoThumbnailV);
            livecastVideoThumbnailV.setVisibility(View.VISIBLE);
            // A new listener replaces the one from inflation, so its captured position matches
            // this row's current item.
            livecastVideoThumbnailV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout currentVideoContainer = (FrameLayout) ((View) v.getParent()).findViewById(R.id.livecast_list_item_video_wrapper);
                    currentVideoContainer.setVisibility(View.VISIBLE);
                    currentVideoContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ImageView currentInvisiblePlay = (ImageView) ((View) v.getParent()).findViewById(R.id.livecast_list_item_video_play_image);
                    if (lastInvisiblePlay != null)
                        lastInvisiblePlay.setVisibility(View.VISIBLE);
                    lastInvisiblePlay = currentInvisiblePlay;
                    lastInvisiblePlay.setTag(position);
                    lastInvisiblePlay.setVisibility(View.GONE);
                    videoWrapperV.stopVideo();
                    if (videoWrapperV.getParent() != null) {
                        ((FrameLayout) videoWrapperV.getParent()).removeView(videoWrapperV);
                    }
                    currentVideoContainer.addView(videoWrapperV);
                    itemClickLitener.itemClicked(position);
                    YouTubeModel singleItem = getItem(Integer.parseInt(v.getTag().toString()));
                    videoWrapperV.setUrl(singleItem.getContentUri(), parentFragment.getFragmentManager(), null, null);
                }
            });
            Text description = (Text) convertView.findViewById(R.id.livecast_list_item_description);
            description.setText(singleItem.getDescription());
            Text date = (Text) convertView.findViewById(R.id.livecast_list_item_published);
            date.setText(singleItem.getPublished());
            Text title = (Text) convertView.findViewById(R.id.livecast_list_item_title);
            title.setText(singleItem.getTitle());

            // Example: if the wrapper's URL equals getYoutubeId of this position's content URI,
            // isShouldPlay is true and no full screen event is set, this row takes the wrapper and
            // hides its thumbnail and play image. Otherwise the row falls through to
            // thumbnail-only display.
            if (!(youTubeFullscreen != null && youTubeFullscreen.isFullScreen()) && (videoWrapperV.getVideoUrl() != null && videoWrapperV.getVideoUrl().equals(videoWrapperV.getYoutubeId(getVideoId(position))) && videoWrapperV.isShouldPlay())) {

                currentVideoContainer.setVisibility(View.VISIBLE);
                livecastVideoThumbnailV.setVisibility(View.INVISIBLE);
                ImageView currentInvisiblePlay = (ImageView) convertView.findViewById(R.id.livecast_list_item_video_play_image);
                currentInvisiblePlay.setVisibility(View.GONE);
                //REMOVE THE LAST PARENT
                if (videoWrapperV.getParent() != null) {
                    ((FrameLayout) videoWrapperV.getParent()).removeView(videoWrapperV);
                }
                //SET NEW REFERENCE
                currentVideoContainer.addView(videoWrapperV);
                videoWrapperV.setUrl(singleItem.getContentUri(), parentFragment.getFragmentManager(), null, null);
            } else {
                // Both branches show the remembered play image when its tag equals this position.
                // Only a present loader also reloads the thumbnail.
                if (youTubeThumbnailLoader == null) {
                    // Parses the tag that was set in the click listener just before the view was
                    // hidden.
                    if ((lastInvisiblePlay != null && Integer.parseInt(lastInvisiblePlay.getTag().toString()) == position)) {
                        lastInvisiblePlay.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((lastInvisiblePlay != null && Integer.parseInt(lastInvisiblePlay.getTag().toString()) == position)) {
                        lastInvisiblePlay.setVisibility(View.VISIBLE);
                    }
                    //RESET THUMBNAIL IMAGE
                    livecastVideoThumbnailV.setImageBitmap(null);
                    // Loads this item's thumbnail into the reused loader. The bitmap is cleared
                    // just above so the previous item's image does not stay visible while the new
                    // one loads.
                    youTubeThumbnailLoader.setVideo(singleItem.getVideoId());
                }
            }
            // Updated last, so click handlers and a still-pending initialize callback use this
            // row's new position.
            livecastVideoThumbnailV.setTag(position);

        }
        return convertView;
    }

    /**
     * Replaces only the objects field, not the list handed to the ArrayAdapter constructor; rows
     * refresh through notifyDataSetChanged because getCount and getItem read this field.
     */
    public void setObjects(ArrayList<YouTubeModel> newEvents) {
        this.objects = newEvents;
        notifyDataSetChanged();
    }

    /**
     * Returns the item's content URI, which getView passes to getYoutubeId when it checks which
     * row owns the playing video.
     */
    public String getVideoId(int position) {
        return this.objects.get(position).getContentUri();
    }

    /**
     * Counts objects, not the ArrayAdapter's own list, so the row count follows setObjects.
     */
    @Override
    public int getCount() {
        return objects.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside objects, as List.get does.
     */
    @Override
    public YouTubeModel getItem(int position) {
        return this.objects.get(position);
    }

}
