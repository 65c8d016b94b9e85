package com.evlemex.festyvent.model.event;

/**
 * The row content of an attendable item in a listing: name, slogan and images.
 */
public interface AttendingListingInterface {

    public abstract long getId();

    public abstract String getName();

    public abstract String getSlogan();

    public abstract Images getCellImage();

    public abstract String getImage();

}
