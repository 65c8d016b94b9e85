/*
 * Carries the id of a user to block. The accessors are named getUserId and setUserId, but they
 * read and write blockedUserId.
 */
package com.evlemex.festyvent.tools.bus;

public class GetSocialBlockUserRequest {

    private String blockedUserId;

    public GetSocialBlockUserRequest(String userId) {
        this.blockedUserId = userId;
    }

    public String getUserId() {
        return blockedUserId;
    }

    public void setUserId(String userId) {
        this.blockedUserId = userId;
    }
}
