package com.inet.report.encode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Utility class to encode PNG formated images.
 */
public class PngEncoder {

    /**
     * Encode image to PNG format.
     *
     * @param image to be encoded
     * @return the PNG image
     */
    public static byte[] encodePng( Image image ) {
        ImageObserver observer = null;
        return encodePngScaled( image, image.getWidth( observer ), image.getHeight( observer ), observer );
    }

    /**
     * Encode image to scaled PNG format.
     *
     * @param image to be encoded
     * @param newWidth scale
     * @param newHeight scale
     * @param observer to be informed of progress
     * @return the PNG image
     */
    public static byte[] encodePngScaled( Image image, int newWidth, int newHeight, ImageObserver observer ) {
        if( newHeight != image.getHeight( observer ) || newWidth != image.getWidth( observer ) || !( image instanceof RenderedImage ) ) {
            final BufferedImage bufferedImage = new BufferedImage( newWidth, newHeight, BufferedImage.TYPE_4BYTE_ABGR );
            Graphics graphics = bufferedImage.getGraphics();
            graphics.drawImage( image, 0, 0, newWidth, newHeight, observer );
            bufferedImage.flush();
            image = bufferedImage;
        }
        return encodeRenderedPng( (RenderedImage)image );
    }

    /**
     * Encode a RenderedImage to PNG format.
     *
     * @param renderedImage image to be encoded
     * @return the PNG image
     */
    public static byte[] encodeRenderedPng( RenderedImage renderedImage ) {
        ByteArrayOutputStream pngOutput = new ByteArrayOutputStream();
        try {
            ImageIO.write( renderedImage, "png", pngOutput );
        } catch( IOException e ) {
            //should never happen
            return null;
        }
        return pngOutput.toByteArray();
    }
}
