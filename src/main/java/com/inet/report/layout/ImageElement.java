package com.inet.report.layout;

import java.awt.Image;

/**
 * Image with width and height
 */
public class ImageElement extends LayoutElement {

    /**
     * The source image; the width is kept in the inherited width field.
     */
    Image image;

    /**
     * The height of the image
     */
    int height;

    /**
     * Creates an image with width and height
     * @param image The image source.
     * @param width The width of the image
     * @param height The height of the image
     */
    public ImageElement(Image image, int width, int height) {
        // Element type 6 marks an image element.
        this.elementType = 6;
        this.width = width;
        this.height = height;
        this.image = image;
    }

    /**
     * Get the height of the image.
     * @return the height of the image
     */
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "Image: "+width+'x'+height;
    }

    /**
     * Get the image
     * @return the image
     */
    public Image getImage() {
        return image;
    }
}
