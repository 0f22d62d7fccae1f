package com.inet.report;

import com.inet.report.layout.BreakMarker;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.layout.TextRun;
import com.inet.report.list.IntList;
import com.inet.report.list.IntMap;
import com.inet.report.list.ObjectList;
import com.inet.report.list.StringList;

import java.awt.Color;
import java.util.Hashtable;

/**
 * The context for the TextFormatter to keep track of the export positions.
 */
final class ExportContext extends DocumentContext {

    /** Collects the text of the current element when not buffering lines. */
    private transient StringBuffer textBuffer;

    RowIndexer rowIndexer;

    /** The y positions of the final rows. */
    IntList rowPositions;

    /** The rows mapped by their y position. */
    IntMap rowsByY;

    IntList columnPositions;

    /** The start positions of the elements. */
    private Hashtable elementPositions;

    /** The end positions of the elements. */
    private Hashtable endPositions;

    /** The font indices of the buffered lines. */
    IntList fontIndices;

    private static int counter;

    private transient boolean rowShift;

    private transient int defaultColumn;

    private transient int defaultSpan;

    /** Whether the text is collected line by line in {@link #lineBuffer}. */
    transient boolean buffered;

    private transient StringList lineBuffer;

    private transient int hIndex;

    private transient boolean keepWithNext;

    private transient boolean flushPending;

    private transient int currentY;

    private transient int lineHeight;

    private transient int startColumn;

    private transient int columnSpan;

    private transient int endColumn;

    private transient int breakMode;

    private transient int startFont;

    /** The font index of the last text, -1 after a break. */
    private transient int lastFont;

    private transient boolean needsSpace;

    private transient String breakText;

    private transient boolean singleBreak;

    private transient boolean keepTogether;

    private transient boolean plainBreak;

    private transient int pendingNewlines;

    private transient int pendingParagraphs;

    /** Whether the next text starts a new element. */
    private transient boolean elementStart;

    /** A StringBuffer for normalizing strings */
    StringBuffer normalizeBuffer;

    int curRow;

    int curCol;

    int columnOffset;

    transient MPositions currentPositions;

    /** The rows sorted by their y position. */
    ObjectList rows;

    /** The cells of all elements. */
    ObjectList cells;

    /** The lowest row created so far. */
    private SectionRow lastRow;

    private int minX;

    private int maxX;

    private int firstRowIndex;

    private int rowCount;

    private LayoutCell[][] layoutCells;

    /** The horizontal grid lines. */
    private LayoutGrid[][] horizontalGrids;

    /** The vertical grid lines. */
    private LayoutGrid[][] verticalGrids;

    private int baseY;

    /**
     * The style information per cell position.
     */
    final class LayoutCell {

        private ElementCell cell;

        /** Set on the top left position of a cell. */
        private boolean origin = false;

        private boolean visible = true;

        /**
         * -1 means no color, the same value the border code skips.
         */
        private int colorIndex = -1;

        /**
         * Restores the initial values so that a reused grid position behaves like a new one.
         */
        private void reset() {
            cell = null;
            origin = false;
            visible = true;
            colorIndex = -1;
        }
    }

    /**
     * A cell with a value.
     */
    final class VCell extends ElementCell {

        Object value;

        int valueType;

        int formatIndex;

        String text;

        int indent;

        boolean wrapText;

        VCell(CellAttribute attribute, Object value, int valueType, int formatIndex, int colorIndex, int left, int right, int y, int height, String text,
                int indent, boolean wrapText) {
            // Kind 1 marks a value cell. LineCell uses kind 3, which the grid code turns into
            // borders.
            super(attribute, colorIndex, left, right, y, height, 1);
            this.value = value;
            this.valueType = valueType;
            this.formatIndex = formatIndex;
            this.text = text;
            this.indent = indent;
            this.wrapText = wrapText;
        }

