package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.permissions.PermissionException;
import com.inet.report.pool.FontPool;
import com.inet.report.ByteBuffer;
import com.inet.report.util.FontUtils;
import java.awt.Image;

class XlsFormatHandler extends ReportContext {

    private int cellIndex;
    int currentSection2 = -1;
    private StringList cellTexts;
    private IntList cellTextWidths;
    private transient StringBuffer textBuffer2;

    private ObjectList crossTabs;

    private transient BorderAdornment borderAdornment;

    private int firstRow;

    private static int STYLE_DOTTED = 3;

    private int currentY2;
    private int baseY;

    private IntList rowHeights;

    private boolean dataDrawned = false;

    private int backgroundColor = -1;

    private int altBackgroundColor = -1;

    private int fallbackBackgroundColor = -1;
    private int crossRow = -1;
    private int crossColumn = -1;
    private int lastFontIndex = -1;

    static class SectionRow {
        SectionRow(int i) {
            index = i;
        }

        private int index;

        private int startPos;

        private int endPos;

        private int delta;

        private int cumulativeDelta;
    }

    /**
     * Cell for background color fillings. 
     */
    class BGCell extends ElementCell {

        BGCell(CellAttribute at, int type, int sx, int ex, int sy, int ey) {
            super(at, type, sx, ex, sy, ey, 2, null, false);
        }

        BGCell(CellAttribute at, int type, int sx, int ex, SectionRow s1, SectionRow s2,
                String key, boolean leftAligned) {
            super(at, type, sx, ex, s1, s2, 2, key, leftAligned);
        }
    }

    /**
     * Used only to save the attributes of the cell format
     */
    class CellAttribute {

        /**
         * Arguments are stored as format, align, fontStyle, verticalAlign in that order, whatever
         * the parameter names suggest.
         */
        CellAttribute(int format, int align, int side, int position) {
            this.format = format;
            this.align = align;
            this.fontStyle = side;
            this.verticalAlign = position;
        }

        CellAttribute(AbstractFontElement element, int verticalAlign, int dataType) {
            this.align = FormatUtils.getAlignment(XlsFormatHandler.this, (TextProperties)element);
            this.format = dataType;
            this.fontStyle = XlsFormatHandler.this.getFontIndex(element);
            // Type 11 needs no element xf index and stores 0.
            this.verticalAlign = (verticalAlign == 11) ? 0 :
                    XlsFormatHandler.this.getElementXfIndex((AbstractValueElement)element, verticalAlign);
        }

        private int align;
        private int format;
        private int fontStyle;
        private int verticalAlign;
        private boolean wrapText;
    }

    private int layoutElementBackground(int sx, int sy, int ex, int ey, Element el, boolean vertical, boolean topped,boolean  bottom) {
        if (el.getBorderLineStyle(this) == 0)
            {}
        // A zero-width element produces no cells and returns 0.
        if (sx == ex) {
            return 0;
        }
        int border = el.getBorder(this);
        // Without its own border the element's default border is used. It produces nothing when
        // there is neither a border nor a back color.
        if (border == 0) {
            border = el.getDefaultBorder(XlsFormatHandler.this);
        }
        int styleId   = el.getBackColor(this);
        int rotaty   = el.getBorderColor(this);
        if (border == 0 && styleId == -1) {
             return 0;
        }
        // In this layout mode the vertical positions are relative to baseY.
        if (layoutMode != 0) {
            sy += baseY;
            ey += baseY;
        }
        MPositions columnPositions =  getElementPositions(el, true);
        // Stored positions for the current cross row, column and cell take precedence over the
        // element's layout bounds. A missing end position map gives an end of 0.
        int posStart = (columnPositions != null) ? columnPositions.getPosition(crossRow, crossColumn, cellIndex) :
                ((LayoutBounds)el.layoutBounds).getStart();
        int posEnd;
        if (columnPositions != null) {
            MPositions endPositions = (MPositions)getEndPositionsMap().get(el);
            posEnd = endPositions == null ? 0 : endPositions.getPosition(crossRow, crossColumn, cellIndex);
        } else {
            posEnd = ((LayoutBounds)el.layoutBounds).getEnd();
        }
        SectionRow s1 = sectionRowAt(sy, 1);
        SectionRow s2 = sectionRowAt(ey, 2);

        CellAttribute at = null;

        // A border is only drawn when it has a color.
        if (border != 0 && rotaty != -1) {
            borderAdornment.initUniform(border, border, border, border, rotaty, false, el.getBorderLineStyle(this));
            addBorderCellsFull(borderAdornment, posStart, posEnd, s1, s2, false, vertical, topped, bottom);
        }
        // When both positions fall into the same section row, borders are the only output and no
        // fill cell is added.
        if (s1 == s2) {
            return ey;
        }
        LayoutBounds bounds = (LayoutBounds)el.layoutBounds;
        // A fill cell is also added for non-blank link text even without a back color. Bottom
        // cells go to list 1, all others to list 2.
        if (styleId != -1 || (el.linkText != null && el.linkText.trim().length() != 0)) {
            addCellToList(new BGCell(at, styleId, posStart, posEnd, s1, s2, el.getCellKey(this), bounds.isLeftAligned()), bottom ? 1 : 2);
        }
        return ey;
    }

