/*
 * Two callbacks that each receive an item position, one of them for history entries.
 */
package com.belsatix.callback;

public interface DownloadCallback {
    public void onDownload(int position);
    public void onHistoryDownload(int position);
}
