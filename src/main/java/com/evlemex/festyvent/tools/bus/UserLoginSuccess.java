package com.evlemex.festyvent.tools.bus;

/**
 * The user has logged in.
 */
public class UserLoginSuccess {
}
