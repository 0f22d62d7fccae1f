package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * This image decoder can decode standard images like Jpg, Gif, Png
 */
public class StandardImage extends ImageDecoder {

    private static final long serialVersionUID = -6310091060037513309L;

    /**
     * Both resolution scales stay 1 because nothing in this class changes them.
     */
    private double resolutionX = 1, resolutionY = 1;

    /**
     * DO NOT USE! Constructor for Externalization only
     */
    public StandardImage() {
    }

    public StandardImage(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public Image decodeImage(int w, int h) throws IOException {
        BufferedImage img;
        try {
            MemoryCacheImageInputStream iis =
                new MemoryCacheImageInputStream(new ByteArrayInputStream(buffer, offset, length));
            // ImageIO.read returns null when no registered reader accepts the data. The factory
            // then treats that as an unknown image.
            img = ImageIO.read(iis);
        } catch (IllegalArgumentException e) {
            // When ImageIO rejects the data with IllegalArgumentException, the AWT toolkit gets a
            // second try. Only if that also fails is the original exception rethrown.
            img = createToolkitImage();
            if (img == null) {
                throw e; // no other chance
            }
            BaseUtils.warning2(e);
        }

        if (img != null) {
            // images without a DirectColorModel are redrawn into an ARGB image
            if (!(img.getColorModel() instanceof DirectColorModel)) {
                img = toBufferedImage(img);
            }
        }

        return img;
    }

    private BufferedImage createToolkitImage() {
        Image temp = Toolkit.getDefaultToolkit().createImage(buffer, offset, length);
        MediaTracker tracker = new MediaTracker(ImageFactory.getDefaultComponent());
        tracker.addImage(temp, 0);

        try {
            // Toolkit images load asynchronously. Waiting ensures width and height are known
            // before the copy; an interrupt yields null.
            tracker.waitForAll();
        } catch (InterruptedException e) {
            return null;
        }

        if (tracker.isErrorAny()) {
            return null;
        }

        return toBufferedImage(temp);
    }

    /**
     * @param img the image to convert
     * @return an ARGB copy of the image
     */
    BufferedImage toBufferedImage(Image img) {
        // need a pixelformat therefore converting the image
        BufferedImage bufImg = new BufferedImage(
            img.getWidth(null),
            img.getHeight(null),
            BufferedImage.TYPE_INT_ARGB);

        Graphics g2 = bufImg.createGraphics();
        g2.drawImage(img, 0, 0, null);
        // The graphics are released right away, because the copy needs no further drawing.
        g2.dispose();

        return bufImg;
    }

    /**
     * @see com.inet.report.encode.BlobImage#getResolutionScaleX()
     */
    @Override
    public double getResolutionScaleX() {
        return resolutionX;
    }

    /**
     * @see com.inet.report.encode.BlobImage#getResolutionScaleY()
     */
    @Override
    public double getResolutionScaleY() {
        return resolutionY;
    }
}
