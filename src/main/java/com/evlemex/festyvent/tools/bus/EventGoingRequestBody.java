/*
 * Plain mutable holder for an official start and end string pair. The no-argument constructor
 * leaves both null, so callers using it must fill them through the setters.
 */
package com.evlemex.festyvent.tools.bus;

public class EventGoingRequestBody {

    private String officialStart;
    private String officialEnd;

    public EventGoingRequestBody() {
    }

    /**
     * Stores both strings as given, with no check of their format.
     */
    public EventGoingRequestBody(String officialStart, String officialEnd) {
        this.officialStart = officialStart;
        this.officialEnd = officialEnd;
    }

    public String getOfficialStart() {
        return officialStart;
    }

    public void setOfficialStart(String officialStart) {
        this.officialStart = officialStart;
    }

    public String getOfficialEnd() {
        return officialEnd;
    }

    public void setOfficialEnd(String officialEnd) {
        this.officialEnd = officialEnd;
    }
}
