package com.inet.report.renderer.doc.controller;

import com.inet.cache.image.SerializableImage;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.shared.utils.WeakValueMap;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * Command to draw an image to a {@link DocLayout}
 *
 */
public class DrawImageCommand extends RenderCommand
{
    /**
     * The cache is shared by all instances. byte[] keys in a HashMap compare by identity, so only
     * the very same array instance finds a cached image.
     */
    private static final WeakValueMap<byte[], Image> imageCache = new WeakValueMap<byte[], Image>(
        new HashMap<byte[], Image>() );

    private final byte[] data;
    private final Image image;
    private final Rectangle bounds;
    private final Rectangle clipBounds;
    private final String key;
    private final Adornment style;
    private final String target;
    private final String url;

    /**
     * Create new instance
     *
     * @param image image to render
     * @param data the encoded image data
     * @param key to identify the image
     * @param bounds of the image on the layout
     * @param clipBounds clipping
     * @param style border style
     * @param url for the image
     * @param target for the image
     */
    public DrawImageCommand( Image image, byte[] data, String key, Rectangle bounds, Rectangle clipBounds,
                             Adornment style, String url, String target )
    {
        if( key != null )
        {
            // reuse the image data already cached for this key
            byte[] d = (byte[])DocumentRenderController.sessionCache.get().get( key );
            if( d != null )
            {
                data = d;
            }
            else if( data != null )
            {
                // The first data seen for a key becomes that key's cached array.
                DocumentRenderController.sessionCache.get().put( key, data );
            }
            // use the same image instance for identical data
            if( data != null && image != null )
            {
                // Caching happens only when a key, data and an image are all present; without a
                // key neither cache is touched.
                Image img = imageCache.get( data );
                if( img != null )
                {
                    image = img;
                }
                else
                {
                    imageCache.put( data, image );
                }
            }
        }
        // The result is null only when both image and data are null; otherwise they are wrapped
        // even if one of them is null.
        this.image = image == null && data == null ? null : new SerializableImage( image, data );
        this.data = data;
        this.key = key;
        this.bounds = bounds;
        this.clipBounds = clipBounds;
        this.style = style;
        this.url = url;
        this.target = target;
    }

    @Override
    void render( DocLayout writer ) throws ReportException
    {
        byte[] renderedData = writer.renderImage( image, data, key, bounds, clipBounds, style, null, url, target );
        if( renderedData != null && key != null )
        {
            // remember the image data returned by the writer for this key
            DocumentRenderController.sessionCache.get().put( key, renderedData );
        }
    }

    @Override
    public String toString()
    {
        return "DrawImage[" + bounds + "]";
    }

}
