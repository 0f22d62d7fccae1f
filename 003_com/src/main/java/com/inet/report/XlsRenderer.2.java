package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.config.font.FontNameMapper;
import com.inet.report.config.font.FontUtil;
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.util.PageInfo;
import java.awt.Image;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Renderer for the xls export.
 */
class XlsRenderer extends ExportRenderer {
    private boolean firstGroupAsSheets;
    private int columnIndex;
    boolean exportCrossTab;
    private boolean dirty = false;
    private int outlineLevel;
    private transient String cacheKey;

    /** One entry per Cross Table element. */
    private ObjectList crossTabs;
    /** Index of current crosstable. */
    private int crossTabIndex;

    private StyleTable styleTable;
    /** Rows waiting to be written. */
    private ObjectList blocks = null;
    private int rowTopOffset = 0;
    private int lastRowBottom = 0;
    private int minCol = -1;
    private Hashtable<ReportComponent, IndexTable> componentFormats, componentFormats2;
    /** Vertical offset of a subreport within its master. */
    private int imageWidth;
    private boolean firstPage;
    private boolean autoHeight = false;
    private int crossTabRow = -1;
    private int crossTabColumn = -1;
    private int crossTabStyle;
    private int defaultLineStyle = -1;
    private int innerLineStyle = -1;
    private int baseGroupIndex2 = 0;
    /** Set at page start; writeRows() then inserts an empty row first. */
    private boolean emptyRowPending = false;
    private ObjectList[] bandLists = new ObjectList[3];
    private transient RowNode currentRow;
    /** Lowest row reached in a subreport. */
    private transient RowNode lastRowMark;
    private transient BorderPainter borderPainter;
    private transient MergedCell leftEdge;
    private transient MergedCell currentSection4;
    private int currentRowOffset;

    private int cellIndex;

    /**
     * {@InheritDoc}
     */
    @Override
    protected void renderPartLayout(RenderBand partBand, int startY, int endY) {
    }

