/*
 * Represents one scheduled slot of a performance within an event, with its start time, its length
 * in minutes and a headline flag, and derives calendar data and display strings from them. The
 * calendar methods take the owning event and cast it to SingleEvent to read the area, time zone
 * and event uid. The local date strings are parsed from startString rather than taken from
 * startTime.
 */
package com.evlemex.festyvent.model.event;

import android.content.Context;

import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.CalenderEvent;
import com.evlemex.festyvent.tools.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Lineup implements CalenderEvent, AttendableObject {
    private long uid;
    private String uidString;
    private long id;
    private long length;
    private Performances performance;
    private String startString;
    private Date startTime;
    private boolean headline;
    private boolean isPast;

    public Date getStartTime() {
        return startTime;
    }

    public Date getOffsetStartTime(Context context) {
        return (Utils.convertToOffsetHour(context, startTime));
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public Performances getPerformance() {
        return performance;
    }

    public void setPerformance(Performances performance) {
        this.performance = performance;
    }

    public String getStartString() {
        return startString;
    }

    public void setStartString(String startString) {
        this.startString = startString;
    }

    public boolean getHeadline() {
        return headline;
    }

    public void setHeadline(boolean headline) {
        this.headline = headline;
    }

    /**
     * Returns the text after the first space of startString, so a value in yyyy/MM/dd HH:mm form
     * yields its HH:mm part; startString must contain a space.
     */
    public String getLocalHour() {
        return (startString.split(" ")[1]);
    }

    public ArrayList<String> getGenres() {
        return (getPerformance().getGenres());
    }

    public boolean isPast() {
        return isPast;
    }

    public void setPast(boolean past) {
        isPast = past;
    }


    /**
     * Parses startString as yyyy/MM/dd HH:mm in the default time zone; if parsing fails, the stack
     * trace is printed and the current time is returned instead.
     */
    private Date getLocalDate() {
        Date dateObj = new Date();
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            dateObj = curFormater.parse(startString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateObj;
    }

    public String getLocalWeekDate() {
        // Formats the date as the abbreviated weekday plus a two-digit day of month, in the
        // default locale.
        SimpleDateFormat postFormater = new SimpleDateFormat("E dd");
        return (postFormater.format(getLocalDate()));
    }

    public String getLocalWeekDate(Context context) {
        SimpleDateFormat postFormater = new SimpleDateFormat("E dd");
        // Works like the no-argument form, but the parsed date is first shifted by
        // Utils.convertToOffsetHour.
        return (postFormater.format(Utils.convertToOffsetHour(context, getLocalDate())));
    }

    public String getLocalMonth() {
        SimpleDateFormat postFormater = new SimpleDateFormat("MMMM yyyy");
        return (postFormater.format(getLocalDate()));
    }

    public Date getOfficialStart() {
        return startTime;
    }

    public Date getOfficialEnd() {
        // length is in minutes, and multiplying by 60,000 gives milliseconds, so a 90-minute slot
        // ends 5,400,000 ms after startTime; the long literals keep the product in long
        // arithmetic.
        return new Date(startTime.getTime() + length * 60L * 1000L);
    }

    public String getName() {
        return getPerformance().getName();
    }

    /**
     * The event passed in must be a SingleEvent, or the cast throws ClassCastException.
     */
    public String getCalendarLocation(CalenderEvent event) {
        return ((SingleEvent) event).getAreaForLineup(this).getName();
    }

    public String getTz(CalenderEvent event) {
        return ((SingleEvent) event).getTz();
    }

    public String getCalendarUid(CalenderEvent event) {
        // Joins the event uid and this lineup's uid with a dash, so event uid abc and lineup uid 7
        // give abc-7.
        return (((SingleEvent) event).getUid() + "-" + uid);
    }

    public String getShortDescription() {
        return "";
    }

    public boolean isEqual(Lineup l) {
        // Compares by uidString only; a lineup whose uidString is null equals nothing, not even
        // itself.
        return (uidString != null && uidString.equals(l.getUidString()));

    }

    public String getUidString() {
        return uidString;
    }

    public void setUidString(String uidString) {
        this.uidString = uidString;
    }
}
