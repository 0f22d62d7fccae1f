package com.inet.report.filechooser.transferable;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * An conflict resolver prompt for paste operations.
 */
public class ConflictPrompt {
  /**
   * True if all merge conflicts should be merged.
   */
  private boolean mergeAll = false;

  /**
   * True if all overwrite conflicts should be overwritten.
   */
  private boolean overwriteAll = false;

  /**
   * True if all conflicts should be ignored.
   */
  private boolean ignoreAll = false;

  /**
   * The parent component.
   */
  private final Component parentComponent;

  /**
   * Merge mode. If the mode is false the overwrite mode is used.
   */
  private final boolean mergeMode;

  /**
   * Things should be cancled.
   */
  public static final int CANCEL = 0;

  /**
   * Things should be ignored.
   */
  public static final int IGNORE = 1;

  /**
   * Things should be copied to the target, even if one or more conflicts occours and the contents might be overwriten.
   */
  public static final int MERGE = 2;

  /**
   * Things should be copied to the target, even if one or more conflicts occours. Overwrite confilcting targets.
   */
  public static final int OVERWRITE = 3;

  /**
   * Creates a new conflict prompt.
   * @param parentComponent The parent component.
   * @param mergeMode Merge mode. If the mode is false the overwrite mode is used.
   */
  public ConflictPrompt( Component parentComponent, boolean mergeMode ) {
    this.parentComponent = parentComponent;
    this.mergeMode = mergeMode;
  }

  /**
   * Ask the user which action to perform per conflict
   * @param message The message to show.
   * @return One of the possible results.
   */
  public int askConflict( String message ) {
    // Merge and overwrite mode keep separate all-flags, but both share ignoreAll.
    if( mergeMode ) {
      if( mergeAll ) {
        return MERGE;
      }
      // A remembered choice skips the dialog for every later conflict on this prompt.
      if( ignoreAll ) {
        return IGNORE;
      }
      String[] options = new String[]{ "Merge", "Ignore", "Merge all", "Ignore all", "Cancel" };
      // Answer indexes follow the options array; closing the dialog returns CLOSED_OPTION, which
      // maps to CANCEL.
      int answer = JOptionPane.showOptionDialog( parentComponent, message, "Error", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
                                                 options[0] );
      // Each answer resets both flags, so only an all-choice is remembered.
      mergeAll = answer == 2;
      ignoreAll = answer == 3;
      switch( answer ) {
        case 0:
        case 2:
          return MERGE;
        case 1:
        case 3:
          return IGNORE;
        default:
          return CANCEL;
      }
    }

    if( overwriteAll ) {
      return OVERWRITE;
    }
    if( ignoreAll ) {
      return IGNORE;
    }
    String[] options = new String[]{ "Overwrite", "Ignore", "Overwrite all", "Ignore all", "Cancel" };
    // Same index mapping as merge mode, with Overwrite in place of Merge.
    int answer = JOptionPane.showOptionDialog( parentComponent, message, "Error", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
                                               options[0] );
    overwriteAll = answer == 2;
    ignoreAll = answer == 3;
    switch( answer ) {
      case 0:
      case 2:
        return OVERWRITE;
      case 1:
      case 3:
        return IGNORE;
      default:
        return CANCEL;
    }
  }
}
