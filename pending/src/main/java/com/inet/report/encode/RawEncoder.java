package com.inet.report.encode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes the pixels of an image lossless as PNG data, which the {@link DecoderFactory} can decode again.
 */
public class RawEncoder {

    /**
     * Encodes the image with the given bit depth per pixel.
     *
     * @param image the image
     * @param bitDepth the bits per pixel to keep: 32 keeps the alpha channel, 24 and 16 give RGB, 8 or less keep the
     *            image as it is if it has this depth, else it is reduced to gray
     * @return the PNG data
     * @throws IOException if the image can not be encoded
     */
    public byte[] encodeImage( BufferedImage image, int bitDepth ) throws IOException {
        BufferedImage target = image;
        if( image.getColorModel().getPixelSize() != bitDepth ) {
            int type;
            if( bitDepth >= 32 ) {
                type = BufferedImage.TYPE_INT_ARGB;
            } else if( bitDepth > 8 ) {
                type = BufferedImage.TYPE_INT_RGB;
            } else if( bitDepth > 1 ) {
                type = BufferedImage.TYPE_BYTE_GRAY;
            } else {
                type = BufferedImage.TYPE_BYTE_BINARY;
            }
            target = new BufferedImage( image.getWidth(), image.getHeight(), type );
            Graphics2D g = target.createGraphics();
            g.drawImage( image, 0, 0, null );
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if( !ImageIO.write( target, "png", out ) ) {
            throw new IOException( "No PNG writer available" );
        }
        return out.toByteArray();
    }
}
