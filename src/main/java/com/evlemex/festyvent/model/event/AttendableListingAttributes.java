package com.evlemex.festyvent.model.event;

/**
 * How an attendable item is listed: the name and colour of its place and what to hide.
 */
public interface AttendableListingAttributes {

    public abstract String getName();

    public abstract String getColour();

    public abstract boolean hideTimes();

    public abstract boolean isPayment();

    public abstract boolean isHideCompletely();

    public abstract boolean isHideStageCompletely();

}
