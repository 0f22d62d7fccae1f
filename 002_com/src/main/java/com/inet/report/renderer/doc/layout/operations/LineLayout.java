/*
 * Adapts a line element to the layout tree with the same edge rules as a box, and reports a
 * preferred size that depends on its orientation. Whether the line has zero height and its border
 * line width are read once at construction, so later changes to its height do not alter them.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.controller.LineElement;
import com.inet.report.renderer.doc.layout.LayoutElement;

public class LineLayout extends LayoutElement {

    private final LineElement line;
    private final boolean     zeroHeight;
    private final int         lineWidth;

    public LineLayout( LayoutElement parent, LineElement element ) {
        super( parent, true, false );
        line = element;
        // A zero-height line is treated as horizontal by the preferred size methods.
        zeroHeight = line.getHeight() == 0;
        BorderStyle border = line.getBorderStyle();
        if( border != null ) {
            lineWidth = border.getLineWidth();
        } else {
            lineWidth = 0;
        }
    }

    @Override
    public int getLeft() {
        return line.getX();
    }

    @Override
    public void setLeft( int left ) {
        int offset = line.getX() - left;
        line.setX( left );
        line.setWidth( line.getWidth() + offset );
    }

    @Override
    public int getTop() {
        return line.getY();
    }

    @Override
    public void setTop( int top ) {
        int offset = line.getY() - top;
        line.setY( top );
        line.setHeight( line.getHeight() + offset );
    }

    @Override
    public int getX2() {
        return line.getX() + line.getWidth();
    }

    @Override
    public void setX2( int x2 ) {
        line.setWidth( x2 - line.getX() );
    }

    @Override
    public int getY2() {
        return line.getY() + line.getHeight();
    }

    @Override
    public void setY2( int y2 ) {
        line.setHeight( y2 - line.getY() );
    }

    @Override
    public int getPreferredWidth() {
        if( zeroHeight ) {
            return line.getWidth();
        }
        // A line with height gets a preferred width of 30 per unit of border width, and at least
        // 30. Border width 2 gives 60, and no border gives 30.
        return Math.max( lineWidth * 30, 30 );
    }

    @Override
    public int getPreferredHeight() {
        if( zeroHeight ) {
            // A horizontal line keeps its own width and gets the thickness-based value as its
            // preferred height instead.
            return Math.max( lineWidth * 30, 30 );
        }
        return line.getHeight();
    }

}
