package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;

/**
 * Stand-in for the crystal seek bar widget (the library is not served), with only what the app
 * calls: one thumb on a bar from 0 to the max value. The start value takes effect on
 * {@link #apply()}. Dragging the thumb reports the value to the change listener and letting go
 * reports it to the final-value listener. Drawn as plain bars: grey track, highlighted up to
 * the thumb, a square thumb.
 */
public class CrystalSeekbar extends SeekbarTrack {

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
    void press(float value) {
        pressed = true;
    }

    @Override
    void moveThumb(float value) {
        if (!pressed) {
            return;
        }
        selectedValue = value;
        invalidate();
        notifyChanged();
    }

    @Override
    void release() {
        pressed = false;
        if (finalValueListener != null) {
            finalValueListener.finalValue(selectedValue);
        }
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(selectedValue);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBar(canvas, 0f, selectedValue, selectedValue);
    }
}
