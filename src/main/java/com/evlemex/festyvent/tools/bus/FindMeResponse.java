package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.event.LocationLatLon;

/**
 * Answer to UserContactLocate. status is SUCCESS (with the friend's name and lastKnown position),
 * FAILED or PENDING; success is false when the request itself failed.
 */
public class FindMeResponse {

    private boolean success = true;
    private String status;
    private String name;
    private LocationLatLon lastKnown;

    public FindMeResponse() {
    }

    public FindMeResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public LocationLatLon getLastKnown() {
        return lastKnown;
    }
}
