/*
 * Toggles underlining. When text is selected, one character at the selection's anchor decides
 * whether the text decoration is added to or removed from the whole range. For a JTextPane it also
 * flips the input attributes used for newly typed text and notifies caret listeners. Nothing
 * happens unless the editor holds an InetHtmlDocument.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.TextDecoration;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * show underlined text
 */
public class UnderlineAction extends InetHtmlAction {

  private static final long serialVersionUID = 1L;

  /**
   * constructor
   */
  public UnderlineAction() {
    super( "font-underline" );
  }

  @Override
  public Object getValue( String key ) {
    if( key == Action.SHORT_DESCRIPTION ) {
      return getTranslation( "underline" );
    }
    return super.getValue( key );
  }

  /*
   * (non-Javadoc)
   *
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed( ActionEvent e ) {
    JEditorPane html = getHtmlEditor( e );
    Document doc = html != null ? html.getDocument() : null;
    if( html != null && ( doc instanceof InetHtmlDocument ) ) {
      // if text is marked, toggle underline for marked text
      Caret caret = html.getCaret();
      // A nonzero difference between dot and mark means text is selected; without a selection only
      // the input attributes below change.
      if( caret.getDot() - caret.getMark() != 0 ) {
        int offset = caret.getMark();
        // The mark is where the selection started. When the dot lies before it, the mark is one
        // past the selected text, so stepping back keeps the examined character inside the
        // selection.
        if( caret.getDot() < caret.getMark() ) {
          offset--;
        }
        Element p = ( (InetHtmlDocument)doc ).getParagraphElement( offset );
        int endOfParagraph = p.getEndOffset();
        // Example: a paragraph ending at offset 10 has its newline at 9, so an offset of 9 becomes
        // 8, the last visible character.
        if( endOfParagraph - 1 == offset ) {
          // the action is active for the last character before \n
          offset--;
        }
        Element elementAtEndOfSelection = ( (InetHtmlDocument)doc ).getCharacterElement( offset );
        // If the examined character is already underlined, the whole range gets decoration 0,
        // otherwise 1; the final false merges with the existing attributes instead of replacing
        // them.
        boolean removeUnderline = CSS.isUnderline( elementAtEndOfSelection );

        SimpleAttributeSet attr = new SimpleAttributeSet();
        CSS.setTextDecoration( attr, removeUnderline ? 0 : 1 );
        int begin = Math.min( caret.getDot(), caret.getMark() );
        int length = Math.max( caret.getDot(), caret.getMark() ) - begin;
        ( (InetHtmlDocument)doc ).setCharacterAttributes( begin, length, attr, false );
      }
      // this action need for setInputAttributes() competent html
      if( html instanceof JTextPane ) {
        MutableAttributeSet inputAttributes = ( (JTextPane)html ).getInputAttributes();
        Object currentValue = inputAttributes.getAttribute( CSS.Attribute.TEXT_DECORATION );
        // Any stored value counts as underlined unless it is a TextDecoration with decoration 0;
        // the new input state is the opposite.
        boolean remove = currentValue != null;
        if( currentValue instanceof TextDecoration ) {
          remove = ( (TextDecoration)currentValue ).getDecoration() != 0;
        }
        CSS.setTextDecoration( inputAttributes, remove ? 0 : 1 );
        updateCaretListeners( html ); // NOSONAR
      }
    }
  }
}
