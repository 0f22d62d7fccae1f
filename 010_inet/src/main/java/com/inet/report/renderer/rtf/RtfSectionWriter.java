/*
 * Builds the RTF for one section laid out as a grid of rows and columns. Each row's cell content
 * and cell paragraph properties are buffered separately and then appended to a brace-delimited
 * group, which finish hands to the write context before resetting the writer for reuse. startRow
 * and finishRow emit row data through a TableRowWriter, addCell appends a cell to the row buffers,
 * and nextRow flushes those buffers and advances currentRow. Row-spanning cells are passed to a
 * RowSpanTracker, which is flushed before each new cell and each new row. writeBorders draws grid
 * lines as shapes: the top edge of every row, the left edge of every column, the bottom of the
 * last row and the right of the last column, merging neighbouring cells with equal style and color
 * into one line.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.rtf.crosstab.MergedCell;
import com.inet.report.renderer.rtf.crosstab.RowSpanTracker;
import com.inet.report.renderer.rtf.crosstab.TableRowWriter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;

/**
 * Writes a section to the RTF document.
 */
public class RtfSectionWriter
{

    /**
     * Pre-encoded RTF control words. leftIndentTag and cellTag have package visibility; the others
     * are private to this writer.
     */
    static final byte[] leftIndentTag = BaseUtils.getBytes("\\lin");//$NON-NLS-1$
    private static final byte[] rightIndentTag = BaseUtils.getBytes("\\rin");//$NON-NLS-1$
    /**
     * \intbl marks the following paragraph as part of a table; here it always follows a \pard.
     */
    private static final byte[] inTableTag = BaseUtils.getBytes("\\intbl");//$NON-NLS-1$
    static final byte[] cellTag = BaseUtils.getBytes("\\cell");//$NON-NLS-1$
    private RtfWriteContext document;
    /**
     * Offsets added to the x positions of cells and border lines and to the y positions of rows
     * and border lines.
     */
    private int originX, originY;
    /**
     * Height of each row, indexed by row; its length is the number of rows that writeBorders
     * walks.
     */
    private int[] rowHeights;
    /**
     * Right edge of each column relative to originX, as a running sum of the column widths; the
     * last entry is the table width.
     */
    private int[] columnEdges;
    private RowSpanTracker mergeTracker;
    /**
     * Null when the writer was built without a group, and again after finish.
     */
    private MemoryStream groupStream;
    /**
     * Buffers for the row being built. Cell content goes to cellStream and the matching paragraph
     * properties to borderStream; nextRow copies cellStream first, then borderStream.
     */
    private MemoryStream cellStream = new MemoryStream();
    private MemoryStream borderStream = new MemoryStream();
    /**
     * Index into rowHeights of the row being built; finish resets it to 0.
     */
    private int currentRow;
    /**
     * Created only when useGroup is true, so startRow, finishRow and nextRow need a grouped
     * writer.
     */
    private TableRowWriter rowWriter;

    /**
     * create a new writer.
     * 
     * @param originX the x offset of the section to add
     * @param originY the y offset of the section to add
     * @param columnWidths the column widths of the table
     * @param rowHeights the row heights
     * @param document the output document
     * @param useGroup if true the document will be written into a group
     */
    RtfSectionWriter( int originX, int originY, int[] columnWidths, int[] rowHeights, RtfWriteContext document, boolean useGroup )
    {
        this.document = document;
        this.originX = originX;
        this.originY = originY;
        this.rowHeights = rowHeights;
        columnEdges = new int[columnWidths.length];
        // Widths {100, 200, 50} give edges {100, 300, 350}.
        int x = 0;
        for( int i = 0; i < columnWidths.length; i++ )
        {
            x += columnWidths[i];
            columnEdges[i] = x;
        }
        if( useGroup )
        {
            groupStream = new MemoryStream();
            groupStream.write( '{' );
            rowWriter = new TableRowWriter( groupStream );
        }
        // The tracker receives this writer as well as the document.
        mergeTracker = new RowSpanTracker( document, this );
    }

