/*
 * Holds an AWT image with its layout width and height as a chunk of type 6; the width goes into
 * the inherited field, and toString describes the size.
 */
package com.inet.report.layout;

import java.awt.Image;

public class ImageChunk extends Chunk {

    Image image;
    int height;
    
    public ImageChunk( Image img, int width, int height )
    {
        chunkType = 6;
        this.width = width;
        this.height = height;
        this.image = img;
    }
    
    public int getHeight()
    {
        return height;
    }

    public String toString()
    {
        return "Image: "+width+"x"+height;
    }
    
    public Image getImage()
    {
        return image;
    }
}
