package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import java.util.ArrayList;
import java.util.Iterator;

class XlsFormatHandler extends CrossTab {

    boolean autoFit;
    /**
     * Static, so every instance shares this value.
     */
    static boolean negativeParenthesesUsed = false;
    int currentSection2 = -1;
    private IntList rowHeights;
    private IntObjectMap positionMap2;
    private IntList groupRows;
    private IntArrayList pendingSpans;
    private int blockCount = 0;
    private IntList columnStops;
    private IntList columnBreaks;
    private int columnLimit;
    private transient StringBuffer textBuffer2;
    private ObjectList sectionRows;
    private ObjectList cells2;
    private ArrayList imageCells;
    /**
     * Three containers; addToContainer and removeFromContainer take an index from 0 to 2.
     */
    private ObjectList[] cellContainers = new ObjectList[3];
    private transient SectionRow firstSectionRow;
    /**
     * 255 is a start value that computeCellBounds lowers to the smallest start column.
     */
    private int columnShift = 255;
    private int lastColumn2;
    private int firstRow2 = 255;
    private int lastRow2;
    private transient LayoutCell[][] layoutCells;
    private transient LayoutGrid[][] horizontalEdges;
    private transient LayoutGrid[][] layoutGridsAlt;

    /**
     * index is the source position. endPos collects the flags of the edges that use the row, and
     * startPos is the grid row assigned during layout.
     */
    static class SectionRow {
        private int index;
        private int startPos;
        private int endPos;
        private int delta;
        private int cumulativeDelta;

        SectionRow(int i) {
            index = i;
        }
    }

    static class BorderAdornmentArray {
        private int[] leftStyles;
        private int[] leftColors;
        private int[] rightStyles;
        private int[] colorIds;
        private int count;
        private int lastIndex;
        private int lastCount;
        private int bottomStyle;
        private int bottomColor;
        private boolean hasLeft = false;
        private boolean hasRight = false;

        /**
         * Arrays are kept when big enough, so they may be longer than count. Only the first i
         * slots are reset: styles to 0 and colors to -1.
         */
        private void allocate(int i) {
            if (leftStyles == null || leftStyles.length < i) {
                leftStyles = new int[i];
                leftColors = new int[i];
                rightStyles = new int[i];
                colorIds = new int[i];
            }

            for(int idx = 0; idx < i; ++idx) {
                leftStyles[idx] = 0;
                leftColors[idx] = -1;
                rightStyles[idx] = 0;
                colorIds[idx] = -1;
            }

            count = i;
        }
    }

    /**
     * A nested renderer shares its parent's sectionRows and creates it there if needed. Only the
     * top level clears the list and firstSectionRow.
     */
    private void clearCellBuffers() {
        if (nestingLevel != 0) {
            if (((XlsFormatHandler) getParentRenderer()).sectionRows == null) {
                ((XlsFormatHandler) getParentRenderer()).sectionRows = new ObjectList();
            }
            sectionRows = ((XlsFormatHandler) getParentRenderer()).sectionRows;
        }
        else {
            sectionRows.clear();
            firstSectionRow = null;
        }
    }

    /**
     * Only the top level clears the cell lists.
     */
    private void clearCellLists() {
        if (nestingLevel == 0) {
            cells2.clear();
            if (imageCells != null) {
                imageCells.clear();
            }
        }
    }

    /**
     * Numbers the rows into grid rows. A row whose edges are all tops is folded into the kept row
     * before it when that row's edges are all bottoms and they lie less than 150 apart. A fold
     * happens only when reassignRowCells moves at least one cell, and then the row is removed.
     * When flag is set, the index of each kept row is appended to rowHeights.
     */
    private void evaluateSummaryFormulas(boolean flag) {
        SectionRow sectionRow = null;
        int i = -1;

        for (int i1 = 0; i1 < sectionRows.size(); i1++) {
            SectionRow sectionRow1 = (SectionRow)sectionRows.elementAt(i1);

            // endPos holds OR-ed flags, so the exact tests for 2 and 1 reject any row that mixes
            // tops and bottoms, including the 7 used for marker cells. sectionRow stays on the
            // last kept row, so several following rows can fold into it. Rows at 1000 (bottom
            // only) and 1100 (top only) fold; rows at 1000 and 1150 do not.
            if (i1 != 0 && sectionRow.endPos == 2 && sectionRow1.endPos == 1 && sectionRow1.index > sectionRow.index && sectionRow1.index - sectionRow.index < 150 && reassignRowCells(sectionRow1, sectionRow)) {
                // Step back so the element that moved into slot i1 is not skipped.
                sectionRows.removeElementAt(i1--);
            }
            else {
                ++i;
                if (flag) {
                    rowHeights.addElement(sectionRow1.index);
                }

                // startPos is the zero-based grid row, and only kept rows advance it.
                sectionRow1.startPos = i;
                sectionRow = sectionRow1;
            }
        }
    }

