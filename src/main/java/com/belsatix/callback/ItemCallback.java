package com.belsatix.callback;

public interface ItemCallback {
    public void onDownload(int position);
    public void onHistoryDownload(int position);
}
