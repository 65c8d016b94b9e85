/*
 * Backs the My Events pager with three tabs, Going, Viewed and Attended, each a
 * MyEventsGoingFragment told its category through a "fragment_number" argument. The fragments,
 * titles, icons and backgrounds sit in parallel collections indexed by tab position. getCount
 * keeps that position within 0 to 2. In gold builds the constructor copies the text and tab
 * colours from the sticky Programme's theme, and getBgn then builds each tab background from those
 * colours instead of the per-tab selectors.
 */
package com.evlemex.festyvent.view.myEvents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.TitleProvider;
import com.evlemex.festyvent.tools.Utils;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainViewPagerAdapter extends FragmentPagerAdapter implements TitleProvider {

    private List<Fragment> fragments = new LinkedList<>();
    /**
     * Entries follow the order in which the constructor adds the fragments: Going, Viewed,
     * Attended. A new tab needs an entry here and in backgrounds.
     */
    private final int[] icons = new int[] { R.drawable.tab_going, R.drawable.tab_maybe, R.drawable.tab_visited };
    private int[] backgrounds = new int[] { R.drawable.fragment_going_tab_selector, R.drawable.fragment_maybe_tab_selector, R.drawable.fragment_visited_tab_selector };
    private final List<String> titles = new LinkedList<>();
    private Context context;

    /**
     * These defaults apply unless a gold build's theme supplies its own colours.
     */
    private String textColour = "#fff";
    private String primaryColor = "#000000";
    private String secondaryColor = "#000000";

    public MainViewPagerAdapter(FragmentManager fragmentManager, Context context, boolean isTablet) {
        super(fragmentManager);
        this.context = context;

        if(FestyventApplication.isGoldApp()) {
            // In gold builds a sticky Programme must already be posted, since getTheme is called
            // on it without a check. A null theme keeps the defaults.
            Theme theme = EventBus.getDefault().getStickyEvent(Programme.class).getTheme();
            if (theme != null) {
                textColour = theme.getTextColour();
                primaryColor = theme.getPrimaryColour();
                secondaryColor = theme.getSecondaryColour();
            }
        }

        Fragment going = new MyEventsGoingFragment();
        Bundle goingArgs = new Bundle();
        goingArgs.putInt("fragment_number", ServerUser.EventCategory.ATTENDING.getValue());
        going.setArguments(goingArgs);

        Fragment maybe = new MyEventsGoingFragment();
        Bundle maybeArgs = new Bundle();
        maybeArgs.putInt("fragment_number", ServerUser.EventCategory.VIEWED.getValue());
        maybe.setArguments(maybeArgs);

        Fragment visted = new MyEventsGoingFragment();
        Bundle vistedArgs = new Bundle();
        vistedArgs.putInt("fragment_number", ServerUser.EventCategory.ATTENDED.getValue());
        visted.setArguments(vistedArgs);

        // Adding each fragment with its title keeps the two lists aligned by position.
        fragments.add(going);
        titles.add("Going");
        fragments.add(maybe);
        titles.add("Viewed");
        fragments.add(visted);
        titles.add("Attended");

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public String getTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getImage(int position) {
        return icons[position];
    }

    @Override
    public String getOverrideIcon(int position) {
        return "";
    }

    @Override
    public Drawable getBgn(int position) {
        if(FestyventApplication.isGoldApp()) {
            // Every tab gets the same background here, built from the secondary and primary
            // colours. Position only matters for the non-gold selectors.
            return Utils.convertColorIntoBitmap(secondaryColor, primaryColor);
        } else {
            return context.getResources().getDrawable(backgrounds[position]);
        }
    }

    @Override
    public String getTextColor() {
        return textColour;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public String getType(int position) {
       return "MYEVENTS";
    }

}
