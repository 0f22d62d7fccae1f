package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.GraphicsFilter;

import javax.annotation.Nullable;

/**
 * The filters that can be applied when a cached page is drawn, so that only a part of the page content is painted.
 */
@InternalApi
public class FilteredGraphics {

  /**
   * The known filters
   */
  public enum FILTERTYPES {
    /**
     * Only the text, painted black without backgrounds, shapes and images; for the character recognition that
     * repairs broken text mappings.
     */
    CMAP
  }

  /**
   * Returns a new filter of the given type.
   *
   * @param filterType the type or null
   * @return the filter or null if no type is given
   */
  @Nullable
  public static GraphicsFilter getGraphicsFilterForName( @Nullable FILTERTYPES filterType ) {
    if( filterType == null ) {
      return null;
    }
    switch( filterType ) {
      case CMAP:
        return new OCRGraphicsFilter().blockAnythingButText();
      default:
        throw new IllegalArgumentException( "Unknown filter: " + filterType );
    }
  }
}