        /**
         * This form is already bound to rows. wrapText stays false.
         */
        VCell(CellAttribute attribute, Object value, int valueType, int formatIndex, int colorIndex, int left, int right, SectionRow topRow,
                SectionRow bottomRow, String text, int indent) {
            super(attribute, colorIndex, left, right, topRow, bottomRow, 1);
            this.value = value;
            this.valueType = valueType;
            this.formatIndex = formatIndex;
            this.text = text;
            this.indent = indent;
        }
    }

    /**
     * helper class: a cell to describe one line.
     */
    final class LineCell extends ElementCell {

        private int width;

        /**
         * Lines start as vertical, so a horizontal line must clear this.
         */
        private boolean vertical = true;

        LineCell(int colorIndex, int width, int left, int right, SectionRow topRow, SectionRow bottomRow) {
            super(null, colorIndex, left, right, topRow, bottomRow, 3);
            this.width = width;
        }
    }

    /**
     * A row candidate at a y position.
     */
    final class SectionRow {

        private int y;

        /** The final row index */
        private int index;

        /** 1 for a top edge, 2 for a bottom edge */
        private int flags;

        SectionRow(int y) {
            this.y = y;
        }
    }

    public final void appendLayout(Chunk chunk, int id_Index, int indent, int h_Index) {
        switch (chunk.getType()) {
            case 1:
                {
                    LayoutTextItem textItem;
                    FontDescriptor font = (textItem = (LayoutTextItem) chunk).getFont();
                    TextRun format;
                    // Subreports resolve fonts in the main context, so all font indices refer to
                    // one table.
                    int fontIndex = findFont(font, (format = textItem.getFormat()).getFontStyle(), format.getFlags());
                    String text = textItem.getText();
                    boolean visible = textItem.isVisible();
                    // Text joins the current element unless an element start is pending. It also
                    // starts a new element when a visible run follows a keep-with-next or plain
                    // break.
                    if (!elementStart && (!visible || !keepWithNext && !plainBreak)) {
                        // A run in the same font as the previous one is appended to the last line
                        // instead of creating a new run. lastFont is -1 after any break, which
                        // prevents joining.
                        if (lastFont != -1 && fontIndex == lastFont) {
                            // same font: join with the previous text
                            if (needsSpace && visible && breakText.length() > 0) {
                                text = breakText + text;
                            }
                            if (buffered) {
                                int size;
                                if ((size = lineBuffer.size()) > 0) {
                                    String last = lineBuffer.get(size - 1);
                                    // The last buffered line is replaced in place with the joined
                                    // text.
                                    lineBuffer.set(last + text, size - 1);
                                    return;
                                }
                            } else {
                                textBuffer.append(text);
                            }
                            return;
                        }
                        if (buffered) {
                            fontIndices.add(fontIndex);
                        }
                        // With needsSpace, a one-character break text replaces the pending
                        // newlines. Otherwise pending newlines and paragraphs are prepended, and
                        // their counters drop back to zero. For example, one newline and one
                        // paragraph before "x" give "\n\n\nx".
                        if (visible && needsSpace && breakText.length() == 1) {
                            text = breakText + text;
                        } else {
                            while (pendingNewlines > 0) {
                                text = '\n' + text;
                                pendingNewlines--;
                            }
                            while (pendingParagraphs > 0) {
                                text = "\n\n" + text;
                                pendingParagraphs--;
                            }
                        }
                    } else {
                        // a new element starts: compute its columns
                        if (currentPositions != null) {
                            startColumn = currentPositions.lookup(curRow, curCol, columnOffset);
                            MPositions positions;
                            if ((positions = (MPositions) endPositions.get(getCurrentElement())) != null) {
                                endColumn = positions.lookup(curRow, curCol, columnOffset);
                                // The span counts the columns strictly between start and end. For
                                // example, start 3 and end 6 give span 2. It is clamped at 0.
                                columnSpan = endColumn - startColumn - 1;
                            }
                            if (columnSpan < 0) {
                                columnSpan = 0;
                            }
                        } else {
                            startColumn = defaultColumn;
                            columnSpan = defaultSpan;
                            // Inverse of the span formula above, so start 3 with span 2 gives end
                            // 6.
                            endColumn = startColumn + columnSpan + 1;
                        }
                        lineHeight = font.getAscent() + font.getDescent() + font.getLeading();
                        if (elementStart) {
                            // The y position is taken only for a real element start, not when a
                            // keep-with-next run opens a new part.
                            currentY = getCurrentElement().y + baseY;
                        }
                        startFont = fontIndex;
                        elementStart = false;
                    }
                    text.length();
                    if (buffered) {
                        lineBuffer.add(text);
                    } else {
                        // Normalization runs only when a break or tab character is present.
                        // Buffered lines are stored without normalizing.
                        if (text.indexOf('\r') != -1 || text.indexOf('\n') != -1 || text.indexOf('\t') != -1) {
                            text = formatText(text);
                        }
                        textBuffer.append(text);
                    }
                    lastFont = fontIndex;
                    return;
                }
            case 2:
                {
                    BreakMarker breakMarker = (BreakMarker) chunk;
                    keepWithNext = breakMarker.isKeepWithNext();
                    needsSpace = breakMarker.isNeedsSpace();
                    breakText = breakMarker.getText();
                    singleBreak = breakMarker.isSingleBreak();
                    // A break is plain only without a separating space, without keep together, and
                    // for unrotated text.
                    plainBreak = !needsSpace && !keepTogether && CellUtil.getTextRotation((TextProperties) getCurrentElement()) == 0;
                    // Here the break stays inside the element's text. Newlines are written
                    // directly, or counted while buffering so that the next run gets them
                    // prepended.
                    if (!keepWithNext && (!rowShift || !plainBreak)) {
                        // A break that needs a space writes nothing here. Its break text is
                        // prefixed to the next run instead.
                        if (!needsSpace) {
                            if (breakMarker.isSingleBreak()) {
                                if (buffered) {
                                    pendingNewlines++;
                                } else {
                                    if (textBuffer == null) {
                                        textBuffer = new StringBuffer();
                                    }
                                    textBuffer.append('\n');
                                }
                            } else {
                                if (buffered) {
                                    pendingParagraphs++;
                                } else {
                                    if (textBuffer == null) {
                                        textBuffer = new StringBuffer();
                                    }
                                    textBuffer.append('\n').append('\n');
                                }
                                singleBreak = true;
                            }
                            // Resetting lastFont keeps the next run from being joined onto the
                            // line before the break.
                            lastFont = -1;
                        }
                    } else {
                        if (keepWithNext) {
                            breakMode = buffered ? 51 : 11;
                        } else {
                            // Writes the collected text before the element is finished. Afterwards
                            // nothing is left pending.
                            flushText(startFont, keepWithNext, false);
                            flushPending = false;
                        }
                        finishElement();
                        lastFont = -1;
                    }
                    this.hIndex = h_Index;
                    return;
                }
            default:
                // Any other chunk type also stops the next text from being joined.
                lastFont = -1;
                return;
        }
    }

