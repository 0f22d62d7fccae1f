package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.DbPropertyKeys;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

// Renderer of the Excel (xls) export.
class XlsFormatHandler extends GridRenderer {

    /**
     * A row boundary of the section layout. index holds a position, and cellular row shifts are
     * tracked through the delta fields.
     */
    static class SectionRow {
        private int index;
        private int startPos;
        private int endPos;
        private int delta;
        private int cumulativeDelta;

        SectionRow(final int _index) {
            index = _index;
        }
    }

    /**
     * A stretch of a section row list, from rowValue to endPos, into which extraRows new rows may
     * be inserted after rowIndex.
     */
    private static class Segment {
        private int rowIndex = -1;
        private int rowValue;
        private int endPos;
        private int extraRows;

        Segment(int _rowIndex, int _rowValue) {
            rowIndex = _rowIndex;
            rowValue = _rowValue;
        }
    }

    class BGCell extends ElementCell {
        BGCell(CellAttribute _attr, final int _startCol, final int _endCol, final int _length, SectionRow _topRow,
                SectionRow _bottomRow, String _imgData, boolean _isOleImage) {
            super(_attr, _startCol, _endCol, _length, _topRow, _bottomRow, 2, _imgData, _isOleImage);
        }

        BGCell(CellAttribute _attr, final int _index, final int _startCol, final int _startRow, final int _style,
                final int _strType) {
            super(_attr, _index, _startCol, _startRow, _style, _strType, 2, null, false);
        }
    }

    class CellAttribute {
        private int fontStyle;
        private int verticalAlign;
        private int format;
        private int textStyle;
        private boolean wrapText;

        CellAttribute(final int _format, final int _textStyle, final int _fontStyle, final int _verticalAlign) {
            textStyle = _textStyle;
            format = _format;
            fontStyle = _fontStyle;
            verticalAlign = _verticalAlign;
        }

        CellAttribute(final AbstractFontElement _elem, final int _verticalAlign, final int _format) {
            textStyle = TextMetrics.readTextRotation(XlsFormatHandler.this, (TextProperties) _elem);
            format = _format;
            fontStyle = getFontIndex(_elem);
            verticalAlign = _verticalAlign == 11 ? 0 : getElementXfIndex((AbstractValueElement) _elem, _verticalAlign);
        }
    }

    private String sheetName = "Sheet";
    private static boolean cellTruncateDefault = true;
    private boolean cellTruncate = true;

    private int groupLevel;
    private transient String cacheKey;
    private boolean groupChanged = false;
    private int currentLevel;
    private IntList cellTextWidths;
    int currentSection2 = -1;
    private StringBuffer textBuffer;
    private int columnOffset2;
    private ObjectList elements = null;
    private IntList rowHeights;

    private IntObjectMap positionMap2;

    private int blockCount = 0;
    private IntList columnStops;
    private IntList columnStarts;
    private int columnLimit;
    private int colIndex;
    private StringBuffer formulaBuffer;
    private int columnCount = 0;
    private int baseY;
    private int baseX;
    private boolean firstPass;

    private int backgroundColor = -1;
    private int altBackgroundColor = -1;

    private int fallbackBackgroundColor = -1;

    private int maxRowIndex;
    private int maxColumnIndex;
    private transient int fontHeight;
    transient boolean collectingText;
    private StringList textLines = new StringList();
    private transient int cellStyle = 0;
    private transient boolean hasTopBorder;
    private transient int cellTopOffset;
    private transient int rowHeight;
    private transient int maxElementHeight;
    private transient int cellX;
    private transient int cellY;
    private transient int pendingStyle;
    private transient boolean newParagraph;
    private transient StringBuffer textBuffer2;
    private int crossRow = -1;
    private int crossColumn = -1;
    private int cellIndex;
    private ObjectList sectionRows;
    private ObjectList cells2;
    private ArrayList imageCells;
    private ObjectList[] cellContainers = new ObjectList[3];

    private transient SectionRow firstSectionRow;
    private int columnShift = 255;
    private transient LayoutGrid[][] layoutGrids;
    private transient LayoutGrid[][] layoutGridsAlt;
    private transient BorderAdornment borderAdornment;
    private transient BGCell background;
    private boolean imagesDirty = false;
    private int[] rowHeights2 = new int[3];
    private XlsDrawingWriter sectionLayout;
    private boolean hasImages;

