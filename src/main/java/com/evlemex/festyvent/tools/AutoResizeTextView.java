/*
 * Fits the text by stepping the font down one pixel at a time from the largest size until the text
 * fits the view's inner width and height, or 8 sp is reached. Changes of text, view size or
 * setTextSize only raise a flag. onLayout reads the flag and resizes before the text is laid out.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A Text that shrinks its font, down to 8 sp, until the text fits the view's size. The size set
 * in the layout or by setTextSize is the largest one used.
 */
public class AutoResizeTextView extends Text {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float maxTextSize;
    private boolean needsResize;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize is in pixels, so maxTextSize is always a pixel size, whatever unit the
        // caller used.
        maxTextSize = getTextSize();
        needsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        // A text change alone need not trigger a layout pass, and onLayout is where the resize
        // happens.
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // changed covers new bounds; the flag covers new text or a new maximum at the same bounds.
        if (changed || needsResize) {
            needsResize = false;
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
            return;
        }
        // Zero means setTextSize has not run yet, so the current size becomes the maximum.
        if (maxTextSize == 0) {
            maxTextSize = getTextSize();
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // With a maximum of 30 px and 8 sp worth 24 px, the loop tries 30, 29, … 24. It stops at
        // 24 even if the text still does not fit.
        while (size > minSize && !fits(text, paint, size, width, height)) {
            size = Math.max(minSize, size - 1);
        }
        // Calls the superclass method so the override is skipped: maxTextSize keeps the largest
        // size and no new resize is flagged.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        // A single line can only overflow sideways, so its measured width is enough.
        if (getMaxLines() == 1) {
            return paint.measureText(text, 0, text.length()) <= width;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
    }
}
