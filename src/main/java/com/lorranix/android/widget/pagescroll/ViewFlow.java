/*
 * Lays the adapter's views out as full-width pages in one row and moves between them by scrolling
 * this group sideways; currentPage is the state that touch handling, layout and the indicator
 * share. setAdapter builds every page at once. A drag scrolls directly, the release picks a page
 * in snapToPage, which starts the Scroller, and computeScroll steps the scroll position each frame
 * until that animation ends. The indicator is told the page whenever setAdapter, setFlowIndicator
 * or snapToPage changes it.
 */
package com.lorranix.android.widget.pagescroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

/**
 * Shows the adapter's views as pages side by side, one screen wide each, and pages through them
 * with a horizontal swipe. The flow indicator follows the current page.
 */
public class ViewFlow extends ViewGroup {

    private final Scroller scroller;
    private final int touchSlop;
    private BaseAdapter adapter;
    private CircleFlowIndicator indicator;
    private int currentPage = 0;
    private float downX;
    private float lastX;
    private boolean dragging = false;

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Makes one page of each adapter view and shows the page at position.
     */
    public void setAdapter(BaseAdapter adapter, int position) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        currentPage = position;
        // Before the first layout the width can still be 0, making this scroll 0; onLayout scrolls
        // to currentPage again once the width is known.
        scrollTo(position * getWidth(), 0);
        updateIndicator();
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        updateIndicator();
    }

    private void updateIndicator() {
        if (indicator != null && adapter != null) {
            indicator.setPage(currentPage, adapter.getCount());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Every page is measured exactly as wide as this view, and this view is as tall as its
        // tallest page.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i spans from i times the width; at width 1080, page 2 covers 2160 to 3240.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // Only when no snap is running, so a relayout in the middle of an animation does not cut
        // it short.
        if (scroller.isFinished()) {
            scrollTo(currentPage * width, 0);
        }
    }

    /**
     * Takes the touch from the pages once it moves sideways past the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A touch landing while a snap is still moving is taken at once, so the user can
                // catch the sliding page.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
            default:
                // An up or cancel before the slop is passed leaves the touch with the page, so
                // taps still reach the page's own views.
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int width = getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Scrolling is clamped between the first and last page starts: width 1080 with 3
                // pages allows 0 to 2160; with no pages the limit is 0.
                int maxScroll = Math.max(0, (getChildCount() - 1) * width);
                // A finger moving left makes lastX larger than the new x, so the scroll grows and
                // the next page comes in.
                int x = getScrollX() + (int) (lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A swipe of a third of the page turns it; a shorter one springs back.
                int page = currentPage;
                // Measured from the down point rather than the last move; at width 1080, a swipe
                // left of more than 360 px turns to the next page.
                float moved = downX - ev.getX();
                if (moved > width / 3f && page < getChildCount() - 1) {
                    page++;
                } else if (moved < -width / 3f && page > 0) {
                    page--;
                }
                snapToPage(page);
                return true;
            default:
                return true;
        }
    }

    private void snapToPage(int page) {
        currentPage = page;
        int dx = page * getWidth() - getScrollX();
        // The duration in milliseconds equals the distance in pixels, so a 540 px gap takes 540 ms
        // and no distance takes none.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
        invalidate();
        updateIndicator();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation is over, which ends this redraw
        // loop.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
