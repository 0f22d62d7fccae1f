/*
 * Runs a compiled pattern over the editor's whole plain text, paints every nonempty match with a
 * translucent yellow highlight, and can select one match chosen from the caret and the direction.
 * Each match is kept as a Dimension whose width is the start offset and whose height is the end
 * offset. doHighlight returns the number of matches, and SearchControl passes it on to the dialog.
 */
package com.inet.html.actions.search;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Average implementation of the {@link ISearchHighlighter} interface
 * @see ISearchHighlighter#doHighlight(Pattern, boolean, boolean)
 */
public class DefaultSearchHighlighter implements ISearchHighlighter {

  private final JEditorPane editor;

  /**
   * @param editor
   *          - editor where searching will ber done
   */
  public DefaultSearchHighlighter( JEditorPane editor ) {
    this.editor = editor;
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchHighlighter#doHighlight(Pattern, boolean, boolean)
   */
  @Override
  public int doHighlight( Pattern pattern, boolean forward, boolean setCaret ) {
    List<Dimension> matches = new ArrayList<Dimension>();

    // get the whole text from the document
    try {
      // Offsets in this string equal document offsets, so matcher positions map straight to
      // highlight positions.
      String doc = editor.getDocument().getText( 0, editor.getDocument().getLength() );

      Matcher matcher = pattern.matcher( doc );
      while( matcher.find() ) {
        int startOffset = matcher.start();
        int endOffset = matcher.end();

        // Empty matches are skipped. When the first or last character of a match is not a letter
        // or digit, the match is narrowed by one on that side; a match of " cat" from 4 to 8
        // becomes 5 to 8.
        if( startOffset < endOffset ) {
          boolean letterOrDigit = Character.isLetterOrDigit( doc.charAt( startOffset ) );
          boolean letterOrDigitEnd = Character.isLetterOrDigit( doc.charAt( endOffset - 1 ) );
          Dimension dim =
            new Dimension( letterOrDigit ? startOffset : startOffset + 1, //
                    letterOrDigitEnd ? endOffset : endOffset - 1 );
          matches.add( dim );
        }
      }
    } catch( BadLocationException e ) {
      e.printStackTrace();
      return 0;
    }
    markHighlights( matches );
    if( matches.size() > 0 && setCaret ) {
      markCurrent( matches, forward );
    }
    return matches.size();
  }

  /**
   * Mark matches within editor view
   *
   */
  private void markHighlights( List<Dimension> matches ) {
    Highlighter h = editor.getHighlighter();
    // Existing highlights are removed first, so each search replaces the earlier marks; the
    // painter's yellow has an alpha of 0x7f, about half opacity.
    h.removeAllHighlights();
    Highlighter.HighlightPainter hp = new DefaultHighlighter.DefaultHighlightPainter( new Color( 0xff, 0xff, 0, 0x7f ) );
    for( Dimension dim : matches ) {
      try {
        h.addHighlight( dim.width, dim.height, hp );
      } catch( BadLocationException e ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Find the match to select next, wrapping around at the end.
   *
   * @param matches
   *          - the found ranges (width = start, height = end)
   * @param offset
   *          - the current caret offset
   * @param forward
   *          - the search direction
   * @return the match to select
   */
  private static Dimension findPosition( List<Dimension> matches, int offset, boolean forward ) {
    // A single match is chosen whatever the offset is.
    if( matches.size() == 1 ) {
      return matches.get( 0 );
    }
    // Relies on the matches being in ascending order, as find returns them. Forward takes the
    // first match starting at or after the offset and wraps to the first match. Backward takes the
    // last match ending at or before the offset and wraps to the last. With matches 2-5 and 10-13
    // and offset 6, forward gives 10-13 and backward gives 2-5.
    if( forward ) {
      for( Dimension dim : matches ) {
        if( dim.width >= offset ) {
          return dim;
        }
      }
      return matches.get( 0 );
    }
    // else backward
    int size = matches.size();
    for( int size1 = size - 1; size1 >= 0; size1-- ) {
      Dimension dim = matches.get( size1 );
      if( dim.height <= offset ) {
        return dim;
      }
    }
    return matches.get( size - 1 );
  }

  /**
   * Mark the current position in view
   *
   *
   */
  private void markCurrent( List<Dimension> matches, boolean forward ) {
    Caret caret = editor.getCaret();
    // Forward starts from the far end of the selection and backward from its near end, so the
    // match that is already selected is skipped: with 10-13 selected, forward looks from 13.
    // setCaretPosition then collapses the selection.
    int pos = forward ? Math.max( caret.getDot(), caret.getMark() ) : Math.min( caret.getDot(), caret.getMark() );
    editor.setCaretPosition( pos );

    final Dimension newPos = findPosition( matches, pos, forward );

    // Each registered focus listener is sent a temporary FOCUS_GAINED event directly, without the
    // editor actually being given the focus.
    FocusListener[] listeners = editor.getFocusListeners();
    FocusEvent fe = new FocusEvent( editor, FocusEvent.FOCUS_GAINED, true );
    for( FocusListener l : listeners ) {
      l.focusGained( fe );
    }
    try {
      Thread.sleep( 10 );
    } catch( Exception e ) {
      e.printStackTrace();
    }
    // The selection is made on a later event-queue cycle, and its visibility is switched on in the
    // cycle after that; before queuing, the calling thread has paused for 10 ms.
    SwingUtilities.invokeLater( new Runnable() {

      /*
       * (non-Javadoc)
       * @see java.lang.Runnable#run()
       */
      public void run() {
        editor.select( newPos.width, newPos.height );
        SwingUtilities.invokeLater( new Runnable() {

          /*
           * (non-Javadoc)
           * @see java.lang.Runnable#run()
           */
          public void run() {
            Caret caret = editor.getCaret();
            if( caret != null ) {
              caret.setSelectionVisible( true );
            }
          }
        } );
      }
    } );

  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchHighlighter#clearHighlights()
   */
  public void clearHighlights() {
    editor.getHighlighter().removeAllHighlights();
  }

}
