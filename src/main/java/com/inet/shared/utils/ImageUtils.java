package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

/**
 * Helpers for encoded image data.
 */
@InternalApi
public class ImageUtils
{

    /**
     * The result of {@link #detectImageFormat(byte[])} for data of no known format.
     */
    private static final String UNKNOWN = "unknow";

    private ImageUtils()
    {
        // static only
    }

    /**
     * Detect the format of encoded image data from its leading bytes (the magic number of the format).
     *
     * @param data the encoded image data, can be null
     * @return the format: "JPG", "PNG", "GIF", "BMP", "TIFF", "JPX" (JPEG 2000), "JBIG2", or "unknow" if the format is not
     *         known
     */
    public static String detectImageFormat( byte[] data )
    {
        if( data == null )
        {
            return UNKNOWN;
        }
        if( startsWith( data, 0xFF, 0xD8, 0xFF ) )
        {
            return "JPG";
        }
        if( startsWith( data, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A ) )
        {
            return "PNG";
        }
        if( startsWith( data, 'G', 'I', 'F', '8' ) )
        {
            return "GIF";
        }
        if( startsWith( data, 'B', 'M' ) )
        {
            return "BMP";
        }
        if( startsWith( data, 'I', 'I', 0x2A, 0x00 ) || startsWith( data, 'M', 'M', 0x00, 0x2A ) )
        {
            return "TIFF";
        }
        // JPEG 2000 as file with signature box or as bare code stream
        if( startsWith( data, 0x00, 0x00, 0x00, 0x0C, 'j', 'P', ' ', ' ' ) || startsWith( data, 0xFF, 0x4F, 0xFF, 0x51 ) )
        {
            return "JPX";
        }
        if( startsWith( data, 0x97, 'J', 'B', '2', 0x0D, 0x0A, 0x1A, 0x0A ) )
        {
            return "JBIG2";
        }
        return UNKNOWN;
    }

    /**
     * Test whether the data start with the given bytes.
     *
     * @param data the data
     * @param prefix the bytes as unsigned values
     * @return true if the data are long enough and start with the bytes
     */
    private static boolean startsWith( byte[] data, int... prefix )
    {
        if( data.length < prefix.length )
        {
            return false;
        }
        for( int i = 0; i < prefix.length; i++ )
        {
            if( (data[i] & 0xFF) != prefix[i] )
            {
                return false;
            }
        }
        return true;
    }
}
