/*
 * Represents an event area or stage: its lineup, bounds, sponsor images and URLs, colour and map
 * marker, and it supplies the listing attributes for attendable items. Extra settings live as JSON
 * text inside the description field. getAreaDescription parses that text with a shared Gson
 * instance on each call, and the description, image, hide-mode, payment, VIP tab, map-area and pin
 * accessors read from the parsed result. When parsing yields nothing, they return empty or default
 * values. Lineup queries pick entries by local day in a given time zone, can keep only the entries
 * the sticky ServerUser attends, and sort by name or start time.
 */
package com.evlemex.festyvent.model.event;

import android.content.Context;

import com.evlemex.festyvent.model.user.ServerUser;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class Areas implements AttendableListingAttributes{
  private long id;
  private long sponsorId;

  private String groupId;
  private String groupColor;
  private ArrayList<Images> sponsorImages;
  private ArrayList<URL> sponsorSpecUrls;
  private ArrayList<URL> sponsorUrls;
  private String name;
  private String image;
  private String description;
  private String colour;
  private long order;
  /**
   * Runtime map marker for this area, attached through setMarkerReference.
   */
  private Marker markerReference;

  /**
   * Mapped from the hideMode text in getHideMode; NONE is the fallback for anything unmatched.
   */
  public enum HideMode {
    COMPLETELY,
    ONLY_TIME,
    SHOW_ALPHABETICALLY,
    NONE,
    HIDE_DATE_TIME,
    HIDE_ONLY_TIME
  }

  private ArrayList<Lineup> lineup;
  private ArrayList<Bounds> bounds;

  /**
   * Static, so all instances share one builder and one Gson, created when the class loads.
   */
  static GsonBuilder builder = new GsonBuilder();
  static Gson gson = builder.create();

  public Areas(){
    //empty constructor
  }

  /**
   * Compares calendar year and day-of-year in tz, so two instants match only if they fall on the
   * same local date there. For example, 23:30 UTC and 00:30 UTC the next day differ in UTC but
   * both land on the same date at UTC+2 (01:30 and 02:30).
   */
  public boolean isSameDate(Date date1, Date date2, TimeZone tz)
  {
    Calendar calendar1 = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    calendar1.setTimeZone(tz);
    calendar2.setTimeZone(tz);
    calendar1.setTime(date1);
    calendar2.setTime(date2);
    return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
            calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
  }

  public ArrayList<Lineup> getLineupsPerDay(Date date, TimeZone tz, Context context, boolean nameSort, boolean filtered){
    ArrayList<Lineup> lineups = new ArrayList<>();
    // Takes the user posted as a sticky event on the default EventBus; it is null if none has been
    // posted.
    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
    // If filtering is asked for but there is no user, the result is empty, because attendance
    // cannot be checked.
    if (user==null && filtered){
      lineups = new ArrayList<>();
    } else {
      // Assumes lineup is non-null; a null lineup throws here.
      for (Lineup line: lineup) {
        if (user!=null && filtered){
          if (!user.isAttending(line)) {
            continue;
          }
        }
        // Picks entries by getOffsetStartTime, which needs the context, while the default sort
        // below uses getStartTime.
        if (isSameDate(date,line.getOffsetStartTime(context),tz))
        {lineups.add(line);}
      }
    }
    // Sorts by name or by start time. Both comparators call compareTo directly, so names and start
    // times must be non-null.
    if(nameSort){
       Collections.sort(lineups, new CustomNameComparator());
     }else{
       Collections.sort(lineups, new CustomComparator());
     }
    return lineups;
  }

  /**
   * Unfiltered form, sorted by start time.
   */
  public ArrayList<Lineup> getLineupsPerDay(Date date, TimeZone tz, Context context){
    return getLineupsPerDay(date, tz, context, false, false);
  }


  /**
   * Returns one offset start date per lineup entry, in lineup order with duplicates kept; tz is
   * not read.
   */
  public ArrayList<Date> getAllLineupDates(TimeZone tz, Context context){
    ArrayList<Date> dates = new ArrayList<>();
    for (Lineup line: lineup){
      dates.add(line.getOffsetStartTime(context));
    }
    return dates;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getSponsorId() {
    return sponsorId;
  }

  public void setSponsorId(long sponsorId) {
    this.sponsorId = sponsorId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ArrayList<URL> getSponsorSpecUrls() {
    return sponsorSpecUrls;
  }

  public void setSponsorSpecUrls(ArrayList<URL> sponsorSpecUrls) {
    this.sponsorSpecUrls = sponsorSpecUrls;
  }

  /**
   * Parses the description JSON on every call. It returns null when the description is null, when
   * Gson yields null (as it does for empty text), or when parsing throws JsonSyntaxException. Each
   * derived accessor below repeats this parse.
   */
  public AreaDescription getAreaDescription() {
    AreaDescription areaDescription;
    try {
     if(getDescription()!=null) {
        AreaDescription desc = gson.fromJson(getDescription(), AreaDescription.class);
          if (desc != null) {
            areaDescription = desc;
           } else {
              areaDescription = null;
           }
      }else{
       areaDescription = null;
      }
    } catch (JsonSyntaxException e) {
      areaDescription = null;
    }
    return areaDescription;
  }

  /**
   * Joins description and description2 with a blank line only when both are non-empty. 'A' and 'B'
   * give 'A\n\nB', 'A' alone gives 'A', and an unparseable description gives ''.
   */
  public String description(){
    AreaDescription description = getAreaDescription();
    StringBuilder builder = new StringBuilder();

    boolean addedSomething = false;
    if (description !=null && description.getDescription() != null && !description.getDescription().equals("")){
      builder.append(description.getDescription());
      addedSomething = true;
    }
    if (description !=null && description.getDescription2() != null && !description.getDescription2().equals("")){
      if (addedSomething) {
        builder.append("\n\n");
      }
      builder.append(description.getDescription2());
    }

    return builder.toString();
  }

  /**
   * Same test as hideTimes: true only when the parsed value is exactly 'yes'.
   */
  public boolean getHideTimesForPerformances(){
    AreaDescription description = getAreaDescription();

    return description != null && description.getHideTimesForPerformances() != null &&
            description.getHideTimesForPerformances().equals("yes");
  }

  /**
   * Returns the image from the parsed JSON, or '' if there is none; this differs from getImage,
   * which returns this class's own image field.
   */
  public String image(){
    AreaDescription description = getAreaDescription();
    String img = description != null ? description.getImage() : null;
    return img != null ? img : "";
  }

  /**
   * Applies only when hideTimesForPerformances is 'yes' or 'payments' and hideMode is set. For
   * example, 'yes' with 'showOnlyTime' gives ONLY_TIME. Mode text is matched case-sensitively, and
   * unknown text gives NONE.
   */
  public Areas.HideMode getHideMode(){
    AreaDescription description = getAreaDescription();
    if (description != null && description.getHideMode() != null &&
            ("yes".equals(description.getHideTimesForPerformances()) ||
            "payments".equals(description.getHideTimesForPerformances()))){
      if (description.getHideMode().equals("hideCompletely")){
        return HideMode.COMPLETELY;
      } else if (description.getHideMode().equals("showOnlyTime")){
        return HideMode.ONLY_TIME;
      } else if (description.getHideMode().equals("showAlphabetically")){
        return HideMode.SHOW_ALPHABETICALLY;
      } else if (description.getHideMode().equals("hideDateAndTime")){
        return HideMode.HIDE_DATE_TIME;
      } else if (description.getHideMode().equals("hideOnlyTime")){
        return HideMode.HIDE_ONLY_TIME;
      }
    }
    return HideMode.NONE;
  }

  @Override
  public boolean hideTimes() {
    AreaDescription description = getAreaDescription();
    return description != null && description.getHideTimesForPerformances() != null &&
            description.getHideTimesForPerformances().equals("yes");
  }

  /**
   * Splits showInVip on literal dots, so 'vip.gold' gives ['vip', 'gold']. A missing value gives
   * [''], since splitting an empty string yields one empty element. No parsed description gives an
   * empty array.
   */
  public String[] showInTabs(){
    AreaDescription description = getAreaDescription();
    if (description != null) {
      String showInVip = description.getShowInVip() != null ? description.getShowInVip() : "";
      return showInVip != null ? showInVip.split("\\.") : new String[]{""};
    }
    return new String[]{};
  }

  /**
   * True only for the exact text 'payments'. hideTimes needs 'yes', so the two can never both be
   * true.
   */
  @Override
  public boolean isPayment() {
    AreaDescription description = getAreaDescription();
    return description != null && description.getHideTimesForPerformances() != null &&
            description.getHideTimesForPerformances().equals("payments");
  }

  /**
   * Returns an empty list, never null, when the description does not parse.
   */
  public ArrayList<AreaDescriptionBox> getMapAreas(){
    AreaDescription description = getAreaDescription();
    if (description != null) {
      return description.getAreas();
    }
    return new ArrayList<>();
  }

  /**
   * Returns null when the description does not parse or has no pin.
   */
  public AreaPin getAreaPin(){
    AreaDescription description = getAreaDescription();
    if (description != null) {
      return description.getPin();
    }
    return null;
  }

  public ArrayList<URL> getSponsorUrls() {
    return sponsorUrls;
  }

  public void setSponsorUrls(ArrayList<URL> sponsorUrls) {
    this.sponsorUrls = sponsorUrls;
  }

  public ArrayList<Images> getSponsorImages() {
    return sponsorImages;
  }

  public void setSponsorImages(ArrayList<Images> sponsorImages) {
    this.sponsorImages = sponsorImages;
  }

  /**
   * Falls back to a fixed hex colour when no colour is set or it is empty.
   */
  @Override
  public String getColour() {
    if (colour != null && !colour.equals("")) {
      return colour;
    }else {
      return "#f71c54";
    }
  }

  public void setColour(String colour) {
    this.colour = colour;
  }

  public long getOrder() {
    return order;
  }

  public void setOrder(long order) {
    this.order = order;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public ArrayList<Lineup> getLineup() {
    return lineup;
  }

  public void setLineup(ArrayList<Lineup> lineup) {
    this.lineup = lineup;
  }

  public ArrayList<Bounds> getBounds() {
    return bounds;
  }

  public void setBounds(ArrayList<Bounds> bounds) {
    this.bounds = bounds;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Collects distinct genres in first-seen order across the lineup, skipping entries with no
   * genres; lineup must be non-null.
   */
  public ArrayList<String> getGenres() {
    ArrayList<String> genres = new ArrayList<>();
    for(Lineup item:lineup){
      if (item.getGenres() != null) {
        for (String genre : item.getGenres()) {
          if (!genres.contains(genre)) {
            genres.add(genre);
          }
        }
      }
    }
    return genres;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getGroupColor() {
    return groupColor;
  }

  public void setGroupColor(String groupColor) {
    this.groupColor = groupColor;
  }

  /**
   * Comes from getHideMode, so it needs 'yes' or 'payments' plus the mode text 'hideCompletely'.
   */
  @Override
  public boolean isHideCompletely(){
    return getHideMode() == HideMode.COMPLETELY;
  }

  @Override
  public boolean isHideStageCompletely() {
    return false;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Matches roles case-insensitively and returns the first match, or null if none match;
   * sponsorImages and imgType must be non-null.
   */
  public Images getSponsorImage(String imgType){
    for (int i = 0; i<sponsorImages.size(); i++){
      if (sponsorImages.get(i).getRole()!=null && (sponsorImages.get(i).getRole().toUpperCase().equals(imgType.toUpperCase()))){
        return sponsorImages.get(i);
      }
    }
    return null;
  }

  public Marker getMarkerReference() {
    return markerReference;
  }

  public void setMarkerReference(Marker markerReference) {
    this.markerReference = markerReference;
  }

  /**
   * In a VIP tab, the area shows only when showInVip equals desiredTab exactly. Unlike showInTabs,
   * it does not split on dots, so 'vip.gold' does not match 'vip'.
   */
  public boolean shouldShouldInTab(boolean vipTab, String desiredTab){
    //defaults to true if it is not a VIP tab
    if (vipTab) {
      AreaDescription description = getAreaDescription();
      return description != null && description.getShowInVip() != null
              && description.getShowInVip().equals(desiredTab);
    } else {
      return true;
    }
  }

  private class CustomComparator implements Comparator<Lineup> {
    @Override
    public int compare(Lineup o1, Lineup o2) {
      return o1.getStartTime().compareTo(o2.getStartTime());
    }
  }

  private class CustomNameComparator implements Comparator<Lineup> {
    @Override
    public int compare(Lineup o1, Lineup o2) {
      return o1.getName().compareTo(o2.getName());
    }
  }
}
