/*
 * Builds the view pager's pages, along with the titles, icons and drawer and bottom-bar flags that
 * go with them, from the tab config of the current theme. getTheme reads that theme from sticky
 * events on the default EventBus. PopulateMenus walks the chosen config list and appends one entry
 * per page to six parallel lists that must stay the same length and order. The pager and menus
 * read those lists by page index through getItem, getTitle, getImage, getTabType and the
 * visibility methods, while getTabAtPosition, getTabOverrideFromType and getOverrideIcon read the
 * theme's config list directly instead. Each SingleEvent delivered on the main thread rebuilds the
 * lists.
 */
package com.evlemex.festyvent.view.event;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.custom_serializable_models.YouTubeModel;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.MenuOverrides;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.TitleProvider;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.view.event.listviewItems.PlayListDetailsFragment;
import com.evlemex.festyvent.view.root.CalendarFragment;
import com.evlemex.festyvent.view.root.PlatinumShowsFragment;
import com.evlemex.festyvent.view.root.RootFragment;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainViewPagerAdapter extends FragmentStatePagerAdapter implements TitleProvider {
    /**
     * Parallel per-page lists: PopulateMenus appends to icons, titles, tabOverrides, fragments and
     * the two visibility lists together, so index n in each describes the same page. Adding to one
     * list without the others shifts every later page's title, icon or flag onto the wrong
     * fragment.
     */
    private List<Integer> icons = new LinkedList<>();
    private List<String> titles = new LinkedList<>();
    private List<TabOverride> tabOverrides = new LinkedList<>();
    /**
     * Created only by the three-argument constructor, as are the two visibility lists below; the
     * one-argument constructor leaves all three null, and getCount, getBottomItemCount and the
     * position loops read them.
     */
    private List<Boolean> hiddenItems;
    /**
     * True where the page appears in the navigation drawer; read by isDrawerMenuItemVisible.
     */
    private List<Boolean> drawerIsItemVisible;
    /**
     * True where the page appears on the bottom bar; getBottomItemCount subtracts one for every
     * false entry.
     */
    private List<Boolean> bottomIsItemVisible;
    private List<Fragment> fragments = new LinkedList<>();
    private FragmentManager fm;
    private Fragment playListDetailFragment = null;
    private boolean isSetPlayList = false;
    /**
     * Passed to RootFragment as the openongoingevent argument; only pages built after
     * SetFirstStartup see a new value.
     */
    private boolean firstStartup;

    /**
     * Chooses the series tab config over the regular one in PopulateMenus, getTabOverrideFromType
     * and getTabAtPosition, and skips the PopulateMenus call in the constructor.
     */
    private boolean isGold;

    private String textColour;
    private Context context;
    /**
     * Tab order names read from a string array resource chosen by isGold, or replaced through
     * setMenuOverride.
     */
    private String[] menuOverridesOrder;
    /**
     * Number of config entries dropped in the last PopulateMenus run because they had no tab
     * details. Example: a config of VIDEOS with empty details followed by MAP ends with offset 1
     * and MAP at page 0.
     */
    private int offset;

    /**
     * Sets only the fragment manager. hiddenItems and both visibility lists stay null, and no
     * pages are built.
     */
    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The checked exceptions come from PopulateMenus. A gold adapter starts with empty lists that
     * stay empty until PopulateMenus runs later, for example from onEventMainThread. Otherwise
     * pages are built at once from whatever theme is sticky right now, and there are none if no
     * theme is sticky.
     */
    public MainViewPagerAdapter(FragmentManager fm, Context context, boolean isGold) throws ExecutionException, InterruptedException {
        super(fm);
        this.isGold = isGold;
        this.context = context;

        // These must exist before PopulateMenus runs, because it clears and fills the visibility
        // lists.
        hiddenItems = new LinkedList<>();
        drawerIsItemVisible = new LinkedList<>();
        bottomIsItemVisible = new LinkedList<>();

        if (isGold) {
            menuOverridesOrder = context.getResources().getStringArray(R.array.series_tabconfig);
        } else {
            menuOverridesOrder = context.getResources().getStringArray(R.array.tabconfig);
            PopulateMenus();
        }
    }

    /**
     * Drops the page added last, from the end of every list.
     */
    private void removeLastPage() {
        // Precondition: every list has just received the same page, so their last entries belong
        // together. Removing from a list that did not get one would pair the remaining entries
        // with the wrong pages.
        fragments.remove(fragments.size() - 1);
        titles.remove(titles.size() - 1);
        icons.remove(icons.size() - 1);
        bottomIsItemVisible.remove(bottomIsItemVisible.size() - 1);
        drawerIsItemVisible.remove(drawerIsItemVisible.size() - 1);
        tabOverrides.remove(tabOverrides.size() - 1);
    }

    /**
     * Rebuilds the pages from the theme's tab config, replacing earlier ones. Nothing changes when
     * there is no theme, and nothing is added when the chosen config list is null.
     */
    protected void PopulateMenus() throws ExecutionException, InterruptedException {
        // Read once per run, so one rebuild uses a single theme both for choosing the config list
        // and for the colours put into page arguments.
        Theme theme = getTheme();
        List<TabOverride> menus = null;

        if (theme == null) {
            return;
        }

        // Cleared only after a theme is found. The lists are emptied in place, so lists handed in
        // by setMenuOverride are emptied for their caller too.
        fragments.clear();
        titles.clear();
        icons.clear();
        tabOverrides.clear();
        bottomIsItemVisible.clear();
        drawerIsItemVisible.clear();

        // Series config when this adapter is gold, or when the app is Platinum but not Gold. For
        // example, isGold false in a Platinum-only app still takes getSeriesTabConfig.
        // getTabOverrideFromType and getTabAtPosition repeat this test and must keep matching it,
        // or their lookups read a different list from the one the pages came from.
        if (isGold || (FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp())) {
            menus = theme.getSeriesTabConfig();
        } else {
            menus = theme.getTabConfig();
        }

        int i = -1;

        // Reset on each run that gets past the theme check, even when menus turns out null.
        offset = 0;
        // A null config list leaves all six lists empty, including in Platinum-only apps, since
        // the Shows page is added only inside this check.
        if (menus != null) {
            // Platinum-only apps get a fixed "Shows" page in front of the configured tabs. It
            // shows in the drawer but not on the bottom bar, and its tabOverride is null.
            if (FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp()) {
                fragments.add(new PlatinumShowsFragment());
                bottomIsItemVisible.add(false);
                drawerIsItemVisible.add(true);
                titles.add("Shows");
                tabOverrides.add(null);
                icons.add(R.drawable.tab_serie_calendar_white);
            }

            // Each config entry appends at most one page, in config order. LANDING_PAGE in
            // Platinum or Gold apps and TabType constants without a case add none, and empty
            // playlist, weather and video entries are removed again.
            for (TabOverride menu : menus) {
                Theme.TabType tabType = null;
                ++i;
                // valueOf throws when the tab type names no TabType constant. Such an entry
                // becomes a blank placeholder Fragment that keeps its label, visibility flags and
                // tabOverride.
                try {
                    // valueOf matches the constant name exactly, case included, so "map" instead
                    // of "MAP" falls into the placeholder branch. A null tab type also throws, and
                    // so also gets a placeholder.
                    tabType = Theme.TabType.valueOf(menu.getTabType());
                } catch (Exception ex) {
                    fragments.add(new Fragment());
                    bottomIsItemVisible.add(menu.isExtendedMenu());
                    drawerIsItemVisible.add(menu.isDrawerMenu());
                    titles.add(menu.getLabel());
                    tabOverrides.add(menu);
                    icons.add(R.drawable.tab_event_lineup);
                    continue;
                }

                switch (tabType) {
                    case MAP:
                        fragments.add(new EventMapFragment());
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_map);
                        break;
                    case TIMES:
                        EventLocationsFragment locationsFragment = new EventLocationsFragment();
                        // TIMES passes the permanent-performance flag and the tab entry straight
                        // to the fragment through setters rather than through an arguments bundle.
                        locationsFragment.setPermanent(menu.isPermanentPerformance());
                        locationsFragment.setTab(menu);
                        fragments.add(locationsFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_lineup);
                        break;
                    case PERFORMERS:
                        // Performer pages take the tag and the label as arguments.
                        // MULTIPLE_PERFORMERS builds the same fragment with the lineup icon, and
                        // E_PERFORMERS also sets is_tab_series.
                        Bundle bundle = new Bundle();
                        bundle.putString("tag", menu.getTag());
                        bundle.putString("tabName", menu.getLabel());
                        EventPerformersFragment eventPerformersFragment = new EventPerformersFragment();
                        eventPerformersFragment.setTab(menu);
                        eventPerformersFragment.setArguments(bundle);
                        fragments.add(eventPerformersFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_performers);
                        break;
                    case TIMELINE:
                        fragments.add(new EventTimelineFragment());
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_timeline_old);
                        break;
                    case MY_FESTYVENT:
                        // The resource value is the default, and the remote configuration
                        // overrides it only when it carries a non-null value. For example,
                        // resource true with configuration false picks EventMyFestivalFragment,
                        // which gets no setTab call.
                        boolean myNewFestyventEnabled = context.getResources().getBoolean(R.bool.eventMyNewFestyventEnabled);

                        AppConfigurations configurations = Utils.getConf();
                        if (configurations != null &&
                                configurations.eventMyNewFestyventEnabled != null) {
                            myNewFestyventEnabled = configurations.eventMyNewFestyventEnabled.booleanValue();
                        }

                        if (myNewFestyventEnabled) {
                            EventMyNewFestivalFragment myNewFestivalFragment = new EventMyNewFestivalFragment();
                            myNewFestivalFragment.setTab(menu);
                            fragments.add(myNewFestivalFragment);
                        } else {
                            fragments.add(new EventMyFestivalFragment());
                        }
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_myfestyvent);
                        break;
                    case MERCH:
                        EventMerchFragment merchFragment = new EventMerchFragment();
                        merchFragment.setTabName(menu.getLabel());
                        merchFragment.setTab(menu);
                        fragments.add(merchFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_merch);
                        break;
                    case SOCIALS:
                        EventSocialsFragment socialsFragment = new EventSocialsFragment();
                        socialsFragment.setTab(menu);
                        fragments.add(socialsFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_timeline_old);
                        break;
                    case SPOTIFY_MULTIPLE:
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("url_name", menu.getLabel());
                        bundle1.putString("type", "MULTIPLE");
                        // The three playlist-style cases differ in the type string they pass
                        // (MULTIPLE, SINGLE, WEATHER) and in fragment class. Theme colours are
                        // copied into the arguments as strings at build time, so a later theme
                        // change reaches these pages only through another PopulateMenus run.
                        bundle1.putString("primaryColor", theme.getPrimaryColour());
                        bundle1.putString("textColor", theme.getTextColour());

                        PlayListFragment playListFragment = new PlayListFragment();
                        playListFragment.setTabDetails(menu.getTabDetails());
                        playListFragment.setShowFav(menu.isFavouritesButton());
                        playListFragment.setArguments(bundle1);
                        fragments.add(playListFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_lineup);

                        // A multiple playlist tab with no tab details is dropped right after being
                        // added. It posts a YouTubeModel on the default bus and bumps offset so
                        // later entries map to the right list index. The entry is removed from the
                        // end of every list.
                        if (menu.getTabDetails()
                                .size() <= 0) {
                            removeLastPage();
                            EventBus.getDefault()
                                    .post(new YouTubeModel());
                            offset++;
                        }
                        break;
                    case SPOTIFY_SINGLE:
                        Bundle bundle3 = new Bundle();
                        bundle3.putString("url_name", menu.getLabel());
                        bundle3.putString("type", "SINGLE");
                        bundle3.putString("primaryColor", theme.getPrimaryColour());
                        bundle3.putString("textColor", theme.getTextColour());

                        // This local variable shadows the field of the same name, and this branch
                        // leaves the field unchanged.
                        PlayListDetailsFragment playListDetailFragment = new PlayListDetailsFragment();
                        playListDetailFragment.setTabDetails(menu.getTabDetails());
                        playListDetailFragment.setContext(context.getApplicationContext());
                        playListDetailFragment.setShowFav(menu.isFavouritesButton());
                        playListDetailFragment.setArguments(bundle3);
                        Fragment fragment = playListDetailFragment;
                        fragments.add(fragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_lineup);

                        // A single playlist tab with no tab details is dropped the same way as the
                        // multiple playlist case.
                        if (menu.getTabDetails()
                                .size() <= 0) {
                            removeLastPage();
                            EventBus.getDefault()
                                    .post(new YouTubeModel());
                            offset++;
                        }
                        break;
                    case MULTIPLE_PERFORMERS:
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("tabName", menu.getLabel());
                        bundle2.putString("tag", menu.getTag());
                        EventPerformersFragment eventPerformersFragment2 = new EventPerformersFragment();
                        eventPerformersFragment2.setTab(menu);
                        eventPerformersFragment2.setArguments(bundle2);
                        fragments.add(eventPerformersFragment2);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_lineup);
                        break;
                    case SPOTIFY_WEATHER:
                        Bundle bundle5 = new Bundle();
                        bundle5.putString("url_name", menu.getLabel());
                        bundle5.putString("type", "WEATHER");
                        bundle5.putString("primaryColor", theme.getPrimaryColour());
                        bundle5.putString("textColor", theme.getTextColour());

                        PlayListDetailsFragment playListDetailFragment2 = new PlayListDetailsFragment();
                        playListDetailFragment2.setContext(context.getApplicationContext());
                        playListDetailFragment2.setTabDetails(menu.getTabDetails());
                        playListDetailFragment2.setShowFav(menu.isFavouritesButton());
                        // Weather pages also get a key from string resources, placed in the
                        // arguments bundle alongside the colours.
                        bundle5.putString("apixu_api_key", context.getResources()
                                .getString(R.string.apixu_api_key));
                        playListDetailFragment2.setArguments(bundle5);
                        fragments.add(playListDetailFragment2);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_lineup);
                        // Dropped, announced on the bus and counted in offset exactly as in the
                        // playlist cases when it has no tab details.
                        if (menu.getTabDetails()
                                .size() <= 0) {
                            removeLastPage();
                            EventBus.getDefault()
                                    .post(new YouTubeModel());
                            offset++;
                        }
                        break;
                    case VIDEOS:
                        LiveCastsFragment liveCastsFragment = new LiveCastsFragment();
                        liveCastsFragment.setTabDetails(menu.getTabDetails());
                        fragments.add(liveCastsFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_lineup);
                        // Video pages follow the same drop rule: with no tab details the page is
                        // removed, a YouTubeModel is posted and offset grows by one.
                        if (menu.getTabDetails()
                                .size() <= 0) {
                            removeLastPage();
                            EventBus.getDefault()
                                    .post(new YouTubeModel());
                            offset++;
                        }
                        break;
                    case WEBVIEW:
                        Bundle wvBundle = new Bundle();
                        // The target URL and the label reach the fragment as url_link and
                        // url_name.
                        wvBundle.putString("url_link", menu.getWebURL());
                        wvBundle.putString("url_name", menu.getLabel());
                        wvBundle.putString("primaryColor", theme.getPrimaryColour());
                        wvBundle.putString("textColor", theme.getTextColour());

                        EventWebViewFragment eventWebViewFragment = new EventWebViewFragment();
                        eventWebViewFragment.setArguments(wvBundle);
                        fragments.add(eventWebViewFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_lineup);
                        break;
                    case E_EVENTS:
                        // With the calendar view enabled, the page is a CalendarFragment with an
                        // empty arguments bundle and no setTab call. Otherwise a RootFragment gets
                        // the tab and the firstStartup flag. Both paths append the tab entry and
                        // the calendar icon afterwards.
                        if (menu.isCalendarViewEnabled()) {
                            Fragment calendarFragment = new CalendarFragment();
                            Bundle calendarBundle = new Bundle();
                            calendarFragment.setArguments(calendarBundle);
                            fragments.add(calendarFragment);
                            bottomIsItemVisible.add(menu.isExtendedMenu());
                            drawerIsItemVisible.add(menu.isDrawerMenu());
                            titles.add(menu.getLabel());
                        } else {
                            RootFragment rootFragment = new RootFragment();
                            Bundle rootFragmentBundle = new Bundle();
                            // Reads firstStartup at build time. For a non-gold adapter, the
                            // constructor's first run always sees false, since SetFirstStartup can
                            // only be called on the finished object.
                            rootFragmentBundle.putBoolean("openongoingevent", firstStartup);
                            rootFragment.setArguments(rootFragmentBundle);
                            rootFragment.setTab(menu);
                            fragments.add(rootFragment);
                            bottomIsItemVisible.add(menu.isExtendedMenu());
                            drawerIsItemVisible.add(menu.isDrawerMenu());
                            titles.add(menu.getLabel());
                        }
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_serie_calendar_white);
                        break;
                    case E_TIMELINE:
                        Fragment gold_timeline = new EventTimelineFragment();
                        Bundle timelineBundle = new Bundle();
                        // Marks this timeline as the programme variant; otherwise it is the same
                        // fragment class that TIMELINE uses.
                        timelineBundle.putBoolean("programmeFragment", true);
                        gold_timeline.setArguments(timelineBundle);
                        fragments.add(gold_timeline);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_serie_timeline_white);
                        break;
                    case E_PERFORMERS:
                        Bundle bundle6 = new Bundle();
                        bundle6.putString("tag", menu.getTag());
                        bundle6.putBoolean("is_tab_series", true);
                        bundle6.putString("tabName", menu.getLabel());
                        EventPerformersFragment eventPerformersFragment6 = new EventPerformersFragment();
                        eventPerformersFragment6.setTab(menu);
                        eventPerformersFragment6.setArguments(bundle6);
                        fragments.add(eventPerformersFragment6);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_performers);
                        break;
                    case VIP:
                        Bundle bundle7 = new Bundle();
                        bundle7.putString("tabName", menu.getLabel());
                        EventVipFragment eventVipFragment7 = new EventVipFragment();
                        eventVipFragment7.setPermanent(menu.isPermanentPerformance());
                        eventVipFragment7.setArguments(bundle7);
                        eventVipFragment7.setTab(menu);
                        fragments.add(eventVipFragment7);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_event_lineup);
                        break;
                    case MIXER:
                        // Mixer, camera and help entries get an empty Fragment as their page.
                        // Camera and help use the fixed titles CAMERA and HELP instead of the
                        // entry's label.
                        fragments.add(new Fragment());
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.icon_mixer);
                        break;
                    case CAMERA:
                        fragments.add(new Fragment());
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add("CAMERA");
                        tabOverrides.add(menu);
                        icons.add(R.drawable.camera_nav_icon);
                        break;
                    case LIVE_TIMELINE:
                        EventLiveTimelineFragment eventLiveTimelineFragment = new EventLiveTimelineFragment();
                        eventLiveTimelineFragment.setTab(menu);
                        fragments.add(eventLiveTimelineFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_live_timeline);
                        break;
                    case LANDING_PAGE:
                        // A landing page is only created in apps that are neither Platinum nor
                        // Gold; in those apps this config entry adds nothing.
                        if (!FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp()) {
                            EventLandingPage landingPageFragment = new EventLandingPage();
                            // Only the first tab image is used, and only when the list exists and
                            // is non-empty.
                            if (menu.getTabImages() != null && menu.getTabImages().size() > 0) {
                                landingPageFragment.setUpImage(menu.getTabImages().get(0));
                            }

                            // The header text is passed as the button URL; a null or empty value
                            // leaves the button URL unset.
                            if (menu.getHeaderText() != null && !menu.getHeaderText().isEmpty()) {
                                landingPageFragment.setButtonUrl(menu.getHeaderText());
                            }

                            bottomIsItemVisible.add(menu.isExtendedMenu());
                            drawerIsItemVisible.add(menu.isDrawerMenu());
                            titles.add(menu.getLabel());
                            tabOverrides.add(menu);
                            icons.add(R.drawable.tab_event_lineup);
                            fragments.add(landingPageFragment);
                        }
                        break;
                    case HELP_SCREEN:
                        fragments.add(new Fragment());
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add("HELP");
                        tabOverrides.add(menu);
                        icons.add(R.drawable.camera_nav_icon);
                        break;
                    case PUSH_NOTIFICATIONS:
                        NotificationsFragment notificationsFragment = new NotificationsFragment();
                        notificationsFragment.setTab(menu);
                        fragments.add(notificationsFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_live_timeline);
                        break;
                    case INFO_SCREEN:
                        InformationPageFragment informationPageFragment = new InformationPageFragment();
                        informationPageFragment.setTab(menu);
                        fragments.add(informationPageFragment);
                        bottomIsItemVisible.add(menu.isExtendedMenu());
                        drawerIsItemVisible.add(menu.isDrawerMenu());
                        titles.add(menu.getLabel());
                        tabOverrides.add(menu);
                        icons.add(R.drawable.tab_live_timeline);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keeps the caller's list objects rather than copies, and leaves tabOverrides and both
     * visibility lists as they are. getTabType, isLoginRequred and the visibility methods still
     * index those older lists by the same position, so the new lists should line up with them. A
     * later PopulateMenus clears the caller's lists in place.
     */
    public void setMenuOverride(String[] menuOverrides, List<Fragment> fragments, List<String> titles, List<Integer> icons) {
        this.menuOverridesOrder = menuOverrides;
        this.fragments = fragments;
        this.titles = titles;
        this.icons = icons;
    }

    /**
     * Takes effect only at the next PopulateMenus run.
     */
    public void SetFirstStartup(boolean val) {
        this.firstStartup = val;
    }

    /**
     * Called by FragmentStatePagerAdapter when it needs a page. Returns the instance built in
     * PopulateMenus rather than a new one, after moving pos forward while hiddenItems contains it.
     * pos must end below fragments.size() for the get to succeed.
     */
    @Override
    public Fragment getItem(int pos) {
        while (pos <= fragments.size() && hiddenItems.contains(pos)) {
            pos++;
        }
        Fragment fragment = fragments.get(pos);
        return fragment;
    }

    /**
     * Raw index into fragments, with none of the hidden-item skipping that getItem does.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Picks the theme from sticky events on the default bus. An event theme wins whenever one is
     * present. Without one, a gold app falls back to the Programme theme, and otherwise a Platinum
     * app falls back to the Platinum theme; else the result is null. Gold is tested first, so an
     * app that reports both never reads the Platinum event.
     */
    public Theme getTheme() {
        ApplicationLevel applicationLevel = EventBus.getDefault()
                .getStickyEvent(ApplicationLevel.class);
        SingleEvent singleEvent = EventBus.getDefault()
                .getStickyEvent(SingleEvent.class);
        if (singleEvent != null && singleEvent.getTheme() != null) {
            Theme theme = singleEvent.getTheme();

            // Merging runs in gold apps only when there is no ApplicationLevel event or it reports
            // top level.
            if (FestyventApplication.isGoldApp() && (applicationLevel == null || applicationLevel.isTopLevel())) {
                if (theme == null) {
                    theme = EventBus.getDefault()
                            .getStickyEvent(Programme.class)
                            .getTheme();
                } else {
                    Programme programme = EventBus.getDefault()
                            .getStickyEvent(Programme.class);
                    // Without a sticky Programme or a programme theme, the event theme is returned
                    // as it is.
                    Theme programmeTheme = programme != null ? programme.getTheme() : null;

                    if (programmeTheme != null) {
                        // merge in programme menu overrides the event theme doesn't define
                        for (MenuOverrides programmeMenu : programmeTheme.getMenuOverrides()) {
                            // Labels decide the match, so an event entry with the same label takes
                            // precedence over the programme one.
                            if (theme.getMenuOverrideLabel(programmeMenu.getLabel()) == null) {
                                theme.addMenuOverride(programmeMenu);
                            }
                        }
                    }
                }
            }

            return theme;
        } else if (FestyventApplication.isGoldApp()) {
            Programme programme = EventBus.getDefault()
                    .getStickyEvent(Programme.class);
            if (programme != null) {
                return programme.getTheme();
            }
        } else if (FestyventApplication.isPlatinumApp()) {
            Platinum platinum = EventBus.getDefault()
                    .getStickyEvent(Platinum.class);
            if (platinum != null) {
                return platinum.getTheme();
            }
        }
        return null;
    }

    /**
     * Delegates to the default, which reports POSITION_UNCHANGED for every object.
     */
    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    /**
     * Returns the page title, not the tab type string. Unlike getTitle it has no bounds check, so
     * position must end below titles.size().
     */
    @Override
    public String getType(int position) {
        while (position <= fragments.size() && hiddenItems.contains(position)) {
            position++;
        }
        return titles.get(position);
    }

    /**
     * Scans the theme's config list, not the built pages, and returns the first entry whose tab
     * type equals type exactly; with two MAP entries the first one wins. Returns null when there
     * is no theme or no match, and a null config list is iterated as an empty one.
     */
    public TabOverride getTabOverrideFromType(String type) {
        List<TabOverride> tabs = null;

        Theme theme = getTheme();
        if (theme != null) {
            if (isGold || (FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp())) {
                tabs = theme.getSeriesTabConfig();
            } else {
                tabs = theme.getTabConfig();
            }

            for (TabOverride override : tabs != null ? tabs : new LinkedList<TabOverride>()) {
                if (override.getTabType()
                        .equals(type)) {
                    return override;
                }
            }
        }
        return null;
    }

    /**
     * Indexes the theme's config list directly, so position counts config entries, not pages.
     * Example: config [VIDEOS with no details, MAP] builds one page, MAP at 0, yet
     * getTabAtPosition(0) returns the VIDEOS entry. In a Platinum-only app page 1 holds config
     * entry 0, because Shows sits at page 0. Returns null past the end or without a theme.
     */
    public TabOverride getTabAtPosition(int position) {
        List<TabOverride> tabs = null;
        Theme theme = getTheme();
        if (theme != null) {
            if (isGold || (FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp())) {
                tabs = theme.getSeriesTabConfig();
            } else {
                tabs = theme.getTabConfig();
            }
            if (tabs != null && tabs.size() > position) {
                return tabs.get(position);
            }
        }
        return null;
    }

    /**
     * Reads the tabOverrides built in PopulateMenus and returns an empty string for positions past
     * its end or without a tabOverride.
     */
    public String getTabType(int position) {
        // In a Platinum-only app, position 0 is the Shows page, whose null entry gives an empty
        // string.
        if (tabOverrides != null && tabOverrides.size() > position && tabOverrides.get(position) != null) {
            return tabOverrides.get(position)
                    .getTabType();
        }
        return "";
    }

    /**
     * Defaults to true when the position has no tab entry, so the Platinum Shows page at 0 and any
     * index past the end count as needing login; otherwise the built tab entry decides.
     */
    public boolean isLoginRequred(int position) {
        if (tabOverrides != null && tabOverrides.size() > position && tabOverrides.get(position) != null) {
            return tabOverrides.get(position)
                    .isLoginRequired();
        }
        return true;
    }

    /**
     * Like getType but bounded: past the end of titles it returns an empty string. The loop may
     * first move position forward, as in getItem.
     */
    @Override
    public String getTitle(int position) {
        while (position <= fragments.size() && hiddenItems.contains(position)) {
            position++;
        }

        if (titles != null && titles.size() > position) {
            return titles.get(position);
        }
        return "";
    }

    /**
     * Returns a drawable resource id from icons, chosen per tab type during PopulateMenus.
     * Position must be in range, as there is no bounds check.
     */
    @Override
    public int getImage(int position) {
        while (position <= fragments.size() && hiddenItems.contains(position)) {
            position++;
        }
        return icons.get(position);
    }

    /**
     * Gives the same drawable for every position, built by Utils from the secondary colour then
     * the primary colour, or from black for both when the theme or either colour is missing.
     */
    @Override
    public Drawable getBgn(int position) {
        while (position <= fragments.size() && hiddenItems.contains(position)) {
            position++;
        }

        Theme theme = getTheme();
        if (theme != null && theme.getPrimaryColour() != null && theme.getSecondaryColour() != null) {
            return Utils.convertColorIntoBitmap(theme.getSecondaryColour(), theme.getPrimaryColour());
        } else {
            return Utils.convertColorIntoBitmap("#000000", "#000000");
        }
    }

    /**
     * Stores the result in textColour on each call. A missing theme and a null or empty text
     * colour all give "#fff".
     */
    @Override
    public String getTextColor() {
        Theme theme = getTheme();
        textColour = "";
        if (theme != null && theme.getTextColour() != null) {
            textColour = theme.getTextColour();
        }
        if (!textColour.equals("")) {
            return textColour;
        } else {
            return "#fff";
        }
    }

    /**
     * Returns the icon image of a raw config entry only when it matches Android's WEB_URL pattern,
     * and an empty string otherwise. Silver apps read the tab config. Gold apps read the series
     * config at top level and the tab config otherwise, including when there is no
     * ApplicationLevel event. Any other app gets an empty string. Position counts config entries,
     * not pages, and must be within the list.
     */
    @Override
    public String getOverrideIcon(int position) {
        while (position <= fragments.size() && hiddenItems.contains(position)) {
            position++;
        }

        ApplicationLevel applicationLevel = EventBus.getDefault()
                .getStickyEvent(ApplicationLevel.class);
        if (FestyventApplication.isSilverApp()) {
            Theme theme = getTheme();
            if (theme != null && theme.getTabConfig()
                    .get(position) != null && theme.getTabConfig()
                    .get(position)
                    .getIconImage() != null && android.util.Patterns.WEB_URL.matcher(theme.getTabConfig()
                    .get(position)
                    .getIconImage())
                    .matches()) {
                return theme.getTabConfig()
                        .get(position)
                        .getIconImage();
            }
        } else if (FestyventApplication.isGoldApp()) {
            Theme theme = getTheme();
            if (applicationLevel != null && applicationLevel.isTopLevel()) {
                if (theme != null && theme.getSeriesTabConfig()
                        .get(position) != null && theme.getSeriesTabConfig()
                        .get(position)
                        .getIconImage() != null && android.util.Patterns.WEB_URL.matcher(theme.getSeriesTabConfig()
                        .get(position)
                        .getIconImage())
                        .matches()) {
                    return theme.getSeriesTabConfig()
                            .get(position)
                            .getIconImage();
                }
            } else {
                if (theme != null && theme.getTabConfig()
                        .get(position) != null && theme.getTabConfig()
                        .get(position)
                        .getIconImage() != null && android.util.Patterns.WEB_URL.matcher(theme.getTabConfig()
                        .get(position)
                        .getIconImage())
                        .matches()) {
                    return theme.getTabConfig()
                            .get(position)
                            .getIconImage();
                }
            }
        }
        return "";
    }

    /**
     * Counts the pages the pager may show: every built fragment minus one per entry in
     * hiddenItems. With five pages and empty hiddenItems the pager shows five.
     */
    @Override
    public int getCount() {
        return fragments.size() - hiddenItems.size();
    }

    /**
     * Each page fills the full pager width.
     */
    @Override
    public float getPageWidth(int position) {
        return 1;
    }

    /**
     * Starts from getCount's figure and subtracts one per false bottom-bar flag. Example: five
     * pages, flags [false, true, true, false, true] and empty hiddenItems give 5 - 2 = 3. The
     * Platinum Shows page always counts as false.
     */
    public int getBottomItemCount() {
        int count = fragments.size() - hiddenItems.size();

        for (int i = 0; i < bottomIsItemVisible.size(); ++i) {
            if (!bottomIsItemVisible.get(i)
                    .booleanValue()) {
                --count;
            }
        }

        return count;
    }

    /**
     * Reads the bottom-bar flag by built page index, with no hidden-item skipping. The flag is the
     * tab's extended-menu setting, or false for the Shows page.
     */
    public boolean isExpendedMenuItemVisible(int pos) {
        return bottomIsItemVisible.get(pos)
                .booleanValue();
    }

    /**
     * Reads the drawer flag by built page index; the Platinum Shows page always has true here.
     */
    public boolean isDrawerMenuItemVisible(int pos) {
        return drawerIsItemVisible.get(pos)
                .booleanValue();
    }

    /**
     * EventBus delivers each posted SingleEvent here on the main thread, and the handler rebuilds
     * the lists from the theme that is current now. The two checked exceptions are only printed,
     * so whatever the lists hold at that point stays in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent singleEvent) {
        try {
            PopulateMenus();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isSetPlayList() {
        return isSetPlayList;
    }

}
