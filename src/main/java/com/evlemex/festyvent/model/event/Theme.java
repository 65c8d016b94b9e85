/*
 * Describes an event's visual theme and app configuration: colours, background, splash screen,
 * frames, icon and menu overrides, and two lists of tab configurations. It also keeps raw JSON
 * strings for app settings and tab translations. The two tab-list getters sort their lists in
 * place each time they are called, and menu override lookups match the menu name ignoring case.
 * getAppConfigurations parses appSettings with Gson and caches the first successful result, while
 * getParsedAppTranslations parses tabTranslations with org.json afresh on each call.
 */
package com.evlemex.festyvent.model.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class Theme {

    private long id;

    private String name;

    private String backgroundType;

    private String backgroundSrc;

    private String splashScreen;

    private ArrayList<Frames> frames = new ArrayList<>();

    private ArrayList<IconOverrides> iconOverrides;

    private String primaryColour;

    private String secondaryColour;

    private String textColour;

    private ArrayList<MenuOverrides> menuOverrides;
    /**
     * Both tab lists start empty so their getters can sort before any setter runs; setting either
     * to null would make its sort throw.
     */
    private ArrayList<TabOverride> tabConfig = new ArrayList<>();
    private ArrayList<TabOverride> seriesTabConfig = new ArrayList<>();


    public String getLoginText() {
        return loginText;
    }

    public void setLoginText(String loginText) {
        this.loginText = loginText;
    }

    private String loginText;

    public String getSponsorText() {
        return sponsorText;
    }

    public void setSponsorText(String sponsorText) {
        this.sponsorText = sponsorText;
    }

    private String sponsorText;

    public boolean isSponsorDrawerEnabled() {
        return sponsorDrawerEnabled;
    }

    public void setSponsorDrawerEnabled(boolean sponsorDrawerEnabled) {
        this.sponsorDrawerEnabled = sponsorDrawerEnabled;
    }

    private boolean sponsorDrawerEnabled;
    public boolean isTextConfigurationEnabled() {
        return textConfigurationEnabled;
    }

    public void setTextConfigurationEnabled(boolean textConfigurationEnabled) {
        this.textConfigurationEnabled = textConfigurationEnabled;
    }

    private boolean textConfigurationEnabled;

    public boolean isArtistGalleryIconEnabled() {
        return artistGalleryIconEnabled;
    }

    public void setArtistGalleryIconEnabled(boolean artistGalleryIconEnabled) {
        this.artistGalleryIconEnabled = artistGalleryIconEnabled;
    }

    private boolean artistGalleryIconEnabled;

    public boolean isHidePostcard() {
        return hidePostcard;
    }

    public void setHidePostcard(boolean hidePostcard) {
        this.hidePostcard = hidePostcard;
    }

    private boolean hidePostcard;


    public boolean isEnablePhotoSharing() {
        return enablePhotoSharing;
    }

    public void setEnablePhotoSharing(boolean enablePhotoSharing) {
        this.enablePhotoSharing = enablePhotoSharing;
    }

    public int getHoursPastMidnight() {
        return hoursPastMidnight;
    }

    public void setHoursPastMidnight(int hoursPastMidnight) {
        this.hoursPastMidnight = hoursPastMidnight;
    }

    private boolean enablePhotoSharing;
    private int hoursPastMidnight;

    public String getTabTranslations() {
        return tabTranslations;
    }

    public void setTabTranslations(String tabTranslations) {
        this.tabTranslations = tabTranslations;
    }

    private String tabTranslations;

    /**
     * Tab kinds whose toString returns a string identical to the constant's name, e.g. MAP gives
     * "MAP".
     */
    public enum TabType {

        TIMELINE("TIMELINE"),
        TIMES("TIMES"),
        LOCATION("LOCATION"),
        MAP("MAP"),
        MY_FESTYVENT("MY_FESTYVENT"),
        PERFORMERS("PERFORMERS"),
        E_TIMELINE("E_TIMELINE"),
        E_EVENTS("E_EVENTS"),
        E_PERFORMERS("E_PERFORMERS"),
        MIXER("MIXER"),
        CAMERA("CAMERA"),
        MERCH("MERCH"),
        VIP("VIP"),
        WEBVIEW("WEBVIEW"),
        SOCIALS("SOCIALS"),
        SPOTIFY_SINGLE ("SPOTIFY_SINGLE"),
        SPOTIFY_MULTIPLE ("SPOTIFY_MULTIPLE"),
        SPOTIFY_WEATHER ("SPOTIFY_WEATHER"),
        VIDEOS("VIDEOS"),
        LIVE_TIMELINE("LIVE_TIMELINE"),
        LANDING_PAGE("LANDING_PAGE"),
        PERMANENT_PERFORMANCES("PERMANENT_PERFORMANCES"),
        MULTIPLE_PERFORMERS("MULTIPLE_PERFORMERS"),
        PUSH_NOTIFICATIONS("PUSH_NOTIFICATIONS"),
        INFO_SCREEN("INFO_SCREEN"),
        HELP_SCREEN("HELP_SCREEN"),
        GET_SOCIAL_FEED("GET_SOCIAL_FEED")
        ;

        private final String tabType;

        @Override
        public String toString() {
            return tabType;
        }

        TabType(String tabType) {
            this.tabType = tabType;
        }

    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    private String idString;

    public void setSplashScreen(String splashScreen) {
        this.splashScreen = splashScreen;
    }

    /**
     * Sorts tabConfig in place ascending by position, using Integer.compare so large values cannot
     * overflow, and returns that same list. For example, positions 3, 1, 2 come back as 1, 2, 3.
     */
    public ArrayList<TabOverride> getTabConfig() {
        Collections.sort(tabConfig, new Comparator<TabOverride>() {
            @Override
            public int compare(TabOverride lhs, TabOverride rhs) {
                return Integer.compare(lhs.getPosition(), rhs.getPosition());
            }
        });
        return tabConfig;
    }

    public void setTabConfig(ArrayList<TabOverride> tabConfig) {
        this.tabConfig = tabConfig;
    }

    /**
     * Sorts seriesTabConfig in place and returns the same list. For example, A extended at
     * position 3, B drawer at position 1, C extended at position 1 and D with neither flag become
     * C, A, B, D. Tabs with neither flag compare equal, and Collections.sort is stable, so they
     * keep their stored order at the end. A tab with both flags counts as extended.
     */
    public ArrayList<TabOverride> getSeriesTabConfig() {
        // Extended-menu tabs first, then drawer-menu tabs, each group by position
        Collections.sort(seriesTabConfig, new Comparator<TabOverride>() {
            @Override
            public int compare(TabOverride lhs, TabOverride rhs) {

                // Within the extended group positions are compared by subtraction, so their
                // differences must fit an int.
                if (lhs.isExtendedMenu() && rhs.isExtendedMenu())
                    return lhs.getPosition() - rhs.getPosition();
                else if (lhs.isExtendedMenu() || rhs.isExtendedMenu())
                {
                    if (lhs.isExtendedMenu())
                        return -1;
                    if (rhs.isExtendedMenu())
                        return 1;
                    return 0;
                }
                else{
                    // Reached only when neither tab is extended, so the drawer flag decides the
                    // order from here.
                    if (lhs.isDrawerMenu() && rhs.isDrawerMenu())
                        return lhs.getPosition() - rhs.getPosition();
                    else if (lhs.isDrawerMenu() || rhs.isDrawerMenu())
                    {
                        if (lhs.isDrawerMenu())
                            return -1;
                        if (rhs.isDrawerMenu())
                            return 1;
                        return 0;
                    }
                    else
                        return 0;
                }
            }
        });
        return seriesTabConfig;
    }

    public void setSeriesTabConfig(ArrayList<TabOverride> tabConfig) {
        this.seriesTabConfig = tabConfig;
    }

    /**
     * The field initialisers already give frames and both tab lists empty values, so nothing more
     * is set here.
     */
    public Theme()
    {

    }

    public String getTabOrder() {
        return tabOrder;
    }

    public void setTabOrder(String tabOrder) {
        this.tabOrder = tabOrder;
    }

    private String tabOrder;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(String backgroundType) {
        this.backgroundType = backgroundType;
    }

    public String getBackgroundSrc() {
        return backgroundSrc;
    }

    public void setBackgroundSrc(String backgroundSrc) {
        this.backgroundSrc = backgroundSrc;
    }

    /**
     * When frames is null it returns a fresh empty list, so items added to that list are not kept
     * by the theme.
     */
    public ArrayList<Frames> getFrames() {
        if (frames == null)
            return new ArrayList<>();
        return frames;
    }

    public void setFrames(ArrayList<Frames> frames) {

        this.frames = frames;
    }

    public ArrayList<IconOverrides> getIconOverrides() {
        return iconOverrides;
    }

    public void setIconOverrides(ArrayList<IconOverrides> iconOverrides) {
        this.iconOverrides = iconOverrides;
    }

    public String getPrimaryColour() {
        return primaryColour;
    }

    public void setPrimaryColour(String primaryColour) {
        this.primaryColour = primaryColour;
    }

    public String getSecondaryColour() {
        return secondaryColour;
    }

    public void setSecondaryColour(String secondaryColour) {
        this.secondaryColour = secondaryColour;
    }

    public String getTextColour() {
        return textColour;
    }

    public void setTextColour(String textColour) {
        this.textColour = textColour;
    }

    public ArrayList<MenuOverrides> getMenuOverrides() {
        return menuOverrides;
    }

    public void setMenuOverrides(ArrayList<MenuOverrides> menuOverrides) {
        this.menuOverrides = menuOverrides;
    }

    /**
     * Linear search that returns the first override whose menu name equals str ignoring case, or
     * null. Neither str nor any stored menu name may be null, since both are upper-cased.
     */
    private MenuOverrides getOverrideObject(String str)
    {
        if (menuOverrides != null) {
            for (int i = 0; i < menuOverrides.size(); i++) {
                if (menuOverrides.get(i).getMenu().toUpperCase().equals(str.toUpperCase())) {
                    return menuOverrides.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns null both when no override matches and when no overrides are set.
     */
    public String getMenuOverrideLabel(String str)
    {
        MenuOverrides mo = getOverrideObject(str);
        if (mo != null )
        {
            return mo.getLabel();
        }
        return null;
    }
    /**
     * Repeats the getOverrideObject search but returns the override's link, and on a miss it
     * returns an empty string rather than null, so a null check will not detect a miss.
     */
    public String getMenuOverrideIcon(String str)
    {
        String ret = "";
        if (menuOverrides != null) {
            for (int i = 0; i < menuOverrides.size(); i++) {
                if (menuOverrides.get(i).getMenu().toUpperCase().equals(str.toUpperCase())) {
                    return menuOverrides.get(i).getLink();
                }
            }
        }
        return ret;
    }

    /**
     * setMenuOverrides must supply a list first: menuOverrides has no initial value, and add on
     * null throws NullPointerException.
     */
    public void addMenuOverride(MenuOverrides mo)
    {
        menuOverrides.add(mo);
    }

    public String getSplashScreen() {
        return splashScreen;
    }

    public String getAppSettings() {
        return appSettings;
    }

    public void setAppSettings(String appSettings) {
        this.appSettings = appSettings;
    }

    private String appSettings;


    /**
     * Returns the cached configuration if one exists. Otherwise a null or empty appSettings gives
     * null, and a successful Gson parse is cached and returned. Malformed JSON raises
     * JsonSyntaxException, which returns null without caching, so the parse is tried again on each
     * call. Once a result is cached, later setAppSettings calls do not change what is returned.
     */
    public AppConfigurations getAppConfigurations()
    {
        if (appConfigurations != null)
            return appConfigurations;
        if (appSettings == null || appSettings.isEmpty())
            return null;
        Gson gson = new GsonBuilder().create();
        try {
            appConfigurations = gson.fromJson(appSettings, AppConfigurations.class);
            return appConfigurations;
        } catch (JsonSyntaxException ex)
        {
            return null;
        }
    }

    /**
     * Cache filled by getAppConfigurations; stays null until a parse succeeds.
     */
    private AppConfigurations appConfigurations;

    /**
     * Builds a new JSONObject from tabTranslations on every call. Any Throwable raised while
     * parsing, such as for malformed text, is caught and null is returned.
     */
    public JSONObject getParsedAppTranslations()
    {
        try {
            JSONObject translations = new JSONObject(getTabTranslations());
            return translations;
        }catch (Throwable t)
        {
            return null;
        }
    }
}