    /**
     * Layouts a picture.
     */
    @Override
    int layoutPicture(Picture pic) {
        return layoutPictureAt(pic.getSectionIndex(this), pic);
    }

    @Override
    int layoutElement(Element el) {
        Image img = getImage(el);
        adjustElementBounds(el);
        if (img != null) {
            addImageCell(img, el.x, el.y,el.width, el.height, el, el.getImageOption(this), false);
        }
        return el.y + el.height;
    }

    /**
     * A negative value is treated as 100. For example, 100 gives (25600 + 52) / 104 = 246 and 0
     * gives 0.
     */
    static int countRowsBefore(int i) {
        if (i < 0) {
            i = 100;
        }
        return (i*256+52)/104;
    }

    @Override
    ReportContext2.RendererSavePoint createSavePoint() {
        return new RendererXlsSavePoint();
    }

    static class RendererXlsSavePoint extends com.inet.report.ReportContext2.RendererSavePoint {
        int savedRowCount;
    }

    @Override
    void writeSavePoint(com.inet.report.ReportContext2.RendererSavePoint sp) {
        ((RendererXlsSavePoint)sp).savedRowCount = rowBuffer.size();
    }

    @Override
    void readSavePoint(com.inet.report.ReportContext2.RendererSavePoint sp) {
        RendererXlsSavePoint rsp = (RendererXlsSavePoint)sp;
        // A restore can only shrink the row buffer. Rows dropped after the save point cannot be
        // brought back.
        if (rsp.savedRowCount > rowBuffer.size()) {
            throw new RuntimeException("restore impossible, data lost");
        }
        rowBuffer.setSize(rsp.savedRowCount);
    }

    /**
     * Restore is never offered for this handler.
     */
    @Override
    boolean canRestore() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    void renderGrid(CrossTabLayoutElement[][] layout, ByteBuffer buffer) {
        // Missing data is only logged; the grid is still laid out.
        if (getRecordCount() == 0) {
            BaseUtils.logWarn("excel export: No data for crosstable found");
        }
        // firstRow was set by layoutCrossTab to the index of the cross table being rendered.
        CrossTab crossTab = (CrossTab)crossTabs.elementAt(firstRow);
        int[] indents = null;
        // Visible row groups get indent levels 1, 2, 3 in order, capped at 3. Hidden groups get
        // -1.
        if (crossTab.indentLabels) {
            indents = new int[crossTab.rowGroups.length];
            int labelCount = 0;
            if (!crossTab.isFirstGroupHidden(XlsFormatHandler.this)) {
                labelCount++;
                indents[0] = labelCount;
            } else {
                indents[0] = -1; // no indent
            }
            for (int i = 1; i < crossTab.rowGroups.length; i++) {
                if (!crossTab.rowGroups[i].isHidden(XlsFormatHandler.this)) {
                    if (labelCount < 3) {
                        labelCount++;
                    }
                    indents[i] = labelCount;
                } else {
                    indents[i] = -1; // no indent
                }
            }
            // With exactly two visible levels the second is widened to 3. For example, 1, 2
            // becomes 1, 3.
            if (labelCount == 2) {
                for (int i = 1; i < crossTab.rowGroups.length; i++) {
                    if (indents[i] == 2) {
                        indents[i] = 3;
                    }
                }
            }
        }
        MPositions columnPosition = getPositionsMap() != null ? (MPositions)getPositionsMap().get(crossTab) : null;
        layoutCrossTabRows(layout, crossTab.getCell(0).getFieldElementCount(), indents, columnPosition);
    }

