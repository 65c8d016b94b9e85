/*
 * Builds the navigation drawer list from tab overrides and turns each row's click into navigation.
 * The constructor flattens drawer tabs into two row lists: showingItems holds the text shown,
 * translated where a translation exists, and showingItemsCopy holds the raw labels used for
 * lookups. Tabs that carry a group name are collected into expandable sections, keyed by group in
 * expandable and expandableCopy. Three holders, chosen by view type, bind section headers
 * (including the settings section), main-screen or back rows, and plain rows. Clicks close the
 * drawer and then select the matching ViewPager page through changePostion, start an activity, or
 * fetch a code list in GetData to unlock a gated tab. The theme, user and event come from sticky
 * EventBus events. setDrawerLayout, setFragmentManager and setRecycler must run before the clicks
 * that use those fields, because those fields are used without null checks; the pager is checked
 * before use.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.TabInstructions;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AttendingEventBeforeLogin;
import com.evlemex.festyvent.tools.bus.BackFromDrawer;
import com.evlemex.festyvent.tools.bus.BackPressedTimes;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.bus.ShouldAutorotate;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.bus.UserUpdate;
import com.evlemex.festyvent.view.camera2.NewCameraActivity;
import com.evlemex.festyvent.view.event.EventMerchFragment;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.individualViews.AboutDialog;
import com.evlemex.festyvent.view.individualViews.CameraPermissionView;
import com.evlemex.festyvent.view.individualViews.PermissionsViewActivity;
import com.evlemex.festyvent.view.individualViews.TermsAndConditionsView;
import com.evlemex.festyvent.view.optionalViews.InstructionsView;
import com.evlemex.festyvent.view.root.PlatinumViewActivity;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.evlemex.festyvent.view.user.EditUserActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.user.WelcomeScreen;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.jalrifen.cmlhelpalarm.activities.HelpActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for resources, preferences and starting activities. mainScreenListener casts it to
     * Activity, so it must be an Activity for that path.
     */
    Context context;
    /**
     * The full tab list. simpleListener, changePostion and openInstructions turn indexes into this
     * list into pager positions and back again.
     */
    List<TabOverride> tabs;
    /**
     * A subList view over all of tabs, so it is backed by that list rather than holding its own
     * copy.
     */
    private List<TabOverride> expandableItems;
    /**
     * Maps each group name to the display labels of its tabs, translated where possible.
     * getItemViewType treats any row whose text is a key here as an expandable section header.
     */
    HashMap<String, List<String>> expandable;
    /**
     * Has the same keys as expandable but holds raw tab labels. bindExpandable iterates these to
     * build child rows and to match each child to its tab by label.
     */
    HashMap<String, List<String>> expandableCopy;
    /**
     * Collects the translated group names found while building groups that have translations.
     */
    private List<String> stringExpandable;
    /**
     * Holds the text of each drawer row in display order. Its size is the adapter's item count.
     */
    private List<String> showingItems = new ArrayList<>();
    /**
     * Holds the raw label for each tab row and group header, at the same index as in showingItems.
     * The welcome and settings rows are added only to showingItems, so they must stay after all
     * tab rows for the two lists to line up by index.
     */
    private List<String> showingItemsCopy = new ArrayList<>();
    private RecyclerView recycler;
    private LayoutInflater inflater;
    /**
     * Holds the names of the sections that are currently open. It lives on the adapter, so the
     * state outlasts holder recycling.
     */
    private Set<String> expanded;
    /**
     * The "sharedPref" file. It holds the unlock flag for each tab, keyed by tab label, and the
     * two social-feed timestamps used for the unread marker. openInstructions and the distance
     * switch use the separate "sharedPrefs" file.
     */
    private SharedPreferences prefs;
    private DrawerLayout drawerLayout;
    private FragmentManager fragmentManager;
    private ViewPager pager;
    /**
     * When non-null, the main-screen row goes back to the platinum screen, and mainScreenListener
     * treats the drawer as being inside an event.
     */
    private String event_id;
    /**
     * Progress dialog shown while GetData downloads a code list; onPostExecute dismisses it.
     */
    private ProgressDialog pd;
    /**
     * Label of the main-screen row. It comes from resources unless the app configuration overrides
     * it. getItemViewType and onBindViewHolder compare row text against it.
     */
    private String mainScreen;

    SingleEvent event;
    Theme theme;
    JSONObject parsedJson;


    /**
     * singleevent decides whether a back-to-gold row is added for gold apps. The constructor
     * builds every row list, so later tab changes need a new adapter.
     */
    public DrawerAdapter(Context context, List<TabOverride> tabs, boolean singleevent) {

        // The theme comes from the event first, then the programme, then the platinum sticky
        // event. At least one of these three must be posted before construction, or the final
        // getTheme call throws.
        this.event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        // Outside an event (the platinum and programme drawers) the programme's or platinum's theme.
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        this.theme = event != null ? event.getTheme() : programme != null ? programme.getTheme()
                : EventBus.getDefault().getStickyEvent(Platinum.class).getTheme();
        // Parsed translation map. A label is translated only if it is a key here and its nested
        // JSON object has an entry for the device language.
        this.parsedJson = theme.getParsedAppTranslations();


        this.context = context;
        this.tabs = tabs;
        expanded = new HashSet<>();
        prefs = context.getSharedPreferences("sharedPref", Context.MODE_PRIVATE);
        // subList over the full range gives a view of every tab.
        expandableItems = tabs.subList(0, tabs.size());

        expandable = new HashMap<>();
        expandableCopy = new HashMap<>();
        stringExpandable = new ArrayList<>();

        inflater = LayoutInflater.from(context);

        // The two-letter language code of the device locale, for example "fr". It selects the
        // translation inside each nested object.
        String language = Locale.getDefault().getLanguage();

        mainScreen = context.getResources().getString(R.string.mainScreen);
        AppConfigurations conf = Utils.getConf();
        if(conf != null){
            String mainS = conf.mainScreen;
            if(mainS != null){
                mainScreen = mainS;
            }
        }

        // Header rows come before tab rows. An app that is both platinum and gold gets the
        // main-screen row, plus back-to-gold when singleevent is set. A gold-only app gets
        // back-to-gold only for a single event. For example, gold-only with singleevent false adds
        // no header row.
        if (FestyventApplication.isPlatinumApp() && FestyventApplication.isGoldApp()) {
            showingItems.add(mainScreen);
            showingItemsCopy.add(mainScreen);
            if (singleevent) {
                // The configuration text replaces the resource string only when it is non-null.
                // getItemViewType repeats this lookup so the row it produces is recognised as type
                // 3.
                String backToGold = context.getResources().getString(R.string.backToGold);
                if(conf != null){
                    String bt = conf.backToGold;
                    if(bt != null){
                        backToGold = bt;
                    }
                }
                showingItems.add(backToGold);
                showingItemsCopy.add(backToGold);
            }
        } else if (FestyventApplication.isGoldApp() && singleevent) {
            String backToGold = context.getResources().getString(R.string.backToGold);
            if(conf != null){
                String bt = conf.backToGold;
                if(bt != null){
                    backToGold = bt;
                }
            }
            showingItems.add(backToGold);
            showingItemsCopy.add(backToGold);
        }

        // The condition holds only for a platinum app that is not gold, which then gets the
        // main-screen row as its only header.
        if (FestyventApplication.isPlatinumApp() && FestyventApplication.isPlatinumApp()
                && (!FestyventApplication.isGoldApp())) {
            showingItems.add(mainScreen);
            showingItemsCopy.add(mainScreen);
        }

        // Landing-page tabs and tabs not flagged for the drawer never get a row.
        for (int i = 0; i < tabs.size(); i++) {
            if(!tabs.get(i).getTabType().equals("LANDING_PAGE")){
                // A grouped tab becomes a child of its section. The group name itself is added
                // once as a row further down.
                if (tabs.get(i).isDrawerMenu() && tabs.get(i).getGroup() != null
                        && !tabs.get(i).getGroup().equals("")) {

                    // The first tab of a group creates the two lists. Later tabs of the same group
                    // append to them in the branch below.
                    if (expandable.get(tabs.get(i).getGroup()) == null) {
                        ArrayList<String> aTabs = new ArrayList<>();
                        ArrayList<String> aTabsC = new ArrayList<>();

                        try {
                            // The check reads getTabTranslations, but the lookups below read
                            // getParsedAppTranslations. An empty or null value keeps raw labels.
                            if(theme.getTabTranslations() == null || theme.getTabTranslations().equals("")){

                                aTabs.add(tabs.get(i).getLabel());
                                aTabsC.add(tabs.get(i).getLabel());

                            }else{
                                // optString falls back to "{}", so a missing key parses to an
                                // empty object instead of throwing. For example, a label "MAP"
                                // mapped to {"en":"Map","fr":"Carte"} with language "fr" shows
                                // "Carte", while "MAP" stays in the copy list.
                                String translationJson1 = theme.getParsedAppTranslations().optString(tabs.get(i).getLabel(), "{}");
                                String translationJson2 = theme.getParsedAppTranslations().optString(tabs.get(i).getGroup(), "{}");
                                JSONObject translationObj1 = new JSONObject(translationJson1);
                                JSONObject translationObj2 = new JSONObject(translationJson2);

                                if(parsedJson.has(tabs.get(i).getLabel()) && translationObj1.has(language)){
                                    String tValue = translationObj1.getString(language);
                                    // The group name falls back to its raw form when no
                                    // translation exists for the language.
                                    String tValue2 = translationObj2.optString(language, tabs.get(i).getGroup());
                                    aTabs.add(tValue);
                                    aTabsC.add(tabs.get(i).getLabel());
                                    stringExpandable.add(tValue2);
                                }else{

                                    aTabs.add(tabs.get(i).getLabel());
                                    aTabsC.add(tabs.get(i).getLabel());
                                }
                            }
                          // Both maps get their entry in the same step, so every key in expandable
                          // also has a list in expandableCopy.
                          expandable.put(tabs.get(i).getGroup(), aTabs);
                          expandableCopy.put(tabs.get(i).getGroup(), aTabsC);
                        }catch(JSONException e) {
                            e.printStackTrace();
                            System.out.println("PRINTING ERROR");
                            System.out.println(e);
                        }



                    } else {

                        // Later tabs of an existing group append their display label and raw label
                        // to the group's two lists.
                        try {
                            if(theme.getTabTranslations() == null || theme.getTabTranslations().equals("")){
                                expandable.get(tabs.get(i).getGroup()).add(tabs.get(i).getLabel());
                                expandableCopy.get(tabs.get(i).getGroup()).add(tabs.get(i).getLabel());

                            }else{
                                String translationJson1 = theme.getParsedAppTranslations().optString(tabs.get(i).getLabel(), "{}");
                                JSONObject translationObj1 = new JSONObject(translationJson1);


                                if(parsedJson.has(tabs.get(i).getLabel()) && translationObj1.has(language)){
                                    String tValue = translationObj1.getString(language);

                                    expandable.get(tabs.get(i).getGroup()).add(tValue);
                                    expandableCopy.get(tabs.get(i).getGroup()).add(tabs.get(i).getLabel());
                                }else{

                                    expandable.get(tabs.get(i).getGroup()).add(tabs.get(i).getLabel());
                                    expandableCopy.get(tabs.get(i).getGroup()).add(tabs.get(i).getLabel());
                                }
                            }
                        }catch(JSONException e) {
                            e.printStackTrace();
                            System.out.println("PRINTING ERROR");
                            System.out.println(e);
                        }
                    }





                    // Checking the raw list keeps each group header to a single row, however many
                    // tabs share the group. The group name goes into both lists untranslated; the
                    // translation happens in bindExpandable.
                    if (!showingItemsCopy.contains(tabs.get(i).getGroup())) {
                        showingItems.add(tabs.get(i).getGroup());
                        showingItemsCopy.add(tabs.get(i).getGroup());
                    }
                } else if (tabs.get(i).isDrawerMenu()) {
                    try {
                        if(theme.getTabTranslations() == null || theme.getTabTranslations().equals("")){
                            showingItems.add(tabs.get(i).getLabel());
                            showingItemsCopy.add(tabs.get(i).getLabel());
                        }else{
                            String translationJson = theme.getParsedAppTranslations().optString(tabs.get(i).getLabel(), "{}");
                            JSONObject translationObj = new JSONObject(translationJson);

                            if(parsedJson.has(tabs.get(i).getLabel()) && translationObj.has(language)){
                                String tValue = translationObj.getString(language);
                                showingItems.add(tValue);
                                showingItemsCopy.add(tabs.get(i).getLabel());
                            }else{
                                showingItems.add(tabs.get(i).getLabel());
                                showingItemsCopy.add(tabs.get(i).getLabel());
                            }
                        }

                    }catch(JSONException e) {
                        e.printStackTrace();
                        System.out.println("PRINTING ERROR FOR TABS");
                        System.out.println(e);
                    }



                }
            }
        }

        // Visibility comes from a resource boolean, and a non-null configuration value overrides
        // it.
        boolean welcomeVisible = context.getResources().getBoolean(R.bool.drawerMenuWelcomeVisible);
        if(conf != null){
            Boolean wC = conf.drawerMenuWelcomeVisible;
            if(wC != null){
                welcomeVisible = wC.booleanValue();
            }
        }


        if (welcomeVisible) {
            // Added only to showingItems, so it has no entry in showingItemsCopy. It binds to
            // welcomeListener, which does not need the raw label.
            showingItems.add(context.getResources().getString(R.string.welcome));
        }


        // Same override rule as the welcome flag, applied to the settings row.
        boolean settingsVisble = context.getResources().getBoolean(R.bool.drawerMenuSettingsVisible);
        if(conf != null){
            Boolean sVisible = conf.drawerMenuSettingsVisible;
            if(sVisible != null){
                settingsVisble = sVisible;
            }
        }
        if(settingsVisble){
            // An "INFORMATION" group already carries the settings entries
            boolean ok = false;
            // The match ignores case, so a group named "Information" also counts.
            for (int i = 0; i < showingItems.size(); i++) {
                if (showingItems.get(i).toUpperCase().equals("INFORMATION")) {
                    ok = true;
                    break;
                }
            }
            if(!ok){
                // The settings row matches the action_settings string, so getItemViewType gives it
                // type 1 and it binds as an expandable settings section.
                showingItems.add(context.getResources().getString(R.string.action_settings));
            }
        }
    }

    /**
     * Changes which listener the main-screen row gets and which branch mainScreenListener takes.
     */
    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    /**
     * The pager's adapter is cast to MainViewPagerAdapter wherever it is used, so it must be of
     * that type.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
    }

    /**
     * Requires setDrawerLayout to have run first.
     */
    private void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Starts InstructionsView for the tab at the given pager position when the tab has
     * instructions and the flag "instructions_" plus the label is true or absent in the
     * sharedPrefs file. Nothing in this class writes that flag.
     */
    private void openInstructions(int position) {
        if (pager != null) {
            if (pager.getAdapter() != null) {
                MainViewPagerAdapter mainViewPagerAdapter = (MainViewPagerAdapter) pager.getAdapter();
                TabOverride tab;
                // In a platinum-only app, pager positions are one ahead of tab indexes except at
                // position 0. For example, position 3 reads the tab at 2.
                if (FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp()
                        && position != 0) {
                    tab = mainViewPagerAdapter.getTabAtPosition(position - 1);
                } else {
                    tab = mainViewPagerAdapter.getTabAtPosition(position);
                }

                TabInstructions instructions = null;

                if (tab != null) {
                    instructions = tab.getTabInstructions();
                }

                Intent mainIntent = null;

                if (instructions != null) {
                    // This local reads the "sharedPrefs" file, not the adapter's "sharedPref"
                    // field.
                    SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

                    if (prefs.getBoolean("instructions_" + tab.getLabel(), true)) {
                        Intent intent = new Intent(context, InstructionsView.class);

                        intent.putExtra("name", tab.getLabel());
                        intent.putExtra("title", instructions.getTitle());
                        intent.putExtra("description", instructions.getDescription());
                        intent.putExtra("image", instructions.getImage());

                        mainIntent = intent;
                    }
                }

                if (mainIntent != null) {
                    context.startActivity(mainIntent);
                }
            }
        }

    }

    /**
     * Handles a drawer click for a pager position. Camera and help pages start activities. A merch
     * page with exactly one matching sponsor opens that sponsor directly. A locked tab with a code
     * URL starts GetData. A login-required tab without a user goes to login. All of these return
     * early. Otherwise the method selects the page whose title equals current.
     */
    private void changePostion(int position, String current) {
        if (pager != null) {
            if (pager.getAdapter() != null) {
                MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
                String title = adapter.getTitle(position);

                // The camera page is never selected. Instead an activity is chosen by login state
                // and permissions.
                if (title.equals("CAMERA")) {
                    TabOverride cameraTab = adapter.getTabOverrideFromType("CAMERA");

                    Intent cameraIntent;
                    // If a camera tab override exists, login is required only when that tab asks
                    // for it. If none is found, the branch below always requires a user.
                    if (cameraTab != null) {
                        if (cameraTab.isLoginRequired()) {
                            ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                            if (user == null) {
                                cameraIntent = new Intent(context, LoginUserActivity.class);
                            } else {
                                String[] permissions = new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };

                                // Storage permission is not checked on API level 30 and above. For
                                // example, with camera granted and storage denied, SDK 30 opens
                                // NewCameraActivity and SDK 29 opens CameraPermissionView.
                                if (ContextCompat.checkSelfPermission(context, permissions[0]) ==
                                        PackageManager.PERMISSION_GRANTED && (ContextCompat.checkSelfPermission(context, permissions[1]) ==
                                        PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= 30)) {
                                    cameraIntent = new Intent(context, NewCameraActivity.class);
                                } else {
                                    cameraIntent = new Intent(context, CameraPermissionView.class);
                                }
                            }
                        } else {
                            String[] permissions = new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            if (ContextCompat.checkSelfPermission(context, permissions[0]) ==
                                    PackageManager.PERMISSION_GRANTED && (ContextCompat.checkSelfPermission(context, permissions[1]) ==
                                    PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= 30)) {
                                cameraIntent = new Intent(context, NewCameraActivity.class);
                            } else {
                                cameraIntent = new Intent(context, CameraPermissionView.class);
                            }
                        }
                    } else {
                        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                        if (user == null) {
                            cameraIntent = new Intent(context, LoginUserActivity.class);
                        } else {
                            String[] permissions = new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            if (ContextCompat.checkSelfPermission(context, permissions[0]) ==
                                    PackageManager.PERMISSION_GRANTED && (ContextCompat.checkSelfPermission(context, permissions[1]) ==
                                    PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= 30)) {
                                cameraIntent = new Intent(context, NewCameraActivity.class);
                            } else {
                                cameraIntent = new Intent(context, CameraPermissionView.class);
                            }
                        }
                    }
                    context.startActivity(cameraIntent);
                    return;
                } else if(title.equals("HELP")){
                    Intent intent = new Intent(context, HelpActivity.class);
                    context.startActivity(intent);
                    return;
                }

                TabOverride tab;


                // Uses the same one-position shift as openInstructions to turn the pager position
                // into a tab index.
                boolean moveTab = FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp() && position != 0;
                if (moveTab) {
                    tab = adapter.getTabAtPosition(position - 1);
                } else {
                    tab = adapter.getTabAtPosition(position);
                }






                // The fragment at this position must be an EventMerchFragment for the cast to
                // succeed.
                if (adapter.getTabType(position).equals("MERCH")) {
                    EventMerchFragment eventMerchFragment = (EventMerchFragment) adapter.getFragment(position);
                    boolean isLoginRequired = eventMerchFragment.getTab().isLoginRequired();
                    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
                    if (!isLoginRequired || user != null) {
                        // Sponsors come from the programme if one is posted, otherwise from the
                        // event. They are then cut down to those shown in this tab's title.
                        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                        List<Sponsors> sponsors = new ArrayList<>();
                        if (programme != null) {
                            sponsors.addAll(programme.getSponsors());
                        } else if (event != null) {
                            sponsors.addAll(event.getSponsors());
                        }
                        fliterListOfSponsors(sponsors,adapter.getTitle(position));
                        // With exactly one matching sponsor, its detail screen opens. With none or
                        // several, the method falls through to page selection.
                        if (sponsors.size() == 1) {


                            // The resource boolean picks the performance screen, and a non-null
                            // configuration value overrides it.
                            boolean useNewAppearance = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                            AppConfigurations conf = Utils.getConf();
                            if(conf != null){
                                Boolean newApp = conf.performanceNewViewEnabled;
                                if(newApp != null){
                                    useNewAppearance = newApp;
                                }
                            }


                            Intent performanceIntent;
                            if(useNewAppearance){
                                performanceIntent = new Intent(context, PerformanceNewViewActivity.class);

                            }else{
                                performanceIntent = new Intent(context, PerformanceViewActivity.class);
                            }






                            performanceIntent.putExtra("performance_id", sponsors.get(0).getId());
                            performanceIntent.putExtra("type", "sponsor");
                            context.startActivity(performanceIntent);
                            return;
                        }
                    } else {
                        Intent loginIntent = new Intent(context, LoginUserActivity.class);
                        context.startActivity(loginIntent);
                        return;
                    }
                }
                else if(tab != null){
                    // A true flag under the tab label means the tab was unlocked earlier, so the
                    // code step is skipped.
                    if(!prefs.getBoolean(tab.getLabel(), false)){

                        if(tab.getPasswordURL() != null && !tab.getPasswordURL().isEmpty()){
                            ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                            if(user != null || !tab.isLoginRequired()){

                                pd = new ProgressDialog(context);
                                pd.setMessage(context.getString(R.string.loading));
                                pd.setCancelable(false);
                                pd.show();
                                // The argument order label, URL, position and email must match how
                                // doInBackground reads strings[0] to strings[3]. The early return
                                // means the page changes only after GetData unlocks the tab.
                                new GetData().execute(tab.getLabel(), tab.getPasswordURL(), ""+position, user != null ? user.getEmailAddress() : "");

                            }else{
                                Intent loginIntent = new Intent(context, LoginUserActivity.class);
                                context.startActivity(loginIntent);
                            }
                            return;
                        }else if(tab.isLoginRequired()) {
                            ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
                            if(user == null){
                                Intent loginIntent = new Intent(context, LoginUserActivity.class);
                                context.startActivity(loginIntent);
                                return;
                            }
                        }
                    }else if(tab.isLoginRequired()) {
                        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
                        if(user == null){
                            Intent loginIntent = new Intent(context, LoginUserActivity.class);
                            context.startActivity(loginIntent);
                            return;
                        }
                    }

                }
            }

            if (pager.getAdapter() != null) {
                MainViewPagerAdapter mainViewPagerAdapter = (MainViewPagerAdapter) pager.getAdapter();
                if (mainViewPagerAdapter != null) {
                    if (mainViewPagerAdapter.getCount() < position
                            && mainViewPagerAdapter.getTitle(position).equals(current)) {
                        pager.setCurrentItem(position);
                    } else {
                        // The loop selects the first page whose title equals current. For example,
                        // current "MAP" at page 4 selects page 4, whatever position was passed in.
                        for (int i = 0; i < mainViewPagerAdapter.getCount(); i++) {
                            String title = mainViewPagerAdapter.getTitle(i);
                            if (title != null) {
                                if (title.equals(current)) {
                                    pager.setCurrentItem(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes, in place, every sponsor whose showInTab is null or differs from s. Matches are
     * gathered first and removed afterwards, so the list is not changed while the loop iterates
     * it. For example, with sponsors A:"MERCH", B:null and C:"SHOP" and s "MERCH", only A is left.
     */
    private void fliterListOfSponsors(List<Sponsors> sponsors, String s) {
        ArrayList<Sponsors> toBeRemoved = new ArrayList<>();
        for(Sponsors sponsor : sponsors) {
            if(sponsor.getShowInTab() != null) {
                if(sponsor.getShowInTab().equals(s)) {
                    continue;
                }
            }
            toBeRemoved.add(sponsor);
        }
        sponsors.removeAll(toBeRemoved);
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Returns 1 for group headers and the settings row, 3 for the main-screen and back-to-gold
     * rows, and 2 otherwise. It matches on the displayed text in showingItems and rebuilds the
     * back-to-gold string on every call.
     */
    @Override
    public int getItemViewType(int position) {

        String backToGold = context.getResources().getString(R.string.backToGold);
        AppConfigurations conf = Utils.getConf();
        if(conf != null){
            String bt = conf.backToGold;
            if(bt != null){
                backToGold = bt;
            }
        }


        if (expandable.get(showingItems.get(position)) != null ||
                showingItems.get(position).equals(context.getResources().getString(R.string.action_settings))) {
            return 1;
        } else if (showingItems.get(position).equals(mainScreen)
                || showingItems.get(position).equals(backToGold)) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * The view type from getItemViewType picks the layout and the holder class. Any value other
     * than 1 or 3 gets the plain holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new DrawerExpandableHolder(inflater.inflate(R.layout.drawer_expandable_item, parent, false));
        } else if(viewType == 3){
            return new DrawerBackHolder(inflater.inflate(R.layout.drawer_back_item, parent, false));
        } else {
            return new DrawerSimpleHolder(inflater.inflate(R.layout.drawer_simple_item, parent, false));
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * The view type is recomputed from the row text, so it always matches the holder class created
     * in onCreateViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        if (type == 1) {
            DrawerExpandableHolder drawerExpandableHolder = (DrawerExpandableHolder) holder;

            if (showingItems.get(position).equals(context.getResources().getString(R.string.action_settings))) {
                // The settings entries come from a resource array unless the configuration
                // supplies its own.
                String[] settingsMenus = context.getResources().getStringArray(R.array.settingsMenus);
                AppConfigurations conf = Utils.getConf();
                if(conf != null){
                    String[] sM = conf.settingsMenus;
                    if(sM != null){
                        settingsMenus = sM;
                    }
                }

                drawerExpandableHolder.bindExpandableSettings(showingItems.get(position), settingsMenus, this);
            } else {
                drawerExpandableHolder.bindExpandable(showingItems.get(position), this);
            }
        } else if (type == 3){
            View.OnClickListener listener;
            boolean asterisk = false;

            // The main-screen row goes back to platinum when an event id is set and uses
            // mainScreenListener otherwise. It also has its arrow hidden. The back-to-gold row
            // always uses mainScreenListener and keeps its arrow.
            if (showingItems.get(position).equals(mainScreen)) {
                if (event_id != null) {
                    listener = backToPlatinumListener();
                } else {
                    listener = mainScreenListener();
                }
                asterisk = true;
            } else {
                listener = mainScreenListener();
            }

            DrawerBackHolder drawerBackHolder = (DrawerBackHolder) holder;
            drawerBackHolder.bindBack(showingItems.get(position), listener, this);

            if(asterisk){
                drawerBackHolder.hideImage();
            }
        } else {
            DrawerSimpleHolder drawerSimpleHolder = (DrawerSimpleHolder) holder;
            View.OnClickListener listener;

            // About and welcome rows are recognised by their localised strings. Every other plain
            // row gets a tab listener for its position.
            if (showingItems.get(position).equals(context.getResources().getString(R.string.about))) {
                listener = aboutListener();
            }
            else if (showingItems.get(position).equals(context.getResources().getString(R.string.welcome))) {
                listener = welcomeListener();
            }
            else {
                listener = simpleListener(position);
            }



            // Compares the row's displayed text with the raw tab labels. When nothing matches it
            // returns "", which takes the plain branch.
            String tabType = getTabTypeForLabel(showingItems.get(position));

            if (tabType.equals(Theme.TabType.GET_SOCIAL_FEED.toString())) {
                long timeRead = prefs.getLong("get_social_last_read", 0);
                long timeLast = prefs.getLong("get_social_last_message", 0);

                // Social-feed rows show the raw label, and "*" is added when the last message is
                // newer than the last read time. For example, read 100 and last 250 shows "FEED*".
                // Missing timestamps default to 0, so no star appears.
                String title = showingItemsCopy.get(position);

                if (timeRead < timeLast) {
                    title += "*";
                }

                drawerSimpleHolder.bindSimple(title, this, listener);
            } else {
                drawerSimpleHolder.bindSimple(showingItems.get(position), this, listener);
            }
        }
    }

    /**
     * Returns the type of the first tab whose label equals label, or "" when none matches.
     */
    private String getTabTypeForLabel(String label){
        for(int i=0;i<tabs.size();i++){
            if(tabs.get(i).getLabel().equals(label)){
                return tabs.get(i).getTabType();
            }
        }
        return "";
    }

    /**
     * Rebinds all rows when any social-feed tab has unread messages, so onBindViewHolder can add
     * the star. It calls notifyDataSetChanged once for each such tab.
     */
    public void setAsterisk() {
        String type;
        for (int i = 0; i < tabs.size(); i++) {
            type = tabs.get(i).getTabType();
            if (type.equals(Theme.TabType.GET_SOCIAL_FEED.toString())) {
                long timeRead = prefs.getLong("get_social_last_read", 0);
                long timeLast = prefs.getLong("get_social_last_message", 0);

                if (timeRead < timeLast) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return showingItems.size();
    }

    /**
     * Needed before a section is expanded, because the expand animation scrolls this view.
     */
    public void setRecycler(RecyclerView recycler) {
        this.recycler = recycler;
    }

    /**
     * Row for the main-screen and back-to-gold entries: text, a tappable container and a back
     * arrow.
     */
    static class DrawerBackHolder extends RecyclerView.ViewHolder {
        Text text;
        LinearLayout linearLayout;
        ImageView imageView;

        public DrawerBackHolder(View itemView) {
            super(itemView);
            text = (Text) itemView.findViewById(R.id.drawer_item_back_text);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.drawer_item_lin);
            imageView = (ImageView) itemView.findViewById(R.id.back_arrow);
        }

        /**
         * The text colour defaults to the black resource. A configured menuTextColour overrides it
         * through Color.parseColor, which throws on strings it cannot parse. The whole container
         * takes the click.
         */
        void bindBack(String name, View.OnClickListener listener, DrawerAdapter adapter){
            int textColor = adapter.context.getResources().getColor(R.color.BLACK);
            AppConfigurations conf = Utils.getConf();
            if(conf != null){
                String tC = conf.menuTextColour;
                if(tC != null){
                    textColor = Color.parseColor(tC);
                }
            }

            text.setText(name);
            text.setTextColor(textColor);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                TypedValue val = new TypedValue();
                // The dimension resource is read as a raw float and used as letter spacing, which
                // only API level 21 and above support.
                adapter.context.getResources().getValue(R.dimen.menu_char_spacing, val, true);
                float f = val.getFloat();
                text.setLetterSpacing(f);
            }

            linearLayout.setOnClickListener(listener);
        }

        /**
         * INVISIBLE keeps the arrow's space, so the text does not shift.
         */
        void hideImage() {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Plain row holding one text view, which also takes the click.
     */
    static class DrawerSimpleHolder extends RecyclerView.ViewHolder{
        protected Text text;

        public DrawerSimpleHolder(View itemView) {
            super(itemView);
            text = (Text) itemView.findViewById(R.id.drawer_text_item);
        }

        /**
         * Uses the same colour rule as bindBack. The listener goes on the text view itself.
         */
        void bindSimple(String name, DrawerAdapter adapter, View.OnClickListener listener){
            int textColor = adapter.context.getResources().getColor(R.color.BLACK);
            AppConfigurations conf = Utils.getConf();
            if(conf != null){
                String tC = conf.menuTextColour;
                if(tC != null){
                    textColor = Color.parseColor(tC);
                }
            }

            text.setText(name);
            text.setTextColor(textColor);
            text.setOnClickListener(listener);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                TypedValue val = new TypedValue();
                adapter.context.getResources().getValue(R.dimen.menu_char_spacing, val, true);
                float f = val.getFloat();
                text.setLetterSpacing(f);
            }
        }
    }

    /**
     * Section row with a header (text and arrow) and a container that holds the child entries.
     */
    static class DrawerExpandableHolder extends RecyclerView.ViewHolder{
        protected Text expandableText;
        protected ImageView image;
        protected LinearLayout expandableItems;
        protected LinearLayout expandableHeader;

        public DrawerExpandableHolder(View itemView) {
            super(itemView);
            expandableText = (Text) itemView.findViewById(R.id.drawer_expandable_item_text);
            image = (ImageView) itemView.findViewById(R.id.drawer_expandable_item_image);
            expandableItems = (LinearLayout) itemView.findViewById(R.id.drawer_expandable_items);
            expandableHeader = (LinearLayout) itemView.findViewById(R.id.drawer_expandable_header);
        }

        /**
         * name is the raw group name and must be a key in expandableCopy. The header text is
         * translated when the translation map has an entry for the device language. Children are
         * rebuilt from the group's raw labels, and an INFORMATION group also gets the settings
         * entries.
         */
        void bindExpandable(String name, DrawerAdapter adapter){

            int textColor = adapter.context.getResources().getColor(R.color.BLACK);
            AppConfigurations conf = Utils.getConf();
            if(conf != null){
                String tC = conf.menuTextColour;
                if(tC != null){
                    textColor = Color.parseColor(tC);
                }
            }

            // Without a theme, only a toast is shown, and neither children nor a header listener
            // are set.
            if(adapter.theme != null) {




                Theme theme = adapter.theme;


                try {
                    if(theme.getTabTranslations() == null || theme.getTabTranslations().equals("")){
                        expandableText.setText(name);
                    }else{
                        if (theme.getParsedAppTranslations().has(name)) {
                            String language = Locale.getDefault().getLanguage();
                            // The value for the group name is itself a JSON string keyed by
                            // language code, parsed here into its own object.
                            String translationJson1 = theme.getParsedAppTranslations().getString(name);
                            JSONObject translationObj1 = new JSONObject(translationJson1);

                            if(translationObj1.has(language)){
                                String tValue = translationObj1.getString(language);
                                expandableText.setText(tValue);
                            }else{
                                expandableText.setText(name);
                            }
                        }

                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    System.out.println("Printing the exception");
                    System.out.print(e);
                }


                expandableText.setTextColor(textColor);


                // API Level 21 Only
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TypedValue val = new TypedValue();
                    adapter.context.getResources().getValue(R.dimen.menu_char_spacing, val, true);
                    float f = val.getFloat();
                    expandableText.setLetterSpacing(f);
                }


                // Holders are recycled, so old children must be removed before this section's
                // children are added again.
                expandableItems.removeAllViews();

                // getItemViewType returns 1 only for names that are keys in expandable, and both
                // maps get their keys together, so this lookup is not null here.
                for (String item : adapter.expandableCopy.get(name)) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    TextView text = new Text(adapter.context);
                    text.setLayoutParams(params);
                    text.setGravity(Gravity.CENTER);
                    text.setTextColor(textColor);
                    text.setTextSize(20);

                    // API Level 21 Only
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        TypedValue val = new TypedValue();
                        adapter.context.getResources().getValue(R.dimen.menu_char_spacing, val, true);
                        float f = val.getFloat();
                        text.setLetterSpacing(f);
                    }

                    int tabPostion = 0;

                    // The loop does not stop at the first match, so the last tab with this label
                    // wins. With no match the index stays 0 and the child's text is never set.
                    for (int i = 0; i < adapter.tabs.size(); i++) {
                        if (adapter.tabs.get(i).getLabel().equals(item)) {

                            try {
                                if(theme.getTabTranslations() == null || theme.getTabTranslations().equals("")){
                                    text.setText(item);
                                }else{
                                    if (theme.getParsedAppTranslations().has(item)) {
                                        String language = Locale.getDefault().getLanguage();
                                        String translationJson1 = theme.getParsedAppTranslations().getString(item);
                                        JSONObject translationObj1 = new JSONObject(translationJson1);

                                        if(translationObj1.has(language)){
                                            String tValue = translationObj1.getString(language);
                                            text.setText(tValue);
                                        }else{
                                            text.setText(item);
                                        }
                                    }

                                }
                            }catch(Exception e) {
                                e.printStackTrace();
                                System.out.println("Printing the exception");
                                System.out.print(e);
                            }


                            tabPostion = i;
                        }
                    }

                    // A final copy for the click listener, which reads the index when it runs.
                    final int tabPos = tabPostion;

                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Resetting the back-press counter when any entry is chosen.
                            EventBus.getDefault().postSticky(new BackPressedTimes(0));
                            adapter.closeDrawer();
                            String s;
                            if (adapter.tabs != null) {
                                // The index is checked against the current tab list, and an
                                // out-of-range index yields an empty label.
                                if (adapter.tabs.size() > tabPos) {
                                    s = adapter.tabs.get(tabPos).getLabel();
                                } else {
                                    s = "";
                                }
                            } else {
                                s = "";
                            }
                            if(!s.equals("") && adapter.tabs.get(tabPos).getTabType().equals("WEBVIEW")){

                                TabOverride to = adapter.tabs.get(tabPos);

                                AppConfigurations conf = Utils.getConf();

                                // Web tabs whose labels are listed in the configuration open in an
                                // external viewer through ACTION_VIEW instead of a pager page.
                                ArrayList<String> webviewsInBrowser = conf != null ? conf.webviewsInBrowser : null;

                                if(webviewsInBrowser != null && webviewsInBrowser.contains(to.getLabel())){
                                    Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(to.getWebURL()));
                                    adapter.context.startActivity(newIntent);
                                }else{

                                    adapter.changePostion(tabPos, s);
                                    adapter.openInstructions(tabPos);
                                }


                            }else{
                                // Only the TIMES tab asks for autorotation; every other tab turns
                                // it off.
                                if(adapter.tabs.get(tabPos).getTabType().equals("TIMES")){
                                    EventBus.getDefault().post(new ShouldAutorotate(true));
                                }else{
                                    EventBus.getDefault().post(new ShouldAutorotate(false));
                                }
                                adapter.changePostion(tabPos, s);
                                adapter.openInstructions(tabPos);
                            }



                        }
                    });

                    expandableItems.addView(text);
                }

                // Settings entries are added after the tab children. Names that
                // addItemToExpandable does not recognise add nothing.
                if (name.toUpperCase().equals("INFORMATION")) {
                    String[] settingsMenus = adapter.context.getResources().getStringArray(R.array.settingsMenus);
                    if(conf != null){
                        String[] sM = conf.settingsMenus;
                        if(sM != null){
                            settingsMenus = sM;
                        }
                    }

                    for (String setting : settingsMenus) {
                        addItemToExpandable(setting, adapter);
                    }
                }
                setExpandableHeaderListener(name, adapter);
            } else {
                Toast.makeText(adapter.context, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Header text is used as given, without translation. Each menu name passes through
         * addItemToExpandable, and "Distance" additionally gets a labelled km/mi switch stored
         * under "distance_switch" in the sharedPrefs file.
         */
        @SuppressWarnings("deprecation")
        void bindExpandableSettings(String name, String[] arr, DrawerAdapter adapter){

            int textColor = adapter.context.getResources().getColor(R.color.BLACK);
            AppConfigurations conf = Utils.getConf();
            if(conf != null){
                String tC = conf.menuTextColour;
                if(tC != null){
                    textColor = Color.parseColor(tC);
                }
            }


            expandableText.setText(name);
            expandableText.setTextColor(textColor);

            // API Level 21 Only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TypedValue val = new TypedValue();
                adapter.context.getResources().getValue(R.dimen.menu_char_spacing, val, true);
                float f = val.getFloat();
                expandableText.setLetterSpacing(f);
            }

            expandableItems.removeAllViews();

            SharedPreferences sharedPrefs = adapter.context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            // The listener captures the editor, and apply writes each change without blocking the
            // UI thread.
            final SharedPreferences.Editor sharedEditor = sharedPrefs.edit();


            for (String item : arr) {


                Color.argb(77, Color.red(Color.RED), Color.green(Color.RED), Color.blue(Color.RED));


                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                final TextView text = new Text(adapter.context);


                // For "Distance", addItemToExpandable returns without adding anything, so the
                // switch row below is its only entry.
                addItemToExpandable(item, adapter);


                if (item.equals("Distance")) {
                    final SwitchCompat distanceSwitch = new SwitchCompat(adapter.context);

                    // White thumb and track in both states
                    DrawableCompat.setTintList(distanceSwitch.getThumbDrawable(), new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_checked},
                                    // Everything else
                                    new int[]{}
                            },
                            new int[]{
                                    Color.WHITE,
                                    Color.WHITE
                            }));
                    DrawableCompat.setTintList(distanceSwitch.getTrackDrawable(), new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_checked},
                                    // Everything else
                                    new int[]{}
                            },
                            new int[]{
                                    Color.WHITE,
                                    Color.WHITE
                            }));


                    // Width and padding are raw pixels, and the 1.2 scale is applied on top, so
                    // the switch looks bigger than its measured size.
                    distanceSwitch.setWidth(170);

                    distanceSwitch.setPadding(30, 0, 0, 10);
                    distanceSwitch.setTextOn("km");
                    distanceSwitch.setTextOff("mi");
                    distanceSwitch.setScaleX((float) 1.2);
                    distanceSwitch.setScaleY((float) 1.2);

                    // API Level 21 Only
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        distanceSwitch.setShowText(true);
                    }

                    // Unchecked, the default, shows "mi"; checked shows "km".
                    distanceSwitch.setChecked(sharedPrefs.getBoolean("distance_switch", false));

                    distanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            sharedEditor.putBoolean("distance_switch", isChecked);
                            sharedEditor.apply();
                        }
                    });

                    final LinearLayout l = new LinearLayout((adapter.context));
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    // FILL_PARENT is the older name for MATCH_PARENT.
                    l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    l.setGravity(Gravity.CENTER_HORIZONTAL);


                    text.setText(adapter.context.getResources().getString(R.string.distance));
                    // A right margin of 10 pixels separates the label from the switch.
                    params.setMargins(0, 0, 10, 0);

                    text.setLayoutParams(params);
                    text.setTextColor(textColor);
                    text.setTextSize(18);


                    // API Level 21 Only
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        TypedValue val = new TypedValue();
                        adapter.context.getResources().getValue(R.dimen.menu_char_spacing, val, true);
                        float f = val.getFloat();
                        text.setLetterSpacing(f);
                    }

                    l.addView(text);
                    l.addView(distanceSwitch);


                    expandableItems.addView(l);

                }
            }

            setExpandableHeaderListener(name, adapter);
        }


        /**
         * Turns fixed English names (Login, Edit, About, Privacy policy, Terms and conditions,
         * Permissions) into localised text and actions. Any other name returns without adding a
         * view. The user is read when binding, so the Login/Logout text and the Edit target
         * reflect the state at bind time until the row is bound again.
         */
        void addItemToExpandable(String name, DrawerAdapter adapter){

            final ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
            TextView text = new Text(adapter.context);

            int textColor = adapter.context.getResources().getColor(R.color.BLACK);
            AppConfigurations conf = Utils.getConf();
            if(conf != null){
                String tC = conf.menuTextColour;
                if(tC != null){
                    textColor = Color.parseColor(tC);
                }
            }

            if (name.equals("Login")) {
                // A logged-in user sees Logout, which posts UserLogout. Anyone else sees Login,
                // which clears the sticky AttendingEventBeforeLogin before opening the login
                // screen.
                if (user != null) {
                    text.setText(adapter.context.getResources().getString(R.string.logout_label));
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventBus.getDefault().post(new UserLogout());
                        }
                    });
                } else {
                    text.setText(adapter.context.getResources().getString(R.string.login_label));
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventBus.getDefault().removeStickyEvent(AttendingEventBeforeLogin.class);
                            Intent loginIntent = new Intent(adapter.context, LoginUserActivity.class);
                            adapter.context.startActivity(loginIntent);
                        }
                    });
                }
            } else if (name.equals("Edit")) {
                text.setText(adapter.context.getResources().getString(R.string.edit_my_account));
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        // Without a user, Edit opens login instead of the account editor.
                        if (user == null) {
                            intent = new Intent(adapter.context, LoginUserActivity.class);
                        } else {
                            intent = new Intent(adapter.context, EditUserActivity.class);
                        }
                        adapter.context.startActivity(intent);
                    }
                });
            }else if (name.equals("About")) {
                text.setText(adapter.context.getResources().getString(R.string.about));

                // aboutListener needs the fragment manager to be set.
                text.setOnClickListener(adapter.aboutListener());
            } else if (name.equals("Privacy policy")) {
                text.setText(adapter.context.getResources().getString(R.string.privacy_policy).toUpperCase());
                text.setOnClickListener(adapter.privacyPolicyListener());
            } else if (name.equals("Terms and conditions")) {
                text.setText(adapter.context.getResources().getString(R.string.terms_and_conditions_title).toUpperCase());
                // The terms listener reads its configuration when it is created, that is, when
                // this row is bound.
                text.setOnClickListener(adapter.termsAndConditionsListener());
            } else if (name.equals("Permissions")) {
                text.setText(adapter.context.getResources().getString(R.string.permissions));
                text.setOnClickListener(adapter.permissionsListener());
            } else {
                return;
            }



            // Each entry is sized to its content and uses text size 16, smaller than the 20 used
            // for tab children.
            text.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            text.setTextColor(textColor);
            text.setTextSize(16);

            // API Level 21 Only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TypedValue val = new TypedValue();
                adapter.context.getResources().getValue(R.dimen.menu_char_spacing, val, true);
                float f = val.getFloat();
                text.setLetterSpacing(f);
            }

            expandableItems.addView(text);
        }

        /**
         * Sets the closed arrow and wires header clicks to open or close the section. The default
         * colour here is the menuTextColour resource rather than black, and the configured colour
         * overrides it.
         */
        @SuppressWarnings("deprecation")
        void setExpandableHeaderListener(final String name, final DrawerAdapter adapter){

            int textColor = adapter.context.getResources().getColor(R.color.menuTextColour);
            AppConfigurations conf = Utils.getConf();
            if(conf != null){
                String tC = conf.menuTextColour;
                if(tC != null){
                    textColor = Color.parseColor(tC);
                }
            }

            Drawable drawable;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = adapter.context.getResources().getDrawable(R.drawable.menu_closed);
            } else {
                drawable = adapter.context.getResources().getDrawable(R.drawable.menu_closed);
            }

            drawable.setAlpha(255);
            // SRC_ATOP tints only the drawable's opaque pixels, so the arrow takes the text
            // colour.
            drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

            image.setImageDrawable(drawable);

            final int finalTextColor1 = textColor;
            expandableHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The open state is tracked by section name in the adapter's set. A click
                    // toggles membership and swaps the arrow to match.
                    if (adapter.expanded.contains(name)) {
                        adapter.expanded.remove(name);
                        Drawable drawable;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            drawable = adapter.context.getResources().getDrawable(R.drawable.menu_closed);
                        } else {
                            drawable = adapter.context.getResources().getDrawable(R.drawable.menu_closed);
                        }
                        drawable.setColorFilter(finalTextColor1, PorterDuff.Mode.SRC_ATOP);
                        image.setImageDrawable(drawable);

                        // The container fades to transparent and only then becomes GONE, so the
                        // rows below move up after the fade.
                        expandableItems.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                expandableItems.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        adapter.expanded.add(name);
                        Drawable drawable;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            drawable = adapter.context.getResources().getDrawable(R.drawable.menu_open);
                        } else {
                            drawable = adapter.context.getResources().getDrawable(R.drawable.menu_open);
                        }
                        drawable.setColorFilter(finalTextColor1, PorterDuff.Mode.SRC_ATOP);
                        image.setImageDrawable(drawable);

                        // The container is made visible before the fade starts, otherwise the
                        // fade-in would not be seen.
                        expandableItems.setVisibility(View.VISIBLE);
                        expandableItems.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                expandableItems.setVisibility(View.VISIBLE);
                                // Header names sit at the same index in both row lists, so indexOf
                                // gives the adapter position to scroll to. The settings section is
                                // missing from the copy list, so it does not scroll.
                                if (adapter.showingItemsCopy.contains(name)) {
                                    adapter.recycler.smoothScrollToPosition(adapter.showingItemsCopy.indexOf(name));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Wraps backToPlatinum for the main-screen row when an event id is set.
     */
    private View.OnClickListener backToPlatinumListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToPlatinum();
            }
        };
    }

    /**
     * Clears the programme id, the gold flag and the sticky request, event and programme, so the
     * platinum screen starts without event state. NEW_TASK with CLEAR_TOP reuses an existing
     * PlatinumViewActivity and finishes the activities above it.
     */
    private void backToPlatinum() {
        closeDrawer();
        StaticDataBuildInfo.getInstance(context).setProgrammeId("");
        FestyventApplication.setGold(false);
        EventBus.getDefault().removeStickyEvent(ProgrammeRequest.class);
        EventBus.getDefault().removeStickyEvent(SingleEvent.class);
        EventBus.getDefault().removeStickyEvent(Programme.class);
        Intent i = new Intent(context, PlatinumViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * The transaction is added to the back stack, so pressing back closes the dialog. Requires
     * setFragmentManager to have run first.
     */
    private View.OnClickListener aboutListener(){
        return new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                closeDrawer();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.addToBackStack(null);
                AboutDialog dialogFragment = AboutDialog.newInstance();
                dialogFragment.show(ft, "aboutDialog");
            }
        };
    }

    private View.OnClickListener welcomeListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
                Intent intent = new Intent(context, WelcomeScreen.class);
                // The extra tells WelcomeScreen it was opened from the menu.
                intent.putExtra("fromMenu", true);
                context.startActivity(intent);
            }
        };
    }

    /**
     * Inside an event of a gold app, it posts a sticky BackFromDrawer and presses back. In a
     * platinum-only app at its root with no deep link, it closes the drawer and selects page 0.
     * Otherwise it drops any sticky DeepLink and goes back to platinum. For example, a
     * platinum-only app opened by a deep link takes the last branch.
     */
    private View.OnClickListener mainScreenListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeepLink deepLink = EventBus.getDefault().getStickyEvent(DeepLink.class);
                if (FestyventApplication.isPlatinumApp() && FestyventApplication.isGoldApp()
                        && event_id != null && deepLink == null) {
                    EventBus.getDefault().postSticky(new BackFromDrawer());
                    ((Activity) context).onBackPressed();
                } else if (FestyventApplication.isGoldApp() && event_id != null) {
                    EventBus.getDefault().postSticky(new BackFromDrawer());
                    ((Activity) context).onBackPressed();
                } else if (FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp()
                        && event_id == null && deepLink == null) {
                    closeDrawer();
                    if (pager != null) {
                        pager.setCurrentItem(0);
                    }
                } else {
                    if (deepLink != null) {
                        EventBus.getDefault().removeStickyEvent(DeepLink.class);
                    }
                    backToPlatinum();
                }
            }
        };
    }

    /**
     * Picks the terms configuration from platinum first, then the programme, then the event, at
     * the time the listener is created. One of the three must be posted, or reading the event's
     * configuration throws.
     */
    private View.OnClickListener termsAndConditionsListener(){
        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        final String data;
        if (platinum != null) {
            data = platinum.getTermsAndConditionsConfig();
        } else if (programme != null) {
            data = programme.getTermsAndConditionsConfig();
        } else {
            data = event.getTermsAndConditionsConfig();
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, TermsAndConditionsView.class);
                i.putExtra("data", data);

                context.startActivity(i);
            }
        };
    }

    /**
     * The URL and title come from resources, and the page colours come from the theme chosen in
     * the constructor.
     */
    private View.OnClickListener privacyPolicyListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, WebViewActivity.class);
                Bundle b = new Bundle();
                b.putString("url_link", context.getResources().getString(R.string.privacy_url));
                b.putString("url_name", context.getResources().getString(R.string.privacy_policy));
                b.putString("primaryColor", theme.getPrimaryColour());
                b.putString("textColor", theme.getTextColour());
                i.putExtras(b);
                context.startActivity(i);

            }
        };
    }

    private View.OnClickListener permissionsListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, PermissionsViewActivity.class);
                context.startActivity(i);

            }
        };
    }



    /**
     * Finds the tab for a plain row by its raw label. listPos indexes tabs, and tabPos is the
     * pager position, one higher in platinum-only apps except at row 0. For example, "MAP" at tab
     * index 2 in row 1 gives listPos 2 and tabPos 3, and changePostion then reads the tab at 2.
     */
    private View.OnClickListener simpleListener(final int position){


        // Read when binding, so the label is fixed even if the lists change later.
        final String finalS = showingItemsCopy.get(position);
        int tabPostion = 0;

        // The last tab with the label wins, and 0 is used when no tab matches.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getLabel().equals(finalS)) {
                tabPostion = i;
            }
        }


        final int tabPos;
        final int listPos = tabPostion;

        if (FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp()
                && position != 0) {
            tabPos = tabPostion + 1;
        } else {
            tabPos = tabPostion;
        }

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s2;
                try {
                    EventBus.getDefault().postSticky(new BackPressedTimes(0));

                    // Throws for tab types this version doesn't know, handled below
                    if (FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp()
                            && position != 0) {
                        Theme.TabType.valueOf(tabs.get(tabPos - 1).getTabType());
                    } else {
                        // Any exception in this click path, including an index out of range,
                        // reaches the same dialog as an unknown tab type.
                        Theme.TabType.valueOf(tabs.get(tabPos).getTabType());
                    }

                    // The drawer closes before navigation, so any activity started below opens
                    // over a closed drawer.
                    closeDrawer();
                    if (tabs != null) {
                        if (tabs.size() > listPos) {
                            s2 = tabs.get(listPos).getLabel();
                        } else {
                            s2 = "";
                        }
                    } else {
                        s2 = "";
                    }


                    if (!s2.equals("") && tabs.get(listPos).getTabType().equals("WEBVIEW")) {

                        TabOverride to = tabs.get(listPos);

                        AppConfigurations conf = Utils.getConf();

                        ArrayList<String> webviewsInBrowser = conf != null ? conf.webviewsInBrowser : null;

                        // Configured web labels open in an external viewer instead of switching
                        // page.
                        if (webviewsInBrowser != null && webviewsInBrowser.contains(to.getLabel())) {
                            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(to.getWebURL()));
                            context.startActivity(newIntent);
                        } else {
                            changePostion(tabPos, s2);
                            openInstructions(tabPos);
                        }


                    } else {
                        // Only the TIMES tab enables autorotation, as in the section children.
                        if (tabs.get(listPos).getTabType().equals("TIMES")) {
                            EventBus.getDefault().post(new ShouldAutorotate(true));
                        } else {
                            EventBus.getDefault().post(new ShouldAutorotate(false));
                        }
                        changePostion(tabPos, s2);
                        openInstructions(tabPos);
                    }
                } catch (Exception e) {
                    // The message is fixed English text, not a resource.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                    builder.setMessage("This feature is not supported in this version, please update your app");
                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        };
    }

    /**
     * Downloads a code list for a locked tab on a background thread, then shows the unlock flow on
     * the UI thread. The parameters are tab label, URL, pager position as a string, and email (""
     * without a user).
     */
    public class GetData extends AsyncTask<String, Void, String> {

        private String tabName;
        private String URL;
        private int index;
        private String email;

        @Override
        protected String doInBackground(String... strings) {
            String output = "";
            tabName = strings[0];
            URL = strings[1];
            // The position is passed as text and parsed back into the page to select after
            // unlocking.
            index = Integer.parseInt(strings[2]);
            email = strings[3];
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(URL);
                urlConnection = (HttpURLConnection) url.openConnection();

                int responseCode = urlConnection.getResponseCode();

                // Only HTTP 200 reads the body. Any other status, or an exception, leaves output
                // empty, which onPostExecute reports as no connection.
                if(responseCode == HttpURLConnection.HTTP_OK){
                    /** Create an InputStream to get data from the URL connection. */
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    /** Read the InputStream line by line to extract the data. */
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, which suits a Base64 body split
                        // across several lines.
                        output += line;
                    }

                    in.close();
                }
            }catch (MalformedURLException  e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(urlConnection != null){
                    urlConnection.disconnect();
                }
            }

            return output;

        }

        @Override
        protected void onPostExecute(String s) {

            // The progress dialog is dismissed before any outcome is shown.
            if(pd != null) {
                pd.dismiss();
            }

            if(s.equals("")) {
                Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();

            } else {

                final Dialog dialog = new Dialog(context);

                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                byte[] data;
                try {
                    // The body is decoded as Base64 and then read as UTF-8. Invalid Base64 gives
                    // empty bytes, so the method returns with no dialog or toast.
                    data = Base64.decode(s, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    data = new byte[0];
                }

                String text = "";

                try {
                    text = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if(text.equals("")) {
                    super.onPostExecute(s);
                    return;
                }

                // Each line is split on commas, and lines with fewer than two fields are skipped.
                // The first field is used, or the second when the first is empty. For example,
                // "abc,x" gives "abc", ",def" gives "def", and "ghi" is skipped. The set drops
                // duplicates.
                String[] lines = text.split("(\\r\\n|\\n)");
                final HashSet<String> passwords = new HashSet<>();
                for(String line : lines) {
                    String[] parts = line.split("\\,");
                    if(parts.length < 2) {
                        continue;
                    }
                    if(!parts[0].isEmpty()) {
                        passwords.add(parts[0]);
                    } else {
                        passwords.add(parts[1]);
                    }

                }

                // A body that decodes but yields no codes shows the wrong-format toast.
                if(passwords.size() < 1) {
                    Toast.makeText(context, R.string.wrong_format, Toast.LENGTH_SHORT).show();

                    super.onPostExecute(s);
                    return;
                }

                // When the logged-in user's email is in the set, the tab unlocks without a prompt.
                // The flag is stored under the tab label, a UserUpdate is posted, and the pager
                // moves to the requested page. An empty email skips this.
                if(!email.equals("") && passwords.contains(email)) {
                    prefs.edit().putBoolean(tabName, true).apply();


                    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                    if(user != null) {

                        Set<String> tabsUnlocked = user.getTabsUnlocked();

                        if(tabsUnlocked == null) {
                            tabsUnlocked = new HashSet<>();
                        }

                        tabsUnlocked.add(email);

                        EventBus.getDefault().post(new UserUpdate(null, null, null, tabsUnlocked));
                    }

                    if (pager != null) {
                        pager.setCurrentItem(index);
                    }

                    super.onPostExecute(s);
                    return;
                }


                // Otherwise a dialog asks for a code. It cannot be dismissed by touching outside
                // it or by pressing back, only by its close button.
                dialog.setContentView(R.layout.dialog_unlock_tab);

                Text title = (Text) dialog.findViewById(R.id.unlock_title);
                final EditText password = (EditText) dialog.findViewById(R.id.unlock_password);
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                ImageView cancel = (ImageView) dialog.findViewById(R.id.unlock_close);
                Button button = (Button) dialog.findViewById(R.id.unlock_button);

                SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

                // Button colours come from the sticky event's theme, and the title and field are
                // black; without an event the layout's own colours stay.
                if(event != null && event.getTheme() != null){
                    int textColor = Color.BLACK;
                    title.setTextColor(textColor);
                    password.setTextColor(textColor);
                    button.setBackgroundColor(Color.parseColor(event.getTheme().getSecondaryColour()));
                    button.setTextColor(Color.parseColor(event.getTheme().getTextColour()));
                }

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                });

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String uPassword = password.getText().toString();

                        // Codes must match exactly, case included. A match runs the same unlock
                        // steps as the email path, then hides the keyboard and closes the dialog.
                        if(passwords.contains(uPassword)) {
                            prefs.edit().putBoolean(tabName, true).apply();


                            ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                            if(user != null) {

                                Set<String> tabsUnlocked = user.getTabsUnlocked();

                                if(tabsUnlocked == null) {
                                    tabsUnlocked = new HashSet<>();
                                }

                                tabsUnlocked.add(uPassword);

                                EventBus.getDefault().post(new UserUpdate(null, null, null, tabsUnlocked));
                            }


                            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                            dialog.dismiss();
                            if (pager != null) {
                                pager.setCurrentItem(index);
                            }
                        } else {
                            // A wrong code only shows a toast, and the dialog stays open for
                            // another try.
                            Toast.makeText(context, R.string.unlock_wrong_code, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The dialog title is the raw tab label passed in as the first parameter.
                title.setText(tabName);

                dialog.show();
            }

            super.onPostExecute(s);
        }
    }

}
