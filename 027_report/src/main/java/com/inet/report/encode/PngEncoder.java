/*
 * Converts AWT images to PNG bytes through ImageIO. An image that is not already a RenderedImage
 * is first drawn into a 4-byte ABGR BufferedImage of the given size, and a write failure returns
 * null instead of throwing.
 */
package com.inet.report.encode;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class PngEncoder {

    public static byte[] toPngBytes(Image image) {
        if (image.getWidth(null) < 0 || image.getHeight(null) < 0) {
            // an image still loading has no size yet: load it completely first
            new ImageIcon(image);
        }
        return toPngBytes(image, image.getWidth(null), image.getHeight(null), null);
    }

    public static byte[] toPngBytes(Image image, int width, final int height, final ImageObserver observer) {
        final RenderedImage renderedImage;
        if (image instanceof RenderedImage) {
            renderedImage = (RenderedImage) image;
        } else {
            // width and height must be positive or the BufferedImage constructor throws
            // IllegalArgumentException; the source is scaled to that size.
            final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
            bi.getGraphics().drawImage(image, 0, 0, width, height, observer);
            bi.flush();
            renderedImage = bi;
        }
        return toPngBytes(renderedImage);
    }


    public static byte[] toPngBytes(RenderedImage img) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException ex) {
            // Callers must handle a null result when the write fails.
            return null;
        }
        return b.toByteArray();
    }

}