    @Override
    boolean isValueElementVisible(AbstractValueElement valueElement) {
        return true;
    }

    @Override
    boolean canPaint() {
        return true;
    }

    @Override
    void onAfterPage(ByteBuffer out) {
        dataDrawned = true;
    }

    @Override
    void renderWatermark(ByteBuffer out) {
    }

    private FormatOutput createDefaultColumn() {
        String str = ColumnNames.getEditionName();
        int pageWidth = 0;
        try {
             pageWidth = FontPool.getFontMetrics2(FontPool.createFont(FontUtils.mapToLogicalFamily("Courier New"), 1, 280)).stringWidth(str);
        } catch (Throwable t) {
            BaseUtils.logWarn("Excel export: font metrics not defined");
            // Without font metrics each character is counted as 280 wide.
            pageWidth = 280 * str.length();
        }
        int run = updateFooterHeight().getFontIndex(0, "Courier New", 0, false, 1, 280);
        int cc = 1;
        if (renderPendingSections() == null) {
            setRowLayout(new BoundaryList());
        }
        // With no column boundaries yet, a boundary at 0 is added. The text then spans 2 * width /
        // 800 columns, at least one. For example, a width of 1000 gives 2.
        if (renderPendingSections().size() == 0) {
            renderPendingSections().add(0);
            cc = Math.max(1, 2*pageWidth / 800);
        } else {
            if (renderPendingSections().size() != 1) {
                int start = 0;
                int col2 = 0;
                // The search looks for the first boundary beyond 1.5 times the text width, then
                // the next one beyond twice the width. The text spans up to that second boundary.
                for (int i = 0; i < renderPendingSections().size(); i++) {
                    if (start == 0) {
                         if (pageWidth * 3/2 < renderPendingSections().get(i)) {
                             start = i;
                         }
                    } else {
                        if (pageWidth * 2 < renderPendingSections().get(i)) {
                            col2 = i;
                            break;
                        }
                    }
                }
                // No boundary is wide enough, so one is appended at twice the width and the text
                // spans every column.
                if (start == 0) {
                    renderPendingSections().add(pageWidth *2);
                    cc = renderPendingSections().size()-1;
                } else {
                    // No boundary lies beyond twice the width, so the text runs to the last
                    // existing boundary.
                    if (col2 == 0) {
                        col2 = renderPendingSections().size()-1;
                    }
                    cc = col2;
                }
            } else {
                // A single boundary narrower than twice the width gets a second one. Two columns
                // are used unless the first boundary is 0.
                if (renderPendingSections().get(0) < pageWidth * 2) {
                    renderPendingSections().add(pageWidth * 2);
                    if (renderPendingSections().get(0) != 0) {
                        cc = 2;
                    }
                }
            }
        }
                
        int[] af = createXfIndexes(0, 0, 11, 1, false, true, true, run, 0, 0, 0x0ffffff, 1, 1, 1, 1, cc);
        FormatOutput embedFieldTo = new FormatOutput(-1, 280, af, 11, str);
        embedFieldTo.firstColumn = 0;
        // The text occupies columns 0 to cc - 1.
        embedFieldTo.lastColumn = cc - 1; 
        return embedFieldTo;
    }

    /**
     * Layouts the CrossTab.
     */
    @Override
    int layoutCrossTab(CrossTab crossTab, int sectionIndex) throws PermissionException {
        firstRow = crossTabs.indexOf(crossTab);
        // A cross table that is not in crossTabs is logged and takes no height.
        if (firstRow == -1) {
            BaseUtils.logError("xls export: cross table not found");
            return 0;
        }
        return super.layoutCrossTab(crossTab, sectionIndex);
    }

