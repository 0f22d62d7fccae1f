package com.inet.html.image;

import com.inet.html.utils.SoftHashMap;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The images of all documents by their absolute URL, so an image that several views or documents show is loaded once.
 * Images without URL (e.g. pasted) get a cache reference URL of their own.
 */
public class ImageCache {

    /**
     * The prefix of the URLs made by {@link #registerImage(Image)}.
     */
    private static final String REFERENCE_PREFIX = "jwe-image-cache:";

    private static final ImageCache INSTANCE = new ImageCache();

    private final AtomicInteger nextReference = new AtomicInteger();

    private final Map<String, RemoteImage> images = java.util.Collections.synchronizedMap( new SoftHashMap<String, RemoteImage>() );

    private final Map<String, RemoteImage> references = new ConcurrentHashMap<String, RemoteImage>();

    /**
     * The cache shared by all documents.
     * @return the cache
     */
    public static ImageCache getStaticInstance() {
        return INSTANCE;
    }

    /**
     * Whether the URL is a reference made by {@link #registerImage(Image)}.
     * @param url the URL or null
     * @return true for a cache reference
     */
    public static boolean isCacheReference( String url ) {
        return url != null && url.startsWith( REFERENCE_PREFIX );
    }

    /**
     * Keep an image that has no URL.
     * @param image the image
     * @return the reference URL to get it by
     */
    public String registerImage( Image image ) {
        String key = REFERENCE_PREFIX + nextReference.incrementAndGet();
        references.put( key, new RemoteImage( image ) );
        return key;
    }

    /**
     * Keep an image that was delivered with the document under its URL.
     * @param src the URL as written in the HTML
     * @param base the URL relative URLs are resolved against or null
     * @param image the image
     */
    public void addImage( String src, URL base, Image image ) {
        images.put( resolve( src, base ), new RemoteImage( image ) );
    }

    /**
     * Get an image, loading it if it is not cached.
     * @param src the URL as written in the HTML or a cache reference
     * @param base the URL relative URLs are resolved against or null
     * @param observer gets told about the load or null
     * @return the image or null if the URL is not valid
     */
    public RemoteImage getImage( String src, URL base, AnimationObserver observer ) {
        if( isCacheReference( src ) ) {
            return references.get( src );
        }
        String key = resolve( src, base );
        RemoteImage image;
        synchronized( images ) {
            image = images.get( key );
            if( image == null || image.getStatus() == RemoteImage.FAILED ) {
                try {
                    image = new RemoteImage( new URL( key ) );
                } catch( MalformedURLException ex ) {
                    return null;
                }
                images.put( key, image );
            }
        }
        image.addObserver( observer );
        return image;
    }

    /**
     * The absolute URL of the source.
     */
    private static String resolve( String src, URL base ) {
        if( base == null ) {
            return src;
        }
        try {
            return new URL( base, src ).toString();
        } catch( MalformedURLException ex ) {
            return src;
        }
    }
}
