package com.inet.report.layout;

import com.inet.report.Element;

import java.awt.Graphics2D;

/**
 * A Provider that give a graphics to rough layout or painting for a field
 */
public interface GraphicsProvider {

  /**
   * return a graphics to paint the field
   *
   * @param element the element to paint
   * @param style the style
   * @return the graphics
   */
  Graphics2D createGraphics( Element element, int style );

}
