package com.inet.report.renderer.pdf.writers;

/**
 * Holds the values found by JpegReader. Width and height start as the caller's values and are
 * replaced by the SOF values when they differ.
 */
public class JpegData {
    private int channelCount;

    private int imgWidth;

    private int imgHeight;

    private int bpc;

    /**
     * channelCount and bpc stay 0 until a SOF segment has been read.
     */
    JpegData() {
    }

    /**
     * @return the channelCount
     */
    public int getChannelCount() {
        return channelCount;
    }

    /**
     * @param theChannelCount the channelCount to set
     */
    void setChannelCount(final int theChannelCount) {
        channelCount = theChannelCount;
    }

    /**
     * @param theImgWidth the imgWidth to set
     */
    void setImgWidth(final int theImgWidth) {
        imgWidth = theImgWidth;
    }

    /**
     * @return the imgWidth
     */
    int getImgWidth() {
        return imgWidth;
    }

    /**
     * @param theImgHeight the imgHeight to set
     */
    void setImgHeight(final int theImgHeight) {
        imgHeight = theImgHeight;
    }

    /**
     * @return the imgHeight
     */
    int getImgHeight() {
        return imgHeight;
    }

    /**
     * @param theBpc the bpc to set
     */
    void setBpc(int theBpc) {
        this.bpc = theBpc;
    }

    /**
     * @return bpc
     */
    int getBpc() {
        return this.bpc;
    }
}
