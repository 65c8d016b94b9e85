/*
 * Read-only post of the social timeline. No setter writes its fields, so they are filled from
 * outside, and the SocialItem getters return them as they stand. getType always answers SOCIAL,
 * which picks the post row's view type, and getStableId hands out the post's own id.
 */
package com.evlemex.festyvent.model.social;

import java.util.Date;

/**
 * A social media post of the event's timeline, as the timeline service sends it.
 */
public class SocialElement implements SocialItem {

    private long id;
    private Date date;
    private String text;
    private String name;
    private String handle;
    private String icon;
    private String image;
    private String url;

    @Override
    public ViewTypes getType() {
        return ViewTypes.SOCIAL;
    }

    @Override
    public long getStableId() {
        return id;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHandle() {
        return handle;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
