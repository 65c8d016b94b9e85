package com.evlemex.festyvent.tools;

import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Lineup;

/**
 * Sticky: the lineup entry and its stage that the performance screen was opened for.
 */
public class PerformanceLineupStage {

    private Lineup lineup;
    private Areas areas;

    public PerformanceLineupStage(Lineup lineup, Areas areas) {
        this.lineup = lineup;
        this.areas = areas;
    }

    public Lineup getLineup() {
        return lineup;
    }

    public Areas getAreas() {
        return areas;
    }
}
