/*
 * Keeps a mutable list of map locations tied to one event identifier, which is fixed at
 * construction, with helpers to add and remove entries.
 */
package com.evlemex.festyvent.model.event;

import java.util.ArrayList;
import java.util.List;

public class UserDefinedLocations {

    public List<MapLocations> getLocations() {
        return this.locations;
    }

    public void setLocations(List<MapLocations> locations) {
        this.locations = locations;
    }

    private List<MapLocations> locations;

    public UserDefinedLocations(String userDefinedFestivalId)
    {
        this.eventUId = userDefinedFestivalId;
        this.locations = new ArrayList<>();
    }

    public String getEventUId() {
        return eventUId;
    }

    private String eventUId;



    public void addLocation(MapLocations location)
    {
        this.locations.add(location);
    }

    /**
     * Does nothing for null or absent locations; remove drops only the first element equal to l,
     * so an earlier duplicate stays.
     */
    public void removeLocation(MapLocations l)
    {
        if (l != null && this.locations.contains(l))
        {
            this.locations.remove(l);
        }
    }
}
