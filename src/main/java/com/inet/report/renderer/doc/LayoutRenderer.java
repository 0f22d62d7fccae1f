package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.LayoutChunk;

/**
 * Formatted text output support
 */
public interface LayoutRenderer extends DocLayout
{

    /**
     * Draw a layout.
     *
     * @param chunk The LayoutChunk
     * @param indent The indent to apply on a page break.
     * @param height The height
     * @throws ReportException if an error occurs
     */
    void drawLayout( LayoutChunk chunk, int indent, int height ) throws ReportException;

    /**
     * Move to a point.
     *
     * @param indent The indent to apply on a page break.
     * @param offset The vertical offset to apply.
     */
    void moveTo( int indent, int offset );

    /**
     * Finishes the layout output.
     */
    void finishLayout();

}
