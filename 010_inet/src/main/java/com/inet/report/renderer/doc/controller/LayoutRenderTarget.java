package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.ElementWriterHelper;
import com.inet.report.FieldRegistry;
import com.inet.report.Line;
import com.inet.report.ReportElementIo;
import com.inet.report.ReportException;
import com.inet.report.ReportStartup;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.TextLineLayout;
import com.inet.report.TextProperties;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.base.LineElementEntry;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.base.RenderItem;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.EditableSink;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.Position;

/**
 * RenderTarget that arranges the report elements into text lines for an editable document (EditableSink).
 */
class LayoutRenderTarget extends RenderTarget {

    /**
     * A text line collecting the elements placed at one vertical position.
     */
    static class TextLine implements Position {

        /**
         * Offset of the line bottom; the top is y - height, see getY. Lines are sorted by this
         * value.
         */
        private int y;

        private int height;

        /**
         * Text runs kept in ascending x order by getOrCreateCell, at most one run per x.
         */
        private ArrayList<ElementRun> cells = new ArrayList<ElementRun>();

        /**
         * Non-text operations of the line, written before the runs. Null until the first addItem.
         */
        private ArrayList<Operation> items;

        private LayoutFont font;

        private boolean special;

        /**
         * Creates a new instance.
         * 
         * @param offset in line-space
         * @param height of the line
         */
        TextLine(int offset, int height) {
            this.y = offset;
            this.height = height;
            // Only the constructor checks the height; setFont and finishLine may change it later.
            if (height <= 0) {
                throw new IllegalStateException("height: " + height);
            }
        }

        /**
         * The first font is always taken. Later fonts replace it only when taller than the current
         * line height, which starts as the constructor height.
         */
        void setFont(int height, @Nonnull LayoutFont font) {
            if (this.font == null || height > this.height) {
                this.font = font;
                this.height = height;
            }
        }

        /**
         * @return the font
         */
        @Nullable
        LayoutFont getFont() {
            return font;
        }

        /**
         * Adds an element of the line.
         * 
         * @param item to add
         */
        void addItem(@Nonnull Operation item) {
            if (items == null) {
                items = new ArrayList<Operation>();
            }
            items.add(item);
        }

        void flushItems(OperationStack output) {
            if (items != null) {
                output.addAll(items);
            }
        }

        /**
         * @see Position#getOffset()
         */
        @Override
        public int getOffset() {
            return y;
        }

        /**
         * Finishes a line by adjusting its height.
         */
        void finishLine() {
            // Re-anchors the line at the y of the last positioned element (the last in the list,
            // not the largest) and keeps the top at old offset minus font height. Example: offset
            // 1000, last element y 1300, font height 240 gives height 540 and offset 1300, so the
            // top is 760.
            int maxY = 0;
            for (Operation item : items) {
                if (item instanceof PositionedElement) {
                    PositionedElement pe = (PositionedElement)item;
                    // Without a font from setFont, the first text chunk (type 1) supplies it.
                    if (font == null && pe.getElement().getElementType() == 1) {
                        font = ((TextChunk)pe.getElement()).getLayoutFont();
                    }
                    maxY = pe.getY();
                }
            }
            int fontHeight = font != null ? font.getAscent() + font.getDescent() + font.getLeading() : 240;
            height = maxY - this.y + fontHeight;
            this.y = maxY;
        }

        float overlapRatio(int otherY, int otherHeight) {
            // Special lines report no overlap, so findOrCreateLine never joins them by overlap.
            if (special) {
                return 0;
            }
            // Overlap of [otherY - otherHeight, otherY] with [y - height, y], as a fraction of the
            // other span. Example: line 1000/240 spans 760..1000 and other 900/200 spans 700..900;
            // the overlap is 140, giving 0.7.
            int otherTop = otherY - otherHeight;
            int top = otherTop;
            int bottom = y - this.height;
            int maxTop = Math.max(top, bottom);
            int minBottom = Math.min(otherY, y);
            int overlap = minBottom - maxTop;
            return overlap < 0 ? 0 : overlap / (float)otherHeight;
        }

        /**
         * Marks a line element as special.
         * Special lines do never overlap any other line.
         */
        public void markSpecial() {
            special = true;
        }

        public ArrayList<ElementRun> getCells() {
            return cells;
        }

