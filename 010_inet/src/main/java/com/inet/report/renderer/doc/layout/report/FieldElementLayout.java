/*
 * Wraps a FieldElement as a Shape2 in which moving one edge leaves the opposite edge fixed.
 * Setting x1 or y1 moves the element and changes its size by the same amount, while setting x2 or
 * y2 changes only the size.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.ColumnQueryFactory;
import com.inet.report.FieldElement;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Field element.
 */
public class FieldElementLayout extends Shape2
{
    private final FieldElement fieldElement;

    public FieldElementLayout( Shape2 parent, FieldElement fieldElement )
    {
        super( parent, true, true );
        this.fieldElement = fieldElement;
    }

    @Override
    public int getX1()
    {
        return fieldElement.getX();
    }

    @Override
    public void setX1( int x )
    {
        // The delta must be taken before moving. E.g. x 100, width 500, setX1(80): delta is 20,
        // the width becomes 520 and the right edge stays at 600.
        int delta = fieldElement.getX() - x;
        ColumnQueryFactory.setX(fieldElement, x);
        ColumnQueryFactory.addWidth(fieldElement, delta);
    }

    @Override
    public int getY1()
    {
        return fieldElement.getY();
    }

    @Override
    public void setY1( int y )
    {
        int delta = fieldElement.getY() - y;
        ColumnQueryFactory.setY(fieldElement, y);
        ColumnQueryFactory.addHeight(fieldElement, delta);
    }

    @Override
    public int getX2()
    {
        return fieldElement.getX() + fieldElement.getWidth();
    }

    @Override
    public void setX2( int x2 )
    {
        // E.g. x 100, width 500, setX2(700): delta is 100, giving width 600.
        int delta = x2 - fieldElement.getX() - fieldElement.getWidth();
        ColumnQueryFactory.addWidth(fieldElement, delta);
    }

    @Override
    public int getY2()
    {
        return fieldElement.getY() + fieldElement.getHeight();
    }

    @Override
    public void setY2( int y2 )
    {
        int delta = y2 - fieldElement.getY() - fieldElement.getHeight();
        ColumnQueryFactory.addHeight(fieldElement, delta);
    }
}
