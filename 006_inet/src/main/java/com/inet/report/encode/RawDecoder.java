/*
 * Decodes a raw 32-bit pixel buffer into an ARGB image. setBuffer puts the shared read cursor at
 * the data start, and decodeImage then reads, in order, a three-byte signature, a bits-per-pixel
 * byte, a big-endian width and height, and the pixels, each read advancing the cursor through
 * nextIndex.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Decoder for RAW images.
 */
public final class RawDecoder extends AbstractPicture
{

    static final byte[] RAW_SIGNATURE = "raw".getBytes();

    private int width;
    private int height;

    /**
     * Read cursor into buffer; decodeImage relies on setBuffer having placed it at offset.
     */
    private int index;

    private byte bitsPerPixel;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBuffer( byte[] buffer, int offset, int length )
    {
        super.setBuffer( buffer, offset, length );
        this.index = offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Image decodeImage( int w, int h )
    {
        byte[] signature = new byte[3];
        signature[0] = buffer[nextIndex()];
        signature[1] = buffer[nextIndex()];
        signature[2] = buffer[nextIndex()];
        if( !( signature[0] == RAW_SIGNATURE[0] && signature[1] == RAW_SIGNATURE[1] && signature[2] == RAW_SIGNATURE[2] ) )
        {
            // A mismatched signature is only logged; decoding continues with the following bytes.
            BaseUtils.info( "wrong image type: " + (char)signature[0] + (char)signature[1] + (char)signature[2] );
        }
        bitsPerPixel = buffer[nextIndex()];

        width = readInt();
        height = readInt();

        // Get the metadata and the real pixels
        switch( bitsPerPixel )
        {
            case 32:
                // The bytes left after the 12-byte header must hold four per pixel; the long
                // product avoids int overflow, e.g. a 2x3 image needs 24 bytes.
                if( width < 0 || height < 0 || (long)width * height * 4 > length - ( index - offset ) )
                {
                    throw new RuntimeException( "Error in RAW format: length=" + length + " ,width=" + width
                                                + " ,height=" + height );
                }
                int[] pix = new int[width * height];
                for( int i = 0; i < pix.length; i++ )
                {
                    pix[i] = readPixel();
                }
                BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                img.setRGB( 0, 0, width, height, pix, 0, width );
                return img;
            // Any depth other than 32 is logged and yields no image.
            default:
                BaseUtils.info( "Invalid raw bpp: " + bitsPerPixel );
                return null;
        }
    }

    private int nextIndex()
    {
        return this.index++;
    }

    private int readInt()
    {
        // Big-endian: bytes 00 00 01 02 give 258.
        return ( ( buffer[nextIndex()] & 0xff ) << 24 ) + ( ( buffer[nextIndex()] & 0xff ) << 16 )
            + ( ( buffer[nextIndex()] & 0xff ) << 8 ) + ( buffer[nextIndex()] & 0xff );
    }

    private int readPixel()
    {

        int a1 = 0xFF & buffer[nextIndex()];
        int r1 = 0xFF & buffer[nextIndex()];
        int g1 = 0xFF & buffer[nextIndex()];
        int b1 = 0xFF & buffer[nextIndex()];

        // Stored order is A,R,G,B but the int is packed as alpha, blue, green, red, so bytes FF 10
        // 20 30 yield 0xFF302010.
        return ( a1 << 24 ) + ( b1 << 16 ) + ( g1 << 8 ) + r1;
    }

}