    /**
     * Replaces tabs with spaces and any line break (\r, \n, \r\n or \n\r) with a single '\n'.
     * @param text The String, which should be formated
     * @return The formated string
     */
    private String formatText(String text) {
        // Collapses every line break pair "\r\n" or "\n\r" into one '\n', while a repeated equal
        // character such as "\n\n" keeps both breaks. For example "a\r\n\r\nb" becomes "a\n\nb"
        // and "a\tb" becomes "a b". The buffer is shared, so the method is not reentrant.
        normalizeBuffer.setLength(0);
        boolean inBreak = false;
        char c = ' ';
        for (int i = 0; i < text.length(); i++) {
            char previous = c;
            boolean appendNewline;
            switch (c = text.charAt(i)) {
                // Falls through on purpose: the tab becomes a space and is then appended like any
                // other character.
                case '\t':
                    c = ' ';
                default:
                    {
                        inBreak = false;
                        appendNewline = false;
                        normalizeBuffer.append(c);
                        break;
                    }
                case '\n':
                case '\r':
                    if (inBreak) {
                        // A break character that differs from the one before it completes a
                        // two-character pair and adds nothing. Clearing inBreak makes a following
                        // break start a new pair.
                        if ((previous == '\r' || previous == '\n') && previous != c) {
                            inBreak = false;
                            continue;
                        }
                    } else {
                        inBreak = true;
                    }
                    appendNewline = true;
                    break;
            }
            if (appendNewline) {
                normalizeBuffer.append('\n');
            }
        }
        return normalizeBuffer.toString();
    }