        /**
         * Returns the run at exactly x or inserts a new one in x order; alignment only applies to
         * a new run.
         */
        ElementRun getOrCreateCell(int x, int alignment) {
            int i = binarySearchOffset(cells, x);
            if (i >= 0) {
                return cells.get(i);
            }
            ElementRun elementRun = new ElementRun(x, alignment);
            cells.add(-i - 1, elementRun);
            return elementRun;
        }

        /**
         * @return the y coordinate of the line top
         */
        public int getY() {
            return y - height;
        }

        /**
         * @return the height of the line
         */
        public int getHeight() {
            return height;
        }
    }

    /**
     * A layout element with its document position. Its offset is x. Writing forwards only the
     * element and alignment; x and y serve only for placement.
     */
    static class PositionedElement extends EditableOperation implements Position {
        private LayoutElement element;

        private int x;

        private int y;

        private int alignment;

        /**
         * Creates a new instance.
         * 
         * @param element the element to draw
         * @param x the left document-offset to align the element on
         * @param y the top document-offset to align the baseline on
         * @param alignment the alignment
         */
        PositionedElement(@Nonnull LayoutElement element, int x, int y, int alignment) {
            super();
            this.element = element;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        /**
         * @see Position#getOffset()
         */
        @Override
        public int getOffset() {
            return x;
        }

        LayoutElement getElement() {
            return element;
        }

        @Override
        void writeTo(@Nonnull EditableSink sink) throws ReportException {
            sink.renderElement(element, alignment);
        }

        /**
         * @return the vertical document-offset
         */
        public int getY() {
            return y;
        }
    }

    static class LineBreak extends EditableOperation {
        /**
         * Stateless, so one instance is shared by all lines.
         */
        static final LineBreak INSTANCE = new LineBreak();

        @Override
        void writeTo(@Nonnull EditableSink sink) throws ReportException {
            sink.finishElement();
        }
    }

    /**
     * A horizontal anchor inside a line. Writing it only moves the sink offset; drawRow writes its
     * items right after it.
     */
    static class ElementRun extends EditableOperation implements Position {

        private int x;
        private int alignment;
        private ArrayList<PositionedElement> items = new ArrayList<>();

        ElementRun(int x, int alignment) {
            this.x = x;
            this.alignment = alignment;
        }

        @Override
        public int getOffset() {
            return x;
        }

        @Override
        void writeTo(@Nonnull EditableSink sink) throws ReportException {
            sink.setOffset(x, this.alignment);
        }

        void addItem(PositionedElement item) {
            items.add(item);
        }

        ArrayList<PositionedElement> getItems() {
            return items;
        }

    }

    /**
     * Has no width, descent or leading, so its height equals its size. Used for spacing lines when
     * no real font is known.
     */
    static class PlaceholderFont extends LayoutFont {

        PlaceholderFont(int size) {
            super("SansSerif", 0, size);
        }

        @Override
        public int charWidth(char ch) {
            return 0;
        }

        @Override
        public int getDescent() {
            return 0;
        }

        @Override
        public int getLeading() {
            return 0;
        }

        @Override
        public int complexStringWidth(String textString) {
            return 0;
        }

        @Override
        public int getAscent() {
            return getSize();
        }

    }

    /**
     * Sections of the report.
     */
    private final DocumentRenderer source;

    /**
     * Sorted ascending by line offset; binarySearchOffset depends on this order.
     */
    private final ArrayList<TextLine> lines = new ArrayList<TextLine>();

    private final ElementWriterHelper layoutEngine;

    private OperationStack output;

    /**
     * Output index at the start of the current cell. finishPage truncates back to it, and
     * beginLayout only moves tables written after it.
     */
    private int outputStart;

    private int cellX;

    private int cellRight;

    private int cellTextX;

    private int alignment;

    /**
     * Bottom offset of the last line written by drawRow, less the row margin. The gap before the
     * next line is measured from it.
     */
    private int lineOffset;

    private LayoutFont defaultFont;

    private int offsetX;

    private int offsetY;

    private boolean inSubreport;

    /**
     * True between beginPage and beginLayout. Charts and images then go straight to the output
     * instead of into lines.
     */
    private boolean deferring;

    private TextLine activeLine;

    /**
     * Count of open list chunks in the active line; the line closes when it returns to 0.
     */
    private int nestingDepth;

    /**
     * Height of the last line written. 0 or less means none yet, and 240 is used instead.
     */
    private int maxLineHeight;

