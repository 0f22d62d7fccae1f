package com.inet.report.encode;

import java.awt.Image;

/**
 * What is known of a picture before it is drawn: its natural size, whether it has several pages, a
 * thumbnail, and whether it scales and aligns itself. Picture elements create it for previews, and
 * every {@link Decoder} provides it.
 */
public interface PictureMetaData {

    /**
     * @return the natural width of the picture in twips
     */
    int getWidth();

    /**
     * @return the natural height of the picture in twips
     */
    int getHeight();

    /**
     * @return true if the picture has more than one page, e.g. a document
     */
    boolean isMultiPage();

    /**
     * Creates a thumbnail that fits into the given size.
     *
     * @param maxW the maximum width in pixels
     * @param maxH the maximum height in pixels
     * @return the thumbnail
     */
    Image createThumbnail( int maxW, int maxH );

    /**
     * @return true if the picture scales and aligns itself to the element size
     */
    boolean isAutoScaledAndAligned();
}
