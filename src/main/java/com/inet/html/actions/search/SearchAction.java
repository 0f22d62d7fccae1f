/*
 * Swing action with three variants chosen by constructor flags: init opens the search dialog
 * centered over the editor's visible area, and otherwise the search is repeated forward or
 * backward. It gets its SearchControl from the editor's client property and does nothing when none
 * is set.
 */
package com.inet.html.actions.search;

import com.inet.html.actions.InetHtmlAction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

public class SearchAction extends InetHtmlAction {

  private final boolean init;
  private final boolean forward;

  public SearchAction( boolean init, boolean forward ) {
    // init takes precedence in the name, which gives search-init, search-next or search-previous.
    super( "search-" + ( init ? "init" : forward ? "next" : "previous" ) );
    this.init = init;
    this.forward = forward;
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed( ActionEvent ae ) {
    final JEditorPane editor = getEditor( ae );
    Object setupCont = editor.getClientProperty( SearchControl.CLIENT_PROPERTY_SEARCH_CONTROLLER );
    if( setupCont instanceof SearchControl ) {
      final SearchControl controller = (SearchControl)setupCont;
      if( init ) { // should re-setup ISearchDialog
        // Deferred to the event queue; getLocationOnScreen needs the editor to be showing.
        SwingUtilities.invokeLater( new Runnable() {

          /*
           * (non-Javadoc)
           * @see java.lang.Runnable#run()
           */
          public void run() {
            Point pos = editor.getLocationOnScreen();
            Rectangle rect = editor.getVisibleRect();
            Point visOffset = rect.getLocation();
            // Screen rectangle of the visible part: the editor's screen origin plus the visible
            // rectangle's offset. An editor at 100,50 scrolled to 0,400 with a 500x300 view gives
            // 100,450 at 500x300.
            rect = new Rectangle( pos, rect.getSize() );
            rect.translate( visOffset.x, visOffset.y );
            controller.requestSearch( true, rect );
          }
        } );
      } else { // simple, search next or previous
        controller.doSearch( forward, true );
      }
    }
  }

}
