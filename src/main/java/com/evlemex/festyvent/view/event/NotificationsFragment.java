/*
 * Lists notifications for the current event, programme or platinum item as tappable cells below an
 * optional header. onStart registers on EventBus, picks the id to request and posts a sticky
 * NotificationsRequest. The sticky NotificationsResponse arrives on the main thread and rebuilds
 * the list; a cached response is drawn at once. Tapping a cell opens NotificationDialog with the
 * message and the current theme, name and logo. A screen-view analytics bundle built while the
 * fragment is unattached is held until onAttach can log it.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.notifications.Notification;
import com.evlemex.festyvent.model.notifications.NotificationsRequest;
import com.evlemex.festyvent.model.notifications.NotificationsRequestFailed;
import com.evlemex.festyvent.model.notifications.NotificationsResponse;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.NotificationDialog;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationsFragment extends Fragment  {

    LayoutInflater inflater;
    private Context context;
    private LinearLayout progressBar;
    private NotificationsResponse notifications;
    private TabOverride tab;
    private LinearLayout notificationLinearLayout;
    private ImageView dateBarLayerImage;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Bundle firebaseBundle;

    /**
     * Picks up any response already posted sticky, so onStart can draw the list without waiting.
     */
    public NotificationsFragment() {
        notifications = EventBus.getDefault().getStickyEvent(NotificationsResponse.class);
    }

    /**
     * Records the context and inflater. It also creates the analytics instance only once and logs
     * any bundle setUserVisibleHint built before attachment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.mFirebaseAnalytics == null) {
            // Obtain the FirebaseAnalytics instance.
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            if (this.firebaseBundle != null) {
                this.mFirebaseAnalytics.logEvent("NOTIFICATIONS_SCREEN", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    /**
     * Older platform versions call only this overload, so it records the context and inflater too.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.context = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);

        this.progressBar = (LinearLayout) view.findViewById(R.id.progress);
        notificationLinearLayout = (LinearLayout) view.findViewById(R.id.notification_list);
        dateBarLayerImage = (ImageView)view.findViewById(R.id.date_bar_layer_image);
        // The drawable is looked up by name at runtime; a result of 0 means it is absent and the
        // layout's own image stays.
        int resId_Date = getResources().getIdentifier("date_bar_layer", "drawable", view.getContext().getPackageName());
        if (resId_Date != 0) {
            dateBarLayerImage.setImageDrawable(getResources().getDrawable(resId_Date));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
        // The event wins over the programme, and the programme over the platinum item; if none is
        // present, uid and type stay empty. The request is posted sticky so a handler registering
        // later still receives it.
        SingleEvent se = EventBus.getDefault().getStickyEvent(com.evlemex.festyvent.model.event.SingleEvent.class);
        com.evlemex.festyvent.model.programme.Programme series = EventBus.getDefault().getStickyEvent(com.evlemex.festyvent.model.programme.Programme.class);
        com.evlemex.festyvent.model.platinum.Platinum part = EventBus.getDefault().getStickyEvent(com.evlemex.festyvent.model.platinum.Platinum.class);
        String uid = "";
        String uidType = "";
        if (se != null) {
            uid = se.getUid();
            uidType = "event";
        } else if (series != null) {
            uid = series.getUid();
            uidType = "programme";
        } else if (part != null) {
            uid = part.getUidString();
            uidType = "platinum";
        }

        EventBus.getDefault().postSticky(new NotificationsRequest(uid, uidType));

        // The progress bar stays up until a response or failure event arrives.
        if (this.notifications == null) {
            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            updateNotifications();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // If analytics is not yet available because the fragment is not attached, the bundle is
        // kept for onAttach; otherwise it is logged now and dropped. tab must have been set first,
        // because its label is read here.
        if (isVisibleToUser) {
            this.firebaseBundle = new Bundle();
            this.firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Notifications screen");
            this.firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Notifications screen with name: " + tab.getLabel());
            this.firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "NOTIFICATIONS");
            if (this.mFirebaseAnalytics != null) {
                this.mFirebaseAnalytics.logEvent("NOTIFICATIONS_SCREEN", firebaseBundle);
                firebaseBundle = null;
            }

            FlurryAgent.logEvent("Viewing the Notifications screen");
        }
    }

    /**
     * Being sticky, an already-posted response is delivered as soon as onStart registers. A null
     * response only hides the progress bar.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NotificationsResponse notifications) {
        this.progressBar.setVisibility(View.GONE);

        if (notifications != null) {
            this.notifications = notifications;
            updateNotifications();
        }
    }

    /**
     * On failure only the progress bar is hidden, so any list already drawn stays.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NotificationsRequestFailed failed) {
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Treats its argument as a dp value and returns pixels using the screen density; at density
     * 2.0, 15 becomes 30.
     */
    private int toDp(int px) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, context.getResources().getDisplayMetrics());
    }

    private void updateNotifications() {
        // Clearing first keeps repeated responses from adding duplicate cells. The header goes
        // first, then one cell per notification in list order.
        notificationLinearLayout.removeAllViews();

        LayoutInflater inflater = this.inflater;

        View headerView = createHeaderView(inflater);
        if (headerView != null) {
            notificationLinearLayout.addView(headerView);
        }

        for (Notification notification : notifications.getNotifications()) {
            String date = getFormattedDate(notification.getSent());
            LinearLayout block = getViewForNotification(notification.getMessage(), notification.getSourceEvent(), date);
            notificationLinearLayout.addView(block);
        }

        notificationLinearLayout.invalidate();
    }

    private String getFormattedDate(Date date) {
        // A new formatter on each call uses the default locale and time zone and yields
        // year-month-day followed by hour and minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    private LinearLayout getViewForNotification(final String message, String sourceEvent, String date) {
        LinearLayout block = (LinearLayout) inflater.inflate(R.layout.notification_cell, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gives a 15dp gap above each cell and 10dp padding on every side except the bottom.
        params.setMargins(toDp(0), toDp(15), toDp(0), 0);
        block.setPadding(toDp(10), toDp(10), toDp(10), toDp(0));
        block.setLayoutParams(params);
        Text dateTextView = (Text) block.findViewById(R.id.date);
        // With a source event the line reads source, comma, date; without one it shows just the
        // date.
        if (sourceEvent != null && !sourceEvent.isEmpty()) {
            dateTextView.setText(sourceEvent + ", " + date);
        } else {
            dateTextView.setText(date);
        }

        Text messageTextView = (Text)block.findViewById(R.id.message);
        messageTextView.setText(message);

        // The message is captured here so each cell opens the dialog with its own text.
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntentForNotification(message);
                context.startActivity(intent);
            }
        });

        return block;
    }

    /**
     * Returns a header only when tab supplies non-empty header text or a header image; otherwise
     * it returns null and no header is added. The text colour comes from the string resource
     * unless AppConfigurations overrides it.
     */
    private View createHeaderView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.fragment_locations_list_image_holder, null);

        Text headerDescription = (Text)view.findViewById(R.id.locations_list_item_header_description);
        ImageView headerImage = (ImageView)view.findViewById(R.id.locations_list_item_header_image);
        boolean isHeaderSet = false;

        String color = context.getResources().getString(R.string.headerTextColor);
        AppConfigurations configs = Utils.getConf();
        if(configs != null && configs.headerTextColor != null)
        {
            color = configs.headerTextColor;
        }

        headerDescription.setTextColor(Color.parseColor(color));

        if(tab != null && tab.getHeaderText() != null && !tab.getHeaderText().isEmpty())
        {
            headerDescription.setText(tab.getHeaderText());
            isHeaderSet = true;
        }

        if(tab != null && tab.getHeaderImage() != null && !tab.getHeaderImage().isEmpty())
        {
            // Redraws the notification list once the header image has loaded.
            AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    if(notificationLinearLayout != null)
                        notificationLinearLayout.invalidate();
                }
            };
            CustomImageWrapper.displayImage(tab.getHeaderImage(), headerImage, animateFirstListener);
            isHeaderSet = true;
        }

        if(!isHeaderSet)
        {
            return null;
        }

        return view;
    }


    /**
     * Title, logo and theme each come from the first sticky object present, checked in the order
     * Platinum, Programme, SingleEvent. This is the reverse of the order onStart uses for the
     * request id.
     */
    private Intent getIntentForNotification(String message) {
        Intent intent = new Intent(context, NotificationDialog.class);
        Bundle bundle = new Bundle();

        com.evlemex.festyvent.model.platinum.Platinum singlePart = EventBus.getDefault().getStickyEvent(com.evlemex.festyvent.model.platinum.Platinum.class);
        com.evlemex.festyvent.model.programme.Programme single_series = EventBus.getDefault().getStickyEvent(com.evlemex.festyvent.model.programme.Programme.class);
        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);

        String eventTitle = "";
        String eventLogo = "";
        Theme theme = null;

        if (singlePart != null) {
            eventTitle = singlePart.getName();
        } else if (single_series != null) {
            eventTitle = single_series.getName();
        } else if (singleEvent != null) {
            eventTitle = singleEvent.getName();
        }

        if (singlePart != null) {
            eventLogo = singlePart.getLogo();
        } else if (single_series != null) {
            eventLogo = single_series.getImage();
        } else if (singleEvent != null) {
            eventLogo = singleEvent.getImageString();
        }

        if (singlePart != null) {
            theme = singlePart.getTheme();
        } else if (single_series != null) {
            theme = single_series.getTheme();
        } else if (singleEvent != null) {
            theme = singleEvent.getTheme();
        }

        // Colours are added whenever a theme exists, and name and logo only when non-empty; the
        // message is always added.
        if (theme != null) {
            bundle.putString("event_color", theme.getPrimaryColour());
            bundle.putString("event_text_color", theme.getTextColour());
        }
        if (eventTitle != null && !eventTitle.isEmpty())
            bundle.putString("event_name", eventTitle);
        if (eventLogo != null && !eventLogo.isEmpty())
            bundle.putString("event_logo", eventLogo);

        bundle.putString("event_msg", message);

        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Must be called before the fragment becomes visible, because setUserVisibleHint reads the
     * tab's label and createHeaderView reads its header fields.
     */
    public void setTab(TabOverride tab)
    {
        this.tab = tab;
    }
}