    private int getColumnHeaderEnd(CrossTab crossTab) {
        if (crossTab.columnGroups.length > 0) {
            return crossTab.columnGroups[crossTab.columnGroups.length-1].width;
        }
        // Without column groups the header end defaults to 800.
        return 800;
    }

    /**
     * Sets the borders of a cell from its own lines, the lines of its right neighbour and of the cell below.
     */
    private void setCellBorders(BorderAdornment adornment, CrossTabLayoutElement cell, CrossTabLayoutElement lastCell,
            CrossTabLayoutElement[][] table) {
        // With lastCell set, the left and right lines are taken at the end of that span instead of
        // the cell's own span.
        CrossTabLayoutElement rightCell = lastCell == null ? table[cell.row][cell.column + cell.colSpan]
                : table[cell.row][lastCell.column + lastCell.colSpan];
        CrossTabLayoutElement belowCell = table[cell.row + 1][cell.column];
        int leftStyle = 0;
        int topStyle = 0;
        int rightStyle = 0;
        int bottomStyle = 0;
        int left = lastCell == null ? getLeftWidth(cell) : getLeftWidth(lastCell);
        int top = getTopWidth(cell);
        // A cell's right line is its right neighbour's left line, and its bottom line is the top
        // line of the cell below.
        int right = getLeftWidth(rightCell);
        int bottom = getTopWidth(belowCell);
        if (left != 0) {
            leftStyle = lastCell == null ? getLeftStyle(cell) : getLeftStyle(lastCell);
        }
        if (top != 0) {
            topStyle = getTopStyle(cell);
        }
        if (right != 0) {
            rightStyle = getLeftStyle(rightCell);
        }
        if (bottom != 0) {
            bottomStyle = getTopStyle(belowCell);
        }
        // Color and style are only read for a line with a width. Otherwise -1 and 0 are passed.
        adornment.set(left, top, right, bottom, left != 0 ? getLeftColor(cell) : -1, top != 0 ? getTopColor(cell) : -1,
                right != 0 ? getLeftColor(rightCell) : -1, bottom != 0 ? getTopColor(belowCell) : -1, false,
                leftStyle, topStyle, rightStyle, bottomStyle);
    }

    private int getTopWidth(CrossTabLayoutElement cell) {
        return cell.topLine == null ? 0 : cell.topLine.horizontalWidth;
    }

    private int getLeftWidth(CrossTabLayoutElement cell) {
        return cell.leftLine == null ? 0 : cell.leftLine.verticalWidth;
    }

    private int getTopColor(CrossTabLayoutElement cell) {
        return cell.topLine == null ? -1 : cell.topLine.lineColor;
    }

    private int getLeftColor(CrossTabLayoutElement cell) {
        return cell.leftLine == null ? -1 : cell.leftLine.lineColor;
    }

    private int getTopStyle(CrossTabLayoutElement cell) {
        return cell.topLine == null ? 0 : cell.topLine.lineStyle;
    }

    private int getLeftStyle(CrossTabLayoutElement cell) {
        return cell.leftLine == null ? 0 : cell.leftLine.lineStyle;
    }

