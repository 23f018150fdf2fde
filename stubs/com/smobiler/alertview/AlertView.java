package com.smobiler.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Stand-in for the alert-view library, on android.app.AlertDialog: shows the title, the message
 * and the items ("others"). A tap on an item calls the item listener with its position and closes
 * the view; every close, a cancel too, calls the dismiss listener.
 */
public class AlertView {

    public enum Style {
        Alert
    }

    private final AlertDialog dialog;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        ListView items = new ListView(context);
        items.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, others));
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setView(items)
                .setNegativeButton(cancel, null).create();
        items.setOnItemClickListener((parent, view, position, id) -> {
            onItemClickListener.onItemClick(this, position);
            dialog.dismiss();
        });
    }

    public AlertView setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public AlertView setOnDismissListener(final OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(d -> onDismissListener.onDismiss(this));
        return this;
    }

    public void show() {
        dialog.show();
    }
}
