package com.inet.report.filechooser.utils;

import com.inet.report.filechooser.i18n.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Validates filenames and gives user informations on invalid filenames.
 */
public class AutoCompletion implements DocumentListener {

  /**
   * All invalid char for a filename.
   */
  private char[] invalidChars = new char[]{ '<', '>', '?', '"', ':', '|', '\\', '/', '*' };

  /**
   * The observed textfield
   */
  private final JTextField textField;

  /**
   * If you set to allow to use the path separator within the text<br>
   * Otherwise they count as invalid chars.
   */
  private final boolean allowPathSeparator;

  /**
   * Creates a new instace
   * 
   * @param textField the observed textfield
   * @param allowPathSeparator if path separators are valid
   */
  public AutoCompletion( JTextField textField, boolean allowPathSeparator ) {
    this.textField = textField;
    this.allowPathSeparator = allowPathSeparator;
  }

  /**
   * Installs the Document listener
   */
  public void install() {
    textField.getDocument().addDocumentListener( this );
  }

  /**
   * Uninstalls the Document listener
   */
  public void uninstall() {
    textField.getDocument().removeDocumentListener( this );
  }

  /**
   * Validates a given filename and returns a information message
   * 
   * @param name the filename to check
   * @return returns null if the name is valid, otherwise an error text is returned.
   */
  public String validate( String name ) {
    // search for all invalid chars
    for( char c : invalidChars ) {
      // This reports the first invalid character in the order of invalidChars, not its first place
      // in the text, and the position is 1-based: "a:b" gives ':' at 2.
      int pos = name.indexOf( c );
      // Only the platform separator is exempted: on Windows '\\' is allowed while '/' stays
      // invalid, and on Unix it is the other way round.
      if( pos != -1 && (!allowPathSeparator || c != File.separatorChar) ) {
        return Messages.getMsg( "filenamechecker.invalidchar", new Object[]{ c, ( pos + 1 ) } );
      }
    }
    // Only leading or trailing spaces are checked. A character error found above takes precedence.
    if( name.startsWith( " " ) || name.endsWith( " " ) ) {
      return Messages.getMsg( "filenamechecker.whitespace" );
    }
    return null;
  }

  /**
   * Sends the given text as tooltip to the observed component.
   * 
   * @param msg the text to send
   */
  private void showError( String msg ) {
    // Switching the manager off and on hides any tooltip already shown, so the new text appears
    // fresh.
    ToolTipManager.sharedInstance().setEnabled( false );
    ToolTipManager.sharedInstance().setEnabled( true );
    if( msg == null ) {
      textField.setToolTipText( null );
    } else {
      textField.setToolTipText( msg );
      // "postTip" shows the tooltip at once. The fallback sends Ctrl+F1, the key bound to that
      // action in the standard look and feels.
      Action a = textField.getActionMap().get( "postTip" );
      if( a != null ) {
        a.actionPerformed( new ActionEvent( textField, ActionEvent.ACTION_FIRST, "" ) );
      } else {
        textField.dispatchEvent( new KeyEvent( textField, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK, KeyEvent.VK_F1,
            KeyEvent.CHAR_UNDEFINED ) );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void changedUpdate( DocumentEvent docEvent ) {
    // Every document change revalidates the whole text and replaces the tooltip.
    showError( validate( textField.getText() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void insertUpdate( DocumentEvent docEvent ) {
    showError( validate( textField.getText() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeUpdate( DocumentEvent docEvent ) {
    showError( validate( textField.getText() ) );
  }

}
