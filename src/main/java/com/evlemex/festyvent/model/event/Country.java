/*
 * Wraps a country name; Programme returns it from getCountry.
 */
package com.evlemex.festyvent.model.event;

public class Country {

    private String name;

    public String getName() {
        return name;
    }
}
