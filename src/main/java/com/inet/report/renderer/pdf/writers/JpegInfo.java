package com.inet.report.renderer.pdf.writers;

/**
 * Image information holder.
 *
 */
public class JpegInfo {
    /**
     * The number of color components.
     */
    private int components;

    /**
     * The width.
     */
    private int width;

    /**
     * The height.
     */
    private int height;

    /**
     * The bit depth.
     */
    private int precision;

    /**
     * Constructor
     */
    JpegInfo() {
    }

    /**
     * Get the number of color components
     *
     * @return the number of color components.
     */
    public int getComponents() {
        return components;
    }

    void setComponents(int components) {
        // The component-count byte that follows the dimensions in the SOF segment.
        this.components = components;
    }

    void setWidth(int width) {
        // Starts as the caller's width. The SOF value replaces it only when they differ.
        this.width = width;
    }

    /**
     * Get image width
     *
     * @return the width.
     */
    public int getWidth() {
        return width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    /**
     * Get image height
     *
     * @return the height.
     */
    public int getHeight() {
        return height;
    }

    void setPrecision(int precision) {
        // Bits per sample from the first SOF byte, stored without range check.
        this.precision = precision;
    }

}
