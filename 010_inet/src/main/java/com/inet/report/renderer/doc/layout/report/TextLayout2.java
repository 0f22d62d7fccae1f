/*
 * Adapts a Text element to the Shape2 edge interface. The getters derive the left, top, right and
 * bottom edges from the element's position and size. The setters move or resize the element
 * through ColumnQueryFactory.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.ColumnQueryFactory;
import com.inet.report.Text;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * {@link Shape2} for a {@link Text}.
 */
public class TextLayout2 extends Shape2
{
    private final Text text;

    /**
     * @param parent The layout context.
     * @param text The text to layout.
     */
    public TextLayout2( Shape2 parent, Text text )
    {
        super( parent, true, true );
        this.text = text;
    }

    @Override
    public int getX1()
    {
        return text.getX();
    }

    @Override
    public void setX1(int x)
    {
        // The offset is read before setComponentX changes getX(). Old x minus new x is then passed
        // as the width change, so moving x from 100 to 80 gives 20, the amount the left edge moved
        // outward.
        int movedPart = text.getX()-x;
        ColumnQueryFactory.setComponentX( text, x );
        ColumnQueryFactory.resizeComponentWidth( text, movedPart );
    }

    @Override
    public int getY1()
    {
        return text.getY();
    }

    @Override
    public void setY1(int y)
    {
        // As in setX1, the old y is read first. Moving y from 300 to 360 passes -60 as the height
        // change.
        int movedPart = text.getY()-y;
        ColumnQueryFactory.setComponentY( text, y );
        ColumnQueryFactory.resizeComponentHeight( text, movedPart );
    }

    @Override
    public int getX2()
    {
        return text.getX()+text.getWidth();
    }

    @Override
    public void setX2(int x)
    {
        // The change is new right edge minus current right edge. With x 100 and width 50,
        // setX2(200) passes 50 to resizeComponentWidth and leaves x untouched.
        int expanded = x-text.getX()-text.getWidth();
        ColumnQueryFactory.resizeComponentWidth( text, expanded );
    }

    @Override
    public int getY2()
    {
        return text.getY()+text.getHeight();
    }

    @Override
    public void setY2(int y)
    {
        int expanded = y-text.getY()-text.getHeight();
        ColumnQueryFactory.resizeComponentHeight( text, expanded );

    }

}
