/*
 * Shows a sponsor grid in a sliding drawer whose handle content stays hidden until showHandle is
 * called. After a 3-second delay the show animation reveals it, and 6 seconds after that animation
 * ends the hide runnable fades it out again, unless the drawer is open. Opening the drawer flips
 * the arrow and logs a view event to Firebase Analytics and Flurry. Closing it schedules another
 * hide. The drawer must be inflated from XML so that onFinishInflate resolves the views, and
 * setSponsorsSource must be called before init, because init hands the chosen source to the grid
 * adapter.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.SponsorGridAdapter;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SponsorSlidingDrawer extends SlidingDrawer implements
		SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

	private LinearLayout handle;
	private ImageView handle_image;
	private LinearLayout handle_content;
	private LinearLayout content;
	private GridView grv;
	/**
	 * Posts only the delayed show runnable, so removeCallbacks on it cancels a pending show. The
	 * hide runnable is posted on handle_content's own queue instead.
	 */
	private Handler handler;
	private Context context;
	private SponsorsSource mSponsorsSource;

	/**
	 * The only constructor is the XML one; child views are looked up later, in onFinishInflate,
	 * once the drawer's handle and content exist.
	 */
	public SponsorSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		handler = new Handler();
	}

	/* build Layout */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout's handle must be a LinearLayout holding handle_image and handle_content, and
		// the content a LinearLayout holding drawer_grid_sponsors, or these casts and lookups
		// fail.
		handle = (LinearLayout) getHandle();

		handle_image = (ImageView) handle.findViewById(R.id.handle_image);

		handle_content = (LinearLayout) handle.findViewById(R.id.handle_content);
		content = (LinearLayout) getContent();

		grv = (GridView) content.findViewById(R.id.drawer_grid_sponsors);

		setOnDrawerCloseListener(this);
		setOnDrawerOpenListener(this);
		// The handle content starts GONE; showHandle only acts in that state.
		handle_content.setVisibility(View.GONE);
	}

	public void setSponsorsSource(SponsorsSource pSponsorsSource) {
		// Copies EVENT or SERIES into the field; any later call replaces the earlier choice.
		switch (pSponsorsSource){
			case EVENT:
				mSponsorsSource = SponsorsSource.EVENT;
				break;
			case SERIES:
				mSponsorsSource = SponsorsSource.SERIES;
				break;
			default:
				break;
		}
	}

	public enum SponsorsSource {
		SERIES, EVENT
	}

	/**
	 * Sets up the grid view with a sponsor adapter for the current sponsors source
	 */
	public void init() {
		// The adapter receives whatever source was last set, which is null if setSponsorsSource
		// was never called.
		SponsorGridAdapter sponsorGridAdapter = new SponsorGridAdapter(context, mSponsorsSource, null);
		grv.setAdapter(sponsorGridAdapter);
	}

	/**
	 * Shows the hidden handle after a delay so the drawer can be opened;
	 * it is hidden again after a further delay
	 */
	public void showHandle() {

		// Calls made while the content is VISIBLE or INVISIBLE are ignored. Calls made while it is
		// GONE restart the 3-second wait, so a burst of calls yields one show.
		if (handle_content.getVisibility() == View.GONE) {
			handler.removeCallbacks(myShowRunnable);
			handler.postDelayed(myShowRunnable, 3000);

		}
	}

	@Override
	public void onDrawerOpened() {
		handle_image.setImageResource(android.R.drawable.arrow_down_float);

		Bundle eventViewing = new Bundle();
		eventViewing.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Sponsor/Merch Toaster");
		eventViewing.putString(FirebaseAnalytics.Param.ITEM_NAME, "Sponsor/Merch Toaster");
		eventViewing.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SPONSORS");
		FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, eventViewing);

		FlurryAgent.logEvent("Looking at the Sponsors page toaster");
	}

	@Override
	public void onDrawerClosed() {
		// Timer
		handle_content.postDelayed(myhideRunnable, 6000);

		handle_image.setImageResource(android.R.drawable.arrow_up_float);
	}

	private Runnable myhideRunnable = new Runnable() {
		public void run() {
			// Skips the hide if the drawer was reopened during the delay or the content is no
			// longer VISIBLE.
			if (!isOpened()
					&& handle_content.getVisibility() == View.VISIBLE) {
				// REMOVE BLINK
				final Animation an = AnimationUtils.loadAnimation(
						SponsorSlidingDrawer.this.context, R.anim.hide_sponsors);
				// Listener
				an.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						handle_content.setVisibility(View.GONE);
					}
				});

				// The content stays INVISIBLE while the hide animation plays, and onAnimationEnd
				// sets it GONE, which is the state that lets showHandle run again.
				handle_content.setVisibility(View.VISIBLE);
				handle_content.setVisibility(View.INVISIBLE);
				// START BLINK
				handle_content.setAnimation(an);
				an.start();

			}
		}
	};

	private Runnable myShowRunnable = new Runnable() {
		@Override
		public void run() {
			// SHOW BLINK

			final Animation an = AnimationUtils.loadAnimation(
					SponsorSlidingDrawer.this.context, R.anim.show_sponsors);
			// Listener
			an.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Chains the hide: the content stays up for 6 seconds after the show animation
					// finishes, then myhideRunnable fades it out.
					handle_content.postDelayed(myhideRunnable, 6000);
				}
			});

			handle_content.setVisibility(View.VISIBLE);
			// START BLINK
			handle_content.setAnimation(an);
			an.start();

		}
	};

}
