/*
 * Wraps a report Box as a Shape2 whose edges are read from and written back to the box itself, so
 * the shape keeps no coordinates of its own.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Box;
import com.inet.report.ColumnQueryFactory;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Box layout size.
 */
public class BoxLayout extends Shape2
{
    private final Box box;

    public BoxLayout( Shape2 parent, Box box )
    {
        super( parent, true, false );
        this.box = box;
    }

    @Override
    public int getX1()
    {
        return box.getX();
    }

    @Override
    public void setX1( int x )
    {
        // The left and top edges are written through ColumnQueryFactory; the right and bottom
        // edges use the box's own setters.
        ColumnQueryFactory.setX(box, x);
    }

    @Override
    public int getY1()
    {
        return box.getY( );
    }

    @Override
    public void setY1( int y )
    {
        ColumnQueryFactory.setY(box, y);
    }

    @Override
    public int getX2()
    {
        return box.getX2( );
    }

    @Override
    public void setX2( int x2 )
    {
        box.setX2( x2 );
    }

    @Override
    public int getY2()
    {
        return box.getY2( );
    }

    @Override
    public void setY2( int y2 )
    {
        box.setY2( y2 );
    }

}
