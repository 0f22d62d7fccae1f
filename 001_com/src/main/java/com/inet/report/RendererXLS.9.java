package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.config.ConfigKey;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.util.CCConstants;
import com.inet.report.util.ImageUtils;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Renderer for Excel-Export
 */
class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {

    // text distribution mode, e.g. "staticlayout" or "mergecells"
    private String textDistribution = "staticlayout";
    // if both are true, free section rows are merged into the section rows
    private boolean writeTextInSingleRow = false;
    private boolean writeAdornmentInSingleRow = false;

    // name of the sheet
    private String sheetName = "Sheet";

    // default of the cell truncate option
    private static boolean defaultValueOfTruncateTextProperty = true;

    private boolean truncateText = true;

    // number of groups shown in the outline levels
    private int groupCountToShowInOutlines = 0;
    // name for a new sheet
    private transient String newSheetName;
    private boolean createNewSheet = false;

    private int outlineLevel = 0;
    private int elem_y;
    private ObjectList pageRows = null;
    private IntList yposs;
    private IntObjectMap yposs2sectionRow;

    private int initialPageHeight;
    private int initialPageWidth;

    private int currentReportIndex = -1;
    private int currentSectionIndex = -1;

    private int currentTotalMLevel;

    private ObjectList sectionRows; // section rows
    private ObjectList freeSectionRows;

    private List<ElementCell> elementCells; // the cells which contain no image
    private List<VCell> imageCells; // the vCells which contain an image


    // lists of cells divided by layoutType
    private ObjectList[] elementsCellsArr = new ObjectList[3];

    private transient SectionRow lastSectionRow;

    private int xiMinInSection = 255;

    private transient BGCell sectionBGCell;

    private boolean lastSectionNotWrittenYet = false;
    private int[] sectionElementCellsCountSavedArr = new int[3];

    // image storage
    private XLSImageStorage imageStorage;

    private boolean sectionHasImage; // true if the section has an image
    // mapping of the logical font names
    static String[] logicalFontMapping = new String[3];

    class BGCell extends ElementCell {
        BGCell(CellAttribute cellAttribute, int backColor, int pattern, int zoom, int colind1, int colind2) {
            super(cellAttribute, backColor, pattern, zoom, colind1, colind2, 2, null, false);
        }

        BGCell(CellAttribute cellAttribute, int backColor, int pattern, int zoom, SectionRow top, SectionRow bottom,
               String hyperlink, boolean hyperlinkAbsolute) {
            super(cellAttribute, backColor, pattern, zoom, top, bottom, 2, hyperlink, hyperlinkAbsolute);
        }
    }

    /**
     * Creates and stores the background and border cell of a component. Returns null when the
     * component has no custom data or nothing visible to draw.
     */
    private BGCell getBGCell(ReportComponent re, int yi, int layoutType) {
        BGCell bgCell = null;
        if (re.customData == null) {
            return null;
        }
        int backColor = 0;
        int rgbBorderColor = -1;
        int dashStyleTop = 0, dashStyleBottom = 0, dashStyleLeft = 0, dashStyleRight = 0;
        int borderWidth = 0;
        if (re instanceof Element) {
            BorderProperties borderProps = (BorderProperties) re;
            backColor = BorderPropertiesUtils.evalBackColor(borderProps);
            rgbBorderColor = BorderPropertiesUtils.evalForeColor(borderProps);
            // A fully transparent color becomes -1, meaning no color. Otherwise only the RGB part
            // is kept, so 0xFF336699 becomes 0x336699.
            rgbBorderColor = ColorUtils.getAlpha(rgbBorderColor) == 0 ? -1 : rgbBorderColor & 0xffffff;
            borderWidth = BorderPropertiesUtils.getLineWidth(borderProps);
            dashStyleTop = BorderPropertiesUtils.evalBdrStyleTop(borderProps);
            dashStyleBottom = BorderPropertiesUtils.evalBdrStyleBottom(borderProps);
            dashStyleLeft = BorderPropertiesUtils.evalBdrStyleLeft(borderProps);
            dashStyleRight = BorderPropertiesUtils.evalBdrStyleRight(borderProps);
        } else {
            backColor = re.getBackColor(this); // components that are not elements have no border
        }
        backColor = ColorUtils.getAlpha(backColor) == 0 ? -1 : backColor & 0xffffff;
        // A background cell is created only for a visible back color, or for a visible border
        // color with at least one side styled.
        if (backColor != -1 || (rgbBorderColor != -1 && (dashStyleTop != 0 || dashStyleBottom != 0 || dashStyleLeft != 0 || dashStyleRight != 0))) {
            // The column indexes passed here are replaced by indexElementCell below.
            bgCell = new BGCell(null, backColor, -1, -1, yi, -1);
            BorderAdornment ba = new BorderAdornment(dashStyleLeft, dashStyleTop, dashStyleRight, dashStyleBottom, rgbBorderColor, borderWidth);
            bgCell.addAdornment(ba);
        }
        if (bgCell != null) {
            indexElementCell(bgCell, re);
            bgCell.top = getSectionRow(yi, 1);
            saveVCell(bgCell, layoutType);
        }
        return bgCell;
    }

