/*
 * Groups one day's lineups under a date label. The list passed in is stored by reference, so later
 * changes to it show here.
 */
package com.evlemex.festyvent.model.event;

import java.util.ArrayList;

/**
 * The lineups of one day, labelled with that day.
 */
public class MyDailyLineUps {

    private String date;

    private ArrayList<Lineup> lineups;

    public MyDailyLineUps() {
    }

    public MyDailyLineUps(String date, ArrayList<Lineup> lineups) {
        this.date = date;
        this.lineups = lineups;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<Lineup> getLineups() {
        return lineups;
    }
}
