/*
 * Shows one row per lineup entry of an event, each with the matched performance's name, the start
 * hour, a going toggle, and a tap target that opens the performance screen. The constructor takes
 * the current user from the sticky ServerUser on the default EventBus. When this adapter is
 * registered on the bus, the two handlers at the bottom replace or clear that user and redraw the
 * list. The going icon only posts LineupGoing or LineupNotGoing events, so the attendance change
 * and the refreshed user come from bus subscribers.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.LineupGoing;
import com.evlemex.festyvent.tools.bus.LineupNotGoing;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventsTimesListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Lineup> lineups;
    private LayoutInflater inflater;
    private SingleEvent event;
    private ServerUser user;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private int performanceIndex = 0;
    private ArrayList<Performances> performances;

    public EventsTimesListAdapter(Context c, SingleEvent event, ArrayList<Lineup> lineups) {
        this.event = event;
        context = c;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lineups = lineups;
        performances = event.getPerformances();
        // A null result means nobody is logged in yet, and getView then shows the gray icon wired
        // to the login screen.
        user = EventBus.getDefault().getStickyEvent(ServerUser.class);
    }

    @Override
    public int getCount() {
        return lineups.size();
    }

    @Override
    public Object getItem(final int position) {
        return lineups.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each row's
        // listeners capture the current position.
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.fragment_event_times_list_item, null);

        TextView title = (TextView) itemView.findViewById(R.id.times_list_item_title);
        TextView date = (TextView) itemView.findViewById(R.id.times_list_item_hour);
        ImageView image = (ImageView) itemView.findViewById(R.id.times_list_item_image);
        Performances performance = null;
        final Long id = lineups.get(position).getPerformance().getId();

        // Linear search for the event performance whose id matches the lineup's performance. The
        // performanceIndex field is reset on every call, so it only holds meaning inside this
        // loop.
        for (performanceIndex = 0; performanceIndex<event.getPerformances().size(); performanceIndex++) {
            if (event.getPerformances().get(performanceIndex).getId() == lineups.get(position).getPerformance().getId()) {
                performance = event.getPerformances().get(performanceIndex);
                break;
            }
        }

        if (performance.getName() != null) {
            title.setText(performance.getName() + "");
        }

        // The start string must contain a space. Everything from the first space on is shown,
        // leading space included, so "Sat 21:30" is displayed as " 21:30".
        String dateTime = lineups.get(position).getStartString();
        String hour = dateTime.substring(dateTime.indexOf(" "), dateTime.length());
        date.setText(hour);

        ImageView going = (ImageView) itemView.findViewById(R.id.times_list_item_going);

        // There are three states. Attending shows the dark icon, and a tap posts LineupNotGoing.
        // Logged in but not attending shows gray, and a tap posts LineupGoing. With no user the
        // icon is gray and a tap opens the login screen.
        if (user != null) {
            if (user.isAttendingLineup(lineups.get(position))) {
                going.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_odark));
                going.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        EventBus.getDefault().post(new LineupNotGoing(lineups.get(position), event));
                    }
                });
            } else {
                going.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_gray));
                going.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        EventBus.getDefault().post(new LineupGoing((AttendableObject) lineups.get(position), event));
                    }
                });
            }
        } else {
            going.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_gray));
            going.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intentLogin = new Intent(context, LoginUserActivity.class);
                    context.startActivity(intentLogin);
                }
            });
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean resource is the default; a non-null flag from the configuration
                // returned by Utils.getConf wins over it.
                boolean newPerformanceViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                final AppConfigurations conf = com.evlemex.festyvent.tools.Utils.getConf();
                if (conf!=null && conf.performanceNewViewEnabled != null) {
                    Boolean flag = conf.performanceNewViewEnabled;
                    newPerformanceViewEnabled = flag;
                }
                //new config override native configuration
                Intent i;
                if (newPerformanceViewEnabled) {
                    i = new Intent(context, PerformanceNewViewActivity.class);
                } else {
                    i = new Intent(context, PerformanceViewActivity.class);
                }
                // Both ids are passed as strings, so a performance id of 42 becomes "42".
                i.putExtra("performance_id", "" + String.valueOf(id));
                i.putExtra("event_id", "" + event.getUid());

                context.startActivity(i);
            }
        });

        return itemView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        this.user = user;
        notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout user) {
        this.user = null;
        notifyDataSetChanged();
    }

}
