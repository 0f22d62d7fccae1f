package obvatia.util;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes errors and messages to the error log and shows errors to the user over the parent frame.
 */
public class ExceptionHandler {

    private static final Logger ERROR_LOG = Logger.getLogger("obvatia.error");

    private static Frame parentFrame;

    /**
     * The frame that error dialogs are shown over.
     */
    public static void setParentFrame(Frame frame) {
        parentFrame = frame;
    }

    public static Logger getErrorLog() {
        return ERROR_LOG;
    }

    /**
     * Writes a message to the log.
     */
    public static void addToLog(String message) {
        ERROR_LOG.info(message);
    }

    /**
     * Writes an error message to the log without showing it.
     */
    public static void addToLogNoDialogMessage(String message) {
        ERROR_LOG.severe(message);
    }

    /**
     * Logs the exception and, in a program with a window, shows it over the parent frame.
     */
    public static void handle(Exception e) {
        ERROR_LOG.log(Level.SEVERE, e.getMessage(), e);
        if (parentFrame != null && !GraphicsEnvironment.isHeadless()) {
            new DlgError(parentFrame, e);
        }
    }
}
