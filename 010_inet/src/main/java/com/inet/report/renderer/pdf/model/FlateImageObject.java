package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.pdf.writers.PngInfo;
import com.inet.report.renderer.pdf.writers.PngReader;
import com.inet.shared.utils.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An object that stores an image in the DeviceGray or DeviceRGB color space.
 */
public class FlateImageObject extends ImageObject {

  /**
   * PNG color type of the sample data. Only 0 (grayscale) and 2 (RGB) are accepted; any other
   * value throws when the dictionary or the color space is written.
   */
  private int colorType;

  private FlateImageObject( PdfDocument document, byte[] pixBytes, int imageWidth, int imageHeight, int colorType ) {
    super( document, pixBytes, imageWidth, imageHeight );
    this.colorType = colorType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeExtraDict( MemoryStream stream ) {
    super.writeExtraDict( stream );

    int predictor;
    int colors;
    switch( colorType ) {
      case 0: // Color type 0: grayscale
        // Predictor values of 10 and above tell the reader that each row starts with a PNG
        // filter-type byte. 15 allows a different filter per row. Columns and Colors must match
        // the image width and channel count, or rows are misaligned.
        predictor = 15;
        colors = 1;
        break;
      case 2: // Color type 2: rgb
        predictor = 15;
        colors = 3;
        break;
      default:
        throw new UnsupportedOperationException( "colorType:" + colorType );
    }

    stream.writeASCII( " /DecodeParms << /Columns " );
    stream.writeIntAsString( getWidth() );
    stream.writeASCII( " /Predictor " + predictor );
    stream.writeASCII( " /Colors " + colors );
    stream.writeASCII( ">>\n" );

    stream.writeASCII( "/Filter /FlateDecode\n" );
  }

  @Override
  protected String getColorSpaceName() {
    switch( colorType ) {
      case 0:
        return "DeviceGray";
      case 2:
        return "DeviceRGB";
      default:
        throw new UnsupportedOperationException( "colorType:" + colorType );
    }
  }

  @Override
  protected boolean isCompressed() {
    return false;
  }

  /**
   * Decode an image that is stored with the flate algorithm.
   * 
   * @param document the target document
   * @param pixBytes compressed sample data
   * @param imageWidth image width
   * @param imageHeight image height
   * @return the created image
   * @throws ImageException if the image cannot be decoded
   */
  public static FlateImageObject fromFlate( PdfDocument document, byte[] pixBytes, int imageWidth, int imageHeight )
          throws ImageObject.ImageException {

    // pixBytes here is a complete PNG stream. A palette or alpha PNG, or one the reader cannot
    // parse (null result), raises ImageException.
    PngReader pngReader = new PngReader( pixBytes, imageWidth, imageHeight );
    PngInfo pngInfo = pngReader.readPng();

    if( pngInfo != null && (pngInfo.getColorType() == 0 || pngInfo.getColorType() == 2) ) {
      return new FlateImageObject( document, pngInfo.getData(), imageWidth, imageHeight, pngInfo.getColorType() );
    }
    throw new ImageObject.ImageException();
  }

  /**
   * Convert an image to FlateImageObject.
   * 
   * @param pdfDocument current document
   * @param image image that should be converted
   * @param backgroundColor background color that transparent pixels are blended with
   * @return the converted image
   * @throws ImageObject.ImageException if the image cannot be read
   * @throws IOException if the image cannot be encoded
   */
  public static ImageObject fromImage( PdfDocument pdfDocument, Image image, int backgroundColor )
          throws ImageObject.ImageException, IOException {

    BufferedImage origImage = toBufferedImage( image );
    final int imageWidth = origImage.getWidth();
    final int imageHeight = origImage.getHeight();
    final int nrSamples = imageWidth * imageHeight;

    // The RGB copy has no alpha channel. It is used only on the PNG path, where transparency is
    // carried separately by a soft mask.
    BufferedImage image4FlateDecode = new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB );
    Graphics2D g = image4FlateDecode.createGraphics();
    g.setColor( Color.WHITE );
    g.fillRect( 0, 0, imageWidth, imageHeight );
    g.setComposite( AlphaComposite.Src );
    g.drawImage( origImage, 0, 0, null );

    // Each data buffer element is read as one packed ARGB pixel with alpha in bits 24-31. The scan
    // stops at the first pixel whose alpha is not 255.
    DataBuffer buffer = origImage.getRaster().getDataBuffer();
    // test if we have transparency
    boolean transparent = false;
    for( int i = 0; i < nrSamples; i++ ) {
      byte alpha = (byte) ((buffer.getElem( i ) >> 24) & 0xff);
      if( (alpha != (byte) 0xff) ) {
        transparent = true;
        break;
      }
    }
    if( transparent && !pdfDocument.getDocument().supportsTransparency() ) {

      // This blends the pixels of origImage in place, so the original image is modified before it
      // is wrapped.
      applyTransparency( buffer, imageWidth * imageHeight, backgroundColor );

      return new ImageObject( pdfDocument, origImage, false );
    } else {
      // encode the image as PNG in memory
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write( image4FlateDecode, "PNG", baos );
      byte[] flatePixels = baos.toByteArray();

      FlateImageObject flateImageObject = fromFlate( pdfDocument, flatePixels, imageWidth, imageHeight );

      if( transparent ) {
        // One alpha byte per pixel in row order, e.g. a 100 x 50 image gives a 5000-byte mask.
        byte[] softMaskBytes = new byte[imageWidth * imageHeight];
        for( int i = 0; i < softMaskBytes.length; i++ ) {
          softMaskBytes[i] = (byte) ((buffer.getElem( i ) >> 24) & 0xff);
        }
        flateImageObject.createSoftMask( softMaskBytes );
      }
      return flateImageObject;
    }
  }

