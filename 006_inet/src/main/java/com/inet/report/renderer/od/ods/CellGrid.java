package com.inet.report.renderer.od.ods;

import com.inet.report.renderer.opendocument.OdfFormat;
import com.inet.report.renderer.od.ods.CellBorders.BorderLine;
import com.inet.report.renderer.od.ods.CellBorders.BorderStyle;
import com.inet.report.renderer.od.ods.CellFormat.HorizontalAlign;
import com.inet.report.renderer.od.ods.CellFormat.TextRotation;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of cells defined by column and row offsets
 */
class CellGrid {

    /**
     * Coordinates are in 1/20 pt. Each offset array has one more entry than there are columns or
     * rows: entry i is where column or row i starts, and the last entry is the total.
     */
    private final int columnCount;
    private final int rowCount;

    private final int[] columnOffsets;
    private final int totalWidth;

    private final int[] rowOffsets;
    private final int totalHeight;

    private ArrayList<GridRow> rows = new ArrayList<>();

    /**
     * Constructor
     *
     * @param columnWidths the widths columns
     * @param rowHeights   the heights of rows
     */
    CellGrid(int[] columnWidths, final int[] rowHeights) {
        super();
        columnCount = columnWidths.length;
        columnOffsets = new int[columnWidths.length + 1];
        rowCount = rowHeights.length;
        rowOffsets = new int[rowHeights.length + 1];

        // Offsets are running sums: widths {100, 200, 50} give offsets {0, 100, 300, 350} and a
        // totalWidth of 350. An empty widths array gives {0} and a total of 0.
        int acc = 0;
        columnOffsets[0] = 0;
        for (int i = 0; i < columnWidths.length; i++) {
            acc += columnWidths[i];
            columnOffsets[i + 1] = acc;
        }
        totalWidth = acc;

        acc = 0;
        rowOffsets[0] = 0;
        for (int i = 0; i < rowHeights.length; i++) {
            acc += rowHeights[i];
            rowOffsets[i + 1] = acc;
        }
        totalHeight = acc;

        // fill data rows
        for (int rowIndex = 0; rowIndex < rowOffsets.length - 1; rowIndex++) {
            GridRow row = new GridRow(rowOffsets[rowIndex], rowOffsets[rowIndex + 1], columnOffsets, rowIndex);
            rows.add(row);
        }
    }

