/*
 * Shows a swipeable image gallery. The image list is read from a sticky ImagesWrapper on the
 * default EventBus and handed to an ImageFrameFragment, which serves as the pager adapter, while a
 * circle indicator tracks the pages. The page opened first comes from the intent's clicked_image
 * extra.
 */
package com.evlemex.festyvent.view.gallery;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.ImageFrameFragment;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.tools.bus.ImagesWrapper;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class GalleryActivity extends Activity {

    private ViewPager gallery;
    private Context context;
    private ImageFrameFragment mainFrameFragment;
    private CirclePageIndicator mIndicator;
    private ArrayList<Images> images;
    private String event_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_gallery);

        gallery = findViewById(R.id.event_gallery);

        mIndicator = findViewById(R.id.indicator);

        // The sticky ImagesWrapper must already have been posted before this activity starts,
        // since its images are read without a null check.
        ImagesWrapper iw = EventBus.getDefault().getStickyEvent(ImagesWrapper.class);

        images = iw.getImages();

        mainFrameFragment = new ImageFrameFragment(context, images, 1f, 5);
        gallery.setAdapter(mainFrameFragment);

        mIndicator.setViewPager(gallery);

        mainFrameFragment.notifyDataSetChanged();

        Bundle bundle = getIntent().getExtras();
        int clicked = 0;
        // With no extras the bundle is null, so the call throws, the exception is caught, and the
        // gallery opens on page 0. A bundle without the key also gives 0.
        try{
            clicked = bundle.getInt("clicked_image");
        }catch(NullPointerException npe){
        }

        gallery.setCurrentItem(clicked);

    }


}
