package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.AbstractLineElement;
import com.inet.report.Element;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.layout.HtmlItem;
import com.inet.report.renderer.base.ElementChunk;
import com.inet.report.renderer.base.FieldChunk;
import com.inet.report.renderer.base.LineRenderer;
import com.inet.report.renderer.base.RangeHolder;
import com.inet.report.renderer.doc.CellBorder;

import java.awt.Image;
import java.awt.Rectangle;

import javax.annotation.Nonnull;

/**
 * Callback methods to execute the render operations.
 */
abstract class RenderCallbacks {
    /**
     * Start a new container operation stack.
     *
     * @param containerOperations the operations of the new container
     */
    abstract void beginContainer( @Nonnull OperationStack containerOperations );

    /**
     * Close the container.
     */
    abstract void endContainer();

    /**
     * Starts a new row.
     *
     * @param row the row
     */
    abstract void beginRow( GridRow row );

    /**
     * Ends a row.
     *
     * @param row the current row
     */
    abstract void endRow( GridRow row );

    /**
     * Starts a new cell.
     */
    abstract void beginCell();

    /**
     * Ends a cell.
     */
    abstract void endCell();

    /**
     * Marks the given range at a y position.
     *
     * @param rangeHolder the range
     * @param y the y position
     */
    abstract void markRange( RangeHolder rangeHolder, int y );

    /**
     * Marks the given range at a x and y position.
     *
     * @param rangeHolder the range
     * @param x the x position
     * @param y the y position
     */
    abstract void markRange( RangeHolder rangeHolder, int x, int y );

    /**
     * Closes open indention levels.
     *
     * @param nIndent indent for close the lists
     * @param startPageNr the start page number
     * @param headLevel indent level for the header
     */
    abstract void closeIndents( int nIndent, int startPageNr, int headLevel );

    /**
     * Flushes all open elements.
     */
    abstract void flush();

    /**
     * Indents the given range.
     *
     * @param rangeHolder the range
     * @param indent the indent
     */
    abstract void indentRange( RangeHolder rangeHolder, int indent );

    /**
     * Adds a line element.
     *
     * @param x x position
     * @param y y position
     * @param width width
     * @param sectionRealHeight height
     * @param margin the line element
     * @param isGroup flag passed with the line
     */
    abstract void addLineElement( int x, int y, int width, int sectionRealHeight, AbstractLineElement margin,
                     boolean isGroup );

    /**
     * Adds a line element with the given line renderer.
     *
     * @param lineRenderer the line renderer
     * @param element the line element
     * @throws ReportException if any error occurs
     */
    abstract void addLineSegment( @Nonnull LineRenderer lineRenderer, int x1, int y1, int x2, int y2,
                              @Nonnull AbstractLineElement element ) throws ReportException;

    /**
     * Adds a line.
     *
     * @param x1 left point
     * @param y1 top point
     * @param x2 right point
     * @param y2 bottom point
     * @param line the line to be written on the layout
     * @param topOfSection flag passed with the line
     */
    abstract void addLine( int x1, int y1, int x2, int y2, @Nonnull Line line,
                           boolean topOfSection );

    /**
     * @param subreport the subreport to write
     */
    abstract void addSubreport( Subreport subreport );

    /**
     * @param renderModeFlags format hint
     */
    abstract void setFlags( int renderModeFlags );

    /**
     * All open operation should be closed.
     */
    abstract void finish();

    /**
     * Generates an operation for the given chunk.
     *
     * @param chunk    the chunk that should be written on the render result
     * @param sectionY the current section coordinates
     * @param context  the layout context
     * @return the last position on the X axis
     * @throws ReportException if an exception occurs
     */
    abstract int addField( FieldChunk chunk, int sectionY, LayoutContext context )
        throws ReportException;

    /**
     * Generates an operation for the given chunk.
     *
     * @param htmlChunk the chunk that should be written to the render result
     * @param sectionY  the current section coordinates
     * @param context   the layout context
     * @return the last position on the X axis
     * @throws ReportException if an exception occurs
     */
    abstract int addElement(
                                     ElementChunk<? extends Element> htmlChunk,
                                     int sectionY, LayoutContext context )
        throws ReportException;

    /**
     * Writes an html item into the current layout.
     *
     * @param htmlItem the item
     * @param sectionY last section position top coordinate
     */
    abstract void addHtmlItem( @Nonnull HtmlItem htmlItem, int sectionY, int height, int width );

    /**
     * Generates an operation for an image.
     *
     * @param chunk    the image
     */
    abstract void addImage( Image chunk, byte[] rawImageData, String imageFormatName, Rectangle w2D, Rectangle clipBounds, CellBorder b, String hyperlink,
                           String snapshotID );

    /**
     * Creates a target for painting into the given area.
     *
     * @param x x to start the elements
     * @param y y to start the elements
     * @param width the width of the area
     * @param height the element height
     * @param border the border settings
     * @param context the graphics
     * @return the paint target
     */
    abstract PaintTarget createPaintTarget( int x, int y, int width, int height, CellBorder border, final BufferedGraphics2D context,
                                   final String hyperlink, final String clickableId );

    /**
     * Adds a link area.
     *
     * @param x x of the area
     * @param y y of the area
     * @param width the width of the area
     * @param height the height of the area
     */
    abstract void addLink( int x, int y, int width, int height,
                         final String hyperlink, final String clickableObjectID );

    /**
     * Adds a paint target for the given element.
     *
     * @param target the paint target
     * @param ref the element
     * @param overflow the overflow value
     */
    abstract void addPaintTarget( @Nonnull PaintTarget target, @Nonnull Element ref, int overflow );

    /**
     * Begins a page.
     */
    abstract void beginPage();

    /**
     * Ends a page.
     */
    abstract void endPage();

    /**
     * Skips writing for the given count of sections.
     *
     * @param sectionCount the number of sections to skip
     */
    void skip( int sectionCount ) {
        // nothing to do by default
    }
}
