package com.inet.remote.gui.dialogs;

/**
 * A message box with an OK button for an information, a warning or an error message. It is shown at once in the default window of the active Echo2 application.
 */
public class MessageBox extends MessageDialog {

    /**
     * Creates and shows the dialog.
     * 
     * @param title the title of the dialog
     * @param message the message to display
     * @param type the type of dialog: {@link #TYPE_INFORMATION}, {@link #TYPE_WARNING} or {@link #TYPE_ERROR}
     */
    public MessageBox( String title, String message, int type ) {
        super( title, message, type );
    }
}
