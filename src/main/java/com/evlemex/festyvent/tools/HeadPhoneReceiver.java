/*
 * Turns headset broadcasts into Spotify player commands posted on the default EventBus. Next and
 * previous keys post SpotifyEvents. The play, pause and hook keys, and the headset being
 * unplugged, re-post the sticky CurrentPlaying list.
 */
package com.evlemex.festyvent.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.model.spotify.CurrentPlaying;
import com.evlemex.festyvent.model.spotify.SpotifyEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Headset media buttons control the Spotify player: next, previous and play/pause. Unplugging the
 * headset pauses the music.
 */
public class HeadPhoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Pauses only when music is playing; togglePlayback would otherwise start paused music on
        // unplugging.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            if (FestyventApplication.spotifyMusicService.isPlaying()) {
                togglePlayback();
            }
            return;
        }
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press sends both down and up events; acting on the up alone gives one command per
        // press.
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                EventBus.getDefault().post(new SpotifyEvent(SpotifyEvent.SpotifyOperation.NEXT));
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                EventBus.getDefault().post(new SpotifyEvent(SpotifyEvent.SpotifyOperation.PREV));
                break;
            // All four keys toggle, so even PLAY pauses music that is already playing.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                togglePlayback();
                break;
            default:
                break;
        }
    }

    /**
     * The playing list posted again without a track number makes SpotifyMusicService pause or
     * resume it.
     */
    private void togglePlayback() {
        CurrentPlaying current = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
        // Without a sticky playlist there is nothing to pause or resume, so the key is ignored.
        if (current != null && current.getPlayList() != null) {
            EventBus.getDefault().postSticky(new CurrentPlaying(current.getPlayList()));
        }
    }
}
