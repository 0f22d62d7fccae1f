package com.inet.html;

import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.views.BlockView;
import com.inet.html.views.ContentView;
import com.inet.html.views.ControlView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.ImageView;
import com.inet.html.views.ObjectView;
import com.inet.html.views.TableView;
import com.inet.html.views.VariableSpaceView;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Creates the views of the elements of an {@link InetHtmlDocument}: the root view, blocks, tables, images, form
 * controls and the text. Every view gets its own painter from the painter factory, so a renderer can decide per view
 * whether it paints, e.g. to split a document over pages.
 */
public class InetHtmlFactory implements ViewFactory {

    /**
     * A font factory with the fonts of the system; it keeps the fonts it created.
     */
    public static class DefaultFontFactory extends InetHtmlFontFactory {

        private final Map<String, Font> fonts = new HashMap<String, Font>();

        @Override
        public Font getFont( String name, int style, float size, String text ) {
            String key = name + '|' + style + '|' + size;
            synchronized( fonts ) {
                Font font = fonts.get( key );
                if( font == null ) {
                    font = super.getFont( name, style, size, text );
                    fonts.put( key, font );
                }
                return font;
            }
        }
    }

    private final PainterFactory painterFactory;

    private final InetHtmlFontFactory fontFactory;

    private boolean autoScaleImages;

    /**
     * Create a factory.
     * @param painterFactory creates the painter of each view, or null for views without painter
     * @param fontFactory creates the fonts of the text, or null for the fonts of the system
     */
    public InetHtmlFactory( PainterFactory painterFactory, InetHtmlFontFactory fontFactory ) {
        this.painterFactory = painterFactory;
        this.fontFactory = fontFactory;
    }

    /**
     * Let images that are wider than the room in their line shrink to that width, keeping their aspect ratio.
     * @param autoScale true to shrink wide images
     */
    public void setAutoScaleImages( boolean autoScale ) {
        autoScaleImages = autoScale;
    }

    /**
     * Whether images shrink to the room in their line.
     * @return true if they shrink
     */
    public boolean isAutoScaleImages() {
        return autoScaleImages;
    }

    /**
     * Create the view of an element.
     * @param elem the element
     * @return the view, or null for an element that is not displayed, e.g. the head
     */
    @Override
    public View create( Element elem ) {
        ViewPainter painter = painterFactory != null ? painterFactory.createInstance() : null;
        if( elem.getParentElement() == null ) {
            HtmlRootView root = new HtmlRootView( elem, painter, fontFactory );
            root.setAutoScaleImages( autoScaleImages );
            return root;
        }
        AttributeSet attrs = elem.getAttributes();
        Object tag = attrs.getAttribute( StyleConstants.NameAttribute );
        if( elem.isLeaf() ) {
            if( tag == HTML.Tag.IMG ) {
                return new ImageView( elem, painter );
            }
            if( tag == HTML.Tag.INPUT ) {
                return new ControlView( elem, painter );
            }
            if( tag == HTML.Tag.BR ) {
                return new VariableSpaceView( elem, true, painter );
            }
            if( attrs.isDefined( "CR" ) ) {
                return new VariableSpaceView( elem, painter );
            }
            if( tag == HTML.Tag.HR ) {
                return new BlockView( elem, painter );
            }
            return new ContentView( elem, painter );
        }
        DisplayValue display = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
        byte type = display != null ? display.getDisplay() : DisplayValue.BLOCK;
        if( type == DisplayValue.NONE ) {
            return null;
        }
        if( tag == HTML.Tag.SELECT || tag == HTML.Tag.TEXTAREA ) {
            return new ControlView( elem, painter );
        }
        if( tag == HTML.Tag.OBJECT ) {
            ObjectView object = new ObjectView( elem );
            object.setPainter( painter );
            if( object.init() ) {
                return object;
            }
            // the content of the object element is the fallback
            return new BlockView( elem, painter );
        }
        if( type == DisplayValue.TABLE || type == DisplayValue.INLINE_TABLE ) {
            return new TableView( elem, painter );
        }
        return new BlockView( elem, painter );
    }
}
