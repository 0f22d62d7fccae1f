package com.inet.report.encode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decodes a binary image into a <code>java.awt.Image</code> with the available
 * renderers from the ImageIO package.
 */
public final class ImageIODecoder extends BinaryImage {

    /**
     * Default constructor.
     */
    public ImageIODecoder() {
    }

    /**
     * Constructs a new image renderer.
     * 
     * @param bytes binary data of the image
     * @param offset offset in data where the image data begins
     * @param size the length of the image data
     */
    public ImageIODecoder(byte[] bytes, int offset, int size) {
        super(bytes, offset, size);
    }

    /**
     * Decodes the image to a <code>java.awt.image.BufferedImage</code>.
     * Images without a direct color model are copied into an ARGB image.
     * 
     * @see BinaryImage#renderImage(int, int)
     */
    public final Image renderImage(int xsize, int ysize) throws IOException {

        final InputStream imageInputStream = new ByteArrayInputStream(bytes, offset, size);
        final ImageInputStream iis = new MemoryCacheImageInputStream(imageInputStream);
        final BufferedImage decodedImage = ImageIO.read(iis);
        if (decodedImage != null) {
            if (!(decodedImage.getColorModel() instanceof DirectColorModel)) {
                return toCompatibleImage(decodedImage);
            } else {
                return decodedImage;
            }
        }
        return decodedImage;
    }

    /**
     * Copies the image into a new ARGB BufferedImage.
     * 
     * @param image original image
     * @return new ARGB image.
     */
    private static BufferedImage toCompatibleImage(BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return result;
    }
}
