/*
 * Pairs an event id with a visibility label chosen from a list position.
 */
package com.evlemex.festyvent.tools.bus;

/***
 * Event bus object used when choosing findme visibility
 */
public class WhoCanFindMeChoice {

    private String visibility;
    private String eventid;

    public WhoCanFindMeChoice(String event_id) {
        eventid = event_id;
    }

    public String getVisibility() {
        return visibility;
    }

    /**
     * Maps a position to a fixed label: 0 gives VISIBLE, 1 gives PERMISSION, 2 gives HIDDEN, and
     * any other value, such as -1 or 3, falls back to VISIBLE. Until this method is called,
     * getVisibility returns null.
     */
    public void setVisibility(int positionChoice) {
        switch (positionChoice) {
            case 0: {
                visibility = "VISIBLE";
                break;
            }
            case 1: {
                visibility = "PERMISSION";
                break;
            }
            case 2: {
                visibility = "HIDDEN";
                break;
            }
            default:
                visibility = "VISIBLE";
        }
    }

    public String getEvent_id() {
        return eventid;
    }

    public void setEvent_id(String event_id) {
        this.eventid = event_id;
    }
}
