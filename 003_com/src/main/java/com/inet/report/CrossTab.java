/*
 * Models a cross-tab as three arrays of layout parts: rows, columns and cells. Each row or column
 * carries a field label (fieldElement) and a total label (textElement), and each cell carries one
 * FieldElement per summary field. Index 0 of rows and columns is the grand total and the highest
 * index is the innermost group. Every editing method keeps these parts aligned by shifting their
 * coordinates and adjusting the cross-tab's own width and height. Those methods are appending or
 * dropping a row, column or summary field, resizing, changing margins and changing indentation.
 * Margins are read from cells[0], so most layout code needs at least one cell. When loading,
 * parseElement builds the parts and parseEndElement calls finishLoad to link cells, attach
 * listeners and recompute insets.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.AttributeUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The CrossTab element. A CrossTab contains rows, columns and cells. The first row and the first
 * column are the grand totals, the cells hold the summary fields.
 */
public class CrossTab extends Element implements HyperlinkProperties, ReferenceHolder, ObjectInputValidation {

    /**
     * A transient field is not restored from the stream, so after deserialization this holds
     * false, not the initializer's true.
     */
    transient boolean layoutPending = true;

    /**
     * The row headers, with the grand total at index 0. It stays null until the first addRow, and
     * every add or remove puts a new array here, so a reference kept across an edit goes stale.
     */
    CrossTabRow[] rows = null;

    /**
     * The column headers, with the grand total at index 0. The innermost column is the last entry
     * and sits furthest left, because appendColumn pushes the existing columns to the right.
     */
    CrossTabColumn[] columns = null;

    /**
     * Each cell stores its own row and column references. Most layout code treats cells[0] as the
     * holder of the margins and of the summary field list that every cell repeats.
     */
    CrossTabCell[] cells = null;

    /**
     * Created in the constructor; setX and setY move it, and the layout methods call updateSize
     * after they change the geometry.
     */
    private CrossTabDescriptionSection descriptionSection;

    /**
     * The default true matches the SHOWGRID entry in defaultValues, so writeProperties writes
     * ShowGrid only when it is false.
     */
    private boolean showGrid = true;

    /**
     * Each suppress or total-position flag below is paired with an optional FormulaField. The
     * matching isXxx(renderer) method passes both to FormulaEvaluator.evaluateBoolean.
     */
    private boolean suppressEmptyColumns;
    private FormulaField suppressEmptyColumnsFormula;
    private boolean suppressEmptyRows;
    private FormulaField suppressEmptyRowsFormula;

    private boolean suppressColumnGrandTotals;
    private FormulaField suppressColumnGrandTotalsFormula;
    private boolean suppressRowGrandTotals;
    private FormulaField suppressRowGrandTotalsFormula;

    private boolean rowTotalOnTop;
    private FormulaField rowTotalOnTopFormula;
    private boolean columnTotalOnLeft;
    private FormulaField columnTotalOnLeftFormula;

    /**
     * Read and written through RepeatRowLabels in parseAttribute and writeProperties.
     */
    private boolean repeatRowLabels;

    /**
     * When true, the row labels sit one above another, and each level i is indented by i times
     * indentRowLabelSize instead of being placed side by side. Many layout branches switch on this
     * flag.
     */
    boolean indentRowLabel;

    /**
     * Indent per row level. setIndentRowLabelSize rejects negative values, but parsed attributes
     * are stored without that check.
     */
    int indentRowLabelSize;

    private boolean keepColumnsTogether;

    /**
     * The constructor creates the listeners with this cross-tab as their target. Append methods,
     * finishLoad and registerListeners attach them to the row, column and cell elements.
     */
    CrossTabColumnListener columnListener;

    RowChangeListener rowListener;

    CrossTabCellListener cellListener;

    VetoListener vetoListener;

    /**
     * Filled by computeGridSizes from the current label sizes; they stay null until that method
     * runs.
     */
    int[] rowWidths;

    int[] rowHeights;

    int[] columnWidths;

    int[] columnHeights;

    private HashMap elementMap;

    private ObjectList rowBuffer;

    ObjectList columnBuffer;

    private ObjectList cellBuffer;

    IntList rowIndexes;

    private ObjectList headerList;

    ObjectList footerList;

    HashMap cellIndexMap;

    /**
     * Together with gridLineFormats this stores the grid line settings. getCrossTabGridLineFormat
     * reads three gridLineFormats entries per format, sequentially.
     */
    IntList gridLineIndexes;

    ObjectList gridLineFormats;

    int extraWidth;

    int extraHeight;

    int lastRowIndex;

    int lastColumnIndex;

    boolean layoutDirty;

    boolean autoSizeFlag = false;

    boolean wrapEnabled = true;

    /**
     * Initial padding value; the methods here do not change it.
     */
    int defaultPadding = 28;

    /**
     * getMarginX falls back to this value only while there are no cells; applyMarginX also updates
     * it.
     */
    private int defaultMarginX = 100;

    private int defaultMarginY = 100;

    /**
     * Equals 810 + 2 * 100, the value applyMarginX computes for the default margin of 100.
     */
    int defaultColumnWidth = 1010;

    /**
     * Equals 230 + 2 * 100, the applyMarginY formula at the default margin; the row height below
     * follows the same formula.
     */
    int defaultColumnHeight = 430;

    int defaultRowHeight = 430;

    /**
     * Equals 2036 + 2 * 100, matching applyMarginX at the default margin; appendRow adds this much
     * width per new side-by-side row label.
     */
    int defaultRowWidth = 2236;

    /**
     * Minimum content height of one summary slot. resizeRow multiplies it by the number of summary
     * fields when it enforces a lower bound.
     */
    int minRowHeight = 30;

    /**
     * Minimum content width of a column; resizeColumn adds the insets and both margins to it.
     */
    int minColumnWidth = 30;

    /**
     * The summary fields read while parsing the CrossTab.
     */
    protected SummaryField[] summaryFields;

    /**
     * The index of the currently handled summary field.
     */
    protected int summaryIndex;

    /**
     * setShowCellMargins uses this as both the horizontal and the vertical margin when margins are
     * switched on.
     */
    static final int CELL_MARGIN_SIZE = 100; // margin used when cell margins are switched on

    /**
     * The ints below are property tokens. registerSymbols maps names to them, and applyAttribute,
     * applyPropertyFormula and writeProperties switch on them, so one value must not be reused for
     * two properties.
     */
    static final int TYPE = 447;

    static final int SHOWGRID = 448;

    static final int MARGINX = 460;

    static final int MARGINY = 461;

    static final int ROW_TOTAL_ON_TOP = 465;

    static final int COLUMN_TOTAL_ON_LEFT = 466;

    static final int INDENT_ROW_LABEL = 2001;

    static final int INDENT_ROW_LABEL_SIZE = 1002;

    static final int LEFT_INSET = 470;

    static final int RIGHT_INSET = 471;

    static final int TOP_INSET = 472;

    static final int BOTTOM_INSET = 473;

    static final int ALLOW_VERTICAL_SPLIT = 474;

    static final int SUPPRESSCOLUMNGRANDTOTALS = 449;

    static final int SUPPRESSROWGRANDTOTALS = 450;

    static final int SUPPRESSGROUPLABEL = 451;

    static final int SUPPRESSSUBTOTAL = 452;

    static final int REPEATROWLABELS = 453;

    static final int SUPPRESSEMPTYCOLUMNS = 454;

    static final int SUPPRESSEMPTYROWS = 455;

    /**
     * The string constants are the names registered for their tokens in registerSymbols.
     */
    static final String TYPE_SYMBOL = "ct type";

    static final String SHOWGRID_SYMBOL = "showGrid";

    static final String REPEATROWLABELS_SYMBOL = "repeatRowLabels";

    /**
     * With MarginX and MarginY could the space of every cell be defined
     */
    static final String MARGINX_SYMBOL = "marginX";

    static final String MARGINY_SYMBOL = "marginY";

    static final String INDENT_ROW_LABEL_SYMBOL = "indentRowLabel";

    static final String INDENT_ROW_LABEL_SIZE_SYMBOL = "indentRowLabelSize";

    static final String ALLOW_VERTICAL_SPLIT_SYMBOL = "allowVerticalSplit";

    static final String LEFT_INSET_SYMBOL = "leftInset";

    static final String RIGHT_INSET_SYMBOL = "rightInset";

    static final String TOP_INSET_SYMBOL = "topInset";

    static final String BOTTOM_INSET_SYMBOL = "bottomInset";

    /**
     * Shared by all instances. writeProperties leaves out any value that matches the stored
     * default; only SHOWGRID and ALLOW_VERTICAL_SPLIT get an explicit default here.
     */
    static PropertyMap defaultValues = new PropertyMap();

    static {
        // Both stored defaults are true, so showGrid and wrapEnabled are written only when they
        // are false.
        defaultValues.put(448, new Boolean(true));
        defaultValues.put(474, new Boolean(true));
    }

    /**
     * @param renderer the current report renderer.
     * @param section the current Section.
     */
    CrossTab(ReportRenderer renderer, Section section) {
        super(49, renderer, section);
        // Every part created later adds listeners that call back into this cross-tab, so the
        // listeners must exist before any add method runs. rows, columns and cells stay null until
        // the first add.
        columnListener = new CrossTabColumnListener(this);
        rowListener = new RowChangeListener(this);
        cellListener = new CrossTabCellListener(this);
        vetoListener = new VetoListener(this);
        elementMap = new HashMap<>();
        cellIndexMap = new HashMap<>();
        rowBuffer = new ObjectList();
        columnBuffer = new ObjectList();
        cellBuffer = new ObjectList();
        rowIndexes = new IntList();
        headerList = new ObjectList();
        footerList = new ObjectList();
        gridLineIndexes = new IntList();
        gridLineFormats = new ObjectList();
        descriptionSection = new CrossTabDescriptionSection(this);
    }

    /**
     * Get the DescriptionSection of the CrossTab.
     *
     * @return the DescriptionSection of the CrossTab
     * @category Getter
     */
    public CrossTabDescriptionSection getDescriptionSection() {
        return descriptionSection;
    }

