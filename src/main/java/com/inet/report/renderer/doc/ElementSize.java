package com.inet.report.renderer.doc;

/**
 * the Size of an output element.
 */
public class ElementSize {

  private int width;
  private int height;
  private int marginLeft;
  private int marginTop;
  private int marginRight;
  private int marginBottom;
  private int rotation;
  private boolean visible;

  private int hash;
  private String text;
  private int[] components;

  /**
   * Constructs an ElementSize by the given arguments.
   *
   * @param width the width
   * @param height the height
   * @param rotation the rotaion
   * @param marginLeft the left margin
   * @param marginTop the top margin
   * @param marginRight the right margin
   * @param marginBottom the bottom margin
   * @param visible true if this element is visible
   */
  public ElementSize(int width, int height, int rotation, int marginLeft, int marginTop, int marginRight,
                     int marginBottom, boolean visible) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
    this.marginLeft = marginLeft;
    this.marginTop = marginTop;
    this.marginRight = marginRight;
    this.marginBottom = marginBottom;
    this.visible = visible;
    // The array is built once here. Later toIntArray calls return this cached array, so equals and
    // hashCode reflect the constructor values only.
    components = toIntArray();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ElementSize)) {
      return false;
    }
    ElementSize other = (ElementSize)obj;
    // Text is not a component, so sizes that differ only in text are equal.
    int[] intArray = other.toIntArray();
    for (int i = 0; i < components.length; i++) {
      if (intArray[i] != components[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The hash is cached with 0 meaning not computed. It starts from 0, not 1, so an all-zero
    // invisible size hashes to 0 and is recomputed on every call.
    if (hash == 0) {
      int h = 0;
      for (int i = 0; i < components.length; i++) {
        int v = components[i];
        h = 31 * h + v;
      }
      hash = h;
    }
    return hash;
  }

  /**
   * The null check lets the constructor fill the array exactly once. Index order fixes the hash:
   * width at index 0 is weighted by 31^7, and visible at index 7 by 1.
   */
  private int[] toIntArray() {
    if (components == null) {
      components = new int[8];
      components[0] = width;
      components[1] = height;
      components[2] = rotation;
      components[3] = marginLeft;
      components[4] = marginTop;
      components[5] = marginRight;
      components[6] = marginBottom;
      components[7] = visible ? 1 : 0;
    }
    return components;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getRotation() {
    return rotation;
  }

  public int getMarginLeft() {
    return marginLeft;
  }

  public int getMarginTop() {
    return marginTop;
  }

  public int getMarginRight() {
    return marginRight;
  }

  public int getMarginBottom() {
    return marginBottom;
  }

  /**
   * @return get the text
   */
  public String getText() {
    return text;
  }

  /**
   * @param text the text.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * @return true if this element is visible
   */
  public boolean isVisible() {
    return visible;
  }
}
