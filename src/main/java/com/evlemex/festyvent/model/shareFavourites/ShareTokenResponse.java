package com.evlemex.festyvent.model.shareFavourites;

/**
 * The token that goes into my "share my schedule" link.
 */
public class ShareTokenResponse {

    private String token;

    public ShareTokenResponse() {
    }

    public ShareTokenResponse(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
