package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

/**
 * Draws a marking around the given (unscaled) areas
 */
@InternalApi
public interface AnnotationDrawer {

  /**
   * Draws an annotation into the content stream to highlight differences. May get called multiple times for some
   * modifications, marking different areas
   *
   * @param areas The unscaled areas of the annotation.
   * @param source A name or label to identify the annotation creator.
   * @param color The color of the annotation.
   */
  void annotateHighlight( final Rectangle2D[] areas, final String source, final Color color );
}