  /**
   * Replace the transparent pixels of an image buffer with opaque pixels blended with the background color.
   * 
   * @param buffer image buffer
   * @param nrSamples number of pixels
   * @param backgroundColor color for transparent pixel
   */
  static void applyTransparency( DataBuffer buffer, final int nrSamples, int backgroundColor ) {
    int red = ColorUtils.getRed( backgroundColor );
    int green = ColorUtils.getGreen( backgroundColor );
    int blue = ColorUtils.getBlue( backgroundColor );

    // color for almost fully transparent pixels
    int newRGBValueAlpha = 0;
    // 0xFFFFFFFF is opaque white. Near-transparent pixels are replaced with the background RGB
    // only for other colors.
    if( backgroundColor != 0xFFFFFFFF ) {
      newRGBValueAlpha = red << 16 | green << 8 | blue;
    }

    if( buffer.getNumBanks() == 1 ) {
      int regbValue, alpha;
      for( int i = 0; i < nrSamples; i++ ) {
        regbValue = buffer.getElem( i );
        alpha = (regbValue >> 24) & 0xff;
        if( backgroundColor != 0xFFFFFFFF ) {
          // Alpha below 20 counts as fully transparent. Alpha from 20 to 249 is blended with the
          // background, and 250 or more keeps its color. In the last two cases the result is
          // forced opaque.
          if( alpha < 20 ) {
            regbValue = newRGBValueAlpha;
          } else {
            if( alpha < 250 ) {
              byte r = blendChannel( red, regbValue >> 16 & 0xff, alpha );
              byte g = blendChannel( green, regbValue >> 8 & 0xff, alpha );
              byte b = blendChannel( blue, regbValue & 0xff, alpha );
              regbValue = (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
            }
            regbValue |= 0xff000000;
          }
          buffer.setElem( i, regbValue );
        } else {
          // current background color backgroundColor is white
          if( alpha < 20 ) {
            regbValue = 0xFFFFFFFF;
          } else {
            regbValue |= 0xff000000;
          }
          buffer.setElem( i, regbValue );
        }
      }
    } else {
      // Only single-bank buffers are handled, where element i is pixel i.
      throw new UnsupportedOperationException( "bank number " + buffer.getNumBanks() );
    }
  }

  /**
   * Combine a background with a foreground at given alpha.
   * 
   * @param background background color
   * @param value component of foreground at the same color model as the background
   * @param alpha the alpha, first element of the pixel color
   * @return the blended value
   */
  static byte blendChannel( int background, int value, int alpha ) {
    // Integer division truncates: background 255, value 0, alpha 128 gives 255 * 127 / 255 = 127.
    // Results above 127 turn negative as a byte, so callers mask them with 0xff.
    return (byte) ((background * (255 - alpha) + value * alpha) / 255);
  }
}
