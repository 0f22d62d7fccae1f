package com.inet.report.encode;

import java.awt.Image;
import java.io.Externalizable;

/**
 * An picture which can convert to an image. The methode {@link #getImage(int, int)} should cache the content of the
 * image. A equals() methode must implemented which check if the buffer data is equal.
 * <p>
 * The encoded pictures should not have any resolution information and drawn directly to the screen as a one to one
 * picture.
 * </p>
 */
public interface EncodedPicture extends PictureMetaData, Externalizable
{

    /**
     * Create the image for the given width. Should cache the result for the next call of getImage(). The scale method
     * can be call on result to create an other size.
     *
     * @param width the size of the image on the screen in pixel
     * @param height the size of the image on the screen in pixel
     * @return a image in the given size
     */
    public Image getImage( int width, int height );

    /**
     * Return the buffer which contains the encoded image.
     *
     * @return the buffer
     */
    public byte[] getBuffer();

    /**
     * Return the the scale of the image on the X axis. If the pixel is drawn for a higher resolution the set a scale
     * here is best practice. The image is scaled automatic by calling this methode.
     *
     * @return 1.0 the default value
     */
    public double getResolutionScaleX();

    /**
     * Return the the scale of the image on the Y axis. If the pixel is drawn for a higher resolution the set a scale
     * here is best practice. The image is scaled automatic by calling this methode.
     *
     * @return 1.0 the default value
     */
    public double getResolutionScaleY();
}
