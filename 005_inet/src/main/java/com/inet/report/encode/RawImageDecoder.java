/*
 * Decodes an uncompressed image block into an ARGB BufferedImage: a three-byte tag, a
 * bits-per-pixel byte, big-endian width and height, then four bytes per pixel. setData and
 * decodeImage set the shared readPos cursor, and nextByte, readInt and readPixel advance it as the
 * header and pixels are read. A tag mismatch is only logged, while an impossible size or a depth
 * other than 32 gives null.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Decoder for raw images
 */
public final class RawImageDecoder extends PictureElement {
    /**
     * Compared with the first three data bytes; a mismatch is logged and decoding still continues.
     */
    static final byte[] signature   = "raw".getBytes();
    /**
     * readPos is the read cursor shared by nextByte, readInt and readPixel.
     */
    private int         width, height, readPos;
    private byte        bitsPerPixel;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData( byte[] bytes, int offset, int len ) {
        super.setData( bytes, offset, len );
        readPos = offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Image decodeImage( int requestedWidth, int requestedHeight ) {
        // A new size decodes again, so the read starts at the data again.
        readPos = dataStart;
        int[] pixels;
        Image bufferedImage = null;
        byte[] imageType = new byte[3];
        imageType[0] = data[nextByte()];
        imageType[1] = data[nextByte()];
        imageType[2] = data[nextByte()];
        if( !(imageType[0] == signature[0] && imageType[1] == signature[1] && (imageType[2] & 255) == (signature[2] & 255)) ) {
            BaseUtils.info( "wrong image type: " + (char)imageType[0] + (char)imageType[1] + (char)imageType[2] );
        }
        bitsPerPixel = data[nextByte()];
        width = readInt();
        height = readInt();
        long available = data.length - (long)readPos;
        // With long math the product cannot overflow; 100x50 needs 20000 bytes after the header,
        // else the image is rejected.
        if( width < 0 || height < 0 || (long)width * height * 4 > available ) {
            BaseUtils.info( "Invalid raw size: " + width + "x" + height );
            return null;
        }
        // Cannot overflow, since the check above keeps width*height*4 within the array length.
        pixels = new int[width * height];
        switch( bitsPerPixel ) {

            case 32: {
                for( int i = 0; i < pixels.length; i++ ) {
                    pixels[i] = readPixel();
                }
                bufferedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                ((BufferedImage)bufferedImage).setRGB( 0, 0, width, height, pixels, 0, width );
                break;
            }
            default: {
                BaseUtils.info( "Invalid raw bpp: " + bitsPerPixel );
            }
        }
        return bufferedImage;
    }

    private int nextByte() {
        return (readPos++);
    }

    private int readInt() {
        // Big-endian: bytes 00 00 01 2C give 300.
        return ((data[nextByte()] & 0xff) << 24) + ((data[nextByte()] & 0xff) << 16)
                + ((data[nextByte()] & 0xff) << 8) + (data[nextByte()] & 0xff);
    }

    private int readPixel() {
        int alpha = data[nextByte()] & 0xff;
        int blue = data[nextByte()] & 0xff;
        int green = data[nextByte()] & 0xff;
        int red = data[nextByte()] & 0xff;
        // Stored order is alpha, blue, green, red; bytes FF 00 80 10 give 0xFF108000.
        return (alpha << 24) + (red << 16) + (green << 8) + blue;
    }
}