    /**
     * Creates a new instance.
     * 
     * @param source the sections of the report
     */
    LayoutRenderTarget(DocumentRenderer source) {
        this.source = source;
        this.layoutEngine = ElementWriterHelper.create(source, new TextLineLayout(false, false));
        // Changes the report itself before any layout: rotation and glyph orientation are cleared
        // in every section.
        processSections(source);
    }

    /**
     * Clears text rotation and glyph orientation in the document to make it draw correct line by line.
     */
    private static void processSections(FieldRegistry engine) {
        ArrayList<Section> sections = engine.getSections();
        int sectionCount = sections.size();
        for (int i = 0; i < sectionCount; i++) {
            processSection(sections.get(i));
        }
    }

    private static void processSection(Section section) {
        int elementCount = section.getReportElementsCount();
        for (int i = 0; i < elementCount; i++) {
            Element element = section.getReportElement(i);
            if (element instanceof TextProperties) {
                TextProperties cct = (TextProperties)element;
                cct.setTextRotation(0);
                cct.setTextRotationFormula(null);
                cct.setGlyphOrientation(0);
                cct.setGlyphOrientationFormula(null);
            }
            switch (element.getType()) {
                case 39: // subreport
                    Subreport subreport = (Subreport)element;
                    // Recurses into the subreport's own sections, so nested subreports at any
                    // depth are cleared too.
                    FieldRegistry subSummary = ReportStartup.getEngineData(subreport.getEngine());
                    processSections(subSummary);
                    break;
            }
        }
    }

    @Override
    void pushOperation(@Nonnull OperationStack output) {
        this.output = output;
    }

    @Override
    void popOperation() {
        // do nothing
    }

    @Override
    void addElement(RenderElementRef ref) {
        // nothing to do
    }

    @Override
    void appendElement(RenderElementRef ref) {
        // nothing to do
    }

    @Override
    void drawSpan(int sectionOffset, int windowTop, int windowBottom) {
        // nothing to do
    }

    @Override
    void flush() {
        // nothing to do
    }

    /**
     * Drops all output since drawCell recorded outputStart. Lines already collected stay.
     */
    @Override
    void finishPage() {
        // remove all output since the last cell start
        output.removeFromIndex(outputStart);
    }

    @Override
    void finishLayout() {
        // nothing to do
    }

    /**
     * @see RenderTarget#drawCell(RenderCell, int)
     */
    @Override
    void drawCell(RenderCell cell, int row) {
        // remember transaction start
        outputStart = output.size();
    }

    /**
     * @see RenderTarget#drawCellRange(RenderCell, int, int)
     */
    @Override
    void drawCellRange(RenderCell cell, int row, int colSpan) {
        // do nothing
    }

    /**
     * Writes the collected lines to the output. Inside a subreport only the vertical offset is moved.
     */
    @Override
    void drawRow(RenderCell cell, int margin) {
        // An open list line must get its final height before the lines are written.
        if (activeLine != null) {
            activeLine.finishLine();
            activeLine = null;
        }
        if (!inSubreport) {
            for (int i = 0; i < lines.size(); i++) {
                TextLine line = lines.get(i);
                // Gap between this line's top and the bottom of the previous line.
                int lineY = line.getY() - lineOffset;
                int lineHeight = line.getHeight();
                addSpacing(lineY, lineHeight, line.getFont());
                // Write order per line: spacing, the line's own items, each run followed by its
                // elements, then a break.
                line.flushItems(output);
                for (ElementRun elementRun : line.getCells()) {
                    output.add(elementRun); // offset change
                    ArrayList<PositionedElement> items = elementRun.getItems();
                    output.addAll(items);
                }
                output.add(LineBreak.INSTANCE);
                lineOffset = line.getOffset();
            }
            // Subtracting the margin puts it into the next row's first gap. Example: last offset
            // 2000 and margin 100 give 1900, so a next top of 2300 yields a gap of 400.
            lineOffset -= margin;
            lines.clear();
        } else {
            // Inside a subreport the lines are kept for the enclosing row; only the vertical
            // offset moves.
            this.offsetY += margin;
        }
    }