    /**
     * Deletes the whole column with its field elements and the cells belonging to the column.
     *
     * @param index the position where to drop the column
     * @throws ReportException the user drop the grand total column
     * @category ColumnHandling
     */
    public void dropColumn(int index) throws ReportException {
        // Only the lower bound is checked here; index 0 is rejected next because the grand total
        // column cannot be dropped.
        if (index < 0) {
            throw ErrorFactory.createIllegalArgumentException("index", index, null);
        }
        if (index == 0) {
            throw new ReportException("CantDropGrandTotal", 1055);
        }
        // All references are released before the structure changes. setReferences re-registers
        // them on the parts that remain once the column is gone.
        resetReferences();
        // shiftUp is the vertical space one header level takes. For example, with margins on at
        // 100 and a field label 230 high, it is 230 + 200 = 430.
        int shiftUp = getShowCellMargins() ? 2 * getMarginY() : 0;
        // With only the grand total and one group left, the header keeps its height, the same way
        // appendColumn keeps the height when it adds the first group.
        shiftUp = columns.length > 2 ? columns[index].fieldElement.height + shiftUp : 0;
        // Every column to the right of the dropped one moves left by its width.
        int dx = columns[index].width;
        // Columns with a lower index lie to the right, so they move left by dx. Their field
        // labels, except the grand total's, start at the innermost column's x, so they also lose
        // dx of width.
        for (int i = index; i > 0; i--) {
            columns[i - 1].x -= dx;
            columns[i - 1].textElement.x -= dx;
            if (i > 1) {
                columns[i - 1].fieldElement.width -= dx;
            }
            // One header level disappears, so the outer columns and their total labels lose one
            // level of height.
            columns[i - 1].textElement.height -= shiftUp;
            columns[i - 1].height -= shiftUp;
        }
        // Cells and rows sit below the header and move up by the height removed from it.
        shiftCells(0, -shiftUp);
        moveRows(0, -shiftUp);
        // Inner columns keep their width, but their labels move up one level and their header area
        // gets shorter.
        for (int i = columns.length - 1; i > index; i--) {
            columns[i].fieldElement.y -= shiftUp;
            columns[i].textElement.y -= shiftUp;
            columns[i].height -= shiftUp;
        }
        // Iterates backwards because removeCell shrinks the array and shifts later cells down by
        // one.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i].column == columns[index]) {
                removeCell(i);
            }
        }
        // Cells to the right of the dropped column close the gap. The dropped column's own cells
        // were already removed, so only cells further right match.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i].x > columns[index].x) {
                cells[i].x -= dx;
                FieldElement[] elems = cells[i].getFieldElementArray();
                for (int j = 0; j < elems.length; j++) {
                    elems[j].x -= dx;
                }
            }
        }
        width -= columns[index].width;
        height -= shiftUp;
        // The dropped column's group field gets its references updated before the column leaves
        // the array.
        columns[index].resetReferences();
        Fields.updateReferences(report, columns[index].parentField, 2);
        // removeColumn replaces the array, so columns.length afterwards is one less than in the
        // steps above.
        removeColumn(index);
        setReferences();
        // The grand total and the new innermost column may now have different offsets, so their
        // insets are recomputed and the layout is adjusted if needed.
        refreshColumn(columns[0]);
        refreshColumn(columns[columns.length - 1]);
    }

    /**
     * Deletes the whole row with its field elements and the cells belonging to the row.
     *
     * @param index the position where to drop the row
     * @throws ReportException the user drop the grand total row
     * @category RowHandling
     */
    public void dropRow(int index) throws ReportException {
        // As in dropColumn, the grand total row at index 0 cannot be dropped and negative indexes
        // are rejected.
        if (index < 0) {
            throw ErrorFactory.createIllegalArgumentException("index", index, null);
        }
        if (index == 0) {
            throw new ReportException("CantDropGrandTotal", 1055);
        }
        resetReferences();
        int shiftLeft;
        // In indent mode the label area must be as wide as the widest remaining label plus its
        // indent. Rows above the dropped one move up a level, so rowNum is their level after the
        // removal.
        if (getIndentRowLabel()) {
            int maxWidth = 0;
            for (int row = rows.length - 1; row > 0; row--) {
                int rowNum = (row > index) ? row - 1 : row;
                if (row != index
                        && maxWidth < rows[row].fieldElement.width + rowNum * getIndentRowLabelSize() + 2
                                * getMarginX()) {
                    // For example, with indent 300 and margin 100, a label 2036 wide at level 1
                    // needs 2036 + 300 + 200 = 2536. If rows[0] is 3000 wide, shiftLeft is 464.
                    maxWidth = rows[row].fieldElement.width + rowNum * getIndentRowLabelSize() + 2 * getMarginX();
                }
            }

            if ((rows[0].width > maxWidth) && (rows.length > 2)) {
                shiftLeft = rows[0].width - maxWidth;
            } else {
                // When no remaining label is narrower than the current width, or only one group
                // row is left, the row area shrinks back to defaultRowWidth.
                shiftLeft = rows[0].width - defaultRowWidth;
            }
        } else {
            // Side-by-side labels free the dropped label's width plus both margins. With only one
            // group row, the width stays, the same way appendRow adds no width for its first
            // group.
            shiftLeft = rows.length > 2 ? rows[index].fieldElement.width + 2 * getMarginX() : 0;
        }

        // Rows with a lower index lie below the dropped row, because appendRow puts each new inner
        // row on top, so they move up by its height.
        int dy = rows[index].height;
        for (int i = index; i > 0; i--) {
            rows[i - 1].y -= dy;
            rows[i - 1].textElement.y -= dy;
            rows[i - 1].width -= shiftLeft;
            // Indented field labels move with their rows. Side-by-side labels stretch from the top
            // of the innermost row down to their own row, so they get shorter instead.
            if (indentRowLabel) {
                rows[i].fieldElement.y -= dy;
                if (i == 1) {
                    // In indent mode the grand total text spans the whole row width minus the
                    // margins.
                    rows[i - 1].textElement.width = rows[i - 1].width - 2 * getMarginX();
                }
            } else {
                rows[i].fieldElement.height -= dy;
                rows[i - 1].textElement.width -= shiftLeft;
            }
        }
        // Rows above the dropped one move left. In indent mode their field labels lose exactly one
        // indent step, because their level drops by one.
        for (int i = rows.length - 1; i > index; i--) {
            rows[i].fieldElement.x -= (getIndentRowLabel()) ? getIndentRowLabelSize() : shiftLeft;
            rows[i].textElement.x -= shiftLeft;
            rows[i].width -= shiftLeft;
        }
        // Backward iteration keeps removeCell's index shifting from skipping cells.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i].row == rows[index]) {
                removeCell(i);
            }
        }
        // Cells below the dropped row move up by the freed height.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i].y > rows[index].y) {
                cells[i].y -= dy;
                FieldElement[] fes = cells[i].getFieldElementArray();
                for (int j = 0; j < fes.length; j++) {
                    fes[j].y -= dy;
                }
            }
        }
        // The row label area got narrower, so every cell and column slides left by the same
        // amount.
        shiftCells(-shiftLeft, 0);
        shiftColumns(-shiftLeft, 0);
        width -= shiftLeft;
        height -= dy;
        rows[index].resetReferences();
        Fields.updateReferences(report, rows[index].parentField, 2);
        // removeRow replaces the array; the refresh calls that follow recompute insets for the
        // grand total and the new innermost row.
        removeRow(index);
        setReferences();
        refreshRow(rows[0]);
        refreshRow(rows[rows.length - 1]);
    }

    /**
     * This method resize the cells which are part of the row
     *
     * @param row      the resized row
     * @param rowDelta the new height of the row
     */
    void resizeRow(CrossTabRow row, int rowDelta) {
        // A cross-tab without cells has nothing to size against, so it returns early.
        if (cells == null || cells[0] == null) {
            return;
        }
        // The row must be in the array; a row from elsewhere gives -1, and the rows[ri] lookups
        // below then throw.
        int ri = indexOfRow(row);
        int topMargin = getMarginY() + row.topInset;
        int botMargin = getMarginY() + row.bottomInset;

        // Lower bound: each summary field needs minRowHeight plus the row insets, and the margins
        // are added once. Two fields with no insets and margin 100 give 2 * 30 + 200 = 260.
        int myRowHeight = cells[0].getFieldElementArray().length
                * (minRowHeight + rows[ri].topInset + rows[ri].bottomInset) + 2 * getMarginY();
        if (rowDelta < myRowHeight) {
            rowDelta = myRowHeight;
        }
        // Each cell of this row gets the new height, and its elements are stacked again from the
        // top margin.
        for (int i = cells.length - 1; i >= 0; i--) { // resize cell group
            if (cells[i].row == rows[ri]) {
                cells[i].height = rowDelta;

                Element[] elems = cells[i].getElementArray();
                int offset = getMarginY();
                int contentHeight = 0;
                int j;
                for (j = 0; j < elems.length; j++) {
                    contentHeight += elems[j].height;
                }
                // Extra space is spread over the elements in proportion to their heights. With two
                // elements of 230, margin 100, no insets and a new height of 860, there are 660
                // usable, so each grows by 200 * 230 / 460 = 100.
                for (j = 0; j < elems.length; j++) {
                    offset += rows[ri].topInset;
                    elems[j].y = cells[i].y + offset;
                    double rs = contentHeight / (double) elems[j].height;
                    // The compound assignment casts the double back to int, so any fraction is
                    // dropped.
                    elems[j].height += (rowDelta - contentHeight - 2 * getMarginY() - elems.length
                            * (rows[ri].topInset + rows[ri].bottomInset))
                            / rs;
                    offset += elems[j].height + rows[ri].bottomInset;
                }
            }
        }

        // dh is the growth that every part below this row must follow.
        int dh = rowDelta - rows[ri].height;
        rows[ri].height = rowDelta;
        // A non-indented row, or the grand total in any mode, has a total text that fills the row
        // inside its insets and margins.
        if (!getIndentRowLabel() || ri == 0) {
            rows[ri].textElement.height = rowDelta - topMargin - botMargin;
            rows[ri].textElement.y = rows[ri].y + getMarginY() + rows[ri].topInset;
        }
        if (ri > 0) {
            // Indented labels sit inside their own row. Side-by-side labels start at the innermost
            // row's top and reach down to this row's bottom edge.
            rows[ri].fieldElement.y = (getIndentRowLabel()) ? rows[ri].y + topMargin : rows[rows.length - 1].y
                    + rows[rows.length - 1].topInset + getMarginY();
            rows[ri].fieldElement.height = (getIndentRowLabel()) ? rows[ri].height - topMargin - botMargin
                    : rows[ri].y + rowDelta - botMargin - rows[rows.length - 1].y - getMarginY()
                            - rows[rows.length - 1].topInset;
        }

        // Rows with a lower index lie below and are stacked again directly under their upper
        // neighbour, so their y values follow the new height.
        for (int j = ri - 1; j >= 0; j--) {
            rows[j].y = rows[j + 1].y + rows[j + 1].height;
            rows[j].textElement.y = rows[j + 1].y + rows[j + 1].height + getMarginY() + rows[j].topInset;
            if (j > 0) {

                if (indentRowLabel) {
                    rows[j].fieldElement.y = rows[j + 1].y + rows[j + 1].height + getMarginY() + rows[j].topInset;
                    rows[j].fieldElement.height = rows[j].height - rows[j].topInset - rows[j].bottomInset
                            - 2 * getMarginY();
                } else {
                    rows[j].fieldElement.y = rows[rows.length - 1].y + rows[rows.length - 1].topInset + getMarginY();
                    rows[j].fieldElement.height = rows[j].y + rows[j].height - rows[j].bottomInset - getMarginY()
                            - (rows[rows.length - 1].y + getMarginY() + rows[rows.length - 1].topInset);
                }
            }
        }

        // Cells below the resized row take their row's new y, and their field elements move down
        // by dh.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i].y > rows[ri].y) {
                cells[i].y = cells[i].row.y;
                FieldElement[] fes = cells[i].getFieldElementArray();
                for (int j = 0; j < fes.length; j++) {
                    fes[j].y += dh;
                }
            }
        }
        height += dh;
    }

    /**
     * Width is derived from the rows, columns and cells, so outside size changes are ignored;
     * setHeight below does the same.
     */
    @Override
    public void setWidth(int width) {
    }

    @Override
    public void setHeight(int height) {
    }

    /**
     * Call this method after changing x, width or margin of an element to adjust
     * the remaining rows to be aligned again
     */
    void layoutRowsHorizontal() {
        // xrunner tracks the right edge of the row label area as labels are placed left to right.
        int xrunner = rows[0].x;
        // With only the grand total row, the row width follows its text width plus insets and
        // margins, and the columns and cells move by the difference.
        if (rows.length == 1) {
            rows[0].textElement.x = rows[0].x + rows[0].leftInset + getMarginX();
            rows[0].textElement.y = rows[0].y + rows[0].topInset + getMarginY();
            rows[0].textElement.height = rows[0].height - rows[0].topInset - rows[0].bottomInset - 2 * getMarginY();

            int newRowWidth = rows[0].textElement.width + rows[0].rightInset + rows[0].leftInset + 2 * getMarginX();
            int dx = newRowWidth - rows[0].width;
            rows[0].width = newRowWidth;
            shiftColumns(dx, 0);
            shiftCells(dx, 0);
            width += dx;
            descriptionSection.updateSize();
            return;
        }
        // In indent mode each level i is placed at rows[0].x + leftInset + margin + i * indent.
        // The label area ends at the largest right edge, an absolute x value that xrunner takes
        // over.
        if (getIndentRowLabel()) {

            int maxWidth = 0;

            rows[0].textElement.x = rows[0].x + rows[0].leftInset + getMarginX();
            maxWidth = Math.max(maxWidth, rows[0].textElement.x + rows[0].textElement.width + rows[0].rightInset
                    + getMarginX());
            for (int i = rows.length - 1; i > 0; i--) {
                rows[i].fieldElement.x = rows[0].x + rows[0].leftInset + getMarginX() + i * getIndentRowLabelSize();
                maxWidth = Math.max(maxWidth, rows[i].fieldElement.x + rows[i].fieldElement.width + rows[i].rightInset
                        + getMarginX());
            }
            xrunner = maxWidth;
        } else {
            // Side-by-side mode places group labels one after another. Label i's x is also where
            // the outer row's total text starts. With x 0, margin 100, no insets and labels 2036
            // wide, labels start at 100 and 2336 and xrunner ends at 4472.
            for (int i = 1; i < rows.length; i++) {
                int tx = xrunner + rows[i].leftInset + getMarginX();
                rows[i].fieldElement.x = tx;
                rows[i - 1].textElement.x = tx;
                rows[i].x = rows[0].x;
                rows[i].width = rows[0].width;
                xrunner = tx + rows[i].rightInset + getMarginX() + rows[i].fieldElement.width;
            }
        }

        // The width change moves the columns and cells and grows the cross-tab.
        int shiftRight = xrunner - rows[0].x - rows[0].width;
        // All rows share one width, so every row gets the same width. In side-by-side mode each
        // total text stretches to the common right edge.
        for (int i = rows.length - 1; i >= 0; i--) {
            rows[i].width = xrunner - rows[0].x;
            if (!getIndentRowLabel()) {
                rows[i].textElement.width = rows[i].x + rows[i].width - getMarginX() - rows[0].rightInset
                        - rows[i].textElement.x;
            }
        }
        shiftColumns(shiftRight, 0);
        shiftCells(shiftRight, 0);
        width += shiftRight;
        descriptionSection.updateSize();
    }

    /**
     * Call this method after changing y, height or margin of an element to adjust
     * the remaining columns to be aligned again
     */
    void layoutColumnsVertical() {
        // yrunner tracks the bottom edge of the header area as the column levels are stacked from
        // the top.
        int yrunner = columns[0].y;
        // With only the grand total column, the header height follows its text height plus insets
        // and margins, and rows and cells move by the difference.
        if (columns.length == 1) {
            columns[0].textElement.x = columns[0].x + columns[0].leftInset + getMarginX();
            columns[0].textElement.y = columns[0].y + columns[0].topInset + getMarginX();
            columns[0].textElement.width = columns[0].width - columns[0].leftInset - columns[0].rightInset
                    - 2 * getMarginX();

            int newHeight = columns[0].textElement.height + columns[0].topInset + columns[0].bottomInset + 2
                    * getMarginY();
            int dy = newHeight - columns[0].height;
            columns[0].height = newHeight;
            moveRows(0, dy);
            shiftCells(0, dy);
            height += dy;
            descriptionSection.updateSize();
            return;
        }
        // Column i's field label starts at yrunner, at the same y as the total text of column i-1.
        for (int i = 1; i < columns.length; i++) {
            if (columns[i] == null) {
                return; // seems as sub element has not been created
            }
            int ty = yrunner + columns[i].topInset + getMarginY();

            columns[i].fieldElement.y = ty;
            columns[i - 1].textElement.y = ty;

            yrunner = ty + columns[i].bottomInset + getMarginY() + columns[i].fieldElement.height;
        }
        // dh is the header growth that rows, cells and the cross-tab height must follow.
        int dh = (columns.length == 1) ? 0 : yrunner - columns[0].y - columns[0].height;
        // All columns share the header height, and each total text reaches down to the common
        // bottom edge.
        for (int i = columns.length - 1; i >= 0; i--) {
            columns[i].height = yrunner - columns[0].y;
            columns[i].textElement.height = columns[i].y + columns[i].height - getMarginY() - columns[0].bottomInset
                    - columns[i].textElement.y;
        }
        moveRows(0, dh);
        shiftCells(0, dh);
        height += dh;
        descriptionSection.updateSize();
    }

    /**
     * Resize the column therefore adjusting all related header cells of
     * the column.
     * @param column the column to be resized
     * @param colDelta the new width of the column
     */
    void resizeColumn(CrossTabColumn column, int colDelta) {

        // The column must be in the array, or the lookups below throw.
        int i = indexOfColumn(column);

        // With margin 100 and no insets, the smallest width allowed is 30 + 200 = 230.
        int minColumnSize = minColumnWidth + columns[i].leftInset + columns[i].rightInset + 2 * getMarginX();

        if (colDelta < minColumnSize) {
            colDelta = minColumnSize;
        }

        int dw = colDelta - columns[i].width;

        columns[i].width = colDelta;

        // Every cell in this column gets the new width, and its field elements fill it inside the
        // margins and insets.
        for (int j = cells.length - 1; j >= 0; j--) {
            if (cells[j].column == columns[i]) {
                cells[j].width = colDelta;
                FieldElement[] fes = cells[j].getFieldElementArray();
                for (int k = 0; k < fes.length; k++) {
                    fes[k].width = colDelta - 2 * getMarginX() - column.leftInset - column.rightInset;
                    fes[k].x = columns[i].x + getMarginX() + column.leftInset;
                }
            }
        }

        columns[i].textElement.x = columns[i].x + getMarginX() + columns[i].leftInset;
        columns[i].textElement.width = colDelta - 2 * getMarginX() - column.leftInset - column.rightInset;

        // Group field labels start at the innermost column's x and reach to this column's right
        // edge, so they span all inner columns.
        if (i > 0) {
            columns[i].fieldElement.x = columns[columns.length - 1].x + getMarginX()
                    + columns[columns.length - 1].leftInset;
            columns[i].fieldElement.width = columns[i].x + colDelta - column.rightInset - getMarginX()
                    - (columns[columns.length - 1].x + columns[columns.length - 1].leftInset + getMarginX());
        }

        // Lower-index columns lie to the right and are placed again edge to edge from this column
        // onwards; their spanning field labels are recomputed the same way.
        for (int j = i - 1; j >= 0; j--) {
            columns[j].x = columns[j + 1].x + columns[j + 1].width;
            columns[j].textElement.x = columns[j + 1].x + columns[j + 1].width + getMarginX() + columns[j].leftInset;
            if (j > 0) {
                columns[j].fieldElement.width = columns[j].x + columns[j].width - columns[j].rightInset - getMarginX()
                        - (columns[columns.length - 1].x + getMarginX() + columns[columns.length - 1].leftInset);
                columns[j].fieldElement.x = columns[columns.length - 1].x + columns[columns.length - 1].leftInset
                        + getMarginX();
            }
        }
        // Cells further right are realigned to their column's new x, and their field elements to
        // the column's left inset.
        for (int j = cells.length - 1; j >= 0; j--) {
            if (cells[j].x > columns[i].x) {
                cells[j].x = cells[j].column.x;
                FieldElement[] fes = cells[j].getFieldElementArray();
                for (int k = 0; k < fes.length; k++) {
                    fes[k].x = cells[j].x + getMarginX() + cells[j].column.leftInset;
                }
            }
        }
        // The cross-tab grows by the width change, which can be negative.
        width += dw;
    }

    /**
     * Get the row by handing over the index.
     * @param index of the wanted row
     * @return the CrossTabRow at the position of the index
     * @category Getter
     */
    public CrossTabRow getRow(int index) {
        // No bounds check, so an index out of range throws ArrayIndexOutOfBoundsException;
        // getColumn and getCell behave the same.
        return rows[index];
    }

    /**
     * Get the column by handing over the index.
     * @param index of the wanted column
     * @return the CrossTabColumn at the position of the index
     * @category Getter
     */
    public CrossTabColumn getColumn(int index) {
        return columns[index];
    }

    /**
     * Get the cell in the CrossTab table. The cell is the part where the
     * summary fields are placed.
     *
     * @param index of the wanted cell
     * @return the CrossTabCell at the position of the index
     * @category Getter
     */
    public CrossTabCell getCell(int index) {
        return cells[index];
    }

    /**
     * Get the count total of the rows.
     *
     * @return the number of the rows. When the rows are null (not initialized) the count is zero.
     * @category Getter
     */
    public int getRowCount() {
        return rows != null ? rows.length : 0;
    }

    /**
     * Get the count total of the columns.
     *
     * @return the number of the columns. When the columns are null (not initialized) the count is zero.
     * @category Getter
     */
    public int getColumnCount() {
        return columns != null ? columns.length : 0;
    }

    /**
     * Get the count total of the cells.
     *
     * @return the number of the cells. When the cells are null (not initialized) the count is zero.
     * @category Getter
     */
    public int getCellCount() {
        return cells != null ? cells.length : 0;
    }

    /**
     * Get the SummaryField at the index position, taken from the field elements of the first cell.
     *
     * @param index of the wanted SummaryField
     * @return the SummaryField at the index
     * @category Getter
     */
    public SummaryField getSummaryField(int index) {
        // Every cell repeats the same summary fields, so the first cell's field elements are used
        // as the list.
        return (SummaryField) cells[0].getFieldElementArray()[index].getField();
    }

    /**
     * Get the count of the SummaryField objects, that are inside the CrossTab
     *
     * @return Number of the summary fields. When the cell is null the number will be zero.
     * @category Getter
     */
    public int getSummaryFieldsCount() {
        // Returns zero when cells[0] is missing or has no field element array, so this is safe to
        // call on an empty cross-tab.
        return (cells == null || cells[0] == null || cells[0].getFieldElementArray() == null) ? 0 : cells[0]
                .getFieldElementArray().length;
    }

    /**
     * Set the background color of the column grand total.
     *
     * @param color the color, or -1 for transparent
     * @category Setter
     */
    public void setColumnGrandTotalColor(int color) {
        // -1 means transparent, so only values below it are rejected.
        if (color < -1) {
            throw ErrorFactory.createIllegalArgumentException("columnGrandTotalColor", color, null);
        }
        // Without columns there is no grand total to color, and the call does nothing.
        if (columns == null || columns.length == 0) {
            return;
        }
        columns[0].setBackColor(color);
    }

    /**
     * Get the background color of the column grand total or -1 in case it is transparent.
     *
     * @return the color value, or -1 when it is transparent or there are no columns
     * @category Getter
     */
    public int getColumnGrandTotalColor() {
        if (columns == null || columns.length == 0) {
            return -1;
        }
        return columns[0].getBackColor();
    }

    /**
     * Set the formula for the background color of the column grand total.
     *
     * @param formula
     *            or null.
     * @category Setter
     */
    public void setColumnGrandTotalColorFormula(FormulaField formula) {
        if (columns == null || columns.length == 0) {
            return;
        }
        columns[0].setBackColorFormula(formula);
    }

    /**
     * Get the formula for the background color of the column grand total.
     *
     * @return the formula or null.
     * @category Getter
     */
    public FormulaField getColumnGrandTotalColorFormula() {
        // Unlike the setter, this does not check for columns and needs columns[0] to exist.
        return columns[0].getBackColorFormula();
    }

    /**
     * Set whether or not the cell grid should be shown in the CrossTab
     *
     * @category Setter
     *
     * @param showGrid to show or not show the grid of the CrossTab
     */
    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    /**
     * Get the flag whether the grid in the CrossTab should be shown or not
     * @return true if the grid is shown or false if not
     * @category Getter
     */
    public boolean getShowGrid() {
        return showGrid;
    }

    /**
     * Set the flag whether the row grand totals shall be shown or not.
     *
     * @param suppress
     *            true turns the row grand totals off, false displays them.
     * @category Setter
     */
    public void setSuppressRowGrandTotals(boolean suppress) {
        suppressRowGrandTotals = suppress;
    }

    /**
     * Get the flag whether the row grand totals shall be shown or not.
     *
     * @return true if the row grand totals are suppressed, false displays them.
     * @category Getter
     */
    public boolean getSuppressRowGrandTotals() {
        return suppressRowGrandTotals;
    }

    /**
     * Set the formula for the flag whether the row grand totals shall be shown or not.
     * @param formula the new formula or null
     *
     * @category Setter
     */
    public void setSuppressRowGrandTotalsFormula(FormulaField formula) {
        // The old formula is released before setPropertyFormula receives the new one with its
        // token and property name; the value returned is stored. The other formula setters follow
        // the same pattern.
        FormulaField.release(suppressRowGrandTotalsFormula);
        this.suppressRowGrandTotalsFormula = setPropertyFormula(formula, CrossTab.SUPPRESSROWGRANDTOTALS,
                "suppressRowGrandTotals");
    }

    /**
     * Get the formula for the flag whether the row grand totals shall be shown or not.
     *
     * @return the formula or null
     * @category Getter
     */
    public FormulaField getSuppressRowGrandTotalsFormula() {
        return this.suppressRowGrandTotalsFormula;
    }

    /**
     * Set the flag whether the column grand totals shall be shown or not.
     *
     * @param suppress
     *            true turns the column grand totals off, false displays them.
     * @category Setter
     */
    public void setSuppressColumnGrandTotals(boolean suppress) {
        suppressColumnGrandTotals = suppress;
    }

    /**
     * Get the flag whether the column grand totals shall be shown or not.
     *
     * @return true if the column grand totals are suppressed, false displays them.
     * @category Getter
     */
    public boolean getSuppressColumnGrandTotals() {
        return suppressColumnGrandTotals;
    }

    /**
     * Set the formula for the flag whether the column grand totals shall be shown or not.
     *
     * @param formula used for the suppress column grand total attribute
     * @category Setter
     */
    public void setSuppressColumnGrandTotalsFormula(FormulaField formula) {
        FormulaField.release(suppressColumnGrandTotalsFormula);
        suppressColumnGrandTotalsFormula = setPropertyFormula(formula, CrossTab.SUPPRESSCOLUMNGRANDTOTALS,
                "suppressColumnGrandTotals");
    }

    /**
     * Get the formula for the flag whether the column grand totals shall be shown or not.
     *
     * @return the formula or null
     * @category Getter
     */
    public FormulaField getSuppressColumnGrandTotalsFormula() {
        return this.suppressColumnGrandTotalsFormula;
    }

    /**
     * Set the background color of the row grand total.
     *
     * @param color the color, or -1 for transparent
     * @category Setter
     */
    public void setRowGrandTotalColor(int color) {
        if (color < -1) {
            throw ErrorFactory.createIllegalArgumentException("rowGrandTotalColor", color, null);
        }
        if (rows == null || rows.length == 0) {
            return;
        }
        rows[0].setBackColor(color);
    }

    /**
     * Get the background color of the row grand total.
     *
     * @return the color value, or -1 when it is transparent or there are no rows
     * @category Getter
     */
    public int getRowGrandTotalColor() {
        if (rows == null || rows.length == 0) {
            return -1;
        }
        return rows[0].getBackColor();
    }

    /**
     * Set the formula for the background color of the row grand total.
     *
     * @param formula
     *            or null.
     * @category Setter
     */
    public void setRowGrandTotalColorFormula(FormulaField formula) {
        if (rows == null || rows.length == 0) {
            return;
        }
        rows[0].setBackColorFormula(formula);
    }

    /**
     * Get the formula for the background color of the row grand total.
     *
     * @return the formula or null.
     * @category Getter
     */
    public FormulaField getRowGrandTotalColorFormula() {
        return rows[0].getBackColorFormula();
    }

    /**
     * Returns true if the column total fields are placed to the left of the column.
     */
    public boolean getColumnTotalOnLeft() {
        return columnTotalOnLeft;
    }

    /**
     * Turn the column totals on before (on the left side) of the current column or after
     * (on the right side) of the current column.
     */
    public void setColumnTotalOnLeft(boolean total) {
        columnTotalOnLeft = total;
    }

    /**
     * Set the formula for the Column total on left
     */
    public void setColumnTotalOnLeftFormula(FormulaField formula) {
        FormulaField.release(columnTotalOnLeftFormula);
        // The name "columnTotalOnTop" matches what registerSymbols and writeProperties use for
        // this token; change all three together.
        columnTotalOnLeftFormula = setPropertyFormula(formula, CrossTab.COLUMN_TOTAL_ON_LEFT,
                "columnTotalOnTop");
    }

    public FormulaField getColumnTotalOnLeftFormula() {
        return columnTotalOnLeftFormula;
    }

    public void setRowTotalOnTop(boolean total) {
        rowTotalOnTop = total;
    }

    public boolean getRowTotalOnTop() {
        return rowTotalOnTop;
    }
    
    /**
     * Set the formula for the row total on top
     */
    public void setRowTotalOnTopFormula(FormulaField formula) {
        FormulaField.release(rowTotalOnTopFormula);
        // "rowTotalOnLeft" is the name registerSymbols and writeProperties use for
        // ROW_TOTAL_ON_TOP; keep them in step.
        rowTotalOnTopFormula = setPropertyFormula(formula, CrossTab.ROW_TOTAL_ON_TOP,
                "rowTotalOnLeft");
    }

    public FormulaField getRowTotalOnTopFormula() {
        return rowTotalOnTopFormula;
    }

    /**
     * Set the flag whether the row labels shall be repeated.
     *
     * @param repeat
     *            true repeats the row labels
     * @category Setter
     */
    public void setRepeatRowLabels(boolean repeat) {
        repeatRowLabels = repeat;
    }

    /**
     * Get the flag whether the row labels shall be repeated.
     *
     * @return true if the row labels will be repeated
     * @category Getter
     */
    public boolean getRepeatRowLabels() {
        return repeatRowLabels;
    }

    /**
     * Returns true if empty columns are supressed
     * @return flag
     */
    public boolean getSuppressEmptyColumns() {
        return suppressEmptyColumns;
    }

    /**
     * Set whether empty columns should be suppressed..
     *
     * @param suppress
     *            true to suppress empty columns
     * @category Setter
     */
    public void setSuppressEmptyColumns(boolean suppress) {
        suppressEmptyColumns = suppress;
    }

    /**
     * Set the formula for the property whether empty columns shall be suppressed or not <br>
     * 
     */
    public void setSuppressEmptyColumnsFormula(FormulaField formula) {
        FormulaField.release(suppressEmptyColumnsFormula);
        suppressEmptyColumnsFormula = setPropertyFormula(formula, SUPPRESSEMPTYCOLUMNS,
                "suppressEmptyColumns");
    }

    public FormulaField getSuppressEmptyColumnsFormula() {
        return suppressEmptyColumnsFormula;
    }

    /**
     * Returns true if empty rows are supressed
     * @return flag
     */
    public boolean getSuppressEmptyRows() {
        return suppressEmptyRows;
    }

    /**
     * Set whether empty row should be suppressed..
     *
     * @param suppress
     *            true to suppress empty rows
     * @category Setter
     */
    public void setSuppressEmptyRows(boolean suppress) {
        suppressEmptyRows = suppress;
    }

    /**
     * Set the formula for the property whether empty rows shall be suppressed or not <br>
     * 
     */
    public void setSuppressEmptyRowsFormula(FormulaField formula) {
        FormulaField.release(suppressEmptyRowsFormula);
        suppressEmptyRowsFormula = setPropertyFormula(formula, SUPPRESSEMPTYROWS,
                "suppressEmptyRows");
    }

    public FormulaField getSuppressEmptyRowsFormula() {
        return suppressEmptyRowsFormula;
    }

    /**
     * Returns true if the cells have a horizontal or vertical margin.
     */
    public boolean getShowCellMargins() {
        // The margins live on cells[0], so this needs at least one cell.
        return cells[0].marginX > 0 || cells[0].marginY > 0;
    }

    /**
     * Switches the cell margins on or off and adjusts the layout.
     */
    public void setShowCellMargins(boolean show) {
        // Switching on sets both margins to 100. The margin setters also recompute the default
        // part sizes, for example defaultColumnWidth becomes 1010. The new margins are then used
        // as growth deltas from zero.
        if (show && !getShowCellMargins()) {
            cells[0].marginX = CELL_MARGIN_SIZE;
            applyMarginX(CELL_MARGIN_SIZE);
            cells[0].marginY = CELL_MARGIN_SIZE;
            applyMarginY(CELL_MARGIN_SIZE);
            applyCellMargins(getMarginX(), getMarginY());
        } else if (!show && getShowCellMargins()) {
            // The old margins are saved before they are zeroed, because their negatives are the
            // deltas that shrink the layout.
            int xdiff = getMarginX();
            int ydiff = getMarginY();
            cells[0].marginX = 0;
            applyMarginX(0);
            cells[0].marginY = 0;
            applyMarginY(0);
            applyCellMargins(-xdiff, -ydiff);
        }
    }

    /**
     * Set the margins for all element
     *
     * @param xdiff The diff shift in X-axis all margins of the current element
     * @param ydiff The diff shift in Y-axis all margins of the current element
     */
    private void applyCellMargins(int xdiff, int ydiff) {

        // Each margin step adds 2 * xdiff per label in a row. Indented rows have one label column,
        // side-by-side rows have one per group row. With three rows and xdiff 100 that is 2 * 200
        // = 400.
        int width = 0;
        if (getIndentRowLabel()) {
            width = 2 * xdiff;
        } else {
            width = (rows.length == 1) ? (2 * xdiff) : ((rows.length - 1) * 2 * xdiff);
        }

        for (int i = rows.length - 1; i >= 0; i--) {
            // resizeRow also moves the lower rows and the cells, so each row grows by twice the
            // vertical delta.
            resizeRow(rows[i], rows[i].getHeight() + 2 * ydiff);
            rows[i].width += width;
            if (i > 0) {
                // In side-by-side mode, label i moves by the growth of the labels before it plus
                // its own left margin: i * 2 * xdiff - xdiff, for example 300 when i is 2 and
                // xdiff is 100.
                rows[i].fieldElement.x += (getIndentRowLabel()) ? xdiff : (i * 2 * xdiff - xdiff);
            }
            if (i < rows.length - 1 && !getIndentRowLabel()) {
                // Total texts of outer rows span the inner labels and widen with each of them.
                rows[i].textElement.width += (rows.length - i - 2) * 2 * xdiff;
            }
            rows[i].textElement.x += (i + 1) * 2 * xdiff - xdiff;
        }
        shiftCells(width, 0);
        shiftColumns(width, 0);
        this.width += width;

        // Header height grows by 2 * ydiff per group column level; with only the grand total it
        // grows once.
        int height = (columns.length == 1) ? 2 * ydiff : (columns.length - 1) * 2 * ydiff;

        for (int i = columns.length - 1; i >= 0; i--) {
            columns[i].height += height;
            columns[i].textElement.y += (i + 1) * 2 * ydiff - ydiff;
            if (i > 0) {
                columns[i].fieldElement.y += i * 2 * ydiff - ydiff;
            }
            if (i < columns.length - 2) {
                columns[i].textElement.height += (columns.length - i - 2) * 2 * ydiff;
            }
            // resizeColumn widens the column, its cells and the columns to its right by 2 * xdiff.
            resizeColumn(columns[i], columns[i].getWidth() + 2 * xdiff);
        }
        shiftCells(0, height);
        moveRows(0, height);
        this.height += height;
    }

    /**
     * Set whether each column should be kept on one page or not.
     */
    public void setKeepColumnsTogether(boolean keep) {
        keepColumnsTogether = keep;
    }

    /**
     * Returns true if columns should always be printed on the same page.
     */
    public boolean getKeepColumnsTogether() {
        return keepColumnsTogether;
    }

    /**
     * Set whether the table should try to wrap horizontal fields across a
     * page break or not.
     */
    public void setWrapEnabled(boolean wrap) {
        wrapEnabled = wrap;
    }

    /**
     * Return true if wrapping is enabled or false if not.
     */
    public boolean getWrapEnabled() {
        return wrapEnabled;
    }

    /**
     * Returns true row labels are indented.
     */
    public boolean getIndentRowLabel() {
        return indentRowLabel;
    }

    /**
     * Defines whether the row labels should be indented. Each row level adds one indent size.
     */
    public void setIndentRowLabel(boolean indent) {
        // Only a real change triggers the relayout; setting the current value again does nothing.
        if (indent != indentRowLabel) {
            indentRowLabel = indent;
            reindentRows();
        }
    }

    /**
     * Returns the indent size in twips.
     */
    public int getIndentRowLabelSize() {
        return indentRowLabelSize;
    }

    /**
     * Sets the indent size in twips. When the desired indention should be 1 inch
     * this parameter should be 1440, e.g.
     */
    public void setIndentRowLabelSize(int size) {
        // Negative sizes are rejected. The layout is redone only in indent mode, because otherwise
        // the size has no effect on positions.
        if (size < 0) {
            throw ErrorFactory.createIllegalArgumentException("indentRowLabelSize", size, null);
        }
        indentRowLabelSize = size;
        if (getIndentRowLabel()) {
            reindentRows();
        }
    }

    boolean isSuppressRowGrandTotals(ReportRenderer renderer) {
        // The result comes from FormulaEvaluator.evaluateBoolean, given the formula and the stored
        // flag. The five checks below work the same way for their own property.
        return FormulaEvaluator.evaluateBoolean(suppressRowGrandTotalsFormula, suppressRowGrandTotals, null);
    }

    boolean isSuppressColumnGrandTotals(ReportRenderer renderer) {
        return FormulaEvaluator.evaluateBoolean(suppressColumnGrandTotalsFormula, suppressColumnGrandTotals, null);
    }

    boolean isSuppressEmptyRows(ReportRenderer renderer) {
        return FormulaEvaluator.evaluateBoolean(suppressEmptyRowsFormula, suppressEmptyRows, null);
    }

    boolean isSuppressEmptyColumns(ReportRenderer renderer) {
        return FormulaEvaluator.evaluateBoolean(suppressEmptyColumnsFormula, suppressEmptyColumns, null);
    }

    boolean isColumnTotalOnLeft(ReportRenderer renderer) {
        return FormulaEvaluator.evaluateBoolean(columnTotalOnLeftFormula, columnTotalOnLeft, null);
    }

    boolean isRowTotalOnTop(ReportRenderer renderer) {
        return FormulaEvaluator.evaluateBoolean(rowTotalOnTopFormula, rowTotalOnTop, null);
    }

    /**
     * Call this method when changes the indention on the CrossTab.
     */
    private void reindentRows() {
        // Indent mode: the label area must be as wide as the widest level label plus its indent
        // and margins. With one row it stays as it is.
        if (getIndentRowLabel()) {

            int maxWidth = 0;
            for (int row = rows.length - 1; row > 0; row--) {
                if (rows[row].fieldElement.width + getIndentRowLabelSize() * row + 2 * getMarginX() > maxWidth) {
                    maxWidth = rows[row].fieldElement.width + getIndentRowLabelSize() * row + 2 * getMarginX();
                }
            }
            // For example, with indent 300, margin 100 and a label 2036 wide at level 2, the area
            // must be 2036 + 600 + 200 = 2836. From a width of 2236, everything to the right moves
            // by 600.
            int shiftRight = (rows.length == 1) ? 0 : maxWidth - rows[0].width;
            shiftColumns(shiftRight, 0);
            shiftCells(shiftRight, 0);
            width += shiftRight;
            for (int i = rows.length - 1; i >= 0; i--) {
                rows[i].width += shiftRight;
            }
            for (int i = rows.length - 1; i > 0; i--) {
                int topMargin = getMarginY() + rows[i].topInset;
                int botMargin = getMarginY() + rows[i].bottomInset;
                // In indent mode the inner rows' total texts get zero height, and each group label
                // fills its own row at its indent.
                rows[i].textElement.height = 0;
                rows[i].fieldElement.x = rows[0].x + i * getIndentRowLabelSize() + getMarginX();
                rows[i].fieldElement.y = rows[i].y + topMargin;
                rows[i].fieldElement.height = rows[i].height - topMargin - botMargin;
            }
            // The grand total text spans the whole row width inside the margins.
            rows[0].textElement.width = rows[0].width - 2 * getMarginX();
        } else {
            for (int i = 1; i < rows.length; i++) {
                // Side-by-side mode: the first label starts at the row's left edge, and each next
                // label follows the previous one after both margins and the adjacent insets.
                rows[i].fieldElement.x = i == 1 ? rows[0].x + getMarginX() + rows[0].leftInset : rows[i - 1].fieldElement.x
                        + rows[i - 1].fieldElement.width + 2 * getMarginX() + rows[i - 1].rightInset
                        + rows[i].leftInset;
                // Each side-by-side label stretches from the innermost row's top down to its own
                // row's bottom.
                rows[i].fieldElement.y = rows[rows.length - 1].y + rows[rows.length - 1].topInset + getMarginY();
                rows[i].fieldElement.height = rows[i].y + rows[i].height - getMarginY() - rows[i].bottomInset - rows[i].fieldElement.y;
            }

            // With only the grand total row the width falls back to defaultRowWidth. Otherwise it
            // ends one margin after the innermost label.
            int newWidth = (rows.length == 1) ? defaultRowWidth
                    : (rows[rows.length - 1].fieldElement.x + rows[rows.length - 1].fieldElement.width + getMarginX() - rows[0].x);
            int dx = newWidth - rows[0].width;
            for (int i = rows.length - 1; i >= 0; i--) {
                rows[i].width = newWidth;
            }
            // Each outer row's total text starts where the next inner label starts and reaches the
            // innermost label's right edge.
            for (int i = 0; i < rows.length - 1; i++) {
                rows[i].textElement.x = rows[i + 1].fieldElement.x;
                rows[i].textElement.y = rows[i].y + rows[i].topInset + getMarginY();
                rows[i].textElement.height = rows[i].height - 2 * getMarginY() - rows[i].topInset - rows[i].bottomInset;
                rows[i].textElement.width = rows[rows.length - 1].fieldElement.x + rows[rows.length - 1].fieldElement.width
                        - rows[i].textElement.x;
            }
            rows[0].textElement.width = rows[0].width - 2 * getMarginX();
            shiftColumns(dx, 0);
            shiftCells(dx, 0);
            width += dx;
        }
    }

    /**
     * Add another column to the right and connect the column with the field.
     *
     * @param field The field which should be used for the new column
     * @category ColumnHandling
     */
    public CrossTabColumn appendColumn(Field field) {

        // The first group column uses the room the grand total header already has. Each later one
        // adds one header level.
        height += (columns.length == 1) ? 0 : defaultColumnHeight; // the first appended column keeps the height

        width += defaultColumnWidth;

        ObjectList elems = new ObjectList();
        // The cells of the leftmost column act as templates for the new column's cells, giving
        // their rows and field element sizes.
        collectLeftmostCells(elems);

        // The new column takes the current innermost column's x; resizeColumns then pushes all
        // existing columns right by defaultColumnWidth.
        int x = columns[columns.length - 1].x;
        // The new header level goes below the current innermost header, unless only the grand
        // total exists.
        int y = (columns.length == 1) ? columns[columns.length - 1].y : columns[columns.length - 1].y
                + columns[columns.length - 1].height;

        columns[columns.length - 1].textElement.x = x + getMarginX();
        columns[columns.length - 1].textElement.y = y + getMarginY();
        columns[columns.length - 1].textElement.width = columns[columns.length - 1].width - 2 * getMarginX();
        // A height of minus both margins is deliberate: resizeColumns adds defaultColumnHeight, so
        // with margin 100 it ends at -200 + 430 = 230.
        columns[columns.length - 1].textElement.height = 0 - 2 * getMarginY();

        moveRows(0, (columns.length == 1) ? 0 : defaultColumnHeight); // move row elements down
        shiftCells(defaultColumnWidth, (columns.length == 1) ? 0 : defaultColumnHeight); // shift cells

        resizeColumns(defaultColumnWidth, defaultColumnHeight); // resize all columns

        // The new column spans the full header height that the existing columns now have.
        CrossTabColumn column = addColumn(x, columns[0].y, defaultColumnWidth, columns[0].height);

        addColumnCells(elems, column);

        FieldElement fe = column.createFieldElement(x + getMarginX(), y + getMarginY(), defaultColumnWidth - 2
                * getMarginX(), defaultColumnHeight - 2 * getMarginY(), field);

        // Without these listeners, edits to the new label would not trigger the column relayout.
        fe.addPropertyChangeListener(columnListener);
        fe.addVetoableChangeListener(vetoListener);

        // the total label below the new column header
        int tx = x + getMarginX();
        int ty = y + defaultColumnHeight + getMarginY();
        int tw = defaultColumnWidth - 2 * getMarginX();
        // Placeholder height; layoutColumnsVertical, called below, recomputes every total text
        // height.
        int th = 0 - 2 * getMarginY();
        Text text = column.addText(tx, ty, tw, th);

        text.addPropertyChangeListener(columnListener);
        column.addVetoableChangeListener(vetoListener);
        text.addVetoableChangeListener(vetoListener);
        // The total label text is the localized "CTTotalText" message for the report's locale.
        text.addParagraph().addTextPart(LocalizedMessages.getMsg(report.locale, "CTTotalText"));
        // After the new column is in place the vertical layout runs again, the field references
        // are updated and the description section is resized.
        layoutColumnsVertical();
        Fields.updateReferences(report, field, 2);
        descriptionSection.updateSize();
        return column;
    }

    /**
     * Add another row to the bottom and connect the row with the field.
     * 
     * @param field
     *            The field which should be used for the new row
     * @category RowHandling
     */
    public CrossTabRow appendRow(Field field) {

        // The new row gets one default slot per summary field. For example, two fields with margin
        // 100 give 2 * 230 + 200 = 660.
        int rHeight = defaultRowHeight;

        if (cells[0].getFieldElementArray().length > 0) {
            rHeight = cells[0].getFieldElementArray().length * (defaultRowHeight - 2 * getMarginY()) + 2 * getMarginY();
        }

        int shiftRight = 0;
        // Indent mode widens only when the current width cannot hold the new level. Side-by-side
        // mode adds one default label width, except for the first group row.
        if (getIndentRowLabel()) {
            if (rows[0].width < rows.length * getIndentRowLabelSize() + 2 * getMarginX() + defaultRowWidth) {
                shiftRight = rows.length * getIndentRowLabelSize() + defaultRowWidth - rows[0].width;
            }
        } else {
            shiftRight = (rows.length == 1) ? 0 : defaultRowWidth;
        }

        height += rHeight; // grow by the new row
        width += shiftRight;

        ObjectList elems = new ObjectList();

        // The cells of the topmost row act as templates for the new row's cells.
        collectTopmostCells(elems);

        // The new label follows the innermost existing label. With only the grand total row it
        // starts at the row's left edge.
        int x = (rows.length < 2) ? rows[0].x : rows[rows.length - 1].fieldElement.x + rows[rows.length - 1].fieldElement.width + getMarginX();
        // The new row takes the innermost row's y; resizeRows then pushes all existing rows down
        // by rHeight.
        int y = rows[rows.length - 1].y;

        rows[rows.length - 1].textElement.x = x + getMarginX();
        rows[rows.length - 1].textElement.y = y + getMarginY();
        shiftColumns(shiftRight, 0); // shift all remaining columns
        shiftCells(shiftRight, rHeight); // shift all remaining cells
        // Moves the existing rows down and widens their labels by shiftRight.
        resizeRows(rHeight, shiftRight); // move row elements down and widen them

        rows[rows.length - 1].textElement.width = defaultRowWidth - 2 * getMarginX();
        if (getIndentRowLabel()) {
            rows[0].textElement.width = rows[0].width - 2 * getMarginX();
        }

        // The new row spans the common row width at the freed y.
        CrossTabRow row = addRow(rows[0].x, y, rows[0].width, rHeight);

        addRowCells(elems, y, row);

        FieldElement fe = row.createFieldElement(x + getMarginX(), y + getMarginY(), defaultRowWidth - 2 * getMarginX(),
                rHeight - 2 * getMarginY(), field);

        fe.addPropertyChangeListener(rowListener);
        fe.addVetoableChangeListener(vetoListener);

        if (getIndentRowLabel()) {
            // In indent mode the label sits at its level: one indent step per existing row, since
            // the new row's level is rows.length - 1.
            fe.x = rows[0].x + (rows.length - 1) * getIndentRowLabelSize() + getMarginX();
        }

        int textw = defaultRowWidth;

        // A width of minus both margins is a placeholder; layoutRowsHorizontal, called below,
        // recomputes the text positions and widths.
        int tx = x + textw + getMarginX(), ty = y + getMarginY(), tw = 0 - 2 * getMarginX(), th = rHeight - 2
                * getMarginY();
        Text text = row.addText(tx, ty, tw, th);

        row.addVetoableChangeListener(vetoListener);
        text.addPropertyChangeListener(rowListener);
        text.addVetoableChangeListener(vetoListener);
        text.addParagraph().addTextPart(LocalizedMessages.getMsg(report.locale, "CTTotalText"));
        layoutRowsHorizontal();
        Fields.updateReferences(report, field, 2);
        descriptionSection.updateSize();
        return row;
    }

    /**
     * Creates a new SummaryField for the CrossTab.
     * @param field the field which should be displayed in the SummaryField
     * @param summaryType the type which should be used to summarize
     * @return the new SummaryField
     * @throws ReportException when the summary type does not exist
     * @category Summarizing
     */
    public SummaryField addSummaryField(Field field, int summaryType) throws ReportException {
        // Builds a field but does not place it in any cell; appendSummaryField(Field, int)
        // combines both steps.
        SummaryField sf = new SummaryField(report);
        sf.setName(field.getName());
        sf.setField(field);
        sf.valueType = 0;
        // Only summary types 0 through 20 are accepted; anything else raises a ReportException.
        if (summaryType >= 0 && summaryType <= 20) {
            sf.summaryType = summaryType;
            sf.setSummaryFieldType(1);
        } else {
            throw ReportExceptionFactory.createReportException(ErrorCode.wrongSummaryType);
        }

        return sf;
    }   

    public void appendSummaryField(Field field, int summaryType) throws ReportException {
        // Creates the summary field and adds it to every cell in one step.
        appendSummaryField(addSummaryField(field, summaryType));
    }
    
    /**
     * Adds a new SummaryField to each cell of the CrossTab. The rows grow
     * by the height of the new field.
     * 
     * @param field
     *            The field which should be inserted
     * @throws NullPointerException
     *             when field is null
     * @category Summarizing
     * 
     * @see CrossTab#addSummaryField(Field, int) CrossTab#addSummaryField(Field, int)
     */
    public void appendSummaryField(SummaryField field) throws NullPointerException {

        // A null field is rejected before any layout change.
        if (field == null) {
            throw new NullPointerException("null is not a field");
        }

        // Content height of one summary slot inside the vertical margins.
        int rowH = defaultRowHeight - 2 * getMarginY(); // rest of height in each row

        int mY;
        // The first summary field fills the existing default-height cells, so no row grows. It
        // sits at the cell's top inside margins and insets.
        if (cells[0].getFieldElementArray().length == 0) {
            for (int i = 0; i < cells.length; i++) {
                mY = cells[i].getY() + getMarginY() + cells[i].row.topInset;
                int mX = cells[i].getX() + getMarginX() + cells[i].column.leftInset, width = cells[i].getWidth()
                        - 2 * getMarginX() - cells[i].column.leftInset - cells[i].column.rightInset;

                FieldElement fe = cells[i].createFieldElement(mX, mY, width, rowH, field);
                fe.setBold(true);
            }
            Fields.updateReferences(report, field, 2);
            // The cross-tab becomes a reference holder of the field's underlying field.
            field.getField().addReferenceHolder(this);
            return;
        }

        // Each later field grows every row by one slot plus its insets. Rows are handled from the
        // top (highest index) down, and dy collects how far each lower row must move. With three
        // rows growing 230 each, the offsets are 0, 230 and 460, and the height grows by 690.
        int dy = 0;
        for (int r = rows.length - 1; r >= 0; r--) {

            int dh = defaultRowHeight - 2 * getMarginY() + rows[r].topInset + rows[r].bottomInset;

            rows[r].height += dh;
            rows[r].y += dy;

            if (rows[r].textElement != null) {
                rows[r].textElement.y += dy;
                if (!getIndentRowLabel() || r == 0) {
                    rows[r].textElement.height += dh;
                }
            }

            if (rows[r].fieldElement != null) {
                if (getIndentRowLabel()) {
                    rows[r].fieldElement.y = rows[r].y + getMarginY() + rows[r].topInset;
                    rows[r].fieldElement.height = rows[r].height - 2 * getMarginY() - rows[r].topInset
                            - rows[r].bottomInset;

                } else {
                    // Side-by-side labels stretch from the top, so they grow by the offset of
                    // their row as well as its own growth.
                    rows[r].fieldElement.height += dy + dh;
                }
            }

            for (int i = 0; i < cells.length; i++) {
                if (rows[r] == cells[i].row) {
                    cells[i].y = cells[i].row.y;
                    cells[i].height = cells[i].row.height;
                    FieldElement[] fes = cells[i].getFieldElementArray();
                    for (int j = 0; j < fes.length; j++) {
                        fes[j].y += dy;
                    }
                }
            }
            dy += dh;
        }

        // In each cell the new element goes below the last one, with the same x and width as the
        // first element.
        for (int i = 0; i < cells.length; i++) {
            FieldElement[] fes = cells[i].getFieldElementArray();
            mY = fes[fes.length - 1].y + fes[fes.length - 1].height + cells[i].row.topInset + cells[i].row.bottomInset;
            int mX = fes[0].x, width = fes[0].width, height = defaultRowHeight - 2 * getMarginY();

            FieldElement fe = cells[i].createFieldElement(mX, mY, width, height, field);
            fe.setBold(true);
        }

        height += dy;

        Fields.updateReferences(report, field, 2);

        if (field != null) {
            field.getField().addReferenceHolder(this);
        }
    }

    /**
     * Returns the grid line formats currently defined for this CrossTab.
     * 
     * @return all grid line formats.
     */
    public CrossTabGridLineFormat[] getCrossTabGridLineFormat() {
        // Each stored format takes three gridLineFormats entries. With none stored, 16 default
        // formats are read.
        int count = gridLineFormats.size() / 3;
        if (count == 0) {
            count = 16;
        }
        CrossTabGridLineFormat[] result = new CrossTabGridLineFormat[count];
        CrossTabGridLineFormat.initDefaultGrid(this);
        int idx = 0;
        for (int i = 0; i < count; i++) {
            result[i] = new CrossTabGridLineFormat();
            // readFrom returns the next read position, so the formats are read one after another.
            idx = result[i].readFrom(gridLineFormats, gridLineIndexes, idx);
        }
        return result;
    }

    /**
     * Sets new CrossTabGridLineFormats on this cross tab.
     * 
     * @param formats
     *            the new formats, or null to reset to the default grid.
     */
    public void setCrossTabGridLineFormat(CrossTabGridLineFormat[] formats) {
        // The old grid line data is cleared first. Null restores the default grid.
        gridLineFormats.clear();
        gridLineIndexes.clear();
        if (formats == null) {
            CrossTabGridLineFormat.initDefaultGrid(this);
            return;
        }
        // At most 16 formats are taken; extra entries are ignored.
        int count = 16;
        if (formats.length < 16) {
            count = formats.length;
        }
        for (int i = 0; i < count; i++) {
            formats[i].appendTo(this);
        }
    }

    /**
     * Removes the summary field at the given index from all cells.
     * 
     * @param index
     *            The index of the SummaryField which should be removed
     * @throws ReportException
     *             when there are no summary fields
     * @category Summarizing
     */
    public void dropSummaryField(int index) throws ReportException {

        // A cross-tab without summary fields has nothing to drop; the upper bound of index is not
        // checked.
        if (cells[0].getFieldElementCount() == 0) {
            throw new ReportException("elementNotFound", 1046);
        }

        if (index < 0) {
            throw ErrorFactory.createIllegalArgumentException("index", index, null);
        }

        int dy = 0;
        int dh = 0;

        // Mirrors appendSummaryField: rows are handled from the top down, and dy collects how far
        // lower rows must move up.
        for (int r = rows.length - 1; r >= 0; r--) {

            for (int i = 0; i < cells.length; i++) {

                if (rows[r] == cells[i].row) {

                    FieldElement fes[] = cells[i].getFieldElementArray();
                    // When only one field remains, the row shrinks back to defaultRowHeight. A
                    // 230-high field with margin 100 gives 230 + 200 - 430 = 0. Otherwise it loses
                    // the field's height plus the row insets.
                    dh = (fes.length == 1) ? fes[index].height + 2 * getMarginY() - defaultRowHeight
                            : fes[index].height + cells[i].row.bottomInset + cells[i].row.topInset;

                    cells[i].y -= dy;
                    cells[i].height -= dh;
                    for (int j = 0; j < fes.length; j++) {
                        fes[j].y -= dy;
                        // Elements after the dropped one also close its gap.
                        if (j > index) {
                            fes[j].y -= dh;
                        }
                    }
                }
            }
            rows[r].y -= dy;
            rows[r].height -= dh;
            if (rows[r].textElement != null) {
                rows[r].textElement.y = rows[r].y + getMarginY();
                if (!getIndentRowLabel() || r == 0) {
                    rows[r].textElement.height = rows[r].height - 2 * getMarginY();
                }
            }
            // Indented labels are fitted to their row again; side-by-side labels stretch from the
            // top and lose both the offset and the shrink.
            if (indentRowLabel) {
                if (rows[r].fieldElement != null) {
                    rows[r].fieldElement.y = rows[r].y + getMarginY();
                    rows[r].fieldElement.height = rows[r].height - 2 * getMarginY();
                }
            } else {
                if (rows[r].fieldElement != null) {
                    rows[r].fieldElement.height -= dy + dh;
                }
            }

            height -= dh;
            dy += dh;
        }

        // Each cell's element is detached: the reference holder is removed, references are reset
        // and updated, and then the element is removed.
        for (int i = 0; i < cells.length; i++) {
            // remove any reference to field
            int vertical = cells[i].getFieldElementArray()[index].getTopOffset()
                    + cells[i].getFieldElementArray()[index].getBottomOffset();
            int horizontal = cells[i].getFieldElementArray()[index].getLeftOffset()
                    + cells[i].getFieldElementArray()[index].getRightOffset();

            Field field = cells[i].getFieldElement(index).parentField;
            field.removeReferenceHolder(this);
            ((SummaryField) field).resetReferences();
            Fields.updateReferences(report, field, 2);
            cells[i].removeFieldElement(index);
            // If the dropped element had offsets, the row insets may change, so the row is
            // refreshed; horizontal offsets lead to the same refresh.
            if (vertical > 0) {
                refreshRow(cells[i].row);
            }
            if (horizontal > 0) {
                refreshRow(cells[i].row);
            }
        }
    }

    /**
     * Adds a row to the list of elements and returns the new row.
     *
     * This method only adds the element to the list but not the
     * field elements unless they are part of the <code>row</code>.
     */
    CrossTabRow addRow(int x, int y, int width, int height) {
        // The row gets this cross-tab as owner and the report's engine. initElement sets its
        // bounds, marks it hidden and appends it.
        CrossTabRow row = new CrossTabRow(report, section);
        row.owner = this;
        row.engine = report.getEngine();
        rows = (CrossTabRow[]) initElement(x, y, width, height, row, rows);
        return row;
    }

    /**
     * Adds a column to the list of elements and returns the new column.
     * 
     * This method only adds the element to the list but not the field elements unless they are part
     * of the <code>column</code>.
     */
    CrossTabColumn addColumn(int x, int y, int width, int height) {
        CrossTabColumn column = new CrossTabColumn(report, section);
        column.owner = this;
        column.engine = report.getEngine();
        columns = (CrossTabColumn[]) initElement(x, y, width, height, column, columns);
        return column;
    }

    /**
     * Adds a cell to the list of elements and returns the new cell.
     * 
     * This method only adds the element to the list but not the field elements unless they are part
     * of the <code>cell</code>.
     */
    CrossTabCell addCell(int x, int y, int width, int height) {
        // A new cell copies the current margins, so getMarginX and getMarginY read the same values
        // through any cell.
        CrossTabCell cell = new CrossTabCell(report, section, this);
        cell.owner = this;
        cell.marginX = getMarginX();
        cell.marginY = getMarginY();
        cell.addVetoableChangeListener(vetoListener);
        cells = (CrossTabCell[]) initElement(x, y, width, height, cell, cells);
        return cell;
    }

    /**
     * Removes the row element at position <code>index</code>.
     */
    void removeRow(int index) {
        // The new array from removeElementAt is one entry shorter.
        rows = (CrossTabRow[]) removeElementAt(index, rows);
    }

    /**
     * Removes the column element at position <code>index</code>.
     */
    void removeColumn(int index) {
        columns = (CrossTabColumn[]) removeElementAt(index, columns);
    }

    /**
     * Removes the cells element at position <code>index</code>.
     */
    void removeCell(int index) {
        // Builds an array one shorter, skipping the entry at index; the index must be within
        // range.
        if (cells == null || cells.length <= 0) {
            return;
        }
        CrossTabCell[] temp = new CrossTabCell[cells.length - 1];
        for (int i = 0; i < index; i++) {
            temp[i] = cells[i];
        }
        for (int i = index; i < temp.length; i++) {
            temp[i] = cells[i + 1];
        }
        cells = temp;
    }

    /**
     * Appends an element to the given array and returns a new array with the element.
     */
    Element[] appendElement(Element element, Element[] e) {
        // The array type is chosen from the element's class, so the callers' casts to
        // CrossTabRow[], CrossTabColumn[] or CrossTabCell[] succeed.
        int len = e == null ? 0 : e.length;
        Element[] array = null;
        if (element instanceof CrossTabRow) {
            array = new CrossTabRow[len + 1];
        } else if (element instanceof CrossTabColumn) {
            array = new CrossTabColumn[len + 1];
        } else if (element instanceof CrossTabCell) {
            array = new CrossTabCell[len + 1];
        }
        int i = 0;
        for (; i < len; i++) {
            array[i] = e[i];
        }
        array[i] = element;
        return array;
    }

    /**
     * Every part starts hidden with the given bounds.
     */
    private Element[] initElement(int x, int y, int width, int height, Element element, Element[] e) {
        element.x = x;
        element.y = y;
        element.width = width;
        element.height = height;
        element.hidden = true;
        return appendElement(element, e);
    }

    private Element[] removeElementAt(int index, Element[] elements) {
        if (elements == null || elements.length <= 0) {
            return elements;
        }
        int length = elements.length;
        // The first element's class decides the type of the new array; only rows and columns come
        // through here, cells use removeCell.
        Element element = elements[0]; // Get element to know subclass
        Element[] temp = null;
        if (element instanceof CrossTabRow) {
            temp = new CrossTabRow[length - 1];
        }
        if (element instanceof CrossTabColumn) {
            temp = new CrossTabColumn[length - 1];
        }
        for (int i = 0; i < index; i++) {
            temp[i] = elements[i];
        }
        for (int i = index; i < temp.length; i++) {
            temp[i] = elements[i + 1];
        }
        return temp;
    }

    /**
     * Moves all columns and their labels by the same offset; labels that are null are skipped.
     */
    private void shiftColumns(int dx, int dy) {
        for (int i = 0; i < columns.length; i++) {
            columns[i].x += dx;
            columns[i].y += dy;
            if (columns[i].fieldElement != null) {
                columns[i].fieldElement.x += dx;
                columns[i].fieldElement.y += dy;
            }
            if (columns[i].textElement != null) {
                columns[i].textElement.x += dx;
                columns[i].textElement.y += dy;
            }
        }
    }

    /**
     * -1 marks "no value yet"; with no cells, nothing is collected and -1 is returned. Every cell
     * at the smallest x is added.
     */
    private int collectLeftmostCells(ObjectList list) {
        int min = -1;
        for (int i = 0; i < cells.length; i++) {
            if (min == -1) {
                min = cells[i].x;
            } else if (cells[i].x < min) {
                min = cells[i].x;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].x == min && list != null) {
                list.addElement(cells[i]);
            }
        }
        return min;
    }

    /**
     * Same as the leftmost search but on y: collects every cell in the top row band.
     */
    private int collectTopmostCells(ObjectList list) {
        int min = -1;
        for (int i = 0; i < cells.length; i++) {
            if (min == -1) {
                min = cells[i].y;
            } else if (cells[i].y < min) {
                min = cells[i].y;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].y == min && list != null) {
                list.addElement(cells[i]);
            }
        }
        return min;
    }

    /**
     * Moves every cell and all its field elements by the same offset.
     */
    private void shiftCells(int dx, int dy) {
        for (int i = 0; i < cells.length; i++) {
            cells[i].x += dx;
            cells[i].y += dy;
            FieldElement[] fes = cells[i].getFieldElementArray();
            for (int j = 0; j < fes.length; j++) {
                fes[j].x += dx;
                fes[j].y += dy;
            }
        }
    }

    /**
     * Used by appendRow: all existing rows move down and widen. Indented labels follow their row's
     * top, and side-by-side labels grow because they stretch from the top.
     */
    private void resizeRows(int dy, int dw) {
        for (int i = 0; i < rows.length; i++) {
            rows[i].y += dy;
            rows[i].width += dw;
            if (rows[i].fieldElement != null) {
                if (getIndentRowLabel()) {
                    rows[i].fieldElement.y = rows[i].y + getMarginY();
                } else {
                    rows[i].fieldElement.height += dy;
                }
            }
            if (rows[i].textElement != null) {
                rows[i].textElement.y += dy;
                rows[i].textElement.width += dw;
            }
        }
    }

    /**
     * Moves every row with both of its labels without resizing anything.
     */
    private void moveRows(int dx, int dy) {
        for (int i = 0; i < rows.length; i++) {
            moveRow(rows[i], dx, dy);
        }
    }

    private void moveRow(CrossTabRow row, int dx, int dy) {
        row.y += dy;
        row.x += dx;
        if (row.fieldElement != null) {
            row.fieldElement.y += dy;
            row.fieldElement.x += dx;
        }
        if (row.textElement != null) {
            row.textElement.y += dy;
            row.textElement.x += dx;
        }
    }

    private void resizeColumns(int dx, int dy) {
        for (int i = 0; i < columns.length; i++) {
            // The condition is (dy + i) >= 1, so a positive dy such as 430 grows every column when
            // there is more than one; a lone grand total column keeps its height.
            columns[i].height += (columns.length == 1) ? 0 : (dy + i >= 1) ? dy : 0;
            // All existing columns move right to make room for the new innermost column at the
            // left. Their spanning field labels widen by dx.
            columns[i].x += dx; // all column must be aligned again from right to left
            if (columns[i].fieldElement != null) {
                columns[i].fieldElement.width += dx;
            }
            if (columns[i].textElement != null) {
                columns[i].textElement.x += dx;
                columns[i].textElement.height += dy;
            }
        }
    }

    /**
     * Creates one cell per template in the new row, with one slot per summary field and at least
     * one. Two fields with margin 100 give 660, matching appendRow's row height.
     */
    private void addRowCells(ObjectList list, int y, CrossTabRow row) {
        for (int i = 0; i < list.size(); i++) {
            CrossTabCell cell = (CrossTabCell) list.elementAt(i);

            FieldElement[] fes = cell.getFieldElementArray();
            int count = fes.length == 0 ? 1 : fes.length;
            CrossTabCell c = addCell(cell.x, y, cell.width, (defaultRowHeight - 2 * getMarginY()) * count + 2
                    * getMarginY());
            c.column = cell.column;
            c.row = row;
            for (int j = 0; j < fes.length; j++) {
                // Field element j goes j slots below the cell's top margin and keeps the
                // template's x, width and summary field.
                c.createFieldElement(fes[j].x, j * (defaultRowHeight - 2 * getMarginY()) + y + getMarginY(),
                        fes[j].width, defaultRowHeight - 2 * getMarginY(), (SummaryField) fes[j].parentField)
                        .setBold(true);
            }
        }
    }

    /**
     * Each template cell gives a cell in the new column with the same row, y and height; the field
     * elements are placed inside the column's margins.
     */
    private void addColumnCells(ObjectList list, CrossTabColumn column) {
        for (int i = 0; i < list.size(); i++) {
            CrossTabCell cell = (CrossTabCell) list.elementAt(i);
            CrossTabCell c = addCell(column.getX(), cell.getY(), column.getWidth(), cell.getHeight());
            c.column = column;
            c.row = cell.row;
            FieldElement[] fes = cell.getFieldElementArray();
            for (int j = 0; j < fes.length; j++) {
                c.createFieldElement(column.getX() + getMarginX(), fes[j].y, column.getWidth() - 2 * getMarginX(),
                        fes[j].height, (SummaryField) fes[j].parentField).setBold(true);
            }
        }
    }

    /**
     * Links cells without row or column to the row or column whose bottom or right
     * border is near the cell's border.
     */
    void linkCellsToHeaders() {

        // Cells without a row take the first row whose bottom edge is within a third of that row's
        // height of the cell's bottom. Cells that already have a row are not changed.
        for (int i = 0; i < rows.length; i++) {
            CrossTabRow row = rows[i];
            for (int j = 0; j < cells.length; j++) {
                CrossTabCell cell = cells[j];
                if (cell.row == null && isNear(cell.getY() + cell.getHeight(), row.getY() + row.getHeight(), row.getHeight())) {
                    cell.row = row;
                }
            }
        }

        // Columns are matched the same way on the right edge.
        for (int i = 0; i < columns.length; i++) {
            CrossTabColumn column = columns[i];
            for (int j = 0; j < cells.length; j++) {
                CrossTabCell cell = cells[j];
                if (cell.column == null && isNear(cell.getX() + cell.getWidth(), column.getX() + column.getWidth(), column.getWidth())) {
                    cell.column = column;
                }
            }
        }
    }

    private boolean isNear(int value, int border, int size) {
        // Integer division and strict bounds: border 1000 and size 430 give diff 143, so values
        // 858 through 1142 count.
        int diff = size / 3;
        return (value < border + diff && value > border - diff);
    }

    /**
     * Registers the property symbols of the CrossTab.
     */
    static void registerSymbols(StringIntMap symbols) {
        // The names registered here are the ones formulas and saved properties use; two names
        // differ from their token constants' meaning.
        symbols.put(TYPE_SYMBOL, TYPE);
        symbols.put(SHOWGRID_SYMBOL, SHOWGRID);
        symbols.put("suppressColumnGrandTotals", SUPPRESSCOLUMNGRANDTOTALS);
        symbols.put("suppressRowGrandTotals", SUPPRESSROWGRANDTOTALS);
        symbols.put("suppressGroupLabel", SUPPRESSGROUPLABEL);
        symbols.put("suppressGroupTotal", SUPPRESSSUBTOTAL);
        symbols.put(REPEATROWLABELS_SYMBOL, REPEATROWLABELS);
        symbols.put("suppressEmptyColumns", SUPPRESSEMPTYCOLUMNS);
        symbols.put("suppressEmptyRows", SUPPRESSEMPTYROWS);
        symbols.put(MARGINX_SYMBOL, MARGINX);
        symbols.put(MARGINY_SYMBOL, MARGINY);
        symbols.put("rowTotalOnLeft", ROW_TOTAL_ON_TOP);
        symbols.put("columnTotalOnTop", COLUMN_TOTAL_ON_LEFT);
        symbols.put(INDENT_ROW_LABEL_SYMBOL, INDENT_ROW_LABEL);
        symbols.put(INDENT_ROW_LABEL_SIZE_SYMBOL, INDENT_ROW_LABEL_SIZE);
        symbols.put(LEFT_INSET_SYMBOL, LEFT_INSET);
        symbols.put(RIGHT_INSET_SYMBOL, RIGHT_INSET);
        symbols.put(TOP_INSET_SYMBOL, TOP_INSET);
        symbols.put(BOTTOM_INSET_SYMBOL, BOTTOM_INSET);
        symbols.put(ALLOW_VERTICAL_SPLIT_SYMBOL, ALLOW_VERTICAL_SPLIT);
    }

    /**
     * Sets a property from its symbol id and string value.
     */
    void applyAttribute(int id, String value) {
        // Boolean.valueOf gives true only for "true", case-insensitive, so any other text clears
        // the flag. A non-numeric indent size throws NumberFormatException, and unknown ids are
        // ignored.
        switch (id) {
            case SHOWGRID:
                showGrid = Boolean.valueOf(value).booleanValue();
                break;
            case SUPPRESSCOLUMNGRANDTOTALS:
                suppressColumnGrandTotals = Boolean.valueOf(value).booleanValue();
                break;
            case SUPPRESSROWGRANDTOTALS:
                suppressRowGrandTotals = Boolean.valueOf(value).booleanValue();
                break;
            case REPEATROWLABELS:
                repeatRowLabels = Boolean.valueOf(value).booleanValue();
                break;
            case SUPPRESSEMPTYCOLUMNS:
                suppressEmptyColumns = Boolean.valueOf(value).booleanValue();
                break;
            case SUPPRESSEMPTYROWS:
                suppressEmptyRows = Boolean.valueOf(value).booleanValue();
                break;
            case ROW_TOTAL_ON_TOP:
                rowTotalOnTop = Boolean.valueOf(value).booleanValue();
                break;
            case COLUMN_TOTAL_ON_LEFT:
                columnTotalOnLeft = Boolean.valueOf(value).booleanValue();
                break;
            case ALLOW_VERTICAL_SPLIT:
                wrapEnabled = Boolean.valueOf(value).booleanValue();
                break;
            case INDENT_ROW_LABEL_SIZE:
                indentRowLabelSize = Integer.parseInt(value);
                break;
            case INDENT_ROW_LABEL:
                indentRowLabel = Boolean.valueOf(value).booleanValue();
                break;
        }
    }

    @Override
    void applyPropertyFormula(FormulaField field) {
        // Tokens handled here return early; the base class gets any other token.
        switch (field.propertyToken) {
            case SUPPRESSCOLUMNGRANDTOTALS:
                suppressColumnGrandTotalsFormula = field;
                return;
            case SUPPRESSROWGRANDTOTALS:
                suppressRowGrandTotalsFormula = field;
                return;
            case SUPPRESSEMPTYCOLUMNS:
                suppressEmptyColumnsFormula = field;
                return;
            case SUPPRESSEMPTYROWS:
                suppressEmptyRowsFormula = field;
                return;
            case ROW_TOTAL_ON_TOP:
                rowTotalOnTopFormula = field;
                return;
            case COLUMN_TOTAL_ON_LEFT:
                columnTotalOnLeftFormula = field;
                return;
        }
        super.applyPropertyFormula(field);
    }

    // sets the horizontal cell margin and the default sizes depending on it
    void applyMarginX(int marginX) {
        // Default sizes follow the margin: 100 gives a column width of 1010 and a row width of
        // 2236. cells[0] must exist.
        defaultColumnWidth = 810 + (2 * marginX);
        defaultRowWidth = 2036 + (2 * marginX);
        cells[0].marginX = marginX;
        defaultMarginX = marginX;
    }

    int getMarginX() {
        // With cells present, cells[0] is the single source of truth for the margin.
        return (cells == null || cells[0] == null) ? defaultMarginX : cells[0].marginX;
    }

    // sets the vertical cell margin and the default sizes depending on it
    void applyMarginY(int marginY) {
        // A margin of 100 gives default heights of 430 for both columns and rows. cells[0] must
        // exist.
        defaultColumnHeight = 230 + (2 * marginY);
        defaultRowHeight = 230 + (2 * marginY);
        cells[0].marginY = marginY;
        defaultMarginY = marginY;
    }

    int getMarginY() {
        return (cells == null || cells[0] == null) ? defaultMarginY : cells[0].marginY;
    }

    final void computeGridSizes() {
        // One entry per column except the last. With only the grand total column the arrays are
        // empty and the loops below skip.
        columnHeights = new int[columns.length - 1];
        columnWidths = new int[columns.length - 1];
        if (columnHeights.length > 0) {
            columnHeights[0] = columns[0].textElement.height;
        }
        // Each height is the previous one minus the next column's text height and both margins.
        // With margin 100, text heights 1000 and 600 give 1000 and 200, and the next loop adds 200
        // to each, making 1200 and 400.
        for (int i = 0; i < columns.length - 2; i++) {
            columnHeights[i + 1] = columnHeights[i] - columns[i + 1].textElement.height - 2 * getMarginY();
        }
        for (int i = 0; i < columns.length - 1; i++) {
            columnHeights[i] += 2 * getMarginY();
        }
        if (columnWidths.length > 0) {
            columnWidths[0] = columns[0].textElement.width + 2 * getMarginX();
        }
        // Each inner width is the difference between nested text widths; index 0 comes from the
        // grand total text plus the margins.
        for (int i = 1; i < columns.length - 1; i++) {
            columnWidths[i] = columns[i].textElement.width - columns[i + 1].textElement.width;
        }
        rowHeights = new int[rows.length];
        rowWidths = new int[rows.length];
        // Row widths follow the same nesting rule as the column heights, using the text widths.
        rowWidths[0] = rows[0].textElement.width;
        for (int i = 0; i < rows.length - 1; i++) {
            rowWidths[i + 1] = rowWidths[i] - rows[i + 1].textElement.width - 2 * getMarginX();
        }
        for (int i = 0; i < rows.length - 1; i++) {
            rowWidths[i] += 2 * getMarginX();
        }
        // The first row height includes the margins. The middle rows are text height differences,
        // and the last entry stays 0.
        rowHeights[0] = rows[0].textElement.height + 2 * getMarginY();
        for (int i = 1; i < rows.length - 1; i++) {
            rowHeights[i] = rows[i].textElement.height - rows[i + 1].textElement.height;
        }
    }

    /**
     * Shift all elements to an absolute position.
     * 
     * @param x
     *            new position
     */
    @Override
    public void setX(int x) {
        // Negative positions are rejected. The move is relative: every part shifts by the
        // difference before x is stored.
        if (x < 0) {
            throw ErrorFactory.createIllegalArgumentException("x", x, null);
        }
        int dx = x - this.x;
        shiftColumns(dx, 0); // shift all column elements horizontal
        shiftCells(dx, 0); // shift all cells horizontal
        moveRows(dx, 0); // move row elements right
        descriptionSection.move(dx, 0);
        this.x = x;
    }

    /**
     * Shift all elements to an absolute position.
     * 
     * @param y
     *            new position
     */
    @Override
    public void setY(int y) {
        // Same relative move as setX, applied vertically.
        if (y < 0) {
            throw ErrorFactory.createIllegalArgumentException("y", y, null);
        }
        int dy = y - this.y;
        shiftColumns(0, dy); // shift all column elements vertical
        shiftCells(0, dy); // move cell elements vertical
        moveRows(0, dy); // move row elements down
        descriptionSection.move(0, dy);
        this.y = y;
    }

    void refreshRow(CrossTabRow row) {
        if (row == null) {
            return;
        }
        // The old insets are kept so that only a real change triggers a relayout.
        int oldTop = row.topInset;
        int oldBottom = row.bottomInset;
        int oldRight = row.rightInset;
        int oldLeft = row.leftInset;
        computeRowOffsets(indexOfRow(row));

        if (row.topInset != oldTop || row.bottomInset != oldBottom) {
            // Each summary field has its own top and bottom insets, so the height change is
            // multiplied by the field count. Two fields with the top inset going from 0 to 20 give
            // 40.
            int dy = cells[0].getFieldElementArray().length
                    * (row.topInset - oldTop + (row.bottomInset - oldBottom));
            resizeRow(row, row.height + dy);
        }
        // A change in the left or right inset affects all label positions, so the whole horizontal
        // layout runs again.
        if (row.leftInset != oldLeft || row.rightInset != oldRight) {
            layoutRowsHorizontal();
        }
    }

    void refreshColumn(CrossTabColumn column) {
        if (column == null) {
            return;
        }
        int oldLeft = column.leftInset;
        int oldRight = column.rightInset;
        int oldTop = column.topInset;
        int oldBottom = column.bottomInset;
        computeColumnOffsets(indexOfColumn(column));

        if (column.leftInset != oldLeft || column.rightInset != oldRight) {
            // The column widens by the total change of the left and right insets. A change in the
            // top or bottom inset redoes the vertical layout.
            int dx = column.leftInset - oldLeft + (column.rightInset - oldRight);
            resizeColumn(column, column.width + dx);
        }
        if (column.topInset != oldTop || column.bottomInset != oldBottom) {
            layoutColumnsVertical();
        }
    }

    void computeRowOffsets(int index) {
        if (rows == null) {
            return;
        }
        // scale 1 leaves the offsets unchanged.
        int scale = 1;
        int runner = 0;
        int max;
        // In indent mode a label's left offset counts less by its indent, so the inset is the
        // largest offset not already covered by the indentation.
        if (getIndentRowLabel()) {
            max = scale * rows[0].textElement.getLeftOffset();
            for (int i = rows.length - 1; i > 0; i--) {
                max = Math.max(max, scale * rows[i].fieldElement.getLeftOffset() - i * getIndentRowLabelSize());
            }
            runner += max;
        } else {
            if (index == 0) {
                if (rows[index] == null) {
                    return;
                }
                // Index 0 side by side: the larger of the grand total text offset and the first
                // group label offset, or only the text offset when it is the only row.
                if (index + 1 > rows.length - 1 || rows[index + 1] != null) {
                    runner += Math.max(scale * rows[index].textElement.getLeftOffset(),
                            rows.length == 1 ? 0 : scale * rows[index + 1].fieldElement.getLeftOffset());
                } else {
                    return;
                }
            } else {
                // A group row shares its left edge with the outer row's total text, so the larger
                // of the two offsets wins.
                runner += Math.max(scale * rows[index].fieldElement.getLeftOffset(), scale
                        * rows[index - 1].textElement.getLeftOffset());
            }
        }
        rows[index].leftInset = runner;
        runner = 0;
        // In indent mode the right inset is how far the largest right offset reaches beyond the
        // rightmost label edge. A text ending at 2000 with offset 50 and a label ending at 2100
        // with offset 0 give 0.
        if (indentRowLabel) {
            int maxRight = rows[0].textElement.x + rows[0].textElement.width;
            max = maxRight + scale * rows[0].textElement.getRightOffset();
            for (int i = rows.length - 1; i > 0; i--) {
                maxRight = Math.max(maxRight, rows[i].fieldElement.x + rows[i].fieldElement.width);
                max = Math.max(max, scale * rows[i].fieldElement.getRightOffset() + rows[i].fieldElement.x + rows[i].fieldElement.width);
            }
            runner += max - maxRight;
        } else {
            // Middle rows use their own label's right offset. The outer and inner rows share the
            // largest offset of the totals and the innermost label, which is written to the first
            // and last rows as well.
            if (index > 0 && index < rows.length - 1) {
                runner += rows[index].fieldElement.getRightOffset();
            } else {
                max = rows[0].textElement.getRightOffset();
                for (int i = 0; i < rows.length - 1; i++) {
                    max = Math.max(max, rows[i].textElement.getRightOffset());
                }
                if (rows.length > 1) {
                    max = Math.max(max, rows[rows.length - 1].fieldElement.getRightOffset());
                }
                runner += scale * max;
                rows[rows.length - 1].rightInset = runner;
                rows[0].rightInset = runner;
            }
        }

        rows[index].rightInset = runner;
        runner = 0;
        int topMarginLeft = 0;
        int topMarginRight = 0;
        int bottomMarginLeft = 0;
        int bottomMarginRight = 0;
        // Cells not yet linked to a row stop the computation. The left and right insets are
        // already stored by then, and the top and bottom ones keep their old values.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i] == null || cells[i].row == null) {
                return;
            }
            if (cells[i].row == rows[index]) {
                FieldElement[] elems = cells[i].getFieldElementArray();
                for (int j = 0; j < elems.length; j++) {
                    // The vertical insets start from twice the largest top and bottom offsets of
                    // the cell elements.
                    bottomMarginLeft = Math.max(bottomMarginLeft, 2 * elems[j].getTopOffset());
                    bottomMarginRight = Math.max(bottomMarginRight, 2 * elems[j].getBottomOffset());
                }
            }
        }

        runner += bottomMarginRight;
        rows[index].bottomInset = runner;

        // label offsets start from the largest cell offsets
        int topLabelMarginLeft = bottomMarginLeft;
        int topLabelMarginRight = 0;
        // The label's own offsets are combined with the cell offsets; the larger value wins for
        // each side.
        if (getIndentRowLabel()) {
            topLabelMarginLeft = index == 0 ? Math.max(topLabelMarginLeft, scale
                    * rows[0].textElement.getTopOffset()) : Math.max(topLabelMarginLeft,
                            rows[index].fieldElement.getTopOffset());
            topLabelMarginRight = index == 0 ? Math.max(bottomMarginRight, scale
                    * rows[0].textElement.getBottomOffset()) : Math.max(bottomMarginRight,
                            rows[index].fieldElement.getBottomOffset());
        } else {
            if (index == rows.length - 1 && index != 0) {
                for (int i = rows.length - 1; i > 0; i--) {
                    topLabelMarginLeft = Math.max(topLabelMarginLeft, scale
                            * rows[i].fieldElement.getTopOffset());
                }
                topLabelMarginRight = Math.max(bottomMarginRight, scale
                        * rows[rows.length - 1].fieldElement.getBottomOffset());
            } else {
                topLabelMarginLeft = Math.max(topLabelMarginLeft, scale
                        * rows[index].textElement.getTopOffset());
                topLabelMarginRight = Math.max(bottomMarginRight, scale
                        * rows[index].textElement.getBottomOffset());
                if (index > 0) {
                    topLabelMarginRight = Math.max(topLabelMarginRight, scale
                            * rows[index].fieldElement.getBottomOffset());
                }
            }
        }
        // topMarginLeft and topMarginRight are always 0, so the insets equal the label margins.
        runner = topMarginLeft + topLabelMarginLeft;
        rows[index].topInset = runner;
        runner = topMarginRight + topLabelMarginRight;
        rows[index].bottomInset = runner;
    }

    void computeColumnOffsets(int index) {
        if (columns == null) {
            return;
        }
        int scale = 1;
        int runner = 0;
        int max;
        // Follows computeRowOffsets with the axes swapped: top and bottom insets come from the
        // labels, left and right from the cell offsets.
        if (index == 0) {
            int otherTopLeft = columns.length == 1 ? 0 : columns[index + 1].fieldElement.getTopOffset();
            max = Math.max(columns[index].textElement.getTopOffset(), otherTopLeft);
            runner += scale * max;
        } else {
            runner += scale * Math.max(columns[index].fieldElement.getTopOffset(), columns[index - 1].textElement.getTopOffset());
        }
        columns[index].topInset = runner;
        runner = 0;
        // Middle columns use their label's bottom offset. The outer and inner columns share the
        // largest offset, which is also stored on the first and last columns.
        if (index > 0 && index < columns.length - 1) {
            runner += scale * columns[index].fieldElement.getBottomOffset();
        } else {
            max = columns[0].textElement.getBottomOffset();
            for (int i = 1; i < columns.length - 1; i++) {
                max = Math.max(max, columns[i].textElement.getBottomOffset());
            }
            if (columns.length > 1) {
                max = Math.max(max, columns[columns.length - 1].fieldElement.getBottomOffset());
            }
            runner += scale * max;
            columns[columns.length - 1].bottomInset = runner;
            columns[0].bottomInset = runner;
        }

        columns[index].bottomInset = runner;
        int leftCellMargin = 0;
        int rightCellMargin = 0;
        int bottomLabelMargin = 0;
        // Missing cells or cells without a column stop the method before the left and right insets
        // are set.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i] == null) {
                return; // table not yet initialized
            }
            if (cells[i].column == null) {
                return;
            }
            if (cells[i].column == columns[index]) {
                FieldElement[] elems = cells[i].getFieldElementArray();
                for (int j = 0; j < elems.length; j++) {
                    leftCellMargin = Math.max(leftCellMargin, scale * elems[j].getLeftOffset());
                    rightCellMargin = Math.max(rightCellMargin, scale * elems[j].getRightOffset());
                }
            }
        }

        // The innermost column also takes the field label offsets of all group columns, because
        // those labels start at its left edge.
        if (index == columns.length - 1 && index != 0) {
            for (int i = columns.length - 1; i > 0; i--) {
                leftCellMargin = Math.max(leftCellMargin, scale * columns[i].fieldElement.getLeftOffset());
            }
            bottomLabelMargin = Math.max(rightCellMargin, scale * columns[columns.length - 1].fieldElement.getRightOffset());
        } else {
            leftCellMargin = Math.max(leftCellMargin, scale * columns[index].textElement.getLeftOffset());
            bottomLabelMargin = Math.max(rightCellMargin, scale * columns[index].textElement.getRightOffset());
            if (index > 0) {
                bottomLabelMargin = Math.max(bottomLabelMargin, scale * columns[index].fieldElement.getRightOffset());
            }
        }

        columns[index].leftInset = leftCellMargin;
        columns[index].rightInset = bottomLabelMargin;
    }
  
    /**
     * Runs when the closing element tag is read. Cells are linked first, because the inset
     * computation stops at any cell that has no row or column.
     */
    void finishLoad() {

        linkCellsToHeaders();

        // Parsed parts get their owner and listeners back, and the refresh calls fit the layout to
        // the loaded offsets.
        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i].fieldElement != null) {
                rows[i].fieldElement.owner = rows[i];
                rows[i].fieldElement.addPropertyChangeListener(rowListener);
                rows[i].fieldElement.addVetoableChangeListener(vetoListener);
            }
            if (rows[i].textElement != null) {
                rows[i].textElement.owner = rows[i];
                rows[i].textElement.addPropertyChangeListener(rowListener);
                rows[i].textElement.addVetoableChangeListener(vetoListener);
            }
            rows[i].owner = this;
            refreshRow(rows[i]);
        }

        for (int i = columns.length - 1; i >= 0; i--) {
            if (columns[i].fieldElement != null) {
                columns[i].fieldElement.owner = columns[i];
                columns[i].fieldElement.addPropertyChangeListener(columnListener);
                columns[i].fieldElement.addVetoableChangeListener(vetoListener);
            }
            if (columns[i].textElement != null) {
                columns[i].textElement.owner = columns[i];
                columns[i].textElement.addPropertyChangeListener(columnListener);
                columns[i].textElement.addVetoableChangeListener(vetoListener);
            }
            columns[i].owner = this;
            refreshColumn(columns[i]);
            descriptionSection.updateSize();
        }

        // Cells get their back reference, and each summary element is owned by its cell so that
        // changes reach the cell listener.
        for (int i = cells.length - 1; i >= 0; i--) {
            cells[i].crossTab = this;
            // Connect summary field with this cross tab object
            FieldElement[] sumFields = cells[i].getFieldElementArray();
            for (int j = 0; j < sumFields.length; j++) {
                sumFields[j].owner = cells[i];
                sumFields[j].addPropertyChangeListener(cellListener);
                sumFields[j].addVetoableChangeListener(vetoListener);
            }
        }
        descriptionSection.registerListeners();
    }
  
    /**
     * Attaches the same listeners as finishLoad but sets no owners and runs no relayout. Cells
     * without a field element array are skipped.
     */
    private void registerListeners() {
        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i].fieldElement != null) {
                rows[i].fieldElement.addPropertyChangeListener(rowListener);
                rows[i].fieldElement.addVetoableChangeListener(vetoListener);
            }
            if (rows[i].textElement != null) {
                rows[i].textElement.addPropertyChangeListener(rowListener);
                rows[i].textElement.addVetoableChangeListener(vetoListener);
            }
        }

        for (int i = columns.length - 1; i >= 0; i--) {
            if (columns[i].fieldElement != null) {
                columns[i].fieldElement.addPropertyChangeListener(columnListener);
                columns[i].fieldElement.addVetoableChangeListener(vetoListener);
            }
            if (columns[i].textElement != null) {
                columns[i].textElement.addPropertyChangeListener(columnListener);
                columns[i].textElement.addVetoableChangeListener(vetoListener);
            }
        }

        for (int i = cells.length - 1; i >= 0; i--) {
            // Connect summary field with this cross tab object
            FieldElement[] sumFields = cells[i].getFieldElementArray();
            if (sumFields == null) {
                continue;
            }
            for (int j = 0; j < sumFields.length; j++) {
                sumFields[j].addPropertyChangeListener(cellListener);
                sumFields[j].addVetoableChangeListener(vetoListener);
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The validation callback runs after the whole object graph is read, so validateObject
        // sees filled arrays.
        in.registerValidation(this, 0); // listeners are registered again in validateObject
        in.defaultReadObject();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public List getPropertyFormulas() {
        // Extends the base list with each non-null formula of this element.
        List fields = super.getPropertyFormulas();
        if (suppressColumnGrandTotalsFormula != null) {
            fields.add(suppressColumnGrandTotalsFormula);
        }
        if (suppressEmptyColumnsFormula != null) {
            fields.add(suppressEmptyColumnsFormula);
        }
        if (columnTotalOnLeftFormula != null) {
            fields.add(columnTotalOnLeftFormula);
        }
        if (suppressRowGrandTotalsFormula != null) {
            fields.add(suppressRowGrandTotalsFormula);
        }
        if (suppressEmptyRowsFormula != null) {
            fields.add(suppressEmptyRowsFormula);
        }
        if (rowTotalOnTopFormula != null) {
            fields.add(rowTotalOnTopFormula);
        }
        return fields;
    }

    int getGridLineWidth(int idx) {
        // Style 0 means no line, so the width counts as 0.
        if (getCrossTabGridLineFormat()[idx].style == 0) {
            return 0;
        }
        return getCrossTabGridLineFormat()[idx].width;
    }

    int indexOfRow(CrossTabRow row) {
        // Matches by identity; -1 means the row is not in the array.
        for (int i = rows.length - 1; i >= 0; i--) {
            if (row == rows[i]) {
                return i;
            }
        }
        return -1;
    }

    int indexOfColumn(CrossTabColumn column) {
        for (int i = columns.length - 1; i >= 0; i--) {
            if (column == columns[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(ReportElementType type, String name, Attributes attr, Map<String, Object> data)
            throws FatalParserException {
        NodeParser returnObject = null;
        // Row, column and cell children go to the base class. Under a summary field only a
        // property formula is parsed and other children are ignored.
        if (type != null) {
            switch (type) {
                case CrossTabCell:
                case CrossTabColumn:
                case CrossTabRow:
                    return super.parseElement(type, name, attr, data); // forward to base class
                case SummaryField:
                    if (name.equals(ReportElementType.PropertyFormula.name())) {
                        return super.parseElement(type, name, attr, data);
                    }
                    return null;
                default:
                    break;
            }
        }
        // Everything else is chosen by the tag name.
        ReportElementType elementType = ReportElementType.fromName(name);
        switch (elementType) {
            case Element:
                // skipped
                break;
            case DescriptionSection: {
                CrossTabDescriptionSection ds = getDescriptionSection();
                if (ds != null) {
                    AttributeUtils.parseAttributes(ds, elementType, attr);
                    returnObject = ds;
                }
                break;
            }
            case SummaryFields:
                // A SummaryFields tag starts a new list; each Field tag of type SummaryField then
                // appends to it.
                summaryFields = null;
                break;
            case Field: {
                String fieldType = attr.getValue("type");
                if (fieldType != null) {
                    String side = attr.getValue("valueType");
                    int valueType = -1;
                    if (side != null) {
                        // A missing valueType leaves -1; text that is not a number throws
                        // NumberFormatException.
                        valueType = Integer.valueOf(side).intValue();
                    }
                    if (fieldType.equals("SummaryField")) {
                        SummaryField field = new SummaryField(report);
                        field.setValueType(valueType);
                        summaryFields = (SummaryField[]) Fields.append(summaryFields, field);
                        returnObject = field;
                    }
                }
                break;
            }
            case PropertyFormula:
                // read in a valid formula field for the element
                try {
                    // The formula is set up with a dummy text before setPropertyFormula and is
                    // cleared afterwards. The property type, when given, sets the token that
                    // applyPropertyFormula uses. Any failure returns null.
                    FormulaField formula = new FormulaField(report);
                    formula.setFormulaType(3);
                    formula.setFormulaText("0");
                    setPropertyFormula(formula, 3, "");
                    formula.setFormulaText(""); // make sure to create numbered name
                    String propertyType = attr.getValue("propertyType");
                    if (propertyType != null) {
                        formula.propertyToken = PropertyConstants.toToken(propertyType);
                    }

                    return formula;
                } catch (Exception e) {
                    return null;
                }
            case GridLine:
                parseGridLine(attr);
                break;
            case CrossTabElement: {
                String childType = attr.getValue("type");
                if (childType != null) {
                    ElementType eType = ElementType.DefaultElementType;
                    try {
                        // Unknown type names fall back to DefaultElementType and are ignored.
                        eType = ElementType.valueOf(childType);
                    } catch (IllegalArgumentException ex) {
                    }
                    switch (eType) {
                        case CrosstabRow:
                            returnObject = parseRowElement(attr);
                            break;
                        case CrosstabColumn:
                            returnObject = parseColumnElement(attr);
                            break;
                        case CrosstabCell:
                            returnObject = parseCellElement(attr);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                // Other tags are read as plain attributes. Errors, such as bad numbers, are
                // dropped and the tag is skipped.
                try {
                    parseAttribute(name, attr);
                } catch (Exception e) {
                }
        }
        return returnObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement(ReportElementType type, String name, Map<String, Object> data) throws FatalParserException {
        // Only the element's own closing tag starts finishLoad, after all parts are parsed.
        if (ReportElementType.fromName(name) == ReportElementType.Element) {
            finishLoad();
        }
    }

    /**
     * All element types used within the CrossTab table object.
     * 
     * @category EnumConstants
     */
    public enum ElementType {
        /**
         * Fallback when the type attribute matches no constant; parseElement creates nothing for
         * it.
         */
        DefaultElementType,
        CrosstabRow,
        CrosstabColumn,
        CrosstabCell
    }

    private NodeParser parseCellElement(Attributes attr) {
        CrossTabCell cell = null;
        // The first four values are used as x, y, width and height.
        int[] coordinates = AttributeUtils.parseIntArray(attr);
        // Each new cell restarts the summary index at 0.
        summaryIndex = 0;
        cell = addCell(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
        return cell;
    }

    private NodeParser parseRowElement(Attributes attr) {
        CrossTabRow row = new CrossTabRow(report, section);
        int[] coordinates = AttributeUtils.parseIntArray(attr);
        // addRow creates and appends the row that is returned.
        row = addRow(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
        return row;
    }

    private NodeParser parseColumnElement(Attributes attr) {
        CrossTabColumn column = new CrossTabColumn(report, section);
        int[] coordinates = AttributeUtils.parseIntArray(attr);
        // addColumn creates and appends the column that is returned.
        column = addColumn(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
        return column;
    }

    /**
     * Read in all grid lines.
     */
    private void parseGridLine(Attributes attr) {
        // A grid line needs an id; without one it is skipped, and an id that is not a number
        // throws.
        String value = attr.getValue(AbstractLineElement.LineAttribute.Id.name().toLowerCase());
        if (value == null) {
            return;
        }
        int idx = Integer.parseInt(value);
        CrossTabGridLineFormat format = new CrossTabGridLineFormat();
        try {
            value = attr.getValue(AbstractLineElement.LineAttribute.Style.name().toLowerCase());
            if (value == null || value.trim().length() == 0) {
                // A blank or out-of-range style becomes 1, a blank width becomes 20 and a blank
                // color becomes 0.
                format.style = 1;
            } else {
                format.style = Integer.parseInt(value);
                if (format.style < 0 || format.style > 4) {
                    format.style = 1;
                }
            }
            value = attr.getValue(AbstractLineElement.LineAttribute.LineWidth.name().toLowerCase());
            if (value == null || value.trim().length() == 0) {
                format.width = 20;
            } else {
                format.width = Integer.parseInt(value);
            }
            value = attr.getValue(AbstractLineElement.LineAttribute.Color.name().toLowerCase());
            if (value == null || value.trim().length() == 0) {
                format.color = 0;
            } else {
                format.color = Integer.parseInt(value);
            }
        } catch (Exception e) {
        }
        // A parse error above is swallowed, and the format is still applied with whatever was read
        // before the failure.
        format.applyTo(idx, this);
    }

    /**
     * All attribute types used within the CrossTab table object.
     * 
     * @category EnumConstants
     */
    public enum Attribute {
        /**
         * The constant names are the tag names in the saved XML; parseAttribute and
         * writeProperties both use them, so renaming one changes the file format.
         */
        DefaultAttribute,
        ShowGrid,
        IndentRowLabel,
        IndentRowLabelSize,
        AllowWrapHorizontalSplit,
        SuppressColumnGrandTotals,
        SuppressRowGrandTotals,
        SuppressEmptyColumns,
        SuppressEmptyRows,
        RepeatRowLabels,
        RowTotalOnTop,
        ColumnTotalOnLeft,
        SuppressGroupLabel,
        SuppressSubTotal,
        LeftInset,
        RightInset,
        TopInset,
        BottomInset,
        PropertyFormula
    }

    private void parseAttribute(String id, Attributes attr) throws ReportException {
        // Without a value attribute nothing happens. Unknown names map to DefaultAttribute and are
        // ignored, as are the inset, group label, subtotal and PropertyFormula names.
        String value = attr.getValue("value");
        if (value == null) {
            return;
        }
        Attribute attribute = Attribute.DefaultAttribute;
        try {
            attribute = Attribute.valueOf(id);
        } catch (IllegalArgumentException ex) {
        }
        switch (attribute) {
            case ShowGrid:
                showGrid = Boolean.valueOf(value).booleanValue();
                break;
            case SuppressColumnGrandTotals:
                suppressColumnGrandTotals = Boolean.valueOf(value).booleanValue();
                break;
            case SuppressRowGrandTotals:
                suppressRowGrandTotals = Boolean.valueOf(value).booleanValue();
                break;
            case RepeatRowLabels:
                repeatRowLabels = Boolean.valueOf(value).booleanValue();
                break;
            case SuppressEmptyColumns:
                suppressEmptyColumns = Boolean.valueOf(value).booleanValue();
                break;
            case SuppressEmptyRows:
                suppressEmptyRows = Boolean.valueOf(value).booleanValue();
                break;
            case RowTotalOnTop:
                rowTotalOnTop = Boolean.valueOf(value).booleanValue();
                break;
            case ColumnTotalOnLeft:
                columnTotalOnLeft = Boolean.valueOf(value).booleanValue();
                break;
            case IndentRowLabel:
                indentRowLabel = Boolean.valueOf(value).booleanValue();
                break;
            case IndentRowLabelSize:
                indentRowLabelSize = Integer.parseInt(value);
                break;
            case AllowWrapHorizontalSplit:
                wrapEnabled = Boolean.valueOf(value).booleanValue();
                break;
            default:
                break;
        }
    }

    /**
     * Values are collected in a buffer so the CrossTabProperties wrapper is written even when it
     * stays empty. The children are nested one level deeper.
     */
    void writeProperties(PrintWriter pw, int indent) {
        String tab = BaseUtils.getSpaces(indent);
        indent++;
        StringBuffer sb = new StringBuffer();
        // Each flag is written only when it differs from defaultValues. The formulas are saved
        // under the names registerSymbols maps to their tokens.
        if (!defaultValues.matchesBoolean(SHOWGRID, showGrid)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.ShowGrid.name(), XmlUtils.booleanToString(showGrid));
        }
        if (!defaultValues.matchesBoolean(SUPPRESSCOLUMNGRANDTOTALS, suppressColumnGrandTotals)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.SuppressColumnGrandTotals.name(), XmlUtils.booleanToString(suppressColumnGrandTotals));
        }
        if (suppressColumnGrandTotalsFormula != null) {
            suppressColumnGrandTotalsFormula.saveProperty(sb, indent, "suppressColumnGrandTotals");
        }
        if (!defaultValues.matchesBoolean(SUPPRESSROWGRANDTOTALS, suppressRowGrandTotals)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.SuppressRowGrandTotals.name(), XmlUtils.booleanToString(suppressRowGrandTotals));
        }
        if (suppressRowGrandTotalsFormula != null) {
            suppressRowGrandTotalsFormula.saveProperty(sb, indent, "suppressRowGrandTotals");
        }
        if (!defaultValues.matchesBoolean(REPEATROWLABELS, repeatRowLabels)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.RepeatRowLabels.name(), XmlUtils.booleanToString(repeatRowLabels));
        }
        if (!defaultValues.matchesBoolean(SUPPRESSEMPTYCOLUMNS, suppressEmptyColumns)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.SuppressEmptyColumns.name(), XmlUtils.booleanToString(suppressEmptyColumns));
        }
        if (suppressEmptyColumnsFormula != null) {
            suppressEmptyColumnsFormula.saveProperty(sb, indent, "suppressEmptyColumns");
        }
        if (!defaultValues.matchesBoolean(SUPPRESSEMPTYROWS, suppressEmptyRows)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.SuppressEmptyRows.name(), XmlUtils.booleanToString(suppressEmptyRows));
        }
        if (suppressEmptyRowsFormula != null) {
            suppressEmptyRowsFormula.saveProperty(sb, indent, "suppressEmptyRows");
        }
        if (!defaultValues.matchesBoolean(COLUMN_TOTAL_ON_LEFT, columnTotalOnLeft)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.ColumnTotalOnLeft.name(), XmlUtils.booleanToString(columnTotalOnLeft));
        }
        if (columnTotalOnLeftFormula != null) {
            columnTotalOnLeftFormula.saveProperty(sb, indent, "columnTotalOnTop");
        }
        if (!defaultValues.matchesBoolean(ROW_TOTAL_ON_TOP, rowTotalOnTop)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.RowTotalOnTop.name(), XmlUtils.booleanToString(rowTotalOnTop));
        }
        if (rowTotalOnTopFormula != null) {
            rowTotalOnTopFormula.saveProperty(sb, indent, "rowTotalOnLeft");
        }
        if (!defaultValues.matchesBoolean(INDENT_ROW_LABEL, indentRowLabel)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.IndentRowLabel.name(), XmlUtils.booleanToString(indentRowLabel));
        }
        if (!defaultValues.matchesInt(INDENT_ROW_LABEL_SIZE, indentRowLabelSize)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.IndentRowLabelSize.name(), XmlUtils.intToString(indentRowLabelSize));
        }
        if (!defaultValues.matchesBoolean(ALLOW_VERTICAL_SPLIT, wrapEnabled)) {
            XmlUtils.appendValueElement(sb, indent, Attribute.AllowWrapHorizontalSplit.name(), XmlUtils.booleanToString(wrapEnabled));
        }
        if (gridLineFormats != null && gridLineIndexes != null) {
            CrossTabGridLineFormat.writeGridLines(sb, indent, gridLineFormats, gridLineIndexes);
        }
        pw.print(tab + "<" + "CrossTabProperties" + ">\n");
        if (sb.length() > 0) {
            pw.print(sb);
        }
        pw.print(tab + "<" + "/" + "CrossTabProperties" + ">\n");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeElement(PrintWriter pw, int indent) {
        // The write order is properties, common, layout, format, description section, summary
        // fields, then rows, columns and cells. On loading, parseElement reads the parts and
        // finishLoad runs at the closing tag.
        String tab = BaseUtils.getSpaces(indent);
        indent++;
        pw.print(tab + "<" + "Element" + XmlUtils.attribute("type", getTypeAsString())
                + getExtraAttributes() + ">\n");
        writeProperties(pw, indent);
        writeCommonProperties(pw, indent, properties);
        writeLayoutProperties(pw, indent, properties);
        writeFormatProperties(pw, indent);
        descriptionSection.writeXml(pw, indent);
        // cells[0] holds one element per summary field, so each summary field is written once.
        ArrayList list = cells[0].getFieldElements();
        if (cells != null && cells.length > 0 && list != null && !list.isEmpty()) {
            pw.print(tab + "<" + "SummaryFields" + ">\n");
            for (int i = 0; i < list.size(); i++) {
                ((FieldElement) list.get(i)).parentField.writeField(pw, indent);
            }
            pw.print(tab + "<" + "/" + "SummaryFields" + ">\n");
        }
        for (int i = 0; i < rows.length; i++) {
            // Each part is marked hidden before it is written.
            rows[i].hidden = true;
            rows[i].writeElement(pw, indent);
        }
        for (int i = 0; i < columns.length; i++) {
            columns[i].hidden = true;
            columns[i].writeElement(pw, indent);
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i].hidden = true;
            cells[i].writeElement(pw, indent);
        }
        pw.print(tab + "<" + "/" + "Element" + ">\n");
    }

    @Override
    public final void setReferences() {
        // Registers the references of every part. This cross-tab becomes a reference holder of
        // every summary field in every cell.
        super.setReferences();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                rows[i].setReferences();
            }
        }
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null) {
                columns[i].setReferences();
            }
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                for (int j = 0; j < cells[i].getFieldElementCount(); j++) {
                    cells[i].getFieldElement(j).setReferences();
                    cells[i].getFieldElement(j).getField().addReferenceHolder(this);
                    ((SummaryField) cells[i].getFieldElement(j).getField()).setReferences();
                }
            }
        }
        descriptionSection.setReferences();
    }

    @Override
    public final void resetReferences() {
        // Reverses setReferences: summary field references are reset and this holder is removed
        // before each element's own references.
        super.resetReferences();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                rows[i].resetReferences();
            }
        }
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null) {
                columns[i].resetReferences();
            }
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                for (int j = 0; j < cells[i].getFieldElementCount(); j++) {
                    ((SummaryField) cells[i].getFieldElement(j).getField()).resetReferences();
                    cells[i].getFieldElement(j).getField().removeReferenceHolder(this);
                    cells[i].getFieldElement(j).resetReferences();
                }
            }
        }
        descriptionSection.resetReferences();
    }

    public void validateObject() throws InvalidObjectException {
        // Called through the validation registered in readObject; it restores the listener links
        // after deserialization.
        registerListeners();
    }

    @Override
    void changeAllAliases(String oldName, String newName, Datasource source) throws ReportException {
        // Aliases change in rows, columns and cells before the base element's own properties.
        for (int i = 0; i < rows.length; i++) {
            rows[i].changeAllAliases(oldName, newName, source);
        }

        for (int i = 0; i < columns.length; i++) {
            columns[i].changeAllAliases(oldName, newName, source);
        }

        for (int i = 0; i < cells.length; i++) {
            cells[i].changeAllAliases(oldName, newName, source);
        }

        super.changeAllAliases(oldName, newName, source);
    }
}
