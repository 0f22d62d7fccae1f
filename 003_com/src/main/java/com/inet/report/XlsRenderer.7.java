package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.util.CCConstants;
import com.inet.report.util.ColorUtil;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Excel export renderer.
 */
class XlsRenderer extends ExportRenderer {

    /**
     * The layout mode for formulas at runtime.
     */
    private String layoutMode = "staticlayout";

    private boolean cellsMerged;

    private boolean cellsSingle;

    /**
     * Default flag for truncating long cells.
     */
    private static boolean defaultCellTruncate = true;

    /**
     * Flag for truncating long cells, read from the user property "celltruncate".
     */
    private boolean cellTruncate = true;

    private int columnIndex;

    private int outlineLevel;

    /**
     * Buffer for the fonts of the collected lines.
     */
    private IntList cellFonts;

    /**
     * The formats for the cell contents.
     */
    private XlsWriter styleTable;

    /**
     * Current element buffer
     */
    private StringBuffer textBuffer;

    private int rowOffset;

    private ObjectList blocks = null;

    private IntList rowHeights;

    private IntObjectMap lineIndex;

    private int minRow;

    private int columnStart;

    private transient int colCount;

    transient boolean collectLines;

    private StringList cellTexts = new StringList();

    /**
     * Current format index.
     */
    private transient int formatIndex = 0;

    private transient boolean hasPadding;

    private transient int cellBaseY;

    private transient int maxHeight;

    private transient int contentHeight;

    private transient int cellTop;

    private transient int cellRight;

    private transient int cellBottom;

    private transient boolean newParagraph;

    private transient int breakIndex;

    /**
     * The row heights which are added together for merged cells.
     */
    private List<Integer> cellHeights = new ArrayList<Integer>();

    /**
     * Current value table index for cross tab evaluation of the current cell.
     */
    private int crossTabRow = -1;

    /**
     * Current key column index for cross tab evaluation of the current cell.
     */
    private int crossTabColumn = -1;

    private int crossTabStyle;

    private ObjectList columnSizes;

    private ObjectList bottomLines;

    /**
     * List for all still unprocessed cells.
     */
    private List<ExcelCell> cellElements;

    private List<NumericEntry> imageElements;

    /**
     * Cell containers for each section part.
     */
    private ObjectList[] bandLists = new ObjectList[3];

    /**
     * The current row of the current section.
     */
    private transient RowNode currentRow;

    /**
     * Base value for rows.
     */
    private int baseRowOffset = 255;

    private transient SpanState[][] bottomGrid;

    private transient SpanState[][] bottomBorders;

    private transient CellStyle borderPainter;

    private transient MergedCell currentSection4;

    private boolean autoHeight = false;

    /**
     * Saved sizes of the cell containers, used to reset them.
     */
    private int[] colBorders = new int[3];

    /**
     * True, if an image element was found.
     */
    private boolean hasImage;

    /**
     * Alternate font names for the logical font names.
     */
    static String[] fontMappings = new String[3];

    /**
     * Render mark that carries the outline level.
     */
    static class ElementState extends RenderMark {

        static final long serialVersionUID = 4829347655L;

        int outlineLevel;

    }

    static class RowNode {

        private int y;

        private int index;

        private int depth;

        private int depthLevel;

        private int endCol;

        private RowNode parent;

        private RowNode next;

        RowNode(int y) {
            this.y = y;
        }

        RowNode(int y, RowNode parent) {
            this(y);
            this.parent = parent;
        }

        RowNode getParent() {
            return parent;
        }

        /**
         * Appends the node at the end of the chain of following nodes.
         */
        void append2(RowNode next) {
            // Recursion walks the whole chain, so the depth grows with the chain length.
            if (this.next == null) {
                this.next = next;
            } else {
                this.next.append2(next);
            }
        }
    }

    /**
     * A cell which holds the background and border style of a cell range.
     */
    class MergedCell extends ExcelCell {

        MergedCell(CellFormat format, int color, int left, int right, int y, int height) {
            super(format, color, left, right, y, height, 2, null, false);
        }

        MergedCell(CellFormat format, int color, int left, int right, RowNode topLine, RowNode bottomLine, String text,
                boolean wrapped) {
            super(format, color, left, right, topLine, bottomLine, 2, text, wrapped);
        }

    }

