package com.inet.report.encode;

import com.inet.font.FontManager;
import com.inet.report.FormulaEvaluator;
import com.inet.report.PictureProperties;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * {@link EncodedPicture} Implementation that encapsulates its data.
 */
public abstract class Decoder2 extends AbstractEncodedPicture {

  /**
   * Constructor for Serializable.
   *
   * @see EncodedPicture
   */
  protected Decoder2() {
    // nothing
  }

  /**
   * Constructor.
   *
   * @param buffer the buffer with the image data
   * @param offset the start offset
   * @param length the data length
   */
  public Decoder2( byte[] buffer, int offset, int length ) {
    super( buffer, offset, length );
  }

  /**
   * {@inheritDoc} Default impl, used to create the thumbnail.
   */
  @Override
  Image decodeImage( int width, int height ) {
    // Renders the vector picture into an ARGB image of the requested size with scaling option 6
    // (fit keeping aspect ratio).
    BufferedImage bImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
    PictureProperties pd = new DefaultPictureProperties();
    // 15 twips per pixel, e.g. 100 px becomes 1500 twips.
    pd.setWidth( width * 15 ); // pixel to twips
    pd.setHeight( height * 15 ); // pixel to twips
    pd.setScalingOption( 6 );
    draw( bImage.createGraphics(), pd, width, height );
    return bImage;
  }

  /**
   * Draws the picture into the given space and returns a point whose meaning is defined by
   * implementations.
   */
  public abstract Point draw( Graphics2D graphics, PictureProperties blob, int drawWidth, int drawHeight );

  /**
   * Determines whether the drawing is completed, or whether this class will continue to draw the image.
   *
   * @return true, if this class is finished.
   */
  public abstract boolean isFinished();

  /**
   * Reset the internal state so the full picture will redrawn.
   */
  public abstract void reset();

  /**
   * @param blob the blob
   * @param drawWidth drawing width space
   * @param drawHeight drawing height space
   * @return the values to scale in x and y direction.
   */
  public Point2D.Double getScaling( PictureProperties blob, int drawWidth, int drawHeight ) {
    int imgWidth = blob.getWidth(); // twips
    int imgHeight = blob.getHeight();
    double scaleX = 1.0;
    double scaleY = 1.0;
    // Scale factors are element size in twips divided by drawing space; unknown options keep 1.0.
    switch( blob.getScalingOption() ) {
      case 0:
        scaleX = (double)imgWidth / drawWidth;
        scaleY = (double)imgHeight / drawHeight;
        break;
      case 1:
        scaleX = blob.getWidthRenderingFactor();
        scaleY = blob.getHeightRenderingFactor();
        break;
      case 2:
        scaleX = (double)imgWidth / drawWidth;
        scaleY = blob.getHeightRenderingFactor();
        break;
      case 3:
        scaleX = blob.getWidthRenderingFactor();
        scaleY = (double)imgHeight / drawHeight;
        break;
      case 4:
        scaleX = (double)imgWidth / drawWidth;
        scaleY = scaleX;
        break;
      case 5:
        scaleY = (double)imgHeight / drawHeight;
        scaleX = scaleY;
        break;
      // Uses the smaller factor for both axes so the aspect ratio is kept; e.g. 2.0 and 3.0 both
      // become 2.0.
      case 6:
        scaleX = (double)imgWidth / drawWidth;
        scaleY = (double)imgHeight / drawHeight;
        if( scaleX < scaleY ) {
          scaleY = scaleX;
        } else {
          scaleX = scaleY;
        }
        break;
    }

    return new Point2D.Double( scaleX, scaleY );
  }

