/*
 * Collapses a stack of table candidates into one table: a header candidate, optionally preceded by
 * a single-row title candidate with at most one column, followed by candidates whose column grids
 * all fit one common grid. layoutRows checks these preconditions and returns the list unchanged on
 * any failure. Otherwise it finds text-line rulers for each gap between candidates with
 * findRowRulers and scans the gap into a table. Each gap table and each candidate copy is then
 * condensed to a single row with condenseGrid. On success the caller's list is cleared and holds
 * one candidate whose header row count covers both the title and the header rows.
 */
package com.inet.pdfc.filter.baselinetable.layout;

import com.inet.pdfc.filter.baselinetable.model.scan.BaselineTableBuilder.TableCandidate;
import com.inet.pdfc.filter.baselinetable.model.scan.CellBorders;
import com.inet.pdfc.filter.baselinetable.model.scan.ClusterList;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable.TableCell;
import com.inet.pdfc.filter.baselinetable.model.scan.score.BorderScorer;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Analyze if table candidates are an row map or header rows with bigger height which can be merged to one table with
 * multiple rows.
 */
public class RowMergeLayout implements RowLayout {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TableCandidate> layoutRows(List<TableCandidate> candidates, ElementSearch<DrawableElement> elements, Dimension size) {
        // Fewer than two candidates leave nothing to merge.
        if (candidates.size() < 2) {
            return candidates;
        }
        TableCandidate tc = candidates.get(0);
        int index = 1;
        TableCandidate header = tc;
        // A one-row first candidate is accepted only as a title above the header: it must have at
        // most one column, and the strip between it and the next candidate must hold no elements.
        // The next candidate then becomes the header, and the gap processing starts at the third
        // candidate.
        if (tc.getRowCount() == 1) {
            if (tc.getColumnCount() > 1) {
                return candidates;
            }
            header = candidates.get(1);
            // The tolerance is set on the caller's search tree and is not reset here, so later
            // searches in this method run with it too.
            elements.setSearchAreaTolerance(0);
            Rectangle2D headerBounds = header.getBounds();
            Rectangle2D bounds = tc.getBounds();
            // The probed strip starts 0.1 right of and 0.1 below the title and ends 0.1 above the
            // header.
            if (!elements.getElementsInArea(
                    new Rectangle2D.Double(bounds.getMinX() + 0.1, bounds.getMaxY() + 0.1, bounds.getWidth(), headerBounds.getMinY() - bounds.getMaxY() - 0.2)).isEmpty()) {
                return candidates;
            }
            index++;
        }

        if (!spansRowsEvenly(header)) {
            return candidates;
        }
        // The column map becomes the candidate with the most grid entries, and each step up
        // requires the current map to fit the larger grid. Example: grids of 3, 5 and 4 entries
        // pick the 5-entry grid, provided the 3-entry map fits it.
        TableCandidate columnMap = tc;
        for (int i = 1; i < candidates.size(); i++) {
            TableCandidate next = candidates.get(i);
            if (next.getColumnGrid().getSize() > columnMap.getColumnGrid().getSize()) {
                if (!columnMap.getTableModel().fitsGrid(next.getColumnGrid())) {
                    // no compatible grid
                    return candidates;
                }
                columnMap = next;
            }
        }
        // Every candidate, the chosen map included, must fit the chosen grid.
        for (TableCandidate next : candidates) {
            if (!next.getTableModel().fitsGrid(columnMap.getColumnGrid())) {
                // some row has not the same column map
                return candidates;
            }
        }
        List<ScanTable> filledTables = new ArrayList<>();

