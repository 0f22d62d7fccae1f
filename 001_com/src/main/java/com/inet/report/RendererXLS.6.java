package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.renderer.doc.CellAdornment;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out report elements on a row/column grid for the Excel export. A renderer whose id is not 0
 * shares its parent's section rows and layout arrays instead of keeping its own.
 */
class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {

    private IntList yposs;

    /**
     * Maps an exact y position to the row it resolved to, so a repeated lookup skips the tolerance
     * scan.
     */
    private IntObjectMap yposs2sectionRow;
    private ObjectList sectionRows;

    private List<ElementCell> elementCells;
    private List<VCell> imageCells;

    private transient SectionRow lastSectionRow;
    /**
     * Start values of 255 and 0 let the first indexed cell set both column bounds.
     */
    private int xiMinInSection = 255, xiMaxInSection = 0, yiMinInSection = 255, yiMaxInSection = 0;

    private transient LayoutCell[][] layoutCells; // layoutCells.length = yiMaxInSection,
                                                  // layoutCells[0].length = xiMaxInSection - xiMinInSection
    private transient LayoutGrid[][] layoutGridsTop; // layoutGridsTop.length = yiMaxInSection + 1,
                                                     // layoutGridsTop[0].length = xiMaxInSection - xiMinInSection
    private transient LayoutGrid[][] layoutGridsLeft; // layoutGridsLeft.length = yiMaxInSection,
                                                      // layoutGridsLeft[0].length = xiMaxInSection - xiMinInSection +
                                                      // 1

    static class LayoutCell {

        private ElementCell ref;

        private boolean isMainCell = false;

        private boolean connected = true;

        private int bgColorVal = -1;

        private ArrayList<VCell> imageRefs;

        /**
         * Restores the field defaults so a reused instance behaves like a new one.
         */
        private void refresh() {
            ref = null;
            isMainCell = false;
            connected = true;
            bgColorVal = -1;
            imageRefs = null;
        }
    }

    static class LayoutGrid {

        private int lineStyle = 0, lineColor = -1, lineWidth = 1;

        private boolean isLineFromLeftOrTopCell_SetAlready = false;

        private void refresh() {
            lineStyle = 0;
            lineColor = -1;
            lineWidth = 1;
            isLineFromLeftOrTopCell_SetAlready = false;
        }

        /**
         * A border counts only when both a style and a colour are set. Clearing either one makes
         * the edge transparent for merging.
         */
        private boolean isLineSet() {
            return (lineStyle != 0 && lineColor != -1);
        }
    }

    static class BorderAdornmentArray {

        private boolean topRow = false, bottomRow = false;

        private int numberOfCells;

        private int[] topLineStyle, topLineColor, bottomLineStyle, bottomLineColor;

        private int leftLineStyle, leftLineColor, rightLineStyle, rightLineColor;

        /**
         * Grow-only: the arrays are reallocated only when too short, and only the first
         * numberOfCells slots are reset. Slots beyond numberOfCells may still hold values from an
         * earlier call.
         */
        private void init(int numberOfCells) {
            if (topLineStyle == null || topLineStyle.length < numberOfCells) {
                topLineStyle = new int[numberOfCells];
                topLineColor = new int[numberOfCells];
                bottomLineStyle = new int[numberOfCells];
                bottomLineColor = new int[numberOfCells];
            }
            for (int i = 0; i < numberOfCells; i++) {
                topLineStyle[i] = 0;
                topLineColor[i] = -1;
                bottomLineStyle[i] = 0;
                bottomLineColor[i] = -1;
            }
            this.numberOfCells = numberOfCells;
        }

    }

    private void initSection() {
        initSectionRows();
        initVCellContainer();
    }

