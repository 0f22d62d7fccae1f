package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * Method to deal with elements that are greater than width and height.
 *
 */
@InternalApi
public interface HasAdditionalBounds
{

  /**
   * Add a new consisting of a bounds and additional information to this page.
   * 
   * @param additionalBounds
   *          the old content that could become lost
   */
  void setAdditionalBounds( AdditionalBoundsInfo ... additionalBounds );

  /**
   * Get additional information for bounds.
   * 
   * @return the information or null
   */
  List<AdditionalBoundsInfo> getAdditionalBounds();

  /**
   * Validate if this page holds additional information.
   * 
   * @return true a valid bounds is stored
   */
  boolean hasAdditionalBounds();
  
  /**
   * Adds additional data to this page.
   * 
   * @param elemList the element list page
   */
  void createReplacementElements(List<PagedElement> elemList);

}
