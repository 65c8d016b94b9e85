package com.evlemex.festyvent.model;

import java.util.Date;

/**
 * Something that can be written to the device calendar. The event argument is the event that holds
 * this entry, for lookups of location, time zone and uid.
 */
public interface CalenderEvent {

    public abstract String getName();

    public abstract String getShortDescription();

    public abstract Date getOfficialStart();

    public abstract Date getOfficialEnd();

    public abstract String getCalendarUid(CalenderEvent event);

    public abstract String getCalendarLocation(CalenderEvent event);

    public abstract String getTz(CalenderEvent event);

}
