package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.layout.LayoutElement;
import com.inet.report.permissions.PathPermissionException;
import com.inet.report.BoundaryList;
import java.awt.Image;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Hashtable;

class XlsFormatHandler extends ReportContext {
    /** Set if the rows are written with the group name of a new group. */
    boolean                  sheetPerGroup;

    /** The highest outline level. */
    private int              levelID;

    boolean                  autoFit;

    private int              firstPageRow       = -1;

    /** The last area which started a new group. */
    private int              lastGroupArea      = -1;

    private transient String groupName;

    /** Set if the current group is not the first one. */
    private boolean          groupChanged       = false;

    /** The outline level of the current section. */
    private int              sectionLevel;

    private ObjectList       crossTabs;

    private int              currentLevel       = -1;

    private int              lastPageCol;

    private XlsWorkbook      writer;

    int                      lastColumn         = -1;

    private StringBuffer     textBuffer;

    /** The y position of the current cell. */
    private int              cellY;

    /** The rows which are not yet written to the sheet. */
    private ObjectList       pendingRows        = null;

    private ColumnLayout     columnLayout;

    private IntList          columnPositions;

    private BoundaryList     boundaries;

    private int              columnCount        = 0;

    private int              boundaryLevel;

    private int              boundaryStart;

    /** The bottom of the last written row. */
    private int              lastRowBottom      = 0;

    /** The y offset of a subreport. */
    private int              subreportY;

    private int              lastRowY;

    private boolean          expandSubreport;

    private int              outlineLevel       = -1;

    private int              subreportLevel     = -1;

    private int              parentLevel        = -1;

    private Hashtable        positionTable;

    private Hashtable        endPositionTable;

    private int              sheetCount;

    private transient boolean valueCell;

    private transient boolean fieldRendered;

    private transient StringBuffer lineBuffer;

    private transient int    fieldHeight;

    private int              parentHeaderRow    = -1;

    private int              headerRow          = -1;

    private int              parentHeaderOffset = 0;

    private int              headerOffset       = 0;

    private int              rowOffset;

    /** The cell containers. */
    private ObjectList[]     cellLists          = new ObjectList[3];

    /**
     * Row of the current section
     */
    private transient SectionRow currentRow;

    /** Last row of a subreport */
    private transient SectionRow lastRow;

    /** Helpers for adjusting borders to fields with drawn borders. */
    private transient BorderAdornment borderHelper;

    /** The background of the current subreport */
    private transient BGCell subreportBackground;

    /** The background of the current section */
    private transient BGCell sectionBackground;

    /** The y position of the current section. */
    private int              sectionY;

    /** Set if the content of the band must be written later. */
    private boolean          pendingBandContent = false;

    private int[]            columnBounds       = new int[3];

    private int              rowShorten;

    /** Set if an empty row must be inserted before the pending rows. */
    private boolean          insertLeadingRow   = false;

    static class SectionRow {
        private int index;

        private int rowNumber;

        private int height;

        private int level;

        private int flags;

        SectionRow(int index) {
            this.index = index;
        }
    }

    class CellAttribute {
        private int     fontIndex;

        private int     valueFormat;

        private int     wrap;

        private int     cellType;

        private boolean applied;

        CellAttribute(AbstractFontElement element, int valueType, int wrap) {
            cellType = XlsStyleHelper.getCellType(XlsFormatHandler.this, (TextProperties) element);
            this.wrap = wrap;
            fontIndex = XlsFormatHandler.this.getFontIndex(element);
            // Text cells (type 11) get value format 0 and skip getValueFormat, which needs the
            // element as an AbstractValueElement.
            valueFormat = valueType == 11 ? 0 : XlsFormatHandler.this.getValueFormat((AbstractValueElement) element, valueType);
        }

        CellAttribute(int wrap, int cellType, int fontIndex, int valueFormat) {
            this.cellType = cellType;
            this.wrap = wrap;
            this.fontIndex = fontIndex;
            this.valueFormat = valueFormat;
        }
    }

    class LineCell extends ElementCell {
        private int     color;

        private boolean vertical = true;

        /**
         * Creates a new instance of LineCell
         * 
         * @param lineStyle
         *            the style of the line
         * @param color
         *            The color of the line
         */
        LineCell(int lineStyle, int color, int startColumn, int endColumn, SectionRow start,
                SectionRow end) {
            super(null, lineStyle, startColumn, endColumn, start, end, 3, null, false);
            this.color = color;
        }
    }

