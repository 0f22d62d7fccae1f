package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.StringList;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.LineBreakElement;
import com.inet.report.layout.TextChunk;
import com.inet.report.permissions.PathPermissionException;
import com.inet.report.util.PdfBuffer;
import java.awt.Image;
import java.sql.Date;
import java.sql.Time;

class XlsFormatHandler extends ReportContext {

    private boolean sheetNameSet = true;

    boolean autoFit;

    private int lastFontIndex = -1;

    private IntArrayList breakIndexes;

    private int firstRow = -1;

    private int endPage = -1;

    private int sectionBottom;

    private IntList cellTextWidths;

    private XlsWorkbook borderStyles;

    int currentSection2 = -1;

    private StringBuffer textBuffer;

    private int columnOffset2;

    private IntObjectMap objectsByIndex;

    private int[] currentIndexes;

    private PdfBuffer reportAttributes;

    private IntList columnPositions;

    private IntArrayList pendingSpans;

    private int baseY;

    private int baseX;

    private int backgroundColor = -1;

    private transient TextElementLayouter bandLayout;

    private transient boolean inTextBlock;

    private transient int baseRow;

    private transient int baseOffset = 0;

    private transient int fontHeight;

    // [0..3] border widths, [4..7] border colors (-1 without border), [8] cell padding
    private int[] cellMetrics = new int[9];

    transient boolean collectingText;
    private StringList textLines = new StringList();

    private transient int cellStyle = 0;

    private transient boolean pendingBreak;

    private transient boolean continuesText;

    private transient int cellTopOffset;

    private transient int rowHeight;

    private transient int maxElementHeight;

    private transient int cellX;

    private transient int cellY;

    private transient int indexSpan;

    private transient int pendingLineIndex;

    private transient int lastLineIndex;

    private transient int pendingStyle;

    private transient boolean hasTopBorder;

    private transient String continuationPrefix = "";

    private transient boolean newParagraph;

    private transient boolean inField;

    private transient boolean mergeableText;

    /** die Anzahl der Zeilenumbrueche (und der Leerzeilen) vor dem eigentlichen folgenden Text */
    private transient int pendingNewlines = 0;
    private transient int pendingBlankLines = 0;

    private transient boolean startsNewCell;

    private transient StringBuffer textBuffer2;

    private static int STYLE_NONE = 1;

    private static int STYLE_THIN = 2;

    private static int STYLE_DOTTED = 3;

    private static int STYLE_MEDIUM = 4;

    private static int STYLE_THICK = 5;

    private static int STYLE_DOUBLE = 6;

    private static int STYLE_HAIR = 7;

    private static int STYLE_DASHED = 8;

    private int crossRow = -1;

    private int crossColumn = -1;

    private int cellIndex;

    private transient MPositions currentPositions;

    private int currentY2;

    private transient Image pendingImage;

    class BGCell extends ElementCell {

        BGCell(CellAttribute schema, int index, int col, int topY, int topRow, int baseWidth) {
            super(schema, index, col, topY, topRow, baseWidth, 2, null, false);
        }

        BGCell(CellAttribute schema, int index, int col, int topY, SectionRow topRow, SectionRow bottomRow, String text, boolean instantiate) {
            super(schema, index, col, topY, topRow, bottomRow, 2, text, instantiate);
        }
    }

    /**
     * Maps the value of a field to the type of the xls cell.
     */
    private int getCellValueType(Field field, Object value) {
        int type = 11;
        // Number values, and fields with valueType 7, are checked first. java.sql.Date and Time
        // come before java.util.Date because they are its subclasses and would otherwise get type
        // 15. Other values get type 11.
        if (value instanceof Number || field.valueType == 7) {
            type = 6;
        } else if (value instanceof Date) {
            type = 9;
        } else if (value instanceof Time) {
            type = 10;
        } else if (value instanceof java.util.Date) {
            type = 15;
        } else if (value instanceof Boolean) {
            type = 8;
        }
        return type;
    }

