package com.evlemex.festyvent.tools.bus;

/**
 * Asks the server to unblock every social user the user has blocked.
 */
public class GetSocialUnblockAllRequest {
}
