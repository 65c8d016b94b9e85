/*
 * A row view that inflates the distances_panel_row layout and holds a pin image, a location label
 * and a distance text. Every constructor runs init, which finds the three child views that
 * setModel later fills from a LocationDistance. The pin image comes either from a remote custom
 * icon URL or from a local drawable that is looked up by a name built from the icon type.
 */
package com.evlemex.festyvent.view.individualViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.LocationDistance;
import com.evlemex.festyvent.model.event.MapLocations;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

/**
 * Row for {@link DistancesPanel}
 */
public class DistancesRow extends RelativeLayout {

    private Text label, distance;
    private ImageView pinImage;

    public DistancesRow(Context context) {
        super(context);
        init();
    }

    public DistancesRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DistancesRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DistancesRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.distances_panel_row, this);
        pinImage = (ImageView)findViewById(R.id.distances_row_pin_image);
        distance = (Text)findViewById(R.id.distances_row_distance);
        label = (Text)findViewById(R.id.distances_row_location_label);
    }

    /**
     * Set needed components for distance list
     * @param locationDistance
     */
    public void setModel(LocationDistance locationDistance) {
        MapLocations loc = locationDistance.getLocation();
        // A remote image is used only when the icon type is exactly "CUSTOM" and the URL is
        // non-null and non-empty. A CUSTOM location without a URL falls through to the lookup by
        // name, which then looks for pin_custom.
        if(loc.getIconType().equals("CUSTOM") && loc.getCustomIconURL() != null && !loc.getCustomIconURL().isEmpty()) {
            CustomImageWrapper.displayImage(loc.getCustomIconURL(),pinImage);
        } else {
            // The drawable name is "pin_" plus the lower-cased icon type, so a type "BAR" resolves
            // the drawable pin_bar in the app's own package.
            int res = getResourceId("pin_" + locationDistance.getLocation().getIconType().toLowerCase(), "drawable", getContext().getPackageName());
            pinImage.setImageResource(res);
        }
        label.setText(locationDistance.getLocation().getLabel());
        distance.setText(locationDistance.getDistanceString());
    }

    /**
     * Looks up a resource id by name, type and package through Resources.getIdentifier, which
     * returns 0 when nothing matches. Only if the lookup throws does this print the trace and
     * retry with the name "icon" and the same type.
     */
    public int getResourceId(String pVariableName, String pResourcename, String pPackageName)
    {
        try {
            return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch(Exception e) {
            e.printStackTrace();
            return getResources().getIdentifier("icon", pResourcename, pPackageName);
        }
    }
}
