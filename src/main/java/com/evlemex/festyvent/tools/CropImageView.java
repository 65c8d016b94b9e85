/*
 * Shows a drawable scaled to cover the whole view, like a centre crop, but lets the caller choose
 * which part of the overflow stays visible. setOffset only stores two fractions. The image matrix
 * is rebuilt from them in setFrame, so a new offset takes effect only when the frame is next set.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class CropImageView extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * Fraction of the overflowing image skipped on each axis: 0 shows the left or top edge and 1
     * the right or bottom edge; both start at 0.
     */
    float mWidthPercent = 0;
    float mHeightPercent = 0;

    public CropImageView(Context context) {
        super(context);
        setup();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public void setOffset (float w, float h) {
        mWidthPercent = w;
        mHeightPercent = h;
    }

    private void setup() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Matrix matrix = getImageMatrix();

        // This is the new size from l,t,r,b; super.setFrame applies those bounds only at the end.
        int availableWidth = (r - l) - getPaddingLeft() - getPaddingRight();
        int availableHeight = (b - t) - getPaddingTop() - getPaddingBottom();

        int imageWidth = 0;
        int imageHeight = 0;
        if (getDrawable() != null) {
            imageWidth = getDrawable().getIntrinsicWidth();
            imageHeight = getDrawable().getIntrinsicHeight();
        }

        float scallingFactor;
        float factorUsed;
        float factorAvailable;

        // Cross-multiplying compares aspect ratios without dividing: a relatively wider image is
        // fitted to the height, otherwise to the width. Example: a 200x100 image in a 100x100 view
        // gives 20000 > 10000, so the scale is 100/100 = 1 and the visible part is 100x100. An
        // offset of 0.5 then puts x at (200-100)*0.5 = 50.
        if (imageWidth * availableHeight > availableWidth * imageHeight) {
            factorUsed = imageHeight;
            factorAvailable = availableHeight;
        } else {
            factorUsed = imageWidth;
            factorAvailable = availableWidth;
        }
        scallingFactor = factorAvailable / factorUsed;

        float usedHeight = availableHeight / scallingFactor;
        float usedWidth = availableWidth / scallingFactor;

        float x = (float) ((imageWidth - usedWidth) * mWidthPercent);
        float y = (float) ((imageHeight - usedHeight) * mHeightPercent);

        RectF src = new RectF(x, y, x+usedWidth, y+usedHeight);
        RectF dst = new RectF(0, 0, availableWidth, availableHeight);
        // src already has the view's aspect ratio, so FILL scales it uniformly.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

        setImageMatrix(matrix);
        return super.setFrame(l, t, r, b);
    }

}