    /**
     * Writing of the section is finished.
     *
     */
    void finish()
    {
        // Only a grouped writer has a group to close; the whole group, braces included, goes to
        // the document.
        if( groupStream != null )
        {
            groupStream.write( '}' );
            document.addObject( 0, groupStream );
        }
        // Resetting the row index, group and tracker lets the same layout be used again.
        // groupStream stays null afterwards, so a second finish adds nothing.
        currentRow = 0;
        groupStream = null;
        mergeTracker.clear();
    }

    /**
     * Start a new row at the current position
     */
    void startRow()
    {
        // Uses rowHeights[currentRow], so currentRow must be below rowHeights.length.
        rowWriter.writeRowWithPosition( currentRow, originX, originY, 0, rowHeights[currentRow] );
    }

    /**
     * End the current row.
     *
     */
    void finishRow()
    {
        rowWriter.writeRowDefinition( currentRow, originX, 0, rowHeights[currentRow] );
    }
    
    /**
     * Goes to next row.
     *
     */
    void nextRow()
    {
        // Whatever the tracker still holds for positions before column 0 of the next row is
        // flushed before the buffers are copied out.
        mergeTracker.flushBefore( currentRow + 1, 0 );
        // Order in the group: cell content, then paragraph properties, then the row end tag.
        cellStream.writeTo( groupStream );
        borderStream.writeTo( groupStream );
        rowWriter.writeRowEndTag();
        // Cleared so the next row starts with empty buffers.
        cellStream.reset();
        borderStream.reset();
        currentRow++;
    }

    /**
     * Adds a new cell to the table.
     */
    void addCell( int xIndex, int yIndex, int columnSpan, int rowSpan, CellFormat format, Insets padding, int alignment, int flowStyle )
    {
        // Pending continuations from earlier row spans that lie before this cell's position are
        // flushed first.
        mergeTracker.flushBefore( yIndex, xIndex );

        // x is the right edge of the cell's last spanned column. Example: edges {100, 300, 350},
        // xIndex 1 and columnSpan 2 give 350. If that cell has a visible right border of width 20,
        // 330 is used, and originX is added afterwards.
        int x = columnEdges[xIndex + columnSpan - 1];
        // Only a cell that reaches the last column and has a right style other than 0 loses its
        // right line width.
        if( ( xIndex + columnSpan == columnEdges.length ) && format.getRightStyle() != 0 )
        {
            // remove the line width
            x -= format.getRightLineWidth();
        }
        // Built as a non-continuation cell. Cells spanning more than one row also hand their
        // continuations to the tracker.
        MergedCell cell = new MergedCell( yIndex, xIndex, columnSpan, rowSpan, x + originX, format, false );
        if( rowSpan > 1 )
        {
            mergeTracker.queueContinuations( cell );
        }
        cell.writeCell( cellStream, document, alignment );
        //correctly set up border stream
        borderStream.write( RtfParagraphWriter.PARD_TAG );
        borderStream.write( inTableTag );

        // Null padding gives zero indents.
        int leftPad = 0;
        int rightPad = 0;
        if( padding != null )
        {
            leftPad = padding.left;
            rightPad = padding.right;
        }
        // Integer.MIN_VALUE is not positive, so no line-spacing tag is written for cells.
        writeCellProperties( borderStream, format, leftPad, rightPad, Integer.MIN_VALUE );
    }

    /**
     * Writes the properties for the last table cell
     * 
     * @param leftInset the left padding
     * @param rightInset the right padding
     * @param line_spacing value used for line spacing
     */
    private void writeCellProperties( MemoryStream writer, CellFormat format, int leftInset, int rightInset, int line_spacing )
    {
        // Only positive spacing values emit the tag.
        if( line_spacing > 0 )
        {
            writer.write( RtfTextWriter.lineSpacingTag );
            writer.writeIntAsString( line_spacing );
        }

        // Both indents are always written, even when they are 0.
        writer.write( leftIndentTag );
        writer.writeIntAsString( leftInset );

        writer.write( rightIndentTag );
        writer.writeIntAsString( rightInset );

        // toOpaqueRgb returns -1 for a fully transparent color, which writes no background. Any
        // other color is written as its index from the picture writer's color table.
        int colorRGB = RtfColorTable.toOpaqueRgb( format.getBackColor() );
        // check for transparent
        if( colorRGB != -1 )
        {
            writer.write( RtfColorTable.cbpatTag );
            writer.writeIntAsString( document.getPictureWriter().getColorIndex( colorRGB ) );
        }
    }
    
