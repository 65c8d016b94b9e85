package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.evlemex.festyvent.view.event.PlayListDetailsActivity;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.spotify.sdk.android.auth.LoginActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/** Spotify playlists, the player, favourites and the weather playlist. */
@RunWith(RobolectricTestRunner.class)
public class SpotifyJobsTest extends JobSupport {

    private static final String TOKEN = "spotify-token-t3";

    @BeforeClass
    public static void startBackend() throws Exception {
        // the weather API's host resolves to this machine (test hosts file), on port 80
        System.setProperty("backend.httpPorts", "80");
        backend.Backend.start(8089);
    }

    @AfterClass
    public static void stopBackend() {
        backend.Backend.stop();
        System.clearProperty("backend.httpPorts");
    }

    @Before
    public void coldStart() throws Exception {
        reset();
    }

    /** The playlist tab asks for a Spotify login, lists the tab's playlists, and a list plays in its screen. */
    @Test
    public void playlistsLoadAfterSpotifyLoginAndPlay() throws Exception {
        playFirstPlaylist(TOKEN);
        assertTrue(FestyventApplication.spotifyMusicService.isPlaying());
        assertEquals("spotify:user:festival:playlist:pl1", FestyventApplication.spotifyMusicService.mPlayer.getMetadata().contextUri);
    }

    /** A free account can't play: the tap shows the no-premium dialog, whose button opens the Spotify app or, without it, the store. */
    @Test
    public void freeAccountIsOfferedTheSpotifyApp() throws Exception {
        playFirstPlaylist("spotify-token-free");
        assertFalse(FestyventApplication.spotifyMusicService.isPlaying());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.no_premium_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("market://details?id=com.spotify.music", started(Intent.ACTION_VIEW).getDataString());
    }

    /** The headset's button pauses the list, whose screen still opens on it. */
    @Test
    public void headsetPausesAndTheListOpensAgain() throws Exception {
        EventScreen screen = playFirstPlaylist(TOKEN);
        pressHeadset(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(FestyventApplication.spotifyMusicService.isPlaying());
        tap(screen.tab("Playlists"), "Festival Anthems");
        Activity again = Robolectric.buildActivity(PlayListDetailsActivity.class, started(PlayListDetailsActivity.class)).setup().get();
        passTime();
        List<String> texts = texts(again.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Sunrise"));
    }

    /** The headset's play button plays the tapped list again; a free account is offered the Spotify app again. */
    @Test
    public void headsetPlayOnAFreeAccountOffersTheSpotifyAppAgain() throws Exception {
        playFirstPlaylist("spotify-token-free");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        pressHeadset(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(dialog.isShowing());
    }

    private static void pressHeadset(int key) throws InterruptedException {
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
        passTime();
    }

    /** Logs in to Spotify from the playlist tab and taps play on its first playlist's screen. */
    private static EventScreen playFirstPlaylist(String token) throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Playlists");
        logInToSpotify(screen.activity, token);
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.contains("Festival Anthems"));
        assertTrue(texts.toString(), texts.contains("Headliner album"));
        tap(page, "Festival Anthems");
        Intent details = started(PlayListDetailsActivity.class);
        Activity player = Robolectric.buildActivity(PlayListDetailsActivity.class, details).setup().get();
        passTime();
        player.findViewById(R.id.playlist_details_bottom_player_play).performClick();
        passTime();
        return screen;
    }

    /** The weather tab picks the track for the weather at the user's location; its heart saves it. */
    @Test
    public void weatherTabPicksTrackForLocalWeatherAndSavesFavourite() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location plymouth = new Location(LocationManager.GPS_PROVIDER);
        plymouth.setLatitude(50.37);
        plymouth.setLongitude(-4.14);
        plymouth.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(plymouth);
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Weather Mix");
        logInToSpotify(screen.activity, TOKEN);
        passTime();
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.contains("Rain"));
        assertFalse(texts.toString(), texts.contains("Sunny"));
        assertTrue(texts.toString(), texts.contains("Light rain"));
        page.findViewById(R.id.adapter_playlist_fav_item_button).performClick();
        passTime();
        assertEquals("[true]", get("/spotify/me/tracks/contains?ids=trk2"));
    }

    /** The Spotify accounts service answers the login screen with a token, as its redirect carries it. */
    private static void logInToSpotify(Activity activity, String token) throws Exception {
        Intent login = started(LoginActivity.class.getName());
        Bundle answer = new Bundle();
        answer.putParcelable(LoginActivity.RESPONSE_KEY,
                AuthorizationResponse.fromUri(Uri.parse("festyvent://spotify#access_token=" + token + "&token_type=Bearer&expires_in=3600")));
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("EXTRA_AUTH_RESPONSE", answer));
        passTime();
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + TOKEN);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in).useDelimiter("\\A")) {
            return s.next().replace(" ", "");
        }
    }
}
