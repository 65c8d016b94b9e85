/*
 * Shows a portrait screen whose toolbar and background are themed from the SingleEvent held as a
 * sticky EventBus event. onCreate wires up the toolbar before setEventData applies the logo or
 * title, the colours and then the background. A sticky SingleEvent must already exist, since
 * setColor dereferences it without a check. A Flurry session runs from onStart to onStop.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.greenrobot.eventbus.EventBus;

public class LocationsActivity extends AppCompatActivity {

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private LayoutInflater inflater;
    private ListView listviewLayout;
    private String type = "";
    private boolean isStartedFromSeries = false;
    private long performer_id = -1;
    private SingleEvent singleEvent;
    private ImageView background;
    private Long performance_id;
    private Toolbar mToolbar;
    private ImageView topBarLogo;
    private Text topBarTitle;
    private String primaryColor, textColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_locations);

        background = (ImageView) findViewById(R.id.artist_view_background);

        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        FlurryAgent.logEvent("");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must come before the getSupportActionBar calls below, or they have
        // no bar to work on.
        setSupportActionBar(mToolbar);

        topBarTitle = (Text) mToolbar.findViewById(R.id.actionBarTitle);
        topBarLogo = (ImageView) mToolbar.findViewById(R.id.actionBarLogo);

        // The built-in title is hidden because the toolbar carries its own title and logo views.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read without registering; the event has to have been posted sticky before this activity
        // starts.
        singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        setEventData(singleEvent);
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this);
    }

    private void setEventBackgroundImage(SingleEvent event) {
        // Without a theme the background is left as it is. The image is used only when the type is
        // "IMAGE" and the source is non-empty. In every other case the source string is treated as
        // a colour.
        if (event.getTheme() == null) {
            return;
        }
        if (event.getTheme().getBackgroundType().equals("IMAGE") && !event.getTheme().getBackgroundSrc().isEmpty()) {
            CustomImageWrapper.displayImage(event.getTheme().getBackgroundSrc(), background, true, animateFirstListener, null, null);
        } else {
            try {
                // The image is cleared so the colour shows. A type of "IMAGE" with an empty source
                // also lands here; if parsing fails, the exception is swallowed and the background
                // is simply left without an image.
                background.setImageDrawable(null);
                background.setBackgroundColor(Color.parseColor(event.getTheme().getBackgroundSrc()));
            } catch (Exception e) {

            }
        }
    }


    /**
     * Colours and header go first, then the background.
     */
    public void setEventData(SingleEvent se) {
        setColor(se);
        setEventBackgroundImage(se);

    }

    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    private void setColor(SingleEvent e) {
        // A non-empty image string shows the logo in place of the text title; otherwise the event
        // name is shown.
        if (e.getImageString() != null && e.getImageString().length() > 0) {
            CustomImageWrapper.displayImage(e.getImageString(), topBarLogo, animateFirstListener);
            topBarTitle.setVisibility(View.GONE);
            topBarLogo.setVisibility(View.VISIBLE);
        } else {
            topBarTitle.setText(e.getName());
            topBarTitle.setVisibility(View.VISIBLE);
            topBarLogo.setVisibility(View.GONE);
        }

        // In the gold build, when started from a series, both colours come from the sticky
        // Programme's theme instead of the event's.
        if (FestyventApplication.isGoldApp() && isStartedFromSeries) {
            Programme p = EventBus.getDefault().getStickyEvent(Programme.class);

            primaryColor = p.getTheme().getPrimaryColour();
            textColor = p.getTheme().getTextColour();
        } else {
            // Each missing colour falls back on its own: no primary colour gives "#bb1843", no
            // text colour gives "#000", and no theme at all gives both defaults.
            if (e.getTheme() != null) {
                if (e.getTheme().getPrimaryColour() != null) {
                    primaryColor = e.getTheme().getPrimaryColour();
                } else {
                    primaryColor = "#bb1843";
                }

                if (e.getTheme().getTextColour() != null) {
                    textColor = e.getTheme().getTextColour();
                } else {
                    textColor = "#000";
                }
            } else {
                primaryColor = "#bb1843";
                textColor = "#000";

            }
        }

        String color = String.valueOf(primaryColor);
        try {
            // If the colour string does not parse, the exception is swallowed and the action bar
            // and toolbar keep their current colours.
            int newColor = Color.parseColor(primaryColor);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(newColor));
            mToolbar.setBackgroundColor(newColor);
        } catch (Exception e1) {
            String s = e1 + "; color: " + primaryColor;
        }

        //Color same as text color
        try {

            int newColor = Color.parseColor(textColor);
            topBarTitle.setTextColor(newColor);

            Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            // SRC_ATOP tints the back arrow's opaque pixels with the text colour; a parse failure
            // leaves both the title and the arrow unchanged.
            upArrow.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e1) {
            String s = e1 + "; color: " + textColor;
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button behaves like back; there is no break, and the superclass result is
            // still returned.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
