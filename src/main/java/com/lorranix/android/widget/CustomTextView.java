package com.lorranix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that, with drawLine set, strikes its text through with a line in the text colour
 * (a previous price, for example).
 */
public class CustomTextView extends TextView {

    public boolean drawLine = false;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawLine) {
            getPaint().setColor(getCurrentTextColor());
            float y = getHeight() / 2f;
            canvas.drawLine(getPaddingLeft(), y, getPaddingLeft() + getPaint().measureText(getText().toString()), y, getPaint());
        }
    }
}
