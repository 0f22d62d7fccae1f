/*
 * Turns report elements into spreadsheet cells. writeElement lays an element out through
 * cellRenderer, and the render pass calls back renderLayoutElement for each text chunk, paragraph
 * break and image. Those callbacks gather text runs and their font ids until flushText is called.
 * addText builds one value cell directly from a Text's paragraphs and then adds its borders. Sub
 * renderers with a main renderer forward font registration, the maximum height, the anchor row and
 * row values to it, so those tables are shared. Cell positions come from CellBorderSet entries in
 * the header and footer element maps, which applyArrayValues fills by snapping offsets through the
 * row span info.
 */
package com.inet.report;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.LineFitter;
import com.inet.report.layout.ParagraphBreak;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import java.awt.Image;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Lays out report elements into spreadsheet cells: text collection, borders, fonts and cross tab widths.
class ExcelRenderer extends ReportContext implements CrossTabLayoutFactory {

    /**
     * Selects how paragraph breaks become cells; the code compares it with "mergecells",
     * "multicells" and "singlecell", and the default "staticlayout" matches none of them.
     */
    private String layoutMode = "staticlayout";
    /**
     * When true, writeElement lays every element out once as it is; when false, an element that
     * cannot grow freely is laid out with growing forced on so its row break can be found.
     */
    private boolean cellTruncate = true;

    private IntArrayList cellBorders2;
    /**
     * Read through getAnchorRow, which prefers the main renderer's value, so this copy is returned
     * only when no main renderer exists.
     */
    private int anchorRow = -1;
    /**
     * Largest height passed to updateMaxHeight; it only ever grows.
     */
    private int maxHeight;

    /**
     * Text pieces of addText, cleared with setSize(0) on each call instead of being reallocated.
     */
    private StringList textLines;
    /**
     * Font id per text run after the first; used by addText and the chunk callbacks, and cleared
     * by resetTextState.
     */
    private IntList fontIds;

    private XlsSheetWriter cellModel;
    /**
     * Collects the text of single-line cells; created lazily when a break first needs it.
     */
    private java.lang.StringBuilder textBuffer;

    private int imageCount;
    private int sectionOffset;
    private int horizontalOffset;

    /**
     * Replaces a borderWidth of -1 in writeElement.
     */
    private int defaultLineStyle = -1;

    /**
     * Boxed zero added to mergeHeights as the placeholder for each new merged line.
     */
    private final static Integer ZERO = 0;

    private transient ElementWriterHelper cellRenderer;
    private transient int cellTopPadding;
    private transient int cellBottomPadding = 0;
    private transient int borderWidth;
    /**
     * Slots 0 to 3 hold the left, top, right and bottom border styles, slots 4 to 7 the matching
     * colors (-1 where the style is 0), and slot 8 the line width; filled by loadBorderProperties.
     */
    private int[] borderValues = new int[9];
    /**
     * True when chunks go into pendingText as separate runs; false when they are appended into
     * textBuffer.
     */
    transient boolean multiLine;
    /**
     * One entry per font run of the current multi-line cell; the matching ids are kept in fontIds.
     */
    private StringList pendingText = new StringList();
    private transient int cellFlag = 0;
    private transient boolean startsRow;
    private transient boolean rowStarted;
    private transient int cursorY;
    private transient int lineHeight;
    private transient int accumulatedY;
    private transient int colIndex;
    private transient int rowCount2;
    private transient int endRow;
    /**
     * Set to 51 for multi-line and 11 for single-line text when a break keeps together.
     */
    private transient int cellKind;
    private transient int lastFont;
    /**
     * Font id of the last appended chunk, or -1 after a break or image, so the next chunk starts a
     * new run instead of joining the previous one.
     */
    private transient int lastFontId;
    private transient boolean continuesPrevious;
    /**
     * Text carried by the last paragraph break; prepended to the next first chunk when
     * continuesPrevious is set.
     */
    private transient String continuationText = "";
    private transient boolean hasNewline;
    private transient boolean fixedLayout;
    /**
     * Index of the paragraph break at which merged lines stop, found by findRowBreak; -1 means no
     * limit.
     */
    private int mergeStart;
    /**
     * Counts the paragraph breaks of the current element; writeElement sets it to -1 so the first
     * break makes it 0.
     */
    private int cellIndex;
    private transient boolean mergedCell;
    private transient int mergeCount;
    /**
     * One line height per merged line in "mergecells" mode; each break appends a zero and the
     * following text chunks overwrite the last entry.
     */
    private List<Integer> mergeHeights = new ArrayList<Integer>();
    /**
     * Counted at breaks in multi-line mode and turned into leading newlines on the next chunk that
     * starts a new font run.
     */
    private transient int pendingLineBreaks = 0;
    private transient int pendingParagraphBreaks = 0;
    private transient boolean pendingFlush;
    /**
     * False until the first layout callback of an element runs initRowState; writeElement resets
     * it for each element.
     */
    private transient boolean inRow;
    private transient StringBuilder escapeBuffer;

