package com.inet.plugin.image;

import com.inet.annotations.InternalApi;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * This class scales an image but keeps it quality as more as possible
 */
@InternalApi
public class ImageScaler {

    /**
     * A class with scaling results.
     */
    @InternalApi
    public static class ImageScalerResult {

        private byte[] imageData;

        private boolean scaled;

        /**
         * Create a new ImageScalerResult
         * @param imageData the image data
         * @param scaled true if the image has been scaled
         */
        public ImageScalerResult( byte[] imageData, boolean scaled ) {
            this.imageData = imageData;
            this.scaled = scaled;
        }

        /**
         * Get the scaled image in the data array
         * @return the data
         */
        public byte[] getImageData() {
            return imageData;
        }

        /**
         * Get the information if this image has been scaled.
         * @return true if this image has been scaled
         */
        public boolean isScaled() {
            return scaled;
        }

    }

    /**
     * Scale an image.
     * @param in the input as stream of the image
     * @param maxSize the size of the x or y dimension, the larger one is scaled to this size and the second one is
     *            scaled with the same propertion. The result is a square image of this size.
     * @return the image data or null if the image could not be loaded
     * @throws IOException if the image can not be accessed by the inputstream
     */
    public static ImageScalerResult scale( InputStream in, int maxSize ) throws IOException {
        BufferedImage img = ImageIO.read( in );
        if( img == null ) {
            return null;
        }
        int width = img.getWidth();
        int height = img.getHeight();

        // The flag compares the source dimensions with maxSize before any resizing, so it is false
        // only for an input that is already exactly maxSize by maxSize; a 64x64 input with maxSize
        // 64 reports false even though it is still re-encoded as PNG.
        final boolean scaled = maxSize != width || maxSize != height;
        // Halving runs while both halves stay at or above maxSize, so the image never drops below
        // maxSize on both axes here; 1000x600 with maxSize 128 becomes 500x300, then 250x150, and
        // stops because 75 is below 128.
        while( width / 2 >= maxSize && height / 2 >= maxSize ) {
            final BufferedImage scaledImg = new BufferedImage( width / 2, height / 2, BufferedImage.TYPE_INT_ARGB );

            final Graphics2D g2 = (Graphics2D)scaledImg.getGraphics();
            g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            // Each pass draws the previous result at half size; stepping down by halves keeps
            // bilinear sampling from skipping source pixels as a single large reduction would.
            g2.drawImage( img, 0, 0, width / 2, height / 2, 0, 0, width, height, null );
            g2.dispose();

            img = scaledImg;
            width = width / 2;
            height = height / 2;
        }
        // Only an image smaller than maxSize on both axes is blown up, to eight times maxSize on
        // its longer side, so the final pass always reduces instead of enlarging; with maxSize 32,
        // a 20x10 image becomes 256x128.
        if( width < maxSize && height < maxSize ) {
            int scaleTo = maxSize * 8;
            int w2 = scaleTo;
            int h2 = scaleTo;
            // A square image takes the else branch, where ratio is 1 and both sides become
            // scaleTo.
            if( width > height ) { // landscape
                double ratio = width / (double)height;
                w2 = scaleTo;
                h2 = (int)Math.round( w2 / ratio );
            } else {
                double ratio = height / (double)width;
                h2 = scaleTo;
                w2 = (int)Math.round( h2 / ratio );
            }
            final BufferedImage scaledImg = new BufferedImage( w2, h2, BufferedImage.TYPE_INT_ARGB );

            final Graphics2D g2 = (Graphics2D)scaledImg.getGraphics();
            g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            g2.drawImage( img, 0, 0, w2, h2, 0, 0, width, height, null );
            g2.dispose();

            img = scaledImg;
            width = w2;
            height = h2;
        }

        // The final canvas is always maxSize by maxSize; the longer side fills it and the shorter
        // side is centred, leaving the rest transparent.
        if( width != maxSize || height != maxSize ) {
            int w2 = maxSize;
            int h2 = maxSize;
            int x = 0;
            int y = 0;
            if( width > height ) { // landscape
                double ratio = width / (double)height;
                w2 = maxSize;
                h2 = (int)Math.round( maxSize / ratio );
                // With maxSize 100 and a 250x150 image, ratio is about 1.667, h2 is 60 and y is
                // 20, giving equal margins above and below.
                y = (maxSize - h2) / 2;
            } else {
                double ratio = height / (double)width;
                h2 = maxSize;
                w2 = (int)Math.round( maxSize / ratio );
                x = (maxSize - w2) / 2;
            }
            final BufferedImage scaledImg = new BufferedImage( maxSize, maxSize, BufferedImage.TYPE_INT_ARGB );

            final Graphics2D g2 = (Graphics2D)scaledImg.getGraphics();
            g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            g2.drawImage( img, x, y, x + w2, y + h2, 0, 0, width, height, null );
            g2.dispose();

            img = scaledImg;
            width = maxSize;
            height = maxSize;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is always PNG so the ARGB transparency of the padding survives, whatever the
        // input format was.
        ImageIO.write( img, "PNG", out );
        return new ImageScalerResult( out.toByteArray(), scaled );
    }

}
