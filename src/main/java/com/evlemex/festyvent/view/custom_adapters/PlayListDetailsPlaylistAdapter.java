/*
 * Shows the tracks of one Spotify playlist as rows with title, artists, album image, a playing
 * state and an optional heart. notifyDataSetChanged asks the Spotify Web API, in batches of 49
 * tracks, which tracks the user has saved. It joins the answers into favList in row order and
 * redraws after each answer. getView reads favList for the heart, and reads the sticky
 * CurrentPlaying event and the player's metadata to mark the row now playing. Tapping the heart
 * posts a SetSpotifyFavourites event, and tapping a row opens the playlist's web address with a
 * view intent.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.spotify.CurrentPlaying;
import com.evlemex.festyvent.model.spotify.SetSpotifyFavourites;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.spotify.sdk.android.player.Metadata;

import java.util.List;

import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Custom adapter for the tracks of a Spotify playlist
 */
public class PlayListDetailsPlaylistAdapter extends ArrayAdapter<PlaylistTrack> {

    Playlist playlist;
    SinglePlayList parentSinglePlaylist;
    /**
     * Saved flag for each row position, built up batch by batch. It is null until the first batch
     * is appended, and shorter than the track list while later batches are still out.
     */
    boolean[] favList;
    /**
     * Picked once in the constructor from sticky events: the Programme's theme comes first, then
     * the SingleEvent's, then a sticky Theme itself, which may be null.
     */
    private Theme theme;
    private CurrentPlaying currentPlaying;
    /**
     * When false, the heart stays hidden whatever favList holds.
     */
    private boolean showFav;

    public PlayListDetailsPlaylistAdapter(Context context, Playlist playlist, SinglePlayList singlePlaylist, boolean showFav) {
        super(context, R.layout.adapter_playlist_details_list_item, playlist.tracks.items);
        this.playlist = playlist;
        this.showFav = showFav;

        parentSinglePlaylist = singlePlaylist;

        if (EventBus.getDefault().getStickyEvent(Programme.class) != null) {
            theme = EventBus.getDefault().getStickyEvent(Programme.class).getTheme();
        } else if (EventBus.getDefault().getStickyEvent(SingleEvent.class) != null) {
            theme = EventBus.getDefault().getStickyEvent(SingleEvent.class).getTheme();
        } else {
            theme = EventBus.getDefault().getStickyEvent(Theme.class);
        }

    }