    /**
     * Line style codes returned by mapLineStyle, where 0 means no line.
     */
    private static int LINE_STYLE_SINGLE = 1;
    private static int LINE_STYLE_MEDIUM = 2;
    private static int LINE_STYLE_DASHED = 3;
    private static int LINE_STYLE_MEDIUM_DASHED = 4;
    private static int LINE_STYLE_THICK = 5;
    private static int LINE_STYLE_DOUBLE = 6;
    private static int LINE_STYLE_DOTTED = 7;
    private static int LINE_STYLE_THICK_DASHED = 8;

    private int currentRow = -1;
    private int currentColumn = -1;
    private int columnIndex;
    /**
     * Header map entry of the current element, loaded by loadLayoutInfo; when it is null,
     * initRowState falls back to the paddings.
     */
    private transient com.inet.report.ExcelRenderer.CellBorderSet cellLayout;
    private int baseOffset;

    /**
     * Image kept for a field element so writeElement can draw it as its own cell after rendering.
     */
    private transient Image pendingImage;

    /**
     * Cell element created with the kind value 2, the same value findSpanCell and removeCellByType
     * are called with.
     */
    class SpanCell extends CellElement {
        
        SpanCell(CellFormat format, int startIndex, int endIndex, int spanStart, int spanEnd, int depth) {
            super(format, startIndex, endIndex, spanStart, spanEnd, depth, 2, null, false);
        }

        SpanCell(CellFormat format, int startIndex, int endIndex, int depth, CellRow startLine, CellRow endLine, String url, boolean wrap) {
            super(format, startIndex, endIndex, depth, startLine, endLine, 2, url, wrap);
        }
    }

    /**
     * Formatting values of one cell; the constructors set all fields except wrapText, which
     * addText sets.
     */
    class CellFormat {

        private int fontId;
        private int alignment;
        private int alignment2;
        private int bottomEdge;
        private boolean wrapText;

        /**
         * A value type of 11 forces alignment to 0; any other type asks getHorizontalAlignment,
         * which needs the element to be an AbstractValueElement.
         */
        CellFormat(AbstractFontElement element, int valueType, int secondAlignment, int extra) {

            bottomEdge = ReportElementIo.resolveTextRotation((TextProperties) element);
            alignment2 = secondAlignment;
            fontId = getElementFontId(element);

            alignment = valueType == 11 ? 0 : getHorizontalAlignment((AbstractValueElement) element, valueType, extra);
        }

        /**
         * Stores the values as given, in an order that differs from the field order: the first
         * argument goes to alignment2 and the last to alignment.
         */
        CellFormat(int alignment2Value, int bottomEdgeValue, int fontIdValue, int alignmentValue) {
            bottomEdge = bottomEdgeValue;
            alignment2 = alignment2Value;
            fontId = fontIdValue;
            alignment = alignmentValue;
        }
    }

    /**
     * Line element of kind value 3 with no format; horizontal starts as true.
     */
    class BorderLine extends CellElement {

        private int lineWidth;
        private boolean horizontal = true;

        BorderLine(int startIndex, int lineWidthValue, int endIndex, int depth, CellRow startLine, CellRow endLine) {
            super(null, startIndex, endIndex, depth, startLine, endLine, 3, null, false);
            lineWidth = lineWidthValue;
        }
    }

