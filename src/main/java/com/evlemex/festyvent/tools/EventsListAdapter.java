/*
 * Feeds event rows to a ListView and lets the screen filter and sort them. allevents holds the
 * full set and events the displayed one. updateEvents drops past events and resets the tag filter.
 * setFilter and setTagId each rebuild events from allevents, so neither keeps the other's result
 * or an earlier sort. sortList and setLocation reorder events in place, by start date or by
 * distance to a stored or last known device location. The two EventBus subscriber methods redraw
 * visible rows when a ServerUser or UserLogout event arrives.
 */
package com.evlemex.festyvent.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.location.LocationWrapper;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.search.Tag;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.view.individualViews.PermissionsDialog;
import com.evlemex.festyvent.view.root.listviewItems.EventItemView;
import com.evlemex.festyvent.view.root.listviewItems.EventItemViewAlternative;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventsListAdapter extends BaseAdapter {

    /**
     * Used by sortList to ask for the last known device location when no location has been stored.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set by setLocation; when present, sortList sorts by it instead of querying the device.
     */
    private LocationWrapper locationWrapper;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    String TAGNAME = "EventsListAdapter";
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Events> events;
    private ArrayList<Events> allevents;
    private ListView lv;

    public EventsListAdapter(Context context, ArrayList<Events> items, ListView lv) {
        this.context = context;
        // The caller's list is kept, not copied.
        this.allevents = items;
        this.lv = lv;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Fills events from allevents right away, so getCount works before any update; items must
        // therefore be non-null.
        setTagId(-1);
        this.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from parsing the event uid, so a uid that is not a decimal number throws
        // NumberFormatException; hasStableIds relies on these ids.
        String uid = events.get(position).getUid();
        return Long.parseLong(uid);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setFilter(String text) {
        ArrayList<Events> tempArray = new ArrayList<Events>();

        for (Events event : allevents) {
            // This is a case-insensitive substring match on the name or, if present, the street
            // address; null or empty text keeps every event. Starting from allevents means any tag
            // filter or earlier sort is dropped.
            if (text == null || text.length() == 0 || event.getName().toUpperCase().contains(text.toUpperCase()) ||
                    (event.getStreetAddress() != null && event.getStreetAddress().toUpperCase().contains(text.toUpperCase()))) {
                tempArray.add(event);
            }
        }
        events = tempArray;
        notifyDataSetChanged();
    }

    public void updateEvents (ArrayList<Events> event) {
        // The resource value is the default, and a non-null hideEventHistory in the remote
        // configuration overrides it.
        boolean hideEventHistory = context.getResources().getBoolean(R.bool.hideEventHistory);
        AppConfigurations configurations = Utils.getConf();
        if (configurations != null) {
            if (configurations.hideEventHistory != null) {
                hideEventHistory = configurations.hideEventHistory;
            }
        }

        // Walking backwards keeps the indices of unvisited items valid when one is removed from
        // the passed list.
        for(int i = event.size() -1 ; i >= 0 ; i--) {
            Date eventDate = event.get(i).getOfficialStart();

            // The cutoff is exactly 24 hours before now. At noon, an event that started yesterday
            // at 11:00 is removed and one that started at 13:00 is kept.
            Date oneDayAgo = new Date(java.util.Calendar.getInstance().getTime().getTime() - 24 * 60 * 60 * 1000L);

            // Removal happens only when history is hidden; events without a start date are kept.
            if (hideEventHistory && eventDate != null && eventDate.before(oneDayAgo)) {
                event.remove(i);
            }
        }

        allevents = event;
        // Resets to the unfiltered view, so any tag or text filter is cleared on every update.
        setTagId(-1);
        notifyDataSetChanged();
    }

    public void setTagId(long id) {

        // Any negative id shows all events. Otherwise an event is kept if at least one of its tags
        // has that id, and break stops it from being added once per matching tag.
        if (id > -1) {
            events = new ArrayList<>();
            for (Events event : allevents) {
                for (Tag tag : event.getTags()) {
                    if (tag.getId() == id) {
                        events.add(event);
                        break;
                    }
                }
            }
        } else {
            events = new ArrayList<>();
            events.addAll(allevents);
        }
        notifyDataSetChanged();
    }

    public View getView(final int position, View cell, ViewGroup parent) {

        // This is decided on each call: the resource default applies unless the remote
        // configuration has a non-null eEventsNewCellEnabled.
        boolean eEventsNewCells = context.getResources().getBoolean(R.bool.eEventsNewCellEnabled);
        AppConfigurations configurations = Utils.getConf();
        if (configurations != null) {
            if (configurations.eEventsNewCellEnabled != null) {
                eEventsNewCells = configurations.eEventsNewCellEnabled;
            }
        }

        if (eEventsNewCells) {
            // The recycled cell is cast to the type this branch inflates and is reused when
            // present; only its data is replaced.
            EventItemViewAlternative eventItemView = (EventItemViewAlternative) cell;

            if (eventItemView == null) {
                eventItemView = EventItemViewAlternative.inflate(parent);
            }

            eventItemView.setItem(events.get(position));

            return eventItemView;

        } else {
            EventItemView eventItemView = (EventItemView) cell;

            if (eventItemView == null) {
                eventItemView = EventItemView.inflate(parent);
            }

            eventItemView.setItem(events.get(position));

            return eventItemView;
        }
    }

    private void refreshCells () {
        // ListView children are numbered from the first visible row, so position i is child i -
        // firstVisible. Only visible rows are refreshed; others get fresh data when getView next
        // binds them.
        int firstVisible = lv.getFirstVisiblePosition();
        int lastVisible = lv.getLastVisiblePosition();
        for (int i = firstVisible; i <= lastVisible; i++) {
            int index = i - firstVisible;
            if (lv.getChildAt(index) instanceof EventItemViewAlternative) {
                ((EventItemViewAlternative) lv.getChildAt(index)).refreshUserData();
            } else if (lv.getChildAt(index) instanceof EventItemView) {
                ((EventItemView) lv.getChildAt(index)).refreshUserData();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        String s = "Got server user sent to me: " + user.getEmailAddress();
        refreshCells();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout user) {
        refreshCells();
    }

    public void sortList (boolean byDate) {
        if (byDate) {
            Collections.sort(events, new Comparator<Events>() {
                @Override
                public int compare(Events lhs, Events rhs) {

                    // An event with no start date compares equal to every other event.
                    if (lhs.getOfficialStart() == null || rhs.getOfficialStart() == null) {
                        return 0;
                    }

                    return lhs.getOfficialStart().compareTo(rhs.getOfficialStart());
                }
            });
        } else {
            // A stored location is used synchronously, so the method notifies and returns here.
            if (locationWrapper != null) {
                Collections.sort(events, new Comparator<Events>() {
                    @Override
                    public int compare(Events lhs, Events rhs) {
                        return DistanceCalculator.compareDistance(lhs.getLocation(), rhs.getLocation(),
                                locationWrapper.location.location.getLat(), locationWrapper.location.location.getLon());
                    }
                });
                notifyDataSetChanged();
                return;
            } else {
                // Without fine or coarse location permission, nothing is sorted or notified.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // The last known location arrives later on a callback. The notify at the end of
                // sortList runs first, before this sort happens.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(final Location location) {
                                if (location != null) {
                                    try {
                                        Collections.sort(events, new Comparator<Events>() {
                                            @Override
                                            public int compare(Events lhs, Events rhs) {
                                                return DistanceCalculator.compareDistance(lhs.getLocation(), rhs.getLocation(),
                                                        location.getLatitude(), location.getLongitude());
                                            }
                                        });

                                        // The device location is published as a sticky
                                        // LocationWrapper stamped with the current time; the
                                        // arguments are longitude, latitude, then time.
                                        LocationWrapper lw = new LocationWrapper(location.getLongitude(), location.getLatitude(), new Date());
                                        EventBus.getDefault().postSticky(lw);

                                    } catch (Exception e) {
                                        // Sorting or posting failures are ignored
                                    }
                                } else {

                                    try {
                                        // With no last known location, a GoogleLocationProvider is
                                        // created with (context, true) if location services are
                                        // on. If they are off, the enable-GPS dialog is shown.
                                        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF) {
                                            // Location service is on: request a fresh location
                                            GoogleLocationProvider glp = new GoogleLocationProvider(context, true);
                                        } else {
                                            displayDialog();
                                        }
                                    } catch (Settings.SettingNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                                notifyDataSetChanged();
                            }
                        });
            }
        }

        // For a date sort this shows the new order; for a device-location sort it runs before the
        // callback.
        notifyDataSetChanged();
    }

    /**
     * Shows the PermissionsDialog in its ENABLE_GPS mode.
     */
    private void displayDialog () {
        PermissionsDialog dialog = new PermissionsDialog(context);
        dialog.setType("ENABLE_GPS");
        dialog.show();
    }

    /**
     * Stores the location and, if it was requested, sorts the events by distance to it.
     * @param lw
     */
    public void setLocation (LocationWrapper lw) {
        // Stored even when not requested, so a later sortList(false) sorts by it without asking
        // the device.
        locationWrapper = lw;

        if (lw.requested) {
            // lat and lon are copied into locals so the anonymous comparator can use them; lw and
            // locationWrapper are the same object here.
            double lat = lw.location.location.getLat();
            double lon = locationWrapper.location.location.getLon();
            Collections.sort(events, new Comparator<Events>() {
                @Override
                public int compare(Events lhs, Events rhs) {
                    return DistanceCalculator.compareDistance(lhs.getLocation(), rhs.getLocation(), lat, lon);
                }
            });
            notifyDataSetChanged();
        }
    }
}
