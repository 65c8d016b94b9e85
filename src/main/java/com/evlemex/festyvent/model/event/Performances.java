/*
 * Models a performance made up of one or more artists, with its own bio, links and images, and
 * draws on those artists' data where the performance lacks it. In the paged ArtistListInterface
 * view, page 0 stands for the performance itself and page n for the artist at index n-1 of
 * artists, so every paged method first branches on page 0. Image and URL lookups match names and
 * roles case-insensitively. The cell image falls back from the performance to its primary artist
 * and then to the artists in name order.
 */
package com.evlemex.festyvent.model.event;

import com.evlemex.festyvent.tools.ArtistListInterface;

import java.util.ArrayList;
import java.util.List;

public class Performances implements ArtistListInterface, AttendingListingInterface {
    private long id;
    private String idString;
    private String name;
    private String bio;
    /**
     * Order matters here, because the paged methods index into this list and sortArtists replaces
     * it with a sorted copy.
     */
    private ArrayList<Artists> artists;
    private ArrayList<URL> urls;
    private ArrayList<Images> images = new ArrayList<>();
    private String soundcloudUrl;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }


    public ArrayList<Images> getImages() {
        return images;
    }

    public void setImages(ArrayList<Images> images) {
        this.images = images;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public ArrayList<Artists> getArtists() {
        return artists;
    }

    public void setArtists(ArrayList<Artists> artists) {
        this.artists = artists;
    }

    public String getName() {
        return name;
    }

    //  genres are in the artists, so we aggregate them
    public ArrayList<String> getGenres() {
        // Genres keep the order in which they are first met, walking the artists in list order;
        // artists with no artist object or no genre list are skipped.
        ArrayList<String> genres = new ArrayList<>();
        for (Artists artist : artists) {
            if (artist.getArtist() != null && artist.getArtist().getGenres() != null) {
                for (String genre : artist.getArtist().getGenres()) {
                    if (!genres.contains(genre)) // we only add items that arent already there, so we make a union
                        genres.add(genre);
                }
            }
        }
        return (genres);
    }

    public URL getBanner() {
        // Returns the first non-null URL whose name starts with banner:, or null when the list is
        // null, empty or has no match.
        if (urls == null || urls.size() == 0)
            return null;
        for (URL u : urls) {
            if (u != null && u.getName().startsWith("banner:"))
                return (u);
        }
        return null;
    }

    public Images getCellImage() {
        return getArtistCellImage();
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<URL> getUrls() {
        return urls;
    }

    public void setUrls(ArrayList<URL> urls) {
        this.urls = urls;
    }

    public URL getUrl(String type) {
        // Matches the name case-insensitively and returns the first hit; urls must be non-null
        // here.
        for (int i = 0; i < urls.size(); i++) {
            if (urls.get(i).getName().toUpperCase().equals(type.toUpperCase())) {
                return (urls.get(i));
            }
        }
        return null;
    }

    public Images getImage(String role) {
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getRole().toUpperCase().equals(role.toUpperCase())) {
                    return (images.get(i));
                }
            }
        }
        return null;
    }

    /**
     * Unlike getImage(String), returns every image with the role, in list order, and expects
     * images to be non-null.
     */
    public List<Images> getImages(String role) {
        List<Images> imageList = new ArrayList<>();

        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getRole().toUpperCase().equals(role.toUpperCase())) {
                imageList.add(images.get(i));
            }
        }
        return imageList;
    }

    public List<Images> getMediaImages() {
        // Starts with the performance's own MEDIA_IMAGE entries, then appends each artist's in
        // list order; getMediaImages(0) builds a fresh list, so appending leaves images untouched.
        List<Images> mediaImages = getMediaImages(0);
        for (Artists artists : this.artists) {
            mediaImages.addAll(artists.getArtist().getMediaImages(0));
        }
        return mediaImages;
    }

    public Images getArtistCellImage() {
        // Falls back in three steps: the performance's own ARTIST_CELL image, then the primary
        // artist's, then the first artist in name order that has one; the result is null if none
        // do.
        Images image = getImage("ARTIST_CELL");
        if (image == null) {
            Artist primaryArtist = getPrimaryArtist();
            if (primaryArtist != null)
                image = primaryArtist.getImage("ARTIST_CELL");
        }
        if (image == null) {
            // Sorts a copy, so the stored artist order that the page indexes depend on stays
            // unchanged.
            ArrayList<Artists> artists = new ArrayList<>(getArtists());
            java.util.Collections.sort(artists,new ArtistNameComparator());
            for (Artists a : artists) {
                image = a.getArtist().getImage("ARTIST_CELL");
                if (image != null)
                    break;
            }
        }
        return image;
    }

    public String searchForSoundcloud() {
        return (soundcloudUrl);
    }

    public Artists getArtist(long id) {

        for (int i = 0; i < artists.size(); i++) {
            if (id == (artists.get(i).getArtist().getId())) {
                return (artists.get(i));
            }
        }
        return null;
    }

    // page support of performances
    //  0 is the performance, 1..size-1 are the artists
    @Override
    public int getSize() {
        // Gives one page for the performance plus one per artist, so three artists give four
        // pages.
        return (artists.size() + 1);
    }

    @Override
    public String getId(int page) {
        // Concatenating with the empty string turns the id into text, and for the name and bio
        // below it turns a null into the text null.
        if (page == 0)
            return ("" + id);
        else
            return ("" + artists.get(page - 1).getArtist().getId());
    }

    @Override
    public String getName(int page) {
        if (page == 0)
            return ("" + name);
        else
            return ("" + artists.get(page - 1).getArtist().getName());
    }

    @Override
    public String getBio(int page) {
        if (page == 0)
            return ("" + bio);
        else
            return ("" + artists.get(page - 1).getArtist().getBio());
    }

    @Override
    public String getBackground() {
        // Only the performance's own BACKGROUND_IMAGE is used, whatever page is shown; the lookup
        // runs twice, once to test and once to read.
        if (getImage("BACKGROUND_IMAGE") != null)
            return (getImage("BACKGROUND_IMAGE").getUri());
        else
            return null;
    }

    @Override
    public ArrayList<URL> getUrls(int page) {
        if (page == 0) {
            return (urls);
        } else {
            return (artists.get(page - 1).getArtist().getUrls());
        }
    }


    @Override
    public ArrayList<Images> getMediaImages(int page) {
        // Filters the performance's images by the MEDIA_IMAGE role into a new list; other pages
        // delegate to the artist's own page 0.
        if (page == 0) {
            ArrayList<Images> mediaImages = new ArrayList<>();

            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getRole().toUpperCase().equals("MEDIA_IMAGE")) {
                    mediaImages.add(images.get(i));
                }
            }
            return (mediaImages);
        } else {
            return (artists.get(page - 1).getArtist().getMediaImages(0));
        }
    }

    public ArrayList<Images> getImages(int page) {
        if (page == 0) {
            return (images);
        } else {
            return (artists.get(page - 1).getArtist().getImages());
        }
    }

    @Override
    public URL getUrl(int page, String type) {
        if (page == 0) {
            return getUrl(type);
        } else {

            ArrayList<Artists> artists = getArtists();

            return (artists.get(page - 1).getArtist().getUrl(type));
        }
    }

    @Override
    public String searchForSoundCloud(int page) {
        if (page == 0) {
            return searchForSoundcloud();
        } else
            return (getArtists().get(page - 1).getArtist().searchForSoundcloud());
    }

    @Override
    public String getImage() {
        return null;
    }

    @Override
    public String getFbUrl(int page) {
        // The performance itself has no social links, so page 0 yields null here and in the two
        // methods below.
        if (page == 0)
            return null;
        return (getArtists().get(page - 1).getArtist().getFbUrl());
    }

    @Override
    public String getTwitterUrl(int page) {
        if (page == 0)
            return null;
        return (getArtists().get(page - 1).getArtist().getTwitterUrl());
    }

    @Override
    public String getInstagramHandle(int page) {
        if (page == 0)
            return null;
        return (getArtists().get(page - 1).getArtist().getInstagramHandle());
    }

    public Artist getPrimaryArtist() {
        // Returns the first artist flagged primary, in list order, or null when artists is null or
        // none is flagged.
        if (artists != null) {
            for (int i = 0; i < artists.size(); i++) {
                if (artists.get(i).getPrimary()) {
                    return (artists.get(i).getArtist());
                }
            }
        }
        return null;
    }

    public String getSlogan() {
        return null;
    }

    public String getSoundcloudUrl() {
        return soundcloudUrl;
    }

    public void setSoundcloudUrl(String soundcloudUrl) {
        this.soundcloudUrl = soundcloudUrl;
    }

    public void sortArtists(){
        // Builds a sorted copy and swaps it in, so lists handed out earlier by getArtists keep
        // their old order.
        ArrayList<Artists> newArtists = new ArrayList<Artists>(this.artists);
        java.util.Collections.sort(newArtists,new ArtistNameComparatorPrimary());
        this.artists = newArtists;
    }

    public class ArtistNameComparatorPrimary implements java.util.Comparator<Artists> {

        public int compare( Artists a, Artists b )
        {
            // Primary artists sort before non-primary ones; within each group, names compare with
            // String.compareTo, which is case-sensitive, so uppercase names come before lowercase
            // ones.
            if (a.getPrimary()&&!b.getPrimary())
                return -1;
            if (b.getPrimary()&&!a.getPrimary())
                return 1;
            return (a.getArtist().getName().compareTo(b.getArtist().getName() ));
        }
    }

    public class ArtistNameComparator implements java.util.Comparator<Artists> {

        public int compare( Artists a, Artists b )
        {
            // Plain name order used by getArtistCellImage, ignoring the primary flag.
            return (a.getArtist().getName().compareTo(b.getArtist().getName() ));
        }
    }
}
