package com.evlemex.festyvent.view.event;

import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;

import java.util.ArrayList;

/**
 * Result callbacks of GetSpotifyData.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(ArrayList<SinglePlayList> objects);

    /** No playlist entry matched the requested position. */
    void onTaskEmpty(int position);

    void onTaskError(String error);
}
