/*
 * Lays out an HTML table view: a grid of slots is built from the header, body and footer row
 * groups, column widths come from the cells' minimum and preferred spans plus width constraints,
 * and cells are then sized and placed row by row. The calls depend on order: preLayout builds the
 * grid, border insets, spacing and constraints; layoutWidth assigns each column's size through
 * adjustWidth, applyConstraintFixed and scale; layout then lays out every cell at its column
 * width, derives row heights and fills childPositions. columnData and rowHeight are shared by
 * these steps, indexed by grid column and by a row number running through header, body and footer.
 * The hit-testing methods walk the children that layout placed.
 */
package com.inet.html.views.layouts;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BorderCollapseValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.MultiIntegerValue;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.views.BackgroundPainter;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;
import com.inet.html.views.IBackgroundPainter;
import com.inet.html.views.IBoxPainter;
import com.inet.html.views.TableBoxPainter;
import com.inet.html.views.TableView;
import com.inet.html.views.TableView.TableCellInfo;
import com.inet.html.views.TableView.TableColumnGroupInfo;
import com.inet.html.views.TableView.TableColumnInfo;
import com.inet.html.views.TableView.TableContainer;
import com.inet.html.views.TableView.TableRowGroup;
import com.inet.html.views.TableView.TableRowInfo;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * The Layoutmanager of an HTMLDocument.Table which grow from the top the bottom.
 *
 */
public class TableLayout extends Layout {
    /**
     * One slot of the table grid. A slot where a cell starts has filled false and its reference
     * set; slots covered by a rowspan or colspan have filled true and point to the spanning cell;
     * slots without a reference are empty.
     */
    private static class CellData {

        private boolean filled = false;
        /**
         * Set on the slot in the first spanned column of the last spanned row; the spanning cell's
         * height is counted and its position placed from that slot, not from its origin. For a
         * cell with only a colspan the origin slot gets it, since its last spanned row is its own
         * row.
         */
        private boolean fillFinish = false;
        private TableCellInfo reference;
        /**
         * Left and right border widths of the slot's cell as resolved in doATLpass1; in collapse
         * mode they are this cell's halves of the shared edges.
         */
        private int leftBorderSize = 0;
        private int rightBorderSize = 0;
        /**
         * Background painter of the slot's row, or of the origin row for a slot covered by a
         * spanning cell; copied into CellPositionInfo when the cell is placed.
         */
        private IBackgroundPainter rowPainter;

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            if (reference != null) {
                if (filled) {
                    return "Spaned Cell";
                }
                return reference.getContent().toString();
            }