    /**
     * Nested handlers read the parent's value, so all levels share one end page.
     */
    int getEndPage() {
        if (getParent() != null) {
            return ((XlsFormatHandler) getParent()).endPage;
        }
        return endPage;
    }

    int getSectionBottom() {
        if (getParent() != null) {
            return ((XlsFormatHandler) getParent()).sectionBottom;
        }
        return sectionBottom;
    }

    /**
     * Writes to the parent when nested, so the section bottom seen by getSectionBottom stays
     * shared.
     */
    private void setSectionBottom(int sectionBottom) {
        if (getParent() != null) {
            ((XlsFormatHandler) getParent()).sectionBottom = sectionBottom;
        } else {
            this.sectionBottom = sectionBottom;
        }
    }

    /**
     * Nesting is decided by nestLevel here, not by getParent() as in the getters above.
     */
    private int[] getBreakIndexes(int index) {
        if (nestLevel != 0) {
            return ((XlsFormatHandler) getParent()).breakIndexes.elementAt(index);
        }
        return breakIndexes.elementAt(index);
    }

    /**
     * Picks a line style from the border index and the spacing. The ranges are 20 or less, 21 to
     * 40, and over 40. Index 1 at 20 or less keeps STYLE_NONE. An unknown index is logged and
     * throws.
     */
    private int renderGroupHeaderRange(int borderIndex, int singleSkip) {
        int leftStyle = STYLE_NONE;
        switch (borderIndex) {
            case 0:
                leftStyle = 0;
                break;
            case 1:
                if (singleSkip > 20) {
                    if (singleSkip <= 40) {
                        leftStyle = STYLE_THIN;
                    } else {
                        leftStyle = STYLE_THICK;
                    }
                }
                break;
            case 2:
                leftStyle = STYLE_DOUBLE;
                break;
            case 3:
                if (singleSkip > 20) {
                    if (singleSkip <= 40) {
                        leftStyle = STYLE_MEDIUM;
                    } else {
                        leftStyle = STYLE_DASHED;
                    }
                } else {
                    leftStyle = STYLE_DOTTED;
                }
                break;
            case 4:
                leftStyle = STYLE_HAIR;
                break;
            default:
                BaseUtils.logError("XLS-Export: unknown line style " + borderIndex);
                throw new RuntimeException("line  ... style");
        }
        return leftStyle;
    }

    /**
     * A color index of 0 becomes 64. points2 shifts the index left by 7, so 10 becomes 1280.
     */
    int getBorderWidth(int width, boolean points2) {
        int widthIndex = borderStyles.getColorIndex(width, true);
        if (widthIndex == 0) {
            widthIndex = 64;
        }
        if (points2) {
            widthIndex <<= 7;
        }
        return widthIndex;
    }