    /**
     * Returns the index of the font, asking the main context in a subreport.
     */
    private int findFont(FontDescriptor font, int style, int flags) {
        if (subreportId != 0) {
            return ((ExportContext) getParent()).findFont(font, style, flags);
        }
        // Flag bit 4 selects bold, bit 8 is passed as a boolean, and the two low bits are passed
        // as a value.
        int bold = (flags & 4) != 0 ? 1 : 0;
        return findOrAddFont(style, font.getFamily(), bold, (flags & 8) != 0, flags & 3, font.getSize());
    }

    /**
     * Sets the column positions of a crosstab that is wider than one column width.
     */
    private void addCrossTabPositions(CrossTab tab, int width, MPositions positions, int firstColumn) {
        int columnWidth = getCrossTabWidth(tab);
        // A crosstab wider than the available width gets no extra positions.
        if (width < columnWidth) {
            ReportLog.warning("crosstab width > max width: " + columnWidth + " : " + width);
            return;
        }
        int count;
        // Creates count + 1 column positions spaced one crosstab width apart from firstColumn. For
        // example, width 10000, x 1000 and column width 3000 give offsets 0, 3000, 6000 and 9000.
        int[] columns = new int[(count = (width - tab.x) / columnWidth) + 1];
        for (int i = 0; i < count + 1; i++) {
            columns[i] = firstColumn + columnWidth * i;
        }
        positions.setPositions(columns, true);
    }

    private void initPositions() {
        currentPositions = findPositions(getCurrentElement(), true);
    }

    /**
     * Returns the start (<code>true</code>) or end positions of the given element or <code>null</code>.
     */
    private MPositions findPositions(Object element, boolean start) {
        if (start) {
            if (elementPositions == null) {
                return null;
            }
            return (MPositions) elementPositions.get(element);
        }
        if (endPositions == null) {
            return null;
        }
        return (MPositions) endPositions.get(element);
    }

    /**
     * Computes the start row, end row and row span of the component.
     */
    private void computeRowRange(ReportComponent component) {
        MPositions positions = findPositions(component, true);
        ExportPosition position = (ExportPosition) component.exportPosition;
        if (positions != null) {
            // The positions are rewound before reading so that getStart returns the first
            // position.
            positions.reset();
            position.startRow = positions.getStart();
            MPositions positions1;
            int endRow;
            if ((positions1 = (MPositions) endPositions.get(component)) != null) {
                positions1.reset();
                endRow = positions1.getStart();
            } else {
                endRow = rowIndexer.indexOf(position.bottom);
            }
            if (endRow > position.startRow) {
                // rowSpan counts rows strictly between start and end. For example, start 2 and end
                // 5 give span 2. A non-increasing end collapses to a single row with span 0.
                position.rowSpan = endRow - position.startRow - 1;
                position.endRow = endRow;
                return;
            }
            position.rowSpan = 0;
            position.endRow = position.startRow;
            return;
        }
        position.startRow = rowIndexer.indexOf(position.top);
        int endRow;
        if (component.elementType != 49) {
            endRow = rowIndexer.indexOf(position.bottom);
        } else {
            int bottomIndex = rowIndexer.indexAfter(position.bottom + component.height);
            // The end row is never allowed to lie before the start row.
            endRow = bottomIndex >= position.startRow ? bottomIndex : position.startRow;
        }
        if (endRow > position.startRow) {
            position.endRow = endRow;
            position.rowSpan = endRow - position.startRow - 1;
            return;
        }
        position.rowSpan = 0;
        position.endRow = position.startRow;
    }

    private void resetLayout() {
        resetRows();
        resetCells();
    }

