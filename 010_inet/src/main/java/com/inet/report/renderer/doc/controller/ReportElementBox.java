package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.LayoutElement;
import com.inet.report.renderer.doc.FixedSink;

/**
 * A layout operation that draws a report element.
 *
 */
public class ReportElementBox extends FixedLayoutOperation {

    /**
     * Immutable: the element, position and padding are fixed at creation and passed unchanged to
     * drawElement.
     */
    private final LayoutElement element;

    private final int            x;

    private final int            y;

    private final int            padding;

    /**
     * @param element the element to render
     * @param x the x top-left position
     * @param y the y top-left position
     * @param padding the text padding
     */
    public ReportElementBox( LayoutElement element, int x, int y, int padding ) {
        this.element = element;
        this.x = x;
        this.y = y;
        this.padding = padding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( FixedSink sink ) throws ReportException {
        sink.drawElement( element, x, y, padding );
    }

    /**
     * @return the element to layout
     */
    public LayoutElement getLayoutElement() {
        return element;
    }

}