    /**
     * Moves every text cell edge that points at sectionRow over to sectionRow2. Image cells are
     * checked first, so if one uses sectionRow it returns false without changing anything. It also
     * returns false when no cell refers to the row, and the caller then keeps it.
     */
    private boolean reassignRowCells(SectionRow sectionRow, SectionRow sectionRow2) {
        boolean verify = false;
        int i;
        if (imageCells != null) {
            for(i = 0; i < imageCells.size(); ++i) {
                VCell vCell = (VCell)imageCells.get(i);
                if (vCell.topSection == sectionRow) {
                    return false;
                }

                if (vCell.bottomSection == sectionRow) {
                    return false;
                }
            }
        }

        for(i = 0; i < cells2.size(); ++i) {
            ElementCell elementCell = (ElementCell)cells2.elementAt(i);
            if (elementCell.topSection == sectionRow) {
                elementCell.topSection = sectionRow2;
                verify = true;
            }

            if (elementCell.bottomSection == sectionRow) {
                elementCell.bottomSection = sectionRow2;
                verify = true;
            }
        }

        return verify;
    }

    private boolean hasSingleSection() {
        if (sectionRows != null && sectionRows.size() == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unlike evaluateSummaryFormulas this keeps every row. A folded row takes the previous row's
     * index and startPos, so both map to one grid row. sectionRow then points at the folded row,
     * whose flags are 1, so the next row cannot fold into it.
     */
    private void buildRowLayout() {
        SectionRow sectionRow = null;
        int i = -1;

        int i1;
        SectionRow sectionRow1;
        for(i1 = 0; i1 < sectionRows.size(); ++i1) {
            sectionRow1 = (SectionRow)sectionRows.elementAt(i1);
            if (i1 != 0 && sectionRow.endPos == 2 && sectionRow1.endPos == 1 && sectionRow1.index > sectionRow.index && sectionRow1.index - sectionRow.index < 150) {
                sectionRow1.index = sectionRow.index;
            }
            else {
                ++i;
                rowHeights.addElement(sectionRow1.index);
            }

            sectionRow1.startPos = i;
            sectionRow = sectionRow1;
        }

        for(i1 = 0; i1 < cells2.size(); ++i1) {
            computeCellBounds((ElementCell)cells2.elementAt(i1));
        }

        if (imageCells != null) {
            Iterator iterator = imageCells.iterator();

            while(iterator.hasNext()) {
                VCell vCell = (VCell)iterator.next();
                computeCellBounds(vCell);
            }
        }

        // Rows at 0, 300 and 600 get startPos 0, 1 and 2, so lastRow2 is 2 with two bands of
        // cells. A single row gives 0, which is raised to 1 so the arrays get at least one row.
        firstRow2 = 0;
        lastRow2 = i;
        if (lastRow2 == 0) {
            lastRow2 = 1;
        }
    }

    /**
     * Turns the cell's section rows into grid rows and widens the column range kept in columnShift
     * and lastColumn2. The section references are cleared afterwards, so a second call on the same
     * cell reports an undefined position.
     */
    private void computeCellBounds(ElementCell elementCell) {
        if (elementCell.topSection == null || elementCell.bottomSection == null) {
            BaseUtils.error("cell position not defined");
        }

        elementCell.layoutStartRow = elementCell.startRow = elementCell.topSection.startPos;
        elementCell.layoutEndRow = elementCell.endRow = elementCell.bottomSection.startPos;
        elementCell.bottomSection = null;
        elementCell.topSection = null;
        elementCell.layoutStartColumn = elementCell.startColumn;
        elementCell.layoutEndColumn = elementCell.endColumn;
        int i = elementCell.endColumn;
        int maxColumn = i;
        switch(elementCell.kind) {
            case 1:
                VCell vCell = (VCell)elementCell;
                // A marker cell with no width still needs one grid column, so it counts as
                // reaching endColumn + 1.
                if (vCell.marker == -1731 && vCell.startColumn == vCell.endColumn) {
                    maxColumn = vCell.endColumn + 1;
                }
                break;
            case 3:
                // A vertical line is forced to zero width at its start column but reserves the
                // column after it. A horizontal line is forced to zero height.
                if (((LineCell)elementCell).vertical) {
                    if (i != elementCell.startColumn) {
                        BaseUtils.warning("Excel export: line is not vertical");
                        i = elementCell.startColumn;
                    }

                    maxColumn = i + 1;
                } else if (elementCell.startRow != elementCell.endRow) {
                    BaseUtils.warning("Excel export: line is not horizontal");
                    elementCell.endRow = elementCell.startRow;
                }

                elementCell.layoutEndColumn = i;
                break;
            default:
                break;
        }

        // columnShift starts at 255 and lastColumn2 at 0, so they end as the lowest start column
        // and the highest column reached.
        if (elementCell.startColumn < columnShift) {
            columnShift = elementCell.startColumn;
        }

        if (maxColumn > lastColumn2) {
            lastColumn2 = maxColumn;
        }
    }

    /**
     * Grid width is lastColumn2 - columnShift; for columns 3 to 10 that is 7. Arrays big enough
     * from an earlier run are reset in place, not reallocated. The size test looks only at
     * layoutCells because the three arrays are always allocated together.
     */
    private void allocateLayoutArrays() {
        int i = lastColumn2 - columnShift;
        int i1;
        int i2;
        if (layoutCells != null && layoutCells.length >= lastRow2 && layoutCells[0].length >= i) {
            for(i1 = 0; i1 < layoutCells.length; ++i1) {
                for(i2 = 0; i2 < layoutCells[i1].length; ++i2) {
                    if (layoutCells[i1][i2] != null) {
                        layoutCells[i1][i2].reset();
                    }
                }
            }

            for(i1 = 0; i1 < horizontalEdges.length; ++i1) {
                for(i2 = 0; i2 < horizontalEdges[i1].length; ++i2) {
                    if (horizontalEdges[i1][i2] != null) {
                        horizontalEdges[i1][i2].reset();
                    }
                }
            }

            for(i1 = 0; i1 < layoutGridsAlt.length; ++i1) {
                for(i2 = 0; i2 < layoutGridsAlt[i1].length; ++i2) {
                    if (layoutGridsAlt[i1][i2] != null) {
                        layoutGridsAlt[i1][i2].reset();
                    }
                }
            }
        }
        else {
            // horizontalEdges has one more row and layoutGridsAlt one more column, since n bands
            // have n + 1 boundaries.
            layoutCells = new LayoutCell[lastRow2][i];
            horizontalEdges = new LayoutGrid[lastRow2 + 1][i];
            layoutGridsAlt = new LayoutGrid[lastRow2][i + 1];
        }

    }

    class ElementCell {
        private int kind;
        int startColumn;
        int endColumn;
        int startRow;
        int endRow;
        SectionRow topSection;
        SectionRow bottomSection;
        private int layoutStartColumn;
        private int layoutEndColumn;
        private int layoutStartRow;
        private int layoutEndRow;
        int y;
        int height;
        boolean processed;
        int colorIndex = -1;
        private CellAttribute attribute;
        private BorderAdornmentArray borderArray;
        BorderAdornment border;
        String text;
        boolean printable;

        ElementCell(CellAttribute attribute, int colorIndex, int startColumn, int endColumn, int y, int height, int kind, String text, boolean printable) {
            this.attribute = attribute;
            this.colorIndex = colorIndex;
            this.startColumn = startColumn;
            this.endColumn = endColumn;
            this.y = y;
            this.height = height;
            this.kind = kind;
            this.text = text;
            this.printable = printable;
        }

        /**
         * y and height come from the section rows' indexes, so neither row may be null.
         */
        ElementCell(CellAttribute attribute, int colorIndex, int startColumn, int endColumn, SectionRow topSection, SectionRow bottomSection, int kind, String text, boolean printable) {
            this.attribute = attribute;
            this.colorIndex = colorIndex;
            this.startColumn = startColumn;
            this.endColumn = endColumn;
            this.topSection = topSection;
            this.bottomSection = bottomSection;
            this.kind = kind;
            y = topSection.index;
            height = bottomSection.index - topSection.index;
            this.text = text;
            this.printable = printable;
        }

        /**
         * Columns here are absolute, not shifted by columnShift. Rows run from startRow to
         * layoutEndRow and columns from startColumn to layoutEndColumn, both ends exclusive.
         */
        private boolean contains(int row, int column) {
            if (row >= startRow && row < layoutEndRow) {
                if (column >= startColumn && column < layoutEndColumn) {
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * True when this cell lies wholly inside the given cell.
         */
        boolean containsCell(ElementCell cell) {
            if (cell.contains(startRow, startColumn) && layoutEndRow <= cell.layoutEndRow && layoutEndColumn <= cell.layoutEndColumn) {
                return true;
            }
            return false;
        }

        /**
         * True when another visible cell shares this cell's footprint, or when an active grid line
         * runs through its inside. Lines on its left column and top row are its own edges and are
         * not counted.
         */
        private boolean overlapsOtherCells(LayoutCell[][] cells, LayoutGrid[][] columnGrids, LayoutGrid[][] rowGrids) {
            int firstColumn = XlsFormatHandler.this.toRelativeRow(startColumn);
            int lastColumn = XlsFormatHandler.this.toRelativeRow(endColumn);
            for (int row = this.startRow; row < endRow; row++) {
                for (int column = firstColumn; column < lastColumn; column++) {
                    if (cells[row][column] != null && this != cells[row][column].cell && !XlsFormatHandler.isHiddenCell(cells[row][column].cell)) {
                        return true;
                    }
                    if (columnGrids != null && column != firstColumn && columnGrids[row][column] != null && columnGrids[row][column].isActive()) {
                        return true;
                    }
                    if (rowGrids != null && row != this.startRow && rowGrids[row][column] != null && rowGrids[row][column].isActive()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Marks as non-empty only the entries this cell owns. Every entry in the footprint must
         * already be allocated.
         */
        private void markFilled() {
            if (XlsFormatHandler.this.nestingLevel != 0) {
                XlsFormatHandler.this.layoutCells = ((XlsFormatHandler) XlsFormatHandler.this.getParentRenderer()).layoutCells;
            }
            int firstColumn = XlsFormatHandler.this.toRelativeRow(startColumn);
            int lastColumn = XlsFormatHandler.this.toRelativeRow(endColumn);
            for (int row = this.startRow; row < endRow; row++) {
                for (int column = firstColumn; column < lastColumn; column++) {
                    if (this == XlsFormatHandler.this.layoutCells[row][column].cell) {
                        XlsFormatHandler.this.layoutCells[row][column].empty = false;
                    }
                }
            }
        }

        /**
         * Columns are grid columns relative to columnShift, and the row and column ends are
         * exclusive. The whole range must lie inside this cell, or a RuntimeException is thrown.
         * With columnShift 3, columns 0 to 2 are checked as absolute columns 3 and 4.
         */
        private void setMergeRange(int firstColumn, int lastColumn, int firstRow, int lastRow) {
            if (contains(firstRow, firstColumn + XlsFormatHandler.this.columnShift) && contains(lastRow - 1, lastColumn - 1 + XlsFormatHandler.this.columnShift)) {
                // A nested renderer works on its parent's grids.
                if (XlsFormatHandler.this.nestingLevel != 0) {
                    XlsFormatHandler.this.layoutCells = ((XlsFormatHandler) XlsFormatHandler.this.getParentRenderer()).layoutCells;
                    XlsFormatHandler.this.layoutGridsAlt = ((XlsFormatHandler) XlsFormatHandler.this.getParentRenderer()).layoutGridsAlt;
                    XlsFormatHandler.this.horizontalEdges = ((XlsFormatHandler) XlsFormatHandler.this.getParentRenderer()).horizontalEdges;
                }
                // Only the top-left entry is marked as holding a cell, and every entry in the
                // range must already exist. All entries become empty. Grid lines strictly inside
                // the range get a span count of 0, which makes them inactive, and the outer edges
                // are left alone.
                XlsFormatHandler.this.layoutCells[firstRow][firstColumn].hasCell = true;
                for (int row = firstRow; row < lastRow; row++) {
                    for (int column = firstColumn; column < lastColumn; column++) {
                        XlsFormatHandler.this.layoutCells[row][column].empty = true;
                        if (column < lastColumn - 1 && XlsFormatHandler.this.layoutGridsAlt[row][column + 1] != null) {
                            XlsFormatHandler.this.layoutGridsAlt[row][column + 1].spanCount = 0;
                        }
                        if (row < lastRow - 1 && XlsFormatHandler.this.horizontalEdges[row + 1][column] != null) {
                            XlsFormatHandler.this.horizontalEdges[row + 1][column].spanCount = 0;
                        }
                    }
                }
                layoutStartColumn = firstColumn + XlsFormatHandler.this.columnShift;
                layoutEndColumn = lastColumn + XlsFormatHandler.this.columnShift;
                layoutStartRow = firstRow;
                layoutEndRow = lastRow;
                return;
            }
            throw new RuntimeException("invalid cell dimensions");
        }

        void setBorder(BorderAdornment border) {
            this.border = border;
        }

        String getText() {
            return text;
        }

        boolean isPrintable() {
            return printable;
        }

        void setPrintable(boolean printable) {
            this.printable = printable;
        }
    }

    class BGCell extends ElementCell {
        BGCell(CellAttribute attribute, int colorIndex, int startColumn, int endColumn, int y, int height) {
            super(attribute, colorIndex, startColumn, endColumn, y, height, 2, null, false);
        }

        BGCell(CellAttribute attribute, int colorIndex, int startColumn, int endColumn, SectionRow topRow, SectionRow bottomRow, String text, boolean printable) {
            super(attribute, colorIndex, startColumn, endColumn, topRow, bottomRow, 2, text, printable);
        }
    }

    class BorderAdornment {
        private boolean rawStyles = false;
        int leftColor = -1;
        int rightColor = -1;
        int topColor = -1;
        int bottomColor = -1;
        private int leftStyle;
        private int rightStyle;
        private int topStyle;
        private int bottomStyle;
        int leftWidth;
        int rightWidth;
        int topWidth;
        int bottomWidth;

        BorderAdornment() {}

        BorderAdornment(BorderAdornment adornment) {
            set(adornment.leftStyle, adornment.rightStyle, adornment.topStyle, adornment.bottomStyle, adornment.leftColor, adornment.rightColor,
                    adornment.topColor, adornment.bottomColor, adornment.rawStyles, adornment.leftWidth, adornment.rightWidth, adornment.topWidth,
                    adornment.bottomWidth);
        }

        BorderAdornment(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int color, boolean rawStyles, int width) {
            set(leftStyle, rightStyle, topStyle, bottomStyle, color, rawStyles, width);
        }

        /**
         * Applies one color and one width to all four sides.
         */
        private void set(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int color, boolean rawStyles, int width) {
            set(leftStyle, rightStyle, topStyle, bottomStyle, color, color, color, color, rawStyles, width, width, width, width);
        }

        private void set(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int leftColor, int rightColor, int topColor, int bottomColor,
                boolean rawStyles, int leftWidth, int rightWidth, int topWidth, int bottomWidth) {
            this.leftColor = leftColor;
            this.rightColor = rightColor;
            this.topColor = topColor;
            this.bottomColor = bottomColor;
            this.leftStyle = leftStyle;
            this.rightStyle = rightStyle;
            this.topStyle = topStyle;
            this.bottomStyle = bottomStyle;
            this.rawStyles = rawStyles;
            this.leftWidth = leftWidth;
            this.rightWidth = rightWidth;
            this.topWidth = topWidth;
            this.bottomWidth = bottomWidth;
        }

        void copyTo(BorderAdornment adornment) {
            adornment.set(leftStyle, rightStyle, topStyle, bottomStyle, leftColor, rightColor, topColor, bottomColor, rawStyles, leftWidth,
                    rightWidth, topWidth, bottomWidth);
        }

        /**
         * With rawStyles the stored style is returned as it is; otherwise it is resolved together
         * with that side's width.
         */
        int getLeftStyle() {
            if (rawStyles) {
                return leftStyle;
            }
            return XlsFormatHandler.this.resolveBorderStyle(leftStyle, leftWidth);
        }

        int getRightStyle() {
            if (rawStyles) {
                return rightStyle;
            }
            return XlsFormatHandler.this.resolveBorderStyle(rightStyle, rightWidth);
        }

        int getTopStyle() {
            if (rawStyles) {
                return topStyle;
            }
            return XlsFormatHandler.this.resolveBorderStyle(topStyle, topWidth);
        }

        int getBottomStyle() {
            if (rawStyles) {
                return bottomStyle;
            }
            return XlsFormatHandler.this.resolveBorderStyle(bottomStyle, bottomWidth);
        }
    }

    class CellAttribute {
        private int fontIndex;
        private int formatIndex;
        private int cellType;
        private int textStyle;
        private boolean used;

        /**
         * element must also be TextProperties, and for any valueType but 11 an
         * AbstractValueElement. Type 11 always gets format index 0.
         */
        CellAttribute(AbstractFontElement element, int valueType, int cellType) {
            textStyle = TextStyles.getStyleIndex(XlsFormatHandler.this, (TextProperties) element);
            this.cellType = cellType;
            fontIndex = XlsFormatHandler.this.getFontIndex(element);
            formatIndex = valueType == 11 ? 0 : XlsFormatHandler.this.getFormatIndex((AbstractValueElement) element, valueType);
        }

        CellAttribute(int cellType, int textStyle, int fontIndex, int formatIndex) {
            this.textStyle = textStyle;
            this.cellType = cellType;
            this.fontIndex = fontIndex;
            this.formatIndex = formatIndex;
        }
    }

    class LineCell extends ElementCell {
        private int lineWidth;
        private boolean vertical = true;

        LineCell(int colorIndex, int lineWidth, int startColumn, int endColumn, SectionRow topRow, SectionRow bottomRow) {
            super(null, colorIndex, startColumn, endColumn, topRow, bottomRow, 3, null, false);
            this.lineWidth = lineWidth;
        }
    }

    class VCell extends ElementCell {
        Object source;
        int marker;
        int valueType;
        boolean valueFlag;
        private int index;
        int extra;
        int offsetX;
        int offsetY;
        int extent;
        private boolean handled;

        VCell(CellAttribute attribute, Object source, int marker, int valueType, int colorIndex, int startColumn, int endColumn, int y, int height, String text,
                boolean printable, boolean valueFlag) {
            super(attribute, colorIndex, startColumn, endColumn, y, height, 1, text, printable);
            this.source = source;
            this.marker = marker;
            this.valueType = valueType;
            this.valueFlag = valueFlag;
        }

        /**
         * valueFlag stays false with this constructor.
         */
        VCell(CellAttribute attribute, Object source, int marker, int valueType, int colorIndex, int startColumn, int endColumn, SectionRow topRow, SectionRow bottomRow,
                String text, boolean printable) {
            super(attribute, colorIndex, startColumn, endColumn, topRow, bottomRow, 1, text, printable);
            this.source = source;
            this.marker = marker;
            this.valueType = valueType;
            this.text = text;
        }

        // value cell without a source object, flagged by the marker -1731
        VCell(int valueType, int colorIndex, int startColumn, int extra, int endColumn, int y, int height, String text, boolean printable) {
            super(null, colorIndex, startColumn, endColumn, y, height, 1, text, printable);
            marker = -1731;
            this.valueType = valueType;
            this.extra = extra;
        }

        private void setIndex(int index) {
            this.index = index;
        }
    }

    // returns the row at this position; positions within 80 units of an existing row share it
    private SectionRow getSectionRow(int position, int flags) {
        SectionRow row;
        // A nested renderer takes its rows from the parent, so every nesting level shares one row
        // list and one position map.
        if (nestingLevel != 0) {
            row = ((XlsFormatHandler) getParentRenderer()).getSectionRow(position, flags);
            if (firstSectionRow == null || firstSectionRow.index < row.index) {
                firstSectionRow = row;
            }
        } else {
            if (sectionRows == null) {
                sectionRows = new ObjectList();
            }
            // An exact position seen before is answered from the map without a scan.
            row = (SectionRow) positionMap2.get(position);
            if (row == null) {
                // sectionRows is kept sorted by ascending index. The scan starts at the highest
                // row, so a position within 80 of two rows joins the higher one.
                int size = sectionRows.size();
                int i = size - 1;
                while (i >= 0) {
                    SectionRow existingRow = (SectionRow) sectionRows.elementAt(i);
                    // The position is more than 80 below this row, so keep looking at lower rows.
                    if (position < existingRow.index - 80) {
                        i--;
                        continue;
                    }
                    // Within 80 either side, the row is reused and the new flags are added to it.
                    // With rows at 100 and 400, position 450 joins the row at 400 because 450 <=
                    // 480.
                    if (position <= existingRow.index + 80) {
                        existingRow.endPos |= flags;
                        if (firstSectionRow == null || firstSectionRow.index < existingRow.index) {
                            firstSectionRow = existingRow;
                        }
                        positionMap2.put(position, existingRow);
                        return existingRow;
                    }
                    // The position lies above this row's 80-unit band, so the new row goes right
                    // after it. With rows at 100 and 400, position 250 is below 320 and above 180,
                    // so it is inserted at slot 1, between them.
                    break;
                }
                row = new SectionRow(position);
                row.endPos = flags;
                positionMap2.put(position, row);
                if (i == size - 1) {
                    sectionRows.addElement(row);
                } else {
                    sectionRows.insertElementAt(row, i + 1);
                }
            }
        }
        // firstSectionRow ends up as the row with the largest index returned so far, not the
        // earliest one.
        if (firstSectionRow == null || row.index > firstSectionRow.index) {
            firstSectionRow = row;
        }
        return row;
    }

    /**
     * Top edges register with flag 1 and bottom edges with 2. Marker cells use 7 on their bottom
     * edge. Folding needs exactly 1 or 2, so that row is never folded.
     */
    private void assignSectionRows(VCell cell) {
        cell.topSection = getSectionRow(cell.y, 1);
        int flags = 2;
        if (cell.marker == -1731) {
            flags++;
            flags += 4;
        }
        cell.bottomSection = getSectionRow(cell.y + cell.height, flags);
    }

    private void addToContainer(ElementCell cell, int containerIndex) {
        if (cellContainers[containerIndex] == null) {
            cellContainers[containerIndex] = new ObjectList();
        }
        cellContainers[containerIndex].addElement(cell);
    }

    private boolean removeFromContainer(ElementCell cell, int containerIndex) {
        if (cellContainers[containerIndex] != null) {
            return cellContainers[containerIndex].removeElement(cell);
        }
        return false;
    }

    static class LayoutCell {
        private ArrayList cellList;
        private ElementCell cell;
        private boolean hasCell = false;
        private boolean empty = true;
        private int borderEdge = -1;

        private void reset() {
            cell = null;
            hasCell = false;
            empty = true;
            borderEdge = -1;
            cellList = null;
        }
    }

    static class LayoutGrid {
        private int spanCount = 0;
        private int lineIndex = -1;
        private int scale = 1;
        private boolean dirty = false;

        private void reset() {
            spanCount = 0;
            lineIndex = -1;
            scale = 1;
            dirty = false;
        }

        /**
         * The reset values match the field defaults, so a new or reset grid is inactive.
         */
        private boolean isActive() {
            return spanCount != 0 && lineIndex != -1;
        }
    }

    /**
     * A width of 0 or a line index of -1 means there is no line, and nothing is recorded.
     * Otherwise column i2 of layoutGridsAlt gets the line for i3 rows starting at currentLevel.
     */
    private void addVerticalGridSpan(int i, int i1, int currentLevel, int i2, int i3) {
        if (i != 0 && i1 != -1) {
            for(int i4 = currentLevel; i4 < currentLevel + i3; ++i4) {
                setGridSpan(layoutGridsAlt, i4, i2, i, i1);
            }

        }
    }

    /**
     * Same rule as addVerticalGridSpan, applied along row of horizontalEdges for length columns.
     */
    private void addHorizontalGridSpan(int one, int lineIndex, int row, int startColumn, int length) {
        if (one != 0 && lineIndex != -1) {
            for(int column = startColumn; column < startColumn + length; ++column) {
                setGridSpan(horizontalEdges, row, column, one, lineIndex);
            }

        }
    }

    /**
     * An entry is created on first use; later calls overwrite its span and line index.
     */
    private void setGridSpan(LayoutGrid[][] layoutGrids, int row, int column, int spanCount, int lineIndex) {
        if (layoutGrids[row][column] == null) {
            layoutGrids[row][column] = new LayoutGrid();
        }

        layoutGrids[row][column].spanCount = spanCount;
        layoutGrids[row][column].lineIndex = lineIndex;
    }

    /**
     * Text cells are placed before image cells.
     */
    private void placeAllCells() {
        int i;
        for(i = 0; i < cells2.size(); ++i) {
            placeCellInLayout((ElementCell)cells2.elementAt(i));
        }

        if (imageCells != null) {
            for(i = 0; i < imageCells.size(); ++i) {
                placeCell((VCell)imageCells.get(i));
            }
        }

    }

    /**
     * Lines only record grid spans; other cells claim layout entries. A cell placed later takes
     * over entries from earlier ones, so the order of cells2 decides ownership.
     */
    private void placeCellInLayout(ElementCell elementCell) {
        elementCell.layoutStartRow = elementCell.startRow;
        elementCell.layoutEndRow = elementCell.endRow;
        int i2 = elementCell.endRow - elementCell.startRow;
        elementCell.layoutStartColumn = elementCell.startColumn;
        elementCell.layoutEndColumn = elementCell.endColumn;
        int i3 = elementCell.endColumn - elementCell.startColumn;
        int leftXIndex = toRelativeRow(elementCell.startColumn);
        int rightXIndex = toRelativeRow(elementCell.endColumn);
        // An index out of range is reported, but placement goes on.
        if (leftXIndex < 0 || leftXIndex > lastColumn2 - columnShift || rightXIndex < 0 || rightXIndex > lastColumn2 - columnShift) {
            BaseUtils.error("xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex);
        }

        if (elementCell.kind == 3) {
            LineCell lineCell = (LineCell)elementCell;
            if (lineCell.vertical) {
                addVerticalGridSpan(lineCell.lineWidth, lineCell.colorIndex, elementCell.startRow, leftXIndex, i2);
            }
            else {
                addHorizontalGridSpan(lineCell.lineWidth, lineCell.colorIndex, elementCell.startRow, leftXIndex, i3);
            }
        }
        else {
            // A cell starting at lastColumn2 has no grid column of its own, so it is skipped.
            if (elementCell.startColumn == lastColumn2) {
                BaseUtils.error("invalid index of layout cell: element could not be proceeded");
                return;
            }

            if (layoutCells[elementCell.startRow][leftXIndex] == null) {
                layoutCells[elementCell.startRow][leftXIndex] = new LayoutCell();
            }

            layoutCells[elementCell.startRow][leftXIndex].hasCell = true;
            if (elementCell.topSection == elementCell.bottomSection && elementCell.kind == 1 && ((VCell)elementCell).marker == -1731) {
                for(int c = leftXIndex; c < rightXIndex; ++c) {
                    if (layoutCells[elementCell.startRow][leftXIndex] == null) {
                        layoutCells[elementCell.startRow][leftXIndex] = new LayoutCell();
                    }

                    layoutCells[elementCell.startRow][leftXIndex].cell = elementCell;
                }
            }

            boolean flag = false;

            for(int y = elementCell.startRow; y < elementCell.endRow; ++y) {
                for(int x = leftXIndex; x < rightXIndex; ++x) {
                    if (layoutCells[y][x] == null) {
                        layoutCells[y][x] = new LayoutCell();
                        layoutCells[y][x].cell = elementCell;
                    }
                    else {
                        ElementCell cell = layoutCells[y][x].cell;
                        if (cell != null) {
                            if (flag) {
                                if (cell.containsCell(elementCell)) {
                                    cell.text = elementCell.text;
                                    cell.setPrintable(elementCell.isPrintable());
                                }
                            }
                            else {
                                layoutCells[y][x].cell = elementCell;
                            }
                        }
                        else {
                            layoutCells[y][x].cell = elementCell;
                        }
                    }

                    // A cell with a colorIndex records it on every entry it covers. It also clears
                    // the grid lines inside its area but keeps those on its left column and top
                    // row.
                    if (elementCell.colorIndex != -1 && elementCell.kind != 3) {
                        layoutCells[y][x].borderEdge = elementCell.colorIndex;
                        if (x > leftXIndex && layoutGridsAlt[y][x] != null) {
                            layoutGridsAlt[y][x].reset();
                        }

                        if (y > elementCell.startRow && horizontalEdges[y][x] != null) {
                            horizontalEdges[y][x].reset();
                        }
                    }
                }
            }
        }

    }
}