    private void resetRows() {
        // A subreport shares the main context's rows. Only the main context clears them.
        if (subreportId != 0) {
            // a subreport shares the rows of its main context
            if (((ExportContext) getParent()).rows == null) {
                ((ExportContext) getParent()).rows = new ObjectList();
            }
            rows = ((ExportContext) getParent()).rows;
            return;
        }
        rows.clear();
        lastRow = null;
    }

    private void resetCells() {
        // Cells of a subreport live in the main context's list, so only the main context clears
        // it.
        if (subreportId == 0) {
            cells.clear();
        }
    }

    /**
     * Assigns the final row indices, merging a bottom edge with a following close top edge,
     * and computes the horizontal range of all cells.
     */
    private void buildRowIndices() {
        int index = -1;
        SectionRow previous = null;
        for (int i = 0; i < rows.size(); i++) {
            SectionRow row = (SectionRow) rows.get(i);
            // A top edge that follows a bottom edge by less than 150 units is snapped onto it and
            // shares its index. Only exact flag values 2 and 1 merge, so a row that is both top
            // and bottom never merges. For example, a bottom edge at 1000 and a top at 1100 become
            // one grid line.
            if (i != 0 && previous.flags == 2 && row.flags == 1 && row.y > previous.y
                    && row.y - previous.y < 150) {
                row.y = previous.y;
            } else {
                index++;
                rowPositions.add(row.y);
            }
            row.index = index;
            previous = row;
        }
        for (int i = 0; i < cells.size(); i++) {
            ElementCell cell;
            if ((cell = (ElementCell) cells.get(i)).topRow == null || cell.bottomRow == null) {
                ReportLog.error("cell position not defined");
            }
            // The indices replace the row references. From here on, cells only carry grid indices.
            cell.gridRowStart = cell.topIndex = cell.topRow.index;
            cell.gridRowEnd = cell.bottomIndex = cell.bottomRow.index;
            cell.bottomRow = null;
            cell.topRow = null;
            cell.gridColStart = cell.left;
            cell.gridColEnd = cell.right;
            int right;
            int maxRight = right = cell.right;
            switch (cell.kind) {
                case 3:
                    {
                        // A vertical line is forced to zero width at its left x. maxRight is one
                        // beyond it so that the column holding its border stays inside the grid
                        // range.
                        if (((LineCell) cell).vertical) {
                            if (right != cell.left) {
                                ReportLog.warning("Excel export: line is not vertical");
                                right = cell.left;
                            }
                            maxRight = right + 1;
                        } else if (cell.topIndex != cell.bottomIndex) {
                            ReportLog.warning("Excel export: line is not horizontal");
                            cell.bottomIndex = cell.topIndex;
                        }
                        cell.gridColEnd = right;
                        break;
                    }
                default:
                    break;
            }
            if (cell.left < minX) {
                minX = cell.left;
            }
            if (maxRight > maxX) {
                maxX = maxRight;
            }
        }
        firstRowIndex = 0;
        // index is the last boundary index, so rowCount is the number of gaps between boundaries.
        // Three distinct positions give 2 rows. At least one row is always allocated.
        rowCount = index;
        if (rowCount == 0) {
            rowCount = 1;
        }
    }

    /**
     * Resets the layout arrays if they are large enough, else creates new ones.
     */
    private void prepareGrids() {
        int columns = maxX - minX;
        // Existing arrays are reused only when they are at least as large in both directions.
        // Every entry is reset so that nothing from the previous layout remains.
        if (layoutCells != null && layoutCells.length >= rowCount && layoutCells[0].length >= columns) {
            for (int i = 0; i < layoutCells.length; i++) {
                for (int j = 0; j < layoutCells[i].length; j++) {
                    if (layoutCells[i][j] != null) {
                        layoutCells[i][j].reset();
                    }
                }
            }
            for (int i = 0; i < horizontalGrids.length; i++) {
                for (int j = 0; j < horizontalGrids[i].length; j++) {
                    if (horizontalGrids[i][j] != null) {
                        horizontalGrids[i][j].reset();
                    }
                }
            }
            for (int i = 0; i < verticalGrids.length; i++) {
                for (int j = 0; j < verticalGrids[i].length; j++) {
                    if (verticalGrids[i][j] != null) {
                        verticalGrids[i][j].reset();
                    }
                }
            }
            return;
        }
        // Horizontal lines need one more row than cells (top and bottom of every row). Vertical
        // lines need one more column.
        layoutCells = new LayoutCell[rowCount][columns];
        horizontalGrids = new LayoutGrid[rowCount + 1][columns];
        verticalGrids = new LayoutGrid[rowCount][columns + 1];
    }

