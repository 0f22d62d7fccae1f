package com.inet.pdfc.textselection;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;

/**
 * This interface defines all data required to display a text box on pdfc-viewer.<br>
 *
 */
@JsonData
@PublicApi
public interface TextInfo extends Serializable {

  /**
   * The areas representing each glyph
   * @return the list of rectangles
   */
  List<Rectangle2D> getAreas();

  /**
   * The text
   */
  String getText();

  /**
   * The horizontal coordinate to start text drawing, based on the top left corner of the page.
   *
   */
  double getX();

  /**
   * The horizontal coordinate to start text drawing, based on the top left corner of the page.
   *
   * @param x origin
   */
  void setX(double x);

  /**
   * The line vertical coordinate on the page.
   * @return vertical coordinate
   */
  double getY();

  /**
   * The line vertical coordinate on the page.
   * @param y vertical coordinate
   */
  void setY(double y);

  /**
   * The line height.
   *
   */
  double getHeight();

  /**
   * Whether or not this text is Left oriented, as opposed to Right oriented (e.g. Arabic).
   *
   */
  boolean isLeft();

  /**
   * The page number (starting at zero) where this text appears.
   *
   */
  int getPageIndex();

  /**
   * The text without any modifications.
   *
   */
  String getLabel();

  /**
   * The word rotation in radians.
   *
   */
  double getRotation();

  /**
   * The whitespace width approximation
   *
   */
  int getWhiteSpaceWidth();

  /**
   * The line bounding box
   *
   */
  Rectangle2D getBounds();

  /**
   * A scale factor to apply to coordinates, widths and heights.
   * @return the scale factor
   */
  float getScale();

  /**
   * A scale factor to apply to coordinates, widths and heights.
   * @param scale new scale factor to apply
   */
  void setScale(double scale);
  
  /**
   * The type is used to determine which element can be found in the structure tree.
   * 
   * @return ElementType
   */
  ElementType getType();
  
  /**
   * Gets the width of all chars in the TextInfo object
   * @return float[] containing a width for each char
   */
  float[] getCharWidth();
}
