package ru.beltabex.view.looperlayoutmanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the pages out in a horizontal row that loops: after the last page comes the first again,
 * in both directions, so the row can be scrolled endlessly.
 */
public class LooperLayoutManager extends RecyclerView.LayoutManager {

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An empty adapter leaves no pages, which also makes the scroll code return 0 at once.
        if (getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        // Pre-layout is skipped, so no predictive item animations are laid out.
        if (state.isPreLayout()) {
            return;
        }
        // the first page shown stays where it was
        int firstPosition = getChildCount() > 0 ? getPosition(getChildAt(0)) % getItemCount() : 0;
        // The row restarts from the old first page's left edge, margin included; with no pages
        // yet, from the left padding.
        int left = getChildCount() > 0 ? start(getChildAt(0)) : getPaddingLeft();
        // Scrapped rather than recycled, so the same views come back for the positions laid out
        // again.
        detachAndScrapAttachedViews(recycler);

        int position = firstPosition;
        // Each position is laid out at most once per pass, so narrow pages may not fill the width:
        // three 100 px pages in a 500 px view fill 300 px.
        for (int i = 0; i < getItemCount() && left < getWidth() - getPaddingRight(); i++) {
            left = end(addPage(recycler, position, left, false));
            position = (position + 1) % getItemCount();
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // in steps of at most half the width, so a page is never needed twice at once
        int maxStep = Math.max(1, getWidth() / 2);
        // maxStep is at least 1, so this loop ends even when the width is 0 or 1. With a width of
        // 1000, dx 1300 runs as 500, 500, 300.
        for (int remaining = dx; remaining != 0; ) {
            int step = remaining > 0 ? Math.min(remaining, maxStep) : Math.max(remaining, -maxStep);
            scrollStep(step, recycler);
            remaining -= step;
        }
        // The whole dx is always consumed, because the row has no end to stop at.
        return dx;
    }

    private void scrollStep(int dx, RecyclerView.Recycler recycler) {
        // pages are added until the row covers the view again (a page without width never does)
        View added;
        do {
            if (dx > 0) {
                View last = getChildAt(getChildCount() - 1);
                // No page is needed when the last one still reaches the right padding after the
                // shift.
                if (end(last) - dx >= getWidth() - getPaddingRight()) break;
                added = addPage(recycler, (getPosition(last) + 1) % getItemCount(), end(last), false);
            } else {
                View first = getChildAt(0);
                if (start(first) - dx <= getPaddingLeft()) break;
                // Wraps backwards: with 5 items, the page before position 0 is position 4.
                added = addPage(recycler, (getPosition(first) - 1 + getItemCount()) % getItemCount(), start(first), true);
            }
        } while (end(added) > start(added));
        offsetChildrenHorizontal(-dx);

        // Walks from the end, so removing a child does not shift the ones still to visit.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Only pages wholly outside 0..width are recycled, so a page touching an edge stays.
            if (end(child) < 0 || start(child) > getWidth()) {
                removeAndRecycleView(child, recycler);
            }
        }
    }

    /**
     * Adds the page at position, its start at edge, or its end at edge when before is set.
     */
    private View addPage(RecyclerView.Recycler recycler, int position, int edge, boolean before) {
        View view = recycler.getViewForPosition(position);
        if (before) {
            addView(view, 0);
        } else {
            addView(view);
        }
        measureChildWithMargins(view, 0, 0);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Width and height include the margins, because layoutDecoratedWithMargins takes the outer
        // bounds.
        int width = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
        int height = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
        int left = before ? edge - width : edge;
        // Every page is top-aligned at the top padding, whatever its height.
        layoutDecoratedWithMargins(view, left, getPaddingTop(), left + width, getPaddingTop() + height);
        return view;
    }

    private int start(View view) {
        // Margins count as part of the page, matching the bounds addPage lays out.
        return getDecoratedLeft(view) - ((RecyclerView.LayoutParams) view.getLayoutParams()).leftMargin;
    }

    private int end(View view) {
        return getDecoratedRight(view) + ((RecyclerView.LayoutParams) view.getLayoutParams()).rightMargin;
    }
}
