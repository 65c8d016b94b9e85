/*
 * Shows a live countdown of days, hours, minutes and seconds until an event time. startCountDown
 * parses a UTC timestamp and starts a one-second CountDownTimer; each tick recomputes the parts
 * from the wall clock in updateUI, and onFinish zeroes them. stopCountDown cancels the timer, and
 * updateColor tints every number and label.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CountDownView extends LinearLayout {
    /**
     * Null until startCountDown parses a date, so stopCountDown does nothing before that.
     */
    private CountDownTimer cTimer;
    private View view;
    private Text daysLeft, hoursLeft, minutesLeft, secondsLeft, daysText, hoursText, minutesText, secondsText, startInText;
    private Date eventDate;
    public CountDownView(Context context) {
        super(context);
        init();
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * All four constructors call this, so the layout is inflated into this view whichever way it
     * is created.
     */
    private void init() {
        view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.count_down_view, this);
        daysLeft = view.findViewById(R.id.days_left_text);
        hoursLeft = view.findViewById(R.id.hours_left_text);
        minutesLeft = view.findViewById(R.id.minutes_left_text);
        secondsLeft = view.findViewById(R.id.seconds_left_text);
        daysText = view.findViewById(R.id.days_text);
        hoursText = view.findViewById(R.id.hours_text);
        minutesText = view.findViewById(R.id.minutes_text);
        secondsText = view.findViewById(R.id.seconds_text);
        startInText = view.findViewById(R.id.starts_in);
    }

    public void startCountDown(String eventDateString){
        // Expects milliseconds and a literal trailing 'Z', read as UTC; a parse failure starts no
        // timer and leaves the fields unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            eventDate = formatter.parse(eventDateString );
            Date now = new Date();
            long startTime = eventDate.getTime() - now.getTime();
            cTimer = new CountDownTimer(startTime, 1000) {
                // The remaining time passed in is ignored; the display is rebuilt from the current
                // clock on each tick.
                public void onTick(long startTime) {
                    updateUI();
                }

                public void onFinish() {
                    setFieldsToZero();
                }
            };
            cTimer.start();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void stopCountDown() {
        if (cTimer != null) {
            cTimer.cancel();
        }
    }

    private void updateUI() {
        try {
            Date now = new Date();
            if (!now.after(eventDate)) {
                long diff = eventDate.getTime() - now.getTime();
                // Example: diff 90,061,000 ms gives 1 day, leaving 3,661,000 ms, which gives 1
                // hour, 1 minute and 1 second.
                long days = diff / (24 * 60 * 60 * 1000);
                diff -= days * (24 * 60 * 60 * 1000);
                long hours = diff / (60 * 60 * 1000) % 24;
                long minutes = diff / (60 * 1000) % 60;
                long seconds = diff / 1000 % 60;

                daysLeft.setText(String.format("%d", days));
                hoursLeft.setText(String.format("%d", hours));
                minutesLeft.setText(String.format("%d", minutes));
                secondsLeft.setText(String.format("%d", seconds));
            } else {
                setFieldsToZero();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setFieldsToZero() {
        daysLeft.setText("0");
        hoursLeft.setText("0");
        minutesLeft.setText("0");
        secondsLeft.setText("0");
    }

    public void updateColor(String color){
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // unknown strings.
        int c = Color.parseColor(color);
        daysLeft.setTextColor(c);
        hoursLeft.setTextColor(c);
        minutesLeft.setTextColor(c);
        secondsLeft.setTextColor(c);
        daysText.setTextColor(c);
        hoursText.setTextColor(c);
        minutesText.setTextColor(c);
        secondsText.setTextColor(c);
        startInText.setTextColor(c);
    }
}
