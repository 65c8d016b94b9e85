/*
 * Renders one entry of a festival timeline as a coloured location header, a date label, a share
 * button and a container of child views. setModel fills them from an MFSingleItem. With a lineup,
 * the matching area supplies the header name and colour, and the performance supplies one view per
 * artist (plus a SoundCloud view for artists with a URL) or one view for the performance itself.
 * With images, a gallery is added and the share button hidden. The date is formatted in the
 * event's time zone and shortened or hidden by the area's hide mode.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Artists;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.myFestival.MFSingleItem;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.view.myEvents.MyEventGoingShare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class MFSingleItemView extends LinearLayout {

    private SingleEvent event;
    private Performances performance;
    private Lineup lineup;

    private LocationTopBoxView locationTopBox;
    private LinearLayout container;

    private Text topBoxHour;

    private Button share;


    public MFSingleItemView(Context context) {
        super(context);
        init();
    }

    public MFSingleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MFSingleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.my_festival_single_item, this);
        locationTopBox = findViewById(R.id.my_festival_item_top_location_box);
        topBoxHour = findViewById(R.id.my_festival_item_hour);
        share = findViewById(R.id.my_festival_share_button);
        container = findViewById(R.id.my_festival_container);
    }

    /**
     * The view can be filled again with another item: the share button is reset to VISIBLE and the
     * container is cleared before children are added. Without a lineup, the header shows the
     * my_photos string on black.
     */
    public void setModel(final MFSingleItem item) {
        this.event = item.getEvent();

        this.lineup = item.getLineup();

        share.setVisibility(VISIBLE);
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo sharing is offered in the popup only when the event has a theme that
                // enables it.
                PopupMenu popup = new ShareMyEventPopUp(getContext(), share, false, (event.getTheme() != null && event.getTheme().isEnablePhotoSharing()));
                final ArrayList<MFSingleItem> lsItems = new ArrayList<>();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item1) {
                        // The item is posted sticky for every menu choice, before the switch, and
                        // MyEventGoingShare is then started with smType 1 for the Twitter entry or
                        // 3 for the Messenger entry.
                        EventBus.getDefault().postSticky(item);
                        switch (item1.getItemId()) {
                            case R.id.menu_my_event_share_twitter: {
                                Intent shareImage = new Intent(getContext(), MyEventGoingShare.class);
                                shareImage.putExtra("smType", 1);
                                getContext().startActivity(shareImage);
                                break;
                            }
                            case R.id.menu_my_event_share_messenger: {
                                Intent shareImage = new Intent(getContext(), MyEventGoingShare.class);
                                shareImage.putExtra("smType", 3);
                                getContext().startActivity(shareImage);
                                break;
                            }
                        }

                        return true;
                    }
                });
                popup.show();
            }
        });

        String topBoxText = getContext().getString(R.string.my_photos);
        String color = "#000000";

        container.removeAllViews();
        if (lineup != null && container.getChildCount() == 0) {

            performance = event.getPerformanceForLineup(lineup);

            // The area is used without a null check, so the lineup must belong to one of the
            // event's areas.
            Areas area = event.getAreaForLineup(lineup);
            topBoxText = area.getName();
            color = area.getColour();

            List<Artists> artists = performance.getArtists();

            // With an empty artist list, a single view describes the performance itself, drawn in
            // the area's colour.
            if (artists.size() == 0) {
                MyFestivalEventView eventView = new MyFestivalEventView(getContext());
                eventView.setModel(performance, area.getColour());
                container.addView(eventView);
            } else {
                for (Artists artist : artists) {
                    MyFestivalEventView eventView = new MyFestivalEventView(getContext());
                    eventView.setModel(artist.getArtist(), area.getColour());
                    container.addView(eventView);

                    if (artist.getArtist().getSoundcloudUrl() != null) {
                        MyFestivalSoundCloud tmp = new MyFestivalSoundCloud(getContext());
                        container.addView(tmp);
                        // The SoundCloud view is added to the container before its URL is set.
                        tmp.setUrlFixedHeight(artist.getArtist().getSoundcloudUrl());
                    }
                }
            }
        }

        setTopBoxText(topBoxText);
        locationTopBox.setBackgroundColor(color);

        ArrayList<Images> lsImages = item.getLsImages();
        if (lsImages != null && lsImages.size() > 0) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so entries with
            // and without photos stay aligned.
            share.setVisibility(INVISIBLE);
            MyFestivalGalleryView gallery = new MyFestivalGalleryView(getContext());
            gallery.setGallery(lsImages);
            container.addView(gallery);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(item.getDate());

        // Quoted parts are literal, so the result is the day, a newline, then the time in bold:
        // "Fri 05\n<b>21:30</b>", or "Fri 05\n<b>9:30PM</b>" in 12-hour mode. In a payment-blocked
        // area the bold part is empty and no time appears.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EE dd'\n<b>'HH:mm'</b>'");
        if (!DateFormat.is24HourFormat(getContext())) {
            dateFormat = new SimpleDateFormat("EE dd'\n<b>'h:mma'</b>'");
        }
        if (event.getAreaForLineup(item.getLineup()) != null &&
                Utils.isPaymentBlocked(event.getAreaForLineup(item.getLineup()))) {
            dateFormat = new SimpleDateFormat("EE dd'\n<b></b>'");
        }

        // TimeZone.getTimeZone falls back to GMT when the event's zone ID is not recognised.
        dateFormat.setTimeZone(TimeZone.getTimeZone(event.getTz()));
        String newDate = dateFormat.format(calendar.getTime());

        // The part before the line break is the day part, such as "Fri 05".
        String shortDate = newDate.substring(0, newDate.indexOf('\n'));

        // HIDE_DATE_TIME hides the label but keeps its space. HIDE_ONLY_TIME and
        // SHOW_ALPHABETICALLY show only the day part, and only when hideTimes() is also true.
        // Every other case, including a lineup with no area, shows the full day and time.
        if (event.getAreaForLineup(item.getLineup()) != null && event.getAreaForLineup(item.getLineup()).getHideMode() == Areas.HideMode.HIDE_DATE_TIME) {
            topBoxHour.setVisibility(INVISIBLE);
        } else if (event.getAreaForLineup(item.getLineup()) != null && event.getAreaForLineup(item.getLineup()).getHideMode() == Areas.HideMode.HIDE_ONLY_TIME && event.getAreaForLineup(item.getLineup()).hideTimes()) {
            topBoxHour.setText(Html.fromHtml(shortDate));
            topBoxHour.setVisibility(VISIBLE);
        } else if (event.getAreaForLineup(item.getLineup()) != null && event.getAreaForLineup(item.getLineup()).getHideMode() == Areas.HideMode.SHOW_ALPHABETICALLY && event.getAreaForLineup(item.getLineup()).hideTimes()) {
            topBoxHour.setText(Html.fromHtml(shortDate));
            topBoxHour.setVisibility(VISIBLE);
        } else {
            topBoxHour.setText(Html.fromHtml(newDate));
            topBoxHour.setVisibility(VISIBLE);
        }
    }

    /**
     * setModel calls this with the area name or the my_photos string; a later call replaces that
     * header text.
     */
    public void setTopBoxText(String text) {
        locationTopBox.setText(text);
    }
}
