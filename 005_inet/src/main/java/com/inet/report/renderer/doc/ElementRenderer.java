package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.LayoutChunk;

/**
 * Renderer interface for element based formats.
 */
public interface ElementRenderer extends ContentBuilder
{

    /**
     * Draws an element.
     *
     * @param element The element to draw.
     * @param x x position
     * @param y y position
     * @throws ReportException when something write wrong.
     */
    void drawElement( LayoutChunk element, int x, int y ) throws ReportException;

    /**
     * Moves the cursor to a new position.
     *
     * @param x new x position
     * @param y new y position
     */
    void moveCursor( int x, int y );

    /**
     * Ends building section content.
     */
    void endSection();
}
