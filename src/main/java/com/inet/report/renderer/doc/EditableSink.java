package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.LayoutElement;

/**
 * A sink that supports drawing of elements with offsets.
 *
 */
public interface EditableSink
    extends LayoutSink

{
    /**
     * Render a layout element
     * @param obj LayoutElement to render
     * @param area area where the element is rendered
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void renderElement( LayoutElement obj, int area )
        throws ReportException;

    /**
     * Set the offset for the next printed element
     * @param x x offset
     * @param y y offset
     */
    public void setOffset( int x, int y );

    /**
     * To be called when finished to print a LayoutElement
     */
    public void finishElement();
}
