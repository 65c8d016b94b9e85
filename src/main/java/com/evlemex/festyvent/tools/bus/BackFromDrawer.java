package com.evlemex.festyvent.tools.bus;

/**
 * Sticky marker: the back press comes from the drawer's main-screen entry.
 */
public class BackFromDrawer {
}
