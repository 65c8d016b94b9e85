package com.evlemex.festyvent.tools.bus;

/**
 * The account changes were stored.
 */
public class UserUpdateSuccess {
}
