package com.inet.report.encode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Stores encoded images and provides a method to convert it to an image object.
 * This class uses javax.imageio.ImageIO to convert the byte-array to an image object.
 * @see EncodedImage
 */
public class ImageStream extends EncodedImage{

    private double scaleX =1, scaleY=1;

    /** creates an empty image. */
    public ImageStream() {
        super();
    }

    /**
     * creates an image from a byte array
     * @param imgData ANY known bufferedImage format (gif, jpg, png, bmp, ...).
     */
    public ImageStream( byte[] imgData, int dpi, int wmfSize ) {
        super( imgData, dpi, wmfSize );
    }

    /** 
     * the actual converter.<br>
     * Decodes the stored bytes with <code>ImageIO.read()</code>. Images without a DirectColorModel
     * are converted to an ARGB image.
     */
    @Override
    public Image createImage2( int dpi, int wmfSize ) throws IOException {
        // Only the bytes from offset to offset+length are decoded. ImageIO.read returns null when
        // no registered reader recognizes them, and that null is returned unchanged.
        BufferedImage img =ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream( data, offset, length)));
        if( img!=null ) {
            // images that do not use a DirectColorModel are converted to an image
            // that has a DirectColorModel by design
            ColorModel cm =img.getColorModel();
            // Indexed and component colour models are redrawn, so a decoded image is always
            // returned with a DirectColorModel.
            if( !(cm instanceof DirectColorModel) ) {
                return convertToRgb(img);
            }
        }
        return img;
    }

    BufferedImage convertToRgb( BufferedImage source ) {
        // redraw the image into an ARGB image
        BufferedImage target = new BufferedImage(source.getWidth(),source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = target.createGraphics();
        // A null observer works because a BufferedImage is fully loaded, so drawImage does not
        // finish later.
        g.drawImage(source,0,0,null);
        g.dispose();
        return target;
    }

    @Override
    public double getScaleX() {
        return scaleX;
    }
    @Override
    public double getScaleY() {
        return scaleY;
    }
}