            return "Empty Cell";
        }
    }

    /**
     * Static and never reset, so every WidthConstraint gets a distinct index; the comparator uses
     * it as the last tie-breaker.
     */
    private static int constraintIndexCounter = 0;
    private static BorderDescription NOBORDER;

    /**
     * One entry per grid column; fetchCell appends null placeholders, which doATLpass1 replaces
     * when a cell reaches that column.
     */
    private List<ColumnData> columnData;
    /**
     * Row heights and baselines, indexed by one row number running through header, body and
     * footer; filled by calculateRowHeights and read by layout and applyRowHeights.
     */
    private List<RowData> rowHeight;
    /**
     * Grid rows of the header, body and footer groups, built by prepareTablePart.
     */
    private List<ListRow<CellData>> tableHeader;
    private List<ListRow<CellData>> tableContent;

    private List<ListRow<CellData>> tableFooter;
    /**
     * The same view as getView(), cast once in the constructor.
     */
    private TableView table;
    /**
     * During layoutWidth, width is the current sum of column sizes, widthPref the width the
     * columns are scaled toward, and widthMax the available width from adjustWidth, which caps
     * widthPref. None of them includes cell spacing.
     */
    private int width, widthPref, widthMax;

    /**
     * A requested width for the columns from start (inclusive) to end (exclusive), taken from a
     * col, a colgroup or a body cell.
     */
    private static class WidthConstraint {
        private int index = constraintIndexCounter++;
        /**
         * CELL_TYPE_FIXED for absolute lengths, CELL_TYPE_RELATIVE otherwise; decides whether
         * applyConstraintFixed or the relative steps of layoutWidth use the constraint.
         */
        private int type;
        private LengthUnit amount;
        private int start;
        private int end;

        /**
         * @param amount
         */
        public WidthConstraint(LengthUnit amount, int start, int end) {
            super();
            this.start = start;
            this.end = end;
            this.amount = amount;
            if (amount.isAbsolute()) {
                type = CELL_TYPE_FIXED;
            } else {
                type = CELL_TYPE_RELATIVE;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "[" + start + ":" + end + "] width:" + amount;
        }
    }

    /**
     * Orders the constraints TreeSet. Returning 1 places o1 after o2; this happens when o1 has the
     * lower type or the narrower column range. Otherwise the larger amount comes first, then the
     * later created constraint.
     */
    private static class WidthConstraintComparator implements Comparator<WidthConstraint> {

        /**
         * {@inheritDoc}
         */
        public int compare(WidthConstraint o1, WidthConstraint o2) {
            if (o1.type < o2.type) {
                return 1;
            }
            if (o1.end - o1.start < o2.end - o2.start) {
                return 1;
            }

            // The float difference is truncated to int, so amounts less than 1 apart, such as 0.25
            // and 0.5, compare as equal here and fall through to the index.
            int diff = (int)(o1.amount.getValue() - o2.amount.getValue());
            if (diff != 0) {
                return -diff;
            }

            // Indices are unique, so two distinct constraints never compare as 0; a TreeSet would
            // otherwise drop one of them as a duplicate.
            return o2.index - o1.index;
        }
    }

    /**
     * Width data of one grid column. min and max come from single-column cells only; virtualMin
     * and virtualMax also take shares of spanning cells and fixed cell widths and feed the table's
     * minimumWidth and preferredWidth. size is the width assigned by layoutWidth, and type is a
     * CELL_TYPE value used as an array index in scale.
     */
    private static class ColumnData {
        private int min;
        private int virtualMin;
        private int max;
        private int virtualMax;
        private int type;
        private int size;
        private IBackgroundPainter painter = null;

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "Min:" + min + ",Max:" + max + ",Type:" + type + ",Size:" + size;
        }
    }

    /**
     * Height data of one grid row. selfHeight is the tallest measured cell; height starts equal to
     * it and is only raised when layout spreads an absolute table height; baseline is the largest
     * first-line baseline, used for vertical alignment.
     */
    private static class RowData {

        private int selfHeight;
        private int height;
        private int baseline;

        /**
         * @param selfHeight
         */
        public RowData(int selfHeight, int baseline) {
            this.selfHeight = selfHeight;
            this.height = selfHeight;
            this.baseline = baseline;
        }

    }

    /**
     * One candidate border for a cell edge: its width, its style number and the cell view it
     * belongs to. In border collapse the source tells each cell whether it won the shared edge.
     */
    private static class BorderDescription {
        private int width;
        private int style;
        private BoxView source;
    }

    /**
     * This class is a LayoutInfo for a table cell. It needs to be separate from
     * {@link PositionInfo} because the BackgroundPainters.
     */
    public class CellPositionInfo extends PositionInfo {

        private static final long serialVersionUID = 6888370347647866367L;
        /**
         * Background painters of the cell's column and row, set by applyRowHeights from
         * ColumnData.painter and CellData.rowPainter; either may be null.
         */
        private IBackgroundPainter columnPainter;
        private IBackgroundPainter rowPainter;

        /**
         * @param view
         */
        public CellPositionInfo(BoxView view) {
            super(view);
        }

        /**
         * @return the columnPainter
         */
        public IBackgroundPainter getColumnPainter() {
            return columnPainter;
        }

        /**
         * @return the rowPainter
         */
        public IBackgroundPainter getRowPainter() {
            return rowPainter;
        }

    }

    /**
     * A grid row that also carries the background painter of its row element, set in
     * prepareTablePart.
     */
    private static class ListRow<T> extends ArrayList<T> {

        private IBackgroundPainter painter;
    }

    /**
     * Set by preLayout from the border-collapse property; switches doATLpass1 between shared and
     * separate borders.
     */
    private boolean borderCollapse = false;
    /**
     * cellSpacingHtotal is the horizontal spacing across a whole row, one gap before each column
     * plus one after the last; 3 columns with spacing 2 give 8.
     */
    private int cellSpacingH = 0, cellSpacingHtotal = 0;
    private int cellSpacingV = 0;
    /**
     * Reused on every layout call; getSpan returns this same instance.
     */
    private Rectangle span = new Rectangle();
    /**
     * Width constraints gathered in preLayout, kept in WidthConstraintComparator order and
     * consumed by layoutWidth.
     */
    private TreeSet<WidthConstraint> constraints;

    /**
     * Column type codes; scale uses them as indices into arrays of length 3, so they must stay 0,
     * 1 and 2.
     */
    private static final int CELL_TYPE_AUTO = 0;
    private static final int CELL_TYPE_FIXED = 1;

    private static final int CELL_TYPE_RELATIVE = 2;

    /**
     * @param view
     */
    public TableLayout(BoxView view) {
        super(view);

        NOBORDER = new BorderDescription();
        NOBORDER.style = 0;
        NOBORDER.width = 0;
        // The cast requires a TableView; any other BoxView throws ClassCastException here.
        table = (TableView)view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle layout(boolean relayout) {
        // Cells are laid out at the column sizes from layoutWidth, so that step must have run
        // first. The returned sum excludes cell spacing.
        int rowsHeight = calculateRowHeights(relayout);

        // An absolute table height larger than the summed row heights is spread over the rows; the
        // comparison uses the row sum without spacing.
        if (getView().getHeightUnit() != null && getView().getHeightUnit().isAbsolute()) { // extend height
            int maxHeight = (int)getView().getHeightUnit().calculateValue(rowsHeight, getView());
            if (maxHeight > rowsHeight) {
                float extra = maxHeight - rowsHeight;
                int size = rowHeight.size();
                for (RowData data : rowHeight) {
                    // The remaining extra is divided by the rows still left and each row gets its
                    // share rounded, so 10 extra pixels over 3 rows add 3 to each row. Only height
                    // changes; selfHeight keeps the measured value.
                    float share = extra / size;
                    data.height = data.selfHeight + Math.round(share);
                    extra -= share;
                    size--;
                }
            }
        }

        // applyRowHeights uses the possibly extended heights and returns the total including
        // vertical spacing, which becomes the content height.
        int newHeight = applyRowHeights();
        setCurrentHeight(newHeight);
        view.setSizeContent(width, newHeight);
        IBoxPainter box = view.getBox();
        // The span starts at the left and top border-padding and covers the outer size of the
        // table view.
        span.setBounds(box.getLeftBorderPadding(), box.getTopBorderPadding(), view.getOuterWidth(),
                view.getOuterHeight());

        return span;
    }

    /**
     * Calculates the heights for all rows.
     * 
     * @param relayout See {@link #layout(boolean)}.
     * @return the sum of the unchanged heights of all rows.
     */
    @SuppressWarnings("null")
    private int calculateRowHeights(boolean relayout) {
        int rowspan = 0;
        int baseline = 0;
        int cellHeight = 0;
        int rowNumer = 0;
        int totalHeight = 0;

        // Rows are rebuilt from scratch, which also drops the null placeholders fetchLine added
        // during preLayout; rowNumer indexes this list across all three groups.
        rowHeight.clear();

        // Header, body and footer are visited in this order; applyRowHeights walks them the same
        // way, so both agree on row indices.
        for (int a = 0; a < 3; a++) {
            List<ListRow<CellData>> source = null;
            if (a == 0) {
                source = tableHeader;
            }
            if (a == 1) {
                source = tableContent;
            }
            if (a == 2) {
                source = tableFooter;
            }

            for (int b = 0; source != null && b < source.size(); b++) {
                List<CellData> row = source.get(b);
                int rowMaxHeight = 0;
                baseline = 0;

                for (int c = 0; c < row.size(); c++) {
                    CellData cell = row.get(c);
                    // Only slots where a cell starts, or the closing slot of a span, are measured;
                    // other covered slots add nothing to the row.
                    if (!cell.filled || cell.fillFinish) {
                        if (cell.reference != null) {
                            BoxView content = cell.reference.getContent();
                            // A spanning cell gets the sum of its columns plus the spacing between
                            // them; sizes 50 and 60 with spacing 2 give 112 for a colspan of 2.
                            float cellWidth = columnData.get(c).size;

                            if (cell.reference.getColspan() > 1) {
                                for (int i = 1; i < cell.reference.getColspan(); i++) {
                                    cellWidth += columnData.get(c + i).size + cellSpacingH;
                                }
                            }

                            if (content != null) {
                                // The content width excludes the cell's own padding and borders
                                // from getTotalWidthGain, so the outer width matches the column
                                // width.
                                content.setContentWidth(cellWidth - content.getBox().getTotalWidthGain());
                                content.performLayout(relayout);
                                baseline = Math.max(content.getFirstLineBaseLine(), baseline);
                                cellHeight = content.getOuterHeight();
                                LengthUnit heightUnit = content.getHeightUnit();
                                // An absolute cell height wins when it exceeds the laid out
                                // height, or when the cell's element covers at most one offset, so
                                // an empty cell still gets its set height.
                                if (heightUnit != null && heightUnit.isAbsolute()) {
                                    int fixedHeight = (int)heightUnit.getValue();
                                    if (fixedHeight > cellHeight || content.getEndOffset() - content.getStartOffset() <= 1) {
                                        cellHeight = fixedHeight;
                                    }
                                }
                            }
                            rowspan = cell.reference.getRowspan();

                            // For a rowspan the origin slot is left out of the row maximum; the
                            // closing slot in the last spanned row adds only the part not covered
                            // by the earlier rows. With rowspan 3, cell height 100, earlier rows
                            // of 30 and 40 and spacing 2, the last row needs 100 - 32 - 42 = 26.
                            if (rowspan > 1) {
                                int rowspanHeight = cellHeight;
                                if (cell.fillFinish) {
                                    for (int i = 0; i < rowspan - 1; i++) {

                                        // rowNumer - rowspan + i + 1 walks the earlier spanned
                                        // rows, which are already in rowHeight because rows are
                                        // processed top down.
                                        rowspanHeight -= rowHeight.get(rowNumer - rowspan + i + 1).selfHeight
                                                + cellSpacingV;
                                    }

                                    cellHeight = rowspanHeight;
                                } else {
                                    continue;
                                }
                            }

                            rowMaxHeight = Math.max(rowMaxHeight, cellHeight);
                        }
                    }
                }
                // A row with only empty or covered slots gets height 0.
                totalHeight += rowMaxHeight;
                rowHeight.add(new RowData(rowMaxHeight, baseline));
                rowNumer++;
            }
        }
        return totalHeight;
    }

    /**
     * Applies the row heights to all cells. Calculate outer cell position.
     * 
     * @return the total height of all rows including the spacing
     */
    private int applyRowHeights() {
        // Positions start one spacing in from the top and left edges; childPositions is rebuilt
        // with one entry per placed cell.
        int cellPositionV = cellSpacingV;
        int cellPositionH = cellSpacingH;
        int currentRowHeight = 0;
        
        childPositions.clear();

        for (int a = 0; a < 3; a++) {
            List<ListRow<CellData>> source = null;
            if (a == 0) {
                source = tableHeader;
            }
            if (a == 1) {
                source = tableContent;
            }
            if (a == 2) {
                source = tableFooter;
            }

            for (int b = 0; source != null && b < source.size(); b++) {
                List<CellData> row = source.get(b);
                // Uses the same running row index as calculateRowHeights, so rowHeight must hold
                // one entry per grid row.
                RowData rowData = rowHeight.get(currentRowHeight);
                cellPositionH = cellSpacingH;
                int firstChild = childPositions.size();

                for (int c = 0; c < row.size(); c++) {
                    CellData cell = row.get(c);
                    ColumnData column = columnData.get(c);
                    float colWidth = column.size;

                    if (!cell.filled || cell.fillFinish) {
                        if (cell.reference != null) {
                            BoxView content = cell.reference.getContent();
                            CellPositionInfo info = new CellPositionInfo(content);
                            float cellWidth = colWidth;

                            if (cell.reference.getColspan() > 1) {
                                for (int i = 1; i < cell.reference.getColspan(); i++) {
                                    cellWidth += columnData.get(c + i).size + cellSpacingH;
                                }
                            }

                            // cellHeight starts with this row's height; a closing rowspan slot
                            // adds the heights and gaps of the earlier spanned rows.
                            int cellHeight = rowData.height;
                            int rowspan = cell.reference.getRowspan();

                            if (rowspan > 1) {
                                if (cell.fillFinish) {
                                    for (int i = 0; i < rowspan - 1; i++) {
                                        cellHeight += rowHeight.get(currentRowHeight - rowspan + i + 1).height
                                                + cellSpacingV;
                                    }
                                    // The cell is placed from its closing slot in the last row, so
                                    // y is set negative by the height above this row; adding
                                    // cellPositionV then puts the top on the first spanned row.
                                    // Rows of 30, 40 and 50 with spacing 2 give cellHeight 124, y
                                    // -74 and cellPositionV 76, so the top lands at 2.
                                    info.y = rowData.height - cellHeight;
                                } else {
                                    // The origin slot of a rowspan only advances x; the cell is
                                    // sized and placed later from its closing slot.
                                    cellPositionH += colWidth + cellSpacingH;
                                    continue;
                                }
                            }
                            if (content != null) {
                                content.setSize(cellWidth, cellHeight);
                                // Vertical alignment against the row baseline runs unless the
                                // content's Y-axis alignment is 7.0.
                                if (content.getAlignment(1) != 7.0F) {
                                    content.performLayoutVAlign(rowData.baseline);
                                }
                            }
                            // The offsets are added to what the info already holds, which for a
                            // rowspan includes the negative y set above.
                            info.x += cellPositionH;
                            info.y += cellPositionV;
                            info.width = (int)cellWidth;
                            info.rowPainter = cell.rowPainter;
                            info.columnPainter = column.painter;
                            childPositions.add(info);
                        }
                    }
                    // Every grid column advances x once, covered slots included, so cells after a
                    // colspan start at the right position.
                    cellPositionH += colWidth + cellSpacingH;
                }
                cellPositionV += rowData.height + cellSpacingV;
                currentRowHeight++;

                int last = childPositions.size() - 1;

                // In a right-to-left view a row with at least two placed cells is passed to
                // reverseOrder with its left edge and the right edge of its last cell.
                if (!view.isLTR() && last > firstChild) {

                    int startX = childPositions.get(firstChild).x;
                    PositionInfo lastInfo = childPositions.get(last);
                    reverseOrder(firstChild, last, startX, lastInfo.x + lastInfo.width);
                }

            }
        }

        // Includes the spacing above the first row, between the rows and after the last row.
        return cellPositionV;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preLayout() {
        // All grid and size lists are recreated, so none of their data carries over from an
        // earlier pass.
        columnData = new ArrayList<ColumnData>();
        rowHeight = new ArrayList<RowData>();
        tableHeader = new ArrayList<ListRow<CellData>>();
        tableContent = new ArrayList<ListRow<CellData>>();
        tableFooter = new ArrayList<ListRow<CellData>>();
        BorderCollapseValue collapseValue = StyleResolver.getAttributeValue(table.getElement(),
                AttributeFinder.BORDER_COLLAPSE);
        // Only collapse type 1 turns collapsing on; a missing value keeps borders separate.
        if (collapseValue != null && collapseValue.getCollapseType() == 1) {
            borderCollapse = true;
        } else {
            borderCollapse = false;
        }

        // Spacing is only read for separate borders; in collapse mode the spacing fields are left
        // as they are.
        if (!borderCollapse) {
            // A border attribute above -1 gives a default spacing of 2 on both axes before the
            // attributes below are read.
            if (table.getHTMLBorderValue() > -1) {
                cellSpacingV = 2;
                cellSpacingH = 2;
            }
            MultiIntegerValue spacingValues = StyleResolver.getAttributeValue(table.getElement(),
                    AttributeFinder.CELL_SPACING);
            if (spacingValues != null) {
                // One cellspacing value sets both axes; two or more values give horizontal then
                // vertical spacing.
                if (spacingValues.getValues().size() == 1) {
                    cellSpacingH = cellSpacingV = spacingValues.getValues().get(0).getInt();
                }
                if (spacingValues.getValues().size() >= 2) {
                    cellSpacingH = spacingValues.getValues().get(0).getInt();
                    cellSpacingV = spacingValues.getValues().get(1).getInt();
                }
            } else {
                // Without a cellspacing attribute, the border-spacing length, resolved against 1
                // and this table, sets both axes.
                LengthUnit borderSpacing = StyleResolver.getAttributeValue(table.getElement(),
                        AttributeFinder.BORDER_SPACING);
                if (borderSpacing != null) {
                    cellSpacingH = cellSpacingV = (int)borderSpacing.calculateValue(1, table);
                }
            }
        }

        // prepareTablePart must run before doATLpass1, since it builds the grid and the columnData
        // slots that pass reads.
        TableContainer tableContainer = table.getTableContainer();
        if (tableContainer.getHeader() != null) {
            prepareTablePart(tableContainer.getHeader(), tableHeader);
        }
        if (tableContainer.getBody() != null) {
            prepareTablePart(tableContainer.getBody(), tableContent);
        }
        if (tableContainer.getFooter() != null) {
            prepareTablePart(tableContainer.getFooter(), tableFooter);
        }

        constraints = new TreeSet<WidthConstraint>(new WidthConstraintComparator());

        // Each group's cells raise the minimum and maximum widths of their columns; header and
        // footer cells count like body cells.
        if (tableHeader.size() > 0) {
            doATLpass1(tableHeader);
        }
        if (tableContent.size() > 0) {
            doATLpass1(tableContent);
        }
        if (tableFooter.size() > 0) {
            doATLpass1(tableFooter);
        }

        minimumWidth = 0;
        preferredWidth = 0;

        // The table's minimum and preferred widths are the column sums of virtualMin and
        // virtualMax.
        for (ColumnData data : columnData) {
            minimumWidth += data.virtualMin;
            preferredWidth += data.virtualMax;
        }

        // Add the padding between the cells
        cellSpacingHtotal = cellSpacingH * (columnData.size() + 1);
        // cellSpacingHtotal is kept so adjustWidth and layoutWidth can take the spacing out again.
        minimumWidth += cellSpacingHtotal;
        preferredWidth += cellSpacingHtotal;

        // An absolute table width raises both widths to at least that value; a smaller absolute
        // width never lowers them.
        if (view.getWidthUnit() != null && view.getWidthUnit().isAbsolute()) {
            int widthValue = (int)view.getWidthUnit().calculateValue(0, view);
            if (minimumWidth < widthValue) {
                minimumWidth = widthValue;
            }
            if (preferredWidth < widthValue) {
                preferredWidth = widthValue;
            }
        }

        // ATL Pass #2
        List<TableColumnGroupInfo> colDescription = table.getTableContainer().getColDescription();

        // nextCol is the first grid column of the next colgroup; each group takes the larger of
        // its own span and the total span of its cols.
        if (colDescription != null) {
            int nextCol = 0;

            for (TableColumnGroupInfo group : colDescription) {
                int groupStart = nextCol;
                int groupEnd = nextCol;
                IntegerValue colSpanValue = StyleResolver.getAttributeValue(group.getSource(),
                        AttributeFinder.COL_SPAN_COL);
                // With a span on the colgroup, its width becomes one constraint per column, so
                // every column of the group gets the whole group width. The group's background is
                // given to its columns only inside this branch, when the group also has a non-auto
                // width.
                if (colSpanValue != null) {
                    // in the 'width' attribute a column group is considerated as
                    // one column we pick up all columns and create a virtual
                    // column and than switch all column to the same constraint
                    LengthUnit groupWidth = StyleResolver.getAttributeValue(group.getSource(),
                            AttributeFinder.WIDTH);
                    IBackgroundPainter painter = createPainter(group.getSource());

                    groupEnd = groupStart + colSpanValue.getInt();
                    if (groupWidth != null && !groupWidth.isAuto()) {
                        for (int c = groupStart; c < groupEnd; c++) {
                            addConstraintUnique(new WidthConstraint(groupWidth, c, c + 1));
                            if (painter != null) {
                                columnData.get(c).painter = painter;
                            }
                        }
                    }
                }

                // read the single columns of the group, each can have its own
                // width and background
                int colStart = groupStart;
                // Cols start at the group's first column; their constraints and painters follow
                // the group's, and a col painter replaces the group painter for its columns.
                for (TableColumnInfo colInfo : group.getColumns()) {
                    Element source = colInfo.getSource();
                    IntegerValue spanValue = StyleResolver.getAttributeValue(source,
                            AttributeFinder.COL_SPAN_COL);
                    int colSpan = 1;
                    if (spanValue != null) {
                        colSpan = spanValue.getInt();
                    }
                    LengthUnit colWidth = StyleResolver.getAttributeValue(colInfo.getSource(),
                            AttributeFinder.WIDTH);
                    // A col with span 3 and width 100px adds one fixed constraint over three
                    // columns, which applyConstraintFixed spreads over the auto columns among
                    // them.
                    if (colWidth != null && !colWidth.isAuto()) {
                        addConstraintUnique(new WidthConstraint(colWidth, colStart, colStart + colSpan));
                    }
                    IBackgroundPainter colPainter = createPainter(source);
                    if (colPainter != null) {
                        for (int i = colStart; i < colStart + colSpan; i++) {
                            columnData.get(i).painter = colPainter;
                        }
                    }

                    colStart += colSpan;
                }

                // A group with span 3 holding one col of span 1 still moves the next group three
                // columns on.
                nextCol = Math.max(colStart, groupEnd);
            }
        }

        // Cell width constraints come from the body rows only; header and footer cells affect
        // widths only through doATLpass1.
        for (int i = 0; i < tableContent.size(); i++) {
            List<CellData> rowList = tableContent.get(i);
            for (int j = 0; j < rowList.size(); j++) {
                CellData cell = fetchCell(rowList, j);
                // Covered slots are skipped, so a spanning cell adds its constraint once, from its
                // origin column.
                if (cell.filled) {
                    continue;
                }
                TableCellInfo cellInfo = cell.reference;
                if (cellInfo != null && cellInfo.getContent() != null && cellInfo.getContent() instanceof BlockView) {
                    LengthUnit widthUnit = ((BlockView)cellInfo.getContent()).getWidthUnit();
                    // Auto and asterisk widths add no constraint, and a width of type 1 with value
                    // 1 is skipped too.
                    if (widthUnit != null && !widthUnit.isAsterisk() && !widthUnit.isAuto()) {
                        if (widthUnit.getType() == 1 && widthUnit.getValue() == 1) {
                            continue;
                        }

                        // The range covers every column the cell spans; addConstraintUnique clips
                        // it to the column count.
                        int endIdx = j + cellInfo.getColspan();
                        // cell has its own width
                        addConstraintUnique(new WidthConstraint(widthUnit, j, endIdx));
                    }
                }
            }
        }
    }

    /**
     * @param source
     * @return
     */
    private IBackgroundPainter createPainter(Element source) {

        if (source == null) {
            return null;
        }

        ColorValue bgColor = StyleResolver.getAttributeValue(source, AttributeFinder.BACKGROUND_COLOR);
        UriValue bgImage = StyleResolver.getAttributeValue(source, AttributeFinder.BACKGROUND_IMAGE);
        // A painter is only created when the element has a non-transparent background color or a
        // background image other than none.
        if ((bgColor == null || bgColor.isTransparent()) && (bgImage == null || bgImage.isNone())) {
            return null;
        }

        return new BackgroundPainter(source, getView().getRenderContext());
    }

    /**
     * Add the given width constraint to the collection of constraints but ensure
     * that the constraint is valid and no other constraint exist with that are
     * equal.
     * 
     * @param constraint the constraint
     */
    private void addConstraintUnique(WidthConstraint constraint) {
        // A constraint starting past the last column is dropped and one ending past it is clipped.
        // Clipping happens before insertion because start and end feed the TreeSet ordering and
        // must not change once the constraint is in the set.
        if (constraint.start >= columnData.size()) {
            return;
        }
        if (constraint.end > columnData.size()) {
            constraint.end = columnData.size();
        }

        // An existing constraint with the same range and type is removed only when its amount is
        // not larger than the new one. The loop stops right after removing, since iterating a
        // TreeSet further after remove would throw ConcurrentModificationException.
        for (WidthConstraint otherConstraint : constraints) {
            if (otherConstraint.start == constraint.start && otherConstraint.end == constraint.end
                    && otherConstraint.type == constraint.type) {
                if (otherConstraint.amount.getValue() <= constraint.amount.getValue()) {
                    constraints.remove(otherConstraint);
                    break;
                }
            }

        }

        // The new constraint is added whenever it passed the range check, also when an existing
        // one with a larger amount stays in the set.
        constraints.add(constraint);
    }

    /**
     * Resolves the collapsed border of the edge between two horizontally adjacent cells. With both
     * flags false it compares the right edge of left with the left edge of right; a true flag uses
     * that cell's outer edge instead. Style 9 wins first, then the wider border, then the higher
     * style number, and a full tie goes to the left border.
     */
    private BorderDescription getWinningBorder(BoxView left, BoxView right, boolean leftMax, boolean rightMax) {
        BorderDescription border1;
        if (leftMax) {
            border1 = getBorder(left, true);
        } else {
            border1 = getBorder(left, false);
        }
        BorderDescription border2;
        if (rightMax) {
            border2 = getBorder(right, false);
        } else {
            border2 = getBorder(right, true);
        }

        // border1 is checked first, so when both sides have style 9 the left one wins.
        if (border1.style == 9) {
            return border1;
        }
        if (border2.style == 9) {
            return border2;
        }

        if (border2.width > border1.width) {
            return border2;
        }
        if (border2.width < border1.width) {
            return border1;
        }

        if (border2.style != border1.style) {
            return border2.style > border1.style ? border2 : border1;
        }

        return border1;
    }

    /**
     * The vertical counterpart of getWinningBorder: compares the bottom edge of top with the top
     * edge of bottom under the same rules, a tie going to the top border.
     */
    private BorderDescription getWinningBorderH(BoxView top, BoxView bottom, boolean topMax, boolean bottomMax) {
        BorderDescription border1;
        if (topMax) {
            border1 = getBorderH(top, true);
        } else {
            border1 = getBorderH(top, false);
        }
        BorderDescription border2;
        if (bottomMax) {
            border2 = getBorderH(bottom, false);
        } else {
            border2 = getBorderH(bottom, true);
        }
        if (border1.style == 9) {
            return border1;
        }
        if (border2.style == 9) {
            return border2;
        }

        if (border2.width > border1.width) {
            return border2;
        }
        if (border2.width < border1.width) {
            return border1;
        }

        if (border2.style != border1.style) {
            return border2.style > border1.style ? border2 : border1;
        }

        return border1;
    }

    /**
     * Reads the left or right border of a view; a TableBoxPainter reports its width through
     * getPaintInsets, any other box through its border insets, and the style always comes from
     * setBorderStyles.
     */
    private BorderDescription getBorder(BoxView view, boolean left) {
        BorderDescription result = new BorderDescription();

        IBoxPainter box = view.getBox();
        if (left) {
            result.style = box.setBorderStyles().left;
            if (box instanceof TableBoxPainter) {
                result.width = ((TableBoxPainter)box).getPaintInsets().left;
            } else {
                result.width = box.setBorderInsets().left;
            }
        } else {
            result.style = box.setBorderStyles().right;
            if (box instanceof TableBoxPainter) {
                result.width = ((TableBoxPainter)box).getPaintInsets().right;
            } else {
                result.width = box.setBorderInsets().right;
            }
        }
        result.source = view;
        return result;
    }

    /**
     * Same as getBorder for the top or bottom edge.
     */
    private BorderDescription getBorderH(BoxView view, boolean top) {
        BorderDescription result = new BorderDescription();

        IBoxPainter box = view.getBox();
        if (top) {
            result.style = box.setBorderStyles().top;
            if (box instanceof TableBoxPainter) {
                result.width = ((TableBoxPainter)box).getPaintInsets().top;
            } else {
                result.width = box.setBorderInsets().top;
            }
        } else {
            result.style = box.setBorderStyles().bottom;
            if (box instanceof TableBoxPainter) {
                result.width = ((TableBoxPainter)box).getPaintInsets().bottom;
            } else {
                result.width = box.setBorderInsets().bottom;
            }
        }
        result.source = view;
        return result;
    }

    /**
     * Auto layout table algorithm version 1
     * 
     * @param content
     */
    private void doATLpass1(List<ListRow<CellData>> content) {
        // rowCounter is local to this group, so the first row of the body or footer counts as a
        // top row here.
        int rowCounter = 0;

        for (List<CellData> row : content) {
            // The next row may come from the following group, so the bottom border of a group's
            // last row is resolved against the next group's first row.
            ListRow<CellData> nextRow = getNextRow(content, rowCounter);
            boolean lastRow = nextRow == null;

            for (int c = 0; c < row.size(); c++) {

                CellData cell = row.get(c);

                // Covered slots are not skipped: they reference the spanning cell, so its
                // performLayoutWidth runs for each covered slot and its border insets are set
                // again from that slot's neighbours.
                if (cell == null || cell.reference == null) {
                    continue;
                }

                BoxView content2 = cell.reference.getContent();

                if (content2 != null) {
                    // performLayoutWidth must run before the minimum and preferred spans are read
                    // below.
                    content2.performLayoutWidth();
                }
                // -------------------------------------------------------------------
                // Border collapse
                if (borderCollapse) {
                    /*
                     * Compute used border resolution
                     */

                    BorderDescription leftBo;
                    // The left edge is shared with the previous slot's cell; the first column or
                    // an empty neighbour gives a zero-width border owned by this cell, so the
                    // table's outer edges get no inset.
                    if (c != 0 && row.get(c - 1).reference != null) {
                        leftBo = getWinningBorder(row.get(c - 1).reference.getContent(), content2, false, false);
                    } else {
                        leftBo = new BorderDescription();
                        leftBo.source = content2;
                        leftBo.style = 0;
                        leftBo.width = 0;
                    }

                    BorderDescription rightBo;
                    if (c != row.size() - 1 && row.get(c + 1).reference != null) {
                        rightBo = getWinningBorder(content2, row.get(c + 1).reference.getContent(), false, false);
                    } else {
                        rightBo = new BorderDescription();
                        rightBo.source = content2;
                        rightBo.style = 0;
                        rightBo.width = 0;
                    }

                    BorderDescription topBo;
                    // The first row of this group gets a zero top border; when the slot above
                    // exists but is empty, the cell keeps its own top border.
                    if (rowCounter == 0) {
                        topBo = new BorderDescription();
                        topBo.source = content2;
                        topBo.style = 0;
                        topBo.width = 0;
                    } else {
                        List<CellData> topListRow = content.get(rowCounter - 1);
                        if (topListRow.size() > c && topListRow.get(c).reference != null) {
                            topBo = getWinningBorderH(topListRow.get(c).reference.getContent(), content2, false, false);
                        } else {
                            topBo = getBorderH(content2, true);
                        }
                    }
                    BorderDescription bottomBo;
                    if (lastRow) {
                        bottomBo = new BorderDescription();
                        bottomBo.source = content2;
                        bottomBo.style = 0;
                        bottomBo.width = 0;
                    } else {
                        // Likewise for the bottom: the table's last row gets zero, and an empty or
                        // missing slot below keeps the cell's own bottom border.
                        if (nextRow != null && nextRow.size() > c && nextRow.get(c).reference != null) {
                            bottomBo = getWinningBorderH(content2, nextRow.get(c).reference.getContent(), false, false);
                        } else {
                            bottomBo = getBorderH(content2, false);
                        }
                    }
                    // Each shared edge is split between its two cells: the cell on the right or
                    // below takes the rounded-up half, the cell on the left or above the
                    // rounded-down half. A winning width of 3 gives 1 to the left cell's right
                    // inset and 2 to the right cell's left inset, 3 in total.
                    cell.leftBorderSize = (int)Math.ceil(leftBo.width / 2f);
                    cell.rightBorderSize = (int)Math.floor(rightBo.width / 2f);
                    if (content2 != null) {
                        IBoxPainter box = content2.getBox();
                        box.setBorderInsets().left = cell.leftBorderSize;
                        box.setBorderInsets().right = cell.rightBorderSize;
                        box.setBorderInsets().top = (int)Math.ceil(topBo.width / 2f);
                        box.setBorderInsets().bottom = (int)Math.floor(bottomBo.width / 2f);

                        // A side whose winning border came from the neighbour keeps its inset but
                        // gets style 0, so a shared border is drawn only by the cell that won it.
                        if (leftBo.source != content2) {
                            box.setBorderStyles().left = 0;
                        }
                        if (rightBo.source != content2) {
                            box.setBorderStyles().right = 0;
                        }
                        if (topBo.source != content2) {
                            box.setBorderStyles().top = 0;
                        }
                        if (bottomBo.source != content2) {
                            box.setBorderStyles().bottom = 0;
                        }

                    }
                } else {
                    // With separate borders each cell keeps its own left and right border widths.
                    if (content2 != null) {
                        BorderDescription leftBo = getBorder(content2, true);
                        BorderDescription rightBo = getBorder(content2, false);
                        cell.leftBorderSize = leftBo.width;
                        cell.rightBorderSize = rightBo.width;
                    } else {
                        cell.leftBorderSize = 0;
                        cell.rightBorderSize = 0;
                    }
                }

                // -------------------------------------------------------------------

                if (!cell.filled) { // ignore filled cells except if need border
                    // Widths are taken only at a cell's origin slot, so a spanning cell is
                    // measured once.
                    int colspan = cell.reference.getColspan();

                    if (colspan == 1) {
                        if (content2 != null) {
                            // Minimum and preferred widths include the cell's padding and borders
                            // through getTotalWidthGain.
                            int min = (int)content2.getMinimumSpan(View.X_AXIS) + content2.getBox().getTotalWidthGain();
                            int pref = (int)content2.getPreferredSpan(View.X_AXIS)
                                    + content2.getBox().getTotalWidthGain();
                            LengthUnit widthUnit = content2.getWidthUnit();
                            ColumnData column = columnData.get(c);
                            if (column == null) {
                                column = new ColumnData();
                                columnData.set(c, column);
                            }

                            if (column.virtualMax < pref) {
                                column.virtualMax = pref;
                            }

                            // An absolute cell width raises the minimum to that width and sets
                            // virtualMax to the result, replacing any larger value; 80px on a cell
                            // with min 50 and pref 120 gives min 80 and virtualMax 80, while max
                            // still becomes at least 120.
                            if (widthUnit != null && widthUnit.isAbsolute()) {
                                int abs = (int)widthUnit.getValue();
                                min = abs > min ? abs : min;
                                column.virtualMax = min;
                            }

                            // min, max and virtualMin only grow, so a column ends with the largest
                            // values of its single-column cells.
                            column.min = column.min < min ? min : column.min;
                            column.max = column.max < pref ? pref : column.max;
                            column.virtualMin = column.virtualMin < min ? min : column.virtualMin;

                        } else {
                            ColumnData column = columnData.get(c);
                            if (column == null) {
                                column = new ColumnData();
                                columnData.set(c, column);
                            }
                        }
                    } else {
                        if (content2 != null) {
                            int min = (int)content2.getMinimumSpan(View.X_AXIS) + content2.getBox().getTotalWidthGain();
                            int pref = (int)content2.getPreferredSpan(View.X_AXIS)
                                    + content2.getBox().getTotalWidthGain();
                            // A spanning cell compares its own widths with the virtual widths of
                            // its columns plus the spacing between them.
                            int sumMin = 0;
                            int sumMax = 0;
                            for (int i = 0; i < colspan; i++) {
                                ColumnData column = columnData.get(c + i);
                                if (column == null) {
                                    column = new ColumnData();
                                    columnData.set(c + i, column);
                                }
                                sumMin += column.virtualMin;
                                sumMax += column.virtualMax;
                            }
                            sumMin += (colspan - 1) * cellSpacingH;
                            sumMax += (colspan - 1) * cellSpacingH;
                            // A shortfall is split evenly by integer division, dropping the
                            // remainder: min 100 over two columns of 40 with spacing 2 leaves 18,
                            // so each gets 9. Only the virtual values change, so layoutWidth,
                            // which sizes columns from min and max, does not see this share.
                            if (min > sumMin) {
                                int extra = min - sumMin;
                                for (int i = 0; i < colspan; i++) {
                                    columnData.get(c + i).virtualMin += (extra / colspan);
                                }
                            }
                            if (pref > sumMax) {
                                int extra = pref - sumMax;
                                for (int i = 0; i < colspan; i++) {
                                    columnData.get(c + i).virtualMax += (extra / colspan);
                                }
                            }
                        } else {
                            for (int i = 0; i < colspan; i++) {
                                ColumnData column = columnData.get(c + i);
                                if (column == null) {
                                    column = new ColumnData();
                                    columnData.set(c + i, column);
                                }
                            }
                        }

                    }
                }
            }
            rowCounter++;
        }
    }

    /**
     * Returns the row after rowCounter in the same group, else the first row of the next non-empty
     * group in header, body, footer order, or null after the footer. Groups are matched by
     * identity against the fields.
     */
    private ListRow<CellData> getNextRow(List<ListRow<CellData>> content, int rowCounter) {
        if (rowCounter < content.size() - 1) {
            return content.get(rowCounter + 1);
        }

        if (content == tableHeader) {
            if (tableContent.size() > 0) {
                return tableContent.get(0);
            }
            if (tableFooter.size() > 0) {
                return tableFooter.get(0);
            }
        }
        if (content == tableContent && tableFooter.size() > 0) {
            return tableFooter.get(0);
        }
        return null;
    }

    /**
     * Prepare the content in the {@link TableRowGroup} to be layouted.
     * 
     * @param part the {@link TableRowGroup} containing all row and cell informations.
     * @param content The list containing all informations. Here are the cell layout
     *            informations stored for each cell.
     */
    private void prepareTablePart(TableRowGroup part, List<ListRow<CellData>> content) {
        int cellcounter = 0;
        int rowCounter = 0;

        // maxCols is the largest number of valid cells in any row of this group.
        int maxCols = 0;

        for (TableRowInfo row : part.getRows()) {
            maxCols = Math.max(maxCols, row.countValidCells());
        }

        for (TableRowInfo row : part.getRows()) {
            cellcounter = 0;
            // fetchLine creates the row when it does not exist yet; rows already reached by a
            // rowspan from above exist here.
            ListRow<CellData> listRow = fetchLine(content, rowCounter);
            listRow.painter = createPainter(row.getSource());
            List<TableCellInfo> cells = row.getCells();
            // A row with fewer cells than the widest row, at least one cell and some error cells
            // gets its last cell stretched to the full width: maxCols 4 and 3 cells make its
            // colspan 2. This changes the TableCellInfo itself.
            if (cells.size() < maxCols && cells.size() > 0 && row.countErrorCells() > 0) {
                cells.get(cells.size() - 1).setColspan(maxCols - cells.size() + 1);
            }
            for (TableCellInfo cellInfo : cells) {
                CellData listCell = fetchCell(listRow, cellcounter);

                // Slots already taken by a cell or covered by an earlier span are skipped;
                // fetchCell appends slots as needed, so the loop ends on a free slot. Skipped
                // slots get this row's painter unless they already have one.
                while (listCell == null || listCell.filled || listCell.reference != null) {
                    if (listCell != null && listCell.rowPainter == null) {
                        listCell.rowPainter = listRow.painter;
                    }
                    cellcounter++;
                    listCell = fetchCell(listRow, cellcounter);
                }

                if (listCell.rowPainter == null) {
                    listCell.rowPainter = listRow.painter;
                }
                listCell.filled = false;
                listCell.reference = cellInfo;
                // The cell content is prepared before any width pass reads its spans.
                if (cellInfo.getContent() instanceof BlockView) {
                    ((BlockView)cellInfo.getContent()).performPreLayout();
                }
                // Every slot the cell covers, its origin included, is marked filled, pointed at
                // the cell and given the origin row's painter; fillFinish goes to the first column
                // of the last spanned row. A rowspan reaching past the group's last row adds rows
                // to it.
                if (cellInfo.getRowspan() > 1 || cellInfo.getColspan() > 1) {
                    for (int rowspan = 0; rowspan < cellInfo.getRowspan(); rowspan++) {
                        ListRow<CellData> listRow2 = fetchLine(content, rowCounter + rowspan);

                        for (int colspan = 0; colspan < cellInfo.getColspan(); colspan++) {
                            CellData listCell2 = fetchCell(listRow2, cellcounter + colspan);

                            listCell2.filled = true;
                            listCell2.reference = cellInfo;
                            listCell2.rowPainter = listRow.painter;
                            if (colspan == 0) {
                                if (rowspan == cellInfo.getRowspan() - 1) {
                                    listCell2.fillFinish = true;
                                }
                            }
                        }
                    }
                }
                // The loop above also marked the origin as filled, so it is cleared again to keep
                // the origin measurable.
                listCell.filled = false;
                cellcounter++;
            }
            rowCounter++;
        }
    }

    /**
     * Returns the slot at cellcounter, appending empty slots as needed; columnData grows with null
     * entries so it is at least as long as the widest row.
     */
    private CellData fetchCell(List<CellData> listRow2, int cellcounter) {
        while (listRow2.size() <= cellcounter) {
            listRow2.add(new CellData());
            if (columnData.size() < listRow2.size()) {
                columnData.add(null);
            }
        }
        return listRow2.get(cellcounter);
    }

    /**
     * Returns the row at rowCounter, appending empty rows as needed; rowHeight gets null
     * placeholders up to this group's row count until calculateRowHeights clears it.
     */
    private ListRow<CellData> fetchLine(List<ListRow<CellData>> content, int rowCounter) {

        while (content.size() <= rowCounter) {
            content.add(new ListRow<CellData>());
            if (rowHeight.size() < content.size()) {
                rowHeight.add(null);
            }
        }

        return content.get(rowCounter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int adjustWidth() {

        // This local width shadows the field; the result reaches layoutWidth through widthMax and
        // widthPref, not through the field width.
        int width = 0;

        LengthUnit widthUnit = view.getWidthUnit();
        // A set table width is the target: absolute lengths are used as they are, other units are
        // resolved against the parent's current layout width, which requires the parent to be
        // ILayouted.
        if (widthUnit != null && !widthUnit.isAuto()) { // manage width attribute
            int widthValue;
            if (widthUnit.isAbsolute()) {
                widthValue = Math.round(widthUnit.getValue());
            } else {
                widthValue = Math.round(
                        widthUnit.calculateValue(((ILayouted)view.getParent()).getLayout().getCurrentWidth(), view));
            }
            width = widthValue;

            // Spacing and the table's own border and padding are removed so the value counts
            // column widths only; 500px with 3 columns, spacing 2 and a 1px border each side gives
            // 490.
            width -= cellSpacingHtotal;
            width -= view.getBox().getLeftBorderPadding() + view.getBox().getRightBorderPadding();

            // With a set width the preferred width equals it, replacing the value layoutWidth set
            // before this call.
            widthPref = width;

        } else { // manage width inside parents container
            // Without a set width the table uses the parent block's current width, or its own
            // content width when the parent is not a BlockView; widthPref keeps its earlier value.
            int w;
            if (view.getParent() != null && view.getParent() instanceof BlockView) {
                w = ((BlockView)view.getParent()).getLayout().getCurrentWidth();
            } else {
                w = view.getContentWidth();
            }

            width = w;
            width -= getView().getBox().getTotalWidthGain();
            width -= cellSpacingHtotal;
            width -= view.getBox().getLeftBorderPadding() + view.getBox().getRightBorderPadding();
        }

        // width and widthPref are raised to the summed column minimums, so columns never have to
        // be narrower than their content allows.
        if (width < minimumWidth - cellSpacingHtotal) {
            width = minimumWidth - cellSpacingHtotal;
        }
        if (widthPref < minimumWidth - cellSpacingHtotal) {
            widthPref = minimumWidth - cellSpacingHtotal;
        }
        // widthMax caps every later scaling step in layoutWidth.
        widthMax = width;

        return width;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("null")
    public void layoutWidth() {
        // The preferred width starts as preferredWidth from preLayout without the spacing;
        // adjustWidth may replace it.
        widthPref = preferredWidth - cellSpacingHtotal;
        adjustWidth();

        width = 0;

        // Each column starts at its minimum; constraints and scale work from there.
        for (ColumnData cd : columnData) {
            cd.size = cd.min;
        }

        // Fixed constraints are applied in the set's order before any scaling.
        for (WidthConstraint wc : constraints) {
            if (wc.type == CELL_TYPE_FIXED) {
                applyConstraintFixed(wc);
            }
        }

        // second pass
        scale(0);

        // relativeChange sums the fractions of single-column relative constraints, counting each
        // column once: the first constraint met for a column in the set's order wins.
        float relativeChange = 0;
        boolean[] constraintApplied = new boolean[columnData.size()];

        // calc extra space for relative columns
        for (WidthConstraint wc : constraints) {
            if (wc.type == CELL_TYPE_RELATIVE) {
                if (wc.end - wc.start <= 1 && !constraintApplied[wc.start]) { // apply only on single cell
                    constraintApplied[wc.start] = true;
                    relativeChange += wc.amount.getValue();
                }
            }

        }
        // allRelativeCaptured stays true only when every column has a relative constraint;
        // sumNotRelatvie is the current size of the other columns.
        boolean allRelativeCaptured = true;
        float sumNotRelatvie = 0;

        for (int a = 0; a < constraintApplied.length; a++) {
            if (!constraintApplied[a]) {
                allRelativeCaptured = false;
                sumNotRelatvie += columnData.get(a).size;
            }

        }

        float cappedChange = relativeChange;
        // When the fractions reach 1 while other columns remain, the fraction is capped at 0.99 so
        // the formula below stays finite.
        if (!allRelativeCaptured && relativeChange >= 1) {
            // safety net some to lesser some % than can cause infinite extra space
            cappedChange = 0.99f;
        }
        if (!allRelativeCaptured) {
            // This equals sumNotRelatvie / (1 - cappedChange), the width in which the other
            // columns take what the fractions leave; 300 px of other columns with 0.25 relative
            // gives 300 + 400 * 0.25 = 400.
            int calcWidth = (int)(sumNotRelatvie + (sumNotRelatvie / (1 - cappedChange)) * cappedChange);
            if (calcWidth > widthPref) {
                widthPref = calcWidth;
                if (widthPref > widthMax) {
                    widthPref = widthMax;
                }
            }
        }

        // Each relative column may raise widthPref to the width at which its fraction equals its
        // maximum content width; the loop stops once widthMax is reached.
        for (WidthConstraint wc : constraints) {
            if (wc.type == CELL_TYPE_RELATIVE) {
                if (wc.end - wc.start <= 1) { // apply only on single cell

                    int i = getConstraintUpscaleValue(wc, relativeChange, sumNotRelatvie, allRelativeCaptured);
                    if (i > widthPref) {
                        widthPref = i;
                        if (widthPref > widthMax) {
                            widthPref = widthMax;
                            break;
                        }
                    }
                }
            }
        }

        // Relative columns then get their fraction of the final widthPref.
        for (WidthConstraint wc : constraints) {
            if (wc.type == CELL_TYPE_RELATIVE) {
                if (wc.end - wc.start <= 1) { // apply only on single cell

                    applyConstraintSingleRelative(wc, relativeChange, sumNotRelatvie, allRelativeCaptured);
                }
            }
        }
        // A last scale brings the column sum to widthPref; the spacing is added back for the
        // view's width.
        scale(widthPref);
        setCurrentWidth(width + cellSpacingHtotal);
        view.setContentWidth(width + cellSpacingHtotal);

    }

    /**
     * Returns the table width at which this column's fraction equals its max, or -1 for a
     * constraint that is not single-column relative or has value 1. Normalised fractions 0.25 and
     * 0.25 become 0.5 each, so a column with max 100 asks for 200; an unnormalised 0.25 asks for
     * 400.
     */
    private int getConstraintUpscaleValue(WidthConstraint wc, float relativeChange,
            float sumNotRelatvie, boolean allRelativeCaptured) {

        if (wc.type != CELL_TYPE_RELATIVE) {
            return -1;
        }
        if (wc.end - wc.start > 1) {
            return -1;
        }
        float value = wc.amount.getValue();
        if (value == 1) {
            return -1;
        }

        // Fractions are divided by their sum when every column is relative or when they add up to
        // 1 or more; otherwise they are used as given.
        if (!allRelativeCaptured) {
            if (relativeChange >= 1) {
                value = value / relativeChange;
            }
        } else {
            value = value / relativeChange;
        }

        return Math.round(columnData.get(wc.start).max / value);
    }

    /**
     * Sets the column of a single-column relative constraint to its fraction of widthPref and
     * marks it relative; widthPref 400 and 0.25 give 100.
     */
    private void applyConstraintSingleRelative(WidthConstraint wc, float relativeChange,
            float sumNotRelatvie, boolean allRelativeCaptured) {

        if (wc.type != CELL_TYPE_RELATIVE) {
            return;
        }
        if (wc.end - wc.start > 1) {
            return;
        }
        float value = wc.amount.getValue();
        if (value == 1) {
            return;
        }
        float w = widthPref;

        // When some columns are not relative the fraction is used unchanged, even when the
        // fractions add up to 1 or more; only the all-relative case divides by the sum.
        if (!allRelativeCaptured) {
            if (relativeChange >= 1) {
                w = w;
            }
        } else {
            value = value / relativeChange;
        }

        ColumnData cd = columnData.get(wc.start);
        int calculatedWith = Math.round(w * value);

        // A result at or below min leaves the size as it is, but the type is still set.
        if (calculatedWith > cd.min) {
            cd.size = calculatedWith;
        }
        cd.type = CELL_TYPE_RELATIVE;

    }

    /**
     * Grows the columns of a fixed constraint to its width. A single column is marked fixed and
     * raised to the amount, with width tracking the change. Over several columns the shortfall
     * against their current sizes is split evenly among the auto columns: 300px over an auto
     * column of 100 and a fixed one of 80 leaves 120, so the auto column becomes 220.
     */
    private void applyConstraintFixed(WidthConstraint wc) {

        if (wc.type != CELL_TYPE_FIXED) {
            return;
        }

        if (columnData == null || columnData.size() == 0) {

            return;
        }

        int quantity = (int)wc.amount.getValue();

        if (wc.end - wc.start == 1) {
            ColumnData colData = columnData.get(wc.start);
            int oldSize = colData.size;
            colData.type = wc.type;
            if (oldSize < quantity) {
                width += quantity - oldSize;
                colData.size = quantity;
            }

        } else {
            int cellNumber = 0;
            for (int a = wc.start; a < wc.end; a++) {
                ColumnData colData = columnData.get(a);
                if (colData.type == CELL_TYPE_AUTO) {
                    cellNumber++;
                }
                quantity -= colData.size;
            }

            // The division runs only for auto columns, so cellNumber is at least 1 whenever it is
            // used; with no auto column in the range nothing grows.
            if (quantity > 0) { // expansion
                width += quantity;
                for (int a = wc.start; a < wc.end; a++) {
                    if (columnData.get(a).type == CELL_TYPE_AUTO) {
                        int current = columnData.get(a).size;
                        columnData.get(a).size = current + quantity / cellNumber;
                    }
                }
            }

            // width is rebuilt as the sum of all sizes so later steps start from the real total.
            width = 0;
            for (ColumnData data : columnData) { // recalc size for update
                width += data.size;
            }

        }
    }

    /**
     * Moves the column sum toward a target: maxSize when positive, else widthPref, never above
     * widthMax. The difference goes to the column types in order auto, fixed, relative; growth
     * fills columns toward their max, then spreads by distance from max, then evenly, and
     * shrinking never goes below a column's min.
     */
    private void scale(int maxSize) {
        width = 0;

        for (ColumnData data : columnData) { // recalc size for update
            width += data.size;
        }

        int max = widthPref;
        // Nothing changes when the sum is at least widthPref and below widthMax, unless an
        // explicit maxSize differs from it.
        if (width >= widthPref && width < widthMax && (maxSize == 0 || maxSize == width)) {
            return;
        }

        if (width < widthPref) {
            max = widthPref;
        }

        // An explicit maxSize replaces widthPref as the target; both are capped by widthMax.
        if (maxSize > 0) {
            max = maxSize;
        }

        if (max > widthMax) {
            max = widthMax;
        }

        int diffSize = max - width;

        if (diffSize == 0) {
            return;
        }

        int columns[] = new int[3];
        int maxs[] = new int[3];
        int counter[] = new int[3];
        int current[] = new int[3];

        for (ColumnData data : columnData) {
            // Sizes below min are raised first; the per-type sums of size, max, min and count use
            // the type as array index.
            if (data.size < data.min) {
                data.size = data.min;
            }
            current[data.type] += data.size;
            maxs[data.type] += data.max;
            columns[data.type] += data.min;
            counter[data.type]++;
        }
        // When only fixed columns have non-zero maxima and the sum is below widthMax, the sizes
        // are left as they are.
        if (width < widthMax && maxs[CELL_TYPE_AUTO] == 0 && maxs[CELL_TYPE_RELATIVE] == 0
                && maxs[CELL_TYPE_FIXED] > 0) {
            return;
        }

        for (int counterType = 0; counterType <= CELL_TYPE_RELATIVE; counterType++) {
            int colNumbers = counter[counterType];
            if (colNumbers <= 0) {
                if (diffSize == 0) {
                    break;
                }
                continue;
            }

            // When growing, each type is offered the whole remaining difference. When shrinking,
            // it takes at most what its columns can lose before reaching min: shrinking by 50 with
            // auto columns at 200 and minimums of 170 gives -30 here and leaves -20 for the next
            // type.
            int currentDiff = 0;
            if (diffSize > 0) {
                currentDiff = diffSize;
            } else {
                int sizeDiff = (columns[counterType] - current[counterType]);
                currentDiff = sizeDiff > diffSize ? sizeDiff : diffSize;
            }

            diffSize -= currentDiff;
            width += currentDiff;

            int cellsLeft = colNumbers;

            // extraSpace is how far this type's columns are below their maxima in total.
            int extraSpace = (maxs[counterType] - current[counterType]);

            // Growth first fills columns toward max in proportion to their room: 60 pixels for
            // columns with room 100 and 50 gives ratio 0.4, so they grow by 40 and 20. When the
            // room is smaller than the need, each column is raised to its max.
            if (currentDiff > 0 && extraSpace > 0) {
                float pixelPerPixel = 0;
                if (extraSpace < currentDiff) {
                    pixelPerPixel = 1;
                } else {
                    pixelPerPixel = (float)currentDiff / extraSpace;
                }
                for (ColumnData data : columnData) {
                    if (data.type == counterType && maxs[counterType] > 0) {
                        int minSpaceColumn = (data.max - data.size);
                        if (minSpaceColumn <= 0) {
                            continue;
                        }
                        int spaceToAdd = Math.round(minSpaceColumn * pixelPerPixel);

                        currentDiff -= spaceToAdd;
                        data.size += spaceToAdd;
                        cellsLeft--;
                    }
                }
            }

            cellsLeft = colNumbers;
            int remainingDiff = currentDiff;
            // absolute scale
            if (currentDiff != 0 && counterType < CELL_TYPE_RELATIVE) {
                // For the auto and fixed types a rest is spread in proportion to each column's
                // distance from max, with the total distance measured over the columns of every
                // type, never going below min.
                extraSpace = 0;

                for (ColumnData data : columnData) {
                    extraSpace += Math.abs(data.size - data.max);
                }
                for (ColumnData data : columnData) {
                    if (data.type == counterType && maxs[counterType] > 0) {
                        int absoluteSize = (Math.abs(data.size - data.max));
                        int toAdd = Math.round(remainingDiff * (absoluteSize / (float)extraSpace));
                        if (toAdd < data.min - data.size) {
                            toAdd = data.min - data.size;
                        }
                        currentDiff -= toAdd;
                        data.size += toAdd;
                        cellsLeft--;
                    }
                }
            }

            // A rest of more than 2 pixels either way is split evenly over the type's columns,
            // again not going below min; a smaller rest is kept.
            if (Math.abs(currentDiff) > 2) {
                cellsLeft = colNumbers;
                for (ColumnData data : columnData) {
                    if (data.type == counterType) {
                        int add = currentDiff / cellsLeft;
                        if (add < data.min - data.size) { // no space to less as minimum
                            add = data.min - data.size;
                        }
                        currentDiff -= add;
                        data.size += add;
                        cellsLeft--;
                    }
                }
            }
            // A positive rest goes to the last grid column, whatever its type.
            if (currentDiff > 0) {
                columnData.get(columnData.size() - 1).size += currentDiff;
            }
            if (diffSize == 0) {
                break;
            }
        }
        // Growth still left after all types is split evenly over all columns by integer division.
        if (diffSize > 0) {
            for (ColumnData data : columnData) {
                data.size += diffSize / columnData.size();
            }
            diffSize = 0;
        }

        // recalc size for update
        width = max - diffSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        Shape shape = null;
        Rectangle alloc = a.getBounds();
        // Only a view with visibility 0 maps positions; any other visibility throws
        // BadLocationException.
        if (view.getVisibility() == 0) {
            // Cell offsets in childPositions are relative to the content origin, which lies inside
            // the table's insets and below its vertical content offset.
            final int x = alloc.x + view.getLeftInset();
            int y = alloc.y + view.getTopInset();
            y += view.getContentVerticalOffset();

            // Check cells
            boolean found = false;
            for (PositionInfo child : getChildren()) {
                if (child.view == null) {
                    continue;
                }

                int start = child.view.getStartOffset();
                int end = child.view.getEndOffset();

                // With forward bias a cell's last offset belongs to the next cell, with backward
                // bias its first offset to the previous one, so a boundary position maps to one
                // cell.
                if (b == Position.Bias.Forward) {
                    end--;
                } else {
                    start++;
                }

                if (start > pos || end < pos) {
                    continue;
                }

                // The first matching cell answers with its own modelToView inside its placed
                // bounds; null is returned when no cell holds the position.
                alloc.x = child.x + x;
                alloc.y = child.y + y;
                alloc.width = child.view.getOuterWidth();
                alloc.height = child.view.getOuterHeight();
                shape = child.view.modelToView(pos, alloc, b);

                found = true;
                break;
            }

            if (!found) {
                return null;
            }
        } else {
            throw new BadLocationException("Location is within a unvisible Element", pos);
        }
        return shape;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        int pos = -1;
        Rectangle alloc = a.getBounds();

        // The point is tested against each cell's outer bounds in child order; the first hit
        // answers, and -1 means no cell was hit or the table is not visible.
        if (view.getVisibility() == 0) {
            final int x2 = alloc.x + view.getLeftInset();

            int y2 = alloc.y + view.getTopInset();
            y2 += view.getContentVerticalOffset();

            // Check cells
            for (PositionInfo child : getChildren()) {
                if (child.view == null) {
                    continue;
                }

                alloc.x = child.x + x2;
                alloc.y = child.y + y2;
                alloc.width = child.view.getOuterWidth();
                alloc.height = child.view.getOuterHeight();

                if (alloc.contains(new Point2D.Float(x, y))) {
                    pos = child.view.viewToModel(x, y, alloc, bias);
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void predictWidth(int width) {
        // Only stores the width; column sizes are not recomputed until layoutWidth runs.
        this.width = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewPositionInfo getViewForPosition(Point pos, Rectangle alloc) {
        ViewPositionInfo info = null;
        Rectangle b = alloc.getBounds();
        if (view.getVisibility() == 0) {
            final int x = b.x + view.getLeftInset();
            int y = b.y + view.getTopInset();
            y += view.getContentVerticalOffset();

            for (PositionInfo child : getChildren()) {
                // Children without a view only get bounds from their stored size; the check below
                // never selects them.
                if (child.view == null) {
                    b.setBounds(child.x + x, child.y + y, child.width,  child.height);
                }else{
                    b.setBounds(child.x + x, child.y + y, child.view.getOuterWidth(),  child.view.getOuterHeight());
                }

                if (b.contains(pos) && child.view != null) {
                    info = child.view.getViewForPosition(pos, b);
                    // When the cell has no deeper view at the point, the cell itself is returned
                    // with its bounds; a table that is not visible or a point outside every cell
                    // gives null.
                    if (info == null) {
                        return new ViewPositionInfo(b, child.view);
                    }
                    break;
                }
            }
        }
        return info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle getSpan() {
        // This is the rectangle layout fills, so callers see it change on the next layout call.
        return span;
    }

    /**
     * @return true if the table borders are collapsed
     */
    public boolean isBorderCollapse() {
        return borderCollapse;
    }

    /**
     * Does nothing; cells are vertically aligned in applyRowHeights through performLayoutVAlign
     * with the row baseline.
     */
    @Override
    public void layoutVerticalAlign(final int width, final int height) {
    }
}
