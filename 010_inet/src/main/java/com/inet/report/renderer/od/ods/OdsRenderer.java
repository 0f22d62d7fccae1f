/*
 * Turns the stream of layout calls made while a report is drawn (bands, containers, subreports,
 * text boxes, tables, lines, images and typed values) into cells, merges, borders and row groups
 * of an ODS spreadsheet. The renderer creates each sheet through the shared OdsXmlWriter and
 * writes every band through a SheetWriter. Element coordinates arrive relative to their parent; a
 * stack of translations turns them into band-absolute positions. A small state machine (lastEvent
 * plus a transition table) rejects out-of-order calls. In the single-cell layouts, text boxes are
 * queued and opened only when content arrives, and they are split at paragraph breaks.
 * startDocument must run before the first band.
 */
package com.inet.report.renderer.od.ods;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.ParagraphBreak;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.BooleanFormat;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeFormat2;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.doc.StyledSink;
import com.inet.report.renderer.doc.TimeFormatSettings;
import com.inet.report.renderer.doc.ValueSink;
import com.inet.report.renderer.od.ValueFormatter;
import com.inet.report.renderer.od.ods.CellAlignment.VerticalAlign;
import com.inet.report.renderer.od.ods.CellStyle.BorderLine;
import com.inet.report.renderer.od.ods.CellStyle.BorderType;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.sql.Date;
import java.sql.Time;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Generate ODS files
 */
class OdsRenderer implements StyledSink, ValueSink {

    /**
     * Maps a previous event to the set of events allowed to follow it. Events with no entry impose
     * no constraint, because checkTransition skips the check when the lookup returns null. Only
     * the six start events given sets in the static block restrict what comes next.
     */
    private static final Map<DrawEvent, Set<DrawEvent>> transitions;

    /**
     * States recorded in lastEvent after each drawing call. NONE is the initial state and has no
     * transition entry, so any first call is accepted.
     */
    enum DrawEvent {
        NONE, START_CONTAINER, END_CONTAINER, START_SUBREPORT, END_SUBREPORT, START_TEXT_BOX, END_TEXTBOX, START_TABLE, END_TABLE, START_ROW, END_ROW, START_CELL, END_CELL, START_GROUP_TREE, START_GROUP, DRAW_LINE, DRAW_IMAGE, DRAW_VALUE, CREATE_GRAPHICS, END_DOCUMENT
    }

    /**
     * Supplies the settings read in startDocument, creates sheets, and creates and registers the
     * font, text, number, date, time and boolean styles.
     */
    final private OdsXmlWriter context;

    /**
     * Sheet that receives new bands. startGroup replaces it when each first-level group gets its
     * own sheet; the switch takes effect at the next startBand.
     */
    private OdsTable sheet;

    /**
     * Writer for the current band, replaced in every startBand. All cell, border, merge and group
     * output goes through it, so drawing calls require a prior startBand.
     */
    private SheetWriter sheetWriter;

    /**
     * Cell returned by the most recent create or add call. Text chunks append spans to it, and
     * endCell clears it.
     */
    private CellElement currentElement;

    /**
     * Previous event, used by checkTransition. The value writers also read it to decide whether a
     * queued text box must be opened before a value is written.
     */
    private DrawEvent lastEvent = DrawEvent.NONE;

    /**
     * Background colour of the most recently started container. drawBoxStyle uses it as the base
     * when blending a shadow colour.
     */
    private int backgroundColor = 0;

    // fields for the text box
    private boolean textBoxOpen = false;

    /**
     * Absolute left edge of the open text box or table cell. It is set by startTextBox or
     * drawCellWithBorder and read by every call that creates a cell; the three fields below
     * complete the rectangle.
     */
    private int textBoxX;

    private int textBoxY;

    private int textBoxHeight;

    private int textBoxWidth;

    /**
     * Hyperlink handed to createTextCell when the first chunk of the box creates its cell.
     */
    private String url;

    /**
     * Label produced by a bullet chunk. The next text chunk prepends it, followed by an em space,
     * and then sets it back to null.
     */
    private String listLabel;

    /**
     * Set when startTextBox receives a zero or negative size. drawChunk and the value writers then
     * return early, and the next endTextBox clears the flag, so the skip lasts exactly one text
     * box.
     */
    private boolean ignoringContent = false;

    /**
     * Bookmark placed by endTextBox and then cleared.
     */
    private String textBoxBookmark;
    /**
     * Whether any chunk was drawn since the box started. endTextBox uses it to choose where the
     * bookmark goes.
     */
    private boolean valueDrawn = false;

    /**
     * Incremented only inside the debug branch of startBand, so it counts bands only while debug
     * output is on.
     */
    private int bandNumber = -1;

    /**
     * Like bandNumber, it advances only while debug output is on.
     */
    private int containerNumber = -1;

    /**
     * Each entry is a translation relative to the entry below it, and the sum of all entries is
     * the current absolute offset. A band pushes (0, -uY); containers, subreports and tables push
     * their own (l, t).
     */
    private Stack<Point2D> positionStack = new Stack<Point2D>();

    /**
     * Memoised sum of positionStack. Every push and pop resets it to null so that it is
     * recomputed.
     */
    private Point2D cachedOffset;

    /**
     * These fields and the next six hold the arguments of the most recent queueTextBox call in
     * single-cell mode. They are replayed into startTextBox once content arrives, with lastY and
     * lastHeight moved by pendingHeight each time a line block is consumed.
     */
    private int lastX, lastY, lastWidth, lastHeight;
    private boolean lastFlag;
    private DocStyle lastStyle;
    private int lastIndent;
    private int lastSpacing;
    private String lastUrl;
    private String lastBookmark;
    /**
     * Height of the completed text lines not yet split off into their own box. When a queued box
     * is opened, its top moves down by this amount and its height shrinks by it; the field is then
     * reset to 0.
     */
    private int pendingHeight;
    /**
     * Tallest ascent plus descent among the text chunks of the current line. It is reset by the
     * first chunk of a line.
     */
    private int lineHeight;
    /**
     * Absolute x edges of the current table, one more than the number of columns. Entry i is the
     * left edge of column i, and the last entry is the right edge of the table.
     */
    private int[] columnPositions;
    /**
     * Absolute y edges of the current table rows, built the same way as columnPositions.
     */
    private int[] rowPositions;
    /**
     * Bottom y of the last started container. Row groups are opened and closed at this boundary.
     */
    private int containerBottom;
    /**
     * Deepest group level that is still turned into grouped rows. In sheet-per-group mode it is
     * one higher, because level 1 becomes a sheet rather than a row group.
     */
    private int groupDepthLimit;
    /**
     * Current group nesting depth. startGroup increments it and flush decrements it.
     */
    private int groupLevel;
    private boolean hasHeader;
    /**
     * When true, each first-level group starts a new sheet named after the group label.
     */
    private boolean sheetPerGroup;
    /**
     * Cell layout read from the context. It decides singleCellMode and how paragraph breaks are
     * rendered.
     */
    private CellLayout renderMode;
    /**
     * True for the singlecell, linebreak, multicells and oneline layouts. In these layouts text
     * boxes are queued instead of opened at once.
     */
    private boolean singleCellMode;
    /**
     * Indentation prefix of em spaces built by list chunks. It is added before the first text
     * chunk of each line, and endTextBox sets it back to null.
     */
    private StringBuilder pendingText;

