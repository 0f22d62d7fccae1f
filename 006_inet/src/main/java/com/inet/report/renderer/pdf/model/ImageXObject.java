package com.inet.report.renderer.pdf.model;

import com.inet.report.ArgumentErrors;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.ImageUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

import javax.annotation.Nullable;

/**
 * Class to define an image as PDF writeable class.
 *
 *
 */
public class ImageXObject extends PdfStreamObject {

  /** 
   * Here are the pixel values hoarded as byte array. As the RGB color-space is hard-coded per pixel three byte values, 
   * first get the red value, second the green value and third the blue value - then the next pixel follows.  
   */
  @Nullable
  private byte[] data;
  private int width;
  private int height;
  private int componentCount;
  private GrayImage softMask;
  private int structParent = -1;

  public static class ImageException extends Exception {}

  public ImageXObject(PdfDocument document, Image image) {
    this(document, toBufferedImage( image ), true);
  }

  protected ImageXObject(PdfDocument document, BufferedImage bufferedImage, boolean includeAlpha) {
    super(document, PdfAnnotationKind.ObjectType.INDIRECT);
    // Only TYPE_INT_ARGB is accepted, because each data buffer element is then read as one packed
    // ARGB int per pixel.
    if (bufferedImage.getType() != BufferedImage.TYPE_INT_ARGB) {
      throw new IllegalArgumentException();
    }
    width = bufferedImage.getWidth();
    height = bufferedImage.getHeight();
    componentCount = 3;

    DataBuffer db = bufferedImage.getData().getDataBuffer();
    // One element per pixel and three bytes per pixel in data, e.g. a 10x20 image gives 600 bytes.
    int count = width * height;
    data = new byte[count * componentCount];
    int idx = 0;
    boolean isTransparent = false;
    for (int i = 0; i < count; i++) {
      int col = db.getElem(i);
      data[idx++] = (byte)((col >> 16) & 0xff);
      data[idx++] = (byte)((col >> 8) & 0xff);
      data[idx++] = (byte)((col >> 0) & 0xff);
      // An alpha of 0xff casts to byte -1, so this is true as soon as one pixel is not fully
      // opaque.
      isTransparent |= ((byte)((col >> 24) & 0xff)) != -1;
    }

    // A soft mask is only built when some pixel is translucent and the caller asked for alpha;
    // otherwise alpha is dropped.
    if (isTransparent && includeAlpha) {
      if( getDocument().getExporter().isPdfA() ) {
        // PDF/A does not allow the alpha channel 
        throw ArgumentErrors.create(ReportErrorCode.PDFA_TransparentColorsUsed);
      }
      // The buffer is read a second time to collect alpha only once it is known to be needed.
      byte[] bfr = new byte[width * height];
      for (int i = 0; i < count; i++) {
        bfr[i] = (byte)((db.getElem(i) >> 24) & 0xff);
      }
      createSoftMask(bfr);
    }
  }
  
  /**
   * Raw bytes are taken as they are, without conversion; componentCount stays 0 and no soft mask
   * is created.
   */
  protected ImageXObject(PdfDocument document, @Nullable byte[] rawData, int width, int height) {
    super(document, PdfAnnotationKind.ObjectType.INDIRECT);
    this.data = rawData;
    this.width = width;
    this.height = height;
  }

  /**
   * Create SoftMask for image.
   * 
   * @param bfr byte[]
   */
  public void createSoftMask(byte[] bfr) {
    softMask = new GrayImage(getDocument());
    softMask.setWidth(width);
    softMask.setHeight(height);
    softMask.setData(bfr);
  }

  /**
   * Return an RGBA bufferedImage of the given image.
   * 
   * @param image Image
   * @return BufferedImage
   */
  public static BufferedImage toBufferedImage(Image image) {
    if (image instanceof BufferedImage) {
      BufferedImage bufferedImage = (BufferedImage)image;
      if (bufferedImage.getType() == BufferedImage.TYPE_INT_ARGB) {
        return bufferedImage;
      }
    }

    // Image.getWidth(null) returns -1 while the size is unknown, so loading has to finish before
    // the target image is sized.
    ImageUtils.waitForImage(image);
    BufferedImage mbImage = (BufferedImage)ImageUtils.createTransparentImage(image.getWidth(null), image.getHeight(null));
    mbImage.createGraphics().drawImage(image, 0, 0, null);
    return mbImage;
  }

  /**
   * Return an RGBA bufferedImage of the given rendered image.
   * 
   * @param image RenderedImage
   * @return BufferedImage
   */
  public static BufferedImage renderToBufferedImage(RenderedImage image) {
    if (image instanceof BufferedImage) {
      BufferedImage bufferedImage = (BufferedImage)image;
      if (bufferedImage.getType() == BufferedImage.TYPE_INT_ARGB) {
        return bufferedImage;
      }
    }
    BufferedImage mbImage = (BufferedImage)ImageUtils.createTransparentImage(image.getWidth(), image.getHeight());
    // The identity transform draws the image at the origin without scaling.
    mbImage.createGraphics().drawRenderedImage(image, new AffineTransform());
    return mbImage;
  }

  /**
   * Writes the entries of the image dictionary. Subclasses can append further entries.
   * 
   * @param out MemoryStream
   */
  @Override
  protected void writeImageBody(MemoryStream out) {
    out.writeASCII("/BitsPerComponent 8\n" + // Ausgelegt sind die Bilder auf 8 Bit für jeden Farbwert
        "/Type /XObject\n" +  // Image wird ein XObject sein
        "/Subtype /Image\n" +
        "/Width " +width + "\n" + // Breite in Pixeln
        "/Height " + height +  // und Höhe
        "/ColorSpace " + colorSpaceName() + "\n");
    // The mask is written as a reference to its own object.
    if (softMask != null) {
      out.writeASCII("/SMask ");
      softMask.writeTo(out);
      out.write('\n');
    }
    if( structParent != -1 ) {
      out.writeASCII("/StructParent ");
      out.writeIntAsString( structParent );
      out.write('\n');
    }
  }
  
  protected String colorSpaceName() {
    return "/DeviceRGB";
  }

  /**
   * Returns the raw data and sets it value to null.
   * 
   * <p><b>ATTENTION:</b> Call this method only, if you know what you do!
   * 
   * @return byte[]
   */
  @Override
  protected byte[] takeData() {
    // The array is released after the first call; any later call returns null.
    byte[] r = data;
    data = null;
    return r;
  }

  /**
   * 'Language independent' name to be able to retrieve it.
   *  
   * @return "img" + number
   */
  public String getKey() {
    // Built from the object number, so each image object gets its own key.
    return "img" + getObjectNumber();
  }

  public int getWidth() {
    return width;
  }

  public boolean hasSoftMask() {
    return softMask != null;
  }

}