    static String[] fontNames = new String[3];

    private void applyCellBorder(ElementCell _cell) {
        BorderAdornment _border = _cell.border;
        if (_border != null) {
            addBorderCells(_border, _cell.startColumn, _cell.endColumn, _cell.topSection, _cell.bottomSection,
                    _cell.fixedHeight);
        }
    }

    /**
     * A missing grid entry reads as span 0, index -1 or scale 0, so callers need no null check.
     */
    private int getHorizontalValue(int _col, int _row) {
        int value = 0;
        if (layoutGridsAlt[_col][_row] != null) {
            value = layoutGridsAlt[_col][_row].spanCount;
        }
        return value;
    }

    private int getHorizontalIndex(int _col, int _row) {
        int value = -1;
        if (layoutGridsAlt[_col][_row] != null) {
            value = layoutGridsAlt[_col][_row].lineIndex;
        }
        return value;
    }

    private int getHorizontalFlag(int _col, int _row) {
        int value = 0;
        if (layoutGridsAlt[_col][_row] != null) {
            value = layoutGridsAlt[_col][_row].scale;
        }
        return value;
    }

    private int getVerticalValue(int _col, int _row) {
        int value = 0;
        if (layoutGrids[_col][_row] != null) {
            value = layoutGrids[_col][_row].spanCount;
        }
        return value;
    }

    private int getVerticalIndex(int _col, int _row) {
        int value = -1;
        if (layoutGrids[_col][_row] != null) {
            value = layoutGrids[_col][_row].lineIndex;
        }
        return value;
    }

    private int getVerticalFlag(int _col, int _row) {
        int value = 0;
        if (layoutGrids[_col][_row] != null) {
            value = layoutGrids[_col][_row].scale;
        }
        return value;
    }

    private void markHorizontalChecked(int _col, int _row) {
        if (layoutGrids[_col][_row] != null) {
            layoutGrids[_col][_row].dirty = true;
        }
    }

    private void markVerticalChecked(int _col, int _row) {
        if (layoutGridsAlt[_col][_row] != null) {
            layoutGridsAlt[_col][_row].dirty = true;
        }
    }

    private void flushTextCell(final int textStyle, final boolean _moveText) {
        String _text;
        int _strType;
        // In collecting mode, the lines go to the string table along with their widths; otherwise
        // the buffer is written as plain text. With nothing collected, no cell is made.
        if (collectingText) {
            if (textLines.size() == 0) {
                return;
            }
            IntList _widths = null;
            // An empty width list is passed as null.
            if (cellTextWidths.size() != 0) {
                _widths = cellTextWidths;
            }
            _strType = addStringTableEntry(textLines, _widths, false);
            _text = null;
        } else {
            if (textBuffer.length() == 0) {
                return;
            }
            _strType = 0;
            _text = textBuffer.toString();
        }
        CellAttribute _attr = new CellAttribute(cellStyle, TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement()), textStyle, 0);

        int _cellHeight = rowHeight;
        if (_moveText) {
            Element _elem = getCurrentElement();
            int _height = columnOffset2 + _elem.getHeight();
            // When moving text, the cell is stretched to the element's bottom if that lies more
            // than one row below the current top.
            if (_height - cellTopOffset > rowHeight) {
                _cellHeight = _height - cellTopOffset;
            }
        }

        LayoutBounds _bounds = (LayoutBounds) getCurrentElement().attachedObject;
        final VCell _cell = new VCell(_attr, _text, pendingStyle, _strType, fontHeight, cellX, cellY, cellTopOffset, _cellHeight, getCurrentElement().evaluateRotation(this), _bounds.isVisible(), false);
        assignVCellRows(_cell);

        addCellToList(_cell, 2);
        _cell.setRowSpanHint(rowHeight);

