package com.belsatix.callback;

import android.view.View;

public interface ViewCallback {
    public void onViewClick(int position, View view);
    public void onViewLongClick(int position, View view);
}
