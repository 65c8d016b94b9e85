/*
 * Supplies MFSingleItem rows to a list. Each row is an MFSingleItemView that is created once and
 * then reused with the next item's model.
 */
package com.evlemex.festyvent.view.myEvents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evlemex.festyvent.model.myFestival.MFSingleItem;
import com.evlemex.festyvent.view.individualViews.MFSingleItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFestivalAdapter extends ArrayAdapter<MFSingleItem> {


    Map<String, String> mapColors = new HashMap<>();

	public MyFestivalAdapter(Context context, int textViewResource, List<MFSingleItem> data) {
		super(context, textViewResource, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MFSingleItem item = getItem(position);				

		// Only a null convertView gets a new view. Any reused one is cast to MFSingleItemView and
		// given this position's item.
		if (convertView == null) {
			convertView = new MFSingleItemView(getContext());
		}
		((MFSingleItemView) convertView).setModel(item);
		return convertView;
	}

    public void setColors(Map<String, String> mapColors) {
        this.mapColors = mapColors;
    }
}
