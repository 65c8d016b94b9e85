/*
 * List adapter that shows an event's artists, one PerformerItemView per row, reusing recycled rows
 * when it can.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.view.event.listviewItems.PerformerItemView;

import java.util.ArrayList;

public class PerformersListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
    ArrayList<Artist> artists = new ArrayList<Artist>();
    

    public PerformersListAdapter(Context context, SingleEvent event) {
        this.context = context;
        
        // Replaces the field's initial empty list; getCount and getView read only this list.
        artists = event.getAllArtists(false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the Artist.
        return (position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
    	// The cast expects a recycled row to be a PerformerItemView, which is the only type this
    	// adapter returns; a new one is inflated only when nothing was recycled.
    	PerformerItemView perf = (PerformerItemView) convertView;
    	
    	if (perf == null) {
    		perf = PerformerItemView.inflate(parent);
    	}
    	
    	perf.setItem(artists.get(position));
    	return perf;
    }
    
}
