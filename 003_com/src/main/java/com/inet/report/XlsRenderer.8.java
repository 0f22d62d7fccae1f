package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.base.LineElementKey;
import com.inet.report.renderer.base.RenderBand;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

// Excel export renderer: places images and lines and splits tall row spans into extra rows.
class XlsRenderer extends ExportRenderer {

    private String sheetName = "Sheet";
    private transient String cacheKey;
    private boolean dirty = false;

    private XlsWriter styleTable;

    private int rowOffset;
    private int imageWidth;

    private Hashtable<ReportComponent, IndexTable> componentFormats;
    private Hashtable<ReportComponent, IndexTable> componentFormats2;
    private int colOffset;
    private int pageCounter;

    private int crossTabRow = -1;
    private int crossTabColumn = -1;
    private int crossTabStyle;
    private ObjectList columnSizes;
    private List<ExcelCell> cellElements;
    private List<NumericEntry> imageElements;
    private transient RowNode currentRow;
    private int currentRowOffset;

    private XlsImageWriter sheetData;
    private boolean hasImage;
    private boolean imageOnly;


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

        // Appends the node at the end of the chain.
        void append2(RowNode rowNode) {
            if (next == null) {
                next = rowNode;
            } else {
                next.append2(rowNode);
            }
        }

    }

    class MergedCell extends ExcelCell {

        MergedCell(CellFormat format, int line, int startRow, int startColumn, int endRow, int endColumn) {
            super(format, line, startRow, startColumn, endRow, endColumn, 2, null, false);
        }

        MergedCell(CellFormat format, int line, int startRow, int startColumn, RowNode top, RowNode bottom, String txt, boolean dontSplit) {
            super(format, line, startRow, startColumn, top, bottom, 2, txt, dontSplit);
        }
    }

    /**
     * Extended format for XlsRenderer.
     */

    class CellFormat {

        private int ascent;
        private int alignment;
        private int fontSize;
        private int fontIndex;
        private boolean bold;

        /**
         * Fields take other values than their names: fontIndex gets the text rotation, fontSize
         * gets align, ascent gets the font index. el must implement TextProperties, and for any
         * type other than 11 also be an AbstractValueElement.
         */
        CellFormat(AbstractFontElement el, int type, int align, int valign) {
            fontIndex = TextPropertyUtils.textRotationOf((TextProperties) el);
            fontSize = align;
            ascent = getFontIndex(el);
            alignment = type == 11 ? 0 : getValueXfIndex((AbstractValueElement) el, type, valign);
        }

        CellFormat(int fontSize, int fontIndex, int ascent, int alignment) {
            this.fontIndex = fontIndex;
            this.fontSize = fontSize;
            this.ascent = ascent;
            this.alignment = alignment;
        }
    }

    /**
     * A slot in the grid of the XLS renderer.
     */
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
         * Arrays are reused when long enough, so they can be longer than size. Only the first r
         * entries are reset, with -1 in keys and bottomIndexes.
         */
        private void init(int r) {
            if (counts2 == null || counts2.length < r) {
                counts2 = new int[r];
                keys = new int[r];
                counts = new int[r];
                bottomIndexes = new int[r];
            }
            for (int a = 0; a < r; ++a) {
                counts2[a] = 0;
                keys[a] = -1;
                counts[a] = 0;
                bottomIndexes[a] = -1;
            }
            size = r;
        }
    }



    private int addImage(Image data, int sourceWidth, int sourceHeight, int leading, int padding, Element el, String link, boolean useOffsets) {
        // A null image or zero padding adds nothing and is logged as a null image.
        if (data != null && padding != 0) {

            XlsImageWriter source = getSheetData(true);

            SheetInfo sheetEntry = fontMetricsProvider().getOrCreateSheet(dirty, cacheKey);
            // The flag is handed over once and cleared, so only the first image after it was set
            // passes true.
            dirty = false;

            PictureDrawing dg = sheetEntry.getPicture();
            if (dg == null) {
                dg = source.addSheet();
                sheetEntry.setPicture(dg);
            }

            ArrayList props = null;

            int fgColor = opaqueColor(BorderUtil.getForeColor(el));
            int bgColor = opaqueColor(BorderUtil.getBackColor(el));
            int lwidth = BorderUtil.getLeftBorderStyle(el);

            // -1 from opaqueColor is treated as no color. A border also needs a nonzero left
            // border style, and properties are built only if a border, background or shadow is
            // present.
            boolean hasBorder = fgColor != -1 && lwidth != 0;
            boolean hasShadow = BorderUtil.hasDropShadow(el) && fgColor != -1;

            if (hasBorder || bgColor != -1 || hasShadow) {
                props = EscherProperty.createProperties(hasBorder, fgColor, lwidth, el.evaluateMinHeight(this), bgColor, hasShadow);
            }

            int ref = source.addPicture(data, XlsImageWriter.ImageFormat.PNG, dg, props);
            IndexTable table = findIndexTable(el, true);
            int left;
            // With an IndexTable the position comes from it for the current cross-tab cell, and an
            // element absent from getComponentFormats gets top 0. Otherwise el.customData must be
            // an ElementCellFormat.
            if (table != null) {
                left = table.getValue(crossTabRow, crossTabColumn, crossTabStyle);
            } else {
                left = ((ElementCellFormat) el.customData).getFontId();
            }
            int top;
            if (table != null) {
                IndexTable table2 = getComponentFormats().get(el);
                top = table2 == null ? 0 : table2.getValue(crossTabRow, crossTabColumn, crossTabStyle);
            } else {
                top = ((ElementCellFormat) el.customData).getBackgroundColor();
            }
            int startY = 0;
            int[] rowBounds = null;
            // With offsets, the values written into rowBounds replace left and startY. top is then
            // looked up again at leading below that point.
            if (useOffsets) {
                rowBounds = new int[2];
                locateRow(sourceWidth, rowBounds);
                left = rowBounds[0];
                startY = rowBounds[1];
            }
            if (useOffsets) {
                int row = rowPosition(left) + startY + leading;
                if (rowBounds == null) {
                    rowBounds = new int[2];
                }
                locateRow(row, rowBounds);
                top = rowBounds[0];
            }
            int backColor = BorderUtil.getBackColor(el);
            ElementCellFormat format2 = (ElementCellFormat) el.customData;

            NumericEntry entry = new NumericEntry(ref, backColor, left, startY, top, rowOffset, padding, el.evaluateHyperlinkUrl(this), format2.isVisible());
            // The distance from the top of row top down to the target y. Example:
            // rowPosition(left) 1000, startY 30, leading 500 and rowPosition(top) 1400 give 1530 -
            // 1400 = 130.
            entry.rotation = leading - (rowPosition(top) - rowPosition(left) - startY);

            computeCellBounds(entry);

            addCell(entry, 2);
            // A renderer with nonzero id records the image on its parent.
            if (id != 0) {
                ((XlsRenderer) getParentRenderer()).hasImage = true;
            } else {
                hasImage = true;
            }
            return padding;
        }
        BaseUtils.info("Excel export error: image null");
        return padding;
    }


    String getSheetName() {
        return sheetName;
    }

    /**
     * Renderers with nonzero id delegate to the parent, so all share one writer. It is created
     * lazily, and only when canCreate is true.
     */
    XlsImageWriter getSheetData(boolean canCreate) {
        if (id != 0) {
            return ((XlsRenderer) getParentRenderer()).getSheetData(canCreate);
        }
        if (sheetData == null && canCreate) {
            int size = columnWidths().size();
            int[] out = null;

            // Consecutive column widths are turned into differences. Example: 0, 1000, 2500 gives
            // {1000, 1500}. With no columns, null is passed.
            if (size > 0) {
                int first = columnWidths().elementAt(0);
                out = new int[size - 1];
                for (int i = 1; i < size; ++i) {
                    int width = columnWidths().elementAt(i);
                    out[i - 1] = width - first;
                    first = width;
                }
            }
            sheetData = new XlsImageWriter(out);
        }
        return sheetData;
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
            members = new Vector<CellInfo>();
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

    private void layoutRowSpans() {
        mergeLines(false);


        // Must run before countRowRefs: both use depthLevel, and countRowRefs resets it on every
        // row.
        Vector<BandInfo> bands = collectRowSpans();
        countRowRefs();
        // Needs the endCol values that countRowRefs has just filled in.
        markRowSpans(bands);


        // A kind-1 cell spanning two or more row indexes is marked shrink when a later cell that
        // passes the startRow/startCol checks starts one row index below its top. attachRecord
        // then accepts it like a single-row entry. The first match is enough.
        for (BandInfo info : bands) {
            for (int k = 0; k < cellElements.size(); ++k) {
                ExcelCell m = cellElements.get(k);
                if (m.kind == 1) {
                    if (m.topLine.y >= info.start.y && m.topLine.y < info.end.y) {
                        if (m.bottomLine.index - m.topLine.index >= 2) {
                            for (int q = k + 1; q < cellElements.size(); ++q) {
                                ExcelCell next = cellElements.get(q);
                                if (next.startRow < m.startCol) {
                                    if (next.startCol > m.startRow) {
                                        if (next.topLine.index == m.topLine.index + 1) {
                                            ((NumericEntry) m).shrink = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        for (int x = 0; x < cellElements.size(); ++x) {
            ExcelCell cell = cellElements.get(x);
            if (cell.kind == 1) {
                attachRecord((NumericEntry) cell, bands);
            }
        }


        // Each attached entry adds how far its textIndex exceeds 255. attachRecord only accepts
        // textIndex of at least 255, so no addend is negative.
        for (int h = 0; h < bands.size(); ++h) {
            BandInfo b = bands.elementAt(h);
            Vector<NumericEntry> cRow = b.cellsInRow;
            if (cRow != null) {
                for (int s = 0; s < cRow.size(); ++s) {
                    NumericEntry entry2 = cRow.elementAt(s);
                    b.memberCount += entry2.textIndex - 255;
                }
            }
        }


        for (int a = bands.size() - 1; a >= 0; --a) {
            BandInfo b = bands.elementAt(a);
            // Band height, less the height already taken by attached entries, becomes a count of
            // 255-unit rows. A partial row counts only if it exceeds 40. Example: height 600 gives
            // 2 rows with remainder 90, so 3 rows; height 530 gives 2 rows and its remainder of 20
            // is dropped.
            int height = b.end.y - b.start.y - b.memberCount;
            int roundedUp = (height + 127) / 255;
            int rows = height / 255;
            if (height % 255 > 40) {
                ++rows;
            }
            // extraRows holds the rows markRowSpans found in the band, so only the shortfall is
            // inserted. Zero or a negative result leaves the band unchanged.
            int extra = rows - b.extraRows;
            if (extra > 0) {
                int size = b.members.size();
                int total = 0;
                for (int i = 0; i < size; ++i) {
                    CellInfo info = b.members.elementAt(i);
                    total += info.endPosition - info.column;
                }
                // New rows are shared out in proportion to each member's height, rounded to
                // nearest and capped at what is still unassigned. Example: members of height 600
                // and 300 with extra 3 give total 900, perRow 300, so 2 and 1.
                int perRow = total / extra;
                int assigned = 0;
                for (int i = 0; i < size && assigned < extra; ++i) {
                    CellInfo info2 = b.members.elementAt(i);
                    info2.columnSpan = Math.min((info2.endPosition - info2.column + perRow / 2) / perRow, extra - assigned);
                    assigned += info2.columnSpan;
                }
                // Rounding can leave rows unassigned; they go one each to the members, from the
                // first on.
                int remaining = extra - assigned;
                if (remaining != 0) {
                    for (int i = 0; i < size && remaining > 0; --remaining, ++i) {
                        CellInfo info2 = b.members.elementAt(i);
                        ++info2.columnSpan;
                    }
                }
                // Members are walked from the last back, because each insertion shifts the indexes
                // of later rows in columnSizes. Going backward keeps every earlier member's stored
                // row index valid.
                for (int i = size - 1; i >= 0; --i) {
                    CellInfo info2 = b.members.elementAt(i);
                    if (info2.columnSpan > 0) {
                        // New rows split the member evenly between column (its top y) and
                        // endPosition (the y of the next row). Example: column 0, endPosition 900,
                        // columnSpan 2 give step 300 and new rows at 300 and 600.
                        int step = (info2.endPosition - info2.column) / (info2.columnSpan + 1);
                        for (int s2 = 1; s2 <= info2.columnSpan; ++s2) {
                            int pos = info2.column + step * s2;
                            RowNode newNode = new RowNode(pos);
                            columnSizes.insertElementAt(newNode, info2.row + s2);
                        }
                    }
                }
                b.extraRows += extra;
            }
        }


        // Each image's span loses the height counted by attached entries and inserted rows in
        // bands at or below its top. The walk stops at the first band ending below the image
        // bottom. An image whose top and bottom are the same row keeps its own height.
        for (int i = 0; i < imageElements.size(); ++i) {
            NumericEntry imageElementPos = imageElements.get(i);
            int k = 0;
            for (int p = 0; p < bands.size(); ++p) {
                BandInfo info = bands.elementAt(p);
                if (imageElementPos.bottomLine.y < info.end.y) {
                    break;
                }
                if (imageElementPos.topLine.y <= info.start.y) {
                    k += info.memberCount + info.extraRows * 255;
                }
            }
            if (imageElementPos.bottomLine != imageElementPos.topLine) {
                imageElementPos.fontSize = imageElementPos.bottomLine.y - imageElementPos.topLine.y - k;
            } else {
                imageElementPos.fontSize = imageElementPos.height;
            }
        }
    }

    /**
     * For each band, records its row count in extraRows and keeps as members the rows covered by
     * the fewest kind-1 cells; new rows are inserted only there. Bands must be ascending and share
     * RowNode instances with columnSizes, because start and end are matched by identity.
     */
    private void markRowSpans(Vector<BandInfo> bands) {
        if (bands.size() == 0) {
            return;
        }

        int bandIndex = 0;
        BandInfo band = bands.elementAt(bandIndex);
        int state = 0;
        int curLast = cellElements.size();

        CellInfo current = null;
        int extra = 0;
        for (int i = 0; i < columnSizes.size(); ++i) {
            RowNode node = (RowNode) columnSizes.elementAt(i);
            if (state != 0) {
                // A member's endPosition is the y of the row right after it.
                if (current != null && i == current.row + 1) {
                    current.endPosition = node.y;
                    current = null;
                }
                // The end check comes before the start check, so a band starting on the node where
                // the previous one ended is entered on that same node.
                if (node == band.end) {
                    band.extraRows = extra;
                    extra = 0;
                    state = 0;
                    ++bandIndex;
                    if (bandIndex < bands.size()) {
                        band = bands.elementAt(bandIndex);
                        if (cellElements != null) {
                            curLast = cellElements.size();
                        }
                    }
                }
            }
            if (node == band.start) {
                state = 1;
                curLast = cellElements.size();
                current = new CellInfo(i, node.y);
                band.members.add(current);
            }
            if (state != 0) {
                ++extra;
                // A row with lower coverage than any seen so far in this band discards the earlier
                // members, so only minimum-coverage rows remain.
                if (curLast > node.endCol) {
                    curLast = node.endCol;
                    band.members.clear();
                }
                if (node.endCol == curLast) {
                    boolean found = false;
                    // The start row may already have been added above; it is not added twice.
                    for (int a = 0; a < band.members.size(); ++a) {
                        CellInfo info = band.members.elementAt(a);
                        if (info.row == i && info.column == node.y) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        current = new CellInfo(i, node.y);
                        band.members.add(current);
                    }
                }
            }
        }
    }

    /**
     * Each kind-1 cell adds 1 at its top row and subtracts 1 at its bottom row. The running sum in
     * endCol is then the number of such cells covering each row, in list order. Example: one cell
     * from row A to row C gives endCol 1 at A and B and 0 at C.
     */
    private void countRowRefs() {
        for (int i = 0; i < columnSizes.size(); ++i) {
            RowNode n = (RowNode) columnSizes.elementAt(i);
            n.depthLevel = 0;
        }

        for (int i = 0; i < cellElements.size(); ++i) {
            ExcelCell cell = cellElements.get(i);
            if (cell.kind == 1) {
                cell.topLine.depthLevel++;
                cell.bottomLine.depthLevel--;
            }
        }

        int running = 0;

        for (int i = 0; i < columnSizes.size(); ++i) {
            RowNode node = (RowNode) columnSizes.elementAt(i);
            running += node.depthLevel;
            node.endCol = running;
        }
    }

    /**
     * Merges image top and bottom rows into a list sorted by y. It makes a band between each pair
     * of consecutive rows while at least one image is open. When the open count falls to 0, the
     * next row starts a new run; a negative count throws.
     */
    private Vector<BandInfo> collectRowSpans() {
        Vector<BandInfo> result = new Vector<BandInfo>();
        Vector<RowNode> nodes = new Vector<RowNode>();

        for (int i = 0; i < imageElements.size(); ++i) {
            NumericEntry entry = imageElements.get(i);
            addRowRef(entry.topLine, nodes, true);
            addRowRef(entry.bottomLine, nodes, false);
        }


        RowNode p = null;
        int count = 0;
        for (int i = 0; i < nodes.size(); ++i) {
            RowNode row = nodes.elementAt(i);

            if (p == null) {
                if (count != 0) {
                    throw new RuntimeException("xls: invalid row count: " + count);
                }
                count += row.depthLevel;
                p = row;
            } else {
                BandInfo bandInfo = new BandInfo(p, row);
                result.add(bandInfo);

                count += row.depthLevel;
                if (count < 0) {
                    throw new RuntimeException("invalid count " + count);
                }
                if (count == 0) {
                    p = null;
                } else {
                    p = row;
                }
            }
        }

        return result;
    }

    /**
     * Counts +1 for a top and -1 for a bottom, then inserts in ascending y. A y already in the
     * list is not inserted again.
     */
    private void addRowRef(RowNode node, Vector<RowNode> rows, boolean top) {
        if (top) {
            node.depthLevel++;
        } else {
            node.depthLevel--;
        }

        int index;
        for (index = 0; index < rows.size(); ++index) {
            RowNode node2 = rows.elementAt(index);
            int value = node2.y;
            if (node.y == value) {
                return;
            }
            if (node.y < value) {
                break;
            }
        }

        if (index < rows.size()) {
            rows.insertElementAt(node, index);
        } else {
            rows.add(node);
        }
    }

    /**
     * Bands are ascending. Returns the band with start.y <= y < end.y, or null when y lies in a
     * gap before the next band.
     */
    private BandInfo findRowSpan(RowNode node, Vector<BandInfo> compare) {
        BandInfo p = null;
        for (int i = 0; i < compare.size(); ++i) {
            BandInfo fValue = compare.elementAt(i);
            if (node.y >= fValue.end.y) {
                continue;
            }
            if (node.y >= fValue.start.y) {
                p = fValue;
            }
            break;
        }
        return p;
    }

    /**
     * Attaches to its band an entry that spans one row, or is marked shrink, and has textIndex of
     * at least 255, unless it covers a member row. Each band's cellsInRow stays sorted by top y
     * with one entry per y, the one with the largest textIndex.
     */
    private void attachRecord(NumericEntry entry, Vector<BandInfo> bands) {
        if (entry.bottomLine.index - entry.topLine.index != 1) {
            if (!entry.shrink) {
                return;
            }
        }
        if (entry.textIndex < 255) {
            return;
        }
        BandInfo band = findRowSpan(entry.topLine, bands);
        if (band == null) {
            return;
        }
        boolean hasOverlap = false;
        for (int i = 0; i < band.members.size(); ++i) {
            CellInfo info = band.members.elementAt(i);
            // Members are in ascending row order, so the scan can stop at the first one at or
            // below the entry's bottom.
            if (info.row >= entry.bottomLine.index) {
                break;
            }
            if (info.row >= entry.topLine.index) {
                hasOverlap = true;
                break;
            }
        }
        if (hasOverlap) {
            return;
        }
        Vector<NumericEntry> firstRow = band.cellsInRow;
        if (firstRow == null) {
            firstRow = band.cellsInRow = new Vector<NumericEntry>();
        }
        boolean appended = false;
        for (int i = 0; i < firstRow.size(); ++i) {
            if (entry.topLine.y == (firstRow.elementAt(i)).topLine.y) {
                if (entry.textIndex <= (firstRow.elementAt(i)).textIndex) {
                    return;
                }
                // Replaces the entry with the same y in place, keeping the order.
                firstRow.insertElementAt(entry, i);
                firstRow.remove(i + 1);
                appended = true;
                break;
            } else {
                if (entry.topLine.y < (firstRow.elementAt(i)).topLine.y) {
                    firstRow.insertElementAt(entry, i);
                    appended = true;
                    break;
                }
            }
        }
        if (!appended) {
            firstRow.add(entry);
        }
    }

    /**
     * Nonzero-id renderers use the parent's writer.
     */
    XlsWriter fontMetricsProvider() {
        if (id != 0) {
            return ((XlsRenderer) getParentRenderer()).fontMetricsProvider();
        }
        return styleTable;
    }

    @Override
    protected void renderPartNoSplit(RenderBand p1) throws ReportException {
        Section section = p1.getSection();

        section.x = currentX;
        section.y = currentY;

        int drawnCount = 0;
        Element[] elements = section.getElements();

        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            switch (element.type) {
                case 36:
                    // Type 13 fields are evaluated here, and a failure is removed from the
                    // deferred errors so it is not reported later.
                    if (element.field.type == 13) {
                        try {
                            getDataCursor().getFieldValue(false, element.field);
                        } catch (FieldEvaluationException fe) {
                            getDeferredErrors().removeElement(fe);
                        }
                    }
                    break;
                case 37:
                case 38:
                    if (!element.evaluateSuppress(this)) {
                        if (element.x < currentX + section.width) {
                            AbstractLineElement e = (AbstractLineElement) element;
                            // Lines ending in another section are kept in the transaction buffer
                            // across sections. lineDirty marks those starting in section type 25
                            // or 28 and not ending in 26 or 29. lineLayoutDone marks those ending
                            // in 26 from a section other than 25.
                            if ((section != e.getEndSection()) && (e.getEndSection() != null)) {
                                getTransactionBuffer().getOrAddEntry(e);
                                int endType = e.getEndSection().type;
                                if ((section.type == 25 || section.type == 28) && endType != 26 && endType != 29) {
                                    e.lineDirty = true;
                                }
                                if ((section.type != 25) && (endType == 26)) {
                                    e.lineLayoutDone = true;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        Iterator iterator = getTransactionBuffer().getSectionIterator(section);
        while (iterator.hasNext()) {
            LineElementKey key = (LineElementKey) iterator.next();
            AbstractLineElement element = key.getLineElement();
            switch (element.type) {
                case 37:
                case 38:
                    boolean bDraw = false;
                    // Only lines ending in this section are handled. Unlinked ones just have their
                    // state reset; linked ones are drawn unless dirty, and dirty ones only on the
                    // last row.
                    if (section == element.getEndSection()) {
                        if (!element.isSectionLinked()) {
                            element.lineDirty = false;
                            element.lineLayoutDone = false;
                            element.setExtendToBottomOfSectionWhenPrinting(false);
                        } else {
                            bDraw = !element.lineDirty || isLastRow();
                        }
                    }
                    if (bDraw) {
                        addLineElement(section, element);
                        drawnCount++;
                        element.lineDirty = false;
                        element.lineLayoutDone = false;
                        element.setExtendToBottomOfSectionWhenPrinting(false);
                    }
                    break;
                default:
                    break;
            }
        }

        // Only the top-level renderer runs the section end, and only when a line was drawn.
        if ((id == 0) && (drawnCount > 0)) {
            handleSectionEnd(p1);
        }
        getTransactionBuffer().pruneSection(p1);
    }

    @Override
    protected void onPartRendered(RenderBand part, int height, boolean dimensionChanged) {

    }

    /**
     * Only type 38 becomes a zero-height Line at the current y, with the line width as its
     * minHeight; other types are ignored.
     */
    private void addLineElement(Section sec, AbstractLineElement e) {
        switch (e.type) {
            case 38: {
                Line line = new Line(this, sec);
                line.x = e.x;
                line.setX2(e.getX2());
                line.setY(0);
                line.setY2(0);
                line.customData = new ElementCellFormat();
                line.minHeight = e.getLineWidth();
                line.setLineStyle(e.getLineStyle());
                line.foreColor = BorderUtil.getForeColor(e);
                ((ElementCellFormat) line.customData).copyFrom((ElementCellFormat) e.customData);
                drawLineSegment(line.x, line.y + currentY, line.getX2(), line.getY2() + currentY, line, true);
                break;
            }
            default:
                break;
        }
    }

    void drawLineElements(RenderBand band, int sheetHeight) {
        Section section = band.getSection();
        TransactionBuffer transactionBuffer = getTransactionBuffer();
        if (transactionBuffer.size() == 0) {
            return;
        }

        int top1 = currentRowOffset - imageWidth;
        int top2 = currentRowOffset + sheetHeight - imageWidth;
        int sectionBottom = top2;

        for (int i = 0; i < transactionBuffer.size(); ++i) {
            if (currentRow != null) {
                sectionBottom = adjustedTop(sheetHeight);
            }
            extendRowMark(sectionBottom + imageWidth);
        }

        Iterator iterator = transactionBuffer.getIterator();
        while (iterator.hasNext()) {
            LineElementKey key = (LineElementKey) iterator.next();
            AbstractLineElement element = key.getLineElement();
            boolean complete = false;
            int y_;
            int y2_;
            // A line that starts and ends in this section at one y and must extend to the bottom
            // is drawn flat at the section bottom.
            boolean sameSection = element.y == element.getY2() && element.getEndSection() == element.section;
            if (sameSection && element.isExtendToBottomOfSectionWhenPrinting()) {
                y2_ = y_ = sectionBottom;
                complete = true;
            } else {
                // Otherwise a line is complete in its end section when that section's type is 25,
                // 26, 28 or 29, or else only on the last row. An incomplete line runs to the
                // section bottom.
                if (section == element.getEndSection()) {
                    switch (section.type) {
                        case 25:
                        case 26:
                        case 28:
                        case 29:
                            complete = true;
                            break;
                        default:
                            complete = isLastRow();
                            break;
                    }
                }
                if (complete && !element.isExtendToBottomOfSectionWhenPrinting()) {
                    y2_ = top1 + element.getY2();
                } else {
                    y2_ = sectionBottom;
                }
                // A line carried over from an earlier section, or already linked, starts at the
                // section top.
                if (element.isSectionLinked() || element.section != section) {
                    y_ = top1;
                } else {
                    y_ = top1 + element.y;
                }
            }

            if (element.type == 37) {
                drawLineSegment(element.x, y_, element.getX2(), y2_, (Line) element, false);
            } else {
                drawCellSegment(element.x, y_, element.getX2(), y2_, element, !element.isSectionLinked(), complete, true);
            }
            if (complete) {
                element.lineDirty = false;
                element.lineLayoutDone = false;
                element.setExtendToBottomOfSectionWhenPrinting(false);
            }
            // Once linked, the next section draws the line from its top.
            element.setSectionLinked(true);
        }
        transactionBuffer.pruneSection(band);
    }

    /**
     * True with no row source, an empty one, or when on its last row.
     */
    private boolean isLastRow() {
        DataCursor dataCursor = getDataCursor();
        return dataCursor.getRowSource() == null || dataCursor.getRowSource().getRowCount() == 0 || dataCursor.getRowSource().isLast();
    }

    private ObjectList getRowList2() {
        return fontMetricsProvider().getXfRecords();
    }

    /**
     * Get the column offset
     *
     * @return int
     */
    int getColOffset() {
        return colOffset;
    }

    /**
     * Set the column offset
     *
     * @param colOffset int
     */
    void setColOffset(int colOffset) {
        this.colOffset = colOffset;
    }

    /**
     * Set the row offset count
     *
     * @param count the row offset count
     */
    void setRowOffsetCount(int count) {
        pageCounter = count;
    }

    /**
     * Get the row offset count
     *
     * @return the row offset count
     */
    int getRowOffsetCount() {
        return pageCounter;
    }

    /**
     * Set the styles per component.
     *
     * @param styles format styles list
     */
    void setComponentStyles(Hashtable<ReportComponent, IndexTable> styles) {
        componentFormats = styles;
    }

    /**
     * Get the styles per component.
     *
     * @return the styles per component
     */
    Hashtable<ReportComponent, IndexTable> componentFormatMap() {
        return componentFormats;
    }

    /**
     * Set the formats per component.
     *
     * @param formats format styles list
     */
    void setComponentFormats(Hashtable<ReportComponent, IndexTable> formats) {
        componentFormats2 = formats;
    }

    Hashtable<ReportComponent, IndexTable> getComponentFormats() {
        return componentFormats2;
    }

    void setSkipLines(boolean imageOnly) {
        this.imageOnly = imageOnly;
    }

    private boolean getSkipLines() {
        return imageOnly;
    }


}
