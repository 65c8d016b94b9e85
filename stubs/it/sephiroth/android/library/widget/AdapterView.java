// Stand-in for the HListView library (not served by any registry): a horizontal row that shows every item of its adapter and scrolls sideways by dragging.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.LinearLayout;

public abstract class AdapterView<T extends Adapter> extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private T adapter;
    private OnItemClickListener itemClickListener;
    private final int touchSlop;
    private int contentWidth;
    private float downX;
    private float lastX;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public T getAdapter() {
        return adapter;
    }

    public void setAdapter(T adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        scrollTo(0, 0);
        populate();
    }

    /** Item views keep their own click listeners unless an item click listener is set. */
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        bindClicks();
    }

    private void populate() {
        removeAllViews();
        // Every item's view is built at once with no recycled view passed in, unlike the library,
        // which creates views only for visible positions and reuses them.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            addView(adapter.getView(i, null, this));
        bindClicks();
    }

    private void bindClicks() {
        if (itemClickListener == null)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            // Item clicks replace each child's own click listener here, whereas the library
            // dispatches item clicks through the list itself and leaves child listeners alone.
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(AdapterView.this, view, position, adapter.getItemId(position));
                }
            });
        }
    }

    /** Items take their full width; the row is as wide as its parent allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
        contentWidth = getMeasuredWidth();
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dragging moves the row one to one and it stops on release, unlike the library, which
        // also flings.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int max = Math.max(0, contentWidth - getWidth());
            int x = Math.min(max, Math.max(0, getScrollX() + (int) (lastX - event.getX())));
            scrollTo(x, 0);
        }
        lastX = event.getX();
        return true;
    }
}