    void applyIndexes(ReportComponent el, int startPadding, boolean uniqueCondition, MPositions pt, int viewportWidth) {
        MPositions currentpt;
        if (uniqueCondition) {
            // Works on a copy, so the stored table entry changes only when the result is put back
            // at the end.
            currentpt = pt.copy();
        } else {
            currentpt = ((MPositions)getPositionTable().get(el)).copy();
            if (currentpt == null) {
                BaseUtils.logError("xls export: not in array: el=" + el + " el.type=" + el.type);
            }
        }

        if (el.type == 49) {
            fillCrossTabPositions((CrossTab)el, viewportWidth, currentpt, startPadding);
            // reset
            startPadding = 0;
        }

        // Which array is live depends on depth + extraDepth. Every live position is snapped
        // through the boundary list, and the element's bounds take the first one.
        switch (currentpt.depth + currentpt.extraDepth) {
            case 0:
                if (uniqueCondition) {
                    ((LayoutBounds)el.attachedObject).setTop(getBoundaries().addSnapped(startPadding + currentpt.value, 160));
                } else {
                    ((LayoutBounds)el.attachedObject).setRight(getBoundaries().addSnapped(startPadding + currentpt.value, 160));
                }
                // Depth 0 only updates the element's bounds and returns without storing currentpt
                // in either table.
                return;
            case 1:
                if (currentpt.values1.length == 0) {
                    throw new RuntimeException("array not defined");
                }
                for (int i = 0; i < currentpt.values1.length; i++) {
                    currentpt.values1[i] = getBoundaries().addSnapped(startPadding + currentpt.values1[i], 160);
                }
                ((LayoutBounds)el.attachedObject).setTop(currentpt.values1[0]);
                break;
            case 2:
                if (currentpt.values2.length == 0 || currentpt.values2[0].length == 0) {
                    throw new RuntimeException("array not defined");
                }
                for (int i = 0; i < currentpt.values2.length; i++) {
                    for (int j = 0; j < currentpt.values2[i].length; j++) {
                        currentpt.values2[i][j] = getBoundaries().addSnapped(startPadding + currentpt.values2[i][j], 160);
                    }
                }

                ((LayoutBounds)el.attachedObject).setTop(currentpt.values2[0][0]);
                break;
            case 3:
                for (int i = 0; i < currentpt.values3.length; i++) {
                    for (int j = 0; j < currentpt.values3[i].length; j++) {
                        for (int k = 0; k < currentpt.values3[i][j].length; k++) {
                            currentpt.values3[i][j][k] = getBoundaries().addSnapped(startPadding + currentpt.values3[i][j][k], 160);
                        }
                    }
                }
                break;
            default:
                throw new RuntimeException("depth not supported: " + pt.depth);
        }
        // A unique condition writes back to the main position table; otherwise the copy table gets
        // the result.
        if (uniqueCondition) {
            getPositionTable().put(el, currentpt);
        } else {
            getPositionTableCopy().put(el, currentpt);
        }
    }

    @Override
    public FontMetricsBase createTextLayout(String text, int hAlign, int offset, String fontName) {
        // Only the low two alignment bits are passed on.
        hAlign &= 3;

        text = translateSheetName(text);
        return graphicsProvider.createTextLayout(text, hAlign, offset, false);
    }

    private void loadCellMetrics(int cellIndex) {
        cellMetrics[0] = getCurrentElement().getTopBorder(this);
        cellMetrics[1] = getCurrentElement().getLeftBorder(this);
        cellMetrics[2] = getCurrentElement().getBottomBorder(this);
        cellMetrics[3] = getCurrentElement().getRightBorder(this);

        for (int i = 0; i < 4; i++) {
            // A side with border width 0 gets color -1, so no color is written for it.
            cellMetrics[i + 4] = (cellMetrics[i] == 0) ? -1 : getCurrentElement().getBorderColor(this);
        }

        cellMetrics[8] = getCurrentElement().getCellPadding(this);

        // These bounds are the fallback cell position in renderBox when the element has no entry
        // in the position table.
        baseRow = ((LayoutBounds)getCurrentElement().attachedObject).getBottom();
        baseOffset = ((LayoutBounds)getCurrentElement().attachedObject).getStartX();

        fontHeight = getCurrentElement().evaluateBackColor(this);
    }

    /**
     * Clears the lines and widths collected for the previous cell. The width list is created on
     * first use.
     */
    private void resetLines() {
        textLines.setSize(0);

        if (cellTextWidths != null) {
            cellTextWidths.setSize(0);
        } else {
            cellTextWidths = new IntList();
        }

        computeFormulas();
    }

