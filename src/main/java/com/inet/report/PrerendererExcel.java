/*
 * Builds the horizontal column grid for an Excel export. It walks the report design and any nested
 * subreports area by area and section by section, and collects the x positions where elements
 * start and end into one shared sorted array of column boundaries. It then turns each element's
 * positions into a column number and a right-hand span, and turns the boundaries into column
 * widths. indexElementsOnHorizontal runs the steps in a fixed order: a first pass, then
 * cross-table and gap columns, then a second pass, then widths. Results per element go into the
 * ExcelCustomData attached to it. Multi-column label regions store their positions in shared
 * MPositions maps instead.
 */
package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.list.ElementList;
import com.inet.report.renderer.CrossTabUtils;

import java.awt.Color;
import java.io.Serializable;
import java.util.Hashtable;

public class PrerendererExcel implements Serializable {
    
    /**
     * Used as an index into xposs and, in setFirstCol, also as the position value that is
     * inserted.
     */
    private static final int PAGE_XPOS = 0;

    private static final int VALUE_NUMBER_MS = 4;
    
    /**
     * Always true, so correctArray may spread a large row-label shift over every row-label column.
     */
    private static final boolean SPREAD_ROW_LABEL_SHIFT = true; 

    /**
     * Pass markers handed down through makeDesignRows: the first pass gathers positions and the
     * last pass resolves them to column indexes.
     */
    private static final int FIRST_RUN = 0;

    private static final int LAST_RUN = 1;
    
    /**
     * Value handed to setOnDemand for each subreport renderer whose subreport is on demand.
     */
    private static final boolean CHECK_ON_DEMAND = true;

    private RendererXLS rendererExcel;
    /**
     * Sorted column boundary positions. The renderer and every non-on-demand subreport renderer
     * share this same array, so all of them share one grid.
     */
    private SortArray xposs;
    /**
     * Excel width for each column, filled by setColsWidth. It holds 256 entries and -1 marks an
     * entry that was never set.
     */
    private int[] cols_width;
    /**
     * Sorted and filtered element list for each section from the first pass, put back onto the
     * section in the last pass.
     */
    private Hashtable<Section, ElementList> filteredLists = new Hashtable<Section, ElementList>();
    /**
     * Every cross-table met in the first pass, in design order. Index i lines up with
     * crossTabRowLabelsPosX, the xs arrays and crossTab2xidMapping.
     */
    private ObjectList crossTabs;
    /**
     * Row-label boundary positions per cross-table, rewritten in place to xposs indexes by
     * indexCTElements and dropped afterwards.
     */
    private IntArrayList crossTabRowLabelsPosX;
    /**
     * Positions of the shared cross-table data-cell columns, spaced crossTabCellWidth apart and
     * ending at the last grid column.
     */
    private SortArray boundColumnPossX;
    /**
     * The bound column positions converted to xposs indexes, in the same order.
     */
    private int[] boundColumnIds;
    /**
     * One int array per cross-table with xposs column indexes: the table's start column, its
     * row-label columns, then the bound data columns it covers.
     */
    private IntArrayList crossTab2xidMapping;
    /**
     * Width of the last column header of the first cross-table. It stays -1 until setCellWidth
     * finds a header.
     */
    private int crossTabCellWidth = -1;
    /**
     * xposs index of the last bound cross-table column. It stays -1 when the report has no
     * cross-table.
     */
    private int minFreeColumnID = -1;
    /**
     * Twice the horizontal cell margin of the first cross-table, added to every row-label width.
     */
    private int crossTabMargins;
    /**
     * Start positions (first) and end positions (second) per component inside multi-column
     * regions. initMLCounts creates both maps once and shares them with the renderers.
     */
    private Hashtable<ReportComponent, RendererXLS.MPositions> mlElementsPossFirst;
    private Hashtable<ReportComponent, RendererXLS.MPositions> mlElementsPossSecond;
    /**
     * Elements dropped during the first pass of the current section. executeRemove takes them out
     * of the section afterwards.
     */
    private ElementList removedElements = null;
    /**
     * Items handled in the last pass of the current section. It is reset at the start of each
     * section.
     */
    private ObjectList tmpV = new ObjectList();

    /**
     * Marks all 256 column widths as unset and registers the new boundary array with the renderer,
     * so that both work on the same positions.
     */
    PrerendererExcel(RendererXLS rendererExcel) {
        this.rendererExcel = rendererExcel;
        cols_width = new int[256];
        for (int i = 0; i < 256; i++) {
            cols_width[i] = -1;
        }
        xposs = new SortArray();
        rendererExcel.setXposs(xposs);

    }

    /**
     * The order is required. All boundaries must exist before the last pass resolves indexes.
     * initCTPositions needs the cross-tables gathered in the first pass and adds further columns.
     * Widths are taken only from the final boundary set.
     */
    void indexElementsOnHorizontal() {
        makeDesignRows(rendererExcel, 0, 0, FIRST_RUN, -1, null, -1);
        setFirstCol();
        initCTPositions();
        makeDesignRows(rendererExcel, 0, 0, LAST_RUN, -1, null, -1);
        setColsWidth();

        rendererExcel.setParams(cols_width, crossTab2xidMapping, crossTabCellWidth, minFreeColumnID);
    }

