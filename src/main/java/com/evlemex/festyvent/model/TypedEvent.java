/*
 * Declares the read-only contract for an event: identity, location and address, official dates,
 * media, social handles, sponsors, and artist lookups with tag and name filters. Callers work
 * against this interface, not a concrete event class, so a concrete implementation must supply
 * each method, including the per-object listing attributes used when showing attendable items.
 * Collections come back as ArrayList, and single lookups take an id, role or object.
 */
package com.evlemex.festyvent.model;

import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.AttendableListingAttributes;
import com.evlemex.festyvent.model.event.Country;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.LocationLatLon;
import com.evlemex.festyvent.model.event.NamedLinks;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.Theme;

import java.util.ArrayList;
import java.util.Date;

public interface TypedEvent {

  public abstract String getName();

  public abstract String getUid();

  public abstract LocationLatLon getLocation();

  public abstract String getSoundtrackUrl();

  public abstract String getLongDescription();

  public abstract String getShortDescription();

  public abstract ArrayList<Images> getImages();

  /**
   * Selects one image by its role text; how roles are matched is left to implementations.
   */
  public abstract Images getImage(String imageRole);

  /**
   * Returns the attendable objects tied to the given artist, for example performances on stages.
   */
  public abstract ArrayList<AttendableObject> getAttendableObjects(Artist artist);

  public abstract Artist getArtist(long id);

  public abstract Theme getTheme();

  public abstract ArrayList<Artist> getAllArtists(boolean markDuplicates);

  public abstract ArrayList<Artist> getAllArtistsByTag(String tagToFilterBy);

  public abstract ArrayList<Artist> getAllArtistsByTagV2(String tagToFilterBy);

  public abstract ArrayList<Artist> searchArtistsByName(String name, String tagToFilterBy);

  public abstract ArrayList<Sponsors> getSponsors();

  public abstract Sponsors getSponsor(Long sponsorId);

  public abstract Date getOfficialStart();

  public abstract Date getOfficialEnd();

  public abstract String getOfficialStartString();

  public abstract Country getCountry();

  public abstract String getPostalCode();

  public abstract String getStreetAddress();

  public abstract String getFbId();

  public abstract String getTwitterHandle();

  public abstract String getInstagramHandle();

  public abstract String getHashTag();

  /**
   * Gives the listing attributes for one attendable object; Areas is one type that implements
   * AttendableListingAttributes, with hide modes, colour and payment flags.
   */
  public abstract AttendableListingAttributes getAttendableListingAttributes(
          AttendableObject object);

  public abstract String getVideo();

  public abstract String getImageString();

  public abstract ArrayList<NamedLinks> getNamedLinks();

  /**
   * Has no public abstract modifiers, but interface methods are public and abstract by default, so
   * it is the same kind of member as the rest.
   */
  ArrayList<Sponsors> getSponsorsWithAds();

}