    /**
     * prepares section elements for layouting
     *
     * @return count of all collected cells; 0 for a sub renderer or if the containers are not empty
     */
    private int prepareSectionElements() {
        // A sub renderer collects nothing, because its cells belong to the top renderer.
        if (id != 0) {
            return 0;
        }
        // Both target containers must be empty on entry. If not, the error is logged and the cells
        // stay in elementsCellsArr.
        if (elementCells.size() != 0) {
            BaseUtils.error("xls export: element container size: " + elementCells.size());
            return 0;
        }
        if (imageCells != null && imageCells.size() != 0) {
            BaseUtils.error("xls export: image container size: " + imageCells.size());
            return 0;
        }
        int all = 0;
        for (int i = 0; i < elementsCellsArr.length; i++) {
            ObjectList list = elementsCellsArr[i];
            all += list != null ? list.size() : 0;
        }

        // This is only logged; the cells are still moved.
        if (lastSectionRow == null && all > 0) {
            BaseUtils.error("xls export: invalid section state row = null");
        }

        for (int i = 0; i < elementsCellsArr.length; i++) {
            ObjectList list = elementsCellsArr[i];
            int count = list != null ? list.size() : 0;
            if (count == 0) {
                continue;
            }
            // imageCells is created lazily and only when the section has an image.
            if (sectionHasImage && imageCells == null) {
                imageCells = new ArrayList<>();
            }
            for (int e = 0; e < list.size(); e++) {
                ElementCell cell = (ElementCell) list.elementAt(e);
                if (RendererXLS.isImageCell(cell)) {
                    imageCells.add((VCell) cell);
                } else {
                    elementCells.add(cell);
                }
            }
            // The list is cleared so the same cells are not moved again for the next section.
            list.clear();
        }
        return all;
    }

    private int getDataSize() {
        int all = 0;
        for (int i = 0; i < elementsCellsArr.length; i++) {
            ObjectList list = elementsCellsArr[i];
            all += list != null ? list.size() : 0;
        }
        return all;
    }