    /**
     * Layouts cell data and specially the borders.
     *
     * @param v The layout cells by row and column.
     * @param valueCellCount the number of value fields per data cell
     * @param indents -1 for no indent or the indent number.
     * @param rows the stored column positions or null
     */
    private void layoutCrossTabRows(CrossTabLayoutElement[][] v, int valueCellCount, int[] indents, MPositions rows) {
    	final int lastRowIndex = v.length-1;
    	
        final int lastColumnIndex = v[0].length-1;

        int noIndex = -1;
        int[] positions = (rows != null) ?  rows.getPositions(crossRow, crossColumn,cellIndex) : getRowBorders(firstRow);
        // Without stored positions the section is extended down to the end of the cross table.
        if (rows == null) {
            int h = getSectionBottom();
            int columnEnd = getColumnIndex(lastColumnIndex - 1, positions);
            if (columnEnd > h) {
                setSectionBottom(columnEnd);
            }
        }

        final int columnHeaderEnd = v[0][0].rowSpan;
        // Each data row is split into one sub-row per value field while header rows stay single.
        // For example, 5 layout rows (last index 4), 2 header rows and 3 value fields give 2 + 2*3
        // = 8 sub-rows.
        final int fakeRows =  columnHeaderEnd + (lastRowIndex -columnHeaderEnd)*valueCellCount;
        int bg = backgroundColor;
        // Without its own background, a non-default layout mode uses the alternate color, else the
        // fallback color.
        bg = ((backgroundColor == -1) && (layoutMode != 0)) ? altBackgroundColor != -1 ? altBackgroundColor : fallbackBackgroundColor : backgroundColor;
        final int baseY2 = currentY2;
        // One extra entry holds the lower boundary of the last sub-row, so entry k+1 always exists
        // as the end of sub-row k.
        SectionRow[] sectionRows  = new SectionRow[fakeRows+1];
        // one existing line is created in section for later reference to elements
        for (int i=0;i < columnHeaderEnd + 1;i++) {
            sectionRows[i]=sectionRowAt(rowOffsets[i]+baseY2, 3);
        }
        // create additional section rows if needed
        for (int n = columnHeaderEnd; n < lastRowIndex; n++) {
            // Same mapping as getRowIndex: data row n starts at columnHeaderEnd + (n -
            // columnHeaderEnd) * valueCellCount.
            int row = columnHeaderEnd + (n-columnHeaderEnd)*valueCellCount;
            int posBegin = rowOffsets[n]+baseY2;
            int posEnd  = rowOffsets[n+1]+baseY2;
            // The lower end of the last data row is moved down by 20 before it is split.
            if (n==lastRowIndex-1) {
                posEnd = posEnd + 20;
            }
            // The height is split evenly with integer division. For example, 100 to 160 with 3
            // fields gives steps of 20 and boundaries 120, 140 and 160. Any remainder is dropped
            // from the last boundary.
            int hint = (posEnd-posBegin)/valueCellCount;
            for (int i=1; i<= valueCellCount;i++) {
                sectionRows[row+i]=sectionRowAt(posBegin+hint*i, 3);
            }
        }

        // The last layout row is never laid out itself. It only supplies the top lines read as
        // bottom borders by setCellBorders, which reads table[row + 1].
        for (int n = 0; n < lastRowIndex; n++) {
            int fakeRow = 1;
            int i1 = n;
            if (n >= columnHeaderEnd) {
            	fakeRow = valueCellCount;
                i1 = columnHeaderEnd + (n-columnHeaderEnd) * valueCellCount ;
            }
            layoutCrossTabColumn(n, v, fakeRow, columnHeaderEnd, positions, i1, noIndex, bg, indents, sectionRows);
        }
    }

