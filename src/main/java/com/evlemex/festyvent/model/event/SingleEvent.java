/*
 * Holds one festival's data (areas with their lineups, performances with their artists, sponsors,
 * images, named links, map data and permission config strings) and answers lookups by joining
 * these lists on performance id. Lineup entries inside each area carry a performance whose id is
 * matched against the top-level performances list, and populatePerformanceFromLineup copies URL
 * data from the lineup's copy onto the top-level object. Artist listings are built once by
 * getAllArtists and cached; the tag and name searches filter those cached lists. Day listing steps
 * from the official start to the official end one day at a time and keeps days on which a visible
 * area has a lineup. The performance cache and both artist caches are filled on first use, and
 * none of the setters reset them.
 */
package com.evlemex.festyvent.model.event;

import android.content.Context;
import android.util.LongSparseArray;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.ServerWrapper;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.custom_serializable_models.Genre;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Class which returns information about the selected event
 * This is also the wrapper for all the main events
 * - areas -> lineup for instance
 *
 */
public class SingleEvent extends Events implements ServerWrapper, TypedEvent {
    private String shareFavouritesPermissionConfig;
    private String calendarPermissionConfig;
    private String locationPermissionConfig;
    private String mobileAdvertisingPermissionConfig;
    private String contactsPermissionConfig;

    private String termsAndConditionsConfig;

    private String officialStartString;
    private String officialEndString;

    private String longDescription;
    private String postalCode;


    private Country country;

    private String homepageUrl;
    private String twitterHandle;
    private String fbId;
    private String hashTag;

    private ArrayList<Zone> zones;
    private ArrayList<Images> images;

    private ArrayList<Sponsors> sponsors;

    /**
     * Cache from performance id to the populated performance, created lazily and filled only by
     * getPerformanceForLineup.
     */
    private LongSparseArray<Performances> performancesMap;

    /**
     * Both artist caches are assigned together in getAllArtists, so a non-null value here is taken
     * to mean the tag list is built as well.
     */
    ArrayList<Artist> cachedAllArtists;
    ArrayList<Artist> cachedAllArtistsForTags;

    private ArrayList<Areas> areas;
    private ArrayList<Performances> performances;

    private ArrayList<MapBounds> mapBounds;

    private ArrayList<Beacons> beacons;

    private ArrayList<MapLocations> mapLocations;

    private ArrayList<NamedLinks> namedLinks;

    private Theme theme;

    private boolean beaconsActive;

    private boolean hidden;
    private boolean gpsActive;
    private String uidString;
    private String imageString;
    private String video;
    private String mapImage;
    private String instagramHandle;
    private String safeAtFestivalPermission;


    private String soundtrackUrl;

    private Calendar expired;

    public String getUidString(){
        return uidString;
    }

    /**
     * Entity tag kept for the ServerWrapper contract; this class only stores and returns it.
     */
    String eTag;

    @Override
    public void setEtag(String eTag) {
        this.eTag = eTag;
    }


    @Override
    public String getEtag() {
        return eTag;
    }

