/*
 * Exposes a GroupOperation's bounds as a Shape2 with read-only edges computed from its x, y, width
 * and height; LayoutBuilder pushes it as the container for a group, and a band nested directly
 * inside it is built with no page offset.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.GroupOperation;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Tuning for the Element Operation
 */
public class ElementOperation extends Shape2
{

    private final GroupOperation element;

    /**
     * Constructor
     *
     * @param parent The parent of the operation
     * @param element the operation
     */
    public ElementOperation( Shape2 parent, GroupOperation element )
    {
        super( parent, false, false );
        this.element = element;
    }

    @Override
    public int getX1()
    {
        return element.getX();
    }

    @Override
    public int getY1()
    {
        return element.getY();
    }

    @Override
    public int getX2()
    {
        return element.getX() + element.getWidth();
    }

    @Override
    public int getY2()
    {
        return element.getY() + element.getHeight();
    }
}
