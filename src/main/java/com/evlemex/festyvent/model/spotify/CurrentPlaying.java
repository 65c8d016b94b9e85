/*
 * Holds what is being played: a playlist, an optional track number within it, a playback state and
 * a type string. The one-argument constructor leaves the track number null, so readers must handle
 * a missing track.
 */
package com.evlemex.festyvent.model.spotify;

import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;
import com.spotify.sdk.android.player.PlaybackState;

public class CurrentPlaying {
    private SinglePlayList playList;
    /**
     * Boxed so it can be null when no track is chosen.
     */
    private Integer trackNumber;
    private PlaybackState state;
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public CurrentPlaying(SinglePlayList playList, Integer trackNumber) {
        this.playList = playList;
        this.trackNumber = trackNumber;
    }

    public CurrentPlaying(SinglePlayList playList) {
        this.playList = playList;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Integer trackNumber) {
        this.trackNumber = trackNumber;
    }

    public SinglePlayList getPlayList() {
        return playList;
    }

    public void setPlayList(SinglePlayList playList) {
        this.playList = playList;
    }


}