  /**
   * @param blob the blob
   * @param docHeight the template height of the image
   * @param outputHeight the output height
   * @return the used height
   */
  public int getUsedHeight( PictureProperties blob, int docHeight, int outputHeight ) {
    int height = blob.getHeight();
    // With can-grow the output size replaces the element size, and the result is then capped by
    // the template size.
    if( blob.isCanGrow() || FormulaEvaluator.evaluate( blob.getCanGrowFormula(), false, null ) ) {
      height = outputHeight;
    }
    //the resized height may also be smaller if the image can shrink (shrink only can true, canGrow false)
    int usedHeight = Math.min( docHeight, height );
    if( blob.isCanShrink() || FormulaEvaluator.evaluate( blob.getCanShrinkFormula(), false, null ) ) {
      return usedHeight;
    }

    // Without can-shrink the result is not smaller than the element size, unless the output is
    // smaller; e.g. blob 100, doc 50, output 80 gives 80.
    return Math.max( usedHeight, Math.min( blob.getHeight(), outputHeight ) );
  }

  /**
   * @param blob the blob
   * @param docWidth the template width of the image
   * @param outputWidth the output width
   * @return the used width
   */
  public int getUsedWidth( PictureProperties blob, int docWidth, int outputWidth ) {
    int width = blob.getWidth();
    if( blob.isCanGrow() || FormulaEvaluator.evaluate( blob.getCanGrowFormula(), false, null ) ) {
      width = outputWidth;
    }
    //the resized width may also be smaller if the image can shrink (shrink only can true, canGrowWidth false)
    int usedWidth = Math.min( docWidth, width );
    if( blob.isCanShrink() || FormulaEvaluator.evaluate( blob.getCanShrinkFormula(), false, null ) ) {
      return usedWidth;
    }

    return Math.max( usedWidth, Math.min( blob.getWidth(), outputWidth ) );
  }

  /**
   * @param blob the blob
   * @param docWidth the document width of the image
   * @param docHeight the document height of the image
   * @param areaWidth the output width
   * @param areaHeight the output height
   * @return the position relative to the report element.
   */
  public Point getDrawPosition( PictureProperties blob, int docWidth, int docHeight, int areaWidth, int areaHeight ) {
    Point p = new Point();
    // horizontal position
    int width = blob.getWidth();
    if( blob.isCanGrow() || FormulaEvaluator.evaluate( blob.getCanGrowFormula(), false, null ) ) {
      if( docWidth > width ) {
        width = docWidth <= areaWidth ? docWidth : areaWidth;
      }
    }
    // A shrinkable element narrower than its template is left-aligned.
    if( (blob.isCanShrink() || FormulaEvaluator.evaluate( blob.getCanShrinkFormula(), false, null ))
      && docWidth < width ) { //with shrinkable the image width could also be smaller that the width of the area
      p.x = 0;
    } else if( blob.getHorAlign() == 2 ) { // center
      p.x = (width - docWidth) / 2;
    } else if( blob.getHorAlign() == 3 ) { // right
      p.x = width - docWidth;
    } else {
      p.x = 0;
    }

    // vertical position
    int height = blob.getHeight();
    if( (blob.isCanGrow() || FormulaEvaluator.evaluate( blob.getCanGrowFormula(), false, null ))
      && docHeight > height ) {
      height = docHeight <= areaHeight ? docHeight : areaHeight;
    } else if( (blob.isCanShrink() || FormulaEvaluator.evaluate( blob.getCanShrinkFormula(), false, null ))
      && docHeight < height ) { //with shrinkable the image height could also be smaller that the height of the area
      // A shrinkable element lower than its template keeps y at 0 with no vertical alignment.
      return p;
    }
    if( blob.getVerAlign() == 2 ) { // center
      p.y = (height - docHeight) / 2;
    } else if( blob.getVerAlign() == 3 ) { // bottom
      p.y = height - docHeight;
    } else {
      p.y = 0;
    }
    return p;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Image createThumbnail( int width, int height ) {
    return decodeImage( width, height );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAutoScaledAndAligned() {
    return true;
  }

  /**
   * Adds a temp font.
   *
   * @param fontData The content of the font to be added.
   */
  public static void addTempFont( byte[] fontData ) {
    FontManager.addTempFont( fontData );
  }
}
