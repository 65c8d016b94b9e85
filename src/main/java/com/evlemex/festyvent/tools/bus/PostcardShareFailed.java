package com.evlemex.festyvent.tools.bus;

/**
 * The postcard upload failed.
 */
public class PostcardShareFailed {
}