    /**
     * Visits areas in output order: report header, page header, group headers from outer to inner,
     * detail, group footers from inner to outer, report footer, page footer. y is threaded through
     * every writeAreaDesign call and then returned.
     */
    private int makeDesignRows(RendererXLS rpt, int x, int y, int pass, int maxWidth, RendererXLS.MPositions mPos, int subWidth) {
        if (rpt.reportHeaderLink != null) {
            y = writeAreaDesign(rpt.reportHeaderLink, x, y, pass, maxWidth, mPos, subWidth);
        }

        if (rpt.pageHeaderLink != null) {
            y = writeAreaDesign(rpt.pageHeaderLink, x, y, pass, maxWidth, mPos, subWidth);
        }

        for (int i = 0; i < rpt.getAreaPairs().length; i++) {
            if (rpt.getAreaPairs()[i].getField() != null) {
                if (rpt.getAreaPairs()[i].headerLink != null) {
                    y = writeAreaDesign(rpt.getAreaPairs()[i].headerLink, x, y, pass, maxWidth, mPos, subWidth);
                }
            }
        }

        y = writeAreaDesign(rpt.detailLink, x, y, pass, maxWidth, mPos, subWidth);

        // Each footer is written once, innermost first. With pairs 0..2 all having fields and
        // footers, i=2 writes footer 2, i=1 writes footer 1 and i=0 writes footer 0. If pair 2 has
        // a field but no footer, it is skipped both when i=2 and inside the j loop for i=1.
        int companentGroupStartIdx = rpt.getAreaPairs().length;
        for (int i = rpt.getAreaPairs().length - 1; i >= 0; i--) {
            if (rpt.getAreaPairs()[i].getField() != null) {
                if (rpt.getAreaPairs()[i].footerLink != null) {
                    for (int j = companentGroupStartIdx - 1; j >= i; j--) {
                        if (rpt.getAreaPairs()[j].getField() != null) {
                            if (rpt.getAreaPairs()[j].footerLink != null) {
                                y = writeAreaDesign(rpt.getAreaPairs()[j].footerLink, x, y, pass, maxWidth, mPos,
                                        subWidth);
                            }
                        }
                    }
                    companentGroupStartIdx = i;
                }
            }
        }

        if (rpt.reportFooterLink != null) {
            y = writeAreaDesign(rpt.reportFooterLink, x, y, pass, maxWidth, mPos, subWidth);
        }

        if (rpt.pageFooterLink != null) {
            y = writeAreaDesign(rpt.pageFooterLink, x, y, pass, maxWidth, mPos, subWidth);
        }

        return y;
    }

    private int writeAreaDesign(Area area, int x, int y, int pass, int maxWidth, RendererXLS.MPositions mPos, int subWidth) {
        // An area counts as hidden only when it is suppressed without a suppress formula, so an
        // area with a suppress formula is still laid out. The drill-down engine uses the
        // drill-down flags instead of the normal ones.
        boolean isVisible = rendererExcel.getEngine().isDrillDownEngine() ? (area.isSuppressOnDrillDown() ? area
                .getSuppressOnDrillDownFormula() != null : true) : (area.isSuppress() ? area.getSuppressFormula() != null
                : true);
        if (isVisible) {
            for (int i = 0; i < area.sections.length; i++) {
                y += writeSectionDesign(area.sections[i], x, y, pass, maxWidth, mPos, subWidth);
            }
        }

        return y;
    }

    /**
     * Searches the renderer's subreports linearly for the one whose id equals the subreport's
     * rptId. It marks the match as on demand when needed and gives it this renderer's initial page
     * width. When nothing matches it logs an error and returns null.
     */
    private RendererXLS getSubXLS(Subreport subReport) {
        RendererXLS rpt = null;
        for (int i = 0; i < rendererExcel.subReports.size(); i++) {
            rpt = (RendererXLS) rendererExcel.subReports.get(i);
            if (rpt.id == subReport.rptId) {
                if (subReport.isOnDemand()) {
                    rpt.setOnDemand(CHECK_ON_DEMAND);
                }
                break;
            }
            rpt = null;
        }
        if (rpt == null) {
            BaseUtils.error("xls export: subreport not found");
        } else {
            rpt.setInitialPageWidth(rendererExcel.getInitialPageWidth());
        }
        return rpt;
    }

    /**
     * The list is created on first use, so executeRemove has nothing to do when no element was
     * dropped.
     */
    private void addRemoved(Element e) {
        if (removedElements == null) {
            removedElements = new ElementList();
        }
        removedElements.addElement(e);
    }

    /**
     * Removes only elements that this section contains. A failure on one element is logged as a
     * warning and the rest are still tried. The list is cleared so the next section starts empty.
     */
    private void executeRemove(Section s) {
        if (removedElements != null) {
            for (int i = 0; i < removedElements.size(); i++) {
                Element e = removedElements.elementAt(i);
                try {
                    if (s.contains(e)) {
                        s.remove(e);
                    }
                } catch (Throwable ex) {
                    BaseUtils.warning(ex);
                }
            }
            removedElements.clear();
        }
    }

