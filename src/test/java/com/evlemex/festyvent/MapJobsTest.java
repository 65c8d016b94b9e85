/*
 * Drives the event screen's Map tab: pins and their info windows, dropping and naming your own
 * pin, the find-me visibility choice with its phone-number prompt, finding a friend by phone
 * number, and the genre filter. Users who need a login come from mapOpenedBy, which grants
 * location permissions, simulates a GPS fix, logs in and waits for the map before a test acts.
 * Markers are read from the GoogleMap's private markers list by reflection, and stored state is
 * checked through the bus's sticky events. Most waits are fixed passTime() rounds rather than
 * conditions, so a slower backend answer would fail a test instead of stalling it.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.evlemex.festyvent.model.event.EventVisibility;
import com.evlemex.festyvent.model.event.MapLocations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.UserDefinedLocations;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The event map, own pins and finding friends. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends JobSupport {

    @Before
    public void coldStart() throws Exception {
        // reset() lets the application's start requests finish, then drops the sticky events left
        // over and turns gold mode off, so no test sees another test's user or event.
        reset();
    }

    /** The map shows the event's pins; a sponsor pin's window opens the sponsor page. */
    @Test
    public void sponsorPinOpensSponsorPage() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Map");
        GoogleMap map = map(page);
        // The marker is found through the bus's SingleEvent, whose map location for this label
        // keeps a reference to the marker drawn for it.
        Marker coffee = marker("Cold Brew Co");
        assertTrue(map.clickMarker(coffee));
        passTime(3);
        // The info window is only checked after passTime(3) has let the marker click add it to the
        // map view.
        infoWindow(page).performClick();
        Intent sponsor = started(PerformanceNewViewActivity.class);
        assertEquals(301L, sponsor.getLongExtra("performance_id", 0));
        assertEquals("sponsor", sponsor.getStringExtra("type"));
    }

    /** A dropped pin is dragged, named and kept for the event; its window deletes it. */
    @Test
    public void ownPinIsNamedKeptAndDeleted() throws Exception {
        EventScreen screen = mapOpenedBy("alice@example.com", "festival1");
        View page = screen.page();
        GoogleMap map = map(page);
        page.findViewById(R.id.map_addpin).performClick();
        // The pin just added is taken as the last entry of the markers list.
        Marker pin = markers(map).get(markers(map).size() - 1);
        map.dragMarker(pin, new LatLng(52.2071, 0.1201));
        // The Done button is looked up inside the add-pin panel, since distances_panel_btn_done
        // may also exist in other panels of the page.
        page.findViewById(R.id.map_hidden_add_pin_panel).findViewById(R.id.distances_panel_btn_done).performClick();
        EditText name = page.findViewById(R.id.name_pin_dialog_et);
        name.setText("Our tent");
        // The editor's Done action submits the name; passTime() then lets the save reach the
        // backend.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        passTime();

        // A new screen reloads the pins, so finding the pin here proves that it was stored and not
        // only drawn.
        screen = new EventScreen("1001", "2001");
        page = screen.tab("Map");
        map = map(page);
        Marker kept = titled(map, "Our tent");
        // A tolerance of 1e-9 shows that the dragged latitude was kept exactly.
        assertEquals(52.2071, kept.getPosition().latitude, 1e-9);
        assertTrue(map.clickMarker(kept));
        infoWindow(page).performClick();
        passTime();
        assertFalse(markers(map).contains(kept));
        // Deletion must both remove the marker and leave the user's stored locations empty.
        assertTrue(EventBus.getDefault().getStickyEvent(UserDefinedLocations.class).getLocations().isEmpty());
    }

    /** A user without a phone number gives one before "find me"; it is stored with the account. */
    @Test
    public void phoneNumberIsAskedForAndStored() throws Exception {
        EventScreen screen = mapOpenedBy("carol@example.com", "festival3");
        View page = screen.page();
        page.findViewById(R.id.map_findme).performClick();
        // The dialog is the latest one shown, which is the phone-number prompt, because the
        // account used here has no phone number.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.dialog_single_input_et)).setText("+447700900003");
        ask.findViewById(R.id.dialog_single_input_btn_done).performClick();
        passTime();
        assertEquals("+447700900003", EventBus.getDefault().getStickyEvent(ServerUser.class).getPhoneNumber());
        // Once the number is stored, the find-me panel the tap asked for opens.
        assertEquals(View.VISIBLE, page.findViewById(R.id.map_hidden_findme_panel).getVisibility());
    }

    /** "Find me" stores who may find the user at this event. */
    @Test
    public void findMeChoiceIsStored() throws Exception {
        EventScreen screen = mapOpenedBy("bob@example.com", "festival2");
        View page = screen.page();
        page.findViewById(R.id.map_findme).performClick();
        View panel = page.findViewById(R.id.map_hidden_findme_panel);
        ((ListView) panel.findViewById(R.id.distances_panel_lv)).setItemChecked(2, true);
        panel.findViewById(R.id.distances_panel_btn_done).performClick();
        passTime();
        assertEquals("HIDDEN", EventBus.getDefault().getStickyEvent(EventVisibility.class).getVisibility());
    }

    /** A friend found by phone number shows as a marker where the friend was last seen. */
    @Test
    public void friendFoundByPhoneShowsOnMap() throws Exception {
        EventScreen screen = mapOpenedBy("bob@example.com", "festival2");
        View page = screen.page();
        GoogleMap map = map(page);
        findFriend(screen, "+447700900001");
        Marker friend = titled(map, "alice");
        // The marker is at the friend's last seen place, not at the user's own fix of 52.2053 and
        // 0.1218 set by mapOpenedBy.
        assertEquals(52.2051, friend.getPosition().latitude, 1e-9);
        assertEquals(0.1215, friend.getPosition().longitude, 1e-9);
    }

    /** A number that belongs to no one at the event gets "cannot be found". */
    @Test
    public void unknownFriendCannotBeFound() throws Exception {
        EventScreen screen = mapOpenedBy("bob@example.com", "festival2");
        findFriend(screen, "+447700900099");
        // The message is compared with the app's string resource, so the test holds in any locale.
        assertEquals(screen.activity.getString(R.string.map_no_friend_cannot_be_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A genre picked in the map's filter hides the pins of the areas that don't play it, and is counted; clearing it shows them again. */
    @Test
    public void genreFilterHidesAreasWithoutTheGenre() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Map");
        GoogleMap map = map(page);
        page.findViewById(R.id.filter_button).performClick();
        passTime(2);
        tap(page, "Rock");
        // The filter is checked per area pin: River Tent plays no Rock, Main Stage does.
        assertFalse(titled(map, "River Tent").isVisible());
        assertTrue(titled(map, "Main Stage").isVisible());
        // trim() drops the space that text() adds after the count.
        assertEquals("1", text(page.findViewById(R.id.genre_count)).trim());
        tap(page, "Rock");
        assertTrue(titled(map, "River Tent").isVisible());
        // After clearing, the count is hidden, not shown as 0.
        assertEquals(View.GONE, page.findViewById(R.id.genre_count).getVisibility());
    }

    /** The event's map tab, ready, as this user sees it from a known place. */
    private static EventScreen mapOpenedBy(String email, String password) throws Exception {
        // The fix is simulated before login and before the screen opens, so the map already has a
        // location when it first asks.
        locateUserAt(52.2053, 0.1218);
        logIn(email, password);
        EventScreen screen = new EventScreen("1001", "2001");
        map(screen.tab("Map"));
        return screen;
    }

    /** Asks the map's find-a-friend dialog for the friend with this phone number. */
    private static void findFriend(EventScreen screen, String phoneNumber) throws Exception {
        screen.page().findViewById(R.id.map_add_user).performClick();
        passTime(3);
        // The dialog is found through its fragment's tag on the platform fragment manager; if it
        // has not been added yet, the lookup returns null and the cast chain throws.
        View dialog = ((DialogFragment) screen.activity.getFragmentManager().findFragmentByTag("FindFriendDialog")).getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.find_friend_phone_number)).setText(phoneNumber);
        dialog.findViewById(R.id.find_friend_dialog_btn_done).performClick();
        passTime();
    }

    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) throws ReflectiveOperationException {
        // GoogleMap keeps its markers in a private field named markers, read by reflection; the
        // list returned is the map's own, so later changes show in it.
        java.lang.reflect.Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map);
    }

    static Marker titled(GoogleMap map, String title) throws ReflectiveOperationException {
        // The first marker with this exact title is returned; no match fails the test rather than
        // returning null.
        for (Marker marker : markers(map)) if (title.equals(marker.getTitle())) return marker;
        throw new AssertionError("no marker " + title);
    }

    static Marker marker(String label) {
        // The lookup throws if no SingleEvent is on the bus yet, so it needs an opened event
        // screen.
        for (MapLocations location : EventBus.getDefault().getStickyEvent(SingleEvent.class).getMapLocations()) {
            if (label.equals(location.getLabel())) return location.getExternalMarkerReference();
        }
        throw new AssertionError("no pin " + label);
    }

    static GoogleMap map(View page) throws InterruptedException {
        final GoogleMap[] map = new GoogleMap[1];
        // The map is handed to the callback through the main looper; passTime(2) runs it, and a
        // map that is not ready by then fails the assertNotNull.
        view(page, MapView.class).getMapAsync(m -> map[0] = m);
        passTime(2);
        assertNotNull(map[0]);
        return map[0];
    }

    /** The marker's info window: the map view's last child. */
    static View infoWindow(View page) {
        MapView view = view(page, MapView.class);
        // The info window is taken to be the view most recently added to the map view.
        return view.getChildAt(view.getChildCount() - 1);
    }

    static void locateUserAt(double lat, double lon) {
        // Both permissions are granted before the fix is sent, so the app's permission checks pass
        // when it reads the location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The fix is handed to Robolectric's location manager shadow, which keeps it as the last
        // known location for GPS and delivers it to registered listeners.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
