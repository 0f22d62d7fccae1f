package com.inet.pdfc.pagegraphics;

import com.inet.annotations.InternalApi;

/**
 * The data container for PDF page graphical content.
 * This form the final data to write.
 *
 * @see PageGraphicsConverter
 */
@InternalApi
public class PageGraphicsData
{
    private byte[] data;

    private String mimeType;

    /**
     * Create new instance with data and mime type
     * @param data the binary data, must not be null
     * @param mimeType the mime type, must not be null
     */
    public PageGraphicsData( byte[] data, String mimeType )
    {
        // Both checks run before any field is set, so an instance always holds non-null data and a
        // non-null mime type.
        if( data == null )
        {
            throw new IllegalArgumentException( "data must not be null" );
        }
        if( mimeType == null )
        {
            throw new IllegalArgumentException( "mime type must not be null" );
        }

        // The array is stored as given, so later changes by the caller show through getData.
        this.data = data;
        this.mimeType = mimeType;
    }

    /**
     * The binary data of the graphics
     * @return the graphics
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * The mime type of the graphics.
     * @return the mime type of the graphics
     */
    public String getMimeType()
    {
        return mimeType;
    }
}
