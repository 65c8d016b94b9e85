/*
 * Builds a SoundCloud player view as the fragment's whole content, then loads the track URL given
 * in the arguments bundle under "url".
 */
package com.evlemex.festyvent.tools;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlemex.festyvent.view.individualViews.MyFestivalSoundCloud;

/**
 * One page of SoundcloudAdapter: the SoundCloud player for the "url" argument.
 */
public class SoundcloudFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyFestivalSoundCloud player = new MyFestivalSoundCloud(getActivity());
        // If there are no arguments or no "url" entry, an empty player is returned rather than
        // failing.
        String url = getArguments() != null ? getArguments().getString("url") : null;
        if (url != null) {
            player.setUrlFixedHeight(url);
        }
        return player;
    }
}
