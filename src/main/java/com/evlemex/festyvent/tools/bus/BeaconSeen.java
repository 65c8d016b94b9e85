/*
 * Holds one beacon sighting: its UUID, major and minor identifiers and an optional time, together
 * with whatever it inherits from EventUid.
 */
package com.evlemex.festyvent.tools.bus;

import java.util.Date;

/**
 * A beacon was seen; also the body of POST user/beacon.
 */
public class BeaconSeen extends EventUid {

    private String uuid;
    private int major;
    private int minor;
    /**
     * The constructor does not set this, so it stays null until setTimestamp is called.
     */
    private Date timestamp;

    public BeaconSeen(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getBeaconUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
