package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.util.List;

/**
 * Message that contains all text elements from a page
 */
@InternalApi
public interface PageData extends Chunk {

  /**
   * Get page index
   *
   * @return the page index
   */
  int getPageIndex();

  /**
   * Get side data of comparison
   *
   * @return true for first document, otherwise second document
   */
  boolean isFirst();

  /**
   * Page width in unscaled 72 dpi
   *
   * @return the width
   */
  float getWidth();

  /**
   * Page height in unscaled 72 dpi
   *
   * @return the height
   */
  float getHeight();

  /**
   * Get text bounds and string.
   *
   * @return only {@link TextInfoImpl}s that can be filtered
   */
  List<TextInfoImpl> getTextInfos();

}