    static {
        // define allowed state transitions
        transitions = new HashMap<DrawEvent, Set<DrawEvent>>();

        // After a container starts, the next call may be a nested start of any kind, a line, an
        // image, a graphics area or the container's own end. A value cannot follow directly.
        DrawEvent afterStartContainer = DrawEvent.START_CONTAINER;
        Set<DrawEvent> containerDrawEvents = new HashSet<DrawEvent>();
        containerDrawEvents.add(DrawEvent.START_CONTAINER);
        containerDrawEvents.add(DrawEvent.START_SUBREPORT);
        containerDrawEvents.add(DrawEvent.START_TEXT_BOX);
        containerDrawEvents.add(DrawEvent.START_TABLE);
        containerDrawEvents.add(DrawEvent.START_GROUP_TREE);
        containerDrawEvents.add(DrawEvent.START_GROUP);
        containerDrawEvents.add(DrawEvent.START_TEXT_BOX);
        containerDrawEvents.add(DrawEvent.DRAW_LINE);
        containerDrawEvents.add(DrawEvent.DRAW_IMAGE);
        containerDrawEvents.add(DrawEvent.CREATE_GRAPHICS);
        containerDrawEvents.add(DrawEvent.END_CONTAINER);
        transitions.put(afterStartContainer, containerDrawEvents);

        // A subreport may only contain containers, or end at once.
        DrawEvent afterStartSubreport = DrawEvent.START_SUBREPORT;
        Set<DrawEvent> afterStartSubreportValid = new HashSet<DrawEvent>();
        afterStartSubreportValid.add(DrawEvent.START_CONTAINER);
        afterStartSubreportValid.add(DrawEvent.END_SUBREPORT);
        transitions.put(afterStartSubreport, afterStartSubreportValid);

        // An opened text box accepts only a value or its end. A second START_TEXT_BOX therefore
        // fails here first, before the open-box check in startTextBox.
        DrawEvent afterStartTextBox = DrawEvent.START_TEXT_BOX;
        Set<DrawEvent> afterStartTextBoxValid = new HashSet<DrawEvent>();
        afterStartTextBoxValid.add(DrawEvent.DRAW_VALUE);
        afterStartTextBoxValid.add(DrawEvent.END_TEXTBOX);
        transitions.put(afterStartTextBox, afterStartTextBoxValid);

        // A table accepts only rows or its end.
        DrawEvent afterTableStart = DrawEvent.START_TABLE;
        Set<DrawEvent> afterTableStartValid = new HashSet<DrawEvent>();
        afterTableStartValid.add(DrawEvent.START_ROW);
        afterTableStartValid.add(DrawEvent.END_TABLE);
        transitions.put(afterTableStart, afterTableStartValid);

        // A row accepts cells, images or its end.
        DrawEvent afterRowStart = DrawEvent.START_ROW;
        Set<DrawEvent> afterRowStartValid = new HashSet<DrawEvent>();
        afterRowStartValid.add(DrawEvent.START_CELL);
        afterRowStartValid.add(DrawEvent.DRAW_IMAGE);
        afterRowStartValid.add(DrawEvent.END_ROW);
        transitions.put(afterRowStart, afterRowStartValid);

        // A cell accepts a value, a graphics area, an image or its end. DRAW_VALUE itself has no
        // entry, so several values may follow one another.
        DrawEvent afterCellStart = DrawEvent.START_CELL;
        Set<DrawEvent> afterCellStartValid = new HashSet<DrawEvent>();
        afterCellStartValid.add(DrawEvent.DRAW_VALUE);
        afterCellStartValid.add(DrawEvent.END_CELL);
        afterCellStartValid.add(DrawEvent.CREATE_GRAPHICS);
        afterCellStartValid.add(DrawEvent.DRAW_IMAGE);
        transitions.put(afterCellStart, afterCellStartValid);
    }

    /**
     * Only stores the context; startDocument reads the settings later.
     */
    OdsRenderer(OdsXmlWriter context) throws ReportException {
        this.context = context;
    }

    /**
     * Reads the layout settings and creates the first sheet, titled with the document title, so it
     * must run before any band. Example: group level 2 with first-level groups as sheets gives
     * groupDepthLimit 3; level 1 becomes a sheet, and levels 2 and 3 become row groups.
     */
    void startDocument() throws ReportException {
        this.groupDepthLimit = this.context.getGroupLevel();
        this.hasHeader = this.context.isCellTruncate();
        this.sheetPerGroup = this.context.isFirstGroupAsSheets();
        if (this.sheetPerGroup) {
            this.groupDepthLimit++;
        }
        this.renderMode = this.context.getCellLayout();
        // The four listed layouts queue text boxes so that a box can be split into several cells.
        // Any other layout draws each box as soon as it is started.
        switch (this.renderMode) {
            case singlecell:
            case linebreak:
            case multicells:
            case oneline:
                this.singleCellMode = true;
                break;
            default:
                this.singleCellMode = false;
                break;
        }
        this.sheet = this.context.createTable(this.context.getTitle());
    }

