package com.inet.report;

import com.inet.report.list.IntList;

/**
 * Layout context that places the report elements into the cells of an export grid.
 */
final class ExportContext extends DocumentContext {

    /** The cell kind of background cells. */
    private static final int CELL_BG = 2;

    private static int red;

    int baseOffset = 0;
    SortedIntList cellStyles;
    IntList parentRenderer;

    int blockCol;

    final class BGCell extends ElementCell {

        BGCell(CellAttribute attribute, int order, int colStart, int colEnd, int top, int height) {
            // Background cells differ from other element cells only in their kind.
            super(attribute, order, colStart, colEnd, top, height, CELL_BG);
        }

        BGCell(CellAttribute attribute, int order, int colStart, int colEnd, SectionRow startRow, SectionRow endRow) {
            super(attribute, order, colStart, colEnd, startRow, endRow, CELL_BG);
        }

    }

    final class BorderAdornment {

        private final ExportContext context = ExportContext.this;
        private boolean fixed = false;

        int topStyle = -1;
        int leftStyle = -1;
        int bottomStyle = -1;
        int rightStyle = -1;

        private int topVal;
        private int leftVal;
        private int bottomVal;
        private int rightVal;

        int topAdjust;
        int leftAdjust;
        int bottomAdjust;
        int rightAdjust;

        /**
         * Creates an empty instance of BorderAdornment.
         */
        BorderAdornment() {
        }

        /**
         * Creates a copy of the given BorderAdornment.
         *
         * @param source BorderAdornment the source instance.
         */
        BorderAdornment(BorderAdornment source) {
            assign(source.topVal, source.leftVal, source.bottomVal, source.rightVal,
                    source.topStyle, source.leftStyle, source.bottomStyle, source.rightStyle,
                    source.fixed, source.topAdjust, source.leftAdjust, source.bottomAdjust, source.rightAdjust);
        }

        BorderAdornment(int top, int left, int bottom, int right, int style, boolean fixed,
                int adjust) {
            setWidths(top, left, bottom, right, style, fixed, adjust);
        }

        final void copyTo(BorderAdornment target) {
            target.assign(topVal, leftVal, bottomVal, rightVal, topStyle, leftStyle, bottomStyle, rightStyle, fixed,
                    topAdjust, leftAdjust, bottomAdjust, rightAdjust);
        }

        private void setWidths(int top, int left, int bottom, int right, int style, boolean fixed, int adjust) {
            // One style and one adjust are used for all four sides.
            assign(top, left, bottom, right, style, style, style, style, fixed, adjust, adjust, adjust, adjust);
        }

        /**
         * The copy constructor and copyTo both go through this method, so a new field must be
         * added here too or it is lost on copying.
         */
        private void assign(int topV, int leftV, int bottomV, int rightV, int topS, int leftS, int bottomS, int rightS,
                boolean fixed, int topA, int leftA, int bottomA, int rightA) {
            topStyle = topS;
            leftStyle = leftS;
            bottomStyle = bottomS;
            rightStyle = rightS;
            topVal = topV;
            leftVal = leftV;
            bottomVal = bottomV;
            rightVal = rightV;
            this.fixed = fixed;
            topAdjust = topA;
            leftAdjust = leftA;
            bottomAdjust = bottomA;
            rightAdjust = rightA;
        }

        final int getTop() {
            // A fixed value is already a grid position. Otherwise the stored value and its adjust
            // are mapped through getCellRow on every call.
            return fixed ? topVal : context.getCellRow(topVal, topAdjust);
        }

        final int getLeft() {
            return fixed ? leftVal : context.getCellRow(leftVal, leftAdjust);
        }

        final int getBottom() {
            return fixed ? bottomVal : context.getCellRow(bottomVal, bottomAdjust);
        }

        final int getRight() {
            return fixed ? rightVal : context.getCellRow(rightVal, rightAdjust);
        }

    }

    class ElementCell {

        private int kind;

        int colStart;
        int colEnd;
        int rowStart;
        int rowEnd;
        SectionRow startRow;
        SectionRow endRow;

