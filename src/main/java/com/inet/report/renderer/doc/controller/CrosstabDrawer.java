package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

/**
 * This class is used to draw the components of a Crosstab into a report so a classic layout strategy can be
 * used.
 */
public interface CrosstabDrawer
{

    /**
     * Draws an element.
     * 
     * @param elem the element to draw.
     * @throws ReportException if the drawing fails.
     */
    public void draw( @Nonnull Element elem ) throws ReportException;

    /**
     * Draws grid lines
     * 
     * @param posLine the line to be rendered.
     * @param lineFormat the line format.
     */
    public void draw( Line2D posLine, CrossTabGridLineFormat lineFormat );

    /**
     * Draws descriptors corresponding to a crosstab
     * 
     * @param dir which description section
     * @param idx where the values are from
     * @param value to draw
     * @param x left position of the box in which the value should be put
     * @param y top position of the box in which the value should be put
     * @throws ReportException if the drawing fails.
     */
    public void draw( CrossTabDescriptionSection dir, int idx, CellAdornment value, int x, int y )
            throws ReportException;

    /**
     * fills a polygon.
     * 
     * @param shape the polygon
     * @param color fill color
     */
    public void fill( Shape shape, int color );

    /**
     * Draws the crosstab and the background of all boxes
     * 
     * @param x the size of the maximal left descriptor column.
     * @param y the size of the maximal top descriptor row.
     * @param lastRow the index of the end row of the section that will be rendered next.
     * @param lastColumn the index of the end column of the section that will be rendered next.
     * @param crosstab the crosstab to be rendered.
     * @return the height of the top border box
     * @throws ReportException if the drawing fails.
     */
    public int drawBoxBackground( int x, int y, int lastRow, int lastColumn, @Nonnull CrossTab crosstab )
            throws ReportException;

    /**
     * Called before the Crosstab will be rendered;
     */
    public void beforeCrosstab();

    /**
     * Called before the inner grid lines will be rendered;
     */
    public void beforeGridLines();

    /**
     * Called before the elements will be rendered;
     */
    public void beforeElements();

    /**
     * Called after the Crosstab is rendered;
     */
    public void afterCrosstab();
}
