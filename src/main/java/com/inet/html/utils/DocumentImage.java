package com.inet.html.utils;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.image.ImageCache;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.converter.UrlValue;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.text.Element;

/**
 * Contains a link to the image of a document.
 */
public class DocumentImage implements EmbeddedImage {

    /**
     * Local image data or the cached image of the URL
     */
    private ImageIcon image;

    /**
     * External reference to the image
     */
    private String url;

    /**
     * The element which contains the link
     */
    private Element elementToUpdate;

    /**
     * Construct a new embedded image
     * @param image the image, can be null
     * @param elementToUpdate the element which contains the link
     */
    public DocumentImage( Image image, Element elementToUpdate ) {
        if(image != null) {
            this.image = new ImageIcon( image );
        }
        this.elementToUpdate = elementToUpdate;
    }

    /**
     * Remove the external referenced cached image.
     */
    public void removeChachedImage() {
        // Only an image tied to a URL is dropped; a local image with no URL is kept.
        if( url != null ) {
            image = null;
        }
    }

    /**
     * Get the image data, loaded from the image cache if the URL is a cache reference.
     * @return reference to the image
     */
    public ImageIcon getImageData() {
        if( this.image != null ) {
            return this.image;
        }
        // Only cache references are reloaded; any other URL leaves the result null until an image
        // is set.
        if( ImageCache.isCacheReference( url ) ) { // default image cache, fixed URL
            RemoteImage ri = ImageCache.getStaticInstance().getImage( url, null, null );
            if( ri != null && ri.getContent() != null ) {
                // The loaded content is kept, so later calls skip the cache lookup until
                // removeChachedImage clears it.
                this.image = new ImageIcon( ri.getContent() );
            }
        }
        return image;
    }

    /**
     * Get an url if the image was included as a external URL.
     * @return reference to URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Defines the new image reference.
     * @param url the new image reference
     */
    public void setURL( String url ) {
        this.url = url;
        // Needs elementToUpdate to be set and its document to be an InetHtmlDocument, or the cast
        // fails.
        InetHtmlDocument doc = (InetHtmlDocument)this.elementToUpdate.getDocument();
        if( url != null ) {
            doc.addAttribute( this.elementToUpdate.getAttributes(),
                            HTML.Attribute.SRC, new UrlValue( url ) );
        } else {
            // A null URL removes the SRC attribute value instead of leaving the old link in place.
            doc.addAttribute( this.elementToUpdate.getAttributes(),
                    HTML.Attribute.SRC, null );
        }
    }

    /**
     * Set the element attribute that contains the link.
     * @param elementToUpdate the element attribute.
     */
    public void setRefElement( Element elementToUpdate ) {
        this.elementToUpdate = elementToUpdate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Image(" + ( image != null ? "local" : "remote" ) + "): " //$NON-NLS-2$
        + "Location=" + url + " @ element=" + this.elementToUpdate  ;
    }

}
