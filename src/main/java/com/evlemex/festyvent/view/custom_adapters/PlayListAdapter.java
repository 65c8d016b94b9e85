/*
 * Lists Spotify albums, playlists or tracks, and turns row taps into events on the default
 * EventBus instead of calling a player directly. A row tap posts a request to open the item. An
 * image tap posts a sticky CurrentPlaying, and getView reads that same sticky value to highlight
 * the item whose song is playing. The theme is resolved from sticky events, trying Programme, then
 * SingleEvent, then a bare Theme.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.app.Fragment;
import android.content.Context;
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
import com.evlemex.festyvent.model.spotify.StartSpotifyActivity;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.models.ArtistSimple;

import org.greenrobot.eventbus.EventBus;

public class PlayListAdapter extends ArrayAdapter<SinglePlayList> {
    Theme theme;
    CurrentPlaying currentPlaying;
    /**
     * getCount and getItem are overridden to read this list, so replacing it through setObjects
     * alone changes what is shown.
     */
    List<SinglePlayList> objects = new ArrayList<SinglePlayList>();
    private boolean showFav;
    private Context context;
    Fragment parentFragment;

    public PlayListAdapter(Context context, ArrayList<SinglePlayList> objects, Fragment parentFragment) {
        super(context, R.layout.adapter_playlist_list_item, objects);
        this.objects = objects;
        this.context = context;
        this.parentFragment = parentFragment;
    }

    /**
     * Only this constructor sets showFav and resolves the theme. The other leaves showFav false
     * and theme null.
     */
    public PlayListAdapter(Context context, ArrayList<SinglePlayList> objects, Fragment parentFragment, boolean showFav) {
        super(context, R.layout.adapter_playlist_list_item, objects);
        this.objects = objects;
        this.context = context;
        this.parentFragment = parentFragment;
        this.showFav = showFav;
        // Uses the first sticky source present: a Programme's theme, then a SingleEvent's theme,
        // then a sticky Theme itself.
        if(EventBus.getDefault().getStickyEvent(Programme.class) != null)
            theme = EventBus.getDefault().getStickyEvent(Programme.class).getTheme();
        else if(EventBus.getDefault().getStickyEvent(SingleEvent.class) != null)
            theme = EventBus.getDefault().getStickyEvent(SingleEvent.class).getTheme();
        else
            theme = EventBus.getDefault().getStickyEvent(Theme.class);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A new row is inflated on every call, so rows that are not playing keep the layout's
        // default colours without any reset.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_playlist_list_item, parent, false);
        // The sticky CurrentPlaying is re-read for each row, so the highlight follows the latest
        // posted playback state.
        currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
        final SinglePlayList singleItem = getItem(position);
        TextView title = (Text) view.findViewById(R.id.playlist_list_item_text_title);
        TextView artist = (Text) view.findViewById(R.id.playlist_list_item_text_artist);
        TextView description = (Text) view.findViewById(R.id.playlist_list_item_text_description);
        TextView openDashboard = (Text) view.findViewById(R.id.playlist_list_item_text_open_tracklist);
        ImageView image = (ImageView) view.findViewById(R.id.playlist_list_item_image);
        String artistName = "";
        // Album and track artists are joined with ';' and no spaces, so "A" and "B" give "A;B". A
        // playlist always shows "Various Artists".
        if(singleItem.getType() == SinglePlayList.SpotifyTypes.Album) {
            List<ArtistSimple> artists = singleItem.getAlbum().artists;
            for (int i=0; i<artists.size(); i++) {
                artistName+=artists.get(i).name;
                if (i<artists.size()-1)
                    artistName+=";";
            }
        }
        else if (singleItem.getType() == SinglePlayList.SpotifyTypes.PlayList) {
            artistName = "Various Artists";
        } else {
            List<ArtistSimple> artists = singleItem.getTrack().artists;
            for (int i=0; i<artists.size(); i++) {
                artistName+=artists.get(i).name;
                if (i<artists.size()-1)
                    artistName+=";";
            }
        }
        title.setText(singleItem.getName());
        artist.setText(artistName);
        description.setText(singleItem.getDescription());

        // Posts a non-sticky request to open this item, carrying whether favourites should be
        // shown.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new StartSpotifyActivity(singleItem, showFav));
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                // When the same song is already current, only its playlist is swapped and the rest
                // of the state is kept. Otherwise playback starts fresh at index 0.
                if (currentPlaying != null && currentPlaying.getPlayList().getSong().equals(singleItem.getSong())) {
                    currentPlaying.setPlayList(singleItem);
                } else {
                    currentPlaying = new CurrentPlaying(singleItem, 0);
                }
                // Posted sticky so getView and other readers see it later, not just current
                // subscribers.
                EventBus.getDefault().postSticky(currentPlaying);
            }
        });

        image.setVisibility(View.VISIBLE);

        CustomImageWrapper.displayImage(singleItem.getImage(), image, true);

        // A row is highlighted only when a CurrentPlaying exists, the music service reports
        // playing, and its song equals this item's song.
        if (currentPlaying!=null && FestyventApplication.spotifyMusicService.isPlaying() && currentPlaying.getPlayList().getSong().equals(singleItem.getSong())) {
            view.setBackgroundColor(context.getResources().getColor(R.color.spotify_dark));
            title.setTextColor(context.getResources().getColor(R.color.spotify_white));
            description.setTextColor(context.getResources().getColor(R.color.spotify_white));
            artist.setTextColor(context.getResources().getColor(R.color.spotify_white));
            openDashboard.setTextColor(context.getResources().getColor(R.color.spotify_white));
        }

        return view;
    }

    /**
     * Replaces the backing list and redraws. The ArrayAdapter's own copy passed to super is not
     * updated.
     */
    public void setObjects(ArrayList<SinglePlayList> objects) {
        this.objects = objects;
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public SinglePlayList getItem(int position) {
        return objects.get(position);
    }
}
