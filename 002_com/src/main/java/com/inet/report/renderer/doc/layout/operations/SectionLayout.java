/*
 * Exposes a sub-report section's bounds to the layout tree, read straight from the section without
 * any offset. The builder pushes it as a container, and bands placed directly inside it get a band
 * offset of zero.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.SubReportLayout;
import com.inet.report.renderer.doc.layout.LayoutElement;

public class SectionLayout extends LayoutElement {

    private final SubReportLayout section;

    public SectionLayout( LayoutElement parent, SubReportLayout element ) {
        super( parent, false, false );
        section = element;
    }

    @Override
    public int getLeft() {
        return section.getX();
    }

    @Override
    public int getTop() {
        return section.getY();
    }

    @Override
    public int getX2() {
        return section.getX() + section.getWidth();
    }

    @Override
    public int getY2() {
        return section.getY() + section.getHeight();
    }

}
