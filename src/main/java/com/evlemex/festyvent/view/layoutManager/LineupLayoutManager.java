/*
 * Positions RecyclerView children in one of two modes. In list mode, items are stacked top to
 * bottom at full width until the height is filled. Vertical scrolls shift every child, recycle
 * children that leave the top, and add new ones below through fillDown or above through fillUp. In
 * schedule mode, fill lays out every item from the start position in a grid chosen by view type: a
 * type-3 item at the origin, type-2 items side by side along the top after landscapeHeaderWidth, a
 * type-0 item opening each row at the left edge, and type-1 items following it to the right.
 * Horizontal scrolls move only types 1 and 2, and vertical scrolls only types 0 and 1, so the top
 * row and the left column each stay pinned along one axis. calculateHeaderWidth must run before a
 * schedule layout, and setScrollOffset queues offsets that the next schedule layout replays.
 */
package com.evlemex.festyvent.view.layoutManager;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LineupLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Selects the layout branch in fill, the scroll rules, and whether horizontal scrolling is
     * offered at all.
     */
    private boolean scheduleMode = false;
    private boolean shouldSaveLeft = true;

    /**
     * Looked up by adapter position in fillDown; a cached view is reattached as it is, without
     * being measured or laid out again, and is then dropped from the cache.
     */
    private SparseArray<View> viewCache = new SparseArray<>();
    /**
     * Replaced with an empty map on every layout; myOffsetChildHorizontal reads only entries whose
     * value is greater than zero.
     */
    private SparseIntArray headers = new SparseIntArray();

    /**
     * In schedule mode this replaces the item count as the limit checked by
     * scrollVerticallyInternal.
     */
    private int lastTimeChild = 0;

    private int posLastHead = -1, posFirstHead = -1;
    /**
     * viewLeft and viewTop are shared cursors: fillDown starts at viewTop and leaves it at the
     * bottom of the last child it placed, and the scroll code sets viewTop before calling
     * fillDown. posFistTime holds the lowest position of any type-2 item laid out so far.
     */
    int viewLeft, viewTop, posFistTime = -1, endPos = 0;

    /**
     * Adapter position the next list-mode layout starts from, placed at top 0; a negative value
     * means continue from the first attached child instead.
     */
    int startAtPosition = 0;

    /**
     * Saved by saveCurrentPosition and swapped with the schedule copies below by setScheduleMode.
     */
    int lastLoggedViewLeft = -1;
    int lastLoggedViewTop = -1;

    int scheduleLastLoggedViewLeft = -1;
    int scheduleLastLoggedViewTop = -1;

    int lastPortraitLoggedViewTop = -1;

    /**
     * Running totals of the schedule-mode scroll amounts actually consumed; each schedule layout
     * resets them to zero before replaying any pending scroll.
     */
    int horizontalScrollOffset = 0;

    int verticalScrollOffset = 0;

    /**
     * Pixel sizes set by calculateHeaderWidth; they stay 0 until it is called, and with 0 every
     * schedule row would be placed at top 0.
     */
    private int landscapeHeaderWidth = 0;
    private int landscapeHeaderHeight = 0;
    private int landscapeTimeHeight = 0;

    /**
     * Pending scrolls queued by setScrollOffset and applied once by the next schedule-mode layout.
     */
    private int nextHorizontalScroll = 0;
    private int nextVerticallScroll = 0;

    /**
     * Children use MATCH_PARENT in both directions unless they bring their own params; the measure
     * specs passed in fill and fillDown decide their real size.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public int getHorizontalScrollOffset() {
        return horizontalScrollOffset;
    }

    public int getVerticalScrollOffset() {
        return verticalScrollOffset;
    }

    /**
     * Only values greater than zero are replayed, and only while scheduleMode is true; the
     * requested layout rebuilds the grid from zero before scrolling by these amounts.
     */
    public void setScrollOffset(int horizontalScroll, int verticalScroll) {
        this.nextHorizontalScroll = horizontalScroll;
        this.nextVerticallScroll = verticalScroll;
        requestLayout();
    }

    /**
     * Rebuilds all children from scratch through fill, then restores scroll state, so any scroll
     * position in schedule mode survives a relayout only if it was queued through setScrollOffset.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        viewTop = 0;

        int startPos = 0;
        // Schedule mode always starts at position 0, because the grid needs every item from the
        // top-left one onward.
        if(!scheduleMode) {
            startPos = startAtPosition;
            if(startPos < 0) {
                startPos = 0;
                // Children are not kept in position order (fillUp appends views placed above), so
                // the lowest position is searched for, and its top is kept so the list does not
                // jump.
                if(getChildCount() > 0) { //continue from the first attached child
                    View view = getChildAt(0);
                    int firstPos = -1;
                    for(int i = 0; i < getChildCount(); i++){
                        View child = getChildAt(i);
                        int position = getPosition(child);
                        // Inside this branch scheduleMode is false, so every child takes part in
                        // the search.
                        if(!scheduleMode || getItemViewType(child) == 2){
                            if(firstPos == -1 || position < firstPos){
                                firstPos = position;
                                view = child;
                            }
                        }
                    }
                    if(firstPos > -1) {
                        viewTop = getDecoratedTop(view);
                    }
                    startPos = firstPos;
                }
            }
        }

        // Header bookkeeping and the horizontal cursor are reset before fill, so they describe
        // only the layout being built.
        headers = new SparseIntArray();

        posLastHead = -1;
        posFirstHead = -1;

        viewLeft = 0;
        endPos = 0;

        fill(startPos, recycler, state);
        // The field starts at -1; a stored value is replayed as a vertical scroll after the fill.
        if(lastPortraitLoggedViewTop != -1)
            scrollVerticallyBy(lastPortraitLoggedViewTop, recycler, state);

        if(scheduleMode) {
            // The offset is zeroed first so that, after the replay, it equals exactly what
            // scrollHorizontallyBy consumed; for example, a pending 500 that can only scroll 300
            // leaves the offset at 300.
            if(nextHorizontalScroll > 0) {
                horizontalScrollOffset = 0;
                scrollHorizontallyBy(nextHorizontalScroll, recycler, state);
                nextHorizontalScroll = 0;
            }else
                horizontalScrollOffset = 0;

            if(nextVerticallScroll > 0) {
                verticalScrollOffset = 0;
                scrollVerticallyBy(nextVerticallScroll, recycler, state);
                nextVerticallScroll = 0;
            }else
                verticalScrollOffset = 0;
        }
    }

    /**
     * Records the smallest left edge among type-0 children and the smallest top edge among type-2
     * children, each shifted by the size of the type-3 child. When a type-0 or type-2 child is
     * attached, a type-3 child must be attached as well, because its size is read.
     */
    public void saveCurrentPosition(RecyclerView.State state) {
        if(shouldSaveLeft) {
            lastLoggedViewLeft = -1;
        }
        lastLoggedViewTop = -1;

        //get Offsets
        View offsetView = null;

        // If several type-3 children are attached, the one with the highest child index is used.
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(getItemViewType(child) == 3) {
                offsetView = child;
            }

        }
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getItemViewType(child) == 0
                    && (lastLoggedViewLeft == -1 || getDecoratedLeft(child) + getDecoratedMeasuredWidth(offsetView) < lastLoggedViewLeft) && shouldSaveLeft) {
                lastLoggedViewLeft = getDecoratedLeft(child) - getDecoratedMeasuredWidth(offsetView);
            }
            if (getItemViewType(child) == 2
                    && (lastLoggedViewTop == -1 || getDecoratedTop(child) + getDecoratedMeasuredWidth(child) < lastLoggedViewTop)) {
                lastLoggedViewTop = getDecoratedTop(child) - getDecoratedMeasuredHeight(offsetView);
            }
        }
    }

    /**
     * Shrinks the given specs by the child's margins plus its item-decoration insets before
     * measuring, so that the decorated size reported later equals the space it was given.
     */
    private void measureChildWithDecorationsAndMargin(View child, int widthSpec, int heightSpec) {
        Rect decorRect = new Rect();
        calculateItemDecorationsForChild(child, decorRect);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        widthSpec = updateSpecWithExtra(widthSpec, lp.leftMargin + decorRect.left,
                lp.rightMargin + decorRect.right);
        heightSpec = updateSpecWithExtra(heightSpec, lp.topMargin + decorRect.top,
                lp.bottomMargin + decorRect.bottom);
        child.measure(widthSpec, heightSpec);
    }

    /**
     * Only AT_MOST and EXACTLY specs carry a size limit worth reducing; for example, EXACTLY 1080
     * with insets 16 and 16 becomes EXACTLY 1048. The spec value 0 used by fill is UNSPECIFIED, so
     * it passes through unchanged and the child takes its natural size.
     */
    private int updateSpecWithExtra(int spec, int startInset, int endInset) {
        if (startInset == 0 && endInset == 0) {
            return spec;
        }
        int mode = View.MeasureSpec.getMode(spec);
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
            return View.MeasureSpec.makeMeasureSpec(
                    View.MeasureSpec.getSize(spec) - startInset - endInset, mode);
        }
        return spec;
    }

    private void fill(int startPos, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every attached view goes to scrap first; views fetched again below are taken back from
        // scrap, and anything left over is recycled after a schedule fill.
        detachAndScrapAttachedViews(recycler);

        if (scheduleMode) {
            //Used to hold left, top, right and bottom temporarily
            int left = 0, top = 0, right = 0, bottom = 0;
            //right edge of the last element laid out in the current row
            int rowRight = 0;
            // rowI counts the type-0 items seen, which is the number of rows opened so far.
            int rowI = 0;
            //headers are placed next to each other, starting after the header width
            int headerLeft = landscapeHeaderWidth;

            int total = getItemCount();

            // Unlike fillDown, there is no visibility check here: every item from startPos to the
            // end is created and laid out in one pass.
            for (int i = startPos; i < total; i++) {
                View child = recycler.getViewForPosition(i);
                addView(child);
                // We first measure the new child to learn the width and height that it wants
                // to occupy
                measureChildWithDecorationsAndMargin(child, 0, 0);
                if (getItemViewType(child) == 3) {
                    left = top = 0;
                    right = child.getMeasuredWidth();
                    bottom = child.getMeasuredHeight();

                }else if (getItemViewType(child) == 2) {
                    left = headerLeft;
                    top = 0;
                    right = left + child.getMeasuredWidth();
                    bottom = top + child.getMeasuredHeight();
                    // The lowest type-2 position is remembered so scrollHorizontallyInternal can
                    // tell when the leftmost attached header is the first one.
                    if (posFistTime == -1 || posFistTime > i)
                        posFistTime = i;
                    headerLeft = right;
                } else if (getItemViewType(child) == 0) {
                    // Rows stack below the time strip; with 90dp rows, a 25dp strip and density 3
                    // (270 and 75 px), the third type-0 item (rowI 2) gets top 2 * 270 + 75 = 615.
                    top = rowI * landscapeHeaderHeight + landscapeTimeHeight;
                    left = 0;
                    rowRight = left + child.getMeasuredWidth();
                    right = rowRight;
                    bottom = top + getDecoratedMeasuredHeight(child);
                    rowI ++;
                } else if (getItemViewType(child) == 1) {
                    // rowI was already advanced by the row's type-0 item, so rowI - 1 is that same
                    // row; this relies on type-1 items following their type-0 item in adapter
                    // order.
                    top = (rowI - 1) * landscapeHeaderHeight + landscapeTimeHeight;
                    // rowRight carries the right edge of the previous item in the row, so
                    // consecutive type-1 items sit edge to edge.
                    left = rowRight;
                    rowRight = left + child.getMeasuredWidth();
                    right = rowRight;
                    bottom = top + getDecoratedMeasuredHeight(child);
                }

                layoutDecorated(child, left, top, right, bottom);
            }
            // Leftover scrap holds views whose positions were not fetched again, for example when
            // startPos is above 0 or items were removed; these views are returned to the pool.
            List<RecyclerView.ViewHolder> scrapList = recycler.getScrapList();
            for (int i = 0; i < scrapList.size(); i++) {
                RecyclerView.ViewHolder holder = scrapList.get(i);
                recycler.recycleView(holder.itemView);
            }

        } else {
            fillDown(startPos, recycler, state);
        }
    }

    /**
     * Stacks items at full width from startPos downward, starting at the shared viewTop. The loop
     * stops after the first child whose bottom passes the view's height, so one partly visible
     * child is always added at the bottom when items remain.
     */
    private void fillDown(int startPos, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int height = getHeight();
        int adapterHeight = getItemCount();

        // An EXACTLY spec of the full width forces each list item to span the row; its height is
        // left free through the UNSPECIFIED value 0.
        int positionWidth = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY);
        boolean hasSpace = true;

        for(int pos = startPos; hasSpace && pos < adapterHeight; pos++) {
            View child = viewCache.get(pos);
            if(child == null) {
                child = recycler.getViewForPosition(pos);
                addView(child);
                measureChildWithDecorationsAndMargin(child, positionWidth, 0);
                int width = getDecoratedMeasuredWidth(child);
                int childHeight = getDecoratedMeasuredHeight(child);
                layoutDecorated(child, 0, viewTop, width, viewTop + childHeight);
            }else{
                attachView(child);
                viewCache.remove(pos);
            }
            // Advancing the shared cursor here is what lets a later call continue from where this
            // one stopped.
            viewTop = getDecoratedBottom(child);
            hasSpace = viewTop <= height;
        }
    }

    /**
     * Adds items above startPos, working from startPos - 1 toward position 0, until the top edge
     * reaches 0 or position 0 has been placed. The local viewTop shadows the field, so the shared
     * fill cursor is left untouched.
     */
    private void fillUp(int startPos, int usedViewTop, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int positionWidth = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY);
        int viewTop = usedViewTop;

        for(int pos = startPos - 1; pos >= 0 && viewTop > 0; pos--) {
            View child = recycler.getViewForPosition(pos);
            // addView appends, so children placed here come after lower ones in child order, which
            // is why other methods search by adapter position rather than by child index.
            addView(child);
            measureChildWithDecorationsAndMargin(child, positionWidth, 0);
            int width = getDecoratedMeasuredWidth(child);
            int childHeight = getDecoratedMeasuredHeight(child);
            viewTop -= childHeight;
            layoutDecorated(child, 0, viewTop, width, viewTop + childHeight);
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * Horizontal scrolling exists only for the schedule grid.
     */
    @Override
    public boolean canScrollHorizontally() {
        return scheduleMode;
    }

    /**
     * Shifts type-1 and type-2 children by offset and recycles any child that ends up fully beyond
     * the left or right edge. It then returns a position to continue from: when offset is
     * negative, the highest attached position, or -1 once viewLeft lies beyond the width;
     * otherwise the value of the nearest headers entry greater than zero below the lowest type-0
     * position, or -1.
     */
    private int myOffsetChildHorizontal(int offset, RecyclerView.Recycler recycler){
        int highestPos = -1, lowestPos = -1, highestRowPos = -1;

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (getItemViewType(view) == 1 || getItemViewType(view) == 2)
                view.offsetLeftAndRight(offset);
            int position = getPosition(view);
            if (getItemViewType(view) == 0) {
                if (position > highestRowPos) {
                    if (offset < 0)
                        viewLeft = getDecoratedLeft(view) + getDecoratedMeasuredWidth(view);
                    highestRowPos = position;
                }
                if (lowestPos == -1 || position < lowestPos) {
                    if (offset > 0)
                        viewLeft = getDecoratedLeft(view) - getDecoratedMeasuredWidth(view);
                    lowestPos = position;
                }
            }
            if (getDecoratedLeft(view) + getDecoratedMeasuredWidth(view) < 0 || getDecoratedLeft(view) > getWidth()) {
                removeAndRecycleView(view, recycler);
                // Removing a child shifts the ones after it down by one index, so the index is
                // stepped back to avoid skipping a child.
                i--;
            }
            if (position > highestPos)
                highestPos = position;
        }

        viewTop = 999999;

        endPos = getItemCount();

        if(offset < 0) {
            if (viewLeft > getWidth())
                return -1;
            return highestPos;
        }
        // The search walks from just below the lowest type-0 position back to 0 and stops at the
        // first entry greater than zero, recording lowestPos in endPos.
        for (int i = lowestPos - 1; i >= 0; i--) {
            if(headers.get(i, -1) > 0) {
                endPos = lowestPos;
                return headers.get(i);
            }
        }
        return -1;
    }

    /**
     * Looks for a type-1 or type-2 child with a position in [startPos, endPos). Each match raises
     * startPos to its own position, so a later child replaces tmp only when its position is at
     * least that high. When the chosen child's bottom is still above the view's bottom, fillDown
     * continues below it.
     */
    private void myOffsetChildVerticalFill(int startPos, int endPos, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View tmp = null;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if((getItemViewType(view) == 1 || getItemViewType(view) == 2) && getPosition(view) >= startPos && getPosition(view) < endPos) {
                startPos = getPosition(view);
                tmp = view;
            }
        }
        if(tmp != null && getDecoratedTop(tmp) + getDecoratedMeasuredHeight(tmp) < getHeight()) {
            viewLeft = getDecoratedLeft(tmp);
            viewTop = getDecoratedTop(tmp) + getDecoratedMeasuredHeight(tmp);
            // The endPos parameter shadows the field, so this qualifier is needed to store it.
            this.endPos = endPos;
            fillDown(startPos + 1 , recycler, state);
        }
    }

    /**
     * In list mode every child moves; in schedule mode only types 1 and 2 move.
     */
    private void myOffsetChildVertical(int offset){
        for (int i = 0; i < getChildCount(); i++){
            View view = getChildAt(i);
            if(!scheduleMode || getItemViewType(view) == 1 || getItemViewType(view) == 2) {
                view.offsetTopAndBottom(offset);
            }
        }
    }

    /**
     * Accumulates the amount actually consumed, not the amount requested, so the offset stays in
     * step with where the grid really is.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int consumed = scrollHorizontallyInternal(dx);
        horizontalScrollOffset += consumed;
        return consumed;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Schedule mode moves only types 0 and 1 vertically, so the type-2 row and the type-3 item
        // stay fixed at the top.
        if(scheduleMode) {
            int actuallyScrolled = 0;
            if (dy > 0) {
                //scroll down
                View lastChild = getChildAt(0);
                // maxPos starts at 0, so the search only replaces the default child 0 with type-0
                // children at positions above 0.
                int maxPos = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    int position = getPosition(child);
                    if (!scheduleMode || getItemViewType(child) == 0) {
                        if (position > maxPos) {
                            maxPos = position;
                            lastChild = child;
                        }
                    }
                }

                if (lastChild == null)
                    return 0;
                // Distance the last row can still rise before its bottom meets the view's bottom;
                // for example, a bottom at 1500 in a 1000 px view allows 500, so a dy of 700
                // becomes 500, and a negative distance allows nothing.
                int borderBottom = getDecoratedTop(lastChild) + getDecoratedMeasuredHeight(lastChild) - getHeight();
                //do the actual scrolling
                actuallyScrolled = Math.max(Math.min(borderBottom, dy), 0);
            } else {
                //scroll up
                int timeelementPos = -1;
                View timeElement = null;
                // Child index 0 is skipped; among the rest, the type-1 child with the lowest
                // position marks the top of the grid body.
                for (int i = 1; i < getChildCount(); i++) {
                    if (getItemViewType(getChildAt(i)) == 1 && (getPosition(getChildAt(i)) < timeelementPos || timeelementPos == -1)) {
                        timeelementPos = getPosition(getChildAt(i));
                        timeElement = getChildAt(i);
                    }
                }

                if (timeElement == null)
                    return 0;
                //are we hitting the top border
                int borderTop = getDecoratedTop(timeElement) - landscapeTimeHeight;
                //do the actual scrolling
                actuallyScrolled = Math.min(Math.max(borderTop, dy), 0);
            }

            //finally scroll the views again
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (getItemViewType(view) == 0 || getItemViewType(view) == 1)
                    view.offsetTopAndBottom(-actuallyScrolled);
            }
            verticalScrollOffset += actuallyScrolled;
            return actuallyScrolled;
        }
        //########
        //##LONG##
        //########
        int consumed = scrollVerticallyInternal(dy);
        myOffsetChildVertical(-consumed);
        // Despite its name, this ends up holding the highest attached position, and viewTop holds
        // that child's bottom, so fillDown continues right below it.
        int lowestPos = 0;
        //now check if we need to remove invisible views and add new ones
        if (dy > 0) {
            //scroll down
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View view = getChildAt(i);
                //remove invisible views
                if (getDecoratedMeasuredHeight(view) + getDecoratedTop(view) < 0) {
                    removeAndRecycleView(view, recycler);
                }
                if (getPosition(view) > lowestPos) {
                    lowestPos = getPosition(view);
                    viewTop = getDecoratedTop(view) + getDecoratedMeasuredHeight(view);
                }
            }
            //add new ones at the bottom
            fillDown(lowestPos + 1, recycler, state);
        } else if (dy < 0) {
            //scroll up
            int firstPos = -1;
            int firstPosTop = 0;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View view = getChildAt(i);
                //remove invisible views
                if (getDecoratedMeasuredHeight(view) + getDecoratedTop(view) < 0) {
                    removeAndRecycleView(view, recycler);
                }
                if (firstPos == -1 || getPosition(view) < firstPos) {
                    firstPos = getPosition(view);
                    firstPosTop = getDecoratedTop(view);
                }
            }
            //add new ones at the top
            if (firstPos >= 0) {
                fillUp(firstPos, firstPosTop, recycler, state);
            }
        }
        return consumed;
    }

    /**
     * Computes how far the schedule grid may move sideways and then moves types 1 and 2 by that
     * amount; types 0 and 3 stay as the fixed left column.
     */
    private int scrollHorizontallyInternal(int dx) {
        //by how much has the view moved inside the recycler view?
        int actuallyScrolled = 0;

        if(dx > 0) {
            //scroll right
            int borderRight = 0;
            // Child index 0 is skipped; the rightmost type-2 right edge among the rest bounds
            // scrolling to the right.
            for (int i = 1; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (getItemViewType(getChildAt(i)) == 2) {
                    //is the recycler view on the very right. then scroll it
                    int view_right = getDecoratedLeft(view) + getDecoratedMeasuredWidth(view);
                    if (view_right > borderRight) {
                        int position = getPosition(getChildAt(i));
                        borderRight = view_right;
                    }
                }
            }

            //by how much can we actually scroll right?
            borderRight = borderRight - getWidth();
            //do the actual scrolling
            actuallyScrolled = Math.max(Math.min(borderRight, dx), 0);
        } else if (dx < 0) {
            //scroll left
            int timeelementPos = -1;
            View timeElement = null;
            for (int i = 1; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (getItemViewType(view) == 2 && (getPosition(view) < timeelementPos || timeelementPos == -1)) {
                    timeelementPos = getPosition(getChildAt(i));
                    timeElement = view;
                }
            }

            if(timeElement == null)
                return 0;

            //are we hitting the left border
            if (timeelementPos <= posFistTime) {
                // With a 330 px header width and the first header at left 300, borderLeft is -30,
                // so a dx of -100 becomes -30 and the header stops at 330.
                int borderLeft = getDecoratedLeft(timeElement) - landscapeHeaderWidth;
                //do the actual scrolling
                actuallyScrolled = Math.min(Math.max(borderLeft, dx), 0);
            } else {
                actuallyScrolled = dx;
            }
        }

        //finally scroll the views again
        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (getItemViewType(view) == 2 || getItemViewType(view) == 1)
                view.offsetLeftAndRight(-actuallyScrolled);
        }
        return actuallyScrolled;
    }

    /**
     * Clamps a vertical scroll by looking at the attached child with the lowest or highest
     * position; it moves nothing itself. In schedule mode the limit becomes lastTimeChild instead
     * of the item count, and only type-2 children are compared.
     */
    private int scrollVerticallyInternal(int dy) {
        //by how much has the view moved inside the recycler view?
        int actuallyScrolled = 0;

        int childCount = getChildCount();
        //calculate how much there is left to scroll at most
        int max = getItemCount();
        if(scheduleMode)
            max = lastTimeChild;
        if(childCount == 0)
            return 0;

        if(dy < 0) {
            //scroll up
            View lastChild = getChildAt(0);
            int minPos = -1;
            int timeElementHeight = 0;
            for(int i = 0; i < getChildCount(); i++){
                View child = getChildAt(i);
                int position = getPosition(child);

                if(!scheduleMode || getItemViewType(child) == 2) {
                    if(minPos == -1 || position < minPos) {
                        minPos = position;
                        lastChild = child;
                    }
                }
                // The type-3 child's height is kept so the top clamp can leave room for it;
                // without such a child it stays 0.
                if (getItemViewType(child) == 3) {
                    timeElementHeight = getDecoratedMeasuredHeight(child);
                }
            }

            // When the lowest attached item is not near the start, the top is estimated instead of
            // measured.
            if(minPos == -1 || (scheduleMode && minPos > 1) || (!scheduleMode && minPos >= 1)) {
                //if the first element is near start, start scrolling
                //else do the shift trick
                int topOffset = ((!scheduleMode && minPos >= 1)?  -10 - getDecoratedMeasuredHeight(lastChild)*minPos + getDecoratedTop(lastChild) : dy);

                actuallyScrolled = Math.min(Math.max(topOffset, dy), 0);
            } else {
                //are we hitting the top border
                int topOffset = getDecoratedTop(lastChild);
                //do the actual scrolling
                actuallyScrolled = Math.min(Math.max(topOffset - timeElementHeight, dy), 0);
            }

        } else if (dy > 0) {
            //scroll down
            View lastChild = getChildAt(0);
            int maxPos = 0;
            for(int i = 0; i < getChildCount(); i++){
                View child = getChildAt(i);
                int position = getPosition(child);

                if(!scheduleMode || getItemViewType(child) == 2) {
                    if(position > maxPos) {
                        maxPos = position;
                        lastChild = child;
                    }
                }
            }

            // The bottom clamp applies only once the last adapter item is attached; for example,
            // with 20 items, item 19's bottom at 1150 and a 1000 px height, a dy of 200 becomes
            // 150.
            if((!scheduleMode || maxPos+1 == posFirstHead) && maxPos >= max-1) {
                int bottomOffset = (getDecoratedTop(lastChild) + getDecoratedMeasuredHeight(lastChild)) - getHeight();
                //do the actual scrolling
                actuallyScrolled = Math.max(Math.min(bottomOffset, dy), 0);
            } else {
                actuallyScrolled = dy;
            }
        }

        return actuallyScrolled;
    }

    /**
     * startAtPosition stays set after this layout, so every later list-mode layout also restarts
     * from this position at top 0; a negative position makes layouts continue from the first
     * attached child.
     */
    @Override
    public void scrollToPosition(int position) {
        if(scheduleMode)
            return;
        if(position >= getItemCount())
            return;
        startAtPosition = position;
        requestLayout();
    }

    /**
     * Schedule-mode saved positions are set aside when the list is shown and restored when the
     * schedule returns, so the two modes keep separate values.
     */
    public void setScheduleMode(boolean scheduleMode) {
        if(this.scheduleMode != scheduleMode) {
            this.scheduleMode = scheduleMode;
            //if we switch the mode, our previous screens coordinates are not valid anymore
            if(!scheduleMode) {
                scheduleLastLoggedViewLeft = lastLoggedViewLeft;
                scheduleLastLoggedViewTop = lastLoggedViewTop;
                lastLoggedViewLeft = -1;
                lastLoggedViewTop = -1;
            }else{
                lastLoggedViewLeft = scheduleLastLoggedViewLeft;
                lastLoggedViewTop = scheduleLastLoggedViewTop;
            }
            // The animation request comes before requestLayout so that the switch between modes in
            // the next layout can be animated.
            requestSimpleAnimationsInNextLayout();
            requestLayout();
        }
    }

    @Override
    public void collectAdjacentPrefetchPositions(int dx, int dy, RecyclerView.State state,
                                                 RecyclerView.LayoutManager.LayoutPrefetchRegistry layoutPrefetchRegistry) {
        super.collectAdjacentPrefetchPositions(dx, dy, state, layoutPrefetchRegistry);
    }

    /**
     * Converts fixed dp sizes to pixels for the current display; for example, at density 3 the
     * values become 330, 270 and 75 px. The (int) cast truncates, so 110dp at density 2.625 gives
     * 288.
     */
    public void calculateHeaderWidth(Context context) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, context.getResources().getDisplayMetrics());
        landscapeHeaderWidth = (int) px;

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());
        landscapeHeaderHeight = (int) px;

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());
        landscapeTimeHeight = (int) px;
    }


}
