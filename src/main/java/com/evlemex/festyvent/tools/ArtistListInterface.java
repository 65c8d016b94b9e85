package com.evlemex.festyvent.tools;

import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.URL;

import java.util.ArrayList;

/**
 * An item shown as a list of pages on the performer screen (a sponsor, or a performance followed
 * by its artists). Each getter takes the page index.
 */
public interface ArtistListInterface {

    int getSize();

    String getId(int page);

    String getName(int page);

    String getBio(int page);

    String getBackground();

    ArrayList<URL> getUrls(int page);

    URL getUrl(int page, String type);

    ArrayList<Images> getMediaImages(int page);

    String searchForSoundCloud(int page);

    String getImage();

    String getFbUrl(int page);

    String getTwitterUrl(int page);

    String getInstagramHandle(int page);
}
