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
 * Utilities for images.
 *
 */
public class ImageUtils {

    /**
     * Prefix written in front of the base64 encoded PNG bytes by getDataURL.
     */
    static final byte[] DATA_URL_PNG = BaseUtils.getBytes( "data:image/png;base64," );
    /**
     * Observer to wait for the image states during drawing and loading.
     */
    public final static transient Component OBSERVER = new Panel();

    /**
     * Waits up to 10 seconds for a specific image to be completely loaded.
     *
     * @param image
     *            an image that one is waiting for its completion
     * @return the bitwise inclusive OR of the {@link MediaTracker} status flags of the image
     */
    public static int waitForImage( Image image ) {
        MediaTracker mediaTracker = new MediaTracker( ImageUtils.OBSERVER );
        try {
            mediaTracker.addImage( image, 0 );
            // Waits at most 10000 ms; a timeout still returns the current status, which the caller
            // must check for COMPLETE.
            mediaTracker.waitForAll( 10000 );
            return mediaTracker.statusAll( false );
        } catch( Exception ex ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( ex );
            }
            // On an interrupt or other error the current status is still returned instead of
            // throwing.
            return mediaTracker.statusAll( false );
        }
    }

    /**
     * Creates a new empty BufferedImage.
     *
     * @param w width
     * @param h height
     * @return a new BufferedImage
     */
    public static Image newBufferedImage( int w, int h ) {
        BufferedImage bImg = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );

        Graphics2D g = (Graphics2D)bImg.getGraphics();
        // make it transparent
        g.setColor( new Color( 1f, 1f, 1f, 0f ) );
        g.fillRect( 0, 0, w, h );
        g.dispose();
        return bImg;
    }


    /**
     * Creates an image of a filled triangle pointing up or down, optionally with a symbol cut out of it.
     */
    public static BufferedImage getArrow( int width, int height, Color color,boolean up,boolean showSymbol ) {
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );

        Graphics2D g = img.createGraphics();

        GeneralPath p = new GeneralPath();
        if ( up ) {
            // The 2 pixel inset keeps the antialiased edges inside the image.
            p.moveTo( 2, 2 );
            p.lineTo( width - 2, 2 );
            p.lineTo( width / 2.f, height - 2 );
        } else {
            p.moveTo( 2, height - 2 );
            p.lineTo( width - 2, height - 2 );
            p.lineTo( width / 2f, 2 );
        }
        p.closePath();

        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setColor( color );
        g.fill( p );

        if ( showSymbol ) {
            // The CLEAR composite makes the text punch transparent holes into the triangle instead
            // of drawing over it.
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.CLEAR ) );
            String text = new String( new char[] { 945, 65283 } );
            Font font = new Font( "Sans Serif",Font.BOLD,12 );
            Rectangle2D bounds = font.getStringBounds( text, g.getFontRenderContext() );
            // Scales the font so the text takes at most half the width and half the height of the
            // image.
            double scale = Math.min( width / ( 2d * bounds.getWidth() ), height / ( 2d * bounds.getHeight() ) );
            font = font.deriveFont( (float)( scale * font.getSize2D() ) );
            bounds = font.getStringBounds( text, g.getFontRenderContext() );
            g.setFont( font );
            int x = (int)( width - bounds.getWidth() ) / 2;
            int asc = (int)Math.round( Math.abs( bounds.getY() ) );
            int desc = ((int)Math.ceil(  bounds.getHeight() + bounds.getY() ) );

            // Pointing up, the text sits just below the wide top edge; pointing down, it sits just
            // above the wide bottom edge.
            g.drawString( text, x, up ? asc + 1 : height - 1 - desc );
        }
        g.dispose();
        return img;
    }

    public static byte[] getDataURL( BufferedImage bufferedImage ) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write( DATA_URL_PNG );
        Base64.OutputStream base64OutputStream = new Base64.OutputStream( baos );
        ImageIO.write( bufferedImage, "png", base64OutputStream );
        // Closing the base64 stream writes out its final bytes; without it the data URL would be
        // cut off.
        base64OutputStream.close();
         return baos.toByteArray();
    }

}
