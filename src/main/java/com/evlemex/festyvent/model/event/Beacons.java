package com.evlemex.festyvent.model.event;

import java.util.ArrayList;

/**
 * A beacon placed at the event, found by uuid, major and minor, with what it does when seen.
 */
public class Beacons {

    private int id;

    private String uuid;

    private int major;

    private int minor;

    private ArrayList<BeaconBehaviour> behaviours;

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public ArrayList<BeaconBehaviour> getBehaviours() {
        return behaviours;
    }
}
