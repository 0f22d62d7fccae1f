/*
 * Places report elements laid out on a grid of columns and rows onto spreadsheet cells, and hands
 * the actual writing to a shared XlsExportWriter. addPage must run before any write call, because
 * it fills columnPositions, rowHeights, defaultStyle and rowBoundaries, which both write methods
 * read. Both write methods turn a grid column into a sheet column through getIndexedValue. They
 * pass the layout rows at the element's top and bottom edge. The page and document callbacks do
 * nothing.
 */
package com.inet.report;

import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.PageStyle;
import com.inet.report.renderer.doc.controller.ElementRenderer;

import java.awt.Insets;

/**
 * XlsElementWriter ist fuer die Umsetzung der Elemente einer Section in eine Excel-Datei zustaendig.
 */
public class XlsElementWriter implements ElementRenderer
{
    private PageStyle defaultStyle;

    /**
     * Lookup table that getIndexedValue uses to turn a grid column index into a sheet column.
     * addPage takes it from the sheet writer, not from the column widths passed to addPage.
     */
    private int[] columnPositions;

    private int[] rowHeights;

    private int columnCount;

    private int rowCount;

    private XlsExportWriter sheetWriter;

    /**
     * One layout row per horizontal grid edge: entry i is the top of grid row i and entry i + 1 is
     * its bottom. An element in row r spanning n rows uses entries r and r + n, so r + n must not
     * exceed the number of row heights.
     */
    private XlsExportWriter.CellRow[] rowBoundaries;

    XlsElementWriter( XlsExportWriter sheetWriter, int columns, int rows )
    {
        this.sheetWriter = sheetWriter;

        // These are the grid size. Inside writeElement the parameter rowCount shadows the field,
        // so there this.rowCount is the grid's row count and plain rowCount is the element's row
        // span.
        this.columnCount = columns;
        this.rowCount = rows;
    }

    @Override
    public void addPage( int x, int y, int[] columnWidths, int[] rowHeights, PageStyle defaultStyle,
            String breakColTextLeft, String breakColTextRight )
    {
        this.columnPositions = sheetWriter.getCurrentCrossTabRows();
        this.rowHeights = rowHeights;
        this.defaultStyle = defaultStyle;
        // The sheet's max height is raised, never lowered, to the sheet index of the last column
        // boundary.
        int rows = sheetWriter.getMaxHeight();
        int maxrow = sheetWriter.getIndexedValue( columnWidths.length - 1, columnPositions );
        if( maxrow > rows )
        {
            sheetWriter.updateMaxHeight( maxrow );
        }
        rowBoundaries = new XlsExportWriter.CellRow[rowHeights.length + 1];

        // Edges are looked up at absolute positions: start at y plus the writer's vertical offset,
        // then add each row height. Example: y 100, offset 50 and heights {200, 300} look up
        // layouts at 150, 350 and 650.
        y = y + sheetWriter.getOffsetY();
        rowBoundaries[0] = sheetWriter.findLayout( y, 3 );
        for( int i = 0; i < rowHeights.length; i++ )
        {
            y += rowHeights[i];
            rowBoundaries[i + 1] = sheetWriter.findLayout( y, 3 );
        }
        // Only the first edge is locked and only the last one is marked; the inner edges are left
        // as findLayout returned them.
        rowBoundaries[0].lock();
        rowBoundaries[rowBoundaries.length - 1].mark();
    }

    @Override
    public void startPage()
    {
    }

    @Override
    public void endPage()
    {
    }

    @Override
    public void finishDocument()
    {
    }