    /**
     * writes the tags of a table cell
     * 
     * @param writer the stream to write to
     */
    public static void writeCellEnd( MemoryStream writer )
    {
        // Closes a table cell as \pard\intbl\cell, the same prefix addCell writes into
        // borderStream.
        writer.write(RtfParagraphWriter.PARD_TAG);
        writer.write(inTableTag);
        writer.write(cellTag);
    }

    /**
     * @return the cellStream
     */
    public MemoryStream getCellStream()
    {
        // Returns the live buffer, so anything written through it becomes part of the current row.
        return cellStream;
    }

    /**
     * @return the borderStream
     */
    public MemoryStream getBorderStream()
    {
        return borderStream;
    }

    /**
     * @return the columnEdges
     */
    public int[] getColumnEdges()
    {
        // Returns the array itself; changing an entry moves the positions that addCell and
        // writeBorders use.
        return columnEdges;
    }

    /**
     * write borders for a section into a given stream
     * 
     * @param cellGrid grid with all the cells
     * @param writer the write stream
     */
    void writeBorders( MergedCell[][] cellGrid, MemoryStream writer )
    {
        // Without a grid no line is drawn.
        if( cellGrid == null )
            return;
        // style, width and color describe the run being collected. They carry over between passes
        // and are set again when a pass finds a formatted cell at its first column or row.
        int style = 0;
        int width = 0;
        int color = -1;
        // Running top of the current row. Every row adds its height, so after the top pass y is
        // the table height, which the bottom pass uses.
        int y = 0;
        // horizontal lines are written with a height of 0
        int height = 0;
        // span1 is the column step: the column span of the last cell seen. It is kept when a slot
        // is null and is not reset between rows.
        int span = 1;
        int span1 = 1;

        //top borders
        for (int row = 0; row < rowHeights.length; row++) {
            // A row whose first slot is empty draws no top line.
            if (cellGrid[row][0] == null) {
                //row skipped, just increase values and target
                y += rowHeights[row];
            } else {
                //get spans
                span = cellGrid[row][0].getRowSpan();
                cellGrid[row][0].getFormat();
                // Half the top width of the row's first cell is added to y, shifting the line down
                // by half its width.
                int yOffset = getBorderWidth("Top", row, 0, cellGrid)/2; //$NON-NLS-1$
                int startX = 0;
                int endX = 0;
                int nextCol = 0;
                // Walks one cell per step and extends the current run while style and color stay
                // equal.
                for (int col = 0; col < columnEdges.length; col += span1) {
                    if (cellGrid[row][col] != null) {
                        span1 = cellGrid[row][col].getColSpan();
                        CellFormat fn = cellGrid[row][col].getFormat();
                        if (fn != null) {
                            int tmpWidth = fn.getTopLineWidth();
                            int tmpColor = fn.getTopBorderColor();
                            int tmpStyle = fn.getTopStyle();
                            if (col == 0) {
                                width = tmpWidth;
                                color = tmpColor;
                                style = tmpStyle;
                            }
                            // A continuation cell lies inside a cell that spans down from a row
                            // above, so no top line crosses it.
                            boolean last = cellGrid[row][col].isContinuation();
                            //merge columns and create the specific x - positions temporarily
                            if (tmpStyle == style && tmpColor == color && !last) {
                                endX = columnEdges[(col + span1) -1];
                            } else if(last && endX - startX == 0) {
                                startX = columnEdges[(col + span1) -1];
                                endX = columnEdges[(col + span1) -1];
                            } else {
                                // A collected run is written only when it has length and a visible
                                // style, color and width; a new run then starts at this cell.
                                if(endX - startX > 0) {
                                    if((style != 0) && (color != -1) && (width > 0)) {
                                        yOffset = getBorderWidth("Top", row, col, cellGrid)/2; //$NON-NLS-1$
                                        RtfShapeWriter.writeLine( originX + startX, originY + y + yOffset, endX - startX, height, style, width, color, document, writer );
                                    }
                                }
                                nextCol = col + span1;
                                width = tmpWidth;
                                color = tmpColor;
                                style = tmpStyle;
                                if(col == 0) {
                                    startX = 0;
                                    endX = 0;
                                } else if(last) {
                                    startX = columnEdges[(col + span1) -1];
                                    endX = columnEdges[(col + span1) -1];
                                } else {
                                    // Example: edges {100, 300, 350}, col 1, span 1 gives a new
                                    // run from 100 to 300.
                                    startX = columnEdges[col - 1];
                                    endX = columnEdges[(col + span1) -1];
                                }
                            }
                        }
                    }
                }
                //write everything in table bounds
                yOffset = getBorderWidth("Top", row, nextCol, cellGrid)/2; //$NON-NLS-1$
                RtfShapeWriter.writeLine( originX + startX, originY + y + yOffset, endX - startX, height, style, width, color, document, writer );
                y += rowHeights[row];
            }
        }

        //bottom borders
        int startX = 0;
        int endX = 0;
        // Only cells of the last row count. drawRow and drawCol name the cell whose bottom width
        // sets the offset of the pending run.
        int lastRow = rowHeights.length-1;
        int drawRow = lastRow;
        int drawCol = 0;
        span1 = 1;
        for (int col = 0; col < columnEdges.length; col += span1) {
            if (cellGrid[lastRow][col] != null) {
                span1 = cellGrid[lastRow][col].getColSpan();
                CellFormat fn = cellGrid[lastRow][col].getFormat();
                if (fn != null) {
                    int tmpWidth = fn.getBottomLineWidth();
                    int tmpColor = fn.getBottomBorderColor();
                    int tmpStyle = fn.getBottomStyle();
                    if (col == 0) {
                        width = tmpWidth;
                        color = tmpColor;
                        style = tmpStyle;
                    }
                    if (tmpStyle == style && tmpColor == color) {
                        endX = columnEdges[(col + span1) -1];
                    } else if (style != 0 && color != -1 && width > 0) {
                        int yOffset = getBorderWidth("Bottom", drawRow, drawCol, cellGrid)/2; //$NON-NLS-1$
                        // The line sits at the table bottom, raised by half the bottom width of
                        // the cell that began the run.
                        RtfShapeWriter.writeLine( originX + startX, originY + y - yOffset, endX - startX, height, style, width, color, document, writer );
                        width = tmpWidth;
                        color = tmpColor;
                        style = tmpStyle;
                        if(col == 0) {
                            startX = 0;
                        } else {
                            startX = columnEdges[col - 1];
                        }
                        endX = columnEdges[(col + span1) -1];
                        drawRow = lastRow;
                        drawCol = col;
                    }
                }
            }
        }
        // The final bottom run is written without the visibility check.
        int yOffset = getBorderWidth("Bottom", drawRow, drawCol, cellGrid)/2; //$NON-NLS-1$
        RtfShapeWriter.writeLine( originX + startX, originY + y - yOffset, endX - startX, height, style, width, color, document, writer );

        //left borders
        int style1 = 0;
        int width1 = 0;
        int color1 = -1;
        int itemLeft = 0;
        // vertical lines are written with a width of 0
        int leftDraw = 0;
        for (int col = 0; col < columnEdges.length; col++) {
            // A column whose top slot is empty or has no format draws no left line.
            if (cellGrid[0][col] == null) {
                continue;
            }
            if (col > 0) {
                itemLeft = columnEdges[col - 1];
            }
            cellGrid[0][col].getColSpan();
            cellGrid[0][col].isContinuation();
            if (cellGrid[0][col].getFormat() == null) {
                continue;
            }
            // yHelpN is the top of the pending run, tmpHeight its height, tmpHeightLast the height
            // of continuation rows and topOffset half the top border of the cell that starts the
            // run.
            int yHelpN = 0;
            int tmpHeight = 0;
            int tmpHeightLast = 0;
            int topOffset = 0;
            int rowSpan = 1;
            
            // Column 0 takes its horizontal offset from row 1 and other columns from row 0; if
            // there is no row 1, getBorderWidth gives 0.
            int xOffset = getBorderWidth("Left", (col == 0 ? 1 : 0), col, cellGrid) / 2; //$NON-NLS-1$

            // Steps by rowSpan so each spanning cell is visited once.
            for (int row = 0; row < rowHeights.length; row += rowSpan) {
                // An empty slot moves the run's top down by the heights of the rows it covers,
                // using the rowSpan of the previous cell.
                if (cellGrid[row][col] == null) {
                    //row skipped, just increase values and target
                    for (int rowExtra = 0; rowExtra < rowSpan; rowExtra++) {
                        yHelpN += rowHeights[row + rowExtra];
                    }
                    continue;
                }
                //get spans
                rowSpan = cellGrid[row][col].getRowSpan();
                CellFormat fn = cellGrid[row][col].getFormat();
                if (fn != null) {
                    int tmpWidth = fn.getLeftLineWidth();
                    int tmpColor = fn.getLeftBorderColor();
                    int tmpStyle = fn.getLeftStyle();
                    if (row == 0) {
                        width1 = tmpWidth;
                        color1 = tmpColor;
                        style1 = tmpStyle;
                    }
                    boolean last = cellGrid[row][col].isContinuation();
                    //merge rows
                    if (tmpStyle == style1 && tmpColor == color1 && !last) {
                        for (int rowExtra = 0; rowExtra < rowSpan; rowExtra++) {
                            tmpHeight += rowHeights[row + rowExtra];
                        }
                    } else {
                        // write the recently merged rows
                        if (last) {
                            for (int rowExtra = 0; rowExtra < rowSpan; rowExtra++) {
                                tmpHeightLast += rowHeights[row + rowExtra];
                            }
                        }
                        // The pending run is written only after the first row, when it has height
                        // and visible style, color and width.
                        if (tmpHeight > 0 && row > 0) {
                            if ((style1 != 0) && (color1 != -1) && (width1 > 0)) {
                                RtfShapeWriter.writeLine( originX + itemLeft + xOffset, originY + yHelpN + topOffset, leftDraw, tmpHeight, style1, width1, color1, document, writer );
                            }
                        }
                        width1 = tmpWidth;
                        color1 = tmpColor;
                        style1 = tmpStyle;
                        if (row == 0) {
                            yHelpN = last ? tmpHeightLast : tmpHeight;
                        } else {
                            yHelpN += tmpHeight;
                            if (last) {
                                for (int rowExtra = 0; rowExtra < rowSpan; rowExtra++) {
                                    yHelpN += rowHeights[row + rowExtra];
                                }
                            }
                            // The new run starts below this cell's top border by half that
                            // border's width.
                            topOffset = getBorderWidth("Top", row, col, cellGrid) / 2; //$NON-NLS-1$
                        }
                        if(last) {
                            tmpHeight = 0;
                        } else {
                            tmpHeight = 0;
                            for (int rowExtra = 0; rowExtra < rowSpan; rowExtra++) {
                                tmpHeight += rowHeights[row + rowExtra];
                            }
                            tmpHeightLast = 0;
                        }
                    }
                }
            }
            // The height is reduced by topOffset, so the run ends at yHelpN + tmpHeight even
            // though it starts topOffset lower.
            if (tmpHeight > 0) {
                if ((style1 != 0) && (color1 != -1) && (width1 > 0)) {
                    RtfShapeWriter.writeLine( originX + itemLeft + xOffset, originY + yHelpN + topOffset, leftDraw, tmpHeight - topOffset, style1, width1, color1, document, writer );
                }
            }
        }

        //right borders
        int lastCol = columnEdges.length - 1;
        // Right lines sit at the table's right edge, moved left by half the right width of the
        // bottom-right cell.
        int x = columnEdges[lastCol];
        int xOffset = getBorderWidth("Right", rowHeights.length-1, lastCol, cellGrid) / 2; //$NON-NLS-1$
        int rightDraw = 0;
        int startY = 0;
        int tmpHeight = 0;
        int rowSpan = 1;
        for (int row = 0; row < rowHeights.length; row += rowSpan) {
            // An empty slot is skipped without advancing startY.
            if (cellGrid[row][lastCol] == null) {
                continue;
            }
            //get spans
            rowSpan = cellGrid[row][lastCol].getRowSpan();
            CellFormat fn = cellGrid[row][lastCol].getFormat();
            if (fn != null) {
                int tmpWidth = fn.getRightLineWidth();
                int tmpColor = fn.getRightBorderColor();
                int tmpStyle = fn.getRightStyle();
                if (row == 0) {
                    width1 = tmpWidth;
                    color1 = tmpColor;
                    style1 = tmpStyle;
                }
                //merge rows
                if (tmpStyle == style1 && tmpColor == color1) {
                    for (int rowExtra = 0; rowExtra < rowSpan; rowExtra++) {
                        tmpHeight += rowHeights[row + rowExtra];
                    }
                } else {
                    //write everything except the most recent calculated item (as it is unknown yet how long to write)
                    if ((row > 0) && (style1 != 0) && (color1 != -1) && (width1 > 0)) {
                        RtfShapeWriter.writeLine( originX + x - xOffset, originY + startY, rightDraw, tmpHeight, style1, width1, color1, document, writer );
                    }
                    width1 = tmpWidth;
                    color1 = tmpColor;
                    style1 = tmpStyle;
                    if (row == 0) {
                        startY = 0;
                    } else {
                        // The new run begins where the previous run ended.
                        startY += tmpHeight;
                    }
                    tmpHeight = 0;
                    for (int rowExtra = 0; rowExtra < rowSpan; rowExtra++) {
                        tmpHeight += rowHeights[row + rowExtra];
                    }
                }
            }
        }
        //write out the last item
        RtfShapeWriter.writeLine( originX + x - xOffset, originY + startY, rightDraw, tmpHeight, style1, width1, color1, document, writer );
    }

