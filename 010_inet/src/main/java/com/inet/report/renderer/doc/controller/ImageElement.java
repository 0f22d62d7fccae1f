package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.LayoutSink;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * An operation drawing a image at the specified position. Image data is
 * looked up in and stored to an image cache by its key.
 *
 */
public class ImageElement extends LayoutOperation {

    private final Image   image;

    private final byte[]  data;

    private final String  cacheKey;

    private final Rectangle sourceBounds;

    private final Rectangle targetBounds;

    private final HashMap<String, byte[]> imageCache;

    private final DocStyle      style;

    private final String        url;

    private final String        linkTarget;

    /**
     * A layout element that draws a image at a specified location.
     *
     * @param image a image
     * @param data exact image data
     * @param cacheKey an image key
     * @param imageCache the image cache to use
     * @param sourceBounds the image source cut out bounds
     * @param targetBounds the target location and size of the image
     * @param style the background of the image
     * @param url a potential url
     * @param linkTarget the target of the url
     */
    public ImageElement( Image image, byte[] data, String cacheKey, HashMap<String, byte[]> imageCache, Rectangle sourceBounds, Rectangle targetBounds, DocStyle style, String url, String linkTarget ) {
        this.image = image;
        this.data = data;
        this.cacheKey = cacheKey;
        this.imageCache = imageCache;
        this.sourceBounds = sourceBounds;
        this.targetBounds = targetBounds;
        this.style = style;
        this.url = url;
        this.linkTarget = linkTarget;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( LayoutSink sink ) throws ReportException {
        byte[] imageData = this.data;
        // Data passed to the constructor takes precedence over the cache; the cache is read only
        // when there is no such data and a key is present.
        if( imageData == null && cacheKey != null ) {
            imageData = imageCache.get( cacheKey );
        }
        byte[] resultImageData = sink.renderImage( image, imageData, cacheKey, sourceBounds, targetBounds, style, null, url, linkTarget );
        // The data returned by the sink is stored under the key so later elements with the same
        // key can reuse it; without a key nothing is cached.
        if( resultImageData != null && cacheKey != null ) {
            imageCache.put( cacheKey, resultImageData );
        }
    }

    /**
     * @return a debug string.
     */
    @Override
    public String toString() {
        return "DrawImage[" + sourceBounds + "]";
    }
}
