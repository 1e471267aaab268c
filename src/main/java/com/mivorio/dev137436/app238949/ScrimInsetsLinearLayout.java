/*
 * Keeps the latest system window insets from fitSystemWindows and paints scrimDrawable as four
 * edge strips over them, after super.draw has drawn the children. Drawing is off from construction
 * until insets arrive, and then stays on only if a drawable was configured. The drawable takes
 * this view as its callback only between attach and detach, so invalidation requests reach the
 * view only while it is in a window.
 */
package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initAttributes(context, attrs, style);
    }

    /**
     * Uses the same ScrimInsetsFrameLayout styleable as the frame version, reading insetForeground as the
     * scrim; if the attribute is absent, scrimDrawable stays null and draw adds nothing.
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
        // For example, a 1080 by 1920 view with top inset 63 and bottom inset 126 gets strips over
        // rows 0 to 63 and 1794 to 1920. The left and right strips cover only rows 63 to 1794, so
        // corners are painted once, and they are empty when the side insets are 0.
        int saved = canvas.save();

        // Translating by the scroll offset pins the strips to the visible area rather than to
        // scrolled content.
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
        // The insets are copied so the caller can reuse its Rect without moving the strips.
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
