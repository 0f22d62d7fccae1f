package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;

/**
 * Defines the interface for elements that can be output in HTML format
 *
 */
@JsonData
public interface OutputElement
{

  /**
   * Returns the HTML head content
   *
   * @return the HTML header for this element
   */
  String htmlHead();

  /**
   * Converts this element to HTML representation
   *
   * @return the HTML representation of this element
   */
  String toHTML();

}
