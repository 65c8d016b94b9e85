/*
 * Camera screen that puts the camera fragment in its container and lays a swipeable set of photo
 * frames over it. The frame list comes from whichever themed sticky event is present. It is
 * republished as a sticky CurrentFrame event, which the pager adapter and its pages read. With no
 * frames, the pager and its dot indicator are hidden.
 */
package com.evlemex.festyvent.view.camera2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.FrameV2;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.bus.CurrentFrame;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class NewCameraActivity extends AppCompatActivity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_new_camera);
        // On re-creation the fragment manager restores the camera fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_new_camera, NewCameraFragment.class, null).commit();
        }
        ViewPager gallery = (ViewPager) findViewById(R.id.event_gallery);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        ArrayList<FrameV2> frames = null;

        // Later sticky sources override earlier ones
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        // For example, if both a Platinum and a SingleEvent theme exist, the SingleEvent frames
        // are the ones used. A source whose theme has a null frames list still replaces an earlier
        // list with null.
        if (platinum != null) {
            if (platinum.getTheme() != null)
                frames = platinum.getTheme().getAppConfigurations().frames;
        }

        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        if (programme != null) {
            if (programme.getTheme() != null)
                frames = programme.getTheme().getAppConfigurations().frames;
        }

        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (singleEvent != null) {
            if (singleEvent.getTheme() != null)
                frames = singleEvent.getTheme().getAppConfigurations().frames;
        }

        if (frames != null && frames.size() > 0) {
            // Posted before the adapter is built, because the adapter's constructor and each
            // page's onCreate read this sticky event.
            CurrentFrame frame = new CurrentFrame(frames);
            EventBus.getDefault().postSticky(frame);

            ImageFrameFragment adapter = new ImageFrameFragment(getFragmentManager(), context, 1f);
            gallery.setAdapter(adapter);
            indicator.setViewPager(gallery);
        } else {
            // A null or empty list leaves no frames to swipe, so the pager and the indicator are
            // removed from the layout.
            gallery.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }
    }
}
