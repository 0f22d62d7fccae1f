package com.inet.report.layout.richhtml;

import com.inet.html.views.BoxView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;
import com.inet.report.BaseUtils;

import java.awt.Graphics;
import java.awt.Shape;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Main View for the HTML elements. 
 */
public class RichHtmlView extends View {

    /**
     * Wraps the HTML root view. modelToView and viewToModel map nothing, so position lookups must
     * go through getRootView().
     */
    private final int width;

    private final ViewFactory viewFactory;

    private final HtmlRootView rootView;

    /**
     * @param viewFactory the viewFactory for the HTML
     * @param rootView the rootView of the HTML 
     * @param element the HTML element for the ROOT
     * @param width the wanted width for the View
     */
    public RichHtmlView( ViewFactory viewFactory, HtmlRootView rootView, Element element, int width ) {
        super( element );
        this.viewFactory = viewFactory;
        this.rootView = rootView;
        this.width = width;
    }

    /**
     * @return the rootView.
     */
    HtmlRootView getRootView() {
        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getPreferredSpan( int axis ) {
        if( axis == X_AXIS ) {
            // Reports only the fixed width; the height comes from the HTML root view.
            return width;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g, Shape allocation ) {
        // the rootView paints the whole document
        rootView.paint( g, allocation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    /**
     * @return The minimum view which was not painted completely. If all was painted return {@link Integer#MAX_VALUE}
     */
    int getClipTop() {
        // Top of the first view not yet painted, in view units, or Integer.MAX_VALUE if everything
        // was painted.
        return computeMinClipTop( rootView );
    }

    /**
     * Search the View struct for non-painted views and compute the top boundary.
     *
     * @param view a BoxView
     * @return the top boundary.
     */
    int computeMinClipTop( View view ) {
        // Precondition: every BoxView uses a RichHtmlPainter, as created by
        // RichHtmlPainterFactory.
        RichHtmlPainter painter = null;
        if( view instanceof BoxView ) {
            painter = (RichHtmlPainter)( (BoxView)view ).getPainter();
        }
        int childCount = view.getViewCount();
        // A view's own painter is consulted only for leaves; for inner views the minimum of their
        // children is used.
        if( childCount == 0 ) {
            if( painter != null ) {
                return painter.isPainted() ? Integer.MAX_VALUE : painter.getClipTop();
            }
            // A leaf without a painter is logged and counted as painted.
            BaseUtils.error( "painter was null: " + view.getClass().getName() );
            return Integer.MAX_VALUE;
        }

        int minClip = Integer.MAX_VALUE;
        Set<View> layoutChilds = new HashSet<View>();
        // Layout children are handled first and remembered, so the child loop below does not visit
        // them twice.
        if( view instanceof ILayouted ) {
            Layout layout = ( (ILayouted)view ).getLayout();
            List<Layout.PositionInfo> residual = layout.getChildren();
            if( residual != null ) {
                for( Layout.PositionInfo positionInfo : residual ) {
                    if( positionInfo.view == null ) {
                        continue;
                    }
                    layoutChilds.add( positionInfo.view );
                    minClip = Math.min( minClip, computeMinClipTop( positionInfo.view ) );
                }
            }
        }

        for( int i = 0; i < childCount; i++ ) {
            View child = view.getView( i );
            // skip null views
            if( child == null ) {
                continue;
            }
            if( layoutChilds.contains( child ) ) {
                // already processed
                continue;
            }
            if( child instanceof BoxView ) {
                minClip = Math.min( minClip, computeMinClipTop( child ) );
            } else {
                // Views that are not BoxViews are logged and never limit the clip top.
                BaseUtils.error( "Not BoxView: " + child.getClass().getName() );
            }
        }
        return minClip;
    }
}
