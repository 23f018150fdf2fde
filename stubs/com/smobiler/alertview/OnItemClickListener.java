package com.smobiler.alertview;

/** Stand-in for the alert-view library: hears a tap on an item, by its position. */
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
