package com.evlemex.festyvent.model.search;

/**
 * Result of a text or tag search, or the upcoming events when nothing was searched for.
 */
public class EventSearchUpcoming extends EventSearch {
}
