/*
 * Only the two-argument constructor is offered, so it always lays out a vertical grid of spanCount
 * columns. Returning false from supportsPredictiveItemAnimations makes RecyclerView skip the
 * pre-layout pass for those animations.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A GridLayoutManager without predictive item animations, so that a list replaced under a running
 * animation does not throw an inconsistency error.
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