    /**
     * Trigger for element layout.
     *
     * @param el Input Element.
     * @param forceFormat Force format? Kommt beim CrossTab ins Spiel.
     * @return Integer calculated Y- Position.
     */
    private int layoutElement(Element el, int localeIndex, int innerIndex, boolean forceFormat) throws PathPermissionException {
        this.lastLineIndex = -1;

        setCurrentElement(el);
        loadCellMetrics(innerIndex);
        updateCurrentPositions();

        this.hasTopBorder = true;

        pendingBlankLines = 0;
        pendingNewlines = 0;

        boolean canGrow = false;

        // Text is gathered line by line unless inside a field; forceFormat turns gathering on
        // there as well.
        collectingText = !inField || forceFormat;

        // -1 from loadCellMetrics means the element gave no value, so the handler's
        // backgroundColor is used instead.
        if (fontHeight == -1) {
            fontHeight = backgroundColor;
        }
        this.maxElementHeight = 0;
        this.rowHeight = 0;

        int imageBottom = el.height;
        int oldCanGrowCount = -1;
        canGrow = el.canGrow(this);

        int lh;
        // While sheetNameSet is true, every element is laid out in the first mode, whatever its
        // can-grow state.
        if (sheetNameSet) {
            lh = bandLayout.layoutElement(el, localeIndex, true);
        } else if (canGrow && el.getCanGrowCount() == 0) {
            lh = bandLayout.layoutElement(el, localeIndex, true);
            if (oldCanGrowCount != -1) {
                el.setCanGrowCount(oldCanGrowCount);
            }
        } else {
            lh = bandLayout.layoutElement(el, localeIndex, false);
        }

        if (lh > 0) {
            startsNewCell = true;
            computeFormulas();
            bandLayout.writeText(el);

            int ascent;
            // With nothing measured and outside a field, only a background cell is written. That
            // cell is dropped again when its top and bottom rows are the same, meaning it covers
            // no row.
            if (inField || maxElementHeight != 0 || rowHeight != 0) {

                int layoutRotation = TextMetrics.readTextRotation(this, (TextProperties)getCurrentElement());
                // rowHeight keeps the largest bottom reached, measured from the top of the cell.
                // Unrotated text uses the tallest line; rotated text uses the full layout height.
                if (layoutRotation == 0) {
                    ascent = currentY2 + getCurrentElement().y + maxElementHeight - this.cellTopOffset;
                    if (rowHeight < ascent) {
                        rowHeight = ascent;
                    }
                } else {
                    ascent = currentY2 + getCurrentElement().y + lh - this.cellTopOffset;
                    if (rowHeight < ascent) {
                        rowHeight = ascent;
                    }
                }

                // A field element in mode 3 with an image waiting writes an image cell instead of
                // text. pendingImage is cleared so the image is written only once.
                if (el.type == 36 && 3 == ((FieldElement)el).getEffectiveMode(this) && pendingImage != null) {
                    int cellX = el.x;
                    int cellY = el.y;
                    int indexSpan = el.width;
                    int maxY = el.height;
                    addImageCell(pendingImage, cellX, cellY, indexSpan, lh, el, null, false);
                    pendingImage = null;
                    return el.y + lh;
                }
                // write a normal text cell
                flushTextCell(this.pendingLineIndex, true);

                if (layoutRotation == 0) {
                    lh = Math.max(maxElementHeight, el.height);
                }
            } else {
                BGCell cellV = createBackgroundCell(el, columnOffset2, 2);
                if (cellV != null) {
                    cellV.bottomSection = removeRow(columnOffset2 + el.height, 2);
                    if (cellV.bottomSection == cellV.topSection) {
                        removeCellFromList(cellV, 2);
                    } else {
                        applyCellBorder(cellV);
                    }
                }
                return el.y + el.height;
            }
            return el.y + lh;
        }
        String text = el.evaluateText(this);
        if (text != null && text.trim().length() == 0) {
            text = null;
        }

        if (text != null) {
            drawElement(el.x, el.y, el.width, lh, el, null);
        }
        // 0 means no layout height was produced. Text that is not blank is still drawn.
        return 0;
    }

