/*
 * Posts a DrawingFestyventSubsamplingView event on the default EventBus after every frame the
 * subsampling image view draws, so bus subscribers are called once per redraw, such as during pans
 * and zooms.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.evlemex.festyvent.tools.bus.DrawingFestyventSubsamplingView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.greenrobot.eventbus.EventBus;

public class FestyventSubsamplingImageView extends SubsamplingScaleImageView {

    public FestyventSubsamplingImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public FestyventSubsamplingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        EventBus.getDefault().post(new DrawingFestyventSubsamplingView());
    }
}
