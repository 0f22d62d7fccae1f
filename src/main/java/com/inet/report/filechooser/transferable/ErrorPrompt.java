package com.inet.report.filechooser.transferable;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Error prompt.
 */
public class ErrorPrompt {
  /**
   * True if all errors should be ignored.
   */
  private boolean ignoreAll = false;

  /**
   * The parent component for dialogs.
   */
  private final Component parentComponent;

  /**
   * Creates a new error prompt.
   * @param parentComponent The parent component for dialogs.
   */
  public ErrorPrompt( Component parentComponent ) {
    this.parentComponent = parentComponent;
  }

  /**
   * Shows an error message.
   * @param message The error message.
   * @return True if the processing should be aborted.
   */
  public boolean showError( String message ) {
    if( ignoreAll ) {
      return false;
    }
    String[] options = new String[]{"Ignore all", "Ignore", "Cancel"};
    // Answer indexes follow the options array: 0 is Ignore all, 1 is Ignore, 2 is Cancel.
    int answer = JOptionPane.showOptionDialog( parentComponent, message, "Error", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
                                               options[1] );
    // Once Ignore all is chosen, later calls return false at once without showing a dialog.
    ignoreAll = answer == 0;
    // Closing the dialog counts as Cancel and aborts the processing.
    return answer == 2 || answer == JOptionPane.CLOSED_OPTION;
  }

  /**
   * True if all errors should be ignored.
   * @return True if all errors should be ignored.
   */
  public boolean isIgnoreAll() {
    return ignoreAll;
  }
}
