package com.inet.report.encode;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes a java.awt.Image as PNG bytes.
 */
public class ImageEncoder {

    /**
     * Create a complete Stream of a PNG image for the source image img.
     */
    public static byte[] toPngBytes( Image img ) {
        ImageObserver obs = null;
        return renderToPng(img, img.getWidth(obs), img.getHeight(obs), obs);
    }

    /**
     * Render the img of Dimension width x height to a new Buffered Image
     * if the Image is not already a RenderedImage.
     * Return the complete Stream of a PNG image for this image.
     */
    public static byte[] renderToPng(Image img, int width, int height, ImageObserver observer) {
        RenderedImage brimg;
        if( img instanceof RenderedImage) {
            brimg = (RenderedImage)img;
        } else {
            BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
            brimg = buffered;
            buffered.getGraphics().drawImage(img, 0, 0, width, height, observer);
            buffered.flush();
        }
        return encodePng(brimg);
    }
    
    /**
     * Encodes an image into png bytes, null if writing fails
     */
    public static byte[] encodePng(RenderedImage img) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try{
            ImageIO.write(img,"png",bo);
        }catch(IOException ioe){
            return null;
        }
        return bo.toByteArray();        
    }
}
