package com.inet.report.layout.richhtml;

import com.inet.html.views.BoxView;
import com.inet.html.views.HtmlRootView;
import com.inet.report.BaseUtils;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The view for all content.
 */
public class HtmlContentView extends View {

    /**
     * Handed out by getViewFactory, so child views can build further views with the same factory.
     */
    private final ViewFactory viewFactory;

    private final HtmlRootView rootView;

    private final int preferredSpan;

    /**
     * Creates a new instance of HtmlContentView
     * 
     * @param viewFactory the factory which was used to create the <code>rootView</code>.
     * @param rootView the root view which should be clipped by this
     * @param e the element of the document
     * @param preferredSpan the span on the x axis (width)
     */
    public HtmlContentView( ViewFactory viewFactory, HtmlRootView rootView, Element e, int preferredSpan ) {
        super( e );
        this.viewFactory = viewFactory;
        this.rootView = rootView;
        this.preferredSpan = preferredSpan;
    }

    /**
     * @see javax.swing.text.View#getPreferredSpan(int)
     */
    @Override
    public float getPreferredSpan( int axis ) {
        // Only the width is reported, and it is the value passed to the constructor, which
        // HtmlFieldLayout sets to the element width in twips. The height of this view is always 0.
        if( axis == X_AXIS ) {
            return preferredSpan;
        }
        return 0;
    }

    /**
     * @see javax.swing.text.View#modelToView(int, java.awt.Shape, javax.swing.text.Position.Bias)
     */
    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        return null;
    }

    /**
     * @see javax.swing.text.View#paint(java.awt.Graphics, java.awt.Shape)
     */
    @Override
    public void paint( Graphics g, Shape allocation ) {
        // Painting is handed to the root view. Clipping comes from the Graphics of the caller.
        rootView.paint( g, allocation );
    }

    /**
     * @see javax.swing.text.View#viewToModel(float, float, java.awt.Shape, javax.swing.text.Position.Bias[])
     */
    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] bias ) {
        return 0;
    }

    /**
     * @see javax.swing.text.View#getViewFactory()
     */
    @Override
    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    /**
     * Gets the y position where the page break must be made.
     * 
     * @return the value before which all content of this view was painted.
     */
    int getUnpaintedY() {
        // The result is in the pixel units of the root view. It only reflects the last paint, so
        // it must be called after paint.
        return findUnpaintedY( rootView );
    }

    /**
     * Returns the minimun value before which no pendingY is set.
     * <p>
     * Recursive method to find the minimum pendingY value.
     * 
     * @param view the children of this view will be checked.
     * @return the value before which no view still need to be painted (exlusive).
     */
    int findUnpaintedY( View view ) {
        // The cast requires every BoxView painter to be an HtmlViewPainter, as created by
        // HtmlPainterFactory. Any other painter type throws ClassCastException.
        HtmlViewPainter painter = null;
        if( view instanceof BoxView ) {
            painter = (HtmlViewPainter)((BoxView)view).getPainter();
        }
        int count = view.getViewCount();
        // A leaf reports its own position. Integer.MAX_VALUE means nothing is pending, so it never
        // lowers the minimum.
        if( count == 0 ) {
            if( painter != null ) {
                if( painter.isFinished() ) {
                    return Integer.MAX_VALUE;
                }
                return painter.getPendingY();
            }
            // A leaf without a painter is logged and treated as finished, so it cannot hold back a
            // page break.
            BaseUtils.error( "painter was null: " + view.getClass().getName() );
            return Integer.MAX_VALUE;
        }
        // Non-BoxView children are logged and ignored. With no BoxView children the result stays
        // Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;
        for( int i = 0; i < count; i++ ) {
            View child = view.getView( i );
            if( child != null ) {
                if( child instanceof BoxView ) {
                    min = Math.min( min, findUnpaintedY( child ) );
                } else {
                    BaseUtils.error( "Not BoxView: " + child.getClass().getName() );
                }
            }
        }
        return min;
    }
}
