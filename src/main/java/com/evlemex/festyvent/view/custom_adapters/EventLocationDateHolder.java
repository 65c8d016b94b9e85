/*
 * Holds the weekday and date labels of one date cell, found by id once in the inflated item view,
 * so EventLocationDateAdapter can set their text, colours and visibility.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Text;

public class EventLocationDateHolder extends RecyclerView.ViewHolder {
    Text dayPickerView, datePickerView;

    public EventLocationDateHolder(View itemView) {
        super(itemView);
        dayPickerView = (Text) itemView.findViewById(R.id.dayTextView);
        datePickerView = (Text) itemView.findViewById(R.id.dateTextView);
    }
}
