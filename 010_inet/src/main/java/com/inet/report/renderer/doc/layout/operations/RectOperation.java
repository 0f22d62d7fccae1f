/*
 * Adapts a DrawRectangleOperation to Shape2, reading edges from its x, y, width and height. The
 * left and top setters move the position and adjust the size by the opposite amount so the far
 * edge holds, while the right and bottom setters change only the size.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.DrawRectangleOperation;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Tuning for the rectangle operation
 */
public class RectOperation extends Shape2
{
    private final DrawRectangleOperation source;

    /**
     * Constructor
     *
     * @param parent The parent of the operation
     * @param source the operation
     */
    public RectOperation( Shape2 parent, DrawRectangleOperation source )
    {
        super( parent, true, false );
        this.source = source;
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
        // Example: y 200, height 40, setY1(210) gives delta -10 and height 30, so the bottom stays
        // at 240.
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
}
