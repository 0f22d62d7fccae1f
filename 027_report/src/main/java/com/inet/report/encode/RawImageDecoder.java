package com.inet.report.encode;

import com.inet.report.ReportViewerSupport;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Decodes a raw image into a java.awt.Image.
 */
public final class RawImageDecoder extends BinaryImage {

    static final byte[] TAG = ("raw").getBytes();

    private byte bitsPerPixel;

    private int imageWidth;

    private int imageHeight;

    private int position;

    /**
     * Default constructor.
     */
    public RawImageDecoder() {
    }

    /**
     * Constructs a new RawImageDecoder object with the specified source of data.
     * 
     * @param bytes the data of the raw image
     * @param offset zero based offset into data
     * @param size maximum size of the data
     */
    RawImageDecoder(byte[] bytes, int offset, int size) {
        super(bytes, offset, size);

        position = offset;
    }

    /**
     * @see BinaryImage#renderImage(int, int)
     */
    final Image renderImage(int width, int height) {
        byte[] imageSignature = null;

        imageSignature = new byte[3];
        imageSignature[0] = bytes[nextByte()];
        imageSignature[1] = bytes[nextByte()];
        imageSignature[2] = bytes[nextByte()];
        if (imageSignature[0] != TAG[0] || imageSignature[1] != TAG[1]
                || imageSignature[2] != TAG[2]) {
            ReportViewerSupport.logMessage("wrong image type: " + (char)imageSignature[0]
                    + (char)imageSignature[1] + (char)imageSignature[2]);

        }
        bitsPerPixel = bytes[nextByte()];
        imageWidth = readBigEndianInt();
        imageHeight = readBigEndianInt();
        long pixelBytes = 4L * imageWidth * imageHeight;
        if (imageWidth <= 0 || imageHeight <= 0 || pixelBytes > bytes.length - position) {
            ReportViewerSupport.logMessage("Invalid raw size: " + imageWidth + "x" + imageHeight);
            return null;
        }
        int[] colors = new int[imageWidth * imageHeight];
        switch (bitsPerPixel) {
            case 32: {
                for (int i = 0; i < colors.length; i++) {
                    int color = readPixel();
                    colors[i] = color;
                }
                Image result = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
                ((BufferedImage)result).setRGB(0, 0, imageWidth, imageHeight, colors, 0, imageWidth);
                return result;
            }
            default:
                ReportViewerSupport.logMessage("Invalid raw bpp: " + bitsPerPixel);
        }
        return null;
    }

    /**
     * @return the current read position, which is advanced by one.
     */
    private int nextByte() {
        int pos = position;

        position++;

        return pos;
    }

    /**
     * @return big endian integer.
     */
    private int readBigEndianInt() {
        int int2 = 0xff & bytes[nextByte()];
        int int3 = 0xff & bytes[nextByte()];
        int int4 = 0xff & bytes[nextByte()];
        int int5 = 0xff & bytes[nextByte()];

        return (int2 << 24) + (int3 << 16) + (int4 << 8) + int5;
    }

    /**
     * @return the next pixel as ARGB integer, stored as alpha, blue, green, red bytes.
     */
    private int readPixel() {
        int int1 = 0xff & bytes[nextByte()];
        int int2 = 0xff & bytes[nextByte()];
        int int3 = 0xff & bytes[nextByte()];
        int int4 = 0xff & bytes[nextByte()];

        return (int1 << 24) + (int4 << 16) + (int3 << 8) + int2;
    }
}
