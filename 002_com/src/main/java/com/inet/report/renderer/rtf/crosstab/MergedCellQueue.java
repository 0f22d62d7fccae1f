/*
 * Keeps the continuation cells of vertically merged crosstab cells in row/column order and writes
 * them once the grid writer passes their position. addMergedCells expands a MergeStartCell into
 * cells that add inserts in order; flush writes and drops every cell before a given position, and
 * clear empties the queue.
 */
package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.RtfCrossTabWriter;

import java.util.LinkedList;
import java.util.List;

/**
 * Helper for RtfCrossTabWriter:
 * Manages merged cells in a grid and their position for writing outside their default position.
 */
public class MergedCellQueue {

    private RtfCrossTabWriter gridContext;
    private List<MergedCell> cells;


    public MergedCellQueue(RtfCrossTabWriter gridContext) {
        this.gridContext = gridContext;
        this.cells = new LinkedList<MergedCell>();
    }

    public void add(MergedCell mc) {
        // Counts the leading cells that precede mc; an equal position does not precede, so mc goes
        // before that cell.
        int pos = 0;
        int row = mc.getRow();
        int col = mc.getColumn();
        int count = cells.size();
        for (int i = 0; i < count; i++) {
            MergedCell cur = cells.get(i);
            if (cur.precedes(row, col)) {
                pos++;
            } else {
                break;
            }
        }
        cells.add(pos, mc);
    }

    public void flush(int row, int col) {
        int cleared = 0;
        int count = cells.size();
        for (int i = 0; i < count; i++) {
            MergedCell cur = cells.get(i);
            if (cur.precedes(row, col)) {
                cur.writeCell(gridContext.getCrosstabStream(), gridContext.getContext(), 0);
                cur.writeCellEnd(gridContext.getCellStream());
                cleared++;
            } else {
                break;
            }
        }
        for (int i = 0; i < cleared; i++) {
            cells.remove(0);
        }
    }

    /**
     * Add MergedCells for the given MergeStartCell.
     */
    public void addMergedCells(MergeStartCell mc) {
        int spannedRows = mc.getRowSpan();
        // The start cell covers the first row, so a span of 3 at row 2 queues rows 3 and 4.
        for (int rowOffs = 1; rowOffs < spannedRows; rowOffs++) {
            MergedCell nextCell = new MergedCell(mc, rowOffs);
            add(nextCell);
        }
    }

    public void clear() {
        cells.clear();
    }

}
