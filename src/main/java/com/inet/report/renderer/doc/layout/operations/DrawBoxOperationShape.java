/*
 * Adapts a DrawBox to the LayouterShape corner interface. It reads and writes the box's x, y,
 * width and height directly, so any layout pass that moves an edge changes the DrawBox itself.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.DrawBox;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class DrawBoxOperationShape extends LayouterShape
{
    private final DrawBox drawBox;

    /**
     * @param parent the parent shape
     * @param drawBox the DrawBox
     */
    public DrawBoxOperationShape( LayouterShape parent, DrawBox drawBox )
    {
        super( parent, true, false );
        this.drawBox = drawBox;
    }

    @Override
    public int getX1()
    {
        return drawBox.getX();
    }
    
    @Override
    public void setX1( int x1 )
    {
        // Moves the left edge while keeping the right edge fixed: with x=100 and width=50,
        // setX1(80) gives xDiff=20, x=80 and width=70, so x2 stays 150.
        int xDiff = drawBox.getX() - x1;
        drawBox.setX( x1 );
        drawBox.setWidth( drawBox.getWidth() + xDiff );
    }

    @Override
    public int getY1()
    {
        return drawBox.getY();
    }
    
    @Override
    public void setY1( int y1 )
    {
        int yDiff = drawBox.getY() - y1;
        drawBox.setY( y1 );
        drawBox.setHeight( drawBox.getHeight() + yDiff );
    }

    @Override
    public int getX2()
    {
        return drawBox.getX() + drawBox.getWidth();
    }
    
    @Override
    public void setX2( int x2 )
    {
        // Unlike setX1, x stays put and only the width changes.
        drawBox.setWidth( x2 - drawBox.getX() );
    }

    @Override
    public int getY2()
    {
        return drawBox.getY() + drawBox.getHeight();
    }
    
    @Override
    public void setY2( int y2 )
    {
        drawBox.setHeight( y2 - drawBox.getY() );
    }
}
