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
 * Root view to bridge between RichHtml and the report.
 */
public class RichHtmlRootView extends View {

    /**
     * Fixed at construction; it is the only span this view reports, and only for the x axis.
     */
    private final int width;

    private final ViewFactory viewFactory;

    private final HtmlRootView htmlRoot;

    /**
     * @param viewFactory the factory returned by this view
     * @param htmlRoot the html root view to paint and measure
     * @param width the preferred width of this view
     */
    public RichHtmlRootView( ViewFactory viewFactory, HtmlRootView htmlRoot, Element element, int width ) {
        super( element );
        this.viewFactory = viewFactory;
        this.htmlRoot = htmlRoot;
        this.width = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getPreferredSpan( int arg0 ) {
        // Only the x axis has a real extent; every other axis reports 0, so the y size must come
        // from the html root view.
        if( arg0 == View.X_AXIS ) {
            return width;
        }
        return 0;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shape modelToView( int pos, Shape allocation, Position.Bias b ) throws BadLocationException {
        // This view maps no model positions to screen shapes, so callers always receive null here.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g, Shape allocation ) {
        htmlRoot.paint( g, allocation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int viewToModel( float x, float y, Shape allocation, Position.Bias[] biasReturn ) {
        // Every point maps to model offset 0; hit testing is not supported through this view.
        return 0;
    }

    @Override
    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    /**
     * Get the smallest element for the next children to be drawn from the begin
     * of the BoxView to the last.
     * 
     * @return the min span to be used for the next html element to be drawn.
     */
    int getMinSpan() {
        return computeMinSpan( htmlRoot );
    }

    /**
     * Determine the smallest span of all views from child to child resursively
     * 
     * @param view the view to start with
     * @return min span
     */
    int computeMinSpan( View view ) {
        // The cast assumes every BoxView here carries an HtmlViewPainter; any other painter type
        // throws ClassCastException.
        HtmlViewPainter painter = null;
        if( view instanceof BoxView ) {
            painter = (HtmlViewPainter)((BoxView)view).getPainter();
        }
        int viewCount = view.getViewCount();
        // A leaf reports its pending y while it is still unpainted; once painted it returns
        // MAX_VALUE so it cannot lower the minimum.
        if( viewCount == 0 ) {
            if( painter != null ) {
                if( painter.isFinished() ) {
                    return Integer.MAX_VALUE;
                }
                return painter.getPendingY();
            }
            // A leaf with no painter is logged and then treated like a painted leaf, so it does
            // not influence the result.
            BaseUtils.error( "painter was null: " + view.getClass().getName() );
            return Integer.MAX_VALUE;
        }
        // If every child is null, non-BoxView or painted, the result stays Integer.MAX_VALUE,
        // which means nothing is pending.
        int min = Integer.MAX_VALUE;
        for( int i = 0; i < viewCount; i++ ) {
            View childAt = view.getView( i );
            if( childAt != null ) {
                if( childAt instanceof BoxView ) {
                    int computeMinSpan = computeMinSpan( childAt );
                    min = Math.min( min, computeMinSpan );
                } else {
                    // Children that are not BoxView are logged and skipped, so their spans never
                    // reach the minimum.
                    BaseUtils.error( "Not BoxView: " + childAt.getClass().getName() );
                }
            }
        }
        return min;
    }

}
