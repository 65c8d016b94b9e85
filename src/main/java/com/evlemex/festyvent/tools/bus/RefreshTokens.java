package com.evlemex.festyvent.tools.bus;

/**
 * Asks for the sign-in tokens to be refreshed.
 */
public class RefreshTokens {
}
