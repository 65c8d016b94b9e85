package com.evlemex.festyvent.tools.bus;

/****
 * get the feed from getsocial
 */
public class GetSocialFeedRequest {
    /**
     * Has no fields; the type itself is the whole request.
     */
    public GetSocialFeedRequest() {
    }
}
