/*
 * Removes the search highlights and clears the dialog through the SearchControl stored in the
 * editor's client property, and does nothing when no controller is stored.
 */
package com.inet.html.actions.search;

import com.inet.html.actions.InetHtmlAction;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;

/**
 * Simply action to clear found parts
 * 
 */
public class SearchClearAction extends InetHtmlAction {

  public SearchClearAction() {
    super( "search-clear" );
  }

  @Override
  public void actionPerformed( ActionEvent ae ) {
    JEditorPane editor = getEditor( ae );
    Object setupCont = editor.getClientProperty( SearchControl.CLIENT_PROPERTY_SEARCH_CONTROLLER );
    if( setupCont instanceof SearchControl ) {
      SearchControl controller = (SearchControl)setupCont;
      controller.clearSearch();
    }
  }

}
