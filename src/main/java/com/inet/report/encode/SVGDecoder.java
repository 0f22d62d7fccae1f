package com.inet.report.encode;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

/**
 * Base for decoders of SVG (Scalable Vector Graphics) data. The vector data is rendered for the requested size, either
 * into a new image or straight onto a given graphics context, and exports that can take SVG as is may use the original
 * bytes.
 */
public abstract class SVGDecoder extends AbstractDecoder {

    /**
     * Renders the SVG data for the given size.
     *
     * @param w width in pixel
     * @param h height in pixel
     * @return the rendered image, or null if the data was painted onto a graphics context given by
     *         {@link #getImage(Graphics2D, int, int)}
     * @throws Exception if the SVG data could not be rendered
     */
    @Override
    protected abstract BufferedImage decodeImage( int w, int h ) throws Exception;

    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedImage getImage( int w, int h ) {
        // decodeImage gives a BufferedImage and the error image of the factory is one too
        Image image = super.getImage( w, h );
        return image instanceof BufferedImage ? (BufferedImage)image : null;
    }

    /**
     * Paints the SVG data with the given size onto the graphics context at its origin.
     *
     * @param graphics the graphics context to paint on
     * @param w width in pixel
     * @param h height in pixel
     * @return the image that was painted, or null if the decoder painted the vector data directly
     */
    public BufferedImage getImage( Graphics2D graphics, int w, int h ) {
        BufferedImage image = getImage( w, h );
        if( image != null ) {
            graphics.drawImage( image, 0, 0, null );
        }
        return image;
    }

    /**
     * Whether an export of the given format takes the original SVG data instead of a rendered image.
     *
     * @param exportFormat the export format, e.g. "html" or "pdf"
     * @return true, if the original bytes of {@link #getBuffer()} are to be written
     */
    public boolean useOriginal( @Nonnull String exportFormat ) {
        return false;
    }
}