    /**
     * Border sides that getBorderWidth accepts; Default stands for any position string that names
     * no side.
     */
    private enum Edge
    {
        Default, Left, Right, Top, Bottom
    } // Enum of all Border-Sides of a Cell needed for getBorderWidth()

    /**
     * Get the border width for a specific row and column
     *
     * @param position Position to return the border side (Top, Bottom, Left, Right)
     * @param row Row to return value from
     * @param col Column to return value from
     * @param cellGrid Array of grouped cells
     * @return border width
     */
    static int getBorderWidth(String position, int row, int col, MergedCell cellGrid[][]) {
        // A row or column beyond the grid, an empty slot or a missing format gives 0.
        if (cellGrid == null || cellGrid.length-1 < row || cellGrid[0].length-1 < col || cellGrid[row][col] == null) {
            return 0;
        }
        CellFormat format = cellGrid[row][col].getFormat();
        if (format == null) {
            return 0;
        }
        final Edge check;
        Edge temp = Edge.Default;
        // valueOf matches names exactly, so "top" or any other unknown string becomes Default and
        // gives 0.
        try {
            temp = Edge.valueOf(position);
        } catch (IllegalArgumentException e) {}
        check = temp;
        switch (check) {
        case Top:
            // A width counts only for a positive style and a color other than -1. For example, top
            // style 1 with color -1 gives 0.
            if ((format.getTopStyle() > 0) && (format.getTopBorderColor() != -1)) {
                return format.getTopLineWidth();
            }
        break;
        case Bottom:
            if ((format.getBottomStyle() > 0) && (format.getBottomBorderColor() != -1)) {
                return format.getBottomLineWidth();
            }
        break;
        case Left:
            if ((format.getLeftStyle() > 0) && (format.getLeftBorderColor() != -1)) {
                return format.getLeftLineWidth();
            }
        break;
        case Right:
            if ((format.getRightStyle() > 0) && (format.getRightBorderColor() != -1)) {
                return format.getRightLineWidth();
            }
        break;
        default:
        case Default:
            //Not a Border-Tag, ignore.
        break;
        }
        return 0;
    }
}
