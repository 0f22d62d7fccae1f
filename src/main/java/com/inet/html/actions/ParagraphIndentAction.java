/*
 * Changes the indentation of the paragraphs under the editor's selection by a fixed step, on
 * either the left or the right margin, and gives a translated tooltip that depends on which side
 * it works on.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.Document;

/**
 * Action zum verschieben eines Absatzes
 */
public class ParagraphIndentAction extends InetHtmlAction {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Passed unchanged to changeIndent on every invocation as the width of one indent step.
   */
  private int stepSize;

  /**
   * Der Einzugstyp
   */
  private boolean typeLeft;

  /**
   * @param isLeft
   *          true =linker Rand, false= rechter Rand
   * @param stepSize
   *          Breite der Einrückung
   */
  public ParagraphIndentAction( boolean isLeft, int stepSize ) {
    super( isLeft ? "paraIndentLeft" : "paraIndentRight" ); // NOSONAR
    this.typeLeft = isLeft;
    this.stepSize = stepSize;
  }

  @Override
  public Object getValue( String key ) {
    // Keys are compared by reference, which matches only when callers pass the
    // Action.SHORT_DESCRIPTION constant itself; all other keys go to the superclass.
    if( key == Action.SHORT_DESCRIPTION ) {
      if( typeLeft ) {
        return getTranslation( "block_left" ); //$NON-NLS-1$
      } else {
        return getTranslation( "block_right" ); //$NON-NLS-1$
      }
    }
    return super.getValue( key );
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    JEditorPane editor = getHtmlEditor( e );
    Document doc = editor != null ? editor.getDocument() : null;
    // Nothing happens without an editor holding an InetHtmlDocument. The selection is turned into
    // a start and a length, so with no selection the length is zero; the last argument is true for
    // the right-margin action.
    if( editor != null && ( doc instanceof InetHtmlDocument ) ) {
      int start = editor.getSelectionStart();
      int end = editor.getSelectionEnd();
      ( (InetHtmlDocument)doc ).changeIndent( stepSize, start, end - start, !typeLeft );
    }
  }
}
