/*
 * Renders SVG given as bytes, a string or a stream into an ARGB BufferedImage of exactly the
 * requested size through JSVG, and can encode that image with ImageIO. All three getImage
 * overloads go through render, and each getImageBytes overload renders through the matching
 * getImage before passing the result to encode. No state is kept between calls.
 */
package com.inet.report.encode.svg.jsvg;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;
import com.inet.report.encode.svg.api.SvgProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Implementation of {@link SvgProvider} backed by JSVG.
 */
public class JSvgProvider implements SvgProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull BufferedImage getImage(byte[] svgData, int width, int height) {
        return render(new ByteArrayInputStream(svgData), width, height);

    }

    private @Nonnull BufferedImage render(@Nonnull InputStream svgData, int width, int height) {
        SVGDocument document = new SVGLoader().load(svgData, null, LoaderContext.createDefault());
        // No aspect-ratio fitting happens here: the canvas and the view box both use the requested
        // width and height, for example 300x150 for a 300x150 request.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        document.render(null, image.createGraphics(), new ViewBox(width, height));
        return image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull BufferedImage getImage(@Nonnull String svgData, int width, int height) {
        // The string is turned into bytes with the platform default charset before parsing.
        return render(new ByteArrayInputStream(svgData.getBytes()), width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull BufferedImage getImage(@Nonnull InputStream svgData, int width, int height) {
        return render(svgData, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getImageBytes(byte[] svgData, int width, int height, String imageType) {
        return encode(imageType, getImage(svgData, width, height));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getImageBytes(String svgData, int width, int height, String imageType) {
        return encode(imageType, getImage(svgData, width, height));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getImageBytes(InputStream svgData, int width, int height, String imageType) {
        return encode(imageType, getImage(svgData, width, height));
    }

    private byte[] encode(String imageType, BufferedImage image) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // If ImageIO has no writer for imageType, write returns false and nothing is written,
            // so the returned array is empty.
            ImageIO.write(image, imageType, output);
        } catch (IOException e) {
            // Wrapping the IOException in an unchecked exception lets the interface methods do
            // without a throws clause.
            throw new RuntimeException(e);
        }
        return output.toByteArray();
    }

}