    @Override
    public void renderBox(LayoutElement le, int offsetX, int offsetY, int textStyle) {
        switch (le.getKind()) {
            case 1: {
                TextChunk chunk = (TextChunk)le;
                FontMetricsBase font = chunk.getFont();
                FontKey fontKey = chunk.getStyle();

                int lh = computeTextHeight(font, fontKey.getSize(), fontKey.getFlags());

                String nextInvoke = chunk.getText();
                // An empty chunk is dropped once a line has begun, but it still opens the first
                // line of a cell.
                if (nextInvoke.length() == 0) {
                    if (lastLineIndex != -1) {
                        return;
                    }
                }

                boolean withString = chunk.isKeepTogether();
                // A new cell starts for the first chunk of an element, or for a keep-together
                // chunk after a break that ends the cell.
                if (startsNewCell || (withString && (pendingBreak || mergeableText))) {
                    if (this.currentPositions != null) {
                        cellX = this.currentPositions.lookupIndex(crossRow, crossColumn, this.cellIndex);
                        MPositions epos = (MPositions)getPositionTableCopy().get(getCurrentElement());
                        if (epos != null) {
                            cellY = epos.lookupIndex(crossRow, crossColumn, this.cellIndex);
                            // The cell spans the columns strictly between the element's start
                            // index and end index. For example, start 3 and end 6 give indexSpan
                            // 2. A negative span is clamped to 0.
                            indexSpan = cellY - cellX - 1;
                        }
                        if (indexSpan < 0) {
                            indexSpan = 0;
                        }

                    } else {
                        // Without a position table, the span comes from the element's bounds. For
                        // example, bottom 4 and startX 2 give cellY 7.
                        this.cellX = baseRow;
                        this.indexSpan = baseOffset;
                        cellY = this.cellX + this.indexSpan + 1;
                    }
                    this.rowHeight = font.getAscent() + font.getDescent() + font.getLeading();
                    if (startsNewCell) {
                        this.cellTopOffset = getCurrentElement().y + currentY2;
                    }
                    this.pendingLineIndex = lh;
                    startsNewCell = false;
                } else {
                    // lastLineIndex holds the font index of the previous chunk. A different font
                    // opens a new line entry; the same font appends to the current line further
                    // down.
                    if (lastLineIndex == -1 || lh != lastLineIndex) {
                        if (collectingText) {
                            cellTextWidths.addElement(lh);
                        }
                        // A one-character continuation prefix is carried only onto a new line.
                        // Otherwise the pending breaks are put in front of the text. For example,
                        // 1 newline and 1 blank line before "x" give "\n\n\nx".
                        if (withString && continuesText && continuationPrefix.length() == 1) {
                            nextInvoke = continuationPrefix + nextInvoke;
                        } else {
                            // cater for blank lines and paragraphs
                            while (this.pendingNewlines > 0) {
                                nextInvoke = '\n' + nextInvoke;
                                this.pendingNewlines--;
                            }
                            while (this.pendingBlankLines > 0) {
                                nextInvoke = "\n\n" + nextInvoke;
                                this.pendingBlankLines--;
                            }
                        }
                    } else {
                        if (continuesText && withString && continuationPrefix.length() > 0) {
                            nextInvoke = continuationPrefix + nextInvoke;
                        }
                        if (collectingText) {
                            int len = textLines.size();
                            if (len > 0) {
                                String line = textLines.elementAt(len - 1);
                                textLines.setElementAt(line + nextInvoke, len - 1);
                            }
                        } else {
                            textBuffer.append(nextInvoke);
                        }
                        return;
                    }
                }

                if (collectingText) {
                    textLines.addElement(nextInvoke);
                } else {
                    // Only text that holds CR, LF or tab is copied through normalizeNewlines.
                    if (nextInvoke.indexOf('\r') != -1 || nextInvoke.indexOf('\n') != -1 || nextInvoke.indexOf('\t') != -1) {
                        nextInvoke = normalizeNewlines(nextInvoke);
                    }
                    textBuffer.append(nextInvoke);
                }
                this.lastLineIndex = lh;
                return;
            }
            case 2: {
                LineBreakElement lbe = (LineBreakElement)le;
                this.pendingBreak = lbe.isCentered();
                this.continuesText = lbe.isMarked();
                this.continuationPrefix = lbe.getText();
                this.newParagraph = lbe.isSingleBreak();

                int layoutRotation = TextMetrics.readTextRotation(this, (TextProperties)getCurrentElement());
                this.mergeableText = !continuesText && !inField && layoutRotation == 0;

                // A centered break ends the cell and only records the pending style. A plain break
                // in a mergeable text block writes the collected cell at once, and the next cell
                // is drawn without a top border.
                if (this.pendingBreak || (inTextBlock && mergeableText)) {
                    if (this.pendingBreak) {
                        this.pendingStyle = collectingText ? 51 : 11;
                    } else {
                        flushTextCell(this.pendingLineIndex, false);
                        this.hasTopBorder = false;
                    }
                    resetLines();

                    this.lastLineIndex = -1;
                } else if (!continuesText) {
                    // A single break adds one newline; any other break adds an empty line (two
                    // newlines) and marks a new paragraph. When collecting, these are counted and
                    // put in front of the next chunk instead of being written now.
                    if (lbe.isSingleBreak()) {
                        if (collectingText) {
                            pendingNewlines++;
                        } else {
                            if (textBuffer == null) {
                                textBuffer = new StringBuffer();
                            }
                            textBuffer.append('\n');
                        }
                    } else {
                        if (collectingText) {
                            pendingBlankLines++;
                        } else {
                            if (textBuffer == null) {
                                textBuffer = new StringBuffer();
                            }
                            textBuffer.append('\n').append('\n');
                        }
                        this.newParagraph = true;
                    }
                    // Forces the next chunk to open a new line entry even if its font is
                    // unchanged.
                    this.lastLineIndex = -1;
                }
                this.cellStyle = textStyle;
                return;
            }
            case 6: {
                Image image = ((com.inet.report.layout.ImageBox)le).getImage();

                // Both sizes are scaled by 15, and the height is added to offsetY, so the y passed
                // for the image is its lower edge. For example, a height of 20 adds 300.
                int indexSpan = ((com.inet.report.layout.ImageBox)le).getWidth() * 15;
                int localeIndex = ((com.inet.report.layout.ImageBox)le).getHeight() * 15;

                addImageCell(image, offsetX + (xOffset + baseX), offsetY + (yOffset + baseY + localeIndex), indexSpan, localeIndex, getCurrentElement(), ((FieldElement)getCurrentElement()).getDisplayText(this), true);

                // Any non-text box ends the current line, so following text cannot be appended to
                // it.
                this.lastLineIndex = -1;
                return;
            }
            default:
                this.lastLineIndex = -1;
        }
    }

