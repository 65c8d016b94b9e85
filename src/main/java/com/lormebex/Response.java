package com.lormebex;

/** The result of a successful shorten call in the {@link Shortener} */
public class Response {

    private String bitlink;

    /** Package-private, like {@link Error}: responses are only created inside com.lormebex. */
    Response(String bitlink) {
        this.bitlink = bitlink;
    }

    /**
     * @return The short link, or null when the service sent none
     */
    public String getBitlink() {
        return bitlink;
    }
}
