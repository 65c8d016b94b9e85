/*
 * Pager adapter that gives one ImageFragment per frame in the sticky CurrentFrame event. The frame
 * list is read once, in the constructor, and used only for the page count; each page looks its own
 * frame up again by position.
 */
package com.evlemex.festyvent.view.camera2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import androidx.legacy.app.FragmentPagerAdapter;

import com.evlemex.festyvent.model.event.FrameV2;
import com.evlemex.festyvent.tools.bus.CurrentFrame;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ImageFrameFragment extends FragmentPagerAdapter implements IconPagerAdapter {
    private Context context;
    private float pageWidth;
    private ArrayList<FrameV2> frames;

    public ImageFrameFragment(FragmentManager fm, Context context, float pageWidth) {
        super(fm);
        this.context = context;
        this.pageWidth = pageWidth;
        // The CurrentFrame event has to be posted before this adapter is built, or frames stays
        // null and the pager shows zero pages.
        CurrentFrame cf = EventBus.getDefault().getStickyEvent(CurrentFrame.class);
        if (cf != null)
            this.frames = cf.getFrames();
    }

    @Override
    public Fragment getItem(int position) {
        return (ImageFragment.newInstance(position));
    }

    @Override
    public int getCount() {
        if (frames != null)
            return frames.size();

        return 0;
    }

    @Override
    public float getPageWidth(int position) {
        // The same fraction of the pager's width for every page; 1f makes each frame fill the
        // whole pager.
        return (pageWidth);
    }

    @Override
    public int getIconResId(int index) {
        // The page indicator is given no icon resource and, below, an empty title for every page.
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