    /**
     * Replaces tabs by blanks and every line break (CR, LF, CRLF or LFCR) by a single LF.
     */
    String normalizeNewlines(String text) {
        textBuffer2.setLength(0);
        boolean flag = false;
        boolean replace;
        char lastEntry = ' ';
        for (int i = 0; i < text.length(); i++) {
            char lastEntry2 = lastEntry;
            lastEntry = text.charAt(i);
            switch (lastEntry) {
                case '\r':
                case '\n': {
                    // flag is true only while the previous character was a line mark that started
                    // a break. That lets the second half of a pair be skipped, and a third mark
                    // starts a new break.
                    if (flag) {
                        if ((lastEntry2 == '\r' || lastEntry2 == '\n') && lastEntry2 != lastEntry) {
                            // Windows newline detected
                            flag = false;
                            continue;
                        }
                    } else {
                        flag = true;
                    }
                    replace = true;
                    break;
                }
                case '\t':
                    // No break here on purpose: the tab becomes a blank and falls through to be
                    // appended like any other character.
                    lastEntry = ' ';
                default: {
                    flag = false;
                    replace = false;
                    textBuffer2.append(lastEntry);
                }
            }
            if (replace) {
                textBuffer2.append('\n');
            }
        }
        return textBuffer2.toString();
    }

    /**
     * Returns the workbook font index for the style; lines in renderBox are told apart by this
     * value. Nested handlers ask the root, so every index refers to one workbook. Flag bit 4 sets
     * underline, bit 8 is passed on as a boolean, and the low two bits are passed on as they are.
     */
    private int computeTextHeight(FontMetricsBase font, int style, int alignment) {
        if (nestLevel != 0) {
            // use the indices which are valid on the root level only
            return ((XlsFormatHandler)this.getParent()).computeTextHeight(font, style, alignment);
        }

        int underline = (alignment & 4) != 0 ? 1 : 0;

        return getWorkbook().getFontIndex(style, font.getFamily(), underline, (alignment & 8) != 0, alignment & 3, font.getSize());
    }