    /**
     * Layouts one row of layout cells of the cross table.
     *
     * @param headerRows number of header rows
     */
    private void layoutCrossTabColumn(int lineIndex, CrossTabLayoutElement[][] table,
            int ParRowCount, int headerRows, int[] positions, int si, int indent, int bg, int[] indents, SectionRow[] sectionRows) {
        int length = table[0].length - 1;
        int sectionRowsIndex = si;

        // The height of one sub-row, counted in section row indexes. Each stacked value field
        // advances curSi by this amount.
        int start = sectionRows[sectionRowsIndex+1].index - sectionRows[sectionRowsIndex].index;
        int pos = getRowIndex(lineIndex, headerRows, ParRowCount);

        BorderAdornment subAdornment = new BorderAdornment();
        // A separate adornment exists only when value fields are stacked, so each stacked cell
        // gets its own left and right lines.
        BorderAdornment cellAdornment = ParRowCount != 1 ? new BorderAdornment(subAdornment)  : null;


        // The last column is skipped for the same reason: setCellBorders reads the cell at column
        // + colSpan as the right neighbour.
        for (int i = 0; i < length; i++) {
            //for each cell
            CrossTabLayoutElement cell = table[lineIndex][i];
            // Cells covered by another cell's span are drawn by their owner.
            if (cell.getSpanOwner() != null)
                continue; //Auxiliary cell
            setCellBorders(subAdornment, cell, null, table);
            int startX = getColumnIndex(cell.column, positions);
            int colCount = getColumnIndex(cell.column + cell.colSpan, positions) - startX - 1;
            // A span whose end column precedes its start is logged and reduced to a single column.
            if (colCount < 0 ) {
                BaseUtils.logError(" xls export col count<0 r,c=("+lineIndex + ',' + i + ")  col count="+colCount);
                colCount = 0;
            }
            int lineCount = cell.rowSpan * ParRowCount;
            int bgColor = 0;
            bgColor = (cell.getBackColor(this) != -1 ? cell.getBackColor(this) : bg);
            switch (cell.type) {
                case 201: {
                    FieldElement[] cells = ((CrossTabElement)cell).fields;
                    int curSi = sectionRows[sectionRowsIndex].index;
                    for (int n = 0; n < cells.length; n++) {
                        if (cells[n].isValueSuppressed(this)) {
                            cells[n] = null; // make it empty
                        }
                        AbstractValueElement output = cells[n];
                        BorderAdornment cellAdornment2 = subAdornment;
                        if (cellAdornment != null) {
                            cellAdornment2 = cellAdornment;
                            subAdornment.merge(cellAdornment);
                            // Only the first field keeps the left line and only the last keeps the
                            // right line.
                            if (n != 0) {
                                cellAdornment2.left = 0;
                            }
                            if (n != cells.length - 1) {
                                cellAdornment2.right = 0;
                            }
                            
                        }
                        addValueCell(startX, colCount, 0, 1, output, bgColor, cellAdornment2, n == 0/*start*/, 
                                n == cells.length - 1/*end*/, curSi, start, 0, sectionRows[sectionRowsIndex + n], sectionRows[sectionRowsIndex + n + 1]);
                        curSi += start;
                    }
                    break;
                }
                case 202: {
                    Text text = ((TableCell)cell).text;
                    boolean leftAligned = true;
                    int rowCount;
                    // Header texts span their own rowSpan. The texts in the last header row are
                    // not left aligned.
                    if (lineIndex < headerRows) {
                        lineCount = cell.rowSpan;
                        rowCount = cell.rowSpan;
                        if (lineIndex == headerRows - 1) {
                            leftAligned = false;
                        }
                    } else {
                        // In data rows only the text in the first column stays left aligned. It
                        // spans all stacked sub-rows.
                        if (i != 0) {
                            leftAligned = false;
                        }
                        rowCount = ParRowCount;
                    }
                    if (text.isValueSuppressed(this)) {
                        text = null;
                    }
                    addTextCell(startX, colCount, lineCount, text, bgColor, subAdornment,
                                    sectionRows[sectionRowsIndex].index, start, leftAligned,
                                    sectionRows[sectionRowsIndex], sectionRows[sectionRowsIndex + rowCount]);
                        break;
                }
                case 203: {
                    int rowCount = cell.rowSpan;
                    int startLine = sectionRows[sectionRowsIndex].index;
                    Element[] elements = ((CrossTab)crossTabs.elementAt(firstRow)).getDescriptionSection().getElements();
                    int added = 0;
                    // Element order matters here. A box only changes the fill of the description
                    // elements that come after it.
                    for (int n = 0; n < elements.length; n++) {
                        Element element = elements[n];
                        if (!Element.isSuppressed(this, element.getSuppressFormula(), element.isSuppress(), element.field)) {
                            switch (element.type) {
                                case 35:
                                    addTextCell(startX, colCount, lineCount, (Text)element, bgColor, subAdornment, startLine, start,
                                            true, sectionRows[sectionRowsIndex], sectionRows[sectionRowsIndex + rowCount]);
                                    added = 1;
                                    break;
                                case 36: {
                                    FieldElement field = (FieldElement)element;
                                    startLine = sectionRows[sectionRowsIndex].index;
                                    addValueCell(startX, colCount, 0, lineCount, field, bgColor, subAdornment, true, lineCount == 1,
                                            startLine, start, 0, sectionRows[sectionRowsIndex], sectionRows[sectionRowsIndex + lineCount]);
                                    added = 1;
                                    break;
                                }
                                case 38: {
                                    int boxColor = ((Box)element).getBackColor(this);
                                    if (boxColor != -1) {
                                        bgColor = boxColor;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // If no visible text or field was emitted, the cell still gets its fill and
                    // borders.
                    if (added == 0) {
                        addBackgroundCell(startX, colCount, pos, cell.rowSpan, bgColor, subAdornment, startLine, start,
                                sectionRows[sectionRowsIndex], sectionRows[sectionRowsIndex + rowCount]);
                    }
                    break;
                }
                case 204: {
                	CrossTabFieldCell tableFieldCell = (CrossTabFieldCell) cell;
                    AbstractValueElement field = tableFieldCell.field;
                    int columnIndent = 0;
                    // indents is only built when indentLabels is set, and this guard keeps it from
                    // being read otherwise.
                    if (currentCrossTab.indentLabels && tableFieldCell.column == 0) {
                        columnIndent = indents[tableFieldCell.getGroupIndex()];
                    }
                    if (lineIndex < headerRows) {
                        lineCount = cell.rowSpan;
                    }
                    if (field.isValueSuppressed(this)) {
                        field = null;
                    }
                    addValueCell(startX, colCount, 0, lineCount, field, bgColor, subAdornment, true, lineCount == 1, sectionRows[sectionRowsIndex].index, start, columnIndent, sectionRows[sectionRowsIndex] , sectionRows[sectionRowsIndex + lineCount]);
                    break;
                }
                // Nothing is emitted for this type.
                case 206: 
                    {
                        break;
                    }
                default:
                    BaseUtils.logError("Unknown type of CrossTabLayoutElement " + (cell).type);
                    break;
            }
        }
        }


    private void addValueCell(
        int startX,int colCount, int indent2 , int lineCount, AbstractValueElement output, int bgColor,
        BorderAdornment cellAdornment, boolean bLinks, boolean rechts, int startLine, int lineHeigt, int indent,
        SectionRow s1, SectionRow s2) {
        int align = 0;
        int horizalign = 0;
        int style = 0;
        int type  = 0;
        // 21 is kept for empty cells. Otherwise it becomes the field type code from getFieldType.
        int wrap = 21;
        Object val = null;
        int bg = bgColor;
        if (output != null) {
            align = FormatUtils.getAlignment(this, (TextProperties)output);
            bg = output.getBackColor(this);
            if (bg == -1) {
                bg = bgColor;
            }
            style = getFontIndex(output);
            // A failing format formula is reported to the engine and the cell is still written.
            try {
                // evaluate the format formula if available
                Object dataValue = getFieldValue(false, output.field);
                val = Element.evaluateFormat(this, output.getManualFormatFormula(), dataValue, output.field);
            } catch (ReportException e) {
                BaseUtils.printStackTrace(e);

                getEngine().setErrorMsg(String.valueOf(e.getMessage()));
                val = null;
            }
            if (val == null) {

                val = ((PromptField)output.field).value;

            }
            if (val != null) {
                wrap = getFieldType(output.field, val);
                switch (wrap) {
                    case 6:
                    case 9:
                    case 10:
                    case 15:
                        type = getElementXfIndex(output, wrap);
                        break;
                    case 11:  // String
                        // Whitespace-only strings are written as empty cells.
                        if (val instanceof String && (((String)val)).trim().length() == 0) {
                            wrap = 21;
                        }
                        break;
                    default:
                        break;
                }
            }
            // A label indent replaces the element's own horizontal alignment.
            if (indent != 0) {
                horizalign = indent;
            } else {
                horizalign = output.getHorizontalAlignment(this);
            }
            
            
            // default alignment for numbers
            if (horizalign == 0 && (val instanceof Number)) {
                horizalign = 3;
            }
        }
        // The constructor stores its arguments as format, align, fontStyle and verticalAlign in
        // that order. So horizalign lands in format and the xf index in verticalAlign.
        CellAttribute at = new CellAttribute(horizalign, align, style, type);
        at.wrapText = false;
        VCell cell = new  VCell(at, val, wrap, -1, bg, startX , startX + colCount + 1, s1, s2, output != null ? output.getCellKey(this) : "", true);
        cell.inCrossTab = true;
        addCellToList(cell , 2);
        addBorderCells(cellAdornment, startX , startX + colCount + 1, cell.startRow , cell.endRow, true);
    }

    private void addTextCell(
            int startX,  int colCount, int lineCount, Text text, int bgColor,
            BorderAdornment cellAdornment, int startLine, int lineHeigth, boolean wrap, SectionRow s1, SectionRow s2) {
        Object textTemp = null;
        // Both lists are reused and cleared on each call, so their contents are only valid until
        // the next text cell.
        if (cellTextWidths == null) {
            cellTextWidths = new IntList();
        } else {
            cellTextWidths.setSize(0);
        }
        if (cellTexts == null) {
            cellTexts = new StringList();
        } else {
            cellTexts.setSize(0);
        }
        boolean newCell = false;
        int type = 51;
        int rotaty = 0;
        int styleId = 0;
        int align = 0;
        int bg = -1;

        // A null text is written as an empty cell with the given fill.
        if (text == null) {
            type = 21;

            bg = bgColor;
        } else {
            int textBg = text.getBackColor(this);
            if (textBg != -1) {
                bgColor = textBg;
            }

            rotaty = text.getTextRotation();
            
            
            // compute rich text
            Paragraph[] ps = text.paragraphs;
            for (int n = 0; n < ps.length; n++){
                Paragraph par = ps[n];
                if (par == null || par.parts == null || par.parts.length == 0) {
                    continue;
                }
                // Alignment, font and fill come from the last non-empty part. If the text has no
                // non-empty part, bg stays -1.
                align = par.alignment;
                for (int i = 0; i < par.parts.length; i++) {
                    AbstractFontElement sub = par.parts[i];
                    if (sub == null || sub.text == null || sub.text.length() == 0) {
                        continue;
                    }
                    computeFormulas();
                    cellTexts.addElement(sub.text);
                    styleId   = getFontIndex(sub);
                    bg = sub.getBackColor(this);
                    if (bg == -1) {
                        bg = bgColor;
                    }
                    // Every part after the first records its font index. A single-part text
                    // therefore passes null to findStringIndex.
                    if (i != 0 || n != 0) {
                        cellTextWidths.addElement(styleId);
                    }
                }
            }
        }
        IntList textWidths = cellTextWidths.size() != 0 ? cellTextWidths : null;
        int index = findStringIndex(cellTexts, textWidths, newCell);
        // Stored as format = align, align = rotation, fontStyle = font index.
        CellAttribute at = new CellAttribute(align, rotaty , styleId, 0);
        at.wrapText = wrap;
        VCell cell = new  VCell(at, textTemp, type, index, bg, startX , startX + colCount + 1, s1, s2, (text != null ? text.getCellKey(this) : ""), true);
        cell.inCrossTab = true;
        addCellToList(cell , 2);
        addBorderCells(cellAdornment, startX , startX + colCount + 1, cell.startRow , cell.endRow, true);
    }

    private void addBackgroundCell(int sx, int colCount, int i, int lineCount, int bg, BorderAdornment cellAdornment, int line, int lineHeight, SectionRow s1, SectionRow s2) {
        // Borders are added even when no fill color resolves.
        if (bg == -1) {
            bg = backgroundColor;
        }
        CellAttribute at = null;
        if (bg != -1) {
            BGCell cell = new BGCell(at, bg, sx, sx+colCount+1, s1, s2, null, false);
            cell.inCrossTab = true;
            addCellToList(cell, 2);
        }
        addBorderCells(cellAdornment, sx, sx+colCount+1, s1, s2, true);
    }


    private int getColumnIndex(int k, int[] columnEndPostion) {
        // Indexes past the array extend one column each beyond the last entry. For example, {0, 2,
        // 5} with k = 4 gives 5 + (4 - 2) = 7.
        int endPosition = columnEndPostion.length - 1;
        if (k > endPosition ) {
            return columnEndPostion[endPosition] + (k - endPosition);
        } else {
            return columnEndPostion[k];
        }
    }

    /**
     * Rows before the header count map unchanged, and later rows are multiplied by repeat. For
     * example, 2 header rows, repeat 3 and r = 4 give 2 + 2*3 = 8.
     */
    private int getRowIndex(int r, int  rowCount_1, int repeat) {
        return r < rowCount_1 ? r : rowCount_1 + ( r-rowCount_1) * repeat;
    }

}
