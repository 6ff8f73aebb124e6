package com.belsatix.callback;

public interface ItemCallback {
    public void onItemAdded(int position);
    public void onItemRemoved(int position);
}
