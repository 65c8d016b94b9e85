/*
 * Holds app-wide settings as plain data: colours, texts, contact numbers, URLs, map and layout
 * numbers, many feature switches, frames, menu lists and app version info. The fields are public,
 * with no setters or logic, so whatever fills them assigns them directly or by reflection, and
 * every field not supplied stays null. The class does no validation or parsing, so each consumer
 * must handle missing values itself.
 */
package com.evlemex.festyvent.model.event;

import java.util.ArrayList;

public class AppConfigurations {

  /**
   * Colour, text and URL settings are kept as raw strings; no colour or URL parsing happens here.
   */
  public String fbDefaultName;
  public String meetupAdminUrl;
  public String countDownColor;
  public String tabFromLanding;
  public String menuTextColour;
  public String helpMessageNumber;
  public String areaTextColor;
  public String mainScreen;
  public String durationText;
  public String signupWebviewUrl;
  public String incidentEmail;
  /**
   * The countdown reference date is stored as text, not a Date, so whoever reads it has to parse
   * it.
   */
  public String countDownReferenceDateAndroid;
  public String headerBarTextColor;
  public String headerTextColor;
  public String bookTicketsButtonText;
  public String platinumDescription;
  public String eEventsCellColor;
  public String eEventDescription;
  public String organiserName;
  public String phoneNumber;
  public String medicalName;
  public String medicalNumber;
  public String sloganDescription;
  public String landingButtonBackgroundColour;
  public String landingButtonTextColour;
  public String incidentNumber;
  public String silverAppHeaderBarColor;
  public String backToGold;
  public String welcomeScreenLoginButtonColor;
  public String customPostcardImage;
  /**
   * A boxed Float, so it is null when not configured; unboxing it to a float without a check
   * throws NullPointerException.
   */
  public Float clashfinderScaleAndroid;
  public String drawerTopImage;
  public String drawerBottomImage;
  public String drawerBackgroundImage;
  public Float clashfinderScaleAndroidLandscape;

  /**
   * The Integer settings are boxed for the same reason; null means no value was supplied, which is
   * different from zero.
   */
  public Integer mapMaxZoom;
  public Integer mapMinZoom;
  public Integer beaconMaxDistance;
  public Integer radiusNearMe;
  public Integer gridRowsBeforeAd;

  /**
   * The switches are boxed Booleans with three states: true, false and null. Readers must decide
   * how to treat null; Boolean.TRUE.equals(flag) treats null as off.
   */
  public Boolean forceClashfinder;
  public String socialCellBackgroundColor;
  public Boolean gdprEnabled;
  /**
   * Lists and the arrays below are null when absent, not empty, so iterating them needs a null
   * check first.
   */
  public ArrayList<String> incidentTypes;
  public ArrayList<String> webviewsInBrowser;
  public Boolean artistScreenImageOverlayEnabled;
  public Boolean imageOverlayEnabled;
  public Boolean tileOverlayEnabled;
  public Boolean stageResetOnDateChange;
  public Boolean facebookLoginDisabled;
  public Boolean actionBarTabNameEnabled;
  public Boolean drawerMenuWelcomeVisible;
  public Boolean drawerMenuSettingsVisible;
  public Boolean createAccountDisabled;
  public Boolean newLoginScreenEnabled;
  public Boolean socialSectionEnabled;
  public Boolean calendarViewEnabled;
  public Boolean setupSafeEnabled;
  public Boolean landingCountDownEnabled;
  public Boolean fullWidthImagesEnabled;
  public Boolean hidePerformanceName;
  public Boolean disableCalendar;
  public Boolean webviewUrlExtension;
  public Boolean shareFavouritesEnabled;
  public Boolean centerArtistBio;
  public Boolean welcomeCloseButtonEnabled;
  public Boolean clashfinderEnabled;
  public Boolean hideEventHistory;
  public Boolean hideLoginClose;
  public Boolean rotationButtonEnabled;
  public Boolean menuFromLanding;
  public Boolean sortEventsAlphabetical;
  public Boolean featuredEventLocationBased;
  public Boolean sortLineUpAlphabetical;
  public Boolean instagramLoginEnabled;
  public Boolean stageNameLeftAlignEnabled;
  public Boolean genreFilterEnabled;
  public Boolean navBarCameraEnabled;
  public Boolean livebuzzIntegrationEnabled;
  public Boolean eventMyNewFestyventEnabled;
  public Boolean artistScreenTextEnabled;
  public Boolean contactPageOnlyPushEnabled;
  public Boolean eventLocationsNewDesign;
  public Boolean performanceNewViewEnabled;
  public Boolean whiteStagesOnWhiteBackground;
  public Boolean signupWebviewEnabled;
  public Boolean eEventsNewCellEnabled;
  public Boolean locationsSeparatorEnabled;
  public Boolean showEndTime;
  public Boolean lineupDayEnabled;
  public Boolean lineupDateEnabled;
  public Boolean hideAddFavourite;

  public String livebuzzForgotPasswordUrl;

  public ArrayList<FrameV2> frames;

  public String[] settingsMenus;
  public String[] welcomeScreens;

  public AppVersion appVersions;
}