    /**
     * Returns the row at the given y position; a row within 80 units is reused.
     * @param y the y position
     * @param flags 1 for a top edge, 2 for a bottom edge
     */
    private SectionRow getOrCreateRow(int y, int flags) {
        // Keeps rows sorted by ascending y and scans from the end. Candidates more than 80 below y
        // are skipped. The first one within 80 either way is reused and gets the new edge flag
        // ORed in. Otherwise the new row is inserted right after the first candidate lying more
        // than 80 above. For example, with rows at 0 and 200, y=250 reuses 200 and y=100 is
        // inserted between them. rowsByY caches every queried y, so the same y always maps to the
        // same row.
        SectionRow row;
        if (subreportId != 0) {
            // A subreport puts its rows into the main context's list but tracks its own lowest
            // row.
            row = ((ExportContext) getParent()).getOrCreateRow(y, flags);
            if (lastRow == null || lastRow.y < row.y) {
                lastRow = row;
            }
        } else {
            if (rows == null) {
                rows = new ObjectList();
            }
            if ((row = (SectionRow) rowsByY.get(y)) == null) {
                int size;
                int i = (size = rows.size()) - 1;
                while (i >= 0) {
                    SectionRow candidate = (SectionRow) rows.get(i);
                    if (y < candidate.y - 80) {
                        i--;
                        continue;
                    }
                    if (y <= candidate.y + 80) {
                        candidate.flags |= flags;
                        if (lastRow == null || lastRow.y < candidate.y) {
                            lastRow = candidate;
                        }
                        rowsByY.put(y, candidate);
                        return candidate;
                    }
                    break;
                }
                (row = new SectionRow(y)).flags = flags;
                rowsByY.put(y, row);
                if (i == size - 1) {
                    rows.add(row);
                } else {
                    rows.insert(row, i + 1);
                }
            }
        }
        if (lastRow == null || row.y > lastRow.y) {
            lastRow = row;
        }
        return row;
    }

    private void positionVCell(VCell cell) {
        // The top edge is registered with flag 1 and the bottom edge at y + height with flag 2.
        // Both are used when merging rows.
        cell.topRow = getOrCreateRow(cell.y, 1);
        cell.bottomRow = getOrCreateRow(cell.y + cell.height, 2);
    }

    private void addCell(ElementCell cell) {
        if (subreportId != 0) {
            // Subreport cells always go into the main context's list.
            cells = ((ExportContext) getParent()).cells;
        }
        cells.add(cell);
    }

    private static boolean sectionHasBackground(Section section) {
        Color color;
        // A fully transparent color does not count as a background.
        if ((color = RDC.toJavaColor(section.getBackColor())) != null && color.getAlpha() != 0 || section.backColorFormula != null) {
            return true;
        }
        return false;
    }

    private static boolean subreportHasBackground(Subreport subreport) {
        Color color;
        // Besides a visible color or a color formula, a border counts only when a border color or
        // formula exists together with some line style or style formula.
        if ((color = RDC.toJavaColor(subreport.getBackColor())) != null && color.getAlpha() != 0 || subreport.backColorFormula != null
                || (subreport.borderColor != -1 || subreport.borderColorFormula != null) && (subreport.leftLineStyle != 0 || subreport.leftLineStyleFormula != null
                || subreport.topLineStyle != 0 || subreport.topLineStyleFormula != null || subreport.rightLineStyle != 0 || subreport.rightLineStyleFormula != null
                || subreport.bottomLineStyle != 0 || subreport.bottomLineStyleFormula != null)) {
            return true;
        }
        return false;
    }

