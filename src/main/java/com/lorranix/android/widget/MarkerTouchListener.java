package com.lorranix.android.widget;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button inside a marker's info window (see MapWrapperLayout). The map only
 * shows a picture of the window, so the button's pressed look is redrawn by showing the window
 * again; a press released on the button calls onMarkerTouch for the marker whose window it is.
 */
public abstract class MarkerTouchListener implements View.OnTouchListener {

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Marker marker;
    private boolean pressed = false;

    private final Runnable confirmClick = new Runnable() {
        public void run() {
            if (endPress()) {
                onMarkerTouch(view, marker);
            }
        }
    };

    public MarkerTouchListener(View view) {
        this.view = view;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (0 <= event.getX() && event.getX() <= view.getWidth()
                && 0 <= event.getY() && event.getY() <= view.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startPress();
                    break;
                // The release is confirmed a moment later, so the pressed look is seen.
                case MotionEvent.ACTION_UP:
                    handler.postDelayed(confirmClick, 150);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endPress();
                    break;
                default:
                    break;
            }
        } else {
            // The touch left the button.
            endPress();
        }
        return false;
    }

    private void startPress() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(confirmClick);
            view.setPressed(true);
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    private boolean endPress() {
        if (pressed) {
            pressed = false;
            handler.removeCallbacks(confirmClick);
            view.setPressed(false);
            if (marker != null) {
                marker.showInfoWindow();
            }
            return true;
        }
        return false;
    }

    protected abstract void onMarkerTouch(View v, Marker m);
}
