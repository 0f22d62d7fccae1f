package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * The table structure to collect cells includes the spaces for group header or group footer.<br>
 * Only cells from the table are collected here, so unused grids have no xml code.
 */
class SheetGrid {
    private final ArrayList<Cell> mergedCells;
    private final ArrayList<Cell> hyperlinks;

    private StyleTable styleTable;
    private int[] columnWidths;
    private int[] columnOffsets;
    private final ArrayList<SheetRow> rows;

    private int rowSequence; // number of the last created row

    private ArrayList<Cell> pendingCells;

    SheetGrid( SheetXmlWriter sheet ) {
        styleTable = sheet.getStyleTable();
        columnWidths = sheet.getColumnWidths();

        // create the grid structure for all cells
        columnOffsets = new int[columnWidths.length + 1];
        columnOffsets[0] = 0;
        int offset = 0;
        for( int i = 0; i < columnWidths.length; i++ ) {
            offset += columnWidths[i];
            columnOffsets[i + 1] = offset;
        }

        rows = new ArrayList<>();

        rowSequence = 0;
        mergedCells = new ArrayList<>();
        hyperlinks = new ArrayList<>();
    }

    public ArrayList<SheetRow> getRows() {
        return rows;
    }

    /**
     * Add the cell for merging
     *
     * @param cell the cell to merge.
     */
    void addMergeCell( Cell cell ) {
        if( cell == null ) {
            return;
        }
        int rowSpan = cell.getHeight();
        int colSpan = cell.getWidth();
        // A horizontal-only span that arrives with a row span of 0 is treated as spanning one row,
        // so it is still merged.
        if( colSpan > 1 && rowSpan == 0 ) {
            cell.setHeight( 1 );
            rowSpan = 1;
        }
        if( colSpan < 1 || rowSpan < 1 ) {
            return;
        }
        // A 1x1 area needs no merge entry, and spans below one are ignored entirely.
        if( colSpan == 1 && rowSpan == 1 ) {
            return;
        }
        // The first area registered wins: a cell that overlaps any merge already stored is
        // dropped, because Excel rejects overlapping merge ranges.
        for( int i = mergedCells.size() - 1; i >= 0; i-- ) {
            if( cell.resolveOverlap( mergedCells.get( i ) ) ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "XlsxTable.addMergeCell design error: element overlapping cell row: " + cell.getRowNumber() + " column: " + ( cell.getColumnIndex() + 1 ) );
                }
                return;
            }
        }
        mergedCells.add( cell );
    }

    /**
     * Check if the intersection of the current rectangle with any of the merged cells is not empty.
     *
     * @param shapeBounds the bounds of the rectangle
     * @return true if the intersection of the current rectangle with any of the merged cells is not empty.
     */
    boolean intersects( Rectangle shapeBounds ) {
        if( mergedCells.isEmpty() || shapeBounds == null ) {
            return false;
        }
        // Zero or negative sizes are widened to 1 so that lines and points still register a hit;
        // this changes the caller's Rectangle in place.
        if( shapeBounds.width <= 0 ) {
            shapeBounds.width = 1;
        }
        if( shapeBounds.height <= 0 ) {
            shapeBounds.height = 1;
        }
        for( int i = mergedCells.size() - 1; i >= 0; i-- ) {
            if( shapeBounds.intersects( mergedCells.get( i ).getBounds() ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * All merged cells of the table will be written to the xlsx.
     *
     * @param sheet the sheet to write to
     * @throws ReportException if writing fails
     */
    void writeMergeCells( SheetXmlWriter sheet ) throws ReportException {
        if( mergedCells.isEmpty() ) {
            return;
        }
        sheet.writeStartElement( "mergeCells" );
        sheet.writeAttribute( "count", String.valueOf( mergedCells.size() ) );
        int rowSpan;
        int colSpan;
        String from;
        String to;
        for( Cell cell: mergedCells ) {
            rowSpan = cell.getHeight();
            colSpan = cell.getWidth();
            // Row numbers are already 1-based here while column numbers are 0-based, hence
            // toColumnName for columns and the plain row number. A cell at column 1, row 3
            // spanning 2x2 gives "B3:C4".
            from = toColumnName( cell.getColumnIndex() ) + cell.getRowNumber();
            to = toColumnName( cell.getColumnIndex() + colSpan - 1 ) + ( cell.getRowNumber() + rowSpan - 1 );
            sheet.writeEmptyElement( "mergeCell" );
            sheet.writeAttribute( "ref", from + ":" + to );
        }
        sheet.writeEndElement();
    }

    /**
     * Add the cell for Hyperlink
     *
     * @param cell the cell to Hyperlink.
     */
    void addHyperlink( Cell cell ) {
        if( cell == null ) {
            return;
        }
        hyperlinks.add( cell );
    }

    public void addPendingCell( Cell cell ) {
        if( pendingCells == null ) {
            pendingCells = new ArrayList<>();
        }

        pendingCells.add( cell );
    }

    @Nullable
    public ArrayList<Cell> getPendingCells() {
        return pendingCells;
    }

    /**
     * All Hyperlinks of the table will be written to the xlsx.
     *
     * @param sheet the sheet to write to
     * @throws ReportException if writing fails
     */
    void writeHyperlinks( SheetXmlWriter sheet ) throws ReportException {
        if( hyperlinks.isEmpty() ) {
            return;
        }
        sheet.writeStartElement( "hyperlinks" );
        int rowSpan;
        int colSpan;
        String from;
        String to;
        for( Cell cell: hyperlinks ) {
            // Cells without a relationship id or without display text are skipped, but the
            // hyperlinks element is still written, possibly empty.
            if( cell.getMergeSpan() == -1 || cell.getFormula() == null ) {
                continue;
            }
            rowSpan = cell.getHeight();
            colSpan = cell.getWidth();
            from = toColumnName( cell.getColumnIndex() ) + cell.getRowNumber();
            to = toColumnName( cell.getColumnIndex() + colSpan - 1 ) + ( cell.getRowNumber() + rowSpan - 1 );
            sheet.writeEmptyElement( "hyperlink" );
            sheet.writeAttribute( "ref", from + ":" + to );
            sheet.writeAttribute( "display", cell.getFormula() );
            // The relationship id must match the "rId" number registered for this hyperlink in the
            // sheet's relationship part.
            sheet.writeAttribute( "r:id", "rId" + cell.getMergeSpan() );
        }
        sheet.writeEndElement();
    }

    /**
     * set a styleId to a cell area.
     *
     * @param column     the horizontal position of the area
     * @param row        the vertical position of the area
     * @param colSpan    the width of the area
     * @param height     the height
     * @param rowHeights height of the rows wich can include the height of group header or footer.
     * @param styleId    the index to the style in the style sheet
     * @param styleTable the style table
     * @param isStartCell true if missing rows of the area should be created first; false to apply the style directly
     * @param rowNum     the offset that is subtracted from the summed row heights
     */
    void applyCellStyle( int column, int row, int colSpan, int height, int[] rowHeights, int styleId, StyleTable styleTable, boolean isStartCell, int rowNum ) {
        if( rowHeights == null ) {
            return;
        }
        if( styleTable == null ) {
            return;
        }

        // set only the background over all columns of the rows
        boolean backgroundOnly = false;
        int rowIndex = getRowIndex( row );
        int colIndex1 = column;
        // colIndex2 is the column holding the last unit of the area; a span past the right edge
        // falls back to the last column.
        int colIndex2 = getColumnIndex( colIndex1 + colSpan - 1 );
        if( colIndex2 < 0 ) {
            colIndex2 = columnWidths.length - 1;
        }
        final CellStyle origStyle = new CellStyle( styleTable, null, styleId, 0, 0 );
        origStyle.setIndent( styleTable.addCellFormat( origStyle ) );
        boolean applyStyle = false;

        // create new rows (not exist already)
        if( isStartCell ) {
            int newRowStart = row;
            int newRowEnd;
            if( !rows.isEmpty() ) {
                // A vertical gap between the last existing row and this area is filled with one
                // filler row, so rows stay contiguous in position.
                int lastRowEnd = rows.get( rows.size() - 1 ).getEndRow();
                if( lastRowEnd < newRowStart ) {
                    rowSequence++;
                    rows.add( new SheetRow( lastRowEnd, newRowStart, columnWidths, rowSequence , origStyle) );
                } else if( lastRowEnd > newRowStart ) {
                    // If the area begins inside rows that already exist, new rows are created only
                    // below the current end.
                    newRowStart = lastRowEnd;
                }
            }
            int rr;
            for( int i = 0; i < rowHeights.length; i++ ) {
                rr = 0;
                // rr is the cumulative height through row i, minus rowNum, so it is the bottom
                // edge of row i measured from the area's start. Heights 100, 200 with rowNum 0
                // give 100 and then 300.
                for( int j = 0; j <= i; j++ ) {
                    rr = rr + rowHeights[j];
                }

                rr = rr - rowNum;
                if( rr > 0 ) {
                    if( rr <= height ) {
                        // The row boundary already lies inside existing rows, so only the style is
                        // applied. New rows are created only for areas starting at column 0.
                        if( row + rr <= newRowStart ) {
                            // the row exists already
                            applyStyle = true;
                        } else if( column == 0 ) {
                            newRowEnd = row + rr;
                            rowSequence++;
                            // A new row covers only columns 0..colIndex2 with this style when the
                            // area ends before the last two columns; otherwise the whole row gets
                            // the style.
                            if( colIndex2 < columnWidths.length - 2 ) {
                                rows.add( new SheetRow( 0, colIndex2, newRowStart, newRowEnd, columnWidths, rowSequence, origStyle, styleTable ) );
                            } else {
                                rows.add( new SheetRow( newRowStart, newRowEnd, columnWidths, rowSequence, origStyle ) );
                            }
                            newRowStart = newRowEnd;
                        }
                    } else {
                        // Boundaries beyond the area's height end the scan, since the cumulative
                        // sums only grow.
                        break;
                    }
                }
            }
            if( styleId == -1 ) {
                applyStyle = false;
            }
            // An area that starts at column 0 and lies over already numbered rows changes only the
            // fill, so the content styles of those rows are kept.
            backgroundOnly = (rowIndex != -1) && (rowIndex + 1 <= rowSequence) && column == 0;
        } else {
            applyStyle = true;
        }

        if( applyStyle ) {
            if (columnWidths == null) {
                return;
            }
            // Heights are in twips (20 per point); areas lower than 1.5pt, that is 30 units, are
            // not styled.
            if (height/ 20.0 < 1.5) { // skip areas lower than 1.5pt
                return;
            }
            int newRow1 = getRowIndex( row );
            if( newRow1 == -1 ) {
                return;
            }
            int newColumn1 = getColumnIndex( column );
            if( newColumn1 == -1 ) {
                return;
            }
            // This is the row index just below the area, used as an exclusive end. It can equal
            // rows.size() when the area reaches the last row.
            int newRow2 = getRowIndex( row + height ); // here the index of one row below
            if( newRow2 > rows.size() ) {
                newRow2 = rows.size() - 1;
            }
            if( backgroundOnly ) {
                // only set the background
                newColumn1 = 0;
                colIndex2 = columnWidths.length - 1;
            }
            // set the style belong to the row and column.
            SheetRow nextRow;
            for( int i = newRow1; i < newRow2; i++ ) {
                nextRow = rows.get( i );
                for( int ii = newColumn1; ii <= colIndex2; ii++ ) {
                    if( backgroundOnly ) {
                        // only set the background
                        CellStyle st = nextRow.getCell( ii ).getCellFormat().copy();
                        st.setFillId( styleTable.addFillColor( styleId ) );
                        st.setIndent( styleTable.addCellFormat( st ) );
                        nextRow.getCell( ii ).setCellFormat( st );
                    } else {
                        nextRow.getCell( ii ).setCellFormat( origStyle );
                    }
                }
            }
        }
    }

    /**
     * Set the group outline over the rows
     *
     * @param level  the level of the group
     * @param row    the row wher the group stars
     * @param length the length of the gropup
     */
    void setRowLevel( int level, int row, int length ) {
        if( length <= 0 ) {
            return;
        }
        int rowIndex = getRowIndex( row );
        if( rowIndex == -1 ) {
            return;
        }
        // The whole group must fall inside existing rows, otherwise no row gets a level.
        if( rowIndex + length > rows.size() ) {
            return;
        }
        // Excel allows outline levels up to 7; values outside 0..9 turn the outline off instead of
        // being clamped.
        if( level < 0 || level > 9 ) {
            level = 0; // turn off outline
        }
        for( int i = rowIndex; i < rowIndex + length; i++ ) {
            rows.get( i ).setOutlineLevel( level );
        }
    }

    /**
     * get the column index from a horizontal points
     *
     * @param pos the horizontal pos of the column
     * @return the corresponding index of the column
     */
    int getColumnIndex( int pos ) {
        if( pos < 0 ) {
            return -1;
        }
        int i;
        for( i = 0; i < columnOffsets.length - 1; i++ ) {
            if( columnOffsets[i + 1] > pos && pos >= columnOffsets[i] ) {
                return i;
            }
        }
        // A position at or beyond the total width maps to the last column, unlike
        // getColumnIndexClamped, which returns the column count there. With no columns at all this
        // returns -1.
        return i - 1;
    }

    /**
     * get the column index from a horizontal points; positions behind the last column return the column count
     *
     * @param pos the horizontal pos of the column
     * @return the corresponding index of the column
     */
    int getColumnIndexClamped( int pos ) {
        if( pos < 0 ) {
            return -1;
        }
        int i;
        for( i = 0; i < columnOffsets.length - 1; i++ ) {
            if( columnOffsets[i + 1] > pos && pos >= columnOffsets[i] ) {
                return i;
            }
        }
        // With positions past the right edge this returns columnWidths.length, so callers can use
        // it as an exclusive end index.
        return i;
    }

    /**
     * get the row index from a vertical points
     *
     * @param pos the vertical pos of the row
     * @return the corresponding index of the row
     */
    int getRowIndex( int pos ) {
        // search from the last row backwards
        for( int i = rows.size() - 1; i >= 0; i-- ) {
            SheetRow r = rows.get( i );
            int r1 = r.getStartRow();
            int r2 = r.getEndRow();
            if( r1 <= pos && pos < r2 ) {
                return i;
            }
            // A position below the end of the last row yields one past that row's index, an index
            // with no row behind it yet. This only happens when the row's number equals the row
            // count, so every row must be numbered 1..n in list order.
            if( pos >= r2 && r.getRowNumber() == rows.size() ) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * get the cell of the table
     *
     * @param rowIndex    index of the row
     * @param columnIndex index of the column
     * @return Cell or null if not existing
     */
    Cell getCell( int rowIndex, int columnIndex ) {
        SheetRow row;

        Cell cell = null;
        // Only the lower column bound is checked here; the row decides what happens with too large
        // a column index.
        if( rowIndex >= 0 && rowIndex < rows.size() && columnIndex >= 0 ) {
            row = rows.get( rowIndex );
            if( row != null ) {
                cell = row.getCell( columnIndex );
            }
        }
        return cell;
    }

    /**
     * get the cell of the table at the units position.
     *
     * @param x the horizontal position in PageUnits
     * @param y the vertical position in PageUnits
     * @return Cell or null if not existing
     */
    Cell getCellAtPosition( int x, int y ) {
        int columnIndex = getColumnIndex( x );
        int rowIndex = getRowIndex( y );
        return getCell( rowIndex, columnIndex );
    }

    static String toColumnName( int number ) {
        StringBuilder sb = new StringBuilder();
        if( number < 0 ) {
            return "";
        }
        do {
            // Excel-style bijective base-26 column names from a zero-based index: 0 -> "A", 25 ->
            // "Z", 26 -> "AA", 27 -> "AB". The "- 1" after each division is why there is no digit
            // for zero; the letters are built least significant first and reversed at the end.
            sb.append( (char)( ( number % 26 ) + 65 ) );
        } while( ( number = ( number / 26 ) - 1 ) >= 0 );
        return sb.reverse().toString();
    }

    /**
     * apply the style of the merged cell to all other cells covered by it (not first)
     *
     * @param cell the cell to apply
     */
    void applyMergedCellStyle( Cell cell ) {
        if( cell == null ) {
            return;
        }
        CellStyle cs = cell.getCellFormat().copy();
        int rowSpan = cell.getHeight();
        int colSpan = cell.getWidth();
        if( colSpan == 1 && rowSpan == 1 ) {
            return;
        }
        int row = cell.getRowNumber();
        int column = cell.getColumnIndex();
        SheetRow along;
        // The loop runs over 0-based row indices converted from the 1-based row number, and stops
        // at the last existing row. The top-left cell keeps its own style; every other covered
        // cell gets a copy of it.
        for( int i = row - 1; i < row + rowSpan - 1 && i < rows.size(); i++ ) {
            along = rows.get( i );
            for( int ii = column; ii < column + colSpan; ii++ ) {
                if( i == row - 1 && ii == column ) {
                    continue;
                }
                along.getCell( ii ).setCellFormat( cs );
            }
        }
    }

    /**
     * apply the border of the merged cell to all areas of the cell above existing.
     *
     * @param cell               the cell to apply
     * @param ownStyle           the style of the cell
     * @param startRow           index of the first row
     * @param endRow             index of the last row
     * @param colSpan            the width of the merged cell
     * @param addedBottomPadding the number of rows covered by the merged cell
     */
    void applyMergedCellBorders( Cell cell, CellStyle ownStyle, int startRow, int endRow, int colSpan, int addedBottomPadding ) {
        if( cell == null || ownStyle == null ) {
            return;
        }

        if( addedBottomPadding <= 0 ) {
            return;
        }
        if( startRow == endRow && colSpan == 1 ) {
            cell.setCellFormat( ownStyle );
            return;
        }

        // The 1-based row number becomes a list index, which is compared below with startRow and
        // endRow.
        int rowNumber = cell.getRowNumber() - 1;
        int cellNumber = cell.getColumnIndex();

        final int GRC_WITH_NO_BORDER = -1;

        // get the border
        int backColor = -1;
        int borderTop = 0;
        int borderBottom = 0;
        int borderLeft = 0;
        int borderRight = 0;

        int lineStyleTop = GRC_WITH_NO_BORDER;
        int lineStyleBottom = GRC_WITH_NO_BORDER;
        int lineStyleLeft = GRC_WITH_NO_BORDER;
        int lineStyleRight = GRC_WITH_NO_BORDER;

        int colorTop = 0;
        int colorBottom = 0;
        int colorLeft = 0;
        int colorRight = 0;

        CellAdornment border = ownStyle.getBorder();
        if( border != null ) {
            backColor = border.getBackColor();
            borderTop = border.getTopStyle();
            borderBottom = border.getBottomStyle();
            borderLeft = border.getLeftStyle();
            borderRight = border.getRightStyle();

            lineStyleTop = border.getTopLineWidth();
            lineStyleBottom = border.getBottomLineWidth();
            lineStyleLeft = border.getLeftLineWidth();
            lineStyleRight = border.getRightLineWidth();
            colorTop = border.getTopBorderColor();
            colorBottom = border.getBottomBorderColor();
            colorLeft = border.getLeftBorderColor();
            colorRight = border.getRightBorderColor();
        }

        // Without a border, the whole area only takes the style: a copy goes on the cell itself
        // and on the cells to its right in every covered row.
        if( !StyleUtils.hasAnyBorder( border ) ) {
            CellStyle st = ownStyle.copy();
            st.setIndent( styleTable.addCellFormat( st ) );
            cell.setCellFormat( st );
            SheetRow nextRow;
            for( int i = 0; i < addedBottomPadding; i++ ) {
                nextRow = rows.get( rowNumber + i );
                if( nextRow == null ) {
                    continue;
                }
                for( int ii = cellNumber + 1; ii < cellNumber + colSpan; ii++ ) {
                    nextRow.getCell( ii ).setCellFormat( st );
                }
            }
            return;
        }

        Cell ext;
        for( int y = 0; y < addedBottomPadding; y++ ) {
            SheetRow nextRow = rows.get( rowNumber + y );
            if( nextRow == null ) {
                continue;
            }
            for( int x = cellNumber; x < cellNumber + colSpan; x++ ) {
                CellStyle cs = ownStyle.copy();
                // Each covered cell gets only the parts of the outer border that lie on its own
                // edge, so Excel draws a single frame around the merged area.
                cs.setNumFormat( 0, 35 );
                CellAdornment crb;
                if( rowNumber + y == startRow ) {
                    if( colSpan == 1 ) { // top, left and right
                        crb = new CellAdornment( borderTop, borderLeft, 0, borderRight, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                    } else {
                        if( x == cellNumber ) { // top and left
                            int bottom = 0;
                            // When the area is a single row, the top row is also the bottom, so it
                            // also keeps the bottom border.
                            if( startRow == endRow && addedBottomPadding == 1 ) {
                                bottom = borderBottom;
                            }
                            crb = new CellAdornment( borderTop, borderLeft, bottom, 0, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                        } else if( x == cellNumber + colSpan - 1 ) { // top and right
                            int bottom = 0;
                            if( startRow == endRow && addedBottomPadding == 1 ) {
                                bottom = borderBottom;
                            }
                            crb = new CellAdornment( borderTop, 0, bottom, borderRight, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                        } else {// top
                            int bottom = 0;
                            if( startRow == endRow && addedBottomPadding == 1 ) {
                                bottom = borderBottom;
                            }
                            crb = new CellAdornment( borderTop, 0, bottom, 0, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                        }
                    }
                } else if( rowNumber + y == endRow ) {
                    if( colSpan == 1 ) { // bottom, left and right
                        crb = new CellAdornment( 0, borderLeft, borderBottom, borderRight, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                    } else {
                        if( x == cellNumber ) { // bottom and left
                            crb = new CellAdornment( 0, borderLeft, borderBottom, 0, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                        } else if( x == cellNumber + colSpan - 1 ) { // bottom and right
                            crb = new CellAdornment( 0, 0, borderBottom, borderRight, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                        } else { // bottom
                            crb = new CellAdornment( 0, 0, borderBottom, 0, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                        }
                    }
                } else {
                    if( colSpan == 1 ) { // left and right
                        crb = new CellAdornment( 0, borderLeft, 0, borderRight, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                    } else if( x == cellNumber ) { // left
                        crb = new CellAdornment( 0, borderLeft, 0, 0, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                    } else if( x == cellNumber + colSpan - 1 ) { // right
                        crb = new CellAdornment( 0, 0, 0, borderRight, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                    } else { // no border
                        crb = new CellAdornment( 0, 0, 0, 0, lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, colorTop, colorLeft, colorBottom, colorRight, backColor );
                    }
                }
                // addBorder returns the index of the border entry in the style table, and that
                // index is what the style stores.
                cs.setBorderId( styleTable.addBorder( crb ) );
                cs.setIndent( styleTable.addCellFormat( cs ) );
                ext = nextRow.getCell( x );
                if( cell != null ) {
                    ext.setCellFormat( cs );
                }
            }
        }
    }
}
