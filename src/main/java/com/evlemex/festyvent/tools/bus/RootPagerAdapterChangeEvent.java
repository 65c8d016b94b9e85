/*
 * Carries which of the two root pages, TIMELINE or CALENDAR, is showing; the value is set once in
 * the constructor and may be null.
 */
package com.evlemex.festyvent.tools.bus;

/**
 * Tells the root pager which page is showing.
 */
public class RootPagerAdapterChangeEvent {

    public enum FragmentIdentifiers {
        TIMELINE, CALENDAR
    }

    private FragmentIdentifiers fragment;

    public RootPagerAdapterChangeEvent(FragmentIdentifiers fragment) {
        this.fragment = fragment;
    }

    public FragmentIdentifiers getFragment() {
        return fragment;
    }
}