    private void writeSectionElements(boolean checkIsSingularState) {
        // A singular section is not written yet; the flag records that it is still pending.
        if (checkIsSingularState && isSingularSection()) {
            lastSectionNotWrittenYet = true;
            return;
        }

        int allSubElsCount = prepareSectionElements();
        // this rendererXLS object is subrenderer, so
        // all sections and corresponding rows belongs to the upper rendererXLS object
        if (id != 0) {
            return;
        }
        if (allSubElsCount == 0) { // nothing to do
            return;
        }
        if (yposs == null) {
            yposs = new IntList();
        } else {
            yposs.clear();
        }

        yposs2sectionRow.clear();

        // Free rows are folded into the section rows only when both single-row options are on.
        if (writeTextInSingleRow && writeAdornmentInSingleRow && freeSectionRows.size() != 0) {

            for (int i = 0; i < freeSectionRows.size(); i++) {
                SectionRow row = (SectionRow) freeSectionRows.elementAt(i);
                SectionRow topRow = row.getTopRow();
                int ri = sectionRows.indexOf(topRow);
                if (ri < sectionRows.size() - 1) {
                    SectionRow nextTopRow = (SectionRow) sectionRows.elementAt(ri + 1);
                    // The free row merges into the next section row when that row lies within 80
                    // units below it or is itself a free row. Otherwise the free row is inserted
                    // as a row of its own.
                    if (nextTopRow.y <= row.y + 80 || nextTopRow.topRow != null) {
                        // merge row with the proximate row
                        row.addReplacingRow(nextTopRow);
                    } else {
                        // insert row
                        sectionRows.insertElementAt(row, ri + 1);
                    }
                } else {
                    // The free row's top row is the last section row, or the section row list is
                    // empty, so the free row is appended.
                    sectionRows.addElement(row);
                }
            }
        }
        if ("mergecells".equals(textDistribution)) {
            expandTextsWithExtraRows();
        }
        if (sectionHasImage) {
            expendImageWithExtraRows();
        }
        {
            indexSectionElementsOnY();
            refreshLayout();
            allocateElementsInLayoutCells();
            adjustElementsRegions();
        }

        setLayoutCellsInPageRows();

        writeRows(pageRows.size(), true);

        elementCells.clear();
        if (imageCells != null) {
            imageCells.clear();
        }
        if (sectionRows != null) {
            sectionRows.clear();
        }
        lastSectionRow = null;
        sectionHasImage = false;


        // Free rows are consumed only in that merge mode, so they are cleared only then.
        if (writeTextInSingleRow && writeAdornmentInSingleRow) {
            freeSectionRows.clear();
        }
    }

    @Override
    protected void resetSectionImpl(SectionState state, boolean reset) throws ReportException {
        // The element lists are cut back to the counts saved in sectionElementCellsCountSavedArr,
        // dropping the cells added since.
        if (lastSectionRow != null) {
            resetElementCells(sectionElementCellsCountSavedArr);
        }

        if (sectionBGCell != null) {
            // The section background cell is taken out of list 0.
            removeCellElement(sectionBGCell, 0);
        }
    }

