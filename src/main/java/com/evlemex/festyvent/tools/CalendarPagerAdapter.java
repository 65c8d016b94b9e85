/*
 * Supplies a ViewPager with one ItemCalendarView page per event of a Programme and handles each
 * page's clicks. TICKETS opens the event's first ticket URL in WebViewActivity with the theme
 * colours. PROFILE goes to the login, locked-event or event screen, depending on whether the event
 * is locked and the sticky ServerUser attends it. Pages are added in instantiateItem and removed
 * in destroyItem, and getItemPosition makes every page rebuild on notifyDataSetChanged.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.individualViews.ItemCalendarView;
import com.evlemex.festyvent.view.root.LockedEventActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.webview.WebViewActivity;

import org.greenrobot.eventbus.EventBus;

public class CalendarPagerAdapter extends PagerAdapter{

    private Context context;
    private Programme programme;

    public CalendarPagerAdapter(Context context, Programme programme) {
        this.context = context;
        this.programme = programme;
    }

    @Override
    public int getCount() {
        // Read live on each call; after the event list changes, notifyDataSetChanged must be
        // called or ViewPager throws IllegalStateException.
        return programme.getEvents().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the view itself, so identity is enough.
        return view == ((ItemCalendarView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        ItemCalendarView itemCalendarView = new ItemCalendarView(context);
        itemCalendarView.setModel(programme, position);
        itemCalendarView.setOnCalendarViewListener(new ItemCalendarView.OnCalendarClickListener() {
            @Override
            public void onClick(ItemCalendarView.CalendarViewAction action, int position) {
                // The callback's own position parameter selects the event, not the page position
                // captured above.
                Events event = programme.getEvents().get(position);
                switch(action){
                    case TICKETS:
                        // With no ticket URLs the tap does nothing, and only the first URL is ever
                        // opened.
                        if(event.getTicketUrls().size() > 0) {
                            Intent intent = new Intent(context, WebViewActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("url_link", event.getTicketUrls().get(0));
                            bundle.putString("url_name", "Tickets");
                            bundle.putString("primaryColor", programme.getTheme().getPrimaryColour());
                            bundle.putString("textColor", programme.getTheme().getTextColour());

                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                        break;

                    case PROFILE:
                        Intent intent = null;
                        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);

                        // Not locked goes to the event view. Locked with no user goes to login.
                        // Locked with a user who isn't attending goes to the locked screen. Locked
                        // and attending goes to the event view.
                        if(event.isLockedEvent() && (serverUser == null || !serverUser.isAttending(event))){
                            if(serverUser == null) { // Has to login
                                intent = new Intent(context, LoginUserActivity.class);
                            } else {
                                intent = new Intent(context, LockedEventActivity.class);

                                intent.putExtra("event_id", event.getUid());
                                intent.putExtra("event_thumbnail_image", event.getThumbnailImage());
                                intent.putExtra("event_name", event.getName());
                            }
                        } else {
                            intent = new Intent(context, EventViewActivity.class);

                            intent.putExtra("event_id", event.getUid());
                            intent.putExtra("event_thumbnail_image", event.getThumbnailImage());
                            intent.putExtra("event_image", event.getImage());
                            intent.putExtra("event_name", event.getName());
                        }

                        // Every branch above assigns an intent, so it is never null here.
                        context.startActivity(intent);
                        break;

                    default:
                        break;

                }
            }
        });
        container.addView(itemCalendarView);

        return itemCalendarView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ItemCalendarView) object);
    }

    @Override
    public int getItemPosition(Object object)   {
        // POSITION_NONE makes ViewPager destroy and re-create every page on notifyDataSetChanged,
        // so pages show the changed Programme.
        return POSITION_NONE;
    }
}