    /**
     * Supply the artist and it will return all of the lineups across all of the areas that the artist is assigned to
     */
    public ArrayList<Lineup> getLineupsForArtist(Artist a){
        boolean found;
        ArrayList<Performances> perfs = new ArrayList<Performances>();
        for (Performances p : performances) {
            for (Artists a1 : p.getArtists()) {
                if (a1.getArtist().getId() == a.getId()) {
                    found = false;
                    for (Performances p1 : perfs) {
                        if (p1.getId() == p.getId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        perfs.add(p);
                    }
                }
            }
        }
        ArrayList<Lineup> collatedResults = new ArrayList<Lineup>();
        for (Areas ar : areas ) {
            for (Lineup l : ar.getLineup()) {
                for (Performances p1 : perfs) {
                    if (l.getPerformance().getId() == p1.getId()) {
                        // After this line, the lineup refers to the top-level Performances
                        // instance, with URLs copied from the lineup's own performance where it
                        // had any.
                        l.setPerformance( populatePerformanceFromLineup(p1));
                        collatedResults.add(l);
                    }
                }
            }
        }
        return collatedResults;
    }

    /**
     * Each element must be a Lineup, because of the cast, and is mapped to its area. Areas are
     * deduplicated by id and kept in first-seen order, so three lineups on two stages give a list
     * of two areas.
     */
    public ArrayList<Areas> getAreaForLineups(ArrayList<AttendableObject> l){
        boolean foundArea;
        ArrayList<Areas> areas = new ArrayList<Areas>();
        for(AttendableObject lin : l){
            Areas area = getAreaForLineup((Lineup) lin);
            foundArea = false;
            for(Areas a2 : areas){
                if(a2.getId() == area.getId()){
                    foundArea = true;
                    break;
                }
            }
            if(!foundArea){
                areas.add(area);
            }
        }
        return areas;
    }

    /**
     * Supply a lineup and return the area that supports it.
     */
    public Areas getAreaForLineup(Lineup val){
       ArrayList<Areas> lineup = new ArrayList<>();
       if (val != null) {
           for (Areas a : areas){
               for (Lineup l : a.getLineup())
                    if (l != null && l.isEqual(val)) {
                        return a;
                    }

                }
            }
        return null;
    }


    /**
     * Supply a lineup and get the corresponding performance, cached by performance id
     */
    public Performances getPerformanceForLineup(Lineup l){
        Performances performanceForLineup = null;
        if(performancesMap == null){
            performancesMap = new LongSparseArray<Performances>();
        }
        performanceForLineup = performancesMap.get(l.getPerformance().getId());
        if(performanceForLineup == null) {
            for (Performances p : performances) {
                if (p.getId() == l.getPerformance().getId()) {
                    performanceForLineup = populatePerformanceFromLineup(p);
                    performancesMap.append(p.getId(),performanceForLineup);

                }
            }
        }
        return performanceForLineup;
    }

    public ArrayList<Zone> getZones() {
        return zones;
    }

    public void setZones(ArrayList<Zone> zones) {
        this.zones = zones;
    }

    public String getSafeAtFestivalPermission() {
        return this.safeAtFestivalPermission;
    }

    /**
     * Orders areas by ascending getOrder through the difference: orders 3 and 1 give 2, so the
     * area with order 1 sorts first.
     */
    private class CustomComparator implements java.util.Comparator<Areas> {
        @Override
        public int compare(Areas o1, Areas o2) {
            return (int) (o1.getOrder() - o2.getOrder());
        }
    }

    /**
     * sort the areas list
     */
    public ArrayList<Areas> getAreasSorted() {
        ArrayList<Areas> areaClone = (ArrayList<Areas>) areas.clone();
        boolean sortLineUpAlphabetical = FestyventApplication.sortLineUpAlphabetical();

        AppConfigurations conf  = Utils.getConf();
        if(conf != null && conf.sortLineUpAlphabetical != null) {
            sortLineUpAlphabetical = conf.sortLineUpAlphabetical;
        }

        if (sortLineUpAlphabetical){
            Collections.sort(areaClone, new Comparator<Areas>() {
                @Override
                public int compare(Areas a1, Areas a2) {
                    return a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());
                }
            });

        }else{
            Collections.sort(areaClone, new CustomComparator());

        }

        return areaClone;
    }

