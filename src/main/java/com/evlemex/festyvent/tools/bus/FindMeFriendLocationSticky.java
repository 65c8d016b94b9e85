/*
 * A subclass of FindMeFriendLocation that adds no state of its own. Its second constructor
 * rebuilds an instance from another one's name, longitude and latitude.
 */
package com.evlemex.festyvent.tools.bus;

/**
 * Sticky variant of {@link FindMeFriendLocation}.
 */
public class FindMeFriendLocationSticky extends FindMeFriendLocation {


    public FindMeFriendLocationSticky(String name, double lon, double lat) {
        super(name, lon, lat);
    }

    /**
     * Copies only the name, longitude and latitude through the getters; nothing else on the source
     * is carried over.
     */
    public FindMeFriendLocationSticky(FindMeFriendLocation findMeFriendLocation) {
        super(findMeFriendLocation.getName(), findMeFriendLocation.getLon(), findMeFriendLocation.getLat());
    }
}
