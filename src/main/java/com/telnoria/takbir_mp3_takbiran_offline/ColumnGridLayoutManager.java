/*
 * Grid layout manager that picks a column count so each column comes closest to a target width,
 * namely the screen width divided by the current span count. When attached to a RecyclerView it
 * recomputes the count. If the view has not been measured yet, it defers the calculation to a
 * one-shot global layout listener. Overriding setSpanCount keeps the spanCount field in step with
 * the superclass.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that calculates the span count closest to a target column width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the superclass span count and serves as the requested count that computeSpanCount
     * starts from.
     */
    protected int spanCount;
    /**
     * Weak, and cleared on detach, so the layout manager does not keep a detached RecyclerView
     * alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public final void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removes itself first so it fires only once. The removal method was renamed at
                // Jelly Bean, hence the version branch.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        int newSpanCount = spanCount;
        // A width of 0 means the view has not been laid out, so the count is kept for now and
        // recomputed after the next layout pass.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdjustColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int spanSize = screenWidth / spanCount;
            int bestSpanCount = spanCount;
            // The loop stops at the requested count plus 8, or earlier once the difference starts
            // rising again.
            int maxSpanCount = spanCount + 8;
            int bestSpanWidthDifference = Integer.MAX_VALUE;
            int previousSpanWidthDifference = Integer.MAX_VALUE;
            // Tries from 1 up to 8 more columns; for example a 1080 screen, 3 spans (target 360) and
            // a 1000 view give 1000, 500, 333, 250, so 3 is kept, and a 540 view gets 2.
            for (int sp = 1; sp <= maxSpanCount; ++sp) {
                int actualSpanSize = recyclerViewWidth / sp;
                int spanWidthDifference = Math.abs(actualSpanSize - spanSize);
                if (spanWidthDifference < bestSpanWidthDifference) {
                    bestSpanWidthDifference = spanWidthDifference;
                    bestSpanCount = sp;
                } else if (spanWidthDifference > previousSpanWidthDifference) {
                    break; // the difference started growing again
                }
                previousSpanWidthDifference = spanWidthDifference;
            }

            newSpanCount = bestSpanCount;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Prevents a later computeSpanCount call from measuring a view that is no longer attached;
        // with a null reference it just returns the given count.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
