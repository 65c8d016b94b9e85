package com.evlemex.festyvent.tools.bus;

/**
 * Sticky marker: the performer page shows the Spotify no-premium dialog.
 */
public class OpenNoPremiumDialogPerformanceActivity {
}
