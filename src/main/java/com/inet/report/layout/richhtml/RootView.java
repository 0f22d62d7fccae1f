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
 * @see DefaultRichHtmlLayouter
 */
public class RootView extends View
{
    /**
     * The width of the complete paint operation in twips.
     */
    private final int width;

    private final HtmlRootView baseView;

    private final ViewFactory viewFactory;

    /**
     * Creates the root view which delegates painting to the base view.
     *
     * @param viewFactory the factory to set.
     * @param baseView the root of the other instances.
     * @param elt The element construct the view from.
     * @param width the width in twips
     */
    public RootView( ViewFactory viewFactory, HtmlRootView baseView, Element elt, int width )
    {
        super( elt );
        this.viewFactory = viewFactory;
        this.baseView = baseView;
        this.width = width;
    }

    /**
     * Only the width is reported. The height is measured on the base view.
     */
    @Override
    public float getPreferredSpan( int axis )
    {
        if( axis==X_AXIS )
            {
                return width;
            }
        return 0;
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException
    {
        // Model positions are resolved on the base view, as the hyperlink code does, rather than
        // on this wrapper.
        return null;
    }

    @Override
    public void paint( Graphics g, Shape allocation )
    {
        baseView.paint(g, allocation);
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] bias )
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewFactory getViewFactory()
    {
        return viewFactory;
    }

    /**
     * @return NextYOffset : the smallest y position of a view that was cut off, Integer.MAX_VALUE if there is none
     */
    int getNextYOffset()
    {
        return getNextYOffset( baseView );
    }

    /**
     * @param view the view to check, including its children
     * @return NextYOffset : the smallest y position of a view that was cut off, Integer.MAX_VALUE if there is none
     */
    int getNextYOffset( View view )
    {
        // Every BoxView is expected to have been created with a RichHtmlViewPainter from
        // RichHtmlPainterFactory. Any other painter type would make this cast fail.
        RichHtmlViewPainter painter = null;
        if( view instanceof BoxView)
            painter = ( RichHtmlViewPainter )((BoxView)view).getPainter();
        int childCount = view.getViewCount();
        // For a leaf view, a view that was already painted contributes nothing, and a view that
        // was cut off contributes its top.
        if (childCount == 0)
        {
            if (painter != null)
            {
                if (painter.wasPainted())
                {
                    // in this case there is no nextYOffset for this view and the nextYOffset of its parent must be used.
                    return Integer.MAX_VALUE;
                }
                return painter.getNextYOffset();
            }
            BaseUtils.error( "painter was null: " + view.getClass().getName() );
            // in this case there is no nextYOffset for this view and the nextYOffset of its parent must be used.
            return Integer.MAX_VALUE;
        }
        int result = Integer.MAX_VALUE;
        // views of the layout are handled first and skipped in the child loop below
        Set set = new HashSet();
        if( view instanceof ILayouted)
        {
            List infoList = ((ILayouted)view).getLayout().getChildren();
            if (infoList != null)
            {
                for (Iterator it = infoList.iterator(); it.hasNext();)
                {
                    Layout.PositionInfo info = ( Layout.PositionInfo )it.next();
                    if (info.view != null)
                    {
                        set.add(info.view);
                        result = Math.min(result, getNextYOffset(info.view));
                    }
                }
            }
        }
        // Loop through all child views
        for (int child = 0; child < childCount; child++)
        {
            View ch = view.getView(child);
            if (ch == null || set.contains(ch))
            {
                continue;
            }
            if (ch instanceof BoxView)
            {
                result = Math.min( result, getNextYOffset(ch));
            }
            else
            {
                BaseUtils.error("Not BoxView: " + ch.getClass().getName());
            }
        }
        if( result == Integer.MAX_VALUE && painter != null && !painter.wasPainted() )
        {
            // no child reported an offset, so the block's own resume point is used
            return painter.getNextYOffset();
        }
        // The smallest offset is returned because the next page must resume at the highest view
        // that was cut off.
        return result;
    }
}