    private int writeSectionDesign(Section section, int x, int y, int pass, int maxWidth, RendererXLS.MPositions mPos, int subWidth) {
        // A suppress formula keeps the section in play; only a plain suppress flag hides it.
        boolean suppressed = rendererExcel.getEngine().isDrillDownEngine() ? (section.isSuppressOnDrillDown() && section
                .getSuppressOnDrillDownFormula() == null) : (section.isSuppress() && section.getSuppressFormula() == null);

        int result = 0;
        int sWidth = -1;
        ElementList elementList = null;

        boolean multiColumnRegion = false;
        RendererXLS rXLS;

        rXLS = (RendererXLS) section.renderer;
        RendererXLS.MPositions mPositions = null;
        boolean isPos = false;
        if (pass == FIRST_RUN) {
            // The filtered and sorted list is kept for now and only set on the section at the end
            // of the last pass.
            elementList = section.sortAndFilterSectionElements(80, true, true);
            if (elementList != null) {
                filteredLists.put(section, elementList);
            }
            // In a multi-column region the usable width comes from the label width rather than
            // from the section width.
            multiColumnRegion = rXLS.isMultiColumnRegion(section);
            if (multiColumnRegion) {
                // For renderers whose id is not 0, the page width is clamped to the width passed
                // in by the parent. With a parent width of 5000 and a page width of 8000 it
                // becomes 5000.
                if (maxWidth > 0 && rXLS.id != 0) {
                    rXLS.setInitialPageWidth(Math.min(maxWidth, rXLS.getInitialPageWidth()));
                }

                sWidth = rXLS.getReportProperties().labelWidth;
                if (rXLS.getReportProperties().acrossThenDown) {
                    // Computes how many labels fit across the page and stores one x offset per
                    // label. With x=0, a full label width of 3500 and 3 labels the offsets are 0,
                    // 3500 and 7000.
                    initMLCounts(rXLS);
                    int[] mArray = new int[rXLS.getNumberOfML_horizontal()];
                    for (int i = 0; i < mArray.length; i++) {
                        mArray[i] = x + rXLS.getMLFullWidth() * i;
                    }
                    // A fresh MPositions is created only when the caller passed none; otherwise
                    // the offsets are added to the caller's object.
                    if (mPos == null) {
                        mPos = new RendererXLS.MPositions(0);
                    }
                    mPos.addPositions(mArray, false);
                }
            }
            // Falls back to the parent's width when no label width applies, or when the label
            // width is wider than the parent. If neither gives a value, the section width is used.
            if (sWidth == -1 || (maxWidth > 0 && sWidth > maxWidth))
                sWidth = maxWidth;

            if (sWidth == -1) {
                sWidth = section.width;
            }

            mPositions = mPos;
            isPos = mPositions != null;
            // Only a visible background needs its own start and end boundaries. The end lies at x
            // plus the subreport width when one was passed, else at x plus sWidth.
            if (!suppressed && isSetSectionBG(section)) { // section positions are only needed for a visible background
                section.customData = new ExcelCustomData();

                int itemP = x;
                int itemP2 = subWidth != -1 ? subWidth : sWidth;
                if (isPos) {
                    rendererExcel.insertElementPositionInML(section, itemP, true, mPositions, sWidth);
                    rendererExcel.insertElementPositionInML(section, itemP + itemP2, false, mPositions, sWidth);
                } else {
                    ((ExcelCustomData) section.customData).setExcelPosxAbs(xposs.insert(itemP, 160));
                    ((ExcelCustomData) section.customData).setExcelPosx2Abs(xposs.insert(itemP + itemP2, 160));
                }
            }
        } else {
            // The last pass only resolves the section's stored positions into column numbers.
            tmpV.setSize(0);
            if (!suppressed && isSetSectionBG(section)) { // section positions are only needed for a visible background
                indexElementXPositions(section);
            }
        }
        int aY = -1;
        Element prevItem = null;
        boolean setEndOfPrev = true;
        boolean prevItemIsLine = false;
        Element[] items = section.getElements();
        int itemsLength = items.length;
        // Trailing suppressed elements are cut off, so the end-of-row handling below sees the last
        // visible element as the last one.
        if (!suppressed) {
            // ignore suppressed elements at the end of the list
            while (itemsLength > 0 && items[itemsLength - 1].suppress && items[itemsLength - 1].getSuppressFormula() == null) {
                itemsLength--;
            }
        } else {
            // suppressed section: only lines that end in another section are still needed
            ObjectList lc = new ObjectList();
            for (int i = 0; i < items.length; i++) {
                Element e = items[i];
                if (e.suppress && e.getSuppressFormula() == null) {
                    continue;
                }
                switch (e.type) {
                    case 37:
                    case 38: {
                        AbstractLineElement line = ((AbstractLineElement) e);
                        if (line.getEndSection() != section) {
                            lc.addElement(e);
                        }
                    }
                        break;
                }
            }
            if (lc.size() <= 0) { // nothing to do
                return result;
            }

            itemsLength = lc.size();
            items = new Element[itemsLength];
            for (int i = 0; i < itemsLength; i++) {
                items[i] = (Element) lc.elementAt(i);
            }
        }
        // true if the last handled element was dropped because it is outside the print range
        boolean setEndOfItem = false;
        // Absolute start x of the previous kept element in the current row; used to place starts
        // and ends next to it.
        int prevItemXabs = 0;
        Element item;
        int af = 2;
        for (int ii = 0; ii < itemsLength; ii++) {
            boolean itemIsLine = false;
            boolean itemIsLine2 = false;
            item = items[ii];
            // Suppressed elements are skipped. An error is logged when the skipped element is the
            // last one left in the list.
            if (item.suppress && item.getSuppressFormula() == null) {
                if (ii == itemsLength - 1) {
                    BaseUtils.error("the last element in the section list is suppressed");
                }
                continue;
            }
            // Each first pass attaches a fresh ExcelCustomData; the last pass reads the positions
            // stored in it.
            if (pass == FIRST_RUN) {
                item.customData = new ExcelCustomData();
            }
            switch (item.type) {
                // A subreport that is not found is skipped. A subreport is never merged away with
                // its neighbours the way normal elements can be.
                case 39:
                    Subreport subReport = (Subreport) item;
                    RendererXLS rpt = getSubXLS(subReport);
                    if (rpt == null) {
                        continue;
                    }
                    // Non-on-demand subreports share xposs, so their columns join this grid. Box
                    // boundaries are recorded only for a background, a border or an on-demand
                    // subreport.
                    if (pass == FIRST_RUN) {
                        if (!rpt.isOnDemand()) {
                            rpt.setXposs(xposs);
                        }
                        rpt.setRepPosX(subReport.x);
                        if (isSetSubreportBox(subReport) || rpt.isOnDemand()) {
                            int itemP = subReport.x;
                            if (isPos) {
                                rendererExcel.insertElementPositionInML(subReport, itemP, true, mPositions, sWidth);
                                rendererExcel.insertElementPositionInML(subReport, itemP + subReport.getWidth(), false,
                                        mPositions, sWidth);
                            } else {
                                ((ExcelCustomData) subReport.customData).setExcelPosxAbs(xposs.insert(itemP, 160));
                                ((ExcelCustomData) subReport.customData).setExcelPosx2Abs(xposs.insert(itemP
                                        + subReport.getWidth(), 160));
                            }
                        }
                    } else if (isSetSubreportBox(subReport) || rpt.isOnDemand()) {
                        indexElementXPositions(subReport);
                    }
                    // Multi-column formatting survives only for across-then-down layouts, and a
                    // renderer counts as a mailing label only with a positive label width and
                    // multi-column formatting.
                    if (!rpt.getReportProperties().acrossThenDown) {
                        rpt.getReportProperties().formatWithMultipleColumns = false;
                    }
                    rpt.isMailingLabel = rpt.getReportProperties().labelWidth > 0
                            && rpt.getReportProperties().formatWithMultipleColumns;

                    if (!rpt.isOnDemand()) {
                        // Recurses with absolute offsets, the current usable width as maxWidth and
                        // the subreport width as subWidth. On-demand subreports are not expanded.
                        makeDesignRows(rpt, item.x + x, item.y + y, pass, sWidth, mPositions, subReport.getWidth());
                    }

                    // The element before the subreport gets its end boundary here, at its right
                    // edge, unless it is a cross-table.
                    if (setEndOfPrev && prevItem != null && prevItem.type != 49) {
                        if (isPos) {
                            rendererExcel.insertElementPositionInML(prevItem, prevItem.getWidth(), false, mPositions, sWidth);
                        } else {
                            ((ExcelCustomData) prevItem.customData).setExcelPosx2Abs(xposs.insert(
                                    prevItemXabs + prevItem.getWidth(), 160));
                        }
                    }
                    setEndOfItem = false;

                    continue;
                // For Text, the alignment is taken from its first element, and zero becomes 1.
                case 35:
                    if (pass == FIRST_RUN) {
                        Text t = (Text) item;
                        if (t.elements != null && t.elements.length != 0) {
                            af = t.elements[0].align;
                        }
                        if (af == 0) {
                            af = 1;
                        }
                    }
                    break;
                // A zero alignment on a numeric field becomes 3. Non-numeric fields get 1 when
                // their alignment is zero or the renderer uses single-column text.
                case 36:
                    if (pass == FIRST_RUN) {
                        af = item.align;
                        if (isNumberType((FieldElement) item)) {
                            if (item.align == 0) {
                                item.align = 3;
                            }
                        } else {
                            if (item.align == 0 || rendererExcel.isSingleColumnText()) {
                                item.align = 1;
                            }
                        }
                    }
                    break;
                case 37:
                case 38:
                    if (pass == FIRST_RUN) {
                        // Width and height come from the end point minus the start point, so a
                        // line from x=100 to x2=1100 gets width 1000.
                        item.width = ((AbstractLineElement) item).getX2() - item.x;
                        item.height = ((AbstractLineElement) item).getY2() - item.y;
                    }
                    // Only type 37 is checked later for a zero width, which keeps its start and
                    // end in one column.
                    itemIsLine2 = item.type == 37;
                    itemIsLine = true;
                    break;
                case 42:
                case 46:
                case 48:
                case 68:
                    // These types only flag the report as containing an image and then take part
                    // in the column layout.
                    rendererExcel.setReportHasImage(true);
                    break;
                case 49:
                    // Cross-tables are registered for later column handling in initCTPositions.
                    writeCTOptions(pass, rXLS, (CrossTab) item);
                    break;
                default:
                    // Any other element type gets no column positions.
                    continue;
            }
            switch (pass) {
                case FIRST_RUN:
                    boolean isLineWithZeroWidth = false;
                    if (itemIsLine2) {
                        if (item.getWidth() == 0) {
                            isLineWithZeroWidth = true;
                        }
                    }
                    // In a multi-column region, an element starting past sWidth is dropped, and
                    // one that crosses sWidth is clipped. With sWidth 3000, x 2500 and width 1000
                    // the width becomes 500.
                    if (mPositions != null && sWidth != -1) {
                        if (item.x > sWidth) { // is outside print range -> not
                            // needed
                            setEndOfItem = true;
                            addRemoved(item);
                            continue;
                        }
                        if (item.x + item.getWidth() > sWidth) {
                            item.width = sWidth - item.x;
                        }
                    }
                    // Absolute start and end x of the element, using the offset of any enclosing
                    // subreport.
                    int itemXabs = item.x + x;
                    int itemreverseXabs = itemXabs + item.getWidth();
                    if (item.y != aY) { // first element in this row
                        aY = item.y;
                        if (isPos) {
                            rendererExcel.insertElementPositionInML(item, item.x, true, mPositions, sWidth);
                        } else {
                            ((ExcelCustomData) item.customData).setExcelPosxAbs(xposs.insert(itemXabs, 160));
                        }

                        // A new row closes the previous element's end. insertAfter places that end
                        // relative to the previous element's own start.
                        if (setEndOfPrev && prevItem != null && prevItem.type != 49) {
                            if (isPos) {
                                rendererExcel.insertElementPositionInML(prevItem, prevItem.getWidth(), false, mPositions,
                                        sWidth);
                            } else {
                                ((ExcelCustomData) prevItem.customData).setExcelPosx2Abs(xposs.insertAfter(prevItemXabs
                                        + prevItem.getWidth(), ((ExcelCustomData) prevItem.customData).getExcelPosxAbs(),
                                        0, 160));
                            }
                        }

                        setEndOfItem = false;
                        prevItemXabs = itemXabs;
                        prevItemIsLine = itemIsLine;
                    } else { // next element, same line - not needed if close to
                        // prev element (less as margins of xls)
                        int bdif = Math.min(prevItem.getWidth(), item.getWidth());
                        // bdif is the smaller of the two widths, capped at 80.
                        bdif = Math.min(bdif, 80);
                        // Elements that nearly coincide with the previous start are dropped, but
                        // lines are never dropped here. Example: previous start 1000, item at 900
                        // with width 150 ends at 1050; bdif=80, |1000-1050|=50 < 160, so the item
                        // is dropped.
                        if (Math.abs(prevItemXabs - itemreverseXabs) < 2 * bdif
                                && (prevItem.type != 37 && prevItem.type != 38 && item.type != 37 && item.type != 38)) {
                            addRemoved(item);
                            continue;
                        }
                        // ai is the previous element's right edge.
                        int ai = prevItemXabs + prevItem.getWidth();
                        if (isPos) {
                            rendererExcel.insertElementPositionInML(item, item.x, true, mPositions, sWidth);
                        } else {
                            // The start is inserted directly after a line, or when it lies at most
                            // 20 past the previous start. Otherwise insertAfter places it relative
                            // to the previous start, using bdif.
                            if (prevItemIsLine || itemXabs - prevItemXabs <= 20) {
                                ((ExcelCustomData) item.customData).setExcelPosxAbs(xposs.insert(itemXabs, 160));
                            } else {
                                ((ExcelCustomData) item.customData).setExcelPosxAbs(xposs.insertAfter(itemXabs, prevItemXabs,
                                        bdif, 160));
                            }
                        }

                        if (setEndOfPrev) {
                            // The previous element gets its own end boundary only if the gap is
                            // over 160, it is wider than 160 and it is not a subreport. Example:
                            // previous at 0, width 1000, item at 1500; the gap of 500 gives an end
                            // at 1000. Otherwise the previous end shares this element's start
                            // column.
                            if (Math.abs(itemXabs - ai) > 160 && prevItem.getWidth() > 160 && (prevItem.type != 39)) {
                                if (isPos) {
                                    rendererExcel.insertElementPositionInML(prevItem, prevItem.getWidth(), false, mPositions,
                                            sWidth);
                                } else {
                                    ((ExcelCustomData) prevItem.customData).setExcelPosx2Abs(xposs.insert(ai, 160));
                                }
                            } else {
                                if (isPos) { // end of column is same as start pos
                                    RendererXLS.MPositions mPosFirst = mlElementsPossFirst.get(item);
                                    mlElementsPossSecond.put(prevItem, mPosFirst);
                                } else {
                                    ((ExcelCustomData) prevItem.customData).setExcelPosx2Abs(((ExcelCustomData) item.customData)
                                            .getExcelPosxAbs());
                                }
                            }
                        }
                        prevItemXabs = itemXabs;
                        prevItemIsLine = itemIsLine;
                        setEndOfItem = false;
                    }
                    if (ii == itemsLength - 1 && item.type != 49) { // no end position for a cross-table
                        if (isPos && item.type != 49) {
                            rXLS.insertElementPositionInML(item, item.getWidth(), false, mPositions, sWidth);
                        } else {
                            int excelPosxAbs = ((ExcelCustomData) item.customData).getExcelPosxAbs();
                            // The last element of the section gets an end boundary. Types 37 and
                            // 46 insert it directly, while other types place it after their own
                            // start.
                            if (item.type != 37) {
                                if (item.type == 46) {
                                    ((ExcelCustomData) item.customData).setExcelPosx2Abs(xposs.insert(itemreverseXabs,
                                            160));
                                } else {
                                    ((ExcelCustomData) item.customData).setExcelPosx2Abs(xposs.insertAfter(itemreverseXabs,
                                            excelPosxAbs, 0, 160));
                                }
                            } else {
                                ((ExcelCustomData) item.customData).setExcelPosx2Abs(xposs.insert(itemreverseXabs,
                                        160));
                            }
                        }
                    }
                    prevItem = item;

                    // A cross-table never has its end set by a following element.
                    setEndOfPrev = (item.type != 49);
                    if (item.type == 37 && isLineWithZeroWidth) { // a line without width keeps start and end in the same column
                        setEndOfPrev = false;
                        if (isPos) {
                            RendererXLS.MPositions mPosFirst = mlElementsPossFirst.get(item);
                            mlElementsPossSecond.put(item, mPosFirst);
                        } else {
                            ((ExcelCustomData) item.customData).setExcelPosx2Abs(((ExcelCustomData) item.customData)
                                    .getExcelPosxAbs());
                        }
                    }
                    break;
                case LAST_RUN:
                    // Resolves this item's positions to column numbers and spans.
                    indexElementXPositions(item);
                    tmpV.addElement(item);
                    break;
                default:
                    break;
            }
        }

        // The section gets back the filtered list stored by the first pass.
        if (pass == LAST_RUN) {
            ElementList v = filteredLists.get(section);
            if (v != null) {
                section.setElementList(v);
            }
        } else {
            // If the last element was dropped for lying outside the print range, the still open
            // previous element is closed at its right edge.
            if (setEndOfItem && prevItem != null && (prevItem.type != 49) && setEndOfPrev) {
                if (isPos) {
                    rendererExcel.insertElementPositionInML(prevItem, prevItem.getWidth(), false, mPositions, sWidth);
                } else {
                    ((ExcelCustomData) prevItem.customData).setExcelPosx2Abs(xposs.insert(prevItemXabs
                            + prevItem.getWidth(), 160));
                }
            }
            // Dropped elements leave the section only after every element has been handled.
            executeRemove(section);
        }
        return result;
    }

