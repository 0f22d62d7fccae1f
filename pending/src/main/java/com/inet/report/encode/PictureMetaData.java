package com.inet.report.encode;

import java.awt.Image;

/**
 * The meta data of a picture: its size and how it is drawn. Implemented by the image decoders.
 */
public interface PictureMetaData {

    /**
     * Returns the width of the picture.
     *
     * @return the width in twips
     */
    int getWidth();

    /**
     * Returns the height of the picture.
     *
     * @return the height in twips
     */
    int getHeight();

    /**
     * Returns whether the picture has more than one page, like a document.
     *
     * @return true for a multi page picture
     */
    boolean isMultiPage();

    /**
     * Creates a thumbnail that fits into the given size.
     *
     * @param maxW the maximum width in pixels
     * @param maxH the maximum height in pixels
     * @return the thumbnail image
     */
    Image createThumbnail( int maxW, int maxH );

    /**
     * Returns whether the picture scales and aligns itself to the element when drawn.
     *
     * @return true if the picture is scaled and aligned by its decoder
     */
    boolean isAutoScaledAndAligned();
}
