package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.ExtendedAdornment;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Target for the rendering of elements into the document.
 */
public interface RenderSink
{

    /**
     * Tell the render that an new table starts now.
     *
     * @param x the left position
     * @param y the top position
     * @param colWidths the width of all table columns
     * @param rowHeights the height of all table rows
     * @param style the style
     * @param url the URL
     * @param target the link target
     */
    void startTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment style, String url, String target );

    /**
     * Tell the writer to store a marked page end in the document.
     */
    void endPage();

    /**
     * Force the render to send the current state to the writer.
     */
    void flush();

    /**
     * Tell the writer that a row is finished.
     */
    void endRow();

    /**
     * Write a element into the document.
     *
     * @param el The element to add
     * @param x the element's x-position
     * @param y the element's y-position
     * @param width the cell width
     * @param height the cell heights
     * @param adornment the style information needed to render the cell
     * @param insets the padding if used
     * @throws ReportException on error
     */
    void addElement( @Nonnull Element el, int x, int y, int width, int height, ExtendedAdornment adornment,
                     @Nonnull Insets insets ) throws ReportException;

    /**
     * Render a crosstab.
     *
     * @param ct the crosstab to render
     * @return the layout result
     */
    int layoutCrossTab( CrossTab ct );

    /**
     * Layout the Crosstab description section.
     *
     * @param descriptionSection the section
     * @param x the x-position of the top left corner
     * @param y the y-position of the top left corner
     * @param width the width of the section
     * @param height the heights of the section
     * @param areaHeight the total height of the area
     * @param adornment the ExtendedAdornment for this area.
     * @throws ReportException on error
     */
    void addCrossTabSection( @Nonnull CrossTabDescriptionSection descriptionSection, int x, int y, int width,
                             int height, int areaHeight, @Nonnull ExtendedAdornment adornment )
                                     throws ReportException;

}
