/*
 * Bundles the playlists of one multiple-playlist tab into a single object. The constructor keeps
 * the list it is given as is, and getPlayLists returns that same list.
 */
package com.evlemex.festyvent.model.spotify;

import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;

import java.util.ArrayList;

/**
 * The playlists of a multiple-playlist Spotify tab.
 */
public class SinglePlayListWrapper {

    private ArrayList<SinglePlayList> playLists;

    public SinglePlayListWrapper(ArrayList<SinglePlayList> playLists) {
        this.playLists = playLists;
    }

    public ArrayList<SinglePlayList> getPlayLists() {
        return playLists;
    }
}
