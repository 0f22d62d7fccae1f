package com.inet.report.renderer.doc.controller;

import com.inet.cache.image.SerializableImage;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.doc.ContentBuilder;
import com.inet.shared.utils.WeakValueMap;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * A call to {@link ContentBuilder#paintImage}
 */
public class DrawImageOperation extends LayoutOperation
{
    /**
     * Shared by all instances. byte[] uses identity equals and hashCode, so a lookup finds an
     * entry only for the very same array object.
     */
    private static final WeakValueMap<byte[], Image> imageCache = new WeakValueMap<>( new HashMap<>() );

    private final Rectangle bounds;

    private final Rectangle clip;

    private final CellBorder border;

    private final String url;

    private final String anchor;

    private final byte[] imageData;

    private final Image image;

    private final String imageKey;

    /**
     * Creates a new instance
     *
     * @param image the Image to draw
     * @param imageData a serialized version of the image
     * @param imageKey a String to represent the image data
     * @param bounds the bound Rectangle
     * @param clip the clip
     * @param border the border around the image
     * @param url the url for this image
     * @param anchor the anchor reference
     */
    public DrawImageOperation( Image image, byte[] imageData, String imageKey, Rectangle bounds, Rectangle clip,
                               CellBorder border, String url, String anchor )
    {
        if( imageKey != null )
        {
            // caching
            {
                // first check if the image data was stored before for this key
                byte[] temp = DocumentController.imageDataByKey.get().get( imageKey );
                // An array already stored for this key replaces the passed data. Operations with
                // the same key then share one array, which lets the identity lookup in imageCache
                // succeed.
                if( temp != null )
                {
                    imageData = temp;
                }
                else if( imageData != null )
                {
                    // The first data seen for a key is recorded, so later operations with that key
                    // reuse it.
                    DocumentController.imageDataByKey.get().put( imageKey, imageData );
                }
            }
            // The image cache is consulted only when there is a key and both the image and its
            // data are present.
            if( imageData != null && image != null )
            {
                Image temp = imageCache.get( imageData );
                if( temp != null )
                {
                    image = temp;
                }
                else
                {
                    imageCache.put( imageData, image );
                }
            }
        }
        // With neither image nor data the field stays null; otherwise image and data are wrapped
        // together in a SerializableImage.
        this.image = image == null && imageData == null ? null : new SerializableImage( image, imageData );
        this.imageData = imageData;
        this.imageKey = imageKey;
        this.bounds = bounds;
        this.clip = clip;
        this.border = border;
        this.url = url;
        this.anchor = anchor;
    }

    @Override
    void apply( ContentBuilder document ) throws ReportException
    {
        byte[] data = document.paintImage( image, imageData, imageKey, bounds, clip, border, null, url, anchor );
        if( data != null && imageKey != null )
        {
            // Data returned by paintImage replaces what is stored for this key, so operations
            // constructed later with that key pick it up.
            DocumentController.imageDataByKey.get().put( imageKey, data );
        }
    }

    @Override
    public String toString()
    {
        return "DrawImage[" + bounds + ']';
    }
}
