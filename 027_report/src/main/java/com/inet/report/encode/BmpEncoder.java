/*
 * Serializes a BufferedImage into a byte array. The array starts with a 12-byte header of three
 * signature bytes shared with RawImageDecoder, the bit count, and big-endian width and height.
 * loadPixels must run first, because it sizes output and, for byte-backed rasters, already copies
 * the raw bytes behind the header. For int-backed rasters, encode appends each pixel as four
 * bytes, and only 32 bits per pixel are accepted; other depths return null.
 */
package com.inet.report.encode;

import com.inet.report.ReportLogger;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

public final class BmpEncoder {

    /**
     * Result buffer: loadPixels allocates it, and writeHeader and the pixel writers fill it.
     */
    byte[] output;

    /**
     * Write cursor into output, advanced by nextIndex for every byte.
     */
    private int position;

    private int[] pixels;

    private int width;

    private int height;

    public BmpEncoder() {
    }

    /**
     * Encodes a BufferedImage into a byte[].<br>
     * This class allows only a 32 bit ARGB as input at the moment.
     *
     * @param img BufferedImage that should be stored
     * @param bitsPerPixel the bits per pixel of the image
     * @return output byte array, or null if the bits per pixel are not supported
     */
    public final byte[] encode(BufferedImage img, int bitsPerPixel) {
        boolean intPixels = loadPixels(img, bitsPerPixel);
        if (intPixels) {
            writeHeader(width, height, bitsPerPixel);
            switch (bitsPerPixel) {
                case 32:
                    for (int i = 0; i < pixels.length; i++) {
                        writeIntLittleEndian(pixels[i]);
                    }
                    break;
                default:
                    ReportLogger.logMessage(bitsPerPixel + " bits per pixel are not supported");
                    return null;
            }
        } else {
            writeHeader(width, height, bitsPerPixel);
        }
        return output;
    }

    private int nextIndex() {
        return position++;
    }

    // returns true if the image stores its pixels as int values
    private boolean loadPixels(BufferedImage img, int bitsPerPixel) {
        width = img.getWidth();
        height = img.getHeight();
        ColorModel m = img.getColorModel();
        // A mismatch is only logged; encoding goes on with the requested bit count.
        if (m.getPixelSize() != bitsPerPixel) {
            ReportLogger.logMessage(m.getPixelSize() + " bits per pixel are not supported");
        }
        DataBuffer db = img.getRaster().getDataBuffer();
        pixels = new int[width * height];
        // 12 bytes at the front are reserved for the header.
        output = new byte[width * height * bitsPerPixel + 12];
        if (db instanceof DataBufferInt) {
            // The raster's own int array replaces the one just allocated.
            pixels = ((DataBufferInt) db).getData();
            return true;
        } else {
            // A raster buffer that is neither int nor byte based fails this cast with a
            // ClassCastException.
            byte[] data = ((DataBufferByte) db).getData();
            System.arraycopy(data, 0, output, 12, data.length);
            return false;
        }
    }

    private void writeHeader(int w, int h, int bits) {
        output[nextIndex()] = RawImageDecoder.signature[0];
        output[nextIndex()] = RawImageDecoder.signature[1];
        output[nextIndex()] = RawImageDecoder.signature[2];
        output[nextIndex()] = (byte) bits;
        writeInt(w);
        writeInt(h);
    }

    private void writeInt(int i) {
        // Most significant byte first, e.g. 300 is written 00 00 01 2C.
        output[nextIndex()] = (byte) ((i >> 24) & 0xFF);
        output[nextIndex()] = (byte) ((i >> 16) & 0xFF);
        output[nextIndex()] = (byte) ((i >> 8) & 0xFF);
        output[nextIndex()] = (byte) (i & 0xFF);
    }

    private void writeIntLittleEndian(int i) {
        // Per pixel the byte order is bits 24-31, 0-7, 8-15, 16-23, so 0x11223344 is written 11 44
        // 33 22.
        output[nextIndex()] = (byte) ((i >> 24) & 0xFF);
        output[nextIndex()] = (byte) (i & 0xFF);
        output[nextIndex()] = (byte) ((i >> 8) & 0xFF);
        output[nextIndex()] = (byte) ((i >> 16) & 0xFF);
    }
}
