/*
 * Writes a BufferedImage into a byte array. The array holds a 12-byte header, made of the three
 * ImageHeader.MAGIC bytes, the bits-per-pixel value, and big-endian width and height, followed by
 * pixel data. readImage must run first: it sets width, height, pixels and the output buffer, and
 * copies byte-backed raster data straight after the header. encode then writes the header and, for
 * int-backed rasters at 32 bits per pixel, every pixel through the shared writeIndex cursor. The
 * cursor only advances, so each instance encodes a single image.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

public class BmpWriter
{
    private int width;

    private int height;

    private int[] pixels;

    /**
     * Next free index in buffer. nextIndex returns it and then increments it.
     */
    private int writeIndex;

    /**
     * Output array. readImage allocates it and encode returns it.
     */
    byte[] buffer;


    public BmpWriter()
    {
    }

    public byte[] encode( BufferedImage astImage, int bitsPerPixel )
    {

        // readImage returns true for int-backed rasters, whose pixels still have to be written
        // here, and false for byte-backed rasters, whose bytes are already in buffer.
        if( readImage( astImage, bitsPerPixel ) )
        {
            writeHeader( width, height, bitsPerPixel );
            switch( bitsPerPixel )
            {
                case 32:
                    for( int index = 0; index < pixels.length; index++ )
                    {
                        writeIntLittleEndian( pixels[index] );
                    }
                    break;
                default:
                    // Int-backed images are written only at 32 bits per pixel. Any other value
                    // logs an error and returns null.
                    BaseUtils.error( (Object) (bitsPerPixel + " bits per pixel are not supported") );
                    return null;
            }
        }
        else    // using DataBufferByte
        {
            writeHeader( width, height, bitsPerPixel );
        }

        return buffer;
    }

    private int nextIndex()
    {
        return writeIndex++;
    }

    private boolean readImage( BufferedImage astImage, int bitsPerPixel )
    {
        width = astImage.getWidth();
        height = astImage.getHeight();

        ColorModel colorModel = astImage.getColorModel();
        // A mismatch between the color model's pixel size and bitsPerPixel is only logged, and
        // encoding continues.
        if( colorModel.getPixelSize() != bitsPerPixel )
        {
            BaseUtils.error( (Object) (colorModel.getPixelSize()
                + " bits per pixel are not supported") );
        }

        DataBuffer dataBufer = astImage.getRaster().getDataBuffer();
        pixels = new int[width * height];
        buffer = new byte[width * height * bitsPerPixel + 12];

        if( dataBufer instanceof DataBufferInt )
        {
            // Uses the raster's own int array in place of the fresh one allocated above.
            pixels = ((DataBufferInt) dataBufer).getData();
            return true;
        }
        else // there is DataBufferByte
        {
            // Any raster that is not int-backed is cast to DataBufferByte, so other buffer types
            // throw ClassCastException.
            byte[] bytes = ((DataBufferByte) dataBufer).getData();
            // Raw bytes start at index 12, leaving room for the header that encode writes
            // afterward from index 0.
            System.arraycopy( bytes, 0, buffer, 12, bytes.length );
            return false;
        }

    }

    private void writeHeader(int width, int height, int bitsPerPixel )
    {
        buffer[nextIndex()] = ImageHeader.MAGIC[0];
        buffer[nextIndex()] = ImageHeader.MAGIC[1];
        buffer[nextIndex()] = ImageHeader.MAGIC[2];
        buffer[nextIndex()] = (byte)( bitsPerPixel );

        writeIntBigEndian( width );
        writeIntBigEndian( height );
    }

    private void writeIntBigEndian( int value )
    {
        buffer[this.nextIndex()] = (byte)( ( ( value >> 24 ) ) & 0xFF );
        buffer[this.nextIndex()] = (byte)( ( ( value >> 16 ) ) & 0xFF );
        buffer[this.nextIndex()] = (byte)( ( ( value >> 8  ) ) & 0xFF );
        buffer[this.nextIndex()] = (byte)( ( ( value       ) ) & 0xFF );
    }

    private void writeIntLittleEndian( int value )
    {
        // Writes the top byte first, then the low three bytes from lowest upward. For an ARGB
        // pixel 0xFF112233 that gives FF 33 22 11, which is alpha, blue, green, red.
        buffer[this.nextIndex()] = (byte)( ( ( value >> 24 ) ) & 0xFF );
        buffer[this.nextIndex()] = (byte)( ( ( value       ) ) & 0xFF );
        buffer[this.nextIndex()] = (byte)( ( ( value >> 8  ) ) & 0xFF );
        buffer[this.nextIndex()] = (byte)( ( ( value >> 16 ) ) & 0xFF );
    }
}
