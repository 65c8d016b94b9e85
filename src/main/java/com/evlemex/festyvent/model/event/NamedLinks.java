/*
 * A read-only name and link pair, as Programme returns from getNamedLinks.
 */
package com.evlemex.festyvent.model.event;

public class NamedLinks {

    private String name;

    private String link;

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
