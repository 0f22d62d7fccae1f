package com.inet.report.encode.svg.api;

import com.inet.annotations.InternalApi;
import com.inet.report.encode.svg.jsvg.a;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Renders SVG images.
 */
@InternalApi
public interface SvgProvider {

    @Nonnull
    static SvgProvider getInstance() {
        // Returns a new instance on every call; no instance is cached.
        return new a();
    }

    /**
     * Render a SVG Image
     *
     * @param image
     *            the bytes of the SVG image
     * @param width
     *            the width of the image.
     * @param height
     *            the height of the image.
     * @return the rendered image
     */
    @Nonnull
    BufferedImage getImage(byte[] image, int width, int height);

    /**
     * Render a SVG Image
     *
     * @param inputStream
     *            an input stream with the SVG data
     * @param x
     *            the width of the image.
     * @param y
     *            the height of the image.
     * @return the rendered image
     */
    @Nonnull
    BufferedImage getImage(@Nonnull InputStream inputStream, int x, int y);

    /**
     * Render a SVG Image
     *
     * @param svgImgDestination
     *            the SVG image as a string
     * @param x
     *            the width of the image.
     * @param y
     *            the height of the image.
     * @return the rendered image
     */
    @Nonnull
    BufferedImage getImage(@Nonnull String svgImgDestination, int x, int y);

    /**
     * Render a SVG Image to encoded image bytes
     *
     * @param image the bytes of the SVG image
     * @param pixelWidth the width in pixel
     * @param pixelHeight the height in pixel
     * @param format the image format
     * @return the encoded image
     */
    byte[] getImageBytes(byte[] image, int pixelWidth, int pixelHeight, String format);

    /**
     * Render a SVG Image to encoded image bytes
     *
     * @param image the SVG image as a string
     * @param pixelWidth the width in pixel
     * @param pixelHeight the height in pixel
     * @param format the image format
     * @return the encoded image
     */
    byte[] getImageBytes(String image, int pixelWidth, int pixelHeight, String format);

    /**
     * Render a SVG Image to encoded image bytes
     *
     * @param image an input stream with the SVG data
     * @param pixelWidth the width in pixel
     * @param pixelHeight the height in pixel
     * @param format the image format
     * @return the encoded image
     */
    byte[] getImageBytes(InputStream image, int pixelWidth, int pixelHeight, String format);
}
