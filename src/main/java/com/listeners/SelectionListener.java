/*
 * Callback told whether the selection UI should be visible.
 */
package com.listeners;

public interface SelectionListener {
    void onSelectionChanged(boolean visible);
}