    /**
     * Only the first pass acts here. It creates the cross-table structures on first use, shares
     * the list with the renderer, appends the table, and turns on wrapping and repeated row
     * labels.
     */
    void writeCTOptions(int pass, RendererXLS rpt, CrossTab crossTab) {
        if (pass == FIRST_RUN) {
            if (crossTabs == null) {
                crossTabs = new ObjectList();
                crossTabRowLabelsPosX = new IntArrayList();
                boundColumnPossX = new SortArray();
                crossTab2xidMapping = new IntArrayList();
            }
            rpt.setCTs(crossTabs);
            crossTabs.addElement(crossTab);

            CrossTabOptions options = crossTab.getOptions();
            options.setWrapEnabled(true);
            options.setRepeatRowLabels(true);
        }
    }

    private void setFirstCol() {
        if (xposs.size() > 0) {
            // When the first boundary lies more than 200 past position 0, position 0 is added so
            // the grid starts at the left page edge.
            if (xposs.elementAt(PAGE_XPOS) - 0 > 200) {
                xposs.insert(PAGE_XPOS, 0);
            }
        }
    }

    /**
     * The order matters. The column arrays give each table's rightmost row-label edge,
     * insertInternalColumns builds the shared data columns, wide gaps are then split, row labels
     * are aligned to the data columns, and finally everything is converted to indexes.
     */
    private void initCTPositions() {
        int tCount;
        if (crossTabs != null && (tCount = crossTabs.size()) != 0) {
            int[] xs = new int[tCount];
            int[] gApM = new int[tCount];
            int[] tmpGApM = new int[tCount];
            setCTColumnArrays(xs, gApM, tmpGApM);
            insertInternalColumns(xs);

            insertExtraColumns();

            insertRowLabels(xs, gApM, tmpGApM);
            indexCTElements(xs, gApM);
        } else {
            insertExtraColumns();
        }
    }

