package com.lorrirel.views;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for an element inside a map info window. It shows the element pressed while
 * touched and confirms the click when the touch is released inside the element. The touch is
 * not consumed, so an element that is not clickable gets no release and no click.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final Marker marker;
    private final View view;

    public OnInfoWindowElemTouchListener(Marker marker, View view) {
        this.marker = marker;
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= v.getWidth()
                && event.getY() >= 0 && event.getY() <= v.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                view.setPressed(inside);
                break;
            case MotionEvent.ACTION_UP:
                boolean confirmed = view.isPressed() && inside;
                view.setPressed(false);
                if (confirmed) {
                    onClickConfirmed(view, marker);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                break;
        }
        return false;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
