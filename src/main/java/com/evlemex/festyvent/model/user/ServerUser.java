/*
 * Holds a signed-in user's profile as exchanged with the server, along with the events and lineup
 * slots they attend and local lists of those changed but not yet synced. Attendance checks match
 * events by uid and lineups by Lineup.isEqual, dispatching on the object's exact class. The
 * attending list is split into past and upcoming events by comparing end dates with the current
 * time, optionally narrowed to one programme. An etag and an expiry calendar serve the
 * ServerWrapper contract.
 */
package com.evlemex.festyvent.model.user;

import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.ServerWrapper;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.search.Events;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ServerUser implements ServerWrapper {
	private String username;
	private String eTag;
	private String emailAddress;
	private boolean active;
	private ArrayList<Events> attending;
	private ArrayList<Device> devices;
	/**
	 * Events changed locally but not yet confirmed; created lazily by the dirty methods, and may
	 * hold duplicates since setDirty does not check.
	 */
	private ArrayList<Events> dirtyAttending;
	private ArrayList<Lineup> flaggedAsAttending;
	private ArrayList<Lineup> dirtyFlaggedAsAttending;
	private Set<String> tabsUnlocked;
	private String phoneNumber;
    private ArrayList<String> roles;
    private String gender;


    private String uid;
    private String fbId;
    private List<String> blockedGetSocialUsers;
    private ArrayList<FlaggedAsAttending> sharedSchedules;

    public ArrayList<FlaggedAsAttending> getSharedSchedules() {
        return sharedSchedules;
    }

    public void setSharedSchedules(ArrayList<FlaggedAsAttending> sharedSchedules) {
        this.sharedSchedules = sharedSchedules;
    }

    public List<String> getBlockedGetSocialUsers() {
        return blockedGetSocialUsers;
    }

    public void setBlockedGetSocialUsers(List<String> blockedGetSocialUsers) {
        this.blockedGetSocialUsers = blockedGetSocialUsers;
    }

    private Calendar expired;

    @Override
    public void setEtag(String eTag) {
		this.eTag = eTag;
	}
	@Override
	public String getEtag() {
		return this.eTag;
	}
	/**
	 * Only the event dirty list counts; pending lineup changes do not make this true.
	 */
	public boolean isDirty(){
		if ( this.dirtyAttending == null)this.dirtyAttending = new ArrayList<Events>();
		return (this.dirtyAttending.size()>0);
	}
	public void setDirty(Events dirty){
		if ( this.dirtyAttending == null)this.dirtyAttending = new ArrayList<Events>();
		this.dirtyAttending.add(dirty);
	}
	/**
	 * Removes every entry with the same uid, so duplicates from repeated setDirty calls all go;
	 * the iterator's remove avoids ConcurrentModificationException.
	 */
	public void removeDirty(Events dirty){
		if ( this.dirtyAttending == null)this.dirtyAttending = new ArrayList<Events>();
		Iterator<Events> i = this.dirtyAttending.iterator();
		while(i.hasNext() ) {
			Events iEvent = i.next();
			if (dirty.getUid().equals(iEvent.getUid())){
				i.remove();
			};
		}
	}
	public void setDirty(Lineup dirty){
		if (this.dirtyFlaggedAsAttending == null)this.dirtyFlaggedAsAttending = new ArrayList<Lineup>();
		this.dirtyFlaggedAsAttending.add(dirty);
	}
	public void removeDirty(Lineup dirty){
		if ( this.dirtyFlaggedAsAttending == null)this.dirtyFlaggedAsAttending = new ArrayList<Lineup>();
		Iterator<Lineup> i = this.dirtyFlaggedAsAttending.iterator();
		while(i.hasNext() ) {
			Lineup iEvent = i.next();
			// Uses Lineup.isEqual rather than equals, so the match rule is Lineup's own.
			if (dirty.isEqual(iEvent)){
				i.remove();
			};
		}
	}
	/**
	 * Matches by uid with String.equals; a null attending list means not attending.
	 */
	public boolean isAttendingEvent(Events event){
		String uid = event.getUid();
		if(this.attending != null){
			for (Events aE : this.attending){
				if (aE.getUid().equals(uid)){
					return true;
				}
			}
		}
		return false;
	}
	public boolean isAttending(AttendableObject object){
		// Compares exact classes, so an instance of any other subclass of Events returns false
		// here instead of being checked.
		if (object.getClass().equals(Events.class) || object.getClass().equals(SingleEvent.class)){
			return isAttendingEvent((Events)object);
		} else {
			if (object.getClass().equals(Lineup.class)) {
				return this.isAttendingLineup((Lineup) object);
			} else {
				return false;
			}
		}
	}
	public boolean isAttendingLineup(Lineup lineup) {
        if(this.flaggedAsAttending == null || this.flaggedAsAttending.size() == 0){
            return false;
        }
		for(Lineup aL: this.flaggedAsAttending){
			if (aL.isEqual(lineup)) return true;
		}
		return false;
	}
	/**
	 * Skips the add when the uid is already present; the attending list must have been set
	 * beforehand, as it is never created here.
	 */
	public void attending(Events attend){
		if (!isAttending(attend)){
			this.attending.add(attend);
		}
	}
	public void attending(AttendableObject attendableObject){
        // Lineups and other types are ignored; only Events and SingleEvent instances are added to
        // the attending list.
        if (attendableObject.getClass().equals(Events.class) || attendableObject.getClass().equals(SingleEvent.class)) {
            if (!isAttending(attendableObject)) {
                this.attending.add((Events) attendableObject);
            }
        }

	}

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFbId() {
            return fbId;
        }

        public void setFbId(String fbId) {
            this.fbId = fbId;
        }
        public ArrayList<String> getRoles() {
            return roles;
        }

        public void setRoles(ArrayList<String> roles) {
            this.roles = roles;
        }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ArrayList<Lineup> getFlaggedAsAttending() {
		// When unset, a new empty list is returned but not stored, so adding to it does not change
		// this user.
		if (this.flaggedAsAttending != null){
			return this.flaggedAsAttending;
		} else {
			return new ArrayList<Lineup>();
		}
	}
	public void setFlaggedAsAttending(ArrayList<Lineup> flaggedAsAttending) {
		this.flaggedAsAttending = flaggedAsAttending;
	}
	public Set<String> getTabsUnlocked() {
		return tabsUnlocked;
	}
	public void setTabsUnlocked(Set<String> tabsUnlocked) {
		this.tabsUnlocked = tabsUnlocked;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public boolean getActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public ArrayList<Events> getAttending() {
		return attending;
	}
    public enum EventCategory {
        VIEWED(0),
        ATTENDED(1),
        ATTENDING(2);
        private final int value;
        private EventCategory(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Any number other than 0, 1 or 2 gives null, so callers switching on the result must
         * check it first.
         */
        public static EventCategory fromInteger(int x) {
            switch(x) {
                case 0:
                    return VIEWED;
                case 1:
                    return ATTENDED;
                case 2:
                    return ATTENDING;
            }
            return null;
        }
    }

    public ArrayList<Events> getAttending(ServerUser.EventCategory cat){
       return getAttending(cat, null);
    }

	/**
	 * Keeps events by comparing their official end with the current time, and needs a non-null
	 * attending list. VIEWED matches no case, so it yields an empty list, and an event ending at
	 * the exact current millisecond is in neither group. Example: an event that ended yesterday
	 * goes into ATTENDED, one ending next week into ATTENDING.
	 */
	public ArrayList<Events> getAttending(ServerUser.EventCategory cat, Long programmeUid) {
		ArrayList<Events> filteredData = new ArrayList<Events>();
		Date today = new Date();
		for (Events iData : this.attending) {
			// A null programmeUid turns the programme filter off; otherwise events outside that
			// programme are skipped before the category test.
			if (programmeUid != null && !iData.isPartOfProgramme(programmeUid)) {
				continue;
			}
			switch (cat) {
				case ATTENDED:
					if (today.after(iData.getOfficialEnd())) {
						filteredData.add(iData);
					}
					break;
				case ATTENDING:
					if (today.before(iData.getOfficialEnd())) {
						filteredData.add(iData);
					}
					break;
			}
		}
		return filteredData;
	}
	public void setAttending(ArrayList<Events> attending) {
		this.attending = attending;
	}
	public ArrayList<Device> getDevices() {
			return this.devices;
		}
		public void setDevices(ArrayList<Device> devices) {
			this.devices = devices;
		}
	    public String getPhoneNumber() {
	        return phoneNumber;
	    }
	    public void setPhoneNumber(String phoneNumber) {
	        this.phoneNumber = phoneNumber;
	    }
	    public boolean hasPhoneNumber(){
	    	// An empty string counts as no phone number, the same as null.
	    	return (this.phoneNumber!=null && !this.phoneNumber.equals(""));
	    }
	    /**
	     * Walks every lineup in every area of the event and keeps those whose attending state
	     * equals the flag, so false gives the unflagged ones; the result is sorted by official
	     * start, earliest first.
	     */
	    public List<Lineup> getAttendingLineups(SingleEvent singleEvent, boolean attending) {
	        List<Lineup> result = new ArrayList<Lineup>();
	        for (Areas singleArea:singleEvent.getAreas()){
	            for (Lineup iLineup:singleArea.getLineup()){
	                if (isAttendingLineup(iLineup) == attending) {
	                    result.add(iLineup);
	                }
	            }
	        }
	        Collections.sort(result, new Comparator<Lineup>() {
	            @Override
	            public int compare(final Lineup object1, final Lineup object2) {
	                return object1.getOfficialStart().compareTo(object2.getOfficialStart());
	            }
	       } );
	        return result;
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