        final BorderAdornment _border = borderAdornment;
        boolean _flag = false;
        final int _borderTop = hasTopBorder ? getCurrentElement().evaluateBorderTop(this) : 0;
        final int _borderBottom = _moveText ? getCurrentElement().evaluateBorderBottom(this) : 0;
        _border.initUniform(getCurrentElement().evaluateBorderLeft(this), _borderTop, getCurrentElement().evaluateBorderRight(this), _borderBottom, getCurrentElement().evaluateBorderColor(this), _flag, getCurrentElement().evaluateBorderSpace(this));
        addBorderCells(_border, cellX, cellY, _cell.topSection, _cell.bottomSection, false);
        // The top offset advances by one row so the next cell is placed below this one.
        cellTopOffset += rowHeight;
        maxElementHeight += rowHeight;

        // Outside a new paragraph, a text-less cell one row high follows, with its left and right
        // inner border cleared.
        if (!newParagraph) {
            final VCell _borderCell = new VCell(_attr, null, 21, 0, fontHeight, cellX, cellY, cellTopOffset, rowHeight, getCurrentElement().evaluateRotation(this), _bounds.isVisible(), false);
            assignVCellRows(_borderCell);
            addCellToList(_borderCell, 2);

            // _border is the borderAdornment field itself, so these zeroed values stay in it after
            // this call.
            _border.innerLeft = 0;
            _border.innerRight = 0;
            addBorderCells(_border, cellX, cellY, _borderCell.topSection, _borderCell.bottomSection, false);
            cellTopOffset += rowHeight;
            maxElementHeight += rowHeight;
        }