    /**
     * Cell format object structure. Works as cell style object.
     */
    class CellFormat {

        private int ascent;

        private int alignment;

        private int fontSize;

        private int fontIndex;

        private boolean bold;

        CellFormat(AbstractFontElement element, int horizontalAlignment, int fontSize, int verticalAlignment) {
            this.fontIndex = TextPropertyUtils.textRotationOf((TextProperties) element);
            this.fontSize = fontSize;
            this.ascent = getFontIndex(element);
            // An alignment value of 11 gives alignment 0 without a lookup. Other values need an
            // AbstractValueElement, or the cast throws.
            if (horizontalAlignment == 11) {
                this.alignment = 0;
            } else {
                this.alignment = getValueXfIndex((AbstractValueElement) element, horizontalAlignment, verticalAlignment);
            }
        }

        CellFormat(int fontSize, int fontIndex, int ascent, int alignment) {
            this.fontIndex = fontIndex;
            this.fontSize = fontSize;
            this.ascent = ascent;
            this.alignment = alignment;
        }

    }

    /**
     * A line cell represents one border line of a cell range, either across a range of rows or across a range of
     * columns.
     */
    class LineCell extends ExcelCell {

        private int lineStyle;

        private boolean horizontal = true;

        LineCell(int color, int lineStyle, int left, int right, RowNode topLine, RowNode bottomLine) {
            super(null, color, left, right, topLine, bottomLine, 3, null, false);
            this.lineStyle = lineStyle;
        }

    }

    /**
     * Border layout data of a cell range.
     */
    static class LayoutBuffer {

        private boolean initialized = false;

        private boolean dirty = false;

        private int size;

        private int[] counts2;

        private int[] keys;

        private int[] counts;

        private int[] bottomIndexes;

        private int columnCount;

        private int count;

        private int colMark;

        private int cursor;

        /**
         * Initialize buffer instance.
         * 
         * @param size the number of cells
         */
        private void init(int size) {
            // All four arrays are reallocated together, keyed on counts2 alone, and are reused
            // when large enough. Only the first size entries are reset.
            if (counts2 == null || counts2.length < size) {
                counts2 = new int[size];
                keys = new int[size];
                counts = new int[size];
                bottomIndexes = new int[size];
            }
            for (int i = 0; i < size; i++) {
                counts2[i] = 0;
                // -1 marks no border style, and 0 marks no count.
                keys[i] = -1;
                counts[i] = 0;
                bottomIndexes[i] = -1;
            }
            this.size = size;
        }
    }

    /**
     * Position and size of a cell.
     */
    private static class CellInfo {

        /** The row. */
        private int row = -1;

        private int column;

        private int cellSize;

        private int columnSpan;

