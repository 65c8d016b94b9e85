/*
 * Models an event found by search: its identity, start and end dates, images, description, tags,
 * ticket links and location, exposed through calendar, attendance and listing interfaces. Most
 * members store and return fields set by callers. A few derive values: programme membership by
 * scanning the programme id list, a lock state from a flag or key, a numeric id parsed from the
 * uid, and display strings formatted from the official start.
 */
package com.evlemex.festyvent.model.search;

import android.content.Context;

import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.CalenderEvent;
import com.evlemex.festyvent.model.event.AttendingListingInterface;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.LocationLatLon;
import com.evlemex.festyvent.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Events implements CalenderEvent, AttendableObject, AttendingListingInterface {
	private String uid;
    private String name;
    private String image;
    private String thumbnailImage;
    private Date officialStart;
    private Date officialEnd;
    private String shortDescription;
    private String tz;
    private ArrayList<Tag> tags;
    /**
     * Programme ids this event belongs to; may be null, which isPartOfProgramme treats as
     * belonging to none.
     */
    private ArrayList<Long> programmes;
    private ArrayList<String> ticketUrls;
    private String key;
    private boolean restricted;
    private LocationLatLon location;
    private String streetAddress;

    /**
     * Compares ids with equals, so a Long of the same value matches even when it is a different
     * object; a null list or no match gives false.
     */
    public boolean isPartOfProgramme(Long fProgrammeUid){
        String incoming = "Checking if " + fProgrammeUid + " is part of " + this.programmes + " for " +
                this.uid;
        if ( this.programmes == null) return false;
        for (Long iProgrammeUid : programmes){
            if (iProgrammeUid.equals(fProgrammeUid)){
                return true;
            }
        }
        return false;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getThumbnailImage() {
        return thumbnailImage;
    }

    public void setThumbnailImage(String thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }

    @Override
    public Date getOfficialEnd() {
		return officialEnd;
	}
	public void setOfficialEnd(Date officialEnd) {
		this.officialEnd = officialEnd;
	}
	public void setRestricted(boolean restricted){
		this.restricted = restricted;
	}
	@Override
	public Date getOfficialStart() {
		return officialStart;
	}
	public void setOfficialStart(Date officialStart) {
		this.officialStart = officialStart;
	}
	@Override
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	@Override
	public String getShortDescription() {
		return shortDescription;
	}
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	@Override
	public String getName() {
		return name;

	}
    @Override
    public Images getCellImage(){
        // Wraps the thumbnail, not the full-size image, in a new Images on every call.
        return new Images(thumbnailImage);
    }
    @Override
    public String getSlogan(){
        return shortDescription;
    }
    @Override
    public long getId(){

        // The uid must hold a decimal number; a null or non-numeric uid makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(this.uid);
    }
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<Tag> getTags() {
		return tags;
	}
	public void setTags(ArrayList<Tag> tags) {
		this.tags = tags;
	}
	public ArrayList<Long> getProgrammes() {
		return programmes;
	}
	public void setProgrammes(ArrayList<Long> programmes) {
		this.programmes = programmes;
	}
	public ArrayList<String> getTicketUrls() {
		return ticketUrls;
	}
	public void setTicketUrls(ArrayList<String> ticketUrls) {
		this.ticketUrls = ticketUrls;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public boolean isLockedEvent() {
		// Locked when the restricted flag is set or the key equals "LOCKED" exactly; a null key
		// alone leaves it unlocked.
		return (this.restricted || (this.key != null && this.key.equals("LOCKED")));
	}
    @Override
    public String getTz(CalenderEvent event) {
        // The event argument is not read; this object's own tz is returned.
        return tz;
    }
    @Override
    public String getCalendarUid(CalenderEvent event) {
        // The event argument is not read; the uid of this object is used as the calendar uid.
        return this.getUid();
    }
    public LocationLatLon getLocation() {
		return location;
	}
	public void setLocation(LocationLatLon location) {
		this.location = location;
	}

    @Override
    public String getLocalMonth() {
        // Full month name and four-digit year, in the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");
        return formatter.format(this.getLocalDate());
    }

    public Date getOffsetStartTime(Context context) {
        // Passes the raw official start to Utils.convertToOffsetHour with the caller's context.
        return Utils.convertToOffsetHour(context, this.officialStart);
    }


    /**
     * Returns the official start unchanged; the display getters below all format from this value.
     */
    private Date getLocalDate() {
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return this.getOfficialStart();
    }

    @Override
    public String getLocalWeekDate() {
        // Short weekday plus two-digit day of month: a Tuesday start on the fifth prints as "Tue
        // 05" in an English locale.
        SimpleDateFormat formatter = new SimpleDateFormat("E dd");
        return formatter.format(this.getLocalDate());
    }

    @Override
    public String getLocalWeekDate(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat("E dd");
        // Same pattern as the no-argument version, but the start first goes through
        // Utils.convertToOffsetHour with the context.
        return formatter.format(Utils.convertToOffsetHour(context, this.getLocalDate()));
    }

    @Override
    public String getLocalHour() {
        // 24-hour clock with zero padding, so a start at 9:05 in the evening prints as "21:05".
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(this.getLocalDate());
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    @Override
    public String getCalendarLocation(CalenderEvent event){
        return "";
    }
}
