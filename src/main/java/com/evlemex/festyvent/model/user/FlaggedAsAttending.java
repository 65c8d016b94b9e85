package com.evlemex.festyvent.model.user;

import com.evlemex.festyvent.model.event.Lineup;

import java.util.ArrayList;

/**
 * A friend's shared schedule: the friend's name and the lineups they go to.
 */
public class FlaggedAsAttending {

    private String userName;
    private ArrayList<Lineup> lups = new ArrayList<Lineup>();

    public String getUserName() {
        return userName;
    }

    public ArrayList<Lineup> getLups() {
        return lups;
    }

    /**
     * True when one of the friend's lineups is the given one (Lineup.isEqual).
     */
    public boolean containLineup(Lineup lineup) {
        if (lups != null) {
            for (Lineup l : lups) {
                if (l != null && l.isEqual(lineup)) {
                    return true;
                }
            }
        }
        return false;
    }
}
