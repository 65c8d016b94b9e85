package com.evlemex.festyvent.tools.bus;

/**
 * The location was sent to the friend who asked for it.
 */
public class FindmeSayHiSuccess {
}
