/*
 * Adds half the spacing on every side of each item, so neighbours sit a full spacing apart and the
 * outer edges get half. With 16, that is 8 per side.
 */
package com.IxbeNex;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State
            state) {
        outRect.left = spacing/2;
        outRect.right = spacing/2;
        outRect.bottom = spacing/2;
        outRect.top = spacing/2;

    }
}
