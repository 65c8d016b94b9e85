package com.evlemex.festyvent.tools.bus;

/**
 * The find-me visibility could not be stored.
 */
public class UpdateVisibilityError {
}
