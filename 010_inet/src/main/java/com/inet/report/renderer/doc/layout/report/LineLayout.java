/*
 * Wraps a report Line as a Shape2 that reads and writes the line's endpoints directly and gives a
 * minimum thickness across the line's direction.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.ColumnQueryFactory;
import com.inet.report.Line;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Line layout size.
 */
public class LineLayout extends Shape2
{
    private final Line line;

    private final boolean horizontal;

    public LineLayout( Shape2 parent, Line line )
    {
        super( parent, true, false );
        this.line = line;
        // The line counts as horizontal only when both ends share the same y; any other line,
        // diagonal ones included, is treated as vertical. This is decided once, so setters that
        // later change y or y2 do not update it.
        if( line.getY() == line.getY2() )
        {
            horizontal = true;
        }
        else
        {
            horizontal = false;
        }
    }

    @Override
    public int getWidth()
    {
        if( horizontal )
        {
            return line.getX2() - line.getX();
        }
        // The thickness is the line width times 30, but at least 30; e.g. line width 2 gives 60,
        // and line width 0 gives 30.
        return Math.max( line.getLineWidth() * 30, 30 );
    }

    @Override
    public int getHeight()
    {
        if( horizontal )
        {
            return Math.max( line.getLineWidth() * 30, 30 );
        }
        return line.getY2() - line.getY();
    }

    @Override
    public int getX1()
    {
        return line.getX();
    }

    @Override
    public void setX1( int x )
    {
        // The left and top edges are written through ColumnQueryFactory, while the right and
        // bottom edges use the line's own setters.
        ColumnQueryFactory.setX(line, x);
    }

    @Override
    public int getY1()
    {
        return line.getY( );
    }

    @Override
    public void setY1( int y )
    {
        ColumnQueryFactory.setY(line, y);
    }

    @Override
    public int getX2()
    {
        return line.getX2( );
    }

    @Override
    public void setX2( int x2 )
    {
        line.setX2( x2 );
    }

    @Override
    public int getY2()
    {
        return line.getY2( );
    }

    @Override
    public void setY2( int y2 )
    {
        line.setY2( y2 );
    }

}
