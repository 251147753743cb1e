/*
 * Chooses the grid's span count from the RecyclerView's measured width instead of always using the
 * column count it was built with. On attach it keeps a weak reference to the view and asks
 * computeSpanCount for a count. If the view has no width yet, it adds a one-shot global layout
 * listener that works the count out again after layout. When DisplayUtils reports an adaptive
 * layout, it tries counts from the requested one upward and keeps the count whose column width is
 * closest to the target. Otherwise it uses the requested count. Detaching clears the reference.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The requested count: where the search starts, and the result whenever there is no attached
     * view, no width yet, or no adaptive layout.
     */
    protected int columnCount;

    protected final class ColumnSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before it sets the span count, so it fires only once.
            // Below Jelly Bean only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Starts empty, so computeSpanCount returns columnCount until onAttachedToWindow sets the
     * view.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView> (null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    protected final int computeSpanCount(final int columnCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return columnCount;
        // A zero width means the view has not been measured yet. The listener redoes this
        // calculation after layout, and until then the requested count is used.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanListener(recyclerView));
            return columnCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveLayout(context)) {
         final int recyclerViewWidth = recyclerView.getWidth();
         final int targetColumnWidth = DisplayUtils.getTargetWidth(context) / columnCount;
         int bestFitCount = columnCount;
         int fitDiff = Integer.MAX_VALUE;
         int lastDiff = fitDiff;
         // Try up to 9 column counts and keep the one whose width is closest to the target
         for (int i = 0; i < 9; i++) {
             final int count = columnCount + i;
             final int columnWidth = recyclerViewWidth / count;
             final int diff = Math.abs(columnWidth - targetColumnWidth);
             if (diff < fitDiff) {
                 fitDiff = diff;
                 bestFitCount = count;
             }
             else if (diff > lastDiff) {
                 break;
             }
             lastDiff = diff;
         }
         return bestFitCount;
        }
        else {
            return columnCount;
        }
     }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, later calls fall back to columnCount and no listener is
        // added to a detached view.
        recyclerRef = new WeakReference<RecyclerView> (null);
     }

    @Override
    public void setSpanCount(int spans) {
        super.setSpanCount(spans);
        // columnCount stays the requested count, so each computeSpanCount searches from it.
    }
}
