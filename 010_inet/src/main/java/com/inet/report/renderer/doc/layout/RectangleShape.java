/*
 * A shape that stores its own four coordinates, relative to its parent. It overrides the base
 * setters, so edge moves during merging or overlap resolution can rewrite its bounds instead of
 * throwing.
 */
package com.inet.report.renderer.doc.layout;

public class RectangleShape extends Shape2 {

    private int x1;
    private int y1;
    private int x2;
    private int y2;

    public RectangleShape( final Shape2 parent, int x1, int y1, int x2, int y2, boolean resizable, boolean printable )
    {
        super( parent, resizable, printable );
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        // The checks run after assignment and allow equal values, so zero width or height is
        // accepted; the setters do not repeat these checks.
        if( x2 < x1 )
        {
            throw new IllegalArgumentException( "x2 must not less than x1" );
        }
        if( y2 < y1 )
        {
            throw new IllegalArgumentException( "y2 must not less than y1" );
        }
    }

    @Override
    public int getX1()
    {
        return x1;
    }

    /**
     * The base setter throws, so without this override replaceXEdge could not move the left edge.
     */
    @Override
    public void setX1( int x1 )
    {
        this.x1 = x1;
    }

    @Override
    public int getY1()
    {
        return y1;
    }

    @Override
    public void setY1( int y1 )
    {
        this.y1 = y1;
    }

    @Override
    public int getX2()
    {
        return x2;
    }

    @Override
    public void setX2( int x2 )
    {
        this.x2 = x2;
    }

    @Override
    public int getY2()
    {
        return y2;
    }

    @Override
    public void setY2( int y2 )
    {
        this.y2 = y2;
    }

}
