/*
 * Plays a YouTube or Vimeo video in a tile, picking the player from the URL. setUrl extracts an
 * id, loads a Vimeo embed into an HTML5WebView, and for YouTube swaps in a new
 * YouTubePlayerFragment that calls back into this view when ready. The YouTubePlayer sits in a
 * static field shared by all instances, and each successful initialization releases the previous
 * one, so that field holds at most one. Player callbacks update shouldPlay, flip the preview image
 * away and post events on the EventBus.
 */
package com.evlemex.festyvent.view.individualViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.HTML5WebView;
import com.evlemex.festyvent.tools.bus.YoutubeFullscreen;
import com.evlemex.festyvent.tools.bus.YoutubeRetryLoad;
import com.evlemex.festyvent.tools.bus.YoutubeVideoStarted;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class VideoWrapper extends LinearLayout implements YouTubePlayer.OnInitializedListener {

    String API_KEY;
    HTML5WebView vimeo_view;
    /**
     * Null until the first YouTube player is ready. It is replaced on each initialization and
     * cleared when its owner releases it.
     */
    public static YouTubePlayer youTubePlayer;
    FrameLayout youtube_fragment;
    boolean shouldPlay = false;
    ImageView videoImage;
    String videoUrl = null;
    String fullVideoUrl = null;
    String TAGNAME = "VideoHelper";
    /**
     * When true, the video plays once loaded, audio focus stays managed, and load errors post no
     * retry event.
     */
    private boolean autoplay = false;
    private boolean autoRelease = true;
    /**
     * The player this instance initialized, used to check whether the shared field still holds it.
     */
    private YouTubePlayer ownPlayer;


    public VideoWrapper(Context context) {
        super(context);
        init(context);
    }

    public VideoWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public VideoWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VideoWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isShouldPlay() {
        return shouldPlay;
    }

    public void setShouldPlay(boolean shouldPlay) {
        this.shouldPlay = shouldPlay;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.video_wrapper, this);
        vimeo_view = (HTML5WebView) v.findViewById(R.id.web_view_vimeo);
        youtube_fragment = (FrameLayout) v.findViewById(R.id.youtube_fragment);
        videoImage = (ImageView) v.findViewById(R.id.video_preloadimage);
        API_KEY = context.getResources().getString(R.string.api_key);
    }

    /**
     * A non-empty vImg needs videoImageBg to be a string Color.parseColor accepts, otherwise it
     * throws. The preview stays until the YouTube player starts loading, and the Vimeo branch
     * hides it at once.
     */
    public void setUrl(String url, FragmentManager fm, String vImg, String videoImageBg) {

        if (vImg != null && vImg.length() > 0) {
            videoImage.setBackgroundColor(Color.parseColor(videoImageBg));
            CustomImageWrapper.displayImage(vImg, videoImage);
            videoImage.setVisibility(View.VISIBLE);
        } else {
            videoImage.setVisibility(View.GONE);
        }

        fullVideoUrl = url;
        // Holds a bare YouTube id, a full Vimeo player URL, or an empty string. Only the Vimeo
        // form contains "vimeo", so an unmatched URL takes the YouTube branch.
        videoUrl = getVideoUrl(url);

        if (videoUrl.contains("vimeo")) {
            vimeo_view.setVisibility(View.VISIBLE);
            vimeo_view.clearCache(true);
            youtube_fragment.setVisibility(View.GONE);
            vimeo_view.loadUrl(videoUrl);
            videoImage.setVisibility(GONE);

        } else {
            vimeo_view.setVisibility(View.GONE);
            youtube_fragment.setVisibility(View.VISIBLE);

            if (youtube_fragment.getChildCount() > 0)
                youtube_fragment.removeAllViews();

            // A new fragment is built on every call. The commit is asynchronous, so the player
            // arrives later through onInitializationSuccess.
            YouTubePlayerFragment playerFragment = YouTubePlayerFragment.newInstance();
            playerFragment.initialize(API_KEY, this);
            fm.beginTransaction().replace(R.id.youtube_fragment, playerFragment).commit();

        }

    }

    /**
     * Acts on the shared static player, so a YouTube player must have been initialized first.
     */
    public void play() {

        if (!youTubePlayer.isPlaying())
            youTubePlayer.play();

    }

    public String getYoutubeId(String url) {

        String pattern = ".*(youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=|\\&v=)([^#\\&\\?]*).*";

        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(url);
        if (matcher.find())
            return matcher.group(2);

        return null;
    }

    String getVimeoId(String url) {

        String pattern = "(https?:\\/\\/)?(www\\.)?(player\\.)?vimeo\\.com\\/([a-z]*\\/)*([0-9]{6,11})[?]?.*";

        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(url);

        if (matcher.find())
            return matcher.group(5);

        return null;
    }

    String getVideoUrl(String url) {

        // YouTube is tried first, so a URL that matches both patterns is treated as YouTube.
        String youtubeId = getYoutubeId(url);

        if (youtubeId != null)
            return youtubeId;
        youtubeId = getVimeoId(url);

        if (youtubeId != null && youtubeId.length() > 0)
            return "https://player.vimeo.com/video/" + youtubeId;

        return "";
    }


    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {

        // Releasing the previous shared player first keeps only one YouTube player alive across
        // all wrappers.
        if (VideoWrapper.youTubePlayer != null) {
            VideoWrapper.youTubePlayer.release();
            VideoWrapper.youTubePlayer = null;
        }

        VideoWrapper.youTubePlayer = youTubePlayer;
        ownPlayer = youTubePlayer;

        // Style and listeners are installed only on a newly created player, and a restored one
        // keeps what it had.
        if (!wasRestored) {
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);

            youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean b) {

                    // Posted as sticky so a subscriber that registers later still gets the latest
                    // fullscreen state.
                    EventBus.getDefault().postSticky(new YoutubeFullscreen(b, youTubePlayer));
                    youTubePlayer.play();
                    youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);

                }


            });


            youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                @Override
                public void onPlaying() {
                    shouldPlay = true;
                }

                @Override
                public void onPaused() {
                    shouldPlay = false;
                }

                @Override
                public void onStopped() {

                }

                @Override
                public void onBuffering(boolean b) {

                }

                @Override
                public void onSeekTo(int i) {

                }
            });
            youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                @Override
                public void onLoading() {
                    if (videoImage.getVisibility() == VISIBLE) {
                        // After a 1 s delay the preview turns edge-on in 200 ms, and then it is
                        // hidden and reset to 0 for reuse. The container starts at -90 and turns
                        // flat, which completes the flip. setListener(null) clears any listener
                        // left on the container's animator.
                        videoImage.animate().rotationX(90).setStartDelay(1000).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {

                                videoImage.setVisibility(GONE);
                                videoImage.setRotationX(0);

                                youtube_fragment.setRotationX(-90);
                                youtube_fragment.setVisibility(VISIBLE);
                                youtube_fragment.animate().rotationX(0).setDuration(200).setListener(null);
                            }
                        });
                    } else
                        youtube_fragment.setVisibility(VISIBLE);
                }

                @Override
                public void onLoaded(String s) {
                    // Audio focus, turned off at initialization for non-autoplay players, is taken
                    // back once a video has loaded.
                    youTubePlayer.setManageAudioFocus(true);

                    if (autoplay) {
                        youTubePlayer.play();
                    }
                }

                @Override
                public void onAdStarted() {
                    // Ad start, video start and video end all post the same event, carrying the
                    // original URL rather than the id.
                    EventBus.getDefault().post(new YoutubeVideoStarted(fullVideoUrl));
                }

                @Override
                public void onVideoStarted() {
                    EventBus.getDefault().post(new YoutubeVideoStarted(fullVideoUrl));
                    // Switches from the minimal style set at initialization to full controls once
                    // the video itself begins.
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                }

                @Override
                public void onVideoEnded() {
                    EventBus.getDefault().post(new YoutubeVideoStarted(fullVideoUrl));
                }

                @Override
                public void onError(YouTubePlayer.ErrorReason reason) {
                    // A retry is requested only for errors other than an unauthorized overlay, and
                    // only when not autoplaying.
                    if (reason != YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY) {
                        if (!autoplay) {
                            EventBus.getDefault().post(new YoutubeRetryLoad());
                        }
                    }
                }
            });
        }

        // Runs on every initialization, restored or not. videoUrl here is the YouTube id set by
        // setUrl.
        if (!autoplay)
            youTubePlayer.setManageAudioFocus(false);

        youTubePlayer.cueVideo(videoUrl, 0); // cue the video without starting playback
    }

    /**
     * Pauses the shared player, which may belong to a different wrapper.
     */
    public void stopVideo(){
        if(youTubePlayer != null)
            youTubePlayer.pause();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With autoRelease off, the shared player outlives this view and is released only by the
        // next initialization.
        if (autoRelease) {
            // Checking against ownPlayer keeps a detached older wrapper from releasing a player
            // that a newer wrapper now holds.
            if (youTubePlayer != null && youTubePlayer == ownPlayer) {
                youTubePlayer.release();
                youTubePlayer = null;
            }
        }

    }

    public void setAutoRelease(boolean b) {
        autoRelease = b;
    }
}
