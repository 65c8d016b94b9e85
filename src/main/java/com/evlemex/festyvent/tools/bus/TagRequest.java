package com.evlemex.festyvent.tools.bus;

/**
 * Asks for the list of event tags.
 */
public class TagRequest {
}