        CellInfo(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Creates the style indexes for each cell of a cell range.
     * 
     * @param layoutBuffer the border layout of the cell range
     * @param startRow first value of the style
     * @param startCol second value of the style
     * @param fontSize the font value of the cell format
     * @param textAlignment the alignment of the cell format
     * @param isTextWrapped true, if the text is wrapped
     * @param iBG the background color or -1
     * @return the style indexes of the cells
     */
    private int[] computeSpanSizes(LayoutBuffer layoutBuffer, int startRow, int startCol, int fontSize, int textAlignment,
            boolean isTextWrapped, int iBG) {
        int[] indices = new int[layoutBuffer.size];
        int styleIndex;
        int indentLevel = 1;
        int patternColors = -1;
        boolean hasBorder = false;
        int pos3 = styleTable.packPatternColors(iBG, patternColors, hasBorder);
        int pos = CellStyleRecord.encodeCellFormat(fontSize, 0, textAlignment, isTextWrapped);
        int pos2 = CellStyleRecord.defaultBorderFlags();
        int hasBackground = iBG != -1 ? 1 : 0;
        for (int i = 0; i < layoutBuffer.size; i++) {
            int firstColumnCount = 0;
            int firstCell = -1;
            int lastColumnCount = 0;
            int lastCell = -1;
            int iTop = 0;
            int topBorderStyle = -1;
            int iBottom = 0;
            int bottomBorderStyle = -1;
            int leftIndent = -1;
            int rightIndent = 0;
            boolean hasLeft = false;
            boolean hasRight = false;
            // Only the first cell carries the start column count and cell, and only the last
            // carries colMark and cursor. A single cell range gets both.
            if (i == 0) {
                firstColumnCount = layoutBuffer.columnCount;
                firstCell = layoutBuffer.count;
            }
            if (i == layoutBuffer.size - 1) {
                lastColumnCount = layoutBuffer.colMark;
                lastCell = layoutBuffer.cursor;
            }
            // Top values are read only after the buffer was initialized, and bottom values only
            // when it is dirty. Otherwise 0 and -1 are used.
            if (layoutBuffer.initialized) {
                iTop = layoutBuffer.counts2[i];
                topBorderStyle = layoutBuffer.keys[i];
            }
            if (layoutBuffer.dirty) {
                iBottom = layoutBuffer.counts[i];
                bottomBorderStyle = layoutBuffer.bottomIndexes[i];
            }
            int align = CellStyleRecord.packFontInfo(firstColumnCount, lastColumnCount, iTop, iBottom);
            int indentValue = styleTable.packBorderFlags(firstCell, lastCell, hasLeft, hasRight);
            int iBorder = styleTable.packBorderColors(topBorderStyle, bottomBorderStyle, leftIndent, rightIndent,
                    hasBackground);
            // Equal parameter sets share one style record, so repeated cells reuse an index.
            styleIndex = findOrAddStyle(startRow, startCol, indentLevel, pos, pos2, align, indentValue, iBorder, pos3);
            indices[i] = styleIndex;
        }
        return indices;
    }

    /**
     * Returns the index of a matching style record; adds a new one if none matches. Style indexes start at 15.
     */
    private int findOrAddStyle(int startRow, int startCol, int indentLevel, int cellFormat, int defaultFlags,
            int fontInfo, int borderFlags, int borderColors, int patternColors) {
        ObjectList rowList = getRowList2();
        for (int i = 0; i < rowList.size(); i++) {
            CellStyleRecord elementStyle = (CellStyleRecord) rowList.elementAt(i);
            if (elementStyle.matches(startRow, startCol, indentLevel, cellFormat, defaultFlags, fontInfo, borderFlags,
                    borderColors, patternColors)) {
                // Style record i of the list is reported as index i + 15, so the first record
                // added gets 15 and the fifth gets 19; callers must not treat the return value as
                // a list position.
                return i + 15;
            }
        }
        rowList.addElement(new CellStyleRecord(startRow, startCol, indentLevel, cellFormat, defaultFlags, fontInfo,
                borderFlags, borderColors, patternColors));
        // The new record is the last element, so its index is size - 1 + 15, the same offset as a
        // match.
        return rowList.size() - 1 + 15;
    }

    /**
     * Adds all border lines of a cell range.
     * 
     * @param style
     *            the border attributes
     * @param left
     *            the left cell range
     * @param right
     *            the right cell range
     */
    private void addBorders(CellStyle style, int left, int right, RowNode startRow, RowNode endRow, boolean wrapped) {
        addBorderLines(style, left, right, startRow, endRow, wrapped, true, true, false);
    }

    private void addBorderLines(CellStyle style, int left, int right, RowNode startRow, RowNode endRow, boolean wrapped,
            boolean top, boolean bottom, boolean inner) {
        if (style == null) {
            return;
        }
        boolean inline = startRow == endRow;
        // Inner borders go to container 1 and outer borders to container 2.
        int borderLevel = inner ? 1 : 2;
        // On a single row that also gets a bottom line, the top line is skipped, so only one
        // horizontal line is added for that row.
        if (top && (!bottom || !inline) && style.rawTop != 0) {
            LineCell cell = new LineCell(style.top, style.getTop(), left, right, startRow, startRow);
            cell.horizontal = false;
            cell.wrapped = wrapped;
            addCell(cell, borderLevel);
        }
        if (!inline) {
            if (style.rawLeft != 0) {
                LineCell cell = new LineCell(style.left, style.getLeft(), left, left, startRow, endRow);
                cell.horizontal = true;
                cell.wrapped = wrapped;
                addCell(cell, borderLevel);
            }
            if (style.rawRight != 0) {
                LineCell cell = new LineCell(style.right, style.getRight(), right, right, startRow, endRow);
                cell.horizontal = true;
                cell.wrapped = wrapped;
                addCell(cell, borderLevel);
            }
        }
        if (bottom && style.rawBottom != 0) {
            LineCell cell = new LineCell(style.bottom, style.getBottom(), left, right, endRow, endRow);
            cell.horizontal = false;
            cell.wrapped = wrapped;
            addCell(cell, borderLevel);
        }
    }

    /**
     * Adds the border lines of a cell with style.
     * 
     * @param cell the cell
     */
    private void applyBorders(ExcelCell cell) {
        CellStyle fill = cell.fill;
        if (fill != null) {
            addBorders(fill, cell.startRow, cell.startCol, cell.topLine, cell.bottomLine, cell.wrapped);
        }
    }

    private int getBottomSize(int level, int index) {
        int bottomSize = 0;
        // A missing entry means no border: size 0, index -1 and span 0.
        if (bottomBorders[level][index] != null) {
            bottomSize = bottomBorders[level][index].lineCount;
        }
        return bottomSize;
    }

    private int getBottomIndex(int level, int index) {
        int bottomIndex = -1;
        if (bottomBorders[level][index] != null) {
            bottomIndex = bottomBorders[level][index].index;
        }
        return bottomIndex;
    }

    private int getBottomSpan(int level, int index) {
        int bottomSpan = 0;
        if (bottomBorders[level][index] != null) {
            bottomSpan = bottomBorders[level][index].count;
        }
        return bottomSpan;
    }

    private int getTopSize(int level, int index) {
        int topSize = 0;
        if (bottomGrid[level][index] != null) {
            topSize = bottomGrid[level][index].lineCount;
        }
        return topSize;
    }

    private int getTopIndex(int level, int index) {
        int topIndex = -1;
        if (bottomGrid[level][index] != null) {
            topIndex = bottomGrid[level][index].index;
        }
        return topIndex;
    }

    private int getTopSpan(int level, int index) {
        int topSpan = 0;
        if (bottomGrid[level][index] != null) {
            topSpan = bottomGrid[level][index].count;
        }
        return topSpan;
    }

    /**
     * Entries that are missing are left alone; only existing ones are marked active.
     */
    private void markTopDirty(int level, int index) {
        if (bottomGrid[level][index] != null) {
            bottomGrid[level][index].active = true;
        }
    }

    private void addRowMarkSpan(int level, int index) {
        if (bottomBorders[level][index] != null) {
            bottomBorders[level][index].active = true;
        }
    }

    private void flushText(int horizontalAlignment, boolean mergeCells2) {
        int verticalAlignment = 0;
        String text = null;
        int totalStringLength = 0;
        int fontMetricCode = 49;
        if (collectLines) {
            // Nothing is added when no text was collected; the buffers are already empty.
            if (cellTexts.size() == 0) {
                return;
            }
            IntList list = cellFonts.size() != 0 ? cellFonts : null;
            verticalAlignment = addSharedString(cellTexts, list, false);
            for (int i = 0; i < cellTexts.size(); i++) {
                totalStringLength += cellTexts.elementAt(i).length();
            }
            fontMetricCode = textWidthCode(cellTexts);
        } else {
            if (textBuffer.length() == 0) {
                return;
            }
            text = textBuffer.toString();
        }
        CellFormat format = new CellFormat(formatIndex,
                TextPropertyUtils.textRotationOf((TextProperties) getCurrentElement()), horizontalAlignment,
                fontMetricCode);
        int endRow = maxHeight;
        int height = maxHeight;
        if ("mergecells".equals(layoutMode)) {
            int totalHeight = 0;
            if (cellHeights != null) {
                for (int i = 0; i < cellHeights.size(); i++) {
                    totalHeight += cellHeights.get(i).intValue();
                }
                // The summed row heights override the cell height only above 255. Example: heights
                // 120 and 200 give 320, so endRow and height become 320. A breakIndex above 1
                // alone only sets the flag.
                if (totalHeight > 0xff || breakIndex > 1) {
                    format.bold = true;
                    if (totalHeight > 0xff) {
                        endRow = totalHeight;
                        height = totalHeight;
                    }
                }
            }
        } else if ("linebreak".equals(layoutMode)) {
            format.bold = true;
        }
        if (mergeCells2) {
            // Distance from the cell start to the element bottom. The cell is stretched to it only
            // when it reaches further than the computed end row.
            int relY = rowOffset + getCurrentElement().getHeight() - cellBaseY;
            if (relY > endRow) {
                endRow = relY;
            }
        }
        int endCol = cellRight;

        StyleCell styleCell = (StyleCell) getCurrentElement().customData;
        NumericEntry cell = new NumericEntry(format, text, cellBottom, verticalAlignment, colCount, cellTop, endCol,
                cellBaseY, endRow, getCurrentElement().evaluateHyperlinkUrl(this), styleCell.isVisible(), false);

        // Only when cells are both merged and single are element types 35 and 36 marked as
        // spanned.
        if (cellsMerged && cellsSingle) {
            switch (getCurrentElement().type) {
                case 35:
                case 36:
                    cell.setSpanned(true);
                    break;
                default:
                    break;
            }
        }
        // The text cell goes into the default container and into container 2.
        addCell(cell);
        addCell(cell, 2);

        cell.setTextIndex(maxHeight);
        // The sort index is set only when the merged height exceeds 255.
        if ("mergecells".equals(layoutMode) && height > 0xff) {
            cell.setSortIndex(height);
        }

        boolean twoLineTop = false;
        int topBorderStyle = hasPadding ? BorderUtil.getTopBorderStyle(getCurrentElement()) : 0;
        int bottomBorderStyle = mergeCells2 ? BorderUtil.getBottomBorderStyle(getCurrentElement()) : 0;
        int leftBorderStyle = BorderUtil.getLeftBorderStyle(getCurrentElement());
        int rightBorderStyle = BorderUtil.getRightBorderStyle(getCurrentElement());
        int color2 = BorderUtil.getForeColor(getCurrentElement());
        int minHeight = getCurrentElement().evaluateMinHeight(this);

        borderPainter.set(leftBorderStyle, topBorderStyle, rightBorderStyle, bottomBorderStyle, color2, twoLineTop,
                minHeight);
        addBorders(borderPainter, cellTop, cellRight, cell.topLine, cell.bottomLine, false);
        // The next cell starts below this one. In merge mode the advance uses the possibly
        // stretched end row, otherwise maxHeight.
        if ("mergecells".equals(layoutMode)) {
            cellBaseY += endRow;
            contentHeight += endRow;
        } else {
            cellBaseY += maxHeight;
            contentHeight += maxHeight;
        }

        // If no new paragraph follows, an empty cell of maxHeight is added below the text cell.
        // Both base y and content height advance a second time.
        if (!newParagraph) {
            NumericEntry cell2 = new NumericEntry(format, null, 21, 0, colCount, cellTop, cellRight, cellBaseY,
                    maxHeight, getCurrentElement().evaluateHyperlinkUrl(this), styleCell.isVisible(), false);

            addCell(cell2);
            addCell(cell2, 2);
            // The filler cell below keeps only the left and right lines. This avoids a second top
            // or bottom line inside the element.
            borderPainter.rawTop = 0;
            borderPainter.rawBottom = 0;
            addBorders(borderPainter, cellTop, cellRight, cell2.topLine, cell2.bottomLine, false);
            cellBaseY += maxHeight;
            contentHeight += maxHeight;
        }
        // Buffers are cleared after the cells are built, so the next flush starts empty.
        if (collectLines) {
            if (cellFonts != null) {
                cellFonts.clear();
            }
            if (cellTexts != null) {
                cellTexts.clear();
            }
        } else if (textBuffer != null) {
            textBuffer.setLength(0);
        }
    }

    /**
     * Creates a background cell for the background color and the borders of a component.
     * 
     * @param element the component
     * @param format the y position of the cell
     * @param type cell container index
     * @return the background cell or null
     */
    private MergedCell createCellBackground(ReportComponent element, int format, int type) {
        int fillIndex;
        int bottomColor;
        int topBorderStyle = 0;
        int bottomBorderStyle = 0;
        int leftBorderStyle = 0;
        int rightBorderStyle = 0;
        int minHeight = 0;
        MergedCell cell = null;

        // Components without custom data get no background cell.
        if (element.customData == null) {
            return null;
        }
        if (element instanceof Element) {
            bottomColor = BorderUtil.getBackColor((Element) element);
            int fillColor = BorderUtil.getForeColor((Element) element);
            // A fully transparent color becomes -1, meaning no color. Otherwise the alpha byte is
            // stripped; 0xFF336699 becomes 0x336699.
            if (ColorUtil.getAlpha(fillColor) == 0) {
                fillIndex = -1;
            } else {
                fillIndex = fillColor & 0xffffff;
            }
            topBorderStyle = BorderUtil.getTopBorderStyle((Element) element);
            bottomBorderStyle = BorderUtil.getBottomBorderStyle((Element) element);
            leftBorderStyle = BorderUtil.getLeftBorderStyle((Element) element);
            rightBorderStyle = BorderUtil.getRightBorderStyle((Element) element);
            minHeight = ((Element) element).evaluateMinHeight(this);
        } else {
            bottomColor = element.evaluateBackColor(this);
            fillIndex = -1;
        }

        int fillIndex2;
        if (ColorUtil.getAlpha(bottomColor) == 0) {
            fillIndex2 = -1;
        } else {
            fillIndex2 = bottomColor & 0xffffff;
        }

        // A background cell is created when the back color is visible, or when the fore color is
        // visible and at least one border style is set.
        if (fillIndex2 != -1 || (fillIndex != -1 && (topBorderStyle != 0 || bottomBorderStyle != 0
                || leftBorderStyle != 0 || rightBorderStyle != 0))) {
            cell = new MergedCell(null, fillIndex2, -1, -1, format, -1);
            CellStyle cellStyle = new CellStyle(leftBorderStyle, topBorderStyle, rightBorderStyle, bottomBorderStyle,
                    fillIndex, false, minHeight);
            cell.setStyle(cellStyle);
        }
        if (cell != null) {
            applyFormats(cell, element);
            // The background cell's top line is looked up or created from the y position passed as
            // format.
            cell.topLine = getOrCreateLine(format, 1);
            addCell(cell, type);
        }
        return cell;
    }

    /**
     * Moves the cells of all cell containers into the element lists.
     * 
     * @return the number of moved cells
     */
    private int collectPendingElements() {
        // Only the root renderer (id 0) moves and writes cells; sub renderers always return 0.
        if (id == 0) {
            if (cellElements.size() != 0) {
                // Cells left from an earlier block stop the move. Nothing is moved and the
                // containers stay filled.
                BaseUtils.error("xls export: element container size: " + cellElements.size());
                return 0;
            } else if (imageElements != null && imageElements.size() != 0) {
                BaseUtils.error("xls export: image container size: " + imageElements.size());
                return 0;
            } else {
                int sectionElements = 0;
                for (int i = 0; i < bandLists.length; i++) {
                    ObjectList section = bandLists[i];
                    sectionElements += section != null ? section.size() : 0;
                }
                // This is only logged; the move still proceeds.
                if (currentRow == null && sectionElements > 0) {
                    BaseUtils.error("xls export: invalid section state row = null");
                }
                ExcelCell cell;
                for (int i = 0; i < bandLists.length; i++) {
                    ObjectList section = bandLists[i];
                    int size = section != null ? section.size() : 0;
                    if (size != 0) {
                        if (cellElements == null) {
                            cellElements = new ArrayList<ExcelCell>();
                        }
                        if (hasImage && imageElements == null) {
                            imageElements = new ArrayList<NumericEntry>();
                        }

                        for (int l = 0; l < section.size(); l++) {
                            cell = (ExcelCell) section.elementAt(l);
                            if (isMergedEntry(cell)) {
                                imageElements.add((NumericEntry) cell);
                            } else {
                                cellElements.add(cell);
                            }
                        }
                        // Containers are emptied after their cells are moved, so no cell is moved
                        // twice.
                        section.clear();
                    }
                }
                // This is the count taken before the move, which equals the number of moved cells.
                return sectionElements;
            }
        }
        return 0;
    }

    /**
     * Data size for storing layout information.
     * 
     * @return the number of cells in all cell containers
     */
    private int getDataSize() {
        int sectionElements = 0;
        for (int i = 0; i < bandLists.length; i++) {
            ObjectList section = bandLists[i];
            sectionElements += section != null ? section.size() : 0;
        }
        return sectionElements;
    }

    /**
     * Lays out and writes the collected cells.
     * 
     * @param resetBuffers true, if the writing can be postponed
     */
    private void flushPending(boolean resetBuffers) {
        // When writing may be postponed and the content is a single line, only autoHeight is set.
        // Cells stay in their containers for a later call.
        if (resetBuffers && isSingleLine()) {
            autoHeight = true;
        } else {
            int length = collectPendingElements();
            if (id == 0 && length != 0) {
                if (rowHeights == null) {
                    rowHeights = new IntList();
                } else {
                    rowHeights.clear();
                }
                lineIndex.clear();

                if (cellsMerged && cellsSingle && bottomLines.size() != 0) {
                    RowNode n;
                    for (int i = 0; i < bottomLines.size(); i++) {
                        n = (RowNode) bottomLines.elementAt(i);
                        RowNode p = n.getParent();
                        int index = columnSizes.indexOf(p);
                        if (index < columnSizes.size() - 1) {
                            RowNode n1 = (RowNode) columnSizes.elementAt(index + 1);
                            // A bottom line more than 80 units above the next column node, where
                            // that node has no parent, becomes a node of its own in the column
                            // list. Otherwise the next node is chained behind it. Example: n.y =
                            // 100 and n1.y = 200 inserts n; n1.y = 170 appends n1 to n.
                            if (n1.y > n.y + 80 && n1.parent == null) {
                                columnSizes.insertElementAt(n, index + 1);
                            } else {
                                n.append2(n1);
                            }
                        } else {
                            columnSizes.addElement(n);
                        }
                    }
                }
                // Row distribution runs only in merge mode, and row span layout only when an image
                // element was found. The remaining steps always run in this order before the rows
                // are written.
                if ("mergecells".equals(layoutMode)) {
                    distributeRows();
                }
                if (hasImage) {
                    layoutRowSpans();
                }
                finalizeLines();
                resetGrid();
                updateEdges();
                layoutElements();
                buildOutputCells();

                writeRows(blocks.size(), true);
                cellElements.clear();
                if (imageElements != null) {
                    imageElements.clear();
                }
                if (columnSizes != null) {
                    columnSizes.clear();
                }
                // The row chain and image flag are reset so the next block starts empty.
                currentRow = null;
                hasImage = false;
                if (cellsMerged && cellsSingle) {
                    bottomLines.clear();
                }
            }
        }
    }

    @Override
    protected void onRenderPart(RenderBand band, boolean z) throws ReportException {
        if (currentRow != null) {
            // Containers are cut back to the sizes saved in colBorders, which drops cells added
            // since then.
            restoreElementCounts(colBorders);
        }
        if (currentSection4 != null) {
            // The section background cell is taken out of container 0. If it is missing, this is
            // logged only in debug mode.
            removeElement2(currentSection4, 0);
        }
    }

    private void removeElement2(ExcelCell cell, int container) {
        if (bandLists[container] == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("empty cell container");
            }
        } else {
            // A cell not found in the container is only reported in debug mode.
            int index = bandLists[container].indexOf(cell);
            if (index == -1) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("element cell not found");
                }
            } else {
                bandLists[container].removeElementAt(index);
            }
        }
    }

    /**
     * Apply the table indexes for the field rendering.
     * 
     * @param cell the field cell
     * @param element the report element
     */
    private void applyFormats(ExcelCell cell, ReportComponent element) {
        IndexTable list = findIndexTable(element, true);
        if (list != null) {
            cell.startRow = list.getValue(crossTabRow, crossTabColumn, crossTabStyle);
            list = findIndexTable(element, false);
            // Without a second index table, the column value falls back to the row value.
            cell.startCol = list == null ? cell.startRow : list.getValue(crossTabRow, crossTabColumn, crossTabStyle);
        } else {
            StyleCell styleCell = (StyleCell) element.customData;
            cell.startRow = styleCell.getFontId();
            cell.startCol = styleCell.getBackgroundColor();
        }
    }

    private int[] getContainerSizes() {
        int[] size = new int[3];
        for (int i = 0; i < bandLists.length; i++) {
            size[i] = bandLists[i] == null ? 0 : bandLists[i].size();
        }
        return size;
    }

    private void restoreElementCounts(int[] size) {
        for (int i = 0; i < size.length; i++) {
            if (bandLists[i] != null) {
                // A container smaller than its saved size is logged as an error, but its size is
                // still set to the saved value.
                if (bandLists[i].size() < size[i]) {
                    BaseUtils.error("xls export: reset element cells failed");
                }
                bandLists[i].setSize(size[i]);
            }
        }
    }

    @Override
    protected void applySubreport(ReportRenderer renderer, Subreport subreport) {
        mergeSubreport((XlsRenderer) renderer, subreport);
    }

    private int getRelativeRow(int row) {
        if (id != 0) {
            // Sub renderers read the row base from their parent on every call. With a base of 255,
            // row 300 maps to 45.
            baseRowOffset = ((XlsRenderer) getParentRenderer()).baseRowOffset;
        }
        return row - baseRowOffset;
    }

    int getMinRow() {
        return minRow;
    }

    int getColumnStart() {
        return columnStart;
    }

    void setColumnStart(int columnStart) {
        this.columnStart = columnStart;
    }

    /**
     * Maps a logical font name to its alternate font name.
     * 
     * @param fontName logical font name
     * @return original or mapped font name
     */
    private static String mapLogicalFontName(String fontName) {
        String result = fontName;
        String fontNameUpperCase = fontName.toUpperCase();
        for (int index = 0; index < CCConstants.LOGICAL_FONT_NAMES.length; index++) {
            if (CCConstants.LOGICAL_FONT_NAMES[index].equals(fontNameUpperCase)) {
                // fontMappings is index aligned with LOGICAL_FONT_NAMES, and the match ignores
                // case through upper casing. fontName must not be null.
                result = fontMappings[index];
                break;
            }
        }
        return result;
    }

    private int currentStyleIndex() {
        if (id != 0) {
            // Sub renderers defer to the parent chain, so the root renderer's outline level is
            // used.
            return ((XlsRenderer) getParentRenderer()).currentStyleIndex();
        }
        return outlineLevel;
    }

    int getLastIndex() {
        return columnIndex + 1;
    }

    private static final void initStaticTables() {
        String cellTruncate = EngineUtils.settings.get("xls.celltruncate", "true");
        // Only the exact string "false" turns truncation off; any other setting keeps it on.
        defaultCellTruncate = !"false".equals(cellTruncate);
    }

    private void readCellTruncateOption() {
        cellTruncate = defaultCellTruncate;
        try {
            Properties userProperties = getEngine().getUserProperties();
            if (userProperties != null) {
                String value = userProperties.getProperty("celltruncate");
                if (value != null) {
                    // Only exact "true" or "false" overrides the default. Other values, a missing
                    // value or a failure reading the properties keep the default.
                    if ("true".equals(value)) {
                        cellTruncate = true;
                    } else if ("false".equals(value)) {
                        cellTruncate = false;
                    }
                }
            }
        } catch (Throwable t) {
            // The message is logged and truncation keeps the value set before the try.
            BaseUtils.error("xls export : can't read user properties " + t.getMessage());
        }
    }

    Image renderChartImage(Element chart) {
        try {
            // Chart width and height are divided by 15 with integer division; a 3000 by 1500 chart
            // gives a 200 by 100 image.
            Image image = createImage(chart.getWidth() / 15, chart.getHeight() / 15);
            Graphics g = image.getGraphics();
            ((Chart2) chart).draw((Graphics2D) g);
            // Any failure, including a chart that is not a Chart2, is logged. The message is
            // stored on the engine and null is returned.
            return image;
        } catch (Throwable th) {
            getEngine().setErrorMsg(th.getMessage());
            BaseUtils.printStackTrace(th);
        }
        return null;
    }
}
