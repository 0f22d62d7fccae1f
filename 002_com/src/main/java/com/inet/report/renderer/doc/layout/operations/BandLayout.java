/*
 * Exposes a band element's bounds to the layout tree, reading them from the band and moving both
 * vertical edges up by the offset fixed at construction.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.BandElement;
import com.inet.report.renderer.doc.layout.LayoutElement;

public class BandLayout extends LayoutElement {

    private final BandElement band;

    private final int         bandOffset;

    public BandLayout( LayoutElement parent, BandElement element, int offset ) {
        super( parent, false, false );
        band = element;
        bandOffset = offset;
    }

    @Override
    public int getLeft() {
        return band.getX();
    }

    @Override
    public int getTop() {
        // With band Y 500 and offset 200, the top is 300 and Y2 is 300 plus the band height.
        return band.getY() - bandOffset;
    }

    @Override
    public int getX2() {
        return band.getX() + band.getWidth();
    }

    @Override
    public int getY2() {
        return band.getY() - bandOffset + band.getHeight();
    }

}
