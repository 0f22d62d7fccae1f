package com.inet.lib.swing.image;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Create a reflection of an icon. The reflection will have a given height and
 * will be completed with the given reflection color.
 */
public class ImageReflection {

  /**
   * The vertical target alignment of an image into the target area.
   */
  public enum CENTER_MODE {

    /** Horizontal and vertical center of the image centered into the target */
    center,
    /** The vertical bottom line of the image are aligned to the bottom line of the target */
    baseline,
    /** The image will be scaled to fill the target */
    autoscale

  }

  private int reflectionSize = 30;

  private int targetWidth = 96;

  private int targetHeight = 96;

  private boolean targetInPercent = false;

  private boolean reflectionInPercent = false;

  private Color reflectionBgColor = Color.WHITE;

  private Color labelBgColor = null;

  private int labelGlowRadius = 0;

  private CENTER_MODE centerMode = CENTER_MODE.baseline;

  private int borderWidth = 0;

  private Color borderColor = Color.GRAY;

  private boolean reflectBorder = true;

  private int startAlpha = 170;

  private Insets margin = new Insets( 0, 0, 0, 0 );

  /**
   * Set the initial size of the reflection.
   * 
   * @param reflectionSize the size of the reflection
   * @param isInPercent true if the reflection size is in percent of the target
   *          height
   */
  public void setReflectionSize( final int reflectionSize, final boolean isInPercent ) {
    this.reflectionSize = reflectionSize;
    reflectionInPercent = isInPercent;
  }

  /**
   * Set the final target area in which the reflected image will be centered. Also
   * the icon will be aligned into this target area.
   * 
   * @param width the target width
   * @param height the target height
   * @param isInPercent true if the target width and height is in percent of the
   *          image size
   */
  public void setTargetSize( final int width, final int height, final boolean isInPercent ) {
    targetWidth = width;
    targetHeight = height;
    targetInPercent = isInPercent;
  }

  /**
   * Set the background color of the reflection.
   * 
   * @param background the background
   */
  public void setReflectionBGColor( final Color background ) {
    reflectionBgColor = background;
  }

  /**
   * @param mode the centerMode to set
   */
  public void setCenterMode( final CENTER_MODE mode ) {
    centerMode = mode;
  }

  /**
   * Set border information of the icon.
   * 
   * @param width the border width
   * @param color the border color
   */
  public void setBorder( final int width, final Color color ) {
    borderWidth = width;
    borderColor = color;
  }

  /**
   * @param reflectBorder the reflectBorder to set
   */
  public void setReflectBorder( final boolean reflectBorder ) {
    this.reflectBorder = reflectBorder;
  }

  /**
   * Set label glow effect.
   * 
   * @param color color of glow, maybe null for no glow effect
   * @param glowRadius radius of glow, 0 for no glow effect
   */
  public void setLabelBg( final Color color, final int glowRadius ) {
    labelBgColor = color;
    labelGlowRadius = glowRadius;
  }

  private void drawBorder( final Rectangle rec, final Graphics2D g2 ) {
    if( borderWidth > 0 ) {
      // The stroke is centred on the path, so the rectangle is moved in by half the width so the
      // line stays inside its area; rec is changed in place.
      rec.x += borderWidth / 2;
      rec.y += borderWidth / 2;
      rec.height -= borderWidth;
      rec.width -= borderWidth;
      g2.setColor( borderColor );
      g2.setStroke( new BasicStroke( borderWidth ) );
      g2.drawRect( rec.x, rec.y, rec.width, rec.height );
    }
  }

  /**
   * The start alpha value of the gradient fill. The end value is fix, will be
   * 255 (fully opaque).
   * 
   * @param startAlpha value between 0 (transparent), 255 (opaque)
   */
  public void setStartAlpha( final int startAlpha ) {
    // Clamp into 0..255, since the value is used as an alpha channel and Color rejects anything
    // outside that range.
    this.startAlpha = startAlpha < 0 ? 0 : startAlpha > 255 ? 255 : startAlpha;
  }

  /**
   * Set the margin of the icon size of the image. This margine are ignored on
   * scaling, also a center alignment will be handeld correct.
   * 
   * @param margin the margin to set
   */
  public void setMargin( final Insets margin ) {
    this.margin = margin;
  }

