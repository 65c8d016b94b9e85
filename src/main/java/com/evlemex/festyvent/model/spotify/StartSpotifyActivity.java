package com.evlemex.festyvent.model.spotify;

import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;

/**
 * Opens the details screen of a playlist; showFav tells it whether to offer favourites.
 */
public class StartSpotifyActivity {

    private SinglePlayList playList;
    private boolean showFav;

    public StartSpotifyActivity(SinglePlayList playList, boolean showFav) {
        this.playList = playList;
        this.showFav = showFav;
    }

    public SinglePlayList getPlayList() {
        return playList;
    }

    public boolean isShowFav() {
        return showFav;
    }
}
