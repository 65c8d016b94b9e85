// Stand-in for the overscroll-decor library (not served by any registry): dragging a list past its end pulls it along by half the distance, and it springs back on release.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OverScrollDecoratorHelper {
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    public static void setUpOverScroll(RecyclerView recyclerView, int orientation) {
        final boolean vertical = orientation == ORIENTATION_VERTICAL;
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            private float last = Float.NaN;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float position = vertical ? event.getRawY() : event.getRawX();
                float offset = vertical ? view.getTranslationY() : view.getTranslationX();
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !Float.isNaN(last)) {
                    float delta = position - last;
                    last = position;
                    boolean atStart = vertical ? !view.canScrollVertically(-1) : !view.canScrollHorizontally(-1);
                    boolean atEnd = vertical ? !view.canScrollVertically(1) : !view.canScrollHorizontally(1);
                    if (offset == 0 && !(delta > 0 && atStart) && !(delta < 0 && atEnd))
                        return false;
                    // The list moves by half the finger's travel both ways, unlike the library's
                    // defaults, which pull at a third outward and one to one back, and bounce back
                    // with a decelerating animation rather than a fixed 200 ms one.
                    float next = offset + delta / 2;
                    // Pulling back stops at the rest position; the list then scrolls normally.
                    if (offset * next < 0)
                        next = 0;
                    if (vertical)
                        view.setTranslationY(next);
                    else
                        view.setTranslationX(next);
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    last = Float.NaN;
                    view.animate().translationX(0).translationY(0).setDuration(200).start();
                } else {
                    last = position;
                }
                return false;
            }
        });
    }
}
