/*
 * Shows the Spotify playlists for one tab. When it is marked visible, by setUserVisibleHint or the
 * try-again button, it reads type, url and name from its arguments and posts a SpotifyTabData
 * request carrying the tab details set earlier. Results come back as sticky SinglePlayListWrapper
 * events, each of which replaces the list adapter and hides the login wrapper. ChangeSpotifyUi
 * events only redraw rows that already exist. Bus registration and the Flurry session both run
 * from onStart to onStop.
 */
package com.evlemex.festyvent.view.event;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.SpotifyLogin;
import com.evlemex.festyvent.model.event.TabDetails;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.spotify.ChangeSpotifyUi;
import com.evlemex.festyvent.model.spotify.SinglePlayListWrapper;
import com.evlemex.festyvent.model.spotify.SpotifyTabData;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.view.custom_adapters.PlayListAdapter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayListFragment extends Fragment {

    private ListView listView;
    private LinearLayout spotifyLoginWrapper;
    private Button tryAgain;
    private LayoutInflater inflater;
    private ProgressDialog pd;
    private boolean showFav;
    private Theme theme;
    /**
     * Last visibility passed to showSpotifyLogin; onAttach posts a SpotifyLogin when the fragment
     * attaches while already marked visible.
     */
    private boolean isVisible = false;
    private String spotifyJsonUrl;
    private String spotifyType;
    private String tabName;
    private ArrayList<TabDetails> tabDetails;
    private String TAGNAME = "PlayListFragment";

    /**
     * Read only when an adapter is built, so it must be set before playlists arrive; a later
     * change affects only the next adapter.
     */
    public void setShowFav(boolean showFav) {
        this.showFav = showFav;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(getActivity());
        // Null when no Theme has been posted as sticky.
        this.theme = EventBus.getDefault().getStickyEvent(Theme.class);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(getActivity());
        super.onStop();
    }

    @Override
    public void onResume() {

        // The adapter stays null until the first playlist event arrives; until then there is
        // nothing to redraw.
        ArrayAdapter<?> arrayAdapter = (ArrayAdapter<?>) listView.getAdapter();

        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (isVisible) {
            EventBus.getDefault().post(new SpotifyLogin());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, null, false);

        this.inflater = inflater;

        listView = (ListView) view.findViewById(R.id.playlist_listview);
        spotifyLoginWrapper = (LinearLayout) view.findViewById(R.id.spotify_login_wrapper);
        tryAgain = (Button) view.findViewById(R.id.try_again);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpotifyLogin(true);
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        showSpotifyLogin(isVisibleToUser);
    }

    /**
     * Only records visibility and, when it is true, rereads the argument strings and posts a
     * request; it changes no view itself.
     */
    private void showSpotifyLogin(boolean isVisibleToUser) {
        isVisible = isVisibleToUser;

        if (isVisibleToUser) {

            spotifyType = getArguments().getString("type");
            spotifyJsonUrl = getArguments().getString("url_link");
            tabName = getArguments().getString("url_name");
            // Sends whatever tabDetails holds at that moment, which is null if setTabDetails was
            // never called.
            EventBus.getDefault().post(new SpotifyTabData(tabDetails, spotifyType, tabName));
        }
    }

    /**
     * Because it is sticky, a wrapper posted before registration is delivered during onStart,
     * after onCreateView has set the views; the main thread mode allows the view calls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(SinglePlayListWrapper object) {

        spotifyLoginWrapper.setVisibility(View.GONE);
        listView.setAdapter(new PlayListAdapter(
                getActivity(),
                object.getPlayLists(),
                this,
                showFav
        ));
    }

    /**
     * The login wrapper is hidden only when an adapter already exists, so this event does nothing
     * before the first playlists arrive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(ChangeSpotifyUi object) {

        ArrayAdapter<?> arrayAdapter = (ArrayAdapter<?>) listView.getAdapter();

        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
            spotifyLoginWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * The list is passed on unchanged in the next SpotifyTabData request.
     */
    public void setTabDetails(ArrayList<TabDetails> tabDetails) {
        this.tabDetails = tabDetails;
    }
}
