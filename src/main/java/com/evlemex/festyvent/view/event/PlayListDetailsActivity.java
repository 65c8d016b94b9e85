/*
 * Shows the details of one playlist on a portrait-locked screen by handing a playlist, taken from
 * the sticky event bus, to a new details fragment. onCreate builds that fragment only on a first
 * create. The sticky playlist is read and then removed, so each post feeds one screen. Bus
 * registration is paired across onStart and onStop.
 */
package com.evlemex.festyvent.view.event;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;
import com.evlemex.festyvent.view.event.listviewItems.PlayListDetailsFragment;

import org.greenrobot.eventbus.EventBus;

public class PlayListDetailsActivity extends MainViewsActivity {

    private static final int CONTENT_VIEW_ID = 10101010;

    @Override
    public void onBackPressed() {
        // Closes the activity directly, without the inherited back handling.
        finish();
    }

    @Override
    public void onStart() {
        // Registration lasts from start to stop; the two calls must stay paired so the bus holds
        // no reference after the screen stops.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_playlist_details);
        // After recreation the fragment manager restores the fragment, and the sticky playlist is
        // already gone, so it must not be rebuilt here.
        if (savedInstanceState == null) {
            SinglePlayList playList = EventBus.getDefault().getStickyEvent(SinglePlayList.class);
            // Removed right after reading, so a later details screen cannot reuse this playlist;
            // if none was posted, the fragment receives null.
            EventBus.getDefault().removeStickyEvent(SinglePlayList.class);
            PlayListDetailsFragment playListDetailsFragment = new PlayListDetailsFragment();
            playListDetailsFragment.setPlayList(playList);
            playListDetailsFragment.setContext(getApplicationContext());
            // Defaults to true when the caller did not set the extra.
            playListDetailsFragment.setShowFav(getIntent().getBooleanExtra("showFav", true));
            Bundle bundle = new Bundle();
            bundle.putString("type", "MULTIPLE");
            playListDetailsFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(R.id.FragmentContainer, playListDetailsFragment).commit();
        }
    }
}
