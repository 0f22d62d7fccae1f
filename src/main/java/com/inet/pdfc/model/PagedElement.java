package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

/**
 * Anything placed on a page: it has bounds, a 0-based page index, a type and a display label.
 */
@InternalApi
public interface PagedElement extends HasBounds {

  /**
   * @return The index of the page this element is on. 0-based.
   */
  int getPageIndex();

  /**
   * Return the type of this paged element
   *
   * @return the type enum
   */
  ElementType getType();

  /**
   * Return a human-friendly name for an element, for overview in the compare tree.
   *
   * @return a user-facing label for an item, e.g. "Page 1"
   */
  String getLabel();
}
