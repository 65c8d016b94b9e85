/*
 * Adapts a sponsor record to the artist-list and social-feed interfaces so sponsors can appear as
 * ad items among artists. The record holds a name, description, id, URL list and role-tagged
 * images. Lookups by image role and URL name ignore case and return the first match, and most
 * interface methods are built on those two lookups. The user-group arguments are ignored
 * throughout. Methods in the nulled region return null because a sponsor has no date, text or
 * social handles.
 */
package com.evlemex.festyvent.model.event;

import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.tools.ArtistListInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Sponsors implements ArtistListInterface, SocialItem {

    private String description;

    private long id;

    private String idString;

    private ArrayList<URL> urls;

    private ArrayList<Images> images;

    private String name;

    private String showInTab;

    @Override
    public long getStableId()
    {
        return this.id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public ArrayList<URL> getUrls() {
        return urls;
    }

    public void setUrls(ArrayList<URL> urls) {
        this.urls = urls;
    }

    public ArrayList<Images> getImages() {
        return images;
    }

    public void setImages(ArrayList<Images> images) {
        this.images = images;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Scans images in order and returns the first whose role equals imageType ignoring case,
     * skipping entries with a null role; returns null when images is null or nothing matches.
     * imageType must not be null, since toUpperCase is called on it.
     */
    public Images getImage(String imageType)
    {
        if (images != null) {
            for (int i =0; i < images.size(); i++) {
                if (images.get(i).getRole() != null && images.get(i).getRole().toUpperCase().equals(imageType.toUpperCase())) {
                    return images.get(i);
                }
            }
        }
        return null;
    }
    /**
     * The null check sits in the loop condition, so a missing list simply ends the loop and the
     * method falls through to null.
     */
    public URL getUrl(String urlName)
    {
        for (int i =0; urls != null && i < urls.size(); i++) {
            if (urls.get(i).getName().toUpperCase().equals(urlName.toUpperCase()))
                return urls.get(i);
        }
        return null;
    }
    /**
     * Renders the numeric id as a decimal string, e.g. id 42 gives "42".
     */
    @Override
    public String getId(int userGroupId) {
        return ""+id;
    }

    @Override
    public String getName(int userGroupId) {
        return name;
    }

    @Override
    public String getBio(int userGroupId) {
        return description;
    }

    /**
     * Prefers the BACKGROUND_IMAGE uri and falls back to the ARTIST_CELL uri when there is no
     * background image or its uri is null; returns null if neither gives one.
     */
    @Override
    public String getBackground() {
        Images backgroundImage = getImage("BACKGROUND_IMAGE");
        String background = backgroundImage != null ? backgroundImage.getUri() : null;
        if (background == null && getImage("ARTIST_CELL") != null)
            background = getImage("ARTIST_CELL").getUri();
        return background ;
    }

    @Override
    public ArrayList<URL> getUrls(int userGroupId) {
        return urls;
    }

    @Override
    public URL getUrl(int userGroupId, String name) {
        return getUrl(name);
    }

    @Override
    public String searchForSoundCloud(int userGroupId) {
        return searchForSoundcloud();
    }

    /**
     * The small ad image's uri serves as the list image; null when the sponsor has no
     * SPONSOR_ADSMALL image.
     */
    @Override
    public String getImage() {
        Images small = getImage("SPONSOR_ADSMALL");
        return small != null ? small.getUri() : null;
    }

    /**
     * Collects whichever of the small, full and medium ad images exist, shuffles them and returns
     * the first, so repeated calls can give different ads. With none present the list is empty and
     * get(0) throws IndexOutOfBoundsException, so callers need at least one ad image.
     */
    public Images getAds()
    {

        ArrayList<Images> adList = new ArrayList<>();
        if (getImage("SPONSOR_ADSMALL") != null)
            adList.add(getImage("SPONSOR_ADSMALL"));
        if (getImage("SPONSOR_ADFULL") != null)
            adList.add(getImage("SPONSOR_ADFULL"));
        if (getImage("SPONSOR_ADMEDIUM") != null)
            adList.add(getImage("SPONSOR_ADMEDIUM"));
        Collections.shuffle(adList);
        return adList.get(0);
    }
    /**
     * Returns a new list of every image whose role is MEDIA_IMAGE in any case, in stored order; it
     * is empty, not null, when images is null.
     */
    @Override
    public ArrayList<Images> getMediaImages(int notUser)
    {
        ArrayList<Images> mediaImages = new ArrayList<>();
        for (int i = 0; images != null && i < images.size(); i++) {
            if (images.get(i).getRole() != null && images.get(i).getRole().toUpperCase().equals("MEDIA_IMAGE"))
                mediaImages.add(images.get(i));
        }
        return  mediaImages;
    }

    /**
     * Link of the first stored URL, or null when the list is null or empty.
     */
    @Override
    public String getUrl() {
        if (urls != null && urls.size() > 0)
            return urls.get(0).getLink();
        return null;
    }

    /**
     * Reports this item as an ad view type that takes a single slot.
     */
    @Override
    public ViewTypes getType() {
        return ViewTypes.AD;
    }

    @Override
    public int getSize() {
        return 1;
    }

    public String searchForSoundcloud() {
        return null;
    }


    public String getShowInTab() {
        return showInTab;
    }

    public void setShowInTab(String showInTab) {
        this.showInTab = showInTab;
    }

    public boolean isLocked() {
        return locked;
    }

    private boolean locked;
    private int order;

    public int getOrder() {
        return order;
    }

//region Nulled
    @Override
    public Date getDate() {
        return null;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public String getFbUrl(int userGroupId) {
        return null;
    }

    @Override
    public String getInstagramHandle(int userGroupId) {
        return null;
    }

    @Override
    public String getTwitterUrl(int userGroupId) {
        return null;
    }

    @Override
    public String getHandle() {
        return null;
    }

    @Override
    public String getIcon() {
        return null;
    }
//endregion

}
