package com.inet.html.views;

import com.inet.html.InetHtmlFontFactory;
import com.inet.html.ViewPainter;
import com.inet.html.utils.Logger;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * The view of the root element of a document. It holds the {@link RenderContext} of the view tree and lays out the
 * tree when its size is set, either by a text component or by a report renderer.
 */
public class HtmlRootView extends BlockView {

    private final RenderContext renderContext;

    private boolean publishExceptions;

    private boolean autoScaleImages;

    /**
     * Create the root view.
     * @param elem the root element
     * @param painter the painter that decides whether the view paints, or null
     * @param fontFactory creates the fonts of the views, or null for the fonts of the system
     */
    public HtmlRootView( Element elem, ViewPainter painter, InetHtmlFontFactory fontFactory ) {
        super( elem, painter );
        renderContext = new RenderContext( elem.getDocument(), null, fontFactory );
    }

    @Override
    public RenderContext getRenderContext() {
        return renderContext;
    }

    @Override
    public HtmlRootView getHTMLRoot() {
        return this;
    }

    /**
     * Use fractional font metrics for the layout.
     * @param fraction true for fractional metrics
     */
    public void setFraction( boolean fraction ) {
        renderContext.setFraction( fraction );
    }

    /**
     * Let exceptions of the layout reach the caller instead of only logging them.
     * @param publish true to throw them on
     */
    public void setPublishExceptions( boolean publish ) {
        publishExceptions = publish;
    }

    /**
     * Whether exceptions of the layout reach the caller.
     * @return true if they are thrown on
     */
    public boolean isPublishExceptions() {
        return publishExceptions;
    }

    /**
     * Let images that are wider than the room in their line shrink to that width.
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
     * In a text component the component is the text container of the context, so the views know the selection.
     */
    @Override
    public void setParent( View parent ) {
        if( parent != null ) {
            Container container = parent.getContainer();
            if( container instanceof JEditorPane && renderContext.getTextContainer() == null ) {
                renderContext.setTextContainer( (JEditorPane)container );
            }
        }
        super.setParent( parent );
    }

    /**
     * Lay out the tree for the width.
     */
    @Override
    public void setSize( float width, float height ) {
        try {
            super.setSize( width, height );
        } catch( RuntimeException ex ) {
            if( publishExceptions ) {
                throw ex;
            }
            Logger.error( ex );
        }
    }

    @Override
    public void paint( Graphics g, Shape a ) {
        Container container = getContainer();
        if( container instanceof JEditorPane && container == renderContext.getTextContainer() ) {
            // the current selection for painting it
            renderContext.setTextContainer( (JEditorPane)container );
        }
        try {
            super.paint( g, a );
        } catch( RuntimeException ex ) {
            if( publishExceptions ) {
                throw ex;
            }
            Logger.error( ex );
        }
    }

    /**
     * Map a position to its bounds with the layout of the views.
     * @param pos the position
     * @param a the allocation of the root
     * @param b the bias
     * @return the bounds
     * @throws BadLocationException if the position is not in the document
     */
    public Shape nativeModelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        return super.modelToView( pos, a, b );
    }

    @Override
    public String toString() {
        return "HtmlRoot " + getStartOffset() + "," + getEndOffset();
    }
}
