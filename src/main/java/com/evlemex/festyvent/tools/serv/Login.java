/*
 * Registers itself on the default EventBus when constructed, and from then on serves each request
 * event on an EventBus background thread (ASYNC). Each handler calls the server through call and
 * answers with success or failure events. Replies that change the account go through publishUser,
 * which makes the new ServerUser sticky and asks for it to be saved. Handlers for sticky requests
 * remove the request before working, so each is served once. The email and password fields are
 * shared by several handlers: logIn and the create handler set them, and the refresh and logout
 * handlers clear them.
 */
package com.evlemex.festyvent.tools.serv;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.amazonaws.mobile.client.results.ForgotPasswordState;
import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.ServerWrapper;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.EventVisibility;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.LocationLatLon;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.location.LocationWrapper;
import com.evlemex.festyvent.model.notifications.NotificationsRequest;
import com.evlemex.festyvent.model.notifications.NotificationsRequestFailed;
import com.evlemex.festyvent.model.notifications.NotificationsResponse;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.shareFavourites.GetFriendsSharedTokenRequest;
import com.evlemex.festyvent.model.shareFavourites.RemoveFavouritesSharedWithMe;
import com.evlemex.festyvent.model.shareFavourites.ShareTokenRequest;
import com.evlemex.festyvent.model.shareFavourites.ShareTokenRequestFailed;
import com.evlemex.festyvent.model.shareFavourites.ShareTokenResponse;
import com.evlemex.festyvent.model.shareFavourites.StopSharingSchedule;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ActivatedSchedulesRequest;
import com.evlemex.festyvent.tools.bus.ActivatedSchedulesResponse;
import com.evlemex.festyvent.tools.bus.ActivationFailed;
import com.evlemex.festyvent.tools.bus.AddEventToCalender;
import com.evlemex.festyvent.tools.bus.AttendableEvent;
import com.evlemex.festyvent.tools.bus.BeaconSeen;
import com.evlemex.festyvent.tools.bus.CompareUserEvent;
import com.evlemex.festyvent.tools.bus.DelegateChangeImageRequest;
import com.evlemex.festyvent.tools.bus.DelegateImageChanged;
import com.evlemex.festyvent.tools.bus.DeleteAccountRequestSent;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventGoingFailed;
import com.evlemex.festyvent.tools.bus.EventGoingRequestBody;
import com.evlemex.festyvent.tools.bus.EventGoingSuccess;
import com.evlemex.festyvent.tools.bus.EventNotGoing;
import com.evlemex.festyvent.tools.bus.FindMeResponse;
import com.evlemex.festyvent.tools.bus.FindmeSayHi;
import com.evlemex.festyvent.tools.bus.FindmeSayHiFailure;
import com.evlemex.festyvent.tools.bus.FindmeSayHiSuccess;
import com.evlemex.festyvent.tools.bus.GetSocialUnblockAllRequest;
import com.evlemex.festyvent.tools.bus.LineupGoing;
import com.evlemex.festyvent.tools.bus.LineupNotGoing;
import com.evlemex.festyvent.tools.bus.PhoneNumberUpdate;
import com.evlemex.festyvent.tools.bus.PhoneNumberUpdateError;
import com.evlemex.festyvent.tools.bus.PhoneNumberUpdateSuccess;
import com.evlemex.festyvent.tools.bus.PostPostcard;
import com.evlemex.festyvent.tools.bus.PostPostcardEmail;
import com.evlemex.festyvent.tools.bus.PostPostcardTwitter;
import com.evlemex.festyvent.tools.bus.PostcardEmailUploadSuccess;
import com.evlemex.festyvent.tools.bus.PostcardShareFailed;
import com.evlemex.festyvent.tools.bus.PostcardShareSuccess;
import com.evlemex.festyvent.tools.bus.PostcardTwitterUploadSuccess;
import com.evlemex.festyvent.tools.bus.RefreshTokens;
import com.evlemex.festyvent.tools.bus.RemoveEventFromCalender;
import com.evlemex.festyvent.tools.bus.SaveServerUser;
import com.evlemex.festyvent.tools.bus.SendDeleteAccountRequest;
import com.evlemex.festyvent.tools.bus.UpdateVisibilityError;
import com.evlemex.festyvent.tools.bus.UpdateVisibilitySuccess;
import com.evlemex.festyvent.tools.bus.UserContactLocate;
import com.evlemex.festyvent.tools.bus.UserCreate;
import com.evlemex.festyvent.tools.bus.UserLogin;
import com.evlemex.festyvent.tools.bus.UserLoginError;
import com.evlemex.festyvent.tools.bus.UserLoginSuccess;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.bus.UserUpdate;
import com.evlemex.festyvent.tools.bus.UserUpdateError;
import com.evlemex.festyvent.tools.bus.UserUpdateSuccess;
import com.evlemex.festyvent.tools.bus.WhoCanFindMeChoice;
import com.evlemex.festyvent.tools.net.ConnectionManager;
import com.evlemex.festyvent.tools.net.NetException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Client side of the account, attendance and sharing requests. Serves the request events the
 * screens post, through the ConnectionManager, and posts their results. Paths starting with
 * "/user" go to the auth server, the others to the main server.
 */
