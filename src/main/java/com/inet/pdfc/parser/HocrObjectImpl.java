/*
 * Holds the id and bounding box that the parser sets.
 */
package com.inet.pdfc.parser;

import java.awt.Rectangle;

public class HocrObjectImpl implements HocrObject {

    private String id;
    private Rectangle area;


    void setId(String id) {
        this.id = id;
    }

    void setArea(Rectangle area) {
        this.area = area;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Rectangle getArea() {
        // Returns a copy, so callers cannot move the stored box; throws NullPointerException while
        // no box has been set.
        return new Rectangle(area);
    }
}
