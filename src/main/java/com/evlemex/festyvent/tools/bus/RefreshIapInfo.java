package com.evlemex.festyvent.tools.bus;

/**
 * Sent after a purchase result, so the lineup refreshes its paid state.
 */
public class RefreshIapInfo {
}
