package com.obdeno.emanuel;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that computes the number of columns needed based on the
 * available space and desired layout width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The counts tried run from spanCount to spanCount + 8.
     */
    private static final int COLUMN_RANGE = 9;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // The count the manager was made with stays the base of every recompute.
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view has no size yet. The listener repeats the computation once
        // layout has happened.
        if (recyclerView.getWidth() == 0) {
            // The view has not been laid out yet; setup a listener to set the column count
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DeviceUtils.hasAdaptiveColumns(context)) {
            int width = recyclerView.getWidth();
            // spanCount must be above 0. Example: with a grid width of 1200 and spanCount 3, the
            // desired width is 400. On a 1000 px view, 3 columns give 333 (diff 67) and 4 give 250
            // (diff 150). The difference grew, so 3 is returned.
            int desiredColumnWidth = DeviceUtils.getGridWidth(context) / spanCount;
            int minCount = spanCount, minDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;

            // Loop through COLUMN_RANGE iterations to find the column count
            // that produces a column width that is closest to the grid's desired column width
            for (int i = 0; i < COLUMN_RANGE; i++) {
                int currentCount = spanCount + i;
                int newColumnWidth = width / currentCount;
                int currentDifference = Math.abs(newColumnWidth - desiredColumnWidth);
                // Column width only falls as the count rises, so once the difference grows it
                // keeps growing. Stopping early loses nothing.
                if (currentDifference < minDifference) {
                    // Found a closer difference, use this column count
                    minDifference = currentDifference;
                    minCount = currentCount;
                } else if (currentDifference > previousDifference) {
                    // The difference is growing again,
                    // return the closest column count found so far
                    return minCount;
                }
                previousDifference = currentDifference;
            }
            return minCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The view is held weakly, and the reference is cleared on detach, so a detached view is
        // not kept alive.
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself so it runs only once. Before Jelly Bean only the
                // older method name exists.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView
                    .getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
