/*
 * Has no fields or methods, so an instance conveys nothing beyond its type.
 */
package com.evlemex.festyvent.tools.bus;

public class RefreshLineupAreas {
}