    /**
     * Adds empty lines to the output while the vertical gap is larger than half a line.
     * 
     * @param y the vertical gap before the line
     * @param lineY the height of the line
     * @param font the font of the line, may be null
     */
    private void addSpacing(int y, int lineY, LayoutFont font) {
        if (maxLineHeight<=0) {
            maxLineHeight = 240;
        }
        // The placeholder height is capped by the previous line height.
        int height = Math.min(lineY, maxLineHeight);
        if (font == null) {
            font = defaultFont != null ? defaultFont : new PlaceholderFont(height);
        }
        int fontHeight = font.getAscent() + font.getDescent() + font.getLeading();
        // The shorter of the line font and the remembered font is used, so defaultFont never grows
        // once set.
        if (defaultFont != null) {
            int defaultFontHeight = defaultFont.getAscent() + defaultFont.getDescent() + defaultFont.getLeading();
            if (defaultFontHeight < fontHeight) {
                font = defaultFont;
                fontHeight = defaultFontHeight;
            }
        }
        // One empty line per font height while more than half a line remains. Example: gap 600,
        // font height 240 gives two lines (600, then 360; 120 stops).
        while (y > fontHeight / 2) {
            // no need to have colors or the like in the spacing text -> use fixed preset
            output.add(new PositionedElement(new TextChunk("", new StyledFontKey(font, 0, 0)), 0, 0, 0));
            output.add(LineBreak.INSTANCE);
            y -= fontHeight;
        }
        // Remembered for the next call's cap and font choice.
        maxLineHeight = lineY;
        defaultFont = font;
    }

    /**
     * @see RenderTarget#beginPage()
     */
    @Override
    void beginPage() {
        deferring = true;
    }

    @Override
    void beginLayout() {
        deferring = false;
        // move each table written since the cell start into its own line
        int ix = output.lastIndexOfOperation(StartTableOp.class);
        // Works from the last table backwards. When no table is found the index falls below
        // outputStart and the loop stops.
        while (ix >= outputStart) {
            StartTableOp startTableOp = (StartTableOp)output.get(ix);
            int top = startTableOp.getY();
            int[] rowHeights = startTableOp.getRowHeights();
            int height = 0;
            for (int rh : rowHeights) {
                height += rh;
            }
            // Bottom of the table. Example: top 1000 with rows 200 and 300 gives offset 1500 and
            // height 500.
            int offset = top + height;
            // put the table run into a line, this is sorted into the List lines as if it is one
            TextLine tr = createLine(offset, height);
            // From here on the position comes from the line the table is sorted into.
            startTableOp.setY(0);
            for (int i = ix; i < output.size(); i++) {
                tr.addItem(output.get(i));
            }
            // After the copy the table and all later ops leave the output, so the next search
            // finds an earlier table.
            output.removeFromIndex(ix);
            ix = output.lastIndexOfOperation(StartTableOp.class);
        }
    }

    /**
     * @see RenderTarget#drawLineElement(int, int, int, int, AbstractLineElement, boolean)
     */
    @Override
    void drawLineElement(int x, int y, int width, int height, AbstractLineElement line, boolean rtl) {
    }

    /**
     * @see RenderTarget#drawAbstractLine(LineElementEntry, int, int, int, int, AbstractLineElement)
     */
    @Override
    void drawAbstractLine(@Nonnull LineElementEntry mapIndex, int x, int y, int width, int height,
            @Nonnull AbstractLineElement line) throws ReportException {
    }

    /**
     * @see RenderTarget#drawLine(int, int, int, int, Line, boolean)
     */
    @Override
    void drawLine(int x, int y, int x2, int y2, @Nonnull Line line, boolean revDraw) {
    }

    /**
     * Remembers the position of the subreport as offset for the following elements.
     * 
     * @see RenderTarget#drawSubreport(Subreport)
     */
    @Override
    void drawSubreport(Subreport subreport) {
        this.offsetX = subreport.getX();
        this.offsetY = subreport.getY();
        inSubreport = true;
    }

    @Override
    void skipHeight(int height) {
        this.offsetY = 0;
        this.offsetX = 0;
        this.inSubreport = false;
    }

    @Override
    void endTable() {
        this.offsetY = 0;
        this.offsetX = 0;
        this.inSubreport = false;
    }

    @Override
    int layoutElement(RenderItem<? extends Element> item, int width, LayoutContext table) throws ReportException {
        // in all cases we have to flush any active line
        if (activeLine != null) {
            activeLine.finishLine();
            activeLine = null;
        }
        // With a table, the element's output is enclosed between the table context and an end-cell
        // operation.
        if (table != null) {
            output.add(table);
        }
        Element element = item.getElement();
        int usedWidth = layoutEngine.layout(element, width, true);
        if (usedWidth > 0) {
            cellX = element.getX();
            cellRight = cellX + element.getWidth();
            int ix = output.size();
            layoutEngine.release(element);
            // A part is moved into a line only when release added exactly one operation and that
            // operation is a RenderPart.
            Operation op = ix == output.size() - 1 ? output.get(ix) : null;
            if (op instanceof RenderPart) {
                addElementPart((RenderPart)op, element, usedWidth);
            }
        }
        if (table != null) {
            output.add(EndCellOperation.INSTANCE);
        }
        return usedWidth;
    }

