/*
 * Stores the latest system window insets from fitSystemWindows and, after super.draw has drawn the
 * children, paints scrimDrawable as four strips over the edges those insets cover. Drawing is off
 * from construction until insets arrive, and then stays on only if a drawable is configured. The
 * drawable holds this view as its callback only while the view is attached, so the view receives
 * its redraw requests only during that time.
 */
package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initAttributes(context, attrs, style);
    }

    /**
     * Reads insetForeground of the shared ScrimInsetsFrameLayout styleable as the scrim; if the attribute
     * is missing, scrimDrawable is null and draw returns before painting anything.
     */
    private void initAttributes(Context context, AttributeSet attrs, int style) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, style, 0);
        if (arr == null) {
            return;
        }
        scrimDrawable = arr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        arr.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets == null || scrimDrawable == null) {
            return;
        }
        // For example, a 1080 by 1920 view with top inset 63 and bottom inset 126 gets a top strip
        // over rows 0 to 63 and a bottom strip over rows 1794 to 1920. The side strips cover only
        // rows 63 to 1794, so the corners are not painted twice, and zero side insets leave those
        // strips empty.
        int saved = canvas.save();

        // Offsetting by the scroll position keeps the strips over the same screen edges when the
        // content scrolls.
        canvas.translate(getScrollX(), getScrollY());
        // Top
        tempRect.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(tempRect);
        scrimDrawable.draw(canvas);

        // Bottom
        tempRect.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(tempRect);
        scrimDrawable.draw(canvas);

        // Left
        tempRect.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(tempRect);
        scrimDrawable.draw(canvas);

        // Right
        tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(tempRect);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(saved);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so later changes to the caller's Rect do not shift the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {

    }
}
