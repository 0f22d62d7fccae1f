/*
 * Wraps a FieldElement as a layout shape whose edges map to the field's position and size. Moving
 * a start edge also resizes the field so the opposite edge stays where it was, and moving an end
 * edge only resizes, so each edge can be changed on its own.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.FieldElement;
import com.inet.report.InternalAPI;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class FieldElementShape extends LayouterShape {

    private final FieldElement field;

    public FieldElementShape( LayouterShape parent, FieldElement field ) {
        super( parent, true, true );
        this.field = field;
    }

    @Override
    public int getX1() {
        return field.getX();
    }

    @Override
    public void setX1( int x1 ) {
        // Keeps the right edge fixed: for example x 100, width 50 and setX1(80) give a difference
        // of 20, so the width becomes 70 and the right edge stays at 150.
        int widthDiff = field.getX() - x1;
        InternalAPI.setX( field, x1 );
        InternalAPI.resizeWidth( field, widthDiff );
    }

    @Override
    public int getY1() {
        return field.getY();
    }

    @Override
    public void setY1( int y1 ) {
        int heigthDiff = field.getY() - y1;
        InternalAPI.setY( field, y1 );
        InternalAPI.resizeHeight( field, heigthDiff );
    }

    @Override
    public int getX2() {
        return field.getX() + field.getWidth();
    }

    @Override
    public void setX2( int x2 ) {
        // The difference between the new and the current right edge is added to the width; the
        // left edge is unchanged.
        int widthDiff = x2 - field.getX() - field.getWidth();
        InternalAPI.resizeWidth( field, widthDiff );
    }

    @Override
    public int getY2() {
        return field.getY() + field.getHeight();
    }

    @Override
    public void setY2( int y2 ) {
        // As in setX2, only the height changes, so the top edge stays in place.
        int heightDiff = y2 - field.getY() - field.getHeight();
        InternalAPI.resizeHeight( field, heightDiff );
    }

    public FieldElement getField() {
        return field;
    }
}
