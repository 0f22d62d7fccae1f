/*
 * Wraps a report Line as a layout shape and reports how much the line should count in horizontal
 * and vertical layout decisions. A line with equal start and end y is treated as horizontal and
 * anything else as vertical; along its direction the weight is its length, across it the weight
 * comes from the line width.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.InternalAPI;
import com.inet.report.Line;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class LineShape extends LayouterShape {

    /**
     * Multiplier for the line width in the cross weight, and also the smallest cross weight any
     * line gets.
     */
    public final static int MIN_LINE_FACTOR = 30;

    private final Line line;
    private final boolean horizontal;

    public LineShape( LayouterShape parent, Line line ) {
        super( parent, true, false );
        this.line = line;
        // The direction is fixed once here, so a later change of the y values through setY1 or
        // setY2 does not change which weight formula is used.
        if( line.getY() == line.getY2() ) {
            horizontal = true;
        } else {
            horizontal = false;
        }
    }

    @Override
    public int getHorizontalWeight() {
        if( horizontal ) {
            return line.getX2() - line.getX();
        } else {
            // Cross weight example: line width 3 gives 90, while width 0 still gives 30.
            return Math.max( line.getLineWidth() * MIN_LINE_FACTOR, MIN_LINE_FACTOR );
        }
    }

    @Override
    public int getVerticalWeight() {
        if( horizontal ) {
            return Math.max( line.getLineWidth() * MIN_LINE_FACTOR, MIN_LINE_FACTOR );
        } else {
            return line.getY2() - line.getY();
        }
    }

    @Override
    public int getX1() {
        return line.getX();
    }

    @Override
    public void setX1( int x1 ) {
        InternalAPI.setX( line, x1 );
    }

    @Override
    public int getY1() {
        return line.getY();
    }

    @Override
    public void setY1( int y1 ) {
        InternalAPI.setY( line, y1 );
    }

    @Override
    public int getX2() {
        return line.getX2();
    }

    @Override
    public void setX2( int x2 ) {
        line.setX2( x2 );
    }

    @Override
    public int getY2() {
        return line.getY2();
    }

    @Override
    public void setY2( int y2 ) {
        line.setY2( y2 );
    }

    public Line getLine() {
        return line;
    }
}