        // Kept clear at both the top and the bottom of each gap.
        double margin = 0.11000000000000001;
        Rectangle2D bounds = header.getBounds();
        // For the first gap y0 already includes one margin, so that gap is probed from two margins
        // below the header; later gaps start one margin below the previous candidate.
        double y0 = bounds.getMaxY() + margin;
        double x0 = bounds.getX();
        double width = bounds.getWidth();
        ClusterList colTab = columnMap.getColumnGrid();
        for (int i = index; i < candidates.size(); i++) {
            TableCandidate next = candidates.get(i);
            double height = next.getBounds().getY() - y0 - margin * 2;
            // The rulers must end exactly at the gap's bottom; a null result (overlapping text
            // lines) aborts the whole merge.
            ClusterList rowTab = findRowRulers(x0, y0 + margin, width, height, true, elements);
            if (rowTab == null) {
                return candidates;
            }
            ScanTable leftTable = null;
            ScanTable rightTable = null;
            // From the second gap on, the candidate above the gap is tried as the column source,
            // but only when its grid has at least two fewer entries than the map.
            if (i > index) {
                TableCandidate leftCandidate = candidates.get(i - 1);
                if (leftCandidate.getColumnGrid().getSize() < colTab.getSize() - 1) {
                    leftTable = ScanTable.create(x0, y0 + margin, width, height, rowTab.getSize() - 1, leftCandidate.getColumnGrid(),
                            rowTab, elements, false);
                }
            }
            next = candidates.get(i);
            // The candidate below the gap is tried as the column source when its grid has fewer
            // entries than the map.
            if (next.getColumnGrid().getSize() < colTab.getSize()) {
                rightTable = ScanTable.create(x0, y0 + margin, width, height, rowTab.getSize() - 1, next.getColumnGrid(), rowTab,
                        elements, false);
            }
            // The table built from the candidate above wins when there is no table from the
            // candidate below or when it yields more columns.
            if (leftTable != null && (rightTable == null || rightTable.getColumnCount() < leftTable.getColumnCount())) {
                // take the table from left within the layout
                rightTable = leftTable;
            }
            if (rightTable == null) {
                // create an empty table
                rightTable = ScanTable.create(x0, y0 + margin, width, height, rowTab.getSize() - 1, colTab, rowTab, elements, false);
            }
            if (rightTable == null) {
                return candidates;
            }
            // Gap tables become rows only when they contain elements, while each candidate is
            // always added as a copy, so filledTables holds rows in page order.
            if (!rightTable.getElements().isEmpty()) {
                filledTables.add(rightTable);
            }
            ScanTable tableCopy = next.getTableModel().copy();
            filledTables.add(tableCopy);
            y0 = next.getBounds().getMaxY();
        }
        // After the last candidate, rulers are searched down to the page bottom without the strict
        // rule, so the last ruler sits 1.1 below the lowest text line and the table runs from y0
        // to that ruler.
        ClusterList rowTab = findRowRulers(x0, y0 + margin, width, size.getHeight() - y0 - margin * 2, false, elements);
        if (rowTab != null) {
            TableCandidate next = candidates.get(candidates.size() - 1);
            ScanTable rightTable = null;
            if (next.getColumnGrid().getSize() < colTab.getSize()) {
                rightTable = ScanTable.create(x0, y0 + margin, width, rowTab.getCluster(rowTab.getSize() - 1).getMean() - y0, rowTab.getSize() - 1,
                        next.getColumnGrid(), rowTab, elements, false);
            }
            if (rightTable == null) {
                // create an empty table
                rightTable = ScanTable.create(x0, y0 + margin, width, rowTab.getCluster(rowTab.getSize() - 1).getMean() - y0, rowTab.getSize() - 1,
                        colTab, rowTab, elements, false);
            }
            // Unlike the gap tables, this trailing table is remapped to the full column map before
            // it is added.
            if (rightTable != null && !rightTable.getElements().isEmpty()) {
                rightTable.remapColumns(colTab);
                filledTables.add(rightTable);
            }
        }
        // Example: a one-row title above a two-row header gives headerCount 3.
        int headerCount = tc.getRowCount();
        if (tc != header) {
            headerCount += header.getRowCount();
        }
        // The result starts from a copy of the first candidate remapped to the common grid; in the
        // title case the header's rows are appended to it.
        ScanTable tableCopy = tc.getTableModel().copy();
        tableCopy.remapColumns(colTab);
        if (header != tc) {
            tableCopy.mergeWith(header.getTableModel(), true);
        }
        for (ScanTable filledTable : filledTables) {
            // Each filled table is condensed to one row before it is appended, so each gap and
            // each candidate becomes a single row of the result.
            tableCopy.mergeWith(condenseGrid(filledTable), true);
        }
        tableCopy.setHeaderRowCount(headerCount);
        // The caller's list is emptied and refilled with the merged candidate alone.
        candidates.clear();
        candidates.add(new TableCandidate(tableCopy));
        return candidates;
    }