    private void removeCellElement(ElementCell cell, int layoutType) {
        // A missing container or cell is ignored and only reported in debug mode.
        if (elementsCellsArr[layoutType] == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("empty cell container");
            }
            return;
        }
        int ind = elementsCellsArr[layoutType].indexOf(cell);
        if (ind == -1) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("element cell not found");
            }
            return;
        }
        elementsCellsArr[layoutType].removeElementAt(ind);
    }

    private void indexElementCell(ElementCell cell, ReportComponent re) {

        // With multi-column positions, the first map gives the start column and the second the end
        // column. Without a second entry, the end column equals the start. Otherwise the fixed
        // Excel columns from the custom data are used.
        MPositions m = getMPositions(re, true);
        if (m != null) {
            int xi = m.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
            cell.colind1 = xi;
            MPositions m2 = getMPositions(re, false);
            xi = m2 == null ? xi : m2.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
            cell.colind2 = xi;
        } else {
            cell.colind1 = ((ExcelCustomData) re.customData).getExcelColNr();
            cell.colind2 = ((ExcelCustomData) re.customData).getExcelColNr2();
        }
    }

    private int[] getElementCellsCountArr() {
        int[] ia = new int[3];
        for (int k = 0; k < elementsCellsArr.length; k++) {
            ia[k] = elementsCellsArr[k] == null ? 0 : elementsCellsArr[k].size();
        }
        return ia;
    }

    private void resetElementCells(int[] iarr) {
        for (int k = 0; k < iarr.length; k++) {
            if (elementsCellsArr[k] == null) {
                continue;
            }
            // A saved count larger than the current size is logged, but the list is still set to
            // the saved size.
            if (elementsCellsArr[k].size() < iarr[k]) {
                BaseUtils.error("xls export: reset element cells failed");
            }
            elementsCellsArr[k].setSize(iarr[k]); // removerange
        }
    }

    @Override
    protected void breakSubreport(RendererBase subRenderer, Subreport subreport) {
        finishSubreport((RendererXLS) subRenderer, subreport);
    }

    /**
     * Column indexes are made relative to the smallest column of the section. With xiMinInSection
     * 3, index 5 becomes 2. Sub renderers use the minimum of their parent.
     */
    private int getLayoutColumnIndex(int tmpXindex) {
        if (id != 0) {
            xiMinInSection = ((RendererXLS) getParent()).xiMinInSection;
        }
        return tmpXindex - xiMinInSection;
    }

    /**
     * @return the initialPageHeight
     */
    int getInitialPageHeight() {
        return initialPageHeight;
    }

    /**
     * @return the initialPageWidth
     */
    int getInitialPageWidth() {
        return initialPageWidth;
    }

    /**
     * @param pageWidth the initialPageWidth to set
     */
    void setInitialPageWidth(int pageWidth) {
        this.initialPageWidth = pageWidth;
    }

    /**
     * @param fontName the font name to map
     * @return the mapped font name, or the given one if it is no logical font
     */
    private static String mapXlsFonts(String fontName) {
        // Names are compared upper-cased, and the entry at the same index in logicalFontMapping
        // replaces a match.
        String upperName = fontName.toUpperCase();
        for (int i = 0; i < CCConstants.LOGICAL_FONT_NAMES.length; i++) {
            if (CCConstants.LOGICAL_FONT_NAMES[i].equals(upperName)) {
                fontName = logicalFontMapping[i];
                break;
            }
        }
        return fontName;
    }

    private int getGroupLevel() {
        if (id != 0) {
            return ((RendererXLS) getParent()).getGroupLevel();
        }
        return outlineLevel;
    }

    int getExcelLevelsCount() {
        // One level more than the groups shown, so 2 groups give 3 levels.
        return groupCountToShowInOutlines + 1;
    }

    /**
     * Loads the default of the cell truncate option from the configuration
     */
    private static final void loadDefaultTruncateTextProperty() {
        // Any configured value other than "false" enables truncation.
        defaultValueOfTruncateTextProperty = !"false".equals(Utils.PROPERTIES.get(ConfigKey.XLS_CELLTRUNCATE.getKey(), ConfigKey.XLS_CELLTRUNCATE.getDefault()));
    }

    private void readTruncateTextProperty() {
        // The user property overrides the default only for exactly "true" or "false". On any
        // error, the value set so far stays.
        truncateText = defaultValueOfTruncateTextProperty;
        try {
            Properties exportProperties = getEngine().getUserProperties();
            if (exportProperties == null) {
                return;
            }
            String v = exportProperties.getProperty("celltruncate");
            if (v == null) {
                return;
            }
            if ("true".equals(v)) {
                truncateText = true;
            } else if ("false".equals(v)) {
                truncateText = false;
            }
        } catch (Throwable thr) {
            BaseUtils.error("xls export : can't read user properties " + thr.getMessage());
        }
    }


    Image getChartImage(Element chart2) {
        try {
            // Chart width and height are divided by 15, so a 3000 x 1500 chart gives a 200 x 100
            // image. On failure, the engine error message is set and null is returned.
            Image image = ImageUtils.newBufferedImage(chart2.getWidth() / 15, chart2.
                getHeight() / 15);
            Graphics graphics = image.getGraphics();
            ((Chart2) chart2).draw((Graphics2D) graphics);
            return image;
        } catch (Throwable error) {
            getEngine().setErrorMsg(error.getMessage());
            BaseUtils.printStackTrace(error);
            return null;
        }
    }

    private int writeImage(Image image, int left, int pos, int width, int height, Element element, String hyperlink, boolean relativePosition, boolean ignoreShadow) {
        // Nothing is written, but the height is still returned to the caller.
        if (image == null || height == 0) {
            BaseUtils.info("Excel export error: image null");
            return height;
        }

        XLSImageStorage is = getImageStorage(true);

        XLSSheet sheet = getBiff().getCurrentSheet(createNewSheet, newSheetName);
        // A pending new sheet is created only once.
        createNewSheet = false;

        XLSSheetDrawing sheetDrawing;

        sheetDrawing = sheet.getSheetDrawing();
        // Each sheet gets one drawing, created on its first image.
        if (sheetDrawing == null) {
            sheetDrawing = is.getNewDrawing();
            sheet.setSheetDrawing(sheetDrawing);
        }
        ArrayList properties = null;
        int foreColor = getRgb(BorderPropertiesUtils.evalForeColor((BorderProperties) element));
        int backColor = getRgb(BorderPropertiesUtils.evalBackColor((BorderProperties) element));
        int borderStyle = BorderPropertiesUtils.evalBdrStyleLeft((BorderProperties) element);
        // The left border style stands for all sides. A border or shadow needs a visible fore
        // color, and properties stays null when none applies.
        boolean needBorder = foreColor != -1 && borderStyle != 0;
        boolean hasShadow = !ignoreShadow && BorderPropertiesUtils.evalDropShadow((BorderProperties) element) && foreColor != -1;
        if (needBorder || backColor != -1 || hasShadow) {
            properties = XLSDrawingProperty.getBorderProperties(needBorder, foreColor, borderStyle,
                    BorderPropertiesUtils.getLineWidth((BorderProperties) element), backColor, hasShadow);
        }
        int imageId = is.getObjectId(image, XLSImageStorage.ImageType.PNG, sheetDrawing, properties);
        MPositions m = getMPositions(element, true);
        int xStartColumn;
        if (m != null) {
            xStartColumn = m.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
        } else {
            xStartColumn = ((ExcelCustomData) element.customData).getExcelColNr();
        }

        int xEndColumn;
        if (m != null) {
            m = (MPositions) getMLElementsPossSecond().get(element);
            // Without a second position entry, the end column is 0.
            xEndColumn = m == null ? 0 : m.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
        } else {
            xEndColumn = ((ExcelCustomData) element.customData).getExcelColNr2();
        }

        int left2PixelImages = 0;
        int[] xy = null;

        // With relative positioning, the start column and the pixel offset inside it come from the
        // left position, and the end column from the right edge.
        if (relativePosition) {
            // calculate the block for the image
            xy = new int[2];
            setImagePosition(left, xy);
            xStartColumn = xy[0];
            left2PixelImages = xy[1];
        }

        if (relativePosition) {
            int right2PixelImages = getColumnXPosition(xStartColumn) + left2PixelImages + width;
            if (xy == null) {
                xy = new int[2];
            }
            setImagePosition(right2PixelImages, xy);
            xEndColumn = xy[0];
        }

        int backColor2 = BorderPropertiesUtils.evalBackColor((BorderProperties) element);

        ExcelCustomData custData = (ExcelCustomData) element.customData;

        VCell cell = new VCell(imageId, backColor2, xStartColumn, left2PixelImages, xEndColumn, elem_y, height, GeneralPropertiesUtils.evalHyperlinkURL(element),
                               custData.isHyperlinkAbsolute());
        // The width the columns do not cover. A width of 500 over columns at 100 and 400 with
        // offset 20 gives 500 - 280 = 220.
        cell.widthDiff = width - (getColumnXPosition(xEndColumn) - getColumnXPosition(xStartColumn) - left2PixelImages);
        setVCellRowsInSection(cell);
        saveVCell(cell, 2);

        // The flag is set on the top renderer, which expands the rows.
        if (id != 0) {
            ((RendererXLS) getParent()).sectionHasImage = true;
        } else {
            sectionHasImage = true;
        }

        return height;
    }

    /**
     * Returns the sheetname
     *
     * @return the sheetname
     */
    String getSheetName() {
        return sheetName;
    }

    /**
     * returns the image storage
     *
     * @param create specifies whether the image storage must be created if it dont exists yet
     * @return the image storage
     */
    XLSImageStorage getImageStorage(boolean create) {
        // Sub renderers share the storage of their parent.
        if (id != 0) {
            return ((RendererXLS) getParent()).getImageStorage(create);
        }
        if (imageStorage == null && create) {
            int colWidth[] = null;
            int size = getXposs().size();
            if (size > 0) {
                int prew = getXposs().elementAt(0);
                // Column widths are the differences of neighbouring x positions, so 0, 100, 250
                // give 100 and 150. With no positions, the widths stay null.
                colWidth = new int[size - 1];
                for (int i = 1; i < size; i++) {
                    int next = getXposs().elementAt(i);
                    colWidth[i - 1] = next - prew;
                    prew = next;
                }
            }
            imageStorage = new XLSImageStorage(colWidth);
        }
        return imageStorage;
    }

    /**
     * Range between two section rows that may receive extra rows, with the gaps where they can be
     * inserted.
     */
    private static class ExpendingZone {
        private SectionRow row1;
        private SectionRow row2;
        private int rowCount;
        private Vector<Segment> segments; // gap segments between elments
        private int extraHeight;
        private Vector<VCell> elementsToCheckHeight; // cells with a higher font height

        ExpendingZone(SectionRow row1, SectionRow row2) {
            this.row1 = row1;
            this.row2 = row2;
            this.segments = new Vector<>();
        }
    }

    /**
     * Gap inside a zone: start index in sectionRows, y range, and the number of rows to insert.
     */
    private static class Segment {
        private int indexOfInsertAreaStartRow = -1;
        private int insertAreaStartPos;
        private int insertAreaEndPos;

        private int countToInsert;

        Segment(int indexInInsertArea, int startPos) {
            this.indexOfInsertAreaStartRow = indexInInsertArea;
            this.insertAreaStartPos = startPos;
        }
    }

    private void expendImageWithExtraRows() {
        indexSectionRows(false);
        Vector<ExpendingZone> zones = getImageZones();
        setRowWeight();
        setSegments(zones);
        for (ExpendingZone zone : zones) {
            for (int e = 0; e < elementCells.size(); e++) {
                ElementCell element = (ElementCell) elementCells.get(e);
                if (element.layoutType != 1) {
                    continue;
                }
                // Only layout type 1 cells that start inside the zone and span at least two rows
                // are checked. Such a cell is marked when a later cell overlaps its columns and
                // starts exactly one row below it.
                if (element.top.y >= zone.row1.y && element.top.y < zone.row2.y && element.bottom.yId - element.top.yId >= 2) {
                    for (int e2 = e + 1; e2 < elementCells.size(); e2++) {
                        ElementCell other = (ElementCell) elementCells.get(e2);
                        if (other.colind1 < element.colind2 && other.colind2 > element.colind1 && other.top.yId == element.top.yId + 1) {
                            // element is intersected
                            ((VCell) element).canBeIntersectedToSpan1 = true;
                            break;
                        }
                    }
                }
            }
        }
        for (int e = 0; e < elementCells.size(); e++) {
            ElementCell element = (ElementCell) elementCells.get(e);
            if (element.layoutType != 1) {
                continue;
            }
            addElementWithExtraHeight((VCell) element, zones);
        }
        for (int k = 0; k < zones.size(); k++) {
            ExpendingZone zone = (ExpendingZone) zones.elementAt(k);
            Vector<VCell> vector = zone.elementsToCheckHeight;
            if (vector == null) {
                continue;
            }
            for (int l = 0; l < vector.size(); l++) {
                // Each listed cell adds the part of its font height above 255, the row height
                // assumed throughout this method.
                zone.extraHeight += ((VCell) vector.elementAt(l)).fontHeight - 255;
            }
        }

        // Zones are handled from last to first. New rows go into sectionRows at indexes stored in
        // the segments, so working backwards keeps the stored indexes of earlier zones valid.
        for (int zoneIndex = zones.size() - 1; zoneIndex >= 0; zoneIndex--) {
            ExpendingZone zone = (ExpendingZone) zones.elementAt(zoneIndex);
            int sumHeight = zone.row2.y - zone.row1.y - zone.extraHeight;
            // minimal count of Rows:
            int minCount = (sumHeight + 255 / 2) / 255;
            // maximal count of Rows:
            int maxCount = sumHeight / 255;
            // A remainder above 40 counts as an extra row. A sumHeight of 560 gives 2 rows with 50
            // left over, so maxCount becomes 3.
            if (sumHeight % 255 > 40) {
                maxCount++;
            }

            int count = maxCount - zone.rowCount;

            if (count > 0) { // need to add rows
                // sum of all horizontal extra space:
                int sum = 0;
                int size = zone.segments.size();
                for (int k = 0; k < size; k++) {
                    Segment segment = (Segment) zone.segments.elementAt(k);
                    sum += segment.insertAreaEndPos - segment.insertAreaStartPos;
                }
                int averageStep = sum / count; // average horizontal step between two neigbor rows
                int totalCount = 0;
                for (int k = 0; k < size && totalCount < count; k++) {
                    Segment segment = (Segment) zone.segments.elementAt(k);
                    // Each segment gets its rounded share of the new rows, capped so the total
                    // never exceeds count. For example, gaps of 600 and 300 with count 3 give
                    // averageStep 300, so the segments get 2 and 1.
                    segment.countToInsert = Math.min((segment.insertAreaEndPos - segment.insertAreaStartPos + averageStep / 2) / averageStep, count - totalCount);
                    totalCount += segment.countToInsert;
                }

                // distribute the remaining rows over the first segments
                int rest = count - totalCount;
                // Rows lost to rounding go one each to the first segments.
                for (int k = 0; k < size && rest > 0; k++, rest--) {
                    Segment segment = (Segment) zone.segments.elementAt(k);
                    segment.countToInsert++;
                }

                // insert new rows
                for (int k = size - 1; k >= 0; k--) {
                    // Segments are also walked from last to first, so inserting rows for one
                    // segment does not shift the start indexes of the segments before it.
                    Segment segment = (Segment) zone.segments.elementAt(k);
                    if (segment.countToInsert <= 0) {
                        continue;
                    }
                    // Inserted rows are spaced evenly inside the gap. A gap of 600 with 2 rows
                    // gives a step of 200, so the rows land at start+200 and start+400.
                    int posStep = (segment.insertAreaEndPos - segment.insertAreaStartPos) / (segment.countToInsert + 1);
                    for (int l = 1; l <= segment.countToInsert; l++) {
                        int posY = segment.insertAreaStartPos + posStep * l;
                        SectionRow row = new SectionRow(posY);
                        // Rows are inserted after the segment's start row in ascending order, so
                        // sectionRows stays sorted by y.
                        sectionRows.insertElementAt(row, segment.indexOfInsertAreaStartRow + l);
                    }
                }
                zone.rowCount += count;
            }
        }

        // remove extraheight
        for (int r = 0; r < imageCells.size(); r++) {
            VCell imageCell = (VCell) imageCells.get(r);
            int height = 0;
            for (int k = 0; k < zones.size(); k++) {
                ExpendingZone zone = (ExpendingZone) zones.elementAt(k);
                // Zones are taken in ascending y. The loop stops at the first zone that ends below
                // the image, and only zones the image starts at or above add their extra height
                // and rows of 255.
                if (imageCell.bottom.y < zone.row2.y) {
                    break;
                }
                if (imageCell.top.y > zone.row1.y) {
                    continue;
                }
                height += zone.extraHeight + zone.rowCount * 255;
            }
            // heightDiff is the image span minus the height counted in its zones. An image inside
            // a single row keeps its own height instead.
            if (imageCell.bottom != imageCell.top) {
                imageCell.heightDiff = (imageCell.bottom.y - imageCell.top.y) - height;
            } else {
                imageCell.heightDiff = imageCell.height;
            }
        }
    }


}
