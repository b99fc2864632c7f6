package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;

/**
 * Stand-in for the crystal seek bar widget (the library is not served), with only what the app
 * calls: one thumb on a bar from 0 to the max value. The start value takes effect on
 * {@link #apply()}. Dragging the thumb reports the value to the change listener and letting go
 * reports it to the final-value listener. Drawn as plain bars: grey track, highlighted up to
 * the thumb, a square thumb.
 */
public class CrystalSeekbar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float selectedValue = 0f;
    private boolean pressed;
    private OnSeekbarChangeListener changeListener;
    private OnSeekbarFinalValueListener finalValueListener;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Sets the end of the bar and puts the thumb back at 0. */
    public CrystalSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        minStartValue = selectedValue = 0f;
        invalidate();
        return this;
    }

    public CrystalSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    /** Moves the thumb to the start value, kept within the bar, and reports it. */
    public void apply() {
        selectedValue = clamp(minStartValue, 0f, maxValue);
        invalidate();
        notifyChanged();
    }

    /** The listener is told the current value at once, then on every change. */
    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        changeListener = listener;
        notifyChanged();
    }

    public void setOnSeekbarFinalValueListener(OnSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumb(value);
                pressed = false;
                if (finalValueListener != null) {
                    finalValueListener.finalValue(selectedValue);
                }
                return true;
            default:
                return true;
        }
    }

    private void moveThumb(float value) {
        if (!pressed) {
            return;
        }
        selectedValue = value;
        invalidate();
        notifyChanged();
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(selectedValue);
        }
    }

    private float thumbSize() {
        return 16 * density;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbSize() / 2;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbSize() / 2;
    }

    private float valueAt(float x) {
        float width = trackRight() - trackLeft();
        return width <= 0 ? 0f : clamp((x - trackLeft()) / width, 0f, 1f) * maxValue;
    }

    private float xOf(float value) {
        return trackLeft() + (maxValue <= 0 ? 0f : value / maxValue) * (trackRight() - trackLeft());
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbSize()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        float barHalf = 2 * density;
        float thumbHalf = thumbSize() / 2;
        float x = xOf(selectedValue);
        paint.setColor(0xFFC0C0C0);
        canvas.drawRect(trackLeft(), centerY - barHalf, trackRight(), centerY + barHalf, paint);
        paint.setColor(0xFF0288D1);
        canvas.drawRect(trackLeft(), centerY - barHalf, x, centerY + barHalf, paint);
        paint.setColor(0xFF01579B);
        canvas.drawRect(x - thumbHalf, centerY - thumbHalf, x + thumbHalf, centerY + thumbHalf, paint);
    }
}
