/*
 * Shows the details of one Spotify playlist, album or single track inside a tab, and keeps that
 * screen in step with playback through the default EventBus. The fragment registers in onCreate,
 * so the sticky SinglePlayList and ChangeSpotifyUi handlers can fire before any view exists; they
 * store the data and touch views only once rootView and list are set. onCreateView inflates the
 * layout, builds a list header over the background image and calls notifyDataChanged, which fills
 * in the image, texts, favourite hearts, play and repeat icons and weather header. Visibility
 * changes go through showSpotifyLogin, which posts tab data and a ChangeSpotifyUi request that
 * loops back into notifyDataChanged.
 */
package com.evlemex.festyvent.view.event.listviewItems;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.DisplayProgress;
import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;
import com.evlemex.festyvent.model.event.TabDetails;
import com.evlemex.festyvent.model.spotify.ChangeSpotifyUi;
import com.evlemex.festyvent.model.spotify.CurrentPlaying;
import com.evlemex.festyvent.model.spotify.SetSpotifyFavourites;
import com.evlemex.festyvent.model.spotify.SpotifyEvent;
import com.evlemex.festyvent.model.spotify.SpotifyTabData;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.custom_adapters.PlayListDetailsAlbumAdapter;
import com.evlemex.festyvent.view.custom_adapters.PlayListDetailsPlaylistAdapter;
import com.spotify.sdk.android.player.Metadata;
import com.weatherlibrary.datamodel.WeatherModel;