public class Login {

    private static final String TAGNAME = "Login";
    /**
     * Used here only for string resources and handed on to beaconSeen.
     */
    private final Context context;
    /**
     * One Gson instance builds the JSON trees for tabsUnlocked, the going request body and the
     * location, and performs the find-a-friend reply conversion.
     */
    private final Gson gson = new Gson();
    // The last credentials that logged in, kept in memory only, so RefreshTokens can log in again.
    private String email;
    private String password;

    /**
     * Registers at once, so any request posted after construction reaches these handlers; a second
     * instance would also register, and each request would then be served twice.
     */
    public Login(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
    }

    /**
     * The small replies of the account endpoints; each fills the fields it needs.
     */
    static class Reply implements ServerWrapper {
        /**
         * token is read by the redeem and share-token handlers, code by the postcard handler,
         * eventUid and passwordNeeded by redeem, and status, name and lastKnown by find-a-friend.
         */
        String token;
        String code;
        String eventUid;
        boolean passwordNeeded;
        String status;
        String name;
        LocationLatLon lastKnown;

        /**
         * Etag and expiry are not kept: the getters return null and the setters discard their
         * argument, so these replies carry no caching data.
         */
        @Override
        public String getEtag() {
            return null;
        }

        @Override
        public void setEtag(String eTag) {
        }

        @Override
        public Calendar getExpired() {
            return null;
        }

        @Override
        public void setExpired(Calendar expired) {
        }
    }

    /**
     * Every request in this class passes through here with the same fixed fourth and sixth
     * arguments to callServer. No caller treats a null result as success, and a NetException
     * carries the result code that some handlers check for 409.
     */
    private static ServerWrapper call(String path, String method, Object body, Class<? extends ServerWrapper> type) throws NetException {
        ConnectionManager connectionManager = FestyventApplication.getConnectionManager();
        return connectionManager.callServer(path, method, body, false, type, null);
    }

    /**
     * The unchecked cast relies on call returning an instance of the ServerUser class it was
     * given.
     */
    private ServerUser callForUser(String path, String method, Object body) throws NetException {
        return (ServerUser) call(path, method, body, ServerUser.class);
    }

    /**
     * Shows the server's copy of the user at once and has CacheManager store it.
     */
    private void publishUser(ServerUser user) {
        // The sticky post comes first, so by the time SaveServerUser goes out, getStickyEvent
        // already returns the new copy.
        EventBus.getDefault().postSticky(user);
        EventBus.getDefault().post(new SaveServerUser(user));
    }

