/*
 * Draws one slice computed by CrosstabGridLayout into an ElementRenderer. drawTable passes the
 * position, column widths, row heights, style, hyperlink and tooltip to addPage, walks the grid
 * with paintCells, and then calls endPaint. In paintCells the renderer receives endPage before
 * each row and finishDocument after it. Each cell is handed over by type: a description section, a
 * label turned into an element sized by its spanned columns and rows, or a body element.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.controller.ElementRenderer;

import java.awt.Rectangle;

/**
 * Implementation of the {@link CrossTabLayout} that writes the crosstab directly into a
 * {@link ElementRenderer}.
 *
 */
public class CrosstabPainter extends CrossTabLayout {

    /**
     * Creates a new CrosstabPainter.
     *
     * @param table
     *            the table element to serialize.
     * @param grid
     *            the table grid to serialize.
     * @param painter
     *            the target for the contents of the table.
     */
    public CrosstabPainter( CrossTab table, CrossTabModel grid, ElementRenderer painter ) {
        super( grid );
        this.table = table;
        this.painter = painter;
    }

    private final ElementRenderer painter;

    private final CrossTab table;

    /**
     * {@inheritDoc}
     */
    @Override
    protected int drawTable( CrosstabGridLayout segment, int x, int y ) throws ReportException {
        // Order matters here: the grid sizes are registered first, the cells next, and startPage
        // through endPaint last.
        paintLayoutBounds( segment, x, y );

        paintCells( segment );

        endPaint();
        int height = segment.getHeight();
        // A slice with no height reports 0. Otherwise the renderer's extra height for this table
        // is added to the slice height.
        if ( height == 0 ) {
            return 0;
        }
        return height + painter.getCrossTabHeight( table );
    }

    void paintLayoutBounds( CrosstabGridLayout segment, int x, int y ) {
        painter.addPage( x, y, segment.getColumnWidths(), segment.getRowHeights(), segment.getDocumentController(), RenderingHelper.getHyperlinkUrl( table ),
                RenderingHelper.getToolTipsText( table ) );
    }

    void endPaint() {
        painter.startPage();
    }

    /**
     * Renders the content of the crosstab table.
     *
     * @param segment
     *            the crosstab style.
     * @throws ReportException
     *             if a label could not be rendered.
     */
    void paintCells( CrosstabGridLayout segment ) throws ReportException {
        final int[] rowHeights = segment.getRowHeights();
        final int[] columnWidths = segment.getColumnWidths();
        // Positions where cellAt gives null are skipped.
        for ( int row = 0; row < rowHeights.length; row++ ) {
            painter.endPage();
            for ( int column = 0; column < columnWidths.length; column++ ) {
                CrossTabCell cell = segment.cellAt( column, row );
                if ( cell != null ) {
                    CellFormat customCell = createGridLines( cell );
                    if ( cell instanceof CrossTabDescriptionCell ) {
                        CrossTabDescriptionCell descriptionCell = (CrossTabDescriptionCell)cell;
                        CrossTabDescriptionSection descriptionSection = descriptionCell.getDescriptionSection();
                        painter.addDescriptionSection( descriptionSection, 0, 0, descriptionCell.getColumnSpan(), descriptionCell.getRowSpan(),
                                descriptionCell.getHeight(), customCell );
                    } else if ( cell instanceof CrossTabLabel ) {
                        CrossTabLabel labelCell = (CrossTabLabel)cell;
                        int columnSpan = labelCell.getColumnSpan();
                        int rowSpan = labelCell.getRowSpan();
                        // Label size is the sum of the spanned widths and heights, with an
                        // exclusive end index. Example: widths 20, 30 and 40 with a label at
                        // column 1 spanning 2 give 70. Because that label ends on the last column,
                        // its right line width is subtracted; the bottom line is handled the same
                        // way on the last row.
                        int width = CrossTabArrays.sum( columnWidths, column, column + columnSpan );
                        int height = CrossTabArrays.sum( rowHeights, row, row + rowSpan );
                        if ( column + columnSpan - 1 == columnWidths.length - 1 ) {
                            width -= labelCell.getRightLineWidth();
                        }
                        if ( row + rowSpan - 1 == rowHeights.length - 1 ) {
                            height -= labelCell.getBottomLineWidth();
                        }
                        // The bounds read before createElement are set back on the label
                        // afterwards.
                        Rectangle bounds = labelCell.getBounds();
                        Element element = labelCell.createElement( bounds.x, bounds.y, width, height );
                        painter.addElement( element, column, row, labelCell.getColumnSpan(), labelCell.getRowSpan(), customCell, labelCell.getInsets() );
                        labelCell.setBounds( bounds );
                    } else if ( cell instanceof CrossTabCell2 ) {
                        CrossTabCell2 elementCell = (CrossTabCell2)cell;
                        // Body element cells are always placed with a span of one column and one
                        // row.
                        painter.addElement( elementCell.getElement(), column, row, 1, 1, customCell, elementCell.getInsets() );
                    }
                }
            }
            painter.finishDocument();
        }
    }
}
