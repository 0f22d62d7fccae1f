package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellFormat;

import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

/**
 * Encapsulates the renderer-specific rendering operations needed to render a cross-tab.
 */
public interface CrossTabRenderTarget
{

    /**
     * Renders a single element.
     */
    public void renderElement( @Nonnull Element element ) throws ReportException;

    /**
     * Draws a grid line for the cross-tab.
     */
    public void drawGridLine( Line2D line, CrossTabGridLineFormat format );

    /**
     * Renders a description section of a cross-tab cell.
     *
     * @param section    The description section to render
     * @param startY     Y position used for the elements of the section
     * @param cellFormat Cell format for style resolution
     * @param offsetX    X offset added to the elements
     * @param offsetY    Y offset added to the elements
     */
    public void renderDescriptionSection( CrossTabDescriptionSection section, int startY,
                                          CellFormat cellFormat, int offsetX, int offsetY ) throws ReportException;

    /**
     * Fills a shape with the given color.
     */
    public void fillShape( Shape shape, int color );

    /**
     * Renders a cross-tab element. Returns the consumed height.
     */
    public int renderCrossTab( int x, int y, int width, int height, @Nonnull CrossTab ct ) throws ReportException;

    /**
     * Sets up the rendering context.
     */
    public void initGraphics();

    /**
     * Called when a document starts. The graphics target does nothing here.
     */
    public void onDocumentStart();

    /**
     * Called when a document ends. The graphics target does nothing here.
     */
    public void onDocumentEnd();

    /**
     * Paints all grid lines collected since the last flush. The graphics target also disposes its
     * graphics here, so this call must come last for a cross-tab.
     */
    public void flushGridLines();
}
