package com.inet.report.renderer.pdf.writers;

/**
 * Collects the SOF values; the width and height start as the caller's values and are replaced when
 * the SOF header disagrees.
 */
public class JpegFrameInfo {

    private int components;
    private int width;
    private int height;
    private int precision;

    /**
     * Use only by {@link com.inet.report.renderer.pdf.writers.JpegReader#getJpegInfo()}
     */
    JpegFrameInfo() {
        //use only by JpegReader::getJpegInfo()
    }

    /**
     * @return number of image components
     */
    public int getComponents() {
        return components;
    }

    /**
     * @param components - number of image components
     */
    void setComponents( int components ) {
        // Holds the raw component count byte, which is -1 if the stream ended.
        this.components = components;
    }

    /**
     * Set image width
     * @param width image width
     */
    void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return image width
     */
    int getWidth() {
        return width;
    }

    /**
     * Set image height
     * @param height image height
     */
    void setHeight( int height ) {
        this.height = height;
    }

    /**
     * @return image height
     */
    int getHeight() {
        return height;
    }

    /**
     *
     * @param precision JFIF precision
     */
    void setPrecision( int precision ) {
        // Stored only; no getter exposes it.
        this.precision = precision;
    }
}
