/*
 * Hosts the My Events screen: a portrait-only activity whose toolbar shows a fixed title above a
 * ViewPager of the three MainViewPagerAdapter tabs. A page listener keeps a TabPageIndicator in
 * step with the pager. Gold builds colour the action bar, title and up arrow once from the sticky
 * Programme's theme. Other builds recolour the action bar as the user scrolls, using one fixed
 * colour per tab.
 */
package com.evlemex.festyvent.view.myEvents;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.TabPageIndicator;
import com.evlemex.festyvent.tools.Text;

import org.greenrobot.eventbus.EventBus;

public class MyEventsActivity extends AppCompatActivity {

/*
 * This activity acts as a controller class for the
 * different my event list views. Each page shows 
 * the list representing a different user status.
 * 
 */
	
	private Toolbar mToolbar;
	private Context context;
	private Text topBarTitle;

	@Override
	protected void onCreate(Bundle args) {
		super.onCreate(args);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_myevents);
		context = this;

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// The built-in title is turned off, and the title is set on the actionBarTitle Text view
		// instead.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//set top bar title and text
		topBarTitle = (Text) findViewById(R.id.actionBarTitle);
		topBarTitle.setText(getString(R.string.my_events));

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Create an adapter that when requested, will return a fragment representing an object in
        // the collection.
        MainViewPagerAdapter adapter = new MainViewPagerAdapter(getSupportFragmentManager(), context, false);

        pager.setAdapter(adapter);
        final TabPageIndicator iconIndicator = (TabPageIndicator) findViewById(R.id.titlePageIndicator);
        iconIndicator.setViewPager(pager);

		int oceanColor = getResources().getColor(R.color.OCEAN);
		int sunColor = getResources().getColor(R.color.SUN);
		int seaColor = getResources().getColor(R.color.SEA);


        if(FestyventApplication.isGoldApp()) {
            // These defaults stay when there is no Programme, no theme or primary colour, or when
            // a colour string fails to parse.
            int primaryColor = getResources().getColor(R.color.PINK);
            int textColour = getResources().getColor(R.color.WHITE);

            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
            if(programme != null) {
                if(programme.getTheme() != null && programme.getTheme().getPrimaryColour() != null) {
                    // Each colour is parsed in its own try, so a bad text colour does not undo a
                    // good primary colour, and the reverse.
                    try {
                        primaryColor = Color.parseColor(programme.getTheme().getPrimaryColour());
                    } catch(Exception e) {

                    }

                    try {
                        textColour = Color.parseColor(programme.getTheme().getTextColour());
                    } catch(Exception e) { }
                }
            }

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));

            topBarTitle.setTextColor(textColour);

            final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            // SRC_ATOP tints the arrow's opaque pixels with the text colour while keeping its
            // shape.
            upArrow.setColorFilter(textColour, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

		// Indexed by page position: OCEAN for Going, SUN for Viewed, SEA for Attended, matching
		// the adapter's tab order. A fourth tab would need a fourth colour.
		final int[] colors = {oceanColor, sunColor, seaColor};
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			//Page change listener will set the action bar colour and the current indicator tab
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                if(!FestyventApplication.isGoldApp()) {
                    // This runs on every scroll callback, with position being the page at the left
                    // edge. When swiping from page 0 to 1, position stays 0 and the bar stays
                    // OCEAN until page 1 fully takes over.
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(((colors[position]))));
                }

				// The indicator follows the same left-edge position, so it switches tab only when
				// the next page fills the screen.
				iconIndicator.setCurrentItem(position);
			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Provides the back button for the actionbar
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The home arrow acts like the back key, and the call still falls through to super.
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
}
