package com.evlemex.festyvent.model;

import android.content.Context;

import java.util.Date;

/**
 * Something a user can mark as going to: an event or a lineup.
 */
public interface AttendableObject {

    public abstract Date getOfficialStart();

    public abstract String getLocalMonth();

    public abstract String getLocalWeekDate();

    public abstract String getLocalWeekDate(Context context);

    public abstract String getLocalHour();

}
