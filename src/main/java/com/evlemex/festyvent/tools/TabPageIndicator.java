/*
 * Builds and drives a bottom tab bar for a ViewPager whose adapter implements TitleProvider, along
 * with a "More" panel and drawer entries for the same pages. notifyDataSetChanged rebuilds
 * everything from the adapter. The first four items, or five when there are at most five, go in
 * the bar. The rest go in rows of four in the More panel, and drawer-visible pages become
 * DrawerTab rows. Taps on any of these look up a TabOverride from the current theme. They then
 * toggle the More panel, post a camera or mixer bus event, send the user to login, fetch a code
 * list through GetData, or move the pager. setCurrentItem mirrors the pager's page as the selected
 * state across all three sets of views. The setMoreView, setModalView, setDrawerTabsView and
 * setDrawerLayout calls should come before setViewPager and before any taps.
 */
package com.evlemex.festyvent.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabInstructions;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.OpenCamera;
import com.evlemex.festyvent.tools.bus.OpenMixer;
import com.evlemex.festyvent.tools.bus.ShowInterstitial;
import com.evlemex.festyvent.tools.bus.UserUpdate;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.optionalViews.InstructionsView;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * This widget implements the dynamic action bar tab behavior that can change
 * across different configurations or circumstances.
 */
public class TabPageIndicator extends LinearLayout implements PageIndicator {
    /**
     * Bound pager. Its adapter is cast to TitleProvider and, inside the tap handlers, to
     * MainViewPagerAdapter, so those handlers need a MainViewPagerAdapter.
     */
    private ViewPager mViewPager;
    /**
     * setViewPager registers this indicator as the pager's own listener, so outside listeners
     * receive page callbacks only through this forwarded field.
     */
    private ViewPager.OnPageChangeListener mListener;

    private int mMaxTabWidth;
    /**
     * Last page passed to setCurrentItem. Any value above 4 is shown on bar child 4, the More
     * button, when the bar highlight is restored.
     */
    private int mSelectedTabIndex;

    private Runnable mTabSelector;
    /**
     * Used only by drawer-tab taps to close the left drawer, so it must be set before the drawer
     * can be tapped.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Shared between a tap handler and GetData: it is shown before the fetch starts and dismissed
     * in onPostExecute.
     */
    private ProgressDialog pd;

