/*
 * Holds one performer parsed from server data and serves two views of it: the artist list, which
 * asks per page, and the performers grid, which asks for a cell type. getSize is 1, so every
 * page-taking method ignores its page argument and returns the plain field or lookup. Images and
 * URLs are found by a linear scan that ignores case, and the first match wins.
 */
package com.evlemex.festyvent.model.event;

import com.evlemex.festyvent.tools.ArtistListInterface;
import com.evlemex.festyvent.view.custom_adapters.PerformersGridCell;

import java.util.ArrayList;

/**
 * A performer. As an artist-list item it has a single page (page 0, itself), and as a grid cell it
 * is an ARTIST cell.
 */
public class Artist implements ArtistListInterface, PerformersGridCell {

    private long id;

    private String name;

    private String bio;

    /**
     * Tags separated by ';' or ','.
     */
    private String tag;

    /**
     * Lower values are listed first.
     */
    private Integer priority = 0;

    private ArrayList<String> genres;

    /**
     * Starts as an empty list, so a freshly built artist has no images rather than a null list.
     */
    private ArrayList<Images> images = new ArrayList<>();

    private ArrayList<URL> urls;

    private String soundcloudUrl;

    private String fbUrl;

    private String twitterUrl;

    private String instagramHandle;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBio() {
        return bio;
    }

    public String getTag() {
        return tag;
    }

    public Integer getPriority() {
        return priority;
    }

    public ArrayList<String> getGenres() {
        return genres;
    }

    public ArrayList<Images> getImages() {
        return images;
    }

    public ArrayList<URL> getUrls() {
        return urls;
    }

    public String getSoundcloudUrl() {
        return soundcloudUrl;
    }

    /**
     * Returns the soundcloudUrl field as it is; the URL list is not searched.
     */
    public String searchForSoundcloud() {
        return soundcloudUrl;
    }

    public String getFbUrl() {
        return fbUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getInstagramHandle() {
        return instagramHandle;
    }

    /**
     * Returns the first image whose role matches, ignoring case, or null.
     */
    public Images getImage(String role) {
        if (images != null) {
            for (Images image : images) {
                if (image.getRole() != null && image.getRole().equalsIgnoreCase(role)) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first URL whose name matches, ignoring case, or null.
     */
    public URL getUrl(String type) {
        if (urls != null) {
            for (URL url : urls) {
                if (url.getName() != null && url.getName().equalsIgnoreCase(type)) {
                    return url;
                }
            }
        }
        return null;
    }

    /**
     * Ids of connected artists, from the first URL named "connected:<id>,<id>...". Null when there
     * is none.
     */
    public String[] getConnections() {
        // For example a URL named "connected:12,42" gives {"12", "42"}. Pieces are not trimmed, so
        // "connected:12, 42" gives " 42", and a bare "connected:" gives one empty string. Null
        // entries in urls are skipped.
        if (urls != null) {
            for (URL url : urls) {
                if (url != null && url.getName() != null && url.getName().startsWith("connected:")) {
                    return url.getName().substring("connected:".length()).split(",");
                }
            }
        }
        return null;
    }

    @Override
    public int getSize() {
        return 1;
    }

    /**
     * The page is ignored, and the numeric id is returned as decimal text, e.g. 42 gives "42".
     */
    @Override
    public String getId(int page) {
        return "" + id;
    }

    @Override
    public String getName(int page) {
        return name;
    }

    @Override
    public String getBio(int page) {
        return bio;
    }

    /**
     * Link of the first BACKGROUND_IMAGE image, or null when there is none.
     */
    @Override
    public String getBackground() {
        Images image = getImage("BACKGROUND_IMAGE");
        return image != null ? image.getUri() : null;
    }

    @Override
    public ArrayList<URL> getUrls(int page) {
        return urls;
    }

    @Override
    public URL getUrl(int page, String type) {
        return getUrl(type);
    }

    @Override
    public String searchForSoundCloud(int page) {
        return searchForSoundcloud();
    }

    /**
     * The grid cell picture: the link of the first ARTIST_CELL image, or null.
     */
    @Override
    public String getImage() {
        Images image = getImage("ARTIST_CELL");
        return image != null ? image.getUri() : null;
    }

    /**
     * Builds a new list on each call with every MEDIA_IMAGE image in order. The list is empty,
     * never null, when images is null or holds no media. The constant comes first in
     * equalsIgnoreCase, so an image with a null role is skipped.
     */
    @Override
    public ArrayList<Images> getMediaImages(int page) {
        ArrayList<Images> mediaImages = new ArrayList<>();
        if (images != null) {
            for (Images image : images) {
                if ("MEDIA_IMAGE".equalsIgnoreCase(image.getRole())) {
                    mediaImages.add(image);
                }
            }
        }
        return mediaImages;
    }

    @Override
    public String getFbUrl(int page) {
        return fbUrl;
    }

    @Override
    public String getTwitterUrl(int page) {
        return twitterUrl;
    }

    @Override
    public String getInstagramHandle(int page) {
        return instagramHandle;
    }

    /**
     * Makes the performers grid draw this entry as an artist cell; getArtist hands back this same
     * object.
     */
    @Override
    public ViewTypes getType() {
        return ViewTypes.ARTIST;
    }

    @Override
    public Artist getArtist() {
        return this;
    }
}
