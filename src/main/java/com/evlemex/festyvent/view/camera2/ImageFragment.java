/*
 * Draws one page of a swipeable photo-frame overlay: a header and a footer image taken from a
 * FrameV2. Each page finds its frame by position in the list carried by the sticky CurrentFrame
 * event, so that event has to be posted before pages are created. The screen orientation decides
 * whether the portrait or the landscape image URLs are loaded.
 */
package com.evlemex.festyvent.view.camera2;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.FrameV2;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.bus.CurrentFrame;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.greenrobot.eventbus.EventBus;

public class ImageFragment extends Fragment {
    private boolean isPortrait;
    private FrameV2 frame;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    View view;

    /**
     * The id is the page's position in the CurrentFrame list, not a server id.
     */
    public static ImageFragment newInstance(int id) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle(2);
        args.putInt("frameid", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CurrentFrame cf = EventBus.getDefault().getStickyEvent(CurrentFrame.class);
        if (cf != null) {
            if (cf.getFrames() != null) {
                // The position indexes straight into the shared list; when there is no sticky
                // event or no list, frame stays null here.
                frame = cf.getFrames().get(getArguments().getInt("frameid"));
            }
        }
        if (frame == null) {
            // An empty FrameV2 stands in so that onCreateView can call its getters without null
            // checks and simply shows no images.
            frame = new FrameV2();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        // The camera finds the page it frames the photo with by this position.
        view.setTag(getArguments().getInt("frameid"));
        // Fully transparent, so whatever sits behind the pager shows through between the header
        // and the footer.
        view.setBackgroundColor(0x0);

        ImageView header = (ImageView) view.findViewById(R.id.headerImage);
        ImageView footer = (ImageView) view.findViewById(R.id.footerImage);

        int orientation = this.getResources().getConfiguration().orientation;
        // Any orientation other than landscape, including undefined, is treated as portrait.
        isPortrait = (orientation != Configuration.ORIENTATION_LANDSCAPE);

        if (isPortrait) {
            // Blank or missing URLs are skipped, leaving that ImageView as the layout defines it.
            if (frame.getPortraitHeader() != null && !frame.getPortraitHeader().isEmpty())
                CustomImageWrapper.displayImage(frame.getPortraitHeader(), header, true);
            if (frame.getPortraitFooter() != null && !frame.getPortraitFooter().isEmpty())
                CustomImageWrapper.displayImage(frame.getPortraitFooter(), footer, true);
        } else {
            if (frame.getLandscapeHeader() != null && !frame.getLandscapeHeader().isEmpty())
                CustomImageWrapper.displayImage(frame.getLandscapeHeader(), header, true);
            if (frame.getLandscapeFooter() != null && !frame.getLandscapeFooter().isEmpty())
                CustomImageWrapper.displayImage(frame.getLandscapeFooter(), footer, true);

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
