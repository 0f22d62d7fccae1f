package com.inet.report.renderer.pdf.writers;

/**
 * Image information holder.
 *
 */
public class PngInfo {
    /**
     * The color type as read from the IHDR chunk.
     */
    private int colorType = -1;

    /**
     * The bit depth.
     */
    private int bitDepth = -1;

    /**
     * The palette.
     */
    private byte[] palette;

    /**
     * The transparency.
     */
    private int[] transparency;

    /**
     * The transparent RGB value.
     */
    private int[] transparentRgb;

    /**
     * The transparent grey value.
     */
    private int transparentGray = -1;

    /**
     * The data.
     */
    private byte[] data;

    /**
     * The width.
     */
    private int width;

    /**
     * The height.
     */
    private int height;

    /**
     * The interlace properties
     */
    private int interlace;

    /**
     * Width and height come from the caller. Header values from the file are only compared with
     * them, never stored here.
     */
    PngInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @param colorType the colorType to set
     */
    void setColorType(int colorType) {
        // Stays -1 until a header chunk has been read.
        this.colorType = colorType;
    }

    /**
     * @return the colorType
     */
    public int getColorType() {
        return colorType;
    }

    /**
     * @param palette the palette to set
     */
    void setPalette(byte[] palette) {
        // Raw RGB triples, so the length is a multiple of 3, as the reader checks.
        this.palette = palette;
    }

    /**
     * @return the palette
     */
    public byte[] getPalette() {
        return palette;
    }

    /**
     * @param data the data to set
     */
    public void setData(byte[] data) {
        // All image data chunks concatenated in file order, still compressed as stored.
        this.data = data;
    }

    /**
     * @param transparency the transparency to set
     */
    void setTransparency(int[] transparency) {
        // One alpha value per palette entry. Entries beyond the chunk are 255.
        this.transparency = transparency;
    }

    /**
     * @param red   the red component of the transparent color
     * @param green the green component of the transparent color
     * @param blue  the blue component of the transparent color
     */
    void setTransparentRgb(int red, int green, int blue) {
        // Each component is read as a 16-bit value.
        this.transparentRgb = new int[]{red, green, blue};
    }

    /**
     * @param transparentGray the transparentGray to set
     */
    void setTransparentGray(int transparentGray) {
        // -1 means no transparent gray value was given.
        this.transparentGray = transparentGray;
    }

    /**
     * @param bitDepth the bitDepth to set
     */
    void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    /**
     * @return the bitDepth
     */
    public int getBitDepth() {
        return bitDepth;
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param interlace the interlace to set
     */
    void setInterlace(int interlace) {
        // 0 for none, 1 for interlaced. Only 0 passes the reader's support check.
        this.interlace = interlace;
    }

    /**
     * @return the interlace
     */
    public int getInterlace() {
        return interlace;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }
}
