/*
 * Adapts a TextboxOperation to the Shape2 interface, reading its bounds from the box's x, y, width
 * and height and writing edge moves straight back into that box. Each setter moves one edge while
 * the opposite edge stays where it was, by changing the size along with the position.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.TextboxOperation;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Tuning for the box Operation
 */
public class BoxOperation extends Shape2
{

    private final TextboxOperation box;

    /**
     * Constructor
     *
     * @param parent The parent of the operation
     * @param box the operation
     */
    public BoxOperation( Shape2 parent, TextboxOperation box )
    {
        super( parent, true, true );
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
        // Moving the left edge changes the width by the opposite amount so the right edge holds: x
        // 100, width 50, setX1(80) gives delta 20 and width 70, right edge still 150.
        int delta = box.getX() - x;
        box.setX( x );
        box.setWidth( box.getWidth() + delta );
    }

    @Override
    public int getY1()
    {
        return box.getY();
    }

    @Override
    public void setY1( int y )
    {
        int delta = box.getY() - y;
        box.setY( y );
        box.setHeight( box.getHeight() + delta );
    }

    @Override
    public int getX2()
    {
        return box.getX() + box.getWidth();
    }

    @Override
    public void setX2( int x )
    {
        int delta = box.getX() + box.getWidth() - x;
        box.setWidth( box.getWidth() - delta );
    }

    @Override
    public int getY2()
    {
        return box.getY() + box.getHeight();
    }

    @Override
    public void setY2( int y )
    {
        int delta = box.getY() + box.getHeight() - y;
        box.setHeight( box.getHeight() - delta );
    }

    /**
     * @return the box
     */
    public TextboxOperation getBox()
    {
        return box;
    }

}
