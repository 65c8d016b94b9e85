package com.evlemex.festyvent.tools.bus;

/**
 * Asks for an interstitial ad to be shown.
 */
public class ShowInterstitial {
}
