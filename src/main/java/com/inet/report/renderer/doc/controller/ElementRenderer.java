package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * A {@link ElementRenderer} is used to render elements, crosstabs and more to
 * a document format like HTML, PDF or postscript.
 *
 */
public interface ElementRenderer {

    /**
     * Start a new page so the document is large enough to draw at coordinates x and y.
     *
     * @param pageLeft the left absolute position of the page in twips
     * @param pageTop the top absolute position of the page in twips
     * @param reportPage the page information
     * @param unknownGroupCount an array with the absolute page counts per group.
     *               A group is unknown if the page number of that group was not
     *               yet known while rendering the first page. If the page is
     *               written in background, this array is used to overwrite the
     *               background written page with the correct number.
     * @param pageSize the style of the page
     * @param anchorName bookmark for html document
     * @param anchorDescription toc description for html document
     */
    void addPage( int pageLeft, int pageTop, int[] reportPage, int[] unknownGroupCount, DocStyle pageSize, String anchorName,
                  String anchorDescription );

    /**
     * Signal the start of the page. This method is called in case of a table
     * base rendering to reset the cell rendering context.
     *
     */
    void startPage();

    /**
     * Ends a page in the document.
     */
    void endPage();

    /**
     * Finish the rendering of the document and add eventually missing documents
     * parts at the end of the document.
     */
    void finishDocument();

    /**
     * Add the prepared rendered element. The element was rendered to another
     * {@link ElementRenderer} that was handled like an image so we can call a
     * method here to add that image rendered element. The result is added at
     * the given top-left position and the size is normally fit to the size of
     * the added element, so that 1 dot added has the width of one pixel.
     *
     * @param element the reated element that as rendered to the paint as image
     * @param x1 the target left edge of the element
     * @param y1 the target top edge of the element
     * @param x2 the target right edge of the element
     * @param y2 the target bottom edge of the element
     * @param cell the cell format
     * @param insets the insets on the element borders
     * @throws ReportException thrown while insert the rendered element.
     */
    void renderElementAt( @Nonnull Element element, int x1, int y1, int x2, int y2, CellFormat cell, @Nonnull Insets insets ) throws ReportException;

    /**
     * Render the given description section to the output target.
     * 
     * @param section the section that should be rendered
     * @param x1 the logical twip left edge of the section bounds
     * @param width the width in twips
     * @param y1 the logical twip top edge of the section bounds
     * @param height the height in twips
     * @param image the index of the image that represents the section
     * @param cell the table border and filling depending on the previous and next table cells.
     * @throws ReportException thrown while insert the rendered element.
     */
    void renderDescriptionSection( @Nonnull CrossTabDescriptionSection section, int x1, int width, int y1, int height, int image, @Nonnull CellFormat cell )
            throws ReportException;

    /**
     * Returns the minimal crosstab height for this crosstab. Every crosstab cell has a minimum and is added up and returned here.
     *
     * @param crosstab the crosstab to compute height
     * @return a cell with minimal cell height
     */
    int getCrossTabHeight( CrossTab crosstab );

}