    @Override
    public ArrayList<Artist> getAllArtists(boolean isTags){
        if(cachedAllArtists != null){
            if(isTags){
                return cachedAllArtistsForTags;
            }else{
                return cachedAllArtists;
            }
        }
        ArrayList<Artist> uniqueArtists = new ArrayList<Artist>();
        ArrayList<Artist> uniqueArtistsForTag = new ArrayList<Artist>();

        boolean seenArtist;
        for(Performances p : performances){
            for(Artists r : p.getArtists()){
                // Runs for every artist occurrence, before the duplicate check, so each call
                // rescans all performances and areas and rewrites the matched lineups'
                // performances.
                ArrayList<Lineup> artistLineups = getLineupsForArtist(r.getArtist());
                boolean hasLineupOnShow = artistLineups.size() > 0;
                seenArtist = false;
                for(Artist a : uniqueArtistsForTag){
                    if(a.getId() == r.getArtist().getId()){
                        seenArtist = true;
                        break;
                    }
                }
                if(!seenArtist) {
                    // Only artists with at least one lineup in some area go into the plain list.
                    // The tag list takes every artist once, including
                    // those with no lineup.
                    if(hasLineupOnShow) {
                        uniqueArtists.add(r.getArtist());
                    }
                        uniqueArtistsForTag.add(r.getArtist());
                }

            }
        }
        // Local comparator with the same rule as the private ArtistComparator: equal priorities
        // fall back to name, so with priorities 1, 1, 2 and names "b", "A", "c" the order is A, b,
        // c.
        class ArtistComparator implements Comparator<Artist> {
            public int compare(Artist o1, Artist o2) {
                if(o1.getPriority().compareTo(o2.getPriority()) == 0){
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }else {
                    return o1.getPriority().compareTo(o2.getPriority());
                }
            }
        }
        Collections.sort(uniqueArtists,  new ArtistComparator());
        Collections.sort(uniqueArtistsForTag,  new ArtistComparator());

        cachedAllArtists = uniqueArtists;
        cachedAllArtistsForTags  = uniqueArtistsForTag;

        if(isTags){
            return uniqueArtistsForTag;
        }else{
            return uniqueArtists;
        }
    }


    @Override
    public ArrayList<Artist> getAllArtistsByTagV2(String tag){
        ArrayList<Artist> alist = new ArrayList<Artist>();
        for(Performances p : performances){
            for(Artists  a : p.getArtists()){
                if(a.getArtist() != null) {
                    boolean boolFound = Arrays.stream(a.getArtist().getTag().split("[;,]")).collect(Collectors.toList()).stream().anyMatch(s -> s.toLowerCase().equals(tag.toLowerCase()));
                    if(boolFound){
                        boolean found = false;
                        for(Artist ar : alist){
                            if(ar.getId() == a.getArtist().getId()){
                                found = true;
                                break;
                            }
                        }
                        if(!found) {
                            alist.add(a.getArtist());
                        }
                    }
                }

            }
        }
        Collections.sort(alist, new ArtistComparator());

        return alist;

    }

    @Override
    public ArrayList<Artist> getAllArtistsByTag(String tag){
        ArrayList<Artist> uniqueArtists = new ArrayList<Artist>();
        ArrayList<Artist> artists = getAllArtists(tag != null && !tag.equals(""));
        if(artists != null){
            for(Artist a : artists){
                boolean seenArtist = true;
                for(Artist a2 : uniqueArtists){
                    if(a2.getId() == a.getId()){
                        seenArtist = false;
                        break;
                    }
                }
                boolean seenTag = true;
                if(tag != null && !tag.equals("")){
                    String parameterTag = tag;
                    if(!a.getTag().toLowerCase().contains(parameterTag.toLowerCase())){
                        seenTag  = false;
                    }
                }
                if(seenArtist && seenTag){
                    uniqueArtists.add(a);
                }
            }
        }
        Collections.sort(uniqueArtists, new ArtistComparator());
        return uniqueArtists;
    }
    @Override
    public ArrayList<Artist> searchArtistsByName(String search, String tag){
        ArrayList<Artist> uniqueArtists = new ArrayList<Artist>();
        ArrayList<Artist> artists = getAllArtists(tag != null && !tag.equals(""));
        for(Artist a : artists){
            boolean seenArtist = true;
            for(Artist a2 : uniqueArtists){
                if(a2.getId() == a.getId()){
                    seenArtist = false;
                    break;
                }
            }
            boolean seenName = true;
            if(!search.equals("")) {
                String parameterSearch = search;
                if(!a.getName().toLowerCase().contains(parameterSearch.toLowerCase())) {
                    seenName = false;
                }
            }
            boolean seenTag = true;
            if(tag != null && !tag.equals("")) {
                String parameterTag = tag;
                if(!a.getTag().toLowerCase().contains(parameterTag.toLowerCase())) {
                    seenTag = false;
                }
            }
            if(seenArtist && seenName && seenTag){
                uniqueArtists.add(a);
            }
        }
        Collections.sort(uniqueArtists, new ArtistComparator());
        return uniqueArtists;
    }
    @Override
    public Artist getArtist(long artistId){
        for(Performances p : performances){
            Artists a = p.getArtist(artistId);
            if(a != null){
                return a.getArtist();
            }
        }
        return null;
    }
    @Override
    public ArrayList<AttendableObject> getAttendableObjects(Artist artist) {
        ArrayList<AttendableObject> subObjects = new ArrayList<AttendableObject>();
        for(Lineup lineup : getLineupsForArtist(artist)){
            subObjects.add(lineup);
        }
        return subObjects;
    }