import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.TrackSimple;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlayListDetailsFragment extends Fragment {

    private View rootView = null;
    private Context context;
    private ImageView bigImage;
    private LinearLayout backgroundLayout;
    private Text backgroundTitleText;
    private Text backgroundDescText;
    private Text headerTextView;
    private ListView list;
    private RelativeLayout headerLayout;
    private SinglePlayList playList;
    private Text HeaderTitleText;
    private ImageView buttonX;
    private ImageView buttonRepeat;
    private Text weatherHeaderText;
    private Text weatherHeaderCondition;
    private RelativeLayout weatherHeaderView;
    private ImageView weatherIcon;
    /**
     * Tab type read from the "type" argument in showSpotifyLogin. It stays null until that method
     * runs, which is why the checks in onCreateView test for null before comparing against
     * "WEATHER" and "MULTIPLE".
     */
    private String spotifyType;
    private String spotifyJsonUrl = null;
    private RelativeLayout playlistDetailsTopMainLayout;
    private RelativeLayout bottomPlayerWrapper;
    private RelativeLayout fakeRoot;
    /**
     * Play/pause button, reassigned in each notifyDataChanged call to either the single-track
     * button or the list player button, so its click handler is rebound on every refresh.
     */
    private ImageView bottomButton;
    private ImageView bottomButtonFav;
    /**
     * Local copy of the sticky CurrentPlaying event, re-read on each refresh and event; null when
     * no such event has been posted yet.
     */
    private CurrentPlaying currentPlayingTrack;
    private Button tryAgain;
    /**
     * Favourite state of the single track, taken from the cached favList or the latest
     * saved-tracks result; the heart click posts its inverse.
     */
    private boolean isFav;
    /**
     * Controls whether favourite hearts are shown and is passed to the list adapters; it must be
     * set before onCreateView for the adapters to receive it.
     */
    private boolean showFav = false;
    private String tabName;
    /**
     * Gate for notifyDataChanged. setPlayList sets it to true and showSpotifyLogin then overwrites
     * it with each visibility hint, so a hidden tab skips every view update.
     */
    private boolean isFragmentVisible = false;
    /**
     * Black bar inside the list header that holds a second copy of the title; the scroll listener
     * shows it once the rows reach the background title.
     */
    RelativeLayout rel;
    private ImageView butNext;
    private ImageView butPrev;

    /**
     * Passed unchanged into the SpotifyTabData posted when the tab becomes visible.
     */
    private ArrayList<TabDetails> tabDetails;

    private ProgressDialog pd;

    /**
     * Android re-creates fragments through a public no-argument constructor, so all state comes in
     * through setters, arguments and events instead.
     */
    public PlayListDetailsFragment (){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here, rather than in onCreateView, means sticky events are delivered
        // straight away while no views exist yet; the handlers below guard against that.
        EventBus.getDefault().register(this);
    }

    /**
     * Overwritten by either onAttach, which always runs before onCreateView, where context is
     * first used to build views.
     */
    public void setContext(Context context){
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx != null){
            context = ctx;
        } else {
            Activity activity = getActivity();
            if (activity != null){
                context = activity;
            }
        }
    }

    /**
     * Marks the fragment visible as well, so the notifyDataChanged call in onCreateView runs even
     * if no visibility hint has arrived yet.
     */
    public void setPlayList(SinglePlayList playList){
        this.playList = playList;
        isFragmentVisible = true;
    }

    public void setTabDetails(ArrayList<TabDetails> tabDetails){
        this.tabDetails = tabDetails;
    }

    public void setShowFav(boolean val){
        this.showFav = val;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Both are tied to the fragment rather than its
        // view, so events can arrive while the view is gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every visibility change, shown or hidden, goes through showSpotifyLogin.
        showSpotifyLogin(isVisibleToUser);
    }

    private void showSpotifyLogin(boolean isVisibleToUser){
        // Requires the fragment arguments to be set. A missing "type" leaves spotifyType null, and
        // the equals call below would then throw when the tab is shown.
        spotifyType = getArguments().getString("type");
        tabName = getArguments().getString("url_name");
        this.isFragmentVisible = isVisibleToUser;
        if(isVisibleToUser){
            SpotifyTabData data = new SpotifyTabData(tabDetails, spotifyType, tabName);
            // Only WEATHER tabs add the weather API key to the posted tab data.
            if(spotifyType.equals("WEATHER")){
                data.setWeatherApiKey(getArguments().getString("apixu_api_key"));
            }
            EventBus.getDefault().post(data);

            // The service's global-show flag is set to false while this tab is visible and back to
            // true when it is hidden.
            FestyventApplication.spotifyMusicService.setShowGlobal(false);
        }
        else{
            FestyventApplication.spotifyMusicService.setShowGlobal(true);
        }
        // Posted in both cases; when hidden, the ChangeSpotifyUi handler here skips the refresh
        // because isFragmentVisible is now false.
        EventBus.getDefault().post(new ChangeSpotifyUi());
    }

    /**
     * Rebuilds the visible state from playList, the sticky CurrentPlaying and the player metadata.
     * A changeRequest of null or "full" also reloads the image and titles; any other value skips
     * that part but redoes everything else. Requires rootView and its views, and does nothing
     * while the fragment is not visible.
     */
    private void notifyDataChanged(String changeRequest) {
        if (isFragmentVisible) {
            // The content is hidden during the update and shown again at the end, so a half-filled
            // screen is not drawn.
            fakeRoot.setVisibility(View.INVISIBLE);
            currentPlayingTrack = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);

            LinearLayout singleTrackLayout = (LinearLayout) rootView.findViewById(R.id.fragment_playlist_single_track_layout);

            if (changeRequest == null || changeRequest.equals("full")) {
                CustomImageWrapper.displayImage(playList.getImage(), bigImage);
                backgroundDescText.setText(playList.getDescription());
                backgroundTitleText.setText(playList.getName());
                headerTextView.setText(playList.getName());
            }

            // A Track-type list with a null track falls through to the list branch below.
            if (playList.getType().equals(SinglePlayList.SpotifyTypes.Track) && playList.getTrack() != null) {
                // Uses the cached favourite state first, so the heart click works before the
                // network answer below arrives.
                if (playList.getFavList() != null && playList.getFavList().length > 0) {
                    isFav = playList.getFavList()[0];
                }

                // set track stuff
                bottomButton = (ImageView) rootView.findViewById(R.id.playlist_details_bottom_single_play);
                ImageView bottomPlayerImage = (ImageView) rootView.findViewById(R.id.bottom_single_track_player_image);

                CustomImageWrapper.displayImage(playList.getImage(), bottomPlayerImage);

                // A single track has no rows, so the background fills the whole screen.
                backgroundLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                singleTrackLayout.setVisibility(View.VISIBLE);

                final ImageView favButton = (ImageView) rootView.findViewById(R.id.adapter_playlist_fav_item_button);
                if (showFav) {
                    favButton.setVisibility(View.VISIBLE);
                } else {
                    favButton.setVisibility(View.INVISIBLE);
                }

                // Check whether the track is in the user's favourites
                FestyventApplication.spotifyMusicService.spotifyApiService.containsMySavedTracks(playList.getTrack().id, new Callback<boolean[]>() {
                    @Override
                    public void success(boolean[] result, Response response) {
                        playList.setFavList(result);
                        isFav = result[0];
                        if (result[0]) {
                            favButton.setImageResource(R.drawable.ic_heart_sm_filled);
                        } else {
                            favButton.setImageResource(R.drawable.ic_heart_sm);
                        }
                    }
                    @Override
                    public void failure(RetrofitError error) {}
                });

                // The list is hidden because the single-track layout replaces it.
                list.setVisibility(View.GONE);

                TextView bottomTitle = (Text) rootView.findViewById(R.id.bottom_single_track_player_title);
                TextView bottomTags = (Text) rootView.findViewById(R.id.bottom_single_track_player_tags);

                bottomTitle.setText(playList.getName());
                // Shows the first artist only, so the track needs at least one artist.
                bottomTags.setText(playList.getTrack().artists.get(0).name);

                // on favorite click for track Only
                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFav) {
                            EventBus.getDefault().post(new SetSpotifyFavourites(playList.getTrack().id, false));
                        } else {
                            EventBus.getDefault().post(new SetSpotifyFavourites(playList.getTrack().id, true));
                        }
                    }
                });

            } else {
                // Set bottom play item
                bottomButton = (ImageView) rootView.findViewById(R.id.playlist_details_bottom_player_play);
                bottomButtonFav = (ImageView) rootView.findViewById(R.id.playlist_details_bottom_player_fav);
                singleTrackLayout.setVisibility(View.GONE);
                // Restores the fixed background height from resources, leaving room for the rows.
                backgroundLayout.getLayoutParams().height = (int) getResources().getDimension(R.dimen.spotify_background_layout);
                list.setVisibility(View.VISIBLE);

                // Show the favourite state of the current track if this list is playing

                if (showFav) {

                    Metadata metadata = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();

                    String currentPlaying = metadata != null ? metadata.contextUri : null;

                    if (currentPlaying != null && metadata.currentTrack != null) {
                        // This list counts as playing only when the player's context URI equals
                        // playList.getSong() and the player is playing; otherwise the empty heart
                        // is shown.
                        if (currentPlaying.equals(playList.getSong()) && FestyventApplication.spotifyMusicService.isPlaying()) {
                            // that mean that we are listening on this List
                            int trackIndex = (int) metadata.currentTrack.indexInContext;

                            String songID;
                            if (playList.getType().equals(SinglePlayList.SpotifyTypes.Album)) {
                                songID = playList.getAlbum().tracks.items.get(trackIndex).id;
                            } else {
                                songID = playList.getPlaylist().tracks.items.get(trackIndex).track.id;
                            }

                            FestyventApplication.spotifyMusicService.spotifyApiService.containsMySavedTracks(songID, new Callback<boolean[]>() {
                                @Override
                                public void success(boolean[] result, Response response) {
                                    if (result[0]) {
                                        bottomButtonFav.setImageResource(R.drawable.ic_heart_sm_filled);
                                    } else {
                                        bottomButtonFav.setImageResource(R.drawable.ic_heart_sm);
                                    }

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                }
                            });

                        } else {
                            // We are not listening to this song
                            bottomButtonFav.setImageResource(R.drawable.ic_heart_sm);
                        }
                    } else {
                        // No Context so not playing anything
                        bottomButtonFav.setImageResource(R.drawable.ic_heart_sm);
                    }
                }

                // Bound even when showFav is false, but a click only acts while something is
                // playing, showFav is set and the playing context is this list.
                bottomButtonFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (FestyventApplication.spotifyMusicService.isPlaying() && showFav) {
                            // check if the playing context is this list

                            Metadata metadata = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();
                            if (metadata != null && metadata.currentTrack != null) {
                                if (metadata.contextUri != null && metadata.contextUri.equals(playList.getSong())) {
                                    int trackIndex = (int) metadata.currentTrack.indexInContext;
                                    String songID;
                                    if (playList.getType().equals(SinglePlayList.SpotifyTypes.Album)) {
                                        songID = playList.getAlbum().tracks.items.get(trackIndex).id;
                                    } else {
                                        songID = playList.getPlaylist().tracks.items.get(trackIndex).track.id;
                                    }

                                    final String id = songID;

                                    // The saved state is queried again rather than read from the
                                    // heart icon, and the inverse is posted. For example, a result
                                    // of [true] posts SetSpotifyFavourites(id, false).
                                    FestyventApplication.spotifyMusicService.spotifyApiService.containsMySavedTracks(songID, new Callback<boolean[]>() {
                                        @Override
                                        public void success(boolean[] result, Response response) {
                                            if (result[0]) {
                                                EventBus.getDefault().post(new SetSpotifyFavourites(id, false));
                                            } else {
                                                EventBus.getDefault().post(new SetSpotifyFavourites(id, true));
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                        }
                                    });

                                }
                            }

                        }

                    }
                });

                // addHeaderView makes the list wrap its adapter in a HeaderViewListAdapter, so it
                // is unwrapped before notifying. The type check skips a Track list that reached
                // this branch with no track.
                if (playList.getType() != SinglePlayList.SpotifyTypes.Track && list.getAdapter() != null) {
                    ((ArrayAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                }
                HeaderTitleText.setText(playList.getName());
                // Setting the list's own params again requests a new layout pass.
                ViewGroup.LayoutParams params = list.getLayoutParams();
                list.setLayoutParams(params);
                list.setClickable(false);
            }

            // The play/pause and repeat icons are only updated when the sticky CurrentPlaying
            // belongs to this list; otherwise they keep their previous images.
            if (currentPlayingTrack != null && playList.getSong().equals(currentPlayingTrack.getPlayList().getSong())) {
                if (FestyventApplication.spotifyMusicService.isPlaying()) {
                    bottomButton.setImageResource(R.drawable.ic_contr_pause);
                } else {
                    bottomButton.setImageResource(R.drawable.ic_contr_play);
                }

                if (FestyventApplication.spotifyMusicService.isRepeating()) {
                    buttonRepeat.setImageResource(R.drawable.ic_contr_replay);
                } else {
                    buttonRepeat.setImageResource(R.drawable.ic_contr_replay_off);
                }
            }


            bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CurrentPlaying d;
                    Metadata metadata = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();
                    // Pressing play on the list that is already current resumes at the player's
                    // index. For example, indexInContext 5 gives CurrentPlaying(playList, 5); any
                    // other list starts at 0.
                    if (currentPlayingTrack != null && currentPlayingTrack.getPlayList().getSong().equals(playList.getSong())
                            && metadata != null && metadata.currentTrack != null) {
                        int currentTrack = (int) metadata.currentTrack.indexInContext;
                        d = new CurrentPlaying(playList, Integer.valueOf(currentTrack));

                    } else {
                        d = new CurrentPlaying(playList, Integer.valueOf(0));
                    }

                    // Posted sticky so later getStickyEvent calls, including this fragment's own
                    // refreshes, see the new current list.
                    EventBus.getDefault().postSticky(d);
                }
            });

            WeatherModel weatherModelFragment = EventBus.getDefault().getStickyEvent(WeatherModel.class);
            // The weather header appears only on WEATHER tabs once a sticky WeatherModel exists;
            // otherwise it and the icon are hidden.
            if (weatherModelFragment != null && this.spotifyType != null && this.spotifyType.equals("WEATHER")) {
                weatherHeaderView.setVisibility(View.VISIBLE);
                // For example, 21.5 and 70.7 produce "21.5C \n 70.7F".
                weatherHeaderText.setText(Double.toString(weatherModelFragment.getCurrent().getTempC()) + "C \n " + Double.toString(weatherModelFragment.getCurrent().getTempF()) + "F");
                weatherHeaderCondition.setText(weatherModelFragment.getCurrent().getCondition().getText());
                if (weatherIcon != null) {
                    weatherIcon.setVisibility(View.VISIBLE);
                    // The condition icon value gets the "http:" scheme prepended before it is
                    // loaded.
                    CustomImageWrapper.displayImage("http:" + weatherModelFragment.getCurrent().getCondition().getIcon(), weatherIcon);
                }
            } else {
                weatherHeaderView.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
            }

            fakeRoot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_playlist_details, container, false);
        fakeRoot = (RelativeLayout) rootView.findViewById(R.id.fake_root);
        // Kept invisible until notifyDataChanged finishes. If it never runs, for example when the
        // fragment is hidden, the content stays invisible.
        fakeRoot.setVisibility(View.INVISIBLE);

        bigImage = (ImageView) rootView.findViewById(R.id.playlist_details_big_image);
        backgroundLayout = (LinearLayout) rootView.findViewById(R.id.playlist_details_background_layout);
        backgroundTitleText = (Text) rootView.findViewById(R.id.playlist_details_background_title_text);
        backgroundDescText = (Text) rootView.findViewById(R.id.playlist_details_background_desc_text);
        list = (ListView) rootView.findViewById(R.id.playlist_details_list);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.playlist_details_header_layout);
        headerTextView = (Text) rootView.findViewById(R.id.playlist_details_header_title_text);
        butNext = (ImageView) rootView.findViewById(R.id.playlist_details_bottom_player_next);
        butPrev = (ImageView) rootView.findViewById(R.id.playlist_details_bottom_player_perv);
        buttonX = (ImageView) rootView.findViewById(R.id.playlist_details_button_x);
        buttonRepeat = (ImageView) rootView.findViewById(R.id.playlist_details_bottom_player_refresh);
        weatherHeaderView = (RelativeLayout) rootView.findViewById(R.id.playlist_details_header_layout_weather);
        weatherIcon = (ImageView) rootView.findViewById(R.id.playlist_details_button_weather);
        playlistDetailsTopMainLayout = (RelativeLayout) rootView.findViewById(R.id.playlist_details_top_main_layout);
        bottomPlayerWrapper = (RelativeLayout) rootView.findViewById(R.id.bottom_player_wrapper);
        tryAgain = (Button) rootView.findViewById(R.id.try_again);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpotifyLogin(true);
            }
        });
        weatherHeaderText = (Text) rootView.findViewById(R.id.playlist_details_header_weather_title_text);
        weatherHeaderCondition = (Text) rootView.findViewById(R.id.playlist_details_header_weather_condition_text);

        // Header spacer as tall as the background layout at inflate time, so the first row starts
        // below the background image and the rows scroll over it.
        RelativeLayout rel2 = new RelativeLayout(context);
        rel2.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, backgroundLayout.getLayoutParams().height));

        rel = new RelativeLayout(context);

        // The black bar matches the height of the main header layout and sits at the bottom of the
        // spacer.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rootView.findViewById(R.id.playlist_details_header_layout).getLayoutParams().height);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        rel.setBackgroundColor(Color.BLACK);
        rel.setLayoutParams(rl);

        LayoutInflater inflaterInner = LayoutInflater.from(context);
        // Inflated with a null parent; HeaderTitleText lives in this header view, separate from
        // headerTextView in the main layout, even though the ids match.
        View headerView = inflaterInner.inflate(R.layout.playlist_fragment_header_view, null);
        HeaderTitleText = (Text) headerView.findViewById(R.id.playlist_details_header_title_text);
        HeaderTitleText.setTextColor(getResources().getColor(R.color.spotify_white));
        rel.addView(headerView);
        rel2.addView(rel);

        // Adding the header before setAdapter below is what produces the HeaderViewListAdapter
        // wrapping; the header takes position 0.
        list.addHeaderView(rel2);
        list.setHeaderDividersEnabled(false);

        currentPlayingTrack = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);

        // playList may come from setPlayList or from the sticky SinglePlayList delivered when the
        // fragment registered in onCreate.
        if (playList != null) {
            // An adapter is built only if none is set yet, and only for playlists and albums; a
            // Track list gets none.
            if (list.getAdapter() == null) {
                if (playList.getType() == SinglePlayList.SpotifyTypes.PlayList) {
                    list.setAdapter(new PlayListDetailsPlaylistAdapter(context, playList.getPlaylist(), playList, showFav));
                } else if (playList.getType() == SinglePlayList.SpotifyTypes.Album) {
                    list.setAdapter(new PlayListDetailsAlbumAdapter(context, playList.getAlbum(), playList, showFav));
                }
            }
            // Scrolls to the stored track number when the current playing list is this one.
            if (currentPlayingTrack != null && currentPlayingTrack.getPlayList() != null &&  playList.getSong().equals(currentPlayingTrack.getPlayList().getSong())
                    && currentPlayingTrack.getTrackNumber() != null) {
                list.setSelection(currentPlayingTrack.getTrackNumber());
            }
        }

        // WEATHER tabs replace the main header with the weather header.
        if (spotifyType != null && spotifyType.equals("WEATHER")) {
            headerLayout.setVisibility(View.GONE);
        }

        // Every type other than MULTIPLE hides the bottom player and the close button. A null type
        // takes the else branch, so the close button finishes the activity.
        if (spotifyType != null && !spotifyType.equals("MULTIPLE")) {
            LinearLayout bottomPlayer = (LinearLayout) rootView.findViewById(R.id.playlist_details_bottom_player);
            bottomPlayer.setVisibility(View.GONE);
            buttonX.setVisibility(View.GONE);
        } else {
            buttonX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // When First Item is Visible on screen
                if(firstVisibleItem == 0 && view.getChildAt(0)!=null){

                        /*
                        header is taller than the top bar and not all items fit in the list at once
                         */
                    if((view.getChildAt(0).getBottom()-view.getTop()) > headerLayout.getLayoutParams().height && visibleItemCount!=totalItemCount){

                        // Once the first row has scrolled up to the background title's top, the
                        // black title bar takes over from the main header.
                        if((view.getChildAt(1)!=null && (view.getChildAt(1).getTop() <= backgroundTitleText.getTop()))){
                            rel.setVisibility(View.VISIBLE);
                            headerLayout.setVisibility(View.GONE);
                        }else{
                            rel.setVisibility(View.INVISIBLE);
                            headerLayout.setVisibility(View.GONE);
                        }

                    } else if(visibleItemCount==totalItemCount){
								/*
								 * All items fit on screen: stretch the background
								 * to fill the space left by the items
								 */
                        headerLayout.setVisibility(View.VISIBLE);
                        rel.setVisibility(View.INVISIBLE);
                        // totalItemCount includes the header. For example, a root height of 1600,
                        // a row height of 200, 3 items and a header height of 150 give 1600 - 600
                        // + 150 = 1150.
                        if(totalItemCount <= 4) {
                            int height = view.getChildAt(1).getHeight();
                            backgroundLayout.getLayoutParams().height = rootView.getHeight() - height*totalItemCount + headerLayout.getLayoutParams().height;
                        }
                    }else{
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        butNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next, previous and repeat buttons only post SpotifyEvent operations; the
                // player state changes wherever those are handled.
                EventBus.getDefault().post(new SpotifyEvent(SpotifyEvent.SpotifyOperation.NEXT));
            }
        });

        butPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SpotifyEvent(SpotifyEvent.SpotifyOperation.PREV));
            }
        });

        buttonRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SpotifyEvent(SpotifyEvent.SpotifyOperation.REPEAT));
            }
        });

        if (playList != null) {
            // On first load of a single track with no cached favourites, the refresh waits for the
            // saved-tracks check. On failure nothing refreshes, so the content stays invisible.
            if(playList.getType().equals(SinglePlayList.SpotifyTypes.Track) && playList.getFavList() == null){
                // On First Load check if song is in favorite
                FestyventApplication.spotifyMusicService.spotifyApiService.containsMySavedTracks(playList.getTrack().id, new Callback<boolean[]>() {
                    @Override
                    public void success(boolean[] result, Response response) {
                        playList.setFavList(result);
                        notifyDataChanged("full");
                    }
                    @Override
                    public void failure(RetrofitError error) {}
                });
            }
            else {
                notifyDataChanged("full");
            }
        }

        return rootView;
    }

    /**
     * Sticky, so the last SinglePlayList arrives on registration in onCreate, when list and
     * rootView are still null and only playList is stored. Each later event replaces the adapter
     * with a new one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SinglePlayList playList) {
        this.playList = playList;

        currentPlayingTrack = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);

        if (list != null && playList.getType() == SinglePlayList.SpotifyTypes.PlayList) {
            list.setAdapter(new PlayListDetailsPlaylistAdapter(context, playList.getPlaylist(), playList, showFav));
        } else if (list != null && playList.getType() == SinglePlayList.SpotifyTypes.Album) {
            list.setAdapter(new PlayListDetailsAlbumAdapter(context, playList.getAlbum(), playList, showFav));
        }
        // Same scroll-to-current-track step as in onCreateView, for lists that arrive after the
        // view exists.
        if (list != null && currentPlayingTrack != null && playList.getSong().equals(currentPlayingTrack.getPlayList().getSong())
                && currentPlayingTrack.getTrackNumber() != null) {
            list.setSelection(currentPlayingTrack.getTrackNumber());
        }

        if (rootView != null) {
            notifyDataChanged("full");
        }
        // Hides the progress display after every list arrival, even when no view exists yet.
        EventBus.getDefault().post(new DisplayProgress(false));
        DeepLink deepLink = EventBus.getDefault().getStickyEvent(DeepLink.class);

        // A pending deep link is matched against the playlist's tracks by name. For example, with
        // names [A, B, C] and current "B", index 1 is posted as the current track and the link's
        // current entry is removed; only the first match is used.
        if(deepLink != null && playList.getPlaylist() != null){

            if(playList.getPlaylist().tracks != null && playList.getPlaylist().tracks.items != null && playList.getPlaylist().tracks.items.size() > 0){
                List<PlaylistTrack> playListTracks = playList.getPlaylist().tracks.items;
                for (int i = 0; i < playListTracks.size(); i++){
                    TrackSimple track = playListTracks.get(i).track;
                    if(track != null){
                        String trackName = track.name;
                        if(trackName != null){
                            if(trackName.equals(deepLink.getCurrent())){
                                deepLink.removeCurrent();
                                EventBus.getDefault().postSticky(new CurrentPlaying(playList, i));
                                break;
                            }
                        }
                    }

                }
            }

        }
    }

    /**
     * Sticky as well, but the refresh needs a list, a visible fragment and a view; otherwise the
     * request is dropped. The request string decides whether notifyDataChanged does a full reload.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeSpotifyUi request) {
        if (playList != null && isFragmentVisible && rootView != null) {
            currentPlayingTrack = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
            notifyDataChanged(request.getChangeRequest());
        }

    }

}
