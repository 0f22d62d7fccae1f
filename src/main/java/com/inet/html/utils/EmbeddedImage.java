package com.inet.html.utils;

import javax.swing.ImageIcon;

/**
 * Interface to the handling of embedded images.
 */
public interface EmbeddedImage {

    /**
     * Gets back the URL for which the image data. Thus, the image data can be
     * associated with the tag later.
     * 
     * @return the URL for which the image is intended data
     */
    public String getUrl();

    /**
     * Sets the URL for the image.
     * 
     * @param url URL
     */
    public void setURL( String url );

    /**
     * Gets back the image data.
     * 
     * @return the image data
     */
    public ImageIcon getImageData();

}
