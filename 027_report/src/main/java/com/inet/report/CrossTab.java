/*
 * Models a cross-tab report element as three arrays, rows, columns and cells, and keeps their
 * geometry consistent as headers, summary fields, margins and border insets change. Index 0 of the
 * row and column arrays holds the grand-total header, which can never be dropped. Each structural
 * edit first computes a size delta. It then moves everything below or to the right through the
 * private shift and move helpers, and ends with a layout pass or an inset recalculation. Margins
 * live on cells[0] and are read through getMarginX and getMarginY, so most layout code needs at
 * least one cell to exist. Boolean properties pair a plain flag with an optional formula; they are
 * written as XML by writeCrossTabProperties and read back through setPropertyFromString and
 * assignFormula.
 */
package com.inet.report;

import com.inet.report.list.AttributeList;
import com.inet.report.list.IntList;
import com.inet.report.list.IntMap;
import com.inet.report.list.ObjectList;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ObjectInputValidation so that validateObject runs only after the whole serialized
 * graph has been read; readObject registers this callback.
 */
public class CrossTab
        extends Element
        implements ReferenceHolder, ObjectInputValidation {
    /**
     * Transient, so a deserialized instance holds false here: Java serialization does not run
     * field initializers for transient fields.
     */
    transient boolean needsLayout = true;
    /**
     * Row headers, where index 0 is the grand total. appendRow puts each new row at the y of the
     * previous last row and pushes the older rows down, so a higher index sits higher on the page.
     * The array is replaced, not grown in place, on every append or removal.
     */
    CrossTabRow[] rows = null;
    /**
     * Column headers, where index 0 is the grand total. appendColumn puts each new column at the x
     * of the previous last column and pushes the older ones right, so a higher index sits further
     * left.
     */
    CrossTabColumn[] columns = null;
    /**
     * Cells are bound to their headers by identity through cell.row and cell.column, not by index.
     * Every cell is expected to hold the same summary fields in the same order, because many
     * methods read the field count and the fields from cells[0] alone.
     */
    CrossTabCell[] cells = null;
    private CrossTabDescriptionSection descriptionSection;
    /**
     * Each boolean flag below is paired with a formula field of the same name. The evalX methods
     * pass both to evalBoolean, and the XML writer emits both under the same property name.
     */
    private boolean showGrid;
    private boolean suppressEmptyColumns;
    FormulaField suppressEmptyColumnsFormula;
    private boolean suppressEmptyRows;
    FormulaField suppressEmptyRowsFormula;
    private boolean suppressColumnGrandTotals;
    FormulaField suppressColumnGrandTotalsFormula;
    private boolean suppressRowGrandTotals;
    FormulaField suppressRowGrandTotalsFormula;
    private boolean rowTotalOnTop;
    FormulaField rowTotalOnTopFormula;
    private boolean columnTotalOnLeft;
    FormulaField columnTotalOnLeftFormula;
    private boolean repeatRowLabels;
    /**
     * Package-visible and read directly in several places, both here and through
     * getIndentRowLabel. Assigning it directly skips the relayout that setIndentRowLabel performs.
     */
    boolean indentRowLabel;
    int indentRowLabelSize;
    private boolean keepColumnsTogether;
    /**
     * One listener instance per role, created once in the constructor and bound to this cross-tab.
     * attachListeners and reattachListeners register these same instances on every header and cell
     * element.
     */
    CrossTabResizeListener columnListener;
    CrossTabRowListener rowListener;
    CrossTabCellListener cellListener;
    CrossTabVetoListener vetoListener;
    /**
     * The four label arrays are filled only by computeGridOffsets and are rebuilt from scratch on
     * each call.
     */
    int[] rowLabelOffsets;
    int[] rowLabelHeights;
    int[] columnLabelOffsets;
    int[] columnLabelHeights;
    ObjectList spareCellList;
    /**
     * The two lists read together below hold grid-line format data. CrossTabGridLineFormat reads
     * and writes them, and getCrossTabGridLineFormat takes one format per three entries of
     * horizontalGridLines.
     */
    IntList cachedRowLines;
    ObjectList cachedColumnLines;
    IntList verticalGridLines;
    ObjectList horizontalGridLines;
    int pendingRowIndex;
    int pendingColumnIndex;
    int pendingCellIndex;
    int pendingSpan;
    boolean modified;
    boolean hasCustomLayout = false;
    boolean wrapEnabled = true;
    /**
     * Fallback margins, used by getMarginX and getMarginY only while there is no cells[0];
     * otherwise the margins stored on cells[0] take priority.
     */
    private int marginX2 = 100;
    private int marginY2 = 100;
    /**
     * The defaults below are in layout units and are consistent with a margin of 100.
     * setMarginX(100) recomputes defaultColumnWidth as 810 + 2 * 100 = 1010 and defaultRowWidth as
     * 2036 + 200 = 2236, and setMarginY(100) gives 230 + 200 = 430 for both heights.
     */
    int defaultColumnWidth = 1010;
    int defaultColumnHeight = 430;
    int defaultRowHeight = 430;
    int defaultRowWidth = 2236;
    /**
     * Minimum content height per stacked summary field, used by resizeRow; columnSpacing below
     * plays the same role for resizeColumn's minimum width.
     */
    int rowSpacing = 30;
    int columnSpacing = 30;
    /**
     * Shared defaults keyed by property code. writeCrossTabProperties skips any value equal to its
     * entry here. The static block registers only the default for code 474.
     */
    static AttributeList propertyDefaults = new AttributeList();


    /**
     * Creates the listeners and the description section but no rows, columns or cells. A caller
     * must fill these through createRow, createColumn and createCell before any layout method
     * runs, because those methods dereference rows[0], columns[0] and cells[0].
     */
    CrossTab(final ReportContext reportContext, final Section section) {
        super(49, reportContext, section);
        this.columnListener = new CrossTabResizeListener(this);
        this.rowListener = new CrossTabRowListener(this);
        this.cellListener = new CrossTabCellListener(this);
        this.vetoListener = new CrossTabVetoListener(this);
        new HashMap();
        new HashMap();
        new ObjectList();
        this.spareCellList = new ObjectList();
        new ObjectList();
        this.cachedRowLines = new IntList();
        new ObjectList();
        this.cachedColumnLines = new ObjectList();
        this.verticalGridLines = new IntList();
        this.horizontalGridLines = new ObjectList();
        this.descriptionSection = new CrossTabDescriptionSection(this);
    }

    public CrossTabDescriptionSection getDescriptionSection() {
        return this.descriptionSection;
    }

    public void dropColumn()
            throws ReportException {
        // Drops the last, leftmost column. When only the grand-total column remains, the index is
        // 0 and the call throws CantDropGrandTotal.
        this.dropColumn(this.columns.length - 1);
    }

    /**
     * Removes one non-total column together with its cells and closes the gap. index must be below
     * getColumnCount(), otherwise the array access throws. The removed column stays in the array
     * until removeColumn near the end, because the steps before it still read its width, x
     * position and label height.
     */
    public void dropColumn(int index)
            throws ReportException {
        if (index < 0) {
            throw ExceptionFactory.negativeParamException(this.report.getEngine(), "index", index);
        }
        if (index == 0) {
            throw new ReportException("CantDropGrandTotal", 1055);
        }
        // The band height taken out of the header counts the label's field height plus both
        // vertical margins, but only when cell margins are shown.
        int marginHeight = this.getShowCellMargins() ? (2 * this.getMarginY()) : 0;
        // The header gets no shorter when exactly two columns exist. This mirrors appendColumn,
        // which adds no header height for the first group column, so dropping the only group
        // column leaves the header at its single-band height.
        int labelHeight = (this.columns.length > 2) ? (this.columns[index].fieldElement.height + marginHeight) : 0;
        int width = this.columns[index].width;
        // Columns with a lower index lie to the right, so they slide left by the removed width.
        // Their total texts lose one band of height. Label fields of columns 1 to index-1 narrow
        // because each of them spans from the leftmost column to its own right edge.
        for (int i = index; i > 0; --i) {
            this.columns[i - 1].xPosition -= width;
            final CrossTabColumn crossTabColumn = this.columns[i - 1];
            crossTabColumn.textElement.xPosition -= width;
            if (i > 1) {
                final CrossTabColumn crossTabColumn2 = this.columns[i - 1];
                crossTabColumn2.fieldElement.width -= width;
            }
            final CrossTabColumn crossTabColumn3 = this.columns[i - 1];
            crossTabColumn3.textElement.height -= labelHeight;
            final CrossTabColumn crossTabColumn4 = this.columns[i - 1];
            crossTabColumn4.height -= labelHeight;
        }
        // The whole body below the column header moves up by the removed band height; with two
        // columns this is a zero shift.
        this.shiftCells(0, -labelHeight);
        this.moveRows(0, -labelHeight);
        // Columns with a higher index (to the left) keep their x position but move up one band and
        // lose one band of height.
        for (int j = this.columns.length - 1; j > index; --j) {
            final CrossTabColumn crossTabColumn5 = this.columns[j];
            crossTabColumn5.fieldElement.yPosition -= labelHeight;
            final CrossTabColumn crossTabColumn6 = this.columns[j];
            crossTabColumn6.textElement.yPosition -= labelHeight;
            final CrossTabColumn crossTabColumn7 = this.columns[j];
            crossTabColumn7.height -= labelHeight;
        }
        // Walks backwards because removeCell compacts the array. Removing at k moves only the
        // entries after k, which this loop has already visited.
        for (int k = this.cells.length - 1; k >= 0; --k) {
            if (this.cells[k].column == this.columns[index]) {
                this.removeCell(k);
            }
        }
        // Cells to the right of the removed column, found by comparing with its still-valid x
        // position, move left by its width along with their field elements.
        for (int l = this.cells.length - 1; l >= 0; --l) {
            if (this.cells[l].xPosition > this.columns[index].xPosition) {
                final CrossTabCell crossTabCell = this.cells[l];
                crossTabCell.xPosition -= width;
                final FieldElement[] fieldElements = this.cells[l].getFieldElements();
                for (int e = 0; e < fieldElements.length; ++e) {
                    final FieldElement fieldElement = fieldElements[e];
                    fieldElement.xPosition -= width;
                }
            }
        }
        this.width -= this.columns[index].width;
        this.height -= labelHeight;
        // References and field usage are released while the column is still reachable, before
        // removeColumn drops it from the array.
        this.columns[index].resetReferences();
        Fields.updateFieldUsage(this.report.getEngine(), this.columns[index].dataField, 2);
        this.removeColumn(index);
        // Insets are recomputed for the first and last columns because updateColumnMetrics writes
        // the shared bottom inset onto both of these edge columns.
        this.onColumnChanged(this.columns[0]);
        this.onColumnChanged(this.columns[this.columns.length - 1]);
    }

    public void dropRow()
            throws ReportException {
        // Drops the last, topmost row. When only the grand-total row remains, the index is 0 and
        // the call throws CantDropGrandTotal.
        this.dropRow(this.rows.length - 1);
    }

    /**
     * Removes one non-total row together with its cells. The row-header area narrows by widthDelta
     * and everything below the row moves up by the row's height. index must be below
     * getRowCount().
     */
    public void dropRow(int index)
            throws ReportException {
        if (index < 0) {
            throw ExceptionFactory.negativeParamException(this.report.getEngine(), "index", index);
        }
        if (index == 0) {
            throw new ReportException("CantDropGrandTotal", 1055);
        }
        int maxLabelWidth = 0;
        int delta;
        // In indent mode the header needs to be only as wide as the widest remaining label: its
        // field width, plus one indent step per level, plus two margins. Rows above the dropped
        // one lose one level. For example, with four rows, index 2, indent 200, margin 100 and
        // every label 1000 wide, row 3 needs 1000 + 400 + 200 = 1600 and row 1 needs 1400. A
        // header 1800 wide therefore shrinks by 200.
        if (this.getIndentRowLabel()) {
            for (int i = this.rows.length - 1; i > 0; --i) {
                final int level = (i > index) ? (i - 1) : i;
                if (i != index && maxLabelWidth < this.rows[i].fieldElement.width + level * this.getIndentRowLabelSize() + 2 * this.getMarginX()) {
                    maxLabelWidth = this.rows[i].fieldElement.width + level * this.getIndentRowLabelSize() + 2 * this.getMarginX();
                }
            }
            if (this.rows[0].width > maxLabelWidth && this.rows.length > 2) {
                delta = this.rows[0].width - maxLabelWidth;
            } else {
                // If the header is not wider than what the remaining labels need, or only two rows
                // exist, the delta is taken against defaultRowWidth instead.
                delta = this.rows[0].width - this.defaultRowWidth;
            }
        } else {
            // Without indentation each label sits in its own horizontal slot, so the header loses
            // that label's width plus two margins. With two rows the delta is 0, matching
            // appendRow, which adds no width for the first group row.
            delta = ((this.rows.length > 2) ? (this.rows[index].fieldElement.width + 2 * this.getMarginX()) : 0);
        }
        final int widthDelta = delta;
        final int height = this.rows[index].height;
        // Rows with a lower index lie below the dropped one, so they move up by its height and
        // narrow. In the non-indented layout, each label field from the dropped row down to row 1
        // spans from the top label band to the bottom of its own row, so it loses the dropped
        // height.
        for (int j = index; j > 0; --j) {
            final CrossTabRow crossTabRow = this.rows[j - 1];
            crossTabRow.yPosition -= height;
            final CrossTabRow crossTabRow2 = this.rows[j - 1];
            crossTabRow2.textElement.yPosition -= height;
            final CrossTabRow crossTabRow3 = this.rows[j - 1];
            crossTabRow3.width -= widthDelta;
            if (this.indentRowLabel) {
                final CrossTabRow crossTabRow4 = this.rows[j];
                crossTabRow4.fieldElement.yPosition -= height;
                if (j == 1) {
                    // In indent mode only the grand-total text spans the full header, so it is
                    // resized once, when the loop reaches row 1.
                    this.rows[j - 1].textElement.width = this.rows[j - 1].width - 2 * this.getMarginX();
                }
            } else {
                final CrossTabRow crossTabRow5 = this.rows[j];
                crossTabRow5.fieldElement.height -= height;
                final CrossTabRow crossTabRow6 = this.rows[j - 1];
                crossTabRow6.textElement.width -= widthDelta;
            }
        }
        // Rows above the dropped one shift left. In indent mode the shift is one indent step,
        // because each of them loses a nesting level; otherwise it is the full removed slot width.
        for (int k = this.rows.length - 1; k > index; --k) {
            final CrossTabRow crossTabRow7 = this.rows[k];
            crossTabRow7.fieldElement.xPosition -= (this.getIndentRowLabel() ? this.getIndentRowLabelSize() : widthDelta);
            final CrossTabRow crossTabRow8 = this.rows[k];
            crossTabRow8.textElement.xPosition -= widthDelta;
            final CrossTabRow crossTabRow9 = this.rows[k];
            crossTabRow9.width -= widthDelta;
        }
        // Walks backwards for the same reason as in dropColumn: removeCell compacts the array
        // behind the current index.
        for (int l = this.cells.length - 1; l >= 0; --l) {
            if (this.cells[l].row == this.rows[index]) {
                this.removeCell(l);
            }
        }
        // A larger y means lower on the page, so cells below the dropped row move up by its
        // height.
        for (int c = this.cells.length - 1; c >= 0; --c) {
            if (this.cells[c].yPosition > this.rows[index].yPosition) {
                final CrossTabCell crossTabCell = this.cells[c];
                crossTabCell.yPosition -= height;
                final FieldElement[] fieldElements = this.cells[c].getFieldElements();
                for (int e = 0; e < fieldElements.length; ++e) {
                    final FieldElement fieldElement = fieldElements[e];
                    fieldElement.yPosition -= height;
                }
            }
        }
        // The narrower row header pulls all cells and column headers left by the same amount.
        this.shiftCells(-widthDelta, 0);
        this.shiftColumns(-widthDelta, 0);
        this.width -= widthDelta;
        this.height -= height;
        this.rows[index].resetReferences();
        Fields.updateFieldUsage(this.report.getEngine(), this.rows[index].dataField, 2);
        this.removeRow(index);
        // Insets are refreshed on the first and last rows, which updateRowMetrics treats as edge
        // rows for the shared right inset.
        this.onRowChanged(this.rows[0]);
        this.onRowChanged(this.rows[this.rows.length - 1]);
    }

    /**
     * Sets a row's height and spreads the change over each of its cells. newHeight is first
     * clamped to a minimum of fieldCount * (rowSpacing + top inset + bottom inset) + 2 * marginY;
     * for example, two fields, no insets and margin 100 give 2 * 30 + 200 = 260. The row must
     * belong to this cross-tab, because indexOfRow returns -1 otherwise.
     */
    final void resizeRow(final CrossTabRow crossTabRow, int newHeight) {
        final int indexOfRow = this.indexOfRow(crossTabRow);
        final int topSpace = this.getMarginY() + crossTabRow.topInset;
        final int bottomSpace = this.getMarginY() + crossTabRow.bottomInset;
        final int minHeight = this.cells[0].getFieldElements().length * (this.rowSpacing + this.rows[indexOfRow].topInset + this.rows[indexOfRow].bottomInset) + 2 * this.getMarginY();
        if (newHeight < minHeight) {
            newHeight = minHeight;
        }
        // Within each cell of the row, the spare height is split in proportion to each
        // sub-element's share of the total, and the sub-elements are restacked from the top
        // margin. For example, two fields of 230 each, a new height of 860, margin 100 and no
        // insets leave 860 - 460 - 200 = 200 spare. Each field's ratio is 2, so each grows by 100
        // to 330.
        for (int i = this.cells.length - 1; i >= 0; --i) {
            if (this.cells[i].row == this.rows[indexOfRow]) {
                this.cells[i].height = newHeight;
                final Element[] subElements = this.cells[i].getSubElements();
                int offset = this.getMarginY();
                int totalHeight = 0;
                for (int j = 0; j < subElements.length; ++j) {
                    totalHeight += subElements[j].height;
                }
                for (int k = 0; k < subElements.length; ++k) {
                    final int top = offset + this.rows[indexOfRow].topInset;
                    subElements[k].yPosition = this.cells[i].yPosition + top;
                    final double ratio = (double) totalHeight / subElements[k].height;
                    final Element element = subElements[k];
                    element.height = (int) (element.height + (newHeight - totalHeight - 2 * this.getMarginY() - subElements.length * (this.rows[indexOfRow].topInset + this.rows[indexOfRow].bottomInset)) / ratio);
                    offset = top + (subElements[k].height + this.rows[indexOfRow].bottomInset);
                }
            }
        }
        // Must be read before the row's height is overwritten on the next line. Cells further down
        // and the element's total height are shifted by exactly this difference.
        final int heightDelta = newHeight - this.rows[indexOfRow].height;
        this.rows[indexOfRow].height = newHeight;
        if (!this.getIndentRowLabel() || indexOfRow == 0) {
            this.rows[indexOfRow].textElement.height = newHeight - topSpace - bottomSpace;
            this.rows[indexOfRow].textElement.yPosition = this.rows[indexOfRow].yPosition + this.getMarginY() + this.rows[indexOfRow].topInset;
        }
        if (indexOfRow > 0) {
            // An indented label fills its own row between the insets. A non-indented label starts
            // at the top band, the last row's y plus inset and margin, and reaches down to this
            // row's bottom.
            this.rows[indexOfRow].fieldElement.yPosition = (this.getIndentRowLabel() ? (this.rows[indexOfRow].yPosition + topSpace) : (this.rows[this.rows.length - 1].yPosition + this.rows[this.rows.length - 1].topInset + this.getMarginY()));
            this.rows[indexOfRow].fieldElement.height = (this.getIndentRowLabel() ? (this.rows[indexOfRow].height - topSpace - bottomSpace) : (this.rows[indexOfRow].yPosition + newHeight - bottomSpace - this.rows[this.rows.length - 1].yPosition - this.getMarginY() - this.rows[this.rows.length - 1].topInset));
        }
        // Rows with a lower index lie below this one and are restacked top-down, each starting at
        // the bottom edge of the row above it.
        for (int l = indexOfRow - 1; l >= 0; --l) {
            this.rows[l].yPosition = this.rows[l + 1].yPosition + this.rows[l + 1].height;
            this.rows[l].textElement.yPosition = this.rows[l + 1].yPosition + this.rows[l + 1].height + this.getMarginY() + this.rows[l].topInset;
            if (l > 0) {
                if (this.indentRowLabel) {
                    this.rows[l].fieldElement.yPosition = this.rows[l + 1].yPosition + this.rows[l + 1].height + this.getMarginY() + this.rows[l].topInset;
                    this.rows[l].fieldElement.height = this.rows[l].height - this.rows[l].topInset - this.rows[l].bottomInset - 2 * this.getMarginY();
                } else {
                    this.rows[l].fieldElement.yPosition = this.rows[this.rows.length - 1].yPosition + this.rows[this.rows.length - 1].topInset + this.getMarginY();
                    this.rows[l].fieldElement.height = this.rows[l].yPosition + this.rows[l].height - this.rows[l].bottomInset - this.getMarginY() - (this.rows[this.rows.length - 1].yPosition + this.getMarginY() + this.rows[this.rows.length - 1].topInset);
                }
            }
        }
        // Cells below the resized row snap to their row's new y, and their field elements move by
        // the height difference instead of being repositioned from scratch.
        for (int c = this.cells.length - 1; c >= 0; --c) {
            if (this.cells[c].yPosition > this.rows[indexOfRow].yPosition) {
                this.cells[c].yPosition = this.cells[c].row.yPosition;
                final FieldElement[] fieldElements = this.cells[c].getFieldElements();
                for (int e = 0; e < fieldElements.length; ++e) {
                    final FieldElement fieldElement = fieldElements[e];
                    fieldElement.yPosition += heightDelta;
                }
            }
        }
        this.height += heightDelta;
    }

    /**
     * Does nothing: the element's width changes only as a side effect of the header and cell
     * operations, which adjust the field directly.
     */
    public void setWidth(final int n) {
    }

    /**
     * Does nothing, for the same reason as setWidth: height follows from the row and column
     * layout.
     */
    public void setHeight(final int n) {
    }

    /**
     * Recomputes the horizontal positions of the row-header labels and the header width. The
     * resulting width change is then pushed onto the column headers, the cells, the element width
     * and the description section.
     */
    final void layoutRowsHorizontally() {
        int xPosition = this.rows[0].xPosition;
        // With only the grand-total row, the header is as wide as its text plus the horizontal
        // insets and two margins.
        if (this.rows.length == 1) {
            this.rows[0].textElement.xPosition = this.rows[0].xPosition + this.rows[0].leftInset + this.getMarginX();
            this.rows[0].textElement.yPosition = this.rows[0].yPosition + this.rows[0].topInset + this.getMarginY();
            this.rows[0].textElement.height = this.rows[0].height - this.rows[0].topInset - this.rows[0].bottomInset - 2 * this.getMarginY();
            final int newWidth = this.rows[0].textElement.width + this.rows[0].rightInset + this.rows[0].leftInset + 2 * this.getMarginX();
            final int widthDelta = newWidth - this.rows[0].width;
            this.rows[0].width = newWidth;
            this.shiftColumns(widthDelta, 0);
            this.shiftCells(widthDelta, 0);
            this.width += widthDelta;
            this.descriptionSection.refreshSize();
            return;
        }
        // In indent mode every label starts at the header's left margin plus one indent step per
        // level. The header's right edge is the furthest right edge of any label or the total
        // text, plus inset and margin.
        if (this.getIndentRowLabel()) {
            this.rows[0].textElement.xPosition = this.rows[0].xPosition + this.rows[0].leftInset + this.getMarginX();
            xPosition = Math.max(0, this.rows[0].textElement.xPosition + this.rows[0].textElement.width + this.rows[0].rightInset + this.getMarginX());
            for (int i = this.rows.length - 1; i > 0; --i) {
                this.rows[i].fieldElement.xPosition = this.rows[0].xPosition + this.rows[0].leftInset + this.getMarginX() + i * this.getIndentRowLabelSize();
                xPosition = Math.max(xPosition, this.rows[i].fieldElement.xPosition + this.rows[i].fieldElement.width + this.rows[i].rightInset + this.getMarginX());
            }
        } else {
            // Without indentation the labels sit side by side, left to right. Row j-1's total text
            // starts where row j's label starts. For example, with x = 0, margin 100, no insets
            // and label widths 800 and 600, the labels start at 100 and 1100 and the header ends
            // at 1800.
            for (int j = 1; j < this.rows.length; ++j) {
                final int labelX = xPosition + (this.rows[j].leftInset + this.getMarginX());
                this.rows[j].fieldElement.xPosition = labelX;
                this.rows[j - 1].textElement.xPosition = labelX;
                this.rows[j].xPosition = this.rows[0].xPosition;
                this.rows[j].width = this.rows[0].width;
                xPosition = labelX + (this.rows[j].rightInset + this.getMarginX() + this.rows[j].fieldElement.width);
            }
        }
        // The difference between the new and old header width, which moves everything to the right
        // of the header.
        final int widthDelta = xPosition - this.rows[0].xPosition - this.rows[0].width;
        // Every row takes the full header width. In the non-indented layout each total text is
        // stretched to the right edge, less margin and inset.
        for (int k = this.rows.length - 1; k >= 0; --k) {
            this.rows[k].width = xPosition - this.rows[0].xPosition;
            if (!this.getIndentRowLabel()) {
                final CrossTabRow crossTabRow3 = this.rows[k];
                crossTabRow3.textElement.width = this.rows[k].xPosition + this.rows[k].width - this.getMarginX() - this.rows[0].rightInset - this.rows[k].textElement.xPosition;
            }
        }
        this.shiftColumns(widthDelta, 0);
        this.shiftCells(widthDelta, 0);
        this.width += widthDelta;
        this.descriptionSection.refreshSize();
    }

    /**
     * The vertical counterpart of layoutRowsHorizontally. It stacks the column-header label bands
     * top to bottom, gives every column the same header height, and pushes the height change onto
     * the rows, the cells and the element.
     */
    final void layoutColumnsVertically() {
        int yPosition = this.columns[0].yPosition;
        // With only the grand-total column, the header height follows from its text height plus
        // the vertical insets and two margins.
        if (this.columns.length == 1) {
            this.columns[0].textElement.xPosition = this.columns[0].xPosition + this.columns[0].leftInset + this.getMarginX();
            this.columns[0].textElement.yPosition = this.columns[0].yPosition + this.columns[0].topInset + this.getMarginX();
            this.columns[0].textElement.width = this.columns[0].width - this.columns[0].leftInset - this.columns[0].rightInset - 2 * this.getMarginX();
            final int newHeight = this.columns[0].textElement.height + this.columns[0].topInset + this.columns[0].bottomInset + 2 * this.getMarginY();
            final int heightDelta = newHeight - this.columns[0].height;
            this.columns[0].height = newHeight;
            this.moveRows(0, heightDelta);
            this.shiftCells(0, heightDelta);
            this.height += heightDelta;
            this.descriptionSection.refreshSize();
            return;
        }
        // Column i's label and column i-1's total text share one band. Each band adds its label
        // height, inset and margin to the running y.
        for (int i = 1; i < this.columns.length; ++i) {
            final int labelY = yPosition + (this.columns[i].topInset + this.getMarginY());
            this.columns[i].fieldElement.yPosition = labelY;
            this.columns[i - 1].textElement.yPosition = labelY;
            yPosition = labelY + (this.columns[i].bottomInset + this.getMarginY() + this.columns[i].fieldElement.height);
        }
        final int heightDelta = (this.columns.length == 1) ? 0 : (yPosition - this.columns[0].yPosition - this.columns[0].height);
        // All columns get the same header height. Each total text reaches from its own y down to
        // the header bottom, less margin and inset.
        for (int j = this.columns.length - 1; j >= 0; --j) {
            this.columns[j].height = yPosition - this.columns[0].yPosition;
            this.columns[j].textElement.height = this.columns[j].yPosition + this.columns[j].height - this.getMarginY() - this.columns[0].bottomInset - this.columns[j].textElement.yPosition;
        }
        this.moveRows(0, heightDelta);
        this.shiftCells(0, heightDelta);
        this.height += heightDelta;
        this.descriptionSection.refreshSize();
    }

    /**
     * Sets a column's width and lays out its cells and labels to match. The width is clamped to
     * columnSpacing + both insets + 2 * marginX; with margin 100 and no insets that is 230.
     * Columns to the left are not moved, since only lower-index columns lie to the right.
     */
    final void resizeColumn(final CrossTabColumn crossTabColumn, int newWidth) {
        final int indexOfColumn = this.indexOfColumn(crossTabColumn);
        final int minWidth = this.columnSpacing + this.columns[indexOfColumn].leftInset + this.columns[indexOfColumn].rightInset + 2 * this.getMarginX();
        if (newWidth < minWidth) {
            newWidth = minWidth;
        }
        final int widthDelta = newWidth - this.columns[indexOfColumn].width;
        this.columns[indexOfColumn].width = newWidth;
        // Every cell of the column takes the new width. Its field elements fill it between the
        // margin and the insets.
        for (int i = this.cells.length - 1; i >= 0; --i) {
            if (this.cells[i].column == this.columns[indexOfColumn]) {
                this.cells[i].width = newWidth;
                final FieldElement[] fieldElements = this.cells[i].getFieldElements();
                for (int j = 0; j < fieldElements.length; ++j) {
                    fieldElements[j].width = newWidth - 2 * this.getMarginX() - crossTabColumn.leftInset - crossTabColumn.rightInset;
                    fieldElements[j].xPosition = this.columns[indexOfColumn].xPosition + this.getMarginX() + crossTabColumn.leftInset;
                }
            }
        }
        this.columns[indexOfColumn].textElement.xPosition = this.columns[indexOfColumn].xPosition + this.getMarginX() + this.columns[indexOfColumn].leftInset;
        this.columns[indexOfColumn].textElement.width = newWidth - 2 * this.getMarginX() - crossTabColumn.leftInset - crossTabColumn.rightInset;
        // A non-total label field spans from the leftmost column, the last index, to this column's
        // right edge, so its width is derived from both ends.
        if (indexOfColumn > 0) {
            this.columns[indexOfColumn].fieldElement.xPosition = this.columns[this.columns.length - 1].xPosition + this.getMarginX() + this.columns[this.columns.length - 1].leftInset;
            this.columns[indexOfColumn].fieldElement.width = this.columns[indexOfColumn].xPosition + newWidth - crossTabColumn.rightInset - this.getMarginX() - (this.columns[this.columns.length - 1].xPosition + this.columns[this.columns.length - 1].leftInset + this.getMarginX());
        }
        // Lower-index columns lie to the right and are re-placed one after another from this
        // column's new right edge. Their spanning label fields are recomputed the same way.
        for (int k = indexOfColumn - 1; k >= 0; --k) {
            this.columns[k].xPosition = this.columns[k + 1].xPosition + this.columns[k + 1].width;
            this.columns[k].textElement.xPosition = this.columns[k + 1].xPosition + this.columns[k + 1].width + this.getMarginX() + this.columns[k].leftInset;
            if (k > 0) {
                this.columns[k].fieldElement.width = this.columns[k].xPosition + this.columns[k].width - this.columns[k].rightInset - this.getMarginX() - (this.columns[this.columns.length - 1].xPosition + this.getMarginX() + this.columns[this.columns.length - 1].leftInset);
                this.columns[k].fieldElement.xPosition = this.columns[this.columns.length - 1].xPosition + this.columns[this.columns.length - 1].leftInset + this.getMarginX();
            }
        }
        // Cells to the right of the resized column snap to their column's new x, and their field
        // elements are re-placed inside the margin and the left inset.
        for (int l = this.cells.length - 1; l >= 0; --l) {
            if (this.cells[l].xPosition > this.columns[indexOfColumn].xPosition) {
                this.cells[l].xPosition = this.cells[l].column.xPosition;
                final FieldElement[] fieldElements2 = this.cells[l].getFieldElements();
                for (int e = 0; e < fieldElements2.length; ++e) {
                    fieldElements2[e].xPosition = this.cells[l].xPosition + this.getMarginX() + this.cells[l].column.leftInset;
                }
            }
        }
        this.width += widthDelta;
    }

    /**
     * These three accessors index the arrays directly, so an out-of-range index throws instead of
     * returning null.
     */
    public CrossTabRow getRow(final int n) {
        return this.rows[n];
    }

    public CrossTabColumn getColumn(final int n) {
        return this.columns[n];
    }

    public CrossTabCell getCell(final int n) {
        return this.cells[n];
    }

    /**
     * The count accessors return 0 while the respective array has not been created yet.
     */
    public int getRowCount() {
        if (this.rows != null) {
            return this.rows.length;
        }
        return 0;
    }

    public int getColumnCount() {
        if (this.columns != null) {
            return this.columns.length;
        }
        return 0;
    }

    public int getCellCount() {
        if (this.cells != null) {
            return this.cells.length;
        }
        return 0;
    }

    /**
     * Summary fields are read from cells[0] because every cell holds the same fields in the same
     * order; n indexes that shared order.
     */
    public SummaryField getSummaryField(final int n) {
        return (SummaryField) this.cells[0].getFieldElements()[n].getField();
    }

    public int getSummaryFieldsCount() {
        if (this.cells == null) {
            return 0;
        }
        if (this.cells[0] == null) {
            return 0;
        }
        if (this.cells[0].getFieldElements() == null) {
            return 0;
        }
        return this.cells[0].getFieldElements().length;
    }

    /**
     * Only -1 is accepted among negative values, the same value the getter returns when no columns
     * exist. When there are no columns the call is silently ignored.
     */
    public void setColumnGrandTotalColor(final int backColor) {
        if (backColor < -1) {
            throw ExceptionFactory.negativeParamException(this.report.getEngine(), "columnGrandTotalColor", backColor);
        }
        if (this.columns != null && this.columns.length != 0) {
            this.columns[0].setBackColor(backColor);
        }
    }

    public int getColumnGrandTotalColor() {
        if (this.columns != null && this.columns.length != 0) {
            return this.columns[0].getBackColor();
        }
        return -1;
    }

    public void setColumnGrandTotalColorFormula(final FormulaField backColorFormula) {
        if (this.columns != null && this.columns.length != 0) {
            this.columns[0].setBackColorFormula(backColorFormula);
        }
    }

    /**
     * Unlike the setter, this reads columns[0] without a guard and throws while no columns exist.
     */
    public FormulaField getColumnGrandTotalColorFormula() {
        return this.columns[0].getBackColorFormula();
    }

    public void setShowGrid(final boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean getShowGrid() {
        return this.showGrid;
    }

    public void setSuppressRowGrandTotals(final boolean suppressRowGrandTotals) {
        this.suppressRowGrandTotals = suppressRowGrandTotals;
    }

    public boolean getSuppressRowGrandTotals() {
        return this.suppressRowGrandTotals;
    }

    /**
     * Releases the old formula's references before attaching the new one under code 450. The same
     * code is used by assignFormula, registerTypeNames and the XML writer.
     */
    public void setSuppressRowGrandTotalsFormula(final FormulaField formulaField) {
        FormulaField.clearReferences(this.suppressRowGrandTotalsFormula);
        this.suppressRowGrandTotalsFormula = this.attachFormula(formulaField, 450, "suppressRowGrandTotals");
    }

    public FormulaField getSuppressRowGrandTotalsFormula() {
        return this.suppressRowGrandTotalsFormula;
    }

    public void setSuppressColumnGrandTotals(final boolean suppressColumnGrandTotals) {
        this.suppressColumnGrandTotals = suppressColumnGrandTotals;
    }

    public boolean getSuppressColumnGrandTotals() {
        return this.suppressColumnGrandTotals;
    }

    /**
     * Same pattern as the row variant, stored under code 449.
     */
    public void setSuppressColumnGrandTotalsFormula(final FormulaField formulaField) {
        FormulaField.clearReferences(this.suppressColumnGrandTotalsFormula);
        this.suppressColumnGrandTotalsFormula = this.attachFormula(formulaField, 449, "suppressColumnGrandTotals");
    }

    public FormulaField getSuppressColumnGrandTotalsFormula() {
        return this.suppressColumnGrandTotalsFormula;
    }

    public void setRowGrandTotalColor(final int backColor) {
        if (backColor < -1) {
            throw ExceptionFactory.negativeParamException(this.report.getEngine(), "rowGrandTotalColor", backColor);
        }
        if (this.rows != null && this.rows.length != 0) {
            this.rows[0].setBackColor(backColor);
        }
    }

    public int getRowGrandTotalColor() {
        if (this.rows != null && this.rows.length != 0) {
            return this.rows[0].getBackColor();
        }
        return -1;
    }

    public void setRowGrandTotalColorFormula(final FormulaField backColorFormula) {
        if (this.rows != null && this.rows.length != 0) {
            this.rows[0].setBackColorFormula(backColorFormula);
        }
    }

    public FormulaField getRowGrandTotalColorFormula() {
        return this.rows[0].getBackColorFormula();
    }

    public boolean getColumnTotalOnLeft() {
        return this.columnTotalOnLeft;
    }

    public void setColumnTotalOnLeft(final boolean columnTotalOnLeft) {
        this.columnTotalOnLeft = columnTotalOnLeft;
    }

    /**
     * Stored under code 466 with the name "columnTotalOnTop", the same code and name that
     * writeCrossTabProperties and setPropertyFromString use for this flag.
     */
    public void setColumnTotalOnLeftFormula(final FormulaField formulaField) {
        FormulaField.clearReferences(this.columnTotalOnLeftFormula);
        this.columnTotalOnLeftFormula = this.attachFormula(formulaField, 466, "columnTotalOnTop");
    }

    public FormulaField getColumnTotalOnLeftFormula() {
        return this.columnTotalOnLeftFormula;
    }

    public void setRowTotalOnTop(final boolean rowTotalOnTop) {
        this.rowTotalOnTop = rowTotalOnTop;
    }

    public boolean getRowTotalOnTop() {
        return this.rowTotalOnTop;
    }

    /**
     * Stored under code 465 with the name "rowTotalOnLeft", matching the writer and
     * setPropertyFromString for this flag.
     */
    public void setRowTotalOnTopFormula(final FormulaField formulaField) {
        FormulaField.clearReferences(this.rowTotalOnTopFormula);
        this.rowTotalOnTopFormula = this.attachFormula(formulaField, 465, "rowTotalOnLeft");
    }

    public FormulaField getRowTotalOnTopFormula() {
        return this.rowTotalOnTopFormula;
    }

    public void setRepeatRowLabels(final boolean repeatRowLabels) {
        this.repeatRowLabels = repeatRowLabels;
    }

    public boolean getRepeatRowLabels() {
        return this.repeatRowLabels;
    }

    public boolean getSuppressEmptyColumns() {
        return this.suppressEmptyColumns;
    }

    public void setSuppressEmptyColumns(final boolean suppressEmptyColumns) {
        this.suppressEmptyColumns = suppressEmptyColumns;
    }

    public void setSuppressEmptyColumnsFormula(final FormulaField formulaField) {
        FormulaField.clearReferences(this.suppressEmptyColumnsFormula);
        this.suppressEmptyColumnsFormula = this.attachFormula(formulaField, 454, "suppressEmptyColumns");
    }

    public FormulaField getSuppressEmptyColumnsFormula() {
        return this.suppressEmptyColumnsFormula;
    }

    public boolean getSuppressEmptyRows() {
        return this.suppressEmptyRows;
    }

    public void setSuppressEmptyRows(final boolean suppressEmptyRows) {
        this.suppressEmptyRows = suppressEmptyRows;
    }

    public void setSuppressEmptyRowsFormula(final FormulaField formulaField) {
        FormulaField.clearReferences(this.suppressEmptyRowsFormula);
        this.suppressEmptyRowsFormula = this.attachFormula(formulaField, 455, "suppressEmptyRows");
    }

    public FormulaField getSuppressEmptyRowsFormula() {
        return this.suppressEmptyRowsFormula;
    }

    /**
     * No separate field exists for this setting: margins count as shown while either margin stored
     * on cells[0] is positive.
     */
    public boolean getShowCellMargins() {
        return this.cells[0].marginX3 > 0 || this.cells[0].marginY3 > 0;
    }

    public boolean getColTotalOnLeft() {
        return this.columnTotalOnLeft;
    }

    /**
     * Switching on sets both margins to 100 and grows the layout by that much. Switching off first
     * captures the current margins, because setMarginX and setMarginY overwrite the values
     * getMarginX and getMarginY read. The layout then shrinks by the captured amounts. A call that
     * matches the current state does nothing.
     */
    public void setShowCellMargins(final boolean showCellMargins) {
        if (showCellMargins && !this.getShowCellMargins()) {
            this.cells[0].marginX3 = 100;
            this.setMarginX(100);
            this.cells[0].marginY3 = 100;
            this.setMarginY(100);
            this.adjustForMargins(this.getMarginX(), this.getMarginY());
        } else if (!showCellMargins && this.getShowCellMargins()) {
            final int marginX = this.getMarginX();
            final int marginY = this.getMarginY();
            this.cells[0].marginX3 = 0;
            this.setMarginX(0);
            this.cells[0].marginY3 = 0;
            this.setMarginY(0);
            this.adjustForMargins(-marginX, -marginY);
        }
    }

    /**
     * Grows or shrinks every header and cell by dx horizontally and dy vertically on each side,
     * and moves the body accordingly.
     */
    private void adjustForMargins(final int dx, final int dy) {
        int rowWidthDelta;
        // An indented header, or one with only the total row, has a single label slot and gains 2
        // * dx. Otherwise each of the rows.length - 1 label slots gains two margins; for example,
        // three rows and dx = 100 give 400.
        if (this.getIndentRowLabel() || this.rows.length == 1) {
            rowWidthDelta = 2 * dx;
        } else {
            rowWidthDelta = (this.rows.length - 1) * 2 * dx;
        }
        for (int i = this.rows.length - 1; i >= 0; --i) {
            this.resizeRow(this.rows[i], this.rows[i].getHeight() + 2 * dy);
            final CrossTabRow crossTabRow = this.rows[i];
            crossTabRow.width += rowWidthDelta;
            if (i > 0) {
                final CrossTabRow crossTabRow2 = this.rows[i];
                // A non-indented label i moves right by (2i - 1) * dx: each slot before it adds 2
                // * dx and its own left margin adds dx. For i = 2 and dx = 100 that is 300.
                crossTabRow2.fieldElement.xPosition += (this.getIndentRowLabel() ? dx : (i * 2 * dx - dx));
            }
            if (i < this.rows.length - 1 && !this.getIndentRowLabel()) {
                final CrossTabRow crossTabRow3 = this.rows[i];
                crossTabRow3.textElement.width += (this.rows.length - i - 2) * 2 * dx;
            }
            final CrossTabRow crossTabRow4 = this.rows[i];
            crossTabRow4.textElement.xPosition += (i + 1) * 2 * dx - dx;
        }
        this.shiftCells(rowWidthDelta, 0);
        this.shiftColumns(rowWidthDelta, 0);
        this.width += rowWidthDelta;
        int columnHeightDelta;
        if (this.columns.length == 1) {
            columnHeightDelta = 2 * dy;
        } else {
            columnHeightDelta = (this.columns.length - 1) * 2 * dy;
        }
        // Columns use the same scheme vertically: the header grows by 2 * dy per label band, and
        // each label moves down by its share. resizeColumn then widens each column by 2 * dx.
        for (int j = this.columns.length - 1; j >= 0; --j) {
            final CrossTabColumn crossTabColumn = this.columns[j];
            crossTabColumn.height += columnHeightDelta;
            final CrossTabColumn crossTabColumn2 = this.columns[j];
            crossTabColumn2.textElement.yPosition += (j + 1) * 2 * dy - dy;
            if (j > 0) {
                final CrossTabColumn crossTabColumn3 = this.columns[j];
                crossTabColumn3.fieldElement.yPosition += j * 2 * dy - dy;
            }
            if (j < this.columns.length - 2) {
                final CrossTabColumn crossTabColumn4 = this.columns[j];
                crossTabColumn4.textElement.height += (this.columns.length - j - 2) * 2 * dy;
            }
            this.resizeColumn(this.columns[j], this.columns[j].getWidth() + 2 * dx);
        }
        this.shiftCells(0, columnHeightDelta);
        this.moveRows(0, columnHeightDelta);
        this.height += columnHeightDelta;
    }

    public void setKeepColumnsTogether(final boolean keepColumnsTogether) {
        this.keepColumnsTogether = keepColumnsTogether;
    }

    public boolean getKeepColumnsTogether() {
        return this.keepColumnsTogether;
    }

    public void setWrapEnabled(final boolean wrapEnabled) {
        this.wrapEnabled = wrapEnabled;
    }

    public boolean getWrapEnabled() {
        return this.wrapEnabled;
    }

    public boolean getIndentRowLabel() {
        return this.indentRowLabel;
    }

    /**
     * Stores the mode and then relayouts the row labels at once.
     */
    public void setIndentRowLabel(final boolean indentRowLabel) {
        this.indentRowLabel = indentRowLabel;
        this.layoutRowLabels();
    }

    public int getIndentRowLabelSize() {
        return this.indentRowLabelSize;
    }

    /**
     * Negative sizes are rejected. The relayout runs only in indent mode, since the non-indented
     * layout ignores the indent size.
     */
    public void setIndentRowLabelSize(final int indentRowLabelSize) {
        if (indentRowLabelSize < 0) {
            throw ExceptionFactory.negativeParamException(this.report.getEngine(), "indentRowLabelSize", indentRowLabelSize);
        }
        this.indentRowLabelSize = indentRowLabelSize;
        if (this.getIndentRowLabel()) {
            this.layoutRowLabels();
        }
    }

    /**
     * The six evalX methods below differ only in which formula and flag they pass to the
     * superclass's evalBoolean along with the report context.
     */
    final boolean evalSuppressRowGrandTotals(final ReportContext reportContext) {
        return this.evalBoolean(reportContext, this.suppressRowGrandTotalsFormula, this.suppressRowGrandTotals, null);
    }

    final boolean evalSuppressColumnGrandTotals(final ReportContext reportContext) {
        return this.evalBoolean(reportContext, this.suppressColumnGrandTotalsFormula, this.suppressColumnGrandTotals, null);
    }

    final boolean evalSuppressEmptyRows(final ReportContext reportContext) {
        return this.evalBoolean(reportContext, this.suppressEmptyRowsFormula, this.suppressEmptyRows, null);
    }

    final boolean evalSuppressEmptyColumns(final ReportContext reportContext) {
        return this.evalBoolean(reportContext, this.suppressEmptyColumnsFormula, this.suppressEmptyColumns, null);
    }

    final boolean evalColumnTotalOnLeft(final ReportContext reportContext) {
        return this.evalBoolean(reportContext, this.columnTotalOnLeftFormula, this.columnTotalOnLeft, null);
    }

    final boolean evalRowTotalOnTop(final ReportContext reportContext) {
        return this.evalBoolean(reportContext, this.rowTotalOnTopFormula, this.rowTotalOnTop, null);
    }

    /**
     * Recomputes the x, y and height of every row label for the current indent mode, resizes the
     * header, and pushes the width change onto the columns and cells.
     */
    private void layoutRowLabels() {
        if (this.getIndentRowLabel()) {
            int maxWidth = 0;
            // The header must fit the widest label including its indent: field width + level *
            // indent + 2 * marginX. With only the total row the width is left unchanged.
            for (int i = this.rows.length - 1; i > 0; --i) {
                if (this.rows[i].fieldElement.width + this.getIndentRowLabelSize() * i + 2 * this.getMarginX() > maxWidth) {
                    maxWidth = this.rows[i].fieldElement.width + this.getIndentRowLabelSize() * i + 2 * this.getMarginX();
                }
            }
            final int widthDelta = (this.rows.length == 1) ? 0 : (maxWidth - this.rows[0].width);
            this.shiftColumns(widthDelta, 0);
            this.shiftCells(widthDelta, 0);
            this.width += widthDelta;
            for (int j = this.rows.length - 1; j >= 0; --j) {
                final CrossTabRow crossTabRow = this.rows[j];
                crossTabRow.width += widthDelta;
            }
            for (int k = this.rows.length - 1; k > 0; --k) {
                final int topSpace = this.getMarginY() + this.rows[k].topInset;
                final int bottomSpace = this.getMarginY() + this.rows[k].bottomInset;
                // In indent mode the group rows' total texts get zero height. Each label field is
                // placed at its own indent level and fills its own row vertically.
                this.rows[k].textElement.height = 0;
                this.rows[k].fieldElement.xPosition = this.rows[0].xPosition + k * this.getIndentRowLabelSize() + this.getMarginX();
                this.rows[k].fieldElement.yPosition = this.rows[k].yPosition + topSpace;
                this.rows[k].fieldElement.height = this.rows[k].height - topSpace - bottomSpace;
            }
            this.rows[0].textElement.width = this.rows[0].width - 2 * this.getMarginX();
        } else {
            // Without indentation, label 1 starts at the header's left margin and inset. Each
            // later label starts after the previous one's right edge, margins and insets. Every
            // label reaches from the top band down to its own row's bottom.
            for (int l = 1; l < this.rows.length; ++l) {
                this.rows[l].fieldElement.xPosition = ((l == 1) ? (this.rows[0].xPosition + this.getMarginX() + this.rows[0].leftInset) : (this.rows[l - 1].fieldElement.xPosition + this.rows[l - 1].fieldElement.width + 2 * this.getMarginX() + this.rows[l - 1].rightInset + this.rows[l].leftInset));
                this.rows[l].fieldElement.yPosition = this.rows[this.rows.length - 1].yPosition + this.rows[this.rows.length - 1].topInset + this.getMarginY();
                this.rows[l].fieldElement.height = this.rows[l].yPosition + this.rows[l].height - this.getMarginY() - this.rows[l].bottomInset - this.rows[l].fieldElement.yPosition;
            }
            int newWidth;
            // A header with only the total row falls back to defaultRowWidth; otherwise it ends
            // one margin past the last label.
            if (this.rows.length == 1) {
                newWidth = this.defaultRowWidth;
            } else {
                newWidth = this.rows[this.rows.length - 1].fieldElement.xPosition + this.rows[this.rows.length - 1].fieldElement.width + this.getMarginX() - this.rows[0].xPosition;
            }
            final int rowWidth = newWidth;
            final int widthDelta = rowWidth - this.rows[0].width;
            for (int m = this.rows.length - 1; m >= 0; --m) {
                this.rows[m].width = rowWidth;
            }
            // Each total text starts where the next row's label starts and runs to the right edge
            // of the last label. The grand-total text then spans the whole header.
            for (int r = 0; r < this.rows.length - 1; ++r) {
                this.rows[r].textElement.xPosition = this.rows[r + 1].fieldElement.xPosition;
                this.rows[r].textElement.yPosition = this.rows[r].yPosition + this.rows[r].topInset + this.getMarginY();
                this.rows[r].textElement.height = this.rows[r].height - 2 * this.getMarginY() - this.rows[r].topInset - this.rows[r].bottomInset;
                this.rows[r].textElement.width = this.rows[this.rows.length - 1].fieldElement.xPosition + this.rows[this.rows.length - 1].fieldElement.width - this.rows[r].textElement.xPosition;
            }
            this.rows[0].textElement.width = this.rows[0].width - 2 * this.getMarginX();
            this.shiftColumns(widthDelta, 0);
            this.shiftCells(widthDelta, 0);
            this.width += widthDelta;
        }
    }

    /**
     * Adds a group column as the new leftmost header. Existing columns, cells and the body move
     * right by defaultColumnWidth, and all rows move down by one label band, except when this is
     * the first group column. The leftmost cells, one per row, serve as templates for the new
     * column's cells. layoutColumnsVertically finally normalizes all header heights.
     */
    public CrossTabColumn appendColumn(final Field field) {
        this.height += ((this.columns.length == 1) ? 0 : this.defaultColumnHeight);
        this.width += this.defaultColumnWidth;
        final ObjectList objectList = new ObjectList();
        // Runs before shiftCells, but appendCellsToColumn later uses only the templates' y,
        // height, row and field heights, so shifting their x does not matter.
        this.collectMinXCells(objectList);
        final int xPosition = this.columns[this.columns.length - 1].xPosition;
        final int yPosition = (this.columns.length == 1) ? this.columns[this.columns.length - 1].yPosition : (this.columns[this.columns.length - 1].yPosition + this.columns[this.columns.length - 1].height);
        this.columns[this.columns.length - 1].textElement.xPosition = xPosition + this.getMarginX();
        this.columns[this.columns.length - 1].textElement.yPosition = yPosition + this.getMarginY();
        this.columns[this.columns.length - 1].textElement.width = this.columns[this.columns.length - 1].width - 2 * this.getMarginX();
        // Provisional only: layoutColumnsVertically at the end of this method recomputes every
        // column's text height.
        this.columns[this.columns.length - 1].textElement.height = 0 - 2 * this.getMarginY();
        this.moveRows(0, (this.columns.length == 1) ? 0 : this.defaultColumnHeight);
        this.shiftCells(this.defaultColumnWidth, (this.columns.length == 1) ? 0 : this.defaultColumnHeight);
        // Existing columns move right by dw, and their spanning label fields widen by dw, because
        // the new leftmost column extends the span each label covers.
        this.updateColumnWidths(this.defaultColumnWidth, this.defaultColumnHeight);
        // createColumn appends to the array, so the new column takes the last index and becomes
        // the leftmost header.
        final CrossTabColumn columnRef = this.createColumn(xPosition, this.columns[0].yPosition, this.defaultColumnWidth, this.columns[0].height);
        this.appendCellsToColumn(objectList, columnRef);
        final FieldElement fieldElement = columnRef.createFieldElement(xPosition + this.getMarginX(), yPosition + this.getMarginY(), this.defaultColumnWidth - 2 * this.getMarginX(), this.defaultColumnHeight - 2 * this.getMarginY(), field);
        fieldElement.addPropertyChangeListener(this.columnListener);
        fieldElement.addVetoableChangeListener(this.vetoListener);
        final Text text = columnRef.createTextElement(xPosition + this.getMarginX(), yPosition + this.defaultColumnHeight + this.getMarginY(), this.defaultColumnWidth - 2 * this.getMarginX(), 0 - 2 * this.getMarginY());
        text.addPropertyChangeListener(this.columnListener);
        columnRef.addVetoableChangeListener(this.vetoListener);
        text.addVetoableChangeListener(this.vetoListener);
        final Paragraph addParagraph = text.addParagraph();
        // The new column's total text starts with the localized string under the key CTTotalText.
        addParagraph.addTextPart(this.report.getEngine().messages.getString("CTTotalText"));
        this.layoutColumnsVertically();
        Fields.updateFieldUsage(this.report.getEngine(), field, 2);
        field.addReferenceHolder(this);
        this.descriptionSection.refreshSize();
        return columnRef;
    }

    /**
     * Adds a group row as the new topmost header. It takes the y of the current last row, and
     * shiftRows pushes all existing rows and cells down by its height. The leftmost-level cells at
     * the smallest y, one per column, act as templates for the new row's cells.
     */
    public CrossTabRow appendRow(final Field field) {
        int defaultRowHeight = this.defaultRowHeight;
        // The new row leaves room for every summary field. For example, with two fields, default
        // height 430 and margin 100, it is 2 * 230 + 200 = 660 high.
        if (this.cells[0].getFieldElements().length > 0) {
            defaultRowHeight = this.cells[0].getFieldElements().length * (this.defaultRowHeight - 2 * this.getMarginY()) + 2 * this.getMarginY();
        }
        int widthDelta;
        if (this.getIndentRowLabel()) {
            // In indent mode the header widens only if it is narrower than the default width plus
            // one indent step per existing row plus margins; otherwise the width delta is 0. The
            // non-indented layout adds one full default slot, except for the first group row.
            widthDelta = ((this.rows[0].width < this.rows.length * this.getIndentRowLabelSize() + 2 * this.getMarginX() + this.defaultRowWidth) ? (this.rows.length * this.getIndentRowLabelSize() + this.defaultRowWidth - this.rows[0].width) : 0);
        } else {
            widthDelta = ((this.rows.length == 1) ? 0 : this.defaultRowWidth);
        }
        this.height += defaultRowHeight;
        this.width += widthDelta;
        final ObjectList objectList = new ObjectList();
        this.collectMinYCells(objectList);
        // The new label goes right after the last row's label. With only the total row it starts
        // at the header's left edge.
        final int xPosition = (this.rows.length < 2) ? this.rows[0].xPosition : (this.rows[this.rows.length - 1].fieldElement.xPosition + this.rows[this.rows.length - 1].fieldElement.width + this.getMarginX());
        final int yPosition = this.rows[this.rows.length - 1].yPosition;
        this.rows[this.rows.length - 1].textElement.xPosition = xPosition + this.getMarginX();
        this.rows[this.rows.length - 1].textElement.yPosition = yPosition + this.getMarginY();
        this.shiftColumns(widthDelta, 0);
        this.shiftCells(widthDelta, defaultRowHeight);
        // Note that shiftRows takes (dy, dw), not (dx, dy) like moveRows: rows move down by the
        // new height and widen by the width delta.
        this.shiftRows(defaultRowHeight, widthDelta);
        this.rows[this.rows.length - 1].textElement.width = this.defaultRowWidth - 2 * this.getMarginX();
        if (this.getIndentRowLabel()) {
            this.rows[0].textElement.width = this.rows[0].width - 2 * this.getMarginX();
        }
        // createRow appends the row, so from here on rows.length already includes it.
        final CrossTabRow rowRef = this.createRow(this.rows[0].xPosition, yPosition, this.rows[0].width, defaultRowHeight);
        this.appendCellsToRow(objectList, yPosition, rowRef);
        final FieldElement fieldElement = rowRef.createFieldElement(xPosition + this.getMarginX(), yPosition + this.getMarginY(), this.defaultRowWidth - 2 * this.getMarginX(), defaultRowHeight - 2 * this.getMarginY(), field);
        fieldElement.addPropertyChangeListener(this.rowListener);
        fieldElement.addVetoableChangeListener(this.vetoListener);
        if (this.getIndentRowLabel()) {
            // Since rows.length now counts the new row, an indented label lands at level
            // rows.length - 1, its own index.
            fieldElement.xPosition = this.rows[0].xPosition + (this.rows.length - 1) * this.getIndentRowLabelSize() + this.getMarginX();
        }
        final Text text = rowRef.createTextElement(xPosition + this.defaultRowWidth + this.getMarginX(), yPosition + this.getMarginY(), 0 - 2 * this.getMarginX(), defaultRowHeight - 2 * this.getMarginY());
        rowRef.addVetoableChangeListener(this.vetoListener);
        text.addPropertyChangeListener(this.rowListener);
        text.addVetoableChangeListener(this.vetoListener);
        final Paragraph addParagraph = text.addParagraph();
        addParagraph.addTextPart(this.report.getEngine().messages.getString("CTTotalText"));
        this.layoutRowsHorizontally();
        Fields.updateFieldUsage(this.report.getEngine(), field, 2);
        field.addReferenceHolder(this);
        this.descriptionSection.refreshSize();
        return rowRef;
    }

    /**
     * Only builds the summary field from the data field, named after it. The operation must be
     * between 0 and 20 inclusive; anything else throws wrongSummaryType. The field is not added to
     * any cell; appendSummaryField(Field, int) does that.
     */
    public SummaryField addSummaryField(final Field dataField, final int summaryOperation)
            throws ReportException {
        final SummaryField summaryField = new SummaryField(this.report);
        summaryField.setName(dataField.getName());
        summaryField.setField(dataField);
        summaryField.typeFlags = 0;
        if (summaryOperation >= 0 && summaryOperation <= 20) {
            summaryField.summaryOperation = summaryOperation;
            summaryField.setSummaryFieldType(1);
            return summaryField;
        }
        throw ReportExceptionFactory.createReportException(this.report.getEngine(), "wrongSummaryType");
    }

    public void appendSummaryField(final Field field, final int summaryOperation)
            throws ReportException {
        this.appendSummaryField(this.addSummaryField(field, summaryOperation));
    }

    /**
     * Adds one summary field to every cell, stacked below the existing ones. A null argument
     * throws NullPointerException.
     */
    public void appendSummaryField(final SummaryField dataField)
            throws NullPointerException {
        if (dataField == null) {
            throw new NullPointerException("null is not a field");
        }
        final int fieldHeight = this.defaultRowHeight - 2 * this.getMarginY();
        // The first summary field goes into the existing cells at the top inside margins and
        // insets. No row grows, because rows created without fields already have the default
        // height.
        if (this.cells[0].getFieldElements().length == 0) {
            for (int i = 0; i < this.cells.length; ++i) {
                final int y = this.cells[i].getY() + this.getMarginY() + this.cells[i].row.topInset;
                final int x = this.cells[i].getX() + this.getMarginX() + this.cells[i].column.leftInset;
                final int w = this.cells[i].getWidth() - 2 * this.getMarginX() - this.cells[i].column.leftInset - this.cells[i].column.rightInset;
                this.cells[i].createFieldElement(x, y, w, fieldHeight, dataField);
            }
            Fields.updateFieldUsage(this.report.getEngine(), dataField, 2);
            dataField.getField().addReferenceHolder(this);
            return;
        }
        int offset = 0;
        // Otherwise every row grows by one field slot. Walking from the topmost row down, each row
        // also moves down by the growth of all rows above it. For example, with three rows, margin
        // 100 and no insets, rowGrowth is 230. Row 2 stays in place, row 1 moves by 230, row 0
        // moves by 460, and the element grows by 690.
        for (int j = this.rows.length - 1; j >= 0; --j) {
            final int rowGrowth = this.defaultRowHeight - 2 * this.getMarginY() + this.rows[j].topInset + this.rows[j].bottomInset;
            final CrossTabRow crossTabRow = this.rows[j];
            crossTabRow.height += rowGrowth;
            final CrossTabRow crossTabRow2 = this.rows[j];
            crossTabRow2.yPosition += offset;
            if (this.rows[j].textElement != null) {
                final CrossTabRow crossTabRow3 = this.rows[j];
                crossTabRow3.textElement.yPosition += offset;
                if (!this.getIndentRowLabel() || j == 0) {
                    final CrossTabRow crossTabRow4 = this.rows[j];
                    crossTabRow4.textElement.height += rowGrowth;
                }
            }
            if (this.rows[j].fieldElement != null) {
                if (this.getIndentRowLabel()) {
                    final CrossTabRow crossTabRow5 = this.rows[j];
                    crossTabRow5.fieldElement.yPosition = this.rows[j].yPosition + this.getMarginY() + this.rows[j].topInset;
                    final CrossTabRow crossTabRow6 = this.rows[j];
                    crossTabRow6.fieldElement.height = this.rows[j].height - 2 * this.getMarginY() - this.rows[j].topInset - this.rows[j].bottomInset;
                } else {
                    final CrossTabRow crossTabRow7 = this.rows[j];
                    // A non-indented label spans from the top band to its own row's bottom, so it
                    // grows by the rows above it plus its own growth.
                    crossTabRow7.fieldElement.height += offset + rowGrowth;
                }
            }
            for (int k = 0; k < this.cells.length; ++k) {
                if (this.rows[j] == this.cells[k].row) {
                    this.cells[k].yPosition = this.cells[k].row.yPosition;
                    this.cells[k].height = this.cells[k].row.height;
                    final FieldElement[] fieldElements = this.cells[k].getFieldElements();
                    for (int l = 0; l < fieldElements.length; ++l) {
                        final FieldElement fieldElement = fieldElements[l];
                        fieldElement.yPosition += offset;
                    }
                }
            }
            offset += rowGrowth;
        }
        // The new field goes below each cell's last field plus the row's insets, and keeps the x
        // and width of the cell's first field.
        for (int c = 0; c < this.cells.length; ++c) {
            final FieldElement[] fieldElements2 = this.cells[c].getFieldElements();
            final int y = fieldElements2[fieldElements2.length - 1].yPosition + fieldElements2[fieldElements2.length - 1].height + this.cells[c].row.topInset + this.cells[c].row.bottomInset;
            final int xPosition = fieldElements2[0].xPosition;
            final int width = fieldElements2[0].width;
            final int height = this.defaultRowHeight - 2 * this.getMarginY();
            this.cells[c].createFieldElement(xPosition, y, width, height, dataField);
        }
        this.height += offset;
        Fields.updateFieldUsage(this.report.getEngine(), dataField, 2);
        if (dataField != null) {
            dataField.getField().addReferenceHolder(this);
        }
    }

    /**
     * Rebuilds the format objects on every call. There is one format per three entries of
     * horizontalGridLines, or 16 when that list is empty. Each format consumes entries from the
     * lists, starting where the previous one stopped.
     */
    public CrossTabGridLineFormat[] getCrossTabGridLineFormat() {
        int count = this.horizontalGridLines.size() / 3;
        if (count == 0) {
            count = 16;
        }
        final CrossTabGridLineFormat[] array = new CrossTabGridLineFormat[count];
        CrossTabGridLineFormat.initDefaults(this);
        int position = 0;
        for (int i = 0; i < count; ++i) {
            array[i] = new CrossTabGridLineFormat();
            position = array[i].loadFromList(this.horizontalGridLines, this.verticalGridLines, position);
        }
        return array;
    }

    /**
     * Clears both lists and has the first 16 formats write themselves back in order. The array
     * must have at least 16 entries, and any beyond that are ignored.
     */
    public void setCrossTabGridLineFormat(final CrossTabGridLineFormat[] array) {
        this.horizontalGridLines.clear();
        this.verticalGridLines.clear();
        for (int i = 0; i < 16; ++i) {
            array[i].saveToTab(this);
        }
    }

    /**
     * Removes the summary field at index from every cell and shrinks the rows. It throws
     * elementNotFound when no fields exist and rejects a negative index. An index past the field
     * count throws on the array access.
     */
    public void dropSummaryField(final int index)
            throws ReportException {
        if (this.cells[0].getFieldElementCount() == 0) {
            throw new ReportException("elementNotFound", 1046);
        }
        if (index < 0) {
            throw ExceptionFactory.negativeParamException(this.report.getEngine(), "index", index);
        }
        int offset = 0;
        int shrink = 0;
        for (int i = this.rows.length - 1; i >= 0; --i) {
            for (int j = 0; j < this.cells.length; ++j) {
                if (this.rows[i] == this.cells[j].row) {
                    final FieldElement[] fieldElements = this.cells[j].getFieldElements();
                    // Each row shrinks by the removed field's height plus its insets. When it was
                    // the only field, the row shrinks only by as much as it exceeds the default
                    // height. For example, a 230 high field with margin 100 and default height 430
                    // gives 230 + 200 - 430 = 0, so the row keeps its height.
                    shrink = ((fieldElements.length == 1) ? (fieldElements[index].height + 2 * this.getMarginY() - this.defaultRowHeight) : (fieldElements[index].height + this.cells[j].row.bottomInset + this.cells[j].row.topInset));
                    final CrossTabCell crossTabCell = this.cells[j];
                    crossTabCell.yPosition -= offset;
                    final CrossTabCell crossTabCell2 = this.cells[j];
                    crossTabCell2.height -= shrink;
                    for (int k = 0; k < fieldElements.length; ++k) {
                        final FieldElement fieldElement = fieldElements[k];
                        fieldElement.yPosition -= offset;
                        // Fields below the removed one close the gap. All of the row's fields also
                        // move up by the shrink of the rows above.
                        if (k > index) {
                            final FieldElement fieldElement2 = fieldElements[k];
                            fieldElement2.yPosition -= shrink;
                        }
                    }
                }
            }
            final CrossTabRow crossTabRow = this.rows[i];
            crossTabRow.yPosition -= offset;
            final CrossTabRow crossTabRow2 = this.rows[i];
            crossTabRow2.height -= shrink;
            if (this.rows[i].textElement != null) {
                this.rows[i].textElement.yPosition = this.rows[i].yPosition + this.getMarginY();
                if (!this.getIndentRowLabel() || i == 0) {
                    this.rows[i].textElement.height = this.rows[i].height - 2 * this.getMarginY();
                }
            }
            if (this.indentRowLabel) {
                if (this.rows[i].fieldElement != null) {
                    this.rows[i].fieldElement.yPosition = this.rows[i].yPosition + this.getMarginY();
                    final CrossTabRow crossTabRow3 = this.rows[i];
                    crossTabRow3.fieldElement.height = this.rows[i].height - 2 * this.getMarginY();
                }
            } else if (this.rows[i].fieldElement != null) {
                final CrossTabRow crossTabRow4 = this.rows[i];
                // A non-indented label spans down to its row's bottom, so it loses both the shrink
                // of the rows above and its own row's shrink.
                crossTabRow4.fieldElement.height -= shrink + offset;
            }
            this.height -= shrink;
            offset += shrink;
        }
        // Border widths are read before the field is removed. Row insets depend on cell field
        // borders, so removing a bordered field triggers onRowChanged to recompute them.
        for (int l = 0; l < this.cells.length; ++l) {
            final int verticalBorders = this.cells[l].getFieldElements()[index].getTopBorderWidth() + this.cells[l].getFieldElements()[index].getBottomBorderWidth();
            final int horizontalBorders = this.cells[l].getFieldElements()[index].getLeftBorderWidth() + this.cells[l].getFieldElements()[index].getRightBorderWidth();
            final Field dataField = this.cells[l].getFieldElement(index).dataField;
            dataField.removeReferenceHolder(this);
            ((SummaryField) dataField).resetReferences();
            Fields.updateFieldUsage(this.report.getEngine(), dataField, 2);
            this.cells[l].removeFieldElement(index);
            if (verticalBorders > 0) {
                this.onRowChanged(this.cells[l].row);
            }
            if (horizontalBorders > 0) {
                this.onRowChanged(this.cells[l].row);
            }
        }
    }

    /**
     * Each create method appends to its array, so the new element's index is the array's previous
     * length. It also sets the parent link and the inCrossTab flag through initElement.
     */
    final CrossTabRow createRow(final int xPosition, final int yPosition, final int width, final int height) {
        final CrossTabRow crossTabRow = new CrossTabRow(this.report, this.section);
        crossTabRow.parentElement = this;
        crossTabRow.engine = this.report.getEngine();
        this.rows = (CrossTabRow[]) this.initElement(xPosition, yPosition, width, height, crossTabRow, this.rows);
        return crossTabRow;
    }

    final CrossTabColumn createColumn(final int xPosition, final int yPosition, final int width, final int height) {
        final CrossTabColumn crossTabColumn = new CrossTabColumn(this.report, this.section);
        crossTabColumn.parentElement = this;
        crossTabColumn.engine = this.report.getEngine();
        this.columns = (CrossTabColumn[]) this.initElement(xPosition, yPosition, width, height, crossTabColumn, this.columns);
        return crossTabColumn;
    }

    /**
     * A new cell copies the current margins, so later reads of marginX3 and marginY3 on cells[0]
     * stay consistent with the others.
     */
    final CrossTabCell createCell(final int xPosition, final int yPosition, final int width, final int height) {
        final CrossTabCell crossTabCell = new CrossTabCell(this.report, this.section, this);
        crossTabCell.parentElement = this;
        crossTabCell.marginX3 = this.getMarginX();
        crossTabCell.marginY3 = this.getMarginY();
        crossTabCell.addVetoableChangeListener(this.vetoListener);
        this.cells = (CrossTabCell[]) this.initElement(xPosition, yPosition, width, height, crossTabCell, this.cells);
        return crossTabCell;
    }

    final void removeRow(final int n) {
        this.rows = (CrossTabRow[]) removeElement(n, this.rows);
    }

    final void removeColumn(final int n) {
        this.columns = (CrossTabColumn[]) removeElement(n, this.columns);
    }

    /**
     * Replaces the cell array with a copy that is one shorter and leaves out entry n. Entries
     * after n move down by one, which is why callers that remove in a loop walk backwards.
     */
    final void removeCell(final int n) {
        if (this.cells != null || this.cells.length > 0) {
            final int length = this.cells.length;
            final CrossTabCell[] array = new CrossTabCell[length - 1];
            for (int i = 0; i < n; ++i) {
                array[i] = this.cells[i];
            }
            for (int j = n; j < array.length; ++j) {
                array[j] = this.cells[j + 1];
            }
            this.cells = array;
        }
    }


    /**
     * Allocates the new array with the concrete element type, CrossTabRow[], CrossTabColumn[] or
     * CrossTabCell[], so the callers' casts to those array types succeed. A null array counts as
     * empty.
     */
    static Element[] appendElement(final Element element, final Element[] array) {
        int length;
        if (array == null) {
            length = 0;
        } else {
            length = array.length;
        }
        Element[] array2 = null;
        if (element instanceof CrossTabRow) {
            array2 = new CrossTabRow[length + 1];
        } else if (element instanceof CrossTabColumn) {
            array2 = new CrossTabColumn[length + 1];
        } else if (element instanceof CrossTabCell) {
            array2 = new CrossTabCell[length + 1];
        }
        int i;
        for (i = 0; i < length; ++i) {
            array2[i] = array[i];
        }
        array2[i] = element;
        return array2;
    }

    /**
     * Sets the element's bounds, marks it as part of a cross-tab, and returns the array with the
     * element appended.
     */
    private Element[] initElement(final int xPosition, final int yPosition, final int width, final int height, final Element element, final Element[] array) {
        element.xPosition = xPosition;
        element.yPosition = yPosition;
        element.width = width;
        element.height = height;
        element.inCrossTab = true;
        return appendElement(element, array);
    }

    /**
     * Chooses the component type from array[0] so the caller's cast succeeds. Rows and columns go
     * through here; cells use removeCell.
     */
    private static Element[] removeElement(final int n, Element[] array) {
        if (array == null && array.length <= 0) {
            return array;
        }
        final int length = array.length;
        final Element element = array[0];
        Element[] array2 = null;
        if (element instanceof CrossTabRow) {
            array2 = new CrossTabRow[length - 1];
        }
        if (element instanceof CrossTabColumn) {
            array2 = new CrossTabColumn[length - 1];
        }
        for (int i = 0; i < n; ++i) {
            array2[i] = array[i];
        }
        for (int j = n; j < array2.length; ++j) {
            array2[j] = array[j + 1];
        }
        array = array2;
        return array;
    }

    /**
     * Plain translation of every column and its label elements. Either label element may be
     * absent, hence the null checks.
     */
    private void shiftColumns(final int dx, final int dy) {
        for (int i = 0; i < this.columns.length; ++i) {
            final CrossTabColumn crossTabColumn = this.columns[i];
            crossTabColumn.xPosition += dx;
            final CrossTabColumn crossTabColumn2 = this.columns[i];
            crossTabColumn2.yPosition += dy;
            if (this.columns[i].fieldElement != null) {
                final CrossTabColumn crossTabColumn3 = this.columns[i];
                crossTabColumn3.fieldElement.xPosition += dx;
                final CrossTabColumn crossTabColumn4 = this.columns[i];
                crossTabColumn4.fieldElement.yPosition += dy;
            }
            if (this.columns[i].textElement != null) {
                final CrossTabColumn crossTabColumn5 = this.columns[i];
                crossTabColumn5.textElement.xPosition += dx;
                final CrossTabColumn crossTabColumn6 = this.columns[i];
                crossTabColumn6.textElement.yPosition += dy;
            }
        }
    }

    /**
     * Returns the smallest cell x, the leftmost column of cells, and adds every cell at that x,
     * one per row, to list if list is not null. -1 marks "not yet set", so it is also the result
     * when no cells exist.
     */
    private int collectMinXCells(final ObjectList list) {
        int min = -1;
        for (int i = 0; i < this.cells.length; ++i) {
            if (min == -1) {
                min = this.cells[i].xPosition;
            } else if (this.cells[i].xPosition < min) {
                min = this.cells[i].xPosition;
            }
        }
        for (int j = 0; j < this.cells.length; ++j) {
            if (this.cells[j].xPosition == min && list != null) {
                list.add(this.cells[j]);
            }
        }
        return min;
    }

    /**
     * Same as collectMinXCells for the smallest y, the topmost cells, one per column.
     */
    private int collectMinYCells(final ObjectList list) {
        int min = -1;
        for (int i = 0; i < this.cells.length; ++i) {
            if (min == -1) {
                min = this.cells[i].yPosition;
            } else if (this.cells[i].yPosition < min) {
                min = this.cells[i].yPosition;
            }
        }
        for (int j = 0; j < this.cells.length; ++j) {
            if (this.cells[j].yPosition == min && list != null) {
                list.add(this.cells[j]);
            }
        }
        return min;
    }

    /**
     * Plain translation of every cell and its field elements.
     */
    private void shiftCells(final int dx, final int dy) {
        for (int i = 0; i < this.cells.length; ++i) {
            final CrossTabCell crossTabCell = this.cells[i];
            crossTabCell.xPosition += dx;
            final CrossTabCell crossTabCell2 = this.cells[i];
            crossTabCell2.yPosition += dy;
            final FieldElement[] fieldElements = this.cells[i].getFieldElements();
            for (int j = 0; j < fieldElements.length; ++j) {
                final FieldElement fieldElement = fieldElements[j];
                fieldElement.xPosition += dx;
                final FieldElement fieldElement2 = fieldElements[j];
                fieldElement2.yPosition += dy;
            }
        }
    }

    /**
     * Unlike moveRows, this stretches as well as moves. Each row moves down by dy and widens by
     * dw. Its total text follows both changes. A non-indented label keeps its y and grows by dy,
     * while an indented label is re-anchored one margin below its row's new top.
     */
    private void shiftRows(final int dy, final int dw) {
        for (int i = 0; i < this.rows.length; ++i) {
            final CrossTabRow crossTabRow = this.rows[i];
            crossTabRow.yPosition += dy;
            final CrossTabRow crossTabRow2 = this.rows[i];
            crossTabRow2.width += dw;
            if (this.rows[i].fieldElement != null) {
                if (this.getIndentRowLabel()) {
                    final CrossTabRow crossTabRow3 = this.rows[i];
                    crossTabRow3.fieldElement.yPosition = this.rows[i].yPosition + this.getMarginY();
                } else {
                    final CrossTabRow crossTabRow4 = this.rows[i];
                    crossTabRow4.fieldElement.height += dy;
                }
            }
            if (this.rows[i].textElement != null) {
                final CrossTabRow crossTabRow5 = this.rows[i];
                crossTabRow5.textElement.yPosition += dy;
                final CrossTabRow crossTabRow6 = this.rows[i];
                crossTabRow6.textElement.width += dw;
            }
        }
    }

    /**
     * Pure translation of every row with its label and text elements; sizes are untouched.
     */
    private void moveRows(final int dx, final int dy) {
        for (int i = 0; i < this.rows.length; ++i) {
            moveRow(this.rows[i], dx, dy);
        }
    }

    private static void moveRow(final CrossTabRow crossTabRow, final int dx, final int dy) {
        crossTabRow.yPosition += dy;
        crossTabRow.xPosition += dx;
        if (crossTabRow.fieldElement != null) {
            crossTabRow.fieldElement.yPosition += dy;
            crossTabRow.fieldElement.xPosition += dx;
        }
        if (crossTabRow.textElement != null) {
            crossTabRow.textElement.yPosition += dy;
            crossTabRow.textElement.xPosition += dx;
        }
    }

    private void updateColumnWidths(final int dw, final int dh) {
        for (int i = 0; i < this.columns.length; ++i) {
            final CrossTabColumn crossTabColumn = this.columns[i];
            crossTabColumn.height += ((this.columns.length == 1 || dh + i < 1) ? 0 : dh);
            final CrossTabColumn crossTabColumn2 = this.columns[i];
            crossTabColumn2.xPosition += dw;
            if (this.columns[i].fieldElement != null) {
                final CrossTabColumn crossTabColumn3 = this.columns[i];
                crossTabColumn3.fieldElement.width += dw;
            }
            if (this.columns[i].textElement != null) {
                final CrossTabColumn crossTabColumn4 = this.columns[i];
                crossTabColumn4.textElement.xPosition += dw;
                final CrossTabColumn crossTabColumn5 = this.columns[i];
                crossTabColumn5.textElement.height += dh;
            }
        }
    }

    /**
     * Creates one cell in the new row for each template cell, in the same column and with the same
     * width. The height has room for the template's field count, or for one slot when it has none;
     * at margin 100 that is 430. Field slots are stacked from the top margin, each reusing the
     * template's summary field.
     */
    private void appendCellsToRow(final ObjectList list, final int y, final CrossTabRow rowRef) {
        for (int i = 0; i < list.size(); ++i) {
            final CrossTabCell crossTabCell = (CrossTabCell) list.get(i);
            final FieldElement[] fieldElements = crossTabCell.getFieldElements();
            int length;
            if ((length = fieldElements.length) == 0) {
                length = 1;
            }
            final CrossTabCell createCell = this.createCell(crossTabCell.xPosition, y, crossTabCell.width, (this.defaultRowHeight - 2 * this.getMarginY()) * length + 2 * this.getMarginY());
            createCell.column = crossTabCell.column;
            createCell.row = rowRef;
            for (int j = 0; j < fieldElements.length; ++j) {
                createCell.createFieldElement(fieldElements[j].xPosition, j * (this.defaultRowHeight - 2 * this.getMarginY()) + y + this.getMarginY(), fieldElements[j].width, this.defaultRowHeight - 2 * this.getMarginY(), (SummaryField) fieldElements[j].dataField);
            }
        }
    }

    /**
     * Creates one cell in the new column for each template cell, taking the template's row, y and
     * height and the new column's x and width. Field elements keep the template's vertical
     * positions.
     */
    private void appendCellsToColumn(final ObjectList list, final CrossTabColumn column) {
        for (int i = 0; i < list.size(); ++i) {
            final CrossTabCell crossTabCell = (CrossTabCell) list.get(i);
            final CrossTabCell createCell = this.createCell(column.getX(), crossTabCell.getY(), column.getWidth(), crossTabCell.getHeight());
            createCell.column = column;
            createCell.row = crossTabCell.row;
            final FieldElement[] fieldElements = crossTabCell.getFieldElements();
            for (int j = 0; j < fieldElements.length; ++j) {
                createCell.createFieldElement(column.getX() + this.getMarginX(), fieldElements[j].yPosition, column.getWidth() - 2 * this.getMarginX(), fieldElements[j].height, (SummaryField) fieldElements[j].dataField);
            }
        }
    }

    /**
     * Binds cells that have no row or column to headers by geometry. A cell's bottom edge must lie
     * within a third of the row's height of that row's bottom edge, and the same rule applies to
     * right edges for columns. Already bound cells are skipped, so the first matching header in
     * array order wins.
     */
    final void linkCellsToHeaders() {
        for (int i = 0; i < this.rows.length; ++i) {
            final CrossTabRow crossTabRow = this.rows[i];
            for (int j = 0; j < this.cells.length; ++j) {
                final CrossTabCell crossTabCell = this.cells[j];
                if (crossTabCell.row == null && isNear(crossTabCell.getY() + crossTabCell.getHeight(), crossTabRow.getY() + crossTabRow.getHeight(), crossTabRow.getHeight())) {
                    crossTabCell.row = crossTabRow;
                }
            }
        }
        for (int k = 0; k < this.columns.length; ++k) {
            final CrossTabColumn crossTabColumn = this.columns[k];
            for (int l = 0; l < this.cells.length; ++l) {
                final CrossTabCell crossTabCell2 = this.cells[l];
                if (crossTabCell2.column == null && isNear(crossTabCell2.getX() + crossTabCell2.getWidth(), crossTabColumn.getX() + crossTabColumn.getWidth(), crossTabColumn.getWidth())) {
                    crossTabCell2.column = crossTabColumn;
                }
            }
        }
    }

    /**
     * Strict comparison with a tolerance of size / 3, rounded down. For a row at y 1000 with
     * height 430, the target is 1430 and the tolerance 143, so only values from 1288 to 1572 count
     * as near.
     */
    private static boolean isNear(final int value, final int target, final int size) {
        final int tolerance = size / 3;
        return value < target + tolerance && value > target - tolerance;
    }

    /**
     * Writes the element as XML in a fixed order: the counts and position, the property blocks,
     * the description section, then the shared summary fields from cells[0], then every row,
     * column and cell in array order. Each child is flagged inCrossTab just before it is written.
     */
    final void writeElement(final PrintWriter printWriter, int level)
            throws ReportException {
        final String xmlIndent = XmlUtil.indent(level);
        ++level;
        final StringBuffer sb = new StringBuffer();
        sb.append(XmlUtil.attributeXml("rows_count", XmlUtil.intToString(this.rows.length)));
        sb.append(XmlUtil.attributeXml("cols_count", XmlUtil.intToString(this.columns.length)));
        sb.append(XmlUtil.attributeXml("cells_count", XmlUtil.intToString(this.cells.length)));
        printWriter.println(xmlIndent + "<" + "Element" + XmlUtil.attributeXml("type", this.getTypeAsString()) + sb.toString() + this.getPositionAttributes() + ">");
        this.writeCrossTabProperties(printWriter, level);
        this.writeCommonProperties(printWriter, level, defaultProperties);
        this.writeBorderProperties(printWriter, level, defaultProperties);
        this.writeHyperlinkProperties(printWriter, level);
        this.descriptionSection.writeXml(printWriter, level);
        final FieldElement[] fieldElements = this.cells[0].getFieldElements();
        if (this.cells != null && this.cells.length > 0 && fieldElements != null && fieldElements.length > 0) {
            printWriter.println(xmlIndent + "<" + "SummaryFields" + XmlUtil.attributeXml("count", XmlUtil.intToString(this.cells[0].getFieldElementCount())) + ">");
            for (int i = 0; i < fieldElements.length; ++i) {
                fieldElements[i].dataField.writeXml(printWriter, level);
            }
            printWriter.println(xmlIndent + "<" + "/" + "SummaryFields" + ">");
            printWriter.println();
        }
        for (int j = 0; j < this.rows.length; ++j) {
            this.rows[j].inCrossTab = true;
            this.rows[j].writeElement(printWriter, level);
        }
        for (int k = 0; k < this.columns.length; ++k) {
            this.columns[k].inCrossTab = true;
            this.columns[k].writeElement(printWriter, level);
        }
        for (int l = 0; l < this.cells.length; ++l) {
            this.cells[l].inCrossTab = true;
            this.cells[l].writeElement(printWriter, level);
        }
        if (this.label != null) {
            printWriter.println(xmlIndent + XmlUtil.cdataString(this.label));
        }
        printWriter.println(xmlIndent + "<" + "/" + "Element" + ">");
    }

    /**
     * Maps the XML property names to the codes that setPropertyFromString, assignFormula and
     * writeCrossTabProperties switch on.
     */
    static void registerTypeNames(final IntMap intMap) {
        intMap.put("ct type", 447);
        intMap.put("showGrid", 448);
        intMap.put("suppressColumnGrandTotals", 449);
        intMap.put("suppressRowGrandTotals", 450);
        intMap.put("suppressGroupLabel", 451);
        intMap.put("suppressGroupTotal", 452);
        intMap.put("repeatRowLabels", 453);
        intMap.put("suppressEmptyColumns", 454);
        intMap.put("suppressEmptyRows", 455);
        intMap.put("marginX", 460);
        intMap.put("marginY", 461);
        intMap.put("rowTotalOnLeft", 465);
        intMap.put("columnTotalOnTop", 466);
        intMap.put("indentRowLabel", 2001);
        intMap.put("indentRowLabelSize", 1002);
        intMap.put("leftInset", 470);
        intMap.put("rightInset", 471);
        intMap.put("topInset", 472);
        intMap.put("bottomInset", 473);
        intMap.put("allowVerticalSplit", 474);
    }

    /**
     * Each flag is written only when it differs from propertyDefaults, while a formula is written
     * whenever it is set. The CrossTabProperties wrapper is written even when the buffer stays
     * empty.
     */
    final void writeCrossTabProperties(final PrintWriter printWriter, final int level) {
        final String xmlIndent = XmlUtil.indent(level);
        final int childLevel = level + 1;
        final StringBuffer sb = new StringBuffer();
        if (!CrossTab.propertyDefaults.equalsInt(447, this.type)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "ct type", XmlUtil.intToString(this.type));
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(448, this.showGrid)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "showGrid", XmlUtil.booleanToString(this.showGrid));
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(449, this.suppressColumnGrandTotals)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "suppressColumnGrandTotals", XmlUtil.booleanToString(this.suppressColumnGrandTotals));
        }
        if (this.suppressColumnGrandTotalsFormula != null) {
            this.suppressColumnGrandTotalsFormula.appendXml(sb, childLevel, "suppressColumnGrandTotals");
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(450, this.suppressRowGrandTotals)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "suppressRowGrandTotals", XmlUtil.booleanToString(this.suppressRowGrandTotals));
        }
        if (this.suppressRowGrandTotalsFormula != null) {
            this.suppressRowGrandTotalsFormula.appendXml(sb, childLevel, "suppressRowGrandTotals");
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(453, this.repeatRowLabels)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "repeatRowLabels", XmlUtil.booleanToString(this.repeatRowLabels));
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(454, this.suppressEmptyColumns)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "suppressEmptyColumns", XmlUtil.booleanToString(this.suppressEmptyColumns));
        }
        if (this.suppressEmptyColumnsFormula != null) {
            this.suppressEmptyColumnsFormula.appendXml(sb, childLevel, "suppressEmptyColumns");
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(455, this.suppressEmptyRows)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "suppressEmptyRows", XmlUtil.booleanToString(this.suppressEmptyRows));
        }
        if (this.suppressEmptyRowsFormula != null) {
            this.suppressEmptyRowsFormula.appendXml(sb, childLevel, "suppressEmptyRows");
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(466, this.columnTotalOnLeft)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "columnTotalOnTop", XmlUtil.booleanToString(this.columnTotalOnLeft));
        }
        if (this.columnTotalOnLeftFormula != null) {
            this.columnTotalOnLeftFormula.appendXml(sb, childLevel, "columnTotalOnTop");
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(465, this.rowTotalOnTop)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "rowTotalOnLeft", XmlUtil.booleanToString(this.rowTotalOnTop));
        }
        if (this.rowTotalOnTopFormula != null) {
            this.rowTotalOnTopFormula.appendXml(sb, childLevel, "rowTotalOnLeft");
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(2001, this.indentRowLabel)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "indentRowLabel", XmlUtil.booleanToString(this.indentRowLabel));
        }
        if (!CrossTab.propertyDefaults.equalsInt(1002, this.indentRowLabelSize)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "indentRowLabelSize", XmlUtil.intToString(this.indentRowLabelSize));
        }
        if (!CrossTab.propertyDefaults.equalsBoolean(474, this.wrapEnabled)) {
            XmlUtil.appendAttributeElement(sb, childLevel, "allowVerticalSplit", XmlUtil.booleanToString(this.wrapEnabled));
        }
        if (this.horizontalGridLines != null) {
            CrossTabGridLineFormat.writeStyles(sb, childLevel, this.horizontalGridLines);
        }
        if (this.verticalGridLines != null) {
            CrossTabGridLineFormat.writeFormats(sb, childLevel, this.verticalGridLines);
        }
        printWriter.println(xmlIndent + "<" + "CrossTabProperties" + ">");
        if (sb.length() > 0) {
            printWriter.print(sb);
        }
        printWriter.println(xmlIndent + "<" + "/" + "CrossTabProperties" + ">");
        printWriter.println();
    }

    /**
     * Assigns fields directly, so no relayout runs; setIndentRowLabel, by contrast, relayouts.
     * Boolean.valueOf gives true only for "true" in any letter case. A non-numeric indent size
     * throws NumberFormatException, and unknown codes are ignored.
     */
    final void setPropertyFromString(final int propertyType, final String value) {
        switch (propertyType) {
            case 466: {
                this.columnTotalOnLeft = Boolean.valueOf(value);
                break;
            }
            case 465: {
                this.rowTotalOnTop = Boolean.valueOf(value);
                break;
            }
            case 453: {
                this.repeatRowLabels = Boolean.valueOf(value);
                break;
            }
            case 448: {
                this.showGrid = Boolean.valueOf(value);
                break;
            }
            case 449: {
                this.suppressColumnGrandTotals = Boolean.valueOf(value);
                break;
            }
            case 450: {
                this.suppressRowGrandTotals = Boolean.valueOf(value);
                break;
            }
            case 455: {
                this.suppressEmptyRows = Boolean.valueOf(value);
                break;
            }
            case 454: {
                this.suppressEmptyColumns = Boolean.valueOf(value);
                break;
            }
            case 474: {
                this.wrapEnabled = Boolean.valueOf(value);
                break;
            }
            case 2001: {
                this.indentRowLabel = Boolean.valueOf(value);
                break;
            }
            case 1002: {
                this.indentRowLabelSize = Integer.parseInt(value);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Routes a loaded formula to its field by code. Unlike the public setters, it does not clear
     * the references of a formula it replaces. Codes not handled here go to the superclass.
     */
    final void assignFormula(final FormulaField formulaField) {
        switch (formulaField.propertyTypeCode) {
            case 449: {
                this.suppressColumnGrandTotalsFormula = formulaField;
                break;
            }
            case 450: {
                this.suppressRowGrandTotalsFormula = formulaField;
                break;
            }
            case 455: {
                this.suppressEmptyRowsFormula = formulaField;
                break;
            }
            case 454: {
                this.suppressEmptyColumnsFormula = formulaField;
                break;
            }
            case 466: {
                this.columnTotalOnLeftFormula = formulaField;
                break;
            }
            case 465: {
                this.rowTotalOnTopFormula = formulaField;
                break;
            }
            default: {
                super.assignFormula(formulaField);
                break;
            }
        }
    }

    /**
     * Requires at least one cell, since the margin is stored on cells[0]. The default sizes follow
     * the margin; for example, margin 0 gives a column width of 810 and a row width of 2036.
     */
    final void setMarginX(final int marginX2) {
        this.defaultColumnWidth = 810 + 2 * marginX2;
        this.defaultRowWidth = 2036 + 2 * marginX2;
        this.cells[0].marginX3 = marginX2;
        this.marginX2 = marginX2;
    }

    /**
     * The value on cells[0] takes priority; the field is only a fallback while no cell exists.
     */
    final int getMarginX() {
        if (this.cells != null && this.cells[0] != null) {
            return this.cells[0].marginX3;
        }
        return this.marginX2;
    }

    /**
     * Same pattern vertically: margin 0 gives default heights of 230, margin 100 gives 430.
     */
    final void setMarginY(final int marginY2) {
        this.defaultColumnHeight = 230 + 2 * marginY2;
        this.defaultRowHeight = 230 + 2 * marginY2;
        this.cells[0].marginY3 = marginY2;
        this.marginY2 = marginY2;
    }

    final int getMarginY() {
        if (this.cells != null && this.cells[0] != null) {
            return this.cells[0].marginY3;
        }
        return this.marginY2;
    }

    /**
     * Derives per-level label heights and offsets from the total texts. Column arrays have one
     * entry fewer than there are columns, and each level is the previous one minus the next text
     * height and two margins; two margins are then added back to every entry. For example, with
     * margin 100 and text heights 1000 and 600, the steps are 1000, then 1000 - 600 - 200 = 200,
     * giving 1200 and 400.
     */
    final void computeGridOffsets() {
        this.columnLabelHeights = new int[this.columns.length - 1];
        this.columnLabelOffsets = new int[this.columns.length - 1];
        if (this.columnLabelHeights.length > 0) {
            this.columnLabelHeights[0] = this.columns[0].textElement.height;
        }
        for (int i = 0; i < this.columns.length - 2; ++i) {
            this.columnLabelHeights[i + 1] = this.columnLabelHeights[i] - this.columns[i + 1].textElement.height - 2 * this.getMarginY();
        }
        for (int j = 0; j < this.columns.length - 1; ++j) {
            this.columnLabelHeights[j] += 2 * this.getMarginY();
        }
        if (this.columnLabelOffsets.length > 0) {
            this.columnLabelOffsets[0] = this.columns[0].textElement.width + 2 * this.getMarginX();
        }
        for (int k = 1; k < this.columns.length - 1; ++k) {
            this.columnLabelOffsets[k] = this.columns[k].textElement.width - this.columns[k + 1].textElement.width;
        }
        // Row arrays have one entry per row. Offsets follow the same subtract-then-add-margins
        // scheme, without adding back to the last entry. The middle heights are differences
        // between consecutive text heights, and the last height stays 0.
        this.rowLabelHeights = new int[this.rows.length];
        this.rowLabelOffsets = new int[this.rows.length];
        this.rowLabelOffsets[0] = this.rows[0].textElement.width;
        for (int l = 0; l < this.rows.length - 1; ++l) {
            this.rowLabelOffsets[l + 1] = this.rowLabelOffsets[l] - this.rows[l + 1].textElement.width - 2 * this.getMarginX();
        }
        for (int m = 0; m < this.rows.length - 1; ++m) {
            this.rowLabelOffsets[m] += 2 * this.getMarginX();
        }
        this.rowLabelHeights[0] = this.rows[0].textElement.height + 2 * this.getMarginY();
        for (int r = 1; r < this.rows.length - 1; ++r) {
            this.rowLabelHeights[r] = this.rows[r].textElement.height - this.rows[r + 1].textElement.height;
        }
    }

    /**
     * Moves the whole cross-tab. dx is taken against the current x before it is overwritten at the
     * end, and every header, cell and description element moves by it. Negative coordinates are
     * rejected.
     */
    public void setX(final int xPosition) {
        if (xPosition < 0) {
            throw ExceptionFactory.negativeParamException(this.report.getEngine(), "x", xPosition);
        }
        final int dx = xPosition - super.xPosition;
        this.shiftColumns(dx, 0);
        this.shiftCells(dx, 0);
        this.moveRows(dx, 0);
        this.descriptionSection.shiftElements(dx, 0);
        super.xPosition = xPosition;
    }

    /**
     * Vertical counterpart of setX, with the same order of steps.
     */
    public void setY(final int yPosition) {
        if (yPosition < 0) {
            throw ExceptionFactory.negativeParamException(this.report.getEngine(), "y", yPosition);
        }
        final int dy = yPosition - super.yPosition;
        this.shiftColumns(0, dy);
        this.shiftCells(0, dy);
        this.moveRows(0, dy);
        this.descriptionSection.shiftElements(0, dy);
        super.yPosition = yPosition;
    }

    /**
     * Snapshots the row's insets, recomputes them from the borders, and reacts to what changed. A
     * vertical change resizes the row by the field count times the change, since every stacked
     * field carries its own top and bottom inset; two fields and a top inset growing from 0 to 2
     * add 4. A horizontal change reruns the horizontal layout.
     */
    final void onRowChanged(final CrossTabRow crossTabRow) {
        final int topInset = crossTabRow.topInset;
        final int bottomInset = crossTabRow.bottomInset;
        final int rightInset = crossTabRow.rightInset;
        final int leftInset = crossTabRow.leftInset;
        this.updateRowMetrics(this.indexOfRow(crossTabRow));
        if (crossTabRow.topInset != topInset || crossTabRow.bottomInset != bottomInset) {
            final int heightDelta = this.cells[0].getFieldElements().length * (crossTabRow.topInset - topInset + (crossTabRow.bottomInset - bottomInset));
            this.resizeRow(crossTabRow, crossTabRow.height + heightDelta);
        }
        if (crossTabRow.leftInset != leftInset || crossTabRow.rightInset != rightInset) {
            this.layoutRowsHorizontally();
        }
    }

    /**
     * Column counterpart of onRowChanged. The width changes by the inset difference only once,
     * because summary fields stack vertically, not side by side. A vertical change reruns the
     * vertical layout.
     */
    final void onColumnChanged(final CrossTabColumn crossTabColumn) {
        final int rightInset = crossTabColumn.rightInset;
        final int leftInset = crossTabColumn.leftInset;
        final int topInset = crossTabColumn.topInset;
        final int bottomInset = crossTabColumn.bottomInset;
        this.updateColumnMetrics(this.indexOfColumn(crossTabColumn));
        if (crossTabColumn.leftInset != leftInset || crossTabColumn.rightInset != rightInset) {
            this.resizeColumn(crossTabColumn, crossTabColumn.width + (crossTabColumn.leftInset - leftInset + (crossTabColumn.rightInset - rightInset)));
        }
        if (crossTabColumn.topInset != topInset || crossTabColumn.bottomInset != bottomInset) {
            this.layoutColumnsVertically();
        }
    }

    /**
     * Computes a row's insets from the border widths of its labels and cells. The left inset is
     * the widest relevant left border; in indent mode each label's border is reduced by its
     * indent, since deeper labels already start further right. In indent mode the right inset is
     * how far the furthest border edge extends past the furthest label edge.
     */
    final void updateRowMetrics(final int index) {
        int leftInset = 0;
        if (this.getIndentRowLabel()) {
            int max = 1 * this.rows[0].textElement.getLeftBorderWidth();
            for (int i = this.rows.length - 1; i > 0; --i) {
                max = Math.max(max, 1 * this.rows[i].fieldElement.getLeftBorderWidth() - i * this.getIndentRowLabelSize());
            }
            leftInset += max;
        } else if (index == 0) {
            leftInset += Math.max(1 * this.rows[index].textElement.getLeftBorderWidth(), (this.rows.length == 1) ? 0 : (1 * this.rows[index + 1].fieldElement.getLeftBorderWidth()));
        } else {
            leftInset += Math.max(1 * this.rows[index].fieldElement.getLeftBorderWidth(), 1 * this.rows[index - 1].textElement.getLeftBorderWidth());
        }
        this.rows[index].leftInset = leftInset;
        int rightInset = 0;
        if (this.indentRowLabel) {
            int labelRight = this.rows[0].textElement.xPosition + this.rows[0].textElement.width;
            int borderRight = labelRight + 1 * this.rows[0].textElement.getRightBorderWidth();
            for (int j = this.rows.length - 1; j > 0; --j) {
                labelRight = Math.max(labelRight, this.rows[j].fieldElement.xPosition + this.rows[j].fieldElement.width);
                borderRight = Math.max(borderRight, 1 * this.rows[j].fieldElement.getRightBorderWidth() + this.rows[j].fieldElement.xPosition + this.rows[j].fieldElement.width);
            }
            rightInset += borderRight - labelRight;
        } else if (index > 0 && index < this.rows.length - 1) {
            rightInset += this.rows[index].fieldElement.getRightBorderWidth();
        } else {
            // An edge row, 0 or the last one in the non-indented layout, shares one right inset
            // with the other edge row. It is the widest right border among the total texts and the
            // last label.
            int k = this.rows[0].textElement.getRightBorderWidth();
            for (int l = 0; l < this.rows.length - 1; ++l) {
                k = Math.max(k, this.rows[l].textElement.getRightBorderWidth());
            }
            if (this.rows.length > 1) {
                k = Math.max(k, this.rows[this.rows.length - 1].fieldElement.getRightBorderWidth());
            }
            rightInset += 1 * k;
            this.rows[this.rows.length - 1].rightInset = rightInset;
            this.rows[0].rightInset = rightInset;
        }
        this.rows[index].rightInset = rightInset;
        int topInset = 0;
        int bottomInset = 0;
        // The vertical insets start at twice the thickest top or bottom border among this row's
        // cell fields. Label borders are then merged in according to the mode and the row's
        // position.
        for (int c = this.cells.length - 1; c >= 0; --c) {
            if (this.cells[c].row == this.rows[index]) {
                final FieldElement[] fieldElements = this.cells[c].getFieldElements();
                for (int e = 0; e < fieldElements.length; ++e) {
                    topInset = Math.max(topInset, 2 * fieldElements[e].getTopBorderWidth());
                    bottomInset = Math.max(bottomInset, 2 * fieldElements[e].getBottomBorderWidth());
                }
            }
        }
        this.rows[index].bottomInset = bottomInset;
        if (this.getIndentRowLabel()) {
            if (index == 0) {
                topInset = Math.max(topInset, 1 * this.rows[0].textElement.getTopBorderWidth());
                bottomInset = Math.max(bottomInset, 1 * this.rows[0].textElement.getBottomBorderWidth());
            } else {
                topInset = Math.max(topInset, this.rows[index].fieldElement.getTopBorderWidth());
                bottomInset = Math.max(bottomInset, this.rows[index].fieldElement.getBottomBorderWidth());
            }
        } else if (index == this.rows.length - 1 && index != 0) {
            for (int r = this.rows.length - 1; r > 0; --r) {
                topInset = Math.max(topInset, 1 * this.rows[r].fieldElement.getTopBorderWidth());
            }
            bottomInset = Math.max(bottomInset, 1 * this.rows[this.rows.length - 1].fieldElement.getBottomBorderWidth());
        } else {
            topInset = Math.max(topInset, 1 * this.rows[index].textElement.getTopBorderWidth());
            bottomInset = Math.max(bottomInset, 1 * this.rows[index].textElement.getBottomBorderWidth());
            if (index > 0) {
                bottomInset = Math.max(bottomInset, 1 * this.rows[index].fieldElement.getBottomBorderWidth());
            }
        }
        this.rows[index].topInset = 0 + topInset;
        this.rows[index].bottomInset = 0 + bottomInset;
    }

    /**
     * Column counterpart of updateRowMetrics. The top inset compares this column's label with the
     * neighbouring total text. Edge columns share one bottom inset. The horizontal insets come
     * from the cell field borders, counted once rather than doubled.
     */
    final void updateColumnMetrics(final int index) {
        int topInset = 0;
        if (index == 0) {
            topInset += 1 * Math.max(this.columns[index].textElement.getTopBorderWidth(), (this.columns.length == 1) ? 0 : this.columns[index + 1].fieldElement.getTopBorderWidth());
        } else {
            topInset += 1 * Math.max(this.columns[index].fieldElement.getTopBorderWidth(), this.columns[index - 1].textElement.getTopBorderWidth());
        }
        this.columns[index].topInset = topInset;
        int bottomInset = 0;
        if (index > 0 && index < this.columns.length - 1) {
            bottomInset += 1 * this.columns[index].fieldElement.getBottomBorderWidth();
        } else {
            int k = this.columns[0].textElement.getBottomBorderWidth();
            for (int l = 1; l < this.columns.length - 1; ++l) {
                k = Math.max(k, this.columns[l].textElement.getBottomBorderWidth());
            }
            if (this.columns.length > 1) {
                k = Math.max(k, this.columns[this.columns.length - 1].fieldElement.getBottomBorderWidth());
            }
            bottomInset += 1 * k;
            this.columns[this.columns.length - 1].bottomInset = bottomInset;
            this.columns[0].bottomInset = bottomInset;
        }
        this.columns[index].bottomInset = bottomInset;
        int rightInset = 0;
        int leftBorder = 0;
        int rightBorder = 0;
        for (int c = this.cells.length - 1; c >= 0; --c) {
            if (this.cells[c].column == this.columns[index]) {
                final FieldElement[] fieldElements = this.cells[c].getFieldElements();
                for (int e = 0; e < fieldElements.length; ++e) {
                    leftBorder = Math.max(leftBorder, 1 * fieldElements[e].getLeftBorderWidth());
                    rightBorder = Math.max(rightBorder, 1 * fieldElements[e].getRightBorderWidth());
                }
            }
        }
        if (index == this.columns.length - 1 && index != 0) {
            for (int r = this.columns.length - 1; r > 0; --r) {
                leftBorder = Math.max(leftBorder, 1 * this.columns[r].fieldElement.getLeftBorderWidth());
            }
            rightInset = Math.max(rightBorder, 1 * this.columns[this.columns.length - 1].fieldElement.getRightBorderWidth());
        } else {
            leftBorder = Math.max(leftBorder, 1 * this.columns[index].textElement.getLeftBorderWidth());
            rightInset = Math.max(rightBorder, 1 * this.columns[index].textElement.getRightBorderWidth());
            if (index > 0) {
                rightInset = Math.max(rightInset, 1 * this.columns[index].fieldElement.getRightBorderWidth());
            }
        }
        this.columns[index].leftInset = 0 + leftBorder;
        this.columns[index].rightInset = 0 + rightInset;
    }

    /**
     * Rebuilds the links between parts and headers. Cells are first bound to headers by geometry;
     * this must come first, because the inset recalculation finds a row's or column's cells by
     * that binding. Then every label gets its parent link and listeners, and the insets of each
     * header are recomputed, which may resize it.
     */
    final void attachListeners() {
        this.linkCellsToHeaders();
        for (int i = this.rows.length - 1; i >= 0; --i) {
            if (this.rows[i].fieldElement != null) {
                this.rows[i].fieldElement.parentElement = this.rows[i];
                this.rows[i].fieldElement.addPropertyChangeListener(this.rowListener);
                this.rows[i].fieldElement.addVetoableChangeListener(this.vetoListener);
            }
            if (this.rows[i].textElement != null) {
                this.rows[i].textElement.parentElement = this.rows[i];
                this.rows[i].textElement.addPropertyChangeListener(this.rowListener);
                this.rows[i].textElement.addVetoableChangeListener(this.vetoListener);
            }
            this.rows[i].parentElement = this;
            this.onRowChanged(this.rows[i]);
        }
        for (int j = this.columns.length - 1; j >= 0; --j) {
            if (this.columns[j].fieldElement != null) {
                this.columns[j].fieldElement.parentElement = this.columns[j];
                this.columns[j].fieldElement.addPropertyChangeListener(this.columnListener);
                this.columns[j].fieldElement.addVetoableChangeListener(this.vetoListener);
            }
            if (this.columns[j].textElement != null) {
                this.columns[j].textElement.parentElement = this.columns[j];
                this.columns[j].textElement.addPropertyChangeListener(this.columnListener);
                this.columns[j].textElement.addVetoableChangeListener(this.vetoListener);
            }
            this.columns[j].parentElement = this;
            this.onColumnChanged(this.columns[j]);
            this.descriptionSection.refreshSize();
        }
        for (int k = this.cells.length - 1; k >= 0; --k) {
            this.cells[k].crossTab = this;
            final FieldElement[] fieldElements = this.cells[k].getFieldElements();
            for (int l = 0; l < fieldElements.length; ++l) {
                fieldElements[l].parentElement = this.cells[k];
                fieldElements[l].addPropertyChangeListener(this.cellListener);
                fieldElements[l].addVetoableChangeListener(this.vetoListener);
            }
        }
        this.descriptionSection.rebuildListeners();
    }

    /**
     * Registers the shared listeners again on every label and cell field. Unlike attachListeners,
     * it sets no parent links and recomputes no insets, so positions stay as they were read.
     */
    private void reattachListeners() {
        for (int i = this.rows.length - 1; i >= 0; --i) {
            if (this.rows[i].fieldElement != null) {
                this.rows[i].fieldElement.addPropertyChangeListener(this.rowListener);
                this.rows[i].fieldElement.addVetoableChangeListener(this.vetoListener);
            }
            if (this.rows[i].textElement != null) {
                this.rows[i].textElement.addPropertyChangeListener(this.rowListener);
                this.rows[i].textElement.addVetoableChangeListener(this.vetoListener);
            }
        }
        for (int j = this.columns.length - 1; j >= 0; --j) {
            if (this.columns[j].fieldElement != null) {
                this.columns[j].fieldElement.addPropertyChangeListener(this.columnListener);
                this.columns[j].fieldElement.addVetoableChangeListener(this.vetoListener);
            }
            if (this.columns[j].textElement != null) {
                this.columns[j].textElement.addPropertyChangeListener(this.columnListener);
                this.columns[j].textElement.addVetoableChangeListener(this.vetoListener);
            }
        }
        for (int k = this.cells.length - 1; k >= 0; --k) {
            final FieldElement[] fieldElements;
            if ((fieldElements = this.cells[k].getFieldElements()) != null) {
                for (int l = 0; l < fieldElements.length; ++l) {
                    fieldElements[l].addPropertyChangeListener(this.cellListener);
                    fieldElements[l].addVetoableChangeListener(this.vetoListener);
                }
            }
        }
    }

    /**
     * Registers the validation callback before reading the fields. Java serialization calls
     * validateObject only after the entire object graph is restored, so all rows, columns and
     * cells exist when the listeners are reattached.
     */
    private void readObject(final ObjectInputStream objectInputStream)
            throws IOException, ClassNotFoundException {
        objectInputStream.registerValidation(this, 0);
        objectInputStream.defaultReadObject();
    }

    /**
     * Adds each of the six property formulas that is set to the list from the superclass.
     */
    public List getPropertyFormulas() {
        final List propertyFormulas = super.getPropertyFormulas();
        if (this.suppressColumnGrandTotalsFormula != null) {
            propertyFormulas.add(this.suppressColumnGrandTotalsFormula);
        }
        if (this.suppressEmptyColumnsFormula != null) {
            propertyFormulas.add(this.suppressEmptyColumnsFormula);
        }
        if (this.rowTotalOnTopFormula != null) {
            propertyFormulas.add(this.rowTotalOnTopFormula);
        }
        if (this.suppressRowGrandTotalsFormula != null) {
            propertyFormulas.add(this.suppressRowGrandTotalsFormula);
        }
        if (this.suppressEmptyRowsFormula != null) {
            propertyFormulas.add(this.suppressEmptyRowsFormula);
        }
        if (this.columnTotalOnLeftFormula != null) {
            propertyFormulas.add(this.columnTotalOnLeftFormula);
        }
        return propertyFormulas;
    }


    /**
     * Returns 0 when the format's style is 0, and its width otherwise. Each call to
     * getCrossTabGridLineFormat rebuilds the whole array, which happens twice when the style is
     * not 0.
     */
    final int getGridLineWidth(final int n) {
        if (this.getCrossTabGridLineFormat()[n].style == 0) {
            return 0;
        }
        return this.getCrossTabGridLineFormat()[n].width;
    }

    /**
     * Matches by identity and returns -1 when the row is absent. Callers such as resizeRow and
     * onRowChanged index the arrays with the result directly, so the row must belong to this
     * cross-tab.
     */
    final int indexOfRow(final CrossTabRow crossTabRow) {
        for (int i = this.rows.length - 1; i >= 0; --i) {
            if (crossTabRow == this.rows[i]) {
                return i;
            }
        }
        return -1;
    }

    final int indexOfColumn(final CrossTabColumn crossTabColumn) {
        for (int i = this.columns.length - 1; i >= 0; --i) {
            if (crossTabColumn == this.columns[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets references on every header and, through cells[0], on each summary field once, since all
     * cells share the same fields. It also registers this element as a holder of each of them.
     */
    public final void setReferences() {
        super.setReferences();
        for (int i = 0; i < this.rows.length; ++i) {
            this.rows[i].setReferences();
        }
        for (int j = 0; j < this.columns.length; ++j) {
            this.columns[j].setReferences();
        }
        for (int k = 0; k < this.cells[0].getFieldElementCount(); ++k) {
            this.cells[0].getFieldElement(k).setReferences();
            this.cells[0].getFieldElement(k).getField().addReferenceHolder(this);
            ((SummaryField) this.cells[0].getFieldElement(k).getField()).setReferences();
        }
        this.descriptionSection.setReferences();
    }

    /**
     * Mirror of setReferences: the same walk, unregistering this element as a holder.
     */
    public final void resetReferences() {
        super.resetReferences();
        for (int i = 0; i < this.rows.length; ++i) {
            this.rows[i].resetReferences();
        }
        for (int j = 0; j < this.columns.length; ++j) {
            this.columns[j].resetReferences();
        }
        for (int k = 0; k < this.cells[0].getFieldElementCount(); ++k) {
            this.cells[0].getFieldElement(k).resetReferences();
            this.cells[0].getFieldElement(k).getField().removeReferenceHolder(this);
            ((SummaryField) this.cells[0].getFieldElement(k).getField()).resetReferences();
        }
        this.descriptionSection.resetReferences();
    }

    public void validateObject()
            throws InvalidObjectException {
        this.reattachListeners();
    }

    /**
     * Passes the datasource rename to every row, column and cell, then to the superclass.
     */
    final void applyDatasource(final String oldName, final String newName, final Datasource datasource)
            throws ReportException {
        for (int i = 0; i < this.rows.length; ++i) {
            this.rows[i].applyDatasource(oldName, newName, datasource);
        }
        for (int j = 0; j < this.columns.length; ++j) {
            this.columns[j].applyDatasource(oldName, newName, datasource);
        }
        for (int k = 0; k < this.cells.length; ++k) {
            this.cells[k].applyDatasource(oldName, newName, datasource);
        }
        super.applyDatasource(oldName, newName, datasource);
    }

    static {
        // The only default registered, for code 474 ("allowVerticalSplit"), so wrapEnabled is
        // written to XML only when it is false.
        CrossTab.propertyDefaults.put(474, new Boolean(true));
    }
}
