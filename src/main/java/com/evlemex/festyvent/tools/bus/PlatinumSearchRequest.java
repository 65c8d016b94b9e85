package com.evlemex.festyvent.tools.bus;

/**
 * Sticky request to filter the platinum shows by this text.
 */
public class PlatinumSearchRequest {

    private String searchString;

    public PlatinumSearchRequest(String searchString) {
        this.searchString = searchString;
    }

    public String getSearchString() {
        return searchString;
    }
}
