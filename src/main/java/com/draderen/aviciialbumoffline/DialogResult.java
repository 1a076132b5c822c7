package com.draderen.aviciialbumoffline;

/**
 * What dialog 2 reports: the button pressed (DialogInterface.BUTTON_...) and its fields' values.
 */
public class DialogResult {
    public final int which;
    public final String[] values;

    public DialogResult(int which, String[] values) {
        this.which = which;
        this.values = values;
    }
}
