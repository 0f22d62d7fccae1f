package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes report elements as XLS cells. textDistribution selects how element text is split into
 * cells: "staticlayout" by default, or "mergecells", "multicells" or "singlecell" as checked in
 * drawChunk. Transient fields carry per-element state from writeFieldOrText into the drawChunk
 * calls it triggers.
 */
class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {
    private String textDistribution = "staticlayout";
    private boolean truncateText = true;
    private IntList fontsList;
    private StringBuilder textsBuffer;
    private int elem_y;
    private int rep_posY;
    private int rep_posX;
    private int currSectionBg = -1;
    /**
     * Placeholder height added per line in mergecells mode until that line's chunks set the real
     * height.
     */
    private static final Integer NULL_ROW_HEIGHT = 0;
    private transient RichTextLayouter textElementLayouter;
    private transient int xlsColumnId;
    private transient int horz_span = 0;
    private transient int currBackgroundColor;
    transient boolean useStaticString;
    private StringList textsList = new StringList();
    private transient int paragraphAlignment = 0;
    private transient boolean firstLineInElem;
    private transient boolean writeTopLine;
    private transient int currY;
    private transient int currRowHeight;
    private transient int currElemHeight;
    private transient int cellXLSidx;
    private transient int cellXLSspan;
    private transient int cellXLSidx2;
    private transient int cellType;
    private transient int fontIdOfCurrentChunk;
    private transient int fontIdOfPreviousChunk;
    private transient boolean wordWrapLineBreak;
    private transient String wordWrapDiff = "";
    private transient boolean isOnlyLineBreak;
    private transient boolean isFieldElement;
    private int lastRowIndexInElement;
    private int currTextLineIndexInElement;
    private transient boolean addNewMainCell;
    private transient int internalRowCount;
    private List<Integer> elemRowHeights = new ArrayList<>();
    private transient int newLineCountinStString = 0;
    private transient int doubleNewLineCountinStString = 0;
    private transient boolean firstChunkInElement;
    private transient StringBuilder StringBuilder;
    private int currentReportIndex = -1;
    private int currentSectionIndex = -1;
    private int currentTotalMLevel;
    private transient MPositions currentMPoss;
    private int currSectionYPos;
    private transient Image htmlImage;

    class BGCell extends ElementCell {

        BGCell(CellAttribute attr, int left, int top, int right, int bottom, int cellType) {
            super(attr, left, top, right, bottom, cellType, 2, null, false);
        }

        BGCell(CellAttribute attribute, int left, int top, int right, SectionRow topRow, SectionRow bottomRow, String varStr,
               boolean wrapText) {
            super(attribute, left, top, right, topRow, bottomRow, 2, varStr, wrapText);
        }
    }

