/*
 * A mutable carrier built from an event uid and then filled with device, programme and platinum
 * ids, a token, a destination and a location. These are set through setters or the public fields.
 */
package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.event.LocationLatLon;

/*****
 * Event passed when a findme hello is sent.
 */
public class FindmeSayHi {

    /**
     * deviceId has a setter but no getter, and myLocation and eventUid have neither, so readers
     * must use these public fields directly.
     */
    public Long deviceId;
    public Long programmeUid;
    public Long platinumUid;
    private String token;
    public LocationLatLon myLocation;
    public String eventUid;
    private String destination;


    /**
     * Sets only eventUid; every other field stays null until it is set.
     */
    public FindmeSayHi(String event_uid) {
        this.eventUid = event_uid;
    }

    public void setDeviceId(final Long deviceId) {
        this.deviceId = deviceId;
    }

    public Long getProgrammeUid() {
        return programmeUid;
    }

    public void setProgrammeUid(Long programmeUid) {
        this.programmeUid = programmeUid;
    }

    public Long getPlatinumUid() {
        return platinumUid;
    }

    public void setPlatinumUid(Long platinumUid) {
        this.platinumUid = platinumUid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
