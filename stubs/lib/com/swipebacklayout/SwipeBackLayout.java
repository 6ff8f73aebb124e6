/*
 * Stand-in for SwipeBackLayout (me.imid.swipebacklayout.lib, not served): wraps an activity's
 * content; a drag that starts at an enabled edge moves the content, and a drag past a third of
 * the screen closes the activity.
 */
package com.swipebacklayout;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int EDGE_BOTTOM = 8;

    private final Activity activity;
    private int edgeFlags = EDGE_LEFT;
    private int trackingEdge;
    private float startX, startY;
    private View content;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    private int edgeAt(float x, float y) {
        float edgeSize = 20 * getResources().getDisplayMetrics().density;
        if ((edgeFlags & EDGE_LEFT) != 0 && x < edgeSize) return EDGE_LEFT;
        if ((edgeFlags & EDGE_RIGHT) != 0 && x > getWidth() - edgeSize) return EDGE_RIGHT;
        if ((edgeFlags & EDGE_BOTTOM) != 0 && y > getHeight() - edgeSize) return EDGE_BOTTOM;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            trackingEdge = edgeAt(startX, startY);
        }
        return trackingEdge != 0 || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (trackingEdge == 0) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - startX, dy = event.getY() - startY;
        float moved = trackingEdge == EDGE_LEFT ? dx : trackingEdge == EDGE_RIGHT ? -dx : -dy;
        int size = trackingEdge == EDGE_BOTTOM ? getHeight() : getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (trackingEdge == EDGE_BOTTOM) content.setTranslationY(Math.min(0, dy));
                else content.setTranslationX(trackingEdge == EDGE_LEFT ? Math.max(0, dx) : Math.min(0, dx));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackingEdge = 0;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && moved > size / 3f) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                } else {
                    content.setTranslationX(0);
                    content.setTranslationY(0);
                }
                break;
        }
        return true;
    }
}
