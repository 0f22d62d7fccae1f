package com.inet.html.actions.search;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.regex.Pattern;

public class SearchControl {

  /** name of the client-property */
  public static final String CLIENT_PROPERTY_SEARCH_CONTROLLER = "searchController";

  private final ISearchDialog dialog;
  private final ISearchHighlighter highlighter;

  public SearchControl( ISearchDialog dialog, ISearchHighlighter highlighter ) {
    this.dialog = dialog;
    dialog.setController( this );
    this.highlighter = highlighter;
  }

  /**
   * Invoked if user presses "search" action. Here we should setup some more things, around the real ISearchDialog.
   *
   * @param reset
   *          - if true, than reset dialog prompt
   * @param spaceRect
   *          - estimated space for the prompt
   */
  public void requestSearch( boolean reset, Rectangle spaceRect ) {
    dialog.requestShow( reset ); // do it
    Component comp = null;
    if( dialog instanceof Component ) {
      comp = (Component)dialog;
    }
    if( comp != null ) {
      Point offset = new Point( (int)spaceRect.getCenterX(), (int)spaceRect.getCenterY() );
      Window w = (Window)comp;
      Dimension size = w.getSize();
      w.setLocation( offset.x - size.width / 2, offset.y - size.height / 2 );
    }
  }

  /**
   * invoked by a ISearchDialog, while search are doing.
   *
   * @param forward
   *          - if search are forward
   * @param setCaret
   *          - if set the documents caret
   */
  public void doSearch( boolean forward, boolean setCaret ) {
    Pattern compile = compilePattern( dialog.getSearchString(), dialog.isCaseSensitive(), dialog.getPatternType() );
    int count = highlighter.doHighlight( compile, forward, setCaret );
    dialog.notifyMatches( count );
  }

  /**
   * Method to clear all markers set by doSearch(boolean, boolean)
   *
   * @see #doSearch(boolean, boolean)
   */
  public void clearSearch() {
    highlighter.clearHighlights();
    dialog.clear();
  }

  /**
   * Builds the regular expression for the search string according to the pattern type.
   */
  private Pattern compilePattern( String pattern, boolean caseSensitive, int mode ) {
    if( pattern == null ) {
      return Pattern.compile( "" );
    }
    int flags = 0;
    if( !caseSensitive ) {
      flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    }

    switch( mode ) {
      case ISearchDialog.PATTERN_NONE:
        pattern = pattern.replaceAll( "(\\\\|\\[|\\]|\\.|\\(|\\)|\\?|\\*|\\+|\\{|\\}|\\^|\\$|\\|)", "\\\\$1" ).replaceAll(
                "\\\\", "\\\\" );
        break;
      case ISearchDialog.PATTERN_SIMPLE:
        pattern =
          pattern.replaceAll( "(\\\\|\\[|\\]|\\.|\\(|\\)|\\+|\\{|\\}|\\^|\\$|\\|)", "\\\\$1" ).replaceAll( "\\\\", "\\\\" )
            .replaceAll( "\\?", "." ).replaceAll( "\\*", ".*?" );
        if( pattern.endsWith( ".*?" ) ) {
          pattern = pattern + "\\s";
        }
        break;
      default:
        break;
    }

    return Pattern.compile( pattern, flags );
  }
}
