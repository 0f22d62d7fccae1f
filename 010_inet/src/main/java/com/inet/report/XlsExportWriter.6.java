package com.inet.report;
import com.inet.font.GenericFamilies;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.ColorUtils;
import com.inet.config.ConfigKey;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class XlsExportWriter extends ReportContext implements CrossTabLayoutFactory {

    private static final String STATIC_LAYOUT = "staticlayout";

    private static final String MERGE_CELLS = "mergecells";

    private static final String CELL_LINEBREAK = "linebreak";

    private String layoutMode = STATIC_LAYOUT;

    private boolean autoShift;

    private boolean shiftEnabled;

    private static boolean cellTruncateDefault = true;

    private boolean cellTruncate = true;

    private int columnBase;

    private int baseColumn;

    private int extraStep = -1;

    private IntList fontIds;

    private XlsSheetWriter cellModel;

    private StringBuilder textBuffer;

    private int imageCount;

    private ObjectList footerRows = null;

    private IntList columnPositions;

    private IntObjectMap positionMap;

    private int leftMargin, topMargin;

    private transient int borderWidth;

    transient boolean multiLine;

    private StringList pendingText = new StringList();

    private transient int cellFlag = 0;

    private transient boolean rowStarted;
    private transient int cursorY;
    private transient int lineHeight;
    private transient int accumulatedY;
    private transient int colIndex;
    private transient int endRow;
    private transient int cellKind;

    private transient boolean hasNewline;

    private transient int mergeCount;

    private List<Integer> mergeHeights = new ArrayList<Integer>();

    private int currentRow = -1, currentColumn = -1;

    private int columnIndex;

    private ObjectList columnList;

    private ObjectList pendingList;

    private List<CellElement> cells;
    private List<ValueCell> valueCells;

    /**
     * Three levels of cells, indexed 0 to 2. cellCountBuffer holds one count per level for
     * snapshots.
     */
    private ObjectList[] cellRows = new ObjectList[3];

    private transient CellRow currentRow2;

    private int colSpanLimit = 255;

    private transient CellState[][] cellGrid;

    private transient MergeState[][] horizontalBorders;

    private transient MergeState[][] horizontalGrid;

    private transient BorderPainter borderRenderer;

    private transient SpanCell pendingCell;

    private boolean flushDeferred2 = false;

    private int[] cellCountBuffer = new int[3];

    private int bestColSpan;
    private int bestRowSpan;
    private boolean hasImages;
    static String[] defaultFontNames = new String[3];

    class SpanCell extends CellElement{

        SpanCell(CellFormat h, int co, int sc, int ec, int sl, int el) {
            super(h, co, sc, ec, sl, el, 2, null, false);
        }

        SpanCell(CellFormat h, int co, int sc, int ec, CellRow sl, CellRow el, String t, boolean sel) {
            super(h, co, sc, ec, sl, el, 2, t, sel);
        }
    }

    class CellFormat  {
        private int fontId, alignment;

        private int alignment2, bottomEdge;

        private boolean wrapText;

        CellFormat(AbstractFontElement relem, int alignment, int alignment2, int bottomEdge) {
            this.bottomEdge = ReportElementIo.resolveTextRotation((TextProperties)relem);
            this.alignment2 = alignment2;
            this.fontId = XlsExportWriter.this.getFontStyle(relem);
            // An alignment of 11 maps straight to 0 without calling getValueStyle.
            this.alignment = alignment == 11 ? 0
                    : XlsExportWriter.this.getValueStyle((AbstractValueElement)relem, alignment, bottomEdge);
        }

        /**
         * Parameters are not stored in the order given: ba goes to alignment2, bb to bottomEdge,
         * bc to fontId and bd to alignment.
         */
        CellFormat(int ba, int bb, int bc, int bd){
            this.bottomEdge = bb;
            this.alignment2 = ba;
            this.fontId = bc;
            this.alignment = bd;
        }
    }

    class BorderLine extends CellElement {

        private int lineWidth;

        private boolean horizontal = true;

        BorderLine(int h, int co, int sc, int ec, CellRow sl, CellRow el) {
            // Kind 3 with no format. co is kept in lineWidth, and h is passed on in its place.
            super(null, h, sc, ec, sl, el, 3, null, false);
            lineWidth = co;
        }
    }
    static class CellState  {
        private ArrayList<ValueCell> cellValues;
        private CellElement anchorCell;

        private boolean dirty = false;

        private boolean connected = true;

        private int lastIndex = -1;

        private void refresh() {
            anchorCell = null;
            dirty = false;
            connected = true;
            lastIndex = -1;
            cellValues = null;
        }
    }
    static class MergeState  {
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

        private boolean hasBounds() {
            // Bounds exist only once both a count and an index have been set.
            return count != 0 && index != -1;
        }
    }

    /**
     * Finds the largest block of grid cells starting at (pos, x) that the given cell can cover and
     * returns its area. The spans found are kept in bestColSpan and bestRowSpan.
     */
    private int bestSpan(CellElement cell, int pos, int x, int y, int w, MergeState[][] horizontal,
            MergeState[][] vertical)
    {
        int bestNum = 0;

        bestColSpan = 0;
        bestRowSpan = 0;

        // One entry per row from pos to y, holding how many columns from x that row can cover. A
        // row stops at the first column whose anchor is neither this cell nor a numeric cell. It
        // also stops at a column that carries a bounded merge state across the row edge (below the
        // first row) or the column edge (right of x).
        int[] spans = new int[y - pos + 1];
        for (int row = pos; row <= y; row++) {
            int k;
            for (k = x; k <= w && (cell == cellGrid[row][k].anchorCell || isNumericCell(cellGrid[row][k].anchorCell))
                    && (row == pos || vertical == null || vertical[row][k] == null || !vertical[row][k].hasBounds())
                    && (k == x || horizontal == null || horizontal[row][k] == null || !horizontal[row][k].hasBounds()); k++) {
                // the condition alone decides how far the span reaches
            }
            spans[row - pos] = k - x;
        }

        // a row can never span wider than the rows above it
        int vkoeff = spans[0];
        for (int k = 1; k <= y - pos; k++) {
            if (spans[k] > vkoeff) {
                spans[k] = vkoeff;
            } else {
                vkoeff = spans[k];
            }
        }

        int top = columnPositions.elementAt(pos);
        int left = cellPosition(x);
        for (int kk = pos; kk <= y; kk++){
            // Row kk needs an entry at kk + 1 for its bottom edge. Without one the layout is
            // inconsistent, so it fails hard instead of measuring a wrong height.
            if (columnList.size() <= kk + 1) {
                BaseUtils.error("invalid size: " + columnList.size() + " <= " + (kk + 1));
                throw new RuntimeException("invalid size...");
            }

            // Height runs from the top of row pos to the bottom of row kk, so each candidate block
            // is anchored at the top-left corner. With spans clamped to [3, 3, 2], three
            // candidates are tried: 3 columns by 1 row, 3 by 2, and 2 by 3. The one with the
            // largest pixel area wins.
            int height = columnPositions.elementAt(kk + 1) - top;
            int area = (cellPosition(x + spans[kk - pos]) - left) * height;
            // Only a strictly larger area replaces the best, so on a tie the block with fewer rows
            // is kept.
            if (area > bestNum){
                bestNum = area;
                bestColSpan = spans[kk - pos];
                bestRowSpan = kk + 1 - pos;
                // A subreport writes its result into the main renderer as well, because the main
                // renderer owns the shared span fields.
                if (id != 0 ) {
                    ((XlsExportWriter)getMainRenderer()).bestColSpan = bestColSpan;
                    ((XlsExportWriter)getMainRenderer()).bestRowSpan = bestRowSpan;
                }
            }
        }
        return bestNum;
    }

    private int cellPosition(int x){
        // Column indexes are stored offset by colSpanLimit; toLocalColumn removes the same offset.
        // For example, with last = 10 and an offset index of 12, the result is position[10] +
        // extraStep * 2.
        x += colSpanLimit;
        int last = getRowSpanInfo().size()-1;
        int y;
        if (x>last) {
            // beyond the known positions, continue with a fixed step
            y = getRowSpanInfo().elementAt(last)+extraStep*(x-last);
        }else{
            y = getRowSpanInfo().elementAt(x);
        }

        return y;
    }

    static class CellBuffer  {

        private boolean initialized = false;

        private boolean colFlag = false;

        private int cellCount;
        private int[] cellIndexes;
        private int[] cellXfIndexes;

        private int[] cellFlags;
        private int[] bottomY;
        private int cursor, colIndex;

        private int lastA, lastB;

        private void init(int numberofcells){
            // Arrays are reused when they are large enough; only the first numberofcells entries
            // are reset and counted. A -1 in cellXfIndexes or bottomY marks an unset entry.
            if ((cellIndexes == null) || (cellIndexes.length<numberofcells)){
                cellIndexes = new int[numberofcells];
                cellXfIndexes = new int[numberofcells];
                cellFlags = new int[numberofcells];
                bottomY = new int[numberofcells];
            }

            for (int i = 0; i < numberofcells; i++){
                cellIndexes[i] = 0;
                cellXfIndexes[i] = -1;
                cellFlags[i] = 0;
                bottomY[i] = -1;
            }
            cellCount = numberofcells;
        }
    }

    private int measureCell(BorderPainter border, int cellFlag) {
        int flags = cellModel.encodeCellFlags(cellFlag, -1, false);
        // hasCover is 1 whenever a cell flag is given, that is, whenever it is not -1.
        int hasCover = cellFlag != -1 ? 1 : 0;
        return internStyle(0, 0, 1, 0, 0,
                CellFormatHelper.packNibbles(border.leftLine, border.rightLine, border.topLine, border.bottomLine),
                cellModel.encodeSideColors(border.topColor, border.bottomColor, false, false),
                cellModel.encodeEdgeColors(border.rightColor, border.leftColor, -1, 0, hasCover), flags);
    }

    private int[] measureCells(CellBuffer buffer, CellFormat format, int cellFlag) {
        return measureCellRange(buffer, format != null ? format.fontId : 0,
                format != null ? format.alignment : 0, format != null ? format.alignment2 : 0,
                format != null ? format.bottomEdge : 0, format != null ? format.wrapText : false, cellFlag);
    }

    private int[] measureCellRange(CellBuffer buffer, int fontId, int alignment, int alignmentMode, int wrapFlags,
            boolean wrapText, int cellFlag)
    {
        // Returns one interned style index per cell, in cell order.
        int[] result = new int[buffer.cellCount];
        int flagB = cellModel.encodeCellFlags(cellFlag, -1, false);
        int flagC = CellFormatHelper.encodeStyle(alignmentMode, 0, wrapFlags, wrapText);
        int fillColor = CellFormatHelper.defaultFillColor();
        int hasCover = cellFlag != -1 ? 1 : 0;

        for (int i = 0; i < buffer.cellCount; i++) {
            int leftLine = 0, rightLine = 0;
            int leftColor = -1, rightColor = -1;
            int topColor = 0, bottomColor = -1;
            int topColorA = 0, colorB = -1;
            // The first cell takes the left edge values and the last cell the right edge values; a
            // single cell takes both. Per-cell arrays are read only when their flag is set.
            if (i == 0) {
                leftLine = buffer.cursor;
                leftColor = buffer.colIndex;
            }

            if(i == (buffer.cellCount-1)){
                rightLine = buffer.lastA;
                rightColor = buffer.lastB;
            }
            if (buffer.initialized) {
                topColor = buffer.cellIndexes[i];
                bottomColor = buffer.cellXfIndexes[i];
            }

            if (buffer.colFlag) {
                topColorA = buffer.cellFlags[i];
                colorB = buffer.bottomY[i];
            }

            result[i] = internStyle(fontId, alignment, 1, flagC, fillColor,
                    CellFormatHelper.packNibbles(leftLine, rightLine, topColor, topColorA),
                    cellModel.encodeSideColors(leftColor, rightColor, false, false),
                    cellModel.encodeEdgeColors(bottomColor, colorB, -1, 0, hasCover), flagB);
        }

        return result;
    }

    /**
     * Returns the index of an equal format in the row list, adding a new one if there is none.
     * The indexes are offset by 15.
     */
    private int internStyle(int fontId, int alignment, int fillColor, int bfFormat, int halign, int leftTopBorderIndex,
            int rightFillColorIndex, int bottomIndex, int flagsIndex)
    {
        // This is a linear search, so equal formats always share one index. Returned values start
        // at 15, so the first new format gets 15.
        ObjectList list = getRowList();
        for (int pos = 0; pos < list.size(); pos++) {
            if (((CellFormatHelper)list.elementAt(pos)).matchesFull(fontId, alignment, fillColor, bfFormat, halign,
                    leftTopBorderIndex, rightFillColorIndex, bottomIndex, flagsIndex))
            {
                return pos + 15;
            }
        }

        list.addElement(new CellFormatHelper(fontId, alignment, fillColor, bfFormat, halign, leftTopBorderIndex,
                rightFillColorIndex, bottomIndex, flagsIndex));

        return list.size()-1+15;
    }

    private void addBorders(
        BorderPainter border, int l, int r, CellRow startLine, CellRow endLine, boolean visible) {
        addBorderSegments(border, l, r, startLine, endLine, visible, true, true, false);
    }

    private void addBorderSegments(BorderPainter border, int l, int r, CellRow startLine, CellRow endLine,
            boolean visible, boolean includeTop, boolean includeBottom, boolean topCell)
    {
        if(border == null)
            return;

        boolean inline = startLine == endLine;
        // Top cells go to level 1 of cellRows, all others to level 2.
        int level = topCell ? 1 : 2;

        // When the element sits on a single line and both edges are wanted, only the bottom line
        // is added, so the same row does not get two horizontal borders.
        if(includeTop && (!includeBottom || inline==false) && border.topLine != 0) {
            BorderLine bw = new BorderLine(border.rightColor, border.resolveTop(),
                    l, r, startLine, startLine);
            bw.horizontal = false;
            bw.selected = visible;
            addCellByType(bw, level);
        }

        // Side lines are added only for elements spanning more than one line.
        if(inline==false) {
            if(border.leftLine != 0) {
                BorderLine bw = new BorderLine(
                    border.topColor, border.resolveLeft(),
                    l, l, startLine, endLine);
                bw.horizontal = true;
                bw.selected = visible;
                addCellByType(bw, level);
            }
            if(border.rightLine != 0 ) {
                BorderLine bw = new BorderLine(border.bottomColor,
                        border.resolveRight(),
                        r, r, startLine, endLine);
                bw.horizontal = true;
                bw.selected = visible;
                addCellByType(bw, level);
            }
        }

        if (includeBottom && border.bottomLine != 0) {
            BorderLine bw = new BorderLine(border.leftColor, border.resolveBottom(),
                    l, r, endLine, endLine);
            bw.horizontal = false;
            bw.selected = visible;
            addCellByType(bw, level);
        }
    }

    private void addElementBorders(CellElement cell) {
        BorderPainter border = cell.format;
        if(border != null) {
            addBorders(border, cell.startCol, cell.endCol, cell.startLine, cell.endLine, cell.selected);
        }
    }

    private int getVerticalCount(int col, int row) {
        int count = 0;
        // A missing merge state reads as count 0 and index -1 here. The weight getters return step
        // 0, not the default of 1 set by refresh.
        if (horizontalGrid[col][row]!=null) {
            count=horizontalGrid[col][row].count;
        }
        return count;
    }

    private int getVerticalIndex(int col, int row) {
        int index = -1;
        if (horizontalGrid[col][row]!=null) {
            index=horizontalGrid[col][row].index;
        }
        return index;
    }

    private int getVerticalWeight(int col, int row) {
        int step = 0;
        if (horizontalGrid[col][row]!=null) {
            step=horizontalGrid[col][row].step;
        }
        return step;
    }

    private int getHorizontalCount(int x, int y) {
        int count = 0;
        if (horizontalBorders[x][y]!=null) {
            count=horizontalBorders[x][y].count;
        }
        return count;
    }

    private int getHorizontalIndex(int x, int y) {
        int index = -1;
        if (horizontalBorders[x][y]!=null) {
            index=horizontalBorders[x][y].index;
        }
        return index;
    }

    private int getHorizontalWeight(int x, int y) {
        int step = 0;
        if (horizontalBorders[x][y]!=null) {
            step=horizontalBorders[x][y].step;
        }
        return step;
    }

    private void markHorizontal(int x, int y){

        if (horizontalBorders[x][y]!=null) {
            horizontalBorders[x][y].active = true;
        }
    }

    private void markVertical(int x, int y){
        if (horizontalGrid[x][y]!=null) {
            horizontalGrid[x][y].active = true;
        }
    }


    private void flushText(int txtBlockH, boolean addSpace) {
        int fontList = 0;
        String text = null;
        // In multi-line mode, alignment is replaced by the estimated column width. An empty buffer
        // in either mode returns before any cell is placed or the cursor moves.
        int alignment = 49;
        if(multiLine) {
            if(pendingText.size() == 0)
                return;

            IntList fonts = fontIds.size() != 0 ? fontIds : null;
            fontList = encodeStrings(pendingText, fonts, false);
            alignment = estimateColumnWidth(pendingText);
        } else {
            if(textBuffer.length() == 0)
                return;

            text = textBuffer.toString();
        }
        // Arguments go through the four-int constructor in its own order: cellFlag becomes
        // alignment2, the rotation becomes bottomEdge, txtBlockH becomes fontId and alignment
        // stays alignment.
        CellFormat format = new CellFormat(cellFlag, ReportElementIo.resolveTextRotation((TextProperties)getCurrentElement()), txtBlockH, alignment);

        int cellHeight = lineHeight;
        int mergedHeight = cellHeight;
        if(MERGE_CELLS.equals(layoutMode)) {
            int highbits = 0;
            if(mergeHeights!= null) {
                for(int i=0;i<mergeHeights.size();i++) {
                   highbits += mergeHeights.get(i).intValue();
                }
                // Merged heights summing above 255, or more than one merge, force wrapping. Only a
                // sum above 255 also replaces the cell height. For example, heights 120 + 150 =
                // 270 give a 270 high wrapped cell.
                if(highbits > 255 || mergeCount > 1) {
                    format.wrapText = true;

                    if(highbits > 255) {
                        cellHeight = highbits;
                        mergedHeight = highbits;
                    }
                }
            }
        } else if(CELL_LINEBREAK.equals(layoutMode)) {
            format.wrapText = true;
        }

        if (addSpace) {
           // the last line takes up the rest of the element's height
           int addSpaceTmp = imageCount + getCurrentElement().getHeight() - cursorY;
           // Stretching only ever grows the cell, never shrinks it below the line height.
           if(addSpaceTmp > cellHeight) {
               cellHeight = addSpaceTmp;
           }
        }
        int endRow = this.endRow;
        CrossTabFormat layoutFormat = (CrossTabFormat)getCurrentElement().customData;
        ValueCell cell = new ValueCell(format, text, cellKind, fontList, borderWidth, colIndex, endRow, cursorY, cellHeight,
                RenderingHelper.getHyperlinkUrl(getCurrentElement()), layoutFormat.isVisible(), false);
        if (autoShift && shiftEnabled) {
            switch (getCurrentElement().type) {
                case 35:
                case 36:
                    cell.setHidden(true);
                    break;
                default:
                    break;
            }
        }
        placeCell(cell);
        addCellByType(cell, 2);
        cell.setBaseRow(lineHeight);

        if(MERGE_CELLS.equals(layoutMode) && (mergedHeight > 255)) {
            cell.setIndent(mergedHeight);
        }

        BorderProperties ep = (BorderProperties)getCurrentElement();

        // The top border is drawn only when a row has started, and the bottom only on the last
        // line (addSpace). Inner lines of a multi-line text therefore get side borders only.
        int top = rowStarted ? BorderRenderUtils.getTopBorderStyle(ep) : 0;
        int bottom = addSpace ? BorderRenderUtils.getBottomBorderStyle(ep) : 0;

        borderRenderer.setUniformBorders(BorderRenderUtils.getLeftBorderStyle(ep), top,
                BorderRenderUtils.getRightBorderStyle(ep), bottom,
                BorderRenderUtils.getForeColor(ep), BorderRenderUtils.getLineWidth2(ep));
        addBorders(borderRenderer, this.colIndex, this.endRow, cell.startLine, cell.endLine, false);

        // In merge mode the cursor moves by the possibly merged or stretched height; otherwise it
        // always moves by one line, even if the cell was stretched.
        if(MERGE_CELLS.equals(layoutMode)) {
           cursorY += cellHeight;
           accumulatedY += cellHeight;
        } else {
           cursorY += lineHeight;
           accumulatedY += lineHeight;
        }

        // Without a newline, an extra empty cell of kind 21 follows the text. Its top and bottom
        // lines are cleared so only the side borders continue through it.
        if (!hasNewline) {
           ValueCell extra = new ValueCell(format, null, 21, 0, borderWidth, colIndex, this.endRow, cursorY, lineHeight,
                   RenderingHelper.getHyperlinkUrl(getCurrentElement()), layoutFormat.isVisible(), false);
           placeCell(extra);
           addCellByType(extra, 2);
           borderRenderer.topLine = 0;
           borderRenderer.bottomLine = 0;
           addBorders(borderRenderer, this.colIndex, this.endRow, extra.startLine, extra.endLine, false);

           cursorY += lineHeight;
           accumulatedY += lineHeight;
        }

        // The buffers are cleared only after the cell is built, so the next call starts empty.
        if (multiLine) {
            if (fontIds != null) fontIds.clear();
            if (pendingText != null) pendingText.clear();
        } else {
            if (textBuffer != null) textBuffer.setLength(0);
        }
    }

    private SpanCell createCellStyle(ReportComponent src, int nodeLevel, int relativeToLevel) {
        SpanCell cell = null;
        if (src.customData == null) {
            return null;
        }
        int baseColor, topColor, topLine, bottomLine, leftLine, rightLine, width;

        if (src instanceof Element) {
            BorderProperties bs = (BorderProperties)src;
            baseColor = BorderRenderUtils.getBackColor(bs);
            int foreColor = BorderRenderUtils.getForeColor(bs);
            // Fully transparent colors become -1; others lose their alpha byte through the
            // 0xffffff mask.
            topColor = ColorUtils.getAlpha(foreColor) == 0 ? -1 : foreColor & 0xffffff;
            topLine = BorderRenderUtils.getTopBorderStyle(bs);
            bottomLine = BorderRenderUtils.getBottomBorderStyle(bs);
            leftLine = BorderRenderUtils.getLeftBorderStyle(bs);
            rightLine = BorderRenderUtils.getRightBorderStyle(bs);
            width = BorderRenderUtils.getLineWidth2(bs);
        } else {
            baseColor = src.resolveBackColor(this);
            topColor = -1;
            topLine = 0;
            bottomLine = 0;
            leftLine = 0;
            rightLine = 0;
            width = 0;
        }

        baseColor = ColorUtils.getAlpha(baseColor) == 0 ? -1 : baseColor & 0xffffff;

        // A cell is created only if there is a background or a visible colored border. Otherwise
        // null is returned and nothing is added.
        if(baseColor !=-1 || ((topColor != -1)&&(topLine!=0 || bottomLine!=0 || leftLine!=0 || rightLine!=0))){
            cell = new SpanCell(null, baseColor, -1, -1, nodeLevel, -1);
            cell.setFormat(new BorderPainter(leftLine, topLine, rightLine, bottomLine, topColor, width));
        }

        if(cell != null) {
            applyElementBorder(cell, src);
            cell.startLine = findLayout(nodeLevel, 1);
            addCellByType(cell, relativeToLevel);
        }

        return cell;
    }

    private int collectElements() {
        // Only the main renderer (id 0) collects. Subreports return 0 and leave their rows in
        // place.
        if(id != 0 ) return 0;

        // Both containers must have been emptied by the previous flushSection; if not, the error
        // is logged and nothing is moved.
        if(cells.size() != 0) {
            BaseUtils.error("xls export: element container size: " + cells.size());
            return 0;
        }
        if(valueCells != null && valueCells.size() != 0) {
            BaseUtils.error("xls export: image container size: " + valueCells.size());
            return 0;
        }

        int size = 0;
        for(int i = 0; i < cellRows.length; i++) {
            ObjectList list = cellRows[i];
            size += list != null ? list.size() : 0;
        }
        if(currentRow2 == null && size > 0) BaseUtils.error("xls export: invalid section state row = null");

        for(int i = 0; i < cellRows.length; i++) {
            ObjectList list = cellRows[i];
            if((list != null ? list.size() : 0) != 0) {

                // valueCells is created lazily, and only when the section has images.
                if(hasImages && valueCells == null) {
                    valueCells = new ArrayList<ValueCell>();
                }

                for(int j = 0; j < list.size(); j++) {
                    CellElement e = (CellElement)list.elementAt(j);
                    if(isNumericCell(e)) {
                        valueCells.add((ValueCell)e);
                    } else {
                        cells.add(e);
                    }
                }

                // Each level list is emptied after its elements are moved, so size reports the
                // count from before the move.
                list.clear();
            }
        }
        return size;
    }

    private int getDataSize() {
        int dataSize = 0;
        for(int i = 0; i < cellRows.length; i++) {
            ObjectList list = cellRows[i];
            dataSize += list != null ? list.size() : 0;
        }
        return dataSize;
    }

    private void flushSection(boolean xHeader) {
        // A header section with a single line is not written now but marked deferred.
        if(xHeader && hasSingleLine()) {
            flushDeferred2 = true;
            return;
        }

        int dataSize = collectElements();

        if (id != 0 || dataSize == 0) return;


        if(columnPositions == null) columnPositions = new IntList();
        else columnPositions.clear();
        positionMap.clear();

        if(autoShift && shiftEnabled && pendingList.size() != 0) {
            for(int i = 0; i < pendingList.size(); i++) {
                CellRow left = (CellRow)pendingList.elementAt(i);
                CellRow right = left.getParent();

                int num = columnList.indexOf(right);

                if(num < columnList.size() - 1) {
                    CellRow next = (CellRow)columnList.elementAt(num + 1);
                    // A pending row is inserted as its own row after its parent only when the next
                    // row starts more than 80 below it and has no parent. Otherwise it is appended
                    // to that next row. A parent in the last position simply gets it added at the
                    // end.
                    if(next.y > left.y + 80 && next.parent == null) {
                        columnList.insertElementAt(left, num + 1);
                    } else  {
                        left.append2(next);
                    }
                } else {
                    columnList.addElement(left);
                }
            }
        }

        // The steps run in a fixed order: row spans, image row heights, layout, grid allocation,
        // cell placement, borders, then rows.
        if (MERGE_CELLS.equals(layoutMode)) {
            layoutRowSpans();
        }
        if(hasImages) distributeRowHeights();

        finishLayout();

        allocateGrid();
        layoutCells();
        finishCellBorders();

        buildRows();

        finishRows(footerRows.size(), true);

        // All section state is reset here, so the next section starts with empty containers.
        cells.clear();
        if(valueCells != null) {
            valueCells.clear();
        }
        if (columnList != null) {columnList.clear();}

        currentRow2 = null;
        hasImages = false;

        if(autoShift && shiftEnabled) {
            pendingList.clear();
        }
    }

    @Override
    protected void onSectionEnd(RenderCell section, boolean xHeader, GroupTreeNode parentGroupNode) throws ReportException {

        // Truncates each level back to the counts saved in cellCountBuffer, dropping the cells
        // added since the snapshot.
        if(currentRow2 != null) restoreCellCounts(cellCountBuffer);

        if(pendingCell != null) {
            removeCell(pendingCell, 0);
        }
    }

    private void removeCell(CellElement cell, int level) {
        // A missing container or an unknown cell is ignored; it is reported only in debug mode.
        if (cellRows[level] == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("empty cell container");
            }
            return;
        }
        int boh = cellRows[level].indexOf(cell);
        if(boh == -1){
            if (BaseUtils.isDebug()) {
            BaseUtils.debug("element cell not found");
            }
            return;
        }
        cellRows[level].removeElementAt(boh);
    }

    private void applyElementBorder(CellElement cell, ReportComponent relem) {

        CellBorderSet grid = getBorderSet(relem, true);
        if (grid != null) {
            cell.startCol = grid.lookup(currentRow, currentColumn, columnIndex);
            grid = getBorderSet(relem, false);
            // Without an end-side border set, the end column equals the start column.
            cell.endCol = grid == null ? cell.startCol
                    : grid.lookup(currentRow, currentColumn, columnIndex);
        } else {
            // Without border sets, both columns come from the element's CrossTabFormat.
            CrossTabFormat cf = (CrossTabFormat)relem.customData;
            cell.startCol = cf.getBorderBottom();
            cell.endCol = cf.getPadding();
        }
    }

    private int[] getCellCounts() {
        int[] ret = new int[3];
        for(int i = 0; i < cellRows.length; i++) {
            ret[i] = cellRows[i] == null ? 0 : cellRows[i].size();
        }
        return ret;
    }

    private void restoreCellCounts(int[] ret) {
        for(int i = 0; i < ret.length; i++) {
            if(cellRows[i] != null) {
                // A list shorter than its snapshot is logged as an error before setSize is
                // applied.
                if(cellRows[i].size() < ret[i]) {
                    BaseUtils.error("xls export: reset element cells failed");
                }
                cellRows[i].setSize(ret[i]);
            }
        }
    }

    @Override
    protected void prepareSubreport(ReportContext parent, Subreport eo) {
        initSubreport((XlsExportWriter)parent, eo);
    }

    private int toLocalColumn(int index) {
        // A subreport must use the main renderer's offset, or its columns would not line up with
        // those placed by cellPosition.
        if (id != 0 ) colSpanLimit = ((XlsExportWriter)getMainRenderer()).colSpanLimit;
        return index - colSpanLimit;
    }

    int getLeftMargin() {
        return leftMargin;
    }

    int getTopMargin() {
        return topMargin;
    }
    void setTopMargin(int t) { topMargin=t; }

    private static String resolveFontName(String name) {
        // Names are compared in upper case, so generic family names match in any case. A match is
        // replaced by the default font at the same index; any other name is returned unchanged.
        String upperName = name.toUpperCase();
        for(int i = 0; i < GenericFamilies.GENERIC_FAMILY_NAMES.length; i++) {
            if(GenericFamilies.GENERIC_FAMILY_NAMES[i].equals(upperName)) {
                name = defaultFontNames[i];
                break;
            }
        }
        return name;
    }

    private int getBaseColumn() {
        if (id != 0 ) return ((XlsExportWriter)getMainRenderer()).getBaseColumn();
        return baseColumn;
    }

    int getMaxColumn() {
        return columnBase + 1;
    }

    private static final void initCellTruncate() {
        // Any configured value other than "false" enables truncation.
        cellTruncateDefault = !"false".equals(ReportStartup.configuration.get(ConfigKey.XLS_CELLTRUNCATE.getKey(), ConfigKey.XLS_CELLTRUNCATE.getDefault()));
    }

    private void initSheetLayout() {
        cellTruncate = cellTruncateDefault;
        try {
            Properties properties = getEngine().getUserProperties();
            if (properties != null) {
                String stp = properties.getProperty("celltruncate");
                // Only the exact strings "true" and "false" override the default. Any other value,
                // or a failure while reading the properties, keeps the default.
                if (stp != null) {
                    if ("true".equals(stp)) {
                        cellTruncate=true;
                    } else if ("false".equals(stp)) {
                        cellTruncate=false;
                    }
                }
            }
        } catch (Throwable t) {
            BaseUtils.error("xls export : can't read user properties " + t.getMessage());
        }
    }
}