    /**
     * Shared by the bar tabs and the More-panel tabs. The tapped TabView's index selects the
     * TabOverride, and the handler then decides between the More toggle, camera, mixer, password
     * unlock, login or a plain page change.
     */
    protected final OnClickListener mTabClickListener = new OnClickListener() {
        public void onClick(View view) {

            TabView tabView = (TabView) view;


            // A Gold app at top level reads the series tab config. Every other case with a theme
            // reads the normal tab config.
            Theme theme = getTheme();
            ArrayList<TabOverride> tabsConf = null;

            ApplicationLevel al = EventBus.getDefault().getStickyEvent(ApplicationLevel.class);

            if (theme != null && al != null &&  FestyventApplication.isGoldApp()) {
                if (al.isTopLevel()) {
                    tabsConf = theme.getSeriesTabConfig();
                } else {
                    tabsConf = theme.getTabConfig();
                }
            } else if (theme != null) {
                tabsConf = theme.getTabConfig();
            }

            // No theme or no config means the tap does nothing.
            if (tabsConf == null) {
                return;
            }

            // Any exception here shows the dialog instead, including an index beyond the end of
            // the config list.
            try {
                Theme.TabType.valueOf(tabsConf.get(tabView.getIndex()).getTabType());
            } catch (Exception ex) {
                //This case happens when tab type values are added in the Dashboard but not in a certain release of the app
                //In that case, show an error from here instead of crashing
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage("This feature is not supported in this version, please update your app");
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();

                return;
            }

            if (FestyventApplication.isPlatinumApp()) {
                Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
            } else if (al != null && FestyventApplication.isGoldApp()) {
                if (al.isTopLevel()) {
                    Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                } else {
                    SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                }
            } else {
                SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            }

            // Marks the More toggle so it neither rolls for an interstitial nor opens
            // instructions.
            Boolean fromButton = false;

            // Expects child 1 of the tab_custom_view layout to be the label. Its text "More" is
            // how the More button is recognised below.
            AppCompatTextView textView = (AppCompatTextView) tabView.getChildAt(1);

            // Each entry is a percent chance per tab index. randomIndex is 0 to 99, so an entry of
            // 20 shows an interstitial when the roll is 0 to 19, about one tap in five.
            int[] chances = getContext().getResources().getIntArray(R.array.tabconfig_ad_chance);
            Random generator = new Random();
            int randomIndex = generator.nextInt(100);

            int index = tabView.getIndex() > 4 ? 4 : tabView.getIndex();

                TabOverride tabOverride;

                String message = "Buttin pressed: " + tabsConf.get(index).getLabel();

                TitleProvider t = (TitleProvider)mViewPager.getAdapter();
                // Walks down from the tab index until it reaches a page the adapter shows in the
                // expanded menu. For example, tab 3 with page 3 hidden and page 2 shown gives
                // lastItem 1, and the pager moves to page 2. At worst lastItem reaches the tab
                // index and the result is page 0.
                MainViewPagerAdapter pagerAdapter = (MainViewPagerAdapter)mViewPager.getAdapter();
                int lastItem = 0;

                while (lastItem < tabView.getIndex() && !pagerAdapter.isExpendedMenuItemVisible(tabView.getIndex() - lastItem)) {
                    lastItem++;
                }

                // Uses the unclamped index, so a tab in a More row reads its own config entry even
                // above 4.
                tabOverride = tabsConf.get(tabView.getIndex());
                // Stays true until GetData stores true in prefs under this tab's label. After
                // that, the password branch below is skipped.
                Boolean passwordRequired = !prefs.getBoolean(tabOverride.getLabel(), false);
                Boolean armEnabled = context.getResources().getBoolean(R.bool.gdprEnabled);

                AppConfigurations conf = Utils.getConf();

                if(conf != null && conf.gdprEnabled != null){
                    armEnabled = conf.gdprEnabled ;
                }

                // Instructions open while the "instructions_"+label flag is true or absent. That
                // flag lives in the "sharedPrefs" file, not in the "sharedPref" file held by
                // prefs. The Intent is only launched at the end, after the branch below has acted.
                TabInstructions instructions = tabOverride.getTabInstructions();
                Intent open = null;

                if (instructions != null &&
                        context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).
                                getBoolean("instructions_" + tabOverride.getLabel(), true)) {
                    open = new Intent(context, InstructionsView.class);
                    open.putExtra("name", tabOverride.getLabel());
                    open.putExtra("title", instructions.getTitle());
                    open.putExtra("description", instructions.getDescription());
                    open.putExtra("image", instructions.getImage());
                }

                //More button action
                if (tabsConf.size() > 5 &&  tabView.getIndex() == 4 && textView.getText().equals("More")) {

                    mMoreView.setVisibility(mMoreView.getVisibility() == VISIBLE ? GONE : VISIBLE);
                    mModalView.setVisibility(mModalView.getVisibility() == VISIBLE ? GONE : VISIBLE);

                    //Select the right tab
                    View select = mTabLayout.getChildAt(mSelectedTabIndex > 4 ? 4 : mSelectedTabIndex);
                    View prevMoreButton = mTabLayout.getChildAt(4);

                    if (mMoreView.getVisibility() == VISIBLE) {
                        select.setSelected(false);
                        prevMoreButton.setSelected(true);
                    } else {
                        prevMoreButton.setSelected(false);
                        select.setSelected(true);
                    }

                    open = null;
                    fromButton = true;

                } else {

                    // Camera and mixer tabs never move the pager. They post a bus event unless
                    // login is required and no ServerUser is sticky, and they close the More panel
                    // either way.
                    if (tabOverride.getTabType().equals(Theme.TabType.CAMERA.toString())) {
                        if (EventBus.getDefault().getStickyEvent(ServerUser.class) == null && tabOverride.isLoginRequired()) {
                            context.startActivity(new Intent(context, LoginUserActivity.class));
                            open = null;
                        } else {
                            EventBus.getDefault().post(new OpenCamera());
                        }

                        mMoreView.setVisibility(GONE);
                        mModalView.setVisibility(GONE);

                    }else if (tabOverride.getTabType().equals(Theme.TabType.MIXER.toString())) {
                        if (EventBus.getDefault().getStickyEvent(ServerUser.class) == null && tabOverride.isLoginRequired()) {
                            context.startActivity(new Intent(context, LoginUserActivity.class));
                            open = null;
                        } else {
                            EventBus.getDefault().post(new OpenMixer());
                        }

                        mMoreView.setVisibility(GONE);
                        mModalView.setVisibility(GONE);

                    } else if (tabOverride.getPasswordURL() != null && !tabOverride.getPasswordURL().equals("") && passwordRequired) {

                        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                        if (user == null && tabOverride.isLoginRequired()){
                            //Show a login screen. After a successful login, the tab is selected automatically
                            Intent i = new Intent(context, LoginUserActivity.class);
                            context.startActivity(i);
                            open = null;

                        } else{
                            // Not cancelable, so the user waits until GetData's onPostExecute
                            // dismisses it.
                            pd = new ProgressDialog(getContext());
                            pd.setMessage(getContext().getString(R.string.loading));
                            pd.setCancelable(false);
                            pd.show();

                            // An empty email makes GetData skip the email match and ask for a code
                            // directly.
                            String email = user != null ? user.getEmailAddress() : "";

                            // Parameter order (label, URL, index as decimal text, email) must
                            // match the parsing in doInBackground. The raw tab index is passed,
                            // and GetData hands it straight to setCurrentItem.
                            new GetData().execute(tabOverride.getLabel(), tabOverride.getPasswordURL(), String.format("%d", tabView.getIndex()), email);
                        }

                    } else {

                        // With login required and no user, the login screen opens and the pager
                        // stays put. The More panel closes in both cases.
                        if (tabOverride.isLoginRequired()){

                            ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                            if (user == null) {
                                Intent i = new Intent(context, LoginUserActivity.class);
                                context.startActivity(i);
                                open = null;
                            } else {
                                mViewPager.setCurrentItem(tabView.getIndex() - lastItem);
                            }

                            // These two views are null-checked here because they are set
                            // separately through setMoreView and setModalView.
                            if(mMoreView != null && mModalView != null) {
                                mMoreView.setVisibility(GONE);
                                mModalView.setVisibility(GONE);
                            }
                        } else {
                            mViewPager.setCurrentItem(tabView.getIndex() - lastItem);
                            if(mMoreView != null && mModalView != null) {
                                mMoreView.setVisibility(GONE);
                                mModalView.setVisibility(GONE);
                            }
                        }
                    }
                }

             // Rolls after the branch has acted. Tab indices beyond the chances array and the More
             // toggle never show an interstitial.
             if(tabView.getIndex() < chances.length && randomIndex < chances[tabView.getIndex()] && !fromButton) {
                    EventBus.getDefault().post(new ShowInterstitial());
                }

            // open is still set only when instructions apply and no branch cleared it for a login
            // redirect or the More toggle.
            if(open != null){
                context.startActivity(open);
            }
        }
    };

    /**
     * Must be called before drawer taps, because the drawer listener calls mDrawerLayout without a
     * null check.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    /**
     * Context of the application.
     */
    private Context context;

    /**
     * LayoutInflater.
     */
    protected final LayoutInflater mInflater;

    /**
     * Tab layout.
     */
    protected final LinearLayout mTabLayout;

    /**
     * SharedPreferences for tab lock state.
     */
    private SharedPreferences prefs;

    /**
     * Contains the views shown in the "More" section.
     * Intermediate objects are LinearLayouts, which are filled with TabViews, which are the actual tab buttons
     */
    private ArrayList<LinearLayout> moreViewLines;

    /**
     * Panel that receives moreViewLines in notifyDataSetChanged, last row first. Its visibility is
     * always toggled together with mModalView.
     */
    private LinearLayout mMoreView;

    /**
     * Overlay shown behind the More panel. setModalView makes a tap on it close the panel.
     */
    private View mModalView;

    /**
     * Container that notifyDataSetChanged empties and refills with drawerTabs.
     */
    private LinearLayout mTabsView;

    /**
     * Rebuilt on each notifyDataSetChanged. setCurrentItem marks the one whose index equals the
     * current page.
     */
    private ArrayList<DrawerTab> drawerTabs;


    public TabPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * The bar tabs go into mTabLayout, which fills this view. prefs opens the "sharedPref" file,
     * which holds one unlocked flag per tab label.
     */
    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mTabLayout = new LinearLayout(getContext());
        this.moreViewLines = new ArrayList<LinearLayout>();
        this.drawerTabs = new ArrayList<DrawerTab>();

        prefs = getContext().getSharedPreferences("sharedPref", Context.MODE_PRIVATE);

        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The inflated root must be a TabView. Width 0 with weight 1 gives every bar tab an equal
     * share of the bar. A failure to set the background is ignored.
     */
    protected void addTab(int imageResName, Drawable bgn,String title, String textColor,
                          String overrideUrl, int index) {
        TabView tabView = (TabView) mInflater.inflate(R.layout.tab_custom_view, null);
        try {
            tabView.setBackground(bgn);
        } catch (Exception e) {
            //nothing goes here
        }


        tabView.init(this, imageResName, title, textColor, overrideUrl, index);
        tabView.setOnClickListener(mTabClickListener);
        mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Appends to the newest More row. notifyDataSetChanged must have created a row first, or
     * get(size - 1) throws.
     */
    protected void addTabInMore(int imageResName, Drawable bgn,String title, String textColor,
                                String overrideUrl, int index) {
        TabView tabView = (TabView) mInflater.inflate(R.layout.tab_custom_view, null);
        try {
            tabView.setBackground(bgn);
        } catch (Exception e) {
            //nothing goes here
        }

        tabView.init(this, imageResName, title, textColor, overrideUrl, index);
        tabView.setOnClickListener(mTabClickListener);
        moreViewLines.get(moreViewLines.size() - 1).addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

        if (mListener != null) {
            mListener.onPageScrollStateChanged(arg0);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

        if (mListener != null) {
            mListener.onPageScrolled(arg0, arg1, arg2);
        }
    }

    /**
     * The highlight is updated before forwarding, so the outside listener sees the new selection
     * already applied.
     */
    @Override
    public void onPageSelected(int arg0) {
        setCurrentItem(arg0);
        if (mListener != null) {
            mListener.onPageSelected(arg0);
        }
    }

    public void setMoreView(LinearLayout moreView) {
        mMoreView = moreView;
    }

    /**
     * A tap on the overlay hides both views and moves the highlight back from the More button.
     * This needs mMoreView set and at least five bar children.
     */
    public void setModalView(View modalView) {

        mModalView = modalView;
        mModalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMoreView.setVisibility(View.GONE);
                mModalView.setVisibility(View.GONE);

                //Select the right tab
                View select = mTabLayout.getChildAt(mSelectedTabIndex > 4 ? 4 : mSelectedTabIndex);
                View prevMoreButton = mTabLayout.getChildAt(4);

                prevMoreButton.setSelected(false);
                select.setSelected(true);
            }
        });
    }

    public void setDrawerTabsView(LinearLayout drawerTabs) {
        mTabsView = drawerTabs;
    }

    /**
     * Rejects pagers without an adapter or whose adapter lacks TitleProvider. It replaces the
     * pager's page-change listener with this indicator and then builds all tabs.
     */
    @Override
    public void setViewPager(ViewPager view) {

        final PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (!(adapter instanceof TitleProvider)) {
            throw new IllegalStateException("ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
        }
        mViewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        // Tabs are built first so the initial selection applies to the new views.
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * item is a pager page. Bar child i is selected when i equals item, or when it is the last
     * child and item is past the bar. For example, with five children and item 7, child 4 (More)
     * lights up. Needs getTheme to return a theme with a non-empty tab config.
     */
    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedTabIndex = item;
        final int tabCount = mTabLayout.getChildCount();

        for (int i = 0; i < tabCount; i++) {
            View child = mTabLayout.getChildAt(i);
            boolean isSelected = (i == item || (i + 1 == tabCount && item >= tabCount));

            ArrayList<TabOverride> tabOverrides = getTheme().getTabConfig();

            // When the first config entry is a LANDING_PAGE, the bar is offset by one page. Child
            // i is then selected for item i+1, so item 3 highlights child 2.
            if (Objects.equals(tabOverrides.get(0).getTabType(), "LANDING_PAGE")) {
                isSelected = (i + 1) == item || (i + 1 == tabCount && item >= tabCount);
            }

            child.setSelected(isSelected);
        }

        int previousIndex = 0;

        // Each More-row child maps to page 4 + offset within all rows. With rows of four, child 1
        // of the second row is page 4 + 4 + 1 = 9.
        for (LinearLayout line : this.moreViewLines) {

            for (int index = 0; index < line.getChildCount(); index++) {

                line.getChildAt(index).setSelected(previousIndex + index + 4 == item);
            }

            previousIndex += line.getChildCount();
        }

        //Drawer
        for (DrawerTab tab : this.drawerTabs) {
            tab.setSelected(item == tab.getIndex());
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Rebuilds the bar, More rows and drawer entries from the adapter, then reapplies the
     * selection. The layout cap is driven by bottomCount, which comes from getBottomItemCount only
     * when the adapter's class is exactly MainViewPagerAdapter or RootViewPagerAdapter. Otherwise
     * it is the plain page count.
     */
    @Override
    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        final TitleProvider adapter = (TitleProvider)mViewPager.getAdapter();
        MainViewPagerAdapter pagerAdapter;
        int count = ((PagerAdapter) adapter).getCount();
        int bottomCount = count;

        if (MainViewPagerAdapter.class.equals(mViewPager.getAdapter().getClass()) ||
                RootViewPagerAdapter.class.equals(mViewPager.getAdapter().getClass())) {
            pagerAdapter = (MainViewPagerAdapter) mViewPager.getAdapter();
            bottomCount = pagerAdapter.getBottomItemCount();
        } else {
            pagerAdapter = null;
        }

        // With no bottom items, the whole bar is hidden.
        if (bottomCount == 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }

        // With more than five items, slot 4 becomes the More button and items from index 4 on go
        // into More rows.
        Boolean multiLine = bottomCount > 5;

        // Both lists are rebuilt from scratch, and the old row and drawer views are dropped with
        // them.
        this.moreViewLines.clear();
        this.drawerTabs.clear();

        //Listener for drawer tabs
        final OnClickListener drawerTabListener = new OnClickListener() {
            public void onClick(View view) {

                DrawerTab drawerTab = (DrawerTab) view;


                // Unlike the bar handler, there is no null check, so a theme and its configs must
                // exist when a drawer row is tapped.
                Theme theme = getTheme();

                //fullscreen ad
                int[] chances = getContext().getResources().getIntArray(R.array.tabconfig_ad_chance);
                Random generator = new Random();
                int randomIndex = generator.nextInt(100);

                TitleProvider t = (TitleProvider)mViewPager.getAdapter();

                if(randomIndex < chances[drawerTab.getIndex() > 4 ? 4 : drawerTab.getIndex()]) {
                    EventBus.getDefault().post(new ShowInterstitial());
                }

                TabOverride tabOverride;

                // Picks the same config list as the bar handler: series config for a Gold app at
                // top level, otherwise the tab config.
                ApplicationLevel al = EventBus.getDefault().getStickyEvent(ApplicationLevel.class);

                if (al != null && FestyventApplication.isGoldApp()) {
                    if (al.isTopLevel()) {
                        tabOverride = theme.getSeriesTabConfig().get(drawerTab.getIndex());
                    } else {
                        tabOverride = theme.getTabConfig().get(drawerTab.getIndex());
                    }
                } else {
                    tabOverride = theme.getTabConfig().get(drawerTab.getIndex());
                }

                if (FestyventApplication.isPlatinumApp()) {
                    Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
                } else if (al != null && FestyventApplication.isGoldApp()) {
                    if (al.isTopLevel()) {
                        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                    } else {
                        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                    }
                } else {
                    SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                }

                Intent open = null;

                // Same instructions rule as the bar: shown while the "instructions_"+label flag in
                // "sharedPrefs" is true or absent.
                TabInstructions instructions = tabOverride.getTabInstructions();

                if (instructions != null &&
                        context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).
                                getBoolean("instructions_" + tabOverride.getLabel(), true)) {
                    open = new Intent(context, InstructionsView.class);
                    open.putExtra("name", tabOverride.getLabel());
                    open.putExtra("title", instructions.getTitle());
                    open.putExtra("description", instructions.getDescription());
                    open.putExtra("image", instructions.getImage());
                }

                Boolean armEnabled = context.getResources().getBoolean(R.bool.gdprEnabled);

                AppConfigurations conf = Utils.getConf();

                if(conf != null && conf.gdprEnabled != null){
                    armEnabled = conf.gdprEnabled ;
                }

                // True until GetData records this label as unlocked in prefs.
                Boolean passwordRequired = !prefs.getBoolean(tabOverride.getLabel(), false);

                // The camera and mixer branches leave the drawer open, while the other branches
                // close it.
                if (tabOverride.getTabType().equals(Theme.TabType.CAMERA.toString())){
                    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                    if (user == null && tabOverride.isLoginRequired()){
                        Intent i = new Intent(context, LoginUserActivity.class);
                        context.startActivity(i);
                        open = null;
                    } else{


                        EventBus.getDefault().post(new OpenCamera());
                    }
                }else if (tabOverride.getTabType().equals(Theme.TabType.MIXER.toString())) {
                    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                    if (user == null && tabOverride.isLoginRequired()) {
                        Intent i = new Intent(context, LoginUserActivity.class);
                        context.startActivity(i);
                        open = null;
                    } else {

                        EventBus.getDefault().post(new OpenMixer());
                    }
                } else if (tabOverride.getPasswordURL() != null && !tabOverride.getPasswordURL().equals("") && passwordRequired) {

                    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                    if (user == null && tabOverride.isLoginRequired()){
                        //Show a login screen. After a successful login, the tab is selected automatically
                        Intent i = new Intent(context, LoginUserActivity.class);
                        context.startActivity(i);
                        open = null;

                    } else{
                        // Blocks interaction until GetData's onPostExecute dismisses it.
                        pd = new ProgressDialog(getContext());
                        pd.setMessage(getContext().getString(R.string.loading));
                        pd.setCancelable(false);
                        pd.show();

                        // Same parameter order as the bar handler. The email is empty when no user
                        // is signed in.
                        new GetData().execute(tabOverride.getLabel(), tabOverride.getPasswordURL(), String.format("%d", drawerTab.getIndex()), user != null ? user.getEmailAddress() : "");
                    }

                } else {

                    // The drawer closes whether or not the login screen was opened.
                    if (tabOverride.isLoginRequired()) {
                        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                        if (user == null) {
                            Intent i = new Intent(context, LoginUserActivity.class);
                            context.startActivity(i);
                        } else {
                            mViewPager.setCurrentItem(drawerTab.getIndex());
                        }

                        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    } else {

                        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }

                        mViewPager.setCurrentItem(drawerTab.getIndex());
                    }
                }

                if(open != null){
                    context.startActivity(open);
                }

            }
        };


        // position counts the tabs placed in the current More row. A row starts at index 4 in
        // multi-line mode, together with the More button, and again whenever a row reaches four
        // tabs. For example, 12 visible items place 0 to 3 in the bar, More at slot 4, 4 to 7 in
        // row 1 and 8 to 11 in row 2. Outside multi-line mode position stays 0 and no rows are
        // made.
        int position = 0;
         for (int i = 0; i < count; i++) {
             if ((i == 4 && multiLine) || position == 4) {
                 if (i == 4) {
                     // The More button gets index 4 and the label "More", which is how
                     // mTabClickListener recognises it.
                     addTab(R.drawable.tab_bar_more, adapter.getBgn(i), "More", adapter.getTextColor(), "", i);
                 }

                 this.moreViewLines.add(new LinearLayout(getContext()));
                 position = 0;
             }

             //Show in the drawer
             if (pagerAdapter != null && pagerAdapter.isDrawerMenuItemVisible(i)) {
                 DrawerTab tab = (DrawerTab) mInflater.inflate(R.layout.drawer_tab, null);
                 tab.init(this, i, adapter.getTitle(i));
                 tab.setOnClickListener(drawerTabListener);
                 drawerTabs.add(tab);
             }

             //Show in the main tabs or more menu
             if (pagerAdapter == null || pagerAdapter.isExpendedMenuItemVisible(i)) {
                 if (i >= 4 && multiLine) {
                     position++;
                     addTabInMore(
                             adapter.getImage(i),
                             adapter.getBgn(i),
                             adapter.getTitle(i),
                             adapter.getTextColor(),
                             adapter.getOverrideIcon(i),
                             i);
                 } else {
                     addTab(
                             adapter.getImage(i),
                             adapter.getBgn(i),
                             adapter.getTitle(i),
                             adapter.getTextColor(),
                             adapter.getOverrideIcon(i),
                             i);
                 }
             }
         }

        // Only the emptying is guarded. The addView loops below use both containers directly, so
        // they must be set whenever there are drawer tabs or More rows.
        if (mTabsView != null && mMoreView != null) {
            mTabsView.removeAllViews();
            mMoreView.removeAllViews();
        }

        // With more than one row, the last row is padded with blank TabViews up to four cells, so
        // its cells line up with the full rows. For example, 10 items give rows of 4 and 2, and
        // two blanks are added. Blanks have no click listener and no init.
        if (this.moreViewLines.size() > 1) {
            LinearLayout line = moreViewLines.get(moreViewLines.size() - 1);

            for (int index = line.getChildCount(); index < 4; index++) {
                TabView newTabView = new TabView(getContext(), null);

                newTabView.setBackground(adapter.getBgn(0));

                line.addView(newTabView, index, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }

        for (DrawerTab tab : this.drawerTabs) {
            mTabsView.addView(tab);
        }

        // Rows are added last first, so in mMoreView's child order the first row comes last.
        for (int index = this.moreViewLines.size() - 1; index >= 0; index--) {
            mMoreView.addView(this.moreViewLines.get(index));
        }

        // Pulls a stale selection back into range. For example, a previous selection of 5 with a
        // count of 3 becomes 2.
        if (mSelectedTabIndex > count) {
            mSelectedTabIndex = count - 1;
        }

        // Reapplies the highlight to the freshly created views.
        setCurrentItem(mSelectedTabIndex);

        requestLayout();
    }

    /**
     * One tab button in the bar or a More row. It keeps the adapter index used to look up its
     * TabOverride and page.
     */
    public static class TabView extends LinearLayout {
        private TabPageIndicator mParent;

        private int mIndex;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public TabView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The view must already contain tabTextView and tabImageView, as the inflated
         * tab_custom_view does. Any failure to parse the colour falls back to white, and that
         * colour tints both the label and the resource icon.
         */
        public void init(TabPageIndicator parent, int imageResName, String title, String textColor,
                         String overrideUrl, int index) {
            mParent = parent;
            mIndex = index;
            TextView textView = (TextView) findViewById(R.id.tabTextView);
            textView.setText(title);
            //Regular color
            int color;
            try {
                color = Color.parseColor(textColor);
            } catch (Exception e) {
                color = Color.parseColor("#ffffff");
            }

            textView.setTextColor(color);

            ImageView imageView = (ImageView) findViewById(R.id.tabImageView);

            //Images

            if (imageResName != 0) {

                Drawable drawable = getContext().getResources().getDrawable(imageResName);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                imageView.setImageDrawable(drawable);
            }

            // A non-empty override URL is loaded over the resource icon set just above.
            if (overrideUrl != null && !overrideUrl.isEmpty()) {
                CustomImageWrapper.displayImage(overrideUrl, imageView, true);
            }
        }

        public int getIndex() {
            return mIndex;
        }
    }

    /**
     * One drawer row. It holds its title and the adapter index that the drawer listener uses as
     * the page.
     */
    public static class DrawerTab extends RelativeLayout {
        private TabPageIndicator mParent;

        private int mIndex;

        public DrawerTab(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The view must contain tab_name, as the inflated drawer_tab layout does.
         */
        public void init(TabPageIndicator parent, int index, String title) {
            mParent = parent;
            TextView textView = (TextView) findViewById(R.id.tab_name);
            textView.setText(title);

            mIndex = index;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    //Used for password prompts
    public class GetData extends AsyncTask<String, Void, String> {

        /**
         * Filled from the execute parameters in doInBackground and read back in onPostExecute and
         * in the dialog's click handlers.
         */
        private String tabName;
        private String URL;
        private int index;
        private String email;

        /**
         * Downloads the code list from the tab's password URL. It returns an empty string on any
         * status other than 200 or on an IO error. readLine drops line breaks, so lines are
         * joined, for example "AB" and "CD" become "ABCD", before the Base64 decode.
         */
        @Override
        protected String doInBackground(String... params) {
            tabName = params[0];
            URL = params[1];
            // The index arrives as decimal text from String.format in the tap handlers.
            index = Integer.parseInt(params[2]);
            email = params[3];

            String content = "";
            HttpURLConnection urlConnection = null;
            try {

                urlConnection = (HttpURLConnection) new URL(URL).openConnection();

                int statusCode = urlConnection.getResponseCode();

                if (statusCode == 200) {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    while ((line = r.readLine()) != null) {
                        content += line;
                    }
                    in.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return content;
        }

        /**
         * Dismisses the progress dialog and turns the body into email-to-code pairs. The tab is
         * then unlocked directly when the user's email is listed; otherwise a dialog asks for any
         * listed code.
         */
        @Override
        protected void onPostExecute(final String response) {

            if(pd != null){
                pd.dismiss();
            }

            // Covers both a failed fetch and an empty body; either way the tab stays locked.
            if (response.equals("")) {
                //Show error
                Toast.makeText(getContext(),R.string.no_internet, Toast.LENGTH_SHORT).show();
                return;
            } else {
                final Dialog unlockTab = new Dialog(getContext());
                unlockTab.setCanceledOnTouchOutside(false);
                unlockTab.setCancelable(false);

                final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                String decodedString;
                byte[] data;
                try {
                    // Invalid Base64 raises IllegalArgumentException, which shows the wrong-format
                    // message and leaves the tab locked.
                    data = Base64.decode(response, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(getContext(), R.string.wrong_format, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    decodedString = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    decodedString = "";
                }

                // An empty decoded list opens the tab without writing the unlock flag, so the next
                // tap fetches the list again.
                if (decodedString.equals("")){
                    mViewPager.setCurrentItem(index);
                    mMoreView.setVisibility(View.GONE);
                    mModalView.setVisibility(View.GONE);

                    super.onPostExecute(response);

                    return;
                }

                // Splits on CRLF or LF.
                final String[] codes = decodedString.split("(\\r\\n|\\n)");

                //Each line holds an email and its code, separated by a comma

                final HashMap<String, String> passwords = new HashMap<String,String>();

                for (String code : codes) {
                    // Each line needs at least two comma-separated fields: the first is the key
                    // and the second the code, and extra fields are ignored. For a repeated key,
                    // the later line wins.
                    String[] split = code.split("\\,");
                    if (split.length >= 2) {
                        passwords.put(split[0], split[1]);
                    }
                }

                // Reached when no line had a comma, for example a single-field list.
                if (passwords.size() < 1) {
                    Toast.makeText(getContext(), R.string.wrong_format, Toast.LENGTH_SHORT).show();;

                    super.onPostExecute(response);

                    return;
                }

                // A signed-in user whose email is listed is unlocked without typing anything, and
                // the code mapped to that email is recorded.
                if (!email.equals("") && passwords.containsKey(email)) {
                    mViewPager.setCurrentItem(index);
                    mMoreView.setVisibility(View.GONE);
                    mModalView.setVisibility(View.GONE);

                    // Makes passwordRequired false for this label from then on, so later taps go
                    // straight to the page.
                    prefs.edit().putBoolean(tabName, true).apply();

                    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                    if (user != null) {
                        Set<String> ticketTypes = user.getTabsUnlocked();

                        if (ticketTypes == null) {
                            ticketTypes = new HashSet<String>();
                        }

                        // Posts the updated set as the fourth UserUpdate argument, with the other
                        // three left null.
                        ticketTypes.add(passwords.get(email));

                        EventBus.getDefault().post(new UserUpdate(null, null, null, ticketTypes));
                    }

                    super.onPostExecute(response);

                    return;
                }

                // Dialog path: there is no email, or the email is not in the list.
                unlockTab.setContentView(R.layout.dialog_unlock_tab);

                TextView unlockTabTitle = (TextView) unlockTab.findViewById(R.id.unlock_title);
                final EditText unlockTabPassword = (EditText)unlockTab.findViewById(R.id.unlock_password);
                unlockTabPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                ImageView close = (ImageView)unlockTab.findViewById(R.id.unlock_close);
                Button action = (Button)unlockTab.findViewById(R.id.unlock_button);

                // Themed colours apply only when a SingleEvent with a theme is sticky, and those
                // colour strings must parse or Color.parseColor throws.
                SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);

                if (singleEvent != null && singleEvent.getTheme() != null) {
                    unlockTabTitle.setTextColor(Color.BLACK);
                    unlockTabPassword.setTextColor(Color.BLACK);
                    action.setBackgroundColor(Color.parseColor(singleEvent.getTheme().getSecondaryColour()));
                    action.setTextColor(Color.parseColor(singleEvent.getTheme().getTextColour()));
                }

                // Closing hides the keyboard first, then dismisses the dialog. The tab stays
                // locked.
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imm.hideSoftInputFromWindow(unlockTabPassword.getWindowToken(),0);
                        unlockTab.dismiss();
                    }
                });

                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String input = unlockTabPassword.getText().toString();

                        // Any code in the list is accepted, whichever email it belongs to. The
                        // typed text is what gets recorded as unlocked.
                        if (passwords.containsValue(input)) {
                            mViewPager.setCurrentItem(index);
                            mMoreView.setVisibility(View.GONE);
                            mModalView.setVisibility(View.GONE);

                            prefs.edit().putBoolean(tabName, true).apply();

                            ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

                            if (user != null) {
                                Set<String> ticketTypes = user.getTabsUnlocked();

                                if (ticketTypes == null) {
                                    ticketTypes = new HashSet<String>();
                                }

                                ticketTypes.add(input);

                                EventBus.getDefault().post(new UserUpdate(null, null, null, ticketTypes));
                            }

                            imm.hideSoftInputFromWindow(unlockTabPassword.getWindowToken(),0);
                            unlockTab.dismiss();
                        } else {
                            // A wrong code keeps the dialog open for another try.
                            Toast.makeText(getContext(), R.string.unlock_wrong_code, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                unlockTabTitle.setText(tabName);

                // The dialog is shown before focusing the field, so the forced keyboard appears
                // over it.
                unlockTab.show();
                unlockTabPassword.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            super.onPostExecute(response);
        }
    }

    /**
     * A Gold app with a sticky ApplicationLevel reads the theme from the sticky Programme at top
     * level, or from the sticky SingleEvent below it. A Silver app reads the SingleEvent's theme.
     * Any other app reads a sticky Theme, which is null if none was posted. The Programme or
     * SingleEvent paths need that sticky object to be posted first.
     */
    private Theme getTheme() {
        Theme theme;
        ApplicationLevel al = EventBus.getDefault().getStickyEvent(ApplicationLevel.class);

        if (al != null && FestyventApplication.isGoldApp()) {
            if (al.isTopLevel()) {
                Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                theme = programme.getTheme();
            } else {
                SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                theme = singleEvent.getTheme();
            }
        } else if (FestyventApplication.isSilverApp()) {
            SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            theme = singleEvent.getTheme();
        } else {
            theme = EventBus.getDefault().getStickyEvent(Theme.class);
        }

        return theme;
    }
}
