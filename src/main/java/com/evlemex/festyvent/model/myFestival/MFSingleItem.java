/*
 * Holds one entry that ties an event, an optional lineup, a user, an optional Twitter post and a
 * growing list of images together. When a lineup is present, the start and end getters read its
 * official times and ignore the stored dates. Without a lineup, they fall back to the dates given
 * through the setters.
 */
package com.evlemex.festyvent.model.myFestival;

import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.user.ServerUser;

import java.util.ArrayList;
import java.util.Date;

public class MFSingleItem {

    private SingleEvent event;
    private Lineup lineup;
    private TwitterPost twitterPostModel;
    private ArrayList<Images> lsImages;
    private String lineupColor;
    private ServerUser serverUser;
    private Date eventStartDate;
    private Date eventEndDate;

    public ServerUser getServerUser() {
        return serverUser;
    }

    public void setServerUser(ServerUser serverUser) {
        this.serverUser = serverUser;
    }

    {
        // This instance initializer runs before the constructor body, so every item starts with
        // this colour until setLineupColor replaces it.
        lineupColor = "#8c0032";
    }

    public TwitterPost getTwitterPostModel() {
        return twitterPostModel;
    }

    public void setTwitterPostModel(TwitterPost twitterPostModel) {
        this.twitterPostModel = twitterPostModel;
    }

    public SingleEvent getEvent() {
        return event;
    }

    /**
     * Relies on the list the constructor creates, which starts empty and accepts duplicates.
     */
    public void addImage (Images image) {
        this.lsImages.add(image);
    }

    public void setEvent(SingleEvent event) {
        this.event = event;
    }

    public MFSingleItem(SingleEvent event, ServerUser user, Lineup lineup){
        this.event = event;
        this.serverUser = user;
        this.lineup = lineup;
        lsImages = new ArrayList<>();
    }

    public ArrayList<Images> getLsImages() {
        return lsImages;
    }

    public Lineup getLineup() {
        return lineup;
    }

    public void setLineup(Lineup lineup) {
        this.lineup = lineup;
    }

    public String getLineupColor() {
        return lineupColor;
    }

    public void setLineupColor(String lineupColor) {
        this.lineupColor = lineupColor;
    }


    /**
     * When a lineup is set, its official start wins even if a start date was stored through
     * setEventStartDate.
     */
    public Date getEventStartDate() {
        if (this.lineup != null) {
            return this.lineup.getOfficialStart();
        } else {
            return eventStartDate;
        }
    }

    public void setEventStartDate(Date eventStartDate) {
        this.eventStartDate = eventStartDate;
    }

    public Date getEventEndDate() {
        if (this.lineup != null) {
            return  this.lineup.getOfficialEnd();
        } else {
            return eventEndDate;
        }
    }

    public void setEventEndDate(Date eventEndDate) {
        this.eventEndDate = eventEndDate;
    }

    /**
     * Checks in the opposite order to getEventStartDate, so a stored start date wins over the
     * lineup and the two methods can disagree when both are set. It returns null only when neither
     * source exists.
     */
    public Date getDate() {
        if (this.eventStartDate != null) {
            return eventStartDate;
        } else {
            if (lineup != null) {
                return lineup.getOfficialStart();
            } else {
                return null;
            }
        }
    }
}
