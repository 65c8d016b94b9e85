/*
 * The url list is held by reference, so the page count follows whatever its owner later adds or
 * removes.
 */
package com.evlemex.festyvent.tools;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter that creates one SoundcloudFragment per Soundcloud url, passing the url as the "url" argument.
 */
public class SoundcloudAdapter extends FragmentStatePagerAdapter {
    private Context context;
    ArrayList<String> soundcloudUrls;

    public SoundcloudAdapter(FragmentManager fragment, Context context, ArrayList<String> soundcloudUrls) {
        super(fragment);
        this.soundcloudUrls = soundcloudUrls;
        this.context = context;
    }

    @Override
    public int getCount() {
        // An empty list gives a pager with no pages.
        return soundcloudUrls.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment whose only input is the url at this position, passed
        // through its arguments bundle.
        Fragment fragment = new SoundcloudFragment();
        Bundle args = new Bundle();
        args.putString("url", soundcloudUrls.get(position));
        fragment.setArguments(args);
        return fragment;
    }
}
