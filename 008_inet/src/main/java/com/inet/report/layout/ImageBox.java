package com.inet.report.layout;

import java.awt.Image;

/**
 * An image within the layout.
 */
public class ImageBox extends LayoutElement {
  Image image;
  
  
  int height;
  
  /**
   * creates a the image element to paint a java image
   * @param image the java image to paint
   * @param width the width of the image
   * @param height the height of the image
   */
  public ImageBox( Image image, int width, int height) {
    kind = 6;
    this.size = width;
    this.height = height;    
    this.image = image;
  }

  public int getHeight () {
    return height;
  }
  
  /**
   * generate a short description of the image
   * 
   * @return the size of the image as string
   */
  @Override
  public String toString () {
    return "Image: " + size + "x" + height;
  }

  /**
   * return the java image, should only be called by the paint method and the image creator
   * 
   * @return the image to paint
   */
  public Image getImage() {
    return image;
  }
  
}
