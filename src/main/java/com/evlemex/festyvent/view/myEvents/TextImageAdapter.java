/*
 * Lays out postcard squares in a horizontal list. Each square is an 80 dp UriTextImage carrying
 * the square's text and, when one is given, its colour.
 */
package com.evlemex.festyvent.view.myEvents;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evlemex.festyvent.model.postcard.PostcardSquare;
import com.evlemex.festyvent.view.individualViews.UriTextImage;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.List;

public class TextImageAdapter extends ArrayAdapter<PostcardSquare> {

	public TextImageAdapter(Context context, int textViewResource, List<PostcardSquare> data) {
		super(context, textViewResource, data);
	}
	
	private int color;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A square's colour string, if any, must be parseable, or Color.parseColor throws while the
		// row is built.
		PostcardSquare item = getItem(position);
		
		if (convertView == null) {
			convertView = new UriTextImage(getContext());
		}
		
		// Converts 80 dp to pixels, rounded to the nearest whole pixel: at density 2.0, 2.0 * 80 +
		// 0.5 = 160.5 truncates to 160.
		final int size = (int) (getContext().getResources().getDisplayMetrics().density * 80 + 0.5f);
		convertView.setLayoutParams(new AbsHListView.LayoutParams(size, size));
		
		// A null or empty colour string skips setImage, so only squares with a colour get one.
		if (item.getColor()!=null&&item.getColor().length()>0)
			((UriTextImage) convertView).setImage(Color.parseColor(item.getColor()));
		
		((UriTextImage) convertView).setText(item.getText(), true);
		
		return convertView;
	}
	
	public void setSquaresColor(String colorHex) {
		// A string that fails to parse leaves color at its previous value.
		try {
			color = Color.parseColor(colorHex);
		} catch(Exception e) {}
	}
}
