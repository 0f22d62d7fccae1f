package com.inet.report.encode;

import com.inet.report.SkipDotNetCapitalizing;

import java.awt.Image;
import java.io.Externalizable;

/**
 * Container for holding images in a compressed (raw) form.
 */
@SkipDotNetCapitalizing
public interface ImageSource extends PictureMetaData, Externalizable {

    /**
     * Returns the image in the given resolution.
     */
    public Image getImage( int pageWidth, int pageHeight );

    /**
     * Returns this picture as an array of bytes.
     */
    public byte[] getBuffer();

    /**
     * Defines how the image has possibly been scaled horizontally.
     */
    public double getResolutionScaleX();

    /**
     * Defines how the image has possibly been scaled vertically.
     */
    public double getResolutionScaleY();

}
