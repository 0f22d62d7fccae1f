package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The base image reader.
 */
public class ImageReaderBase {
    /** Defines an invalid value. */
    final static int INVALID_VALUE = -1;
    /** Defines that a stream has end of file reached. */
    final static int EOF = -1;

    private byte[] imageData;

    private InputStream inputStream;

    private int imgWidth;

    private int imgHeight;

    /**
     * @param imageData the image data.
     * @param imgWidth The image width.
     * @param imgHeight The image height.
     */
    public ImageReaderBase(byte[] imageData, int imgWidth, int imgHeight) {
        this.imageData = imageData;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    /**
     * @return the inputStream
     */
    InputStream getInputStream() {
        // The stream is created once and then shared. Each later read continues where the previous
        // reader stopped, so all parsing is one sequential pass over imageData.
        if (inputStream == null) {
            inputStream = new ByteArrayInputStream(imageData);
        }
        return inputStream;
    }

    /**
     * Reads 2 bytes and reads them as an int.
     * 
     * @param inputStream The input stream.
     * @param errorMessage The error message, if something goes wrong.
     * @return The read valued as a int value. If something goes wrong -1 is be returned.
     */
    static int readWord(InputStream inputStream, String errorMessage) {
        // Reads big-endian: the first byte is the high byte. For example, 0x01 then 0x02 gives
        // 258.
        int i0, i1;
        try {
            i0 = inputStream.read();
            if (i0 == EOF) {
                BaseUtils.error(errorMessage);
                return INVALID_VALUE;
            }
            i1 = inputStream.read();
            if (i1 == EOF) {
                BaseUtils.error(errorMessage);
                return INVALID_VALUE;
            }
            // A successful result is always in 0..65535, so it can never collide with
            // INVALID_VALUE (-1).
            return (i0 << 8) | i1;
        } catch (Exception e) {
            BaseUtils.error(e.getMessage());
            BaseUtils.error(errorMessage);
            return INVALID_VALUE;
        }
    }

    /**
     * Reads 4 bytes and reads them as an int.
     * 
     * @param inputStream The input stream.
     * @param errorMessage The error message, if something goes wrong.
     * @return The read valued as a int value. If something goes wrong -1 is be returned.
     */
    static int readDoubleWord(InputStream inputStream, String errorMessage) {
        // Combines two big-endian words, high word first. For example, 0x0000 and 0x0100 give 256.
        // If the high word is 0x8000 or more, the int is negative.
        final int high, low;
        high = readWord(inputStream, errorMessage);
        low = readWord(inputStream, errorMessage);
        return (high << 16) | low;
    }

    /**
     * @return The image width.
     */
    int getImgWidth() {
        return imgWidth;
    }

    /**
     * @return The image height.
     */
    int getImgHeight() {
        return imgHeight;
    }

    /**
     * @return the imageData
     */
    byte[] getImageData() {
        return imageData;
    }
}
