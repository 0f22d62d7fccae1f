package obvatia.util;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import obvatia.dal.exceptions.ServerArchipelException;

/**
 * Error dialog: creating it shows the error over the parent frame and waits until the user closes
 * it. Without a display the error goes to the log.
 */
public class DlgError {

    public DlgError(Frame parent, Exception e) {
        this(parent, String.valueOf(e.getMessage()),
                e instanceof ServerArchipelException ? ((ServerArchipelException) e).getDetails() : "");
    }

    /**
     * @param message the error
     * @param details further details shown under it, may be empty
     */
    public DlgError(Frame parent, String message, String details) {
        String text = details == null || details.isEmpty() ? message : message + "\n" + details;
        if (GraphicsEnvironment.isHeadless()) {
            ExceptionHandler.addToLogNoDialogMessage(text);
        } else {
            JOptionPane.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
