package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.doc.controller.CrossTabDocController;

import java.awt.Rectangle;

/**
 * Renders a crosstab by using the cross-tab specific renderer supplied by the preview
 * controller.
 */
public class CrossTabRenderer extends CrossTabBlockRenderer
{

    /**
     * the controller used for actual rendering
     */
    final private CrossTabDocController gridRenderer;

    private final CrossTab              crossTab;

    /**
     * Creates a new renderer
     *
     * @param crossTab the cross-tab element
     * @param model the cross-tab model
     * @param controller the controller to use
     */
    public CrossTabRenderer( CrossTab crossTab, CrossTabModel model, CrossTabDocController controller )
    {
        super( model );
        this.crossTab = crossTab;
        gridRenderer = controller;
    }

    /**
     * Renders a cross-tab block
     *
     * @param grid the block
     * @param x the x-offset for rendering
     * @param y the y-offset for rendering
     * @return the height of the block including additional insets
     * @throws ReportException if rendering fails
     */
    @Override
    protected int renderBlock( CrossTabGrid grid, int x, int y ) throws ReportException
    {
        beginRender( grid, x, y );

        renderCells( grid );
        endRender();

        int height = grid.getHeight();
        // An empty block adds no extra height, so the paginator does not count it as rendered.
        if( height == 0 )
        {
            return 0;
        }
        // getExtraHeight adds the controller's extra space per crosstab to the grid's own height.
        return height + gridRenderer.getExtraHeight( crossTab );
    }

    /**
     * Called at the start of rendering a cross-tab.
     *
     * @param grid the cross-tab block to be rendered
     * @param x the x-offset
     * @param y the y-offset
     */
    void beginRender( CrossTabGrid grid, int x, int y )
    {
        gridRenderer.beginCrossTab( x, y, grid.getColumnWidths(), grid.getRowHeights(), grid.getRenderContext(), ElementVisibility.isVisible( crossTab ),
                ElementVisibility.isSuppressed( crossTab ) );
    }

    /**
     * Called by {@link #renderBlock(CrossTabGrid, int, int)} at the end of rendering a cross-tab.
     */
    void endRender()
    {
        gridRenderer.endCrossTab();
    }

    /**
     * Renders the cells for this block. To render each row, the renderer's {@link CrossTabDocController#beginRow} and
     * {@link CrossTabDocController#endRow} methods are called. At the start and end of the rendering process, no
     * additional {@link CrossTabDocController#beginRow} or {@link CrossTabDocController#endRow} calls happen.
     *
     * @param grid the grid to be rendered
     * @throws ReportException if rendering fails
     */
    void renderCells( CrossTabGrid grid ) throws ReportException
    {
        int[] rowHeights = grid.getRowHeights();
        int[] colWidths = grid.getColumnWidths();
        // The loops assume both arrays are non-null; a grid that overflowed in either direction
        // has null arrays here.
        for( int row = 0; row < rowHeights.length; row++ )
        {
            gridRenderer.beginRow();
            for( int col = 0; col < colWidths.length; col++ )
            {
                // Cells covered by a span return null and are skipped, so each span is emitted
                // once at its origin.
                CrossTabCell cell = grid.getCell( col, row );
                if( cell != null )
                {
                    RenderTarget borderTarget = createRenderTarget( cell );
                    if( cell instanceof CrossTabDescriptionCell )
                    {
                        CrossTabDescriptionCell dc = (CrossTabDescriptionCell) cell;
                        CrossTabDescriptionSection dsection = dc.getDescriptionSection();
                        gridRenderer.renderDescriptionSection( dsection, 0, 0,
                                dc.getColumnSpan(), dc.getRowSpan(), dc.getHeight(), borderTarget );
                    }
                    else if( cell instanceof CrossTabSpanCell )
                    {
                        CrossTabSpanCell dsc = (CrossTabSpanCell) cell;
                        int colSpan = dsc.getColumnSpan();
                        int rowSpan = dsc.getRowSpan();
                        // The span's size is the sum of the widths and heights it covers in the
                        // block. For example, at col 1 with colSpan 2 it sums indices 1 and 2.
                        int cellWidth = ArrayUtil.sum( colWidths, col, col + colSpan );
                        int cellHeight = ArrayUtil.sum( rowHeights, row, row + rowSpan );
                        // if the cell ends in the last column or row of the block, its right or bottom
                        // padding is subtracted from the resulting element size
                        if( col + colSpan - 1 == colWidths.length - 1 )
                        {
                            cellWidth -= dsc.getRightPadding();
                        }
                        if( row + rowSpan - 1 == rowHeights.length - 1 )
                        {
                            cellHeight -= dsc.getBottomPadding();
                        }
                        // The element is laid out temporarily at the span's size, and
                        // restoreBounds puts the original bounds back after rendering.
                        Rectangle rect = dsc.getElementBounds();
                        Element element = dsc.layoutElement( rect.x, rect.y, cellWidth, cellHeight );
                        gridRenderer.renderElement( element, col, row, dsc.getColumnSpan(),
                                dsc.getRowSpan(), borderTarget, dsc.getInsets() );
                        dsc.restoreBounds( rect );
                    }
                    else if( cell instanceof CrossTabElementCell )
                    {
                        CrossTabElementCell ec = (CrossTabElementCell) cell;
                        gridRenderer.renderElement( ec.getElement(), col, row, 1, 1, borderTarget, ec.getInsets() );
                    }
                }
            }
            gridRenderer.endRow();
        }
    }

}
