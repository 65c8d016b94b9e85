/*
 * Shows a Platinum's programmes as a RecyclerView list: an optional description header with a
 * search box and a search/nearest toggle, then one image row per programme, each followed by that
 * programme's events that pass the current filter. searchQuery and filterNearest rebuild
 * filteredEvents and notify the adapter. getItemViewType, getEventAtPosition and
 * getPlatinumProgrammeAtPosition walk filteredEvents to map a row to its header, image or event.
 * Typing posts a delayed PlatinumSearchRequest on EventBus, which runSearch turns back into
 * searchQuery. Tapping an image opens the programme, or its only event.
 */
package com.evlemex.festyvent.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.location.LocationWrapper;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.platinum.PlatinumProgramme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.PlatinumSearchRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.individualViews.LocationPermissionView;
import com.evlemex.festyvent.view.individualViews.PermissionsDialog;
import com.evlemex.festyvent.view.root.RootViewActivity;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.evlemex.festyvent.view.root.listviewItems.EventItemViewAlternative;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class PlatinumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Programmes from the Platinum passed in; stays an empty list when that Platinum or its
     * programme list is null, so the size checks elsewhere never see null.
     */
    private ArrayList<PlatinumProgramme> platinumProgrammes = new ArrayList<>();
    /**
     * One event list per programme, in the same order as platinumProgrammes. An empty outer list
     * means no filter is active, so only image rows are shown. Each group's rows come right after
     * its programme's image row.
     */
    private ArrayList<ArrayList<Events>> filteredEvents = new ArrayList<>();
    private LayoutInflater inflater = null;

    private static final int VIEWTYPE_HEADER = 1;
    private static final int VIEWTYPE_IMAGE = 2;
    private static final int VIEWTYPE_EVENT = 3;
    private Context context;
    private boolean hasHeader = false;
    /**
     * Last string given to searchQuery, written back into the header's search box when the header
     * is rebound.
     */
    private String lastSearched = "";
    /**
     * Location handed in through setLocation; when set, the nearest filter uses it instead of
     * asking the fused client.
     */
    private LocationWrapper locationWrapper;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Radius passed to getEventsNearLocation, taken from the radiusNearMe resource unless the app
     * configuration supplies one.
     */
    private int radiusInMiles;
    /**
     * Holds the locationPermissionAccepted flag that is read when the user picks the nearest
     * option.
     */
    private SharedPreferences prefs;
    private Platinum platinum;

    public PlatinumListAdapter() {}

    public PlatinumListAdapter(Platinum platinum, Context context) {
        this.platinum = platinum;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(platinum != null && platinum.getProgrammes() != null) {
            this.platinumProgrammes = platinum.getProgrammes();
        }
        // Header text comes from the string resource unless the app configuration overrides it. An
        // empty result means no header row at all, which moves every other row up by one position.
        String header = context.getResources().getString(R.string.platinumDescription);
        AppConfigurations conf = Utils.getConf();
        if ( conf != null && conf.platinumDescription != null )  {
            header = conf.platinumDescription;
        }
        if( !header.equals("")) {
            this.hasHeader = true;
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        radiusInMiles = context.getResources().getInteger(R.integer.radiusNearMe);
        if ( conf != null && conf.radiusNearMe != null ) {
            radiusInMiles = conf.radiusNearMe;
        }

        prefs = context.getSharedPreferences("sharedPrefs", context.MODE_PRIVATE);

    }

    /**
     * Positions are first shifted so the first image row is always logical position 1, with or
     * without a header. Each later image row comes after the previous group's events plus one.
     * With group sizes [2, 0, 3], images are at 1, 4 and 5, and events are at 2–3 and 6–8.
     */
    @Override public int getItemViewType(int position) {
        if (!this.hasHeader) position++;
        if( this.hasHeader && position == 0) return VIEWTYPE_HEADER;

        // With no filter, every row after the header is an image, one per programme.
        if(position == 1 || filteredEvents.size() == 0 ) return VIEWTYPE_IMAGE;
        int imagePosition = 1;
        // The loop stops as soon as the running image position reaches or passes the requested
        // one; any position it doesn't land on exactly is an event.
        for(int i = 0; i < filteredEvents.size() && imagePosition <= position; i++ ) {
            if( imagePosition == position ) {
                break;
            }
            imagePosition += filteredEvents.get(i).size() + 1;
        }
        if(imagePosition == position) return VIEWTYPE_IMAGE;
        else return VIEWTYPE_EVENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and image rows are inflated from layouts, and event rows come from
        // EventItemViewAlternative. The final null is reached only for a type that getItemViewType
        // never returns.
        if (viewType == VIEWTYPE_HEADER) return new HeaderHolder(inflater.inflate(R.layout.platinum_header_holder, parent, false));
        if (viewType == VIEWTYPE_IMAGE) return new ImageHolder(inflater.inflate(R.layout.platinum_image_holder, parent, false));
        if (viewType == VIEWTYPE_EVENT) return new EventHolder(EventItemViewAlternative.inflate(parent));
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEWTYPE_HEADER:
                ((HeaderHolder) holder).bindHeader(this);
                break;
            case VIEWTYPE_IMAGE:
                ((ImageHolder) holder).bindImage(position, this);
                break;
            case VIEWTYPE_EVENT:
                ((EventHolder) holder).bindEvent(getEventAtPosition(hasHeader ? position : position + 1));
                break;
        }
    }

    /**
     * Takes a header-adjusted position and finds the first group whose last event row (its image
     * position plus its size) is at or beyond that position, then indexes into that group. With
     * sizes [2, 0, 3], position 6 skips group 0 (1+2<6) and group 1 (4+0<6), then returns item
     * 6-5-1 = 0 of group 2. Returns null when the position is past every group.
     */
    private Events getEventAtPosition(int position) {
        int imagePosition = 1;
        for(int i = 0; i < filteredEvents.size(); i++ ) {
            if( filteredEvents.get(i).size() + imagePosition >= position) {
                return filteredEvents.get(i).get(position - imagePosition - 1);
            }
            imagePosition += filteredEvents.get(i).size() + 1;
        }

        return null;
    }

    @Override
    public int getItemCount() {
        // One row per programme image, one more for the header row when there is one, plus every
        // event in every filtered group.
        int size = platinumProgrammes.size() + (hasHeader ? 1 : 0);
        for(int i = 0; i < filteredEvents.size(); i++ ) {
            size += filteredEvents.get(i).size();
        }
        return size;
    }

    /**
     * A null or empty string clears the filter, so the list falls back to image rows only.
     * Otherwise each programme is filtered with filterEvents, and one result list is kept per
     * programme, even an empty one, so group indexes stay aligned with programme indexes.
     */
    public void searchQuery(String searchString) {
        this.lastSearched = searchString;
        if(searchString == null || searchString.isEmpty()) {
            this.filteredEvents = new ArrayList<>();
            this.notifyDataSetChanged();
            return;
        }
        this.filteredEvents = new ArrayList<>();

        for (int i = 0 ; i < platinumProgrammes.size(); i++) {
            ArrayList<Events> matchingEvents = platinumProgrammes.get(i).filterEvents(searchString);
            this.filteredEvents.add(matchingEvents);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Takes a position with the header row already removed, so 0 is the first programme. With no
     * filter, the position maps straight to a programme index. Otherwise position + 1 is compared
     * with each group's image row. With sizes [2, 0, 3], position 3 gives 4, which matches the
     * second image, so programme 1 is returned.
     */
    public PlatinumProgramme getPlatinumProgrammeAtPosition(int position) {

        if(position == 0) return platinumProgrammes.get(0);

        if( this.filteredEvents == null || this.filteredEvents.size() == 0 ) {
            return platinumProgrammes.get(position);
        }


        int imagePosition = 1;
        int i = 0;
        for(; i < this.filteredEvents.size(); i++ ) {
            if( imagePosition > position + 1 ) break;
            if( imagePosition == position + 1 ) return platinumProgrammes.get(i);
            imagePosition += this.filteredEvents.get(i).size()+1;
        }
        if(imagePosition == position) return platinumProgrammes.get(position);

        return null;
    }

    /**
     * Header row holding the description text, the search box and a two-option toggle between text
     * search and nearest events.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        com.evlemex.festyvent.tools.Text text;
        com.evlemex.festyvent.tools.MyEditText search;
        RadioGroup radioGroup;
        android.widget.RadioButton showSearch;
        android.widget.RadioButton sortByNearest;
        TextWatcher searchWatcher;

        public HeaderHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.platinum_desc);
            search = itemView.findViewById(R.id.platinum_search);
            radioGroup = itemView.findViewById(R.id.radio_group);
            showSearch = itemView.findViewById(R.id.show_search);
            sortByNearest = itemView.findViewById(R.id.sort_by_nearest);
        }

        void bindHeader(final PlatinumListAdapter adapter) {

            // The theme's text colour is applied to both the description and the search box; a
            // string that Color.parseColor rejects turns both red.
            if( adapter.platinum.getTheme() != null && adapter.platinum.getTheme().getTextColour() != null ) {
                try {
                    int color = Color.parseColor(adapter.platinum.getTheme().getTextColour());
                    text.setTextColor(color);
                    search.setTextColor(color);
                } catch (Exception e) {
                    text.setTextColor(Color.RED);
                    search.setTextColor(Color.RED);
                }
            }

            // setText fires the text watcher still attached from an earlier bind, so the box is
            // rewritten only when it differs from the adapter's last search.
            if(!search.getText().toString().equals(adapter.lastSearched)) search.setText(adapter.lastSearched);

            search.setBackgroundColor(adapter.context.getResources().getColor(R.color.GREY4));

            radioGroup.setBackgroundColor(adapter.context.getResources().getColor(R.color.GREY4));
            resetSwitch();


            String header = adapter.context.getResources().getString(R.string.platinumDescription);
            AppConfigurations conf = Utils.getConf();
            if ( conf != null && conf.platinumDescription != null )  {
                header = conf.platinumDescription;
            }
            text.setText(header);

            // One-element array so the watcher below can replace the timer while the variable
            // itself stays final.
            final Timer timer[] = {null}; //No Timer until the first edit

            // Removing the previous watcher keeps a rebound holder from stacking several watchers
            // on the same box.
            if (searchWatcher != null) search.removeTextChangedListener(searchWatcher);
            searchWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    // Each edit cancels the pending timer and starts a new one, so the request is
                    // posted only once typing has paused for 1000 ms. The post runs on the timer's
                    // background thread.
                    if (timer[0] != null) timer[0].cancel();
                    timer[0] = new Timer();
                    timer[0].schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Posted sticky, so a subscriber that registers later still receives
                            // the latest search.
                            EventBus.getDefault().postSticky(new PlatinumSearchRequest(s.toString()));
                        }
                    }, 1000);
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            };
            search.addTextChangedListener(searchWatcher);

            search.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Lifting a finger over the right-hand compound drawable (index 2 of
                    // getCompoundDrawables) clears the search and consumes the touch; any other
                    // touch is passed on.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getRawX() >= (search.getRight() - search.getCompoundDrawables()[2]
                                .getBounds().width())) {
                            search.setText("");
                            return true;
                        }
                    }

                    return false;
                }
            });

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the RadioButton selected
                    resetSwitch();
                    // Nearest is applied at once when both coarse and fine location are granted;
                    // otherwise the saved locationPermissionAccepted flag decides how the user is
                    // sent to grant it.
                    if(sortByNearest.isChecked()) {
                        if (adapter.checkPermissions()) {
                            search.setVisibility(View.GONE);
                            adapter.filterNearest();
                        }
                        else {
                            // Reading the flag with both defaults tells its three states apart.
                            // This test holds only when the key has never been stored, the next
                            // only when it is stored true, and the last only when it is stored
                            // false.
                            if (adapter.prefs.getBoolean("locationPermissionAccepted", false) == false && adapter.prefs.getBoolean("locationPermissionAccepted", true) == true) {
                                if (adapter.context != null) {
                                    Intent intent = new Intent(adapter.context, LocationPermissionView.class);
                                    // The permission screen's text comes from the first sticky
                                    // object present, checked as Platinum, then Programme, then
                                    // SingleEvent. It is sent as an empty string when none
                                    // supplies one.
                                    SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                                    Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                                    Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
                                    String content = "";
                                    if ( platinum != null ) {
                                        content = platinum.getLocationPermissionConfig();
                                    } else if ( programme != null ) {
                                        content = programme.getLocationPermissionConfig();
                                    } else if ( event != null ){
                                        content = event.getLocationPermissionConfig();
                                    }
                                    intent.putExtra("data", content != null ? content : "");
                                    adapter.context.startActivity(intent);
                                    // Checking showSearch fires this listener again through the
                                    // else branch, which shows the search box and clears any
                                    // filter while the permission screen opens.
                                    showSearch.setChecked(true);
                                }
                            } else if (adapter.prefs.getBoolean("locationPermissionAccepted", true) == true) {
                                Intent intent = new Intent(adapter.context, LocationPermissionView.class);
                                SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                                Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                                Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
                                String content = "";
                                if ( platinum != null ) {
                                    content = platinum.getLocationPermissionConfig();
                                } else if ( programme != null ) {
                                    content = programme.getLocationPermissionConfig();
                                } else if ( event != null ){
                                    content = event.getLocationPermissionConfig();
                                }
                                intent.putExtra("data", content != null ? content : "");
                                adapter.context.startActivity(intent);
                                showSearch.setChecked(true);
                            } else if (adapter.prefs.getBoolean("locationPermissionAccepted", false) == false) {
                                final PermissionsDialog dialog = new PermissionsDialog(adapter.context);
                                dialog.setType("NEAREST");
                                dialog.show();
                                dialog.ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(adapter.context, LocationPermissionView.class);
                                        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                                        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                                        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
                                        String content = "";
                                        if ( platinum != null ) {
                                            content = platinum.getLocationPermissionConfig();
                                        } else if ( programme != null ) {
                                            content = programme.getLocationPermissionConfig();
                                        } else if ( event != null ){
                                            content = event.getLocationPermissionConfig();
                                        }
                                        intent.putExtra("data", content != null ? content : "");
                                        // Only this route marks the permission screen as opened
                                        // from the menu.
                                        intent.putExtra("from_menu", true);
                                        adapter.context.startActivity(intent);
                                        dialog.cancel();
                                    }
                                });
                                // Here the settings button only closes the dialog.
                                dialog.gotoSettings.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                                // The toggle goes back to search at once, while the dialog is
                                // still showing.
                                showSearch.setChecked(true);
                            }
                        }
                    }
                    else {
                        // Leaving nearest mode restores the search box and drops any filter.
                        // searchQuery also sets lastSearched to empty, so the box is cleared on
                        // the next header bind.
                        search.setVisibility(View.VISIBLE);
                        adapter.searchQuery("");
                    }
                }
            });

        }

        /**
         * Draws the checked option in white and the other in black; runs on every bind and on
         * every toggle change.
         */
        private void resetSwitch() {
            if(showSearch.isChecked()) {
                showSearch.setTextColor(Color.WHITE);
                sortByNearest.setTextColor(Color.BLACK);
            }
            else {
                showSearch.setTextColor(Color.BLACK);
                sortByNearest.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Image row for one programme; tapping it opens that programme, or the event itself when the
     * programme has exactly one.
     */
    static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.platinum_image);
        }

        void bindImage(int position, final PlatinumListAdapter adapter) {
            // getPlatinumProgrammeAtPosition expects positions without the header row.
            if(adapter.hasHeader) position--;
            if(adapter.getPlatinumProgrammeAtPosition(position) != null) {
                final PlatinumProgramme platinumProgramme = adapter.getPlatinumProgrammeAtPosition(position);
                CustomImageWrapper.displayImage(platinumProgramme.getImage(), imageView);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A programme with exactly one event skips the programme screen and opens
                        // the event view with its id, images and name.
                        if (platinumProgramme.getEvents() != null && platinumProgramme.getEvents().size() == 1) {
                            Events event = (Events) platinumProgramme.getEvents().get(0);
                            Intent intent = new Intent(adapter.context, EventViewActivity.class);
                            intent.putExtra("event_id", event.getUid());
                            intent.putExtra("event_thumbnail_image", event.getThumbnailImage());
                            intent.putExtra("event_image", event.getImage());
                            intent.putExtra("event_name", event.getName());
                            EventBus.getDefault().postSticky(new ApplicationLevel(false));

                            // Outside the gold app, every programme in the sticky Platinum that
                            // contains the event sets the stored programme id and switches gold
                            // mode on; when several match, the last one's id stays.
                            if( !FestyventApplication.isGoldApp() ) {
                                Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
                                if( platinum != null ) {
                                    for (PlatinumProgramme programme : platinum.getProgrammes()){
                                        if( programme.containsEvent(event) ) {
                                            String programmeId = programme.getUidString();
                                            StaticDataBuildInfo.getInstance(adapter.context).setProgrammeId(programmeId);
                                            FestyventApplication.setGold(true);
                                        }
                                    }
                                }
                            }
                            adapter.context.startActivity(intent);
                        }
                        else {
                            // For any other event count, the programme id is stored, gold mode is
                            // switched on and a sticky ProgrammeRequest is posted before
                            // RootViewActivity opens.
                            String programmeId = platinumProgramme.getUidString();
                            StaticDataBuildInfo.getInstance(adapter.context).setProgrammeId(programmeId);
                            FestyventApplication.setGold(true);
                            EventBus.getDefault().postSticky(new ProgrammeRequest(programmeId));
                            Intent intent = new Intent(adapter.context, RootViewActivity.class);
                            adapter.context.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Event row whose item view is itself an EventItemViewAlternative, so the cast needs a row
     * created by EventItemViewAlternative.inflate.
     */
    static class EventHolder extends RecyclerView.ViewHolder {
        EventItemViewAlternative view;
        EventHolder(View itemView) {
            super(itemView);
            view = (EventItemViewAlternative) itemView;
        }
        void bindEvent(Events event) {
            // A null event, as for a position past every group, leaves the view as it was.
            if(event != null) {
                view.setItem(event);
            }
        }
    }

    /**
     * Stores the location for later nearest filtering, and applies the filter right away only when
     * the wrapper is marked as requested.
     */
    public void setLocation(LocationWrapper locationWrapper) {
        this.locationWrapper = locationWrapper;
        if( locationWrapper.requested ) {
            filterNearest(this.locationWrapper.location.location.getLat(), this.locationWrapper.location.location.getLon());
        }
    }

    /**
     * Both coarse and fine location must be granted for the nearest filter to run directly.
     */
    private Boolean checkPermissions(){
        return  ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Entry point for a PlatinumSearchRequest, such as the one the header's delayed watcher posts.
     */
    public void runSearch(PlatinumSearchRequest s){
        searchQuery(s.getSearchString());
    }

    /**
     * Uses the stored location when there is one. Otherwise it asks the fused client for the last
     * known location, which arrives later in the callback. A non-null fix filters the list and is
     * posted as a sticky LocationWrapper; a null fix creates a GoogleLocationProvider instead. A
     * SecurityException from the request is ignored and leaves the list unchanged.
     */
    private void filterNearest() {
        if( locationWrapper != null ) {
            filterNearest(locationWrapper.location.location.getLat(), locationWrapper.location.location.getLon());
        }
        else {
            try {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(final Location location) {
                        if (location != null) {
                            filterNearest(location.getLatitude(), location.getLongitude());
                            LocationWrapper locationWrapper = new LocationWrapper(location.getLongitude(), location.getLatitude(), new Date() );
                            EventBus.getDefault().postSticky(locationWrapper);
                        } else {
                            new GoogleLocationProvider(context, true);
                        }
                    }
                });
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Rebuilds filteredEvents with one list per programme holding its events within radiusInMiles
     * of the point. It then refreshes every row, so image and event positions are recomputed.
     */
    private void filterNearest( double lat, double lon ) {
        this.filteredEvents = new ArrayList<>();

        for(int i = 0; i < platinumProgrammes.size(); i++ ) {
            ArrayList<Events> events = platinumProgrammes.get(i).getEventsNearLocation(lat, lon, radiusInMiles);
            this.filteredEvents.add(events);
        }

        this.notifyDataSetChanged();
    }
}
