package com.inet.report.renderer.pdf.model;

import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

import javax.annotation.Nullable;

/**
 * An image stored as XObject in a PDF document.
 */
public class ImageXObject extends PdfStream {

  /**
   * While this is -1, no StructParent entry is written.
   */
  private int structParent = -1;

  /**
   * Signals a problem with an image.
   */
  public static class ImageException extends Exception {
  }

  @Nullable
  private byte[] data;
  private int width;
  private int height;
  private int components;
  private ImageData sMask;

  /**
   * Create a new image x-object from an image source.
   *
   * @param document the document
   * @param image The Image to create a XObject from
   */
  public ImageXObject( PdfDocument document, Image image ) {
    this( document, toBufferedImage( image ), true );
  }

  /**
   * Create a new image x-object from a buffered image.
   *
   * @param document the document
   * @param image The BufferedImage to create a XObject from
   * @param createSMask Whether to extract alpha channel of the image and create a PDF smask.
   */
  protected ImageXObject( PdfDocument document, BufferedImage image, boolean createSMask ) {
    super( document, PdfObject.WriteMode.INDIRECT );
    // TYPE_INT_ARGB stores each pixel as one int, and the loops below rely on this when they read
    // one element per pixel.
    if( image.getType() != BufferedImage.TYPE_INT_ARGB ) {
      throw new IllegalArgumentException();
    }
    width = image.getWidth();
    height = image.getHeight();
    // Alpha is not kept in the stream data. It goes to the soft mask instead.
    components = 3;
    DataBuffer data = image.getData().getDataBuffer();
    int pixels = width * height;
    this.data = new byte[pixels * components];
    int j = 0;
    boolean hasAlpha = false;
    for( int i = 0; i < pixels; i++ ) {
      int pixel = data.getElem( i );
      // A single pixel with an alpha other than 0xFF is enough to make the image need a mask.
      hasAlpha |= ((byte)((pixel >> 24) & 0xFF)) != (byte)0xFF;
      // Example: pixel 0x80FF8000 gives the bytes FF 80 00 and an alpha of 0x80.
      this.data[j++] = (byte)((pixel >> 16) & 0xFF);
      this.data[j++] = (byte)((pixel >> 8) & 0xFF);
      this.data[j++] = (byte)((pixel >> 0) & 0xFF);
    }
    // Fully opaque images get no soft mask.
    if( hasAlpha && createSMask ) {
      byte[] alpha = new byte[width * height];
      for( int i = 0; i < pixels; i++ ) {
        // A second pass over the buffer collects one alpha byte per pixel, in the same order as
        // the colour data.
        int pixel = data.getElem( i );
        alpha[i] = (byte)((pixel >> 24) & 0xFF);
      }
      createSMask( alpha );
    }
  }

  /**
   * Create a x-object directly from the raw pixel bytes
   *
   * @param document the document
   * @param data RGB pixels
   * @param width image width
   * @param height image height
   */
  protected ImageXObject( PdfDocument document, @Nullable byte[] data, int width, int height ) {
    // Here components stays 0 and no soft mask is created. The data may be null.
    super( document, PdfObject.WriteMode.INDIRECT );
    this.data = data;
    this.width = width;
    this.height = height;
  }

  /**
   * Creates the soft mask of this image from the given alpha values.
   *
   * @param data the alpha values
   */
  protected void createSMask( byte[] data ) {
    // The mask has the same dimensions as the image, so each alpha byte matches one pixel.
    sMask = new ImageData( getDocument() );
    sMask.setWidth( width );
    sMask.setHeight( height );
    sMask.setData( data );
  }

  /**
   * Create a BufferedImage out of an Image. If the image is already a BufferedImage, it is read directly.
   *
   * @param image the image
   * @return a buffered image
   */
  public static BufferedImage toBufferedImage( Image image ) {
    if( image instanceof BufferedImage ) {
      BufferedImage bufferedImage = (BufferedImage)image;
      // Other BufferedImage types are redrawn so that the constructor's type check passes.
      if( bufferedImage.getType() == BufferedImage.TYPE_INT_ARGB ) {
        return bufferedImage;
      }
    }
    // Image.getWidth(null) returns -1 while the size is still unknown, so loading must finish
    // first.
    ImageUtils.ensureLoaded( image );
    // The result must be TYPE_INT_ARGB, otherwise the ImageXObject constructor rejects it.
    BufferedImage bufferedImage =
        (BufferedImage)ImageUtils.createImage( image.getWidth( null ), image.getHeight( null ) );
    bufferedImage.createGraphics().drawImage( image, 0, 0, null );
    return bufferedImage;
  }

  /**
   * Create a BufferedImage out of an RenderedImage. If the image is already a BufferedImage, it is read directly.
   *
   * @param image the image
   * @return a buffered image
   */
  public static BufferedImage renderToBufferedImage( RenderedImage image ) {
    if( image instanceof BufferedImage ) {
      BufferedImage bufferedImage = (BufferedImage)image;
      if( bufferedImage.getType() == BufferedImage.TYPE_INT_ARGB ) {
        return bufferedImage;
      }
    }
    BufferedImage bufferedImage =
        (BufferedImage)ImageUtils.createImage( image.getWidth(), image.getHeight() );
    bufferedImage.createGraphics().drawRenderedImage( image, new AffineTransform() );
    return bufferedImage;
  }

  @Override
  protected void writeDictionary( MemoryStream out ) {
    // 8 bits per component matches the one byte per channel written by the constructor.
    out.writeASCII( "/BitsPerComponent 8\n"
        + "/Type /XObject\n"
        + "/Subtype /Image\n"
        + "/Width " + width + "\n"
        + "/Height " + height
        + "/ColorSpace /" + colorSpaceName() + "\n" );
    if( sMask != null ) {
      out.writeASCII( "/SMask " );
      sMask.writeTo( out );
      out.write( '\n' );
    }
    if( structParent != -1 ) {
      out.writeASCII( "/StructParent " );
      out.writeIntAsString( structParent );
      out.write( '\n' );
    }
  }

  /**
   * Returns the name of the color space used in this fragment.
   * 
   * @return name of color space
   */
  protected String colorSpaceName() {
    // Subclasses override this when their data is not three-byte RGB.
    return "DeviceRGB";
  }

  @Override
  protected byte[] getData() {
    return data;
  }

  /**
   * return a unique key that can be used in a resource dictionary
   * 
   * @return resource key
   */
  public String getKey() {
    // Built from the object number, so object 12 gives "img12".
    return "img" + getObjectNumber();
  }

  /**
   * return the image width
   * 
   * @return image with
   */
  public int getWidth() {
    return width;
  }

  /**
   * return if this image has a transparent mask
   * 
   * @return has smask
   */
  public boolean hasSMask() {
    return sMask != null;
  }
}
