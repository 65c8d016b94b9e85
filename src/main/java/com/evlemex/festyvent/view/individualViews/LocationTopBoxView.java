/*
 * Header box holding a text label and an image, inflated from a layout into this LinearLayout.
 * Each of the four constructors runs init, so both child views are bound before setText or
 * setBackgroundColor is called.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Text;

public class LocationTopBoxView extends LinearLayout {

    private Text text;
    private ImageView image;

    public LocationTopBoxView(Context context) {
        super(context);
        init();
    }

    public LocationTopBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LocationTopBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LocationTopBoxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.location_top_box_view, this);
        text = findViewById(R.id.location_top_box_text);
        image = findViewById(R.id.location_top_box_image);
    }

    public void setText(String str) {
        text.setText(str);
    }

    /**
     * This overloads rather than overrides View.setBackgroundColor(int). It parses the colour
     * string once and paints the text and image backgrounds, leaving this container's own
     * background unchanged. A string Color.parseColor rejects throws IllegalArgumentException.
     */
    public void setBackgroundColor(String colour) {
        int col = Color.parseColor(colour);
        text.setBackgroundColor(col);
        image.setBackgroundColor(col);
    }
}