    /**
     * CrossTabs: mapping of the column indexes of each cross-table to all columns (xposs)
     */
    private void indexCTElements(int xs[], int[] gApM) {
        int tc;
        int v;
        // xs[i] turns from a position into an index within boundColumnPossX.
        for (int i = 0; i < xs.length; i++) {
            tc = boundColumnPossX.indexInArray(xs[i]);
            if (tc == -1) {
                BaseUtils.error("index out of bound in table " + i);
            }
            xs[i] = tc;
        }
        // Maps each bound column to its xposs index.
        boundColumnIds = new int[boundColumnPossX.size()];
        int index = -1;
        for (int i = 0; i < boundColumnPossX.size(); i++) {
            v = boundColumnPossX.elementAt(i);
            index = xposs.indexInArray(v);
            if (index == -1) {
                BaseUtils.error("index out of bound in table " + i);
            }
            boundColumnIds[i] = index;
        }

        // Holds the xposs index of the last bound column.
        minFreeColumnID = index;

        // Each table's mapping starts with its start column, then the row-label columns that are
        // not -1 (excluding the last mp entry), then the bound columns from the table's first
        // bound index to the end.
        for (int i = 0; i < crossTabRowLabelsPosX.size(); i++) {
            int[] mp = crossTabRowLabelsPosX.elementAt(i);

            int gIApM = gApM[i];
            int[] mpS = new int[1 + gIApM + boundColumnPossX.size() - 1];
            // One extra slot is reserved when no row-label column was counted but entry 0 holds a
            // position.
            if (gIApM == 0 && mp[0] > 0) {
                mpS = new int[mpS.length + 1];
            }
            int j = 0;
            int ii = getIndexCt(i);
            mpS[j++] = ii;
            // mp entries are rewritten in place from positions to xposs column indexes while they
            // are copied.
            for (int k = 1, kLength = mp.length - 1; k < kLength; k++) {
                if (mp[k] != -1) {
                    ii = xposs.indexInArray(mp[k]);
                    if (ii == -1) {
                        BaseUtils.error("index of row label " + k + " of table " + i + " = -1");
                    }
                    mp[k] = ii;
                    mpS[j++] = ii;
                }
            }
            for (int k = xs[i]; k < boundColumnPossX.size(); k++) {
                mpS[j++] = boundColumnIds[k];
            }
            crossTab2xidMapping.addElement(mpS);
        }

        // The temporary position structures are released, so this conversion can run only once.
        crossTabRowLabelsPosX = null;
        boundColumnPossX = null;
    }

