/*
 * Shows a horizontally scrolling row of fixed-size thumbnails built from a list of Images, and on
 * a tap opens the gallery screen with the whole list. init creates the single LinearLayout child
 * that the scroll view needs, and setGallery refills that row each time it is called. The list
 * reaches GalleryActivity as a sticky EventBus event, while the intent carries only the tapped
 * index.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.tools.bus.ImagesWrapper;
import com.evlemex.festyvent.view.gallery.GalleryActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Horizontal strip of a My Festival item's photos; a tap opens them in GalleryActivity at the
 * tapped one.
 */
public class MyFestivalGalleryView extends HorizontalScrollView {

    /**
     * The one direct child; HorizontalScrollView accepts only one, so every thumbnail goes inside
     * this row.
     */
    private LinearLayout holder;

    public MyFestivalGalleryView(Context context) {
        super(context);
        init();
    }

    public MyFestivalGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        holder = new LinearLayout(getContext());
        holder.setOrientation(LinearLayout.HORIZONTAL);
        addView(holder);
    }

    public void setGallery(final ArrayList<Images> images) {
        // Clearing first lets setGallery be called again on the same view without stacking old
        // thumbnails; an empty list leaves an empty strip.
        holder.removeAllViews();
        // 100 dp converted to pixels, e.g. 300 px on a screen with density 3; it is used as both
        // width and height.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        for (int i = 0; i < images.size(); i++) {
            // Copied into a final local so each anonymous listener keeps its own index.
            final int position = i;
            SmallGalleryImage image = new SmallGalleryImage(getContext());
            image.setModel(images.get(i));
            image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sticky, so the event is still there when GalleryActivity registers after it
                    // starts; it carries the full list, not only the tapped image.
                    EventBus.getDefault().postSticky(new ImagesWrapper(images));
                    Intent intent = new Intent(getContext(), GalleryActivity.class);
                    // The view's context is not guaranteed to be an Activity, and starting an
                    // activity from a non-Activity context needs a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clicked_image", position);
                    getContext().startActivity(intent);
                }
            });
            holder.addView(image);
        }
    }
}
