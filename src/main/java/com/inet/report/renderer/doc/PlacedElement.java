/*
 * Places an ElementSize at an x/y position and decides when two placed elements count as the same.
 * Position and rotation must match, and the full size is compared only for rotated elements; the
 * text never takes part.
 */
package com.inet.report.renderer.doc;

/**
 * Description of the output element
 */
public class PlacedElement {

  private int xPosition;
  private int yPosition;
  private ElementSize size;
  private int hash;
  private String text;

  public PlacedElement(int xPosition, int yPosition, ElementSize size) {
    this.xPosition = xPosition;
    this.yPosition = yPosition;
    this.size = size;
  }

  @Override
  public int hashCode() {
    // The hash is computed on first use and cached, and a computed value of 0 is simply worked out
    // again on the next call. For example, rotation 0, x 10 and y 20 give 59*20+10 = 1190, which
    // ignores the size just as equals does.
    if (hash == 0) {
      if (size.getRotation() != 0) {
        hash = size.hashCode();
      }
      hash = 59 * hash + yPosition;
      hash = 59 * hash + xPosition;
    }
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PlacedElement)) {
      return false;
    }
    PlacedElement other = (PlacedElement)obj;
    if (other.xPosition != xPosition || other.yPosition != yPosition) {
      return false;
    }
    int rotation = size.getRotation();
    if (rotation != other.size.getRotation()) {
      return false;
    }
    // Unrotated elements are equal by position alone; width, height and margins are not compared.
    if (rotation == 0) {
      return true;
    }

    return size.equals(other.size);
  }

  /**
   * @param text the text.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * @return get the text
   */
  public String getText() {
    return text;
  }

  public int getXPosition() {
    return xPosition;
  }

  public int getYPosition() {
    return yPosition;
  }

  public int getRotation() {
    return size.getRotation();
  }

  public int getWidth() {
    return size.getWidth();
  }

  public int getHeight() {
    return size.getHeight();
  }

  public int getMarginLeft() {
    return size.getMarginLeft();
  }

  public int getMarginRight() {
    return size.getMarginRight();
  }

  public int getMarginTop() {
    return size.getMarginTop();
  }

  public int getMarginBottom() {
    return size.getMarginBottom();
  }
}
