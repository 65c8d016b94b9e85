/*
 * Adapts a list of URI strings for an AdapterView, showing each one as a SmallGalleryImage.
 */
package com.evlemex.festyvent.view.myEvents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evlemex.festyvent.view.individualViews.SmallGalleryImage;

import java.util.List;

/**
 * Like GalleryPreviewAdapter, but for plain image URIs; each row is a SmallGalleryImage holding
 * its URI.
 */
public class GalleryUrisAdapter extends ArrayAdapter<String> {

	/**
	 * textViewResource is passed to ArrayAdapter, but getView never inflates it.
	 */
	public GalleryUrisAdapter(Context context, int textViewResource, List<String> data) {
		super(context, textViewResource, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is created only when none can be recycled; a recycled one is rebound to the new
		// position's URI.
		if (convertView == null) {
			convertView = new SmallGalleryImage(getContext());
		}
		((SmallGalleryImage) convertView).setUris(getItem(position));
		return convertView;
	}
}
