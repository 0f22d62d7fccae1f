/*
 * Turns SVG input, given as bytes, a string or a stream, into an ARGB image of the requested size
 * by loading it with JSVG and painting it onto a new image, and can encode that image into bytes
 * with ImageIO. Each getImage overload passes its input to one private rendering method. Each
 * getImageBytes overload renders through the matching getImage and then hands the image to the
 * shared encoder. No state is kept between calls.
 */
package com.inet.report.encode.svg.jsvg;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.view.ViewBox;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.inet.report.encode.svg.api.SvgProvider;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Implementation of {@link SvgProvider} based on the pure java svg library JSvg
 */
public class JsvgProvider implements SvgProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull BufferedImage getImage( byte[] svgdata, int width, int height )
    {
        return renderImage( new ByteArrayInputStream( svgdata ), width, height );
    }

    @Nonnull
    private BufferedImage renderImage(@Nonnull InputStream inputStream, int width, int height)
    {
        SVGLoader loader = new SVGLoader();
        SVGDocument document = loader.load(inputStream, null, LoaderContext.createDefault());
        // Width and height must be positive, because BufferedImage rejects zero or negative sizes.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The view box runs from the origin to width by height, so the SVG is drawn across the
        // whole image.
        document.render(null, g, new ViewBox(width, height));
        return image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull BufferedImage getImage( @Nonnull String svgdata, int width, int height )
    {
        // The string is converted to bytes with the platform default charset.
        return renderImage( new ByteArrayInputStream( svgdata.getBytes() ), width, height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull BufferedImage getImage( @Nonnull InputStream svgdata, int width, int height )
    {
        return renderImage( svgdata, width, height );
    }

    @Override
    public byte[] getImageBytes( byte[] svgdata, int width, int height, String format )
    {
        // The format is an ImageIO format name, for example png.
        return encodeImage( format, getImage( svgdata, width, height ) );
    }

    @Override
    public byte[] getImageBytes( String svgdata, int width, int height, String format )
    {
        return encodeImage( format, getImage( svgdata, width, height ) );
    }

    @Override
    public byte[] getImageBytes( InputStream svgdata, int width, int height, String format )
    {
        return encodeImage( format, getImage( svgdata, width, height ) );
    }

    private byte[] encodeImage( String format, BufferedImage image )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            // If ImageIO has no writer for the format, write returns false and the result is an
            // empty array.
            ImageIO.write( image, format, out );
        }
        catch( IOException e )
        {
            // Wrapping the checked IOException lets the encoding methods throw without declaring
            // it, keeping the cause.
            throw new RuntimeException( e );
        }

        return out.toByteArray();
    }

}
