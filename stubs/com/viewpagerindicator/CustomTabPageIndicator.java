// Stand-in for a customised ViewPagerIndicator tab indicator (not served by any registry): one tab per page, showing the adapter's icon, the current one selected; a tap opens that page.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CustomTabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private Integer selectedColour;
    private Integer colour;

    public CustomTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        int size = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int page = i;
            ImageView tab = new ImageView(getContext());
            int icon = adapter instanceof IconPagerAdapter ? ((IconPagerAdapter) adapter).getIconResId(i) : 0;
            if (icon != 0) {
                tab.setImageResource(icon);
            } else {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(Color.GRAY);
                dot.setSize(size, size);
                tab.setImageDrawable(dot);
            }
            tab.setPadding(size / 3, size / 3, size / 3, size / 3);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(page);
                }
            });
            addView(tab);
        }
        select(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    /** Theme colours as "#RRGGBB": the current tab takes the primary one, the others the text one. */
    public void setColours(String primaryColour, String textColour) {
        try {
            selectedColour = Color.parseColor(primaryColour);
            colour = Color.parseColor(textColour);
        } catch (RuntimeException e) {
            selectedColour = null;
            colour = null;
        }
        select(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    private void select(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView tab = (ImageView) getChildAt(i);
            tab.setSelected(i == page);
            Integer tint = i == page ? selectedColour : colour;
            if (tint != null)
                tab.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            else
                tab.clearColorFilter();
        }
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
