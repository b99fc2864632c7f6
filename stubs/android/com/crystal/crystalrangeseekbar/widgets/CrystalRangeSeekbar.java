package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * Stand-in for the crystal range seek bar widget (the library is not served), with only what the
 * app calls: a min and a max thumb on a bar from 0 to the max value. Start values take effect on
 * {@link #apply()}. Dragging a thumb reports both values to the change listener and letting go
 * reports them to the final-value listener. Drawn as plain bars: grey track, highlighted range,
 * a square thumb at each end of the range.
 */
public class CrystalRangeSeekbar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float maxStartValue = 100f;
    private float selectedMin = 0f;
    private float selectedMax = 100f;
    /** The thumb being dragged: -1 none, 0 the min thumb, 1 the max thumb. */
    private int pressedThumb = -1;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Sets the end of the bar and selects the whole bar again. */
    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        minStartValue = selectedMin = 0f;
        maxStartValue = selectedMax = maxValue;
        invalidate();
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    /** Moves the thumbs to the start values, kept within the bar and in order, and reports them. */
    public void apply() {
        selectedMin = clamp(minStartValue, 0f, maxValue);
        selectedMax = clamp(maxStartValue, selectedMin, maxValue);
        invalidate();
        notifyChanged();
    }

    /** The listener is told the current values at once, then on every change. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        notifyChanged();
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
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
                // The nearer thumb is taken; past the max thumb, the max thumb.
                pressedThumb = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
                        || value < selectedMin ? 0 : 1;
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
                pressedThumb = -1;
                if (finalValueListener != null) {
                    finalValueListener.finalValue(selectedMin, selectedMax);
                }
                return true;
            default:
                return true;
        }
    }

    private void moveThumb(float value) {
        if (pressedThumb == 0) {
            selectedMin = clamp(value, 0f, selectedMax);
        } else if (pressedThumb == 1) {
            selectedMax = clamp(value, selectedMin, maxValue);
        } else {
            return;
        }
        invalidate();
        notifyChanged();
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(selectedMin, selectedMax);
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
        float minX = xOf(selectedMin);
        float maxX = xOf(selectedMax);
        paint.setColor(0xFFC0C0C0);
        canvas.drawRect(trackLeft(), centerY - barHalf, trackRight(), centerY + barHalf, paint);
        paint.setColor(0xFF0288D1);
        canvas.drawRect(minX, centerY - barHalf, maxX, centerY + barHalf, paint);
        paint.setColor(0xFF01579B);
        canvas.drawRect(minX - thumbHalf, centerY - thumbHalf, minX + thumbHalf, centerY + thumbHalf, paint);
        canvas.drawRect(maxX - thumbHalf, centerY - thumbHalf, maxX + thumbHalf, centerY + thumbHalf, paint);
    }
}