    @Override
    void addElementPart(@Nonnull RenderPart part, @Nonnull Element element, int usedWidth) {
        // The element must implement BorderProperties; otherwise this cast fails.
        DocStyle style = source.getCellStyle((BorderProperties)element);
        int textRotation;
        if (element instanceof TextProperties) {
            textRotation = ReportElementIo.resolveTextRotation((TextProperties)element);
        } else {
            textRotation = 0;
        }
        TextLine tr = findOrCreateLine(element.getY(), 240);
        int top = tr.getY();
        // The vertical position passed in is relative to the line top.
        part.init(element.getX() + offsetX, element.getY() - top + offsetY, element.getWidth(), usedWidth, style,
                textRotation, null, null);
        // Requires the part to be the last output operation.
        output.remove(output.size() - 1); // remove the element part from the output
        tr.addItem(part);
    }

    @Override
    int layoutBlock(RenderContext laidout, int width, LayoutContext table) throws ReportException {
        return layoutElement((RenderItem)laidout, width, table);
    }

    /**
     * Places a layout element into the collected lines, or directly into the output while deferring.
     * 
     * @see RenderTarget#drawChart(LayoutElement, int, int, int)
     */
    @Override
    void drawChart(@Nonnull LayoutElement chart, int referenceX, int referenceY, int alignment) {
        // While deferring there is no line sorting, only the subreport offset.
        if (deferring) {
            output.add(new PositionedElement(chart, referenceX + offsetX, referenceY + offsetY, alignment));
            return;
        }
        switch (chart.getElementType()) {
            case 1: // text
                // Text inside an open list goes into the list line unchanged.
                if (activeLine != null) {
                    activeLine.addItem(new PositionedElement(chart, referenceX + offsetX, referenceY + offsetY,
                            alignment));
                    break;
                }
                TextChunk chunk = (TextChunk)chart;
                LayoutFont layoutFont = chunk.getLayoutFont();
                int height = layoutFont.getAscent() + layoutFont.getDescent() + layoutFont.getLeading();
                TextLine line = findOrCreateLine(referenceY, height);
                line.setFont(height, layoutFont);
                // Text runs anchor at cellTextX, which the last new-line chunk set.
                ElementRun elementRun = line.getOrCreateCell(this.cellTextX, this.alignment);
                elementRun.addItem(new PositionedElement(chunk, referenceX + offsetX, referenceY + offsetY, alignment));
                break;
            case 2: // new line
                if (activeLine != null) {
                    activeLine.addItem(LineBreak.INSTANCE);
                } else {
                    this.alignment = alignment;
                    // 2 anchors at the cell middle, 3 at its right edge, 0, 1 and 4 at its left
                    // edge. Other values keep the previous x.
                    switch (this.alignment) {
                        case 0:
                        case 1:
                        case 4:
                            this.cellTextX = this.cellX+offsetX;
                            break;
                        case 2:
                            this.cellTextX = (cellX + cellRight) / 2 + offsetX;
                            break;
                        case 3:
                            this.cellTextX = cellRight + offsetX;
                            break;
                    }
                }
                break;
            default:
                // Without an active line only list chunks (type 4) open one; other types are
                // dropped.
                if (activeLine == null) {
                    if (chart.getElementType() != 4) {
                        return;
                    }
                    // Height is capped at referenceY so the line top is not above the subreport
                    // offset.
                    activeLine = createLine(referenceY, Math.min(referenceY, maxLineHeight<=0 ? 240 : maxLineHeight));
                    activeLine.addItem(new ElementRun(referenceX + offsetX, alignment));
                }
                activeLine.addItem(new PositionedElement(chart, referenceX + offsetX, referenceY + offsetY, alignment));
                // Begin and end chunks nest. Example: begin, begin, end, end closes the line only
                // at the last end.
                if (chart.getElementType() == 4) {
                    if (((ListChunk)chart).isBeginning()) {
                        nestingDepth++;
                    } else {
                        if (--nestingDepth == 0) {
                            activeLine.finishLine();
                            activeLine = null;
                        }
                    }
                }
        }
    }

