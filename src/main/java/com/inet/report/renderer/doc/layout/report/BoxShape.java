/*
 * Wraps a report Box as a layout shape whose four edge coordinates are read from and written to
 * the box itself, so any layout step that moves the shape moves the box. The start edges are
 * written through InternalAPI, while the end edges use the box's own setters.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Box;
import com.inet.report.InternalAPI;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class BoxShape extends LayouterShape {

    /**
     * The wrapped box; the shape keeps no coordinates of its own, so every getter returns the
     * box's current value.
     */
    private final Box box;

    public BoxShape( LayouterShape parent, Box box ) {
        super( parent, true, false );
        this.box = box;
    }

    @Override
    public int getX1() {
        return box.getX();
    }

    @Override
    public void setX1( int x1 ) {
        InternalAPI.setX( box, x1 );
    }

    @Override
    public int getY1() {
        return box.getY();
    }

    @Override
    public void setY1( int y1 ) {
        InternalAPI.setY( box, y1 );
    }

    @Override
    public int getX2() {
        return box.getX2();
    }

    @Override
    public void setX2( int x2 ) {
        box.setX2( x2 );
    }

    @Override
    public int getY2() {
        return box.getY2();
    }

    @Override
    public void setY2( int y2 ) {
        box.setY2( y2 );
    }

    public Box getBox() {
        return box;
    }
}
