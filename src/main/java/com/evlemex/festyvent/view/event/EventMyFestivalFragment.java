/*
 * Builds the "My Festival" list for the current event: one row for each lineup the signed-in user
 * attends, plus photos from the device gallery either attached to the lineup whose time they fall
 * in or grouped into new one-hour rows. Sticky SingleEvent, ServerUser and UserLogout events, a
 * switch to visible, and a granted storage permission all lead to updateWithEventData. That method
 * resolves theme colours, rebuilds the rows and the list header, and then wires the header
 * buttons. The list can only be built once a SingleEvent has arrived, because colour and row
 * building read the event. The visibility flag decides whether building may show the storage
 * permission prompt.
 */
package com.evlemex.festyvent.view.event;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.myFestival.MFSingleItem;
import com.evlemex.festyvent.model.myFestival.TwitterPost;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.PhotoGalleryLookup;
import com.evlemex.festyvent.tools.bus.ChangeEventTab;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.view.myEvents.CreatePostcardActivity;
import com.evlemex.festyvent.view.myEvents.MyFestivalAdapter;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventMyFestivalFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;


    ListView lvItems;
    MyFestivalAdapter adapter;
    List<MFSingleItem> lsItems;
    SingleEvent event;
    FragmentActivity mActivity;
    HashMap<String,String> nameColorValues;
    private Button create_postcard;
    private Button no_favourites;
    /**
     * Taken from the sticky ServerUser when the fragment is constructed, replaced by the
     * ServerUser subscriber and set to null on logout; null means no one is signed in.
     */
    private ServerUser myUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
    private List<String> artistImagesUris;
    Map<String, String> mapColors;

    private String textColour;

    private int wt;
    private int ht;

    private View rootView;
    private String primaryColour;
    private String secondaryColour;

    private FrameLayout fragmentContainer;
    private FestyventApplication app;
    private Bundle firebaseBundle;

    private String[] imagesUriArray;

    /**
     * The header added by the last rebuild, kept so the next rebuild can remove it instead of
     * stacking a second header.
     */
    private View listHeader;


    private FirebaseAnalytics mFirebaseAnalytics;
    private Context context;

    /**
     * Null until setUserVisibleHint first runs; true only when the tab became visible before any
     * event arrived, so the first SingleEvent may then show the permission prompt.
     */
    Boolean visibleToUser;

    public EventMyFestivalFragment() {

    }
    /**
     * Requires event to be set, because setCustomColors and the row building both read it; with no
     * signed-in user the list holds only gallery photos.
     */
    private void loadConfigData(Boolean permissionRequestAllowed){
        setCustomColors();

        if (myUser != null) {
            initializeMyFestivalListView(myUser.getAttendingLineups(event, true), permissionRequestAllowed);
        } else {
            initializeMyFestivalListView(new ArrayList<Lineup>(), permissionRequestAllowed);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("view_item_list", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }


    /**
     * Must run after initializeMyFestivalListView, which creates or nulls the two buttons; a
     * button that was not created gets no listener.
     */
    private void setListeners(){
        if (create_postcard != null) {
            create_postcard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A signed-in user goes straight to postcard creation; anyone else is sent to
                    // login first.
                    if (myUser != null){
                        Intent intent = new Intent(mActivity, CreatePostcardActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mActivity, LoginUserActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        if (no_favourites != null) {
            no_favourites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The empty-state button posts a ChangeEventTab request naming the TIMES tab.
                    EventBus.getDefault().post(new ChangeEventTab("TIMES"));
                }
            });
        }
    }



 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_event_myfestival, container, false);

        lvItems = (ListView)rootView.findViewById(R.id.myfestival_list_view);

        fragmentContainer = (FrameLayout)rootView.findViewById(R.id.my_festival_fragment_wrapper);

     return rootView;
    }


    /**
     * Theme colours are used only when all three are present; if any one is missing, all three
     * fall back to the defaults together.
     */
    public void setCustomColors(){
        if (event.getTheme() != null) {
            if (event.getTheme().getPrimaryColour() != null && event.getTheme().getSecondaryColour() != null && event.getTheme().getTextColour() != null) {
                this.primaryColour = event.getTheme().getPrimaryColour();
                this.secondaryColour = event.getTheme().getSecondaryColour();
                this.textColour = event.getTheme().getTextColour();
            }
            else {
                this.primaryColour = "#0393c4";
                this.secondaryColour = "#8c0032";
                this.textColour = "#ffffff";
            }
        } else {
            this.primaryColour = "#0393c4";
            this.secondaryColour = "#8c0032";
            this.textColour = "#ffffff";
        }

        // Fall back to the default colours if the theme's can't be parsed
        try{
            Color.parseColor(this.primaryColour);
        }catch (IllegalArgumentException ex){
            this.primaryColour = "#0393c4";
            Color.parseColor(this.primaryColour);
        }
        try{
            Color.parseColor(this.secondaryColour);
        }catch (IllegalArgumentException ex){
            this.secondaryColour = "#8c0032";
            Color.parseColor(this.secondaryColour);
        }
        try{
            Color.parseColor(this.textColour);
        }catch (IllegalArgumentException ex){
            this.textColour = "#ffffff";
            Color.parseColor(this.textColour);
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView() {


        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart; because the subscribers are sticky, each
        // registration delivers the latest SingleEvent and ServerUser again and rebuilds the list.
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(mActivity);

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(mActivity);
    }

    /**
     * Colours and rows come first because setListeners attaches to buttons that the rebuild has
     * just created.
     */
    private void updateWithEventData(Boolean permissionRequestAllowed) {
        loadConfigData(permissionRequestAllowed);
        fillConfigData();
        setListeners();
    }



    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent event) {
        this.event=event;

        // The permission prompt is allowed only if the tab was shown before this event arrived.
        if (Boolean.TRUE.equals(visibleToUser)) {
            updateWithEventData(true);
        } else {
            updateWithEventData(false);
        }
    }

    @Subscribe(sticky=true,threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        myUser = user;

        // A user change rebuilds only once an event is known, and never shows the permission
        // prompt.
        if (event != null) {
            updateWithEventData(false);
        }
    }

    @Subscribe(sticky=true,threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout user){
        myUser = null;
        if (event != null) {
            updateWithEventData(false);
        }
    }

    /**
     * Saves the screen's pixel height and width in ht and wt.
     */
    private void displayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.ht = metrics.heightPixels;
        this.wt = metrics.widthPixels;
    }

    @Override
    public void onAttach(Activity activity) {
        // must call
        super.onAttach(activity);
        // save activity
        mActivity = (FragmentActivity) activity;

    }

    private void initializeMyFestivalListView(List<Lineup> lsLineups, Boolean permissionRequestAllowed) {

        // Every call starts from new collections, so rows from an earlier build never carry over.
        artistImagesUris = new ArrayList<>();
        nameColorValues=new HashMap<>();
        mapColors = new HashMap<>();

        lsItems = new ArrayList<>();

        for (Lineup l: lsLineups) {
            MFSingleItem newItem = new MFSingleItem(event, myUser, l);
            newItem.setTwitterPostModel(new TwitterPost("Just an example text and here is the #tag text with @text!"));

            lsItems.add(newItem);
        }

        // Gallery photos are read only when storage permission is already granted; otherwise only
        // lineup rows are shown.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor1 = PhotoGalleryLookup.getImagesForEvent(mActivity, event, false);

            MFSingleItem currentItem = null;

            // indexItem only grows across the whole cursor, so each photo is tested starting at
            // the row where the previous photo stopped.
            int indexItem = 0;

            while(cursor1.moveToNext()){
                // DATE_ADDED is in seconds, so it is multiplied by 1000 for Date; for example
                // 1700000000 becomes 1700000000000 ms.
                Date imageCreateDate = new Date(cursor1.getLong(cursor1.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))*1000L);
                boolean found = false;

                // Move indexItem forward, but never past the end of lsItems
                while(lsItems.size()>indexItem && imageCreateDate.before(lsItems.get(indexItem).getEventStartDate())) {
                    indexItem++;
                }

                // Example: a row from 14:00 to 15:00 and a photo at 14:30: the photo is not before
                // 14:00, so indexItem stays put, and it is before 15:00, so it joins that row.
                if (lsItems.size()>indexItem && imageCreateDate.before(lsItems.get(indexItem).getEventEndDate())) {
                    lsItems.get(indexItem).addImage(new Images("file://"+cursor1.getString(cursor1.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))));
                    found = true;
                }

                if (!found) {
                    // currentItem is the most recent hourly row created in this loop; the photo
                    // joins it only when strictly after its start and before its end.
                    if (currentItem != null && imageCreateDate.after(currentItem.getEventStartDate()) && imageCreateDate.before(currentItem.getEventEndDate())) {
                        currentItem.addImage(new Images("file://"+cursor1.getString(cursor1.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))));
                    }
                    else {
                        // New item spanning the hour in which the image was taken
                        Calendar start = Calendar.getInstance();
                        start.setTime(imageCreateDate);
                        start.set(Calendar.MINUTE,0);
                        start.set(Calendar.SECOND,0);
                        start.set(Calendar.MILLISECOND,0);
                        Calendar end = Calendar.getInstance();
                        end.setTime(imageCreateDate);
                        end.add(Calendar.HOUR,1);
                        end.set(Calendar.MINUTE,0);
                        end.set(Calendar.SECOND,0);
                        end.set(Calendar.MILLISECOND,0);
                        currentItem = new MFSingleItem(event, myUser, null);
                        currentItem.setEventStartDate(start.getTime());
                        currentItem.setEventEndDate(end.getTime());
                        currentItem.addImage(new Images("file://"+cursor1.getString(cursor1.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))));
                        lsItems.add(currentItem);
                    }

                }

            }
            // Closed once all photos have been read, releasing the query's resources.
            cursor1.close();
        }
        else {
            // Runtime permission requests exist only from API 23; they also need the caller's
            // approval and an attached activity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (permissionRequestAllowed && getActivity() != null) {
                    this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_STORAGE);
                }
            }
        }

        // Sorting by start date puts lineup rows and hourly photo rows in time order; each row
        // needs a non-null start date, or compareTo throws NullPointerException.
        Collections.sort(lsItems, new Comparator<MFSingleItem>() {
            @Override
            public int compare(MFSingleItem l1, MFSingleItem l2) {
                return l1.getEventStartDate().compareTo(l2.getEventStartDate());
            }
        });

        //Set the results into the adapter
        adapter = new MyFestivalAdapter(mActivity, R.layout.my_festival_single_item, lsItems);

        // 20 dp and 30 dp converted to pixels; at density 2.0 they become 40 and 60.
        int paddingHorizontal = Math.round(TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mActivity
                        .getResources().getDisplayMetrics()));
        int paddingHorizontalTop = Math.round(TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mActivity
                        .getResources().getDisplayMetrics()));

        // The old header is removed and the button fields are cleared, so the count checks below
        // see no headers and setListeners touches only buttons built in this pass.
        if (listHeader != null) {
            lvItems.removeHeaderView(listHeader);
        }
        create_postcard = null;
        no_favourites = null;

        LinearLayout header = new LinearLayout(mActivity);
        header.setOrientation(LinearLayout.VERTICAL);

        // The postcard button appears only when the event has a theme that does not hide it.
        if (lvItems.getHeaderViewsCount() == 0 &&  event.getTheme() != null && !event.getTheme().isHidePostcard()) {
            create_postcard = new Button(mActivity);
            displayMetrics();
            create_postcard.setPadding(paddingHorizontal, paddingHorizontal, paddingHorizontal, paddingHorizontal);
            create_postcard.setGravity(Gravity.CENTER);
            create_postcard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            create_postcard.setBackgroundColor(Color.parseColor(primaryColour));
            create_postcard.setTextColor(getResources().getColor(android.R.color.white));
            create_postcard.setText(R.string.create_postcard);

            // setCustomColors has already checked textColour, so a failure here just leaves the
            // white text set above.
            try{
                create_postcard.setTextColor(Color.parseColor(textColour));
            }catch (IllegalArgumentException ex){
            }

            header.addView(create_postcard);
        }

        // The empty-state button appears only when there are no lineup rows and no photo rows.
        if (lvItems.getHeaderViewsCount() == 0 &&  lsItems.size() == 0) {
            no_favourites = new Button(mActivity);
            displayMetrics();
            no_favourites.setPadding(paddingHorizontal, paddingHorizontal, paddingHorizontal, paddingHorizontal);
            no_favourites.setGravity(Gravity.CENTER);
            no_favourites.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            no_favourites.setBackgroundColor(Color.parseColor(primaryColour));
            no_favourites.setTextColor(getResources().getColor(android.R.color.white));
            no_favourites.setText(R.string.no_favourites);

            try{
                no_favourites.setTextColor(Color.parseColor(textColour));
            }catch (IllegalArgumentException ex){

            }

            header.addView(no_favourites);
        }

        // When both buttons are shown, the postcard button gets a bottom margin of the 30 dp value
        // to separate it from the empty-state button.
        if(no_favourites != null && create_postcard != null) {
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((LinearLayout.LayoutParams) layoutParams).setMargins(0, 0, 0, paddingHorizontalTop);
            create_postcard.setLayoutParams(layoutParams);
        }

        // The header is added before setAdapter, and the new header is saved for removal on the
        // next rebuild.
        lvItems.addHeaderView(header);
        listHeader = header;
        lvItems.setAdapter(adapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The flag is set only when the tab is shown before the event is known; when the event is
        // already there, the list is rebuilt right away with the prompt allowed.
        if (isVisibleToUser && event == null) {
            visibleToUser = true;
        }else {
            visibleToUser = false;
        }

        if (isVisibleToUser) {
            if (event != null) {
                updateWithEventData(true);
            }

            // The view is logged right away if analytics exists, or else from onAttach(Context),
            // which logs and clears the pending bundle.
            firebaseBundle = new Bundle();
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Favourites screen");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tab Name: ");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "FAVOURITES");

            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("MY_FAVOURITES", firebaseBundle);
                firebaseBundle = null;
            }

            FlurryAgent.logEvent("Viewing the MyFestyvent screen");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // After a grant the list is rebuilt with the prompt disabled, since the
                    // permission is now held and the gallery branch will run.
                    updateWithEventData(false);
                }
                return;
            }
        }
    }

    private void fillConfigData() {
    }
}
