/*
 * Lays out a RecyclerView grid whose column count can grow with the view's width. When the manager
 * is attached, computeSpanCount compares the view's width against a reference width from
 * ThemeUtils and picks the span count whose column width comes closest to the reference column
 * width. If the view has not been measured yet, a one-shot global layout listener repeats the
 * calculation after layout. The spanCount field keeps the base count requested through
 * setSpanCount, while the computed count goes straight to the superclass, so each recomputation
 * starts from the same base.
 */
package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the default unchanged when no view is attached, when adaptive columns are off, or
     * while the width is still zero. Example: default 2, reference width 800 gives a target of
     * 400; at width 1080, span 2 gives 540 (diff 140), span 3 gives 360 (diff 40), and span 4
     * gives 270 (diff 130, larger than 40), so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        int viewWidth = recyclerView.getWidth();
        if (viewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (!ThemeUtils.usesAdaptiveColumns(context)) {
            return defaultSpanCount;
        }
        int targetWidth = ThemeUtils.getReferenceWidth(context) / defaultSpanCount;
        int bestDiff = Integer.MAX_VALUE;
        int spanCount = defaultSpanCount;
        int lastDiff = Integer.MAX_VALUE;
        // Try up to nine extra columns, stopping once the column width moves away from the target.
        for (int ix = 0; ix < 9; ix++) {
            int testSpan = defaultSpanCount + ix;
            int childWidth = viewWidth / testSpan;
            int diff = Math.abs(childWidth - targetWidth);
            if (diff < bestDiff) {
                bestDiff = diff;
                spanCount = testSpan;
            } else {
                if (diff > lastDiff) {
                    break;
                }
            }
            lastDiff = diff;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be set before computeSpanCount runs, or the calculation falls back to
        // the default.
        recyclerRef = new WeakReference<>(view);
        // If the view has no width yet, a layout listener recomputes the column count later.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on its first callback, so it recomputes only once per zero-width attempt;
     * removeOnGlobalLayoutListener exists only from Jelly Bean, hence the older call below it.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calling the superclass setter skips the override, so the stored base spanCount is
            // not replaced by the computed value.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
