package com.evlemex.festyvent.tools.net;

/**
 * The session token the backend returns in the C-Is-Authorized header. It is sent back as the
 * Authorization header and cached by CacheManager as "local/tag".
 */
public class AccessToken {
    public String accessToken;

    // for Kryo
    public AccessToken() {
    }

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
