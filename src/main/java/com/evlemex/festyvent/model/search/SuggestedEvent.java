package com.evlemex.festyvent.model.search;

/**
 * The recommended (or, in a programme, featured) events.
 */
public class SuggestedEvent extends EventSearch {
}
