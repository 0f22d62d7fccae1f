/*
 * Adapts a DrawLineOperation to Shape2: edges come from the line's own x, y, width and height and
 * setters write edge moves back into it, but the reported width and height swap the line's thin
 * dimension for a thickness derived from its line style.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.LineStyle;
import com.inet.report.renderer.doc.controller.DrawLineOperation;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Tuning for the line operation
 */
public class LineOperation extends Shape2
{

    private final DrawLineOperation source;
    /**
     * Fixed at construction, so a later height change does not move a line between the horizontal
     * and non-horizontal cases.
     */
    private final boolean zeroHeight;
    private final int lineWidth;

    /**
     * Constructor
     *
     * @param parent The parent of the operation
     * @param source the operation
     */
    public LineOperation( Shape2 parent, DrawLineOperation source )
    {
        super( parent, true, false );
        this.source = source;
        this.zeroHeight = source.getHeight() == 0;
        LineStyle style = source.getLineStyle();
        if( style != null )
        {
            this.lineWidth = style.getLineWidth();
        }
        else
        {
            this.lineWidth = 0;
        }
    }

    @Override
    public int getX1()
    {
        return source.getX();
    }

    @Override
    public void setX1( int x )
    {
        int delta = source.getX() - x;
        source.setX( x );
        source.setWidth( source.getWidth() + delta );
    }

    @Override
    public int getY1()
    {
        return source.getY();
    }

    @Override
    public void setY1( int y )
    {
        int delta = source.getY() - y;
        source.setY( y );
        source.setHeight( source.getHeight() + delta );
    }

    @Override
    public int getX2()
    {
        return source.getX() + source.getWidth();
    }

    @Override
    public void setX2( int x )
    {
        // Only the width changes here, so the left edge stays where it is.
        source.setWidth( x - source.getX() );
    }

    @Override
    public int getY2()
    {
        return source.getY() + source.getHeight();
    }

    @Override
    public void setY2( int y )
    {
        source.setHeight( y - source.getY() );
    }

    @Override
    public int getWidth()
    {
        if( zeroHeight )
        {
            return source.getWidth();
        }
        // Thickness is the style's line width times 30, never less than 30: width 2 gives 60, and
        // a missing style or width 0 gives 30. A line with height is reported this thick across.
        return Math.max( lineWidth * 30, 30 );
    }

    @Override
    public int getHeight()
    {
        if( zeroHeight )
        {
            return Math.max( lineWidth * 30, 30 );
        }
        return source.getHeight();
    }
}