    @Override
    public void writeElement( Element el, int col, int row, int colCount, int rowCount, CellFormat style, Insets insets )
            throws ReportException
    {
        // c1 is the first sheet column and c2 the number of further columns spanned. Example: if
        // getIndexedValue yields 4 for col and 9 for col + colCount, c2 is 9 - 4 - 1 = 4, so five
        // sheet columns. A negative span is logged and clamped to 0, meaning a single column.
        int c1 = sheetWriter.getIndexedValue( col, columnPositions );
        int c2 = sheetWriter.getIndexedValue( col + colCount, columnPositions ) - c1 - 1;
        if( c2 < 0 )
        {
            BaseUtils.error( " xls export col count<0 r,c=(" + row + "," + col + ")  col count=" + c2 );
            c2 = 0;
        }
        // A back color of -1 means the cell format sets none, so the page default is used.
        int bcolor = style.getBackColor();
        if( bcolor == -1 )
        {
            bcolor = defaultStyle.getBackColor();
        }
        // Element types other than 35 and 36 are not written.
        switch( el.getType() )
        {
            case 35: // text
                Text text = (Text)el;
                // marked turns false on the last grid row when the grid has more than one row.
                // Below the grid it turns false for an element outside column 0 that spans a
                // single row, which here means the parameter rowCount, not the field.
                boolean marked = true;
                if( row < this.rowCount )
                {
                    if( row == this.rowCount - 1 && this.rowCount != 1 )
                    {
                        marked = false;
                    }
                }
                else
                {
                    if( col != 0 && rowCount == 1 )
                    {
                        marked = false;
                    }
                }
                sheetWriter.addText( c1, c2, text, bcolor, style, rowBoundaries[row].getY(), rowHeights[row], marked,
                        rowBoundaries[row], rowBoundaries[row + rowCount] );
                break;
            case 36: // field element
                FieldElement value = (FieldElement)el;

                // bottomBorder is false on the last grid row of a multi-row grid. Below the grid
                // it is false from the last column onward, except in a one-column grid, where only
                // columns past column 0 clear it.
                boolean bottomBorder = true;
                if( row < this.rowCount )
                {
                    if( row == this.rowCount - 1 && this.rowCount != 1 )
                    {
                        bottomBorder = false;
                    }
                }
                else
                {
                    if( col >= this.columnCount )
                    {
                        bottomBorder = false;
                    }
                    else if( col == this.columnCount - 1 && this.columnCount != 1 )
                    {
                        bottomBorder = false;
                    }
                }
                sheetWriter
                        .exportValue( c1, c2, rowCount, value, bcolor, style, rowBoundaries[row].getY(), rowHeights[row],
                                bottomBorder, rowBoundaries[row], rowBoundaries[row + rowCount] );
                break;
        }
    }

    @Override
    public void writeCrossTabSection( CrossTabDescriptionSection section, int col, int row, int colCount, int rowCount,
            int segment, CellFormat style ) throws ReportException
    {
        int c1 = sheetWriter.getIndexedValue( col, columnPositions );
        int c2 = sheetWriter.getIndexedValue( col + colCount, columnPositions ) - c1 - 1;
        if( c2 < 0 )
        {
            BaseUtils.error( " xls export col count<0 r,c=(" + row + "," + col + ")  col count=" + c2 );
            c2 = 0;
        }

        // Unlike writeElement, this method does not fall back to the page default color.
        int bcolor = style.getBackColor();

        int y = rowBoundaries[row].getY();
        // h is the height of the single row at row, measured between its two edges, even when the
        // element spans more rows.
        int h = rowBoundaries[row + 1].getY() - rowBoundaries[row].getY();
        int rows = rowCount;
        boolean finished = false;
        int cnt = section.getReportElementsCount();
        // Elements are scanned in order and suppressed ones are skipped. A box replaces the back
        // color only when it has one. The first visible field or text is written and ends the
        // scan, so any later elements are ignored.
        for( int i = 0; i < cnt && !finished; i++ )
        {
            Element el = section.getReportElement( i );
            boolean hide = FormulaEvaluator.evaluateBoolean( el.getSuppressFormula(), el.isSuppress(), el
                    .getField() );
            if( hide )
            {
                continue;
            }

            switch( el.getType() )
            {
                case 36: // field element
                    FieldElement value = (FieldElement)el;
                    sheetWriter.exportValue( c1, c2, rowCount, value, bcolor, style, y, h, false, rowBoundaries[row],
                            rowBoundaries[row + rowCount] );
                    finished = true;
                    break;
                case 35: // text
                    Text text = (Text)el;
                    sheetWriter.addText( c1, c2, text, bcolor, style, y, h, true, rowBoundaries[row],
                            rowBoundaries[row + rows] );
                    finished = true;
                    break;
                case 38: // box
                    Box box = (Box)el;
                    int c2color = BorderRenderUtils.getBackColor( box );
                    if( c2color != -1 )
                    {
                        bcolor = c2color;
                    }
                    break;
                default:
            }
        }
        // With no visible field or text, the area is still emitted as a span, in the last box
        // color found or else the cell's own color.
        if( !finished )
        {
            sheetWriter.renderSpan( c1, c2, row, rowCount, bcolor, style, rowBoundaries[row].getY(),
                    rowHeights[row], rowBoundaries[row], rowBoundaries[row + rowCount] );
        }
    }

    @Override
    public int getCrossTabHeight( CrossTab el )
    {
        // Always reports zero height.
        return 0;
    }
}