    /**
     * Replaces tabs by spaces and line breaks by a single new line.
     */
    private void normalizeLineBreaks(StringList list) {
        int lineBreak = 0;
        char current = ' ';
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int replaced = 0;
            String s = list.elementAt(i);
            // Character 9 is the tab.
            if (s.indexOf(9) != -1) {
                s = s.replace('\t', ' ');
                int changed = 1;
            }
            int newLine = s.indexOf("\n");
            if (s.indexOf("\r") != -1) {
                int changed = 1;
                if (newLine == -1) {
                    s.replace('\r', '\n');
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int length = s.length();
                    for (int j = 0; j < length; j++) {
                        char previous = current;
                        current = s.charAt(j);
                        switch (current) {
                            case '\t':
                                current = ' ';
                                break;
                            case '\n':
                            case '\r':
                                if (lineBreak != 0) {
                                    if (previous != '\r' && previous != '\n' || previous == current) {
                                        break;
                                    }
                                    lineBreak = 0;
                                    continue;
                                }
                                lineBreak = 1;
                                current = '\n';
                                break;
                            default:
                                lineBreak = 0;
                                break;
                        }
                        buffer.append(current);
                    }
                    if (changed != 0) {
                        list.removeElementAt(i);
                        list.insertElementAt(buffer.toString(), i);
                    }
                }
            }
        }
    }

    private void resetBoundaryRange() {
        boundaries.setRange(boundaryStart, boundaryLevel + 2);
    }

    private void setCellPosition(Element element) {
        cellY = element.y + sectionY;
    }

    private void resetTextBuffer() {
        // Reuses one buffer across calls instead of making a new one each time.
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        } else {
            textBuffer.setLength(0);
        }
    }

    static boolean hasWideChar(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Finds any character outside the 8-bit range 0x00–0xFF.
            if (text.charAt(i) > '\u00ff') {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a field to the sheet. Numbers, dates, times and booleans are
     * written as a value cell, all other values are written as text.
     */
    @Override
    int layoutField(FieldElement element, int yFieldPosition) throws PathPermissionException {
        fieldRendered = true;
        int manual = 0;
        Object originalValue = null;
        Object currentValue = null;
        int formatType = 11;
        int yPos = element.y + element.height;
        int decimalPlaces = 0;
        int hasLineBreaks = element.getLineBreakMode(this);
        int fieldLength = 0;
        Object formattedValue = null;
        try {
            Field field = element.field;
            currentValue = getFieldValue(false, field);
            currentValue = Element.applyFormat(this, element.getManualFormatFormula(), currentValue, element.field);
            if (currentValue == null) {
                return yPos;
            }
            if (currentValue instanceof Number) {
                double value = ((Number) currentValue).doubleValue();
                // replace negative zero
                if (value == 0.0 && Double.doubleToLongBits(value) != 0L) {
                    // -0.0 equals 0.0 but has a different bit pattern, so only the bit test finds
                    // it; replacing it keeps the cell from showing a negative zero.
                    currentValue = new Double(0.0);
                }
            }
            if ((currentValue instanceof Number || field != null && field.valueType == 7) && manual == 0) {
                if (element.suppressIfZero && FormatOutput.isZero(currentValue)) {
                    return 0;
                }
                if (hasLineBreaks == 0) {
                    if (field.fieldType == 12) {
                        hasLineBreaks = 1;
                    } else {
                        hasLineBreaks = 3;
                    }
                }
                formatType = 6;
                if (currentValue instanceof Double) {
                    // NaN and infinite values cannot be value cells: formatType 11 sends them to
                    // the text path, with NaN as an empty string and infinities as "?" or "-?".
                    if (((Double) currentValue).isNaN()) {
                        formatType = 11;
                        currentValue = "";
                    } else if (((Double) currentValue).isInfinite()) {
                        formatType = 11;
                        if (((Double) currentValue).doubleValue() != Double.NEGATIVE_INFINITY) {
                            currentValue = "?";
                        } else {
                            currentValue = "-?";
                        }
                    } else {
                        decimalPlaces = 2;
                    }
                } else if (currentValue instanceof Float) {
                    if (((Float) currentValue).isNaN()) {
                        formatType = 11;
                        currentValue = "";
                    } else if (((Float) currentValue).isInfinite()) {
                        formatType = 11;
                        if (((Float) currentValue).floatValue() != Float.NEGATIVE_INFINITY) {
                            currentValue = "?";
                        } else {
                            currentValue = "-?";
                        }
                    } else {
                        decimalPlaces = 1;
                    }
                } else if (currentValue instanceof BigDecimal) {
                    decimalPlaces = 3;
                }
            } else if (currentValue instanceof Date) {
                formatType = 9;
            } else if (currentValue instanceof Time) {
                formatType = 10;
            } else if (currentValue instanceof java.util.Date) {
                formatType = 15;
            } else if (currentValue instanceof Boolean) {
                formatType = 8;
            } else {
                String rawContent;
                if (currentValue instanceof String) {
                    rawContent = (String) currentValue;
                } else {
                    rawContent = element.formatValue(this, currentValue);
                }
                fieldLength = rawContent.length();
                if (fieldLength == 0) {
                    return yPos;
                }
                if (manual != 0 && field != null && field.fieldType == 12) {
                    currentValue = rawContent;
                }
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
            int failed = 1;
            String t = String.valueOf(e.getMessage());
            getReportEngine().setErrorMsg(t);
        }

        // The duplicate check must run before lastValue is overwritten below. Only value cells
        // update lastValue; text fields leave it unchanged here.
        if (element.isSuppressIfDuplicated(this)) {
            if (formulaCompiler != null) {
                if (0 == formulaCompiler.getFunctions().compareValues(element.lastValue, currentValue)) {
                    return 0;
                }
            } else if (0 == FormulaFunctions.compareValues(element.lastValue, currentValue)) {
                return 0;
            }
        }
        setCellPosition(element);
        // Only Double, Float and BigDecimal get a nonzero decimalPlaces, so other numbers such as
        // integers are written without formatNumber.
        if (formatType == 6 && decimalPlaces != 0) {
            currentValue = formatNumber(element, currentValue, decimalPlaces);
        }
        // check what the field can be exported to the sheet
        switch (formatType) {
            case 6:
            case 8:
            case 9:
            case 10:
            case 15:
                {
                    element.previousValue = element.lastValue;
                    element.lastValue = currentValue;
                    MPositions mpos = findPositions(element, true);
                    int posX;
                    if (mpos != null) {
                        // Columns come from the position table when the element has an entry
                        // there, otherwise from its LayoutBounds. A missing end position gives
                        // column 0.
                        posX = mpos.getColumn(parentHeaderRow, headerRow, rowOffset);
                    } else {
                        posX = ((LayoutBounds) element.attachedObject).getStartColumn();
                    }
                    int posY;
                    if (mpos != null) {
                        MPositions mpos2 = (MPositions) getEndPositions().get(element);
                        posY = mpos2 == null ? 0 : mpos2.getColumn(parentHeaderRow, headerRow, rowOffset);
                    } else {
                        posY = ((LayoutBounds) element.attachedObject).getEndColumn();
                    }
                    CellAttribute attribute = new CellAttribute(element, formatType, hasLineBreaks);
                    int level = element.getOutlineLevel(this);
                    int tag = -1;
                    boolean canClip = Element.isClipped(this, element.clipFormula, element.clipDefault, element.field);

                    // calculate the height of the field
                    LayoutBounds bounds = (LayoutBounds) element.attachedObject;
                    int height = element.height;
                    // The measured height is used only for can-grow fields with a line limit of at
                    // least one; otherwise the designed height stays.
                    if (fieldHeight > height && element.isCanGrow(this) && element.maxNumberOfLines >= 1) {
                        height = fieldHeight;
                    }
                    // Cells lower than 80 units are dropped and 0 is returned, so no cell or
                    // borders are made.
                    if (height < 80) {
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug((Object) ("field can not be rendered: height is too small: " + height));
                        }
                        return 0;
                    }
                    VCell cell = new VCell(attribute, currentValue, formatType, tag, level, posX, posY, cellY, height,
                            element.getWordWrap(this), bounds.getCellFlags(), canClip);
                    assignVCellRows(cell);
                    addCellToList(cell, 2);
                    // rowShorten is used by one value cell only and then reset, so the next cell
                    // is not shortened again.
                    if (isFitToPage()) {
                        cell.shortenRows(rowShorten);
                        rowShorten = 0;
                    }
                    // draw the borders
                    borderHelper.setBorders(element.getLineColor(this), element.getBackgroundColor(this),
                            element.getBorderStyle(this), element.getBorderWidth(this), element.getLineStyle(this), false,
                            element.getColorMode(this));
                    addBorderCells(borderHelper, posX, posY, cell.startRow, cell.endRow, false);
                    return yPos;
                }
            default:
                // the value is written as text
                valueCell = false;
                // fieldLength is set only in the text branch, so NaN and infinity substitutes
                // always pass false here.
                return layoutElementAsText(element, yFieldPosition, 0, fieldLength > 255);
        }
    }

    /**
     * Called at the start of a section.
     */
    @Override
    void beginSection(Section section, int sectionType) {
        // Group and outline checks run only in the main report (sectionID 0), not in subreports.
        if (sectionID == 0) {
            if (autoFit) {
                computeSectionLevel(section);
            }
            if (sheetPerGroup) {
                checkGroupStart(section);
            }
        }
        // Computed before super.beginSection, and includes the subreport offset so positions are
        // absolute on the sheet.
        sectionY = subreportY + currentY;
        super.beginSection(section, sectionType);
        if (isFloatingArea((Area) section)) {
            headerRow = getHeaderRowCount();
            headerOffset = 1;
            if (headerRow == 0 && sectionID == 0 && isFirstVisibleSection(section)) {
                flushPendingRows(true);
            }
        } else {
            headerRow = -1;
            headerOffset = 0;
            if (sectionID == 0 && pendingBandContent && !section.isUnderlaying(this)) {
                pendingBandContent = false;
                // move old banded content
                flushPendingRows(true);
            }
        }
        // The column lookup of MPositions uses the sum of the parent's and this section's header
        // offsets; each is 1 in a floating area, otherwise 0.
        rowOffset = parentHeaderOffset + headerOffset;
        sectionBackground = createBackgroundCell((ReportComponent) section, sectionY, 0);
        columnBounds = getColumnBounds();
    }

    /**
     * Calculates the outline level of the section.
     */
    private void computeSectionLevel(Section section) {
        if (section.attachedObject == null) {
            section.attachedObject = new LayoutBounds();
        }
        sectionLevel = ((LayoutBounds) section.attachedObject).getOutlineLevel();
        // Example for a type 32 section of group level 3 with sheetPerGroup set: 3 + 1 = 4, minus
        // 1 = 3, minus 1 = 2, then capped at levelID. -1 means no level was stored in the layout
        // bounds.
        if (sectionLevel == -1) {
            sectionLevel = section.getGroupLevel();
            if (section.type == 32) {
                sectionLevel++;
            }
            if (sectionLevel > 0) {
                sectionLevel--;
            }
            if (sheetPerGroup && sectionLevel > 0) {
                sectionLevel--;
            }
            if (sectionLevel > levelID) {
                sectionLevel = levelID;
            }
            if (section.type == 31 && sectionLevel < levelID) {
                // Adds 16 on top of the level of a type 31 section below the highest level;
                // finishSection masks it away again with "& 7", so the added bit marks the section
                // without changing its level. Example: level 2 becomes 18, and 18 & 7 gives 2.
                sectionLevel += 16;
            }
        }
    }

    /**
     * If a new group starts, we have to find the current group name.
     */
    private void checkGroupStart(Section section) {
        groupAreas.update();
        int areaID = getAreaIndex();
        // Loads the name only once per area: when the previous area has type 1 or this is area 1.
        // groupChanged stays false for area 1, so the first group does not count as a new group.
        if ((groupAreas.getType(areaID - 1) == 1 || areaID == 1) && areaID != lastGroupArea) {
            loadGroupName();
            groupChanged = areaID > 1;
            lastGroupArea = areaID;
        }
    }

    private void loadGroupName() {
        // The name comes from groups[2], so it needs more than two groups. If loading fails, the
        // exception is printed and groupName keeps its previous value.
        if (groups.length > 2) {
            GroupField groupNameField = groups[2].getGroupNameField();
            try {
                Object o = getFieldValue(false, groupNameField);
                if (!(o instanceof String)) {
                    groupName = o.toString();
                } else {
                    groupName = (String) o;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            groupName = null;
        }
    }

    /**
     * @return true if all sections before this one in the area are suppressed
     */
    private boolean isFirstVisibleSection(Section section) {
        // If the section cannot be found, the index stays -1 and the section is not treated as
        // first visible.
        int sectionIndex = -1;
        try {
            sectionIndex = section.indexOf();
        } catch (Throwable t) {
            BaseUtils.error("section not found in area " + section);
        }
        if (sectionIndex > 0) {
            Object parent = section.getParent();
            if (parent instanceof Area) {
                Area area = (Area) parent;
                int allSuppressed = 1;
                for (int i = 0; i < sectionIndex; i++) {
                    if (!area.sections[i].isSuppress()) {
                        allSuppressed = 0;
                        break;
                    }
                }
                // A section after only suppressed sections counts as the first visible one.
                if (allSuppressed != 0) {
                    sectionIndex = 0;
                }
            }
        }
        return sectionIndex == 0;
    }

    /**
     * Writes the first pending rows to the sheet.
     * 
     * @param count
     *            the number of rows to write
     * @param fillGaps
     *            If set, empty rows are added for larger gaps between rows
     */
    private void writeRows(int count, boolean fillGaps) {
        // A subreport has no writer of its own. The call goes to the parent with subreportLevel
        // set to this outline level, and the level is reset to -1 afterwards so later parent rows
        // are not affected.
        if (sectionID != 0) {
            // redirect the call to the parent
            XlsFormatHandler parent = (XlsFormatHandler) getParentRenderer();
            parent.subreportLevel = outlineLevel;
            parent.writeRows(count, fillGaps);
            parent.subreportLevel = -1;
            return;
        }
        if (count < 0) {
            BaseUtils.error("excel export : number rows " + count);
            return;
        }
        if ((count == 0) & (!insertLeadingRow)) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) ("xls export : number rows " + count));
            }
            return;
        }
        for (int i = 0; i < count; i++) {
            FormatOutput row = (FormatOutput) pendingRows.elementAt(i);
            int bottom = maxRowEnd(row);
            if (fillGaps) {
                int gap = 600;
                // Each step adds one empty gap row and advances lastRowBottom by only 300.
                // Example: top 1500 and lastRowBottom 0 add gap rows at 0, 300, 600 and 900, then
                // stop at 1200 because 300 < 600, giving 4 gap rows.
                while (row.top - lastRowBottom >= gap) {
                    row.gapRows++;
                    lastRowBottom += 300;
                }
            }
            // Uses the lowest bottom of the whole chain, not the top, so the next row's gap is
            // measured from the end of this one.
            lastRowBottom = bottom;
        }
        // With the leading row set, the write goes on even for count 0: the empty row is put first
        // and count grows by one to include it.
        if (insertLeadingRow) {
            insertLeadingRow = false;
            FormatOutput row = createEmptyRow();
            if (count > 0) {
                ((FormatOutput) pendingRows.elementAt(0)).gapRows++;
                pendingRows.insertElementAt(row, 0);
            } else {
                pendingRows.insertElementAt(row, 0);
            }
            count++;
        }
        // the rows are done, write them to the sheet.
        if (sheetPerGroup) {
            writer.writeRows(0, count, groupChanged, groupName);
            groupChanged = false;
        } else {
            writer.writeRows(0, count);
        }
        // remove the rows which are already written out
        int remaining = pendingRows.size() - count;
        for (int i = 0; i < remaining; i++) {
            Object row = pendingRows.elementAt(i + count);
            pendingRows.setElementAt(row, i);
        }
        pendingRows.setSize(remaining);
    }

    /**
     * Creates a new element of a chain of rows.
     * 
     * @param column
     *            the column of the row
     * @param level
     *            the level for the format of the row
     * @param previous
     *            the previous element of the chain or null
     * @return A new chain element
     */
    private FormatOutput appendRowGroup(int column, int level, FormatOutput previous) {
        // Joins the new row after previous to build a chain; maxRowEnd walks this chain through
        // next.
        int format = findOrAddFormat(level);
        FormatOutput row = new FormatOutput(format);
        row.column = column;
        row.span = 1;
        if (previous != null) {
            previous.next = row;
        }
        return row;
    }

    @Override
    boolean isPageOriented() {
        return false;
    }

    /**
     * Investigate the lowest bottom in the chain of rows
     * 
     * @param row
     *            The first row of the chain.
     * @return The maximum bottom of all elements in the chain.
     */
    private int maxRowEnd(FormatOutput row) {
        int maxBottom = 0;
        for (FormatOutput current = row; current != null; current = current.next) {
            if (current.bottom > maxBottom) {
                maxBottom = current.bottom;
            }
        }
        return maxBottom;
    }

    @Override
    void layoutSection(Section section, int sectionID, int region) {}

    /**
     * Calculate the absolute position, not above the current row.
     */
    private int toAbsoluteY(int position) {
        int absolute = sectionY + position;
        // Never goes above the current row, so a cell cannot start in a row that was already
        // passed.
        if (currentRow != null && currentRow.index > absolute) {
            absolute = currentRow.index;
        }
        return absolute;
    }

    /**
     * Moves the current row down to the given position or creates a new row
     * for a larger distance.
     */
    private void extendRow(int bottom) {
        // Positions up to 80 are ignored. A distance over 150 gets its own row from findRow;
        // smaller distances stretch the current row.
        if (bottom > 80 && currentRow != null && currentRow.index < bottom) {
            if (bottom - currentRow.index > 150) {
                currentRow = findRow(bottom, 2);
            } else {
                currentRow.index = bottom;
            }
        }
    }

    @Override
    void measureSection(Section section, int regionType) {
        drawSectionLines(section, regionType);
        if (sectionBackground != null) {
            int bottom = sectionBackground.startRow.index + section.height;
            // Without any row the background cannot be closed, so it is removed from its
            // container.
            if (currentRow == null) {
                BaseUtils.error("no rows found in the section id=" + sectionID);
                removeCellFromContainer(sectionBackground, 0);
            } else {
                // The background ends at least one section height below its start row. A new row
                // is taken when the end would be the start row or lies more than 100 below the
                // current row.
                if (currentRow == sectionBackground.startRow || bottom > currentRow.index + 100) {
                    currentRow = findRow(bottom, 2);
                }
                sectionBackground.endRow = currentRow;
                sectionBackground = null;
            }
        }
        finishSection(section);
    }

    /**
     * Finishes the section. The next section starts in the next row.
     */
    private void finishSection(Section section) {
        if (sectionID == 0) {
            // Cells of floating or underlaying sections stay pending, and pendingBandContent marks
            // them. beginSection flushes them when the next main report section is not
            // underlaying.
            if (countPendingCells() != 0) {
                if (isFloatingArea((Area) section) && LayoutElement.keepFloatingContent) {
                    pendingBandContent = true;
                } else if (section.isUnderlaying(this)) {
                    pendingBandContent = true;
                } else {
                    flushPendingRows(true);
                }
            } else if (autoFit && section.type == 31) {
                // With one sheet per group, the outer group levels are not outlined.
                if (sheetPerGroup && section.getGroupLevel() < 2) {
                    return;
                }
                if ((sectionLevel & 7) < levelID) {
                    FormatOutput row = appendRowGroup(0, -1, null);
                    row.top = sectionY;
                    row.bottom = sectionY + section.height;
                    if (pendingRows == null) {
                        pendingRows = new ObjectList();
                    } else {
                        pendingRows.clear();
                    }
                    row.setOutlineLevel(getOutlineLevel());
                    pendingRows.addElement(row);
                    writeRows(pendingRows.size(), true);
                }
            }
        } else {
            // sub report
            if (currentRow == null) {
                XlsFormatHandler parent = (XlsFormatHandler) getParentRenderer();
                if (parent.subreportBackground != null && parent.subreportBackground.startSection != -1) {
                    currentRow = findRow(subreportY + currentY + section.height, 2);
                }
            }
            // lastRow keeps the lowest row reached by any section of the subreport; mergeSubreport
            // uses it to close the background and then resets it to null.
            if (currentRow != null && (lastRow == null || lastRow.index < currentRow.index)) {
                // register the last row of this section
                lastRow = currentRow;
            }
        }
    }

    /**
     * Passes the position of the subreport to its renderer.
     * 
     * @param renderer
     *            subreport format renderer
     * @param subreport
     *            the subreport
     */
    @Override
    void prepareSubreport(FormatRenderer renderer, Subreport subreport) {
        super.prepareSubreport(renderer, subreport);
        XlsFormatHandler sub = (XlsFormatHandler) renderer;
        sub.subreportLevel = subreport.getOutlineLevel(this);
        sub.parentLevel = outlineLevel;
        sub.parentHeaderRow = headerRow;
        sub.setPositionTable(positionTable);
        sub.setEndPositionTable(endPositionTable);
        if (sub.parentHeaderRow != -1) {
            sub.parentHeaderOffset = 1;
        }
        // A subreport can expand only if it can grow, has no line limit, and is either single page
        // or has no page limit.
        if (subreport.canGrow && subreport.maxNumberOfLines == 0 && (!multiPage || LayoutElement.pageLimit <= 0)) {
            sub.expandSubreport = true;
        }
        sub.subreportY = sectionY + subreport.y;
        subreportBackground = createBackgroundCell(subreport, sub.subreportY, 2);
    }

    @Override
    void renderSubreport(FormatRenderer report, Subreport child, int depth, boolean first, byte[] values)
            throws ReportException {
        XlsFormatHandler sub = (XlsFormatHandler) report;
        // An on-demand subreport is not merged: it becomes a text cell with a link, spanning the
        // subreport's columns.
        if (child.onDemand) {
            // written as a text
            Text text = createSubreportText(child);
            text.attachedObject = new LayoutBounds();
            ((LayoutBounds) text.attachedObject).setStartColumn(((LayoutBounds) child.attachedObject).getStartColumn());
            ((LayoutBounds) text.attachedObject).setRightColumn(((LayoutBounds) child.attachedObject).getRightColumn());
            text.content = getSubreportLink("xls", child);
            ((LayoutBounds) text.attachedObject).setTextOnly(true);
            layoutText(text, child.height);
            return;
        }
        mergeSubreport(sub, child);
    }

    /**
     * Merge the cells of the subreport to the parent.
     * 
     * @param sub
     *            The renderer of the subreport.
     * @param subreport
     *            The subreport
     */
    private void mergeSubreport(XlsFormatHandler sub, Subreport subreport) {
        int elementHeight = subreport.height;
        // move the exported cells of the subreport to our container
        for (int i = 0; i < sub.cellLists.length; i++) {
            ObjectList list = sub.cellLists[i];
            if (list != null) {
                if (cellLists[2] == null) {
                    cellLists[2] = new ObjectList();
                }
                for (int j = 0; j < list.size(); j++) {
                    cellLists[2].addElement(list.elementAt(j));
                }
                list.clear();
            }
        }
        if (subreportBackground != null) {
            int subLastColumn = sub.getLastColumn();
            // The background must reach at least one column past the last column of the subreport.
            if (subreportBackground.endColumn <= subLastColumn) {
                subreportBackground.endColumn = subLastColumn + 1;
            }
            int bottom = subreportBackground.startRow.index + elementHeight;
            if (sub.lastRow == null) {
                BaseUtils.warning("no rows found in sub " + sub.sectionID);
                sub.lastRow = findRow(bottom, 2);
                subreportBackground.endRow = sub.lastRow;
            } else {
                if (sub.lastRow == subreportBackground.startRow || bottom > sub.lastRow.index + 100) {
                    sub.lastRow = findRow(bottom, 2);
                }
                subreportBackground.endRow = sub.lastRow;
                if (subreportBackground.borders != null) {
                    applyCellBorder(subreportBackground);
                }
            }
            subreportBackground = null;
        }
        // register the possible lower row
        if (currentRow == null || sub.lastRow != null && currentRow.index < sub.lastRow.index) {
            currentRow = sub.lastRow;
        }
        sub.lastRow = null;
        // Takes the column count from the subreport so later cells of the parent continue after
        // it.
        columnCount = sub.columnCount;
    }

    /**
     * Disables the paper height limit
     */
    private void disablePaperLimit() {
        // Sets the paper height to Integer.MAX_VALUE so the layout has no height limit.
        LayoutElement.setPaperHeight(Integer.MAX_VALUE);
    }

    /**
     * Only horizontal and vertical lines are written.
     */
    @Override
    int drawLine(int xStart, int yStart, int xEnd, int yEnd, Line line, boolean first) {
        int color = line.getLineColor(this);
        // A line without a line color falls back to its background color; if both are 0, nothing
        // is drawn.
        if (color == 0 && (color = line.getBackgroundColor(this)) == 0) {
            return 0;
        }
        color = toColor(color, line.getColorMode(this));
        int lineStyle = line.getLineStyle(this);
        if (lineStyle == -1) {
            return 0;
        }
        boolean vertical = false;
        // A zero-length line draws nothing. Lines that are neither horizontal nor vertical are
        // skipped with a warning.
        if (xStart == xEnd) {
            if (yStart == yEnd) {
                return yEnd;
            }
            vertical = true;
        } else if (yStart != yEnd) {
            BaseUtils.warning("excel export writes  only horizontal or vertical lines");
            return yEnd;
        }
        MPositions mpos = findPositions(line, true);
        int posX;
        if (mpos != null) {
            posX = mpos.getColumn(parentHeaderRow, headerRow, rowOffset);
        } else {
            posX = ((LayoutBounds) line.attachedObject).getStartColumn();
        }
        int posY;
        if (mpos != null) {
            MPositions mpos2 = (MPositions) getEndPositions().get(line);
            posY = mpos2 == null ? 0 : mpos2.getColumn(parentHeaderRow, headerRow, rowOffset);
        } else {
            posY = ((LayoutBounds) line.attachedObject).getEndColumn();
        }
        // correct the positions in a subreport
        if (sectionID != 0) {
            yStart += subreportY;
            yEnd += subreportY;
        }
        SectionRow startRow = findRow(yStart, 1);
        SectionRow endRow;
        // Vertical lines span from the start row to the end row; horizontal lines take only one
        // row.
        if (vertical) {
            endRow = findRow(yEnd, 2);
        } else {
            endRow = startRow;
        }
        LineCell lineCell = new LineCell(lineStyle, color, posX, posY, startRow, endRow);
        lineCell.vertical = vertical;
        // Lines on the element's first page go to list 1, all others to list 2.
        addCellToList(lineCell, first ? 1 : 2);
        return 0;
    }

    /**
     * Layout method of a database picture.
     */
    @Override
    int layoutDbPicture(DatabasePicture d) {
        setCellPosition(d);
        Object blobData = null;
        try {
            blobData = getFieldValue(false, d.field);
        } catch (ReportException e) {
            // ignore it.
        }
        if (blobData == null) {
            return 0;
        }
        Image image = null;
        DecodedImage decoder = null;
        if (blobData instanceof byte[]) {
            decoder = ImageDecoder.createDecoder((byte[]) blobData, 0, ((byte[]) blobData).length);
            if (decoder == null) {
                BaseUtils.error("decoder is not created");
                return d.y + d.height;
            }
            image = decoder.getImage(d.width / 15, d.height / 15);
        } else if (blobData instanceof Blob) {
            Blob blob = (Blob) blobData;
            try {
                // JDBC Blob offsets start at 1; the length is cast to int, so the whole blob is
                // read into one array.
                byte[] bytes = blob.getBytes(1L, (int) blob.length());
                decoder = ImageDecoder.createDecoder(bytes, 0, bytes.length);
                if (decoder == null) {
                    return 0;
                }
                image = decoder.getImage(d.width / 15, d.height / 15);
            } catch (SQLException e) {
                image = ImageDecoder.createMessageImage(e.getMessage(), d.width / 15, d.height / 15);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) e.getMessage());
                }
            }
        }
        d.setDecoder(decoder);
        // Data that is neither byte[] nor Blob leaves image null and gets the "UnknownBlobData"
        // message image.
        if (image == null) {
            String msg = getReportEngine().getMsg("UnknownBlobData");
            image = ImageDecoder.createMessageImage(msg, d.width / 15, d.height / 15);
            BaseUtils.error(msg);
        }
        return drawPicture(image, d);
    }

    @Override
    int drawElement(int x1, int y1, int x2, int y2, Element element, boolean deferredCheck) {
        boolean first = true;
        // first is true only on the page where the element starts.
        if (currentPage != element.firstPage) {
            first = false;
        }
        return drawElementCell(x1, y1, x2, y2, element, first, true, deferredCheck);
    }
}
