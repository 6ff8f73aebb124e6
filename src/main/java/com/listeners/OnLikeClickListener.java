/*
 * Callback that receives the position of a tapped like control.
 */
package com.listeners;

public interface OnLikeClickListener {
    void onLikeClick(int position);
}
