/*
 * Models one Spotify-backed item for display. It is built either from server JSON, using the Gson
 * names image, title, description and contentURI, or from an Album, Playlist or Track set in code.
 * Each Spotify setter also records the item type. getName, getImage and getDescription return the
 * explicit JSON value when it is non-empty, and otherwise fall back to the Spotify objects.
 */
package com.evlemex.festyvent.model.custom_serializable_models;

import com.evlemex.festyvent.model.event.SpotifyURI;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistBase;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TrackSimple;

/**
 * This is a object equivalent to a playlist, represents the view of the playlist
 *
 */

public class SinglePlayList {
  @SerializedName("image")
  private String image;
  @SerializedName("title")
  private String name;
  @SerializedName("description")
  private String description;

  private boolean[] favList;

  @SerializedName("contentURI")
  private SpotifyURI song;

  private Album album;
  private Playlist playlist;
  private Track track;
  /**
   * Set by setTrack, setAlbum and setPlaylist, and the last call wins. Objects set earlier stay
   * referenced and can still feed the getters' fallbacks.
   */
  SpotifyTypes type;

  public Album getAlbum() {
    return album;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public Track getTrack() {
    return track;
  }

  public boolean[] getFavList() {
    return favList;
  }

  public void setFavList(boolean[] favList) {
    this.favList = favList;
  }

  public SpotifyTypes getType() {
    return type;
  }

  /**
   * Needs a content URI to have been set; with none, song is null and the call throws
   * NullPointerException.
   */
  public String getSong() {
    return song.getURI();
  }

  public void setSong(String song) {
    this.song = new SpotifyURI(song);
  }

  public void setTrack(Track track) {
    this.track = track;
    type = SpotifyTypes.Track;
  }

  public void setAlbum(Album album) {
    this.album = album;
    type = SpotifyTypes.Album;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    type = SpotifyTypes.PlayList;
  }


  public enum SpotifyTypes {
    /**
     * The numeric values are given explicitly rather than taken from ordinal().
     */
    Track(0), Album(1), PlayList(2);

    private final int value;

    SpotifyTypes(final int val) {
      this.value = val;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * An explicit title wins. The album or playlist name is used only when type matches, and the
   * track name is the last fallback whatever the type. For example, type Album with a null album
   * but a track set returns the track name.
   */
  public String getName() {
    if (name != null && !name.equals("")) {
      return name;
    }
    if (type == SpotifyTypes.Album && album != null) {
      return album.name;
    }
    if (type == SpotifyTypes.PlayList && playlist != null) {

      return playlist.name;
    }
    if (track != null) {
      return track.name;
    }
    return "";
  }


  public void setName(String name) {
    this.name = name;
  }

  /**
   * Ignores type and checks track, then playlist, then album, taking the first image of each. So
   * if a track and a playlist were both set, the track's album art wins. The nested image lists
   * must be non-null.
   */
  public String getImage() {
    if (image != null && image.length() > 0) {
      return image;
    }
    if (track != null && track.album.images.size() > 0) {
      return track.album.images.get(0).url;
    }
    if (playlist != null && playlist.images.size() > 0) {
      return playlist.images.get(0).url;
    }
    if (album != null && album.images.size() > 0) {
      return album.images.get(0).url;
    }
    return "";
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String getDescription() {
    if (description != null && !description.equals("")) {
      // The non-greedy pattern removes each span from '<' to the next '>', so '<b>Hi</b>' becomes
      // 'Hi'.
      return description.replaceAll("\\<.*?>", "");
    }

    String tmp = "";
    // Joins artist names with ';' and no trailing separator; artists A and B give 'A;B'.
    if (type == SpotifyTypes.Album && album != null) {
      for (int i = 0; i < album.artists.size(); i++) {
        tmp += album.artists.get(i).name;
        if (i < album.artists.size() - 1) {
          tmp += ";";
        }
      }
      return tmp;
    }

    if (type == SpotifyTypes.PlayList && playlist != null) {

      return playlist.description != null ? playlist.description.replaceAll("\\<.*?>", "") : "";
    }
    // Track artists are joined the same way. The result is an empty string when no branch applies.
    if (track != null && track.artists != null) {
      for (int i = 0; i < track.artists.size(); i++) {
        tmp += track.artists.get(i).name;
        if (i < track.artists.size() - 1) {
          tmp += ";";
        }
      }

    }
    return tmp;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