    /**
     * Adds rows to the xls writer.
     * @param count the row count
     * @param smartRows whether the row heights are checked
     */
    private void writeRows(int count, boolean smartRows) {
        // A subreport renderer never writes rows itself. It forwards to the main renderer and
        // lends it its defaultLineStyle as minCol for that call only, then sets it back to -1.
        if (id != 0) {
            XlsRenderer mainRenderer = (XlsRenderer) getParentRenderer();
            mainRenderer.minCol = defaultLineStyle;
            mainRenderer.writeRows(count, smartRows);
            mainRenderer.minCol = -1;
            return;
        }
        // A negative count is only logged. Blocks stay unchanged.
        if (count < 0) {
            BaseUtils.error("excel export : number rows " + count);
            return;
        }
        // With nothing queued and no empty row pending, this returns without touching blocks or
        // the style table.
        if (count == 0 & !emptyRowPending) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("xls export : number rows " + count);
            }
            return;
        }
        int sheet;
        int pageBreak;
        // For each queued row, sheet is the largest dataIndex along its owner chain. With
        // smartRows, extraFlags counts how many 300-unit steps the row starts past the 600
        // threshold. For example, y=1000 with rowTopOffset=0 gives two steps (offset 300, then
        // 600). The next row is then measured from this row's end.
        for (int row = 0; row < count; row++) {
            ExportCell rowCell = (ExportCell) blocks.elementAt(row);
            sheet = maxCellEnd(rowCell);
            if (smartRows) {
                pageBreak = 600;
                while ((rowCell.y - rowTopOffset) >= pageBreak) {
                    rowCell.extraFlags += 1;
                    rowTopOffset += 300;
                }
            }
            rowTopOffset = sheet;
        }

        // The page's leading empty row goes in front of the queued rows. The row it displaces gets
        // one more extraFlags, and count grows so that the inserted row is written too.
        if (emptyRowPending) {
            emptyRowPending = false;
            ExportCell emptyRow = createEmptyRow();
            if (count > 0) {
                ((ExportCell) blocks.elementAt(0)).extraFlags += 1;
                blocks.insertElementAt(emptyRow, 0);
            } else {
                blocks.insertElementAt(emptyRow, 0);
            }
            count++;
        }
        if (firstGroupAsSheets) {
            // The dirty flag is passed with this page only, then cleared, so later pages are not
            // marked.
            styleTable.appendPage(0, count, dirty, cacheKey);
            dirty = false;
        } else {
            styleTable.appendDefaultPage(0, count);
        }
        // Rows beyond the written count move to the front and the list is cut to them. With size 5
        // and count 3, elements 3 and 4 become 0 and 1, and the size becomes 2.
        pageBreak = blocks.size() - count;
        for (int row = 0; row < pageBreak; row++) {
            sheet = row + count;
            Object o = blocks.elementAt(sheet);
            blocks.setElementAt(o, row);
        }
        blocks.setSize(pageBreak);
    }

    /**
     * Creates an empty excel cell and links it behind the given cell.
     * @param col the column
     * @param fontSize passed to the xf lookup
     * @param prevCell the cell before, can be null
     * @return returns a empty excel cell.
     */
    private ExportCell appendCell(int col, int fontSize, ExportCell prevCell) {
        int xfIndex = findRowXfIndex(fontSize);
        ExportCell row = new ExportCell(xfIndex);
        row.col = col;
        row.blankCount = 1;
        if (prevCell != null) {
            // Cells of a row are chained through owner. maxCellEnd walks that chain.
            prevCell.owner = row;
        }
        return row;
    }

    /**
     * get the cell end row for the smart rows
     * @param rowCell the first cell of the row
     * @return the largest end value of the linked cells
     */
    private int maxCellEnd(ExportCell rowCell) {
        // Returns 0 for a null cell or when no dataIndex is positive.
        int sheet = 0;
        while (rowCell != null) {
            if (rowCell.dataIndex > sheet) {
                sheet = rowCell.dataIndex;
            }
            rowCell = rowCell.owner;
        }
        return sheet;
    }

    /**
     * Returns the top position, not above the current row.
     *
     * @param top top position relative to the current row offset.
     * @return top y-position.
     */
    private int adjustedTop(int top) {
        top += currentRowOffset;
        // The result is never above the current row. With offset 500, top 100 and the current row
        // at 700, this returns 700.
        if (currentRow != null && currentRow.y > top) {
            top = currentRow.y;
        }
        return top;
    }
    /**
     * expand the Row depending from the next element.
     *  @param partBoundEnd the bottom of the next element
     **/
    private void extendRowMark(int partBoundEnd) {
        // Bottoms up to 80 are ignored. A bottom more than 150 below the current row gets a row of
        // its own, and a smaller gap just moves the current row down. With the row at 1000, an end
        // of 1100 moves it, while 1200 creates a new row.
        if ((partBoundEnd > 80) && (currentRow != null) && (currentRow.y < partBoundEnd)) {
            if ((partBoundEnd - currentRow.y) > 150) {
                currentRow = getOrCreateLine(partBoundEnd, 2);
            } else {
                currentRow.y = partBoundEnd;
            }
        }
    }

    /**
     * Draws the lines after each part and closes an open section area.
     * @see ReportRenderer#onPartLaidOut(RenderBand,int)
     */
    @Override
    protected void onPartLaidOut(RenderBand pb, int topCell) {
        Section section = pb.getSection();
        // Lines are drawn before the section area is closed, so they can still add rows inside it.
        drawLineElements(pb, topCell);

        if (currentSection4 != null) {
            int bottomB = currentSection4.topLine.y + section.height;
            // An open section area with no rows is logged and removed instead of being closed.
            if (currentRow == null) {
                BaseUtils.error("no rows found in the section id=" + id);
                removeElement2(currentSection4, 0);
            } else {
                // A new bottom row is made when the area would otherwise end on its own top row.
                // It is also made when the section bottom lies more than 100 below the current
                // row. Otherwise the current row closes the area.
                if (currentRow == currentSection4.topLine || (bottomB > currentRow.y + 100)) {
                    currentRow = getOrCreateLine(bottomB, 2);
                }
                currentSection4.bottomLine = currentRow;
                currentSection4 = null;
            }
        }
        handleSectionEnd(pb);
    }

    /**
     * @param pb renderband of the current section
     */
    private void handleSectionEnd(RenderBand pb) {
        Section section = pb.getSection();
        if (id == 0) {
            if (getDataSize() != 0) {
                if (hasUnderlay(section) && getReportProperties().underlayAutoHeight) {
                    autoHeight = true;
                } else {
                    if (pb.isUnderlayFollow(this)) {
                        autoHeight = true;
                        int yValue = pb.getSection().height;
                        // cellIndex counts down the height still covered by an underlay. It is
                        // raised to at least this section's height, and is reduced by each later
                        // section until it runs out. Then pending rows are flushed and autoHeight
                        // ends.
                        if (cellIndex < yValue) {
                            cellIndex = yValue;
                        }
                    } else {
                        int yValue = pb.getSection().height;
                        if (cellIndex > yValue) {
                            cellIndex = cellIndex - yValue;
                        } else {
                            cellIndex = 0;
                            autoHeight = false;
                            flushPending(true);
                        }
                    }
                }
            } else {
                int yValue = pb.getSection().height;
                if (cellIndex > yValue) {
                    cellIndex = cellIndex - yValue;
                }
                if (exportCrossTab && section.type == 31) {
                    // With the first group as sheets, this row is not written for export levels
                    // below 2.
                    if (firstGroupAsSheets && section.getExportLevel() < 2) {
                        return;
                    }
                    // The crosstab section writes one row at once. It covers the section height
                    // from the current offset, and blocks is emptied first so that only this row
                    // is written.
                    if ((outlineLevel & 0x7) < columnIndex) {
                        ExportCell br = appendCell(0, -1, null);
                        br.y = currentRowOffset;
                        br.dataIndex = currentRowOffset + section.height;
                        if (blocks == null) {
                            blocks = new ObjectList();
                        } else {
                            blocks.clear();
                        }
                        br.setOutlineLevel(currentStyleIndex());
                        blocks.addElement(br);
                        writeRows(blocks.size(), true);
                    }
                }
            }
        } else {
            // A subreport section that has produced no row yet gets one at its bottom, but only
            // while the master holds an open edge with an id other than -1.
            if (currentRow == null) {
                XlsRenderer parent = (XlsRenderer) getParentRenderer();
                if (parent.leftEdge != null && parent.leftEdge.id != -1) {
                    currentRow = getOrCreateLine(imageWidth + currentY + section.height, 2);
                }
            }
            if (currentRow != null) {
                // lastRowMark only moves down. It keeps the lowest row the subreport reached, and
                // mergeSubreport reads it.
                if (lastRowMark == null || lastRowMark.y < currentRow.y) {
                    lastRowMark = currentRow;
                }
            }
        }
    }

    /**
     * Passes the position and the styles of the master to the subreport renderer.
     * @param subRenderer the subreport renderer
     * @param subreport the subreport
     */
    @Override
    protected void setSubreportOffset(ReportRenderer subRenderer, Subreport subreport) {
        super.setSubreportOffset(subRenderer, subreport);
        XlsRenderer xlsSubRenderer = (XlsRenderer) subRenderer;
        xlsSubRenderer.minCol = BorderUtil.getFillColor(subreport);
        xlsSubRenderer.innerLineStyle = defaultLineStyle;
        xlsSubRenderer.crossTabRow = crossTabColumn;

        // copy the styles and formats:
        xlsSubRenderer.setComponentStyles(componentFormats);
        xlsSubRenderer.setComponentFormats(componentFormats2);

        // A subreport inside a crosstab row starts its group index at 1.
        if (xlsSubRenderer.crossTabRow != -1) {
            xlsSubRenderer.baseGroupIndex2 = 1;
        }
        // firstPage is set only for a growing subreport that has not grown yet, outside a
        // multi-column layout.
        if (subreport.canGrow && subreport.canGrowCount == 0 && (!columnLayout || getReportProperties().columnCount <= 0)) {
            xlsSubRenderer.firstPage = true;
        }
        // Rows of the subreport are shifted down by this offset. The edge opened here is closed in
        // mergeSubreport.
        xlsSubRenderer.imageWidth = currentRowOffset + subreport.y;
        leftEdge = buildSubreportUrlEdge(subreport, xlsSubRenderer.imageWidth, 2);
    }

    /**
     * Print the canvas page
     * @param rx the subreport renderer
     * @param subreport the link
     * @param page the sub page
     * @param hasNext is the next page available
     * @param data the page data
     * @throws ReportException
     */
    @Override
    protected void drawSubreportPage(ReportRenderer rx, Subreport subreport, int page, boolean hasNext, byte[] data)
            throws ReportException {
        XlsRenderer srx = (XlsRenderer) rx;
        // On-demand subreports become one linked text cell using the subreport's font and color,
        // and their rows are not merged. subreport.customData must be a CellFormat.
        if (subreport.onDemand) {
            Text text = createSubreportText(subreport);
            text.customData = new CellFormat();
            ((CellFormat) text.customData).setFontId(((CellFormat) subreport.customData).getFontId());
            ((CellFormat) text.customData).setFontColor(((CellFormat) subreport.customData).getFontColor());
            text.hyperlinkUrl = buildSubreportUrl("xls", subreport);
            ((CellFormat) text.customData).setVisible(true);
            layoutText(text, subreport.height);
            return;
        }
        mergeSubreport(srx, subreport);
    }

    /**
     * Takes the bands and rows of a finished subreport into this renderer.
     * @param srx the subreport renderer
     * @param subreport the subreport
     */
    private void mergeSubreport(XlsRenderer srx, Subreport subreport) {
        int subHeight = subreport.height;
        // Every band list of the subreport is appended to list 2 of this renderer, whatever its
        // own index. The source list is then cleared so its cells are not merged twice.
        for (int i = 0; i < srx.bandLists.length; i++) {
            ObjectList list = srx.bandLists[i];
            if (list == null) {
                continue;
            }
            if (bandLists[2] == null) {
                bandLists[2] = new ObjectList();
            }
            for (int j = 0; j < list.size(); j++) {
                bandLists[2].addElement(list.elementAt(j));
            }
            list.clear();
        }
        if (leftEdge != null) {
            int col = srx.getCurrentBlock();
            // The open edge must start right of the last block the subreport used.
            if (leftEdge.startCol <= col) {
                leftEdge.startCol = col + 1;
            }
            int partBoundEnd = leftEdge.topLine.y + subHeight;
            // If the subreport laid out no row, a row is made at the edge bottom so the edge still
            // gets a bottom line. Borders are applied only when rows were found and a fill is set.
            if (srx.lastRowMark == null) {
                BaseUtils.warning("no rows found in sub " + srx.id);
                srx.lastRowMark = getOrCreateLine(partBoundEnd, 2);
                leftEdge.bottomLine = srx.lastRowMark;
            } else {
                // A new row is needed when the bottom row equals the top row, which would give a
                // zero-height area. It is also needed when the subreport's bottom lies more than
                // 100 below that row.
                if ((srx.lastRowMark == leftEdge.topLine) || (partBoundEnd > srx.lastRowMark.y + 100)) {
                    srx.lastRowMark = getOrCreateLine(partBoundEnd, 2);
                }
                leftEdge.bottomLine = srx.lastRowMark;
                if (leftEdge.fill != null) {
                    applyBorders(leftEdge);
                }
            }
            leftEdge = null;
        }
        // The current row only moves down to the subreport's lowest row, never up.
        if (currentRow == null || (srx.lastRowMark != null && currentRow.y < srx.lastRowMark.y)) {
            currentRow = srx.lastRowMark;
        }
        // Cleared so the next page of this subreport tracks its lowest row afresh.
        srx.lastRowMark = null;
        lastRowBottom = srx.lastRowBottom;
    }

    /**
     * special switch off the  paper height
     */
    private void disablePaperHeight() {
        // Integer.MAX_VALUE as paper height keeps page height from ever forcing a break.
        getReportProperties().setPaperHeight(Integer.MAX_VALUE);
    }

    /**
     * Writes a horizontal or vertical line.
     *
     * @param x1 left
     * @param y1 top
     * @param x2 right
     * @param y2 bottom
     * @param l the line
     * @param topCell selects the cell position
     * @see ReportRenderer#drawLineSegment(int,int,int,int,Line,boolean)
     */
    @Override
    protected void drawLineSegment(int x1, int y1, int x2, int y2, Line l, boolean topCell) {
        boolean vert = false;
        int border = BorderUtil.getLineStyle(l);
        if (border == 0) {
            border = BorderUtil.getBorderLineStyle(l);
            if (border == 0) {
                return;
            }
        }
        border = mapLineStyle(border, l.evaluateMinHeight(this));
        int lineColor = BorderUtil.getLineColor(l);
        if (lineColor == -1) {
            return;
        }
        // Zero-length lines are skipped, and diagonal lines are warned about and skipped.
        if (x1 == x2) {
            if (y1 == y2) {
                return;
            }
            vert = true;
        } else if (y1 != y2) {
            BaseUtils.warning("excel export writes  only horizontal or vertical lines");
            return;
        }
        int elementXf;
        IndexTable t = findIndexTable(l, true);
        if (t != null) {
            elementXf = t.getStyleIndex(crossTabRow, crossTabColumn, crossTabStyle);
        } else {
            elementXf = ((CellFormat) l.customData).getFontId();
        }
        int lineColor1;
        if (t != null) {
            t = getComponentFormats().get(l);
            lineColor1 = (t == null) ? 0 : t.getStyleIndex(crossTabRow, crossTabColumn, crossTabStyle);
        } else {
            lineColor1 = ((CellFormat) l.customData).getBackgroundColor();
        }
        // Subreport coordinates are shifted by the subreport's vertical offset.
        if (id != 0) {
            y1 += imageWidth;
            y2 += imageWidth;
        }
        RowNode rn1 = getOrCreateLine(y1, 1);
        RowNode rn2;
        // A horizontal line starts and ends on the same row node.
        if (vert) {
            rn2 = getOrCreateLine(y2, 2);
        } else {
            rn2 = rn1;
        }
        LineCell ec = new LineCell(lineColor, border, elementXf, lineColor1, rn1, rn2);
        ec.horizontal = vert;

        // topCell selects cell list 1, otherwise list 2.
        addCell(ec, (topCell) ? 1 : 2);
    }

    /**
     * Renders the given picture.
     *
     * @param imgPrinter Picture.
     */
    @Override
    protected int layoutPicture(DatabasePicture imgPrinter) throws ReportException {
        setRowTop(imgPrinter);
        Object value = null;
        try {
            value = getDataCursor().getValue(false, imgPrinter.field);
        } catch (ReportException ex) {
            // value stays null
        }
        BlobImage bi = ImageFactory.fromObject(value);
        // A missing or unreadable value, including a failed field read, gives no picture and no
        // height.
        if (bi == null) {
            return 0;
        }
        Image img = bi.getImage(imgPrinter.getWidth() / 15, imgPrinter.getHeight() / 15);
        imgPrinter.setDecodedImage(bi);
        // Image data that cannot be decoded is shown as a text image with the localized message
        // and is still laid out.
        if (img == null) {
            String msg = LocalizedMessages.getMsg("UnknownBlobData");
            img = ImageFactory.createTextImage(msg, imgPrinter.width / 15, imgPrinter.height / 15);
            BaseUtils.error(msg);
        }
        return layoutPicture(img, imgPrinter);
    }

    /**
     * Writes the border and background area of an element.
     *
     * @param x1 left
     * @param y1 top
     * @param x2 right
     * @param y2 bottom
     * @param element the element
     * @param topCell selects the cell position
     * @see ReportRenderer#drawElementSegment(int,int,int,int,Element,boolean)
     */
    @Override
    protected void drawElementSegment(int x1, int y1, int x2, int y2, Element element, boolean topCell) {
        boolean lineTop = true;
        // A segment drawn for an element of another section gets no top line.
        if (currentSection != element.section) {
            lineTop = false;
        }
        drawElementArea(x1, y1, x2, y2, element, lineTop, true, topCell);
    }

    /**
     * Writes a background Rectangle.
     *
     * @param x1 left
     * @param y1 top
     * @param x2 right
     * @param y2 bottom
     * @param style the element
     */
    private void drawElementArea(int x1, int y1, int x2, int y2, Element style, boolean lineTop, boolean bg, boolean topCell) {
        int borderHeight = style.evaluateMinHeight(this);
        if (borderHeight == 0) {
            borderHeight = 10;
        }
        if (x1 == x2) {
            return;
        }
        int border = BorderUtil.getLineStyle(style);
        if (border == 0) {
            border = BorderUtil.getBorderLineStyle(style);
        }
        int borderColor = BorderUtil.getFillColor(style);
        int lineColor = BorderUtil.getLineColor(style);
        // Nothing is written when there is neither a border nor a fill.
        if (border == 0 && borderColor == -1) {
            return;
        }
        if (id != 0) {
            y1 += imageWidth;
            y2 += imageWidth;
        }
        int elementXf;
        IndexTable t = findIndexTable(style, true);
        if (t != null) {
            elementXf = t.getStyleIndex(crossTabRow, crossTabColumn, crossTabStyle);
        } else {
            elementXf = ((CellFormat) style.customData).getFontId();
        }
        int lineColor1;
        if (t != null) {
            t = getComponentFormats().get(style);
            lineColor1 = (t == null) ? 0 : t.getStyleIndex(crossTabRow, crossTabColumn, crossTabStyle);
        } else {
            lineColor1 = ((CellFormat) style.customData).getBackgroundColor();
        }

        RowNode rn1 = getOrCreateLine(y1, 1);
        RowNode rn2 = getOrCreateLine(y2, 2);
        TextFormat textFormat = null;
        // Borders need a visible line color as well as a line style.
        if (border != 0 && lineColor != -1) {
            borderPainter.setBorders(border, border, border, border, lineColor, false, style.evaluateMinHeight(this));
            addBorderLines(borderPainter, elementXf, lineColor1, rn1, rn2, false, lineTop, bg, topCell);
        }
        // An area inside a single row gets only its borders, no merged cell.
        if (rn1 == rn2) {
            return;
        }
        CellFormat cellXF = (CellFormat) style.customData;
        // A merged cell is added only for a fill or a non-blank hyperlink.
        if (borderColor == -1 && (style.hyperlinkUrl == null || style.hyperlinkUrl.trim().length() == 0)) {
            return;
        }
        addCell(new MergedCell(textFormat, borderColor, elementXf, lineColor1, rn1, rn2, style.evaluateHyperlinkUrl(this),
                cellXF.isVisible()), (topCell) ? 1 : 2);
    }

    /**
     * Renders the given picture.
     *
     * @param pict  Picture.
     */
    @Override
    protected int layoutPicture(Picture pict) {
        return layoutPicture(pict.createImage(this), pict);
    }

    /**
     * draw the element as image.
     * @param chart the element
     */
    @Override
    protected int layoutGenericElement(Element chart) {
        Image img = renderChartImage(chart);
        setRowTop(chart);
        if (img != null) {
            addImage(img, chart.x, chart.y, chart.width, chart.height, chart, chart.evaluateToolTipsText(this), false);
        }
        // The element's bottom is returned even when no image was rendered.
        return chart.y + chart.height;
    }

    /**
     * Convert an amount of pixels to the width used in Excel.
     *
     * @param width the width, a negative value is replaced by 100
     * @return an adjusted pixel value.
     */
    static int toXlsWidth(int width) {
        if (width < 0) {
            width = 100;
        }
        // For example, 100 gives (25600+52)/13/8 = 246, and 0 gives 0. A negative width is
        // converted as 100.
        return ((width * 256) + (13 * 4)) / 13 / 8;
    }

    /**
     * Saved render state in  RenderMark.
     */
    static class ElementState extends RenderMark {
        static final long serialVersionUID = 4829347655l;
        int outlineLevel;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    protected RenderMark createRenderState() {
        return new ElementState();
    }

    @Override
    protected void afterSaveTransaction(RenderMark mark) {
        ((ElementState) mark).outlineLevel = beanBuffer.size();
    }

    @Override
    protected void afterRestoreTransaction(RenderMark mark) {
        ElementState state = (ElementState) mark;
        // The saved buffer length can only be restored by truncating. If the buffer has become
        // shorter, the data is gone, so the restore fails.
        if (state.outlineLevel > beanBuffer.size()) {
            throw new RuntimeException("restore impossible, data lost");
        }
        beanBuffer.setLength(state.outlineLevel);
    }

    @Override
    protected boolean canRestore() {
        return false;
    }

    @Override
    public boolean hasGroupTree() {
        return false;
    }

    /**
     * Writes the cells of the current crosstable, with the indent levels of the row labels.
     * {@inheritDoc}
     */
    @Override
    protected void renderGrid(CellBase[][] cells, PageInfo page) {
        // An empty data set is only warned about. The grid is still laid out.
        if (getDataCursor().getRowCount() == 0) {
            BaseUtils.warning("excel export: No data for crosstable found");
        }
        // crossTabIndex must already be set by layoutCrossTab for this table.
        CrossTab ct = (CrossTab) crossTabs.elementAt(crossTabIndex);
        int[] levels = null;
        // Row label indents are 1 to 3 and -1 for a row without a label level. The first row gets
        // level 1 only when column grand totals are shown.
        if (ct.indentRowLabel) {
            levels = new int[ct.rows.length];
            int level = 0;
            if (!ct.isSuppressColumnGrandTotals(this)) {
                level++;
                levels[0] = level;
            } else {
                levels[0] = -1;
            }
            for (int i = 1; i < ct.rows.length; i++) {
                if (ct.rows[i].isHidden(this)) {
                    levels[i] = -1;
                } else {
                    if (level < 3) {
                        level++;
                    }
                    levels[i] = level;
                }
            }
            // When the deepest level reached is exactly 2, those rows move to 3. With totals
            // suppressed and two visible rows, the levels -1, 1, 2 become -1, 1, 3.
            if (level == 2) {
                for (int i = 1; i < ct.rows.length; i++) {
                    if (levels[i] == 2) {
                        levels[i] = 3;
                    }
                }
            }
        }
        layoutGrid(cells, ct.getCell(0).getFieldElementCount(), levels,
                getComponentStyles() != null ? getComponentStyles().get(ct) : null);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    boolean evaluateValueElement(AbstractValueElement e) {
        return true;
    }

    /**
     * @return see {@link ExportRenderer#canDrawGraphics}
     */
    @Override
    protected boolean canDrawGraphics() {
        return true;
    }

    /**
     * Set the empty row Pending flag
     * @param page the current page
     */
    @Override
    protected void onBeginPage(PageInfo page) {
        // the empty row is inserted in <code>writeRows()</code>
        emptyRowPending = true;
    }

    @Override
    protected void renderWatermark(PageInfo page) {
        // nothing to draw
    }

    /**
     * Renders one empty row with the fill text.
     * @return one empty row
     */
    private ExportCell createEmptyRow() {
        String fillString = LicenseCheck.getNoticeText();
        int width = 0;
        // If font metrics fail, each character is counted as 280 wide.
        try {
            width = FontUtil.getFontMetrics(FontUtil.getFont(
                    FontNameMapper.getGenericFamily("Courier New"), 1, 280)).stringWidth(fillString);
        } catch (Throwable t) {
            BaseUtils.warning("Excel export: font metrics not defined");
            width = 280 * fillString.length();
        }
        int[] borderXf;
        int fontIndex = fontMetricsProvider().findOrAddFont(0, "Courier New", 0, false, 1, 280);
        int columnWitdh = 1;

        if (columnWidths() == null) {
            setBreaks(new ColumnBounds());
        }
        // With no columns, a zero-width column is added. The fill text then spans 2*width/800
        // columns, but at least one.
        if (columnWidths().size() == 0) {
            columnWidths().addValue(0);
            columnWitdh = Math.max(1, 2 * width / 800);
        } else if (columnWidths().size() == 1) {
            if (columnWidths().elementAt(0) < 2 * width) {
                columnWidths().addValue(2 * width);
                if (columnWidths().elementAt(0) != 0) {
                    columnWitdh = 2;
                }
            }
        } else { // more columns, so set the fill to the right
            // blankFirst is the first column wider than 1.5 times the text, and index 0 counts as
            // not found. columnOffset is the next column after it wider than twice the text. The
            // span ends at that column, or at the last column if none is wide enough.
            int columnOffset = 0;
            int blankFirst = 0;
            for (int i = 0; i < columnWidths().size(); i++) {
                if (blankFirst == 0) {
                    if (width * 3 / 2 < columnWidths().elementAt(i)) {
                        blankFirst = i;
                    }
                } else if (width * 2 < columnWidths().elementAt(i)) {
                    columnOffset = i;
                    break;
                }
            }
            // If no column is wide enough, one of twice the text width is appended and the span
            // reaches up to it.
            if (blankFirst == 0) {
                columnWidths().addValue(2 * width);
                columnWitdh = columnWidths().size() - 1;
            } else {
                if (columnOffset == 0) {
                    columnOffset = columnWidths().size() - 1;
                }
                columnWitdh = columnOffset;
            }
        }
        borderXf = findXfIndex(0, 0, 11, 1, false, true, true, fontIndex, 0, 0,
                16777215, 1, 1, 1, 1,
                columnWitdh);
        ExportCell br = new ExportCell(-1, 280, borderXf, 11, fillString);

        br.col = 0;
        // blankCount is the span minus this cell.
        br.blankCount = columnWitdh - 1;

        return br;
    }

    /**
     * Sets the current cross table.
     * @param ct crosstable
     * @param masterColumnId
     * @throws ReportException
     */
    @Override
    protected int layoutCrossTab(CrossTab ct, int masterColumnId) throws ReportException {
        crossTabIndex = crossTabs.indexOf(ct);
        // A crosstable not registered in crossTabs is logged and takes no height.
        if (crossTabIndex == -1) {
            BaseUtils.error("xls export: cross table not found");
            return 0;
        }
        return super.layoutCrossTab(ct, masterColumnId);
    }

    /**
     * Returns the width of the last column of the crosstable, or 800 if it has no columns.
     */
    private int crossTabWidth(CrossTab ct) {
        return (ct.columns.length > 0) ? ct.columns[ct.columns.length - 1].width : 800;
    }

    /**
     * A row position; rows are chained by the next link.
     */
    static class RowNode {
        private int y;
        private int rowIndex;
        private int height;
        private int breakType;
        private int cellCount;
        private RowNode previous;
        private RowNode next;

        RowNode(int y) {
            this.y = y;
        }

        RowNode(int y, RowNode previous) {
            this(y);
            this.previous = previous;
        }

        RowNode getPrevious() {
            return previous;
        }

        /** Appends the node at the end of the chain. */
        void append(RowNode next) {
            // Recursive walk to the chain end, so the call depth grows with the length of the
            // chain after this node.
            if (this.next == null) {
                this.next = next;
            } else {
                this.next.append(next);
            }
        }
    }

    /**
     * A cell area of the type 2.
     */
    class MergedCell extends ExcelCell {
        MergedCell(TextFormat format, int fillColor, int xfIndex, int backgroundIndex, int topRow, int bottomRow) {
            super(format, fillColor, xfIndex, backgroundIndex, topRow, bottomRow, 2, null, false);
        }

        MergedCell(TextFormat format, int fillColor, int xfIndex, int backgroundIndex, RowNode topLine,
                RowNode bottomLine, String url, boolean visible) {
            super(format, fillColor, xfIndex, backgroundIndex, topLine, bottomLine, 2, url, visible);
        }
    }

    /**
     * Font and format indexes of a text cell.
     */
    class TextFormat {
        private boolean bold;
        private int fontSize;
        private int alignment;
        private int fontIndex;
        private int ascent;

        /**
         * Constructor for a text element.
         * @param fe the element
         * @param fontType the field type, 11 has no value format
         */
        TextFormat(AbstractFontElement fe, int fontType, int fontSize, int alignment) {
            fontIndex = TextPropertyUtils.textRotationOf((TextProperties) fe);
            this.fontSize = fontSize;
            ascent = XlsRenderer.this.getFontIndex(fe);
            // Type 11 gets alignment 0 without a value format lookup. Every other type must be an
            // AbstractValueElement.
            this.alignment = fontType == 11 ? 0 : XlsRenderer.this.getValueXfIndex((AbstractValueElement) fe,
                    fontType, alignment);
        }

        /**
         * Constructor with the given values.
         */
        TextFormat(int aSpacing, int aDirection, int aLength, int aFilling) {
            fontIndex = aDirection;
            fontSize = aSpacing;
            ascent = aLength;
            alignment = aFilling;
        }
    }

    /**
     * A line cell of the type 3.
     */
    class LineCell extends ExcelCell {
        private boolean horizontal = true;
        private int lineIndex;

        LineCell(int align, int lineCell, int offset2, int ascent, RowNode rn1, RowNode rn2) {
            super(null, align, offset2, ascent, rn1, rn2, 3, null, false);
            lineIndex = lineCell;
        }
    }

    static class SpanState {
        private int lineCount = 0;
        private int index = -1;
        private int count = 1;
        private boolean active = false;

        /** reset all values */
        private void refresh() {
            lineCount = 0;
            index = -1;
            count = 1;
            active = false;
        }

        private boolean isSet() {
            // A span counts as set only with a nonzero line count and an index other than -1.
            return (lineCount != 0 && index != -1);
        }
    }

    private static class LayoutBuffer {
        private boolean initialized = false, dirty = false;
        private int size;
        private int[] counts2, keys;
        private int[] counts;
        private int[] bottomIndexes;
        private int columnCount, count;
        private int colMark;
        private int cursor;

        /**
         * Resets the arrays for the given column count, growing them if needed.
         * @param colCount the column count
         */
        private void init(int colCount) {
            // All four arrays are reallocated together, judged by counts2 alone. Only the first
            // colCount entries are reset, and size records that count.
            if (counts2 == null || counts2.length < colCount) {
                counts2 = new int[colCount];
                keys = new int[colCount];
                counts = new int[colCount];
                bottomIndexes = new int[colCount];
            }
            for (int i = 0; i < colCount; i++) {
                counts2[i] = 0;
                keys[i] = -1;
                counts[i] = 0;
                bottomIndexes[i] = -1;
            }
            size = colCount;
        }
    }

    private static class BandInfo {
        private RowNode start, end;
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
}
