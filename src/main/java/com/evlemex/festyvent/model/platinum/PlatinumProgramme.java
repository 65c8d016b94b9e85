/*
 * Holds one promoted programme with its list of Events and offers lookups over that list.
 * filterEvents and getEventsNearLocation keep only events whose official start is after a moment
 * exactly 24 hours before now. They then match by text or by distance from a point, and return a
 * new list sorted by ascending official start. containsEvent tests membership through equals, and
 * conteinEventWithId tests it by uid string.
 */
package com.evlemex.festyvent.model.platinum;

import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.tools.DistanceCalculator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class PlatinumProgramme  {

	private long uid;
	private String name;
	private String image;
	private boolean bigImage;
	private int promoOrder;
	private String uidString;
	private ArrayList<Events> events;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public boolean isBigImage() {
		return bigImage;
	}

	public void setBigImage(boolean bigImage) {
		this.bigImage = bigImage;
	}

	public int getPromoOrder() {
		return promoOrder;
	}

	public void setPromoOrder(int promoOrder) {
		this.promoOrder = promoOrder;
	}

	public String getUidString() {
		return uidString;
	}

	public void setUidString(String uidString) {
		this.uidString = uidString;
	}

	public ArrayList<Events> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<Events> events) {
		this.events = events;
	}


    /**
     * An empty searchText returns an empty list without reading events; a null searchText or null
     * events list throws NullPointerException. Matching is a case-insensitive substring test on
     * name or street address, so "park" matches a name of "Hyde Park Corner".
     */
    public ArrayList<Events> filterEvents(String searchText) {
        ArrayList<Events> filteredEvents = new ArrayList<>();

        if (!searchText.isEmpty()) {
            for (Events event : this.events) {

                // This is the current time minus 86,400,000 ms, not midnight. At 15:00 the cutoff
                // is 15:00 yesterday, so an event that started at 16:00 yesterday still passes. It
                // is recomputed for each event.
                Date toDayWithoutTime =  new Date(Calendar.getInstance().getTime().getTime() - 86400L * 1000L);
                if (event.getOfficialStart().after(toDayWithoutTime) && ((event.getName() != null && event.getName().toLowerCase().contains(searchText.toLowerCase())) || (event.getStreetAddress() != null && event.getStreetAddress().toLowerCase().contains(searchText.toLowerCase())))) {

                    filteredEvents.add(event);
                }
            }

        }

        // The sort runs even on an empty list; an event with a null official start would throw in
        // the filter before reaching here.
        Collections.sort(filteredEvents, new Comparator<Events>() {
                          public int compare(Events a, Events b) {
                              return a.getOfficialStart().compareTo(b.getOfficialStart());
                          }
                      });



        return filteredEvents;
    }

    public boolean containsEvent(Events event) {
        // Membership depends on how Events defines equals; a null list gives false instead of
        // throwing.
        return this.events != null && this.events.contains(event);
    }

    /**
     * Events without a location are skipped, but a null events list throws. The distance must be
     * strictly less than the limit, in whatever unit DistanceCalculator.distance returns. The
     * point is passed as latitude then longitude, in the same order as the event's getLat and
     * getLon.
     */
    public ArrayList<Events> getEventsNearLocation(double latitude, double longtitude, int distance) {
        ArrayList<Events> filteredEvents = new ArrayList<>();
        for (Events event : this.events) {
            if (event.getLocation() != null){
                Date toDayWithoutTime =  new Date(Calendar.getInstance().getTime().getTime() - 86400L * 1000L);
                if (event.getOfficialStart().after(toDayWithoutTime) && DistanceCalculator.distance(latitude, longtitude, event.getLocation().getLat(), event.getLocation().getLon()) < distance) {
                    filteredEvents.add(event);
                }
            }
        }

        Collections.sort(filteredEvents, new Comparator<Events>() {
            public int compare(Events a, Events b) {
                return a.getOfficialStart().compareTo(b.getOfficialStart());
            }
        });

        return filteredEvents;
    }

    /**
     * Compares each event's uid string with equals, so an event whose getUid is null throws. A
     * null list or null eventId gives false.
     */
    public boolean conteinEventWithId(String eventId){
        if (events != null) {
            for (Events currentEvent: events ) {
                if (currentEvent.getUid().equals(eventId)){
                    return true;
                }
            }
        }
        return false;
    }
}
