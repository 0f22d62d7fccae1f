package com.inet.report;

import java.io.PrintWriter;

/**
 * Element of a CrossTabLayout which is a reference to an other element to
 * describe merged columns. This element should always have a primary element.
 */
public class LinkedLayoutElement extends CrossTabLayoutElement {
    /**
     * Serves as both root and primary element, so it must be set before getWidth or getHeight is
     * called.
     */
    CrossTabLayoutElement linkedElement;

    LinkedLayoutElement(CrossTabLayout rc) {
        super(205, rc);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CrossTabLayoutElement getRootElement() {
        return linkedElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CrossTabLayoutElement getPrimaryElement() {
        return linkedElement;
    }

    @Override
    int getBaseWidth() {
        // A linked cell has no size of its own; getWidth and getHeight take any size from the
        // root.
        return 0;
    }

    @Override
    int getBaseHeight() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        CrossTabLayoutElement root = getRootElement();
        // use the base width of the root element if it lies in another row
        // but the same column
        return (root.row != row && (root.row == row || root.column == column)) ? root.getBaseWidth() : getBaseWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        CrossTabLayoutElement root = getRootElement();
        // The condition reduces to: root in the same row but another column. In that case the
        // root's base height is used, otherwise 0.
        return (root.column != column && (root.row == row || root.column == column)) ? root.getBaseHeight()
                : getBaseHeight();
    }

    @Override
    void writeDebug(PrintWriter out, int deep) {
    }
}