    @Override
    public AttendableListingAttributes getAttendableListingAttributes(AttendableObject object) {
        Areas areaForLineup = getAreaForLineup((Lineup) object);
        return areaForLineup;
    }


    /**
     * Work out the date boundaries for the current areas so we can extract out the individual days
     */
    public ArrayList<Date> getUniqueLineupDays(Context context, boolean isVip, String tabName){
        ArrayList<Date> dates = new ArrayList<Date>();
        Date dynamicToDate = getOfficialStart();
        Date endDateCalc = getOfficialEnd();
        long i = 0L;
        while (true) {
            Date endDateCalcDate = new Date(dynamicToDate.getTime() + 24L * i * 60L * 60L * 1000L);
            endDateCalcDate = Utils.convertToOffsetHour(null, endDateCalcDate);
            if (endDateCalcDate.after(endDateCalc)) {
                break;
            }
            if(dayHasEvents(endDateCalcDate, context, isVip, tabName)){
                dates.add(endDateCalcDate);
            }
            i++;
        }
        return dates;
    }

    /**
     * Compares dates in the event's own time zone. Only areas that shouldShouldInTab accepts for
     * the VIP flag and tab name are checked, and the method returns true on the first lineup date
     * that falls on the same day.
     */
    private boolean dayHasEvents(Date day, Context context, boolean isVip, String tabName){
        TimeZone tz = TimeZone.getTimeZone(getTz());
        for(Areas area : areas){
            if(area.shouldShouldInTab(isVip, tabName)){
                for(Date areaDate : area.getAllLineupDates(tz, context)){
                    if(area.isSameDate(day, areaDate, tz)){
                        return true;
                    }
                }
            }
        }
        return false;
    }



    @Override
    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    @Override
    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public boolean isGpsActive() {
        return gpsActive;
    }

    public boolean isBeaconsActive() {
        return beaconsActive;
    }

    /**
     * Delegates to the one-argument getTz overload with a null argument.
     */
    public String getTz() {
        return this.getTz(null);
    }

    @Override
    public String getOfficialStartString() {
        return officialStartString;
    }
    public void setOfficialStartString(String officialStartString) {
        this.officialStartString = officialStartString;
    }

    public String getOfficialEndString() {
        return officialEndString;
    }

    public void setOfficialEndString(String officialEndString) {
        this.officialEndString = officialEndString;
    }

    public boolean getBeaconsActive() {
        return beaconsActive;
    }

    public void setBeaconsActive(boolean beaconsActive) {
        this.beaconsActive = beaconsActive;
    }



    @Override
    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public boolean getGpsActive() {
        return gpsActive;
    }