    /**
     * For each table it finds the first bound column at or right of xs[i], or else the last one.
     * It logs an error when xs[i] lies a full cell width or more before that column.
     */
    private void insertRowLabels(int[] xs, int[] gApM, int[] shiftBefore) {
        for (int i = 0; i < xs.length; i++) {
            int mp[] = crossTabRowLabelsPosX.elementAt(i);
            int pX = xs[i];
            int bp;
            int j = 0;
            for (int ba = boundColumnPossX.size(); j < ba; j++) {
                if (pX > boundColumnPossX.elementAt(j)) {
                    continue;
                } else if (pX <= boundColumnPossX.elementAt(j) - crossTabCellWidth) {
                    BaseUtils.error("xls export : wrong column distance table " + i);
                }
                break;
            }
            if (j == boundColumnPossX.size() && boundColumnPossX.size() > 0) {
                j = boundColumnPossX.size() - 1;
            }

            bp = boundColumnPossX.elementAt(j);
            boolean indentRowLabel = ((CrossTab) crossTabs.elementAt(i)).getIndentRowLabel();
            // With indented row labels only the table's bound start moves; the row-label positions
            // are left alone.
            if (indentRowLabel) {
                xs[i] = bp;
            } else {
                // The rightmost row-label edge is shifted onto the bound column, and correctArray
                // returns the new xs value.
                xs[i] = correctArray(mp, bp - pX, bp, gApM[i], shiftBefore[i], indentRowLabel);
                // With two or more row-label columns, every positive boundary left of the
                // rightmost one, down to index 1, is inserted into xposs.
                if (gApM[i] >= 2) {
                    int msl = indentRowLabel ? mp.length : mp.length - 1;
                    int lastMp = 160;
                    int k = msl;
                    for (j = -1; k >= 0; k--) {
                        if ((j = mp[k]) > 0) {
                            break;
                        }
                    }
                    for (k--; k > 0; k--) {
                        if (mp[k] > 0) {
                            if (!indentRowLabel && j - mp[k] > 0) {
                            }

                            // The tolerance is normally 160 but shrinks to the gap to the
                            // rightmost boundary minus 2. Example: rightmost 5000 and boundary
                            // 4900 give a tolerance of 98.
                            if (!indentRowLabel && j - mp[k] <= lastMp) {
                                lastMp = j - mp[k] - 2;
                            }
                            mp[k] = xposs.insert(mp[k], lastMp);
                            lastMp = 160;
                        }
                    }
                }
            }
        }
    }

    /**
     * Column i's width is the distance between boundaries i and i+1, converted by getExcelWidth.
     * Boundaries 0, 1500 and 4000 give widths from 1500 and 2500.
     */
    private void setColsWidth() {
        int pos2 = 0;
        int tW2 = 0;
        for (int i = 0; i < xposs.size(); i++) {
            int tW = xposs.elementAt(i);
            if (i == 0) {
                pos2 = xposs.elementAt(i);
            } else {
                cols_width[tW2++] = RendererXLS.getExcelWidth(tW - pos2);
                pos2 = tW;
            }
        }
    }

    private void initMLCounts(RendererXLS rpt) {
        // Applies only to reports with a label width and multi-column formatting, and runs only
        // once per renderer, while the stored label count is still 0.
        if (rpt.getReportProperties().labelWidth == 0 || !rpt.getReportProperties().formatWithMultipleColumns) {
            return;
        }
        if (rpt.getNumberOfML_horizontal() != 0) {
            return;
        }
        // A label's full width is the label width plus the horizontal gap. The count adds one gap
        // to the page width first: page 10000, label 3000 and gap 500 give (10000+500)/3500 = 3.
        int fWdth = rpt.getReportProperties().labelWidth + rpt.getReportProperties().horizontal;
        rpt.setMLFullWidth(fWdth);
        int pWdth = rpt.getInitialPageWidth();
        if (pWdth < fWdth) {
            BaseUtils.warning("excel export: multilabel width is greater as page width");
        }
        rpt.setNumberOfML_horizontal((pWdth + rpt.getReportProperties().horizontal) / fWdth);

        // Both maps are created once and shared. A renderer with a non-zero id also passes them to
        // the main renderer, so both use the same entries.
        if (mlElementsPossFirst == null) {
            mlElementsPossFirst = new Hashtable<ReportComponent, RendererXLS.MPositions>();
            mlElementsPossSecond = new Hashtable<ReportComponent, RendererXLS.MPositions>();
        }
        rpt.setMLElementsPossFirst(mlElementsPossFirst);
        rpt.setMLElementsPossSecond(mlElementsPossSecond);
        if (rpt.id != 0) {
            rendererExcel.setMLElementsPossFirst(mlElementsPossFirst);
            rendererExcel.setMLElementsPossSecond(mlElementsPossSecond);
        }

    }

    /**
     * True for a non-transparent back color or any back color formula.
     */
    private boolean isSetSectionBG(Section s) {
        Color sColor = ColorUtils.toJavaColor(s.getBackColor());
        if (sColor != null && sColor.getAlpha() != 0 || s.backColorFormula != null) {
            return true;
        }
        return false;
    }

    /**
     * True for a background set the same way as for sections, or for a fore color (or its formula)
     * together with at least one border line style or line style formula.
     */
    private boolean isSetSubreportBox(Subreport s) {
        Color sColor = ColorUtils.toJavaColor(s.getBackColor());
        if (sColor != null && sColor.getAlpha() != 0 || s.backColorFormula != null
                || (s.foreColor != -1 || s.foreColorFormula != null)
                && (s.leftLineStyle != 0 || s.leftLineStyleFormula != null || s.topLineStyle != 0
                        || s.topLineStyleFormula != null || s.rightLineStyle != 0 || s.rightLineStyleFormula != null
                        || s.bottomLineStyle != 0 || s.bottomLineStyleFormula != null)) {
            return true;
        }
        return false;
    }

