/*
 * Read-only record of one beacon behaviour, filled from server data. It has only getters, so the
 * time window, frequency and interval are not applied here.
 */
package com.evlemex.festyvent.model.event;

import java.util.Date;

/**
 * What a beacon does between startTime and endTime. frequency is "ONCE_PER_USER" or "INTERVAL"
 * (interval in minutes).
 */
public class BeaconBehaviour {

    private long id;

    private Date startTime;

    private Date endTime;

    private boolean offlineBehaviour;

    private String frequency;

    /**
     * An int, so it reads 0 when the data sets none; by the class note it only matters when
     * frequency is "INTERVAL".
     */
    private int interval;

    private String message;

    private String deepLink;

    private boolean soundEnabled;

    public long getId() {
        return id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public boolean isOfflineBehaviour() {
        return offlineBehaviour;
    }

    public String getFrequency() {
        return frequency;
    }

    public int getInterval() {
        return interval;
    }

    public String getMessage() {
        return message;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }
}
