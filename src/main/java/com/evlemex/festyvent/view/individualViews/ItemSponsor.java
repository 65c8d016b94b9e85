/*
 * Shows one sponsor as its upper-cased name above its image, both inflated from a layout into this
 * LinearLayout. Every constructor runs init, so the title and image views are bound before
 * setModel or setColor is called, and the two setters can be called in either order.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

public class ItemSponsor extends LinearLayout {

    private Text tvTitle;

    private ImageView image;

    public ItemSponsor(Context context) {
        super(context);
        init();
    }

    public ItemSponsor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItemSponsor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        inflate(getContext(), R.layout.item_sponsor_name_and_image, this);

        this.tvTitle = findViewById(R.id.item_sponsor_title);

        this.image = findViewById(R.id.item_sponsor_image);
    }

    /**
     * The name is upper-cased with the default locale. The image is loaded only when its URL is
     * non-null and non-empty; otherwise the image view is left as it was.
     */
    public void setModel(Sponsors sponsor) {
        this.tvTitle.setText(sponsor.getName().toUpperCase());

        if (sponsor.getImage() != null && sponsor.getImage().length() > 0)
            CustomImageWrapper.displayImage(sponsor.getImage(), this.image, true);
    }

    /**
     * The colour must be a string Color.parseColor accepts, such as "#FF0000"; any other string
     * makes it throw IllegalArgumentException.
     */
    public void setColor(String colour) {
        this.tvTitle.setTextColor(Color.parseColor(colour));
    }
}
