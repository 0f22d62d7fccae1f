package com.inet.html.views;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.image.ImageCache;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.UriValue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Paints the background color and the tiled background image of an element.
 */
public class BackgroundPainter implements IBackgroundPainter {

    private final Color color;

    private RemoteImage image;

    /**
     * Create the painter for the background styles of an element.
     * @param element the element
     * @param context the render context, told about images that still load; may be null
     */
    public BackgroundPainter( Element element, RenderContext context ) {
        ColorValue bgColor = StyleResolver.getAttributeValue( element, AttributeFinder.BACKGROUND_COLOR );
        color = bgColor != null && !bgColor.isTransparent() ? bgColor.getValue() : null;
        UriValue bgImage = StyleResolver.getAttributeValue( element, AttributeFinder.BACKGROUND_IMAGE );
        if( bgImage != null && !bgImage.isNone() && bgImage.getUrl() != null ) {
            Document doc = element.getDocument();
            image = ImageCache.getStaticInstance().getImage( bgImage.getUrl().trim(),
                            bgImage.getBaseURL() != null ? bgImage.getBaseURL() : doc instanceof InetHtmlDocument ? ( (InetHtmlDocument)doc ).getBase() : null, null );
            if( image != null && context != null ) {
                context.notifyImageLoad( image );
            }
        }
    }

    /**
     * Whether the painter paints anything.
     * @return true if there is a color or an image
     */
    public boolean isRelevant() {
        return color != null || image != null;
    }

    @Override
    public void paint( Graphics g, int x, int y, int width, int height ) {
        if( width <= 0 || height <= 0 ) {
            return;
        }
        if( color != null ) {
            g.setColor( color );
            g.fillRect( x, y, width, height );
        }
        Image img = image != null && image.getStatus() == RemoteImage.DONE ? image.getContent() : null;
        if( img != null ) {
            int w = img.getWidth( null );
            int h = img.getHeight( null );
            if( w <= 0 || h <= 0 ) {
                return;
            }
            Shape oldClip = g.getClip();
            g.clipRect( x, y, width, height );
            Rectangle clip = g.getClipBounds();
            // tiles that are outside of the clip are skipped
            for( int ty = y; ty < y + height; ty += h ) {
                if( clip != null && ( ty + h < clip.y || ty > clip.y + clip.height ) ) {
                    continue;
                }
                for( int tx = x; tx < x + width; tx += w ) {
                    g.drawImage( img, tx, ty, null );
                }
            }
            g.setClip( oldClip );
        }
    }
}
