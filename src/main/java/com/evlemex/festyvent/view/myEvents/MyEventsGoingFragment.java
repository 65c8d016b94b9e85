/*
 * Shows one category of the user's events, chosen by the "fragment_number" argument, in a
 * ListView. The inner EventsListAdapter reads the fragment's my_events field directly, so
 * refreshList only has to replace that list and notify the adapter. refreshList runs whenever a
 * ServerUser is delivered on the main thread. The subscription is sticky and held only between
 * onStart and onStop, so each start replays the last posted user. That rebuilds the list after
 * onCreateView has created the views it needs.
 */
package com.evlemex.festyvent.view.myEvents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.ViewedEvents;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.MyEditText;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.evlemex.festyvent.view.root.listviewItems.EventItemView;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * This fragment is loaded by the MainViewPagerAdapter which is created
 * by the MyEventsActivity class. Depending on the arguments passed to it,
 * the current fragment will be required to display a different set of data.
 * 
 */
public class MyEventsGoingFragment extends Fragment {

	ListView my_events_list;
	MyEditText search;
	/**
	 * refreshList replaces this list rather than editing it, and the adapter always reads whatever
	 * list this field holds.
	 */
	ArrayList<Events> my_events = new ArrayList<>();	
	String TAGNAME = "EventsListAdapter";
	private EventsListAdapter eventsListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_myevents_going, container, false);
		my_events_list = (ListView) rootView.findViewById(R.id.myevent_going_listview);
		search = (MyEditText) rootView.findViewById(R.id.myevent_going_search);
		search.clearFocus();

		eventsListAdapter = new EventsListAdapter(getActivity());
		my_events_list.setAdapter(eventsListAdapter);

		return rootView;
	}

	public class EventsListAdapter extends BaseAdapter {

		Intent intent;

		private Context context;
		private LayoutInflater inflater;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public EventsListAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return my_events.size();
		}


		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Event uids must be numeric strings, because each is parsed to a long to serve as the
			// row id that hasStableIds promises.
			return Long.parseLong(my_events.get(position).getUid());
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(final int position, final View convertView, ViewGroup parent) {
			EventItemView itemView = (EventItemView) convertView;
			if(convertView == null) {
				// A null convertView gets a freshly inflated row. A non-null one is cast, so it
				// must be an EventItemView.
				itemView = EventItemView.inflate(parent);
			}
			//Update row's details
            if(FestyventApplication.isGoldApp()) {
                Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                if (programme != null) {
                    // In gold builds the row shows the Programme's own copy of the event when a
                    // sticky Programme exists, and the stored event otherwise.
                    itemView.setItem(programme.getEvent(my_events.get(position)));
                } else {
                    itemView.setItem(my_events.get(position));
                }
            } else {
                itemView.setItem(my_events.get(position));
            }
			return itemView;
		}
	}

	public void refreshList() {

        //Build the list of events for this fragment's category
        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
		Bundle args = getArguments();

        //Based on the argument, show either the going, viewed or attended events
        ServerUser.EventCategory category =  ServerUser.EventCategory.fromInteger(args.getInt("fragment_number"));
        if(category == ServerUser.EventCategory.VIEWED) {
            my_events = EventBus.getDefault().getStickyEvent(ViewedEvents.class).getEvents(user);
        } else {

            if(FestyventApplication.isGoldApp()) {
                // The programme id is stored as text and must parse as a long.
                long programmeId = Long.parseLong(StaticDataBuildInfo.getInstance(getActivity()).getProgrammeId());
                my_events = user.getAttending(category, programmeId);
            } else {
                my_events = user.getAttending(category);
            }
        }

		// A null list hides the ListView. Any list, even an empty one, shows it and redraws the
		// rows.
		if(my_events != null) {
            my_events_list.setVisibility(View.VISIBLE);
            eventsListAdapter.notifyDataSetChanged();
        } else {
            my_events_list.setVisibility(View.GONE);
        }

	}

    /*
     **********************************************
     * Eventbus event listeners
     **********************************************
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(ServerUser user) {
        refreshList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering for a sticky event delivers the last posted ServerUser at once, which
        // triggers refreshList.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
