/*
 * Draws the page dots for a ViewFlow, which pushes the current page and the page count in through
 * setPage; each change redraws the row. The row is centred across the view's width from those two
 * numbers alone, and the view asks for just one dot's height plus its vertical padding.
 */
package com.lorranix.android.widget.pagescroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewFlow, one per page, the current page's dot filled.
 */
public class CircleFlowIndicator extends View {

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int page = 0;
    private int count = 0;

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius is 4 dp in pixels, for example 8 px at density 2.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        activePaint.setColor(Color.WHITE);
        inactivePaint.setColor(Color.WHITE);
        // Both paints share one colour, so only the stroke style turns the other dots into hollow
        // rings.
        inactivePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Called by the ViewFlow when its page or page count changes.
     */
    void setPage(int page, int count) {
        this.page = page;
        this.count = count;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cast drops any fraction of the diameter, so the extra pixel keeps the circle's edge
        // inside: a radius of 5.25 gives 10 plus 1.
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float spacing = 4 * radius;
        // Dot centres sit four radii apart, leaving a gap of one diameter; with width 200, count 3
        // and radius 8, spacing is 32 and the centres land at 68, 100 and 132, balanced on 100. A
        // count of 0 draws nothing.
        float x = (getWidth() - (count - 1) * spacing) / 2f;
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * spacing, y, radius, i == page ? activePaint : inactivePaint);
        }
    }
}
