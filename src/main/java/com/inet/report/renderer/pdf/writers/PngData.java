/*
 * Holds what PngReader pulls from a PNG's chunks: header fields, palette, transparency and the
 * IDAT bytes. Setters are package-private, so only this package fills it. Fields starting at
 * INVALID_VALUE (-1) stay -1 until their chunk is read.
 */
package com.inet.report.renderer.pdf.writers;

/**
 * Data/object holder for PNG file parser {@link PngReader}.
 */
public class PngData {

    private int colorTypePNG = ImageReaderBase.INVALID_VALUE;
    private int bitDepth = ImageReaderBase.INVALID_VALUE;
    private byte[] colorTableArr;
    private int[] imageMask;
    private int[] transparentColorVal;
    /**
     * Stays -1 unless a grayscale tRNS chunk is read; any other value makes
     * checkImplementationState reject the image.
     */
    private int grayLevelForTransparentVal = ImageReaderBase.INVALID_VALUE;
    private byte[] imageData;
    private int imgWidth;
    private int imgHeight;
    private int interlace;

    /**
     * @param imageData the image data.
     * @param imgWidth The image width.
     * @param imgHeight The image height.
     */
    PngData(byte[] imageData, int imgWidth, int imgHeight) {
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    void setColorTypePNG(int coloTypePng) {
        this.colorTypePNG = coloTypePng;
    }

    public int getColorTypePNG() {
        return this.colorTypePNG;
    }

    /**
     * Raw PLTE bytes, three per palette entry; its length sets how many mask entries
     * readTransparence builds.
     */
    void setColorTableArr(byte[] tb) {
        this.colorTableArr = tb;
    }

    public byte[] getColorTableArr() {
        return this.colorTableArr;
    }

    /**
     * PngReader passes earlier data plus the new IDAT chunk, so this ends up holding all IDAT
     * bytes concatenated in stream order.
     */
    void setImageData(byte[] data) {
        this.imageData = data;
    }

    void setImageMask(int[] mask) {
        this.imageMask = mask;
    }

    public int[] getImageMask() {
        return this.imageMask;
    }

    /**
     * Each component is a 16-bit sample from readWord, so 0 to 65535, or -1 if reading failed.
     */
    void setTransparentColor(int red, int green, int blue) {
        this.transparentColorVal = new int[] {red, green, blue};
    }

    public int[] getTransparentColorVal() {
        return this.transparentColorVal;
    }

    void setGrayLevelForTransparentVal(int grayLevelForTransparentVal) {
        this.grayLevelForTransparentVal = grayLevelForTransparentVal;
    }

    public int getGrayLevelForTransparentVal() {
        return this.grayLevelForTransparentVal;
    }

    void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public int getBitDepth() {
        return this.bitDepth;
    }

    public byte[] getImageData() {
        return this.imageData;
    }

    void setInterlace(int interlace) {
        this.interlace = interlace;
    }

    public int getInterlace() {
        return interlace;
    }
}
