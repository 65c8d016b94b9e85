package com.evlemex.festyvent.tools.bus;

/**
 * The phone number was stored on the server.
 */
public class PhoneNumberUpdateSuccess {
}
