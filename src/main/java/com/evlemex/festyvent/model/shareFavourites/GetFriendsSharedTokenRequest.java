package com.evlemex.festyvent.model.shareFavourites;

/**
 * Accepts a friend's shared schedule: the token comes from the friend's share link.
 */
public class GetFriendsSharedTokenRequest {

    private String token;

    public GetFriendsSharedTokenRequest(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
