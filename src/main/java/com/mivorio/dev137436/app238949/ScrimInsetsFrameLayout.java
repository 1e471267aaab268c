/*
 * Keeps the latest system window insets from fitSystemWindows and paints scrimDrawable as four
 * strips along the edges they cover, on top of the children drawn by super.draw. Drawing is
 * switched off at construction until insets arrive, and stays on after that only if a drawable was
 * configured. The drawable is registered for callbacks only while the view is attached, so its
 * redraw requests reach this view only during that time.
 */
package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initAttributes(context, attrs, style);
    }

    /**
     * Reads insetForeground of the ScrimInsetsFrameLayout styleable as the scrim; when the attribute is
     * absent the drawable stays null and draw paints nothing extra.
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
        // For example, a 1080 by 1920 view with insets of top 63 and bottom 126 gets a top strip
        // over rows 0 to 63 and a bottom strip over rows 1794 to 1920. Its side strips span only
        // rows 63 to 1794, so the corners are not painted twice, and zero left and right insets
        // make the side strips empty.
        int saved = canvas.save();

        // Shifting by the scroll offset keeps the strips fixed on screen instead of moving with
        // the scrolled content.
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
        // The insets are copied so later changes to the caller's Rect cannot move the strips.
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
