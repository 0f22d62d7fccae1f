/*
 * Wraps a StartTextbox as a layout shape whose setters write straight into that textbox.
 * OperationsReader uses getStartTextbox to copy it when slicing a textbox into per-line pieces,
 * and moves the remaining box's top edge with setY1.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.StartTextbox;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class StartTextboxOperationShape extends LayouterShape
{
    private final StartTextbox startTextbox;

    /**
     * @param parent the parent
     * @param startTextbox the textbox
     */
    public StartTextboxOperationShape( LayouterShape parent, StartTextbox startTextbox )
    {
        super( parent, true, true );
        this.startTextbox = startTextbox;
    }

    @Override
    public int getX1()
    {
        return startTextbox.getX();
    }

    @Override
    public void setX1( int x1 )
    {
        int xDiff = startTextbox.getX() - x1;
        startTextbox.setX( x1 );
        startTextbox.setWidth( startTextbox.getWidth() + xDiff );
    }

    @Override
    public int getY1()
    {
        return startTextbox.getY();
    }

    @Override
    public void setY1( int y1 )
    {
        // Moves the top edge while keeping the bottom fixed: with y=0 and height=300, setY1(100)
        // gives yDiff=-100, y=100 and height=200, so y2 stays 300.
        int yDiff = startTextbox.getY() - y1;
        startTextbox.setY( y1 );
        startTextbox.setHeight( startTextbox.getHeight() + yDiff );
    }

    @Override
    public int getX2()
    {
        return startTextbox.getX() + startTextbox.getWidth();
    }

    /**
     * Set the new x2 value. The width of the textbox will be changed.
     */
    @Override
    public void setX2( int x2 )
    {
        // Sets the width to x2 minus x: with x=10 and width=40, setX2(60) gives diff=-10 and width
        // 50.
        int diff = ( startTextbox.getX() + startTextbox.getWidth() ) - x2;
        startTextbox.setWidth( startTextbox.getWidth() - diff );
    }

    @Override
    public int getY2()
    {
        return startTextbox.getY() + startTextbox.getHeight();
    }

    @Override
    public void setY2( int y2 )
    {
        int diff = ( startTextbox.getY() + startTextbox.getHeight() ) - y2;
        startTextbox.setHeight( startTextbox.getHeight() - diff );
    }

    /**
     * Get the internal StartTextbox
     * 
     * @return the start textbox
     */
    public StartTextbox getStartTextbox()
    {
        // Returns the wrapped instance itself, so changes made to it also move this shape.
        return startTextbox;
    }
}
