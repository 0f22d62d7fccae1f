package com.inet.graphics.encode;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * API for encoding of images into PNG data
 */
@InternalApi
public class PNGEncoder {

  /**
   * Encodes an image to the PNG data.
   * 
   * @param img The image.
   * @return PNG data in a byte array or null if there was an error.
   */
  public static byte[] getPNGImageData(Image img) {
    ImageObserver observer = null;
    // With a null observer an image that is not fully loaded reports -1 for width and height,
    // so such an image is first loaded completely to know its size.
    if (img.getWidth(observer) < 0 || img.getHeight(observer) < 0) {
      new ImageIcon(img);
    }
    return getPNGImageData(img, img.getWidth(observer), img.getHeight(observer), observer);
  }

  /**
   * Encodes an image to the PNG data.
   * 
   * @param img The image.
   * @param imageWidth the width of the image in the PNG data
   * @param imageHeight the height of the image in the PNG data
   * @param observer (optional, can be set to <b>null</b>) observer that gets notified during the
   *          scaling of the image
   * @return PNG data in a byte array or null if there was an error.
   */
  public static byte[] getPNGImageData(Image img, int imageWidth, int imageHeight, ImageObserver observer) {
    // Only a RenderedImage already at the requested size is encoded as is; any size difference or
    // a non-rendered image is first redrawn onto a new buffer.
    if (imageHeight != img.getHeight(observer) || imageWidth != img.getWidth(observer) || !(img instanceof RenderedImage)) {
      // TYPE_4BYTE_ABGR keeps the alpha channel, so transparent pixels stay transparent in the
      // PNG.
      BufferedImage renderedImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
      renderedImg.getGraphics().drawImage(img, 0, 0, imageWidth, imageHeight, observer);
      renderedImg.flush();
      return getPNGImageData((RenderedImage)renderedImg);
    } else {
      return getPNGImageData((RenderedImage)img);
    }
  }

  /**
   * Encodes an image to the PNG data.
   * 
   * @param renderedImg The image.
   * @return PNG data in a byte array or null if there was an error.
   */
  public static byte[] getPNGImageData(RenderedImage renderedImg) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // An IOException is logged only at debug level and reported to the caller as a null result,
      // never thrown.
      ImageIO.write(renderedImg, "png", baos);
    } catch (IOException e) {
      if (LogManager.getApplicationLogger().isDebug()) {
        LogManager.getApplicationLogger().debug(e);
      }
      return null;
    }
    return baos.toByteArray();
  }
}
