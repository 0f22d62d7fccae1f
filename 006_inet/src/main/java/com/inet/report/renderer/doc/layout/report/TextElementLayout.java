/*
 * Adapts a report Text element to the layout interface by reading each edge straight from the
 * element's x, y, width and height and writing changes back through SummaryFieldUtils. Moving the
 * left or top edge sets the new position and passes the opposite offset to the width or height
 * adjustment. Setting the right or bottom edge only passes the difference to the width or height
 * adjustment.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.SummaryFieldUtils;
import com.inet.report.Text;
import com.inet.report.renderer.doc.layout.LayoutElement;

public class TextElementLayout extends LayoutElement
{
    private final Text text;

    public TextElementLayout( LayoutElement parentLayout, Text text )
    {
        super( parentLayout, true, true );
        this.text = text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeft()
    {
        return text.getX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeft( int left )
    {
        // dx is the old x minus the new left. For example, x 100, width 50 and left 120 give dx
        // -20, so the width becomes 30. With left 200, dx would be -100, so it is clamped to -50
        // and width plus dx never drops below zero.
        int dx = text.getX() - left;
        if( text.getWidth() + dx < 0 )
        {
            dx = -text.getWidth();
        }
        SummaryFieldUtils.setX( text, left );
        SummaryFieldUtils.addWidth( text, dx );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTop()
    {
        return text.getY();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTop( int top )
    {
        // dy is the old y minus the new top. For example, y 100 and top 80 give dy 20 for the
        // height adjustment.
        int dy = text.getY() - top;
        SummaryFieldUtils.setY( text, top );
        SummaryFieldUtils.addHeight( text, dy );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getX2()
    {
        return text.getX() + text.getWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setX2( int x2 )
    {
        // dx is the distance from the current right edge. For example, x 100, width 50 and x2 170
        // give dx 20.
        int dx = x2 - text.getX() - text.getWidth();
        SummaryFieldUtils.addWidth( text, dx );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getY2()
    {
        return text.getY() + text.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setY2( int y2 )
    {
        int dy = y2 - text.getY() - text.getHeight();
        SummaryFieldUtils.addHeight( text, dy );
    }
}
