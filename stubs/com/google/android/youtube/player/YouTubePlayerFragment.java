// Stand-in for the YouTube Android Player API (not served by any registry): a plain player host that keeps the cued video's state and reports events; it shows a dark panel, a tap plays or pauses, and no video is streamed.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;
    private StandInPlayer player;

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    /** The listener gets the player once the fragment's view exists. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // developerKey is ignored; the real fragment sends it to the YouTube service.
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.DKGRAY);
        view.setMinimumHeight((int) (180 * getResources().getDisplayMetrics().density));
        boolean restored = player != null;
        if (player == null)
            player = new StandInPlayer();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying())
                    player.pause();
                else
                    player.play();
            }
        });
        if (listener != null) {
            listener.onInitializationSuccess(this, player, restored);
            listener = null;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.release();
        super.onDestroy();
    }

    private static class StandInPlayer implements YouTubePlayer {
        private String videoId;
        private boolean playing;
        private boolean started;
        private boolean fullscreen;
        private boolean released;
        private OnFullscreenListener fullscreenListener;
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;

        private void checkNotReleased() {
            if (released)
                throw new IllegalStateException("This YouTubePlayer has been released");
        }

        @Override
        public void cueVideo(String videoId, int startMs) {
            // startMs is ignored and the listener hears at once; the real player loads over the
            // network and reports later.
            checkNotReleased();
            this.videoId = videoId;
            playing = false;
            started = false;
            if (stateListener == null)
                return;
            stateListener.onLoading();
            if (videoId == null || videoId.isEmpty())
                stateListener.onError(ErrorReason.NOT_PLAYABLE);
            else
                stateListener.onLoaded(videoId);
        }

        @Override
        public void play() {
            checkNotReleased();
            if (playing || videoId == null || videoId.isEmpty())
                return;
            // Nothing streams, so onVideoEnded, onStopped and onBuffering are never called.
            playing = true;
            if (!started && stateListener != null)
                stateListener.onVideoStarted();
            started = true;
            if (playbackListener != null)
                playbackListener.onPlaying();
        }

        @Override
        public void pause() {
            checkNotReleased();
            if (!playing)
                return;
            playing = false;
            if (playbackListener != null)
                playbackListener.onPaused();
        }

        @Override
        public boolean isPlaying() {
            checkNotReleased();
            return playing;
        }

        @Override
        public void release() {
            released = true;
            playing = false;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            checkNotReleased();
            if (this.fullscreen == fullscreen)
                return;
            // Only the flag changes; the real player also resizes its view.
            this.fullscreen = fullscreen;
            if (fullscreenListener != null)
                fullscreenListener.onFullscreen(fullscreen);
        }

        /**
         * This and the next two setters do nothing here; the real player acts on them.
         */
        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void setManageAudioFocus(boolean manage) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
