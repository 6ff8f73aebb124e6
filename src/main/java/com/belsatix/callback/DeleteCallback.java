/*
 * Two callbacks that each receive an item position, one of them for history items.
 */
package com.belsatix.callback;

public interface DeleteCallback {
    public void onHistoryDelete(int position);
    public void onDelete(int position);
}
