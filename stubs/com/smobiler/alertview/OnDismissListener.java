package com.smobiler.alertview;

/** Stand-in for the alert-view library: hears every close of the view. */
public interface OnDismissListener {
    void onDismiss(Object o);
}
