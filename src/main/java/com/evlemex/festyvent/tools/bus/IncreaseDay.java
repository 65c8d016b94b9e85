package com.evlemex.festyvent.tools.bus;

/**
 * Event passed to sub class of the event viewpager that we are on a new Schedule Day.
 */
public class IncreaseDay {

    private int setPosition;

    /**
     * -1 marks that no position was supplied to the receiver.
     */
    public IncreaseDay() {
        this.setPosition = -1;
    }

    public IncreaseDay(int position) {
        this.setPosition = position;
    }

    public int getSetPosition() {
        return setPosition;
    }

}