    /**
     * Draws an image. The coordinates of the given size parameter are relative to the scope offset.
     * 
     * @see RenderTarget#drawImage(Image, byte[], String, HashMap, Rectangle, Rectangle, DocStyle, String, String)
     */
    @Override
    void drawImage(Image image, byte[] imageData, String resourceRef, HashMap<String, byte[]> svgImages, Rectangle loc,
            Rectangle size, DocStyle style, String hotLink, String tooltip) {
        ImageElement ie = new ImageElement(image, imageData, resourceRef, svgImages, size, size, style, hotLink, tooltip);
        if (deferring) {
            output.add(ie);
        } else {
            // Looks for a line covering the 240 units starting at size.y.
            TextLine line = findOrCreateLine(size.y + 240, 240);
            // Modifies the caller's rectangle, making y relative to the line top.
            size.x += offsetX;
            size.y -= line.getY() - offsetY;
            line.addItem(ie);
        }
    }

    @Override
    RenderPart createGraphicsPart(int x, int y, int width, int height, DocStyle style, BufferedGraphics2D bufferedG,
            String hotLink, String tooltip) {
        // Same band search as drawImage; y becomes relative to the line top.
        TextLine line = findOrCreateLine(y + 240, 240);
        y -= line.getY() - offsetY;
        RenderPart part = new RenderPart(x + offsetX, y, width, height, style, bufferedG, hotLink, tooltip);
        line.addItem(part);
        return part;
    }

    @Override
    void drawText(int x, int y, int width, int height, String text, String hotLink) {
        // nothing to do
    }

    /**
     * Always inserts a new special line, even next to one with the same offset.
     */
    TextLine createLine(int y, int height) {
        y+=offsetY;
        TextLine line;
        int ix = binarySearchOffset(lines, y);
        if (ix<0) {
            // not found
            ix = -ix - 1;
        }
        line = new TextLine(y, height);
        line.markSpecial();
        lines.add(ix, line);
        return line;
    }

    /**
     *
     * Searches for a line with a large overlapping.
     * If no line is found, a new line is created.
     *
     * @param y the y of the searched line
     * @param height of the line
     * @return the line
     */
    @Nonnull
    TextLine findOrCreateLine(int y, int height) {
        y += offsetY;
        TextLine line;
        TextLine lowerLine;
        TextLine upperLine;
        float lowerRatio;
        float upperRatio;
        int ix = binarySearchOffset(lines, y); // returns the lines with the same y or base the insert position on
        // An exact offset match is returned even if that line is special.
        if (ix >= 0) {
            // found the exact line
            return lines.get(ix);
        }
        ix = -ix - 1;
        lowerLine = null;
        if (ix < lines.size()) {
            lowerLine = lines.get(ix);
            lowerRatio = lowerLine.overlapRatio(y, height);
        } else {
            lowerRatio = 0;
        }
        upperLine = null;
        if (ix > 0 && ix <= lines.size()) {
            upperLine = lines.get(ix - 1);
            upperRatio = upperLine.overlapRatio(y, height);
        } else {
            upperRatio = 0;
        }
        // Below takes precedence over above when both overlap more than half.
        if (lowerRatio > 0.5f) {
            return lowerLine;
        }
        if (upperRatio > 0.5f) {
            return upperLine;
        }
        // create a appropriate line
        line = new TextLine(y, height);
        lines.add(ix, line); // insert at position ix
        return line;
    }

    /**
     * Searches for a position in the given List for the given offset.
     * 
     * @param elements List to search
     * @param offset the offset to search for
     * @return if positive the element index of the offset, else -(insert index) - 1
     * @see Arrays#binarySearch(Object[], Object)
     */
    static final int binarySearchOffset(List<? extends Position> elements, int offset) {
        // The list must be sorted ascending by getOffset. With duplicates, any matching index may
        // be returned.
        int low = 0;
        int high = elements.size() - 1;

        while (low <= high) {
            // Unsigned shift keeps the midpoint correct even if low + high overflows.
            int mid = (low + high) >>> 1;
            Position midVal = elements.get(mid);
            int cmp = midVal.getOffset();

            if (cmp < offset)
                low = mid + 1;
            else if (cmp > offset)
                high = mid - 1;
            else
                return mid; // key found
        }
        // An empty list yields -1, which is insert position 0.
        return -(low + 1); // key not found.
    }

}
