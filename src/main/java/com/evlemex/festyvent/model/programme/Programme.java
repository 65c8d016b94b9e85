/*
 * Extends Events with everything a series carries, parsed from server data: permission and consent
 * texts, theme, child events, sponsors, artists, and a map from artist id to event uids. Artist
 * listings are worked out on each call. getAllArtists keeps the artists that getAttendableObjects
 * finds playing and sorts them with ARTIST_ORDER, and the tag and name searches build on
 * getAllArtists. Missing image and named-link lists come back as new empty lists, not null. The
 * etag and expiry let the programme be cached and refreshed like any ServerWrapper.
 */
package com.evlemex.festyvent.model.programme;

import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.ServerWrapper;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.AttendableListingAttributes;
import com.evlemex.festyvent.model.event.Country;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.NamedLinks;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.search.Events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A series of events (gold mode): its own theme (with seriesTabConfig), events, sponsors, artists
 * and consent texts. The attendable objects of an artist are the programme's events the artist
 * plays at, as listed in artistEvents (artist id -> event uids).
 */
public class Programme extends Events implements ServerWrapper, TypedEvent {

    private String calendarPermissionConfig;
    private String locationPermissionConfig;
    private String shareFavouritesPermissionConfig;
    private String contactsPermissionConfig;
    private String termsAndConditionsConfig;

    private String officialStartString;
    private String longDescription;
    private String postalCode;
    private Country country;
    private String twitterHandle;
    private String fbId;
    private String hashTag;
    private String instagramHandle;
    private String video;
    private String soundtrackUrl;

    private Theme theme;
    /**
     * Both lists start empty, so the event and sponsor lookups on a freshly built programme return
     * empty or null results without throwing.
     */
    private ArrayList<Events> events = new ArrayList<Events>();
    private ArrayList<Sponsors> sponsors = new ArrayList<Sponsors>();
    private ArrayList<Images> images;
    private ArrayList<NamedLinks> namedLinks;
    private ArrayList<Artist> artists;
    /**
     * Keys are artist ids as decimal text, e.g. "42", matched with String.valueOf(artist.getId()).
     * Values are event uids.
     */
    private HashMap<String, ArrayList<String>> artistEvents;

    private String eTag;
    private Calendar expired;

    public ArrayList<Events> getEvents() {
        return events;
    }

