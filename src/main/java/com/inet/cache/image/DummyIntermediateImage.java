/*
 * Supplies a fixed 1x1 TYPE_INT_ARGB BufferedImage through its no-argument constructor.
 */
package com.inet.cache.image;

import java.awt.image.BufferedImage;

/**
 * Minimal 1x1 ARGB BufferedImage.
 */
public class DummyIntermediateImage extends BufferedImage {

    public DummyIntermediateImage() {
        super(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

}
