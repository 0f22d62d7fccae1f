package com.inet.report.renderer.pdf.writers;

/**
 * PNG image info
 */
public class PngInfo {

    /**
     * The value -1 marks colorType, bitDepth and transparentGray as not yet read from the file.
     */
    private int colorType = -1;
    private int bitDepth = -1;
    private byte[] palette;
    private int[] transparentPalette;
    private int[] transparentRgb;
    private int transparentGray = -1;
    private byte[] data;
    private int width;
    private int height;
    private int interlace;

    /**
     * Create the image info; the image data is collected later from the data chunks
     * @param imageData source data of png (not stored)
     * @param width image width
     * @param height image height
     */
    PngInfo( byte[] imageData, int width, int height ) {
        this.width = width;
        this.height = height;
    }

    /**
     * Set image color type
     * @param colorType color type
     */
    void setColorType( int colorType ) {
        this.colorType = colorType;
    }

    /**
     * @return color type
     */
    public int getColorType() {
        return colorType;
    }

    /**
     * @param palette list of colors
     */
    void setPalette( byte[] palette ) {
        this.palette = palette;
    }

    /**
     * @return list of colors
     */
    public byte[] getPalette() {
        return palette;
    }

    /**
     * @param data image data collected from the data chunks
     */
    void setData( byte[] data ) {
        // readDataChunk replaces this with the concatenation of all data chunks read so far.
        this.data = data;
    }

    /**
     * @param transparentPalette palette list of transparent colors
     */
    void setTransparentPalette( int[] transparentPalette) {
        // Holds one alpha value per palette byte; entries beyond the tRNS chunk are 255.
        this.transparentPalette = transparentPalette;
    }

    /**
     * @return palette list of transparent colors
     */
    public int[] getTransparentPalette() {
        return transparentPalette;
    }

    /**
     * Set transparent RGB values.
     * Used for the RGB color type (2)
     * @param r red value
     * @param g green value
     * @param b blue value
     */
    void setTransparentRgb( int r, int g, int b) {
        // Each component is a 16-bit value, or -1 if it could not be read.
        transparentRgb = new int[] {r,g,b};
    }

    /**
     * @return the transparent RGB color or null if not has been set
     */
    public int[] getTransparentRgb() {
        return transparentRgb;
    }

    /**
     * @param transparentGray the transparent grayscale
     */
    void setTransparentGray( int transparentGray ) {
        // Any value other than -1 means a tRNS chunk was present, and isSupported then rejects the
        // image.
        this.transparentGray = transparentGray;
    }

    /**
     * @return the transparent grayscale color
     */
    public int getTransparentGray() {
        return transparentGray;
    }

    /**
     * Set bit depth of color value
     * @param bitDepth number of bits per one color value
     */
    void setBitDepth( int bitDepth ) {
        this.bitDepth = bitDepth;
    }

    /**
     * Number of bits per color value
     * @return number of bits per color value
     */
    public int getBitDepth() {
        return bitDepth;
    }

    /**
     * @return Png data needed to write to PDF
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param interlace the interlace
     */
    void setInterlace( int interlace ) {
        this.interlace = interlace;
    }

    /**
     * @return the interlace
     */
    public int getInterlace() {
        return interlace;
    }
}