    private void setVerticalBorder(int width, int colorIndex, int startRow, int column, int span) {
        // Nothing is drawn without a width or with color index -1. The line covers span rows
        // starting at startRow.
        if (width != 0 && colorIndex != -1) {
            for (int row = startRow; row < startRow + span; row++) {
                setGridLine(verticalGrids, row, column, width, colorIndex);
            }
        }
    }

    private void setHorizontalBorder(int width, int colorIndex, int row, int startColumn, int span) {
        // Covers span columns starting at startColumn in the given row.
        if (width != 0 && colorIndex != -1) {
            for (int column = startColumn; column < startColumn + span; column++) {
                setGridLine(horizontalGrids, row, column, width, colorIndex);
            }
        }
    }

    private void setGridLine(LayoutGrid[][] grids, int row, int column, int width, int colorIndex) {
        // Grid entries are created lazily and overwritten by later lines.
        if (grids[row][column] == null) {
            grids[row][column] = new LayoutGrid();
        }
        grids[row][column].width = width;
        grids[row][column].colorIndex = colorIndex;
    }

    /**
     * Puts all cells into the layout grid; lines become grid borders.
     */
    private void fillLayoutCells() {
        for (int i = 0; i < cells.size(); i++) {
            ElementCell cell = (ElementCell) cells.get(i);
            int rowStart = cell.gridRowStart = cell.topIndex;
            int rowEnd = cell.gridRowEnd = cell.bottomIndex;
            int rowSpan = cell.bottomIndex - cell.topIndex;
            cell.gridColStart = cell.left;
            cell.gridColEnd = cell.right;
            int columnSpan = cell.right - cell.left;
            int leftIndex = getColumnIndex(cell.left);
            int rightIndex = getColumnIndex(cell.right);
            // Both indices may equal the width, because a right edge lies on the last boundary.
            // Anything beyond that is rejected with an exception.
            if (leftIndex < 0 || leftIndex > maxX - minX || rightIndex < 0 || rightIndex > maxX - minX) {
                throw new RuntimeException("col index is out of lim: leftXIndex=" + leftIndex
                        + "; rightXIndex=" + rightIndex);
            }
            if (cell.kind == 3) {
                LineCell line;
                if ((line = (LineCell) cell).vertical) {
                    setVerticalBorder(line.width, line.colorIndex, rowStart, leftIndex, rowSpan);
                } else {
                    setHorizontalBorder(line.width, line.colorIndex, rowStart, leftIndex, columnSpan);
                }
            } else if (cell.left == maxX) {
                ReportLog.error("invalid index of layout cell: element could not be proceeded");
            } else {
                if (layoutCells[rowStart][leftIndex] == null) {
                    layoutCells[rowStart][leftIndex] = new LayoutCell();
                }
                // Only the top left position is marked as origin. Every covered position
                // references the same cell.
                layoutCells[rowStart][leftIndex].origin = true;
                for (int row = rowStart; row < rowEnd; row++) {
                    for (int column = leftIndex; column < rightIndex; column++) {
                        if (layoutCells[row][column] == null) {
                            layoutCells[row][column] = new LayoutCell();
                        }
                        layoutCells[row][column].cell = cell;
                        // A colored cell clears the grid lines inside its area. Its own top row
                        // and left column lines are kept because row > rowStart and column >
                        // leftIndex exclude them.
                        if (cell.colorIndex != -1 && cell.kind != 3) {
                            // a colored cell hides the grid lines inside it
                            layoutCells[row][column].colorIndex = cell.colorIndex;
                            if (column > leftIndex && verticalGrids[row][column] != null) {
                                verticalGrids[row][column].reset();
                            }
                            if (row > rowStart && horizontalGrids[row][column] != null) {
                                horizontalGrids[row][column].reset();
                            }
                        }
                    }
                }
            }
        }
    }
}
