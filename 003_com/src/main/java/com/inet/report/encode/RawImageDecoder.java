package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Decodes the internal raw image format. It stores the pixel of a buffered image with a small header.
 */
public final class RawImageDecoder extends ImageDecoder {

    private static final long serialVersionUID = -5358786371905663194L;

    static final byte[] RAW_HEADER = "raw".getBytes();

    private int cursor;
    
    private byte bitsPerPixel;
    
    private int width;
    private int height;

    /**
     * DO NOT USE in application code. This constructor is only for serialization
     */
    public RawImageDecoder() {
    }

    /**
     * Create decoder
     *
     * @param buffer is the raw encoded image
     * @param offset start offset od the image in buffer
     * @param length the length of the image
     */
    RawImageDecoder( byte[] buffer, int offset, int length ) {
        super( buffer, offset, length );
        cursor = offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Image decodeImage( int imageWidth, int imageHeight ) {
        BufferedImage bufferedImage = null;
        byte[] header = new byte[3];
        header[0] = buffer[nextIndex()];
        header[1] = buffer[nextIndex()];
        header[2] = buffer[nextIndex()];
        if( header[0] != RAW_HEADER[0] || header[1] != RAW_HEADER[1] || header[2] != RAW_HEADER[2] ) {
            //invalid format, should never happen
            BaseUtils.info( "wrong image type: " + (char)header[0] + (char)header[1] + (char)header[2] );
        }

        bitsPerPixel = buffer[nextIndex()];
        width = readInt();
        height = readInt();
        if( width < 0 || height < 0 || (long)width * height * 4 > buffer.length - cursor ) {
            BaseUtils.info( "Invalid raw image size: " + width + "x" + height );
            return null;
        }
        int[] pixels = new int[width * height];
        switch( bitsPerPixel ) {
            case 32: {
                for( int i = 0; i < pixels.length; i++ ) {
                    pixels[i] = readPixel();
                }
                bufferedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                bufferedImage.setRGB( 0, 0, width, height, pixels, 0, width );
                break;
            }
            default:
                BaseUtils.info( "Invalid raw bpp: " + bitsPerPixel );
                return null;
        }

        return bufferedImage;
    }
    
    private int nextIndex() {
        return cursor++;
    }

    private int readInt() {
        return ((buffer[nextIndex()] & 0xff) << 24) + ((buffer[nextIndex()] & 0xff) << 16) + ((buffer[nextIndex()] & 0xff) << 8) + (buffer[nextIndex()] & 0xff);
    }

    /**
     * Read an ARGB pixel value stored in the byte order alpha, blue, green, red.
     * 
     * @return the pixel value
     */
    private int readPixel() {
        int a = buffer[nextIndex()] & 0xFF;
        int b = buffer[nextIndex()] & 0xFF;
        int g = buffer[nextIndex()] & 0xFF;
        int r = buffer[nextIndex()] & 0xFF;
        return (a << 24) + (r << 16) + (g << 8) + b;
    }
}
