package com.evlemex.festyvent.model.event;

/**
 * Held in Areas.bounds; nothing reads its content.
 */
public class Bounds {
}
