package com.inet.graphics.encode;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.logging.LogManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Encoder to create a PNG stream from a Image.
 */
@InternalApi
public class PNGEncoder {

    /**
     * Returns a PNG image of the provided image.
     * 
     * @param img Image
     * @return byte[] 
     */
    public static byte[] getPNGImageData( Image img ) {
        // A null observer means the size is read as currently known. For an image that is not yet
        // loaded this may be -1.
        ImageObserver _observer = null;
        if( img.getWidth( _observer ) < 0 || img.getHeight( _observer ) < 0 ) {
            // wait until an image that is still loading is complete, so its size is known
            new ImageIcon( img );
        }
        return getPNGImageData( img, img.getWidth( _observer ), img.getHeight( _observer ), _observer );
    }

    /**
     * Creates PNG image data for a given image.
     * 
     * @param img the image to convert from
     * @param imageWidth the expected width
     * @param imageHeight the expected height
     * @param _observer the {@link ImageObserver}
     * @return byte[]
     */
    public static byte[] getPNGImageData( Image img, int imageWidth, int imageHeight, ImageObserver _observer ) {
        // The image can be encoded directly only when it is already a RenderedImage at the
        // requested size. Otherwise, or if encoding fails, it is redrawn into an ABGR buffer
        // scaled to that size.
        if (imageHeight == img.getHeight( _observer ) && imageWidth == img.getWidth( _observer )
                && img instanceof RenderedImage) {
            byte[] pngImageData = getPNGImageData( (RenderedImage)img );
            if (pngImageData != null) {
                return pngImageData;
            }
        }
        int expectedHeight = imageHeight;
        int expectedWidth = imageWidth;
        BufferedImage newImg = new BufferedImage( expectedWidth, expectedHeight, BufferedImage.TYPE_4BYTE_ABGR );
        // The drawing is scaled to fill the target exactly. The graphics object is not disposed
        // here.
        newImg.getGraphics().drawImage( img, 0, 0, expectedWidth, expectedHeight, _observer );
        newImg.flush();
        return getPNGImageData( (RenderedImage)newImg );
    }

    /**
     * Creates a PNG image of {@link RenderedImage} data.
     * 
     * @param renderedImg the source as {@link RenderedImage}
     * @return byte[]
     */
    public static byte[] getPNGImageData( RenderedImage renderedImg ) {
        FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
        try {
            // A false result from ImageIO means no writer was found for the image. Both that case
            // and an I/O error return null, and an I/O error is logged only at debug level.
            if (!ImageIO.write( renderedImg, "png", stream )) {
                return null;
            }
        } catch (IOException e) {
            if (LogManager.getApplicationLogger().isDebug()) {
                LogManager.getApplicationLogger().debug( e );
            }
            return null;
        }
        return stream.toByteArray();
    }
}
