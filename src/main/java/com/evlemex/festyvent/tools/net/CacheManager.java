/*
 * Keeps the app's server data, login state and calendar entries in step by answering EventBus
 * events on background threads, using a SnappyDB key-value store as a local cache. The constructor
 * sets up Kryo serializers for the model types, subscribes to the default bus and restores the
 * saved access token, user and viewed events. Most request handlers go through
 * publishObjectAndNetRefresh: it posts the stored copy as a sticky event, then fetches a newer
 * copy from the server using the stored etag, and stores and posts that copy. Handlers share state
 * through sticky events (the current SingleEvent, ServerUser, NetworkStatus and
 * UserPaidHasBeenChecked) as well as through the store. Calendar entries are tracked by saving
 * each calendar provider event id under a "local/calender/event/" key, so later runs can update or
 * delete the entry.
 */
package com.evlemex.festyvent.tools.net;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.CalenderEvent;
import com.evlemex.festyvent.model.ServerWrapper;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.ViewedEvents;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Artists;
import com.evlemex.festyvent.model.event.BeaconBehaviour;
import com.evlemex.festyvent.model.event.BeaconMessage;
import com.evlemex.festyvent.model.event.Beacons;
import com.evlemex.festyvent.model.event.Behaviour;
import com.evlemex.festyvent.model.event.Bounds;
import com.evlemex.festyvent.model.event.Country;
import com.evlemex.festyvent.model.event.EventVisibility;
import com.evlemex.festyvent.model.event.Frames;
import com.evlemex.festyvent.model.event.IconOverrides;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.LocationDistance;
import com.evlemex.festyvent.model.event.LocationLatLon;
import com.evlemex.festyvent.model.event.LocationWrapper;
import com.evlemex.festyvent.model.event.MapBounds;
import com.evlemex.festyvent.model.event.MapLocations;
import com.evlemex.festyvent.model.event.MenuOverrides;
import com.evlemex.festyvent.model.event.MyDailyLineUps;
import com.evlemex.festyvent.model.event.NamedLinks;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Singleton;
import com.evlemex.festyvent.model.event.SponsorImages;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.event.URL;
import com.evlemex.festyvent.model.event.URLOptions;
import com.evlemex.festyvent.model.event.UserDefinedLocations;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.platinum.PlatinumProgramme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.EventSearch;
import com.evlemex.festyvent.model.search.EventSearchUpcoming;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.search.SuggestedEvent;
import com.evlemex.festyvent.model.search.Tag;
import com.evlemex.festyvent.model.search.Tags;
import com.evlemex.festyvent.model.social.SocialElement;
import com.evlemex.festyvent.model.social.SocialFeed;
import com.evlemex.festyvent.model.user.FlaggedAsAttending;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.EditDataScreenRequest;
import com.evlemex.festyvent.tools.GetServerResponse;
import com.evlemex.festyvent.tools.RequestUpdateEditDataTextField;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AddEventToCalender;
import com.evlemex.festyvent.tools.bus.CompareUserEvent;
import com.evlemex.festyvent.tools.bus.DelegateImageChanged;
import com.evlemex.festyvent.tools.bus.EventGoingSuccess;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.EventRequestFailed;
import com.evlemex.festyvent.tools.bus.GCMFormatedNotification;
import com.evlemex.festyvent.tools.bus.GCMMsgObject;
import com.evlemex.festyvent.tools.bus.NetworkStatus;
import com.evlemex.festyvent.tools.bus.NoConnectionAvailable;
import com.evlemex.festyvent.tools.bus.PlatinumRequest;
import com.evlemex.festyvent.tools.bus.PlatinumRequestFailed;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequestFailed;
import com.evlemex.festyvent.tools.bus.RefreshSocialStreams;
import com.evlemex.festyvent.tools.bus.RemoveEventFromCalender;
import com.evlemex.festyvent.tools.bus.SaveServerUser;
import com.evlemex.festyvent.tools.bus.SearchRequest;
import com.evlemex.festyvent.tools.bus.TagRequest;
import com.evlemex.festyvent.tools.bus.TimesasBeenUpdated;
import com.evlemex.festyvent.tools.bus.UserLoginSuccess;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.bus.UserPaidHasBeenChecked;
import com.evlemex.festyvent.tools.bus.UserSuggest;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CollectionSerializer;
import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CacheManager {

    /**
     * Shared by every handler and every thread. Holds the cached server objects under their
     * request paths, local data under "local/" keys, and calendar provider ids stored as longs.
     */
    DB snappydb;
    String TAGNAME = "CacheManager";
    /**
     * Loaded once in the constructor, then added to and written back each time a
     * RefreshSocialStreams event carries a SingleEvent.
     */
    ViewedEvents viewedEvents;
    Context context;
    /**
     * Used only for the event id preference, whose key comes from the R.string.snappydb_eventId
     * resource.
     */
    SharedPreferences sharedPref;
    ConnectionManager connectionManager;

    /**
     * Throws SnappydbException when the store cannot be opened, so no bus registration or state
     * restore happens in that case.
     */
    public CacheManager(Context context, ConnectionManager connectionManager) throws SnappydbException {
        snappydb = DBFactory.open(context);
        this.context = context;
        sharedPref = context.getSharedPreferences(
                "sharedPrefs", Context.MODE_PRIVATE);

        //get kryo
        Kryo kryo = snappydb.getKryoInstance();

        // Serializes ArrayList<Events> with a fixed element class and no null elements, so no
        // per-element class tag is written. The same instance is shared by the "events" fields of
        // EventSearchUpcoming and SuggestedEvent.
        CollectionSerializer serEventList = new CollectionSerializer();
        serEventList.setElementClass(Events.class, new FieldSerializer<>(kryo, Events.class));
        serEventList.setElementsCanBeNull(false);
        FieldSerializer<EventSearchUpcoming> slEventSearchUpcoming = new FieldSerializer<>(kryo, EventSearchUpcoming.class);
        slEventSearchUpcoming.getField("events").setClass(ArrayList.class, serEventList);
        kryo.register(EventSearch.class, slEventSearchUpcoming);
        kryo.register(FlaggedAsAttending.class);
        kryo.register(ServerUser.class);
        FieldSerializer<SuggestedEvent> slSuggestedEvent = new FieldSerializer<>(kryo, SuggestedEvent.class);
        slSuggestedEvent.getField("events").setClass(ArrayList.class, serEventList);
        kryo.register(SuggestedEvent.class, slSuggestedEvent);

        // Used for SingleEvent.areas. Null elements are not allowed, like the Events list.
        CollectionSerializer serArea = new CollectionSerializer();
        serArea.setElementClass(Areas.class, new FieldSerializer<>(kryo, Areas.class));
        serArea.setElementsCanBeNull(false);

        // setElementsCanBeNull is not called here, so this list keeps CollectionSerializer's
        // default and may hold null behaviours.
        CollectionSerializer serBeaconBehauviours = new CollectionSerializer();
        serBeaconBehauviours.setElementClass(BeaconBehaviour.class, new FieldSerializer<>(kryo, BeaconBehaviour.class));

        FieldSerializer<Beacons> slBeacons = new FieldSerializer<Beacons>(kryo, Beacons.class);
        slBeacons.getField("behaviours").setClass(ArrayList.class, serBeaconBehauviours);
        kryo.register(Beacons.class, slBeacons);

        // Reuses slBeacons as the element serializer, so beacons nested in a SingleEvent also get
        // the typed behaviours list.
        CollectionSerializer serBeacons = new CollectionSerializer();
        serBeacons.setElementClass(Beacons.class, slBeacons);
        // Overrides two list fields of SingleEvent. Any other field uses the serializers
        // registered below.
        FieldSerializer<SingleEvent> slSingleEvent = new FieldSerializer<SingleEvent>(kryo, SingleEvent.class);
        slSingleEvent.getField("areas").setClass(ArrayList.class, serArea );
        slSingleEvent.getField("beacons").setClass(ArrayList.class, serBeacons );
        kryo.register(SingleEvent.class, slSingleEvent);

        CollectionSerializer serPlatinumProgrammes = new CollectionSerializer();
        serPlatinumProgrammes.setElementClass(PlatinumProgramme.class, new FieldSerializer<>(kryo, PlatinumProgramme.class));
        serPlatinumProgrammes.setElementsCanBeNull(false);

        FieldSerializer<Platinum> slPlatinum = new FieldSerializer<>(kryo, Platinum.class);
        slPlatinum.getField("programmes").setClass(ArrayList.class, serPlatinumProgrammes);

        // A separate Events list serializer for PlatinumProgramme.events. It allows null elements,
        // unlike serEventList.
        CollectionSerializer serPlatinumEvents = new CollectionSerializer();
        serPlatinumEvents.setElementClass(Events.class, new FieldSerializer<>(kryo, Events.class));
        FieldSerializer<PlatinumProgramme> slPlatinumProgramme = new FieldSerializer<>(kryo, PlatinumProgramme.class);
        slPlatinumProgramme.getField("events").setClass(ArrayList.class, serPlatinumEvents );

        // The social feed items list has no null elements. The feed is written and read under
        // "socialFeed/<uid>" keys in getSocialFeed.
        CollectionSerializer serSocialFeed = new CollectionSerializer();
        serSocialFeed.setElementClass(SocialElement.class, new FieldSerializer<>(kryo, SocialElement.class));
        serSocialFeed.setElementsCanBeNull(false);
        FieldSerializer<SocialFeed> slSocialFeed = new FieldSerializer<>(kryo, SocialFeed.class);
        slSocialFeed.getField("items").setClass(ArrayList.class, serSocialFeed);
        kryo.register(SocialFeed.class, slSocialFeed);

        // Registered only after their field serializers are fully configured.
        kryo.register(PlatinumProgramme.class, slPlatinumProgramme);
        kryo.register(Platinum.class, slPlatinum);


        // Kryo gives registered classes ids in the order of the register calls. Inserting,
        // removing or reordering calls can change the ids that objects already in the store were
        // written with.
        kryo.register(ArrayList.class);
        kryo.register(Events.class);

        kryo.register(Tags.class);
        kryo.register(Tag.class);
        kryo.register(Areas.class);
        kryo.register(Artist.class);
        kryo.register(BeaconMessage.class);
        kryo.register(Behaviour.class);
        kryo.register(BeaconBehaviour.class);
        kryo.register(SocialElement.class);
        kryo.register(Bounds.class);
        kryo.register(Country.class);
        kryo.register(Frames.class);
        kryo.register(IconOverrides.class);
        kryo.register(Images.class);
        kryo.register(Lineup.class);
        kryo.register(LocationDistance.class);
        kryo.register(LocationLatLon.class);
        kryo.register(LocationWrapper.class);
        kryo.register(MapBounds.class);
        kryo.register(MapLocations.class);
        kryo.register(MenuOverrides.class);
        kryo.register(MyDailyLineUps.class);
        kryo.register(NamedLinks.class);
        kryo.register(Performances.class);
        kryo.register(Singleton.class);
        kryo.register(SponsorImages.class);
        kryo.register(Sponsors.class);
        kryo.register(Theme.class);

        kryo.register(URL.class);
        kryo.register(URLOptions.class);

        // map markers are never persisted
        kryo.register(Marker.class,  new Serializer<Marker>() {
            @Override
            public Marker read(Kryo kryo, Input input, Class<Marker> type) {
                return null;
            }
            @Override
            public void write(Kryo kryo, Output output, Marker object) {
            }
        });
        kryo.register(Programme.class);

        // Registration must come before the SaveServerUser post below, because this instance
        // handles that event itself and would otherwise miss it.
        EventBus.getDefault().register(this);
        this.connectionManager = connectionManager;
        // Returns null when "local/tag" is missing or unreadable, which is treated as logged out.
        AccessToken tag = (AccessToken) getObjectFromCache("local/tag", AccessToken.class);
        if (tag != null) {
            Log.d(TAGNAME, "Already logged in.");
            // The token is set before the user restore is posted, so server calls made after a
            // start already carry it.
            connectionManager.setAccessToken(tag);
            // A null user makes the SaveServerUser handler load "/user" from the store and post it
            // as a sticky event.
            EventBus.getDefault().post(new SaveServerUser(null));
        }
        // A missing or unreadable entry gives null here, and a fresh empty ViewedEvents replaces
        // it.
        viewedEvents = (ViewedEvents) getObjectFromCache("local/viewedEvents", ViewedEvents.class);

        if (viewedEvents == null)
        {
            viewedEvents = new ViewedEvents();
        }
        // Posted as a sticky event, so screens that subscribe later still get the viewed list.
        EventBus.getDefault().postSticky(viewedEvents);
    }

    /**
     * Synchronized with getObjectFromCacheInner, so reads and writes from the many async handler
     * threads never overlap on this instance. A failed put is logged and dropped.
     */
    private synchronized void storeObjectInner(String id, Object object) throws SnappydbException {
        try {
            snappydb.put(id, object);
        } catch (SnappydbException e) {
            Log.e(TAGNAME, "Error: " + e.getMessage());
        }
    }

    /**
     * Fire-and-forget write for callers that do not care whether the store succeeded.
     */
    private void storeObject(String id, Object object) {
        try {
            storeObjectInner(id, object);
        } catch (SnappydbException e) {
            Log.e(TAGNAME, "Error: " + e.getMessage());
        }
    }

    /**
     * SnappyDB throws SnappydbException when the key is missing or cannot be read. A very large
     * stored object can also raise OutOfMemoryError during deserialization.
     */
    private synchronized Object getObjectFromCacheInner(String id, Class className) throws SnappydbException, OutOfMemoryError {
        Object object = null;
        object = snappydb.getObject(id, className);
        return object;
    }

    /**
     * Returns null on a miss or any store error instead of throwing. After an OutOfMemoryError the
     * entry is deleted, so the next load does not hit the same oversized object again.
     */
    private Object getObjectFromCache(String id, Class className) {
        Object object = null;
        try {
            try {
                object = getObjectFromCacheInner(id, className);
                Log.d(TAGNAME, "Hit db on " + id);
            } catch (OutOfMemoryError oom) {
                Log.e(TAGNAME, "Out of memory error - db: " + id + " error:" + oom.getMessage());
                snappydb.del(id);
            }
        } catch (SnappydbException e) {
            Log.e(TAGNAME, "Miss db: " +  id + " error:" + e.getMessage());
        }
        return object;
    }

    /**
     * Defaults to always reposting the cached copy.
     */
    private void publishObjectAndNetRefresh(String id, Class<? extends ServerWrapper> className) throws CacheException {
        publishObjectAndNetRefresh(id, className, false);
    }

    /*
        Posts the cached copy first, then asks the server for a newer copy using the cached etag.
     */
    private void publishObjectAndNetRefresh(String id, Class<? extends ServerWrapper> className, boolean inhibitRepost) throws CacheException {

        // When inhibitRepost is true, the cached copy is posted only if no sticky event of that
        // class exists yet. hitCache decides the failure path: a CacheException is thrown only
        // when nothing usable came from the store. The caller then sees one of three outcomes:
        // stale data, fresh data, or an exception.
        Log.d(TAGNAME, "Getting object from cache:" + id);
        ServerWrapper wrapper = null;
        String etag = null;
        boolean hitCache = false;
        try {

            // A KryoException means the stored bytes no longer match the class layout. The catch
            // below lets the network fetch run with a null etag, as if nothing were cached.
            wrapper = (ServerWrapper) getObjectFromCacheInner(id, className);
            Log.d(TAGNAME, "Hit db on " + id);

            if (!inhibitRepost || EventBus.getDefault().getStickyEvent(className) == null) {
                Log.d(TAGNAME, "posting event " + id);
                EventBus.getDefault().postSticky(wrapper);
            }
            // The cached etag goes to the server. A null result from connectionManager.get leaves
            // the cached copy as the posted value, and nothing is stored.
            etag = wrapper.getEtag();
            hitCache = true;

            // Platinum wraps a silver event and a gold programme. Each is posted as its own sticky
            // event so screens waiting for SingleEvent or Programme get it, and a null Boolean
            // counts as false.
            if (className == Platinum.class) {
                Platinum platinum = (Platinum) wrapper;
                if (platinum.isSilver() != null && platinum.isSilver()) {
                    SingleEvent silverEvent = platinum.getSilverEvent();
                    EventBus.getDefault().postSticky(silverEvent);
                }
                if (platinum.isGold() != null && platinum.isGold()) {
                    Programme goldEvent = platinum.getGoldEvent();
                    EventBus.getDefault().postSticky(goldEvent);
                }
            }
        } catch (SnappydbException e) {
            Log.e(TAGNAME, "Error: " + e.getMessage());
        } catch (KryoException e) {
            Log.e(TAGNAME, "Error: " + e.getMessage());
        }

        try {
            Log.e(TAGNAME, "Trying to get server copy: " + id + " with etag " + etag);

            // Only this call reaches the network. Its NetException is handled below and never
            // escapes as is.
            wrapper = connectionManager.get(id, className, etag);
            if (wrapper != null) {
                Log.e(TAGNAME, "Trying to store object and post new: " + id);

                if (className == Platinum.class) {
                    Platinum platinum = (Platinum) wrapper;
                    if (platinum.isSilver() != null && platinum.isSilver()) {
                        SingleEvent silverEvent = platinum.getSilverEvent();
                        EventBus.getDefault().postSticky(silverEvent);
                    }
                    if (platinum.isGold() != null && platinum.isGold()) {
                        Programme goldEvent = platinum.getGoldEvent();
                        EventBus.getDefault().postSticky(goldEvent);
                    }
                }
                // A user fetched from the server is neither posted as a sticky event nor stored
                // here. It goes out in a CompareUserEvent, and that subscriber decides what to
                // keep.
                if (className == ServerUser.class)
                {
                    EventBus.getDefault().post(new CompareUserEvent((ServerUser) wrapper));
                }
                else {
                    // Posting comes before storing, so subscribers get the fresh copy even if the
                    // write fails.
                    EventBus.getDefault().postSticky(wrapper);
                    storeObjectInner(id, wrapper);
                }
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Error netexception: " + e.getMessage());
            // With no cached copy, the caller must hear about the failure, so the NetException is
            // wrapped and passed on. With a cached copy, the stale data already posted stays in
            // use.
            if (hitCache == false) {
                throw new CacheException(e.getMessage(), e);
            } else if (e.resultCode == 404) {
                //if the requested item cannot be downloaded properly clear it from the cache
                try {
                    // On a 404 the key is deleted, so the next request no longer shows the removed
                    // item first. The sticky copy posted above stays on the bus.
                    snappydb.del(id);
                } catch (SnappydbException e2) {
                }
            }
        } catch (SnappydbException e) {
            Log.e(TAGNAME, "Error snappy: " + e.getMessage());
            // Store errors are reported only when no cached copy was posted. This exception has no
            // cause attached.
            if (hitCache == false) {
                throw new CacheException(e.getMessage());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SearchRequest event) {
        // Search is skipped entirely in the gold app.
        if (FestyventApplication.isGoldApp() == false) {
            String url;
            // Each request gets its own cache key. For example, the search text "rock festival"
            // becomes "event/search?q=rock%20festival". A non-empty search string takes priority
            // over a tag, and with neither the upcoming list is used.
            if (event.searchString != null && event.searchString.length() > 0) {
                //then if from edit text
                url = "event/search?q=" + Uri.encode(event.searchString);
            } else if (event.tag != null) {
                //then from special tag data
                url = "event/search/tags?t=" + Uri.encode(event.tag.getLabel());
            } else {
                url = "event/upcoming";
            }

            try {
                publishObjectAndNetRefresh(url, EventSearchUpcoming.class);
            } catch (CacheException e) {
                // NoConnectionAvailable is posted only when searchString is null. A failed search
                // with an empty string posts nothing.
                if (event.searchString == null) {
                    EventBus.getDefault().post(new NoConnectionAvailable());
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(TagRequest event) {
        try {
            // A failure with nothing cached is ignored, so no tag list is posted.
            publishObjectAndNetRefresh("event-tags", Tags.class);
        } catch (CacheException e) {
        }
    }

    /**
     * Another event's sticky and the failure sticky are cleared first, so subscribers do not show
     * the old event while this one loads. The same event's sticky stays until its new copy replaces
     * it, as the screens showing it keep reading it. Without a token, the event goes through the
     * cache-then-network path. With a token, it is fetched by a POST to "event/code", is not
     * cached, and is posted directly.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(EventRequest event) {
        // getUid() is called on the shown event, so the eventId of the request is compared against
        // the stored uid.
        SingleEvent shown = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (shown != null && !shown.getUid().equals(event.eventId)) {
            EventBus.getDefault().removeStickyEvent(SingleEvent.class);
        }
        EventBus.getDefault().removeStickyEvent(EventRequestFailed.class);
        Log.d(TAGNAME, "Event request: " + event.eventId);
        try {
            if (event.getToken() == null) {
                Log.d(TAGNAME, "Event request token null: " + event.eventId);
                // The event id preference is written only once, when it is unset. It gets an empty
                // string when the logoutIfIdMissing flag is on and a user is logged in, and the
                // requested id otherwise. Either value counts as set, so this block does not run
                // again.
                if (sharedPref.getString(context.getResources().getString(R.string.snappydb_eventId), null) == null)
                {
                    ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
                    if (context.getResources().getBoolean(R.bool.logoutIfIdMissing) && serverUser != null)
                    {
                        sharedPref.edit().putString(context.getResources().getString(R.string.snappydb_eventId), "").commit();
                    }
                    else {
                        sharedPref.edit().putString(context.getResources().getString(R.string.snappydb_eventId), event.eventId).commit();
                    }
                }
                // The SingleEvent posts made inside this call also reach onEventAsync(SingleEvent)
                // on this class, which starts the social refresh and the calendar sync.
                publishObjectAndNetRefresh("event/" + event.eventId, SingleEvent.class);
            } else {
                if (FestyventApplication.isGoldApp()) {
                    // In the gold app the programme id from the build info is sent along with the
                    // code.
                    event.puid = Long.parseLong(StaticDataBuildInfo.getInstance(context).getProgrammeId());
                }
                SingleEvent singleEvent = (SingleEvent) FestyventApplication.getConnectionManager().callServer("event/code", "POST", event, false, SingleEvent.class, null);
                // Same one-time preference write as in the token-less branch, but with apply(),
                // which returns before the write is done.
                if (sharedPref.getString(context.getResources().getString(R.string.snappydb_eventId), null) == null)
                {
                    ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
                    if (context.getResources().getBoolean(R.bool.logoutIfIdMissing) && serverUser != null)
                    {
                        sharedPref.edit().putString(context.getResources().getString(R.string.snappydb_eventId), "").apply();
                    }
                    else {
                        sharedPref.edit().putString(context.getResources().getString(R.string.snappydb_eventId), event.eventId).apply();
                    }
                }
                //create default lists.
                singleEvent.getAllArtists(true);

                // This post also reaches onEventAsync(SingleEvent), so events fetched by code get
                // the same social refresh and calendar sync as cached ones.
                EventBus.getDefault().postSticky(singleEvent);
            }
        } catch (CacheException e) {
            Log.d(TAGNAME, "CacheException. " + e.getMessage());
            // Only a 404 gets the extra true flag on EventRequestFailed. All other failures use
            // the two-argument form.
            if (e.netException != null && e.netException.resultCode == 404) {
                EventBus.getDefault().postSticky(new EventRequestFailed(event.eventId, e.getMessage(), true));
            } else
            {
                EventBus.getDefault().postSticky(new EventRequestFailed(event.eventId, e.getMessage()));
            }
        } catch (NetException e) {
            // A NetException can only come from the POST in the token branch, because
            // publishObjectAndNetRefresh turns its own into CacheException.
            EventBus.getDefault().postSticky(new EventRequestFailed(event.eventId, e.getMessage()));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(ProgrammeRequest event) {
        // Removing the old programme first means subscribers never show a previous programme while
        // this one loads.
        EventBus.getDefault().removeStickyEvent(Programme.class);

        try {
            publishObjectAndNetRefresh("programme/" + event.uid, Programme.class);
        } catch (CacheException e) {
            Log.d(TAGNAME, "CacheException. " + e.getMessage());
            // Posted as a sticky event, so a screen opened after the failure still sees it.
            EventBus.getDefault().postSticky(new ProgrammeRequestFailed());

        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(PlatinumRequest event) {
        // Cleared for the same reason as the programme sticky event. The silver and gold sticky
        // events that publishObjectAndNetRefresh derives from Platinum are not cleared here.
        EventBus.getDefault().removeStickyEvent(Platinum.class);

        try {
            publishObjectAndNetRefresh("platinum/" + event.uid, Platinum.class);
        } catch (CacheException e) {
            Log.d(TAGNAME, "CacheException. " + e.getMessage());
            EventBus.getDefault().postSticky(new PlatinumRequestFailed());

        }
    }

    /**
     * Adds the configured id as a query parameter: "?e=<eventId>" in the silver app,
     * "?p=<programmeId>" in the gold app, and nothing otherwise. For example, "event/recommended"
     * with event id 42 becomes "event/recommended?e=42". Both ids are parsed as longs.
     */
    private String appendEventUid(String uri) {
        if (FestyventApplication.isSilverApp()) {
            uri += "?e=" + new Long(context.getResources().getString(R.string.eventId));
        } else if (FestyventApplication.isGoldApp()) {
            uri += "?p=" + new Long(StaticDataBuildInfo.getInstance(context).getProgrammeId());
        }
        return uri;
    }

    private void updateAllEventsInCalendar(SingleEvent singleEvent) {
        // Nothing happens until a UserPaidHasBeenChecked sticky event exists, because the
        // payment-block checks below rely on that check having been done.
        if (EventBus.getDefault().getStickyEvent(UserPaidHasBeenChecked.class) == null) {
            return;
        }
        //set update calendar so we can show a message.
        boolean eventUpdated = false;
        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);

        //update each lineup the user attends in the calendar
        for (Areas areas : singleEvent.getAreas()) {
            if (areas.hideTimes() == false && Utils.isPaymentBlocked(areas) == false) {
                Log.d(TAGNAME, "Calendar, Hide area not active for area: " + areas.getName());
                for (Lineup lineup : areas.getLineup()) {
                    if (serverUser != null && serverUser.isAttendingLineup(lineup) == true) {
                        Log.d(TAGNAME, "Calendar, updating lineup: " + lineup.getName());
                        if (updateCalendarTimes(lineup, singleEvent)) {
                            eventUpdated = true;
                        }
                    }
                }
            } else {
                Log.d(TAGNAME, "Calendar, Hide area active for area: " + areas.getName());
            }
        }
        // The event itself is added or updated only while the user attends it. Otherwise its entry
        // is removed, and a missing key there is only logged.
        if (serverUser != null && serverUser.isAttending(singleEvent) == true) {
            //if the event has not been added adds it otherwise update it
            if (updateCalendarTimes(singleEvent,null) == true)
            {
                eventUpdated = true;
            }
        } else {
            removeCalendarEvent("local/calender/event/" + singleEvent.getCalendarUid(singleEvent));
        }
        //now remove old lineups from calendar
        try {
            // Cleanup pass. Every stored key that starts with the event's calendar key plus "-" is
            // a lineup entry, and it is kept only if a visible, unblocked lineup with that uid is
            // still attended. For example, "local/calender/event/77-12" splits into tokens whose
            // second one, 12, is the lineup uid. If the user no longer attends lineup 12, the
            // entry is deleted.
            String []eventKeysCal = snappydb.findKeys("local/calender/event/" + singleEvent.getCalendarUid(singleEvent) + "-");
            Log.d(TAGNAME, "Calendar key count found: " + eventKeysCal.length);
            for (String keyCal : eventKeysCal)
            {
                Log.d(TAGNAME, "Calendar key to check: " + keyCal);

                String []token = keyCal.split("-");
                long currentLineupId = 0;
                boolean shouldExist = false;
                // With no logged-in user, or a key without a "-", shouldExist stays false and the
                // entry is removed.
                if (token.length > 1 && serverUser != null) {
                    currentLineupId = Long.parseLong(token[1]);
                    for (Areas areas : singleEvent.getAreas()) {
                        if (areas.hideTimes() == false && Utils.isPaymentBlocked(areas) == false) {
                            for (Lineup lineup : areas.getLineup()) {
                                if (lineup.getUid() == currentLineupId)
                                {
                                    if (serverUser.isAttendingLineup(lineup))
                                    {
                                        shouldExist = true;
                                        break;
                                    }
                                }
                            }
                        }

                    }

                }
                if (shouldExist == false) {
                    removeCalendarEvent(keyCal);
                }
            }
        } catch (SnappydbException e)
        {

        }
        // Posted at most once per sync, however many entries changed.
        if (eventUpdated == true)
        {
            EventBus.getDefault().post(new TimesasBeenUpdated());
        }
    }

    /**
     * Called on logout. It deletes every tracked calendar entry along with its key. On a fresh
     * install findKeys can fail, and then nothing is removed.
     */
    private void removeAllCalendarEvents() {
        try {
            String []eventKeysCal = snappydb.findKeys("local/calender/event/");
            ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);

            for (String keyCal : eventKeysCal) {
                Log.d(TAGNAME, "Lougout Removing calendar key: " + keyCal);
                removeCalendarEvent(keyCal);

            }
        } catch (SnappydbException e) {
            //keys may be missing, e.g. on a new install

        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserPaidHasBeenChecked updateCal) {
        // Runs the calendar sync that updateAllEventsInCalendar skipped until the payment check
        // was done, but only if an event is already shown.
        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (singleEvent != null) {
            updateAllEventsInCalendar(singleEvent);
        }
    }

    /**
     * Receives every SingleEvent post. One EventRequest can therefore run this twice, once for the
     * cached copy and once for the newer server copy.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SingleEvent event) {
        EventBus.getDefault().post(new RefreshSocialStreams(event));
        updateAllEventsInCalendar(event);
    }
    /**
     * Programmes get the social refresh but no calendar sync.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(Programme event) {

        EventBus.getDefault().post(new RefreshSocialStreams(event));
    }
    /**
     * A stored feed is reused unless isOlderThenFifteenMinutes reports it stale. If the network
     * fetch returns null, the stale stored feed is still posted and written back. A missing key is
     * only printed, and then a fetch is tried.
     */
    private void getSocialFeed(String uid) {
        SocialFeed socialFeed = null;
        try {
            socialFeed = (SocialFeed) getObjectFromCacheInner("socialFeed/" + uid, SocialFeed.class);

        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        if (socialFeed == null || socialFeed.isOlderThenFifteenMinutes()) {
            String socialFeedUrl = getSocialsUrl(uid);
            SocialFeed updatedSocialFeed = connectionManager.getSocialFeed(socialFeedUrl);
            if(updatedSocialFeed != null){
                socialFeed = updatedSocialFeed;
            }
        }

        if (socialFeed != null) {
            storeObject("socialFeed/" + uid, socialFeed);
            EventBus.getDefault().postSticky(socialFeed);
        }
    }

    /**
     * Builds the timeline query from the event uid, the app type and the server kind. For example,
     * uid 55 in the silver app with a server URL that does not contain "dev" gives
     * eventuid=55&type=event&server=services. A server URL containing "dev" switches server to
     * "dev". Any app that is neither silver nor gold uses type "platinum".
     */
    private String getSocialsUrl(String uid) {
        String server = "services";
        if (context.getResources().getString(R.string.serverUrl).contains("dev")) {
            server = "dev";
        }
        return String.format("%s?eventuid=%s&type=%s&server=%s", "https://social-timeline.example/dev/timeline/event", uid, FestyventApplication.isSilverApp() ? "event" : FestyventApplication.isGoldApp() ? "programme" : "platinum", server);
    }

    // Get socials feed and precache image
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(RefreshSocialStreams event) {

        // The event comes from either a SingleEvent or a Programme, because both handlers above
        // post RefreshSocialStreams with what they received.
        TypedEvent typedEvent = event.getSingleEvent();

        getSocialFeed(typedEvent.getUid());

        Log.d(TAGNAME, "Got new single event. Requesting fburl: " + typedEvent.getFbId());
        if (typedEvent instanceof SingleEvent) {
            // Only SingleEvents are added to the viewed list. It is still stored and posted again
            // for programmes.
            viewedEvents.addEvent((SingleEvent) typedEvent);
        }
        storeObject("local/viewedEvents", viewedEvents);
        EventBus.getDefault().postSticky(viewedEvents);

        // Restores data that the UserDefinedLocations and EventVisibility handlers below saved
        // under this event's uid. These sticky posts also reach those handlers, which write the
        // same objects back.
        UserDefinedLocations userDefinedLocations = (UserDefinedLocations) getObjectFromCache("local/" + typedEvent.getUid() + "/userLocations", UserDefinedLocations.class);
        if (userDefinedLocations != null) {
            EventBus.getDefault().postSticky(userDefinedLocations);
        }
        EventVisibility eventVisibility = (EventVisibility) getObjectFromCache("local/" + typedEvent.getUid() + "/visibility", EventVisibility.class);
        if (eventVisibility != null) {
            EventBus.getDefault().postSticky(eventVisibility);
        }

        // Done last because precacheImage downloads synchronously on this async thread and can
        // take a long time.
        precacheImages(typedEvent);
    }

    /**
     * Skips null URLs and images already on disk. Otherwise it downloads when requiresDo is true,
     * or when the sticky NetworkStatus says wifi. For example, an artist image on mobile data with
     * requiresDo false is skipped, and a later refresh on wifi fetches it.
     */
    private void precacheImage(String strUrl, boolean requiresDo) {
        if (strUrl != null) {
            if (DiskCacheUtils.findInCache(strUrl, ImageLoader.getInstance().getDiskCache()) == null) {
                if (requiresDo == true || (EventBus.getDefault().getStickyEvent(NetworkStatus.class) != null && EventBus.getDefault().getStickyEvent(NetworkStatus.class).isWifi())) {
                    Log.d(TAGNAME, "Downloading image: " + strUrl);
                    ImageLoader.getInstance().loadImageSync(strUrl);
                } else {
                    Log.d(TAGNAME, "Skipping image until on wifi: " + strUrl);
                }
            }
        }
    }

    /**
     * Loads each image's URI in turn with the same wifi rule.
     */
    private void precacheImages(ArrayList<Images> images, boolean requiresDo) {
        for (Images img : images) {
            precacheImage(img.getUri(), requiresDo);
        }
    }

    /**
     * Same as the Images overload, but for plain URL strings.
     */
    private void precacheImageStrings(ArrayList<String> images, boolean requiresDo) {
        for (String img : images) {
            precacheImage(img, requiresDo);
        }
    }

    /**
     * Downloaded on any network: the silver splash, the event images and the theme frames.
     * Downloaded on wifi only: performance and artist images, plus the splash screen in apps other
     * than silver.
     */
    private void precacheImages(TypedEvent event) {

        if (FestyventApplication.isSilverApp())
        {
            //precache the main splash screen!
            if (event.getTheme() != null && event.getTheme().getSplashScreen() != null) {
                precacheImage(event.getTheme().getSplashScreen(), true);
            }
        }
        precacheImages(event.getImages(), true);
        if (event instanceof SingleEvent) {
            SingleEvent singleEvent = (SingleEvent) event;
            for (Performances performances : singleEvent.getPerformances()) {
                precacheImages(performances.getImages(), false);
                for (Artists artist : performances.getArtists())
                {
                    precacheImages(artist.getArtist().getImages(), false);
                }
            }
            if (singleEvent.getTheme() != null) {
                for (Frames frame : singleEvent.getTheme().getFrames()) {
                    precacheImage(frame.getPortrait(), true);
                    precacheImage(frame.getLandscape(), true);
                }
            }
        }
        if (event.getTheme() != null) {
            precacheImage(event.getTheme().getSplashScreen(), false);
        }
    }



    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserLoginSuccess event) {
        try {
            // The cached user is posted as a sticky event. The server copy goes out as a
            // CompareUserEvent. A failure with no cached user is ignored.
            publishObjectAndNetRefresh("/user", ServerUser.class);
        } catch (CacheException e) {
        }
        //update the calendar for the current event
        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (singleEvent != null) {
            updateAllEventsInCalendar(singleEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(EventGoingSuccess event) {
        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (serverUser != null)
        {
            // Builds a stub holding only the uid, plus the programme id in the gold app, for the
            // user's attending list.
            Events eBook =  new Events();
            eBook.setUid(event.eventUid);

            if (FestyventApplication.isGoldApp()) {
                ArrayList<Long> programme = new ArrayList<Long>();
                programme.add(Long.valueOf(StaticDataBuildInfo.getInstance(this.context).getProgrammeId()));
                eBook.setProgrammes(programme);
            }
            serverUser.attending(eBook);
        }
        // Reposted so subscribers see the new attendance. This handler does not write the user to
        // the store.
        EventBus.getDefault().postSticky(serverUser);

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(AccessToken event) {
        Log.d(TAGNAME, "Storing tag");
        // Read back in the constructor on the next start to restore the session.
        storeObject("local/tag", event);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SaveServerUser event) {
        // A null user means restore: the stored "/user" is loaded. If there is none, the handler
        // stops without posting.
        if (event.serverUser == null)
        {
            ServerUser serverUser = (ServerUser) getObjectFromCache("/user", ServerUser.class);
            if (serverUser != null)
            {
                event.setServerUser(serverUser);
            }
        }
        if (event.serverUser == null) {
            return;
        }
        // Posting comes before storing. On the restore path this writes back the same object it
        // just read.
        EventBus.getDefault().postSticky(event.serverUser);
        storeObject("/user", event.serverUser);
    }

    /**
     * The index constants below must match this array's order.
     */
    String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 1
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 2
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME          // 3
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 2;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 3;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 1;

    /**
     * updateCalendarTimes reads columns 1 to 3 of this projection as strings.
     */
    String[] EVENT_DETAILS_PROJECTION = new String[]{
            CalendarContract.Events.CALENDAR_ID,                           // 0
            CalendarContract.Events.DTSTART,                  // 1
            CalendarContract.Events.DTEND,         // 2
            CalendarContract.Events.TITLE                  // 3
    };


    /**
     * Needs READ_CALENDAR, and returns false without it. A missing store key goes to the catch,
     * which schedules an add. For a stored key, only the first provider row is checked: start, end
     * and title are compared, and the row is updated only if one differs. calID stays -1, so
     * CALENDAR_ID is left out of the update and the event stays in its current calendar.
     */
    private boolean updateCalendarTimes(CalenderEvent event, SingleEvent singleEvent) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        } else {

            long calID = -1;

            ContentResolver cr = context.getContentResolver();

            try {
                String calendarUId = event.getCalendarUid(singleEvent);
                long eventId = snappydb.getLong("local/calender/event/" + calendarUId);
                Log.d(TAGNAME, "Trying to conditional update: " + calendarUId + " translating to " + eventId);


                ContentValues values = getCalendarContentValue(event, calID, singleEvent);
                Uri updateUri = null;
                updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

                //now check the content is different
                Cursor cur = null;
                cur = context.getContentResolver().
                        query(updateUri, EVENT_DETAILS_PROJECTION, null, null, null);
                while (cur.moveToNext()) {

                    Log.d(TAGNAME, "Cursor is: " + cur.getString(1)
                            + " " + cur.getString(2) + " " + cur.getString(3) + " ");

                    boolean hasChanged = false;
                    // The provider keeps times as epoch milliseconds in text form. For example, a
                    // stored start one hour (3600000 ms) off the official start sets hasChanged
                    // and triggers an update.
                    if (event.getOfficialStart().equals(new Date(Long.parseLong(cur.getString(1))))== false)
                    {
                        hasChanged = true;
                    }
                    else if (event.getOfficialEnd().equals(new Date(Long.parseLong(cur.getString(2)))) == false)
                    {
                        hasChanged = true;
                    }
                    else if (event.getName().equals(cur.getString(3)) == false) {
                        hasChanged = true;
                    }

                    if (hasChanged) {

                        Log.d(TAGNAME, "Cursor is mismatch: " + event.getOfficialStart() + " and " + new Date(Long.parseLong(cur.getString(1))));

                        context.getContentResolver().update(updateUri, values, null, null);
                    } else {
                        Log.d(TAGNAME, "Cursor is match: " + event.getOfficialStart() + " and " + event.getName());

                    }
                    cur.close();
                    return hasChanged;
                }
                // Reached when the provider has no row for the stored id. The stale key is deleted
                // and an add is posted, so the entry is created again.
                Log.d(TAGNAME, "Cursor is:missing:" + event.getName());
                snappydb.del("local/calender/event/" + event.getCalendarUid(singleEvent));
                EventBus.getDefault().post(new AddEventToCalender(event, singleEvent));
                cur.close();
                return true;

            } catch (SnappydbException e1) {
                Log.d(TAGNAME, "Cursor is:missing because key is missing: " + event.getName());
                //the key is missing so the event has to be added to the calendar again
                EventBus.getDefault().post(new AddEventToCalender(event, singleEvent));
                return true;
            }

        }
    }

    /**
     * Returns the first calendar with a positive id whose account name equals its owner. Otherwise
     * it returns the id of the last row, or -1 when there are no calendars or the cursor is null.
     * For example, with calendars 3 and 5 and only 5 owned by its account, the result is 5.
     */
    private long getCalendarId() {
        long calID = -1;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                calID = cursor.getLong(PROJECTION_ID_INDEX);

                String displayName = cursor.getString(PROJECTION_DISPLAY_NAME_INDEX);
                String accountName = cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                String ownerName = cursor.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
                Log.d(TAGNAME, "Working with calendar: " + calID + " and " + displayName + " and account name:" + accountName + " and owner:" + ownerName);
                // prefer a calendar owned by its own account
                if (calID > 0 && accountName.equals(ownerName)) {
                    break;
                }
            }
            cursor.close();
        }
        return calID;
    }

    /**
     * The third argument is passed to getCalendarLocation and getTz. Callers pass the containing
     * SingleEvent for a lineup and null for the event itself. CALENDAR_ID is written only when
     * calID is positive, so updates leave the calendar unchanged.
     */
    private ContentValues getCalendarContentValue(CalenderEvent event, long calID, CalenderEvent eventLocation) {

        Calendar startTime = Calendar.getInstance();
        startTime.setTime(event.getOfficialStart());
        long startMills = startTime.getTimeInMillis();
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(event.getOfficialEnd());
        long endMills = endTime.getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startMills);
        values.put(CalendarContract.Events.DTEND, endMills);
        values.put(CalendarContract.Events.TITLE, event.getName());
        values.put(CalendarContract.Events.DESCRIPTION, event.getShortDescription());
        values.put(CalendarContract.Events.EVENT_LOCATION, event.getCalendarLocation(eventLocation));

        values.put(CalendarContract.Events.EVENT_TIMEZONE, event.getTz(eventLocation));

        if (calID > 0) {

            values.put(CalendarContract.Events.CALENDAR_ID, calID);
        }
        return values;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(AddEventToCalender event) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {

            long calID = getCalendarId();
            // Nothing is inserted when getCalendarId finds no calendar.
            if (calID > -1) {
                ContentResolver cr = context.getContentResolver();
                ContentValues values = getCalendarContentValue(event.event, calID, event.singleEvent);

                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                // The provider returns the new event's URI, and its last path segment is the row
                // id.
                long eventID = Long.parseLong(uri.getLastPathSegment());
                Log.d(TAGNAME, "Added to calender, last event ID is: " + eventID);

                //if the event was in the db remove the old event
                try {
                    // If an earlier entry exists, it is deleted before the new id is saved.
                    // removeCalendarEvent deletes the key too, so the putLong must come after it.
                    snappydb.getLong("local/calender/event/" + event.event.getCalendarUid(event.singleEvent));
                    removeCalendarEvent("local/calender/event/" + event.event.getCalendarUid(event.singleEvent));
                } catch (SnappydbException e) {

                }

                try {
                    // Keeps the provider id so later syncs can update or delete this entry. A
                    // failed write is ignored, and the entry is then no longer tracked.
                    snappydb.putLong("local/calender/event/" + event.event.getCalendarUid(event.singleEvent), eventID);
                }
                catch (Exception e2)
                {
                }
                ContentValues reminders = new ContentValues();
                reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
                reminders.put(
                        CalendarContract.Reminders.METHOD,
                        CalendarContract.Reminders.METHOD_ALERT);
                // Every added entry gets a 15-minute alert reminder.
                reminders.put(CalendarContract.Reminders.MINUTES, 15);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
            }
        }
    }

    /**
     * Deletes the provider row and then the key. A missing key is logged and nothing is deleted.
     */
    private void removeCalendarEvent(String keyDb) {
        try {
            long eventId = snappydb.getLong(keyDb);
            Log.d(TAGNAME, "Trying to remove from calender: " + keyDb + " translating to " + eventId);

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            Uri deleteUri = null;
            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            int rows = context.getContentResolver().delete(deleteUri, null, null);
            snappydb.del(keyDb);
        } catch (SnappydbException e1) {
            Log.d(TAGNAME, "Failed to remove from calender: " + e1.getMessage());
        }
    }
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(RemoveEventFromCalender event) {

        // Builds the same key that AddEventToCalender stored.
        removeCalendarEvent("local/calender/event/" + event.event.getCalendarUid(event.singleEvent));
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserLogout event) {
        // The sticky user is removed first, so other handlers treat the session as logged out at
        // once. The "local/tag" delete runs even if deleting "/user" throws.
        EventBus.getDefault().removeStickyEvent(ServerUser.class);

        // Logout from the Facebook login SDK. It is called again at the end of this handler.
        LoginManager.getInstance().logOut();

        try {
            snappydb.del("/user");
        } catch (SnappydbException e)
        {
            //we might get an error if there is no cached user and we try and log out.
            Log.e(TAGNAME, "Failed to remove user");
        }
        try {
            snappydb.del("local/tag");
        } catch (SnappydbException e) {
            Log.e(TAGNAME, "Failed to remove token");
        }
        // Server calls made after this go out without the stored token.
        connectionManager.setAccessToken(null);
        // Runs after the user sticky event is removed, so every tracked calendar entry is deleted,
        // not only the current event's.
        removeAllCalendarEvents();
        LoginManager loginManager = LoginManager.getInstance();
        if (loginManager != null)
            loginManager.logOut();
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserSuggest event) {
        try {
            if (FestyventApplication.isGoldApp())
            {
                Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                // Uses the shown programme's uid. With none shown, the key becomes
                // "programme//featured".
                publishObjectAndNetRefresh("programme/" + (programme != null ? programme.getUid() : "") + "/featured", SuggestedEvent.class);
            }
            else {
                // The result is cached under the plain path and posted as a SuggestedEvent sticky
                // event. Failures leave whatever was already posted.
                publishObjectAndNetRefresh("event/recommended", SuggestedEvent.class);
            }
        } catch (CacheException e) {
            //not much we can do
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserDefinedLocations userDefinedLocations) {
        Log.d(TAGNAME, "Storinguser defined locations at: " + userDefinedLocations.getEventUId());
        // Stored per event uid. RefreshSocialStreams restores it the next time that event is
        // shown.
        storeObject("local/" + userDefinedLocations.getEventUId() + "/userLocations", userDefinedLocations);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(GCMMsgObject gcmMsgObject) {
        //get theme from event or silver event or gold event if available
        SingleEvent singleEvent = null;
        Theme theme = null;
        // Built only from stored copies, with no network use. The configured event comes first,
        // then the gold programme, then the platinum entry. The theme comes from the first source
        // that has one, and the logo and name are filled from a later source only while both are
        // still null.
        singleEvent = (SingleEvent) getObjectFromCache("event/" + context.getResources().getString(R.string.eventId), SingleEvent.class);
        GCMFormatedNotification msg = new GCMFormatedNotification();
        msg.setuId(gcmMsgObject.getuId());
        if (singleEvent != null) {
            theme = singleEvent.getTheme();
            msg.setLogo(singleEvent.getImageString());
            msg.setEventName(singleEvent.getName());
        }
        if (FestyventApplication.isGoldApp()) {
            Programme programme = (Programme) getObjectFromCache("programme/" + context.getResources().getString(R.string.programmeId), Programme.class);
            if (programme != null) {
                if (theme == null) {
                    theme = programme.getTheme();
                }
                if (msg.getLogo() == null && msg.getEventName() == null) {
                    msg.setLogo(programme.getImage());
                    msg.setEventName(programme.getName());
                }
            }
        }
        if (FestyventApplication.isPlatinumApp()) {
            Platinum platinum = (Platinum) getObjectFromCache("platinum/" + context.getResources().getString(R.string.platinumId), Platinum.class);
            if (platinum != null) {
                if (theme == null) {
                    theme = platinum.getTheme();
                }
                if (msg.getLogo() == null && msg.getEventName() == null) {
                    msg.setLogo(platinum.getLogo());
                    msg.setEventName(platinum.getName());
                }
            }
        }
        if (theme != null)
        {
            msg.setColor(theme.getPrimaryColour());
            msg.setTextColor(theme.getTextColour());
        }
        // The message body, location and routing fields are copied unchanged from the incoming
        // push object.
        msg.setMsg(gcmMsgObject.getMsg());
        msg.setLatitude(gcmMsgObject.getLatitude());
        msg.setLongitude(gcmMsgObject.getLongitude());
        msg.setType(gcmMsgObject.getType());
        msg.setDevice(gcmMsgObject.getDevice());
        msg.setPhone(gcmMsgObject.getPhone());
        msg.setToken(gcmMsgObject.getToken());
        msg.setDestination(gcmMsgObject.getDestination());
        msg.setDeepLink(gcmMsgObject.getDeepLink());

        EventBus.getDefault().post(msg);
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(EventVisibility eventVisibility) {
        // Stored under the same key that RefreshSocialStreams reads.
        storeObject("local/" + eventVisibility.getEvent_id() + "/visibility", eventVisibility);
    }



    /**
     *
     * Called when the user requests to read or modify data from the edit screen.
     * @param editDataScreenRequest contains all data necessary for performing network operation to rest api.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(EditDataScreenRequest editDataScreenRequest) {
        try {
            String url = editDataScreenRequest.getUrl();
            String method = editDataScreenRequest.getMethod();
            // A GET with non-empty data updates the text field, and a successful POST shows a
            // fixed notice. Other methods post nothing on success. Any exception posts a generic
            // retry message through DelegateImageChanged.
            GetServerResponse getServerResponse = (GetServerResponse) FestyventApplication.getConnectionManager().callServer(url, method, editDataScreenRequest.getPostData(), false, GetServerResponse.class, null);
            if (getServerResponse != null && getServerResponse.getData() != null && !getServerResponse.getData().isEmpty() && Objects.equals(method, "GET")) {
                EventBus.getDefault().post(new RequestUpdateEditDataTextField(getServerResponse.getData()));
            }
            if (Objects.equals(method, "POST")) {
                EventBus.getDefault().post(new DelegateImageChanged("Your data will be updated in 5-10 minutes"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DelegateImageChanged("Something happened. Please try again"));
        }
    }

}
