/*
 * A list cell that shows a name, an optional title, an image and a coloured indicator, filled by
 * one of three setModel overloads: plain strings, a Performances or an Artist. init() must run
 * before any setModel, because each overload writes into the child views it binds. The
 * Performances and Artist overloads also make the whole cell clickable. A click opens one of two
 * performance screens, chosen from a resource flag that a non-null AppConfigurations value
 * overrides. Every overload ends in setPerformerImage, which for the silver app reads the sticky
 * SingleEvent from EventBus and shows its theme's performers icon.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.ImageScaleToFit;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.greenrobot.eventbus.EventBus;

public class MyFestivalEventView extends LinearLayout {

    /**
     * Fields are bound in init().
     */
    private ImageView middleImage;
    private Text eventTitle;
    private Text eventName;
    private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
    private LinearLayout container;

    /**
     * Shows the event colour: as a plain background in the string overload, or as a tinted
     * drawable on a white background in the other two.
     */
    private ImageView eventGoingImage;
    private ImageView performerImage;

    public MyFestivalEventView(Context context) {
        super(context);
        init();
    }

    public MyFestivalEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyFestivalEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyFestivalEventView(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the layout with this view as the parent, so the child views become children of this
     * LinearLayout and findViewById can reach them.
     */
    private void init() {
        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.my_festival_event, this);

        container = (LinearLayout) findViewById(R.id.mf_event_container);

        middleImage = (ImageView) findViewById(R.id.mf_event_middle_image);
        eventGoingImage = (ImageView) findViewById(R.id.mf_event_going);

        eventTitle = (Text) findViewById(R.id.mf_event_title);
        eventName = (Text) findViewById(R.id.mf_event_name);
        eventName.makeBold();

        performerImage = (ImageView) findViewById(R.id.mf_event_performer_image);
    }

    /**
     * A null title, name or image uri leaves that view as it was. A null colour falls back to a
     * fixed default. This overload sets no click listener.
     */
    public void setModel(String title, String name, String color, String imgUri) {
        if (title != null) {
            eventTitle.setText(title);
        }

        if (name != null) {
            eventName.setText(name);
        }
        if (imgUri != null) {
            ImageScaleToFit scaleToFit = new ImageScaleToFit(container, middleImage, imgUri, 0, 0, 0);
            scaleToFit.scale();
        }
        if (color != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for anything it cannot parse.
            eventGoingImage.setBackgroundColor(Color.parseColor(color));
        } else {
            eventGoingImage.setBackgroundColor(Color.parseColor("#8c0032"));
        }

        setPerformerImage();
    }

    /**
     * Does nothing outside the silver app, or when there is no sticky event, no theme or no
     * override icon, so the performer image keeps what the layout gave it.
     */
    private void setPerformerImage() {
        if (FestyventApplication.isSilverApp()) {
            SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            if (event != null && event.getTheme() != null) {
                if (event.getTheme().getMenuOverrideIcon("PERFORMERS") != null) {
                    CustomImageWrapper.displayImage(event.getTheme().getMenuOverrideIcon("PERFORMERS"), performerImage);
                }
            }
        }
    }

    /**
     * s and colorString must be non-null: colorString.length() is read directly. An empty string
     * leaves the indicator unchanged.
     */
    public void setModel(final Performances s, String colorString) {
        Images img = s.getArtistCellImage();
        if (img != null) {
            CustomImageWrapper.displayImage(img.getUri(), middleImage);
        }
        eventName.setText(s.getName());

        if (colorString.length() > 0) {
            // mutate() gives this view its own drawable state, so the colour filter does not tint
            // other views that use the same resource.
            Drawable d = getContext().getResources().getDrawable(R.drawable.event_going_white).mutate();
            // MULTIPLY scales each channel of the white drawable by the colour. With "#FF0000", a
            // white pixel (255,255,255) becomes (255,0,0), and black areas stay black.
            d.setColorFilter(Color.parseColor(colorString), PorterDuff.Mode.MULTIPLY);
            eventGoingImage.setImageDrawable(d);
            eventGoingImage.setBackgroundColor(Color.WHITE);
        }

        setPerformerImage();

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The resource value is the default. Only a non-null conf with a non-null flag
                // replaces it, so resource true and conf flag false gives PerformanceViewActivity.
                boolean performanceNewViewEnabled = getResources().getBoolean(R.bool.performanceNewViewEnabled);
                AppConfigurations conf = Utils.getConf();
                if(conf != null) {
                    if(conf.performanceNewViewEnabled != null) {
                        performanceNewViewEnabled = conf.performanceNewViewEnabled;
                    }
                }
                Intent intent;
                if(performanceNewViewEnabled) {
                    intent = new Intent(getContext(), PerformanceNewViewActivity.class);
                } else {
                    intent = new Intent(getContext(), PerformanceViewActivity.class);
                }
                // The id goes under "performance_id". The Artist overload uses "performer_id"
                // instead.
                intent.putExtra("performance_id", s.getId());
                getContext().startActivity(intent);
            }
        };
        setOnClickListener(listener);
    }

    /**
     * The same flow as the Performances overload, but the image comes from the "ARTIST_CELL" image
     * and the click starts the activity with FLAG_ACTIVITY_NEW_TASK.
     */
    public void setModel(final Artist s, String colorString) {
        Images img = s.getImage("ARTIST_CELL");
        if (img != null) {
            CustomImageWrapper.displayImage(img.getUri(), middleImage);
        }
        eventName.setText(s.getName());

        if (colorString.length() > 0) {
            Drawable d = getContext().getResources().getDrawable(R.drawable.event_going_white).mutate();
            d.setColorFilter(Color.parseColor(colorString), PorterDuff.Mode.MULTIPLY);
            eventGoingImage.setImageDrawable(d);
            eventGoingImage.setBackgroundColor(Color.WHITE);
        }

        setPerformerImage();

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                boolean performanceNewViewEnabled = getResources().getBoolean(R.bool.performanceNewViewEnabled);
                AppConfigurations conf = Utils.getConf();
                if(conf != null) {
                    if(conf.performanceNewViewEnabled != null) {
                        performanceNewViewEnabled = conf.performanceNewViewEnabled;
                    }
                }
                Intent intent;
                if(performanceNewViewEnabled) {
                    intent = new Intent(getContext(), PerformanceNewViewActivity.class);
                } else {
                    intent = new Intent(getContext(), PerformanceViewActivity.class);
                }
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("performer_id", s.getId());
                getContext().startActivity(intent);
            }
        };
        setOnClickListener(listener);
    }
}
