package com.inet.report;
import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {

    private static boolean isImageCell(ElementCell cell) {
        if (cell == null) {
            return false;
        }

        // layout type 1 is a vertical element cell, value type -1731 marks an image
        return cell.layoutType == 1 && ((VCell)cell).valueType == -1731;
    }

    /**
     * Zone of section rows that is spanned by image cells.
     */
    private static class ExpendingZone {
        /**
         * row1 starts the zone and row2 ends it. Segments and rowCount are filled by setSegments,
         * and elementsToCheckHeight by addElementWithExtraHeight.
         */
        private SectionRow row2;

        private SectionRow row1;

        private Vector<Segment> segments;

        private int extraHeight;

        private int rowCount;

        private Vector<VCell> elementsToCheckHeight;

        ExpendingZone(SectionRow r1, SectionRow r2) {
            row1 = r1;
            row2 = r2;
            segments = new Vector<Segment>();
        }
    }

    private static class Segment {
        /**
         * Index in sectionRows of the segment's row. insertAreaStartPos is that row's y, and
         * insertAreaEndPos is the y of the next row.
         */
        private int indexOfInsertAreaStartRow = -1;
        private int insertAreaStartPos;
        private int insertAreaEndPos;
        private int countToInsert;

        Segment(int indexOfInsertAreaStartRow, int insertAreaStartPos) {
            this.indexOfInsertAreaStartRow = indexOfInsertAreaStartRow;
            this.insertAreaStartPos = insertAreaStartPos;
        }
    }

    /**
     * Within each zone, records as segments the rows that the fewest vertical cells cross (the
     * lowest weight). Each segment runs from the y of its row to the y of the next section row.
     * Finding a lower weight discards the segments found so far. Zones must be in the same
     * start-row order as sectionRows, because they are used one after another.
     */
    private void setSegments(Vector<ExpendingZone> zones) {

        if (zones.size() == 0) {
            return;
        }

        int nzone = 0;
        ExpendingZone zone = zones.elementAt(nzone); // first zone
        boolean on = false;
        // No row weight can exceed the number of element cells, so the first row of a zone always
        // meets or lowers this bound.
        int minWeight = elementCells.size();
        Segment newSegment = null;
        int rowCount = 0;

        for (int nrow = 0; nrow < sectionRows.size(); nrow++) {
            SectionRow row = (SectionRow)sectionRows.elementAt(nrow);

            if (on) {
                if (newSegment != null) {
                    // A segment is closed at the row after the one that opened it, which gives its
                    // height range.
                    if (nrow == newSegment.indexOfInsertAreaStartRow + 1) {
                        newSegment.insertAreaEndPos = row.y;

                        newSegment = null;
                    }
                }

                // Adjacent zones share a row: the end row of one zone is the start row of the
                // next. The start check below therefore opens the next zone on this same row.
                if (row == zone.row2) { // end of zone

                    // The end row itself is not counted in this zone.
                    zone.rowCount = rowCount;

                    rowCount = 0;
                    on = false;

                    nzone++;

                    if (nzone < zones.size()) {
                        zone = zones.elementAt(nzone);
                        minWeight = elementCells.size();
                    }
                }

            }

            // After the last zone ends, zone keeps pointing at it. Its start row has already
            // passed, so no zone starts again.
            if (row == zone.row1) { // start of zone
                on = true;
                minWeight = elementCells.size();

                newSegment = new Segment(nrow, row.y);

                zone.segments.add(newSegment);
            }

            if (on) {
                rowCount++;

                if (minWeight > row.weight) { // lower weight found - clearing the segments
                    minWeight = row.weight;
                    zone.segments.clear();
                }

                // The start row's segment was already added above, and this check keeps it from
                // being added twice.
                if (row.weight == minWeight) {
                    // check if segment row1 was already added

                    boolean already = false;

                    for (int i = 0; i < zone.segments.size(); i++) {
                        Segment insert = (Segment)zone.segments.elementAt(i);

                        if (insert.indexOfInsertAreaStartRow == nrow && insert.insertAreaStartPos == row.y) {
                            already = true;
                            break;
                        }
                    }

                    if (!already) {
                        newSegment = new Segment(nrow, row.y);

                        zone.segments.add(newSegment);
                    }
                }
            }
        }
    }

    /**
     * Gives each section row a weight: the number of vertical element cells that cover it. Each
     * such cell adds 1 at its top row and subtracts 1 at its bottom row, and a running sum over
     * the rows gives the weight. Example: cells spanning rows 0-2 and 1-3 give weights 1, 2, 1, 0.
     * The sum is only right if sectionRows is in y order.
     */
    private void setRowWeight() {
        for (int i = 0; i < sectionRows.size(); i++) {
            SectionRow row = (SectionRow)sectionRows.elementAt(i);

            // The counts must start from zero because insertRow also changes this field.
            row.bottomCount = 0;
        }

        for (int i = 0; i < elementCells.size(); i++) {
            ElementCell cell = elementCells.get(i);

            if (cell.layoutType == 1) {

                cell.top.bottomCount++;
                cell.bottom.bottomCount--;
            }
        }

        int weight = 0;

        for (int i = 0; i < sectionRows.size(); i++) {
            SectionRow row = (SectionRow)sectionRows.elementAt(i);

            weight = weight + row.bottomCount;

            row.weight = weight;
        }
    }

    /**
     * Builds zones between consecutive top and bottom edges of image cells, in y order, while at
     * least one image is open. Example: images at y 0-100 and 50-150 give edges 0, 50, 100, 150
     * and the zones 0-50, 50-100 and 100-150. Images that do not overlap give separate zone
     * chains.
     */
    private Vector<ExpendingZone> getImageZones() {

        Vector<ExpendingZone> zones = new Vector<ExpendingZone>();
        Vector<SectionRow> insertRows = new Vector<SectionRow>();

        for (int ncell = 0; ncell < imageCells.size(); ncell++) {
            VCell cell = imageCells.get(ncell);
            insertRow(cell.top, insertRows, true);
            insertRow(cell.bottom, insertRows, false);
        }

        SectionRow row1 = null;
        int count = 0;

        for (int nrow = 0; nrow < insertRows.size(); nrow++) {
            SectionRow row2 = (SectionRow)insertRows.elementAt(nrow);

            if (row1 == null) {
                if (count != 0) {
                    throw new RuntimeException("xls: invalid row count: " + count);
                }

                count = count + row2.bottomCount;

                row1 = row2;

                continue;
            }

            zones.add(new ExpendingZone(row1, row2));

            count = count + row2.bottomCount;

            // Each image adds one top and one bottom, so the running count returns to zero only
            // when an overlap chain ends. A count below zero, or a count that is not zero while no
            // zone is open, means the edges do not pair up.
            if (count < 0) {
                throw new RuntimeException("invalid count " + count);
            } else if (count == 0) {
                row1 = null;
            } else {
                row1 = row2;
            }
        }

        return zones;
    }

    /**
     * Adds 1 to the row's count for a top edge or subtracts 1 for a bottom edge. It then inserts
     * the row into the list, keeping the list sorted by y. A row whose y is already in the list is
     * not added again.
     */
    private void insertRow(SectionRow row, Vector<SectionRow> insertRows, boolean top) {
        if (top) {
            row.bottomCount++;
        } else {
            row.bottomCount--;
        }

        int nrow = 0;

        for (nrow = 0; nrow < insertRows.size(); nrow++) {
            SectionRow row2 = (SectionRow)insertRows.elementAt(nrow);

            if (row.y == row2.y) { // already inserted
                return;
            }

            if (row.y < row2.y) {
                break;
            }
        }

        if (nrow < insertRows.size()) {
            insertRows.insertElementAt(row, nrow);
        } else {
            insertRows.add(row);
        }

    }

    /**
     * Expects zones sorted by y. Returns the zone with row1.y <= y < row2.y. Returns null when the
     * row lies before the next zone or after all zones.
     */
    private ExpendingZone getZone(SectionRow checkedRow, Vector<ExpendingZone> extraZones) {
        ExpendingZone foundZone = null;

        for (int nzone = 0; nzone < extraZones.size(); nzone++) {
            ExpendingZone zone = extraZones.elementAt(nzone);

            if (checkedRow.y >= zone.row2.y) {
                continue;
            }

            if (checkedRow.y >= zone.row1.y) {
                foundZone = zone;
                break;
            } else { /* row lies before this zone */
                break;
            }

        }

        return foundZone;
    }

    /**
     * Records a one-row cell with a large font in its zone so that its height can be checked
     * later. This is skipped when a segment of the zone already starts within the cell's rows.
     */
    private void addElementWithExtraHeight(VCell vCell, Vector<ExpendingZone> zones) {

        // check if the cell is too large
        if (((vCell.bottom.yId - vCell.top.yId) != 1) && !vCell.canBeIntersectedToSpan1) {
            return;
        }

        if ((vCell.fontHeight < 255)) {
            return;
        }

        ExpendingZone zone = getZone(vCell.top, zones);

        if (zone == null) {
            return; // does not belong to a zone
        }

        // check if a segment intersects the rows of the cell
        boolean already = false;

        // Segment row indexes are compared with yId, so yId must equal the row's index in
        // sectionRows. Segments are in row order, so the search ends at the first segment at or
        // below the cell's bottom.
        for (int nsegment = 0; nsegment < zone.segments.size(); nsegment++) {
            Segment segment = (Segment)zone.segments.elementAt(nsegment);

            if (segment.indexOfInsertAreaStartRow >= vCell.bottom.yId) {
                break; // don't look any further - out of range
            }

            if (segment.indexOfInsertAreaStartRow >= vCell.top.yId) {
                already = true;
                break;
            }

        }

        if (already) {
            return;
        }

        // the cell needs extra height; keep the list sorted by top position

        Vector<VCell> extraHeights = zone.elementsToCheckHeight;

        if (extraHeights == null) {
            extraHeights = zone.elementsToCheckHeight = new Vector<VCell>();
        }

        boolean found = false;

        // Keeps at most one cell per top y, the one with the largest font height. Inserting the
        // new cell and then removing the next entry replaces the old cell in place.
        for (int i = 0; i < extraHeights.size(); i++) {
            if (vCell.top.y == ((VCell)extraHeights.elementAt(i)).top.y) {
                if (vCell.fontHeight <= ((VCell)extraHeights.elementAt(i)).fontHeight) {
                    return; // existing cell is at least as high
                }

                extraHeights.insertElementAt(vCell, i);
                extraHeights.remove(i + 1);
                found = true;

                break;
            } else if (vCell.top.y < ((VCell)extraHeights.elementAt(i)).top.y) {
                extraHeights.insertElementAt(vCell, i);
                found = true;
                break;
            }

        }

        if (!found) {
            extraHeights.add(vCell);
        }

    }

    private int numberOfML_horizontal;

    private int mlFullWidth;

    private transient StringBuilder StringBuilder;

    private ObjectList sectionRows;

    private List<ElementCell> elementCells;

    private List<VCell> imageCells;

    private transient SectionRow lastSectionRow;

    private Hashtable<ReportComponent, MPositions> mlElementsPossFirst, mlElementsPossSecond;//ML to ML pair with Position in table

    XLSBiffDoc getBiff() {
        // Only the root renderer (id 0) owns the document. Sub renderers ask their parent, up to
        // the root.
        if (id != 0) {
            return ((RendererXLS)getParent()).getBiff();
        } else {
            return biff;
        }

    }

    private XLSBiffDoc biff;

    private int crossTabCellWidth = -1;

    private int[] cols_width;

    private int rep_posY;

    private int rep_posX;

    private SortArray xposs; // container for column X position

    private ObjectList pageRows = null;

    private ObjectList crossTabList;

    private int minFreeColumnID = -1;

    private IntArrayList CTxidMappings;

    @Override
    protected void handleSuppressSection(SectionState section) throws ReportException {
        // A suppressed section still evaluates total page fields and queues lines and boxes that
        // reach into later sections. It also draws the bottom of queued elements that end here, so
        // they are not left open.
        Section sec = section.getModel();

        sec.x = getXOffset();
        sec.y = getYOffset();

        Element[] els = sec.getElements();

        for (int i = 0; i < els.length; i++) {
            Element el = els[i];

            switch (el.type) {
                case 36:

                    // required for the total page count, which is resolved at the end
                    if (el.getField().type == 13) {
                        try {
                            getDataProvider().getFieldValueByField(false, el.getField());
                        } catch (TotalPageException e) {
                            getTotalPageElements().removeElement(e);
                        }
                    }

                    break;
                case 37:
                case 38:

                    if (GeneralPropertiesUtils.evalSuppress(el)) {
                        break;
                    }

                    if (el.x >= (getXOffset() + sec.width)) { // don't paint hidden line
                        break;
                    }

                    AbstractLineElement line = (AbstractLineElement)el;

                    // Elements that end in this section, or have no end section, need no later
                    // painting.
                    if (sec == line.getEndSection() || (line.getEndSection() == null)) {
                        break;
                    }

                    getPaintLater().add(line);

                    int type = line.getEndSection().type;
                    break;
                default:
                    break;
            }

        }

        // collect paintLater
        // need to change bottom border of section if element want is into it
        Iterator iterator = getPaintLater().getIterator(sec);

        int numberOfSuppressedElements = 0;

        while (iterator.hasNext()) {
            PaintLaterState paintLater = (PaintLaterState)iterator.next();
            AbstractLineElement element = paintLater.getElement();
            boolean drawToBottomOfThisPageSection = false;

            // An element that ends in this suppressed section but whose top was never drawn only
            // has its extend flags reset. An element already started gets its bottom drawn, unless
            // it runs from a higher level and more rows follow.
            if (sec == element.getEndSection()) {
                if (!element.isTopBorderAlreadyDrawn()) {
                    paintLater.setFromHighLevelToLow(false);
                    paintLater.setToPageFooter(false);
                    element.setExtendToBottomOfSectionWhenPrinting(false);
                } else {
                    drawToBottomOfThisPageSection = paintLater.fromHighLevelToLow() && !isLastRow()
                            ? false
                            : true;
                }
            }

            if (drawToBottomOfThisPageSection) {
                drawBottomToBox(sec, element);

                numberOfSuppressedElements++;
                paintLater.setFromHighLevelToLow(false);
                paintLater.setToPageFooter(false);
                element.setExtendToBottomOfSectionWhenPrinting(false);
            }
        }

        // Only the root renderer writes the section data.
        if (id == 0 && numberOfSuppressedElements > 0) { // root
            // need to paint bottom of hidden section
            writeSectionData(section);
        }

        // delete all paintLater bound to this section
        getPaintLater().clear(section);

    }

    private void drawBottomToBox(Section sec, AbstractLineElement elem) {

        // Only elements of type 38 get a bottom edge here: a zero-height line across the element's
        // width at this section's y offset. Other types draw nothing.
        switch (elem.type) {
            case 38:
                Line line = new Line(this, sec);

                line.x = elem.x;
                line.setX2(elem.getX2());
                line.setY(0);
                line.setY2(0);
                line.customData = new ExcelCustomData();
                line.lineWidth = elem.getLineWidth();
                line.setLineStyle(elem.getLineStyle());
                line.foreColor = BorderPropertiesUtils.evalForeColor(elem);
                ((ExcelCustomData)line.customData).copyData((ExcelCustomData)elem.customData);

                writeLine(line.x, line.y+ getYOffset(), line.getX2(), line.getY2()+ getYOffset(), line, true);

                break;
            default:
                break;
        }

    }

    private List<PaintLaterState> finishedMsoElements;

    @Override
    protected void handlePaintLaiter(SectionState section1, int sectionHeight, boolean isBottomOfPage) {
        // handlePaintLaterInXLS is called instead
    }

    /**
     * In XLS: draws the line and box elements that are still to be painted for this section.
     *
     * @param section1 - SectionState
     * @param sectionHeight int
     */
    void handlePaintLaterInXLS(SectionState section1, int sectionHeight) {
        Section section = section1.getModel();

        PaintLater paintLater = getPaintLater();

        if (paintLater.size() == 0) {
            return;
        }

        // Both positions are relative to the report start: yOffset is the top of this section and
        // yPos is its bottom.
        int yOffset = currSectionYPos - rep_posY;
        int yPos = currSectionYPos + sectionHeight - rep_posY;

        for (int ind = 0; ind < paintLater.size(); ind++) {
            if (lastSectionRow != null) {
                int aboveSectionRowPosition = getSectionBottomPosition(sectionHeight);

                setLastSectionRowPosition(aboveSectionRowPosition);
            }
        }

        Iterator iterator = paintLater.getIterator();

        while (iterator.hasNext()) {
            PaintLaterState paintLaterState = (PaintLaterState)iterator.next();

            // Elements whose bottom has already been drawn are not drawn again.
            if (finishedMsoElements != null && finishedMsoElements.indexOf(paintLaterState) != -1) {
                continue;
            }

            AbstractLineElement element = paintLaterState.getElement();
            int yPos1;
            int yPos2;
            boolean extendMSOToBottom = false, extendMSOToTop = false;

            if (element.y == element.getY2() && element.getEndSection() == element.parentSection) {
                // zero height element that ends in its own section
                extendMSOToTop = true;
            }

            // A zero-height element that extends to the bottom is drawn only at the section's
            // bottom edge.
            if (extendMSOToTop && element.isExtendToBottomOfSectionWhenPrinting()) {
                yPos2 = yPos;
                yPos1 = yPos;
            } else {
                if (section != element.getEndSection()) {
                    if (isLastRow()) {
                    }
                } else {
                    switch (section.type) {
                        default:
                            extendMSOToBottom = isLastRow();
                            break;

                        case 25:
                        case 26:
                        case 28:
                        case 29:
                            extendMSOToBottom = true;
                            break;
                    }
                }

                // The element stops at its own bottom only when it ends here and is not flagged to
                // reach the section bottom. Otherwise it fills the section.
                if (extendMSOToBottom && !element.isExtendToBottomOfSectionWhenPrinting()) {
                    yPos2 = yOffset + element.getY2();
                } else {
                    yPos2 = yPos;
                }

                // An element that started in an earlier section, or whose top is already drawn,
                // continues from this section's top.
                if (element.isTopBorderAlreadyDrawn() || (element.parentSection != section)) {
                    yPos1 = yOffset;
                } else {
                    yPos1 = yOffset + element.y;
                }
            }

            if (element.type == 37) {
                writeLine(element.x, yPos1, element.getX2(), yPos2, (Line)element, false);
            } else {
                writeBox(element.x, yPos1, element.getX2(), yPos2, element, !element.isTopBorderAlreadyDrawn(),
                        extendMSOToBottom, true);
            }

            // Once its bottom is drawn, the element is remembered so that later calls skip it.
            if (extendMSOToBottom) {
                element.setExtendToBottomOfSectionWhenPrinting(false);
                if (finishedMsoElements == null) {
                    finishedMsoElements = new ArrayList<PaintLaterState>();
                }

                finishedMsoElements.add(paintLaterState);
            }

            // This is set after every write so that following sections draw the element without a
            // top edge.
            element.setTopBorderAlreadyDrawn(true);
        }
    }

    /**
     * Check if it is last row of file (last detail data row)
     * @return true, if last <code>false</code> otherwise
     */
    private boolean isLastRow() {
        ReportDataHandler ds = getDataProvider();

        return (ds.getRowSource() == null) || (ds.getRowSource().getRowCount() == 0) || ds.getRowSource().isLast();
    }

    private ObjectList getXFs() {
        return getBiff().getXFs();
    }

    /**
     * Number of rows in MultiLine elements
     * @return int
     */
    int getNumberOfML_horizontal() {
        return numberOfML_horizontal;
    }

    /**
     * Set number of rows in MultiLine elements
     * @param numberOfML_horizontal int
     */
    void setNumberOfML_horizontal(int numberOfML_horizontal) {
        this.numberOfML_horizontal = numberOfML_horizontal;
    }

    /**
     * Set width to all multiline elements on report
     * @param fullWidth int
     */
    void setMLFullWidth(int fullWidth) {
        this.mlFullWidth = fullWidth;
    }

    int getMLFullWidth() {
        return mlFullWidth;
    }

    /**
     * Sets the table of ML elements with their positions in the table
     * @param mlElementsPTab Hashtable
     */
    void setMLElementsPossFirst(Hashtable<ReportComponent, MPositions> mlElementsPTab) {
        this.mlElementsPossFirst = mlElementsPTab;
    }

    Hashtable<ReportComponent, MPositions> getMLElementsPossFirst() {
        return mlElementsPossFirst;
    }

    /**
     * Sets the table of ML elements with their positions in the table
     * @param mlElementsPTab Hashtable
     */
    void setMLElementsPossSecond(Hashtable<ReportComponent, MPositions> mlElementsPTab) {
        this.mlElementsPossSecond = mlElementsPTab;
    }

    Hashtable<ReportComponent, MPositions> getMLElementsPossSecond() {
        return mlElementsPossSecond;
    }

    void setReportHasImage(boolean flag) {
        this.reportHasImage = flag;
    }

    private boolean reportHasImage;

    /**
     * true, if the report has an image
     */
    private boolean isReportHasImage() {
        return reportHasImage;
    }

    /**
     * fill widths and column in cross tab size and position array
     * @see #getColumnWidth()
     */
    void setParams(int[] cols_widht, IntArrayList CTxidMappings, int crossTabCellWidth, int minFreeColumnID) {
        cols_width = cols_widht;
        this.CTxidMappings = CTxidMappings;
        this.crossTabCellWidth = crossTabCellWidth;
        this.minFreeColumnID = minFreeColumnID;
    }

    void setXposs(SortArray xposs) {
        this.xposs = xposs;
    }

    SortArray getXposs() {
        return xposs;
    }

    /**
     * set Cross Tabs array of the report
     */
    void setCTs(ObjectList CT) {
        this.crossTabList = CT;
    }

    /**
     * Width of cross tab cell converted to xls column size
     * @return int
     * @see #setParams(int[], IntArrayList, int, int)
     */
    int getCrossTabCellWidth() {
        return crossTabCellWidth;
    }

    /**
     * Table of the default LANGIDs
     */
    void setDefaultLANGid(int[] defaultLANGid) {
        this.defaultLANGid = defaultLANGid;
    }

    int[] getDefaultLANGid() {
        return defaultLANGid;
    }

    /**
     * Table all columns width of XLS report
     * @return int[]
     * @see #setParams(int[], IntArrayList, int, int)
     */
    int[] getColumnWidth() {
        return cols_width;
    }

    ObjectList getPageRows() {
        return pageRows;
    }

    private int[] defaultLANGid; // default LANGs

    @Override
    protected void writeJavaBeanImpl(JavaBean bean) {
        bean.setPaintToImage(false);

        // The image is 1/15 of the bean size in each direction, so 1500 by 750 gives 100 by 50.
        Image image = ImageUtils.newBufferedImage(bean.getWidth() / 15, bean.getHeight() / 15);
        if (image != null) {
            Graphics2D g = (Graphics2D)image.getGraphics();
            g.setColor(Color.BLACK);
            bean.draw(g);
            initElemParams(bean);
            writeImage(image, bean.x + getXOffset() + rep_posX, bean.y, bean.getWidth(), bean.getHeight(), bean, GeneralPropertiesUtils.evalToolTip(bean), false, false);
        }
    }

    /**
     * Checks if it color is visible
     * @param color - color rgb int
     * @return true if alpha bite is visible
     */
    static boolean isSetColor(int color) {
        return ColorUtils.getAlpha(color) != 0;
    }

    /**
     * Get the RGB int value of the color without alpha
     *
     * @param color rgb int
     * @return color rgb int, or -1 if the color is transparent
     */
    static final int getRgb(int color) {
        int mycolor;

        // Example: 0x80FF0000 gives 0xFF0000, and an alpha of 0 gives -1.
        if (ColorUtils.getAlpha(color) == 0) { // transparent color
            mycolor = -1;
        } else {
            mycolor = color & 0xffffff;
        }

        return mycolor;
    }

    private HashMap<String, Image> key2Image;

    /**
     * It always adds a new image to a sheet
     *
     * @param image         Image
     * @param state         PictureState
     * @return next ypos in sheet
     */
    private int writeAdjustableImage(Image image, PictureState state) {
        AbstractPictureElement elem = state.getModel();

        String imageKey = PicturePropertiesUtils.evalImageKey(elem);

        // cut original image piece like it is set in the report
        image = PicturePropertiesUtils.cropImage(image, elem);

        Rectangle pictRect = new Rectangle(elem.x, elem.y, elem.getWidth(), elem.getHeight()); // without borders and offset
        Rectangle rect = PicturePropertiesUtils.prepareImage(state, image, pictRect);

        // Keeps the origin not left of or above the picture, and the size not larger than the
        // picture.
        rect.setBounds(Math.max(rect.x, pictRect.x), Math.max(rect.y, pictRect.y), Math.min(rect.width, pictRect.width),
                Math.min(rect.height, pictRect.height));

        Image tmpImage = clipPageOverhang(image, pictRect, rect);

        // Image sizes are divided by 15 in this renderer, so a side under 15 would be less than
        // one pixel.
        if (pictRect.width < 15 || pictRect.height < 15) { // too small pictures are skipped
            return (int)(pictRect.y + pictRect.height);
        }

        if (elem.getScalingOption() != 0
                && elem.getScalingOption() != 6) {
            tmpImage = PicturePropertiesUtils.cropImageToViewPort(tmpImage, (int)Math.round(pictRect.width / state.getWidthRenderingFactor() / 15),
                    (int)Math.round(pictRect.height / state.getHeightRenderingFactor() / 15), GeneralPropertiesUtils.evalHorAlign(elem), PicturePropertiesUtils.evalVerticalAlign(elem));
        }

        if (tmpImage != null) {
            int xPos = rect.x + getXOffset() + rep_posX;
            int yPos = currSectionYPos + rect.y;

            // The first image written for a key is kept in the main renderer's map and reused for
            // later elements with the same key, including those in sub renderers. Later images
            // never replace it.
            if (imageKey != null) {
                Image prevImage = getKey2Image().get(imageKey);

                if (prevImage != null) { // reuse the image already written for this key
                    tmpImage = prevImage;
                }

            }

            initElemParams(elem);
            writeImage(tmpImage, xPos, yPos, rect.width, rect.height, elem, GeneralPropertiesUtils.evalToolTip(elem), true, false);

            if ((imageKey != null) && !getKey2Image().containsKey(imageKey)) {
                getKey2Image().put(imageKey, tmpImage);
            }

        }

        // Returns the bottom of the picture area, also when no image was written.
        return (int)(pictRect.y + pictRect.height);
    }

    private HashMap<String, Image> getKey2Image() {
        // Sub renderers use the map held by the main renderer.
        if (!isMain()) {
            return ((RendererXLS)getParent()).getKey2Image();
        }

        return key2Image;
    }

    /**
     * Finds the column of an x position.
     * @param _xpos the x position
     * @param column receives [0] = column number, [1] = x position in the column
     */
    private void setImagePosition(int _xpos, int[] column) {
        int col, xpos_offset;

        // Column i starts at xposs[i]. A position left of column 0 maps to column 0, with the
        // position itself as the offset.
        if (xposs != null) {
            int columnPos = xposs.getValueOfLastElement();

            if (_xpos == columnPos) {
                column[0] = xposs.size() - 1;
                column[1] = 0;
                return;
            }

            if (_xpos < columnPos) {
                for (col = xposs.size() - 1; col >= 0; col--) {
                    xpos_offset = xposs.elementAt(col);

                    if (_xpos >= xpos_offset) {
                        column[0] = col;
                        column[1] = _xpos - xpos_offset;
                        return; // position found
                    }

                }

                column[0] = 0;
                column[1] = _xpos;
                return; // position may not be found
            } else {
                col = xposs.size() - 1;
                xpos_offset = columnPos;
            }
        } else {
            xpos_offset = 0;
            col = 0;
        }

        // columns beyond the known positions have a default width of 948, at most 256 columns
        for (; col < 256; xpos_offset += 948, col++) {
            if (_xpos < (xpos_offset + 948)) {
                break;
            }

        }

        // Example with no known columns: x 2000 gives column 2 at offset 104, since 2 * 948 =
        // 1896. Positions past column 255 give 256, with the offset measured from 256 * 948.
        column[0] = col < 256 ? col : 256;
        column[1] = _xpos - xpos_offset;
    }

    private int currSectionYPos;

    void setRepPosX(int posX) {
        rep_posX = posX;
    }

    /**
     * Columns past the known ones are 948 wide, counted from the last known column. Example: xposs
     * 0, 1000, 2500 and column 5 give 2500 + 3 * 948 = 5344.
     */
    private int getColumnXPosition(int columnId) {
        if (columnId < xposs.size()) {
            return xposs.elementAt(columnId);
        } else {
            int firstOffColId = (xposs.size() > 0)
                    ? xposs.size() - 1
                    : 0;
            int teoricalPos = (xposs.size() > 0)
                    ? xposs.elementAt(firstOffColId)
                    : 0;

            return teoricalPos + (columnId - firstOffColId) * 948;
        }
    }

    private transient Image htmlImage;

    @Override
    public java.awt.Graphics2D getGraphics2D(Element model, int height) {
        htmlImage = ImageUtils.newBufferedImage(model.getWidth() / 15, height / 15);
        return (Graphics2D)htmlImage.getGraphics();
    }

    /**
     * Rounds a numeric value like the number format of the element does.
     *
     * @param elem  AbstractValueElement
     * @param value Object
     * @param valueType the value type of the result
     * @return the value as Float, BigDecimal or Double
     */
    private Object correctValue(AbstractValueElement elem, Object value, int valueType) { // formating for numeric field
        int nDecimalPlaces = PropertiesUtils.evalIntegerProperty(elem.getNDecimalPlacesFormula(), elem.getNDecimalPlaces(),
                elem.getField());
        int rdigs = elem.getRoundingDigits(this);
        int rmode = PropertiesUtils.evalIntegerProperty(elem.getRoundingModeFormula(), elem.getRoundingMode(),
                elem.getField());

        String decimalSeparator = ".";
        boolean allowLeadingZeros = false, allowPlusSign = false, allowMinusSign = true;
        int maxIntDigits = 1, nLeadingGroup = 0;
        boolean allowExponent = false;
        int exponentDigits = 0;
        String subPattern = "0", prefix = "";
        String currencyPrefix = "", currencySuffix = "";
        boolean forEdit = false;
        int errorValue = -1;
        int formatType = PropertiesUtils.evalIntegerProperty(elem.getNumberFormatTypeFormula(), elem.getNumberFormatType(),
                elem.getField());

        // currency styles are formatted as plain numbers
        if (formatType == 5) {
            // This style keeps two more decimal places and rounding digits than the element sets,
            // so 2 becomes 4.
            nDecimalPlaces += 2;
            rdigs += 2;
            formatType = 4;
        } else if (formatType == 6) {
            formatType = 4;
        }

        // Locale.US makes '.' the decimal separator and ',' the grouping separator. The loop below
        // removes the grouping separator so that Float, BigDecimal and Double can parse the text.
        // Example: "1,234.50" becomes "1234.50".
        String resultText = FormatFactory.createNumberFormat(Locale.US, formatType, allowLeadingZeros,
                maxIntDigits, allowPlusSign, allowMinusSign, nDecimalPlaces, rdigs, rmode, nLeadingGroup, allowExponent,
                exponentDigits, prefix, decimalSeparator, currencyPrefix, currencySuffix, elem.getField().valueType, subPattern, forEdit, errorValue).format(value);

        // remove the grouping separators
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < resultText.length(); i++) {
            char currentChar = resultText.charAt(i);
            if (currentChar != ',') {
                result.append(currentChar);
            }
        }

        resultText = result.toString();
        Object returnValue;

        switch (valueType) {
            case 1:
                returnValue = Float.valueOf(resultText);
                break;
            case 3:
                returnValue = new BigDecimal(resultText);
                break;
            default:
                returnValue = Double.valueOf(resultText);
                break;
        }

        return returnValue;
    }
}
