package com.inet.report.filechooser.transferable;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Handling of transfer errors.
 */
public class TransferErrorHandler {

    private boolean ignoreAll = false;

    private final Component parent;

    /**
     * Constructor
     * 
     * @param parent the UI parent for the error dialog
     */
    public TransferErrorHandler(Component parent) {
        this.parent = parent;
    }

    /**
     * Show an error dialog to the user.
     * 
     * @param message the message of the error.
     * @return true if the operation has to be interrupted.
     */
    public boolean showError(String message) {
        if (ignoreAll) {
            return false;
        }

        String[] options = new String[] {"Ignore all", "Ignore", "Cancel"};
        int result = JOptionPane.showOptionDialog(parent, message, "Error", JOptionPane.YES_NO_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        // Index 0, "Ignore all", is reported as YES_OPTION. Once it is set, later calls return
        // false without showing a dialog.
        ignoreAll = result == JOptionPane.YES_OPTION;
        // Cancel (index 2) or closing the dialog (CLOSED_OPTION) interrupts the operation. Plain
        // Ignore returns false.
        return result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION;
    }

    /**
     * Check if the user have set Ignore all for the next errors.
     * 
     * @return true if all errors have to be ignored.
     */
    public boolean isIgnoreAll() {
        return ignoreAll;
    }

}