    /**
     * Small counter state; refresh restores exactly the initial field values.
     */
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
         * A freshly refreshed state reports false, since bounds need a nonzero count and an index
         * other than -1.
         */
        private boolean hasBounds() {
            return count != 0 && index != -1;
        }
    }

    /**
     * Builds one value cell from a Text object's paragraphs, joining their non-empty pieces with
     * newlines for the breaks. The pieces and the font ids are registered as packed text. The cell
     * runs from startRow to startRow + rowSpan + 1, so startRow 4 with rowSpan 2 ends at 7.
     * Borders are added through a BorderPainter for the given format.
     */
    void addText(int startRow, int rowSpan, Text text, int fallbackColor, com.inet.report.renderer.doc.DocFormat format, int extraA, int extraB, boolean wrapText, CellRow startLine, CellRow endLine) {
        if (fontIds == null) {
            fontIds = new IntList();
        } else {
            fontIds.setSize(0);
        }

        if (textLines == null) {
            textLines = new StringList();
        } else {
            textLines.setSize(0);
        }

        BorderPainter painter = new BorderPainter(format);

        boolean breakOnWords = false;
        int kind = 51;
        int rotation = 0;
        int fontId = 0;
        int alignment = 0;
        int backColor = -1;
        // A null text produces an empty cell of kind 21 painted with fallbackColor.
        if (text == null) {
            kind = 21;
            backColor = fallbackColor;
        } else {
            // A text-level back color, when set, replaces the fallback for every element that has
            // none of its own.
            int overrideColor = BorderRenderUtils.getBackColor(text);
            if (overrideColor != -1) {
                fallbackColor = overrideColor;
            }
            rotation = text.getTextRotation();
            int newlines = 0;
            // The loop keeps the alignment of the last non-empty paragraph and the font and back
            // color of the last non-empty element; only these feed the cell format.
            for (int paraIndex = 0; paraIndex < text.paragraphs.length; paraIndex++) {
                Paragraph paragraph = text.paragraphs[paraIndex];
                if (paragraph != null && paragraph.elements != null && paragraph.elements.length != 0) {
                    alignment = paragraph.alignment;
                    int atStart = 1;
                    for (int elemIndex = 0; elemIndex < paragraph.elements.length; elemIndex++) {
                        AbstractFontElement element = paragraph.elements[elemIndex];
                        if (element != null && element.text != null && element.text.length() != 0) {
                            resetCellState();
                            String piece = element.text;
                            // The first non-empty piece of a later paragraph gets one newline for
                            // the break. It also gets one more for each empty paragraph skipped
                            // since then: "A", an empty paragraph, then "B" gives "\n\nB".
                            if (paraIndex > 0 && atStart != 0) {
                                char[] cs = new char[newlines + 1];
                                Arrays.fill(cs, '\n');
                                newlines = 0;
                                piece = new String(cs) + piece;
                            }
                            atStart = 0;
                            textLines.addElement(piece);
                            fontId = getElementFontId(element);
                            backColor = element.getBackColor();
                            if (backColor == -1) {
                                backColor = fallbackColor;
                            }
                            // No id is added for element 0 of paragraph 0, while every later
                            // non-empty piece adds one, so fontIds can hold one entry fewer than
                            // textLines.
                            if (elemIndex != 0 || paraIndex != 0) {
                                fontIds.addElement(fontId);
                            }
                        }
                    }
                    // A paragraph of empty elements only counts like an empty paragraph.
                    if (atStart != 0) {
                        newlines++;
                    }
                } else {
                    newlines++;
                }
            }
        }

        // An empty id list is passed to registerText as null.
        IntList fontIdList = fontIds.size() == 0 ? null : fontIds;
        int packedText = registerText(textLines, fontIdList, breakOnWords);
        int widthHint = getWidthHint(textLines);
        // Through the constructor's parameter order the paragraph alignment lands in alignment2,
        // the rotation in bottomEdge and the width hint in alignment.
        CellFormat cellFormat = new CellFormat(alignment, rotation, fontId, widthHint);
        cellFormat.wrapText = wrapText;
        Object value = null;
        String linkUrl = "";
        boolean flag = true;
        if (text != null) {
            linkUrl = RenderingHelper.getHyperlinkUrl(text);
        }
        ValueCell valueCell = new ValueCell(cellFormat, value, kind, packedText, backColor, startRow, startRow + rowSpan + 1, startLine, endLine, linkUrl, flag);
        valueCell.selected = true;
        // addBorders then receives the startLine and endLine stored on this cell.
        addCellByType(valueCell, 2);
        addBorders(painter, startRow, startRow + rowSpan + 1, valueCell.startLine, valueCell.endLine, true);
    }

    /**
     * Past the end of the array, values continue in steps of one from the last entry: for {10, 20,
     * 30} and index 5, last is 2 and the result is 30 + 3 = 33.
     */
    int getIndexedValue(int index, int[] values) {
        int last = values.length - 1;
        int value;
        if (index > last) {
            value = values[last] + (index - last);
        } else {
            value = values[index];
        }
        return value;
    }

    /**
     * Returns 6 for numbers or for any value when the field's valueType is 7, 9 for java.sql.Date,
     * 10 for java.sql.Time, 15 for other java.util.Date values, 8 for Boolean and 11 otherwise.
     */
    private int getFieldType(Field field, Object value) {
        int forced = 0;
        int type = 11;
        if (value instanceof Number || field.valueType == 7 && forced == 0) {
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
     * Sub renderers read the main renderer's anchor row, so all of them see one value.
     */
    int getAnchorRow() {
        if (getMainRenderer() != null) {
            return ((ExcelRenderer) getMainRenderer()).anchorRow;
        }
        return anchorRow;
    }

    int getMaxHeight() {
        if (getMainRenderer() != null) {
            return ((ExcelRenderer) getMainRenderer()).maxHeight;
        }
        return maxHeight;
    }

    /**
     * Forwards to the main renderer when there is one, so the maximum is kept in one place;
     * otherwise it keeps the larger of the stored and given heights.
     */
    void updateMaxHeight(int height) {
        if (getMainRenderer() != null) {
            ((ExcelRenderer) getMainRenderer()).updateMaxHeight(height);
        } else if (height > maxHeight) {
            maxHeight = height;
        }
    }

    /**
     * A nonzero id marks a sub renderer, which reads the row from the main renderer's
     * cellBorders2.
     */
    int[] getRowValues(int row) {
        if (id != 0) {
            return ((ExcelRenderer) getMainRenderer()).cellBorders2.elementAt(row);
        }
        return cellBorders2.elementAt(row);
    }

    /**
     * Style 0 gives 0 (no line), style 2 double and style 4 dotted. Styles 1 and 3 choose by
     * width: up to 20 the thin form, 21 to 40 medium, over 40 thick. For example, style 3 with
     * width 30 gives LINE_STYLE_MEDIUM_DASHED (4). Any other style logs an error and throws.
     */
    private int mapLineStyle(int style, int width) {
        int result = LINE_STYLE_SINGLE;
        switch (style) {
        case 0:
            result = 0;
            break;
        case 1:
            if (width <= 20) {
                // Widths up to 20 keep the preset LINE_STYLE_SINGLE.
                break;
            }
            if (width > 40) {
                result = LINE_STYLE_THICK;
            } else {
                result = LINE_STYLE_MEDIUM;
            }
            break;
        case 2:
            result = LINE_STYLE_DOUBLE;
            break;
        case 3:
            if (width <= 20) {
                result = LINE_STYLE_DASHED;
            } else if (width > 40) {
                result = LINE_STYLE_THICK_DASHED;
            } else {
                result = LINE_STYLE_MEDIUM_DASHED;
            }
            break;
        case 4:
            result = LINE_STYLE_DOTTED;
            break;
        default:
            int unused = 0;
            BaseUtils.error("XLS-Export: unknown line style " + style);
            throw new RuntimeException("line  ... style");
        }
        return result;
    }

    /**
     * A returned index of 0 becomes 64. With wide set, the index is shifted above the low 7 bits,
     * so 64 becomes 8192.
     */
    int getBorderColor(int index, boolean wide) {
        int colorIndex = cellModel.findColorIndex(index, true);
        if (colorIndex == 0) {
            colorIndex = 64;
        }
        if (wide) {
            colorIndex <<= 7;
        }
        return colorIndex;
    }

    /**
     * Shifts each stored offset of a CellBorderSet by index and snaps it through
     * getRowSpanInfo().insertWithTolerance with a tolerance of 160. With useGiven, the passed set
     * is copied and the result goes to the header map. Otherwise the header entry is copied and
     * the result goes to the footer map. The sum of depth and innerDepth decides how many array
     * levels are rewritten.
     */
    void applyArrayValues(ReportComponent component, int index, boolean useGiven, CellBorderSet given, int offset) {
        CellBorderSet borderSet;

        if (useGiven) {
            borderSet = given.copy();
        } else {
            borderSet = getHeaderElementMap().get(component).copy();
            if (borderSet == null) {
                BaseUtils.error("xls export: not in array: el=" + component + " el.type=" + component.type);
            }
        }

        // A cross tab first gets a column level from applyCrossTabWidths, whose starts already
        // include index, so index is reset to 0 before snapping.
        if (component.type == 49) {
            applyCrossTabWidths((CrossTab) component, offset, borderSet, index);
            index = 0;
        }

        // Depth 0 writes only the snapped scalar into the custom data and returns without updating
        // either map.
        switch (borderSet.depth + borderSet.innerDepth) {
        case 0:
            // The given set stores the snapped scalar as the top border, and the header entry
            // stores it as the right border.
            if (useGiven) {
                ((CrossTabFormat) component.customData).setBorderTop(getRowSpanInfo().insertWithTolerance(index + borderSet.scalar, 160));
            } else {
                ((CrossTabFormat) component.customData).setBorderRight(getRowSpanInfo().insertWithTolerance(index + borderSet.scalar, 160));
            }
            return;
        case 1:
            if (borderSet.values.length == 0) {
                throw new RuntimeException("array not defined");
            }
            for (int row = 0; row < borderSet.values.length; row++) {
                borderSet.values[row] = getRowSpanInfo().insertWithTolerance(index + borderSet.values[row], 160);
            }
            ((CrossTabFormat) component.customData).setBorderTop(borderSet.values[0]);
            break;
        case 2:
            if (borderSet.values2.length == 0 || borderSet.values2[0].length == 0) {
                throw new RuntimeException("array not defined");
            }
            for (int row = 0; row < borderSet.values2.length; row++) {
                for (int col = 0; col < borderSet.values2[row].length; col++) {
                    borderSet.values2[row][col] = getRowSpanInfo().insertWithTolerance(index + borderSet.values2[row][col], 160);
                }
            }
            ((CrossTabFormat) component.customData).setBorderTop(borderSet.values2[0][0]);
            break;
        // Three levels are snapped, but no border value is written to the custom data.
        case 3:
            for (int row = 0; row < borderSet.values3.length; row++) {
                for (int col = 0; col < borderSet.values3[row].length; col++) {
                    for (int dep = 0; dep < borderSet.values3[row][col].length; dep++) {
                        borderSet.values3[row][col][dep] = getRowSpanInfo().insertWithTolerance(index + borderSet.values3[row][col][dep], 160);
                    }
                }
            }
            break;
        default:
            throw new RuntimeException("depth not supported: " + given.depth);
        }

        if (useGiven) {
            getHeaderElementMap().put(component, borderSet);
        } else {
            getFooterElementMap().put(component, borderSet);
        }
    }

    /**
     * Passes on only the two lowest style bits and maps the font name through resolveFontName; the
     * extra argument is ignored, and the font comes from the shared layout cache.
     */
    @Override
    public LayoutFont createLayout(String fontName, int styleFlags, int size, String extra) {
        int style = styleFlags & 3;
        String resolvedName = resolveFontName(fontName);
        return LayoutCacheProvider.getInstance().getLayoutCache().getFont(resolvedName, style, size, false);
    }

    /**
     * Reads the current element's border styles, colors and line width into borderValues, its row
     * paddings from its CrossTabFormat, and its back color into borderWidth. The current element
     * must implement BorderProperties and carry CrossTabFormat custom data.
     */
    private void loadBorderProperties() {
        BorderProperties properties = (BorderProperties) getCurrentElement();

        borderValues[0] = BorderRenderUtils.getLeftBorderStyle(properties);
        borderValues[1] = BorderRenderUtils.getTopBorderStyle(properties);
        borderValues[2] = BorderRenderUtils.getRightBorderStyle(properties);
        borderValues[3] = BorderRenderUtils.getBottomBorderStyle(properties);

        for (int side = 0; side < 4; side++) {
            // Colors are stored only for sides that have a style; sides without a line get -1.
            borderValues[side + 4] = borderValues[side] != 0 ? BorderRenderUtils.getForeColor(properties) : -1;
        }

        borderValues[8] = BorderRenderUtils.getLineWidth2(properties);

        cellTopPadding = ((CrossTabFormat) getCurrentElement().customData).getBorderBottom();
        cellBottomPadding = ((CrossTabFormat) getCurrentElement().customData).getBorderLeft();

        // borderWidth holds the back color here; writeElement replaces a -1 with defaultLineStyle.
        borderWidth = BorderRenderUtils.getBackColor(properties);
    }

    /**
     * Clears the pending runs and font ids, creating the id list on first use, then resets the
     * cell state.
     */
    private void resetTextState() {
        pendingText.setSize(0);
        if (fontIds != null) {
            fontIds.setSize(0);
        } else {
            fontIds = new IntList();
        }
        resetCellState();
    }

    /**
     * Lays an element out and renders it into cells. Returns the element's bottom y, or 0 when it
     * has no position or lays out to no height. Calls from cellRenderer.render arrive in
     * renderLayoutElement, which depends on the per-element state cleared at the start.
     */
    private int writeElement(Element element, int available, int kind, boolean forceMulti) throws ReportException {
        // These resets come before render, because renderLayoutElement checks inRow, mergeStart,
        // cellIndex and lastFontId on every chunk.
        inRow = false;
        mergeStart = -1;
        cellIndex = -1;
        lastFontId = -1;

        // An element without custom data has no cell position and is skipped; the log entry is
        // written only in debug mode.
        if (element.getCustomData() == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("element " + element.getType() + " Pos: " + Integer.toString(element.xPosition) + " , " + Integer.toString(element.y) + " , " + Integer.toString(element.getWidth()) + " , " + Integer.toString(element.getHeight()) + " is not positioned");
            }
            return 0;
        }

        setCurrentElement(element);
        loadBorderProperties();
        loadLayoutInfo();
        rowStarted = true;
        pendingParagraphBreaks = 0;
        pendingLineBreaks = 0;
        // Elements are handled as multi-line unless the layout is fixed and forceMulti is false.
        multiLine = !fixedLayout || forceMulti;

        if (borderWidth == -1) {
            borderWidth = defaultLineStyle;
        }

        accumulatedY = 0;
        lineHeight = 0;

        element.getHeight();

        boolean canGrow = element.isCanGrow();
        FormulaField canGrowFormula = element.getCanGrowFormula();
        int canGrowCount = element.getCanGrowCount();
        int height;
        if (cellTruncate) {
            height = cellRenderer.layout(element, available, true);
        } else if (RenderingHelper.canGrow(element) && element.getCanGrowCount() == 0) {
            height = cellRenderer.layout(element, available, true);
        } else {
            // lay out with unlimited growing to find where the element's rows break, then restore its settings
            boolean forceGrow = true;
            element.setCanGrow(true);
            element.setCanGrowFormula(null);
            element.setCanGrowCount(0);
            height = cellRenderer.layout(element, available, forceGrow);
            LineFitter[] fitters = cellRenderer.fitters;
            LineCountFitter collector = null;
            // Only the last LineCountFitter among the fitters is kept.
            for (int k = 0; k < fitters.length; k++) {
                LineFitter fitter = fitters[k];
                if (fitter instanceof LineCountFitter) {
                    collector = (LineCountFitter) fitter;
                }
            }

            // Without a line-counting fitter, mergeStart stays -1, meaning no limit on merged
            // lines.
            if (collector != null) {
                mergeStart = findRowBreak(canGrow, canGrowCount, collector, element.getHeight());
            }

            // The original settings are put back so the forced pass does not change the element
            // for later renders.
            element.setCanGrow(canGrow);
            element.setCanGrowFormula(canGrowFormula);
            element.setCanGrowCount(canGrowCount);
        }

        if (height > 0) {
            pendingFlush = true;

            resetCellState();
            cellRenderer.render(element);
            // Text was collected when the layout is fixed or the callbacks set a height; otherwise
            // only a span cell may remain to be closed.
            if (fixedLayout || accumulatedY != 0 || lineHeight != 0) {
                int rotation = ReportElementIo.resolveTextRotation((TextProperties) getCurrentElement());
                if (rotation == 0) {
                    // Unrotated text is measured from the cursor down to the gathered height: with
                    // baseOffset 0, y 100, accumulatedY 40 and cursorY 100, top is 40, so
                    // lineHeight becomes at least 40. Rotated text uses the full layout height
                    // instead.
                    int top = baseOffset + getCurrentElement().y + accumulatedY - cursorY;
                    if (lineHeight < top) {
                        lineHeight = top;
                    }
                } else {
                    int top = baseOffset + getCurrentElement().y + height - cursorY;
                    if (lineHeight < top) {
                        lineHeight = top;
                    }
                }

                // A field element (type 36) whose text interpretation is 3 and that left an image
                // in pendingImage is drawn as an image cell; the image is then cleared so it is
                // drawn only once.
                if (element.type == 36 && 3 == TextInterpretationUtil.resolveTextInterpretation((FieldElement) element, this) && pendingImage != null) {
                    int x = element.xPosition;
                    int y = element.y;
                    int width = element.getWidth();
                    element.getHeight();
                    drawImageCell(pendingImage, x, y, width, height, element, null, false, false);
                    pendingImage = null;
                    return element.y + height;
                }

                flushText(lastFont, true);
                if (rotation == 0) {
                    // Unrotated text can gather more height than the element has, so the larger of
                    // the two is used for the returned bottom.
                    height = Math.max(accumulatedY, element.getHeight());
                }
                return element.y + height;
            }

            // When a span cell exists for this element, its end line is moved to imageCount plus
            // the height. A span that ends on its start line covers nothing and is removed;
            // otherwise its borders are added.
            SpanCell span = findSpanCell(element, imageCount, 2);
            if (span != null) {
                span.endLine = findLayout(imageCount + element.getHeight(), 2);
                if (span.endLine != span.startLine) {
                    addElementBorders(span);
                } else {
                    removeCellByType(span, 2);
                }
            }

            return element.y + element.getHeight();
        }

        // An element that lays out to nothing still gets an empty cell when it has a non-blank
        // hyperlink.
        String linkUrl = RenderingHelper.getHyperlinkUrl(element);
        if (linkUrl != null && linkUrl.trim().length() == 0) {
            linkUrl = null;
        }
        if (linkUrl != null) {
            addEmptyCell(element.xPosition, element.y, element.getWidth(), height, element, null);
        }
        return 0;
    }

    @Override
    public void renderLayoutElement(LayoutElement element, int x, int y, int cellFlagValue) {
        switch (element.getElementType()) {
        case 1:
            TextChunk chunk = (TextChunk) element;
            LayoutFont layoutFont = chunk.getLayoutFont();
            StyledFontKey styledFont = chunk.getFont();
            int fontId = getFontId(layoutFont, styledFont.getColor(), styledFont.getStyle());
            String text = chunk.getText();

            // Empty chunks are dropped once a run is open; an empty chunk that comes before any
            // run still starts one with its font.
            if (text.length() == 0 && lastFontId != -1) {
                return;
            }

            boolean first = chunk.isFirst();

            // The first callback of an element fixes its cell range and cursor.
            if (!inRow) {
                initRowState();
            }

            // The first chunk after rendering starts, or the first chunk of a new merged cell,
            // sets the line height from its font. It is added as a new run without recording a
            // font id and without pending breaks.
            if (pendingFlush || first && mergedCell) {
                lineHeight = layoutFont.getAscent() + layoutFont.getDescent() + layoutFont.getLeading();
                lastFont = fontId;
                pendingFlush = false;
                // In "mergecells" mode, lines before mergeStart store their height in the current
                // line's entry.
                if ("mergecells".equals(layoutMode) && (mergeStart == -1 || cellIndex < mergeStart)) {
                    mergeHeights.set(mergeHeights.size() - 1, lineHeight);
                }
            } else {
                // Later chunks raise the line height to the tallest font seen on the line.
                if ("mergecells".equals(layoutMode)) {
                    int ascentSum = layoutFont.getAscent() + layoutFont.getDescent() + layoutFont.getLeading();
                    if (lineHeight < ascentSum) {
                        lineHeight = ascentSum;
                    }
                    if (mergeStart == -1 || cellIndex <= mergeStart) {
                        mergeHeights.set(mergeHeights.size() - 1, lineHeight);
                    }
                }

                // A chunk in the same font as the previous one is joined onto the last run instead
                // of starting a new run; continuation text goes in front only when a break marked
                // it.
                if (lastFontId != -1 && fontId == lastFontId) {
                    if (continuesPrevious && first && continuationText.length() > 0) {
                        text = continuationText + text;
                    }
                    if (multiLine) {
                        int size = pendingText.size();
                        if (size > 0) {
                            String prev = pendingText.elementAt(size - 1);
                            pendingText.setElementAt(prev + text, size - 1);
                        }
                    } else {
                        textBuffer.append(text);
                    }
                    return;
                }

                if (multiLine) {
                    fontIds.addElement(fontId);
                }

                // A one-character continuation goes in front instead of the pending breaks.
                // Otherwise the pending breaks become leading newlines: line breaks are prepended
                // first and paragraph breaks in front of them, so one of each before "x" gives
                // "\n\n\nx".
                if (first && continuesPrevious && continuationText.length() == 1) {
                    text = continuationText + text;
                } else {
                    while (pendingLineBreaks > 0) {
                        text = '\n' + text;
                        pendingLineBreaks--;
                    }
                    while (pendingParagraphBreaks > 0) {
                        text = "\n\n" + text;
                        pendingParagraphBreaks--;
                    }
                }
            }

            if (multiLine) {
                pendingText.addElement(text);
            } else {
                // Single-line cells pass carriage returns, line feeds and tabs (codes 13, 10 and
                // 9) through escapeText before appending.
                if (text.indexOf(13) != -1 || text.indexOf(10) != -1 || text.indexOf(9) != -1) {
                    text = escapeText(text);
                }
                textBuffer.append(text);
            }

            lastFontId = fontId;
            break;
        case 2:
            if (!inRow) {
                initRowState();
            }

            ParagraphBreak breakElem = (ParagraphBreak) element;
            // The break's properties are kept for the chunks that follow it.
            startsRow = breakElem.isKeepTogether();
            continuesPrevious = breakElem.isFirstOfSection();
            continuationText = breakElem.getText();
            hasNewline = breakElem.isSingleBreak();
            cellIndex++;
            mergedCell = false;
            // In "multicells" mode each break up to mergeStart begins a new cell. Otherwise a
            // layout that is not fixed, with unrotated text, does the same unless the break
            // continues the previous section.
            if ("multicells".equals(layoutMode) && (mergeStart == -1 || cellIndex <= mergeStart)) {
                mergedCell = true;
            } else if (!fixedLayout && (!continuesPrevious && ReportElementIo.resolveTextRotation((TextProperties) getCurrentElement()) == 0) && (mergeStart == -1 || cellIndex <= mergeStart)) {
                mergedCell = true;
            }

            // A break that keeps together sets the cell kind, and a merged-cell break first
            // flushes the collected text; either way the collected runs and merge heights are
            // cleared.
            if (startsRow || mergedCell) {
                if (startsRow) {
                    cellKind = multiLine ? 51 : 11;
                } else {
                    flushText(lastFont, false);
                    rowStarted = false;
                }
                if ("mergecells".equals(layoutMode)) {
                    mergeHeights.clear();
                    mergeCount = 0;
                }
                resetTextState();
                lastFontId = -1;
            }

            // Each break within the merge limit opens a new line entry for later chunks to fill.
            if ("mergecells".equals(layoutMode) && (mergeStart == -1 || cellIndex <= mergeStart)) {
                mergeCount++;
                mergeHeights.add(ZERO);
            }

            // A break that neither starts a cell nor continues text becomes one newline for a
            // single break or two for a paragraph break. They are held as pending in multi-line
            // mode and appended at once otherwise.
            if (!startsRow && !mergedCell && !continuesPrevious) {
                if (breakElem.isSingleBreak()) {
                    if (multiLine) {
                        pendingLineBreaks++;
                    } else {
                        if (textBuffer == null) {
                            textBuffer = new java.lang.StringBuilder();
                        }
                        textBuffer.append('\n');
                    }
                } else {
                    if (multiLine) {
                        pendingParagraphBreaks++;
                    } else {
                        if (textBuffer == null) {
                            textBuffer = new java.lang.StringBuilder();
                        }
                        textBuffer.append('\n').append('\n');
                    }
                    hasNewline = true;
                }
                lastFontId = -1;
            }

            // In "singlecell" mode the passed flag is ignored and cellFlag is 0.
            cellFlag = "singlecell".equals(layoutMode) ? 0 : cellFlagValue;
            break;
        case 6:
            Image image = ((ImageElement) element).getImage();
            // Image sizes are multiplied by 15 into the unit the names call twips. The left
            // position adds the column and horizontal offsets; the top adds the page and section
            // offsets and the height: y 100, page y 2000, section offset 0 and height 10 give 100
            // + 2000 + 150 = 2250.
            int widthTwips = ((ImageElement) element).getWidth() * 15;
            int heightTwips = ((ImageElement) element).getHeight() * 15;
            int topPos = y + (getCurrentPageY() + sectionOffset + heightTwips);
            drawImageCell(image, x + (getCurrentColumnY() + horizontalOffset), topPos, widthTwips, heightTwips, getCurrentElement(), RenderingHelper.getToolTipsText(getCurrentElement()), true, false);
            lastFontId = -1;
            break;
        default:
            lastFontId = -1;
        }
    }

    /**
     * Sets colIndex, rowCount2 and endRow for the current element and puts the cursor at its top.
     * With layout info, colIndex comes from the header set and endRow from the footer set:
     * colIndex 4 and endRow 7 give rowCount2 2, and a negative count is raised to 0. Without
     * layout info the paddings are used, so 3 and 2 give endRow 6.
     */
    private void initRowState() {
        if (cellLayout != null) {
            colIndex = cellLayout.lookup(currentRow, currentColumn, columnIndex);

            CellBorderSet layoutSet = getFooterElementMap().get(getCurrentElement());
            if (layoutSet != null) {
                endRow = layoutSet.lookup(currentRow, currentColumn, columnIndex);
                rowCount2 = endRow - colIndex - 1;
            }

            if (rowCount2 < 0) {
                rowCount2 = 0;
            }
        } else {
            colIndex = cellTopPadding;
            rowCount2 = cellBottomPadding;
            endRow = colIndex + rowCount2 + 1;
        }
        cursorY = getCurrentElement().y + baseOffset;
        inRow = true;
    }

    /**
     * Turns tabs into spaces and each line break into '\n', reusing one buffer across calls. A
     * "\r\n" or "\n\r" pair counts as one break, while repeated equal characters each count:
     * "a\r\nb" gives "a\nb", and "a\n\nb" keeps both newlines.
     */
    String escapeText(String text) {
        if (escapeBuffer == null) {
            escapeBuffer = new StringBuilder();
        }
        escapeBuffer.setLength(0);
        int sawBreak = 0;
        int count = 0;
        char current = ' ';

        for (int idx = 0; idx < text.length(); idx++) {
            char previous = current;
            current = text.charAt(idx);

            int appendNewline;
            switch (current) {
            // A tab becomes a space and falls through into the default branch, which appends it
            // like any other character.
            case '\t':
                current = ' ';
            default:
                sawBreak = 0;
                appendNewline = 0;
                escapeBuffer.append(current);
                break;
            case '\n':
            case '\r':
                // The second character of a mixed pair is skipped and sawBreak cleared, so a third
                // break character counts again.
                if (sawBreak != 0) {
                    if (previous == '\r' || previous == '\n') {
                        if (previous != current) {
                            sawBreak = 0;
                            continue;
                        }
                    }
                } else {
                    sawBreak = 1;
                }
                appendNewline = 1;
                break;
            }

            if (appendNewline != 0) {
                escapeBuffer.append('\n');
            }
        }

        return escapeBuffer.toString();
    }

    /**
     * Sub renderers forward to the main renderer so all elements share one font table. Style bit 4
     * becomes the italic value, bit 8 the boolean flag, and the two lowest bits are passed
     * separately.
     */
    private int getFontId(LayoutFont font, int color, int style) {
        if (id != 0) {
            return ((ExcelRenderer) getMainRenderer()).getFontId(font, color, style);
        }

        int italic = (style & 4) != 0 ? 1 : 0;
        return getCellModel().findOrAddFont(color, font.getName(), italic, (style & 8) != 0, style & 3, font.getSize());
    }

    /**
     * Adds a level of column starts spaced by the cross tab width: width 1000, xPosition 100 and
     * tab width 300 give count 3 and the starts offset, offset + 300, offset + 600 and offset +
     * 900. When width is below the tab width, only a warning is logged and no level is added.
     * applyArrayValues passes its offset as width and its index as offset.
     */
    private void applyCrossTabWidths(CrossTab tab, int width, CellBorderSet set, int offset) {
        int tabWidth = getCrossTabWidth(tab);
        if (width < tabWidth) {
            BaseUtils.warning("crosstab width > max width: " + tabWidth + " : " + width);
            return;
        } else {
            int count = (width - tab.xPosition) / tabWidth;
            int[] columns = new int[count + 1];
            for (int k = 0; k < count + 1; k++) {
                columns[k] = offset + tabWidth * k;
            }

            set.addLevel(columns, true);
        }
    }

    /**
     * Takes the current element's entry from the header map, or null when there is none.
     */
    private void loadLayoutInfo() {
        cellLayout = getLayoutInfo(getCurrentElement(), true);
    }

    /**
     * Reads the header map when header is true and the footer map otherwise; returns null when the
     * chosen map does not exist.
     */
    private CellBorderSet getLayoutInfo(Object key, boolean header) {
        if (header) {
            if (getHeaderElementMap() == null) {
                return null;
            }
            return (CellBorderSet) getHeaderElementMap().get(key);
        } else if (getFooterElementMap() == null) {
            return null;
        }

        return (CellBorderSet) getFooterElementMap().get(key);
    }
}