        private int gridColStart;
        private int gridColEnd;
        private int gridRowStart;
        private int gridRowEnd;

        int top;
        int height;

        boolean merged;

        int order = -1;

        private CellAttribute attribute;

        private BorderAdornmentArray borders;

        BorderAdornment adornment;
        private final ExportContext layout = ExportContext.this;

        String origin;

        ElementCell(CellAttribute attribute, int order, int colStart, int colEnd, int top, int height, int type) {
            this.attribute = attribute;
            this.order = order;
            this.colStart = colStart;
            this.colEnd = colEnd;
            this.top = top;
            this.height = height;
            this.kind = type;

            // The value is kept as text only so that toString can report it.
            origin = "" + calculateFooterHeight();
        }

        ElementCell(CellAttribute attribute, int order, int colStart, int colEnd, SectionRow startRow, SectionRow endRow,
                int type) {
            this.attribute = attribute;
            this.order = order;
            this.colStart = colStart;
            this.colEnd = colEnd;
            this.startRow = startRow;
            this.endRow = endRow;
            this.kind = type;
            // Top and height come from the two section rows, so neither may be null. For example,
            // rows at 100 and 250 give top 100 and height 150.
            this.top = startRow.top;
            this.height = endRow.top - startRow.top;

            origin = "" + calculateFooterHeight();
        }

