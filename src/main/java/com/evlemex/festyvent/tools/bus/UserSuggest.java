package com.evlemex.festyvent.tools.bus;

/**
 * Asks for the suggested (featured) events.
 */
public class UserSuggest {
}
