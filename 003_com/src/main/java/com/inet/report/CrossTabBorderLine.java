/*
 * Represents a cross-tab border line cell for the export renderer. It has no sibling and no
 * offset, and its width and height come from the line widths of the horizontal and vertical border
 * lines it holds.
 */
package com.inet.report;

public class CrossTabBorderLine extends CellBase {

    private static final long serialVersionUID = -8130649391022477265L;

    CrossTabBorderLine( ExportRenderer renderer ) {
        super( 206, renderer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CellBase getSelf() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CellBase getSibling() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int getOffsetX() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int getOffsetY() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        // Width is the horizontal line's width, and 0 while no horizontal line is set; getHeight
        // does the same with the vertical line.
        return horizontalLine != null ? horizontalLine.getLineWidth() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        return verticalLine != null ? verticalLine.getLineWidth() : 0;
    }
}
