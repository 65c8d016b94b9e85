/*
 * Builds a menu screen whose buttons each open a separate permission explanation activity. In
 * onCreate it reads the Platinum, Programme and SingleEvent sticky events from the default
 * EventBus. For each permission it takes the config string from the first non-null of them, in
 * that order, and falls back to an empty string. Those strings are fixed into final locals when
 * the listeners are created, so a sticky event posted later is not seen until the activity is
 * created again. The share-favourites entry is made visible and wired only when a resource flag,
 * which the app configuration can override, enables it.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;

import org.greenrobot.eventbus.EventBus;

public class PermissionsViewActivity extends AppCompatActivity{

    /**
     * Holds this activity so the anonymous click listeners can build and start intents with it.
     */
    Context context;
    ImageView closeButton;
    Text text1;
    Text text2;
    Button location;
    Button calendar;
    Button contact;
    Button camera;
    Button profile;
    Button shareFavourite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_view);
        context = this;

        closeButton = (ImageView) findViewById(R.id.permission_close_button);
        location = (Button) findViewById(R.id.permission_location);
        calendar = (Button) findViewById(R.id.permission_calendar);
        contact = (Button) findViewById(R.id.permission_contact);
        camera = (Button) findViewById(R.id.permission_camera);
        profile = (Button) findViewById(R.id.permission_profile);
        shareFavourite = (Button) findViewById(R.id.permission_share_favourite);
        text1 = (Text) findViewById(R.id.text1);
        text2 = (Text) findViewById(R.id.text2);

        // setLetterSpacing exists only from API 21, so older devices keep default spacing; text2
        // and profile get no spacing at all.
        if(Build.VERSION.SDK_INT >= 21){
            text1.setLetterSpacing(0.1f);
            location.setLetterSpacing(0.15f);
            calendar.setLetterSpacing(0.15f);
            contact.setLetterSpacing(0.15f);
            camera.setLetterSpacing(0.15f);
            shareFavourite.setLetterSpacing(0.15f);
        }

        // Closing only finishes this activity, returning to whatever started it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // getStickyEvent returns the last sticky event posted for each type, or null when none was
        // posted, which the null checks below rely on.
        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

        // Precedence example: with a Programme and a SingleEvent posted but no Platinum, the
        // Programme's location config is used; with none posted the extra is "".
        String configLocation = "";
        if (platinum != null) {
            configLocation = platinum.getLocationPermissionConfig();
        } else if (null != programme) {
            configLocation = programme.getLocationPermissionConfig();
        } else if (null != event) {
            configLocation = event.getLocationPermissionConfig();
        }
        // Copied into a final local because the anonymous listener can only capture effectively
        // final variables.
        final String dataLocation = configLocation;


        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target screen receives the chosen config under "data" together with a true
                // "from_menu" flag.
                Intent permissionIntent = new Intent(context, LocationPermissionView.class);
                permissionIntent.putExtra("data", dataLocation);
                permissionIntent.putExtra("from_menu", true);
                context.startActivity(permissionIntent);
            }
        });

        // Same platinum, programme, event precedence as for location.
        String configCalendar = "";
        if (platinum != null) {
            configCalendar = platinum.getCalendarPermissionConfig();
        } else if (null != programme) {
            configCalendar = programme.getCalendarPermissionConfig();
        } else if (null != event) {
            configCalendar = event.getCalendarPermissionConfig();
        }
        final String dataCalendar = configCalendar;

        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent permissionIntent = new Intent(context, CalendarPermissionView.class);
                permissionIntent.putExtra("data", dataCalendar);
                permissionIntent.putExtra("from_menu", true);
                context.startActivity(permissionIntent);
            }
        });

        String configContact = "";
        if (platinum != null) {
            configContact = platinum.getContactsPermissionConfig();
        } else if (null != programme) {
            configContact = programme.getContactsPermissionConfig();
        } else if (null != event) {
            configContact = event.getContactsPermissionConfig();
        }
        final String dataContact = configContact;


        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike location and calendar, only "data" is passed here, with no "from_menu"
                // extra.
                Intent permissionIntent = new Intent(context, ContactPermissionView.class);
                permissionIntent.putExtra("data", dataContact);
                context.startActivity(permissionIntent);
            }
        });

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No config string is resolved for the camera; only the "from_menu" flag is sent.
                Intent permissionIntent = new Intent(context, CameraPermissionView.class);
                permissionIntent.putExtra("from_menu", true);
                context.startActivity(permissionIntent);
            }
        });


        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started with no extras at all.
                Intent permissionIntent = new Intent(context, ProfilePicturePermissionView.class);
                context.startActivity(permissionIntent);
            }
        });

        // The resource value is only the default; a non-null shareFavouritesEnabled from
        // Utils.getConf() overrides it either way. For example, resource true with config false
        // leaves the button unwired and its visibility as the layout defines it.
        boolean shareFavouritesEnabled = context.getResources().getBoolean(R.bool.shareFavouritesEnabled);
        AppConfigurations conf = Utils.getConf();
        if(conf != null && conf.shareFavouritesEnabled != null) shareFavouritesEnabled = conf.shareFavouritesEnabled;

        if (shareFavouritesEnabled) {
            shareFavourite.setVisibility(View.VISIBLE);

            // Resolved only when the feature is enabled, using the same precedence as the other
            // permissions.
            String configShareFavourites = "";
            if (platinum != null) {
                configShareFavourites = platinum.getShareFavouritesPermissionConfig();
            } else if (null != programme) {
                configShareFavourites = programme.getShareFavouritesPermissionConfig();
            } else if (null != event) {
                configShareFavourites = event.getShareFavouritesPermissionConfig();
            }
            final String dataShare = configShareFavourites;
            shareFavourite.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent permissionIntent = new Intent(context, ShareFavouritesPermissionView.class);
                            permissionIntent.putExtra("data", dataShare);
                            permissionIntent.putExtra("from_menu", true);
                            context.startActivity(permissionIntent);
                        }
                    }
            );
        }

    }



}