    private void fillCrossTabPositions(CrossTab tab, int viewportWidth, MPositions pt, int startPadding) {
        int cmxSafe = getColumnHeaderEnd(tab);
        if (viewportWidth < cmxSafe) {
            BaseUtils.logWarn("crosstab width > max width: " + cmxSafe + " : " + viewportWidth);
            return;
        }
        // Fits as many header widths as the space right of the crosstab allows. For example,
        // viewportWidth 1000, tab.x 100 and a header end of 300 give numCols 3 and widths {p,
        // p+300, p+600, p+900}, where p is startPadding. When the header is wider than the
        // viewport, pt is left unchanged.
        int numCols = (viewportWidth - tab.x) / cmxSafe;
        int[] width = new int[numCols + 1];
        for (int i = 0; i < numCols + 1; i++) {
            width[i] = startPadding + cmxSafe * i;
        }
        pt.addDimension(width, true);
    }

    private void updateCurrentPositions() {
        this.currentPositions = findPositions(getCurrentElement(), true);
    }

    /**
     * true reads the main position table and false reads the copy. Either returns null while its
     * table does not exist.
     */
    private MPositions findPositions(Object currentElement, boolean copy) {
        if (copy) {
            if (getPositionTable() == null) {
                return null;
            }
            return (MPositions)getPositionTable().get(currentElement);
        } else {
            if (getPositionTableCopy() == null) {
                return null;
            }
            return (MPositions)getPositionTableCopy().get(currentElement);
        }
    }

    static class MPositions {

        private int value;
        private int[] values1;
        private int[][] values2;
        private int[][][] values3;
        private int depth;
        private boolean resolved = false;
        private int extraDepth;

        private int resolvedIndex;

        MPositions(int depth) {
            this.depth = depth;
        }

