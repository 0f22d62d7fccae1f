package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.Layout;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * An operation that draws an image.
 */
public class DrawImage extends LayoutOperation
{

    private final Rectangle borderRect;

    private final Rectangle imageRect;

    private final Adornment adornment;

    private final Image img;

    private final byte[] imageData;

    private final String imageKey;

    private final HashMap<String, byte[]> imageCache;

    private final String url;

    private final String toolTip;

    /**
     * See <code>Layout.drawImage</code>.
     * 
     * @param img the image to draw
     * @param imageData if there is any
     * @param imageKey to identify the image in the cache or to create a cache key
     * @param imageCache to store returned image data
     * @param borderRect of the image
     * @param imageRect of the image
     * @param adornment around the image
     * @param url to open on click on image
     * @param toolTip to be used for the image
     */
    public DrawImage( Image img, byte[] imageData, String imageKey, HashMap<String, byte[]> imageCache,
            Rectangle borderRect, Rectangle imageRect, Adornment adornment, String url, String toolTip )
    {
        this.img = img;
        this.imageData = imageData;
        this.imageKey = imageKey;
        this.imageCache = imageCache;
        this.borderRect = borderRect;
        this.imageRect = imageRect;
        this.adornment = adornment;
        this.url = url;
        this.toolTip = toolTip;
    }

    @Override
    void draw( Layout document ) throws ReportException
    {
        // Data given directly wins. Only without it is the shared cache looked up by key.
        byte[] outputData = imageData;
        if( outputData == null && imageKey != null )
        {
            outputData = imageCache.get( imageKey );
        }
        // The layout may return new data for the image; it replaces what was sent.
        outputData = document.drawImage( img, outputData, imageKey, borderRect, imageRect, adornment, null, url, toolTip );
        // Caches only when a key exists and data came back, so later operations with the same key
        // reuse it. The cache map is shared, not copied.
        if( outputData != null && imageKey != null )
        {
            imageCache.put( imageKey, outputData );
        }
    }

    @Override
    public String toString()
    {
        return "DrawImage[" + borderRect + "]";
    }
}
