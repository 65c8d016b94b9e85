package com.evlemex.festyvent.tools.bus;

/**
 * Asks the timeline to load its video again.
 */
public class YoutubeRetryLoad {
}
