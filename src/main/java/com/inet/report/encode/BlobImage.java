package com.inet.report.encode;

import java.awt.Image;
import java.io.Externalizable;

/**
 * This is the interface of all implementations that can create images from binary data.
 */
public interface BlobImage extends Externalizable {

    /**
     * Create a scaled image with the max. size maxWidth x maxHeight from this image.
     *
     * @param maxWidth the max. width of the image
     * @param maxHeight the max. height of the image
     * @return the scaled image
     */
    Image getScaledImage( int maxWidth, int maxHeight );

    /**
     * Create an image with the max. size maxWidth x maxHeight from this image.
     * <p>
     * If a image for higher resolution itself like a blob containing a vector image, is bigger as the given sizes, the
     * images must be scaled without jaggies.
     *
     * @param maxWidth the max. width of the image
     * @param maxHeight the max. height of the image
     * @return the image
     */
    Image getImage( int maxWidth, int maxHeight );

    /**
     * Create an image with the API default 100x100 max size from this image.
     *
     * @return the image
     * @see #getImage(int,int)
     */
    Image getImage();

    /**
     * Get the binary of this image.
     *
     * @return the binary data of this image like a BMP, JPEG, etc.
     */
    byte[] getBuffer();

    /**
     * Get the scale factor for a resolution of 96dpi deviated of this image, if this image has own resolution data.
     * </p>
     * <p>
     * If the resolution of the image is 45x45dpi, the scale X must be 96/45 = 2,13.
     * </p>
     *
     * @return The scale factor or 1.0 if the image has no own resolution.
     */
    public abstract double getResolutionScaleX();

    /**
     * Get the scale factor for a resolution of 96dpi deviated of this image, if this image has own resolution data.
     * </p>
     * <p>
     * If the resolution of the image is 44x47dpi, the scale Y must be 96/47 = 2,04.
     * </p>
     *
     * @return The scale factor or 1.0 if the image has no own resolution.
     */
    public abstract double getResolutionScaleY();
}