  /**
   * Create a new filtered BufferedImage with a glow effect.
   * 
   * @param src the source Image
   * @param radius the radius of the glow effect
   * @param rect the rectangle of the filter area
   * @return the destination BufferedImage
   */
  public BufferedImage filterGlow( BufferedImage src, int radius, Rectangle rect ) {
    // Pixels outside rect stay fully transparent in the result.
    BufferedImage result = new BufferedImage( src.getWidth(), src.getHeight(), src.getType() );
    for( int dstY = rect.y; dstY < rect.y + rect.height; dstY++ ) {
      for( int dstX = rect.x; dstX < rect.x + rect.width; dstX++ ) {

        // look for a best source pixel and use it
        int bestSrcRGB = 0x0;
        float bestFactor = 0;
        float bestDistance = Float.MAX_VALUE;
        for( int srcX = -radius; srcX <= radius; srcX++ ) {
          for( int srcY = -radius; srcY <= radius; srcY++ ) {
            // Neighbours outside the image count as transparent black, so their factor is 0.
            int rgb = ( dstY + srcY < 0 || dstX + srcX < 0 || dstY + srcY >= src.getHeight()
                || dstX + srcX >= src.getWidth() ) ? 0 : src.getRGB( dstX + srcX, dstY + srcY );

            float distance = (float)Math.sqrt( srcX * srcX + srcY * srcY );
            // The brightness weighting 0.3/0.59/0.11 is multiplied by alpha and by the falloff
            // with distance, so the brightest, most opaque, nearest pixel wins.
            float factor = 0.3f * (float)( ( rgb >> 16 ) & 0xFF ) + 0.59f * (float)( ( rgb >> 8 ) & 0xFF )
                + 0.11f * ( rgb & 0xFF );
            factor *= rgb >>> 24;
            factor *= ( 1 - distance / radius );

            // Without the distance check, corner pixels of the square window would get a negative
            // falloff; they are skipped here.
            if( factor > bestFactor && distance <= radius ) {
              bestSrcRGB = rgb;
              bestFactor = factor;
              bestDistance = distance;
            }
          }
        }

        // create new RGB value with already alpha factor for the destination
        // Image size
        if( bestFactor > 0 ) {
          int alpha = bestSrcRGB >>> 24;
          // The alpha fades linearly with distance: alpha 200 at distance 2 with radius 5 becomes
          // 120.
          alpha *= 1 - bestDistance / radius;
          bestSrcRGB = ( bestSrcRGB & 0xFFFFFF ) + ( alpha << 24 );
          result.setRGB( dstX, dstY, bestSrcRGB );
        }
      }
    }
    return result;
  }

  private static void drawCenteredString( final String imgTitle, final Font titleFont, final Color color,
                                          final Graphics2D g2, final int width, final int y ) {
    FontMetrics metrics = g2.getFontMetrics( titleFont );
    int length = imgTitle.length();
    String title = imgTitle;
    // Characters are cut one at a time until the text plus "..." fits; the loop assumes "..."
    // alone fits in the width.
    while( metrics.stringWidth( title ) > width ) {
      --length;
      title = imgTitle.substring( 0, length ) + "...";
    }
    Rectangle2D rect = metrics.getStringBounds( title, g2 );
    g2.setFont( titleFont );
    g2.setColor( color );
    g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    // x centres the text in 0..width, and y is taken as the vertical centre of the text line.
    g2.drawString( title, (int)( ( width - rect.getWidth() ) / 2 ), y - (int)( rect.getHeight() / 2 )
        + metrics.getAscent() );
  }

