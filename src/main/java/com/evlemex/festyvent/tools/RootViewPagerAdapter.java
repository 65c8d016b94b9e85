/*
 * Pager adapter for the root screen, built on MainViewPagerAdapter. The constructor applies the
 * caller's first-startup flag to the superclass before asking it to populate the menus, so the
 * flag is already set when PopulateMenus runs. It also exposes the current theme and lets callers
 * push an active event into the page at index 1, which must be a CalendarFragment.
 */
package com.evlemex.festyvent.tools;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.root.CalendarFragment;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;

public class RootViewPagerAdapter extends MainViewPagerAdapter {
    private Context context;
    private FragmentManager fm;
    private boolean firstStartup = true;

    private List<Integer> icons = new LinkedList<Integer>();
    private final List<String> titles = new LinkedList<String>();
    private List<Fragment> fragments = new LinkedList<Fragment>();


    public RootViewPagerAdapter(FragmentManager fm, Context context, boolean firstStartup) throws ExecutionException,
            InterruptedException {
        // The superclass is first built with true; the caller's real flag is applied by the calls
        // that follow.
        super(fm, context, true);
        SetFirstStartup(firstStartup);

        this.firstStartup = firstStartup;

        this.context = context;
        super.SetFirstStartup(firstStartup);

        super.PopulateMenus();
    }

    @Override
    public Theme getTheme() {
        // Reads the last posted sticky Programme without subscribing, so this returns null until a
        // Programme has been posted.
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        if (programme != null) {
            return programme.getTheme();
        }
        return null; // no theme is available
    }

    /*
     * This method is used for setting the active event into the Calendar
     * fragment
     */
    public void setActiveEvent(Events activeEvent) {
        // the pages are the superclass's; this class's own list is never filled
        ((CalendarFragment) getItem(1)).setActiveItem(activeEvent);
    }
}
