/*
 * Holds a list of shared attendance records received as a server wrapper and finds which of an
 * event's lineups appear in them. getFriendsAttendingLineups pools the lineups of every record,
 * then walks each area of the event and keeps the event's own Lineup objects that isEqual reports
 * as matching a pooled one. The ETag and expiry members of ServerWrapper hold nothing: the getters
 * return null and the setters discard their argument.
 */
package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.ServerWrapper;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.user.FlaggedAsAttending;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivatedSchedulesResponse implements ServerWrapper {

    private ArrayList<FlaggedAsAttending> sharedSchedules = new ArrayList<FlaggedAsAttending>();

    public ArrayList<FlaggedAsAttending> getSharedSchedules() {
        return sharedSchedules;
    }

    public void setSharedSchedules(ArrayList<FlaggedAsAttending> sharedSchedules) {
        this.sharedSchedules = sharedSchedules;
    }

    /**
     * Returns the event's Lineup instances, not the pooled copies. The inner loop does not stop at
     * the first match, so if two pooled entries both match one event lineup, that lineup is added
     * twice. The result is empty when there are no records, the records hold no lineups, or
     * singleEvent is null.
     */
    public List<Lineup> getFriendsAttendingLineups(SingleEvent singleEvent) {
        List<Lineup> lineupList = new ArrayList<>();

        ArrayList<FlaggedAsAttending> sharedSchedulesList = getSharedSchedules();
        List<Lineup> friendsLineups = new ArrayList<Lineup>();

        if (sharedSchedulesList != null && sharedSchedulesList.size() > 0) {
            for (FlaggedAsAttending flaggedAsAttending : sharedSchedulesList) {
                friendsLineups.addAll(flaggedAsAttending.getLups());
            }
        }

        if (friendsLineups.size() > 0 && singleEvent != null) {
            //need list of stages to link to friends
            for (Areas areas : singleEvent.getAreas()) {
                for (Lineup lineup : areas.getLineup()) {
                    for (Lineup friendLineup : friendsLineups) {
                        if (lineup.isEqual(friendLineup)) {
                            lineupList.add(lineup);
                        }
                    }
                }
            }
        }

        return lineupList;
    }

    @Override
    public String getEtag() {
        return null;
    }

    @Override
    public void setEtag(String eTag) {

    }

    @Override
    public Calendar getExpired() {
        return null;
    }

    @Override
    public void setExpired(Calendar expired) {

    }

}
