/*
 * A padded, centred text chip that switches between black-on-white and white-on-black as its
 * checked state changes.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.evlemex.festyvent.tools.Text;

/**
 * One tag chip of the root screen's tag row; the checked (selected) chip is drawn inverted.
 */
public class TagView extends Text {

    /**
     * Mirrors the colours last applied by setChecked; nothing else changes it.
     */
    private boolean checked;

    public TagView(Context context) {
        super(context);
        init();
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 10 dp in pixels horizontally and half of that vertically, e.g. 20 px and 10 px at
        // density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);
        setGravity(Gravity.CENTER);
        // Goes through setChecked so a new chip starts unselected with its colours already
        // applied.
        setChecked(false);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundColor(checked ? Color.BLACK : Color.WHITE);
        setTextColor(checked ? Color.WHITE : Color.BLACK);
    }
}
