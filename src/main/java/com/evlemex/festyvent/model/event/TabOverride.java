/*
 * Holds the configuration for one app tab: its type, label, icon, menu placement flags, URLs,
 * header content, ordering position and a list of detail entries. Most members are plain
 * accessors. getTabDetails sorts its list by position on every call, and getHeaderText turns
 * escaped line breaks into real ones. Theme sorts lists of these objects by position and by the
 * extended-menu and drawer-menu flags.
 */
package com.evlemex.festyvent.model.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TabOverride {
    private String tabType;
    private String label;
    private String iconImage;
    private boolean permanentPerformance;
    public String getAdvertisingUrl() {
        return advertisingUrl;
    }

    public void setAdvertisingUrl(String advertisingUrl) {
        this.advertisingUrl = advertisingUrl;
    }

    private String advertisingUrl;
    public String getTabType() {
        return tabType;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public boolean isExtendedMenu() {
        return extendedMenu;
    }

    public void setExtendedMenu(boolean extendedMenu) {
        this.extendedMenu = extendedMenu;
    }

    private boolean extendedMenu;
    private boolean drawerMenu;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public String getPasswordURL() {
        return passwordURL;
    }

    public void setPasswordURL(String passwordURL) {
        this.passwordURL = passwordURL;
    }

    public String getWebURL() {
        return webURL;
    }

    public void setWebURL(String webURL) {
        this.webURL = webURL;
    }

    private String passwordURL;
    private String webURL;

    public boolean isDrawerMenu() {
        return drawerMenu;
    }

    public void setDrawerMenu(boolean drawerMenu) {
        this.drawerMenu = drawerMenu;
    }

    public boolean isFavouritesButton() {
        return favouritesButton;
    }

    public void setFavouritesButton(boolean favouritesButton) {
        this.favouritesButton = favouritesButton;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    /**
     * Sorts the stored list in place, ascending by position, and returns that same list, so the
     * order persists and any change the caller makes affects this object. For positions 2, 0, 1
     * the result is 0, 1, 2. Positions are compared by subtraction, so they must stay in a range
     * whose differences fit an int. A null passed to setTabDetails would make the sort throw.
     */
    public ArrayList<TabDetails> getTabDetails() {
        Collections.sort(tabDetails, new Comparator<TabDetails>() {
            @Override
            public int compare(TabDetails lhs, TabDetails rhs) {
                return lhs.getPosition() - rhs.getPosition();
            }
        });
        return tabDetails;
    }

    public void setTabDetails(ArrayList<TabDetails> tabDetails) {
        this.tabDetails = tabDetails;
    }

    public ArrayList<String> getTabImages() {
        return tabImages;
    }

    public void setTabImages(ArrayList<String> tabImages) {
        this.tabImages = tabImages;
    }

    public TabInstructions getTabInstructions() {
        return tabInstructions;
    }

    public void setTabInstructions(TabInstructions tabInstructions) {
        this.tabInstructions = tabInstructions;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private boolean favouritesButton;
    private String group;
    private boolean loginRequired;
    /**
     * Starts empty so getTabDetails can sort it before any setter has run.
     */
    private ArrayList<TabDetails> tabDetails = new ArrayList<>();
    private ArrayList<String> tabImages;
    private TabInstructions tabInstructions;
    /**
     * Sort key read by Theme.getTabConfig and getSeriesTabConfig; lower values come first.
     */
    private int position;
    private boolean calendarViewEnabled;
    private String tag;

    public boolean isCalendarViewEnabled() {
        return calendarViewEnabled;
    }

    public void setCalendarViewEnabled(boolean calendarViewEnabled) {
        this.calendarViewEnabled = calendarViewEnabled;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isPermanentPerformance() {
        return permanentPerformance;
    }

    public void setPermanentPerformance(boolean permanentPerformance) {
        this.permanentPerformance = permanentPerformance;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public void setHeaderImage(String headerImage) {
        this.headerImage = headerImage;
    }

    /**
     * Replaces each literal two-character backslash-n sequence with the platform line separator,
     * so stored text Gates\nopen (with a real backslash) comes back on two lines. A null header
     * gives an empty string rather than null.
     */
    public String getHeaderText() {
        if (headerText != null)
            return headerText.replace("\\n", System.lineSeparator());
        return "";
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    private String headerImage;
    private String headerText;

    public int getTimeForward() {
        return timeForward;
    }

    public void setTimeForward(int timeForward) {
        this.timeForward = timeForward;
    }

    private int timeForward;

}
