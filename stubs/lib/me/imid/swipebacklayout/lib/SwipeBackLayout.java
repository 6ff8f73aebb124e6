/*
 * Stand-in for SwipeBackLayout (me.imid.swipebacklayout.lib, not served): wraps an activity's
 * content; a drag that starts at the left edge (the one edge the app enables) moves the content,
 * and a drag past a third of the screen closes the activity.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;

    private final Activity activity;
    private int edgeFlags = EDGE_LEFT;
    private boolean tracking;
    private float startX;
    private View content;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            // Only the left edge is tracked here, while the library can also track the right and
            // bottom edges.
            tracking = (edgeFlags & EDGE_LEFT) != 0 && startX < 20 * getResources().getDisplayMetrics().density;
        }
        return tracking || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tracking) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - startX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(Math.max(0, dx));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                // A fast fling does not close the screen here, unlike in the library, whose
                // default close threshold is also 0.3 rather than a third.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                } else {
                    content.setTranslationX(0);
                }
                break;
        }
        return true;
    }
}
