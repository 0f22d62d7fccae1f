package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.FocusManager;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * Inserts spaces or a tab for the tab key, or moves the focus on if the editor does not accept input.
 */
public class TabKeyAction extends InetHtmlAction {

  private static final long serialVersionUID = 1L;

  /**
   * Initialize the action.
   */
  public TabKeyAction() {
    super( "tabKeyAction" );
  }

  /*
   * (non-Javadoc)
   *
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed( ActionEvent ae ) {
    JEditorPane html = getHtmlEditor( ae );
    if( html != null && html.isEditable() && html.isEnabled() ) { // NOSONAR
      int start = html.getSelectionStart();
      int end = html.getSelectionEnd();

      Document document = html.getDocument();
      String text = "\t";
      if( document instanceof InetHtmlDocument ) {
        text = "        ";
      }

      try {
        if( start != end ) {
          document.remove( start, end - start );
        }
        document.insertString( start, text, ( (StyledEditorKit)html.getEditorKit() ).getInputAttributes() ); // NOSONAR
        return;
      } catch( BadLocationException ex ) {
        // fall through and move the focus instead
      }
    }
    Component focused = FocusManager.getCurrentManager().getFocusOwner();
    if( focused != null ) {
      focused.transferFocus();
    }
  }
}
