/*
 * Shows the social feed for the current event or series in a vertical list, with sponsor ads mixed
 * in. Sticky bus posts, received between onStart and onStop, keep the latest SingleEvent or
 * Programme and the user. A SocialFeed post arrives on a background thread and is passed to the UI
 * thread, where ads are inserted and the adapter is created on the first feed and refilled after
 * that. Becoming visible posts RefreshSocialStreams for the current event or series, and each
 * pause and resume saves and restores the list's scroll position.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.social.SocialFeed;
import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.RefreshSocialStreams;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.view.custom_adapters.EventSocialAdapter;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventSocialsFragment extends Fragment {
	private String TAGNAME = "EventSocialsFragment";
	private RecyclerView recyclerView;
	private LinearLayoutManager mLayoutManager;
	private ServerUser user;
	/**
	 * Latest SingleEvent or Programme received; it supplies the ads and the refresh request.
	 */
	private TypedEvent timelineData;
	private View rootView;
	private Bundle mBundleRecyclerViewState;
	private final String KEY_RECYCLER_STATE = "recycler_state";
	private TabOverride tab;
	private EventSocialAdapter eventSocialAdapter;
	
	public EventSocialsFragment() {
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_event_socials, container, false);
		recyclerView = rootView.findViewById(R.id.fragment_socials_recycler);
		mLayoutManager = new LinearLayoutManager(rootView.getContext());
		recyclerView.setLayoutManager(mLayoutManager);
		// Still null until the first feed arrives; the feed handler then creates it and sets it on
		// the list.
		recyclerView.setAdapter(eventSocialAdapter);
		return rootView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Posts only once event data is known, so a tab shown before any arrives sends nothing.
		if (isVisibleToUser && timelineData != null) {
			// Tell the stream to refresh for this event/series
			EventBus.getDefault().post(new RefreshSocialStreams(timelineData));
		}
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ServerUser user) {
		this.user = user;
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEventMainThread(UserLogout user) {
		this.user = null;
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
	public void onEventAsync(final SocialFeed feed) {
		// A fragment without an activity drops the feed, since there is no UI thread to post to.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A copy, so inserting ads leaves the feed's own list unchanged.
				ArrayList<SocialItem> items = new ArrayList<>(feed.getItems());
				addAds(items);
				if (eventSocialAdapter == null) {
					eventSocialAdapter = new EventSocialAdapter(items, activity);
					eventSocialAdapter.setTab(tab);
					recyclerView.setAdapter(eventSocialAdapter);
				} else {
					eventSocialAdapter.setItems(items);
					eventSocialAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SingleEvent singleEvent) {
		timelineData = singleEvent;
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Programme programme) {
		timelineData = programme;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the position this instance saved in onPause.
		if (mBundleRecyclerViewState != null) {
			Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
			recyclerView.getLayoutManager().onRestoreInstanceState(listState);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so each resume restores the most recent position.
		mBundleRecyclerViewState = new Bundle();
		Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
		mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
	}
	
	// Inserts shuffled sponsor ads into the feed, one after every three items
	private void addAds(final ArrayList<SocialItem> items) {
		// Falls back to the sticky SingleEvent when no event post has reached this fragment yet;
		// with neither, the items stay unchanged.
		if (timelineData == null) {
			timelineData = EventBus.getDefault().getStickyEvent(SingleEvent.class);
		}
		if (timelineData == null) {
			return;
		}
		
		ArrayList ads = timelineData.getSponsorsWithAds();
		
		Collections.shuffle(ads);
		
		int indexInts = 3;
		int itemSize = items.size();
		int sponsor = 0;
		int adsSize = ads.size();
		// itemSize is taken before any insertion. Example: with 10 items and 3 ads, ads go in at 3
		// and 7, each after three feed items; the next index, 11, is not below 10, so the third ad
		// is left out. Each ad element must be a SocialItem for the cast to succeed.
		while (indexInts < itemSize && sponsor < adsSize) {
			items.add(indexInts, (SocialItem) ads.get(sponsor));
			indexInts += 4;
			sponsor++;
		}
	}
	
	/**
	 * Passed to the adapter only when the first feed creates it.
	 */
	public void setTab(TabOverride tab) {
		this.tab = tab;
	}
}
