/*
 * Shows one cell per date in the list, with a weekday abbreviation and a "month day" label
 * formatted from that date. When a cell's date equals the adapter's current date and there is more
 * than one date, the cell is highlighted using theme colours. Tapping any cell posts an
 * IncreaseDay event carrying its position on the default EventBus. Callers move the highlight with
 * setCurrentDate, which rebinds every cell. Whether each label shows comes from a resource
 * boolean, which the app configuration overrides when it sets a value.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.IncreaseDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class EventLocationDateAdapter extends RecyclerView.Adapter<EventLocationDateHolder> {
    /**
     * Both formatters are shared by every bind and use the device's default time zone unless the
     * five-argument constructor replaces it.
     */
    SimpleDateFormat dayFormater = new SimpleDateFormat("EEE");
    SimpleDateFormat dateFormater = new SimpleDateFormat("MMM dd");
    Context context;
    private ArrayList<Date> objects;
    /**
     * Compared with equals during binding, so it only highlights a cell when it matches a list
     * entry to the millisecond.
     */
    private Date currentDate;
    Theme theme;
    String tz;

    public EventLocationDateAdapter(Context context, ArrayList<Date> objects, Date currentDate, Theme theme) {
        this.context = context;
        this.objects = objects;
        this.currentDate = currentDate;
        this.theme = theme;
    }

    public EventLocationDateAdapter(Context context, ArrayList<Date> objects, Date currentDate, Theme theme, String tz) {
        this.context = context;
        this.objects = objects;
        this.currentDate = currentDate;
        this.theme = theme;
        this.tz = tz;
        // TimeZone.getTimeZone falls back to GMT for an unrecognised id, so a bad id silently
        // formats in GMT rather than failing.
        TimeZone timeZone = TimeZone.getTimeZone(tz);
        dayFormater.setTimeZone(timeZone);
        dateFormater.setTimeZone(timeZone);
    }

    @Override
    public EventLocationDateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.event_location_date_item, parent, false);
        // 70dp by 50dp is converted to pixels; for example,
        // density 2.0 gives 140 by 100 px.
        int mItemWidth = (int) (context.getResources().getDisplayMetrics().density * 70);
        int mRowHeight = (int) (context.getResources().getDisplayMetrics().density * 50);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(mItemWidth, mRowHeight));
        return new EventLocationDateHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EventLocationDateHolder holder, final int position) {
        Date date = objects.get(position);
        holder.dayPickerView.setText(dayFormater.format(date));
        holder.datePickerView.setText(dateFormater.format(date));

        // Color.parseColor throws IllegalArgumentException if the theme's text colour is not a
        // valid colour string.
        if (theme != null) {
            holder.dayPickerView.setTextColor(Color.parseColor(theme.getTextColour()));
            holder.datePickerView.setTextColor(Color.parseColor(theme.getTextColour()));
        }

        // The resource value is the default; a non-null configuration flag replaces it, so
        // configuration wins whenever it is set.
        boolean enableDay = context.getResources().getBoolean(R.bool.lineupDayEnabled);
        AppConfigurations conf = Utils.getConf();
        if (conf != null && conf.lineupDayEnabled != null) {
            enableDay = conf.lineupDayEnabled;
        }
        // A disabled label is hidden; nothing here sets it back to visible when the holder is
        // reused.
        if (!enableDay)
            holder.dayPickerView.setVisibility(View.GONE);
        boolean enableDate = context.getResources().getBoolean(R.bool.lineupDateEnabled);
        if (conf != null && conf.lineupDateEnabled != null) {
            enableDate = conf.lineupDateEnabled;
        }
        if (!enableDate)
            holder.datePickerView.setVisibility(View.GONE);
        // Day-only mode shows the weekday in capitals with 0.1em extra letter spacing; letter
        // spacing needs API 21 or later.
        if (enableDay && !enableDate) {
            holder.dayPickerView.setAllCaps(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.dayPickerView.setLetterSpacing(0.1f);
            }
        }

        // A list with a single date never highlights its cell, even when that date is current.
        if (date.equals(currentDate) && objects.size() > 1) {

            if (theme != null) {
                // The highlight goes on the weekday label when it is shown, otherwise on the date
                // label.
                Text label = enableDay ? holder.dayPickerView : holder.datePickerView;
                // With primary equal to secondary, the background follows the text colour (black
                // text such as "#000000" gives a black background, anything else white) and the
                // label text switches to the primary colour.
                if (theme.getPrimaryColour().equals(theme.getSecondaryColour())) {
                    if (Color.parseColor(theme.getTextColour()) == Color.BLACK) {
                        label.setBackgroundColor(Color.BLACK);
                    } else {
                        label.setBackgroundColor(Color.WHITE);
                    }
                    label.setTextColor(Color.parseColor(theme.getPrimaryColour()));
                } else if (theme.getPrimaryColour().equals(theme.getTextColour())) {
                    if (Color.parseColor(theme.getTextColour()) == Color.BLACK) {
                        label.setBackgroundColor(Color.BLACK);
                    } else {
                        label.setBackgroundColor(Color.WHITE);
                    }
                    label.setTextColor(Color.parseColor(theme.getSecondaryColour()));
                } else {
                    // With distinct colours, the primary colour fills the whole cell when both
                    // labels show, or only the single visible label.
                    if (enableDate && enableDay) {
                        holder.itemView.setBackgroundColor(Color.parseColor(theme.getPrimaryColour()));
                    } else if (enableDate) {
                        holder.datePickerView.setBackgroundColor(Color.parseColor(theme.getPrimaryColour()));
                    } else if (enableDay) {
                        holder.dayPickerView.setBackgroundColor(Color.parseColor(theme.getPrimaryColour()));
                    }
                }
            } else {
                // With no theme, the current cell is marked with a black background on the whole
                // item.
                holder.itemView.setBackgroundColor(Color.BLACK);
            }
        } else {
            // Non-current cells clear every background they might carry from an earlier bind of a
            // reused holder.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            holder.dayPickerView.setBackgroundColor(Color.TRANSPARENT);
            holder.datePickerView.setBackgroundColor(Color.TRANSPARENT);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the position this holder was last bound at, captured as a final parameter.
                EventBus.getDefault().post(new IncreaseDay(position));
            }
        });
    }

    /**
     * Rebinds every cell so both the old and the new current cell repaint.
     */
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list yields no cells instead of throwing.
        return objects == null ? 0 : objects.size();
    }
}
