package com.inet.remote.gui.echo2;

import nextapp.echo2.app.event.WindowPaneListener;

/**
 * A modal dialog that asks the user to confirm an action. It shows a Yes and a No button (buttons = 2) or a single
 * OK button (buttons = 0 or 1); after the dialog is closed {@link #getResult()} is 1 if the user has pressed Yes and
 * 0 otherwise.
 */
public class ConfirmationDialog extends MessageDialog {

    /**
     * Shows the dialog in the active Echo2 application.
     * @param title modal dialog title
     * @param notice message
     * @param buttons 0 or 1 for an OK button, 2 for Yes and No buttons
     * @param minWidth width of the dialog in pixels
     * @param listener is informed when the dialog is closed, can be null
     */
    public ConfirmationDialog(String title, String notice, int buttons, int minWidth, WindowPaneListener listener) {
        super(title, notice, buttons, minWidth, listener);
    }

    /**
     * Shows the dialog in the active Echo2 application with the default width.
     * @param title modal dialog title
     * @param notice message
     * @param buttons 0 or 1 for an OK button, 2 for Yes and No buttons
     * @param listener is informed when the dialog is closed, can be null
     */
    public ConfirmationDialog(String title, String notice, int buttons, WindowPaneListener listener) {
        super(title, notice, buttons, listener);
    }
}
