package com.evlemex.festyvent.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that grows to show all its rows, for use inside a scrolling list.
 */
public class AdjustableHeightGrid extends GridView {

    public AdjustableHeightGrid(Context context) {
        super(context);
    }

    public AdjustableHeightGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableHeightGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST height lets the grid measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
