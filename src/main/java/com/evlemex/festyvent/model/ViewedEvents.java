/*
 * Records events the user has viewed, keyed by uid. Each entry is a trimmed copy, so adding
 * another event with the same uid replaces the earlier one.
 */
package com.evlemex.festyvent.model;

import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewedEvents {
   private HashMap<String, Events> events = new HashMap<>();

    /**
     * Copies only the display fields; the source's isLockedEvent value is stored as the restricted
     * flag.
     */
    public void addEvent(Events event) {
        Events tmp = new Events();
        tmp.setUid(event.getUid());
        tmp.setOfficialEnd(event.getOfficialEnd());
        tmp.setOfficialStart(event.getOfficialStart());
        tmp.setImage(event.getImage());
        tmp.setThumbnailImage(event.getThumbnailImage());
        tmp.setName(event.getName());
        tmp.setShortDescription(event.getShortDescription());
        tmp.setRestricted(event.isLockedEvent());
        events.put(event.getUid(), tmp);
    }


    /**
     * Builds a new list from the map values, so the order follows HashMap iteration, not the order
     * events were added.
     */
    public ArrayList<Events> getEvents() {
        return new ArrayList<>(events.values());
    }

    /**
     * Drops the events the given user attends; user must be non-null.
     */
    public ArrayList<Events> getEvents(ServerUser user) {
        ArrayList<Events> toReturn = new ArrayList<>();
        for(Events event : getEvents()) {
            if(!user.isAttending(event)) {
                toReturn.add(event);
            }
        }
        return toReturn;
    }
}