  /**
   * Draw a text on an graphic using a glow effect.
   * 
   * @param imgTitle the text to draw
   * @param titleFont the font of the text
   * @param color the color of the text
   * @param g2 the graphics to draw on
   * @param original the area of the drawn image
   */
  private void drawGlowText( String imgTitle, Font titleFont, Color color, Graphics2D g2, Rectangle original ) {
    Rectangle bounds = g2.getClip().getBounds();
    // The glow is drawn into a separate transparent image the size of the current clip, then
    // placed at the clip's origin.
    BufferedImage dst = new BufferedImage( bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB );
    Graphics2D g = (Graphics2D)dst.getGraphics();
    FontMetrics metrics = g2.getFontMetrics( titleFont );
    int length = imgTitle.length();
    // Unlike drawCenteredString, this changes imgTitle itself, so both later drawString calls use
    // the shortened text.
    while( metrics.stringWidth( imgTitle ) > bounds.width ) {
      --length;
      imgTitle = imgTitle.substring( 0, length ) + "...";
    }
    Rectangle2D rect = metrics.getStringBounds( imgTitle, g2 );
    g.setFont( titleFont );
    g.setColor( labelBgColor );
    g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
    g.drawString( imgTitle, (int)( ( bounds.width - rect.getWidth() ) / 2 ), (int)( rect.getHeight() / 2 ) + metrics.getAscent() );

    Rectangle filterArea = bounds;
    // When the glow colour matches the background, the glow is only computed across the image's
    // own width, which saves work.
    if( labelBgColor.equals( reflectionBgColor ) ) {
      filterArea = new Rectangle( ( bounds.width - original.width ) / 2, 0, original.width, bounds.height );
    }

    // The text is drawn first in the glow colour as the seed, and the glow replaces it; the real
    // text is then drawn on top.
    dst = filterGlow( dst, labelGlowRadius, filterArea );

    g = (Graphics2D)dst.getGraphics();
    g.setFont( titleFont );
    g.setColor( color );
    g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
    g.drawString( imgTitle, (int)( ( bounds.width - rect.getWidth() ) / 2 ), (int)( rect.getHeight() / 2 ) + metrics.getAscent() );

    g2.drawImage( dst, bounds.x, bounds.y, new Color( 0, 0, 0, 0 ), null );
  }

  /**
   * Create a reflection image of the given source image.
   * 
   * @param src the source image
   * @return the modified icon image as reflection
   */
  public Image createReflection( Image src ) {
    return createReflection( src, null, null, null );
  }

