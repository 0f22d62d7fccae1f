/*
 * Wraps the HTML library's root view in a minimal parent view and finds where clipped painting
 * stopped. The layout installs it as the root view's parent, so the HTML views take their view
 * factory and preferred width from it, while painting is passed straight to the wrapped view.
 * After a paint, getPaintBreakY walks the wrapped view tree and reports the smallest y at which a
 * clip-aware painter was cut off.
 */
package com.inet.report.layout.richhtml;

import com.inet.html.views.BoxView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;
import com.inet.report.BaseUtils;

import java.awt.Graphics;
import java.awt.Shape;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * simple stub view that wraps the HtmlRootView so that it can be used as its parent.
 */
public class RichHtmlView extends View {

    private final HtmlRootView htmlRootView;
    private final int width;
    private final ViewFactory viewFactory;

    /**
     * @param viewFactory the view factory
     * @param htmlRootView the wrapped root view
     * @param element the root element
     * @param width the preferred width
     */
    public RichHtmlView(ViewFactory viewFactory, HtmlRootView htmlRootView, Element element, int width) {
        super( element );
        this.viewFactory = viewFactory;
        this.htmlRootView = htmlRootView;
        this.width = width;
    }

    /**
     * @return the htmlRootView
     */
    HtmlRootView getHtmlRootView() {
        return htmlRootView;
    }

    @Override
    public float getPreferredSpan( int axis ) {
        // Only the x span carries information: it is the fixed width given at creation, and every
        // other axis reports 0.
        if( axis == View.X_AXIS ) {
            return width;
        }
        return 0;
    }

    /**
     * Position mapping is not provided by the wrapper; the layout's hyperlink code maps positions
     * through the wrapped root view instead.
     */
    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        return null;
    }

    @Override
    public void paint( Graphics g, Shape allocation ) {
        htmlRootView.paint( g, allocation );
    }

    /**
     * Always answers position 0.
     */
    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
        return 0;
    }

    @Override
    public ViewFactory getViewFactory() {
        return viewFactory;
    }
    
    /** 
     * Get the y-position where a break is needed, when painting is clipped. 
     * @return the y-position of the break or Integer.MAX_VALUE
     */
    int getPaintBreakY() {
        return findPaintBreakY(htmlRootView);
    }
    
    /**
     * A leaf answers from its painter: Integer.MAX_VALUE when it was painted, else its first
     * clipped y. Inner views take the minimum over their layout children, then over direct
     * children not already visited; for example, leaves at MAX_VALUE and 340 give 340.
     */
    int findPaintBreakY(View view) {
        ClipAwarePainter painter = null;
        if( view instanceof BoxView ) {
            // A BoxView's painter must be a ClipAwarePainter, or this cast fails.
            painter = (ClipAwarePainter)((BoxView)view).getPainter();
        }
        int childCount = view.getViewCount();
        if (childCount == 0) {
            if (painter != null) {
                if (painter.isPainted()) {
                    return Integer.MAX_VALUE;
                } else {
                    return painter.getFirstClippedY();
                }
            } else {
                // A leaf without a painter is logged and treated as not clipped.
                BaseUtils.error("painter was null: "+view.getClass().getName());
                return Integer.MAX_VALUE;
            }
        }
        int minimum = Integer.MAX_VALUE;
        // Tracks views already reached through the layout so that direct children are not counted
        // twice.
        Set views = new HashSet();
        if (view instanceof ILayouted) {
            List children = ((ILayouted)view).getLayout().getChildren();
            if (children != null) {
                for (Iterator it = children.iterator(); it.hasNext();) {
                    Layout.PositionInfo cell = (Layout.PositionInfo)it.next();
                    if (cell.view == null) continue;
                    views.add(cell.view);
                    minimum = Math.min(minimum, findPaintBreakY(cell.view));
                }
            }
        }
        for (int i = 0; i < childCount; i++) {
            View child = view.getView(i);
            if (child == null || views.contains(child)) continue;
            if( child instanceof BoxView ) {
                minimum = Math.min(minimum, findPaintBreakY(child));
            } else {
                // Children that are not BoxViews are logged and contribute nothing to the minimum.
                BaseUtils.error("Not BoxView: "+child.getClass().getName());
            }
        }
        return minimum;
    }
}