        /**
         * Deep copy of the live level only. Each inner array is sized from the first one, so the
         * arrays must be rectangular and non-empty.
         */
        private MPositions copy() {
            MPositions pt = new MPositions(depth);
            pt.extraDepth = extraDepth;
            switch (depth + extraDepth) {
                case 0:
                    pt.value = value;
                    break;
                case 1:
                    pt.values1 = new int[values1.length];
                    for (int i = 0; i < values1.length; i++) {
                        pt.values1[i] = values1[i];
                    }
                    break;
                case 2:
                    pt.values2 = new int[values2.length][values2[0].length];
                    for (int i = 0; i < values2.length; i++) {
                        for (int j = 0; j < values2[i].length; j++) {
                            pt.values2[i][j] = values2[i][j];
                        }
                    }
                    break;
                case 3:
                    pt.values3 = new int[values3.length][values3[0].length][values3[0][0].length];
                    for (int i = 0; i < values3.length; i++) {
                        for (int j = 0; j < values3[i].length; j++) {
                            for (int k = 0; k < values3[i][j].length; k++) {
                                pt.values3[i][j][k] = values3[i][j][k];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return pt;
        }

        /**
         * Builds every sum of the live values and the new widths, then drops the old level, so
         * only the array matching the new depth is live. For example, values1 {10,20} with widths
         * {0,5} gives values2 {{10,15},{20,25}}. extra raises extraDepth rather than depth.
         * lookupIndex checks only depth, while lookupIndexes checks depth + extraDepth.
         */
        void addDimension(int[] widths, boolean extra) {
            switch (depth) {
                case 0:
                    values1 = widths;
                    break;
                case 1:
                    values2 = new int[values1.length][widths.length];
                    for (int i = 0; i < values1.length; i++) {
                        for (int j = 0; j < widths.length; j++) {
                            values2[i][j] = values1[i] + widths[j];
                        }
                    }
                    values1 = null;
                    break;
                case 2:
                    // With an empty values2 the middle length is 0, so values3 is created empty
                    // instead of failing on values2[0].
                    values3 = new int[values2.length][values2.length > 0 ? values2[0].length : 0][widths.length];
                    for (int i = 0; i < values2.length; i++) {
                        for (int j = 0; j < values2[i].length; j++) {
                            for (int k = 0; k < widths.length; k++) {
                                values3[i][j][k] = values2[i][j] + widths[k];
                            }

                        }
                    }
                    values2 = null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + depth);
            }
            if (extra) {
                extraDepth++;
            } else {
                depth++;
            }
        }

        /**
         * Replaces each position by its index in the boundary list, in place. The resolved flag
         * makes repeat calls do nothing, which matters because a second pass would look up indexes
         * as if they were positions. resolvedIndex is the first entry.
         */
        void resolveIndexes(BoundaryList boundaries) {
            if (resolved) {
                return;
            }
            switch (depth + extraDepth) {
                case 0:
                    resolvedIndex = value = boundaries.indexOf(value);
                    break;
                case 1:
                    if (values1.length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < values1.length; i++) {
                        final int idx = boundaries.indexOf(values1[i]);
                        values1[i] = idx;
                    }
                    resolvedIndex = values1[0];
                    break;
                case 2:
                    if (values2.length == 0 || values2[0].length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < values2.length; i++) {
                        for (int j = 0; j < values2[i].length; j++) {
                            final int idx = boundaries.indexOf(values2[i][j]);
                            values2[i][j] = idx;
                        }
                    }
                    resolvedIndex = values2[0][0];
                    break;
                case 3:
                    for (int i = 0; i < values3.length; i++) {
                        for (int j = 0; j < values3[i].length; j++) {
                            for (int k = 0; k < values3[i][j].length; k++) {
                                final int idx = boundaries.indexOf(values3[i][j][k]);
                                values3[i][j][k] = idx;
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
         * Only valid after resolveIndexes. Before that it throws.
         */
        int getResolvedIndex() {
            if (resolved) {
                return resolvedIndex;
            }
            throw new RuntimeException("can't calculate index");
        }

        /**
         * extract must equal depth. At depth 1 exactly one of row and column may be set; the other
         * must be -1. At depth 2 both must be set. Depth 0 holds a single value and cannot be
         * looked up.
         */
        private int lookupIndex(int currentRow, int currentCol, int extract) {
            if (extract != depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + extract);
            }
            int result;
            switch (depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1:
                    int extract2;
                    if (currentRow != -1) {
                        extract2 = currentRow;
                        if (currentCol != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        if (currentCol != -1) {
                            extract2 = currentCol;
                        } else {
                            throw new RuntimeException("error in index");
                        }
                    }
                    result = values1[extract2];
                    break;
                case 2:
                    if (currentRow != -1) {
                        extract2 = currentRow;
                        if (currentCol != -1) {
                            result = values2[extract2][currentCol];
                        } else {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            return result;
        }

        /**
         * Returns a whole row of indexes. At depth + extraDepth 2 it is chosen by row or by column
         * alone; at 3 both must be set. Depth 0 and 1 have no row to return.
         */
        private int[] lookupIndexes(int currentRow, int currentCol, int extract) {
            if (extract != depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + extract);
            }
            int extract2;
            int[] result = null;
            switch (depth + extraDepth) {
                case 0:
                case 1:
                    throw new RuntimeException("xls export: the value of depth is not valid: " + (depth + extraDepth));
                case 2:
                    if (currentRow != -1) {
                        extract2 = currentRow;
                        if (currentCol != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        if (currentCol != -1) {
                            extract2 = currentCol;
                        } else {
                            throw new RuntimeException("error in index");
                        }
                    }
                    result = values2[extract2];
                    break;
                case 3:
                    if (currentRow != -1) {
                        extract2 = currentRow;
                        if (currentCol != -1) {
                            result = values3[extract2][currentCol];
                        } else {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + (depth + extraDepth));
            }
            return result;
        }
    }

    static class SectionRow {

        private int index;

        private int startPos;
        private int endPos;
        private int delta;
        private int cumulativeDelta;

        SectionRow(int index) {
            this.index = index;
        }
    }

    private void resetBuffers() {
        clearCellBuffers();
        clearCellLists();
    }
}
