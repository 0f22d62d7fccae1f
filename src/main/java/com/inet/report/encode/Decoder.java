package com.inet.report.encode;

import com.inet.report.SkipDotNetCapitalizing;

import java.awt.Image;
import java.io.Externalizable;

/**
 * Basic decoder interface to decode some image from an object reference.
 *
 */
@SkipDotNetCapitalizing
public interface Decoder extends Externalizable, PictureMetaData {

    /**
     * Gets the image with the specific size. If the size is not controllable it should return the max size.
     *
     * @param w the width
     * @param h the height
     * @return the image
     */
    Image getImage(int w, int h);

    /**
     * Gets the buffer for the image.
     *
     * @return the buffer.
     */
    byte[] getBuffer();

    /**
     * The X resolution of the image. Used for vector Images and printing
     *
     * @return resolution of the image or 1
     */
    double getResolutionScaleX();

    /**
     * The Y resolution of the image. Used for vector Images and printing
     *
     * @return resolution of the image or 1
     */
    double getResolutionScaleY();
}
