/*
 * Carries a lineup count fixed at construction; nothing checks that it is zero or positive.
 */
package com.evlemex.festyvent.tools.bus;

/***
 * Number of lineups shown.
 */
public class LineupsShown {

    private int lineupsShown;

    public LineupsShown(int lineupsShown) {
        this.lineupsShown = lineupsShown;
    }

    public int getLineupsShown() {
        return lineupsShown;
    }
}
