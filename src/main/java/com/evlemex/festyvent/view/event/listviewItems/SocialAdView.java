/*
 * Shows a timeline ad row with at most one of three sponsor images visible, picked by the ad
 * image's role and loaded through CustomImageWrapper. The constructors inflate the row layout into
 * this view and look up its children, so the image views exist before setItem or setAdmob runs.
 */
package com.evlemex.festyvent.view.event.listviewItems;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

public class SocialAdView extends RelativeLayout {
    ImageView sponsor_logo;
    ImageView sponsor_logo_large;
    ImageView sponsor_logo_medium;
    Context context;

    LinearLayout sponsor_wrapper;
    Text textView;


    public SocialAdView(Context c) {
        this(c, null);
    }

    public SocialAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SocialAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.adapter_timeline_list_item_ad, this, true);
        setupChildren();
    }

    /**
     * The root of the wrapper layout must be this class for the cast to succeed.
     */
    public static SocialAdView inflate(ViewGroup parent) {
        SocialAdView itemView = (SocialAdView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_timeline_list_item_ads_wrapper, parent, false);
        return itemView;
    }

    private void setupChildren() {
        sponsor_logo = (ImageView) findViewById(R.id.timeline_list_sponsor_item_image);
        sponsor_logo_large = (ImageView) findViewById(R.id.timeline_list_sponsor_item_large);
        sponsor_logo_medium = (ImageView) findViewById(R.id.timeline_list_sponsor_item_medium);

        sponsor_wrapper = (LinearLayout) findViewById(R.id.times_list_item_linear_wrapper);
        textView = (Text) findViewById(R.id.times_list_item_hour);
    }

    /**
     * Divides by densityDpi/160; at 480 dpi the factor is 3, so 300 px gives 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Hides every sponsor image and takes the display width less the wrapper's left and right
     * margins, converted to dp.
     */
    public void setAdmob() {
        sponsor_logo.setVisibility(View.GONE);
        sponsor_logo_large.setVisibility(View.GONE);
        sponsor_logo_medium.setVisibility(View.GONE);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sponsor_wrapper.getLayoutParams();
        convertPixelsToDp(width - lp.leftMargin - lp.rightMargin, context);
    }

    public void setItem(SocialItem social) {
        // The item must be a Sponsors instance, or the cast throws ClassCastException.
        Sponsors sponsors = (Sponsors) social;
        Images image = sponsors.getAds();

        // All three images are hidden first so a recycled row shows no earlier ad; a role other
        // than the three below leaves them all hidden.
        sponsor_logo.setVisibility(View.GONE);
        sponsor_logo_large.setVisibility(View.GONE);
        sponsor_logo_medium.setVisibility(View.GONE);

        ImageView current = null;

        switch (image.getRole()) {
            case "SPONSOR_ADSMALL":
                current = sponsor_logo;
                break;
            case "SPONSOR_ADFULL":
                current = sponsor_logo_large;
                break;
            case "SPONSOR_ADMEDIUM":
                current = sponsor_logo_medium;
                break;
        }

        if (current != null) {
            current.setVisibility(View.VISIBLE);
            CustomImageWrapper.displayImage(image.getUri(), current, true);
        }
    }
}