        private boolean contains(int row, int col) {
            // Lower bounds come from the element range and upper bounds from the grid range set by
            // occupy. Both ranges are half-open.
            if (row >= rowStart && row < gridRowEnd) {
                if (col >= colStart && col < gridColEnd) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Determines whether the range of cells covered by this cell is already taken by another layout cell or by a
         * grid line inside the range. The grids are only checked if they are not null.
         *
         * @param cells the layout cells which should be checked for conflicts.
         * @param vgrids the grids checked at all columns of the range except the first one.
         * @param hgrids the grids checked at all rows of the range except the first one.
         * @return true if a conflict was found
         */
        private boolean hasConflict(LayoutCell[][] cells, LayoutGrid[][] vgrids, LayoutGrid[][] hgrids) {
            int y = layout.getLocalY(colStart);
            int yEnd = layout.getLocalY(colEnd);
            for (int x = rowStart; x < rowEnd; x++) {
                for (int row = y; row < yEnd; row++) {
                    // Layout cells already owned by this element are not a conflict, so an element
                    // can be placed again over its own cells.
                    if (cells[x][row] != null && this != cells[x][row].element) {
                        return true;
                    }
                    // A grid line at the first column of the range is its outer edge and is not a
                    // conflict. Only grids flagged valid count.
                    if (!(vgrids == null || row == y || vgrids[x][row] == null) && vgrids[x][row].valid) {
                        return true;
                    }
                    // A grid line at the first row of the range is likewise its outer edge and is
                    // skipped.
                    if (!(hgrids == null || x == rowStart || hgrids[x][row] == null)
                            && hgrids[x][row].valid) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Release this cell from the export layout table of the outer class. Set the visible flag of the layout cells
         * which are occupied by this cell to false.
         */
        private void release() {
            // A nested context hides the cells in its parent's table, which the nested levels
            // share.
            if (layout.inheritLevel != 0) {
                layout.cells = ((ExportContext) layout.getParentContext()).cells;
            }
            int yStart = layout.getLocalY(colStart);
            int yEnd = layout.getLocalY(colEnd);
            for (int row = rowStart; row < rowEnd; row++) {
                for (int column = yStart; column < yEnd; column++) {
                    // Only layout cells owned by this element are hidden. Cells of other elements
                    // in the range keep their visible flag. Every layout cell in the range must be
                    // non-null.
                    if (this == layout.cells[row][column].element) {
                        layout.cells[row][column].visible = false;
                    }
                }
            }

        }

        /**
         * Takes the layout cells in the given range, marks them as visible and the first of them as merged, and
         * removes the grid lines inside the range.
         *
         * @param xStart the first column of the range.
         * @param xEnd the end column of the range.
         * @param yStart the first row of the range.
         * @param yEnd the end row of the range.
         * @throws RuntimeException if the range does not lie inside this cell
         */
        private void occupy(int xStart, int xEnd, int yStart, int yEnd) {
            // Both corners must lie inside this cell. The end values are exclusive, so the last
            // cell checked is end - 1. The column is moved by the row offset into the coordinates
            // contains uses.
            if (!contains(yStart, xStart + layout.getRowOffset())
                    || !contains(yEnd - 1, xEnd - 1 + layout.getRowOffset())) {
                throw new RuntimeException("invalid cell dimensions");
            }
            // A nested context works on its parent's cell table and border grids, so the occupied
            // range shows up in the shared table.
            if (layout.inheritLevel != 0) {
                layout.cells = ((ExportContext) layout.getParentContext()).cells;
                layout.borderH = getBorderGrids((ExportContext) layout.getParentContext());
                layout.borderV = getBgGrids((ExportContext) layout.getParentContext());
            }
            // Only the top left layout cell of the range is flagged as merged.
            layout.cells[yStart][xStart].merged = true;
            for (int row = yStart; row < yEnd; row++) {
                for (int x = xStart; x < xEnd; x++) {
                    layout.cells[row][x].visible = true;

                    // The vertical line after the last column is the right edge of the range and
                    // keeps its span. Only lines inside the range are set to span 0.
                    if (x < xEnd - 1 && getBorderGrids(layout)[row][x + 1] != null) {
                        getBorderGrids(layout)[row][x + 1].span = 0;
                    }
                    // In the same way, the horizontal line below the last row is kept, and only
                    // lines inside the range are set to span 0.
                    if (row < yEnd - 1 && getBgGrids(layout)[row + 1][x] != null) {
                        getBgGrids(layout)[row + 1][x].span = 0;
                    }
                }
            }

            // The grid range is stored with the row offset added, and contains uses it as its
            // exclusive upper bounds.
            this.gridColStart = xStart + layout.getRowOffset();
            this.gridColEnd = xEnd + layout.getRowOffset();
            this.gridRowStart = yStart;
            this.gridRowEnd = yEnd;
        }

        @Override
        public String toString() {
            if (origin != null) {
                return "Origin: " + origin;
            }
            return "Origin unknown";
        }
    }

    final class SectionRow {

        private int top;
        private int height;

        /** Bit flags of the row. */
        private int flags;

        SectionRow(int top) {
            this.top = top;
        }

    }

    final class CellAttribute {

        private int width;
        private int height;

        private int alignment;

        private int fontStyle;

        private boolean selected;

        CellAttribute(AbstractFontElement element, int valueType, int alignment) {
            this.fontStyle = CellUtil.getTextRotation((TextProperties) element);
            this.alignment = alignment;
            // The width field holds the font height of the element.
            this.width = getFontHeight(element);
            // For valueType 11 no value height is taken, so only the other value types need the
            // element to be an AbstractValueElement. Every element must implement TextProperties.
            this.height = valueType == 11 ? 0
                    : getValueHeight((AbstractValueElement) element, valueType);
        }

        CellAttribute(int alignment, int fontStyle, int width, int height) {
            this.fontStyle = fontStyle;
            this.alignment = alignment;
            this.width = width;
            this.height = height;
        }

    }

    final class LayoutCell {

        private ElementCell element;
        private boolean merged = false;
        /**
         * Set to false when the element owning the cell is released.
         */
        private boolean visible = true;

        private int gridIndex = -1;

        /**
         * The fields go back to their initial values, so the cell can be reused for another
         * layout.
         */
        private void reset() {
            element = null;
            merged = false;
            visible = true;
            gridIndex = -1;
        }

    }

    final class MPositions {
        private int depth;

        private int extraDepth;

        /**
         * The values in the one-dimensional case.
         */
        private int[] values1D;

        /**
         * The values in the three-dimensional case.
         */
        private int[][][] values3D;

        private int[][] values2D;

        /**
         * The value for the single value case.
         */
        private int value;

        /**
         * True if the indexes in the value arrays have already been converted to array indexes resolved in the
         * cellStyles array.
         */
        private boolean resolved = false;
        private int resolvedIndex;
        private final ExportContext owner = ExportContext.this;

        /**
         * Creates a new instance.
         *
         * @param depth the number of dimensions.
         */
        MPositions(int depth) {
            this.depth = depth;
        }

        /**
         * Creates a deep copy of this object.
         *
         * @return the new MPositions instance.
         */
        private MPositions copy() {
            MPositions result = owner.new MPositions(depth);
            result.extraDepth = extraDepth;
            // Every inner array must be as long as the first one, and the outer arrays must not be
            // empty, because the sizes are taken from index 0.
            switch (depth + extraDepth) {
                case 0:
                    result.value = value;
                    break;
                case 1:
                    result.values1D = new int[values1D.length];
                    for (int x = 0; x < values1D.length; x++) {
                        result.values1D[x] = values1D[x];
                    }
                    break;
                case 2:
                    result.values2D = new int[values2D.length][values2D[0].length];
                    for (int x = 0; x < values2D.length; x++) {
                        for (int y = 0; y < values2D[x].length; y++) {
                            result.values2D[x][y] = values2D[x][y];
                        }
                    }
                    break;
                case 3:
                    result.values3D = new int[values3D.length][values3D[0].length][values3D[0][0].length];
                    for (int x = 0; x < values3D.length; x++) {
                        for (int y = 0; y < values3D[x].length; y++) {
                            for (int z = 0; z < values3D[x][y].length; z++) {
                                result.values3D[x][y][z] = values3D[x][y][z];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return result;
        }

        /**
         * Adds the given values to the existing internal values in an additional dimension.
         *
         * @param input the values to incorporate.
         * @param third true if the extra depth should be counted up, false if the depth should be counted up.
         */
        private void extend(int[] input, boolean third) {
            // Only depth picks the case, not extraDepth. Each case forms every sum of an old value
            // and an input value. For example, values1D [10, 20] with input [1, 2, 3] gives [[11,
            // 12, 13], [21, 22, 23]].
            switch (depth) {
                case 0: // the single value case
                    // The input array itself is kept, so later changes made through it by the
                    // caller show up here.
                    values1D = input;
                    break;
                case 1: // array case
                    values2D = new int[values1D.length][input.length];
                    for (int row = 0; row < values1D.length; row++) {
                        for (int col = 0; col < input.length; col++) {
                            values2D[row][col] = values1D[row] + input[col];
                        }
                    }
                    values1D = null;
                    break;
                case 2: // sections of arrays case
                    values3D = new int[values2D.length][values2D[0].length][input.length];
                    for (int x = 0; x < values2D.length; x++) {
                        for (int y = 0; y < values2D[x].length; y++) {
                            for (int z = 0; z < input.length; z++) {
                                values3D[x][y][z] = values2D[x][y] + input[z];
                            }
                        }
                    }
                    values2D = null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + depth);
            }
            // When third is set, the new dimension is counted in extraDepth. lookup checks only
            // depth, while copy, resolve and lookupArray use depth + extraDepth.
            if (third) {
                extraDepth++;
            } else {
                depth++;
            }
        }

        /**
         * Replaces the stored values by their index in the cellStyles array plus the base offset. Does nothing if
         * this was already done.
         */
        private void resolve() {
            if (resolved) {
                return;
            }

            switch (depth + extraDepth) {
                case 0:
                    resolvedIndex = value = (owner.cellStyles.indexOf(value)) + owner.baseOffset;
                    break;
                case 1:
                    if (values1D.length == 0) {
                        // Each stored value is overwritten in place by its position in cellStyles
                        // plus baseOffset. For example, value 7 found at position 3 with
                        // baseOffset 10 becomes 13. The resolved flag keeps a second call from
                        // looking up the already converted numbers.
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < values1D.length; i++) {
                        int k = (owner.cellStyles.indexOf(values1D[i])) + owner.baseOffset;
                        values1D[i] = k;
                    }
                    resolvedIndex = values1D[0];
                    break;
                case 2:
                    // An empty array cannot provide a resolved index, so it is rejected before any
                    // value is replaced.
                    if (values2D.length == 0 || values2D[0].length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int z = 0; z < values2D.length; z++) {
                        for (int w = 0; w < values2D[z].length; w++) {
                            int k = (owner.cellStyles.indexOf(values2D[z][w])) + owner.baseOffset;
                            values2D[z][w] = k;
                        }
                    }
                    resolvedIndex = values2D[0][0];
                    break;
                case 3:
                    for (int x = 0, y; x < values3D.length; x++) {
                        for (y = 0; y < values3D[x].length; y++) {
                            for (int z = 0; z < values3D[x][y].length; z++) {
                                int k = (owner.cellStyles.indexOf(values3D[x][y][z])) + owner.baseOffset;
                                values3D[x][y][z] = k;
                            }
                        }
                    }
                    // The first entry must exist, since it becomes the resolved index.
                    resolvedIndex = values3D[0][0][0];
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            resolved = true;
        }

        /**
         * Determines the array index to obtain the resolved cellStyles array.
         *
         * @return returns the resolved index value.
         */
        private int getResolvedIndex() {
            // This is only valid after resolve. Before that, no index exists and an exception is
            // thrown.
            if (resolved) {
                return resolvedIndex;
            }
            throw new RuntimeException("can't calculate index");
        }

        /**
         * Returns the stored value for the given indexes. An index of -1 is not used.
         *
         * @param sectionsIndex the first index.
         * @param i the second index.
         * @param depth the assumed depth value.
         * @return the stored value.
         */
        private int lookup(int sectionsIndex, int i, int depth) {
            // The depth passed in is a check made by the caller and must equal the stored depth.
            if (depth != this.depth) {
                throw new RuntimeException("false value of depth: " + this.depth + " : " + depth);
            }
            int result;

            switch (this.depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1:
                    int k;
                    // In the one-dimensional case exactly one of the two indexes may be set. -1
                    // marks the unused one.
                    if (sectionsIndex != -1) {
                        k = sectionsIndex;
                        if (i != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else if (i != -1) {
                        k = i;
                    } else {
                        throw new RuntimeException("error in index");
                    }
                    result = values1D[k];
                    break;
                case 2: // two-dimensional
                    // In the two-dimensional case both indexes must be set, with sectionsIndex
                    // selecting the outer array.
                    if (sectionsIndex != -1) {
                        k = sectionsIndex;
                        if (i != -1) {
                            result = values2D[k][i];
                        } else {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + this.depth);
            }
            return result;
        }

        private int[] lookupArray(int groupIndex, int sortIndex, int depth) {
            int[] result = null;

            if (depth != this.depth) {
                throw new RuntimeException("false value of depth: " + this.depth + " : " + depth);
            }

            switch (this.depth + this.extraDepth) {
                case 0:
                case 1:
                    throw new RuntimeException("xls export: the value of depth is not valid: " + (this.depth + this.extraDepth));
                case 2:
                    int k;
                    // With a total depth of 2, exactly one index picks a row. With a total depth
                    // of 3, groupIndex and sortIndex together pick a row.
                    if (groupIndex != -1) {
                        k = groupIndex;
                        if (sortIndex != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else if (sortIndex != -1) {
                        k = sortIndex;
                    } else {
                        throw new RuntimeException("error in index");
                    }
                    // The row of the internal array is returned itself, so writes to it change the
                    // stored values.
                    result = values2D[k];
                    break;
                case 3:
                    // three-dimensional case
                    if (groupIndex != -1) {
                        k = groupIndex;
                        if (sortIndex != -1) {
                            result = values3D[k][sortIndex];
                        } else {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + (this.depth + this.extraDepth));
            }
            return result;
        }

    }

    static final class RendererXlsSavePoint extends Renderer.RendererSavePoint {

        int dataMark;

    }

}
