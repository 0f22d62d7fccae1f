package com.inet.report.encode;

import java.awt.image.BufferedImage;

/**
 * Encodes an image as an uncompressed Windows bitmap (BMP) as read by {@link BMPDecoder}, so an image
 * created in memory can be stored in a picture element without loss.
 */
public class RawEncoder {

    private static final int FILE_HEADER_SIZE = 14;

    private static final int INFO_HEADER_SIZE = 40;

    /** 96 dpi in pixels per metre */
    private static final int PIXELS_PER_METRE = 3780;

    /**
     * Encodes the image. A bit depth above 24 gives 32 bits per pixel, any other 24 bits per pixel;
     * the alpha channel is not stored.
     *
     * @param image the image
     * @param bitDepth the bit depth of the image's pixels
     * @return the BMP data
     */
    public byte[] encodeImage( BufferedImage image, int bitDepth ) {
        int width = image.getWidth();
        int height = image.getHeight();
        int bytesPerPixel = bitDepth > 24 ? 4 : 3;
        // rows are padded to a multiple of 4 bytes
        int rowSize = (width * bytesPerPixel + 3) / 4 * 4;
        int imageSize = rowSize * height;
        int offset = FILE_HEADER_SIZE + INFO_HEADER_SIZE;
        byte[] data = new byte[offset + imageSize];

        // BITMAPFILEHEADER
        data[0] = 'B';
        data[1] = 'M';
        writeInt( data, 2, data.length );
        writeInt( data, 10, offset );
        // BITMAPINFOHEADER
        writeInt( data, 14, INFO_HEADER_SIZE );
        writeInt( data, 18, width );
        writeInt( data, 22, height );
        writeShort( data, 26, 1 );
        writeShort( data, 28, bytesPerPixel * 8 );
        writeInt( data, 30, 0 ); // no compression
        writeInt( data, 34, imageSize );
        writeInt( data, 38, PIXELS_PER_METRE );
        writeInt( data, 42, PIXELS_PER_METRE );

        // pixel rows bottom-up, each pixel blue, green, red (and an unused byte)
        int[] row = new int[width];
        for( int y = 0; y < height; y++ ) {
            image.getRGB( 0, y, width, 1, row, 0, width );
            int pos = offset + (height - 1 - y) * rowSize;
            for( int x = 0; x < width; x++ ) {
                int rgb = row[x];
                data[pos++] = (byte)rgb;
                data[pos++] = (byte)(rgb >> 8);
                data[pos++] = (byte)(rgb >> 16);
                if( bytesPerPixel == 4 ) {
                    pos++;
                }
            }
        }
        return data;
    }

    private static void writeInt( byte[] data, int pos, int value ) {
        data[pos] = (byte)value;
        data[pos + 1] = (byte)(value >> 8);
        data[pos + 2] = (byte)(value >> 16);
        data[pos + 3] = (byte)(value >> 24);
    }

    private static void writeShort( byte[] data, int pos, int value ) {
        data[pos] = (byte)value;
        data[pos + 1] = (byte)(value >> 8);
    }
}
