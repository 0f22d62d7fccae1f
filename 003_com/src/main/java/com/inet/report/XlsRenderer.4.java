package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.LayoutParagraph;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.LineAcceptor;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.thread.RenderSessionHolder;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class XlsRenderer extends ExportRenderer {

    private String layoutMode = "staticlayout";

    transient boolean collectLines;

    private boolean cellTruncate = true;

    private transient boolean hasPadding;

    private transient boolean inTextMode;

    private transient boolean borderFlag;

    private int defaultLineStyle = -1;

    private static final Integer zeroIndex = 0;

    private transient ElementPlacer elementPlacer;

    private int[] borderStyles = new int[9];

    private StringList cellTexts = new StringList();

    private IntList cellFonts; // array holding index of Font used for text

    private transient int alignment = 0;

    private transient String textOverride = "";

    private transient boolean newParagraph;

    private transient boolean colSpanFlag;

    private transient int startIndex;

    private transient int imageTop;

    private transient int imageLeft;

    private transient int rowHeightSum = 0;

    private transient int cellTop;

    private transient int cellLeft;

    private transient int cellRight;

    private transient int cellBottom;

    private transient int colCount;

    private int growLimitIndex;

    private int outlineCols;

    private transient boolean multiCell;

    private transient int breakIndex;

    private transient int cellBaseY;

    private transient int maxHeight;

    private transient int contentHeight;

    private StringBuffer textBuffer;

    private int rowOffset;

    private List<Integer> cellHeights = new ArrayList<>();

    private transient int pageStart = 0;

    private transient int pageEnd = 0;

    private transient boolean firstLine;

    private transient StringBuffer cleanBuffer;

    private int imageWidth;

    private int imageHeight;

    private int crossTabRow = -1;

    private int crossTabColumn = -1;

    private int crossTabStyle;

    private transient IndexTable currentStyle;

    private int currentRowOffset;

    private transient Image cachedImage;

    @Override
    public LayoutFont getFont(String family, int style, int size, String engineID) {
        int styleFlags = style & 3;
        String fontMapping = mapLogicalFontName(family);
        return RenderSessionHolder.getSession().getFontManager().findFont(fontMapping, styleFlags, size, false);
    }

    private void loadMetrics() {
        borderStyles[0] = BorderUtil.getLeftBorderStyle(getCurrentElement());
        borderStyles[1] = BorderUtil.getTopBorderStyle(getCurrentElement());
        borderStyles[2] = BorderUtil.getRightBorderStyle(getCurrentElement());
        borderStyles[3] = BorderUtil.getBottomBorderStyle(getCurrentElement());
        for (int i = 0; i < 4; ++i) {
            borderStyles[i + 4] = borderStyles[i] != 0 ? BorderUtil.getForeColor(getCurrentElement()) : -1;
        }
        borderStyles[8] = getCurrentElement().evaluateMinHeight(this);
        startIndex = ((ElementCellData)getCurrentElement().customData).getFontId();
        rowHeightSum = ((ElementCellData)getCurrentElement().customData).getFontColor();
        colCount = BorderUtil.getBackColor(getCurrentElement());
    }

    private void resetLines2() {
        cellTexts.setSize(0);
        if (cellFonts != null) {
            cellFonts.setSize(0);
        } else {
            cellFonts = new IntList();
        }
        resetTextBuffer();
    }

    private int layoutElement(Element element, int limit, int index, boolean forceCollect) throws ReportException {
        growLimitIndex = -1;
        outlineCols = -1;
        imageLeft = -1;
        if (element.getCustomData() == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("element " + element.getType() + " Pos: " + element.x + " , " + element.y + " , " + element.width + " , " + element.height
                    + " is not positioned");
            }
            return 0;
        }
        setCurrentElement(element);
        loadMetrics();
        resolveIndexTable();
        hasPadding = true;
        pageEnd = 0;
        pageStart = 0;
        collectLines = !colSpanFlag || forceCollect;
        if (colCount == -1) {
            colCount = defaultLineStyle;
        }
        contentHeight = 0;
        maxHeight = 0;

        int height = element.height;
        boolean canGrow = element.isCanGrow();
        FormulaField canGrowFormula = element.getCanGrowFormula();
        int canGrowCount = element.getCanGrowCount();
        int layoutHeight;
        if (cellTruncate) {
            layoutHeight = elementPlacer.layoutElement(element, limit, true);
        } else if (ScalingAttributes.canGrowElement(element) && element.getCanGrowCount() == 0) {
            layoutHeight = elementPlacer.layoutElement(element, limit, true);
        } else {
            element.setCanGrow(true);
            element.setCanGrowFormula(null);
            element.setCanGrowCount(0);
            layoutHeight = elementPlacer.layoutElement(element, limit, true);
            LineAcceptor[] layouters = elementPlacer.layouters;
            LayoutStyle style = null;
            for (int i = 0; i < layouters.length; ++i) {
                LineAcceptor acceptor = layouters[i];
                if (acceptor instanceof LayoutStyle) {
                    style = (LayoutStyle)acceptor;
                }
            }
            if (style != null) {
                growLimitIndex = findBreakIndex(canGrow, canGrowCount, style, element.height);
            }
            element.setCanGrow(canGrow);
            element.setCanGrowFormula(canGrowFormula);
            element.setCanGrowCount(canGrowCount);
        }
        if (layoutHeight > 0) {
            firstLine = true;
            resetTextBuffer();
            elementPlacer.writeElement(element);
            if (colSpanFlag || contentHeight != 0 || maxHeight != 0) {
                int rotation = TextPropertyUtils.textRotationOf((TextProperties)getCurrentElement());
                if (rotation == 0) {
                    int bottom = currentRowOffset + getCurrentElement().y + contentHeight - cellBaseY;
                    if (maxHeight < bottom) {
                        maxHeight = bottom;
                    }
                } else {
                    int bottom = currentRowOffset + getCurrentElement().y + layoutHeight - cellBaseY;
                    if (maxHeight < bottom) {
                        maxHeight = bottom;
                    }
                }
                if (element.type == 36 && 3 == ((FieldElement)element).resolveTextInterpretation(this)) {
                    if (cachedImage != null) {
                        int x = element.x;
                        int y = element.y;
                        int width = element.width;
                        int elementHeight = element.height;
                        addImage(cachedImage, x, y, width, layoutHeight, element, null, false);
                        cachedImage = null;
                        return element.y + layoutHeight;
                    }
                }
                flushText(imageTop, true);
                if (rotation == 0) {
                    layoutHeight = Math.max(contentHeight, element.height);
                }
                return element.y + layoutHeight;
            }
            MergedCell cell = findCell(element, rowOffset, 2);
            if (cell != null) {
                cell.bottomLine = getOrCreateLine(rowOffset + element.height, 2);
                if (cell.bottomLine != cell.topLine) {
                    applyBorders(cell);
                } else {
                    removeCell(cell, 2);
                }
            }
            return element.y + element.height;
        }
        // nothing was laid out, only the hyperlink is added
        String url = element.evaluateHyperlinkUrl(this);
        if (url != null && url.trim().length() == 0) {
            url = null;
        }
        if (url != null) {
            addLink(element.x, element.y, element.width, layoutHeight, element, null);
        }
        return 0;
    }

    @Override
    public void addChunk(LayoutChunk chunk, int parentAlignX, int parentAlignY, int maxWidth) {
        switch (chunk.getBaseWidth()) {
            case 1: {
                LayoutTextElement textElement = (LayoutTextElement)chunk;
                LayoutFont font = textElement.getFont();
                FontStyleKey fontRef = textElement.getFontRef();
                int fontId = resolveFontId(font, fontRef.getColor(), fontRef.getStyle());
                String text = textElement.getText();
                if (text.length() == 0 && imageLeft != -1) {
                    return;
                }
                boolean first = textElement.isFirst();
                if (firstLine) {
                    if (currentStyle != null) {
                        cellTop = currentStyle.getValue(crossTabRow, crossTabColumn, crossTabStyle);
                        IndexTable table = getComponentFormats().get(getCurrentElement());
                        if (table != null) {
                            cellRight = table.getValue(crossTabRow, crossTabColumn, crossTabStyle);
                            cellLeft = cellRight - cellTop - 1;
                        }
                        if (cellLeft < 0) {
                            cellLeft = 0;
                        }
                    } else {
                        cellTop = startIndex;
                        cellLeft = rowHeightSum;
                        cellRight = cellTop + cellLeft + 1;
                    }
                    cellBaseY = getCurrentElement().y + currentRowOffset;
                }
                if (!firstLine && (!first || !multiCell)) {
                    if ("mergecells".equals(layoutMode)) {
                        int lineHeight = font.getAscent() + font.getDescent() + font.getLeading();
                        if (maxHeight < lineHeight) {
                            maxHeight = lineHeight;
                        }
                        if (growLimitIndex == -1 || outlineCols <= growLimitIndex) {
                            cellHeights.set(cellHeights.size() - 1, maxHeight);
                        }
                    }
                    if (imageLeft != -1 && fontId == imageLeft) {
                        if (borderFlag && first && textOverride.length() > 0) {
                            text = textOverride + text;
                        }
                        if (collectLines) {
                            int size = cellTexts.size();
                            if (size > 0) {
                                String last = cellTexts.elementAt(size - 1);
                                cellTexts.setElementAt(last + text, size - 1);
                            }
                        } else {
                            textBuffer.append(text);
                        }
                        return;
                    } else {
                        if (collectLines) {
                            cellFonts.addElement(fontId);
                        }
                        if (first && borderFlag && textOverride.length() == 1) {
                            text = textOverride + text;
                        } else {
                            for (; pageStart > 0; --pageStart) {
                                text = '\n' + text;
                            }
                            for (; pageEnd > 0; --pageEnd) {
                                text = "\n\n" + text;
                            }
                        }
                    }
                } else {
                    maxHeight = font.getAscent() + font.getDescent() + font.getLeading();
                    imageTop = fontId;
                    firstLine = false;
                    if ("mergecells".equals(layoutMode) && (growLimitIndex == -1 || outlineCols < growLimitIndex)) {
                        cellHeights.set(cellHeights.size() - 1, maxHeight);
                    }
                }
                if (collectLines) {
                    cellTexts.addElement(text);
                } else {
                    if (text.indexOf('\r') != -1 || text.indexOf('\n') != -1 || text.indexOf('\u0009') != -1) {
                        text = normalizeNewlines(text);
                    }
                    textBuffer.append(text);
                }
                imageLeft = fontId;
                break;
            }
            case 2: {
                LayoutParagraph paragraph = (LayoutParagraph)chunk;
                inTextMode = paragraph.isInTextMode();
                borderFlag = paragraph.hasBorder();
                textOverride = paragraph.getTextOverride();
                newParagraph = paragraph.isNewParagraph();
                ++outlineCols;
                multiCell = false;
                if ("multicells".equals(layoutMode) && (growLimitIndex == -1 || outlineCols <= growLimitIndex)) {
                    multiCell = true;
                } else if (!colSpanFlag && !borderFlag && TextPropertyUtils.textRotationOf((TextProperties)getCurrentElement()) == 0 && (growLimitIndex == -1 || outlineCols <= growLimitIndex)) {
                    multiCell = true;
                }
                if (inTextMode || multiCell) {
                    if (inTextMode) {
                        cellBottom = collectLines ? 51 : 11;
                    } else {
                        flushText(imageTop, false);
                        hasPadding = false;
                    }
                    if ("mergecells".equals(layoutMode)) {
                        cellHeights.clear();
                        breakIndex = 0;
                    }
                    resetLines2();
                    imageLeft = -1;
                }
                if ("mergecells".equals(layoutMode) && (growLimitIndex == -1 || outlineCols <= growLimitIndex)) {
                    ++breakIndex;
                    cellHeights.add(zeroIndex);
                }
                if (!inTextMode && !multiCell && !borderFlag) {
                    if (paragraph.isNewParagraph()) {
                        if (collectLines) {
                            ++pageStart;
                        } else {
                            if (textBuffer == null) {
                                textBuffer = new StringBuffer();
                            }
                            textBuffer.append('\n');
                        }
                    } else {
                        if (collectLines) {
                            ++pageEnd;
                        } else {
                            if (textBuffer == null) {
                                textBuffer = new StringBuffer();
                            }
                            textBuffer.append('\n').append('\n');
                        }
                        newParagraph = true;
                    }
                    imageLeft = -1;
                }
                alignment = ("singlecell".equals(layoutMode) ? 0 : maxWidth);
                break;
            }
            case 6: {
                Image image = ((ImageLayout)chunk).getImage();
                int width = ((ImageLayout)chunk).getWidth() * 15;
                int height = ((ImageLayout)chunk).getHeight() * 15;
                addImage(image, parentAlignX + currentY + imageHeight, parentAlignY + (currentX + imageWidth + height), width, height, getCurrentElement(),
                    ((FieldElement)getCurrentElement()).evaluateToolTipsText(this), true);
                imageLeft = -1;
                break;
            }
            default:
                imageLeft = -1;
                break;
        }
    }

    String normalizeNewlines(String text) {
        this.cleanBuffer.setLength(0);
        boolean newlinesFound = false;
        boolean shouldAppendNewline = false;
        char lastCharacter = ' ';
        for (int i = 0; i < text.length(); i++) {
            char previousCharacter = lastCharacter;
            lastCharacter = text.charAt(i);
            switch (lastCharacter) {
                case '\t':
                    // tabs are written as spaces
                    lastCharacter = ' ';
                default:
                    newlinesFound = false;
                    shouldAppendNewline = false;
                    this.cleanBuffer.append(lastCharacter);
                    break;
                case '\n':
                case '\r':
                    // a \r\n or \n\r pair is written as a single '\n'
                    if (newlinesFound) {
                        if ((previousCharacter == '\r' || previousCharacter == '\n') && previousCharacter != lastCharacter) {
                            // second character of the pair, skip it
                            newlinesFound = false;
                            continue;
                        }
                    } else {
                        newlinesFound = true;
                    }
                    shouldAppendNewline = true;
                    break;
            }
            if (shouldAppendNewline) {
                this.cleanBuffer.append('\n');
            }
        }
        return this.cleanBuffer.toString();
    }

    private int resolveFontId(LayoutFont font, int color, int style) {
        if (id != 0) {
            return ((XlsRenderer)getParentRenderer()).resolveFontId(font, color, style);
        }
        int styleFlag = (style & 4) != 0 ? 1 : 0;
        return fontMetricsProvider().findOrAddFont(color, font.getName(), styleFlag, (style & 8) != 0, style & 3, font.getSize());
    }

    private void layoutCrossTab(CrossTab tab, int maxWidth, IndexTable table, int start) {
        int width = crossTabWidth(tab);
        if (maxWidth < width) {
            BaseUtils.warning("crosstab width > max width: " + width + " : " + maxWidth);
            return;
        }
        int count = (maxWidth - tab.x) / width;
        int[] positions = new int[count + 1];
        for (int k = 0; k < positions.length; ++k) {
            positions[k] = start + k * width;
        }
        table.appendDimension(positions, true);
    }

    private void resolveIndexTable() {
        currentStyle = findIndexTable(getCurrentElement(), true);
    }

    private IndexTable findIndexTable(Object component, boolean useFormatMap) {
        if (useFormatMap) {
            if (componentFormatMap() == null) {
                return null;
            }
            return componentFormatMap().get(component);
        }
        if (getComponentFormats() == null) {
            return null;
        }
        return getComponentFormats().get(component);
    }

    static class CellSlot {

        private ArrayList<NumericEntry> children;

        private ExcelCell cell;

        private boolean dirty = false;

        private boolean connected = true;

        private int index = -1;

        private void refresh() {
            cell = null;
            dirty = false;
            connected = true;
            index = -1;
            children = null;
        }

    }

    private static class BandInfo {

        private RowNode start;

        private RowNode end;

        private int extraRows;

        private Vector<CellInfo> members;

        private int memberCount;

        private Vector<NumericEntry> cellsInRow;

        BandInfo(RowNode start, RowNode end) {
            this.start = start;
            this.end = end;
            members = new Vector<>();
        }

    }

    private static class CellInfo {

        private int row = -1;

        private int column;

        private int endPosition;

        private int columnSpan;

        CellInfo(int row, int column) {
            this.row = row;
            this.column = column;
        }

    }

    static class IndexTable {

        private int value;

        private int[] dim1;

        private int[][] dim2;

        private int[][][] dim3;

        private int depth;

        private boolean resolved = false;

        private int extraDepth;

        private int resolvedIndex;

        IndexTable(int depth) {
            this.depth = depth;
        }

        IndexTable copyTable() {
            IndexTable copy = new IndexTable(depth);
            copy.extraDepth = extraDepth;
            switch (depth + extraDepth) {
                case 0:
                    copy.value = value;
                    break;
                case 1:
                    copy.dim1 = new int[dim1.length];
                    for (int i = 0; i < dim1.length; ++i) {
                        copy.dim1[i] = dim1[i];
                    }
                    break;
                case 2:
                    copy.dim2 = new int[dim2.length][dim2[0].length];
                    for (int i = 0; i < dim2.length; ++i) {
                        for (int j = 0; j < dim2[i].length; ++j) {
                            copy.dim2[i][j] = dim2[i][j];
                        }
                    }
                    break;
                case 3:
                    copy.dim3 = new int[dim3.length][dim3[0].length][dim3[0][0].length];
                    for (int i = 0; i < dim3.length; ++i) {
                        for (int j = 0; j < dim3[i].length; ++j) {
                            for (int k = 0; k < dim3[i][j].length; ++k) {
                                copy.dim3[i][j][k] = dim3[i][j][k];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return copy;
        }

        void appendDimension(int[] values, boolean extra) {
            switch (depth) {
                case 0:
                    dim1 = values;
                    break;
                case 1:
                    dim2 = new int[dim1.length][values.length];
                    for (int i = 0; i < dim1.length; ++i) {
                        for (int j = 0; j < values.length; ++j) {
                            dim2[i][j] = dim1[i] + values[j];
                        }
                    }
                    dim1 = null;
                    break;
                case 2:
                    dim3 = new int[dim2.length][dim2.length == 0 ? 0 : dim2[0].length][values.length];
                    for (int i = 0; i < dim2.length; ++i) {
                        for (int j = 0; j < dim2[i].length; ++j) {
                            for (int k = 0; k < values.length; ++k) {
                                dim3[i][j][k] = dim2[i][j] + values[k];
                            }
                        }
                    }
                    dim2 = (int[][])null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + depth);
            }
            if (extra) {
                ++extraDepth;
            } else {
                ++depth;
            }
        }

        void applyIndexes(ColumnBounds bounds) {
            if (resolved) {
                return;
            }
            switch (depth + extraDepth) {
                case 0:
                    resolvedIndex = value = bounds.indexOf(value);
                    break;
                case 1:
                    if (dim1.length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < dim1.length; ++i) {
                        int index = bounds.indexOf(dim1[i]);
                        dim1[i] = index;
                    }
                    resolvedIndex = dim1[0];
                    break;
                case 2:
                    if (dim2.length == 0 || dim2[0].length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < dim2.length; ++i) {
                        for (int j = 0; j < dim2[i].length; ++j) {
                            int index = bounds.indexOf(dim2[i][j]);
                            dim2[i][j] = index;
                        }
                    }
                    resolvedIndex = dim2[0][0];
                    break;
                case 3:
                    for (int i = 0; i < dim3.length; ++i) {
                        for (int j = 0; j < dim3[i].length; ++j) {
                            for (int k = 0; k < dim3[i][j].length; ++k) {
                                int index = bounds.indexOf(dim3[i][j][k]);
                                dim3[i][j][k] = index;
                            }
                        }
                    }
                    resolvedIndex = dim3[0][0][0];
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            resolved = true;
        }

        int getIndex() {
            if (resolved) {
                return resolvedIndex;
            }
            throw new RuntimeException("can't calculate index");
        }

        private int getValue(int reportIndex, int sectionIndex, int expectedDepth) {
            if (expectedDepth != depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + expectedDepth);
            }
            switch (depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1: {
                    int i;
                    if (reportIndex != -1) {
                        i = reportIndex;
                        if (sectionIndex != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        if (sectionIndex == -1) {
                            throw new RuntimeException("error in index");
                        }
                        i = sectionIndex;
                    }
                    int entry = dim1[i];
                    return entry;
                }
                case 2: {
                    int i;
                    if (reportIndex != -1) {
                        i = reportIndex;
                        if (sectionIndex != -1) {
                            int entry = dim2[i][sectionIndex];
                            return entry;
                        }
                        throw new RuntimeException("error in section index");
                    }
                    throw new RuntimeException("error in report index");
                }
            }
            throw new RuntimeException("depth not supported " + depth);
        }

        private int[] getRow(int reportIndex, int sectionIndex, int expectedDepth) {
            Object o = null;
            if (expectedDepth != depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + expectedDepth);
            }
            switch (depth + extraDepth) {
                case 0:
                case 1:
                    throw new RuntimeException("xls export: the value of depth is not valid: " + (depth + extraDepth));
                case 2: {
                    int i;
                    if (reportIndex != -1) {
                        i = reportIndex;
                        if (sectionIndex != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        if (sectionIndex == -1) {
                            throw new RuntimeException("error in index");
                        }
                        i = sectionIndex;
                    }
                    int[] row = dim2[i];
                    return row;
                }
                case 3: {
                    int i;
                    if (reportIndex != -1) {
                        i = reportIndex;
                        if (sectionIndex != -1) {
                            int[] row = dim3[i][sectionIndex];
                            return row;
                        }
                        throw new RuntimeException("error in section index");
                    }
                    throw new RuntimeException("error in report index");
                }
            }
            throw new RuntimeException("depth not supported " + (depth + extraDepth));
        }

    }

    class MergedCell extends ExcelCell {
        MergedCell(CellFormat format, int y, int column, int height, int topRow, int bottomRow) {
            super(format, y, column, height, topRow, bottomRow, 2, null, false);
        }

        MergedCell(CellFormat format, int y, int column, int height, RowNode top, RowNode bottom, String text,
            boolean textMode) {
            super(format, y, column, height, top, bottom, 2, text, textMode);
        }
    }

    class CellFormat {
        private int ascent;

        private int alignment;

        private int fontSize;

        private int fontIndex;

        private boolean bold;

        CellFormat(AbstractFontElement element, int valueType, int fontSize, int extra) {
            fontIndex = TextPropertyUtils.textRotationOf((TextProperties)element);
            this.fontSize = fontSize;
            ascent = getFontIndex(element);
            alignment = valueType == 11 ? 0 : getValueXfIndex((AbstractValueElement)element, valueType, extra);
        }

        CellFormat(int fontSize, int fontIndex, int ascent, int alignment) {
            this.fontIndex = fontIndex;
            this.fontSize = fontSize;
            this.ascent = ascent;
            this.alignment = alignment;
        }
    }

    class LineCell extends ExcelCell {
        private int lineIndex;

        private boolean horizontal = true;

        LineCell(int y, int lineIndex, int column, int height, RowNode top, RowNode bottom) {
            super(null, y, column, height, top, bottom, 3, null, false);
            this.lineIndex = lineIndex;
        }

    }

}
