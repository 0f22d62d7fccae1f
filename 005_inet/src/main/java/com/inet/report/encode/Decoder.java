package com.inet.report.encode;

import java.awt.Image;
import java.io.Externalizable;

/**
 * 
 * interface for Decoder
 * 
 */
public interface Decoder extends PictureMetaData, Externalizable
{

    /**
     * returns the Image on request, bcs. the PictElement can decode the data if also required
     * 
     * @param width
     *            the width of the image on the sheet
     * @param height
     *            the height of the image on the sheet
     * @return the decoded image
     */
    public Image getImage( int width, int height );

    /**
     * returns the data which is encoded
     * 
     * @return byte[] le data
     */
    public byte[] getData();

    /**
     * returns the X-scale factor for original image
     * 
     * @return the x-scale factor
     */
    public double getXScale();

    /**
     * returns the y-scale factor for original image
     * 
     * @return the y-scale factor
     */
    public double getYScale();

}
