// Stand-in for com.tablayout.ShineButton, the "shine" animated button of a tab-layout library
// that no repository serves: here a plain Button that keeps its text and click handling.
package com.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ShineButton extends Button {

    public ShineButton(Context context) {
        super(context);
    }

    public ShineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShineButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