    public void setGpsActive(boolean gpsActive) {
        this.gpsActive = gpsActive;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public void setHomepageUrl(String homepageUrl) {
        this.homepageUrl = homepageUrl;
    }

    @Override
    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    @Override
    public ArrayList<Images> getImages() {
        // Never returns null. When no images are set, a fresh empty list is returned and not
        // stored, so adding to it has no effect on this event.
        if(images != null){
            return images;
        }
        return new ArrayList<>();
    }

    public void setImages(ArrayList<Images> images) {
        this.images = images;
    }

    @Override
    public ArrayList<Sponsors> getSponsors() {
        return sponsors;
    }

    @Override
    public ArrayList<Sponsors> getSponsorsWithAds() {
       ArrayList<Sponsors> withAds = new ArrayList<Sponsors>();
        for(Sponsors s : sponsors){
            if(s.getImage("SPONSOR_ADSMALL") != null || s.getImage("SPONSOR_ADMEDIUM") != null || s.getImage("SPONSOR_ADFULL") != null){
                withAds.add(s);
            }
        }
        return withAds;
    }

    public void setSponsors(ArrayList<Sponsors> sponsors) {
        this.sponsors = sponsors;
    }

    @Override
    public ArrayList<NamedLinks> getNamedLinks() {
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put("festyventWristbandSetup", "festyventWristbandSetup");
        ArrayList<NamedLinks> updatedLinks = new ArrayList<NamedLinks>();
        if(namedLinks != null){
            for (NamedLinks l : namedLinks) {
                if(!keys.containsKey(l.getName())){
                    updatedLinks.add(l);
                }
            }
        }
        return updatedLinks;
    }
    /**
     * Returns the link of the first entry whose name matches exactly, or null if there is none.
     * Unlike getNamedLinks, this loop requires namedLinks to be non-null.
     */
    public String getWristbandUrl() {
        String url = null;
        for(NamedLinks link : namedLinks){
            if(link.getName().equals("festyventWristbandSetup")){
                url = link.getLink();
                break;
            }
        }
        return url;
    }

    public void setNamedLinks(ArrayList<NamedLinks> namedLinks) {
        this.namedLinks = namedLinks;
    }

    public ArrayList<Areas> getAreas() {
        return areas;
    }

    public void setAreas(ArrayList<Areas> areas) {
        this.areas = areas;
    }

    public ArrayList<Performances> getPerformances() {
        return performances;
    }

    public void setPerformances(ArrayList<Performances> performances) {
        this.performances = performances;
    }

    @Override
    public String getImageString() {
        // Returns an empty string instead of null so callers can use the value directly.
        if(this.imageString != null) {
            return this.imageString;
        }
        return "";
    }

    public void setImageString(String img) {
        this.imageString = img;
    }



    public ArrayList<MapBounds> getMapBounds() {
        return mapBounds;
    }

    public void setMapBounds(ArrayList<MapBounds> mapBounds) {
        this.mapBounds = mapBounds;
    }

    @Override
    public String getHashTag() {
        return hashTag;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    @Override
    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public ArrayList<Beacons> getBeacons(){
        return beacons;
    }

    public void setBeacons(ArrayList<Beacons> beacons) {
        this.beacons = beacons;
    }

    @Override
    public Theme getTheme() {
        return theme;
    }

    public String getCalendarPermissionConfig() {
        return calendarPermissionConfig;
    }

    public void setCalendarPermissionConfig(String calendarPermissionConfig) {
        this.calendarPermissionConfig = calendarPermissionConfig;
    }

    public String getLocationPermissionConfig() {
        return locationPermissionConfig;
    }

    public void setLocationPermissionConfig(String locationPermissionConfig) {
        this.locationPermissionConfig = locationPermissionConfig;
    }

    public String getShareFavouritesPermissionConfig() {
        return shareFavouritesPermissionConfig;
    }

    public void setShareFavouritesPermissionConfig(String shareFavouritesPermissionConfig) {
        this.shareFavouritesPermissionConfig = shareFavouritesPermissionConfig;
    }

    public String getMobileAdvertisingPermissionConfig() {
        return mobileAdvertisingPermissionConfig;
    }

    public void setMobileAdvertisingPermissionConfig(String mobileAdvertisingPermissionConfig) {
        this.mobileAdvertisingPermissionConfig = mobileAdvertisingPermissionConfig;
    }

    public String getTermsAndConditionsConfig() {
        return termsAndConditionsConfig;
    }

    public void setTermsAndConditionsConfig(String termsAndConditionsConfig) {
        this.termsAndConditionsConfig = termsAndConditionsConfig;
    }



    public String getContactsPermissionConfig() {
        return contactsPermissionConfig;
    }

    public void setContactsPermissionConfig(String contactsPermissionConfig) {
        this.contactsPermissionConfig = contactsPermissionConfig;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public ArrayList<MapLocations> getMapLocations() {
        return mapLocations;
    }

    public void setMapLocations(ArrayList<MapLocations> mapLocations) {
        this.mapLocations = mapLocations;
    }

    /**
     * Appends to the existing list, so setMapLocations must have supplied a list first.
     */
    public void addMapLocation(MapLocations mapLocation) {
        this.mapLocations.add(mapLocation);
    }

    public String getMapImage() {
        return mapImage;
    }

    public void setMapImage(String mapUrl) {
        this.mapImage = mapUrl;
    }

    @Override
    public String getInstagramHandle() {
        return this.instagramHandle;
    }
    public void setInstagramHandle(String handle){
        this.instagramHandle = handle;
    }

    /**
     * Work out if the performance has any urls associated with it
     * This might not be the case instead of the urls might be associated with the lineup parameter
     */
    private Performances populatePerformanceFromLineup(Performances perf){
        for(Areas a : areas){
            for(Lineup l: a.getLineup()){
                if(l.getPerformance().getId() == perf.getId()){
                    if(l.getPerformance().getUrls().size()  > 0){
                        String message = "Urls are: " + l.getPerformance().getUrls().size();
                        perf.setUrls(l.getPerformance().getUrls());
                    }
                    if(l.getPerformance().getSoundcloudUrl() != null){
                        String message = "Soundcloud are: " + l.getPerformance().getSoundcloudUrl();
                        perf.setSoundcloudUrl(l.getPerformance().getSoundcloudUrl());
                    }
                    return perf;
                }
            }
        }
        String message = "Returning performances untouched: " + perf.toString();

        return perf;
    }

    /**
     * The id is unboxed, so it must be non-null. The matched performance has its artists sorted in
     * place before it is populated and returned. Null means no performance has this id.
     */
    public Performances getPerformances(Long performance_idf) {
        int i = 0;
        for (i = 0; i < performances.size(); i++) {
            if (performances.get(i).getId() == performance_idf.longValue()) {
                performances.get(i).sortArtists();
                return populatePerformanceFromLineup(performances.get(i));
            }
        }
        return null;
    }


    @Override
    public Sponsors getSponsor(Long sponsor_idf) {
        int i = 0;
        for (i = 0; i < sponsors.size(); i++) {
            if (sponsors.get(i).getId() == sponsor_idf.longValue()) {
                return sponsors.get(i);
            }
        }
        return null;
    }

    @Override
    public String getSoundtrackUrl() {
        return soundtrackUrl;
    }

    public void setSoundtrackUrl(String soundtrackUrl) {
        this.soundtrackUrl = soundtrackUrl;
    }

    /**
     * Supply the image role and return the object for it
     */
    @Override
    public Images getImage(String imageType) {
        if(images != null){
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getRole() != null && images.get(i).getRole().toUpperCase().equals(imageType.toUpperCase())) {
                    return images.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Sorts by priority through its compareTo, and breaks ties by case-insensitive name.
     */
    private class ArtistComparator implements Comparator<Artist> {

        @Override
        public int compare(Artist a1, Artist a2) {

            if (a1.getPriority().compareTo(a2.getPriority()) == 0 ) {
                return a1.getName().compareToIgnoreCase(a2.getName());
            }else{
                return a1.getPriority().compareTo(a2.getPriority());

            }

        }
    }

    @Override
    public Calendar getExpired() {
        return expired;
    }

    @Override
    public void setExpired(Calendar expired) {
        this.expired = expired;
    }


    /**
     * Collects distinct genre strings across all performances in first-seen order, creating one
     * Genre per string. Matching is case-sensitive, so "Rock" and "rock" produce two genres.
     */
    public ArrayList<Genre> getGenres(){
       ArrayList<String> genreStrings = new ArrayList<String>();
        ArrayList<Genre> genreSpecial = new ArrayList<Genre>();

        for(Performances p : performances){
            for(String attrib : p.getGenres()){
                if(!genreStrings.contains(attrib)){
                    genreStrings.add(attrib);
                    genreSpecial.add(new Genre(attrib));
                }
            }
        }
        return genreSpecial;
    }

}