    /**
     * A child renderer (id not 0) shares the parent's list and creates it on first use. The root
     * clears its list in place, so children holding the same reference see it emptied too.
     */
    private void initSectionRows() {
        if (id != 0) {
            if (((RendererXLS) getParent()).sectionRows == null) {
                ((RendererXLS) getParent()).sectionRows = new ObjectList();
            }
            sectionRows = ((RendererXLS) getParent()).sectionRows;
        } else {
            sectionRows.clear();
            lastSectionRow = null;
        }
    }

    private void initVCellContainer() {
        if (id == 0)
        {
            elementCells.clear();
            if (imageCells != null) {
                imageCells.clear();
            }
        }
    }

    /**
     * Drops a row with rowTarget 1 that lies less than 150 after a row with rowTarget 2, and hands
     * its cell references to that earlier row. Because the comparisons are exact, a row with
     * rowTarget 3 never takes part. For example, rows at 1000 (target 2) and 1100 (target 1)
     * merge, while rows at 1000 and 1150 stay apart. The surviving rows get consecutive yIds
     * starting at 0.
     */
    private void indexSectionRows(boolean addYpos) {
        SectionRow sectionRw, lastsectionRw = null;
        int breaks = -1, yi = 0;
        for (; yi < sectionRows.size(); yi++) {
            sectionRw = (SectionRow)sectionRows.elementAt(yi);
            if (yi != 0 && lastsectionRw.rowTarget == 2 && sectionRw.rowTarget == 1 && sectionRw.y > lastsectionRw.y
                && sectionRw.y - lastsectionRw.y < 150 && replaceRow(sectionRw, lastsectionRw)) {
                // Step back so the row that moved into this slot is checked next. lastsectionRw
                // stays on the earlier row, so several close rows can fold into it.
                sectionRows.removeElementAt(yi--);
            } else {
                breaks++;
                if (addYpos) {
                    yposs.addElement(sectionRw.y);
                }
                sectionRw.yId = breaks;
                sectionRw.bottomCount = 0;
                sectionRw.weight = 0;
                lastsectionRw = sectionRw;
            }
        }
    }

    /**
     * Returns false without changing anything when an image cell is attached to the row. Otherwise
     * it moves every element cell's top or bottom from sectionRw to lastsectionRw. It returns true
     * only if at least one cell referred to the row, so an unused row is kept.
     */
    private boolean replaceRow( // use as vertical ref replacement if no elm has point beyond that section end :
                                SectionRow sectionRw,
                                SectionRow lastsectionRw ) {
        boolean found = false;

        if (imageCells != null)
          for (int vi = 0; vi < imageCells.size(); vi++) {
            VCell vCell = imageCells.get(vi);
            if (vCell.top == sectionRw) {
                return false;
            }
            if (vCell.bottom == sectionRw) {
                return false;
            }
          }
        for (int vi = 0; vi < elementCells.size(); vi++) {
            ElementCell vCell = elementCells.get(vi);
            if (vCell.top == sectionRw) {
                found = true;
                vCell.top = lastsectionRw;
            }
            if (vCell.bottom == sectionRw) {
                found = true;
                vCell.bottom = lastsectionRw;
            }
        }
        return found;
    }

