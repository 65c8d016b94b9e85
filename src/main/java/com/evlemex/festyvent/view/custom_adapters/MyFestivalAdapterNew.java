/*
 * Builds the rows of a RecyclerView: a header at position 0, then one row per lineup entry, or a
 * single prompt row when the list is empty in "my festival" mode and the favourite button is
 * enabled. Rows draw shared state from EventBus sticky events (the current SingleEvent,
 * UserHasPaidLineupTimes, ActivatedSchedulesResponse, ServerUser). Resource flags give defaults,
 * and Utils.getConf() overrides them when its field is non-null. Tapping a row's going button
 * posts an AttendableEvent, updates attandingList and rebinds that row. The ServerUser subscriber
 * clears attendance when the user becomes null. The nested holders read the adapter's private
 * fields directly, so they share its context, inflater, event and lists.
 */
package com.evlemex.festyvent.view.custom_adapters;

import agency.tango.android.avatarview.IImageLoader;
import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Artists;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.user.FlaggedAsAttending;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.PerformanceLineupStage;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ActivatedSchedulesResponse;
import com.evlemex.festyvent.tools.bus.AttendableEvent;
import com.evlemex.festyvent.tools.bus.ChangeEventTab;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.EventMyNewFestivalFragment;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyFestivalAdapterNew extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Entries shown as cells; adapter position p maps to index p-1 because the header takes
     * position 0.
     */
    private List<Lineup> lineupList;
    /**
     * Checked with contains, so membership depends on Lineup.equals; going-button taps add and
     * remove entries in place.
     */
    private List<Lineup> attandingList;
    /**
     * When null, tapping an unchecked going button opens the login screen instead of posting an
     * attendance event.
     */
    private ServerUser user;
    private LayoutInflater inflater;
    /**
     * Enables both the empty-state prompt row and the share button in the header.
     */
    private boolean myfestivent;
    /**
     * Starts from the hideAddFavourite resource and is replaced by the config value when that is
     * set; read by both getItemViewType and getItemCount, so the two stay consistent.
     */
    private boolean favouriteButtonEnabled;

    /**
     * Reads the sticky SingleEvent once, at construction. bindCell may later reassign it.
     * Attendance toggles post event.
     */
    SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

    /**
     * Handed to the header holder for the share button; may be null, which the click handler
     * checks.
     */
    private EventMyNewFestivalFragment.ShareButtonListener listener = null;

    /**
     * The header row is only bound when this is set; setting it does not refresh any rows.
     */
    private TabOverride tab;

    /**
     * Inserted after every "~" in the header image path, e.g. "top~.png" with day 2 becomes
     * "top~2.png".
     */
    private int current_day = 0;


    public void setTab(TabOverride tab) {
        this.tab = tab;
    }

    /**
     * Takes the lists as given, without copying, so attendance taps change the caller's
     * attandingList.
     */
    public MyFestivalAdapterNew(List<Lineup> lineupList, List<Lineup> attandingList, ServerUser user, Context context, boolean myfestivent, EventMyNewFestivalFragment.ShareButtonListener sharelistener, int day) {
        current_day = day;
        this.lineupList = lineupList;
        this.context = context;
        this.attandingList = attandingList;
        this.user = user;
        // The inflater is kept for the holders, which use it for rows and friend avatars.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.myfestivent = myfestivent;
        this.listener = sharelistener;


        // The resource default applies unless the config holds a non-null hideAddFavourite.
        favouriteButtonEnabled = !context.getResources().getBoolean(R.bool.hideAddFavourite);
        AppConfigurations conf = Utils.getConf();
        if(conf!=null && conf.hideAddFavourite!=null){
            favouriteButtonEnabled = !conf.hideAddFavourite;
        }


    }

    public MyFestivalAdapterNew(List<Lineup> lineupList, List<Lineup> attandingList, ServerUser user, Context context, boolean myfestivent, EventMyNewFestivalFragment.ShareButtonListener sharelistener) {
        this(lineupList, attandingList, user, context, myfestivent, sharelistener, 0);


    }

    /**
     * Position 0 is always the header (type 2). When the list is empty in my-festival mode with
     * the favourite button enabled, position 1 is the prompt (type 3). Any other position is a
     * lineup cell (type 1). These values must match the cases in onCreateViewHolder and
     * onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return 2;
        }else if((lineupList.size() == 0 && myfestivent) && favouriteButtonEnabled){
            return 3;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

       switch (viewType){

           // Inflating with a null root drops the layout params from the XML root, so each bind
           // method sets its own LayoutParams.
           case 1: return new CellHolder(inflater.inflate(R.layout.adapter_my_festival_new,null));
           case 2: return new HeaderImageHolder(inflater.inflate(R.layout.fragment_locations_list_image_holder,null));
           case 3: return new FavouriteButtonHolder(inflater.inflate(R.layout.my_festyvent_favourite_holder,null));

           // Only the three types from getItemViewType reach this switch.
           default:
               return null;
       }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is worked out again from the position, not read from the holder, so the cast
        // below relies on the same rules.
        int type = getItemViewType(position);

        switch (type){
            case 1:{
                ((CellHolder)holder).bindCell(lineupList.get(position-1),this,position);
                break;
            }
            case 2:{
                HeaderImageHolder header = (HeaderImageHolder) holder;
                // Without a tab the recycled header keeps whatever it last showed.
                if (tab != null) {
                    String buttonColor = "#000000";
                    String textColor = "#ffffff";
                    // The theme colours are used only when both the secondary and text colours are
                    // present; otherwise the button stays black with white text.
                    if (event != null && event.getTheme() != null && event.getTheme().getSecondaryColour() != null && event.getTheme().getTextColour() != null) {
                        buttonColor = event.getTheme().getSecondaryColour();
                        textColor = event.getTheme().getTextColour();
                    }
                    // Each "~" in the header image path is followed by the current day number.
                    header.bindHeaderImage(tab.getHeaderImage().replace("~", "~" + current_day), tab.getHeaderText(),myfestivent,buttonColor,textColor,listener,context);

                }
                break;
            }
            case 3:{
                FavouriteButtonHolder header = (FavouriteButtonHolder) holder;
                // The event may still be null here; bindFavourite then leaves the button's default
                // colours.
                header.bindFavourite(context,event);
                break;
            }
        }
    }

    /**
     * The empty prompt case gives exactly two items, header and prompt. Otherwise the count is one
     * header plus one per entry, e.g. 3 entries give 4 items.
     */
    @Override
    public int getItemCount() {
        if((lineupList.size() == 0 && myfestivent) && favouriteButtonEnabled){
        return 2;
        }
        return lineupList.size()+1;
    }

    /**
     * Converts 20dp to whole pixels, truncated, e.g. 40 on a screen with density 2.0.
     */
    public int getMargin20() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20, context.getResources().getDisplayMetrics());


    }

    /**
     * Only the stored day changes; the header image uses it on its next bind.
     */
    public void setDay(int currDay) {
        current_day = currDay;
    }

    /**
     * A static nested class can still reach the adapter's private fields through the adapter
     * passed into bindCell.
     */
    static class CellHolder extends RecyclerView.ViewHolder {

        Text title;
        Text time;
        Text stage;
        ImageButton imageGoing;
        ImageView image;
        LinearLayout wrapper;

        RelativeLayout bannerWrapper;
        ImageView bannerImg;
        LinearLayout friendsGoing;
        LinearLayout mainWrapper;

        /**
         * Each holder gets its own Picasso-backed loader, used for the friend avatars.
         */
        private IImageLoader imageLoader;

        public CellHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.adapter_performer_image);
            title = (Text) itemView.findViewById(R.id.adapter_performer_name);
            time = (Text) itemView.findViewById(R.id.adapter_performer_time);
            stage = (Text) itemView.findViewById(R.id.adapter_performer_stage);
            imageGoing = (ImageButton) itemView.findViewById(R.id.adapter_performer_going);
            wrapper = (LinearLayout) itemView.findViewById(R.id.performance_wrapper);
            mainWrapper = (LinearLayout) itemView.findViewById(R.id.mainWrapper);

            bannerWrapper = (RelativeLayout) itemView.findViewById(R.id.banner);
            bannerImg = (ImageView) itemView.findViewById(R.id.bannerImage);
            friendsGoing = (LinearLayout) itemView.findViewById(R.id.friends_going);
            imageLoader = new PicassoLoader();




        }

        /**
         * Every view is set on each call because holders are recycled. The order matters: the time
         * text is built in full first, then the end time may be dropped, then the hide modes may
         * replace it.
         */
        public void bindCell(final Lineup lineup, final MyFestivalAdapterNew myFestivalAdapterNew, final int position) {

            Resources r = myFestivalAdapterNew.context.getResources();
            // Margins of 15dp at the sides and 7.5dp above and below, e.g. 30px and 15px at
            // density 2.0.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
            int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.5f, r.getDisplayMetrics());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(px, py, px, py);
            mainWrapper.setLayoutParams(lp);


            // Past entries are dimmed to 20% opacity and cannot be toggled; the else branch
            // restores both for a recycled holder.
            if (lineup.isPast()) {
                imageGoing.setEnabled(false);
                wrapper.setAlpha((float) 0.2);
            } else {
                imageGoing.setEnabled(true);
                wrapper.setAlpha((float) 1.0);
            }


                title.setText(lineup.getName());
            if (Build.VERSION.SDK_INT >= 21)
            title.setLetterSpacing(0.05f);

            // New formatters on every bind. "h:mma" gives e.g. "9:30PM" and "EEEE" gives the full
            // weekday name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat12 = new SimpleDateFormat("h:mma");
            SimpleDateFormat dateFormatDay = new SimpleDateFormat("EEEE");


            // Both branches set 12sp; only the pattern depends on the device's 24-hour setting.
            if (android.text.format.DateFormat.is24HourFormat(myFestivalAdapterNew.context) == false) {
                dateFormat = dateFormat12;
                time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }

            // Fetches the sticky event if construction found none; the stored result is shared by
            // later binds and the click handlers.
            if (myFestivalAdapterNew.event == null) {
                myFestivalAdapterNew.event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            }
            // Without an event time zone, both formatters use the device's default zone.
            if (myFestivalAdapterNew.event != null && myFestivalAdapterNew.event.getTz() != null) {
                TimeZone timeZone = TimeZone.getTimeZone(myFestivalAdapterNew.event.getTz());
                dateFormat.setTimeZone(timeZone);
                dateFormatDay.setTimeZone(timeZone);
            }
            // For example "Saturday, 21:00 - 22:30", with start and end taken from the official
            // times.
            time.setText(dateFormatDay.format(lineup.getOfficialStart()) + ", " + dateFormat.format(lineup.getOfficialStart()) + " - " + dateFormat.format(lineup.getOfficialEnd()));

            //For one Festyvent
            boolean showEndTime = myFestivalAdapterNew.context.getResources().getBoolean(R.bool.showEndTime);

            // A non-null config value overrides the showEndTime resource.
            AppConfigurations conf = Utils.getConf();
            if(conf!=null && conf.showEndTime!=null){
                showEndTime = conf.showEndTime;
            }

            // Keeps the weekday and start only, e.g. "Saturday, 21:00".
            if (!showEndTime){
                time.setText(dateFormatDay.format(lineup.getOfficialStart()) + ", " + dateFormat.format(lineup.getOfficialStart()));
            }

            // The stage label is the name of the area the event assigns to this entry.
            if (myFestivalAdapterNew.event != null) {
                stage.setText(myFestivalAdapterNew.event.getAreaForLineup(lineup).getName());
            }


            // When the paid-times sticky exists, the hide rules below are skipped and the full
            // time text stays.
            UserHasPaidLineupTimes hasPaidLineupTimes = EventBus.getDefault().getStickyEvent(UserHasPaidLineupTimes.class);
            if (hasPaidLineupTimes == null ) {
                if (myFestivalAdapterNew.event != null) {
                    Areas area = myFestivalAdapterNew.event.getAreaForLineup(lineup);
                    Areas.HideMode mode = area.getHideMode();

                    // Hiding applies when the area flag is set, or when its description's
                    // hideTimesForPerformances equals "payments".
                    boolean hideMode = false;
                    if (area.getHideTimesForPerformances() || (area.getAreaDescription() != null && area.getAreaDescription().getHideTimesForPerformances() != null && area.getAreaDescription().getHideTimesForPerformances().equals("payments")))
                        hideMode = true;
                    // With hiding on and ONLY_TIME, the weekday is dropped but the times stay.
                    if (hideMode&& mode == Areas.HideMode.ONLY_TIME) {
                        //the time is in local format...
                        time.setText(dateFormat.format(lineup.getOfficialStart()) + " - " + dateFormat.format(lineup.getOfficialEnd()));
                            //For one Festyvent
                            if (!showEndTime){
                                time.setText(dateFormat.format(lineup.getOfficialStart()));
                        }
                    }else if ((hideMode&& mode == Areas.HideMode.HIDE_DATE_TIME) || (mode == Areas.HideMode.COMPLETELY)){
                        // The text is cleared for HIDE_DATE_TIME when hiding is on, and for
                        // COMPLETELY whether or not it is.
                        time.setText("");
                    }
                    else if ((hideMode&& mode == Areas.HideMode.HIDE_ONLY_TIME) || (mode == Areas.HideMode.SHOW_ALPHABETICALLY)){

                        // Only the weekday remains for HIDE_ONLY_TIME when hiding is on, and for
                        // SHOW_ALPHABETICALLY in any case; other modes keep the earlier text.
                        time.setText(dateFormatDay.format(lineup.getOfficialStart()));
                    }


                }
            }

            // The icon and the click action both come from current membership, so a rebind after a
            // tap flips them.
            if (myFestivalAdapterNew.attandingList.contains(lineup)) {
                imageGoing.setImageDrawable(myFestivalAdapterNew.context.getResources().getDrawable(R.drawable.going_checked));

                imageGoing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The local list changes at once and the row is rebound. The posted event
                        // carries the lineup and the current event.
                        EventBus.getDefault().post(new AttendableEvent(lineup, myFestivalAdapterNew.event, false));
                        myFestivalAdapterNew.attandingList.remove(lineup);
                        // The position captured at bind time is used, so the rebind targets the
                        // row as it was then.
                        myFestivalAdapterNew.notifyItemChanged(position);
                    }
                });
            } else {
                imageGoing.setImageDrawable(myFestivalAdapterNew.context.getResources().getDrawable(R.drawable.going_unchecked));
                // Only a signed-in user can add attendance; with no user the button leads to
                // login.
                if (myFestivalAdapterNew.user != null) {
                    imageGoing.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The final argument is true when adding and false when removing.
                            EventBus.getDefault().post(new AttendableEvent(lineup, myFestivalAdapterNew.event, true));
                            myFestivalAdapterNew.attandingList.add(lineup);
                            myFestivalAdapterNew.notifyItemChanged(position);

                        }
                    });

                } else {
                    imageGoing.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent loginIntent = new Intent(myFestivalAdapterNew.context, LoginUserActivity.class);
                            myFestivalAdapterNew.context.startActivity(loginIntent);
                        }
                    });
                }
            }

            // A null image clears the view to transparent so a recycled row does not keep the
            // previous picture.
            String featureImage = getFeatureImage(lineup.getPerformance());
            if (featureImage != null) {

                CustomImageWrapper.displayImage(featureImage, image);


            } else {
                image.setImageResource(android.R.color.transparent);
            }

            // With no sticky response or no shared schedules, the loop runs over an empty list and
            // no avatars appear.
            ActivatedSchedulesResponse activatedSchedulesResponse = EventBus.getDefault().getStickyEvent(ActivatedSchedulesResponse.class);
            ArrayList<FlaggedAsAttending> sharedSchedules = new ArrayList<>();
            if (activatedSchedulesResponse != null && activatedSchedulesResponse.getSharedSchedules() != null) {
                sharedSchedules = activatedSchedulesResponse.getSharedSchedules();
            }

            // Avatars from the recycled row's previous entry are removed before new ones are
            // added.
            friendsGoing.removeAllViews();
            boolean isSomeExist = false;
            for (FlaggedAsAttending userFlag : sharedSchedules) {
                if (userFlag.containLineup(lineup)) {
                    // One avatar is added for each shared schedule that contains this entry.
                    View friendAttend = myFestivalAdapterNew.inflater.inflate(R.layout.avatar_view_wrapper, null);
                    AvatarView avatarView = (AvatarView) friendAttend.findViewById(R.id.avatarView);
                    String fUserName = userFlag.getUserName();
                    String name = getSafeUsername(fUserName);
                    // No image URL is passed, only the cleaned name.
                    imageLoader.loadImage(avatarView, (String) null, name);
                    friendsGoing.addView(friendAttend);
                    isSomeExist = true;
                }
            }
            if (isSomeExist)
                friendsGoing.setVisibility(View.VISIBLE);

            // Tapping the row opens a performance screen for this entry's performance.
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent;
                    // The resource flag gives the default, and a non-null config value replaces it
                    // at click time.
                    boolean performanceNewViewEnabled = myFestivalAdapterNew.context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                    AppConfigurations appConfigurations = Utils.getConf();
                    if(appConfigurations!=null && appConfigurations.performanceNewViewEnabled!=null){
                        performanceNewViewEnabled = appConfigurations.performanceNewViewEnabled;
                    }

                    // The new screen also needs the entry's area, so it is offered only when the
                    // event is known. The stage data is posted sticky before the activity starts
                    // so the new screen can read it.
                    if(performanceNewViewEnabled && myFestivalAdapterNew.event != null){

                        intent = new Intent(myFestivalAdapterNew.context, PerformanceNewViewActivity.class);
                        Areas lineupArea = myFestivalAdapterNew.event.getAreaForLineup(lineup);
                        PerformanceLineupStage performanceLineupStage = new PerformanceLineupStage(lineup, lineupArea);
                        EventBus.getDefault().postSticky(performanceLineupStage);
                    }else{
                        intent = new Intent(myFestivalAdapterNew.context, PerformanceViewActivity.class);
                    }

                    // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Both target screens receive the performance id under the same key.
                    intent.putExtra("performance_id",lineup.getPerformance().getId());
                    myFestivalAdapterNew.context.startActivity(intent);

                }
            });

            Performances perf = lineup.getPerformance();
            // With no performance, the banner views keep their previous state.
            if (perf == null)
                return;
            com.evlemex.festyvent.model.event.URL banner = perf.getBanner();



            if (banner == null) {
                bannerWrapper.setVisibility(View.GONE);

            } else {

                // The banner name carries its colour after the "banner:" prefix, e.g.
                // "banner:#00AA00" gives "#00AA00" for Color.parseColor.
                String banner_color = banner.getName().split("banner:")[1];

                String uri = banner.getLink();

                bannerWrapper.setVisibility(View.VISIBLE);
                bannerWrapper.setBackgroundColor(Color.parseColor(banner_color));

                CustomImageWrapper.displayImage(uri, bannerImg);


            }
        }

        /**
         * Returns "!" for null or empty input. Otherwise it cuts the name to start at its first
         * letter, e.g. "__max" becomes "max". A name with no letters, such as "123", is returned
         * unchanged.
         */
        private String getSafeUsername(String name) {
            if(name == null || name.isEmpty()){
                return "!";
            }
            for(int i=0; i<name.length(); i++){
                char c = name.charAt(i);
                if ((Character.isLetter(c))) {
                        return name.substring(i);
                }
            }
            return name;
        }
    }

    /**
     * The performance's ARTIST_CELL image always wins when its URI is non-empty. Otherwise, with
     * exactly one artist, that artist's GRID_ARTIST_IMAGE is used. With several artists, the
     * primary artist's image is used. With no artists, or a null performance or artist list, the
     * result is null. An image with an empty URI counts as missing.
     */
    private static String getFeatureImage(Performances performance) {
        if (performance != null && performance.getArtists() != null) {
            ArrayList<Artists> list = performance.getArtists();
            if (list.size() == 0) {
                if (performance.getImage("ARTIST_CELL") != null && !performance.getImage("ARTIST_CELL").getUri().isEmpty()) {
                    return performance.getImage("ARTIST_CELL").getUri();
                }else return null;
            } else if (list.size() == 1) {
                if (performance.getImage("ARTIST_CELL") != null && !performance.getImage("ARTIST_CELL").getUri().isEmpty())
                    return performance.getImage("ARTIST_CELL").getUri();

                if (list.get(0).getArtist().getImage("GRID_ARTIST_IMAGE") != null && !list.get(0).getArtist().getImage("GRID_ARTIST_IMAGE").getUri().isEmpty()) {
                    return list.get(0).getArtist().getImage("GRID_ARTIST_IMAGE").getUri();
                } else return null;
            } else {
                Artist artist = performance.getPrimaryArtist();
                if (performance.getImage("ARTIST_CELL") != null && !performance.getImage("ARTIST_CELL").getUri().isEmpty()) {
                    return performance.getImage("ARTIST_CELL").getUri();
                } else if (artist != null && artist.getImage("GRID_ARTIST_IMAGE") != null && !artist.getImage("GRID_ARTIST_IMAGE").getUri().isEmpty()) {
                    return artist.getImage("GRID_ARTIST_IMAGE").getUri();
                } else return null;
            }
        }

        return null;
    }

    /**
     * Holds the list's top row: an optional image, optional text and the share-favourites button.
     */
    static class HeaderImageHolder extends RecyclerView.ViewHolder {


        private ImageView imageView;
        private Text description;
        private LinearLayout linearLayout;
        private Button shareButton;



        public HeaderImageHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.locations_list_item_header_image);
            this.description = (Text) itemView.findViewById(R.id.locations_list_item_header_description);
            this.linearLayout = (LinearLayout) itemView.findViewById(R.id.image_holder_wrapper);
            this.shareButton = (Button) itemView.findViewById(R.id.share_favourites_button);


        }

        /**
         * An empty image path or text hides the matching view instead of binding it.
         */
        public void bindHeaderImage(String Image, String Text, boolean myFestivent, String buttonColor,String textColor, final EventMyNewFestivalFragment.ShareButtonListener listener, Context context){

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(lp);

            if (Image == null || Image.isEmpty())
                this.imageView.setVisibility(View.GONE);
            else
                CustomImageWrapper.displayImage(Image, this.imageView);



            if (Text == null || Text.isEmpty())
                this.description.setVisibility(View.GONE);
            else {
                description.setText(Text);
                // The header text colour comes from a string resource, replaced by the config
                // value when set, and must parse as a colour.
                String headerTextColorString = context.getResources().getString(R.string.headerTextColor);

                AppConfigurations appconf = Utils.getConf();
                if(appconf!=null && appconf.headerTextColor!=null){
                    headerTextColorString = appconf.headerTextColor;
                }

                int headerColor = Color.parseColor(headerTextColorString);

                description.setTextColor(headerColor);
                if (Build.VERSION.SDK_INT >= 21)
                    description.setLetterSpacing(0.08f);

                // Adds 0.8dp of extra spacing with multiplier 1.
                description.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.8f, context.getResources().getDisplayMetrics()),1);
                 // TODO - check on smaller devices

            }

            // Text size and colour are applied even when the description was hidden above.
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
            String headerTextColorString = context.getResources().getString(R.string.headerTextColor);

            AppConfigurations appconf = Utils.getConf();
            if(appconf!=null && appconf.headerTextColor!=null){
                headerTextColorString = appconf.headerTextColor;
            }

            int headerColor = Color.parseColor(headerTextColorString);

            description.setTextColor(headerColor);
            // Sign-in here is judged from the sticky ServerUser, not the adapter's user field.
            ServerUser currentUser = EventBus.getDefault().getStickyEvent(ServerUser.class);

            boolean shareFavourites = context.getResources().getBoolean(R.bool.shareFavouritesEnabled);

            AppConfigurations conf = Utils.getConf();
            if(conf!=null && conf.shareFavouritesEnabled!=null){
                shareFavourites = conf.shareFavouritesEnabled;
            }

            // The share button appears only in my-festival mode, for a user with at least one
            // flagged attendance, when sharing is enabled by resource or config.
            if (myFestivent && (currentUser != null && currentUser.getFlaggedAsAttending() != null && currentUser.getFlaggedAsAttending().size() > 0) && shareFavourites) {

                this.shareButton.setVisibility(View.VISIBLE);
                setColorsToButton(buttonColor,textColor);

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.shareButtonClicked();
                        }
                    }
                });

            }
        }

        //TODO: finish colors
        private void setColorsToButton(String backgroundColor, final String textColor){

            // An empty or null background uses a fixed fallback colour; the text colour changes
            // only when one is given.
            if(backgroundColor==null || backgroundColor.equals(""))
                shareButton.setBackgroundColor(Color.parseColor("#8c0032"));
            else
                shareButton.setBackgroundColor(Color.parseColor(backgroundColor));

            if(textColor!=null && !textColor.equals(""))
                shareButton.setTextColor(Color.parseColor(textColor));


        }



    }

    /**
     * Holds the prompt shown in place of cells when no favourites exist.
     */
    static class FavouriteButtonHolder extends RecyclerView.ViewHolder {

        private LinearLayout linearLayout;
        private Button noFavourite;

        public FavouriteButtonHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.favourite_wrapper);
            noFavourite = (Button) itemView.findViewById(R.id.festyvent_favourite_button);
        }

        public void bindFavourite(Context context,SingleEvent event) {

            Resources r = context.getResources();
            // Margins of 30dp on the sides and bottom and 10dp on top, centred.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
            int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(px, py, px, px);
            lp.gravity = Gravity.CENTER;

            linearLayout.setLayoutParams(lp);

            noFavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks whichever EventBus subscriber handles ChangeEventTab to switch to the
                    // "TIMES" tab.
                    EventBus.getDefault().post(new ChangeEventTab("TIMES"));
                }
            });

            if (Build.VERSION.SDK_INT >= 21)
                noFavourite.setLetterSpacing(0.08f);

            // Theme colours are applied only when a secondary colour exists; a missing text colour
            // leaves the button's own text colour.
            if(event != null && event.getTheme()!=null && event.getTheme().getSecondaryColour() != null){
                setColorsToButton(event.getTheme().getSecondaryColour(),event.getTheme().getTextColour());
            }




        }

        //TODO: finish colors
        private void setColorsToButton(String backgroundColor, final String textColor){

            if(backgroundColor==null || backgroundColor.equals(""))
                noFavourite.setBackgroundColor(Color.parseColor("#8c0032"));
            else
                noFavourite.setBackgroundColor(Color.parseColor(backgroundColor));

            if(textColor!=null && !textColor.equals(""))
                noFavourite.setTextColor(Color.parseColor(textColor));


        }
    }

    /**
     * Called on the main thread only while this adapter is registered with EventBus. A non-null
     * user replaces the stored one without a refresh. A null user also empties the attendance list
     * and rebinds every row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        this.user = user;
        if (user == null) {
            attandingList = new ArrayList();
            notifyDataSetChanged();
        }


    }



}
