package com.evlemex.festyvent;

import static com.evlemex.festyvent.JobSupport.app;
import static com.evlemex.festyvent.JobSupport.passTime;
import static com.evlemex.festyvent.JobSupport.sticky;
import static com.evlemex.festyvent.JobSupport.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.PlatinumRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: an event screen opened as the app opens it, its tabs and its drawer. */
final class EventScreen {
    final EventViewActivity activity;
    private ActivityController<EventViewActivity> controller;

    /** Opens the event as a tap on it in the platinum list's programme does (gold mode, inside the event). */
    EventScreen(String eventId, String programmeId) throws Exception {
        // the platinum list that the app's start asks for (perhaps before the backend stand-in was up),
        // then the programme entered from it
        EventBus.getDefault().removeStickyEvent(Platinum.class);
        EventBus.getDefault().post(new PlatinumRequest("1"));
        StaticDataBuildInfo.getInstance(app()).setProgrammeId(programmeId);
        FestyventApplication.setGold(true);
        EventBus.getDefault().postSticky(new ProgrammeRequest(programmeId));
        waitFor("the platinum list and the programme", () -> sticky(Platinum.class) != null && sticky(Programme.class) != null);
        EventBus.getDefault().postSticky(new ApplicationLevel(false));
        activity = open(eventId);
    }

    /** Opens the event of a silver platinum list, as the splash screen does once the list says silver. */
    EventScreen(String platinumId) throws Exception {
        EventBus.getDefault().removeStickyEvent(Platinum.class);
        EventBus.getDefault().post(new PlatinumRequest(platinumId));
        waitFor("the silver platinum list", () -> FestyventApplication.isSilverApp() && sticky(Platinum.class) != null);
        activity = open(sticky(Platinum.class).getSilverEvent().getUid());
    }

    /** The event screen that the app opened. */
    EventScreen(EventViewActivity activity) {
        this.activity = activity;
    }

    private EventViewActivity open(String eventId) throws Exception {
        Intent intent = new Intent(app(), EventViewActivity.class).putExtra("event_id", eventId);
        controller = Robolectric.buildActivity(EventViewActivity.class, intent).setup();
        passTime();
        return controller.get();
    }

    /** The user leaves the screen for another app: it stops. */
    void leave() {
        controller.pause().stop();
    }

    MainViewPagerAdapter pages() {
        return (MainViewPagerAdapter) activity.getPager().getAdapter();
    }

    String currentTab() {
        return pages().getTitle(activity.getPager().getCurrentItem());
    }

    /** The view of the current page. */
    View page() {
        return pages().getFragment(activity.getPager().getCurrentItem()).getView();
    }

    /** Selects the page with this label and returns its view (the page may reload the event, which rebuilds the pager). */
    View tab(String label) throws Exception {
        for (int i = 0; i < pages().getCount(); i++) {
            if (label.equals(pages().getTitle(i))) {
                activity.getPager().setCurrentItem(i);
                waitFor("the " + label + " page", () -> page() != null);
                passTime();
                waitFor("the " + label + " page", () -> page() != null);
                return page();
            }
        }
        throw new AssertionError("no tab " + label);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.actionBarTitle)).getText().toString();
    }

    /** Opens the drawer and returns its list of entries. */
    View drawer() throws InterruptedException {
        JobSupport.openDrawer(activity);
        return activity.findViewById(R.id.drawer_tabs);
    }
}