    /**
     * Merges the specified range of cells
     *
     * @param x             in 1/20 pt
     * @param y             in 1/20 pt
     * @param width         in 1/20 pt
     * @param height        in 1/20 pt
     * @param covered       the span information for the first cell of the range
     */
    void mergeCells(int x, int y, int width, int height, OdsRow covered) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Cell width or height must not be null or smaller!");
        }
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException("Position must not less than 0!");
        }
        // The range must lie inside the grid. Its edges must also fall exactly on column and row
        // offsets; findOffsetIndex enforces that below.
        if (x + width > totalWidth) {
            throw new IllegalArgumentException("Element width outside range! (exp:" + totalWidth + ";act:" + (x + width)
                    + ")");
        }
        if (y + height > totalHeight) {
            throw new IllegalArgumentException("Element height outside range! (exp:" + totalHeight + ";act:"
                    + (y + height) + ")");
        }

        // Each end search starts at its start index. Width and height are positive, so the end
        // index is always greater than the start. With offsets {0, 100, 300, 350}, x 100 and width
        // 250 give startX 1 and endX 3, a span of two columns.
        int startX = findOffsetIndex(columnOffsets, 0, x, "TextBox x1 not found: ");
        int endX = findOffsetIndex(columnOffsets, startX, x + width, "TextBox x2 not found: ");
        int startY = findOffsetIndex(rowOffsets, 0, y, "TextBox y1 not found: ");
        int endY = findOffsetIndex(rowOffsets, startY, y + height, "TextBox y2 not found: ");

        // merge them down..
        GridCell masterCell = null;
        // The top-left cell is handled in the first pass and becomes the master, so masterCell is
        // set before any other cell in the range points at it.
        for (int rowIndex = startY; rowIndex < endY; rowIndex++) {
            ArrayList<GridCell> cells = rows.get(rowIndex).getCells();
            for (int colIndex = startX; colIndex < endX; colIndex++) {
                GridCell cell = cells.get(colIndex);
                if (colIndex == startX && rowIndex == startY) {
                    // If the new master was inside an earlier span, that span is shrunk first so
                    // it no longer covers this cell.
                    unlinkFromSpan(cell);
                    // The caller's OdsRow object itself receives the span counts and is attached
                    // to the master cell.
                    covered.setColumnSpan(endX - startX);
                    covered.setRowSpan(endY - startY);
                    cell.setSpanInfo(covered);
                    masterCell = cell;
                } else {
                    cell.setMergedInto(masterCell);
                }
            }
        }
    }

    /**
     * Undo a span (remove a cell)
     *
     * @param cell the previously grouped cell to split
     */
    private void unlinkFromSpan(GridCell cell) {
        GridCell slave = cell;
        GridCell masterCell = slave.getMergedInto();
        if (masterCell == null) {
            // if we do not have a master, we are either not
            // splitted or the master cell
            return;
        } else {
            // If the cell is in the master's first column, the old span keeps its width and is cut
            // to the rows above the cell. Otherwise it keeps its rows and is cut to the columns
            // left of the cell. For example, a master at column 2 spanning 3 columns, cut at
            // column 4, keeps a column span of 2.
            int colIndex = slave.getColumnIndex();
            int masterColumn = masterCell.getColumnIndex();
            int xWithInSpan = colIndex - masterColumn;
            int yWithInSpan = 0;
            int masterRow = masterCell.getRowIndex();

            OdsRow spanInfo = masterCell.getSpanInfo();
            int columnSpan = spanInfo.getColumnSpan();
            int rowSpan = spanInfo.getRowSpan();

            if (xWithInSpan == 0) {
                yWithInSpan = slave.getRowIndex() - masterRow;
                spanInfo.setRowSpan(yWithInSpan);
            } else {
                spanInfo.setColumnSpan(xWithInSpan);
            }

            // parse remaining cells to the right and bottom
            for (int y = yWithInSpan; y < rowSpan; y++) {
                ArrayList<GridCell> cells = rows.get(masterRow + y).getCells();
                for (int x = xWithInSpan; x < columnSpan; x++) {
                    GridCell remainingOdsCell = cells.get(masterColumn + x);
                    if (remainingOdsCell.getMergedInto() == masterCell) {
                        remainingOdsCell.setMergedInto(null);
                    }
                }
            }
            return;
        }
    }

    /**
     * Finds the indices of an offset found in an array
     *
     * @param offsetArray     the array to parse
     * @param lastIndex       the index to start with
     * @param value           the offset to search for in offsetArray
     * @param errorMessage    used if the offset is not found
     * @return the index of the offset
     * @throws IllegalArgumentException if the offset is not found
     */
    private int findOffsetIndex(int[] offsetArray, int lastIndex, int value, String errorMessage) {
        // The match must be exact; values between offsets are rejected, not rounded. With offsets
        // {0, 100, 300}, x 150 throws.
        for (int i = lastIndex; i < offsetArray.length; i++) {
            if (offsetArray[i] == value) {
                return i;
            }
        }
        throw new IllegalArgumentException(errorMessage + value);
    }

    /**
     * Sets the cell text
     *
     * @param x        the start/end x coordinate
     * @param y        the y coordinate
     * @param text     the text
     * @param startPos use start position, otherwise end position
     */
    void setCellText(int x, int y, String text, boolean startPos) {
        GridCell odsCell = null;
        // Matching needs the exact start or end x of a cell in a row starting exactly at y. If
        // nothing matches, the text is dropped without an error.
        if (startPos == true) {
            odsCell = findCellByStartX(x, y);
        } else {
            odsCell = findCellByEndX(x, y);
        }
        if (odsCell != null) {
            odsCell.setText(text);
        }
    }

    /**
     * Searches a cells in a given row by the end x position.
     *
     * @param x the end x position (exclusive) of a cell
     * @param y the start y coordinate the row
     * @return a cell or null if not found
     */
    GridCell findCellByEndX(int x, int y) {
        for (GridRow row : rows) {
            if (row.getStartRow() == y) {
                for (GridCell cell : row.getCells()) {
                    if (cell.getEndX() == x) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches a cells in a given row by the start x position.
     *
     * @param x the start x position (inclusive) of the cell
     * @param y the start y position (inclusive) of the row
     * @return a cell or null if not found
     */
    GridCell findCellByStartX(int x, int y) {
        for (GridRow row : rows) {
            if (row.getStartRow() == y) {
                for (GridCell cell : row.getCells()) {
                    if (cell.getStartX() == x) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches a cell containing the given position
     *
     * @param x the x position
     * @param y the y position
     * @return a cell or null if not found
     */
    GridCell findCellAt(int x, int y) {
        for (GridRow row : rows) {
            // Ranges are half-open, [start, end). The last row and the last column also accept
            // their end coordinate, so a point on the bottom or right edge of the grid still finds
            // a cell: with totalHeight 350, y 350 falls in the last row.
            if (!(row.getStartRow() <= y && y < row.getEndRow() || (y == row.getEndRow() && row.getRowIndex() == rowCount - 1))) {
                continue;
            }
            for (GridCell column : row.getCells()) {
                if (column.getStartX() <= x && x < column.getEndX() || (x == column.getEndX() && column.getColumnIndex() == columnCount - 1)) {
                    return column;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves cells in a row
     *
     * @param x start x coordinate (inclusive)
     * @param y start y coordinate of row
     * @param width the width of the range
     * @return all cells with cell.getStartX() >= x and cell.getEndX() <= x + width in the row starting at y
     */
    List<GridCell> getCellsInStartRow(int x, int y, int width) {
        List<GridCell> cells = new ArrayList<>();
        for (GridRow row : rows) {
            if (row.getStartRow() == y) {
                for (GridCell cell : row.getCells()) {
                    if (cell.getStartX() >= x && cell.getEndX() <= (x + width)) {
                        cells.add(cell);
                    }
                }
                // Only the first row that starts at y is examined.
                break;
            }
        }
        return cells;
    }

    /**
     * Retrieves cells in a row
     *
     * @param x start x coordinate (inclusive)
     * @param y end y coordinate of row
     * @param width the width of the range
     * @return all cells with cell.getStartX() >= x and cell.getEndX() <= x + width in the row ending at y
     */
    List<GridCell> getCellsInEndRow(int x, int y, int width) {
        List<GridCell> cells = new ArrayList<>();
        for (GridRow row : rows) {
            // Only the first row that ends at y is examined.
            if (row.getEndRow() == y) {
                for (GridCell cell : row.getCells()) {
                    if (cell.getStartX() >= x && cell.getEndX() <= (x + width)) {
                        cells.add(cell);
                    }
                }
                break;
            }
        }
        return cells;
    }

    /**
     * Retrieves cells in row where the start x position equals
     *
     * @param x      start x position (inclusive)
     * @param y      start y position (inclusive)
     * @param height cell height
     * @return all cells with cell.getStartX() == x in rows between y and y + height
     */
    List<GridCell> getCellsStartingAtX(int x, int y, int height) {
        List<GridCell> cells = new ArrayList<>();
        for (GridRow row : rows) {
            // Only rows lying wholly within y to y + height are included; a row that straddles
            // either edge is skipped.
            if (row.getStartRow() >= y && row.getEndRow() <= (y + height)) {
                for (GridCell cell : row.getCells()) {
                    if (cell.getStartX() == x) {
                        cells.add(cell);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Retrieves cells in row where the end x position equals
     *
     * @param x      end x position
     * @param y      start y position (inclusive)
     * @param height height
     * @return all cells with cell.getEndX() == x in rows between y and y + height
     */
    List<GridCell> getCellsEndingAtX(int x, int y, int height) {
        List<GridCell> cells = new ArrayList<>();
        for (GridRow row : rows) {
            if (row.getStartRow() >= y && row.getEndRow() <= (y + height)) {
                for (GridCell cell : row.getCells()) {
                    if (cell.getEndX() == x) {
                        cells.add(cell);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * @return all rows
     */
    ArrayList<GridRow> getRows() {
        return rows;
    }

    /**
     * Sets the color of all cells in the given area
     *
     * @param x           1/20 pt
     * @param y           1/20 pt
     * @param width       1/20 pt
     * @param height      1/20 pt
     * @param colorValue  the color
     */
    void setCellColor(int x, int y, int width, int height, int colorValue) {
        for (GridCell cell : getCellsInArea(x, y, width, height)) {
            int oldColor = cell.getColor();
            // The new color is blended with the cell's current color instead of replacing it, so
            // overlapping fills combine. Cells start as 0xffffff.
            cell.setColor(OdfFormat.blendColors(oldColor, colorValue));
        }
    }

    /**
     * Sets the shadow of all cells in the given area
     *
     * @param x           1/20 pt
     * @param y           1/20 pt
     * @param width       1/20 pt
     * @param height      1/20 pt
     * @param colorValue  the color
     */
    void setCellBorderStyle(int x, int y, int width, int height, int colorValue) {
        for (GridCell cell : getCellsInArea(x, y, width, height)) {
            CellBorders currentBorders = cell.getBorders();
            // The value returned by withShadow, built from the current borders, is stored back, so
            // the shadow is applied on top of the existing border settings.
            CellBorders blendedBorders = CellBorders.withShadow(currentBorders, true, colorValue);
            cell.setBorders(blendedBorders);
        }
    }

    /**
     * Sets the text rotation of all cells in the given area
     *
     * @param x             1/20 pt
     * @param y             1/20 pt
     * @param width         1/20 pt
     * @param height        1/20 pt
     * @param textRotation  the text rotation value
     */
    void setCellHAlign(int x, int y, int width, int height, TextRotation textRotation) {
        for (GridCell cell : getCellsInArea(x, y, width, height)) {
            cell.setHAlign(textRotation);
        }
    }

    /**
     * Sets the vertical alignment of all cells in the given area
     *
     * @param x        the left position
     * @param y        the top position
     * @param width    the width of the area
     * @param height   the height of the area
     * @param halign    vertical alignment
     */
    void setCellVAlign(int x, int y, int width, int height, HorizontalAlign halign) {
        for (GridCell cell : getCellsInArea(x, y, width, height)) {
            cell.setVAlign(halign);
        }
    }

    /**
     * Find cells in area
     *
     * @param x        the left position
     * @param y        the top position
     * @param width    the width of the area
     * @param height   the height of the area
     *
     * @throws IllegalArgumentException if the area is invalid
     *
     * @return contained cells
     */
    List<GridCell> getCellsInArea(int x, int y, int width, int height) throws IllegalArgumentException {
        // The validation is the same as in mergeCells, but here the area's edges need not line up
        // with offsets.
        if (width <= 0) {
            throw new IllegalArgumentException("The width must not be null or smaller (" + width + ")!");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("The height must not be null or smaller (" + height + ")!");
        }
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException("The position must not less than 0 (x:" + x + "|y:" + y + ")!");
        }
        if (x + width > totalWidth) {
            throw new IllegalArgumentException("The width outside range! (exp:" + totalWidth + ";act:" + (x + width)
                    + ")");
        }
        if (y + height > totalHeight) {
            throw new IllegalArgumentException("The height outside range! (exp:" + totalHeight + ";act:"
                    + (y + height) + ")");
        }
        List<GridCell> cells = new ArrayList<>();
        for (GridRow row : rows) {
            // Only cells wholly inside the area count. An area narrower than every column, or
            // shorter than every row, returns an empty list.
            if (row.getStartRow() >= y && row.getEndRow() <= (y + height)) {
                for (GridCell cell : row.getCells()) {
                    if (cell.getStartX() >= x && cell.getEndX() <= (x + width)) {
                        cells.add(cell);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Sets the horizontal borders of all cells inside of the given area.
     *
     * @param x           1/20 pt
     * @param y           1/20 pt
     * @param width       1/20 pt
     * @param style       the border style
     * @param colorValue  the color
     * @param lineWidth   the border width
     * @param side        bit flags: 2 for the bottom border, 1 for the top border
     */
    void setHorizontalBorders(int x, int y, int width, BorderStyle style, int colorValue, int lineWidth, int side) {
        // Bit 2 sets the bottom border of cells in the row ending at y, and bit 1 the top border
        // of cells in the row starting at y. Side 3 sets both, so a line at y shows on the cells
        // on either side of it.
        if ((side & 2) != 0) {
            for (GridCell cell : getCellsInEndRow(x, y, width)) {
                cell.setBottomBorder(style, colorValue, lineWidth);
            }
        }
        if ((side & 1) != 0) {
            for (GridCell cell : getCellsInStartRow(x, y, width)) {
                cell.setTopBorder(style, colorValue, lineWidth);
            }
        }
    }

    /**
     * Sets the vertical borders of all cells inside of the given area.
     *
     * @param x           1/20 pt
     * @param y           1/20 pt
     * @param height      1/20 pt
     * @param style       the border style
     * @param colorValue  the color
     * @param lineWidth   the border width
     * @param side        bit flags: 2 for the right border, 1 for the left border
     */
    void setVerticalBorders(int x, int y, int height, BorderStyle style, int colorValue, int lineWidth, int side) {
        // Bit 2 sets the right border of cells ending at x, and bit 1 the left border of cells
        // starting at x.
        if ((side & 2) != 0) {
            for (GridCell cell : getCellsEndingAtX(x, y, height)) {
                cell.setRightBorder(style, colorValue, lineWidth);
            }
        }
        if ((side & 1) != 0) {
            for (GridCell cell : getCellsStartingAtX(x, y, height)) {
                cell.setLeftBorder(style, colorValue, lineWidth);
            }
        }
    }

    /**
     * Clears all borders inside an area that are not on its outline
     *
     * @param x         1/20 pt
     * @param y         1/20 pt
     * @param width     1/20 pt
     * @param height    1/20 pt
     */
    void clearOuterBorders(int x, int y, int width, int height) {
        for (GridCell cell : getCellsInArea(x, y, width, height)) {
            int cellX1 = cell.getStartX();
            int cellY1 = cell.getStartY();
            int cellX2 = cell.getEndX();
            int cellY2 = cell.getEndY();
            // Only edges strictly inside the area are cleared, and edges on the outline are kept.
            // For an area at x 0 with width 300 and cells [0,100] and [100,300], the first cell
            // keeps its left border and loses its right border.
            if (cellX1 > x) {
                cell.setLeftBorder(BorderStyle.NONE, 0, 0);
            }
            if (cellX2 < x + width) {
                cell.setRightBorder(BorderStyle.NONE, 0, 0);
            }
            if (cellY1 > y) {
                cell.setTopBorder(BorderStyle.NONE, 0, 0);
            }
            if (cellY2 < y + height) {
                cell.setBottomBorder(BorderStyle.NONE, 0, 0);
            }
        }

    }

    /**
     * Find all cells in an area
     * 
     * @param columnIndex the column offset index to start
     * @param rowIndex the row offset index to start
     * @param width the width in columns
     * @param height the height in rows
     * 
     * @return all cells of the range x..x+width, y..y+height
     */
    List<GridCell> getCellsInGridArea(int columnIndex, int rowIndex, int width, int height) {
        List<GridCell> cells = new ArrayList<>();
        for (GridRow row : rows) {
            // Both bounds are inclusive: width 0 and height 0 select one cell, and width 1 selects
            // two columns. Indices outside the grid simply match nothing.
            if (row.getRowIndex() < rowIndex || row.getRowIndex() > rowIndex + height) {
                continue;
            }
            for (GridCell cell : row.getCells()) {
                if (cell.getColumnIndex() < columnIndex || cell.getColumnIndex() > columnIndex + width) {
                    continue;
                }
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Gets the borders of a cell area
     * 
     * @param columnIndex the column offset index to start
     * @param rowIndex the row offset index to start
     * @param width the width in columns
     * @param height the height in rows
     *  
     * @return the border values
     */
    CellBorders computeBorders(int columnIndex, int rowIndex, int width, int height) {
        boolean shadow = false;
        int shadowWidth = -1;

        // left
        BorderLine leftBorder = null;
        // The left border comes from the first cell in the start column that has borders. Its
        // shadow is used only when that cell is the top-left corner of the area.
        for (GridCell cell : getCellsInGridArea(columnIndex, rowIndex, 0, height)) {
            CellBorders cellBorders = cell.getBorders();
            if (cellBorders == null) {
                continue;
            }
            leftBorder = cellBorders.getLeft();
            if (cell.getColumnIndex() == columnIndex && cell.getRowIndex() == rowIndex && cellBorders.hasShadow()) {
                shadow = true;
                shadowWidth = cellBorders.getShadowColor();
            }
            break;
        }
        if (leftBorder == null) {
            leftBorder = BorderLine.EMPTY;
        }

        // right
        CellBorders rightCell = findFirstBorders(columnIndex + width, rowIndex, 0, height);
        BorderLine rightBorder = rightCell != null ? rightCell.getRight() : null;
        if (rightBorder == null) {
            rightBorder = BorderLine.EMPTY;
        }

        // top
        CellBorders topCell = findFirstBorders(columnIndex, rowIndex, width, 0);
        BorderLine topBorder = topCell != null ? topCell.getTop() : null;
        if (topBorder == null) {
            topBorder = BorderLine.EMPTY;
        }

        // bottom
        CellBorders bottomCell = findFirstBorders(columnIndex, rowIndex + height, width, 0);
        BorderLine bottomBorder = bottomCell != null ? bottomCell.getBottom() : null;
        if (bottomBorder == null) {
            bottomBorder = BorderLine.EMPTY;
        }

        // collect border values
        return CellBorders.create(topBorder, bottomBorder, leftBorder, rightBorder, shadow, shadowWidth);
    }

    /**
     * Finds first border in given area
     * 
     * @param columnIndex the column offset index to start
     * @param rowIndex the row offset index to start
     * @param width the width in columns
     * @param height the height in rows
     * @return the values found or null
     */
    private CellBorders findFirstBorders(int columnIndex, int rowIndex, int width, int height) {
        // Cells are visited row by row, then by column, and the first non-null borders win.
        for (GridCell neighbor : getCellsInGridArea(columnIndex, rowIndex, width, height)) {
            CellBorders borders = neighbor.getBorders();
            if (borders != null) {
                return borders;
            }
        }
        return null;
    }

    int[] getColumnOffsets() {
        return columnOffsets;
    }

    int[] getRowOffsets() {
        return rowOffsets;
    }

    /**
     * Returns the column whose range (start, end] contains x. A boundary maps to the column ending
     * there: with offsets {0, 100, 300, 350}, x 100 gives 0, x 101 gives 1, and any x up to 0
     * gives 0.
     */
    public int getColumnIndex(int x) {
        int index = 1;
        for (index = 1; index < columnOffsets.length && columnOffsets[index] < x; index++) {
        };
        return index - 1;
    }

    /**
     * Works the same as getColumnIndex: a y on a row boundary maps to the row ending there.
     */
    public int getRowIndex(int y) {
        int index = 1;
        for (index = 1; index < rowOffsets.length && rowOffsets[index] < y; index++) {
        };
        return index - 1;
    }

    /**
     * Add a row style break before the position.
     *
     * @param positionYOffset the absolut position (0-based)  where the break is to be inserted.
     */
    public void addRowBreakBefore(int positionYOffset) {
        // The row is found through getRowIndex, so a position on a row boundary counts the break
        // on the row that ends at that position.
        int rowIndex = getRowIndex(positionYOffset);
        GridRow row = rows.get(rowIndex);
        row.incrementBreakBefore();
    }

    /**
     * Add a row style break after the given position
     *
     * @param positionYOffset the absolute position (0-based) above the desired break
     */
    public void addRowBreakAfter(int positionYOffset) {
        // A position on a row boundary resolves to the row ending there, which is the row above
        // the break.
        int rowIndex = getRowIndex(positionYOffset);
        GridRow row = rows.get(rowIndex);
        row.incrementBreakAfter();
    }

}
