package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import java.util.ArrayList;
import java.util.List;

class XlsExportWriter extends ReportContext implements com.inet.report.renderer.crosstab.CrossTabLayoutFactory {

    private static class ColumnSpan {
        private int start = -1;
        private int end;
        private int minValue;
        private int width;

        ColumnSpan(int start, int maxValue) {
            this.start = start;
            this.end = maxValue;
        }
    }

    private IntList columnPositions;
    private ObjectList columnList;
    private List<CellElement> cells;
    private List<ValueCell> valueCells;
    private transient CellRow currentRow2;
    private int colSpanLimit = 255;
    private int colLimit;
    private int backgroundColor = 255;
    private int rowCount;
    private transient CellState[][] cellGrid;
    private transient MergeState[][] horizontalBorders;
    private transient MergeState[][] horizontalGrid;

    static class CellState {
        private ArrayList<ValueCell> cellValues;
        private CellElement anchorCell;
        private boolean dirty = false;
        private boolean connected = true;
        private int lastIndex = -1;


        /**
         * Resets every field to its initial value, so a reused grid behaves like a fresh one.
         */
        private void refresh() {
            anchorCell = null;
            dirty = false;
            connected = true;
            lastIndex = -1;
            cellValues = null;
        }
    }


    static class MergeState {
        private int count = 0;
        private int index = -1;
        private int step = 1;
        private boolean active = false;

        private void refresh() {
            count = 0;
            index = -1;
            step = 1;
            active = false;
        }

        /**
         * A count of zero, as placeInGrid sets for inner boundaries, means no border at this
         * boundary.
         */
        private boolean hasBounds() {
            return count != 0 && index != -1;
        }
    }


    static class CellBuffer {
        private boolean initialized = false;
        private boolean colFlag = false;
        private int cellCount;
        private int[] cellIndexes;
        private int[] cellXfIndexes;
        private int[] cellFlags;
        private int[] bottomY;
        private int cursor;
        private int colIndex;
        private int lastA;
        private int lastB;


        /**
         * The arrays are reused when they are long enough. Only the first numberofcells entries
         * are reset, and cellCount marks how many are in use. -1 marks an unset xf index and
         * bottom y.
         */
        private void init(int numberofcells) {
            if(cellIndexes == null || cellIndexes.length < numberofcells) {
                cellIndexes = new int[numberofcells];
                cellXfIndexes = new int[numberofcells];
                cellFlags = new int[numberofcells];
                bottomY = new int[numberofcells];
            }
            for(int i = 0; i < numberofcells; i++) {
                cellIndexes[i] = 0;
                cellXfIndexes[i] = -1;
                cellFlags[i] = 0;
                bottomY[i] = -1;
            }
            this.cellCount = numberofcells;
        }
    }

    static class CellBorderSet {
        private int scalar;
        private int[] values;
        private int[][] values2;
        private int[][][] values3;
        private int depth;
        private boolean resolved = false;
        private int innerDepth;
        private int resolvedIndex;


        CellBorderSet(int depth) {
            this.depth = depth;
        }

