/*
 * Backs a grid of sponsor logos. The sponsor list is built once, either from a given event's areas
 * for one tab, or from the sticky SingleEvent or Programme on the EventBus, then filtered by tab
 * and sorted. Each cell shows the SPONSOR_LOGO image and, for locked sponsors, an overlay. Tapping
 * an unlocked sponsor opens one of two performance activities.
 */
package com.evlemex.festyvent.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.individualViews.SponsorSlidingDrawer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SponsorGridAdapter extends BaseAdapter {
	/**
	 * Both constructors set this to a new list, so it is empty rather than null when no sponsors
	 * are found.
	 */
	private ArrayList<Sponsors> sponsors;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Set only when the second constructor reads the sticky SingleEvent; stays null otherwise.
	 */
	private String eventID;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public SponsorGridAdapter(Context context, SingleEvent singleEvent,
			String tabName) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		ArrayList<Areas> eventsAreasList = singleEvent.getAreas();
		ArrayList<Sponsors> sponsors = singleEvent.getSponsors();

		ArrayList<Sponsors> newSponsors = new ArrayList<Sponsors>();

		// If the event has no areas or no sponsors, the adapter ends up empty.
		if (eventsAreasList != null && sponsors != null) {
			for (Areas eventsAreas : eventsAreasList) {
				List<String> showInTabList = Arrays.asList(eventsAreas
						.showInTabs());

				// Only areas whose tab list contains this exact tab name contribute sponsors.
				if (showInTabList.contains(tabName)) {
					for (Sponsors sponsor : sponsors) {
						if (sponsor.getId() == eventsAreas.getSponsorId()) {
							// A sponsor linked to several matching areas is added once. The result
							// follows area order first, then sponsor order.
							if (!newSponsors.contains(sponsor)) {
								newSponsors.add(sponsor);
							}
						}
					}
				}
			}

		}

		this.sponsors = new ArrayList<Sponsors>();
		this.sponsors.addAll(newSponsors);

	}

	/**
	 * Unlike the first constructor, this one takes sponsors straight from the source and relies on
	 * each sponsor's own showInTab field for filtering.
	 */
	public SponsorGridAdapter(Context context,
			SponsorSlidingDrawer.SponsorsSource source, String tabName) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Starting empty means a missing sticky event simply yields an empty grid.
		this.sponsors = new ArrayList<Sponsors>();

		SingleEvent sEvent;

		if (source != null) {
			switch (source) {
			case EVENT:
				sEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
				if (sEvent != null) {
					if (sEvent.getSponsors() != null) {
						this.sponsors.addAll(sEvent.getSponsors());
					}
					eventID = sEvent.getUid();
				}
				break;
			case SERIES:
				Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
				if (programme != null) {
					this.sponsors.addAll(programme.getSponsors());
				}
				break;
			}
		} else {
			sEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
			if (sEvent != null) {
				if (sEvent.getSponsors() != null) {
					this.sponsors.addAll(sEvent.getSponsors());
				}
				eventID = sEvent.getUid();
			}
		}

		// With no tab name, every sponsor of the source is kept in source order, unsorted.
		if (tabName != null && !tabName.isEmpty()) {
			filterSponsors(tabName);
		}

		// Click handlers created in getView use this context to start activities.
		this.context = context;
	}

	@Override
	public int getCount() {
		if (sponsors != null) {
			return sponsors.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return sponsors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a fresh item view.
		RelativeLayout holder = (RelativeLayout) inflater.inflate(R.layout.fragment_performer_sponsors_grid_item, null);

		TextView title = (TextView) holder.findViewById(R.id.fragment_performer_sponsors_grid_item_title);
		Sponsors item = (Sponsors) getItem(position);

		SquareImageView img = (SquareImageView) holder.findViewById(R.id.fragment_performer_sponsors_grid_item_image);

		// The title is always hidden; the cell shows only the logo.
		title.setVisibility(View.GONE);

		// The logo loads only when both the image and its uri exist; otherwise the image view
		// stays as inflated.
		if (sponsors.get(position).getImage("SPONSOR_LOGO") != null) {
			if (sponsors.get(position).getImage("SPONSOR_LOGO").getUri() != null) {
				CustomImageWrapper.displayImage(sponsors.get(position)
						.getImage("SPONSOR_LOGO").getUri(), img, true,
						animateFirstListener, null, null);
			}
		}

		if (sponsors.get(position).isLocked()) {
			View overlay = holder
					.findViewById(R.id.fragment_performer_sponsors_grid_item_image_overlay);
			overlay.setVisibility(View.VISIBLE);
		} else {
			View overlay = holder.findViewById(R.id.fragment_performer_sponsors_grid_item_image_overlay);
			overlay.setVisibility(View.GONE);
		}

		/*
		 * Send the current Sponsor id to the Sponsor Detail View
		 */
		holder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Locked sponsors show the overlay and ignore taps.
				if (sponsors.get(position).isLocked() == false) {

					// The resource value is the default; a non-null value in the app configuration
					// overrides it.
					boolean performanceNewViewEnabled = context.getResources().getBoolean(
							R.bool.performanceNewViewEnabled);
					AppConfigurations configurations = Utils.getConf();
					if (configurations != null) {
						if (configurations.performanceNewViewEnabled != null) {
							performanceNewViewEnabled = configurations.performanceNewViewEnabled;
						}
					}

					Intent intent;
					if (performanceNewViewEnabled) {
						intent = new Intent(context, PerformanceNewViewActivity.class);
					} else {
						intent = new Intent(context, PerformanceViewActivity.class);
					}

					// The sponsor's id is sent as performance_id, and type marks it as a sponsor.
					intent.putExtra("performance_id", sponsors.get(position).getId());
					intent.putExtra("type", "sponsor");

					context.startActivity(intent);
				}

			}
		});

		return holder;
	}

	/*
	 * Remove the sponsors that are not found in the tab and sort the rest by order
	 */
	private void filterSponsors(String tabName) {

		if (sponsors == null) return;
		
		ArrayList<Sponsors> toRemove = new ArrayList<Sponsors>();
		for (Sponsors sponsor : sponsors) {
			// Matching is exact string equality, and a sponsor with no showInTab is always
			// dropped. Example: for tab "Info", sponsors tagged "Info", "Music" and null leave
			// only the first.
			if (sponsor.getShowInTab() == null || !sponsor.getShowInTab().equals(tabName)) {
				toRemove.add(sponsor);
			}
		}
		// Removal is collected first and applied after the loop, because removing while iterating
		// the list would throw ConcurrentModificationException.
		sponsors.removeAll(toRemove);

		// Sorts by ascending order. Collections.sort is stable, so equal orders keep source order:
		// orders 3, 1, 3 become 1, 3, 3.
		Collections.sort(sponsors, new Comparator<Sponsors>() {
			@Override
			public int compare(Sponsors a, Sponsors b) {

				if (a.getOrder() > b.getOrder()) {
					return 1;
				} else if (a.getOrder() < b.getOrder()) {
					return -1;
				} else {
					return 0;
				}

			}
		});
	}
}
