/*
 * Builds a day-by-day schedule screen for the SingleEvent held as a sticky event on EventBus.
 * onCreateView turns the event's official start and end strings into calendar days, collects the
 * lineups of every area, and keeps only the days that have lineups. Arrow taps cycle through those
 * days with wraparound, rebuilding the header and the list adapter each time. The shared fields
 * current_day, days and myDailyLineUps must stay index-aligned for this to work. setCustomColors
 * runs at the end of onCreateView and colours the header and column labels from the event theme or
 * fixed fallbacks.
 */
package com.evlemex.festyvent.view.event;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.MyDailyLineUps;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.tools.EventsTimesListAdapter;
import com.evlemex.festyvent.tools.Text;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class EventTimesFragment extends Fragment {
    private Text date_text;
    private Text date;
    private ImageView next_date;
    private ImageView previous_date;
    private ListView lv;
    private RelativeLayout top_bar;
    private SingleEvent event;
    private Context context;
    private Calendar calendar_start;
    private Calendar calendar_end;
    private Calendar current_date;
    private String official_start;
    private String date_to_show;
    /**
     * Holds day strings in "yyyy/MM/dd" form; first every day in the official range, later only
     * the days that have lineups.
     */
    private ArrayList<String> days;
    /**
     * Zero-based index shared by days and myDailyLineUps; the arrow listeners move it and the
     * header shows it plus one.
     */
    private int current_day;
    private ArrayList<MyDailyLineUps> myDailyLineUps;
    private ArrayList<Lineup> lineups;
    private EventsTimesListAdapter eventsTimesListAdapter;

    /**
     * Count of days that have lineups, read by the arrow listeners to wrap current_day.
     */
    private int number_of_days_between;
    private String primaryColour,secondaryColour,textColour;
    private Text label_stage,label_artist,label_going,label_time;

    /**
     * Spells a non-negative integer in upper-case English by recursing on the remainder: below 20
     * is a table lookup, and 21 gives "TWENTY" plus " ONE", while 105 gives "ONE HUNDRED AND
     * FIVE". A negative number indexes units out of range and throws.
     */
    public static String numToWord(Integer number) {
        String units[] = {"Zero","One","Two","Three","Four", "Five", "Six", "Seven", "Eight",
                "Nine","Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
                "Seventeen", "Eighteen", "Nineteen"};
        String tens[] = {"", "", "Twenty", "Thirty", "Forty",
                "Fifty", "Sixty","Seventy","Eighty", "Ninety"};

        if (number < 20) return units[number].toUpperCase();
        if (number < 100) {
            return (tens[number / 10]
                    + ((number % 10 > 0) ? " " + numToWord(number % 10) : "")).toUpperCase();
        }
        if (number < 1000) {
            return (units[number / 100] + " Hundred"
                    + ((number % 100 > 0) ? " and " + numToWord(number % 100) : "")).toUpperCase();
        }
        if (number < 1000000) {
            return (numToWord(number / 1000) + " Thousand "
                    + ((number % 1000 > 0) ? " " + numToWord(number % 1000) : "")).toUpperCase();
        }
        return (numToWord(number / 1000000) + " Million "
                + ((number % 1000000 > 0) ? " " + numToWord(number % 1000000) : "")).toUpperCase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_event_times, container, false);
        context = getContext();
        date = (Text) v.findViewById(R.id.fragment_times_date);
        date_text = (Text) v.findViewById(R.id.fragment_times_date_text);
        date_text.makeBold();
        next_date = (ImageView) v.findViewById(R.id.fragment_times_next_date);
        previous_date = (ImageView) v.findViewById(R.id.fragment_times_previous_date);
        lv = (ListView) v.findViewById(R.id.fragment_times_list);

        label_artist = (Text) v.findViewById(R.id.fragment_times_label_artist);
        label_going = (Text) v.findViewById(R.id.fragment_times_label_going);
        label_stage = (Text) v.findViewById(R.id.fragment_times_label_stage);
        label_time  = (Text) v.findViewById(R.id.fragment_times_label_time);

        top_bar = (RelativeLayout) v.findViewById(R.id.rel_lay_gen);

        // The event is the sticky SingleEvent that the event screen shows.
        event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        // Without both official strings, days stays empty of content, no adapter or listeners are
        // set, and only the colours are applied.
        if(event.getOfficialStartString() != null && event.getOfficialEndString() != null){
            days = new ArrayList<>();
            current_day = 0;
            // The length check makes substring(0, 10) valid; the first ten characters are taken to
            // be a year-month-day date.
            if(event.getOfficialStartString().length() > 9) {
                //Get event starting date
                String start = event.getOfficialStartString();
                //Get short date
                official_start = start.substring(0, 10);
                //Replace hyphen with slash
                official_start = official_start.replace('-', '/');
                // After the hyphens become slashes, the year sits at 0–4, the month at 5–7 and the
                // day at 8–10.
                int year = Integer.parseInt(official_start.substring(0, 4));
                int month = Integer.parseInt(official_start.substring(5, 7));
                int day = Integer.parseInt(official_start.substring(8, 10));

                calendar_start = Calendar.getInstance();
                // Calendar months are zero-based
                calendar_start.set(year, month - 1, day);

                // current_date is the same object as calendar_start, so the day walk below moves
                // calendar_start forward too.
                current_date = calendar_start;
                date_to_show = official_start;
            }
            if(event.getOfficialEndString().length() > 9){
                //Get event ending date
                String end = event.getOfficialEndString();
                //Get short date
                String official_end = end.substring(0, 10);
                //Replace hyphen with slash
                official_end = official_end.replace('-', '/');
                int year = Integer.parseInt(official_end.substring(0, 4));
                int month = Integer.parseInt(official_end.substring(5, 7));
                int day = Integer.parseInt(official_end.substring(8, 10));

                calendar_end = Calendar.getInstance();
                calendar_end.set(year, month - 1, day);
            }
            // Compares full millisecond timestamps; set(year, month, day) leaves the time-of-day
            // from getInstance in place, so whether the end day gets added depends on when each
            // calendar was created, not only on the dates. Each pass stores the current day and
            // then formats the next.
            while(current_date.getTime().getTime() < calendar_end.getTime().getTime()){
                days.add(date_to_show);
                current_date.add(Calendar.DAY_OF_MONTH, 1);
                // Rebuilds the string with zero padding so it matches the sliced official format,
                // e.g. month 3 becomes "03" and day 7 becomes "07".
                date_to_show = current_date.get(Calendar.YEAR) + "/";
                    int get_MONTH=current_date.get(Calendar.MONTH)+1;
                    if(get_MONTH<10){
                        date_to_show += "0"+get_MONTH +"/";
                    } else {
                        date_to_show += get_MONTH +"/";
                }
                if(current_date.get(Calendar.DAY_OF_MONTH) < 10){
                    date_to_show += "0" + current_date.get(Calendar.DAY_OF_MONTH);
                } else {
                    date_to_show += current_date.get(Calendar.DAY_OF_MONTH);
                }
            }
            if(event.getAreas() != null){
                myDailyLineUps = new ArrayList<>();
                lineups = new ArrayList<>();
                //Add all lineups to one list
                for (int a = 0; a < event.getAreas().size(); a++) {
                    // Flattens the lineups of all areas into one list so each day can be matched
                    // against every lineup regardless of area.
                    for (int b = 0; b < event.getAreas().get(a).getLineup().size(); b++) {
                        lineups.add(event.getAreas().get(a).getLineup().get(b));
                    }
                }
                for(int c = 0; c < days.size(); c++){
                    ArrayList<Lineup> temp_lineups = new ArrayList<>();
                    for(int d =0; d < lineups.size(); d++){
                        // Matching is exact text on the first ten characters, so a lineup is
                        // placed only if its start string uses the same slash-separated form as
                        // the day strings; a start string shorter than ten characters throws here.
                        String date = lineups.get(d).getStartString().substring(0,10);
                        if(days.get(c).equals(date)){
                            temp_lineups.add(lineups.get(d));
                        }
                    }
                    // Days with no lineups are dropped, so the screen never pages to an empty day.
                    if(temp_lineups.size() > 0) {
                        myDailyLineUps.add(new MyDailyLineUps(days.get(c), temp_lineups));
                    }
                }
                if(myDailyLineUps.size() > 0) {

                    // Rebuilds days from the kept entries so that days.get(i) and
                    // myDailyLineUps.get(i) refer to the same day for any index.
                    days = new ArrayList<>();
                    for(int x = 0; x < myDailyLineUps.size(); x++){
                        days.add(myDailyLineUps.get(x).getDate());
                    }

                    // Shows the first day that has lineups as "DAY ONE", whatever its position in
                    // the official range.
                    date_text.setText("DAY " + EventTimesFragment.numToWord(current_day + 1));
                    date.setText(" (" + days.get(current_day) + ")");
                    //Filling listView
                    eventsTimesListAdapter = new EventsTimesListAdapter(context, event,
                            myDailyLineUps.get(current_day).getLineups());
                    lv.setAdapter(eventsTimesListAdapter);

                    number_of_days_between = days.size();
                    // With a single day no listeners are attached, so the arrows do nothing when
                    // tapped.
                    if(number_of_days_between > 1){
                        next_date.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Wraps forward: with three days, index 2 becomes 3 and is reset
                                // to 0.
                                current_day++;
                                if (current_day == number_of_days_between) {
                                    current_day = 0;
                                }
                                date_text.setText("DAY " + EventTimesFragment.numToWord(current_day + 1));
                                date.setText(" (" + days.get(current_day) + ")");
                                //Filling listView
                                eventsTimesListAdapter = new EventsTimesListAdapter(context, event,
                                        myDailyLineUps.get(current_day).getLineups());
                                lv.setAdapter(eventsTimesListAdapter);
                            }
                        });
                        previous_date.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Wraps backward: from index 0 it becomes -1 and is reset to the
                                // last index, 2 when there are three days.
                                current_day--;
                                if (current_day == -1) {
                                    current_day = number_of_days_between - 1;
                                }
                                date_text.setText("DAY " + EventTimesFragment.numToWord(current_day + 1));
                                date.setText(" (" + days.get(current_day) + ")");
                                //Filling listView
                                eventsTimesListAdapter = new EventsTimesListAdapter(context, event,
                                        myDailyLineUps.get(current_day).getLineups());
                                lv.setAdapter(eventsTimesListAdapter);
                            }
                        });
                    }

                } else {
                    // Reached when areas exist but no lineup falls on any day in the range.
                    date_text.setText("There is no data");
                    date.setText("");
                }
            }
        }
        // Runs on every path, after all views are bound, because it paints the views looked up
        // above.
        setCustomColors();
        return v;
    }

    /**
     * Needs event and the header and label views already set, so it is only valid after
     * onCreateView's lookups.
     */
    public void setCustomColors(){
        if(event.getTheme()!=null){
            // All three theme colours must be present; if any one is missing, all three fall back
            // to the defaults together.
            if(event.getTheme().getPrimaryColour()!=null && event.getTheme().getSecondaryColour()!=null
                    && event.getTheme().getTextColour()!=null){
                primaryColour = event.getTheme().getPrimaryColour();
                secondaryColour = event.getTheme().getSecondaryColour();
                textColour = event.getTheme().getTextColour();
            } else {
                primaryColour = "#0393c4";
                secondaryColour = "#8c0032";
                textColour = "#ffffff";
            }
        } else {
            primaryColour = "#0393c4";
            secondaryColour = "#8c0032";
            textColour = "#ffffff";
        }
        try{
            Color.parseColor(primaryColour);
        } catch (IllegalArgumentException e) {
            Color.parseColor("#0393c4");
        }
        int primaryColour_int;
        // A theme string that Color.parseColor rejects falls back to the default blue instead of
        // crashing the screen.
        try {
            primaryColour_int = Color.parseColor(primaryColour);
        } catch (IllegalArgumentException e) {
            primaryColour_int = Color.parseColor("#0393c4");
        }
        int textColour_int;
        try {
            // An unparseable text colour falls back to white.
            textColour_int = Color.parseColor(textColour);
        } catch (IllegalArgumentException e) {
            textColour_int = Color.parseColor("#ffffff");
        }
        // Only the primary colour is used for backgrounds and the text colour for text on the
        // labels and date header.
        top_bar.setBackgroundColor(primaryColour_int);

        label_stage.setBackgroundColor(primaryColour_int);
        label_stage.setTextColor(textColour_int);

        label_going.setBackgroundColor(primaryColour_int);
        label_going.setTextColor(textColour_int);

        label_artist.setBackgroundColor(primaryColour_int);
        label_artist.setTextColor(textColour_int);

        label_time.setBackgroundColor(primaryColour_int);
        label_time.setTextColor(textColour_int);

        // The date views get only a text colour, so their backgrounds come from the layout or the
        // top bar.
        date.setTextColor(textColour_int);
        date_text.setTextColor(textColour_int);
    }
}