        if (collectingText) {
            if (cellTextWidths != null) {
                cellTextWidths.clear();
            }
            if (textLines != null) {
                textLines.clear();
            }
        } else if (textBuffer != null) {
            textBuffer.setLength(0);
        }
    }

    private BGCell createBackgroundCell(final ReportComponent _component, int _row, int _col) {
        BGCell _cell = null;
        // Components without attached layout bounds get no background cell.
        if (_component.attachedObject == null) {
            return null;
        }
        final int _color = _component.evaluateBackColor(this);
        int _backColor;
        // A fully transparent color counts as no color (-1); otherwise only the 24 RGB bits are
        // kept.
        if (ColorUtil.getTransparency(_color) == 0) {
            _backColor = -1;
        } else {
            _backColor = _color & 0xffffff;
        }

        int _lineColor;
        int _borderTop;
        int _borderBottom;
        int _borderLeft;
        int _borderRight;
        int _borderSpace;

        if (_component instanceof Element) {
            final Element _elem = (Element) _component;
            final int _border = _elem.evaluateBorderColor(this);
            if (ColorUtil.getTransparency(_border) == 0) {
                _lineColor = -1;
            } else {
                _lineColor = _border & 0xffffff;
            }

            _borderTop = _elem.evaluateBorderTop(this);
            _borderBottom = _elem.evaluateBorderBottom(this);
            _borderLeft = _elem.evaluateBorderLeft(this);
            _borderRight = _elem.evaluateBorderRight(this);
            _borderSpace = _elem.evaluateBorderSpace(this);
        } else {
            _lineColor = -1;
            _borderTop = 0;
            _borderBottom = 0;
            _borderLeft = 0;
            _borderRight = 0;
            _borderSpace = 0;
        }
        // A background cell is only made when there is a back color or a colored border with at
        // least one nonzero side.
        if (_backColor != -1 || (_lineColor != -1 && (_borderTop != 0 || _borderBottom != 0 || _borderLeft != 0 || _borderRight != 0))) {
            _cell = new BGCell(null, _backColor, -1, -1, _row, -1);
            _cell.setBorder(new BorderAdornment(_borderLeft, _borderTop, _borderRight, _borderBottom, _lineColor, false, _borderSpace));
        }

        if (_cell != null) {
            setCellPosition(_cell, _component);
            _cell.topSection = removeRow(_row, 1);
            addCellToList(_cell, _col);
        }
        return _cell;
    }

    /**
     * Moves the cells of all three containers into cells2, or into imageCells for hidden cells,
     * and returns how many there were. This only happens at nest level 0; nested handlers return 0
     * and keep their cells.
     */
    private int drainPendingCells() {
        int _count;
        if (nestLevel == 0) {
            if (cells2.size() != 0) {
                BaseUtils.logError("xls export: element container size: " + cells2.size());
                return 0;
            }
            if (imageCells != null && imageCells.size() != 0) {
                BaseUtils.logError("xls export: image container size: " + imageCells.size());
                return 0;
            }
            _count = 0;
            // The count is taken before the move, because the containers are cleared as they are
            // drained.
            for (int _contIndex = 0; _contIndex < cellContainers.length; _contIndex++) {
                final ObjectList _cont = cellContainers[_contIndex];
                _count += _cont != null ? _cont.size() : 0;
            }
            if (firstSectionRow == null && _count > 0) {
                BaseUtils.logError("xls export: invalid section state row = null");
            }
            for (int _contIndex = 0; _contIndex < cellContainers.length; _contIndex++) {
                final ObjectList _cont = cellContainers[_contIndex];
                final int _contSize = _cont != null ? _cont.size() : 0;
                if (_contSize != 0) {
                    if (cells2 == null) {
                        cells2 = new ObjectList();
                    }
                    if (hasImages && imageCells == null) {
                        imageCells = new ArrayList();
                    }
                    for (int _index = 0; _index < _cont.size(); _index++) {
                        final ElementCell _cell = (ElementCell) _cont.elementAt(_index);
                        if (isHiddenCell(_cell)) {
                            imageCells.add((VCell) _cell);
                        } else {
                            cells2.addElement(_cell);
                        }
                    }
                    _cont.clear();
                }
            }
        } else {
            _count = 0;
        }
        return _count;
    }

    private int countPendingCells() {
        int _count = 0;
        for (int _contIndex = 0; _contIndex < cellContainers.length; _contIndex++) {
            final ObjectList _cont = cellContainers[_contIndex];
            _count += _cont != null ? _cont.size() : 0;
        }
        return _count;
    }

    private void flushPendingRows(boolean _drainPending) {
        // For a single section with pending drainage, the images are only marked dirty and the row
        // layout is deferred.
        if (_drainPending && hasSingleSection()) {
            imagesDirty = true;
            return;
        }
        final int _count = drainPendingCells();
        // Nested handlers never lay out rows; only the top level writes, and only when cells were
        // pending.
        if (nestLevel != 0 || _count == 0) {
            return;
        }
        if (rowHeights == null) {
            rowHeights = new IntList();
        } else {
            rowHeights.clear();
        }
        positionMap2.clear();
        // The image zones insert section rows, so they exist before the following layout steps
        // run.
        if (hasImages) {
            layoutImageZones();
        }

        buildRowLayout();

        allocateLayoutArrays();
        placeAllCells();
        layoutCells();

        buildRowEntries();

        writeRows(elements.size(), true);
        // These must be emptied after writing: drainPendingCells logs an error and moves nothing
        // while cells2 or imageCells still hold cells.
        cells2.clear();

        if (imageCells != null) {
            imageCells.clear();
        }
        if (sectionRows != null) {
            sectionRows.clear();
        }
        firstSectionRow = null;
        hasImages = false;
    }

    @Override
    void processSection(final Section _section, final boolean _hideIfEmpty) throws ReportException {
        super.processSection(_section, _hideIfEmpty);
        // After the section is processed, the containers are cut back to the sizes saved in
        // rowHeights2, and the background cell is removed from container 0.
        if (firstSectionRow != null) {
            restoreCellCounts(rowHeights2);
        }
        if (background != null) {
            removeCellFromContainer(background, 0);
        }
    }

    /**
     * A missing container or cell is only logged at debug level; nothing is thrown.
     */
    private void removeCellFromContainer(final ElementCell _cell, final int _contIndex) {
        if (cellContainers[_contIndex] == null) {
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug("empty cell container");
            }
            return;
        }
        final int _index = cellContainers[_contIndex].indexOf(_cell);
        if (_index == -1) {
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug("element cell not found");
            }
            return;
        }
        cellContainers[_contIndex].removeElementAt(_index);
    }

    private void setCellPosition(ElementCell _cell, final ReportComponent _elem) {
        MPositions _pos = findPositions(_elem, true);
        if (_pos != null) {
            _cell.startColumn = _pos.lookupIndex(crossRow, crossColumn, cellIndex);
            _pos = findPositions(_elem, false);
            final int _endIndex;
            // Without an end position, the cell ends in its start column.
            if (_pos == null) {
                _endIndex = _cell.startColumn;
            } else {
                _endIndex = _pos.lookupIndex(crossRow, crossColumn, cellIndex);
            }
            _cell.endColumn = _endIndex;
        } else {
            final LayoutBounds _bounds = (LayoutBounds) _elem.attachedObject;
            _cell.startColumn = _bounds.getBottom();
            _cell.endColumn = _bounds.getStartY();
        }
    }

    private int[] snapshotCellCounts() {
        final int[] _counts = new int[3];
        for (int _contIndex = 0; _contIndex < cellContainers.length; _contIndex++) {
            _counts[_contIndex] = cellContainers[_contIndex] == null ? 0 : cellContainers[_contIndex].size();
        }
        return _counts;
    }

    /**
     * setSize truncates each container to its saved size. A container that has shrunk below the
     * snapshot is logged as an error.
     */
    private void restoreCellCounts(final int[] _counts) {
        for (int _contIndex = 0; _contIndex < _counts.length; _contIndex++) {
            if (cellContainers[_contIndex] != null) {
                if (cellContainers[_contIndex].size() < _counts[_contIndex]) {
                    BaseUtils.logError("xls export: reset element cells failed");
                }
                cellContainers[_contIndex].setSize(_counts[_contIndex]);
            }
        }
    }

    @Override
    void onSubreportFailed(final Report _report, final Subreport _subrep) {
        mergeSubreport((XlsFormatHandler) _report, _subrep);
    }

    /**
     * A nested handler copies the parent's shift on every call, so the top-level value (255 by
     * default) always applies.
     */
    private int toRelativeRow(final int _rowIndex) {
        if (nestLevel != 0) {
            columnShift = ((XlsFormatHandler) getParent()).columnShift;
        }
        return _rowIndex - columnShift;
    }

    int renderReport() {
        return maxRowIndex;
    }

    int advanceRow() {
        return maxColumnIndex;
    }

    void renderGroupHeaders(final int _index) {
        maxColumnIndex = _index;
    }

    /**
     * The sheet name is compared in upper case and replaced by the fontNames entry at the same
     * index. An unmatched name is returned unchanged; a null name throws.
     */
    private static String translateSheetName(final String _sheetName) {
        String _sname = _sheetName;
        final String _upper = _sname.toUpperCase();

        for (int _index = 0; _index < DbPropertyKeys.fontFamilies.length; _index++) {
            if (DbPropertyKeys.fontFamilies[_index].equals(_upper)) {
                _sname = fontNames[_index];
                break;
            }
        }
        return _sname;
    }

    /**
     * The outline level always comes from the top-level handler.
     */
    private int getOutlineLevel() {
        XlsFormatHandler _engine;
        if (nestLevel != 0) {
            _engine = (XlsFormatHandler) getParent();
            return _engine.getOutlineLevel();
        }
        return currentLevel;
    }

    int initRenderers() {
        return groupLevel + 1;
    }

    /**
     * Initialisiert die Standardeinstellungen anhand der Configuration.
     */
    private static final void initCellTruncate() {
        // Any value other than exactly "false" turns truncation on.
        cellTruncateDefault = !"false".equals(ReportConfig.configuration.get("xls.celltruncate", "true"));
    }

    /**
     * The user property overrides the default only for exactly "true" or "false". Any failure
     * while reading it is logged and the default stays.
     */
    private void loadCellTruncate() {
        cellTruncate = cellTruncateDefault;
        try {
            Properties _props = getEngine().getUserProperties();
            if (_props != null) {
                String _str = _props.getProperty("celltruncate");
                if (_str != null) {
                    if ("true".equals(_str)) {
                        cellTruncate = true;
                    } else if ("false".equals(_str)) {
                        cellTruncate = false;
                    }
                }
            }
        } catch (Throwable t) {
            BaseUtils.logError("xls export : can't read user properties " + t.getMessage());
        }
    }

    Image getColumnLevelCount(final Element _elem) {
        try {
            final Image _image = createBlankImage(_elem.getWidth() / 15, _elem.getHeight() / 15);
            Graphics _g = _image.getGraphics();
            // Chart2 paints through Graphics2D; every other element is taken as a Chart. On
            // failure, the error message is set and null is returned.
            if (_elem instanceof Chart2) {
                ((Chart2) _elem).paint((Graphics2D) _g);
            } else {
                ((Chart) _elem).draw(this, _g);
            }
            return _image;
        } catch (Throwable t) {
            getEngine().setErrorMsg(t.getMessage());
            BaseUtils.printStackTrace(t);
        }
        return null;
    }

    private int addImageCell(final Image _image, int _y, final int _offsetY, final int _sheetHeight,
            final int _pageHeight, final Element _component, String _text, boolean _hidden) {
        // A missing image or zero height adds no cell; the height is still returned so the
        // caller's layout goes on.
        if (_image == null || _pageHeight == 0) {
            BaseUtils.logInfo("Excel export error: image null");
            return _pageHeight;
        }

        XlsDrawingWriter _sectionLayout = sortData(true);
        final XlsSheetWriter _sheet = getWorkbookWriter().getSheetWriter(groupChanged, cacheKey);
        // The group change is consumed once the sheet writer has been fetched.
        groupChanged = false;

        ShapeBlock _drawing = _sheet.getDrawing();
        // One drawing is created per sheet and reused for later images.
        if (_drawing == null) {
            _drawing = _sectionLayout.newBlock();
            _sheet.setDrawing(_drawing);
        }

        ArrayList _props = null;
        final int _borderColor = setPageNumber(_component.evaluateBorderColor(this));
        final int _backColor = setPageNumber(_component.evaluateBackColor(this));
        final int _borderWidth = _component.evaluateBorderLeft(this);
        // Only the left border width decides whether a border is drawn.
        final boolean _hasBorder = _borderColor != -1 && _borderWidth != 0;
        final boolean _hasClip = _component.evaluateClipped(this) && _borderColor != -1;
        if (_hasBorder || _backColor != -1 || _hasClip) {
            _props = DrawingProperty.createProperties(_hasBorder, _borderColor, _borderWidth, _component
                    .evaluateBorderSpace(this), _backColor, _hasClip);
        }
        final int _tempStrType = _sectionLayout.addPicture(_image, XlsDrawingWriter.ImageType.PNG, _drawing, _props);

        int _colLookup;
        int _strType;
        MPositions _posMap = findPositions(_component, true);

        int _rowIndex;
        if (_posMap != null) {
            _rowIndex = _posMap.lookupIndex(crossRow, crossColumn, cellIndex);
        } else {
            final LayoutBounds _bounds = (LayoutBounds) _component.attachedObject;
            _rowIndex = _bounds.getBottom();
        }
        if (_posMap != null) {
            final MPositions _posMap2 = (MPositions) getPositionMap().get(_component);
            _colLookup = _posMap2 == null ? 0 : _posMap2.lookupIndex(crossRow, crossColumn, cellIndex);
        } else {
            final LayoutBounds _bounds = (LayoutBounds) _component.attachedObject;
            _colLookup = _bounds.getStartY();
        }

        _strType = 0;
        int[] _values = null;
        // For hidden images, the position is split into a row index and an offset within that row.
        if (_hidden) {
            _values = new int[2];
            splitPosition(_y, _values);
            _rowIndex = _values[0];
            _strType = _values[1];
        }

        int _yValue;
        if (_hidden) {
            _yValue = getRowOffset(_rowIndex) + _strType + _sheetHeight;
            if (_values == null) {
                _values = new int[2];
            }
            splitPosition(_yValue, _values);
            _colLookup = _values[0];
        }

        final int _cellIndex = _component.evaluateBackColor(this);
        final LayoutBounds _bounds = (LayoutBounds) _component.attachedObject;
        final VCell _cell = new VCell(_tempStrType, _cellIndex, _rowIndex, _strType, _colLookup, columnOffset2, _pageHeight, _component.evaluateRotation(this), _bounds.isVisible());
        _cell.spacingY = _sheetHeight - (getRowOffset(_colLookup) - getRowOffset(_rowIndex) - _strType);

        assignVCellRows(_cell);

        addCellToList(_cell, 2);
        // The flag is set on the parent when nested, because only the top-level handler lays out
        // images in flushPendingRows.
        if (nestLevel != 0) {
            ((XlsFormatHandler) getParent()).hasImages = true;
        } else {
            hasImages = true;
        }
        return _pageHeight;
    }

    String applyTranslations() {
        return sheetName;
    }

    /**
     * Nested handlers delegate, so all share the top-level writer. The section array holds
     * distances between pending sections: sections at 0, 300 and 750 give {300, 450}.
     */
    XlsDrawingWriter sortData(final boolean getSectionWriter) {
        if (nestLevel != 0) {
            return ((XlsFormatHandler) getParent()).sortData(getSectionWriter);
        }
        int _sectionSize = renderPendingSections().getSize();
        int[] _sections = null;
        if (_sectionSize > 0) {
            int _prev = renderPendingSections().get(0);
            _sections = new int[_sectionSize - 1];
            for (int _index = 1; _index < _sectionSize; _index++) {
                int _next = renderPendingSections().get(_index);
                _sections[_index - 1] = _next - _prev;
                _prev = _next;
            }
        }
        // The writer is built once. Later calls ignore new section distances, and a call with
        // false before the first build returns null.
        if (sectionLayout == null && getSectionWriter) {
            sectionLayout = new XlsDrawingWriter(_sections);
        }
        return sectionLayout;
    }

    /**
     * Helper for {@link XlsFormatHandler#layoutImageZones()}: a range of section rows that holds embedded images.
     */
    private static class ImageZone {
        private SectionRow startRow;
        private SectionRow endRow;
        // The number of rows already inserted into this zone
        private int addedRows;
        // Segments in which new rows may be inserted
        private Vector segments;

        private int extraHeight;
        // Cells whose height beyond the standard row height is added to extraHeight
        private Vector cells;

        ImageZone(final SectionRow _start, final SectionRow _end) {
            startRow = _start;
            endRow = _end;
            segments = new Vector();
        }
    }

    /**
     * Inserts additional section rows into the image zones and computes the offsets of the image cells.
     */
    private void layoutImageZones() {
        evaluateSummaryFormulas(false);
        // collect image zones
        final Vector _imageZones = buildImageZones();
        computeCumulativeRows();
        computeZoneSegments(_imageZones);

        // Mark cells in a zone that span 2 or more rows and are followed
        // by an overlapping cell starting in their next row
        for (ImageZone _z : (Vector<ImageZone>) _imageZones) {
            for (int _i = 0; _i < cells2.size(); _i++) {
                ElementCell _cell = (ElementCell) cells2.elementAt(_i);
                // Only cells of kind 1 that start inside the zone and span at least two row
                // positions are candidates.
                if (_cell.kind == 1 && _cell.topSection.index >= _z.startRow.index
                        && _cell.topSection.index < _z.endRow.index && _cell.bottomSection.startPos - _cell.topSection.startPos >= 2) {
                    for (int _j = _i + 1; _j < cells2.size(); _j++) {
                        ElementCell _cell2 = (ElementCell) cells2.elementAt(_j);
                        if (_cell2.startColumn < ((VCell) _cell).endColumn && _cell2.endColumn > ((VCell) _cell).startColumn
                                && _cell2.topSection.startPos == _cell.topSection.startPos + 1) {
                            ((VCell) _cell).last = true;
                            break;
                        }
                    }
                }
            }
        }
        for (int _i = 0; _i < cells2.size(); _i++) {
            ElementCell _cell = (ElementCell) cells2.elementAt(_i);
            if (_cell.kind == 1) {
                addCellToZone((VCell) _cell, _imageZones);
            }
        }
        for (int _i = 0; _i < _imageZones.size(); _i++) {
            ImageZone _zone = (ImageZone) _imageZones.elementAt(_i);
            Vector _cells = _zone.cells;
            if (_cells != null) {
                for (int _j = 0; _j < _cells.size(); _j++) {
                    // height beyond the standard row height of 255
                    _zone.extraHeight += ((VCell) _cells.elementAt(_j)).rowSpanHint - 0xff;
                }
            }
        }
        // Zones are handled from last to first for the same reason as segments: inserts into
        // sectionRows must not shift the rows of zones not yet handled.
        for (int _i = _imageZones.size() - 1; _i >= 0; _i--) {
            ImageZone _zone = (ImageZone) _imageZones.elementAt(_i);
            // SectionRow.index is a position value here, not a list index, since inserted rows are
            // created from positions.
            int _gap = _zone.endRow.index - _zone.startRow.index - _zone.extraHeight;

            int _h2;
            int _newRows = (_gap + 0x7f) / 0xff;
            _newRows = _gap / 0xff;
            // Worked example: with a gap of 550, 550 / 255 gives 2 rows and the remainder of 40
            // adds none. With a gap of 551, the remainder of 41 is over 0x28 and adds a third row.
            if (_gap % 0xff > 0x28) {
                _newRows++;
            }

            // Rows added to this zone by an earlier pass are subtracted, so a repeated layout only
            // inserts the difference.
            _newRows -= _zone.addedRows;
            if (_newRows > 0) {
                _h2 = _zone.segments.size();

                int _totalGap = 0;
                int _s;
                for (_s = 0; _s < _h2; _s++) {
                    Segment _segment = (Segment) _zone.segments.elementAt(_s);
                    _totalGap += _segment.endPos - _segment.rowValue;
                }
                // This is the average gap each new row should cover, taken over all segments of
                // the zone.
                _gap = _totalGap / _newRows;
                _s = 0;
                int _added = 0;
                while (_s < _h2) {
                    if (_added >= _newRows) {
                        break;
                    }
                    final Segment _segment = (Segment) _zone.segments.elementAt(_s);
                    // Each segment's share is its gap divided by the average, rounded to nearest,
                    // and capped at the rows still unplaced. Example: segment gaps 600 and 200
                    // with 2 new rows give an average of 400. The first segment gets (600 + 200) /
                    // 400 = 2 rows and the second gets none.
                    _segment.extraRows = Math.min((_segment.endPos - _segment.rowValue + _gap / 2) / _gap, _newRows
                            - _added);
                    _added += _segment.extraRows;
                    _s++;
                }
                // Rows lost to rounding go one each to the segments, starting from the first one.
                int _remaining = _newRows - _added;
                if (_remaining != 0) {
                    int _j = 0;
                    while (_j < _h2 && _remaining > 0) {
                        _remaining--;
                        ((Segment) _zone.segments.elementAt(_j)).extraRows++;
                        _j++;
                    }
                }
                // Segments are worked from last to first, so an insert at a higher position does
                // not move the section rows that earlier segments' rowIndex refers to. This holds
                // when segments are ordered by rowIndex.
                for (int _j = _h2 - 1; _j >= 0; _j--) {
                    final Segment _segment = (Segment) _zone.segments.elementAt(_j);
                    if (_segment.extraRows > 0) {
                        // New rows are spread evenly inside the segment. Example: a gap of 300
                        // with 2 extra rows gives a delta of 100, so rows are inserted at rowValue
                        // + 100 and rowValue + 200.
                        int _delta = (_segment.endPos - _segment.rowValue) / (_segment.extraRows + 1);
                        for (_h2 = 1; _h2 <= _segment.extraRows; _h2++) {
                            int _pos = _segment.rowValue + _delta * _h2;
                            final SectionRow _sectionRow = new SectionRow(_pos);
                            sectionRows.insertElementAt(_sectionRow, _segment.rowIndex + _h2);
                        }
                    }
                }
                _zone.addedRows += _newRows;
            }
        }
        // Image cells are offset by the growth of the zones in front of them. The loop stops at
        // the first zone that ends after the cell's bottom row, which relies on zones being in
        // ascending order.
        for (int _i = 0; _i < imageCells.size(); _i++) {
            final VCell _vCell = (VCell) imageCells.get(_i);
            int _zOffset = 0;
            for (int _j = 0; _j < _imageZones.size(); _j++) {
                final ImageZone _z = (ImageZone) _imageZones.elementAt(_j);
                if (_vCell.bottomSection.index < _z.endRow.index) {
                    break;
                }
                if (_vCell.topSection.index <= _z.startRow.index) {
                    // A zone grows by its extra cell height plus 255 for every row inserted into
                    // it.
                    _zOffset += _z.extraHeight + _z.addedRows * 255;
                }
            }
            if (_vCell.bottomSection != _vCell.topSection) {
                _vCell.offset = _vCell.bottomSection.index - _vCell.topSection.index - _zOffset;
            } else {
                // A cell with the same top and bottom row uses its own height as offset.
                _vCell.offset = _vCell.height;
            }
        }
    }

}
