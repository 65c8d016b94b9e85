package com.evlemex.festyvent.tools.bus;

/**
 * The postcard was uploaded.
 */
public class PostcardShareSuccess {
}
