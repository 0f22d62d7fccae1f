package com.inet.font;

/**
 * Div stuff to get the font info from a font
 */
public interface HasFontInfo {

    /**
     * Get ascent
     * 
     * @return ascent
     */
    int getAscent();

    /**
     * Get descent
     * 
     * @return descent
     */
    int getDescent();

    /**
     * Get getCapHeight
     * 
     * @return getCapHeight
     */
    int getCapHeight();

    /**
     * Get flags
     * 
     * @return flags
     */
    int getFlags();

    /**
     * Get bboxXMin
     * 
     * @return bboxXMin
     */
    int getBBoxXMin();

    /**
     * Get bboxYMin
     * 
     * @return bboxYMin
     */
    int getBBoxYMin();

    /**
     * Get bboxXMax
     * 
     * @return bboxXMax
     */
    int getBBoxXMax();

    /**
     * Get bboxYMax
     * 
     * @return bboxYMax
     */
    int getBBoxYMax();

    /**
     * Get stemV
     * 
     * @return stemV
     */
    int getStemV();

}
