package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.RtfSectionWriter;
import com.inet.report.renderer.rtf.RtfWriteContext;

import java.util.LinkedList;
import java.util.List;

/**
 * RowSpanTracker is to keep track of merged cell continuations that span rows in an RTF crosstab.
 * <br>
 * In RTF, the row span of a cell is defined by the "\clvmrg" tag in the row that contains the cell, saying that it is a
 * merged cell.
 * <br>
 * So what this class does is, it keeps a list of cell continuations that are yet to be rendered. One such continuation
 * is a cell that is merged downwards.
 * <br>
 * Cell continuations will be rendered early when necessary, e.g. when some cell on a lower row is drawn while the
 * continuation is still on an unfinished row.
 * <br>
 * 
 */
public class RowSpanTracker {

    private RtfWriteContext rtfContext;

    private RtfSectionWriter section;

    private List<RowSpanContinuation> pendingCells;

    /**
     * Creates a new RowSpanTracker using the given RTF writing context and section writer, for writing out cell
     * continuations as necessary.
     * 
     * @param rtfContext The current RTF write context. Must not be null.
     * @param section The current section writer. Because we need it for writing out cell continuations as necessary, it
     *            must not be null.
     */
    public RowSpanTracker(RtfWriteContext rtfContext, RtfSectionWriter section) {
        this.rtfContext = rtfContext;
        this.section = section;
        pendingCells = new LinkedList<>();
    }

    /**
     * Inserts the given cell continuation into the tracking list in a sorted way.
     *
     * @param cell The cell to insert. Not null.
     */
    private void insertSorted(RowSpanContinuation cell) {
        // Keeps pendingCells ordered by row, then column, so flushBefore only ever needs to look
        // at the head of the list.
        int row = cell.getRow();
        int column = cell.getColumn();
        int listSize = pendingCells.size();
        for (int i = 0; i < listSize; i++) {
            RowSpanContinuation candidate = pendingCells.get(i);
            // A new cell goes before the first entry that does not precede it, so equal positions
            // keep insertion order reversed relative to later inserts.
            if (!candidate.precedes(row, column)) {
                pendingCells.add(i, cell);
                return;
            }
        }
        pendingCells.add(cell);
    }

    /**
     * Determines whether it is necessary to finish earlier rows or cells that are 'behind' the given cell coordinates,
     * draw out those pending cells for pending merged cells that are located 'behind' the current drawing position.
     * <br>
     * If it finds such a cell, the cell will be drawn using the RTF Context, then send a 'row
     * end' to the row, finally, management of this cell will be dropped.
     * 
     * @param row The current row index.
     * @param column The current column index.
     */
    public void flushBefore(int row, int column) {
        // The loop count is fixed up front and each pass reads and removes index 0, so at most the
        // original number of entries is flushed.
        int listSize = pendingCells.size();
        for (int i = 0; i < listSize; i++) {
            RowSpanContinuation cell = pendingCells.get(0);
            if (cell.precedes(row, column)) {
                // Continuations carry no text, so the direction is passed as 0.
                cell.writeMergedCell(section.getRowDefinitionStream(), rtfContext, 0);
                cell.writeRowEnd(section.getRowContentStream());

                pendingCells.remove(0);
            } else {
                break;
            }
        }
    }

    /**
     * Checks if a cell continuation elements must be stored for the given cell, and does so if necessary.
     * 
     * @param cell the cell which get the continuation stored
     */
    public void queueContinuations(MergedCell cell) {
        int rowSpan = cell.getRowSpan();
        // Offset 0 is the origin cell itself; offsets 1 to rowSpan-1 become continuations, so a
        // span of 1 or less queues nothing.
        for (int i = 1; i < rowSpan; i++) {
            insertSorted(new RowSpanContinuation(cell, i));
        }
    }

    /**
     * Clears any queued cell continuations.
     */
    public void clear() {
        // Drops pending continuations without writing them; the rows they belong to are left
        // without their \clvmrg cells.
        pendingCells.clear();
    }
}