    @Override
    public void notifyDataSetChanged(){
        // Cleared first so rows hide their heart until fresh answers arrive, and so the new
        // answers are not appended to the old list.
        favList = null;
        // The saved state of the tracks is requested in batches
        double noOfCalls = Math.ceil(parentSinglePlaylist.getPlaylist().tracks.items.size() / (double)49);
        // One slot per batch, filled as each answer comes back. nextBatch is the first batch not
        // yet appended, kept in a one-element array so the callbacks can change it.
        final boolean[][] pending = new boolean[(int) noOfCalls][];
        final int[] nextBatch = {0};
        // For example, 120 tracks give ceil(120 / 49.0) = 3 calls, covering rows 0-48, 49-97 and
        // 98-119. With no tracks, no call is sent and the list is not redrawn.
        for(int i = 0; i<noOfCalls; i++){
            String songIds = "";
            for(int j = i * 49; j < parentSinglePlaylist.getPlaylist().tracks.items.size(); j++){
                PlaylistTrack track = getItem(j);
                if(j > i * 49){
                    songIds += ",";
                }
                songIds += track.track.id;
                // Stops after index (i+1)*49-1, which is 48 for the first batch, so each request
                // holds at most 49 comma-separated ids.
                if(j >= (i + 1) * 49 - 1){
                    break;
                }
            }
            // Answers are held until all earlier batches have answered, so the flags are appended
            // in the order the batches were sent and line up with row positions.
            final int batchIndex = i;
            FestyventApplication.spotifyMusicService.spotifyApiService.containsMySavedTracks(songIds, new Callback<boolean[]>() {
                @Override
                public void success(boolean[] booleans, Response response) {
                    pending[batchIndex] = booleans;
                    while(nextBatch[0] < pending.length && pending[nextBatch[0]] != null){
                        boolean[] batch = pending[nextBatch[0]++];
                        // The first batch becomes the list. Later batches are appended after the
                        // flags already held.
                        if(favList != null){
                            boolean[] newList = new boolean[favList.length + batch.length];
                            System.arraycopy(favList, 0, newList, 0, favList.length);
                            System.arraycopy(batch, 0, newList, favList.length, batch.length);
                            favList = newList;
                        } else {
                            favList = batch;
                        }
                    }



                    // Calls the base class directly, because this override would clear favList and
                    // send every request again. It runs after every answer, even one that is still
                    // held back.
                    PlayListDetailsPlaylistAdapter.super.notifyDataSetChanged();


                }


                @Override
                public void failure(RetrofitError error) {
                    // On failure the list is only redrawn. The slot stays null, so answers from
                    // later batches stay held.
                    Log.e("PlayListDetailsAdapter", error.getMessage());
                    PlayListDetailsPlaylistAdapter.super.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        //Match the view with the XML layout
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_playlist_details_list_item, parent, false);
        final PlaylistTrack singleItem = getItem(position);

        //Set view Id's from the XML
        ImageView imageView = (ImageView) convertView.findViewById(R.id.adapter_playlist_details_item_image);
        TextView title = (Text) convertView.findViewById(R.id.adapter_playlist_details_item_title);
        TextView description = (Text) convertView.findViewById(R.id.adapter_playlist_details_item_description);
        ImageView button = (ImageView) convertView.findViewById(R.id.adapter_playlist_details_item_button);
        ImageView favButton = (ImageView) convertView.findViewById(R.id.adapter_playlist_fav_item_button);

        // The heart shows only when showFav is set and the flag for this position has arrived. An
        // unsaved track keeps the layout's own heart image.
        if(favList != null && favList.length > position && showFav) {
            favButton.setVisibility(View.VISIBLE);
            if(favList[position]){
                favButton.setImageResource(R.drawable.ic_heart_sm_filled);
            }
        }else{
            favButton.setVisibility(View.GONE);
        }

        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (favList != null) {

                    // Posts the opposite of the current flag: false removes a saved track and true
                    // saves it. favList itself is not changed here.
                    if (favList[position])
                        EventBus.getDefault().post(new SetSpotifyFavourites(singleItem.track.id, false));
                    else
                        EventBus.getDefault().post(new SetSpotifyFavourites(singleItem.track.id, true));

                }


            }
        });

        //Set some default parameters for the adapters. They can be changed in the below code
        convertView.setBackgroundColor((getContext().getResources().getColor(R.color.spotify_white)));
        title.setTextColor(getContext().getResources().getColor(R.color.spotify_dark));
        description.setTextColor(getContext().getResources().getColor(R.color.spotify_dark));
        button.setColorFilter(getContext().getResources().getColor(R.color.spotify_dark), PorterDuff.Mode.MULTIPLY);
        favButton.setColorFilter(getContext().getResources().getColor(R.color.spotify_dark), PorterDuff.Mode.MULTIPLY);

        // Change the look for the adapter that updates depending on the music played on spotify
        currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
        // The row is marked as playing only when all of these hold: the sticky CurrentPlaying
        // playlist has the same song string as this adapter's playlist, the player is playing, and
        // the current track's index in its context equals this row's position.
        if(currentPlaying != null && currentPlaying.getPlayList().getSong().equals(parentSinglePlaylist.getSong())) {
            Metadata meta = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();
            if (FestyventApplication.spotifyMusicService.isPlaying() && meta.currentTrack != null   && meta.currentTrack.indexInContext == position) {
                //Change the button image based on music playing
                button.setImageResource(R.drawable.ic_pause_sm);
                convertView.setBackgroundColor((getContext().getResources().getColor(R.color.spotify_dark)));
                title.setTextColor((getContext().getResources().getColor(R.color.spotify_white)));
                description.setTextColor(getContext().getResources().getColor(R.color.spotify_white));
                button.setColorFilter(getContext().getResources().getColor(R.color.spotify_white), PorterDuff.Mode.MULTIPLY);
                favButton.setColorFilter(getContext().getResources().getColor(R.color.spotify_white), PorterDuff.Mode.MULTIPLY);
            }
        }
        convertView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                System.out.println("songsomething"+parentSinglePlaylist.getSong().toString());
                // Takes the text after the last colon as the playlist id, so "a:b:xyz" gives
                // "xyz". Every row opens the same playlist page.
                String[] data = parentSinglePlaylist.getSong().split(":");
                String songId = data[data.length-1];
                String accurl = "https://open.spotify.com/playlist/" + songId;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(accurl));
                getContext().startActivity(intent);
            }
        });

        //Set the texts for the songs
        title.setText(singleItem.track.name);
        final List<ArtistSimple> artists = singleItem.track.artists;
        String artistsString = "";
        // Artist names are joined with ";" and no spaces, so A, B and C give "A;B;C". A track with
        // no artists gets an empty description.
        for(int i=0; i < artists.size(); i++) {
            artistsString += artists.get(i).name;
            if(i < artists.size() - 1) {
                artistsString += ";";
            }
        }
        description.setText(artistsString);


        // Expects at least one album image and uses the first.
        CustomImageWrapper.displayImage(singleItem.track.album.images.get(0).url, imageView);

        return convertView;
    }

    /**
     * Returns the input unchanged when it is null or shorter than maxLength. Otherwise it keeps
     * the first maxLength - 3 - lengthNewEnd characters and adds "...". For example, maxLength 10
     * and lengthNewEnd 2 turn a 12-character text into 5 characters plus "...". A text of exactly
     * 10 characters is cut too.
     */
    public static String ellipsize(String input, int maxLength, int lengthNewEnd) {
        if (input == null || input.length() < maxLength) {
            return input;
        }

        int p = maxLength - 3 - lengthNewEnd;
        return input.substring(0, p) + "...";
    }

}
