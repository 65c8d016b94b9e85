/*
 * Turns a list of Images into ViewPager pages in one of two modes, chosen by bordersize. A
 * positive border gives a padded, white-backed full image. Zero gives a square thumbnail, and
 * clicking it posts the whole list as a sticky EventBus event and opens GalleryActivity at that
 * position. Each page's View is its own key object, so instantiateItem, destroyItem and
 * isViewFromObject all work on the same View.
 */
package com.evlemex.festyvent;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.tools.SquareImageView;
import com.evlemex.festyvent.tools.bus.ImagesWrapper;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.gallery.GalleryActivity;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ImageFrameFragment extends PagerAdapter implements
        IconPagerAdapter {
    private ArrayList<Images> images;

    private LayoutInflater layoutInflater;
    /**
     * Fraction of the pager's width that each page takes, returned unchanged for every position by
     * getPageWidth; values below 1 show several pages at once.
     */
    private float pageWidth;
    private Context context;

    public ImageFrameFragment(Context context, ArrayList<Images> images, float pageWidth) {
        layoutInflater = LayoutInflater.from(context);
        this.images = images;
        this.pageWidth = pageWidth;
        this.context = context;
    }

    /**
     * Zero unless the four-argument constructor sets it, and this value alone picks thumbnail or
     * bordered full-image pages.
     */
    private int bordersize = 0;

    public ImageFrameFragment(Context context, ArrayList<Images> images, float pageWidth, int bordersize) {
        layoutInflater = LayoutInflater.from(context);
        this.images = images;
        this.pageWidth = pageWidth;
        this.bordersize = bordersize;
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view;
        final ImageView imageView;
        if (bordersize > 0) {
            view = layoutInflater.inflate(
                    R.layout.fragment_image_gallery, container, false);

            imageView = (ImageView) view.findViewById(R.id.imageView);

            imageView.setBackgroundResource(R.color.WHITE);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The border is in dp and is converted to pixels: bordersize 4 on a density-2.0 screen
            // gives 8 px of padding on each side, truncated to int.
            int val = (int) (bordersize * metrics.density);
            imageView.setPadding(val, val, val, val);
            String test = "Trying to get large image: "+images.get(position).getUri();
            CustomImageWrapper.displayImage(images.get(position).getUri(),imageView,true);
        } else {
            // thumbnail gallery
            view = layoutInflater.inflate(
                R.layout.fragment_image_gallery_small, container, false);

            imageView = (SquareImageView) view.findViewById(R.id.imageView);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String test = "Sending images of size: " + images.size();
                    // Posted sticky before startActivity so the gallery can still receive the list
                    // after it is created; the intent itself carries only the clicked index.
                    EventBus.getDefault().postSticky(new ImagesWrapper(images));

                    Intent intent = new Intent(context, GalleryActivity.class);
                    // NEW_TASK lets startActivity run from a Context that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clicked_image", position);
                    context.startActivity(intent);

                }
            });

            CustomImageWrapper.displayImage(images.get(position).getUri(), imageView);
        }

        ((ViewPager) container).addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    @Override
    public int getIconResId(int index) {
        // Gives no icon for any page and only meets the IconPagerAdapter contract; page titles
        // below are likewise empty.
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