  /**
   * Create an image with its reflection. If a title is given then the text is
   * drawn into the reflection.
   * 
   * @param src the source image
   * @param imgTitle the text under the reflection maybe null for no text
   * @param titleColor color of the text
   * @param titleFont font of the text
   * @return the image with its reflection
   */
  public Image createReflection( Image src, String imgTitle, Color titleColor, Font titleFont ) {
    Dimension original = new Dimension( src.getWidth( null ), src.getHeight( null ) );
    // With percent mode, target 50 on a 300 px image gives 150.
    int width = targetInPercent ? ( original.width * targetWidth ) / 100 : targetWidth;
    int height = targetInPercent ? ( original.height * targetHeight ) / 100 : targetHeight;
    Dimension target = new Dimension( width, height );

    Dimension final2 = target;
    // Fixed targets keep the aspect ratio: a 100x200 source into 96x96 gives scale 200/96 and a
    // size of 48x96.
    if( !targetInPercent && centerMode != CENTER_MODE.autoscale && original.width != original.height ) {
      if( (long)original.width * target.height < (long)original.height * target.width ) {
        double scale = ( (double)original.height ) / target.height;
        final2 = new Dimension( (int)Math.round( original.width / scale ), target.height );
      } else {
        double scale = ( (double)original.width ) / target.width;
        final2 = new Dimension( target.width, (int)Math.round( original.height / scale ) );
      }
    }

    // baseline keeps the whole free space above the image, so the image sits on the bottom of the
    // target.
    int offsetY = target.height - final2.height;
    switch( centerMode ) {
    case center:
      offsetY /= 2;
      break;
    case autoscale:
      offsetY = 0;
      break;
    default:
      break;
    }
    offsetY += margin.top;
    // The margins grow the canvas after scaling, so they never affect the scale.
    target.height += margin.top + margin.bottom;
    target.width += margin.left + margin.right;
    int offsetX = ( target.width - margin.left - margin.right - final2.width ) / 2 + margin.left;

    // get image dimensions and create new images
    int reflectPos = offsetY + final2.height;
    // A percent reflection is measured against the target height including the margins.
    int reflectHeight = reflectionInPercent ? ( reflectionSize * target.height ) / 100 : reflectionSize;
    int totalHeight = target.height + reflectHeight;
    BufferedImage dst = new BufferedImage( target.width, totalHeight, BufferedImage.TYPE_INT_ARGB );
    Graphics2D g = (Graphics2D)dst.getGraphics();
    g.setColor( reflectionBgColor );
    g.fillRect( 0, 0, target.width, totalHeight );
    // The image is scaled to final2; any free space shows the background colour.
    g.drawImage( src, offsetX, offsetY, final2.width, final2.height, reflectionBgColor, null );
    if( reflectHeight > 0 ) {
      Shape clip = g.getClip();
      if( !reflectBorder ) {
        // Without a reflected border, the clip removes the border width on both sides of the
        // mirrored image.
        g.setClip( new Rectangle( offsetX + borderWidth, reflectPos, final2.width - ( borderWidth << 1 ), reflectHeight ) );
      }
      // Source y runs from original.height to 0, which mirrors the image vertically just below
      // reflectPos.
      g.drawImage( src, offsetX, reflectPos, offsetX + final2.width, offsetY + ( final2.height << 1 ), 0, original.height,
          original.width, 0, reflectionBgColor, null );
      g.setClip( clip );
    }
    drawBorder( new Rectangle( offsetX, offsetY, final2.width, final2.height ), g );
    if( reflectHeight > 0 ) {
      if( reflectBorder ) {
        // Moved up one pixel so the mirrored border lines up with the bottom edge of the upper
        // border.
        drawBorder( new Rectangle( offsetX, reflectPos - 1, final2.width, final2.height ), g );
      }
      Color start = new Color( reflectionBgColor.getRed(), reflectionBgColor.getGreen(), reflectionBgColor.getBlue(), startAlpha );
      Color end = new Color( reflectionBgColor.getRed(), reflectionBgColor.getGreen(), reflectionBgColor.getBlue(), 255 );
      // The gradient goes from startAlpha to opaque, so the reflection fades fully into the
      // background at its end.
      GradientPaint paint = new GradientPaint( 0, reflectPos, start, 0, reflectPos + reflectHeight, end );
      g.setPaint( paint );
      g.fillRect( 0, reflectPos, target.width, totalHeight );
      if( imgTitle != null ) {
        g.setClip( new Rectangle( 0, reflectPos, (int)target.getWidth(), reflectHeight ) );
        // The glow is used only when the reflection is not fully covered, since with startAlpha
        // 255 the overlay would hide it anyway.
        if( labelBgColor != null && labelGlowRadius > 0 && startAlpha != 255 ) {
          drawGlowText( imgTitle, titleFont, titleColor, g, new Rectangle( offsetX, offsetY, final2.width, final2.height ) );
        } else {
          drawCenteredString( imgTitle, titleFont, titleColor, g, (int)target.getWidth(), reflectPos + reflectHeight / 2 );
        }
      }
    }
    g.dispose();
    return dst;
  }

  /**
   * Test implementation
   * 
   * @param args not used
   */
  public static void main( String[] args ) {
    ImageIcon icon = new ImageIcon( "/home/exampleuser/Bilder Download/16uhr-4.jpg" );
    ImageReflection r = new ImageReflection();
    r.setReflectionSize( 40, false );
    r.setTargetSize( 200, 200, false );
    r.setCenterMode( CENTER_MODE.baseline );
    r.setReflectionBGColor( Color.BLUE );
    r.setBorder( 3, Color.GRAY );
    r.setStartAlpha( 100 );
    r.setReflectBorder( false );
    r.setMargin( new Insets( 200, 100, 200, 100 ) );
    r.setLabelBg( Color.BLUE, 5 );
    JFrame frame = new JFrame();
    JLabel label = new JLabel( new ImageIcon( r.createReflection( icon.getImage(),
        "TestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabel",
        Color.WHITE, new Font( Font.SERIF, Font.BOLD, 12 ) ) ) );
    frame.setBackground( Color.GRAY );
    label.setBackground( Color.GRAY );
    label.setOpaque( false );
    frame.setLayout( new BorderLayout() );
    frame.add( label, BorderLayout.CENTER );
    frame.pack();
    frame.setVisible( true );
    frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
  }
}
