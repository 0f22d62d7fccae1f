package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

/**
 * Encode a buffered image to the internal raw image format.
 */
public class RawImageWriter {

    
    byte[] result;
    private int width;
    private int height;
    private int cursor;
    private int[] pixels;

    /**
     * Get the raw image as byte array. 
     * 
     * @param image to store
     * @param bpp bits per pixel
     * @return the raw array with a header
     */
    public byte[] writeRaw( BufferedImage image, int bpp ) {
        if( loadPixels( image, bpp ) ) {
            writeHeader( width, height, bpp );
            switch( bpp ) {
                case 32:
                    for( int i = 0; i < pixels.length; i++ ) {
                        writePixelArgb( pixels[i] );
                    }
                    break;
                default:
                    BaseUtils.info( bpp + " bits per pixel are not supported" );
                    return null;
            }
        }
        return result;
    }

    /**
     * Get the raw image as byte array for an alpha mask.
     * 
     * @param image to store
     * @param bpp bits per pixel
     * @param opacity between 0 and 1
     * @return the raw array with a header
     */
    public byte[] writeRawAlpha( BufferedImage image, int bpp, double opacity ) {
        if( loadPixels( image, bpp ) ) {
            writeHeader( width, height, bpp );
            int transparency = (int)(opacity * 255);
            switch( bpp ) {
                case 32:
                    for( int i = 0; i < pixels.length; i++ ) {
                        writePixelAlpha( pixels[i], transparency );
                    }
                    break;
                default:
                    BaseUtils.info( bpp + " bits per pixel are not supported" );
                    return null;
            }
        }
        return result;
    }

    private int nextIndex() {
        return cursor++;
    }

    private boolean loadPixels( BufferedImage image, int bpp ) {
        width = image.getWidth();
        height = image.getHeight();
        ColorModel colorModel = image.getColorModel();
        if( colorModel.getPixelSize() != bpp ) {
            BaseUtils.info( colorModel.getPixelSize() + " bits per pixel are not supported" );
        }
        DataBuffer db = image.getRaster().getDataBuffer();
        pixels = new int[width * height];
        result = new byte[width * height * bpp + 4];
        if( db instanceof DataBufferInt && colorModel.hasAlpha() ) {
            pixels = ((DataBufferInt)db).getData();
            return true;
        }
        pixels = image.getRGB( 0, 0, width, height, null, 0, width );
        return true;
    }

    private void writeHeader( int width2, int height2, int depth ) {
        result[nextIndex()] = RawImageDecoder.RAW_HEADER[0];
        result[nextIndex()] = RawImageDecoder.RAW_HEADER[1];
        result[nextIndex()] = RawImageDecoder.RAW_HEADER[2];
        result[nextIndex()] = (byte)depth;
        
        writeInt( width2 );
        writeInt( height2 );
    }

    private void writeInt( int toWrite ) {
        result[nextIndex()] = (byte)((toWrite >> 24) & 0xff);
        result[nextIndex()] = (byte)((toWrite >> 16) & 0xff);
        result[nextIndex()] = (byte)((toWrite >> 8) & 0xff);
        result[nextIndex()] = (byte)(toWrite & 0xff);
    }

    /**
     * Write an ARGB pixel value in the byte order alpha, blue, green, red.
     * 
     * @param pixel the ARGB pixel value
     */
    private void writePixelArgb( int pixel ) {
        result[nextIndex()] = (byte)((pixel >> 24) & 0xff);
        result[nextIndex()] = (byte)(pixel & 0xff);
        result[nextIndex()] = (byte)((pixel >> 8) & 0xff);
        result[nextIndex()] = (byte)((pixel >> 16) & 0xff);
    }

    private void writePixelAlpha( int pixel, int transparency) {
        result[nextIndex()] = (byte)(transparency & 0xFF);
        result[nextIndex()] = (byte)(pixel & 0xff);
        result[nextIndex()] = (byte)((pixel >> 8) & 0xff);
        result[nextIndex()] = (byte)((pixel >> 16) & 0xff);
    }
    
}
