/*
 * Lists one album's tracks for a Spotify playlist entry. Each row shows the track name, the
 * artists joined with ';', and the album's first image. notifyDataSetChanged asks the Spotify API
 * which tracks are saved, stores the answer in favList, and redraws. getView then uses it to show
 * and toggle heart buttons by posting SetSpotifyFavourites events. Playback is driven by posting a
 * sticky CurrentPlaying with the tapped track's index. The row that matches the player's current
 * track is drawn in inverted colours.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.content.Context;
import android.graphics.PorterDuff;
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

import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.TrackSimple;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlayListDetailsAlbumAdapter extends ArrayAdapter<TrackSimple> {
    Album object;
    SinglePlayList parentSinglePlaylist;
    private boolean showFav;
    String operation;
    int currentPosition = -1;
    boolean isPlaying = false;
    private Theme theme;
    private CurrentPlaying currentPlaying;
    /**
     * One entry per track, in the same order as the comma-separated id list sent to the API. It
     * stays null until the first successful reply.
     */
    boolean[] favList;

    public PlayListDetailsAlbumAdapter(final Context context, Album object, SinglePlayList parentSinglePlaylist, boolean showFav) {
        // Rows come straight from the album's track items.
        super(context, R.layout.adapter_playlist_details_list_item, object.tracks.items);
        this.object = object;
        this.showFav = showFav;
        this.parentSinglePlaylist = parentSinglePlaylist;
        // Theme comes from a sticky Programme, then a SingleEvent, then a plain Theme, the first
        // one present.
        if(EventBus.getDefault().getStickyEvent(Programme.class) != null)
            theme = EventBus.getDefault().getStickyEvent(Programme.class).getTheme();
        else if(EventBus.getDefault().getStickyEvent(SingleEvent.class) != null)
            theme = EventBus.getDefault().getStickyEvent(SingleEvent.class).getTheme();
        else
            theme = EventBus.getDefault().getStickyEvent(Theme.class);


        currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Builds an id list like "a,b,c" for three tracks with ids a, b and c, with no trailing
        // comma.
        String trackIds = "";
        // Counts the parent playlist's album tracks but reads rows from this adapter, so both must
        // hold the same number of tracks.
        for(int i=0; i<parentSinglePlaylist.getAlbum().tracks.items.size(); i++) {
            TrackSimple trackSimple = getItem(i);
            if(i>0)
                trackIds += ",";
            trackIds += trackSimple.id;
        }
        // Asynchronous: the rows are first drawn with the old favList, then drawn again when the
        // reply arrives.
        FestyventApplication.spotifyMusicService.spotifyApiService.containsMySavedTracks(trackIds, new Callback<boolean[]>() {
            @Override
            public void success(boolean[] booleen, Response response) {
                favList = booleen;
                // Calls the superclass method directly, because going through this override would
                // send another API request on every reply.
                PlayListDetailsAlbumAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure favList keeps its previous value, so hearts stay hidden or stale.
                Log.e("PlayListDetailsAdapter", error.getMessage());
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_playlist_details_list_item, parent, false);
        final TrackSimple singleItem = getItem(position);

        ImageView albumImage = (ImageView)view.findViewById(R.id.adapter_playlist_details_item_image);
        TextView albumName = (Text)view.findViewById(R.id.adapter_playlist_details_item_title);
        TextView artistName = (Text)view.findViewById(R.id.adapter_playlist_details_item_description);
        ImageView playButton = (ImageView)view.findViewById(R.id.adapter_playlist_details_item_button);
        ImageView favButton = (ImageView)view.findViewById(R.id.adapter_playlist_fav_item_button);


        // Hearts appear only after saved-state data has arrived and the caller asked for
        // favourites.
        if(favList != null && showFav) {
            favButton.setVisibility(View.VISIBLE);
            // favList is indexed by row position, matching the id order sent in
            // notifyDataSetChanged.
            if (favList[position]) {
                favButton.setImageResource(R.drawable.ic_heart_sm_filled);
            }
        }
        else
            favButton.setVisibility(View.GONE);


        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(favList != null) {
                    // Posts the opposite of the current state: a saved track asks for removal
                    // (false) and an unsaved one asks to be saved (true).
                    if (favList[position])
                        EventBus.getDefault().post(new SetSpotifyFavourites(singleItem.id, false));
                    else
                        EventBus.getDefault().post(new SetSpotifyFavourites(singleItem.id, true));
                }
            }
        });

        // Normal colours are applied first, and the playing row then overrides them below.
        view.setBackgroundColor(getContext().getResources().getColor(R.color.spotify_white));
        albumName.setTextColor(getContext().getResources().getColor(R.color.spotify_dark));
        artistName.setTextColor(getContext().getResources().getColor(R.color.spotify_dark));
        playButton.setColorFilter(getContext().getResources().getColor(R.color.spotify_dark), PorterDuff.Mode.MULTIPLY);
        favButton.setColorFilter(getContext().getResources().getColor(R.color.spotify_dark), PorterDuff.Mode.MULTIPLY);

        currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
        // The highlight applies only when the current playback belongs to this album's playlist
        // entry.
        if (currentPlaying!=null && currentPlaying.getPlayList().getSong().equals(parentSinglePlaylist.getSong())) {
            if (FestyventApplication.spotifyMusicService.isLoggedIn()) {
                Metadata metadata = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();

                // The player's metadata gives the track index within the playing context, and that
                // index must equal this row's position.
                if (FestyventApplication.spotifyMusicService.isPlaying() && metadata.currentTrack!=null && metadata.currentTrack.indexInContext == position) {
                    playButton.setImageResource(R.drawable.ic_pause_sm);
                    view.setBackgroundColor(getContext().getResources().getColor(R.color.spotify_dark));
                    albumName.setTextColor(getContext().getResources().getColor(R.color.spotify_white));
                    artistName.setTextColor(getContext().getResources().getColor(R.color.spotify_white));
                    playButton.setColorFilter(getContext().getResources().getColor(R.color.spotify_white), PorterDuff.Mode.MULTIPLY);
                    favButton.setColorFilter(getContext().getResources().getColor(R.color.spotify_white), PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted sticky so every screen that reads CurrentPlaying sees playback start at
                // this track's index.
                EventBus.getDefault().postSticky(new CurrentPlaying(parentSinglePlaylist, position));
            }
        });

        albumName.setText(singleItem.name);

        List<ArtistSimple> artistSimpleList = singleItem.artists;
        String concatNames = "";
        // Joins artist names with ';', so "A" and "B" become "A;B", and a single artist appears as
        // it is.
        for (int i=0; i<artistSimpleList.size(); i++) {
            concatNames+=artistSimpleList.get(i).name;
            if (i<artistSimpleList.size()-1)
                concatNames+=";";
        }
        artistName.setText(concatNames);

        // Every row shows the album's first image, when it has one.
        if (object.images.size() > 0)
            CustomImageWrapper.displayImage(object.images.get(0).url, albumImage);

        return view;
    }

    /**
     * Shortens long text to a fixed length ending in "...". charactersToCut must not exceed
     * maxCharacters minus 3, or substring gets a negative end and throws.
     */
    public static String ellipsize(String input, int maxCharacters, int charactersToCut) {
        // A string exactly maxCharacters long is still shortened, since only shorter ones pass
        // through.
        if (input == null || input.length() < maxCharacters) {
            return input;
        }

        // With maxCharacters 10 and charactersToCut 2, len is 10-3-2 = 5.
        int len = maxCharacters - "...".length() - charactersToCut;

        // Continuing the example, a 20-character input returns its first 5 characters plus "...",
        // 8 characters in all.
        return input.substring(0, len) + "...";
    }
}
