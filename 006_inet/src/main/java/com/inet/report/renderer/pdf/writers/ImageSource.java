package com.inet.report.renderer.pdf.writers;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.report.BaseUtils;

import java.io.InputStream;

/**
 * Image information holder.
 *
 */
public class ImageSource {

    /**
     * The byte array of the image.
     */
    private byte[] data;

    /**
     * The stream over the image data.
     */
    private InputStream stream;

    /**
     * The width.
     */
    private int width;

    /**
     * The height.
     */
    private int height;

    /**
     * @param data
     * @param width
     * @param height
     */
    public ImageSource(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the inputstream of the image.
     */
    InputStream getInputStream() {
        // Created on first use and then shared, so every caller continues at the position where
        // the previous reader stopped.
        if (stream == null) {
            stream = new FastByteArrayInputStream(data);
        }
        return stream;
    }

    /**
     * Read an unsigned big-endian 16 bit value from stream
     *
     * @param stream
     * @param errorMessage
     * @return the value or -1 if it could not be read
     */
    static int readUShort(InputStream stream, String errorMessage) {
        try {
            int b1 = stream.read();
            if (b1 != -1) {
                int b2 = stream.read();
                if (b2 != -1) {
                    // Big-endian. For example, bytes 0x01, 0x2C give 300.
                    return (b1 << 8 | b2);
                }
            }
        } catch (Exception ex) {
            BaseUtils.error(ex.getMessage());
        }
        // End of data or an exception both log and give -1.
        BaseUtils.error(errorMessage);
        return -1;
    }

    /**
     * Read an integer value from stream
     *
     * @param errorMessage
     * @return an integer value
     */
    static int readInt(InputStream stream, String errorMessage) {
        // Two big-endian halves. For example, 00 00 00 0D gives 13. A failed second half makes the
        // whole result -1. A failed first half, or a top bit set, gives a negative value.
        return readUShort(stream, errorMessage) << 16 | readUShort(stream, errorMessage);
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
