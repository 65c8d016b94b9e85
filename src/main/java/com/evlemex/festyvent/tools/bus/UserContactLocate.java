package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.event.LocationLatLon;

/**
 * Asks where the friend with this phone number is at the event; location is the user's own.
 */
public class UserContactLocate {

    private String eventUid;
    private LocationLatLon location;
    private String phoneNumber;
    private String name;

    public UserContactLocate(String eventUid, LocationLatLon location, String phoneNumber, String name) {
        this.eventUid = eventUid;
        this.location = location;
        this.phoneNumber = phoneNumber;
        this.name = name;
    }

    public String getEventUid() {
        return eventUid;
    }

    public LocationLatLon getLocation() {
        return location;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }
}
