package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Part of the crystal seek bar stand-ins (the library is not served): the bar from 0 to the max
 * value that both widgets share, the touches on it and its drawing as plain bars (grey track,
 * highlighted part, square thumbs). Each widget keeps its thumbs and listeners.
 */
abstract class SeekbarTrack extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    protected float maxValue = 100f;

    SeekbarTrack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** A finger goes down at the value: the widget takes the thumb it moves. */
    abstract void press(float value);

    /** The pressed thumb, if any, moves to the value. */
    abstract void moveThumb(float value);

    /** The finger is lifted: the widget lets go of its thumb and reports the final value. */
    abstract void release();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                press(value);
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
                release();
                return true;
            default:
                return true;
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

    static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbSize()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /** Draws the track highlighted from one value to another, and a thumb at each given value. */
    void drawBar(Canvas canvas, float from, float to, float... thumbs) {
        float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        float barHalf = 2 * density;
        float thumbHalf = thumbSize() / 2;
        paint.setColor(0xFFC0C0C0);
        canvas.drawRect(trackLeft(), centerY - barHalf, trackRight(), centerY + barHalf, paint);
        paint.setColor(0xFF0288D1);
        canvas.drawRect(xOf(from), centerY - barHalf, xOf(to), centerY + barHalf, paint);
        paint.setColor(0xFF01579B);
        for (float thumb : thumbs) {
            float x = xOf(thumb);
            canvas.drawRect(x - thumbHalf, centerY - thumbHalf, x + thumbHalf, centerY + thumbHalf, paint);
        }
    }
}
