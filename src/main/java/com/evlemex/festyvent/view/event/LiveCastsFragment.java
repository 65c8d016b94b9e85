/*
 * Shows live-cast videos as a list through LiveCastAdapter. The list is filled either from
 * TabDetails handed in before the view is built or from YouTube results delivered later through
 * the task callback or setYoutubeObjects. Later deliveries never replace a list that already has
 * items. Visibility changes switch the global Spotify controls off and on, and the fragment
 * listens on EventBus between onStart and onStop for video-start events.
 */
package com.evlemex.festyvent.view.event;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.DisplayProgress;
import com.evlemex.festyvent.model.custom_serializable_models.YouTubeModel;
import com.evlemex.festyvent.model.event.TabDetails;
import com.evlemex.festyvent.model.spotify.ChangeSpotifyUi;
import com.evlemex.festyvent.tools.async_tasks.GetYoutubeData;
import com.evlemex.festyvent.tools.bus.YoutubeVideoStarted;
import com.evlemex.festyvent.view.custom_adapters.LiveCastAdapter;
import com.evlemex.festyvent.view.individualViews.SponsorSlidingDrawer;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveCastsFragment extends Fragment implements GetYoutubeData.OnYoutubeTaskComplete{
    private String TAGNAME = "LiveCastsFragment";
    private String jsonUrl;
    private ListView listView;
    private LayoutInflater inflater;
    private LiveCastAdapter liveCastAdapter;
    ArrayList<YouTubeModel> objects;
    ArrayList<TabDetails> tabDetails;
    private boolean isFragmentVisible = false;

    private SponsorSlidingDrawer someDrawer;

    /**
     * Callback handed to the adapter; the fragment's implementation scrolls the list so the
     * clicked row comes into view.
     */
    public static interface onAdapterItemClick {
        void itemClicked(int pos);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber below is sticky, so a YoutubeVideoStarted posted before this call is
        // delivered as soon as registration happens.
        EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(getActivity());
    }

    @Override
    public void onStop() {
        // Pairs with the register call in onStart, so no events reach the fragment while it is
        // stopped.
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(getActivity());
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives each view because onCreateView only creates it when null, so its
        // loaders are released whenever the view goes away.
        if (liveCastAdapter != null) {
            liveCastAdapter.releaseLoaders();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;

        // Each change posts ChangeSpotifyUi so listeners pick up the new global flag; the adapter
        // can still be null if the hint arrives before onCreateView.
        if(isVisibleToUser){
            FestyventApplication.spotifyMusicService.setShowGlobal(false);
            EventBus.getDefault().post(new ChangeSpotifyUi());
        }
        else {
            if(liveCastAdapter != null){
                liveCastAdapter.onStop();
            }
            FestyventApplication.spotifyMusicService.setShowGlobal(true);
            EventBus.getDefault().post(new ChangeSpotifyUi());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, layout params from a parent are not applied to the inflated view.
        View view = inflater.inflate(R.layout.fragment_event_timeline, null, false);
        someDrawer = (SponsorSlidingDrawer)view.findViewById(R.id.performers_sliding_drawer);
        this.inflater = inflater;
        listView = (ListView)view.findViewById(R.id.fragment_timeline_list);
        listView.setDividerHeight(0);

        // The click callback reads the listView field at click time, and that field is reassigned
        // on every onCreateView, so it always scrolls the current list.
        if (liveCastAdapter == null) {
            liveCastAdapter = new LiveCastAdapter(getActivity().getApplicationContext(), new ArrayList<YouTubeModel>(), this, new onAdapterItemClick() {

                @Override
                public void itemClicked(int pos) {

                    listView.smoothScrollToPosition(pos);
                }
            });

        }

        // Each call inflates a fresh ListView, so the kept adapter is attached to every new view.
        if(listView.getAdapter() == null)
        {
            listView.setAdapter(liveCastAdapter);
        }

        // Each TabDetails becomes one YouTubeModel with four fields copied. When tabDetails is
        // null the adapter keeps whatever it already held.
        ArrayList<YouTubeModel> models = new ArrayList<YouTubeModel>();
        if(tabDetails != null)
        {
            for(TabDetails tab: tabDetails)
            {
                YouTubeModel model = new YouTubeModel();
                model.setContentUri(tab.getContentURI());
                model.setDescription(tab.getDescription());
                model.setPublished(tab.getPublished());
                model.setTitle(tab.getTitle());
                models.add(model);
            }
            liveCastAdapter.setObjects(models);
        }

        return view;
    }

    @Override
    public void YoutubeTaskComplete(ArrayList<YouTubeModel> youtubeObjects) {

        this.objects = youtubeObjects;
        // Only an empty adapter is filled. If tabDetails already produced 3 models, a later result
        // of 10 is stored in objects but not shown. DisplayProgress(false) is posted in either
        // case to close the progress display.
        if(this.liveCastAdapter.getCount() <= 0){
            this.liveCastAdapter.setObjects(this.objects);
            this.liveCastAdapter.notifyDataSetChanged();
        }

        EventBus.getDefault().post(new DisplayProgress(false));
    }

    /**
     * Same handling as YoutubeTaskComplete for callers that pass results directly; onCreateView
     * must have run first, because the adapter is dereferenced.
     */
    public void setYoutubeObjects(ArrayList<YouTubeModel> youtubeObjects)
    {
        this.objects = youtubeObjects;
        if(this.liveCastAdapter.getCount() <= 0){
            this.liveCastAdapter.setObjects(this.objects);
            this.liveCastAdapter.notifyDataSetChanged();
        }

        EventBus.getDefault().post(new DisplayProgress(false));
    }

    /**
     * Read only in onCreateView, so it has to be set before the view is created to have any
     * effect.
     */
    public void setTabDetails(ArrayList<TabDetails> tabDetails)
    {
        this.tabDetails = tabDetails;
    }

    /**
     * An empty result leaves the adapter, the stored list and the progress display unchanged.
     */
    @Override
    public void YoutubeTaskEmpty(Integer position) {
    }

    @Override
    public void YoutubeTaskError(String Error) {
        // Clears the stored list and closes the progress display with the error flag and message
        // set.
        this.objects = new ArrayList<YouTubeModel>();
        DisplayProgress progress = new DisplayProgress(false);
        progress.setCloseWithError(true, Error);
        EventBus.getDefault().post(progress);

    }

    /**
     * Runs on the main thread, so the drawer view can be hidden here directly; it logs the play to
     * Firebase and Flurry first.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(YoutubeVideoStarted yt) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "VIDEO");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Video-Url " + yt.getVideoUrl());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Watching the video on the Video Playlist screen");
        FirebaseAnalytics.getInstance(getActivity()).logEvent("VIDEO_PLAY", bundle);

        FlurryAgent.logEvent("Watching the video on the LiveCastsFragment screen");

        someDrawer.setVisibility(View.GONE);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        super.onDetach();

        // Uses reflection to clear the framework Fragment's private mChildFragmentManager field
        // after detaching; if the field is missing or cannot be written, the error is rethrown
        // unchecked.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
