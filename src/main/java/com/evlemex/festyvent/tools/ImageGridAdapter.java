/*
 * Fills a grid with square sponsor logos. Each logo is loaded by URI through CustomImageWrapper,
 * and tapping it opens PerformanceViewActivity for that sponsor. The cell size is computed once,
 * in the constructor.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
    private int imageSize;
    private Context context;
    private List<Sponsors> lsSponsors;

    public ImageGridAdapter(Context context, List<Sponsors> lsSponsors) {
        this.context = context;
        this.lsSponsors = lsSponsors;
        imageSize = getImageViewSize();
    }

    @Override
    public int getCount() {
        return lsSponsors.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the sponsor object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only new cells get size, scale type and padding. Recycled cells already carry them and
        // just receive a new image and click listener.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(
                    new AbsListView.LayoutParams(imageSize, imageSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView = (ImageView) convertView;
        }
        // Each sponsor must have a "SPONSOR_LOGO" image entry, whose URI is loaded into the cell.
        CustomImageWrapper.displayImage(lsSponsors.get(position).getImage("SPONSOR_LOGO").getUri(), imageView);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(context, PerformanceViewActivity.class);
                // The sponsor id travels under the same "performance_id" key used for
                // performances, with "type" set to "sponsor" alongside it.
                i.putExtra("performance_id", lsSponsors.get(position).getId());
                i.putExtra("type", "sponsor");
                context.startActivity(i);
            }
        });

        return imageView;
    }

    private int getImageViewSize() {
        // Converts 100 dp to pixels for the current screen and truncates the result. At a density
        // factor of 1.5 that gives 150 px; at 2.0 it gives 200 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
    }
}
