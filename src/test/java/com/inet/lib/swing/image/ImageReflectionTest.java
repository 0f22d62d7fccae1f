package com.inet.lib.swing.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The reflection tool draws the image at its target size and its mirror image below, fading into the background.
 */
public class ImageReflectionTest {

    @Test
    public void mirrorsTheImageBelowItAndFadesOut() {
        // top half red, bottom half blue
        BufferedImage image = new BufferedImage( 40, 40, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 40, 20 );
        g.setColor( Color.BLUE );
        g.fillRect( 0, 20, 40, 20 );
        g.dispose();

        ImageReflection reflection = new ImageReflection();
        reflection.setTargetSize( 100, 100, true );
        reflection.setReflectionSize( 20, false );
        reflection.setReflectionBGColor( Color.WHITE );
        reflection.setStartAlpha( 0 );
        BufferedImage result = (BufferedImage)reflection.createReflection( image );

        assertEquals( 40, result.getWidth() );
        assertEquals( 60, result.getHeight() );
        assertEquals( Color.RED.getRGB(), result.getRGB( 20, 5 ) );
        assertEquals( Color.BLUE.getRGB(), result.getRGB( 20, 35 ) );
        // first row of the reflection mirrors the bottom (blue) row, the last one is almost background
        Color top = new Color( result.getRGB( 20, 40 ) );
        Color bottom = new Color( result.getRGB( 20, 59 ) );
        assertTrue( top.getBlue() > 200 && top.getRed() < 60, "reflection starts with the bottom of the image: " + top );
        assertTrue( bottom.getRed() > 230 && bottom.getGreen() > 230, "reflection fades into the background: " + bottom );
    }

    @Test
    public void scaledImageFitsIntoAWideTarget() {
        BufferedImage image = new BufferedImage( 300, 200, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 300, 200 );
        g.dispose();

        ImageReflection reflection = new ImageReflection();
        reflection.setTargetSize( 96, 48, false );
        reflection.setReflectionSize( 0, false );
        reflection.setCenterMode( ImageReflection.CENTER_MODE.center );
        reflection.setReflectionBGColor( Color.WHITE );
        BufferedImage result = (BufferedImage)reflection.createReflection( image );

        // 300x200 into 96x48 gives 72x48, centred with 12 px free on each side
        assertEquals( Color.WHITE.getRGB(), result.getRGB( 5, 24 ) );
        assertEquals( Color.RED.getRGB(), result.getRGB( 48, 24 ) );
    }
}
