/*
 * Adapts a textbox to the layout tree with the same edge rules as a box. Moving the left or top
 * edge preserves the right or bottom edge, and setting X2 or Y2 changes only the size. The builder
 * reads the wrapped textbox through getCell so it can copy it when it splits a cell into pieces.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.TextboxLayout;
import com.inet.report.renderer.doc.layout.LayoutElement;

public class CellLayout extends LayoutElement {

    private final TextboxLayout cell;

    public CellLayout( LayoutElement parent, TextboxLayout element ) {
        super( parent, true, true );
        cell = element;
    }

    @Override
    public int getLeft() {
        return cell.getX();
    }

    @Override
    public void setLeft( int left ) {
        int offset = cell.getX() - left;
        cell.setX( left );
        cell.setWidth( cell.getWidth() + offset );
    }

    @Override
    public int getTop() {
        return cell.getY();
    }

    @Override
    public void setTop( int top ) {
        int offset = cell.getY() - top;
        cell.setY( top );
        cell.setHeight( cell.getHeight() + offset );
    }

    @Override
    public int getX2() {
        return cell.getX() + cell.getWidth();
    }

    @Override
    public void setX2( int x2 ) {
        // The gap between the current and the requested right edge is taken off the width, which
        // leaves the width at x2 minus X.
        int offset = cell.getX() + cell.getWidth() - x2;
        cell.setWidth( cell.getWidth() - offset );
    }

    @Override
    public int getY2() {
        return cell.getY() + cell.getHeight();
    }

    @Override
    public void setY2( int y2 ) {
        int offset = cell.getY() + cell.getHeight() - y2;
        cell.setHeight( cell.getHeight() - offset );
    }

    public TextboxLayout getCell() {
        return cell;
    }

}
