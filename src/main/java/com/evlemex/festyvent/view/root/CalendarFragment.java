package com.evlemex.festyvent.view.root;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.CalendarPagerAdapter;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.RootPagerAdapterChangeEvent;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pager over the programme's events. setEventFocus chooses the page on start and whenever the
 * fragment becomes visible, but only once the sticky Programme holds at least one event.
 */
public class CalendarFragment extends Fragment{

    /**
     *  I play really fast and loose with the programme here, assuming
     *  that there are a non-zero set of Event in the Programme.
     *
     *  Additionally, I use a member variable to focus the argument
     *  through a onStart()/onResume() lifecycle break until the
     *  fragment is setup and started.
     **/

    private Programme programme;//The programme provided by the event bus
    private ServerUser serverUser;//The server user data for selecting current event
    private CalendarPagerAdapter adapter;//Adapter to get views for pages from
    private ViewPager mViewPager;//A reference to the scrollable pages view
    private Text noEventsView; //A reference to the no events view
    private Events currentEvent;
    private int mAdapterPos = -1;

    //
    // Lifecycle methods
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager)getActivity().findViewById(R.id.calendar_fragment_view_pager);
        noEventsView = (Text)getActivity().findViewById(R.id.calendar_fragment_no_events_view);

        getArguments().getString("programme");

        //Consume the object from the Observable bus
        programme = EventBus.getDefault().getStickyEvent(Programme.class);

        // Without a sticky Programme no adapter is set and the no-events view stays hidden. Later
        // focus calls are skipped because programme stays null.
        if(programme == null) {
            //Failed to retrieve event data
            return;
        }

        //Create the page adapter using the programme object
        //Check programme for events
        if((programme.getEvents() != null) && (programme.getEvents().size() > 0)) {
            adapter = new CalendarPagerAdapter(getActivity(), programme);
            mViewPager.setAdapter(adapter);
            //Prepare for one-time nav through all the events
            int fragmentCount = programme.getEvents().size();
            // The limit equals the event count, so every page stays alive and setCurrentItem can
            // jump to any event without rebuilding pages.
            mViewPager.setOffscreenPageLimit(fragmentCount);
        }
        else{
            //No events, no adapter
            mViewPager.setVisibility(View.GONE);
            noEventsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        //Unregister from the event bus
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(getActivity());
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onViewCreated runs before onStart, so programme has already been read from the bus here.
        if(programme != null && (programme.getEvents() != null) && (programme.getEvents().size() > 0)) {
            setEventFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.onStartSession(getActivity());
        //Register with the event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //
    // I need to update the user's data to pick the correct event
    //

    //For authenticated users, the ServerUser contains the data necessary for navigating
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser serverUser) {
        this.serverUser = serverUser;
        // The user is kept either way for the next focus decision; the pager is only redrawn once
        // an adapter exists.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    //On a logout, reload the pager to remove the event calls.
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread (UserLogout event) {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    //
    // The main method!
    //

    //This method gets called either:
    //  - The first time the pager is visible to the user (setUserVisibleHint -> onStart)
    //  - When the user returns from the event screen (onStart -> setEventFocus)
    private void setEventFocus(){
        //Logic flow
        //  - If there's a current event set, set page focus to that
        //  - else check for a save adapter pos

        if(currentEvent != null){
            // Precedence: a requested event, then a saved pager position, then an attended event
            // running now, then the nearest upcoming start. A user whose attending list is empty
            // gets no focus change at all, not the nearest-event default.
            int index = 0;
            for(Events event : programme.getEvents()){
                if(event.getUid().equals(currentEvent.getUid())){
                    mViewPager.setCurrentItem(index);
                    break;
                }
                index++;
            }
            // Cleared even when no uid matched, in which case the page is left as it was.
            currentEvent = null;
        }else if(mAdapterPos > -1){
            //Returning to page, restore adapter position
            mViewPager.setCurrentItem(mAdapterPos);
        }
        else if(serverUser != null){
            //Server user is not null, try to use it
            if(serverUser.getAttending().size() > 0){
                //Determine if the user is attending any (current) events
                //First of all, sort the user's Attending into date order
                Collections.sort(serverUser.getAttending(), new Comparator<Events>() {
                    @Override
                    public int compare(Events lhs, Events rhs) {
                        // An event missing either start compares as equal to the other. The sort
                        // reorders the user's own attending list in place.
                        if ((lhs.getOfficialStart() != null) && (rhs.getOfficialStart() != null)) {
                            return lhs.getOfficialStart().compareTo(rhs.getOfficialStart());
                        } else {
                            return 0;
                        }
                    }
                });
                //Now, on to find current
                boolean isCurrent = false;
                Date currentDate = new Date();
                int i = 0;
                // i is declared outside the loop so that after the break it still holds the
                // programme index of the first attended event running now. Running means strictly
                // after its start and strictly before its end.
                for(i=0;i<programme.getEvents().size();i++){
                    for(int j=0;j<serverUser.getAttending().size();j++) {
                        if (programme.getEvents().get(i).getUid().equals(serverUser.getAttending().get(j).getUid())) {
                            //Attends this event
                            //Is it current?
                            if (currentDate.after(programme.getEvents().get(i).getOfficialStart()) && currentDate.before(programme.getEvents().get(i).getOfficialEnd())) {
                                //It is, so break the search, and i is the index.
                                isCurrent = true;
                                break;
                            }
                        }
                    }
                    //If we found a current, break
                    if(isCurrent){
                        break;
                    }
                }
                //If a current event was found, i is its index
                if(isCurrent){
                    mViewPager.setCurrentItem(i);
                    return;
                }
                else{
                    //Default focus on nearest
                    setDefaultEventFocus();
                }
            }

        }else{

            //Get the closest event to the present
            setDefaultEventFocus();
        }
    }

    private void setDefaultEventFocus(){
        //Current time
        Date now = new Date();
        //The dates to look though
        List<Date> listDates = new ArrayList<>();
        for(Events event:programme.getEvents()){
            listDates.add(event.getOfficialStart());
        }
        //Mutable closest
        Date closest;
        int index = 0;
        boolean found = false;
        //Loop to remove past dates
        closest = Utils.getNearestDate(listDates, now);
        // Each pass takes the date nearest to now. If it is not strictly after now, every start
        // equal to it is removed and the search repeats. Example: starts 11:00, 11:00 and 14:00 at
        // 11:30; if 11:00 comes back, both 11:00 entries go and 14:00 is tried next. The loop ends
        // on an upcoming date, or on null when none remain.
        while(!found && closest != null){
            if(now.compareTo(closest) < 0){
                //Closest is after now, so it's fine
                found = true;
                break;
            }
            //Only reached if fail
            //Remove this possibility
            Iterator<Date> itr = listDates.iterator();
            while(itr.hasNext()){
                // Get element
                Date date = itr.next();

                if(date.compareTo(closest) == 0) {
                    itr.remove();
                }
            }
            closest = Utils.getNearestDate(listDates, now);
        }

        //We end up with the nearest upcoming event
        //Find it in the events, defaulting to the first one
        for (int i=0;i<programme.getEvents().size();i++){
            // Picks the first event whose start equals the chosen date. If every start is past,
            // closest is null and the pager goes to page 0.
            if(closest != null && programme.getEvents().get(i).getOfficialStart().compareTo(closest) == 0)
            {
                index = i;
                break;
            }
        }

        //Set the viewpager to item index
        mViewPager.setCurrentItem(index);
    }

    /*******************************
     * The state required for restoring mAdapterPos
     * after being resumed.
     *******************************/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //We need to store the current view pager position
        mAdapterPos = mViewPager.getCurrentItem();
    }

    /*******************************
     * Extra lifecycle methods to stop logic execution when not in view
     *******************************/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Posted on every visibility change, hidden as well as shown.
        super.setUserVisibleHint(isVisibleToUser);
        //Tell the root pager to update its ViewPagerAdapter
        EventBus.getDefault().post(new RootPagerAdapterChangeEvent(RootPagerAdapterChangeEvent.FragmentIdentifiers.CALENDAR));

        if(isVisibleToUser){
            //Fragment has been completely created
            if(programme != null && programme.getEvents() != null){
                if(programme.getEvents().size() > 0 ){
                    setEventFocus();
                }
            }
        }
    }

    /**
     * Takes effect on the next setEventFocus call and is then cleared.
     */
    public void setActiveItem(Events event){
        //This needs to set the MEMBER for which something is focused
        this.currentEvent = event;
    }
}
