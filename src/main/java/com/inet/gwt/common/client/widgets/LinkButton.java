package com.inet.gwt.common.client.widgets;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.ButtonBase;

/**
 * A {@link ButtonBase} rendered as an anchor element which links to the given URL.
 */
public class LinkButton extends ButtonBase {
  private static Element anchorElement;

  /**
   * Creates an empty button using the specified element.
   *
   * @param href used within the anchor
   */
  public LinkButton( String href ) {
    // The anchor is created inline so it can be passed to the super constructor and still be
    // reached afterwards to set its href.
    super( anchorElement = DOM.createAnchor() );
    anchorElement.setAttribute( "href", href );
  }

}
