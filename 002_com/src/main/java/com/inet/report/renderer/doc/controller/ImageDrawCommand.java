/*
 * Page operation that draws one image and shares image bytes between commands through a map keyed
 * by image key. When applied, it uses its own byte array if it has one. Otherwise it looks up the
 * cached bytes for its key and passes the result to the renderer's drawImage. Any non-null bytes
 * the renderer returns are stored back under the same key, so later commands with that key can
 * reuse them.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.PageRenderer;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * A Command to render an Image. Image data returned by the renderer is stored in the shared image cache under the image key.
 */
public class ImageDrawCommand extends PageOperation
{
    private final byte[] imageData;

    private final Image image;

    /**
     * The map is shared with the caller and changed in applyToPage; HashMap is unsynchronized, so
     * commands that share it must not be applied at the same time.
     */
    private final HashMap<String, byte[]> imageCache;

    private final Rectangle bounds;

    private final Rectangle clipBounds;

    private final String imageKey;

    private final BorderStyle renderState;

    private final String url;

    private final String target;

    public ImageDrawCommand( Image image, byte[] imageData, String key, HashMap<String, byte[]> imageCache, Rectangle bounds,
            Rectangle clipBounds, BorderStyle renderState, String url, String target )
    {
        this.image = image;
        this.imageData = imageData;
        this.imageKey = key;
        this.imageCache = imageCache;
        this.bounds = bounds;
        this.clipBounds = clipBounds;
        this.renderState = renderState;
        this.url = url;
        this.target = target;
    }

    @Override
    void applyToPage( PageRenderer pageRenderer ) throws ReportException
    {
        byte[] data = imageData;
        // The cache is read only when no bytes were given; with a null key there is no lookup or
        // store, and data may stay null.
        if( data == null && imageKey != null )
        {
            data = imageCache.get( imageKey );
        }
        // The seventh argument is always null in this call.
        byte[] retData = pageRenderer.drawImage( image, data, imageKey, bounds, clipBounds, renderState, null, url, target );
        // Example: the first command with key k and no data finds nothing, the renderer returns
        // bytes b, and the map now holds k to b; a second command with key k then passes b.
        if( retData != null && imageKey != null )
        {
            imageCache.put( imageKey, retData );
        }
    }

    @Override
    public String toString()
    {
        return "DrawImage[" + bounds + "]";
    }
}