    private void insertInternalColumns(int[] xs) {
        int lastColumnPosX = 0;
        if (xposs.size() > 0) {
            lastColumnPosX = xposs.elementAt(xposs.size() - 1);
        }
        // Finds the leftmost and rightmost start positions among all cross-table data areas.
        int cellLeftMost = xs[0];
        int cellRightMost = cellLeftMost;
        for (int i = 1; i < xs.length; i++) {
            if (xs[i] > cellRightMost) {
                cellRightMost = xs[i];
            } else if (xs[i] < cellLeftMost) {
                cellLeftMost = xs[i];
            }
        }

        // The rightmost position becomes the new last boundary only when it lies at least 160 past
        // the current last boundary.
        if (cellRightMost >= lastColumnPosX + 160) {
            lastColumnPosX = cellRightMost;
            xposs.addValue(lastColumnPosX);
        }

        boundColumnPossX = new SortArray();
        boundColumnPossX.addValue(lastColumnPosX);
        int prevCellColumnPosX = lastColumnPosX;
        // Data columns are laid out leftward from the last boundary in steps of one cell width.
        // With last 9000, cell 1000 and leftmost 6500, the bound columns are 7000, 8000 and 9000.
        while (cellLeftMost <= prevCellColumnPosX - crossTabCellWidth) {
            prevCellColumnPosX -= crossTabCellWidth;
            int pX = xposs.insert(prevCellColumnPosX, 160);
            boundColumnPossX.insert(pX, 0);
        }
    }

    /**
     * For each table it computes the row-label edges. It counts the non -1 entries from index 1,
     * takes the largest as the data start xs[i] and records its index. When none is found it uses
     * entry 0, or logs an error if that entry is also -1.
     */
    private void setCTColumnArrays(int[] xs, int[] gApM, int[] shiftBefore) {
        for (int i = 0; i < crossTabs.size(); i++) {
            final CrossTab crossTab = (CrossTab) crossTabs.elementAt(i);
            if (i == 0) {
                // The cell width is taken from the first table only.
                setCellWidth(crossTab);
            }

            int[] cW = getRowLabelsWidth(crossTab);
            int[] mp = getRowLabelsPoss(crossTab, cW);
            int nrM = 0;
            int bignrM = 0;
            int shMbig = 0;
            for (int j = 1; j < mp.length; j++) {
                if (mp[j] != -1) {
                    nrM++;
                    if (mp[j] > bignrM) {
                        bignrM = mp[j];
                        shMbig = j;
                    }
                }
            }
            if (shMbig == 0) {
                if (mp[0] != -1) {
                    bignrM = mp[0];
                } else {
                    BaseUtils.error("excel export: first column position not defined");
                }
            }

            gApM[i] = nrM;
            xs[i] = bignrM;
            shiftBefore[i] = shMbig;
            crossTabRowLabelsPosX.addElement(mp);
        }

    }

    void setCellWidth(final CrossTab crossTab) {
        if (crossTabCellWidth == -1) {
            CrossTabHeaderList headerList = crossTab.getColumns();
            // Runs only until a width is found. With an empty column header list the width stays
            // -1.
            crossTabMargins = 2 * crossTab.getOptions().getCellMarginsX();
            if (headerList.size() != 0) {
                crossTabCellWidth = headerList.get(headerList.size() - 1).getWidth();
            }
        }
    }

    /**
     * Column index of the table's stored start position.
     */
    private int getIndexCt(int i) {
        CrossTab ct1 = (CrossTab) crossTabs.elementAt(i);
        return xposs.indexInArray(((ExcelCustomData) ct1.customData).getExcelPosxAbs());
    }

    private int correctArray(int[] mp, int difference, int bigNrM, int nrM, int shMbig, boolean indentRowLabel) {
        if (SPREAD_ROW_LABEL_SHIFT && nrM > 1 && Math.abs(difference) > 160) { // too many
            // shift
            int oneShift = difference / nrM;
            if (oneShift != 0) { // spread the shift over the row label columns
                int shift = 0;
                int lylP = 0;
                for (int k = 1; k < mp.length; k++) {
                    if (mp[k] > 0) {
                        shift += oneShift;
                        mp[k] += shift;
                        lylP = mp[k];
                    }
                }
                difference = bigNrM - lylP; // shift last to align with outside
                // ct
            }
        }
        // Without spreading, only the rightmost row-label edge moves, by the whole difference.
        mp[shMbig] = mp[shMbig] + difference;

        return mp[shMbig];
    }

    /**
     * A row's width is its field element's width, or its text element's width, plus the margins.
     * Rows whose labels are suppressed, row 0 when the column grand totals are suppressed, and
     * rows without a defined width get 0.
     */
    private int[] getRowLabelsWidth(CrossTab crossTab) {
        int[] cW = new int[crossTab.getRowCount()];
        int wMax = 0;
        int beforW = 0;
        for (int i = 0; i < cW.length; i++) {
            CrossTabRow row = crossTab.getRow(i);
            if (!CrossTabUtils.evalSuppressGroupLabel(row)
                    && !(i == 0 && CrossTabUtils.evalSuppressColumnGrandTotals(crossTab))) {
                if (row.getFieldElement() != null) {
                    cW[i] = row.getFieldElement().getWidth() + crossTabMargins;
                } else {
                    if (row.getTextElement() != null && row.getTextElement().getWidth() > 0) {
                        cW[i] = row.getTextElement().getWidth() + crossTabMargins;
                    } else {
                        BaseUtils.warning("width  of row[" + i + "] not defined " + row.getTextElement());
                        cW[i] = 0;
                    }
                }

                // An indented label is wider by the indent size for each visible row before it.
                // Widths 1000 and 1000 with indent 200 give 1000 and 1200, and the final loop sets
                // both to the maximum, 1200.
                if (crossTab.getIndentRowLabel()) {
                    int indentedWidth = cW[i] + beforW * crossTab.getIndentRowLabelSize();
                    if (indentedWidth > wMax) {
                        wMax = indentedWidth;
                    }
                    beforW++;
                }
            } else {
                cW[i] = 0;
            }
        }

        if (crossTab.getIndentRowLabel()) {
            for (int i = 0; i < cW.length; i++) {
                if (cW[i] != 0) {
                    cW[i] = wMax;
                }
            }
        }

        return cW;
    }