    /**
     * Condense a table to one row with the table columns
     * 
     * @param srcTable table to condense
     * @return condensed table
     */
    private ScanTable condenseGrid(ScanTable srcTable) {
        // The result has one row covering the source bounds and keeps the source's column grid.
        Rectangle2D bounds = srcTable.getBounds();
        ScanTable filled = new ScanTable(bounds, new BorderScorer());
        ClusterList rowTab = new ClusterList(1);
        rowTab.addValue(bounds.getMinY(), bounds.getWidth());
        rowTab.addValue(bounds.getMaxY(), bounds.getWidth());
        filled.setGrids(srcTable.getColumnGrid(), rowTab);

        List<DrawableElement> elements = new ArrayList<>();
        int columns = srcTable.getColumnCount();
        filled.initGrid(1, columns);
        for (int i = 0; i < columns; i++) {
            // Uses the column span shared by every row at this column, or 1 if the rows differ.
            int colSpan = rowSpanAt(srcTable, i);
            TableCell srcCell = srcTable.getCell(0, i);
            elements.addAll(srcCell.getElements());
            // Fill and border styles come from the source's first-row cell.
            filled.addCell(0, i, 1, colSpan, srcCell.getFillColor(), srcCell.getStyle(CellBorders.Side.top),
                    srcCell.getStyle(CellBorders.Side.left), srcCell.getStyle(CellBorders.Side.bottom),
                    srcCell.getStyle(CellBorders.Side.right));
            // Skips the columns covered by the span.
            i += colSpan - 1;
        }
        // Assignment runs over the elements of the first-row cells only; afterwards the element
        // list is replaced with all of the source's elements.
        filled.setElements(elements);
        filled.assignElements(false);
        filled.setElements(srcTable.getElements());
        return filled;
    }

    /**
     * Returns the column span shared by the cells at col in every row, provided each of those
     * cells starts at col and spans more than one column; otherwise it returns 1. Example: spans 3
     * and 3 give 3, and spans 3 and 2 give 1.
     */
    private int rowSpanAt(ScanTable srcTable, int col) {
        int rowspan = -1;
        for (int i = 0; i < srcTable.getRowCount(); i++) {
            TableCell cell = srcTable.getCell(i, col);
            if (cell.getColumn() != col) {
                return 1;
            }
            if (cell.getColSpan() == 1) {
                return 1;
            }
            if (rowspan < 0) {
                rowspan = cell.getColSpan();
            } else if (rowspan != cell.getColSpan()) {
                return 1;
            }
        }
        return rowspan;
    }

    /**
     * Find text elements which produce the row rulers in an area
     * 
     * @param x position
     * @param y position
     * @param width of the area to search in
     * @param height of the area to search in
     * @param strict if true, the last ruler is placed at the bottom of the area, else below the last text line
     * @param elements {@link ElementSearch}
     * @return rulers
     */
    private ClusterList findRowRulers(double x, double y, double width, double height, boolean strict, ElementSearch<DrawableElement> elements) {
        // Rulers are added one line late: a ruler goes between two lines only once a third line
        // starts or the loop ends.
        List<DrawableElement> list = elements.getElementsInAreaAsList(x, y, width, height, true);
        double lastRowTop = -1;
        double top = y;
        double bottom = y;
        ClusterList rowTab = new ClusterList(1);
        rowTab.addValue(y, width);
        for (DrawableElement e : list) {
            Rectangle2D bounds = LocationUtils.getNormedBounds(e);
            double maxY = bounds.getMaxY();
            if (e.getType() != ElementType.TextWord) {
                // only text lines are allowed
                continue;
            }
            if (maxY < y || bounds.getMinY() > y + height) {
                // only elements within y;height
                continue;
            }
            // A word ending below the current bottom starts a new line. The ruler between the two
            // lines before it is added now, at the midpoint between the older line's bottom and
            // the newer line's top.
            if (maxY > bottom) {
                if (lastRowTop > y) {
                    rowTab.addValue((top + lastRowTop) / 2, width);
                }
                lastRowTop = bottom;
                top = bounds.getY();
                bottom = maxY;
            } else {
                // A word inside the current line whose top rises above the previous line's bottom
                // means the lines overlap, so no rulers are returned.
                if (bounds.getY() < lastRowTop) {
                    // no overlapping lines
                    return null;
                }
                top = Math.min(top, bounds.getY());
            }
        }
        // Example: with y 5 and lines spanning 10–20, 25–35 and 40–50, the rulers are 5, 22.5 and
        // 37.5, and then y+height when strict or 51.1 otherwise.
        if (lastRowTop > y) {
            rowTab.addValue((top + lastRowTop) / 2, width);
        }
        rowTab.addValue(strict ? y + height : bottom + 1.1, width);
        return rowTab;
    }

    /**
     * Check if all rows of the candidate are true rows. And the last row is a 'header row'
     * 
     * @param candidate to analyze
     * @return true if the upper rows have at most one cell and the last row has a cell for every column
     */
    private boolean spansRowsEvenly(TableCandidate candidate) {
        if (candidate.getColumnCount() <= 1) {
            // not a header row
            return false;
        }
        // Every row before the last may hold at most one cell.
        for (int i = 0; i < candidate.getRowCount() - 1; i++) {
            if (candidate.getTableModel().getRow(i).getCellCount() > 1) {
                return false;
            }
        }
        // the last row must have a cell for every column
        return candidate.getTableModel().getRow(candidate.getRowCount() - 1).getCellCount() == candidate.getColumnCount();
    }
}
