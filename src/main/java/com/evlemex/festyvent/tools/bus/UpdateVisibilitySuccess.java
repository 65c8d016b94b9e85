package com.evlemex.festyvent.tools.bus;

/**
 * The find-me visibility was stored.
 */
public class UpdateVisibilitySuccess {
}
