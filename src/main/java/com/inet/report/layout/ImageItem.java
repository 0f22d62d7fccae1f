/*
 * Wraps an image and the width and height it takes in a line as a chunk of type 6, with the width
 * in the inherited field and the height in height2.
 */
package com.inet.report.layout;

import java.awt.Image;

/**
 * Chunk implementation representing an image within a line.
 */
public final class ImageItem extends Chunk {

	Image image;

	int height2;

	public ImageItem(Image image, int width, int height) {
		this.chunkType = 6;
		this.width = width;
		this.height2 = height;
		this.image = image;
	}

	public int getHeight2() {
		return height2;
	}

	public String toString() {
		return "Image: " + width + "x" + height2;
	}

	public Image getImage() {
		return image;
	}

}
