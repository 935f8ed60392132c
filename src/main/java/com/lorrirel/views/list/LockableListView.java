package com.lorrirel.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A simple lockable list view to prohibit item selections while other views are active.
 */
public class LockableListView extends ListView {
    private boolean mScrollingEnabled = true;

    public LockableListView(Context context) {
        super(context);
        init(context);
    }

    public LockableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Modify the scrolling state.
     * @param enabled - <code>true</code> if scrolling should be enabled, <code>false</code> if it should be locked
     */
    public void setScrollingEnabled(boolean enabled) {
        this.mScrollingEnabled = enabled;


    }

    /**
     * Query the current scrolling state of the list view.
     * @return <code>true</code> if scrolling is currently enabled
     */
    public boolean isScrollingEnabled() {
        return this.mScrollingEnabled;
    }

    /**
     * Only ACTION_DOWN is blocked while locked. Returning false for it means the list gets no
     * further events of that gesture, so no item is pressed or selected. All other actions pass
     * through.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(ev);
        }

        if(mScrollingEnabled) {
            return super.onTouchEvent(ev);
        }
        return mScrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, no touch is ever intercepted from child views, so the list cannot take
        // over a drag to scroll.
        return mScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    private void init(Context context) {

    }
}
