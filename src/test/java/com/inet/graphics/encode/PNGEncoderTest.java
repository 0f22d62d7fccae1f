/*
 * Checks that PNGEncoder.getPNGImageData writes complete PNG data for a toolkit image whose pixels
 * are not yet loaded when it is called. A 3 by 2 image with one red pixel is written as PNG,
 * loaded through the toolkit, encoded again and read back with ImageIO.
 */
package com.inet.graphics.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * PNG data of an image.
 */
public class PNGEncoderTest {

    @Test
    public void encodesAToolkitImageThatIsStillLoading() throws Exception {
        BufferedImage source = new BufferedImage( 3, 2, BufferedImage.TYPE_INT_ARGB );
        source.setRGB( 1, 1, Color.RED.getRGB() );
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( source, "png", png );
        // a toolkit image loads its pixels asynchronously, so its size is not known at first
        Image image = Toolkit.getDefaultToolkit().createImage( png.toByteArray() );

        byte[] data = PNGEncoder.getPNGImageData( image );

        assertNotNull( data );
        BufferedImage result = ImageIO.read( new ByteArrayInputStream( data ) );
        assertEquals( 3, result.getWidth() );
        assertEquals( 2, result.getHeight() );
        // Pixel (1,1) is the only one set; the other pixels stay fully transparent.
        assertEquals( Color.RED.getRGB(), result.getRGB( 1, 1 ) );
    }
}
