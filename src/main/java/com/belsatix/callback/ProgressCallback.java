package com.belsatix.callback;

public interface ProgressCallback {
    public void onHistoryDelete(int position);
    public void onDelete(int position);
}
