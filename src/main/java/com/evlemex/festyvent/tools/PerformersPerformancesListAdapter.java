/*
 * Builds the list shown for one artist in a dialog, with that artist's attendable items sorted by
 * official start and grouped under month header rows. The constructor takes the event source from
 * EventBus sticky events: a SingleEvent, or the Programme in some cases. It reads the items from
 * that source, sorts them and flattens them into one list of month strings and items. getView
 * draws a header for each string and a full row for each item, with the time, the attending
 * toggle, the stage and the image. Row clicks post AttendableEvent or ChangeEventTab on EventBus,
 * or start activities. refreshUser re-reads the sticky ServerUser and redraws.
 */
package com.evlemex.festyvent.tools;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.AttendableListingAttributes;
import com.evlemex.festyvent.model.event.AttendingListingInterface;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.AttendableEvent;
import com.evlemex.festyvent.tools.bus.ChangeEventTab;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class PerformersPerformancesListAdapter extends BaseAdapter {
	private String TAGNAME = "PerformersPerformancesListAdapter";
	private Context context;
	private ArrayList<AttendableObject> attendableObjects;
    /**
     * Flattened rows in display order: String month headers mixed with AttendableObject items.
     * getCount and getView both index into this list.
     */
    private ArrayList<Object> allObjects = new ArrayList<Object>();
    private LayoutInflater inflater;
    /**
     * Dialog that hosts the list; it is dismissed when a restricted-stage icon is tapped.
     */
    private Dialog owner;
    /**
     * Request code passed with the calendar permission request in the not-attending click handler.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALENDAR = 3;
	/**
	 * One listener instance shared by every row's image load.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private TypedEvent event;
	private ServerUser user;
	
     public PerformersPerformancesListAdapter(Context context, Artist artist, Dialog owner) {
         this.context = context;
         this.owner = owner;
         event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
         // Programme replaces the SingleEvent when this is not a silver app and either no
         // SingleEvent is sticky or the sticky ApplicationLevel reports top level. When event is
         // null the ApplicationLevel check is not evaluated.
         if (!FestyventApplication.isSilverApp() && (event == null || EventBus.getDefault().getStickyEvent(ApplicationLevel.class).isTopLevel())) {
             event = EventBus.getDefault().getStickyEvent(Programme.class);
         }
         attendableObjects = event.getAttendableObjects(artist);
         // Sorting ascending by official start keeps items of the same local month next to each
         // other, so the loop below normally emits each month header once.
         Collections.sort(attendableObjects, new Comparator<AttendableObject>() {
             public int compare(AttendableObject a, AttendableObject b) {
                 return a.getOfficialStart().compareTo(b.getOfficialStart());
             }
         });
        String month = null;
        // A header is inserted whenever an item's local month differs from the previous item's.
        // For example, items in Jun, Jun and Jul give [Jun, a, b, Jul, c], so getCount returns 5.
        for (AttendableObject attendableObject : attendableObjects) {
            if (month == null || !month.equals(attendableObject.getLocalMonth())) {
                month = attendableObject.getLocalMonth();
                allObjects.add(month);
            }
            allObjects.add(attendableObject);
        }
        inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        user = EventBus.getDefault().getStickyEvent(ServerUser.class);
     }

    /**
     * The count includes the month header strings as well as the items.
     */
    public int getCount() {
        return allObjects.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call inflates a new row. A String entry becomes a bold month header, and anything else
     * is treated as an AttendableObject.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Object object = allObjects.get(position);
        LinearLayout view;
        if (object instanceof String) {
            String month = (String) object;
            view = (LinearLayout) inflater.inflate(R.layout.fragment_event_location_list_month, null);
            Text text = (Text) view.findViewById(R.id.locations_list_item_month_string);
            text.setText(month);
            text.makeBold();
        }
        else
        {
	        view = (LinearLayout) inflater.inflate(R.layout.fragment_event_location_list_item, null);
	        ImageView imageView = (ImageView)view.findViewById(R.id.locations_list_item_image);
	        Text text = (Text)view.findViewById(R.id.locations_list_item_title);
	        TextView textDescription = (Text) view.findViewById(R.id.list_item_text_description);
	        text.makeBold();
            Text hour = (Text)view.findViewById(R.id.locations_list_item_hour);
	        final TextView stage = (AutoResizeTextView) view.findViewById(R.id.locations_list_item_stage);
	        final ImageView stageImage = (ImageView)view.findViewById(R.id.locations_list_item_stage_image);
	        RelativeLayout stageWrapper = (RelativeLayout)view.findViewById(R.id.locations_list_item_stage_wrapper);
	        stageWrapper.setVisibility(View.VISIBLE);
	        final ImageView going = (ImageView)view.findViewById(R.id.locations_list_item_going);
	        final AttendableObject attendableObject = (AttendableObject)object;
	        final AttendableListingAttributes attendAttributes = event.getAttendableListingAttributes(attendableObject);
            // When times are hidden or payment is blocked, only the weekday and date are shown and
            // no hour is added.
            if (attendAttributes.hideTimes() || Utils.isPaymentBlocked(attendAttributes)) {
                hour.setText(Html.fromHtml(attendableObject.getLocalWeekDate(context)));
            }
            else
            {
                // The stored local hour is parsed as HH:mm and re-formatted for the device clock
                // setting. For example, "21:30" becomes "9:30PM" at 12sp on a 12-hour device, or
                // stays "21:30" at 14sp. If parsing fails, the stack trace is printed and the hour
                // text is left unset.
                try {
                    SimpleDateFormat formatHHmm = new SimpleDateFormat("HH:mm");
                    SimpleDateFormat formatHmma = new SimpleDateFormat("h:mma");
                    Date time = formatHHmm.parse(attendableObject.getLocalHour());
                    if (!DateFormat.is24HourFormat(context)) {
                        hour.setText(Html.fromHtml(attendableObject.getLocalWeekDate(context) + "<br/><b> " + formatHmma.format(time) + "</b>"));
                        hour.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    }
                    else
                    {
                        hour.setText(Html.fromHtml(attendableObject.getLocalWeekDate(context) + "<br/><b> " + formatHHmm.format(time) + "</b>"));
                        hour.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // There are three states. A logged-in user who is attending gets a coloured or dark
            // icon, and a click posts AttendableEvent with false. A logged-in user who is not
            // attending gets a gray icon, and a click posts true after calendar checks. With no
            // user, the icon is gray and a click opens login.
            if (user != null) {
                if (user.isAttending(attendableObject)) {
                    if (event.getAttendableListingAttributes(attendableObject).getColour() != null && event.getAttendableListingAttributes(attendableObject).getColour().length() > 0) {
                        // mutate() gives this drawable its own state, so the colour filter does
                        // not tint other users of the same resource. The colour string must be a
                        // form Color.parseColor accepts, such as "#FF0000".
                        Drawable drawable = context.getResources().getDrawable(R.drawable.event_going_white).mutate();
                        drawable.setColorFilter(Color.parseColor(event.getAttendableListingAttributes(attendableObject).getColour()), PorterDuff.Mode.MULTIPLY);
                        going.setImageDrawable(drawable);
                        going.setBackgroundColor(Color.WHITE);
                    } else {
                        going.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_odark));
                    }
                    going.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            EventBus.getDefault().post(new AttendableEvent(attendableObject, event, false));
                        }
                    });
                } else {
                    going.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_gray));
                    going.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The calendar check applies only when the "sharedPrefs" flag for
                            // accepted calendar permission is true; otherwise the attend event is
                            // posted at once.
                            if (context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getBoolean(context.getString(R.string.calendar_permission_accepted), false)) {
                                // Permissions are requested only when both READ_CALENDAR and
                                // WRITE_CALENDAR are missing. If either is granted, the attend
                                // event is posted. When a request is made, nothing is posted on
                                // this click, and the context must be an Activity for the cast.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                    // Below API 23 this branch does nothing on click.
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                                                MY_PERMISSIONS_REQUEST_CALENDAR);
                                    }
                                } else
                                    EventBus.getDefault().post(new AttendableEvent(attendableObject, event, true));
                            } else
                                EventBus.getDefault().post(new AttendableEvent(attendableObject, event, true));
                        }
                    });
                }
            } else {
                going.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_gray));
                going.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Open the login screen
                        Intent intent = new Intent(context, LoginUserActivity.class);
                        context.startActivity(intent);
                    }
                });
            }
	        
	        final AttendingListingInterface performance;
            AttendingListingInterface tempPerformance;
	        // Lets see if attendableObject is a Lineup 
            Class<? extends AttendableObject> attClass = attendableObject.getClass();
            // The check compares exact classes. A Lineup row shows its wrapped performance, and
            // any other object is cast directly, which throws ClassCastException if it does not
            // implement AttendingListingInterface.
            if (attClass.equals(Lineup.class)) {
            	tempPerformance = ((Lineup)attendableObject).getPerformance();
            } else {
	            // It may be a performance
	            tempPerformance = (AttendingListingInterface)attendableObject;
            }
            performance = tempPerformance;
	        text.setText(performance.getName());
	        if (performance.getSlogan() != null) {
		        textDescription.setVisibility(View.VISIBLE);
		        textDescription.setText(performance.getSlogan());
	        }
            // The stage area has three outcomes: hidden entirely, shown as the stage name in
            // white, or replaced by a restricted icon.
            if (attendAttributes.isHideStageCompletely()) {
                stageWrapper.setVisibility(View.GONE);
            }
            else if ((!attendAttributes.hideTimes() && !Utils.isPaymentBlocked(attendAttributes)) || !attendAttributes.isHideCompletely())
            {
                stage.setVisibility(View.VISIBLE);
                stageImage.setVisibility(View.INVISIBLE);
                stage.setText(attendAttributes.getName());
                stage.setTextColor(Color.WHITE);
            }
            else
            {
                // User won't be allowed to enter, hide details
                stageImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_restricted));
                stage.setVisibility(View.INVISIBLE);
                stageImage.setVisibility(View.VISIBLE);
                // When payment is blocked, a tap also clears "paymentsPopupShown" in the default
                // preferences before switching to the TIMES tab and closing the dialog.
                if (Utils.isPaymentBlocked(attendAttributes)) {
                    stageImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("paymentsPopupShown", false).apply();
                            EventBus.getDefault().post(new ChangeEventTab("TIMES"));
                            owner.dismiss();
                        }
                    });
                }
                else {
                    stageImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            EventBus.getDefault().post(new ChangeEventTab("TIMES"));
                            owner.dismiss();
                        }
                    });
                }
            }

	        // The image is loaded only when cell image metadata exists; otherwise the layout's
	        // default image stays.
	        final Images imagesMeta = performance.getCellImage();
	        if (imagesMeta != null) {
		        CustomImageWrapper.displayImage(imagesMeta.getUri(), imageView, animateFirstListener);
	        }
	        // An exact Performances instance opens a performance screen. Any other type opens the
	        // event screen.
	        if (performance.getClass().equals(Performances.class)) {
		    imageView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
                    Intent intent;
                    // The resource boolean is the default. A non-null performanceNewViewEnabled in
                    // the app configuration overrides it.
                    boolean performanceNewViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                    AppConfigurations conf = Utils.getConf();
                    if (conf != null && conf.performanceNewViewEnabled != null)
                        performanceNewViewEnabled = conf.performanceNewViewEnabled;
                    if (performanceNewViewEnabled)
                        intent = new Intent(context, PerformanceNewViewActivity.class);
                    else
                        intent = new Intent(context, PerformanceViewActivity.class);
				    intent.putExtra("performance_id", performance.getId());
				    intent.putExtra("event_id", event.getUid());
				    context.startActivity(intent);
			    }
		    });
	        } else {
		        // The event id is passed as a String here, while the performance branch passes the
		        // raw id.
		        imageView.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        Intent intent = new Intent(context, EventViewActivity.class);
				        intent.putExtra("event_id", Long.toString(performance.getId()));
				        intent.putExtra("event_thumbnail_image", performance.getCellImage() != null ? performance.getCellImage().getUri() : null);
				        intent.putExtra("event_image", performance.getImage());
				        intent.putExtra("event_name", performance.getName());
                        // The sticky ApplicationLevel(false) is posted before the event screen
                        // starts. Later adapters built while it is sticky skip the top-level
                        // Programme swap in the constructor. The context must be an Activity, and
                        // the result arrives with request code 1000.
                        EventBus.getDefault().postSticky(new ApplicationLevel(false));
				        ((Activity)context).startActivityForResult(intent, 1000);
			        }
		        });
	        }
        }
    	return view;
    }

    /**
     * Call this after login state changes, so going icons and their click actions are rebuilt for
     * the current user.
     */
    public void refreshUser() {
        user = EventBus.getDefault().getStickyEvent(ServerUser.class);
        notifyDataSetChanged();
    }
}
