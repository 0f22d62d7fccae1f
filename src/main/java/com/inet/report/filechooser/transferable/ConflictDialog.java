package com.inet.report.filechooser.transferable;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Handling of conflict dialogs.
 */
public class ConflictDialog {

    private boolean mergeAll = false;

    private boolean overwriteAll = false;

    private boolean ignoreAll = false;

    private final Component parent;

    private final boolean interactive;

    /**
     * Create a conflict dialog.
     * 
     * @param parent for the dialog
     * @param interactive if true, then merge is offered instead of overwrite
     */
    public ConflictDialog(Component parent, boolean interactive) {
        this.parent = parent;
        this.interactive = interactive;
    }

    /**
     * Resolve a conflict by user input or last user choice.
     * 
     * @param message the message to show to the user
     * @return 0 if the copying should be stopped, 1 to ignore, 2 to merge or 3 to overwrite
     */
    public int resolveConflict(String message) {
        if (interactive) {
            if (mergeAll) {
                return 2; // merge
            }
            if (ignoreAll) {
                return 1; // ignore
            }
            String[] options = new String[] {"Merge", "Ignore", "Merge all", "Ignore all", "Cancel"};

            // The result is an index into options: 0 Merge, 1 Ignore, 2 Merge all, 3 Ignore all, 4
            // Cancel. Closing the dialog gives -1.
            int result = JOptionPane.showOptionDialog(parent, message, "Error", JOptionPane.YES_NO_CANCEL_OPTION,
                                                      JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // This is reached only while both flags are false, so at most one becomes true. Later
            // conflicts then return without a dialog.
            mergeAll = result == 2;
            ignoreAll = result == 3;
            switch (result) {
                case 0:
                case 2:
                    return 2; // merge
                case 1:
                case 3:
                    return 1; // ignore
            }
        } else {
            if (overwriteAll) {
                return 3; // overwrite
            }
            if (ignoreAll) {
                return 1; // ignore
            }
            String[] options = new String[] {"Overwrite", "Ignore", "Overwrite all", "Ignore all", "Cancel"};

            int result = JOptionPane.showOptionDialog(parent, message, "Error", JOptionPane.YES_NO_CANCEL_OPTION,
                                                      JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // Same indices as in the interactive branch, with Overwrite in place of Merge.
            overwriteAll = result == 2;
            ignoreAll = result == 3;
            switch (result) {
                case 0:
                case 2:
                    return 3; // overwrite
                case 1:
                case 3:
                    return 1; // ignore
            }
        }
        // Cancel (4) and closing the dialog (-1) fall through to stop copying.
        return 0; // cancel
    }
}
