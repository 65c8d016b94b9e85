package com.evlemex.festyvent.model.event;

import java.util.ArrayList;

/**
 * A named link. Some names carry data after a prefix, e.g. "banner:#FF0000" or "connected:12,42".
 */
public class URL {

    private String name;

    private String link;

    private ArrayList<URLOptions> options;

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public ArrayList<URLOptions> getOptions() {
        return options;
    }
}