    private int[] getRowLabelsPoss(CrossTab crossTab, int[] rowLabelsWidth) {

        int[] mp;
        if (crossTab.getIndentRowLabel()) {
            mp = new int[2];
        } else {
            mp = new int[rowLabelsWidth.length];
        }

        // No rows in the non-indented case gives null.
        if (mp.length == 0) {
            return null;
        }

        int lastPos = -1;
        // Indented labels share one column, so only two edges are kept: start plus the width of
        // each of the first two visible rows. If only one is found, the second copies the first.
        if (crossTab.getIndentRowLabel()) {
            int a = 0;
            for (int i = 0; i < rowLabelsWidth.length; i++) {
                if (rowLabelsWidth[i] != 0) {
                    mp[a++] = ((ExcelCustomData) crossTab.customData).getExcelPosxAbs() + rowLabelsWidth[i];
                    if (a == mp.length) {
                        break;
                    }
                }
            }
            if (a < mp.length) {
                mp[mp.length - 1] = mp[mp.length - 2];
            }
            return mp;
        } else {
            // Edges from index 1 are cumulative from the table start, and zero-width rows give -1.
            // Start 1000 with widths 0, 800, 0, 600 gives -1, 1800, -1, 2400.
            int lastLabel = ((ExcelCustomData) crossTab.customData).getExcelPosxAbs();

            boolean somethingWritten = false;
            for (int i = 1; i < rowLabelsWidth.length; i++) {
                if (rowLabelsWidth[i] != 0) {
                    lastLabel += rowLabelsWidth[i];
                    mp[i] = lastLabel;
                    somethingWritten = true;
                } else {
                    mp[i] = -1;
                }
            }

            // Entry 0 is start plus row 0's width, not part of the running sum. When row 0 has no
            // width and no other edge exists, column 0's x is used instead.
            if (rowLabelsWidth[0] != 0) {
                mp[0] = ((ExcelCustomData) crossTab.customData).getExcelPosxAbs() + rowLabelsWidth[0];
            } else {
                if (!somethingWritten) {
                    if (crossTab.getColumnCount() > 0 && crossTab.getColumn(0).x > 0) {
                        mp[0] = ((ExcelCustomData) crossTab.customData).getExcelPosxAbs() + crossTab.getColumn(0).x;
                    } else {
                        BaseUtils.error("Cannot set column 0 : no data available");
                    }
                } else {
                    mp[0] = -1;
                }
            }
            return mp;
        }
    }

    private void indexElementXPositions(ReportComponent item) {
        RendererXLS.MPositions mPos = getMPositions(item, true);
        int reverseColumnElementIndexExcel = -1;
        ExcelCustomData excelCustomData = ((ExcelCustomData) item.customData);
        // Elements in multi-column regions take their start column from the first map. Their end
        // column comes from the second map, or else from the stored end position.
        if (mPos != null) {
            mPos.calculateIndexes(xposs);
            excelCustomData.setExcelColNr(mPos.get0Index());
            mPos = mlElementsPossSecond.get(item);
            if (mPos != null) {
                mPos.calculateIndexes(xposs);
                reverseColumnElementIndexExcel = mPos.get0Index();
            } else {
                reverseColumnElementIndexExcel = xposs.indexInArray(excelCustomData.getExcelPosx2Abs());
            }

            // The span counts the columns strictly between start and end: start 3 and end 6 give
            // span 2 and end column 6. An end at or before the start gives span 0 with the end
            // column equal to the start.
            if (reverseColumnElementIndexExcel > excelCustomData.getExcelColNr()) {
                excelCustomData.setExcelColSpanRight(reverseColumnElementIndexExcel - excelCustomData.getExcelColNr() - 1);
                excelCustomData.setExcelColNr2(reverseColumnElementIndexExcel);
            } else {
                excelCustomData.setExcelColSpanRight(0);
                excelCustomData.setExcelColNr2(excelCustomData.getExcelColNr());
            }
        } else {
            // A cross-table has no stored end, so it ends at the last boundary below its right
            // edge, but never before its start column.
            excelCustomData.setExcelColNr(xposs.indexInArray(excelCustomData.getExcelPosxAbs()));
            if (item.type != 49) {
                reverseColumnElementIndexExcel = xposs.indexInArray(excelCustomData.getExcelPosx2Abs());
            } else {
                // cross-table: last column before its right edge
                reverseColumnElementIndexExcel = xposs.indexOfValueLessThen(excelCustomData.getExcelPosxAbs() + item.getWidth());
                if (reverseColumnElementIndexExcel < excelCustomData.getExcelColNr()) {
                    reverseColumnElementIndexExcel = excelCustomData.getExcelColNr();
                }
            }

            if (reverseColumnElementIndexExcel > excelCustomData.getExcelColNr()) {
                excelCustomData.setExcelColNr2(reverseColumnElementIndexExcel);
                excelCustomData.setExcelColSpanRight(reverseColumnElementIndexExcel - excelCustomData.getExcelColNr() - 1);
            } else {
                excelCustomData.setExcelColSpanRight(0);
                excelCustomData.setExcelColNr2(excelCustomData.getExcelColNr());
            }
        }
    }

    /**
     * Returns null when no multi-column region created the maps, which sends
     * indexElementXPositions down the plain path.
     */
    private RendererXLS.MPositions getMPositions(Object item, boolean first) {
        if (first) {
            if (mlElementsPossFirst == null) {
                return null;
            }
            return mlElementsPossFirst.get(item);
        } else {
            if (mlElementsPossSecond == null) {
                return null;
            }
            return mlElementsPossSecond.get(item);
        }
    }

    /**
     * True only for value types 4, 6, 7 and 8 with a field type other than 10 or 12; false when
     * there is no field.
     */
    private boolean isNumberType(FieldElement field) {
        if (field.getField() != null) {
            int vt = field.getField().getValueType();
            switch (vt) {
                case 6:
                case 4:
                case 7:
                case 8: {
                    switch (field.getField().type) {
                        case 10:
                        case 12:
                            return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void insertExtraColumns() { // split gaps wider than 15000 into several columns
        int i;
        int pdiff;
        int posA;
        // Runs from right to left, so a column inserted after index i does not shift the lower
        // indexes still to be visited. A gap from 0 to 32000 gets boundaries at 15000 and 30000.
        for (i = xposs.size() - 2; i >= 0; i--) {
            pdiff = xposs.elementAt(i + 1) - xposs.elementAt(i);
            posA = xposs.elementAt(i);
            while (pdiff > 15000) {
                posA += 15000;
                pdiff -= 15000;
                xposs.insert(posA, 160);
            }
        }

    }
}
