/*
 * Merges vertically stacked table candidates whose rows are filled with a colour, where the gap
 * between two of them can be covered by whole rows of the same width, row height and column
 * layout, and then grows the resulting last table downward over the elements beneath it.
 * layoutRows walks the candidates in order and calls connectRows for each following candidate to
 * build a table over the gap. It then folds the gap and the next candidate into the current
 * candidate's table model; isSeparable must accept both sides. Merged candidates are collected in
 * a set and removed from the caller's list, which is changed in place and returned.
 */
package com.inet.pdfc.filter.baselinetable.layout;

import com.inet.pdfc.filter.baselinetable.BaseTableFilter;
import com.inet.pdfc.filter.baselinetable.model.scan.BaselineTableBuilder.TableCandidate;
import com.inet.pdfc.filter.baselinetable.model.scan.ClusterList;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Joins table candidates with filled rows which are separated by gaps and extends the last one to the elements below it.
 */
public class GapFillLayout implements RowLayout {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TableCandidate> layoutRows(List<TableCandidate> candidates, ElementSearch<DrawableElement> elements, Dimension size) {
        // Holds candidates already folded into an earlier one, so no merge starts from them and
        // they are dropped from the result.
        Set<TableCandidate> processed = new HashSet<>();
        for (int i = 0; i < candidates.size(); i++) {
            TableCandidate tc = candidates.get(i);
            if (processed.contains(tc) || !isSeparable(tc)) {
                continue;
            }

            boolean isSeparated = false;
            for (int j = i + 1; j < candidates.size(); j++) {
                TableCandidate nextCandidate = candidates.get(j);
                // A null gap table ends the chain, and the remaining candidates stay separate from
                // tc.
                ScanTable gapTable = connectRows(tc, nextCandidate, elements);
                if (gapTable == null) {
                    isSeparated = true;
                    break;
                }
                // Gap rows are merged first and the next candidate's rows second, matching their
                // order on the page.
                tc.getTableModel().mergeWith(gapTable, false);
                tc.getTableModel().mergeWith(nextCandidate.getTableModel(), false);
                processed.add(nextCandidate);
            }
            if (!isSeparated) {
                // True only when every candidate after i was merged, so tc now ends the table.
                if (processed.containsAll(candidates.subList(i + 1, candidates.size()))) {
                    // last candidate, check for elements below...
                    double maxY = tc.getBounds().getMaxY();
                    // The search strip starts 1.1 below the table and covers the full page width
                    // down to the page bottom.
                    List<DrawableElement> below = elements.getElementsInAreaAsList(0, maxY + 1.1, size.width, size.height - maxY - 1.1, true);
                    if (!below.isEmpty()) {
                        Rectangle2D bounds = LocationUtils.getJoinedBounds(below);
                        double x = tc.getBounds().getMinX();
                        double width = tc.getBounds().getWidth();
                        double rowHeight = tc.getTableModel().getRowHeight();
                        // Example: with rowHeight 20 and elements below spanning 50, this gives 3
                        // rows, h 60 and rulers at maxY, +20, +40 and +60; if that scan finds no
                        // elements, 2 rows with h 40 are tried, and so on down to 1.
                        int tableHeight = (int)Math.ceil(bounds.getHeight() / rowHeight);
                        // start with the row count covering the elements below and reduce it until a table with elements is found
                        while (tableHeight > 0) {
                            double h = rowHeight * tableHeight;
                            ClusterList rowTab = new ClusterList(2.2);
                            for (int k = 0; k <= tableHeight; k++) {
                                rowTab.addValue(maxY + k * (h / tableHeight), 1);
                            }
                            ScanTable scan = ScanTable.create(x, maxY, width, h, tableHeight, tc.getColumnGrid(), rowTab, elements, false);
                            if (scan != null && !scan.getElements().isEmpty()) {
                                tc.getTableModel().mergeWith(scan, false);
                                break;
                            }
                            tableHeight--;
                        }
                    }
                }
                candidates.removeAll(processed);
                return candidates;
            }
        }
        candidates.removeAll(processed);
        return candidates;
    }

    /**
     * Analyze the area of the gap between two table candidates (lower seems to be directly below).
     * 
     * @param upper top area candidate
     * @param lower lower area candidate
     * @param searchTree {@link ElementSearch}
     */
    private ScanTable connectRows(TableCandidate upper, TableCandidate lower, ElementSearch<DrawableElement> searchTree) {
        // Both sides of the gap must be separable; the caller has already checked the upper side.
        if (!isSeparable(lower)) {
            return null;
        }
        double x0 = upper.getBounds().getMinX();
        // Both candidates must share their left and right edges, their column layout and their row
        // height, each within isNearlyEqual.
        if (!BaseTableFilter.isNearlyEqual(x0, lower.getBounds().getMinX()) || !BaseTableFilter.isNearlyEqual(upper.getBounds().getMaxX(), lower.getBounds().getMaxX())) {
            return null;
        }
        if (!upper.getTableModel().hasMatchingColumns(lower.getTableModel())) {
            return null;
        }
        double rowHeightT = upper.getTableModel().getRowHeight();
        double rowHeightB = lower.getTableModel().getRowHeight();
        if (!BaseTableFilter.isNearlyEqual(rowHeightT, rowHeightB)) {
            return null;
        }

        double rowHeight = (rowHeightB + rowHeightT) / 2;
        double y0 = upper.getBounds().getMaxY();
        double height = lower.getBounds().getMinY() - y0;

        // The gap must be close to a whole number of rows. With rowHeight 20, a gap of 40.5 leaves
        // 0.5 and yields 2 rows with rulers at y0, y0+20.25 and y0+40.5, while a gap of 45 leaves
        // 5 and is rejected.
        if (height % rowHeight > 1) {
            return null;
        }

        double width = upper.getBounds().getWidth();
        ClusterList colTab = upper.getColumnGrid();
        int rows = (int)Math.round(height / rowHeight);
        ClusterList rowTab = new ClusterList(2.2);
        for (int i = 0; i <= rows; i++) {
            rowTab.addValue(y0 + i * (height / rows), 1);
        }
        return ScanTable.create(x0, y0, width, height, rows, colTab, rowTab, searchTree, false);
    }

    /**
     * A candidate is separable only when it has a row fill and more than one column, and no inner
     * horizontal line and no vertical line is stroked in the fill colour.
     */
    private boolean isSeparable(TableCandidate candidate) {
        Paint rowFill = candidate.getTableModel().getFillPaint();
        if (rowFill == null) {
            // no filled rows, assume not separated
            return false;
        }
        if (candidate.getColumnCount() <= 1) {
            return false;
        }

        List<LineShape> horizontal = candidate.getHorizontalLines();
        // The first and last horizontal lines are skipped, so only the lines between rows are
        // compared with the fill.
        for (int i = 1; i < horizontal.size() - 1; i++) {
            LineShape line = horizontal.get(i);
            if (line.getStrokePaint() != null && PaintComparator.DEFAULT.isEqual(rowFill, line.getStrokePaint())) {
                // rows with same color are not separated
                return false;
            }
        }
        for (LineShape line : candidate.getVerticalLines()) {
            if (line.getStrokePaint() != null && PaintComparator.DEFAULT.isEqual(rowFill, line.getStrokePaint())) {
                // columns with same color are not separated
                return false;
            }
        }
        return true;
    }
}
