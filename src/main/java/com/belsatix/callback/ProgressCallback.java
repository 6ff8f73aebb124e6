package com.belsatix.callback;

public interface ProgressCallback {
    public void onProgressChanged(int position);
    public void onComplete(int position);
}
