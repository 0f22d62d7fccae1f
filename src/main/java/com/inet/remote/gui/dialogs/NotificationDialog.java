package com.inet.remote.gui.dialogs;

/**
 * A dialog that notifies the user of an information, a warning or an error; the user closes it with the OK button. It is shown at once in the default window of the active Echo2 application.
 */
public class NotificationDialog extends MessageDialog {

    /**
     * Creates and shows the dialog.
     * 
     * @param title the title of the dialog
     * @param message the message to display
     * @param type the type of dialog: {@link #TYPE_INFORMATION}, {@link #TYPE_WARNING} or {@link #TYPE_ERROR}
     */
    public NotificationDialog( String title, String message, int type ) {
        super( title, message, type );
    }
}