    /**
     * Starts a band by pushing a translation that makes band coordinates start at zero, and by
     * requesting a fresh SheetWriter sized by the band's row heights.
     */
    @Override
    public void startBand(int uY, int[] heightsPerRow) throws ReportException {
        // Debug output only: widths are turned into running right edges, for example widths
        // [10,20,5] give positions [10,30,35]. Row heights are handled the same way.
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("**************************************************************************");
            BaseUtils.debug("startBand[number:" + (++bandNumber) + "|y:" + uY + "]");
            int[] widths = sheet.getColumnWidths();
            if (widths != null) {
                int[] positions = new int[widths.length];
                int sumWidth = 0;
                for (int i = 0; i < positions.length; i++) {
                    sumWidth += widths[i];
                    positions[i] = sumWidth;
                }
                BaseUtils.debug("ColumnPositions: " + Arrays.toString(positions));
                BaseUtils.debug("ColumnWidths: " + Arrays.toString(widths));
            }
            if (heightsPerRow != null) {
                int[] positions = new int[heightsPerRow.length];
                int sumHeight = 0;
                for (int i = 0; i < positions.length; i++) {
                    sumHeight += heightsPerRow[i];
                    positions[i] = sumHeight;
                }
                BaseUtils.debug("RowPositions: " + Arrays.toString(positions));
                BaseUtils.debug("RowHeights: " + Arrays.toString(heightsPerRow));
            }
        }
        // Shift the band so that its top becomes the origin
        pushPosition(new Point2D.Float(0, -uY));
        // The (0, -uY) offset pushed just before this line maps page positions into the band.
        // Example: uY = 400 and an element at t = 410 gives y = 10.
        sheetWriter = sheet.newBand(heightsPerRow);
    }

    /**
     * Pops the band offset pushed in startBand, then lets the writer finish the band. Each band
     * must leave the stack as it found it.
     */
    @Override
    public void endBand() throws ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("endBand");
            BaseUtils.debug("*************************************");
        }
        popPosition();
        sheetWriter.finishBand();
    }

    /**
     * Converts the container's origin to absolute coordinates, fills its background and records
     * its bottom for row groups. It then pushes the relative origin so that children are placed
     * inside it.
     */
    @Override
    public void startContainer(int l, int t, int w, int h, int color, boolean z) throws ReportException {
        DrawEvent currentEvent = DrawEvent.START_CONTAINER;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("----------------------------------------------------------------------------");
            BaseUtils.debug("startContainer[number:" + (++containerNumber) + "|band:" + bandNumber + "|x:" + l + "|y:" + t + "|width:" + w + "|height:" + h + "|backgroundColor:" + color + "]");
        }
        // Example: with the band offset (0, -400), a container at l = 20, t = 410 lands at x = 20,
        // y = 10.
        int x = l + getOffsetX();
        int y = t + getOffsetY();
        // Negative positions would mean the container starts before its band or parent, and they
        // are rejected with an IllegalArgumentException.
        if (x < 0) {
            throw new IllegalArgumentException("Container position x '" + x + "' is outside parent!");
        }
        if (y < 0) {
            throw new IllegalArgumentException("Container position y '" + y + "' is outside parent!");
        }
        this.backgroundColor = color;

        // Containers of zero height get no background fill, but they still push an offset and set
        // containerBottom.
        if (h > 0) {
            // Draw the container background.
            sheetWriter.fillBackground(x, y, w, h, color);
        }

        containerBottom = y + h;
        // The raw (l, t) is pushed rather than (x, y), because getOffset already adds the parents'
        // translations; pushing x and y would count them twice.
        pushPosition(new Point2D.Float(l, t));
        lastEvent = currentEvent;
    }

    /**
     * Pops the offset pushed by startContainer.
     */
    @Override
    public void endContainer() throws ReportException {
        DrawEvent currentEvent = DrawEvent.END_CONTAINER;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("endContainer");
            BaseUtils.debug("--------------------------------------");
        }
        popPosition();
        lastEvent = currentEvent;
    }

    /**
     * Draws the subreport frame at its absolute position, then pushes its relative origin for the
     * contained containers.
     */
    @Override
    public void startSubreport(int l, int t, int w, int h, DocStyle docstyle, String s) throws ReportException {
        DrawEvent currentEvent = DrawEvent.START_SUBREPORT;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("startSubreport[x:" + l + "|y:" + t + "|width:" + w + "|height:" + h + "]");
        }
        int x = l + getOffsetX();
        int y = t + getOffsetY();
        drawBoxStyle(x, y, w, h, docstyle, 0);
        pushPosition(new Point2D.Float(l, t));
        lastEvent = currentEvent;
    }

    @Override
    public void endSubreport() throws ReportException {
        DrawEvent currentEvent = DrawEvent.END_SUBREPORT;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("endSubreport");
        }
        popPosition();
        lastEvent = currentEvent;
    }

    /**
     * In single-cell mode, only remembers the box arguments. The box is opened later by drawChunk,
     * endTextBox or a value writer, possibly several times for one queued box. In other modes the
     * box is started at once. The al argument is stored in lastIndent and later passed on as
     * startTextBox's al.
     */
    @Override
    public void queueTextBox(int l, int t, int w, int h, boolean z, DocStyle docstyle, int al, int va, String hlink, String bkmk, boolean z2) throws ReportException {
        if (singleCellMode) {
            this.lastX = l;
            this.lastY = t;
            this.lastWidth = w;
            this.lastHeight = h;
            this.lastFlag = z;
            this.lastStyle = docstyle;
            this.lastIndent = al;
            this.lastSpacing = va;
            this.lastUrl = hlink;
            this.lastBookmark = bkmk;
        } else {
            startTextBox(l, t, w, h, z, docstyle, al, va, hlink, bkmk);
        }
    }

    /**
     * Records the absolute rectangle, link and bookmark of a new box and draws its background and
     * borders. A zero or negative size switches to ignoring the box's content and returns before
     * the transition check, leaving lastEvent unchanged. textBoxOpen means the box has started but
     * no cell exists for it yet; starting while it is still set throws.
     */
    public void startTextBox(int l, int t, int w, int h, boolean z, DocStyle docstyle, int al, int va, String hlink, String bkmk) throws ReportException {
        if ((w <= 0) || (h <= 0)) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Ignore startTextBox[x:" + l + "|y:" + t + "|width:" + w + "|height:" + h + "]");
            }
            ignoringContent = true;
            return;
        }
        DrawEvent currentEvent = DrawEvent.START_TEXT_BOX;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("startTextBox[x:" + l + "|y:" + t + "|width:" + w + "|height:" + h + "]");
        }
        int x = l + getOffsetX();
        int y = t + getOffsetY();
        if (!textBoxOpen) {
            textBoxX = x;
            textBoxY = y;
            textBoxHeight = h;
            textBoxWidth = w;
            url = hlink;
            textBoxBookmark = bkmk;
            textBoxOpen = true;
            // Reset for each new box, so endTextBox sees only the chunks drawn into this box.
            valueDrawn = false;
            // Draw the background and borders of the text box.
            drawBoxStyle(textBoxX, textBoxY, textBoxWidth, textBoxHeight, docstyle, al);
            lastEvent = currentEvent;
            return;
        }
        throw new IllegalStateException("Text box already started!");
    }

    /**
     * Builds a font format from a styled font key, registering the font name with the context. A
     * null key gives null. A key without a layout font gives a format with colour and bold,
     * italic, underline and strikethrough, but no name or size.
     */
    private FontFormat createFontStyle(StyledFontKey fontKey) {
        FontFormat fontStyle = null;
        if (fontKey != null) {
            LayoutFont layoutFont = fontKey.getFont();
            fontStyle = new FontFormat(context);
            if (layoutFont != null) {
                fontStyle.setFontName(context.registerFontName(layoutFont.getName()));
                fontStyle.setFontSize(layoutFont.getPointSize());
            }
            fontStyle.setFontColor(fontKey.getColor());
            fontStyle.setBold(fontKey.isBold());
            fontStyle.setItalic(fontKey.isItalic());
            fontStyle.setUnderline(fontKey.isUnderline());
            fontStyle.setStrikethrough(fontKey.isStrikethrough());
        }
        return fontStyle;
    }

    /**
     * Appends one layout chunk to the current text cell. In single-cell mode it first measures
     * lines and, at qualifying paragraph breaks, opens the queued box again below the text already
     * placed. The first chunk after a box start creates the text cell. Chunks of type 1 are text,
     * 2 paragraph breaks, 3 bullets and 4 list markers; types 5 and 6 are skipped, and any other
     * type throws.
     */
    @Override
    public void drawChunk(LayoutElement chunk, int l, int t, int va) throws ReportException {
        if (ignoringContent) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Ignore drawChunk[x:" + l + "|y:" + t + "|chunk:" + chunk + "|align:" + va + "]");
            }
            return;
        }

        // Inside a table cell (lastEvent START_CELL) the cell already gives the rectangle, so this
        // splitting is skipped. Example: one line with chunks measuring 12 and 15 adds 15 to
        // pendingHeight when its last chunk arrives.
        if (singleCellMode && lastEvent != DrawEvent.START_CELL) {
            if (chunk.getElementType() == 1) {
                if (chunk.isFirst()) {
                    lineHeight = 0;
                }
                TextChunk tc = (TextChunk) chunk;
                int ascent = tc.getLayoutFont().getAscent();
                int descent = tc.getLayoutFont().getDescent();
                lineHeight = Math.max(lineHeight, ascent + descent);
                if (chunk.isLast()) {
                    pendingHeight += lineHeight;
                }
            }

            // Only breaks that fitsInRow accepts start a new box; in multicells that is every
            // break.
            if (chunk.getElementType() == 2 && fitsInRow((ParagraphBreak) chunk)) {

                // This is skipped when no line height is pending and the box was just started,
                // because the open box has nothing to split off. Example: lastY 100, lastHeight 60
                // and pendingHeight 15 reopen the box at y 115 with height 45.
                if (pendingHeight != 0 || lastEvent != DrawEvent.START_TEXT_BOX) {
                    lastHeight -= pendingHeight;
                    lastY += pendingHeight;
                    // Back colour -1 stops drawBoxStyle from merging the area. The change is made
                    // on the shared lastStyle object, so later replays of the same queued box also
                    // get -1.
                    if (!((ParagraphBreak) chunk).isKeepTogether()) {
                        lastStyle.setBackColor(-1);
                    }
                    startTextBox(lastX, lastY, lastWidth, lastHeight, lastFlag, lastStyle, lastIndent, lastSpacing, lastUrl, lastBookmark);
                    pendingHeight = 0;
                }
            }
        }
        // Checked again because the startTextBox call above sets ignoringContent when the
        // remaining height has dropped to zero or below, for example lastHeight 15 with
        // pendingHeight 15.
        if (ignoringContent) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Ignore drawChunk[x:" + l + "|y:" + t + "|chunk:" + chunk + "|align:" + va + "]");
            }
            return;
        }
        DrawEvent currentEvent = DrawEvent.DRAW_VALUE;
        checkTransition(currentEvent);
        int x = l + getOffsetX();
        int y = t + getOffsetY();
        valueDrawn = true;
        // The first chunk after a box start creates a text cell covering the whole box and applies
        // the alignment from va. Clearing textBoxOpen makes later chunks append to the same cell
        // and allows the next startTextBox.
        if (textBoxOpen) {
            currentElement = sheetWriter.createTextCell(textBoxX, textBoxY, textBoxWidth, textBoxHeight, url);
            sheetWriter.setAlignment(textBoxX, textBoxY, textBoxWidth, textBoxHeight, toAlignment(va));
            textBoxOpen = false;
        }

        // The current element must be a text cell here; a cell created by a value writer cannot
        // take chunks.
        TextCell cell = (TextCell) currentElement;
        switch (chunk.getElementType()) {
            case 1:
                TextChunk textChunk = (TextChunk) chunk;
                TextStyle currentParagraph = context.newTextBox();
                TextStyle paragraphStyle = context.deriveTextStyle(currentParagraph);
                // The list indentation prefix is emitted once per line, at its first text chunk,
                // before any bullet label.
                if (textChunk.isFirst() && pendingText != null) {
                    cell.addSpan(pendingText.toString(), paragraphStyle);
                }
                if (listLabel != null) {
                    cell.addSpan(listLabel + "\u2003", paragraphStyle);
                    listLabel = null;
                }
                FontFormat text = createFontStyle(textChunk.getFont());
                TextStyle textStyle = context.createTextStyle(text);
                TextStyle textStyle2 = context.deriveTextStyle(textStyle);
                cell.addSpan(textChunk.getText(), textStyle2);
                break;
            case 2:
                // In the singlecell and oneline layouts, a break that fitsInRow rejects is dropped
                // so the text continues on the same line. Every other accepted break adds one
                // paragraph, or two when it is not a single break.
                if (renderMode == CellLayout.singlecell || renderMode == CellLayout.oneline) {
                    if (!fitsInRow((ParagraphBreak) chunk)) {
                        // do nothing -> don't break to new line
                    } else {
                        if (!((ParagraphBreak) chunk).isSingleBreak()) {
                            cell.startParagraph(); // extra break for a new paragraph
                        }
                        cell.startParagraph();
                    }
                } else {
                    if (!((ParagraphBreak) chunk).isSingleBreak()) {
                        cell.startParagraph(); // extra break for a new paragraph
                    }
                    cell.startParagraph();
                }
                break;
            // The bullet index chooses the label. Indices 0, 1 and 2 give fixed symbols, and 5 to
            // 9 format the item's value; an index without a case leaves listLabel as it was.
            case 3:
                BulletChunk bulletChunk = (BulletChunk) chunk;
                int number = bulletChunk.getIndex();
                switch (number) {
                    case 0:
                        listLabel = "\u25cf";
                        break;
                    case 2:
                        listLabel = "\u25cb";
                        break;
                    case 1:
                        listLabel = "\u25a0";
                        break;
                    case 5:
                        listLabel = String.valueOf(bulletChunk.getValue());
                        break;
                    case 9:
                        listLabel = StringFunctions.numberToAlphabetic(bulletChunk.getValue());
                        break;
                    case 8:
                        listLabel = StringFunctions.numberToAlphabetic(bulletChunk.getValue())
                                .toUpperCase();
                        break;
                    case 6:
                        listLabel = StringFunctions.numberToRomanNumerals(bulletChunk.getValue());
                        break;
                    case 7:
                        listLabel = StringFunctions.numberToRomanNumerals(bulletChunk.getValue())
                                .toLowerCase();
                }
                // Indices of 5 and above get a trailing point. Example: index 5 with value 3 gives
                // the label "3.".
                if (number >= 5) {
                    // numbered items get a trailing point
                    listLabel += ".";
                }

                break;
            // A list beginning adds one em space to the prefix, and a list end removes the last
            // character. Example: two nested beginnings give two em spaces, and one end leaves
            // one.
            case 4:
                pendingText = pendingText == null ? new StringBuilder() : pendingText;
                final boolean beginning = ((ListChunk) chunk).isBeginning();
                if (beginning) {
                    if (pendingText != null) {
                        pendingText.append("\u2003");
                    }
                } else {
                    if (pendingText.length() > 0) {
                        pendingText.delete(pendingText.length() - 1, pendingText.length());
                    }
                }
                break;
            case 5:
            case 6:
                break;
            default:
                throw new IllegalArgumentException("Unknown chunk type: " + (chunk.getElementType()));
        }
        lastEvent = currentEvent;
    }

    /**
     * Maps the alignment codes 0 to 4 to cell alignment values. Any other code falls back to
     * DEFAULT.
     */
    private VerticalAlign toAlignment(int alignment) {
        switch (alignment) {
            case 0:
                return CellAlignment.VerticalAlign.DEFAULT; // automatic
            case 1:
                return CellAlignment.VerticalAlign.LEFT;
            case 2:
                return CellAlignment.VerticalAlign.CENTERED;
            case 3:
                return CellAlignment.VerticalAlign.RIGHT;
            case 4:
                return CellAlignment.VerticalAlign.JUSTIFIED;
        }
        return CellAlignment.VerticalAlign.DEFAULT;
    }

    /**
     * Ends a box by placing its bookmark and resetting the per-box state. For a box skipped
     * because of its size, it only clears the ignore flag. In single-cell mode, a leftover
     * pendingHeight first opens the queued box once more for the remaining area.
     */
    @Override
    public void endTextBox() throws ReportException {
        if (ignoringContent) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Ignore endTextBox");
            }
            ignoringContent = false;
            return;
        }

        if (singleCellMode && pendingHeight != 0) {
            lastHeight -= pendingHeight;
            lastY += pendingHeight;
            startTextBox(lastX, lastY, lastWidth, lastHeight, lastFlag, lastStyle, lastIndent, lastSpacing, lastUrl, lastBookmark);
            pendingHeight = 0;
        }

        DrawEvent currentEvent = DrawEvent.END_TEXTBOX;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("endTextBox");
        }
        // When content was drawn, the bookmark goes at the box's top-left corner. For an empty box
        // it is placed at the right edge, x + width, and flagged false.
        if (valueDrawn) {
            sheetWriter.addBookmark(textBoxX, textBoxY, textBoxBookmark, true);
        } else {
            int bookmarkX = textBoxX + textBoxWidth;
            sheetWriter.addBookmark(bookmarkX, textBoxY, textBoxBookmark, false);
        }
        // Clearing these stops the bookmark and list indentation from carrying over into the next
        // box.
        textBoxBookmark = null;
        pendingText = null;
        textBoxOpen = false;
        lastEvent = currentEvent;
    }

    /**
     * Draws a straight line as a vertical or horizontal border on the sheet, with the border type
     * taken from the style's top style.
     */
    @Override
    public void drawLine(int l, int t, int dx, int dy, DocStyle docstyle) throws ReportException {
        DrawEvent currentEvent = DrawEvent.DRAW_LINE;
        checkTransition(currentEvent);
        BorderType borderType = CellStyle.borderTypeOf(docstyle.getTopStyle());
        int borderColor = docstyle.getBorderColor();
        int lineWidth = docstyle.getLineWidth();
        // A zero width is drawn with width 1, so it still shows.
        if (lineWidth == 0) {
            lineWidth = 1; // LineWidth 0 should be the smallest possible line.
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("drawLine[x:" + l + "|y:" + t + "|width:" + dx + "|height:" + dy + "|color:" + borderColor + "|mode:" + borderType + "|lineWidth:" + lineWidth + "]");
        }
        int x = l + getOffsetX();
        int y = t + getOffsetY();
        // A zero dx is treated as vertical and uses dy as its length. Any other dx is drawn
        // horizontal with length dx, and dy is then ignored.
        if (dx == 0) {
            int height = dy;
            sheetWriter.drawVerticalLine(x, y, height, borderType, borderColor, lineWidth, 3); // Vertical line
        } else {
            int width = dx;
            sheetWriter.drawHorizontalLine(x, y, width, borderType, borderColor, lineWidth, 3); // Horizontal line
        }
        lastEvent = currentEvent;
    }

    /**
     * Places an image with its frame and border style, and returns the given data array. Both
     * rectangles passed in are modified in place.
     */
    @Override
    public byte[] drawImage(Image image, byte[] data, String name, Rectangle borderRect, Rectangle rect, DocStyle docstyle, String url, String bookmark, String href) throws ReportException {
        DrawEvent currentEvent = DrawEvent.DRAW_IMAGE;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("drawImage borderRect[" + borderRect + "|imageRect[" + rect + "|text:" + url + "]");
        }
        // Makes the image rectangle relative to the frame origin, inset by the left and top border
        // widths. Example: borderRect.x 100, rect.x 104 and a left border of 2 give rect.x 6. This
        // must run before borderRect is moved below.
        rect.x += docstyle.getLeftBorderWidth() - borderRect.x;
        rect.y += docstyle.getTopBorderWidth() - borderRect.y;
        // Only the frame is translated into absolute coordinates; rect stays relative to it.
        borderRect.x += getOffsetX();
        borderRect.y += getOffsetY();
        int backColor = docstyle.getBackColor();
        CellStyle style = createBorderStyle(docstyle);
        sheetWriter.addImage(image, data, borderRect, rect, backColor, style, bookmark);
        lastEvent = currentEvent;
        return data;
    }

    /**
     * Builds a cell border style from a DocStyle. A side with style 0 gets BorderLine.NONE; every
     * other side shares the border colour and the line width, where 0 becomes 1.
     */
    private CellStyle createBorderStyle(DocStyle docstyle) {
        int backColor = docstyle.getBackColor();
        int borderColor = docstyle.getBorderColor();
        int lineWidth = docstyle.getLineWidth();
        if (lineWidth == 0) {
            lineWidth = 1; // LineWidth 0 should be the smallest possible line.
        }
        BorderLine topBorder;
        if (docstyle.getTopStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(docstyle.getTopStyle());
            topBorder = new BorderLine(borderType, borderColor, lineWidth);
        } else {
            topBorder = BorderLine.NONE;
        }
        BorderLine bottomBorder;
        if (docstyle.getBottomStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(docstyle.getBottomStyle());
            bottomBorder = new BorderLine(borderType, borderColor, lineWidth);
        } else {
            bottomBorder = BorderLine.NONE;
        }
        BorderLine leftBorder;
        if (docstyle.getLeftStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(docstyle.getLeftStyle());
            leftBorder = new BorderLine(borderType, borderColor, lineWidth);
        } else {
            leftBorder = BorderLine.NONE;
        }
        BorderLine rightBorder;
        if (docstyle.getRightStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(docstyle.getRightStyle());
            rightBorder = new BorderLine(borderType, borderColor, lineWidth);
        } else {
            rightBorder = BorderLine.NONE;
        }
        boolean shadow = docstyle.hasShadow();
        int shadowColor;
        // The shadow colour is the border colour with 0x7f000000 added, blended over the style's
        // back colour. Without a shadow the colour is 0.
        if (shadow) {
            shadowColor = ValueFormatter.getOpaqueColor(backColor, 0x7f000000 + docstyle.getBorderColor());
        } else {
            shadowColor = 0;
        }
        CellStyle cellStyle = CellStyle.create(topBorder, bottomBorder, leftBorder, rightBorder, shadow, shadowColor);
        return cellStyle;
    }

    /**
     * Opens a drawing area at the absolute position, carrying the style's back colour and borders,
     * and returns the writer's Graphics2D for the caller to paint into.
     */
    @Override
    public Graphics2D createGraphics(int l, int t, int w, int h, DocStyle docstyle, String s, String s2) throws ReportException {
        DrawEvent currentEvent = DrawEvent.CREATE_GRAPHICS;
        checkTransition(currentEvent);
        int x = l + getOffsetX();
        int y = t + getOffsetY();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("createGraphics[x:" + x + "|y:" + y + "|width:" + w + "|height:" + h + "]");
        }
        int backColor = docstyle.getBackColor();
        CellStyle style = createBorderStyle(docstyle);
        Graphics2D result = sheetWriter.createGraphics(x, y, w, h, backColor, style, s);
        lastEvent = currentEvent;
        return result;
    }

    /**
     * Builds the absolute column and row edges used by drawCellWithBorder, draws the table frame
     * and pushes the table's relative origin.
     */
    @Override
    public void startTable(int l, int t, int[] cw, int[] ch, DocStyle docstyle, String s, String href) throws ReportException {
        DrawEvent currentEvent = DrawEvent.START_TABLE;
        checkTransition(currentEvent);
        int x = l + getOffsetX();
        int y = t + getOffsetY();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("startTable[x:" + l + "|y:" + t + "|colWidths:" + Arrays.toString(cw) + "|rowHeights:" + Arrays.toString(ch) + "]");
        }

        // Example: x = 10 and column widths [30,40] give columnPositions [10,40,80].
        columnPositions = new int[cw.length + 1];
        rowPositions = new int[ch.length + 1];
        columnPositions[0] = x;
        int sumWidth = x;
        for (int i = 1; i < columnPositions.length; i++) {
            sumWidth += cw[i - 1];
            columnPositions[i] = sumWidth;
        }
        rowPositions[0] = y;
        int sumHeight = y;
        for (int i = 1; i < rowPositions.length; i++) {
            sumHeight += ch[i - 1];
            rowPositions[i] = sumHeight;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("tableColumnPositions[" + Arrays.toString(columnPositions) + "]");
            BaseUtils.debug("tableRowPositions[" + Arrays.toString(rowPositions) + "]");
        }

        // The frame covers the sum of all column widths and row heights.
        int width = 0;
        for (int i = 0; i < cw.length; i++) {
            width += cw[i];
        }
        int height = 0;
        for (int i = 0; i < ch.length; i++) {
            height += ch[i];
        }
        drawBoxStyle(x, y, width, height, docstyle, 0);
        // The edges are already absolute, so cells use them directly; the pushed origin affects
        // only nested elements that use getOffset.
        pushPosition(new Point2D.Float(l, t));
        lastEvent = currentEvent;
    }

    /**
     * Only records the row start for the transition checks; rows take their positions from the
     * edges built in startTable.
     */
    @Override
    public void startRow() throws ReportException {
        DrawEvent currentEvent = DrawEvent.START_ROW;
        checkTransition(currentEvent);
        lastEvent = currentEvent;
    }

    /**
     * Computes a cell's rectangle from the table edges and its spans, draws its format and marks
     * the box as open, so the next chunk creates a text cell for it. Example: with columnPositions
     * [10,40,80], column 1 with span 1 gives x 40 and width 40. Index plus span must stay within
     * the arrays.
     */
    @Override
    public void drawCellWithBorder(int columnIndex, int uRowIndex, int columnSpan, int rowSpan, CellFormat cellFormat, DocStyle docstyle, Insets margin, int cellRotation, int fillMode, String text, String bookmark) throws ReportException {
        DrawEvent currentEvent = DrawEvent.START_CELL;
        checkTransition(currentEvent);
        textBoxX = columnPositions[columnIndex];
        textBoxY = rowPositions[uRowIndex];
        textBoxWidth = columnPositions[columnIndex + columnSpan] - textBoxX;
        textBoxHeight = rowPositions[uRowIndex + rowSpan] - textBoxY;
        // Blends the cell's back colour with the style's back colour and writes the result back
        // into the given CellFormat.
        if (docstyle != null) {
            int backColor = ValueFormatter.getOpaqueColor(cellFormat.getBackColor(), docstyle.getBackColor());
            cellFormat.setBackColor(backColor);
        }
        drawCellStyle(textBoxX, textBoxY, textBoxWidth, textBoxHeight, cellFormat, cellRotation);
        // lastEvent becomes START_CELL, so drawChunk skips the single-cell splitting and the value
        // writers do not replay a queued box.
        textBoxOpen = true;
        lastEvent = currentEvent;
    }

    /**
     * Clears the cell and the open flag so that the next cell or box starts fresh.
     */
    @Override
    public void endCell() throws ReportException {
        DrawEvent currentEvent = DrawEvent.END_CELL;
        checkTransition(currentEvent);
        lastEvent = currentEvent;
        currentElement = null;
        textBoxOpen = false;
    }

    @Override
    public void endRow() throws ReportException {
        DrawEvent currentEvent = DrawEvent.END_ROW;
        checkTransition(currentEvent);
        lastEvent = currentEvent;
    }

    /**
     * Pops the origin pushed by startTable. The edge arrays remain until the next startTable.
     */
    @Override
    public void endTable() throws ReportException {
        DrawEvent currentEvent = DrawEvent.END_TABLE;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("endTable");
        }
        popPosition();
        lastEvent = currentEvent;
    }

    /**
     * Enters one group level. In sheet-per-group mode, level 1 creates a new sheet named after the
     * label. Levels up to groupDepthLimit open grouped rows at the last container's bottom. Deeper
     * levels only change the counter. Example: limit 3 with sheets gives a sheet at 1, row groups
     * at 2 and 3, and nothing at 4.
     */
    @Override
    public void startGroup(int currentGroupLevel, String groupLabel, String groupPath) throws ReportException {
        DrawEvent currentEvent = DrawEvent.START_GROUP;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("======================================================================");
            BaseUtils.debug("startGroup[currentGroupLevel:" + currentGroupLevel + "|groupLabel:" + groupLabel + "]");
        }
        // Incremented before the checks, so the first group is level 1.
        groupLevel++;
        if (sheetPerGroup && groupLevel == 1) {
            // the first group level starts a new sheet
            this.sheet = context.createTable(groupLabel);
        } else if (groupLevel <= groupDepthLimit) {
            // split groups
            sheetWriter.startGroupRows(containerBottom);
        }
        lastEvent = currentEvent;
    }

    /**
     * Ends the current group level. The conditions mirror startGroup, so each opened row group is
     * closed at containerBottom and the level that started a sheet closes nothing. The counter
     * drops only after the check, which therefore sees the level being closed.
     */
    @Override
    public void flush() {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("endGroup");
            BaseUtils.debug("======================================================================");
        }
        // close any open group rows
        if ((!sheetPerGroup || groupLevel != 1) && groupLevel <= groupDepthLimit) {
            // split groups
            sheetWriter.endGroupRows(containerBottom);
        }
        groupLevel--;
    }

    /**
     * Marks the end of drawing for the transition checks.
     */
    public void endDocument() throws ReportException {
        DrawEvent currentEvent = DrawEvent.END_DOCUMENT;
        checkTransition(currentEvent);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("endDocument");
        }
        // Discards any offsets still on the stack.
        positionStack.clear();
        lastEvent = currentEvent;
    }

    /**
     * Writes a numeric cell into the current box or cell, with one of three number styles, and
     * sets its horizontal alignment.
     */
    @Override
    public void writeNumber(Number value, String text, NumberFormatter nf, StyledFontKey fontKey, int halign) throws ReportException {
        if (ignoringContent) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Ignore drawNumberValue[value:" + value + "|display:" + text + "]");
            }
            return;
        }
        DrawEvent currentEvent = DrawEvent.DRAW_VALUE;
        // When a queued single-cell box has not been opened yet, it is opened here from the stored
        // arguments. In other modes lastEvent is normally already START_TEXT_BOX or START_CELL.
        if (lastEvent != DrawEvent.START_TEXT_BOX && lastEvent != DrawEvent.START_CELL) {
            startTextBox(lastX, lastY, lastWidth, lastHeight, lastFlag, lastStyle, lastIndent, lastSpacing, lastUrl, lastBookmark);
        }
        checkTransition(currentEvent);

        textBoxOpen = false;
        FontFormat fontFormat = createFontStyle(fontKey);
        // Format type 6, or type 2 with a nonzero currency symbol type, gets a currency cell. Type
        // 5 gets a number-style cell, and every other type gets a general number cell.
        if (nf.getNumberFormatType() == 6 ||
                nf.getNumberFormatType() == 2 && nf.getCurrencySymbolType() != 0) {
            CellBounds cellBounds = context.createCellBounds(nf);
            SpanInfo spanInfo = context.registerCellBounds(cellBounds);
            currentElement = sheetWriter.addCurrencyCell(value, text, nf, spanInfo, fontFormat, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        } else if (nf.getNumberFormatType() == 5) {
            NumberStyle numberStyle = context.createNumberStyle(nf);
            SpanInfo spanInfo = context.registerNumberStyle(numberStyle);
            currentElement = sheetWriter.addNumberStyleCell(value, text, spanInfo, fontFormat, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        } else {
            GeneralNumberStyle generalNumberStyle = context.createGeneralNumberStyle(nf);
            SpanInfo spanInfo = context.registerGeneralNumberStyle(generalNumberStyle);
            currentElement = sheetWriter.addGeneralNumberCell(value, text, spanInfo, fontFormat, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        }
        sheetWriter.setAlignment(textBoxX, textBoxY, textBoxWidth, textBoxHeight, toAlignment(halign));
        lastEvent = currentEvent;
    }

    /**
     * Writes a date cell in the same pattern as writeNumber: replay a queued box if needed, check
     * the transition, register a date style, then add the cell and its alignment.
     */
    @Override
    public void writeDate(Date value, String text, DateFormatSettings dfs, StyledFontKey fontKey, int halign) throws ReportException {
        if (ignoringContent) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Ignore drawDateValue[value:" + value + "|display:" + text + "]");
            }
            return;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("drawDateValue[value:" + value + "|display:" + text + "]");
        }

        // Replays a queued single-cell box if no box or cell has just been started.
        if (lastEvent != DrawEvent.START_TEXT_BOX && lastEvent != DrawEvent.START_CELL) {
            startTextBox(lastX, lastY, lastWidth, lastHeight, lastFlag, lastStyle, lastIndent, lastSpacing, lastUrl, lastBookmark);
        }

        DrawEvent currentEvent = DrawEvent.DRAW_VALUE;
        checkTransition(currentEvent);

        textBoxOpen = false;

        DateStyle dateStyle = context.createDateStyle(dfs);
        SpanInfo spanInfo = context.registerDateStyle(dateStyle);
        FontFormat fontFormat = createFontStyle(fontKey);
        currentElement = sheetWriter.addDateCell(value, text, spanInfo, fontFormat, textBoxX, textBoxY, textBoxWidth, textBoxHeight);

        sheetWriter.setAlignment(textBoxX, textBoxY, textBoxWidth, textBoxHeight, toAlignment(halign));
        lastEvent = currentEvent;
    }

    /**
     * Writes a time cell in the same pattern as writeDate, using a registered time style.
     */
    @Override
    public void writeTime(Time value, String text, TimeFormatSettings tfs, StyledFontKey fontKey, int halign) throws ReportException {
        if (ignoringContent) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("drawTimeValue[value:" + value + "|display:" + text + "]");
            }
            return;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("drawTimeValue[value:" + value + "|display:" + text + "]");
        }
        if (lastEvent != DrawEvent.START_TEXT_BOX && lastEvent != DrawEvent.START_CELL) {
            startTextBox(lastX, lastY, lastWidth, lastHeight, lastFlag, lastStyle, lastIndent, lastSpacing, lastUrl, lastBookmark);
        }

        DrawEvent currentEvent = DrawEvent.DRAW_VALUE;
        checkTransition(currentEvent);
        textBoxOpen = false;

        TimeStyle timeStyle = context.createTimeStyle(tfs);
        SpanInfo spanInfo = context.registerTimeStyle(timeStyle);
        FontFormat fontFormat = createFontStyle(fontKey);

        currentElement = sheetWriter.addTimeCell(value, text, spanInfo, fontFormat, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        sheetWriter.setAlignment(textBoxX, textBoxY, textBoxWidth, textBoxHeight, toAlignment(halign));
        lastEvent = currentEvent;
    }

    /**
     * Writes a combined date and time cell. The context builds its style from the date-time format
     * together with the separate date and time settings.
     */
    @Override
    public void writeDateTime(java.util.Date value, String text, DateTimeFormat2 dtf, DateFormatSettings dfs, TimeFormatSettings tfs, StyledFontKey fontKey, int halign) throws ReportException {
        if (ignoringContent) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("drawDateTimeValue[value:" + value + "|display:" + text + "]");
            }
            return;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("drawDateTimeValue[value:" + value + "|display:" + text + "]");
        }

        if (lastEvent != DrawEvent.START_TEXT_BOX && lastEvent != DrawEvent.START_CELL) {
            startTextBox(lastX, lastY, lastWidth, lastHeight, lastFlag, lastStyle, lastIndent, lastSpacing, lastUrl, lastBookmark);
        }

        DrawEvent currentEvent = DrawEvent.DRAW_VALUE;
        checkTransition(currentEvent);
        textBoxOpen = false;

        DateTimeStyle dateTimeStyle = context.createDateTimeStyle(dtf, dfs, tfs);
        SpanInfo spanInfo = context.registerDateTimeStyle(dateTimeStyle);
        FontFormat fontFormat = createFontStyle(fontKey);

        currentElement = sheetWriter.addDateTimeCell(value, text, spanInfo, fontFormat, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        sheetWriter.setAlignment(textBoxX, textBoxY, textBoxWidth, textBoxHeight, toAlignment(halign));
        lastEvent = currentEvent;
    }

    /**
     * Writes a boolean cell in the same pattern as the other value writers.
     */
    @Override
    public void writeBoolean(Boolean value, String text, BooleanFormat bf, StyledFontKey fontKey, int halign) throws ReportException {
        if (ignoringContent) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("drawBooleanValue[value:" + value + "|display:" + text + "]");
            }
            return;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("drawBooleanValue[value:" + value + "|display:" + text + "]");
        }
        if (lastEvent != DrawEvent.START_TEXT_BOX && lastEvent != DrawEvent.START_CELL) {
            startTextBox(lastX, lastY, lastWidth, lastHeight, lastFlag, lastStyle, lastIndent, lastSpacing, lastUrl, lastBookmark);
        }

        DrawEvent currentEvent = DrawEvent.DRAW_VALUE;
        checkTransition(currentEvent);
        textBoxOpen = false;

        // The boolean format is turned into a ReferenceManager by the context, and the result of
        // registering it serves as the cell's style information.
        ReferenceManager referenceManager = context.createReferenceManager(bf);
        SpanInfo spanInfo = context.registerReferenceManager(referenceManager);
        FontFormat fontFormat = createFontStyle(fontKey);

        currentElement = sheetWriter.addBooleanCell(value, text, spanInfo, fontFormat, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        sheetWriter.setAlignment(textBoxX, textBoxY, textBoxWidth, textBoxHeight, toAlignment(halign));
        lastEvent = currentEvent;
    }

    /**
     * Throws when the new event is not allowed after lastEvent. Example: after START_TABLE, a
     * DRAW_LINE fails with "After state 'START_TABLE' must not follow 'DRAW_LINE'!". It does not
     * update lastEvent; every caller does that after its own work succeeds.
     */
    private void checkTransition(DrawEvent newEvent) {
        Set<DrawEvent> validTransitions = transitions.get(lastEvent);
        if (validTransitions != null) {
            if (!validTransitions.contains(newEvent)) {
                throw new IllegalStateException("After state '" + lastEvent + "' must not follow '" + newEvent + "'!");
            }
        }
    }

    /**
     * Fills the box background, merges the area unless the back colour is -1, and draws each
     * border side whose style is nonzero. Top and left are drawn at x and y, bottom at y + height,
     * and right at x + width. It then adds a shadow blended over the current container colour and
     * applies the rotation.
     */
    private void drawBoxStyle(int x, int y, int width, int height, DocStyle docstyle, int rotation) {
        sheetWriter.fillBackground(x, y, width, height, docstyle.getBackColor());
        if (docstyle.getBackColor() != -1) {
            sheetWriter.mergeCells(x, y, width, height);
        }
        int borderColor = docstyle.getBorderColor();
        int lineWidth = docstyle.getLineWidth();
        if (lineWidth == 0) {
            lineWidth = 1; // LineWidth 0 should be the smallest possible line.
        }

        if (docstyle.getTopStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(docstyle.getTopStyle());
            sheetWriter.drawHorizontalLine(x, y, width, borderType, borderColor, lineWidth, 1);
        }

        if (docstyle.getBottomStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(docstyle.getBottomStyle());
            sheetWriter.drawHorizontalLine(x, y + height, width, borderType, borderColor, lineWidth, 2);
        }

        if (docstyle.getLeftStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(docstyle.getLeftStyle());
            sheetWriter.drawVerticalLine(x, y, height, borderType, borderColor, lineWidth, 1);
        }
        if (docstyle.getRightStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(docstyle.getRightStyle());
            sheetWriter.drawVerticalLine(x + width, y, height, borderType, borderColor, lineWidth, 2);
        }

        if (docstyle.hasShadow()) {
            int shadowColor = ValueFormatter.getOpaqueColor(backgroundColor, 0x7f000000 + docstyle.getBorderColor());
            sheetWriter.drawShadow(x, y, width, height, shadowColor);
        }
        applyTextRotation(x, y, width, height, rotation);
    }

    /**
     * Same as drawBoxStyle, but each side takes its own colour and width from the CellFormat
     * without the zero-width adjustment, and no shadow is drawn.
     */
    private void drawCellStyle(int x, int y, int width, int height, CellFormat cellStyle, int rotation) {
        sheetWriter.fillBackground(x, y, width, height, cellStyle.getBackColor());
        if (cellStyle.getBackColor() != -1) {
            sheetWriter.mergeCells(x, y, width, height);
        }
        if (cellStyle.getTopStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(cellStyle.getTopStyle());
            sheetWriter.drawHorizontalLine(x, y, width, borderType, cellStyle.getTopBorderColor(), cellStyle.getTopLineWidth(), 1);
        }

        if (cellStyle.getBottomStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(cellStyle.getBottomStyle());
            sheetWriter.drawHorizontalLine(x, y + height, width, borderType, cellStyle.getBottomBorderColor(), cellStyle.getBottomLineWidth(), 2);
        }

        if (cellStyle.getLeftStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(cellStyle.getLeftStyle());
            sheetWriter.drawVerticalLine(x, y, height, borderType, cellStyle.getLeftBorderColor(), cellStyle.getLeftLineWidth(), 1);
        }
        if (cellStyle.getRightStyle() != 0) {
            BorderType borderType = CellStyle.borderTypeOf(cellStyle.getRightStyle());
            sheetWriter.drawVerticalLine(x + width, y, height, borderType, cellStyle.getRightBorderColor(), cellStyle.getRightLineWidth(), 2);
        }
        applyTextRotation(x, y, width, height, rotation);
    }

    /**
     * Only 90, 180 and 270 set a rotation; every other value leaves the cells unrotated.
     */
    private void applyTextRotation(int x, int y, int width, int height, int rotation) {
        switch (rotation) {
            case 90:
                sheetWriter.setTextRotation(x, y, width, height, CellAlignment.HorizontalAlign.TEXT_ROTATION_90_DEGREE);
                break;
            case 180:
                sheetWriter.setTextRotation(x, y, width, height, CellAlignment.HorizontalAlign.TEXT_ROTATION_180_DEGREE);
                break;
            case 270:
                sheetWriter.setTextRotation(x, y, width, height, CellAlignment.HorizontalAlign.TEXT_ROTATION_270_DEGREE);
                break;
        }
    }

    /**
     * @return an offset caused by translations
     */
    private int getOffsetX() {
        return (int) getOffset().getX();
    }

    /**
     * Vertical counterpart of getOffsetX, truncated to int the same way.
     */
    private int getOffsetY() {
        return (int) getOffset().getY();
    }

    /**
     * Used for nested elements (e.g. table -> row -> cell -> container).
     *
     * @return an offset caused by translations
     */
    private Point2D getOffset() {
        // Sums all stacked translations once and keeps the result until the next push or pop.
        // Example: stack (0,-400), (20,10), (5,5) gives (25,-385).
        if (cachedOffset != null) return cachedOffset;
        int x = 0, y = 0;
        Iterator<Point2D> iterator = this.positionStack.iterator();
        while (iterator.hasNext()) {
            Point2D position = iterator.next();
            x += position.getX();
            y += position.getY();
        }
        cachedOffset = new Point2D.Float(x, y);
        return cachedOffset;
    }

    /**
     * Any change to the stack invalidates the cached offset.
     */
    private void pushPosition(Point2D position) {
        cachedOffset = null;
        positionStack.push(position);
    }

    /**
     * Each pop must match an earlier push; popping an empty Stack throws EmptyStackException.
     */
    private void popPosition() {
        cachedOffset = null;
        positionStack.pop();
    }

    /**
     * Column widths are ignored; table geometry comes from startTable.
     */
    @Override
    public void setColumnWidths(int[] cw, boolean computed) {

    }

    /**
     * No work is needed here; startTable builds the table layout.
     */
    @Override
    public void beginTable() {

    }

    /**
     * Draws a text box without chunks by queuing or starting it and ending it at once; s becomes
     * the hyperlink and href the bookmark. In single-cell mode the box is only queued, and
     * endTextBox opens it only if pendingHeight is nonzero.
     */
    @Override
    public void drawTextWithFont(int l, int t, int w, int h, DocStyle docstyle, String s, String href, boolean z) throws ReportException {
        queueTextBox(l, t, w, h, false, docstyle, 0, 0, s, href, false);
        endTextBox();
    }

    /**
     * In multicells every paragraph break is accepted. In the other layouts a break that is first
     * of its section is rejected, so it neither splits the box nor breaks the line.
     */
    private boolean fitsInRow(ParagraphBreak content) {
        return renderMode == CellLayout.multicells ? true : !content.isFirstOfSection();
    }


    /**
     * Signatures cannot be written to this format, so the call fails with a ReportException.
     */
    @Override
    public void drawSignature(int x, int y, int width, int height, DocStyle docstyle, CertificateInfo certs) throws ReportException {
        throw new ReportException("Feature not supported for this format", 0);
    }

    /**
     * Section ends are not handled by this format and fail with a ReportException.
     */
    @Override
    public void endSection() throws ReportException {
        throw new ReportException("Feature not supported for this format", 0);
    }

    /**
     * Text blocks are not handled by this format and fail with a ReportException.
     */
    @Override
    public void drawTextBlock(int x, int y, int r, int b, DocStyle docstyle, int fontSize, String[] texts, StyledFontKey fontKey, String href) throws ReportException {
        throw new ReportException("Feature not supported for this format", 0);
    }

    /**
     * Multiline text drawn through this call produces no output.
     */
    @Override
    public void drawMultilineText(int l, int t, int w, int h, DocStyle docstyle, String text, String href, boolean z, boolean z2) throws ReportException {
    }

    @Override
    public void reportError(Graphics2D graphics2D, Exception exp) {
        // Error message drawing is ignored here.
    }

    /**
     * Nothing needs to happen when a table ends through this call.
     */
    @Override
    public void endTable2() {

    }
}
