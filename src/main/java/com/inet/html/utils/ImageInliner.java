package com.inet.html.utils;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.parser.converter.SrcDataValue;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.UrlValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Inlines embedded images in an InetHtmlDocument.
 * <p>
 * External image references are loaded and replaced by base64 encoded data
 * URIs.
 */
public class ImageInliner {

    private Map<URL, String> cache = new HashMap<URL, String>();

    private static final Map<String, String> MIME_TYPES;
    private static final List<Object> IMAGE_ATTRIBUTES;
    static {
        MIME_TYPES = new HashMap<String, String>();
        MIME_TYPES.put( "gif", "image/gif" ); // gif image
        MIME_TYPES.put( "jpeg", "image/jpeg" ); // jpeg image
        MIME_TYPES.put( "jpg", "image/jpeg" ); // jpeg image
        MIME_TYPES.put( "jpe", "image/jpeg" ); // jpeg image
        MIME_TYPES.put( "png", "image/png" );
        MIME_TYPES.put( "tif", "image/tiff" ); // TIFF Image
        MIME_TYPES.put( "tiff", "image/tiff" ); // TIFF Image
        MIME_TYPES.put( "tif", "image/tiff" ); // TIFF Image
        MIME_TYPES.put( "bmp", "image/bmp" ); // BMP Image
        MIME_TYPES.put( "ico", "image/x-icon" ); // ICON Image

        IMAGE_ATTRIBUTES = new ArrayList<Object>();
        IMAGE_ATTRIBUTES.add( HTML.Attribute.SRC );
        IMAGE_ATTRIBUTES.add( TemporaryStyle.Attribute.LIST_STYLE_IMAGE );
        IMAGE_ATTRIBUTES.add( TemporaryStyle.Attribute.BACKGROUND_IMAGE );
    }

    /**
     * Tries to find images with external references and inlines them. We can't
     * ensure success here.
     *
     * @param doc the document to inline the images
     */
    public void inlineImages( InetHtmlDocument doc ) {
        crawl( doc.getRootElements()[0] );
    }

    /**
     * Go through all {@link Element ELements} of the {@link InetHtmlDocument}
     * and replace the URLs.
     *
     * @param element to look for images
     */
    private void crawl( Element element ) {
        if( element == null ) {
            return;
        }
        replaceImages( element );
        for( int i = 0; i < element.getElementCount(); i++ ) {
            // recursion
            crawl( element.getElement( i ) );
        }
    }

    /**
     * Look for image elements and replace the URL with the base64 encoded
     * content of the image.
     *
     * @param element which has been found
     */
    private void replaceImages( Element element ) {
        AttributeSet attributes = element.getAttributes();
        for( Object attribute : IMAGE_ATTRIBUTES ) {
            if( attributes.isDefined( attribute ) ) {
                Object rawSrc = attributes.getAttribute( attribute );
                String location = null;
                if( rawSrc instanceof UriValue ) {
                    location = ((UriValue)rawSrc).getUrl();
                } else if( rawSrc instanceof UrlValue ) {
                    location = ((UrlValue)rawSrc).getUrl();
                } else {
                    location = rawSrc != null ? rawSrc.toString() : "";
                }
                URL url = getLocation( element, location );
                if( url != null ) {
                    String imageData = encodeFromTarget( url );
                    if( imageData == null ) {
                        continue;
                    }
                    // Set changed source of image to document
                    MutableAttributeSet copy = new SimpleAttributeSet( attributes );
                    SrcDataValue src = new SrcDataValue();
                    src.setRawData( imageData );
                    // mark whether the value belongs to a temporary style attribute
                    src.setCSSattribute( attribute instanceof TemporaryStyle.Attribute );
                    copy.addAttribute( attribute, src );
                    ((InetHtmlDocument)element.getDocument()).setElementAttributes( element, copy, false );
                }
            }
        }
    }

    /**
     * Read the image from the URL and encode it.
     *
     * @param url the URL to load the image from
     * @return the encoded image as a data URI
     */
    private String encodeFromTarget( URL url ) {
        if( cache.containsKey( url ) ) {
            return cache.get( url );
        }
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = url.openStream();
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length = 0;
            while( (length = is.read( buffer )) > 0 ) {
                baos.write( buffer, 0, length );
            }
            byte[] imagedata = baos.toByteArray();
            // encode the image as Base64 code
            String encoded = Base64.encodeBytes( imagedata, 0, imagedata.length, 0 );
            // get the MIME type of the image
            String extension = "png";
            String path = url.getPath();
            if( path.indexOf( '.' ) >= 0 ) {
                extension = path.substring( path.lastIndexOf( '.' ) + 1 ).toLowerCase();
            }
            String mimeType = MIME_TYPES.get( "png" );
            if( MIME_TYPES.containsKey( extension ) ) {
                mimeType = MIME_TYPES.get( extension );
            }
            // create the data URI
            String dataUri = "data:" + mimeType + ";base64," + encoded;
            cache.put( url, dataUri );
            return dataUri;
        } catch( Throwable e ) {
            if( Logger.doesLog( 2 ) ) {
                Logger.warning( e.getMessage() );
            }
            return null;
        } finally {
            if( baos != null ) {
                try {
                    baos.close();
                } catch( IOException e ) {
                    // nothing
                }
            }
            if( is != null ) {
                try {
                    is.close();
                } catch( IOException e ) {
                    // nothing
                }
            }
        }
    }

    /**
     * Load the {@link URL} for the image and return it.
     *
     * @param element the Element for this image.
     * @param src the relative URL as string.
     * @return the absolute {@link URL} to the image
     */
    private URL getLocation( Element element, String src ) {
        if( src == null ) {
            return null;
        }
        InetHtmlDocument document = (InetHtmlDocument)element.getDocument();
        // get the URL for the image
        URL target = null;
        URL base = document.getBase();
        try {
            if( base != null ) {
                target = new URL( base, src );
            } else {
                target = new URL( src );
            }
        } catch( MalformedURLException e ) {
            return null; // ignore
        }
        // OK
        return target;
    }

}
