package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * Stand-in for the crystal range seek bar widget (the library is not served), with only what the
 * app calls: a min and a max thumb on a bar from 0 to the max value. Start values take effect on
 * {@link #apply()}. Dragging a thumb reports both values to the change listener and letting go
 * reports them to the final-value listener. Drawn as plain bars: grey track, highlighted range,
 * a square thumb at each end of the range.
 */
public class CrystalRangeSeekbar extends SeekbarTrack {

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

    /** The nearer thumb is taken; past the max thumb, the max thumb. */
    @Override
    void press(float value) {
        pressedThumb = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
                || value < selectedMin ? 0 : 1;
    }

    @Override
    void moveThumb(float value) {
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

    @Override
    void release() {
        pressedThumb = -1;
        if (finalValueListener != null) {
            finalValueListener.finalValue(selectedMin, selectedMax);
        }
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(selectedMin, selectedMax);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBar(canvas, selectedMin, selectedMax, selectedMin, selectedMax);
    }
}
