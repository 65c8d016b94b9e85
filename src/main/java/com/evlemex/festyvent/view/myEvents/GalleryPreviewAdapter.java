/*
 * Supplies rows for a list of Images. Each row is a SmallGalleryImage that is created once and
 * then reused with the next image's model.
 */
package com.evlemex.festyvent.view.myEvents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.view.individualViews.SmallGalleryImage;

import java.util.List;

public class GalleryPreviewAdapter extends ArrayAdapter<Images> {

	public GalleryPreviewAdapter(Context context, int textViewResource, List<Images> data) {
		super(context, textViewResource, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Images smm = getItem(position);

		// Only a null convertView gets a new view. Any reused one is cast to SmallGalleryImage and
		// given this position's image.
		if (convertView == null) {
			convertView = new SmallGalleryImage(getContext());
		}
		((SmallGalleryImage) convertView).setModel(smm);		
		return convertView;
	}
}