    /**
     * A copy of the events sorted by name, ignoring case.
     */
    public ArrayList<Events> getEventsAlphabetical() {
        // Copies first, so the events list keeps programme order. nullsLast puts events with no
        // name at the end, e.g. [null, "beta", "Alpha"] becomes ["Alpha", "beta", null].
        ArrayList<Events> sorted = new ArrayList<Events>(events);
        Collections.sort(sorted, Comparator.comparing(Events::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        return sorted;
    }

    /**
     * The programme's own copy of the given event (same uid), or the given event when the
     * programme does not list it.
     */
    public Events getEvent(Events event) {
        // A programme event with a null uid is skipped. When nothing matches, the argument itself
        // is returned, so the caller gets a programme copy only for events the programme lists.
        for (Events e : events) {
            if (e.getUid() != null && e.getUid().equals(event.getUid())) {
                return e;
            }
        }
        return event;
    }

    @Override
    public Theme getTheme() {
        return theme;
    }

    public String getCalendarPermissionConfig() {
        return calendarPermissionConfig;
    }

    public String getLocationPermissionConfig() {
        return locationPermissionConfig;
    }

    public String getShareFavouritesPermissionConfig() {
        return shareFavouritesPermissionConfig;
    }

    public String getContactsPermissionConfig() {
        return contactsPermissionConfig;
    }

    public String getTermsAndConditionsConfig() {
        return termsAndConditionsConfig;
    }

    @Override
    public ArrayList<Sponsors> getSponsors() {
        return sponsors;
    }

    @Override
    public ArrayList<Sponsors> getSponsorsWithAds() {
        ArrayList<Sponsors> withAds = new ArrayList<Sponsors>();
        for (Sponsors s : sponsors) {
            // Keeps a sponsor that has an ad image in at least one of the three sizes; sponsors
            // with none are left out.
            if (s.getImage("SPONSOR_ADSMALL") != null || s.getImage("SPONSOR_ADMEDIUM") != null || s.getImage("SPONSOR_ADFULL") != null) {
                withAds.add(s);
            }
        }
        return withAds;
    }

    @Override
    public Sponsors getSponsor(Long sponsorId) {
        for (Sponsors s : sponsors) {
            // Unboxes sponsorId, so the argument must not be null. Null is returned when no
            // sponsor has that id.
            if (s.getId() == sponsorId.longValue()) {
                return s;
            }
        }
        return null;
    }

    @Override
    public ArrayList<Images> getImages() {
        // A missing list gives a new empty list on each call, so adding to the result stores
        // nothing.
        return images != null ? images : new ArrayList<Images>();
    }

    /**
     * The first image with this role (ignoring case), or null.
     */
    @Override
    public Images getImage(String imageRole) {
        for (Images image : getImages()) {
            if (image.getRole() != null && image.getRole().equalsIgnoreCase(imageRole)) {
                return image;
            }
        }
        return null;
    }

    @Override
    public String getImageString() {
        // This getImage() is the no-argument form, not the role lookup above. A null result
        // becomes an empty string.
        return getImage() != null ? getImage() : "";
    }

    @Override
    public ArrayList<NamedLinks> getNamedLinks() {
        return namedLinks != null ? namedLinks : new ArrayList<NamedLinks>();
    }

    // ---- artists ----

    /**
     * The programme's events that the artist plays at, in programme order.
     */
    @Override
    public ArrayList<AttendableObject> getAttendableObjects(Artist artist) {
        ArrayList<AttendableObject> result = new ArrayList<AttendableObject>();
        // With no map, or no entry for this artist, the result is empty. Walking events rather
        // than the uid list keeps programme order and drops uids the programme lacks. For example,
        // artist 42 mapped to ["u2", "u9"] with events u1, u2 and u3 yields only u2.
        ArrayList<String> uids = artistEvents != null ? artistEvents.get(String.valueOf(artist.getId())) : null;
        if (uids != null) {
            for (Events e : events) {
                if (uids.contains(e.getUid())) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * A programme event is listed under its venue (street address); nothing is hidden or paid.
     */
    @Override
    public AttendableListingAttributes getAttendableListingAttributes(AttendableObject object) {
        // Only Events objects have a venue, and any other attendable gets an empty name. The venue
        // is read once here, so the returned attributes do not follow later changes to the event.
        final String venue = object instanceof Events ? ((Events) object).getStreetAddress() : null;
        return new AttendableListingAttributes() {
            @Override
            public String getName() {
                return venue != null ? venue : "";
            }

            @Override
            public String getColour() {
                // Programme venues have no colour, so callers get null.
                return null;
            }

            @Override
            public boolean hideTimes() {
                return false;
            }

            @Override
            public boolean isPayment() {
                return false;
            }

            @Override
            public boolean isHideCompletely() {
                return false;
            }

            @Override
            public boolean isHideStageCompletely() {
                return false;
            }
        };
    }

    @Override
    public Artist getArtist(long id) {
        // Linear search by id. It returns null when the artist list is missing or no artist has
        // the id.
        if (artists != null) {
            for (Artist a : artists) {
                if (a.getId() == id) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Sorted by priority, then name. Without isTags only artists that play at one of the
     * programme's events are listed; with it every artist.
     */
    @Override
    public ArrayList<Artist> getAllArtists(boolean isTags) {
        ArrayList<Artist> result = new ArrayList<Artist>();
        if (artists != null) {
            for (Artist a : artists) {
                // Without isTags, an artist is kept only when getAttendableObjects finds at least
                // one programme event for it. That costs a scan of the events per artist.
                if (isTags || getAttendableObjects(a).size() > 0) {
                    result.add(a);
                }
            }
        }
        // Every artist needs a non-null priority and name, because ARTIST_ORDER unboxes and
        // compares them directly.
        Collections.sort(result, ARTIST_ORDER);
        return result;
    }

    /**
     * Artists whose tag contains the given tag (ignoring case); an empty tag gives all playing.
     */
    @Override
    public ArrayList<Artist> getAllArtistsByTag(String tag) {
        // With "" as the search, the name test passes for any artist that has a name, but an
        // artist whose name is null still fails it.
        return searchArtistsByName("", tag);
    }

    /**
     * Artists having the given tag as one of their ';' or ',' separated tags (ignoring case).
     */
    @Override
    public ArrayList<Artist> getAllArtistsByTagV2(String tag) {
        ArrayList<Artist> result = new ArrayList<Artist>();
        for (Artist a : getAllArtists(true)) {
            // Splits on each ';' or ',' and compares whole pieces without trimming. For example,
            // the tag "rock; jazz" gives "rock" and " jazz", so "jazz" matches only "rock;jazz".
            // Unlike getAllArtistsByTag, "rock" does not match "hardrock".
            if (a.getTag() != null && Arrays.stream(a.getTag().split("[;,]")).anyMatch(s -> s.equalsIgnoreCase(tag))) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Artists whose name contains search and whose tag contains tag, both ignoring case. A
     * non-empty tag searches every artist, otherwise only those that play.
     */
    @Override
    public ArrayList<Artist> searchArtistsByName(String search, String tag) {
        // A null or empty tag counts as no tag: the tag test then always passes, and only artists
        // that play are searched.
        boolean hasTag = tag != null && !tag.equals("");
        ArrayList<Artist> result = new ArrayList<Artist>();
        for (Artist a : getAllArtists(hasTag)) {
            // A null search matches every artist, while an empty search still excludes artists
            // with no name. Both sides are lower-cased in the default locale before contains, e.g.
            // "dj" matches "Big DJ Set".
            boolean nameMatches = search == null || (a.getName() != null && a.getName().toLowerCase().contains(search.toLowerCase()));
            boolean tagMatches = !hasTag || (a.getTag() != null && a.getTag().toLowerCase().contains(tag.toLowerCase()));
            if (nameMatches && tagMatches) {
                result.add(a);
            }
        }
        return result;
    }

    private static final Comparator<Artist> ARTIST_ORDER = new Comparator<Artist>() {
        @Override
        public int compare(Artist a1, Artist a2) {
            // Lower priority comes first, e.g. 0 before 5, and ties are ordered by name ignoring
            // case. A null priority or name on either artist throws.
            int byPriority = a1.getPriority().compareTo(a2.getPriority());
            return byPriority != 0 ? byPriority : a1.getName().compareToIgnoreCase(a2.getName());
        }
    };

    // ---- plain details ----

    @Override
    public String getOfficialStartString() {
        return officialStartString;
    }

    @Override
    public String getLongDescription() {
        return longDescription;
    }

    @Override
    public String getPostalCode() {
        return postalCode;
    }

    @Override
    public Country getCountry() {
        return country;
    }

    @Override
    public String getTwitterHandle() {
        return twitterHandle;
    }

    @Override
    public String getFbId() {
        return fbId;
    }

    @Override
    public String getHashTag() {
        return hashTag;
    }

    @Override
    public String getInstagramHandle() {
        return instagramHandle;
    }

    @Override
    public String getVideo() {
        return video;
    }

    @Override
    public String getSoundtrackUrl() {
        return soundtrackUrl;
    }

    @Override
    public String getEtag() {
        return eTag;
    }

    @Override
    public void setEtag(String eTag) {
        this.eTag = eTag;
    }

    @Override
    public Calendar getExpired() {
        return expired;
    }

    @Override
    public void setExpired(Calendar expired) {
        this.expired = expired;
    }
}
