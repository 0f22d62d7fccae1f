/*
 * Adapts a box element to the layout tree, reading and writing its bounds through the box's X, Y,
 * width and height. Moving the left or top edge keeps the opposite edge in place by changing the
 * width or height by the same amount. Setting X2 or Y2 changes only the size.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.BoxElement;
import com.inet.report.renderer.doc.layout.LayoutElement;

public class BoxLayout2 extends LayoutElement {

    private final BoxElement box;

    public BoxLayout2( LayoutElement parent, BoxElement element ) {
        super( parent, true, false );
        box = element;
    }

    @Override
    public int getLeft() {
        return box.getX();
    }

    @Override
    public void setLeft( int left ) {
        // Left 100 with width 50 moved to 80 gives offset 20 and width 70, so the right edge stays
        // at 150.
        int offset = box.getX() - left;
        box.setX( left );
        box.setWidth( box.getWidth() + offset );
    }

    @Override
    public int getTop() {
        return box.getY();
    }

    @Override
    public void setTop( int top ) {
        int offset = box.getY() - top;
        box.setY( top );
        box.setHeight( box.getHeight() + offset );
    }

    @Override
    public int getX2() {
        return box.getX() + box.getWidth();
    }

    @Override
    public void setX2( int x2 ) {
        box.setWidth( x2 - box.getX() );
    }

    @Override
    public int getY2() {
        return box.getY() + box.getHeight();
    }

    @Override
    public void setY2( int y2 ) {
        box.setHeight( y2 - box.getY() );
    }

}
