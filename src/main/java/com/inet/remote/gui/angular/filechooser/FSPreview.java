package com.inet.remote.gui.angular.filechooser;

import com.inet.annotations.JsonData;

/**
 * The preview of a file in the file chooser of the web modules: an image.
 */
@JsonData
public class FSPreview
{
    private String mimeType;

    private byte[] data;

    /**
     * Creates a preview.
     *
     * @param mimeType the mime type of the image
     * @param data the image
     */
    public FSPreview( String mimeType, byte[] data )
    {
        this.mimeType = mimeType;
        this.data = data;
    }

    /**
     * The mime type of the image.
     *
     * @return the mime type
     */
    public String getMimeType()
    {
        return mimeType;
    }

    /**
     * The image.
     *
     * @return the image data
     */
    public byte[] getData()
    {
        return data;
    }
}