    private int writeFieldOrText(Element element, int layoutWidth, int yOffset, boolean staticString) throws ReportException {
        // Here -1 means no line limit, no line seen yet and no previous run.
        lastRowIndexInElement = -1;
        currTextLineIndexInElement = -1;
        fontIdOfPreviousChunk = -1;
        // An element without custom data was never placed in the grid, and 0 signals that nothing
        // was written.
        if (element.getCustomData() == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("element " + element.getType() + " Pos: " + element.x + " , " + element.y + " , "
                        + element.getWidth() + " , " + element.getHeight() + " is not positioned");
            }
            return 0;
        }
        setCurrentElement(element);
        setCurrContext();
        setCurrMPoss();
        writeTopLine = true;
        doubleNewLineCountinStString = 0;
        newLineCountinStString = 0;
        // Non-field elements always use the static path (textsList plus fontsList). Field elements
        // use it only when the caller asks.
        useStaticString = !isFieldElement || staticString;
        // -1 means no background of its own, so the section's background is used.
        if (currBackgroundColor == -1) {
            currBackgroundColor = currSectionBg;
        }
        currElemHeight = 0;
        currRowHeight = 0;
        element.getHeight();
        boolean canGrow = element.isCanGrow();
        FormulaField canGrowFormula = element.getCanGrowFormula();
        int canGrowCount = element.getCanGrowCount();
        int computeHeight;
        if (truncateText) {
            computeHeight = textElementLayouter.computeHeight(element, layoutWidth, true);
        } else if (GeneralPropertiesUtils.evalCanGrow(element) && element.getCanGrowCount() == 0) {
            computeHeight = textElementLayouter.computeHeight(element, layoutWidth, true);
        } else {
            // lay out the complete text temporarily to find the last visible line
            boolean grow = true;
            // The three can-grow settings saved above are restored after measuring, so the element
            // leaves this branch unchanged.
            element.setCanGrow(true);
            element.setCanGrowFormula(null);
            element.setCanGrowCount(0);
            computeHeight = textElementLayouter.computeHeight(element, layoutWidth, grow);
            // Only the last LineCollector among the processors is used. Without one,
            // lastRowIndexInElement stays -1, which below means no line limit.
            LineProcessor[] lineProcessors = textElementLayouter.lineProcessors;
            LineCollector collector = null;
            for (int p = 0; p < lineProcessors.length; p++) {
                LineProcessor processor = lineProcessors[p];
                if (processor instanceof LineCollector) {
                    collector = (LineCollector) processor;
                }
            }
            if (collector != null) {
                // This index caps which lines drawChunk turns into rows or cells.
                lastRowIndexInElement = getMaxRowIndex(canGrow, canGrowCount, collector, element.getHeight());
            }
            element.setCanGrow(canGrow);
            element.setCanGrowFormula(canGrowFormula);
            element.setCanGrowCount(canGrowCount);
        }
        if (computeHeight > 0) {
            firstChunkInElement = true;
            resetCellBuffers();
            textElementLayouter.writeTextElement(element);
            // Text that produced no height still gets its background cell, stretched to the
            // element's height. If top and bottom fall on the same section row, the cell is
            // removed.
            if (!isFieldElement && currElemHeight == 0 && currRowHeight == 0) {
                BGCell bgCell = getBGCell(element, elem_y, 2);
                if (bgCell != null) {
                    bgCell.bottom = getSectionRow(elem_y + element.getHeight(), 2);
                    if (bgCell.bottom != bgCell.top) {
                        saveBorder(bgCell);
                    } else {
                        removeVCell(bgCell, 2);
                    }
                }
                return element.y + element.getHeight();
            }
            int evalTextRotation = TextPropertiesUtils.evalTextRotation((TextProperties) getCurrentElement());
            // The row height runs from the current row's top to the bottom of the written text.
            // Example: section at 1000, element y 200, currElemHeight 300 and currY 1200 give 300.
            // Rotated text uses the laid-out height instead.
            if (evalTextRotation == 0) {
                int rowHeight = currSectionYPos + getCurrentElement().y + currElemHeight - currY;
                if (currRowHeight < rowHeight) {
                    currRowHeight = rowHeight;
                }
            } else {
                int rowHeight = currSectionYPos + getCurrentElement().y + computeHeight - currY;
                if (currRowHeight < rowHeight) {
                    currRowHeight = rowHeight;
                }
            }
            // The image replaces the text cell, so no text content is saved. htmlImage is cleared
            // so it is drawn only for this element.
            if (element.type == 36
                    && 3 == TextInterpretationPropertiesUtils.evalTextInterpretation((FieldElement) element, this)
                    && htmlImage != null) {
                int x = element.x;
                int y = element.y;
                int width = element.getWidth();
                element.getHeight();
                writeImage(htmlImage, x, y, width, computeHeight, element, null, false, false);
                htmlImage = null;
                return element.y + computeHeight;
            }
            // Flushes the text of the element's last cell, which no line break has saved.
            saveTextCellContent(fontIdOfCurrentChunk, true);
            if (evalTextRotation == 0) {
                // For unrotated text the returned bottom is never above the element's designed
                // height.
                computeHeight = Math.max(currElemHeight, element.getHeight());
            }
            return element.y + computeHeight;
        }
        // Nothing was laid out, so only a hyperlink area is kept, and a blank URL counts as none.
        String url = GeneralPropertiesUtils.evalHyperlinkURL(element);
        if (url != null && url.trim().length() == 0) {
            url = null;
        }
        if (url != null) {
            setHyperlinkClip(element.x, element.y, element.getWidth(), computeHeight, element, null);
        }
        return 0;
    }

    @Override
    public void drawChunk(Chunk chunk, int x, int y, int alignment) {
        switch (chunk.getChunkType()) {
            case 1:
                {
                    TextChunk textChunk = (TextChunk) chunk;
                    FontLayout fontLayout = textChunk.getFontLayout();
                    FontContext fontContext = textChunk.getFontContext();
                    int colorFontFromLayout = getColorFontFromLayout(fontLayout, fontContext.getColor(),
                            fontContext.getCcStyle());
                    String text = textChunk.getText();
                    // An empty run is dropped once the cell already has text. As the first run it
                    // still sets the cell's font.
                    if (text.length() == 0 && fontIdOfPreviousChunk != -1) {
                        return;
                    }
                    boolean first = textChunk.isFirst();
                    if (firstChunkInElement) {
                        if (currentMPoss != null) {
                            cellXLSidx = currentMPoss.getCurrentXIndex(currentReportIndex, currentSectionIndex,
                                    currentTotalMLevel);
                            MPositions positions = (MPositions) getMLElementsPossSecond().get(getCurrentElement());
                            if (positions != null) {
                                cellXLSidx2 = positions.getCurrentXIndex(currentReportIndex, currentSectionIndex,
                                        currentTotalMLevel);
                                // The span counts the columns strictly between the two indexes:
                                // from 3 to 6 gives 2. A negative result is clamped to 0.
                                cellXLSspan = cellXLSidx2 - cellXLSidx - 1;
                            }
                            if (cellXLSspan < 0) {
                                cellXLSspan = 0;
                            }
                        } else {
                            cellXLSidx = xlsColumnId;
                            cellXLSspan = horz_span;
                            // Without multi-level positions, the end index is one past the spanned
                            // columns: column 4 with span 2 gives 7.
                            cellXLSidx2 = cellXLSidx + cellXLSspan + 1;
                        }
                        // currY is the absolute top of the element and the base for row heights in
                        // writeFieldOrText.
                        currY = getCurrentElement().y + currSectionYPos;
                    }
                    // This branch continues the current cell. The else branch starts a cell,
                    // either for the element's first chunk or for the first chunk of a line that
                    // opened a new main cell.
                    if (!firstChunkInElement && (!first || !addNewMainCell)) {
                        if ("mergecells".equals(textDistribution)) {
                            // In mergecells mode each visible line's height is the tallest
                            // ascent+descent+leading among its runs, stored in the last
                            // elemRowHeights entry.
                            int lineHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
                            if (currRowHeight < lineHeight) {
                                currRowHeight = lineHeight;
                            }
                            if (lastRowIndexInElement == -1 || currTextLineIndexInElement <= lastRowIndexInElement) {
                                elemRowHeights.set(elemRowHeights.size() - 1, currRowHeight);
                            }
                        }
                        // same font as the previous chunk: append to the last text part
                        if (fontIdOfPreviousChunk != -1 && colorFontFromLayout == fontIdOfPreviousChunk) {
                            // After a soft wrap, wordWrapDiff is put back in front of the first
                            // chunk of the new line.
                            if (wordWrapLineBreak && first && wordWrapDiff.length() > 0) {
                                text = wordWrapDiff + text;
                            }
                            // In static mode textsList holds one entry per font run, so merging
                            // appends to the last entry rather than adding one.
                            if (useStaticString) {
                                int size = textsList.size();
                                if (size > 0) {
                                    String last = textsList.elementAt(size - 1);
                                    textsList.setElementAt(last + text, size - 1);
                                }
                            } else {
                                textsBuffer.append(text);
                            }
                            return;
                        }
                        // In static mode a new run records its font beside its text. The cell's
                        // first run keeps its font in fontIdOfCurrentChunk instead.
                        if (useStaticString) {
                            fontsList.addElement(colorFontFromLayout);
                        }
                        if (first && wordWrapLineBreak && wordWrapDiff.length() == 1) {
                            text = wordWrapDiff + text;
                        } else {
                            // Breaks counted in the static path are prepended to the next new run.
                            // A line break resets fontIdOfPreviousChunk, which forces that run
                            // onto this path.
                            while (newLineCountinStString > 0) {
                                text = '\n' + text;
                                newLineCountinStString--;
                            }
                            while (doubleNewLineCountinStString > 0) {
                                text = "\n\n" + text;
                                doubleNewLineCountinStString--;
                            }
                        }
                    } else {
                        // The first chunk of a cell starts the row height and sets the cell's
                        // font.
                        currRowHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
                        fontIdOfCurrentChunk = colorFontFromLayout;
                        firstChunkInElement = false;
                        if ("mergecells".equals(textDistribution)
                                && (lastRowIndexInElement == -1 || currTextLineIndexInElement < lastRowIndexInElement)) {
                            elemRowHeights.set(elemRowHeights.size() - 1, currRowHeight);
                        }
                    }
                    if (useStaticString) {
                        textsList.addElement(text);
                    } else {
                        // Filtering only when CR, LF or tab is present avoids a copy for plain
                        // text.
                        if (text.indexOf(13) != -1 || text.indexOf(10) != -1 || text.indexOf(9) != -1) {
                            text = filterText(text);
                        }
                        textsBuffer.append(text);
                    }
                    fontIdOfPreviousChunk = colorFontFromLayout;
                    break;
                }
            case 2:
                {
                    LineBreakChunk lineBreak = (LineBreakChunk) chunk;
                    firstLineInElem = lineBreak.isFirstLine();
                    wordWrapLineBreak = lineBreak.isWordWrapLineBreak();
                    wordWrapDiff = lineBreak.getWordWrapDiff();
                    isOnlyLineBreak = lineBreak.isOnlyLineBreak();
                    // The line index starts at -1, so the first line break makes it 0, which is
                    // comparable with lastRowIndexInElement.
                    currTextLineIndexInElement++;
                    addNewMainCell = false;
                    // multicells starts a new cell for every visible line. Otherwise only hard
                    // breaks in unrotated, non-field text do.
                    if ("multicells".equals(textDistribution)
                            && (lastRowIndexInElement == -1 || currTextLineIndexInElement <= lastRowIndexInElement)) {
                        addNewMainCell = true;
                    } else if (!isFieldElement && !wordWrapLineBreak
                            && TextPropertiesUtils.evalTextRotation((TextProperties) getCurrentElement()) == 0
                            && (lastRowIndexInElement == -1 || currTextLineIndexInElement <= lastRowIndexInElement)) {
                        addNewMainCell = true;
                    }
                    if (firstLineInElem || addNewMainCell) {
                        if (firstLineInElem) {
                            cellType = useStaticString ? 51 : 11;
                        } else {
                            // The finished cell is saved before the next main cell begins.
                            // writeTopLine is cleared so that only the element's first cell is
                            // written with it set.
                            saveTextCellContent(fontIdOfCurrentChunk, false);
                            writeTopLine = false;
                        }
                        // Each main cell keeps its own list of row heights.
                        if ("mergecells".equals(textDistribution)) {
                            elemRowHeights.clear();
                            internalRowCount = 0;
                        }
                        clearCurrContext();
                        fontIdOfPreviousChunk = -1;
                    }
                    // One placeholder height is added per visible line, and that line's chunks
                    // overwrite it.
                    if ("mergecells".equals(textDistribution)
                            && (lastRowIndexInElement == -1 || currTextLineIndexInElement <= lastRowIndexInElement)) {
                        internalRowCount++;
                        elemRowHeights.add(NULL_ROW_HEIGHT);
                    }
                    // This is a break that stays inside the cell: a plain line break adds one '\n'
                    // and any other break adds two. The static path only counts them, because
                    // textsList entries are paired with fonts and the breaks belong to the next
                    // run.
                    if (!firstLineInElem && !addNewMainCell && !wordWrapLineBreak) {
                        if (lineBreak.isOnlyLineBreak()) {
                            if (useStaticString) {
                                newLineCountinStString++;
                            } else {
                                if (textsBuffer == null) {
                                    textsBuffer = new StringBuilder();
                                }
                                textsBuffer.append('\n');
                            }
                        } else {
                            if (useStaticString) {
                                doubleNewLineCountinStString++;
                            } else {
                                if (textsBuffer == null) {
                                    textsBuffer = new StringBuilder();
                                }
                                textsBuffer.append('\n').append('\n');
                            }
                            isOnlyLineBreak = true;
                        }
                        // Resetting the font forces the next text into a new run, which is where
                        // pending breaks are inserted.
                        fontIdOfPreviousChunk = -1;
                    }
                    // singlecell ignores line alignment and always uses 0.
                    paragraphAlignment = "singlecell".equals(textDistribution) ? 0 : alignment;
                    break;
                }
            case 6:
                {
                    Image image = ((ImageChunk) chunk).getImage();
                    // Chunk sizes are multiplied by 15: a 10 by 20 chunk becomes 150 by 300.
                    int width = ((ImageChunk) chunk).getWidth() * 15;
                    int height = ((ImageChunk) chunk).getHeight() * 15;
                    // The y passed is the image's bottom edge: y 100 with no offsets and height
                    // 300 gives 400.
                    int imageY = y + (getYOffset() + rep_posY + height);
                    writeImage(image, x + (getXOffset() + rep_posX), imageY, width, height, getCurrentElement(),
                            GeneralPropertiesUtils.evalToolTip(getCurrentElement()), true, false);
                    fontIdOfPreviousChunk = -1;
                    break;
                }
            default:
                // Any other chunk ends the current font run.
                fontIdOfPreviousChunk = -1;
                break;
        }
    }

    /**
     * Replaces tabs with spaces and normalizes CR, LF and CRLF/LFCR pairs to a single '\n'.
     */
    String filterText(String text) {
        // The StringBuilder field is shared and reset here, so each result must be taken before
        // filterText is called again.
        StringBuilder.setLength(0);
        int inLineBreak = 0;
        int count = 0;
        // Starting with a space means the first character is never treated as the tail of a pair.
        char c = ' ';
        for (int i = 0; i < text.length(); i++) {
            char previous = c;
            c = text.charAt(i);
            int writeBreak;
            // A tab becomes a space and falls through to default, which also resets the line-break
            // state. A CR directly followed by LF, or LF by CR, yields one '\n', while the same
            // break character twice yields two. Example: "a\r\n\r\nb" becomes "a\n\nb", and
            // "a\n\nb" stays "a\n\nb".
            switch (c) {
                case '\t':
                    c = ' ';
                default:
                    {
                        inLineBreak = 0;
                        writeBreak = 0;
                        StringBuilder.append(c);
                        break;
                    }
                case '\n':
                case '\r':
                    if (inLineBreak != 0) {
                        if ((previous == '\r' || previous == '\n') && previous != c) {
                            inLineBreak = 0;
                            // continue skips the write below, so the second character of a pair
                            // adds nothing. Resetting inLineBreak lets a following pair start a
                            // new break.
                            continue;
                        }
                    } else {
                        inLineBreak = 1;
                    }
                    writeBreak = 1;
                    break;
            }
            if (writeBreak != 0) {
                StringBuilder.append('\n');
            }
        }
        return StringBuilder.toString();
    }

    private int getColorFontFromLayout(FontLayout layout, int color, int style) {
        // Renderers with id != 0 delegate to the parent, so every font id comes from the parent's
        // getBiff() table.
        if (id != 0) {
            return ((RendererXLS) getParent()).getColorFontFromLayout(layout, color, style);
        }
        // Bit 4 of the style becomes the italic flag, bit 8 is passed as a boolean and the low two
        // bits as a value. The returned id covers both font and color, and drawChunk compares it
        // to decide whether adjacent runs can be merged.
        int italic = (style & 4) != 0 ? 1 : 0;
        return getBiff().getFontID(color, layout.getName(), italic, (style & 8) != 0, style & 3, layout.getSizeTwips());
    }

    private void insertCTinMLSection(CrossTab tab, int maxWidth, MPositions positions, int startX) {
        int generalCellWidth = getGeneralCellWidth(tab);
        // A crosstab wider than maxWidth adds no positions.
        if (maxWidth < generalCellWidth) {
            BaseUtils.warning("crosstab width > max width: " + generalCellWidth + " : " + maxWidth);
            return;
        }
        // count cells fit between tab.x and maxWidth, and count+1 boundaries are stored from
        // startX. Example: maxWidth 10000, tab.x 1000 and cell width 3000 give count 3 and
        // positions startX, +3000, +6000 and +9000.
        int count = (maxWidth - tab.x) / generalCellWidth;
        int[] xPositions = new int[count + 1];
        for (int k = 0; k < count + 1; k++) {
            xPositions[k] = startX + generalCellWidth * k;
        }
        // true adds the level as a crosstab level, raising depthCT instead of depth.
        positions.addPositions(xPositions, true);
    }

    private void setCurrMPoss() {
        currentMPoss = getMPositions(getCurrentElement(), true);
    }

    /**
     * first selects the first or the second position map. The result is null when that map does
     * not exist.
     */
    private MPositions getMPositions(Object o, boolean first) {
        if (first) {
            if (getMLElementsPossFirst() == null) {
                return null;
            }
            return (MPositions) getMLElementsPossFirst().get(o);
        }
        if (getMLElementsPossSecond() == null) {
            return null;
        }
        return (MPositions) getMLElementsPossSecond().get(o);
    }

    /**
     * depth + depthCT gives the rank of the position array in use, and only the matching one of
     * pos0, pos1, pos2 or pos3 holds data.
     */
    static class MPositions {
        private int pos0;
        private int[] pos1;
        private int[][] pos2;
        private int[][][] pos3;
        private int depth;
        private boolean indexed = false;
        private int depthCT;
        private int idx0;

        MPositions(int depth) {
            this.depth = depth;
        }

        MPositions copy() {
            MPositions positions = new MPositions(depth);
            positions.depthCT = depthCT;
            // The copy is sized from the first row of each level, so the arrays are taken as
            // rectangular and non-empty. A rank above 3 throws.
            switch (depth + depthCT) {
                case 0:
                    positions.pos0 = pos0;
                    break;
                case 1:
                    positions.pos1 = new int[pos1.length];
                    for (int i = 0; i < pos1.length; i++) {
                        positions.pos1[i] = pos1[i];
                    }
                    break;
                case 2:
                    positions.pos2 = new int[pos2.length][pos2[0].length];
                    for (int i = 0; i < pos2.length; i++) {
                        for (int j = 0; j < pos2[i].length; j++) {
                            positions.pos2[i][j] = pos2[i][j];
                        }
                    }
                    break;
                case 3:
                    positions.pos3 = new int[pos3.length][pos3[0].length][pos3[0][0].length];
                    for (int i = 0; i < pos3.length; i++) {
                        for (int j = 0; j < pos3[i].length; j++) {
                            for (int k = 0; k < pos3[i][j].length; k++) {
                                positions.pos3[i][j][k] = pos3[i][j][k];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return positions;
        }

        /**
         * Each call adds one level by summing every existing offset with every new one. Example at
         * depth 1: pos1 {0, 500} plus {0, 100} gives pos2 {{0, 100}, {500, 600}}.
         */
        void addPositions(int[] pos1, boolean crosstab) {
            switch (depth) {
                // At depth 0 the new array becomes the first level as it is.
                case 0:
                    this.pos1 = pos1;
                    break;
                case 1:
                    pos2 = new int[this.pos1.length][pos1.length];
                    for (int i = 0; i < this.pos1.length; i++) {
                        for (int j = 0; j < pos1.length; j++) {
                            pos2[i][j] = this.pos1[i] + pos1[j];
                        }
                    }
                    this.pos1 = null;
                    break;
                case 2:
                    pos3 = new int[this.pos1.length][pos2.length][pos1.length];
                    for (int i = 0; i < pos2.length; i++) {
                        for (int j = 0; j < pos2[i].length; j++) {
                            for (int k = 0; k < pos1.length; k++) {
                                pos3[i][j][k] = pos2[i][j] + pos1[k];
                            }
                        }
                    }
                    pos2 = (int[][]) null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + depth);
            }
            if (crosstab) {
                depthCT++;
            } else {
                depth++;
            }
        }

        void calculateIndexes(SortArray array) {
            // Positions are replaced in place by their indexes in array, so a second pass would
            // look up indexes as if they were positions. The indexed flag makes later calls return
            // at once.
            if (indexed) {
                return;
            }
            switch (depth + depthCT) {
                case 0:
                    idx0 = pos0 = array.indexInArray(pos0);
                    break;
                case 1:
                    // An empty level throws. Otherwise idx0 ends up as the index of the first
                    // entry.
                    if (pos1.length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < pos1.length; i++) {
                        int indexInArray = array.indexInArray(pos1[i]);
                        pos1[i] = indexInArray;
                    }
                    idx0 = pos1[0];
                    break;
                case 2:
                    if (pos2.length != 0 && pos2[0].length != 0) {
                        for (int i = 0; i < pos2.length; i++) {
                            for (int j = 0; j < pos2[i].length; j++) {
                                int indexInArray = array.indexInArray(pos2[i][j]);
                                pos2[i][j] = indexInArray;
                            }
                        }
                        idx0 = pos2[0][0];
                        break;
                    }
                    throw new RuntimeException("length=0");
                case 3:
                    for (int i = 0; i < pos3.length; i++) {
                        for (int j = 0; j < pos3[i].length; j++) {
                            int k = 0;
                            for (; k < pos3[i][j].length; k++) {
                                int indexInArray = array.indexInArray(pos3[i][j][k]);
                                pos3[i][j][k] = indexInArray;
                            }
                        }
                    }
                    idx0 = pos3[0][0][0];
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            indexed = true;
        }

        /**
         * Valid only after calculateIndexes has run.
         */
        int get0Index() {
            if (indexed) {
                return idx0;
            }
            throw new RuntimeException("can't calculate index");
        }

        private int getCurrentXIndex(int reportIndex, int sectionIndex, int level) {
            // level must equal depth, and depthCT is not counted here. At depth 1 exactly one of
            // reportIndex and sectionIndex may be set (not -1). At depth 2 both must be set and
            // they index pos2 as [report][section].
            if (level != depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + level);
            }
            int result;
            switch (depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1:
                    {
                        int index;
                        if (reportIndex != -1) {
                            index = reportIndex;
                            if (sectionIndex != -1) {
                                throw new RuntimeException("error in section index");
                            }
                        } else {
                            if (sectionIndex == -1) {
                                throw new RuntimeException("error in index");
                            }
                            index = sectionIndex;
                        }
                        result = pos1[index];
                        break;
                    }
                case 2:
                    if (reportIndex != -1) {
                        int index = reportIndex;
                        if (sectionIndex != -1) {
                            result = pos2[index][sectionIndex];
                            break;
                        }
                        throw new RuntimeException("error in section index");
                    }
                    throw new RuntimeException("error in report index");
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            return result;
        }
    }

    static class SectionRow {
        private int y;

        private int yId;

        private int rowTarget;

        private int bottomCount;

        private int weight;

        private SectionRow topRow;

        private boolean isFirstCTRow;

        private boolean isLastCtRow;

        private ElementCell topElement;

        private SectionRow replacingRow;

        SectionRow(int y) {
            this.y = y;
        }

        SectionRow(int y, SectionRow top) {
            this(y);
            topRow = top;
        }

        SectionRow getTopRow() {
            return topRow;
        }

        /**
         * Appends r at the end of the replacing-row chain.
         */
        void addReplacingRow(SectionRow r) {
            if (replacingRow == null) {
                replacingRow = r;
            } else {
                replacingRow.addReplacingRow(r);
            }
        }

        int getY() {
            return y;
        }

        boolean isFirstCTRow() {
            return isFirstCTRow;
        }

        void setFirstCTRow() {
            isFirstCTRow = true;
        }

        boolean isLastCTRow() {
            return isLastCtRow;
        }

        void setlastCTRow() {
            isLastCtRow = true;
        }

        /**
         * Appends at the tail of the next-linked cell list, walking the list on each call.
         */
        void appendVCell(ElementCell cell) {
            if (topElement == null) {
                topElement = cell;
            } else {
                ElementCell cCell;
                for (cCell = topElement; cCell.next != null; cCell = cCell.next) {
                }
                cCell.next = cell;
            }
        }

        /**
         * Tests bit 1 of rowTarget.
         */
        boolean servesAsTopRow() {
            return (rowTarget & 1) != 0;
        }
    }
}
