package com.evlemex.festyvent.view.event;

/**
 * The VIP tab: the lineup of EventLocationsFragment limited to the areas whose showInVip names
 * this tab.
 */
public class EventVipFragment extends EventLocationsFragment {

    public EventVipFragment() {
        super();
        setVip(true);
    }
}
