package com.inet.report.util;

import com.inet.report.BaseUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Static utility-functions for Images
 */
public class ImageUtils {

    static final byte[] PNG_DATA_PREFIX = BaseUtils.getBytes( "data:image/png;base64," );

    /**
     * a dummy component to use to obtain Images with a MediaTracker. Should not be used in any other way.
     */
    public static final transient Component placeholderComponent = new Panel();

    /**
     * Waits for an image to be loaded and returns the status of the image after loading.
     * 
     * @param image The Image to wait for.
     * @return status of the image
     */
    public static int waitForImage( Image image ) {
        // The tracker needs some component, and the placeholder panel serves only that purpose.
        MediaTracker tracker = new MediaTracker( placeholderComponent );
        int ret;
        try {
            tracker.addImage( image, 0 );
            // Waiting is capped at 10 seconds. After a timeout the returned status may still show
            // loading.
            tracker.waitForAll( 10000 );
            ret = tracker.statusAll( false );
        } catch( Exception ex ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( ex );
            }
            // Even after an exception, the current status is returned rather than rethrowing.
            ret = tracker.statusAll( false );
        }
        return ret;
    }

    /**
     * Create a blank image that is empty and fully transparent.
     * 
     * @param imgWidth width of the image
     * @param imgHeight height of the image
     * @return blank image
     */
    public static Image createBlankImage( int imgWidth, int imgHeight ) {
        final BufferedImage img = new BufferedImage( imgWidth, imgHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB );
        final Graphics2D g2 = (Graphics2D)img.getGraphics();
        // The fill is white with alpha 0, so every pixel is fully transparent.
        g2.setColor( new Color( 1f, 1f, 1f, 0f ) );
        g2.fillRect( 0, 0, imgWidth, imgHeight );
        g2.dispose();
        return img;
    }

    /**
     * Create an image of a triangular arrow.
     * 
     * @param imgWidth the width of the arrow
     * @param imgHeight the height of the arrow
     * @param foreground the color of the arrow
     * @param isUp if true the arrow is paint to the top, else the arrow is paint to the bottom
     * @param paintIdentifier if true, an identifier is cut out of the arrow
     * @return BufferedImage representing a simple arrow
     */
    public static BufferedImage createArrowImage( int imgWidth, int imgHeight, Color foreground, boolean isUp, boolean paintIdentifier ) {
        final BufferedImage img = new BufferedImage( imgWidth, imgHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB );
        final Graphics2D g2 = img.createGraphics();
        final GeneralPath triangle = new GeneralPath();
        if( isUp ) {
            // The triangle is inset 2 pixels from each edge. Its flat side lies along the edge
            // named by the coordinates and its tip touches the opposite edge.
            triangle.moveTo( 2, 2 );
            triangle.lineTo( imgWidth - 2, 2 );
            triangle.lineTo( imgWidth / 2.0f, imgHeight - 2 );
        } else {
            triangle.moveTo( 2, imgHeight - 2 );
            triangle.lineTo( imgWidth - 2, imgHeight - 2 );
            triangle.lineTo( imgWidth / 2.0f, 2 );
        }
        triangle.closePath();
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        //first we paint the arrow itself
        g2.setColor( foreground );
        g2.fill( triangle );
        // cut the identifier out of the arrow
        if( paintIdentifier ) {
            // CLEAR makes the glyph pixels fully transparent, so the text is punched out of the
            // arrow rather than painted over it.
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.CLEAR ) );
            final String waterMark = "\u03B1\uFF03"; // greek alpha followed by a fullwidth number sign
            Font f = new Font( "Sans Serif", Font.BOLD, 12 );
            Rectangle2D rect = f.getStringBounds( waterMark, g2.getFontRenderContext() );
            final double widthPerc = imgWidth / ( 2 * rect.getWidth() );
            final double heightPerc = imgHeight / ( 2 * rect.getHeight() );
            // The font is scaled so the text is at most half the image width and half its height.
            // For example, a 40-pixel-wide text in a 20-pixel image is scaled by 0.25.
            f = f.deriveFont( (float)( Math.min( widthPerc, heightPerc ) * f.getSize2D() ) );
            rect = f.getStringBounds( waterMark, g2.getFontRenderContext() );
            g2.setFont( f );
            final int x = (int)( imgWidth - rect.getWidth() ) / 2;
            final int ascent = (int)Math.round( Math.abs( rect.getY() ) );
            final int descent = (int)Math.ceil( rect.getHeight() + rect.getY() );
            // Baseline placement keeps the text 1 pixel from the flat edge of the triangle: the
            // ascent is below the top edge, or the descent is above the bottom edge.
            final int y = isUp ? ( 1 + ascent ) : ( ( imgHeight - 1 ) - descent );
            g2.drawString( waterMark, x, y );
        }
        g2.dispose();
        return img;
    }

    /**
     * Encode the given image in PNG format and wrap the result as a base64 data URL.
     * 
     * @param bufferedImage the image to encode
     * @return the bytes of the data URL
     * @throws IOException if I/O fails
     */
    public static byte[] encodeToPngBase64( BufferedImage bufferedImage ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The data URL prefix is written as plain bytes before the base64 stream starts, so it is
        // not encoded itself.
        out.write( PNG_DATA_PREFIX );
        Base64.OutputStream base64out = new Base64.OutputStream( out );
        ImageIO.write( bufferedImage, "png", base64out );
        // Closing the base64 stream flushes the final partial group and its padding into out.
        // Without it the last bytes would be missing from the result.
        base64out.close(); // do not omit this to prevent data inconsistency
        return out.toByteArray();
    }

}
