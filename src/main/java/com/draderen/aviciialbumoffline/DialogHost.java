/*
 * Builds an AlertDialog with a stack of EditTexts, one per string in the array. On either button
 * it collects every field's current text and passes it to one listener.
 */
package com.draderen.aviciialbumoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Builds dialog 2: one editable field per value, the first being the title, with a positive and a
 * negative button.
 */
public class DialogHost {

    public interface DialogListener {
        void onResult(DialogResult result);

        /**
         * Receives the first field's edited text, the title, and the DialogInterface button
         * constant.
         */
        void onClick(String value, int which);
    }

    /**
     * On either button the listener gets onClick(edited title, which), then onResult.
     */
    static Dialog createDialog(Context context, String[] values, final DialogListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Kept so the button handler can read each field's text at click time, not at creation.
        final EditText[] fields = new EditText[values.length];
        for (int i = 0; i < values.length; i++) {
            fields[i] = new EditText(context);
            fields[i].setText(values[i]);
            layout.addView(fields[i]);
        }
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] edited = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    edited[i] = fields[i].getText().toString();
                }
                // Both buttons share this handler, so a listener can tell OK from Cancel only by
                // which; onClick always runs before onResult.
                listener.onClick(edited[0], which);
                listener.onResult(new DialogResult(which, edited));
            }
        };
        // AlertDialog closes itself after either button, once the handler has returned.
        return new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, buttons)
                .setNegativeButton(android.R.string.cancel, buttons)
                .create();
    }
}