    /**
     * True only for exactly one row. A null list counts as not singular.
     */
    private boolean isSingularSection() {
        if (sectionRows != null && sectionRows.size() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same closeness rule as indexSectionRows, but a close row is kept: it is snapped to
     * the previous row's y and given the same yId, and only distinct rows are added to yposs.
     * Because the snapped row becomes lastsectionRw and has rowTarget 1, it cannot absorb the next
     * row. yiMaxInSection ends as the highest yId, which is the number of row intervals.
     */
    private void indexSectionElementsOnY() {
        int yi;
        int breaks = -1;
        SectionRow sectionRw, lastsectionRw = null;
        for (yi = 0; yi < sectionRows.size(); yi++) {
            sectionRw = (SectionRow)sectionRows.elementAt(yi);
            if (yi != 0 && lastsectionRw.rowTarget == 2 && sectionRw.rowTarget == 1 && sectionRw.y > lastsectionRw.y
                && sectionRw.y - lastsectionRw.y < 150) {
                sectionRw.y = lastsectionRw.y;
            } else {
                breaks++;
                yposs.addElement(sectionRw.y);
            }
            sectionRw.yId = breaks;
            lastsectionRw = sectionRw;
        }

        int i;
        for (i = 0; i < elementCells.size(); i++) {
            indexCell(elementCells.get(i));
        }

        if (imageCells != null) {
          for (ElementCell cell : imageCells) {
              indexCell(cell);
          }
        }
        yiMinInSection = 0;
        yiMaxInSection = breaks;
        if (yiMaxInSection == 0) {
            yiMaxInSection = 1; // def >= 1 for matrix
        }
    }

    /**
     * Turns a cell's top and bottom rows into row indices. Both rows must be set beforehand, and
     * both references are dropped afterwards, so a cell cannot be indexed twice.
     */
    private void indexCell(ElementCell vcell) {
        int endCol;
        if (vcell.top == null || vcell.bottom == null) {
            BaseUtils.error("cell position not defined");
        }
        vcell.startRowInd = vcell.rowind1 = vcell.top.yId;
        // A replaced row forwards bottom to its replacement before the index is read.
        if (vcell.bottom.replacingRow != null) {
            vcell.bottom = vcell.bottom.replacingRow; // used if replaced
        }
        vcell.endRowInd = vcell.rowind2 = vcell.bottom.yId;
        vcell.bottom = null; // no more needed
        vcell.top = null; // no more needed

        vcell.startColumnInd = vcell.colind1;
        vcell.endColumnInd = vcell.colind2;
        int lineEndCol = vcell.colind2;
        endCol = lineEndCol;
        switch (vcell.layoutType) {
        case ElementCell.VCELL:
            VCell vcell2 = (VCell)vcell;
            // A one-column cell with valueType -1731, as built by the third VCell constructor,
            // widens the section by one column, while its endColumnInd stays unchanged.
            if (vcell2.valueType == -1731
                && vcell2.colind1 == vcell2.colind2) {
                endCol = vcell2.colind2 + 1;
            }
            break;
        case ElementCell.LINE:
            // A vertical line is forced into the single column colind1 and claims that column plus
            // one for the section width. A horizontal line is forced onto one row.
            if (((LineCell)vcell).isVertical) {
                if (lineEndCol != vcell.colind1) {
                    BaseUtils.warning("Excel export: line is not vertical");
                    lineEndCol = vcell.colind1;
                }
                endCol = lineEndCol + 1;
            } else if (vcell.rowind1 != vcell.rowind2) {
                BaseUtils.warning("Excel export: line is not horizontal");
                vcell.rowind2 = vcell.rowind1;
            }
            vcell.endColumnInd = lineEndCol;
            break;
        default :
            break;
        }

        if (vcell.colind1 < xiMinInSection) {
            xiMinInSection = vcell.colind1;
        }
        if (endCol > xiMaxInSection) {
            xiMaxInSection = endCol;
        }
    }

    /**
     * Reuses the arrays when they are already large enough and resets existing entries in place;
     * null entries stay null. The grids are fence posts around the cells: 3 rows by 4 columns give
     * cells 3x4, top grids 4x4 and left grids 3x5. Reused arrays may be larger than the current
     * section.
     */
    private void refreshLayout() {
        int xiSize = xiMaxInSection - xiMinInSection;
        // Only the first row's width is checked, since all rows of one allocation share the same
        // width.
        boolean newInstances = (layoutCells == null || layoutCells.length < yiMaxInSection || layoutCells[0].length < xiSize);
        if (newInstances) {
            layoutCells = new LayoutCell[yiMaxInSection][xiSize];
            layoutGridsTop = new LayoutGrid[yiMaxInSection + 1][xiSize];
            layoutGridsLeft = new LayoutGrid[yiMaxInSection][xiSize + 1];
        } else {
            for (int yi = 0; yi < layoutCells.length; yi++) {
                for (int xi = 0; xi < layoutCells[yi].length; xi++) {
                    if (layoutCells[yi][xi] != null) {
                        layoutCells[yi][xi].refresh();
                    }
                }
            }

            for (int yi = 0; yi < layoutGridsTop.length; yi++) {
                for (int xi = 0; xi < layoutGridsTop[yi].length; xi++) {
                    if (layoutGridsTop[yi][xi] != null) {
                        layoutGridsTop[yi][xi].refresh();
                    }
                }
            }

            for (int yi = 0; yi < layoutGridsLeft.length; yi++) {
                for (int xi = 0; xi < layoutGridsLeft[yi].length; xi++) {
                    if (layoutGridsLeft[yi][xi] != null) {
                        layoutGridsLeft[yi][xi].refresh();
                    }
                }
            }
        }
    }

    class ElementCell {

        private static final int VCELL = 1;

        private static final int BG = 2;

        private static final int LINE = 3;

        private int layoutType;

        int colind1, colind2;

        int rowind1, rowind2;

        SectionRow top, bottom;

        private int startColumnInd, endColumnInd, startRowInd, endRowInd;

        int y_pos;

        int height;

        boolean variableHeight;

        int baseColorVal = -1;

        private CellAttribute cellAttribute;

        private BorderAdornmentArray borderAdormentArr;

        BorderAdornment borderAdornm;

        String url;

        boolean isHyperLinkAbsolute;

        private boolean takeNextRowAsBottomRow;

        private ElementCell next;

        ElementCell(
        CellAttribute cellAttr, int baseColVal, int colind1, int colind2, int y_pos, int height, int layoutType, String url, boolean isHyperLinkAbsolute ) {
            this.cellAttribute = cellAttr;
            this.baseColorVal = baseColVal;
            this.colind1 = colind1;
            this.colind2 = colind2;
            this.y_pos = y_pos;
            this.height = height;
            this.layoutType = layoutType;
            this.url = url;
            this.isHyperLinkAbsolute = isHyperLinkAbsolute;
        }

        ElementCell(
        CellAttribute cellAttr, int baseColVal, int colind1, int colind2, SectionRow top, SectionRow bottom, int layoutType, String url, boolean isHyperLinkAbsolute ) {
            this.cellAttribute = cellAttr;
            this.baseColorVal = baseColVal;
            this.colind1 = colind1;
            this.colind2 = colind2;
            this.top = top;
            this.bottom = bottom;
            this.layoutType = layoutType;
            this.y_pos = top.y;
            // For example, top.y 200 and bottom.y 450 give y_pos 200 and height 250. Both rows
            // must be non-null.
            this.height = bottom.y - top.y;

            this.url = url;
            this.isHyperLinkAbsolute = isHyperLinkAbsolute;
        }

        /**
         * Half-open test over [rowind1, endRowInd) by [colind1, endColumnInd), in absolute
         * columns.
         */
        private boolean InElementRectangle(
                                            int rowInd,
                                            int colInd ) {
            if (rowInd >= this.rowind1 && rowInd < this.endRowInd) {
                if (colInd >= this.colind1 && colInd < this.endColumnInd) {
                    return true;
                }
            }
            return false;
        }

        // true, if this(=this cell) is inside entirely of cell2(=the cell asked) :
        boolean laysInsideOf(
                              ElementCell cell2 ) {
            // This cell's top-left corner must lie in cell2, and its ends must not pass cell2's
            // ends.
            if (cell2.InElementRectangle(this.rowind1, this.colind1)) {
                if (this.endRowInd <= cell2.endRowInd && this.endColumnInd <= cell2.endColumnInd) {
                    return true;
                }
            }
            return false;
        }

        // return if regions containing this cell or only lines will be changed :
        private boolean isRegionChanged(
                                         LayoutCell[][] layoutCell,
                                         LayoutGrid[][] layoutGridsLeft,
                                         LayoutGrid[][] layoutGridsTop ) {
            // Borders on the region's own left and top edges are skipped. Only interior borders,
            // or cells owned by a different non-image cell, block a merge.
            boolean regionChanged = false;

            int colInd1 = getLayoutColumnIndex(this.colind1);
            int colInd2 = getLayoutColumnIndex(this.colind2);
            for (int rowInd = this.rowind1; rowInd < this.rowind2; rowInd++) {
                for (int colInd = colInd1; colInd < colInd2; colInd++) {

                    if (layoutCell[rowInd][colInd] != null) {
                        ElementCell ref = layoutCell[rowInd][colInd].ref;
                        if (this != ref && !isImageCell(ref)) {
                            regionChanged = true; // cannot merge cell with different
                            // content
                            break;
                        }
                    }

                    if (layoutGridsLeft != null && colInd != colInd1 && layoutGridsLeft[rowInd][colInd] != null) {
                        if (layoutGridsLeft[rowInd][colInd].isLineSet()) { // a border not transparent --> do not merge
                            // through it
                            regionChanged = true;
                            break;
                        }
                    }
                    if (layoutGridsTop != null && rowInd != this.rowind1 && layoutGridsTop[rowInd][colInd] != null) {
                        if (layoutGridsTop[rowInd][colInd].isLineSet()) { // a border not transparent --> do not merge
                            // through it
                            regionChanged = true;
                            break;
                        }
                    }
                }
                // The breaks above leave only the column loop; this check ends the row loop as
                // well.
                if (regionChanged) {
                    break;
                }
            }

            return regionChanged;
        }

        /**
         * Marks as disconnected only the layout cells this element owns. In a child renderer it
         * first points the enclosing renderer's layoutCells at the parent's array. Every cell in
         * the rectangle must already exist.
         */
        private void disconnectAllCells() {
            if (id != 0) {
                layoutCells = ((RendererXLS)getParent()).layoutCells;
            }

            int colInd1 = getLayoutColumnIndex(this.colind1);
            int colInd2 = getLayoutColumnIndex(this.colind2);

            for (int rowInd = this.rowind1; rowInd < this.rowind2; rowInd++) {
                for (int colInd = colInd1; colInd < colInd2; colInd++) {
                    if (this == layoutCells[rowInd][colInd].ref) {
                        layoutCells[rowInd][colInd].connected = false;
                    }
                }
            }
        }

        /**
         * Takes half-open layout indices and stores the result back as absolute columns by adding
         * xiMinInSection. For example, xiMinInSection 3 with colInd1..colInd2 = 0..2 gives
         * startColumnInd 3 and endColumnInd 5.
         */
        private void connectCells(
                                   int colInd1,
                                   int colInd2,
                                   int rowInd1,
                                   int rowInd2 ) {

            if (this.InElementRectangle(rowInd1, colInd1 + xiMinInSection)) {
                if (!this.InElementRectangle(rowInd2 - 1, colInd2 - 1 + xiMinInSection)) {
                }
            }
            // Child renderers write the parent's arrays into the enclosing renderer's fields, so
            // later use there sees the parent's grid.
            if (id != 0) {
                layoutCells = ((RendererXLS)getParent()).layoutCells;
                layoutGridsLeft = ((RendererXLS)getParent()).layoutGridsLeft;
                layoutGridsTop = ((RendererXLS)getParent()).layoutGridsTop;
            }
            layoutCells[rowInd1][colInd1].isMainCell = true;
            for (int rowInd = rowInd1; rowInd < rowInd2; rowInd++) {
                for (int colInd = colInd1; colInd < colInd2; colInd++) {
                    layoutCells[rowInd][colInd].connected = true;
                    // Interior borders are cleared so that isLineSet is false and the merged area
                    // shows no inner lines. The outer edges keep theirs.
                    if (colInd < colInd2 - 1 && layoutGridsLeft[rowInd][colInd + 1] != null) {
                        layoutGridsLeft[rowInd][colInd + 1].lineStyle = 0;
                    }
                    if (rowInd < rowInd2 - 1 && layoutGridsTop[rowInd + 1][colInd] != null) {
                        layoutGridsTop[rowInd + 1][colInd].lineStyle = 0;
                    }
                }
            }
            this.startColumnInd = colInd1 + xiMinInSection;
            this.endColumnInd = colInd2 + xiMinInSection;
            this.startRowInd = rowInd1;
            this.endRowInd = rowInd2;
        }

        void addAdornment(
                           BorderAdornment newbA ) {
            this.borderAdornm = newbA;
        }

        String getURl() {
            return this.url;
        }

        boolean isURLAbsolute() {
            return isHyperLinkAbsolute;
        }

        void setURLAbsolute(
                             boolean isHyperLinkAbsolute ) {
            this.isHyperLinkAbsolute = isHyperLinkAbsolute;
        }

        /**
         * Sets whether the next row is to be used as bottom row of this cell.
         */
        void setNextRowAsBottomRow( boolean val ) {
            takeNextRowAsBottomRow = val;
        }

        boolean isNextRowAsBottomRow() {
            return this.takeNextRowAsBottomRow;
        }

        int getCellType() {
            return this.layoutType;
        }
    }

    class BGCell extends ElementCell {

        BGCell(
                CellAttribute cellAttr,
                int baseColVal,
                int colind1,
                int colind2,
                int y_pos,
                int height ) {
            super(cellAttr, baseColVal, colind1, colind2, y_pos, height, ElementCell.BG, null,
                false);
        }

        BGCell(
                CellAttribute cellAttr,
                int baseColVal,
                int colind1,
                int colind2,
                SectionRow top,
                SectionRow bottom,
                String url,
                boolean isHyperLinkAbsolute ) {
            super(cellAttr, baseColVal, colind1, colind2, top, bottom, ElementCell.BG, url,
                isHyperLinkAbsolute);
        }
    }

    class VCell extends ElementCell {

        Object value;

        int valueType;

        int statStringId;

        boolean reverseSign;

        private int fontHeight;

        int displacementX;

        int displacementY;

        int widthDiff;

        int heightDiff;

        private boolean canBeIntersectedToSpan1;

        private int heightOfMergedLines;

        VCell(
               CellAttribute cellAttr,
               Object obj,
               int objValueType,
               int statStringId,
               int baseColVal,
               int colind1,
               int colInd2,
               int y_pos,
               int height,
               String url,
               boolean isHyperLinkAbsolute,
               boolean reverseSign ) {
            super(cellAttr, baseColVal, colind1, colInd2, y_pos, height, ElementCell.VCELL, url,
                isHyperLinkAbsolute);
            this.value = obj;
            this.valueType = objValueType;
            this.statStringId = statStringId;
            this.reverseSign = reverseSign;
        }

        VCell(
               CellAttribute cellAttr,
               Object obj,
               int objValueType,
               int statStringId,
               int baseColVal,
               int colind1,
               int colInd2,
               SectionRow top,
               SectionRow bottom,
               String url,
               boolean isHyperLinkAbsolute ) {
            super(cellAttr, baseColVal, colind1, colInd2, top, bottom, ElementCell.VCELL, url,
                isHyperLinkAbsolute);
            this.value = obj;
            this.valueType = objValueType;
            this.statStringId = statStringId;
            this.url = url;
        }

        /**
         * A cell with no value and no attribute. Its valueType of -1731 makes indexCell widen it
         * when it spans one column.
         */
        VCell(
               int statStringId,
               int baseColVal,
               int colInd1,
               int displX,
               int colInd2,
               int y_pos,
               int height,
               String url,
               boolean isHyperLinkAbsolute ) {
            super(null, baseColVal, colInd1, colInd2, y_pos, height, ElementCell.VCELL, url,
                isHyperLinkAbsolute);
            this.valueType = -1731;
            this.statStringId = statStringId;
            this.displacementX = displX;
        }

        private void setFontHeight(
                                    int fontHeight ) {
            this.fontHeight = fontHeight;
        }

        private void setHeightOfMergedLines(
                                             int heightOfMergedLines ) {
            this.heightOfMergedLines = heightOfMergedLines;
        }

        private int getSumOfLineHeights() {
            return this.heightOfMergedLines;
        }
    }

    class BorderAdornment {

        private int leftColorVal = -1, topColorVal = -1;

        private int rightColorVal = -1, bottomColorVal = -1;

        private int leftLineStyleValue, topLineStyleValue, rightLineStyleValue, bottomLineStyleValue;

        private int leftLineWidthValue, topLineWidthValue, rightLineWidthValue, bottomLineWidthValue;

        BorderAdornment() {
            super();
        }

        /**
         * Uses one colour and one line width for all four sides.
         */
        BorderAdornment(
                         int leftStyle,
                         int topStyle,
                         int rightStyle,
                         int bottomStyle,
                         int color,
                         int lineWidth ) {
            super();
            setAttributes(leftStyle, topStyle, rightStyle, bottomStyle, color, lineWidth);
        }

        public BorderAdornment( CellAdornment cellAdornment ) {
            setAttributes(cellAdornment.getLeftStyle(), cellAdornment.getTopStyle(), cellAdornment.getRightStyle(),
                    cellAdornment.getBottomStyle(), cellAdornment.getLeftBorderColor(),
                    cellAdornment.getTopBorderColor(), cellAdornment.getRightBorderColor(),
                    cellAdornment.getBottomBorderColor(), cellAdornment.getLeftLineWidth(),
                    cellAdornment.getTopLineWidth(), cellAdornment.getRightLineWidth(),
                    cellAdornment.getBottomLineWidth());
        }

        private void setAttributes(
                                    int leftStyle,
                                    int topStyle,
                                    int rightStyle,
                                    int bottomStyle,
                                    int color,
                                    int lineWidth ) {
            setAttributes(leftStyle, topStyle, rightStyle, bottomStyle, color, color, color, color, lineWidth,
                lineWidth, lineWidth, lineWidth);
        }

        private void setAttributes(
                                    int leftStyle,
                                    int topStyle,
                                    int rightStyle,
                                    int bottomStyle,
                                    int leftColorVal,
                                    int topColorVal,
                                    int rightColorVal,
                                    int bottomColorVal,
                                    int leftLineWidthValue,
                                    int topLineWidthValue,
                                    int rightLineWidthValue,
                                    int bottomLineWidthValue ) {

            this.leftColorVal = leftColorVal;
            this.topColorVal = topColorVal;
            this.rightColorVal = rightColorVal;
            this.bottomColorVal = bottomColorVal;

            this.leftLineStyleValue = leftStyle;
            this.topLineStyleValue = topStyle;
            this.rightLineStyleValue = rightStyle;
            this.bottomLineStyleValue = bottomStyle;

            this.leftLineWidthValue = leftLineWidthValue;
            this.topLineWidthValue = topLineWidthValue;
            this.rightLineWidthValue = rightLineWidthValue;
            this.bottomLineWidthValue = bottomLineWidthValue;
        }

        private int getLeftLineStyleXLS() {
            return getExcelLineStyle(this.leftLineStyleValue, this.leftLineWidthValue);
        }

        private int getTopLineStyleXLS() {
            return getExcelLineStyle(this.topLineStyleValue, this.topLineWidthValue);
        }

        private int getRightLineStyleXLS() {
            return getExcelLineStyle(this.rightLineStyleValue, this.rightLineWidthValue);
        }

        private int getBottomLineStyleXLS() {
            return getExcelLineStyle(this.bottomLineStyleValue, this.bottomLineWidthValue);
        }
    }

    class CellAttribute {

        private int fontID;

        private int formatID;

        private int halign;

        private int rotation;

        private boolean wrap;

        CellAttribute(
                       AbstractFontElement font,
                       int formatSource,
                       int alignment,
                       int formatRegion ) {

            // The font must also be a TextProperties, and unless formatSource is 11 an
            // AbstractValueElement, or the casts fail.
            rotation = TextPropertiesUtils.evalTextRotation((TextProperties)font);

            this.halign = alignment;
            this.fontID = getFontID(font);
            // A formatSource of 11 skips getFormatID and uses format 0.
            this.formatID = (formatSource == 11) ? 0 : getFormatID(
                    (AbstractValueElement)font, formatSource, formatRegion);

        }

        CellAttribute(
                       int halign,
                       int rotation,
                       int fontID,
                       int formatID ) {
            this.rotation = rotation;
            this.halign = halign;
            this.fontID = fontID;
            this.formatID = formatID;
        }

    }

    class LineCell extends ElementCell {

        private int lineStyleXLS;

        private boolean isVertical = true;

        LineCell(
                  int baseColVal,
                  int lineStyleXLS,
                  int colind1,
                  int colInd2,
                  SectionRow top,
                  SectionRow bottom ) {
            super(null, baseColVal, colind1, colInd2, top, bottom, ElementCell.LINE, null, false);
            this.lineStyleXLS = lineStyleXLS;
        }

    }

    /**
     * Returns the row at ypos, reusing any row within 80 of it, and keeps sectionRows sorted by y.
     * A child renderer delegates to its parent and only tracks, in lastSectionRow, the row with
     * the largest y it has seen.
     */
    SectionRow getSectionRow(
                              int ypos,
                              int rowTarget ) {
        SectionRow sectionRw = null;
        int yi;
        if (id != 0) {
            sectionRw = ((RendererXLS)getParent()).getSectionRow(ypos, rowTarget);
            if (lastSectionRow == null || lastSectionRow.y < sectionRw.y) {
                lastSectionRow = sectionRw;
            }
            return sectionRw;
        }
        if (sectionRows == null) {
            sectionRows = new ObjectList();
        }
        sectionRw = (SectionRow)yposs2sectionRow.get(ypos);
        if (sectionRw == null) {
            int size = sectionRows.size();
            for (yi = size - 1; yi >= 0; yi--) {
                SectionRow row = (SectionRow)sectionRows.elementAt(yi);
                // Scans from the largest y. Rows more than 80 past ypos are skipped, and the first
                // row not past that is either close enough or marks the insert position. For
                // example, with rows at 100 and 500, ypos 560 reuses 500, ypos 700 is appended,
                // and ypos 300 passes 500, stops at 100 and is inserted between them.
                if (ypos < row.y - 80) {
                    continue;
                }
                if (ypos <= row.y + 80) {
                    // an existing row lies close enough to be reused
                    row.rowTarget |= rowTarget;
                    if (lastSectionRow == null || lastSectionRow.y < row.y) {
                        lastSectionRow = row;
                    }
                    yposs2sectionRow.put(ypos, row);
                    return row;
                }
                break;
            }
            sectionRw = new SectionRow(ypos);
            sectionRw.rowTarget = rowTarget;
            yposs2sectionRow.put(ypos, sectionRw);
            // yi is size - 1 when ypos lies past the last row or the list is empty. yi is -1 after
            // a full scan, which inserts at the front.
            if (yi == size - 1) {
                sectionRows.addElement(sectionRw);
            } else {
                sectionRows.insertElementAt(sectionRw, yi + 1);
            }
        } else {
            // A cached row still collects the new target bit.
            sectionRw.rowTarget |= rowTarget;
        }
        if (lastSectionRow == null || sectionRw.y > lastSectionRow.y) {
            lastSectionRow = sectionRw;
        }
        return sectionRw;
    }

}
