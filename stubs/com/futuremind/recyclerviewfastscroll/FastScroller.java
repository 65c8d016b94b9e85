// Stand-in for the RecyclerView fast-scroll library (not served by any registry): a handle beside a RecyclerView that follows its scrolling and, when dragged, scrolls it and shows the section title in a bubble.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FastScroller extends LinearLayout {
    private final TextView bubble;
    private final View handle;
    private final float density;
    private RecyclerView recyclerView;
    private boolean dragging;

    public FastScroller(Context context, AttributeSet attrs) {
        // The library reads its handle colour, bubble colour and bubble text appearance from the
        // fastscroll__ attributes in attrs; this stub ignores them, so they take effect only
        // through the setters.
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // The library follows the layout orientation, scrolling vertical or horizontal lists; this
        // stub always lays out horizontally and tracks only vertical scrolling.
        setOrientation(HORIZONTAL);
        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        bubble.setVisibility(INVISIBLE);
        handle = new View(context);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(handle, new LayoutParams((int) (8 * density), (int) (48 * density)));
        setBubbleColor(Color.GRAY);
        setHandleColor(Color.DKGRAY);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dragging)
                    return;
                int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
                moveTo(range > 0 ? view.computeVerticalScrollOffset() / (float) range : 0);
            }
        });
    }

    public void setBubbleColor(int color) {
        bubble.setBackground(rounded(color));
    }

    public void setHandleColor(int color) {
        handle.setBackground(rounded(color));
    }

    public void setBubbleTextAppearance(int textAppearance) {
        bubble.setTextAppearance(textAppearance);
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(8 * density);
        return drawable;
    }

    /** Takes the whole height its parent offers, so the handle can travel along the list. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            setMeasuredDimension(getMeasuredWidth(), MeasureSpec.getSize(heightMeasureSpec));
    }

    private void moveTo(float proportion) {
        handle.setY(proportion * (getHeight() - handle.getHeight()));
        bubble.setY(Math.max(0, handle.getY() + (handle.getHeight() - bubble.getHeight()) / 2f));
    }

    /** Only touches on the handle's column are taken; the rest reach the list. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null)
            return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && event.getX() < handle.getLeft() - 16 * density)
            return false;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        dragging = true;
        float proportion = Math.min(1, Math.max(0, event.getY() / getHeight()));
        int count = recyclerView.getAdapter().getItemCount();
        int position = Math.min(count - 1, (int) (proportion * count));
        if (position >= 0) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager)
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            else
                recyclerView.scrollToPosition(position);
            if (recyclerView.getAdapter() instanceof SectionTitleProvider) {
                bubble.setText(((SectionTitleProvider) recyclerView.getAdapter()).getSectionTitle(position));
                bubble.setVisibility(VISIBLE);
            }
        }
        moveTo(proportion);
        return true;
    }
}
