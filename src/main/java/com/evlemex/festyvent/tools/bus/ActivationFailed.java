package com.evlemex.festyvent.tools.bus;

/**
 * Sent when a shared schedule could not be fetched or activated.
 */
public class ActivationFailed {
}
