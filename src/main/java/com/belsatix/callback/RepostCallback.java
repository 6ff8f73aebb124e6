/*
 * Two callbacks that each receive an item position and its view, one of them for history.
 */
package com.belsatix.callback;

import android.view.View;

public interface RepostCallback {
    public void onRepost(int position, View view);
    public void onHistoryRepost(int position, View view);
}