    /**
     * Reads the arguments as key, value, key, value. The i + 1 bound drops an odd trailing key, so
     * ("a","1","b") gives {"a":"1"}. A null value is stored as JSON null by Gson's addProperty.
     */
    private static JsonObject body(String... keysAndValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            body.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    // ---- account ----

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserLogin event) {
        // logIn reports only true or false, so a network error and a wrong password both produce
        // the same auth_failed message.
        if (logIn(event.getEmail(), event.getPassword())) {
            EventBus.getDefault().post(new UserLoginSuccess());
        } else {
            EventBus.getDefault().post(new UserLoginError(context.getString(R.string.auth_failed)));
        }
    }

    /**
     * The credentials are stored only after the server returned a user, so a failed attempt leaves
     * the previous session's credentials in place; the returned user itself is not published.
     */
    private boolean logIn(String email, String password) {
        try {
            if (callForUser("/user/login", "POST", body("email", email, "password", password)) != null) {
                this.email = email;
                this.password = password;
                return true;
            }
        } catch (NetException e) {
            // A NetException is logged and turned into false; no exception leaves logIn.
            Log.e(TAGNAME, "Login failed: " + e.getMessage());
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserCreate event) {
        JsonObject body = body("email", event.getEmail(), "password", event.getPassword(),
                "confirmPassword", event.getConfirmPassword(), "username", event.getUsername());
        // This default covers a null reply; a NetException replaces it below.
        String error = context.getString(R.string.server_error);
        try {
            if (callForUser("/user/create", "POST", body) != null) {
                email = event.getEmail();
                password = event.getPassword();
                // A new account counts as logged in: its credentials are kept for a later refresh,
                // and the same UserLoginSuccess is posted as for a login. The returned user is not
                // published.
                EventBus.getDefault().post(new UserLoginSuccess());
                return;
            }
        } catch (NetException e) {
            // Code 409 gets the translated conflict text; any other code shows the exception's own
            // message.
            error = e.resultCode == 409 ? context.getString(R.string.server_conflict) : e.getMessage();
        }
        EventBus.getDefault().post(new UserLoginError(error));
    }

    /**
     * A forgotten password, reset on the auth server in the user pool's steps: the reset code is
     * mailed, then the code and a new password set the password. Runs off the main thread.
     */
    public static void forgotPassword(String email, Callback<ForgotPasswordResult> callback) {
        // First step: asks for the code to be mailed; success reports CONFIRMATION_CODE so the
        // caller can move on to code entry.
        resetPassword(body("email", email), "/user/forgot-password", ForgotPasswordState.CONFIRMATION_CODE, callback);
    }

    public static void confirmForgotPassword(String email, String password, String code, Callback<ForgotPasswordResult> callback) {
        // Second step: the code and the new password go together; success reports DONE.
        resetPassword(body("email", email, "password", password, "code", code), "/user/forgot-password/confirm", ForgotPasswordState.DONE, callback);
    }

    /**
     * Each call starts its own thread, and the callback runs on that thread rather than the main
     * one. A null reply gives onError with a plain Exception that has no message.
     */
    private static void resetPassword(JsonObject body, String path, ForgotPasswordState state, Callback<ForgotPasswordResult> callback) {
        new Thread(() -> {
            try {
                if (call(path, "POST", body, Reply.class) != null) {
                    callback.onResult(new ForgotPasswordResult(state));
                    return;
                }
                callback.onError(new Exception());
            } catch (NetException e) {
                callback.onError(e);
            }
        }).start();
    }

    /**
     * The server refused the token: log in again with the credentials of this session, if any.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(RefreshTokens event) {
        // If either credential is missing, nothing is sent and no event is posted. That is the
        // case when no login happened this session, after a logout, or while a refresh is already
        // under way. On success logIn stores both again; on failure they stay null.
        String lastEmail = email, lastPassword = password;
        // forgotten first, so a refused login can't trigger another refresh
        email = null;
        password = null;
        if (lastEmail != null && lastPassword != null && logIn(lastEmail, lastPassword)) {
            EventBus.getDefault().post(new UserLoginSuccess());
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserLogout event) {
        // Logout only forgets the credentials held here; no request is sent.
        email = null;
        password = null;
    }

    /**
     * The "/user" copy that CacheManager downloaded after a login becomes the current user.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(CompareUserEvent event) {
        // A null incoming user is ignored; unlike publishUser, this posts no sticky copy and only
        // asks for the save.
        if (event.getIncomingUser() != null) {
            EventBus.getDefault().post(new SaveServerUser(event.getIncomingUser()));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserUpdate event) {
        JsonObject body = body("emailAddress", event.getEmailAddress(), "username", event.getUsername(),
                "phoneNumber", event.getPhoneNumber());
        // Gson turns the set into a JSON array, so {"a","b"} is sent as ["a","b"] in set iteration
        // order.
        if (event.getTabsUnlocked() != null) {
            body.add("tabsUnlocked", gson.toJsonTree(event.getTabsUnlocked()));
        }
        String error = context.getString(R.string.server_error);
        try {
            ServerUser user = callForUser("/user/update", "POST", body);
            if (user != null) {
                // Published before UserUpdateSuccess, so a success listener that reads the sticky
                // user already sees the new values.
                publishUser(user);
                EventBus.getDefault().post(new UserUpdateSuccess());
                return;
            }
        } catch (NetException e) {
            error = e.resultCode == 409 ? context.getString(R.string.server_conflict) : e.getMessage();
        }
        EventBus.getDefault().post(new UserUpdateError(error));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SendDeleteAccountRequest event) {
        try {
            // DeleteAccountRequestSent with no argument means success. With a message it means
            // failure: server_error for a null reply, or the exception's message.
            if (call("/user/delete-request", "POST", new JsonObject(), Reply.class) != null) {
                EventBus.getDefault().post(new DeleteAccountRequestSent());
                return;
            }
            EventBus.getDefault().post(new DeleteAccountRequestSent(context.getString(R.string.server_error)));
        } catch (NetException e) {
            EventBus.getDefault().post(new DeleteAccountRequestSent(e.getMessage()));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(GetSocialUnblockAllRequest event) {
        try {
            // Failures are only logged; no event tells the screen.
            ServerUser user = callForUser("/user/unblock-all", "POST", new JsonObject());
            if (user != null) {
                publishUser(user);
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Unblock failed: " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(PhoneNumberUpdate event) {
        String error = context.getString(R.string.server_error);
        try {
            ServerUser user = callForUser("/user/phone", "POST", body("phoneNumber", event.getPhoneNumber()));
            if (user != null) {
                publishUser(user);
                EventBus.getDefault().post(new PhoneNumberUpdateSuccess());
                return;
            }
        } catch (NetException e) {
            // Unlike the account update, 409 becomes the literal "conflict" rather than a
            // translated string, which is the value PhoneNumberUpdateError gives that meaning.
            error = e.resultCode == 409 ? "conflict" : e.getMessage();
        }
        EventBus.getDefault().post(new PhoneNumberUpdateError(error));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(DelegateChangeImageRequest event) {
        try {
            // First it asks the auth server for an upload url for the event, then it uploads the
            // file at the Uri's path to that url. Any exception, not only NetException, ends in
            // the "try again" message. The success message is posted once the upload call returns,
            // not when the image changes.
            DelegateImageUrlResponse slot = (DelegateImageUrlResponse) call("/user/delegate-image-url/" + event.getEventUid(), "GET", null, DelegateImageUrlResponse.class);
            if (slot != null && slot.getUploadImageUrl() != null) {
                FestyventApplication.getConnectionManager().uploadImageToS3(slot.getUploadImageUrl(), event.getUri().getPath());
                EventBus.getDefault().post(new DelegateImageChanged("Your image will be updated in 5-10 minutes"));
                return;
            }
        } catch (Exception e) {
            Log.e(TAGNAME, "Delegate image upload failed: " + e.getMessage());
        }
        EventBus.getDefault().post(new DelegateImageChanged("Something happened. Please try again"));
    }

    // ---- going to events and lineups ----

    /**
     * Going to an event: a plain one by its uid, a locked one with its key (and redeem code), or,
     * with a redeem code alone, whatever event the code belongs to.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(EventGoing event) {
        String uid = event.getUid();
        try {
            // A null uid means a redeem code alone. A null reply fails with no uid. passwordNeeded
            // fails with the event and token from the reply, flagged true so the screen can ask
            // for the password. Otherwise the user is fetched again and published, and success
            // carries the reply's eventUid even if that fetch returned null.
            if (uid == null) {
                Reply reply = (Reply) call("/user/redeem", "POST", body("token", event.token), Reply.class);
                if (reply == null) {
                    EventBus.getDefault().post(new EventGoingFailed(null, event.token, context.getString(R.string.could_not_find_resource), false));
                } else if (reply.passwordNeeded) {
                    EventBus.getDefault().post(new EventGoingFailed(reply.eventUid, reply.token, context.getString(R.string.auth_failed), true));
                } else {
                    ServerUser user = callForUser("/user", "GET", null);
                    if (user != null) {
                        publishUser(user);
                    }
                    EventBus.getDefault().post(new EventGoingSuccess(reply.eventUid));
                }
                return;
            }
            // The body is the official start and end strings as serialized by Gson, plus key,
            // token and puid added as they are, nulls included.
            JsonObject body = gson.toJsonTree(new EventGoingRequestBody(event.getOfficialStartString(), event.getOfficialEndString())).getAsJsonObject();
            body.addProperty("key", event.key);
            body.addProperty("token", event.token);
            body.addProperty("puid", event.puid);
            ServerUser user = callForUser("/user/attending/" + uid, "POST", body);
            if (user != null) {
                publishUser(user);
                EventBus.getDefault().post(new EventGoingSuccess(uid));
                // A calendar entry is added only when the request carried the event object; the
                // second argument is that same object when it is a SingleEvent, and null
                // otherwise.
                if (event.event != null) {
                    EventBus.getDefault().post(new AddEventToCalender(event.event, event.event instanceof SingleEvent ? (SingleEvent) event.event : null));
                }
                return;
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Going failed: " + e.getMessage());
        }
        // Reached for a null user or a NetException; both give server_refused with the flag false.
        EventBus.getDefault().post(new EventGoingFailed(uid, event.token, context.getString(R.string.server_refused), false));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(EventNotGoing event) {
        notGoing(event.event);
    }

    /**
     * A null reply or an exception is only logged, so the screen gets no event and the calendar
     * entry stays.
     */
    private void notGoing(Events event) {
        try {
            ServerUser user = callForUser("/user/attending/" + event.getUid(), "DELETE", null);
            if (user != null) {
                publishUser(user);
                EventBus.getDefault().post(new RemoveEventFromCalender(event, event instanceof SingleEvent ? (SingleEvent) event : null));
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Not going failed: " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(AttendableEvent event) {
        TypedEvent typedEvent = event.getAttendableEventIfExists();
        if (event.getAttendableObject() instanceof Lineup) {
            // If the typed event is not a SingleEvent, the sticky SingleEvent is used instead;
            // that may be null, in which case lineup returns without a request.
            SingleEvent singleEvent = typedEvent instanceof SingleEvent ? (SingleEvent) typedEvent : EventBus.getDefault().getStickyEvent(SingleEvent.class);
            lineup((Lineup) event.getAttendableObject(), singleEvent, event.isAttending());
        } else if (event.getAttendableObject() instanceof Events) {
            if (event.isAttending()) {
                // Calls the EventGoing handler directly on this thread instead of posting, so it
                // runs synchronously here and posts its own result. Objects that are neither
                // Lineup nor Events are ignored.
                onEventAsync(new EventGoing(event.getAttendableObject()));
            } else {
                notGoing((Events) event.getAttendableObject());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(LineupGoing event) {
        // The LineupGoing and LineupNotGoing handlers differ only in the flag passed on.
        lineup((Lineup) event.getLineup(), event.getEvent(), true);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(LineupNotGoing event) {
        lineup((Lineup) event.getLineup(), event.getEvent(), false);
    }

    /**
     * Flags a lineup as going or not, and mirrors it in the calendar when its area shows times.
     */
    private void lineup(Lineup lineup, SingleEvent event, boolean going) {
        // Either argument null ends the call silently, without a request.
        if (lineup == null || event == null) {
            return;
        }
        try {
            // For lineup "L1" of event "E1", going sends POST /user/lineups/E1/L1 with an empty
            // object, and not going sends DELETE with no body.
            ServerUser user = callForUser("/user/lineups/" + event.getUid() + "/" + lineup.getUidString(), going ? "POST" : "DELETE", going ? new JsonObject() : null);
            if (user == null) {
                return;
            }
            publishUser(user);
            // Looked up only after a successful reply. Removal always posts
            // RemoveEventFromCalender. Adding needs an area that shows times and is not payment
            // blocked, so a lineup with hidden times is flagged going without a calendar entry.
            Areas area = event.getAreaForLineup(lineup);
            if (!going) {
                EventBus.getDefault().post(new RemoveEventFromCalender(lineup, event));
            } else if (area != null && !area.hideTimes() && !Utils.isPaymentBlocked(area)) {
                EventBus.getDefault().post(new AddEventToCalender(lineup, event));
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Lineup change failed: " + e.getMessage());
        }
    }

    // ---- sharing my schedule ----

    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(ShareTokenRequest event) {
        // Removed before the call, so a screen registering later does not start a second request;
        // the result is sticky too, so a screen that opens after the reply still gets it.
        EventBus.getDefault().removeStickyEvent(event);
        try {
            Reply reply = (Reply) call("/user/share-token", "POST", new JsonObject(), Reply.class);
            // A reply without a token counts as failure.
            if (reply != null && reply.token != null) {
                EventBus.getDefault().postSticky(new ShareTokenResponse(reply.token));
                return;
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Share token failed: " + e.getMessage());
        }
        EventBus.getDefault().postSticky(new ShareTokenRequestFailed());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(ActivatedSchedulesRequest event) {
        schedules("GET", null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(GetFriendsSharedTokenRequest event) {
        schedules("POST", body("token", event.getToken()));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(RemoveFavouritesSharedWithMe event) {
        EventBus.getDefault().removeStickyEvent(event);
        schedules("DELETE", null);
    }

    /**
     * The three schedule requests share one path and reply type: GET for the list, POST with a
     * friend's token, and DELETE for removal. A result replaces the sticky
     * ActivatedSchedulesResponse, while failure posts a non-sticky ActivationFailed.
     */
    private void schedules(String method, Object body) {
        try {
            ActivatedSchedulesResponse response = (ActivatedSchedulesResponse) call("/user/shared-schedules", method, body, ActivatedSchedulesResponse.class);
            if (response != null) {
                EventBus.getDefault().postSticky(response);
                return;
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Shared schedules failed: " + e.getMessage());
        }
        EventBus.getDefault().post(new ActivationFailed());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(StopSharingSchedule event) {
        EventBus.getDefault().removeStickyEvent(event);
        try {
            // The returned user is published; a failure is only logged.
            ServerUser user = callForUser("/user/share-token", "DELETE", null);
            if (user != null) {
                publishUser(user);
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Stop sharing failed: " + e.getMessage());
        }
    }

    // ---- notifications, postcards, beacons ----

    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(NotificationsRequest event) {
        EventBus.getDefault().removeStickyEvent(event);
        try {
            // A null or empty uid skips the request and falls through to the failure post. The uid
            // is URL-encoded and the type is not, so uid "a b" becomes "a%20b". With no "/user"
            // prefix, this goes to the main server.
            if (event.getUid() != null && !event.getUid().isEmpty()) {
                NotificationsResponse response = (NotificationsResponse) call("notifications/" + event.getType() + "/" + Uri.encode(event.getUid()), "GET", null, NotificationsResponse.class);
                if (response != null) {
                    EventBus.getDefault().postSticky(response);
                    return;
                }
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Notifications failed: " + e.getMessage());
        }
        // Failure is posted non-sticky, while success above is sticky.
        EventBus.getDefault().post(new NotificationsRequestFailed());
    }

    /**
     * Uploads the postcard image; the code it gets back completes the shared link.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(PostPostcard event) {
        // audioUrl is null when the two-argument constructor was used and is then sent as JSON
        // null; the image is Base64 with NO_WRAP, so the string has no line breaks.
        JsonObject body = body("audioUrl", event.getAudioUrl(), "eventUid", event.getUid());
        body.addProperty("image", Base64.encodeToString(event.getImageFile(), Base64.NO_WRAP));
        try {
            Reply reply = (Reply) call("postcard", "POST", body, Reply.class);
            if (reply != null && reply.code != null) {
                // EventBus also delivers subclass events to this handler, and the subclass type
                // decides the reply: Twitter and email uploads get the code, while a plain
                // PostPostcard gets PostcardShareSuccess without it.
                if (event instanceof PostPostcardTwitter) {
                    EventBus.getDefault().post(new PostcardTwitterUploadSuccess(reply.code));
                } else if (event instanceof PostPostcardEmail) {
                    EventBus.getDefault().post(new PostcardEmailUploadSuccess(reply.code));
                } else {
                    EventBus.getDefault().post(new PostcardShareSuccess());
                }
                return;
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Postcard upload failed: " + e.getMessage());
        }
        EventBus.getDefault().post(new PostcardShareFailed());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(BeaconSeen event) {
        // Only hands the beacon to the application on this background thread.
        FestyventApplication.beaconSeen(event, context);
    }

    // ---- find a friend ----

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserContactLocate event) {
        JsonObject body = body("eventUid", event.getEventUid(), "phoneNumber", event.getPhoneNumber(), "name", event.getName());
        // The user's own location is sent as a nested JSON object built by Gson.
        body.add("location", gson.toJsonTree(event.getLocation()));
        try {
            Reply reply = (Reply) call("/user/findme", "POST", body, Reply.class);
            // A reply without a status counts as failure. Otherwise the reply is serialized and
            // parsed again as FindMeResponse. status, name and lastKnown carry over by name, the
            // other fields have no match and are dropped, and success keeps its default true.
            if (reply != null && reply.status != null) {
                EventBus.getDefault().post(gson.fromJson(gson.toJson(reply), FindMeResponse.class));
                return;
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Find a friend failed: " + e.getMessage());
        }
        // On failure success is false and status, name and lastKnown are all null.
        EventBus.getDefault().post(new FindMeResponse(false));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(WhoCanFindMeChoice event) {
        try {
            // On success a new sticky EventVisibility is built from the request, not the reply,
            // and it replaces any earlier sticky one.
            if (call("/user/findme/visibility", "POST", body("eventUid", event.getEvent_id(), "visibility", event.getVisibility()), Reply.class) != null) {
                EventVisibility visibility = new EventVisibility(event.getEvent_id());
                visibility.setVisibility(event.getVisibility());
                EventBus.getDefault().postSticky(visibility);
                EventBus.getDefault().post(new UpdateVisibilitySuccess());
                return;
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Visibility failed: " + e.getMessage());
        }
        EventBus.getDefault().post(new UpdateVisibilityError());
    }

    /**
     * Answers a friend's "find me" push with my last known position.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(FindmeSayHi event) {
        // If myLocation was not already set, the latest sticky fix is used. Without one it stays
        // null and the request still goes out. The posted event object itself is filled in and
        // sent as the body.
        if (event.myLocation == null) {
            LocationWrapper fix = EventBus.getDefault().getStickyEvent(LocationWrapper.class);
            if (fix != null && fix.location != null) {
                event.myLocation = fix.location.location;
            }
        }
        try {
            if (call("/user/findme/sayhi", "POST", event, Reply.class) != null) {
                EventBus.getDefault().post(new FindmeSayHiSuccess());
                return;
            }
        } catch (NetException e) {
            Log.e(TAGNAME, "Say hi failed: " + e.getMessage());
        }
        EventBus.getDefault().post(new FindmeSayHiFailure());
    }
}
