package com.evlemex.festyvent.tools.bus;

/**
 * Asks the event screen to show the banner ad at this url.
 */
public class NativeAdRequest {

    private String url;

    public NativeAdRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
