/*
 * Holds build-time settings read from app resources in one lazily created shared instance: app
 * type, event, programme and platinum ids, server URLs, postcard values and a calendar flag. The
 * event id falls back to a value saved in preferences when the resource is empty, and setEventId
 * writes that saved value. Splash and redeem screens read and update the ids through getInstance.
 */
package com.evlemex.festyvent.view.root;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.programme.Programme;

import org.greenrobot.eventbus.EventBus;

public class StaticDataBuildInfo {
    String appType = "";
    String eventId = null;
    String programmeId = null;
    String platinumId = null;
    String serverUrl = "";
    String authServerUrl = "";
    String postcardUrl = "";
    String postcardObject = "";
    String liveBuzzBackendUrl = "";
    boolean calendarViewEnabled = false;

    /**
     * Created on the first getInstance call and kept for the process; contexts passed to later
     * calls are ignored.
     */
    private static StaticDataBuildInfo instance;
    private Context context;

    private static String festyventkey = "com.evlemex.festyvent";
    private static String eventuidkey = "com.evlemex.festyvent.eventuid";

    private StaticDataBuildInfo (Context context) {
        this.context = context;
        appType = context.getResources().getString(R.string.appType);
        eventId = context.getResources().getString(R.string.eventId);
        programmeId = context.getResources().getString(R.string.programmeId);
        platinumId = context.getResources().getString(R.string.platinumId);

        calendarViewEnabled = context.getResources().getBoolean(R.bool.calendarViewEnabled);

        // An empty event resource means the build is not tied to one event, so the id saved by
        // setEventId is used instead, or null if none was saved.
        if (eventId.length() == 0) {
            SharedPreferences prefs = context.getSharedPreferences(festyventkey, Context.MODE_PRIVATE);
            eventId = prefs.getString(eventuidkey, null);
        }
        serverUrl = context.getResources().getString(R.string.serverUrl);
        authServerUrl = context.getResources().getString(R.string.authServerUrl);
        postcardUrl = context.getResources().getString(R.string.postcardUrl);
        liveBuzzBackendUrl = "https://livebuzz-api.example/prod";
        postcardObject = context.getResources().getString(R.string.postcardObject);
    }

    /**
     * synchronized so concurrent first calls build only one instance.
     */
    public static synchronized StaticDataBuildInfo getInstance(Context context) {
        if (instance == null) {
            instance = new StaticDataBuildInfo(context);
        }
        return instance;
    }


    public String getPostcardObject() {
        return postcardObject;
    }

    public String getAppType() {
        return appType;
    }

    public String getEventId() {
        return eventId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getLiveBuzzBackendUrl() {
        return liveBuzzBackendUrl;
    }

    public String getAuthServerUrl() {
        return authServerUrl;
    }

    public String getPostcardUrl() {
        return postcardUrl;
    }

    public String getProgrammeId() {
        return programmeId;
    }
    
    /**
     * Changes the id only in memory; unlike setEventId, nothing is saved to preferences, so the
     * value falls back to the resource on the next process start.
     */
    public void setProgrammeId(String programmeId) {
        this.programmeId = programmeId;
    }

    /**
     * Takes the uid of the sticky Programme if one is posted, otherwise keeps the current id, and
     * returns the result.
     */
    public String setProgrammeId() {
        Programme p = EventBus.getDefault().getStickyEvent(Programme.class);
        if(p != null) 
            programmeId = p.getUid();

        return programmeId;
    }

    public String getPlatinumId() {
        return platinumId;
    }


    public boolean isCalendarViewEnabled() {
        return calendarViewEnabled;
    }

    /**
     * The id is saved to preferences as well as kept in memory, so a later run whose event
     * resource is empty starts with this event.
     */
    public void setEventId(String eventId) {
        SharedPreferences prefs = context.getSharedPreferences(festyventkey, Context.MODE_PRIVATE);
        prefs.edit().putString(eventuidkey, eventId).apply();
        this.eventId = eventId;
    }
}
