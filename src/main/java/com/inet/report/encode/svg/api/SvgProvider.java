package com.inet.report.encode.svg.api;

import com.inet.annotations.InternalApi;
import com.inet.report.encode.svg.jsvg.JSvgProvider;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Provides methods to render Svg to a specific format.
 */
@InternalApi
public interface SvgProvider {

    /**
     * Each call creates a new provider; no instance is cached.
     */
    @Nonnull
    static SvgProvider getInstance() {
        return new JSvgProvider();
    }

    /**
     * Renders a SVG to a {@link BufferedImage}.
     *
     * @param svgData the byte representation of a SVG
     * @param width the width in pixel to render the image at
     * @param height the height in pixel to render the image at
     * @return the image at the proposed size
     */
    @Nonnull BufferedImage getImage(byte[] svgData, int width, int height);

    /**
     * Renders a SVG to a {@link BufferedImage}.
     *
     * @param svgData the string representation of a SVG
     * @param width the width in pixel to render the image at
     * @param height the height in pixel to render the image at
     * @return the image at the proposed size
     */
    @Nonnull BufferedImage getImage(@Nonnull String svgData, int width, int height);

    /**
     * Renders a SVG to a {@link BufferedImage}.
     *
     * @param svgData the {@link InputStream} over the svg bytes
     * @param width the width in pixel to render the image at
     * @param height the height in pixel to render the image at
     * @return the image at the proposed size
     */
    @Nonnull BufferedImage getImage(@Nonnull InputStream svgData, int width, int height);

    /**
     * Renders a SVG to its bytes image representation in the target {@code imageType}
     * 
     * @param svgData the bytes of a SVG
     * @param width the width in pixel to render the image at
     * @param height the height in pixel to render the image at
     * @param imageType the image type to render into
     * @return the bytes for the image at the proposed size
     */
    byte[] getImageBytes(byte[] svgData, int width, int height, String imageType);

    /**
     * Renders a SVG to its bytes image representation in the target {@code imageType}
     * 
     * @param svgData the string SVG
     * @param width the width in pixel to render the image at
     * @param height the height in pixel to render the image at
     * @param imageType the image type to render into
     * @return the bytes for the image at the proposed size
     */
    byte[] getImageBytes(String svgData, int width, int height, String imageType);

    /**
     * Renders a SVG to its bytes image representation in the target {@code imageType}
     * 
     * @param svgData the {@link InputStream} over the svg bytes
     * @param width the width in pixel to render the image at
     * @param height the height in pixel to render the image at
     * @param imageType the image type to render into
     * @return the bytes for the image at the proposed size
     */
    byte[] getImageBytes(InputStream svgData, int width, int height, String imageType);

}