        CellBorderSet copy() {
            CellBorderSet copy = new CellBorderSet(depth);
            copy.innerDepth = this.innerDepth;
            // The copy is deep but starts unresolved, since resolved and resolvedIndex are not
            // copied, so remapIndices must run on it before getIndex.
            switch(depth + innerDepth) {
            case 0:
                copy.scalar = scalar;
                break;
            case 1:
                copy.values = new int[this.values.length];
                for(int i = 0; i < values.length; i++) {
                    copy.values[i] = this.values[i];
                }
                break;
            case 2:
                // The first row's length sizes every row, so rows must be of equal length and the
                // outer array must not be empty.
                copy.values2 = new int[values2.length][values2[0].length];
                for(int i = 0; i < values2.length; i++) {
                    for(int j = 0; j < values2[i].length; j++) {
                        copy.values2[i][j] = values2[i][j];
                    }
                }
                break;
                case 3:
                    copy.values3 = new int[values3.length][values3[0].length][values3[0][0].length];
                    for(int i = 0; i < values3.length; i++) {
                        for(int j= 0; j < values3[i].length; j++) {
                            for(int k = 0; k < values3[i][j].length; k++) {
                                copy.values3[i][j][k] = values3[i][j][k];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return copy;
        }


        void addLevel(int[] levelValues, boolean innerLevel) {
            switch(depth) {
                case 0:
                    values = levelValues;
                    break;
                case 1:
                    // Each outer value is combined with each new level value by addition. For
                    // example, values {0, 10} with level {1, 2} give {{1, 2}, {11, 12}}.
                    values2 = new int[values.length][levelValues.length];
                    for(int i = 0; i < values.length; i++) {
                        for(int j = 0; j < levelValues.length; j++) {
                            values2[i][j] = values[i] + levelValues[j];
                        }
                    }
                    values = null;
                    break;
                case 2:
                    values3 = new int[values.length][values2.length][levelValues.length];
                    for(int i = 0; i < values2.length; i++) {
                        for(int j = 0; j < values2[i].length; j++) {
                            for(int k = 0; k < levelValues.length; k++) {
                                values3[i][j][k] = values2[i][j] + levelValues[k];
                            }
                        }
                    }
                    values2 = null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + this.depth);

            }
            // An inner level raises innerDepth instead of depth. lookup checks depth alone and so
            // still expects the outer depth, while copy and remapIndices use the sum of both.
            if(innerLevel) {
                this.innerDepth++;
            }
            else {
                this.depth++;
            }
        }

        void remapIndices(SortedIntList indexList) {
            // Remapping happens at most once; a second pass would look up positions as if they
            // were values.
            if(resolved) {
                return;
            }
            switch (depth + this.innerDepth) {
                case 0:
                    // Each stored value is replaced by its position in indexList; resolvedIndex is
                    // the first entry after remapping.
                    resolvedIndex = scalar = indexList.indexOfValue(scalar);
                    break;
                case 1:
                    if(values.length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for(int i = 0; i<values.length; i++) {
                        int mapped = indexList.indexOfValue(values[i]);
                        values[i] = mapped;
                    }
                    resolvedIndex = values[0];
                    break;
                case 2:
                    if(values2.length == 0 || values2[0].length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for(int i = 0; i<values2.length; i++) {
                        for(int j = 0; j<values2[i].length; j++) {
                            int mapped = indexList.indexOfValue(values2[i][j]);
                            values2[i][j] = mapped;
                        }
                    }
                    resolvedIndex = values2[0][0];
                    break;
                case 3:
                    for(int i = 0; i<values3.length;i++) {
                        for(int j = 0; j<values3[i].length;j++) {
                            for(int k = 0; k< values3[i][j].length;k++) {
                                int mapped = indexList.indexOfValue(values3[i][j][k]);
                                values3[i][j][k] = mapped;
                            }
                        }
                    }
                    resolvedIndex = values3[0][0][0];
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            resolved = true;
        }

        /**
         * Valid only after remapIndices; before that it throws.
         */
        int getIndex() {
            if(resolved) {
                return resolvedIndex;
            }
            throw new RuntimeException("can't calculate index");
        }

        /**
         * -1 marks an absent index. At depth 1 exactly one of the two indexes must be given; at
         * depth 2 both must be given. expectedDepth must equal depth, or the method throws.
         */
        private int lookup(int firstIndex, int secondIndex, int expectedDepth) {
            if(expectedDepth != this.depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + expectedDepth);
            }
            int value;
            switch (this.depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1:
                    int pos;
                    if(firstIndex != -1) {
                        pos = firstIndex;
                        if(secondIndex != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    }
                    else {
                        if(secondIndex != -1) {
                            pos = secondIndex;
                        }
                        else {
                            throw new RuntimeException("error in index");
                        }
                    }
                    value = values[pos];
                    break;
                case 2:
                    if(firstIndex != -1) {
                        pos = firstIndex;
                        if(secondIndex != -1) {
                            value = values2[pos][secondIndex];
                        }
                        else {
                            throw new RuntimeException("error in section index");
                        }
                    }
                    else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + this.depth);
            }
            return value;
        }
    }


    static class CellRow {
        private int y;
        private int index;
        private int kind;
        private int startCount;
        private int endCount;
        private CellRow parent;
        private boolean locked;
        private boolean marked;
        private CellElement firstCell;
        private CellRow next;

        CellRow(int y) {
            this.y = y;
        }

        CellRow(int y, CellRow parent) {
            this(y);
            this.parent = parent;
        }

        CellRow getParent() {
            return this.parent;
        }

        /**
         * Walks to the tail recursively, so a long chain costs one stack frame per row.
         */
        void append2(CellRow row) {
            if (this.next == null) {
                this.next = row;
            } else {
                this.next.append2(row);
            }
        }

        int getY() {
            return this.y;
        }

        boolean isLocked() {
            return this.locked;
        }

        void lock() {
            this.locked = true;
        }

        boolean isMarked() {
            return this.marked;
        }

        void mark() {
            this.marked = true;
        }

        /**
         * Each add walks the list to its last cell.
         */
        void addCell(CellElement cell) {
            if (this.firstCell == null) {
                this.firstCell = cell;
            } else {
                CellElement last;
                for (last = this.firstCell; last.nextCell != null; last = last.nextCell) ;
                last.nextCell = cell;
            }
        }

        boolean isOddKind() {
            return (this.kind & 1) != 0;
        }
    }


    /**
     * Rows are reset before cells.
     */
    private void initGroups() {
        initLines();
        clearCells();
    }

    /**
     * A renderer with an id other than 0 shares the main renderer's row list, which is created
     * there on first use. Only the main renderer clears the list.
     */
    private void initLines() {
        if (this.id != 0) {
            if (((XlsExportWriter) this.getMainRenderer()).columnList == null) {
                ((XlsExportWriter) this.getMainRenderer()).columnList = new ObjectList();
            }

            this.columnList = ((XlsExportWriter) this.getMainRenderer()).columnList;
        } else {
            this.columnList.clear();
            this.currentRow2 = null;
        }
    }

    private void clearCells() {
        // Only the main renderer clears the cell lists; other renderers leave theirs as they are.
        if (this.id == 0) {
            this.cells.clear();
            if (this.valueCells != null) {
                this.valueCells.clear();
            }
        }
    }


    private void assignRowIndexes(boolean collectPositions) {
        int rowIndex = -1;
        CellRow prevRow = null;
        for(int i = 0; i < this.columnList.size(); i++) {
            CellRow row = (CellRow) this.columnList.elementAt(i);
            // a row of kind 1 that starts less than 150 below a row of kind 2 is dropped when its cells could be moved up
            if(i == 0 || prevRow.kind != 2 || row.kind != 1 || row.y <= prevRow.y || row.y - prevRow.y >= 150 || !this.redirectLine(row, prevRow)) {
                ++rowIndex;
                if(collectPositions) {
                    this.columnPositions.addElement(row.y);
                }

                row.index = rowIndex;
                row.startCount = row.endCount = 0;
                prevRow = row;
            } else {
                // After the removal, i steps back so the row that slid into this slot is not
                // skipped. prevRow stays unchanged, so several close kind-1 rows in a row can all
                // fold into the same kind-2 row.
                this.columnList.removeElementAt(i--);
            }
        }
    }

    /**
     * Returns false without changes when any value cell uses from, so such rows are kept. It also
     * returns false when no cell used from, which keeps an unused row.
     */
    private boolean redirectLine(CellRow from, CellRow to) {
        boolean changed = false;
        if(this.valueCells != null) {
            for(int i = 0; i < this.valueCells.size(); ++i) {
                ValueCell valueCell = this.valueCells.get(i);
                if(valueCell.startLine == from) {
                    return false;
                }

                if(valueCell.endLine == from) {
                    return false;
                }
            }
        }

        for(int i = 0; i < this.cells.size(); ++i) {
            CellElement cell = this.cells.get(i);
            if(cell.startLine == from) {
                cell.startLine = to;
                changed = true;
            }

            if(cell.endLine == from) {
                cell.endLine = to;
                changed = true;
            }
        }

        return changed;
    }


    private boolean hasSingleLine() {
        // A null list does not count as a single line.
        if(this.columnList != null && this.columnList.size() == 1) {
            return true;
        }

        return false;
    }

    private void finishLayout() {
        int rowIndex = -1;
        CellRow prevRow = null;
        for(int i = 0; i < this.columnList.size(); i++) {
            CellRow row = (CellRow) this.columnList.elementAt(i);
            // Instead of being removed, a kind-1 row less than 150 below a kind-2 row takes that
            // row's y and index. For example, rows at y 1000 (kind 2) and y 1100 (kind 1) both end
            // up at y 1000 with one index.
            if(i != 0 && prevRow.kind == 2 && row.kind == 1 && row.y > prevRow.y && row.y - prevRow.y < 150) {
                row.y = prevRow.y;
            } else {
                ++rowIndex;
                this.columnPositions.addElement(row.y);
            }

            row.index = rowIndex;
            prevRow = row;
        }

        // Cells are placed only after every row has its index, because placeCell reads the index
        // of the start and end rows.
        for(int i = 0; i < this.cells.size(); i++) {
            this.placeCell(cells.get(i));
        }

        if(this.valueCells != null) {
            for (CellElement cell : this.valueCells) {
                this.placeCell(cell);
            }
        }

        this.backgroundColor = 0;
        // rowCount gets the last index, not the number of rows. Three separate rows give indexes 0
        // to 2 and a rowCount of 2. A single row gives 0, which is raised to 1.
        this.rowCount = rowIndex;
        if(this.rowCount == 0) {
            this.rowCount = 1;
        }

    }

    private void placeCell(CellElement cell) {
        if(cell.startLine == null || cell.endLine == null) {
            BaseUtils.error("cell position not defined");
        }

        cell.topEdge = cell.startRow = cell.startLine.index;
        // When another row is chained after endLine, the end row becomes that next row, so endRow
        // points at the first row below the cell.
        if(cell.endLine.next != null) {
            cell.endLine = cell.endLine.next;
        }

        cell.bottomEdge = cell.endRow = cell.endLine.index;
        // The row references are dropped here, so placeCell can run only once per cell; a second
        // call finds no rows.
        cell.endLine = cell.startLine = null;
        cell.leftEdge = cell.startCol;
        cell.rightEdge = cell.endCol;
        int col = cell.endCol;
        int limit = col;
        switch(cell.type) {
            case 1:
                XlsExportWriter.ValueCell valueCell = (XlsExportWriter.ValueCell)cell;
                // A zero-width value cell of type -1731 still reserves one column in colLimit.
                if(valueCell.valueType == -1731 && valueCell.startCol == valueCell.endCol) {
                    limit = valueCell.endCol + 1;
                }
                break;
            case 3:
                XlsExportWriter.BorderLine line = (XlsExportWriter.BorderLine)cell;
                // With horizontal set, the line is collapsed to its start column; otherwise it is
                // collapsed to its start row. A mismatch is logged and corrected rather than
                // rejected.
                if(line.horizontal) {
                    if(col != cell.startCol) {
                        BaseUtils.warning("Excel export: line is not vertical");
                        col = cell.startCol;
                    }

                    limit = col + 1;
                } else {
                    if(cell.startRow != cell.endRow) {
                        BaseUtils.warning("Excel export: line is not horizontal");
                        cell.endRow = cell.startRow;
                    }
                }

                cell.rightEdge = col;
        }

        // colSpanLimit keeps the smallest start column, counting down from 255, and colLimit keeps
        // the largest end, so the grid spans only the columns in use.
        if(cell.startCol < this.colSpanLimit) {
            this.colSpanLimit = cell.startCol;
        }

        if(limit > this.colLimit) {
            this.colLimit = limit;
        }

    }

    private void allocateGrid() {
        // Grid columns are relative to colSpanLimit. For example, columns 3 to 10 in use give a
        // width of 7.
        int width = this.colLimit - this.colSpanLimit;
        // Reuse is decided on cellGrid's size alone; the two border arrays were allocated with it
        // and are taken to be at least as large. Every existing entry is reset, including those
        // outside the current rows and width.
        if(this.cellGrid != null && this.cellGrid.length >= this.rowCount && this.cellGrid[0].length >= width) {
            int i;
            for(i = 0; i < this.cellGrid.length; ++i) {
                for(int j = 0; j < this.cellGrid[i].length; ++j) {
                    if(this.cellGrid[i][j] != null) {
                        this.cellGrid[i][j].refresh();
                    }
                }
            }

            for(i = 0; i < this.horizontalBorders.length; ++i) {
                for(int j = 0; j < this.horizontalBorders[i].length; ++j) {
                    if(this.horizontalBorders[i][j] != null) {
                        this.horizontalBorders[i][j].refresh();
                    }
                }
            }

            for(i = 0; i < this.horizontalGrid.length; ++i) {
                for(int j = 0; j < this.horizontalGrid[i].length; ++j) {
                    if(this.horizontalGrid[i][j] != null) {
                        this.horizontalGrid[i][j].refresh();
                    }
                }
            }
        } else {
            this.cellGrid = new XlsExportWriter.CellState[this.rowCount][width];
            // horizontalBorders has one more row and horizontalGrid one more column than cellGrid:
            // one entry per boundary, including the outer edges. Entries start null, and a reset
            // touches only entries that exist.
            this.horizontalBorders = new XlsExportWriter.MergeState[this.rowCount + 1][width];
            this.horizontalGrid = new XlsExportWriter.MergeState[this.rowCount][width + 1];
        }

    }


    /**
     * Merkt sich alles über eine Zelle.
     */
    class CellElement {
        private int type;
        int startCol;
        int endCol;
        int startRow;
        int endRow;
        CellRow startLine;
        CellRow endLine;
        private int leftEdge;
        private int rightEdge;
        private int topEdge;
        private int bottomEdge;
        int top;
        int height;
        boolean selected;
        int index = -1;
        private CellFormat font;
        private CellBuffer indexTable;
        BorderPainter format;
        String url;
        boolean linked;
        private boolean hidden;
        private CellElement nextCell;

        CellElement(CellFormat cellFormat, int index, int startCol, int endCol, int top, int height, int type, String url, boolean linked){
            this.font = cellFormat;
            this.index = index;
            this.startCol = startCol;
            this.endCol = endCol;
            this.top = top;
            this.height = height;
            this.type = type;
            this.url = url;
            this.linked = linked;
        }

        CellElement(CellFormat cellFormat, int index, int startCol, int endCol, CellRow startLine, CellRow endLine, int type, String url, boolean linked) {
            this.font = cellFormat;
            this.index = index;
            this.startCol = startCol;
            this.endCol = endCol;
            this.startLine = startLine;
            this.endLine = endLine;
            this.type = type;
            // top and height come from the two rows. For example, a start y of 200 and an end y of
            // 500 give top 200 and height 300. Both rows must be non-null.
            this.top = startLine.y;
            this.height = endLine.y - startLine.y;
            this.url = url;
            this.linked = linked;
        }


        private boolean contains(int row, int col) {
            // Rows run from startRow to bottomEdge and columns from startCol to rightEdge, both
            // with exclusive ends.
            if(row >= this.startRow && row < this.bottomEdge) {
                if(col >= this.startCol && col < this.rightEdge) {
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * True when this cell's top-left slot lies inside cell and its bottom and right edges do
         * not go past cell's.
         */
        boolean covers(CellElement cell) {
            if(cell.contains(this.startRow, this.startCol) && this.bottomEdge <= cell.bottomEdge && this.rightEdge <= cell.rightEdge) {
                return true;
            }
            return false;
        }


        private boolean touchesOther(CellState[][] states, MergeState[][] horizontalBorders, MergeState[][] horizontalGrid) {
            int leftCol = XlsExportWriter.this.toLocalColumn(this.startCol);
            int rightCol = XlsExportWriter.this.toLocalColumn(this.endCol);

            for(int row = this.startRow; row < this.endRow; ++row) {
                for(int col = leftCol; col < rightCol; ++col) {
                    // Another cell's anchor counts as a conflict unless isNumericCell accepts it.
                    // The boundary checks skip the span's first column and first row, so only
                    // boundaries inside the span count.
                    if(states[row][col] != null && this != states[row][col].anchorCell && !isNumericCell(states[row][col].anchorCell)) {
                        return true;
                    }

                    if(horizontalBorders != null && col != leftCol && horizontalBorders[row][col] != null && horizontalBorders[row][col].hasBounds()) {
                        return true;
                    }

                    if(horizontalGrid != null && row != this.startRow && horizontalGrid[row][col] != null && horizontalGrid[row][col].hasBounds()) {
                        return true;
                    }
                }
            }

            return false;
        }

        private void disconnect() {
            if(XlsExportWriter.this.id != 0) {
                // A renderer with an id other than 0 works on the main renderer's grid, so all
                // renderers share one grid.
                XlsExportWriter.this.cellGrid = ((XlsExportWriter)XlsExportWriter.this.getMainRenderer()).cellGrid;
            }

            int leftCol = XlsExportWriter.this.toLocalColumn(this.startCol);
            int rightCol = XlsExportWriter.this.toLocalColumn(this.endCol);

            for(int row = this.startRow; row < this.endRow; ++row) {
                for(int col = leftCol; col < rightCol; ++col) {
                    // Only slots anchored by this cell are disconnected. Every slot in the span
                    // must already hold a CellState.
                    if(this == XlsExportWriter.this.cellGrid[row][col].anchorCell) {
                        XlsExportWriter.this.cellGrid[row][col].connected = false;
                    }
                }
            }

        }

        private void placeInGrid(int leftCol, int rightCol, int topRow, int bottomRow) {
            if(this.contains(topRow, leftCol + XlsExportWriter.this.colSpanLimit) && !this.contains(bottomRow - 1, rightCol - 1 + XlsExportWriter.this.colSpanLimit)) {
                ;
            }

            if(XlsExportWriter.this.id != 0) {
                XlsExportWriter.this.cellGrid = ((XlsExportWriter)XlsExportWriter.this.getMainRenderer()).cellGrid;
                XlsExportWriter.this.horizontalGrid = ((XlsExportWriter)XlsExportWriter.this.getMainRenderer()).horizontalGrid;
                XlsExportWriter.this.horizontalBorders = ((XlsExportWriter)XlsExportWriter.this.getMainRenderer()).horizontalBorders;
            }

            // Every slot in the range must already hold a CellState; border entries may be null.
            XlsExportWriter.this.cellGrid[topRow][leftCol].dirty = true;

            for(int row = topRow; row < bottomRow; ++row) {
                for(int col = leftCol; col < rightCol; ++col) {
                    XlsExportWriter.this.cellGrid[row][col].connected = true;
                    // Boundaries inside the range get a count of 0, which makes hasBounds false,
                    // so they no longer separate slots. The outer edges keep their counts.
                    if(col < rightCol - 1 && XlsExportWriter.this.horizontalGrid[row][col + 1] != null) {
                        XlsExportWriter.this.horizontalGrid[row][col + 1].count = 0;
                    }

                    if(row < bottomRow - 1 && XlsExportWriter.this.horizontalBorders[row + 1][col] != null) {
                        XlsExportWriter.this.horizontalBorders[row + 1][col].count = 0;
                    }
                }
            }

            // Edges are stored as absolute columns, while rows stay as given. For example, local
            // column 2 with colSpanLimit 3 gives leftEdge 5.
            this.leftEdge = leftCol + XlsExportWriter.this.colSpanLimit;
            this.rightEdge = rightCol + XlsExportWriter.this.colSpanLimit;
            this.topEdge = topRow;
            this.bottomEdge = bottomRow;
        }

        void setFormat(BorderPainter format) {
            this.format = format;
        }

        String getUrl() {
            return this.url;
        }

        boolean isLinked() {
            return this.linked;
        }

        void setLinked(boolean linked) {
            this.linked = linked;
        }

        void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        boolean isHidden() {
            return this.hidden;
        }

        int getType() {
            return this.type;
        }
    }

    class SpanCell extends CellElement {
        SpanCell(CellFormat cellFormat, int index, int startCol, int endCol, int top, int height) {
            super(cellFormat, index, startCol, endCol, top, height, 2, null, false);
        }

        SpanCell(CellFormat cellFormat, int index, int startCol, int endCol, CellRow startLine, CellRow endLine, String url, boolean linked) {
            super(cellFormat, index, startCol, endCol, startLine, endLine, 2, url, linked);
        }
    }

    class BorderPainter {
        private int topColor = -1;
        private int rightColor = -1;
        private int bottomColor = -1;
        private int leftColor = -1;
        private int leftLine;
        private int topLine;
        private int rightLine;
        private int bottomLine;
        private int leftIndex;
        private int topIndex;
        private int rightIndex;
        private int bottomIndex;

        BorderPainter() {
        }

        BorderPainter(int leftLine, int topLine, int rightLine, int bottomLine, int color, int index) {
            this.setUniformBorders(leftLine, topLine, rightLine, bottomLine, color, index);
        }

        public BorderPainter(com.inet.report.renderer.doc.BorderDefinition format) {
            this.setBorders(format.getLeftStyle(), format.getTopStyle(), format.getRightStyle(), format.getBottomStyle(), format.getLeftBorderColor(), format.getTopBorderColor(), format.getRightBorderColor(), format.getBottomBorderColor(), format.getLeftLineWidth(), format.getTopLineWidth(), format.getRightLineWidth(), format.getBottomLineWidth());
        }

        private void setUniformBorders(int leftLine, int topLine, int rightLine, int bottomLine, int color, int index) {
            this.setBorders(leftLine, topLine, rightLine, bottomLine, color, color, color, color, index, index, index, index);
        }

        /**
         * Colors are taken in the order top, right, bottom, left, unlike lines and indexes, which
         * go left, top, right, bottom.
         */
        private void setBorders(int leftLine, int topLine, int rightLine, int bottomLine, int topColor, int rightColor, int bottomColor, int leftColor, int leftIndex, int topIndex, int rightIndex, int bottomIndex) {
            this.topColor = topColor;
            this.rightColor = rightColor;
            this.bottomColor = bottomColor;
            this.leftColor = leftColor;
            this.leftLine = leftLine;
            this.topLine = topLine;
            this.rightLine = rightLine;
            this.bottomLine = bottomLine;
            this.leftIndex = leftIndex;
            this.topIndex = topIndex;
            this.rightIndex = rightIndex;
            this.bottomIndex = bottomIndex;
        }

        private int resolveLeft() {
            return XlsExportWriter.this.mapLineStyle(this.leftLine, this.leftIndex);
        }

        private int resolveTop() {
            return XlsExportWriter.this.mapLineStyle(this.topLine, this.topIndex);
        }

        private int resolveRight() {
            return XlsExportWriter.this.mapLineStyle(this.rightLine, this.rightIndex);
        }

        private int resolveBottom() {
            return XlsExportWriter.this.mapLineStyle(this.bottomLine, this.bottomIndex);
        }
    }

    class CellFormat {
        private int fontId;
        private int alignment;
        private int alignment2;
        private int bottomEdge;
        private boolean wrapText;

        CellFormat(AbstractFontElement element, int valueKind, int secondAlignment, int format) {
            // The field named bottomEdge holds the resolved text rotation.
            this.bottomEdge = TextPropertyUtils.resolveTextRotation((TextProperties)element);
            this.alignment2 = secondAlignment;
            this.fontId = XlsExportWriter.this.getFontKey(element);
            // valueKind 11 gives alignment 0 without the value-format lookup, so element has to be
            // an AbstractValueElement only for other kinds.
            this.alignment = valueKind == 11 ? 0 : XlsExportWriter.this.getValueFormat((AbstractValueElement)element, valueKind, format);
        }

        CellFormat(int alignment2, int bottomEdge, int fontId, int alignment) {
            this.bottomEdge = bottomEdge;
            this.alignment2 = alignment2;
            this.fontId = fontId;
            this.alignment = alignment;
        }
    }

    class BorderLine extends CellElement {
        private int lineWidth;
        private boolean horizontal = true;

        BorderLine(int index, int lineWidth, int startCol, int endCol, CellRow startLine, CellRow endLine) {
            super(null, index, startCol, endCol, startLine, endLine, 3, null, false);
            this.lineWidth = lineWidth;
        }
    }


    class ValueCell extends CellElement {
        Object value;
        int valueType;
        int spanCount;
        boolean wrapped;
        private int baseRow;
        int sizeIndex;
        int rotation;
        int leftPad;
        int rightPad;
        private boolean shrink;
        private int indent;

        ValueCell(CellFormat cellFormat, Object value, int valueType, int spanCount, int index, int startCol, int endCol, int top, int height, String url, boolean linked, boolean wrapped) {
            super(cellFormat, index, startCol, endCol, top, height, 1, url, linked);
            this.value = value;
            this.valueType = valueType;
            this.spanCount = spanCount;
            this.wrapped = wrapped;
        }

        ValueCell(CellFormat cellFormat, Object value, int valueType, int spanCount, int index, int startCol, int endCol, CellRow startLine, CellRow endLine, String url, boolean linked) {
            super(cellFormat, index, startCol, endCol, startLine, endLine, 1, url, linked);
            this.value = value;
            this.valueType = valueType;
            this.spanCount = spanCount;
            this.url = url;
        }

        /**
         * Builds an unformatted value cell tagged with valueType -1731, which placeCell widens to
         * one column when its start and end columns match.
         */
        ValueCell(int spanCount, int index, int startCol, int sizeIndex, int endCol, int top, int height, String url, boolean linked) {
            super(null, index, startCol, endCol, top, height, 1, url, linked);
            this.valueType = -1731;
            this.spanCount = spanCount;
            this.sizeIndex = sizeIndex;
        }

        private void setBaseRow(int baseRow) {
            this.baseRow = baseRow;
        }

        private void setIndent(int indent) {
            this.indent = indent;
        }

        private int getIndent() {
            return this.indent;
        }
    }

}
