/*
 * Lays out report elements as cells of a spreadsheet sheet. Element text becomes value cells
 * through flushText, and backgrounds and borders become background cells through createBgCell or
 * createBgCellAt. Nested contexts (parentLevel != 0) pass every insert, remove, trim and count to
 * their parent, so all cells end up in one list owned by the top-level context. sortAndGroup then
 * turns that list into rows, a layout grid and border rows in a fixed order, and empties it for
 * the next section. copySections lets hidden sections resolve to their nearest visible neighbours,
 * and the nested types hold per-position layout state and the three cell kinds.
 */
package com.inet.report;

import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList2;
import com.inet.report.list.SectionList;
import com.inet.report.list.StringList;
import com.inet.report.util.ReportDefaults;
import java.util.Properties;

/*
 * Document context of the XLS export: lays out the report elements as sheet cells.
 */
final class ExcelDocumentContext extends DocumentContext {

    /**
     * Sheet name returned by getSheetName; it starts as "Sheet".
     */
    private String sheetName = "Sheet";
    /**
     * Default shared by all instances; initCellTruncate sets it from the configuration property
     * xls.celltruncate, and only the exact value "false" turns it off.
     */
    private static boolean cellTruncateDefault = true;
    /**
     * Per-instance setting; loadCellTruncate seeds it from the shared default and may override it
     * from the engine's user properties.
     */
    private boolean cellTruncate = true;
    /**
     * Zero-based index of the last used column; getColumnCount adds one, so a value of 4 gives 5
     * columns.
     */
    private int lastColumn;
    /**
     * Row count of the sheet, read by getRowCount only on the top-level context.
     */
    private int sheetRowCount;
    /**
     * Collects element text when buffered is false; flushText turns it into one value cell and
     * then empties it.
     */
    private transient StringBuffer textBuffer;
    /**
     * Top of the current element; on the last line flushText stretches the cell height down to
     * elementY plus the element height.
     */
    private int elementY;
    /**
     * Passed to findRowBlock when flushText works in buffered mode.
     */
    private boolean adornmentPending = false;
    /**
     * Its size is passed to setPageBreak after sortAndGroup has grouped the cells.
     */
    com.inet.report.list.ObjectList rowList2 = null;
    /**
     * Created lazily and cleared at the start of each grouping pass in sortAndGroup.
     */
    IntList pendingTexts;
    ObjectList2 cellCursor;
    IntList extraIndexes;
    private int bodyWidth;
    private int availableWidth;
    static String[] fontNames;
    int gridX;
    int gridY;
    int gridWidth;
    int gridHeight;
    int gridColumns;
    /**
     * Line start positions for buffered text; passed to findRowBlock only when non-empty, and
     * cleared after each flush.
     */
    IntList lineStarts;
    private static int idCounter2;
    /**
     * Background color passed to every value cell that flushText creates.
     */
    private transient int backColor;
    /**
     * Chooses the text source in flushText: lineBuffer when true, textBuffer when false.
     */
    transient boolean buffered;
    private transient StringList lineBuffer;
    private transient int cellStyle;
    /**
     * Only the first line of an element gets its top border in flushText.
     */
    private transient boolean firstLine;
    /**
     * Vertical position of the next text line; flushText moves it down by lineHeight for each cell
     * it emits.
     */
    private transient int currentY;
    private transient int lineHeight;
    /**
     * Grows by the same amounts as currentY, so it tracks the height added by the current element.
     */
    private transient int growHeight;
    /**
     * columnStart and columnEnd give the column span of the value cells and border lines written
     * by flushText.
     */
    private transient int columnStart;
    private transient int columnEnd;
    private transient int valueType;
    /**
     * When false, flushText adds an empty line cell after each text cell, so each flush moves
     * currentY down by two line heights.
     */
    private transient boolean inHeader;
    /**
     * curRow, curCol and columnOffset2 are passed to MPositions.lookup to turn positions into
     * column indexes.
     */
    int curRow;
    int curCol;
    int columnOffset2;
    /**
     * sortAndGroup defers grouping when this cache holds exactly one entry, and clears it after
     * grouping.
     */
    com.inet.report.list.ObjectList cellCache;
    /**
     * Ordered cell list, filled only on the top-level context; insertCell creates it on first use
     * and sortAndGroup empties it after grouping.
     */
    com.inet.report.list.ObjectList cellList3;
    /**
     * Reset to null after grouping; while it is non-null, endSection cuts the cell list back to
     * sectionCellCount.
     */
    private SectionRow currentRow;
    /**
     * Y origin subtracted by toLocalY; nested contexts copy it from their parent before each use.
     */
    private int localOriginY;
    private LayoutCell[ ][ ] cells2;
    /**
     * Indexed [row][col] by the getBg* helpers; verticalGrids is indexed [colIndex][row] by the
     * getBorder* helpers.
     */
    private LayoutGrid[ ][ ] horizontalGrids;
    private LayoutGrid[ ][ ] verticalGrids;
    /**
     * Shared across flushText calls; its widths are set again for each line before its lines are
     * added.
     */
    private BorderAdornment borderAdornment;
    /**
     * Shared by all instances; nextId returns the value before incrementing, so the first id is 0.
     */
    private static int idCounter;
    /**
     * Background cell of the current section; endSection removes it from the cell list.
     */
    BGCell sectionBgCell;
    /**
     * Set when sortAndGroup postpones grouping because the cache holds only one cell.
     */
    private boolean deferred;
    /**
     * Cell count that endSection cuts the list back to when a row is still open.
     */
    private int sectionCellCount;
    /**
     * Sections in the order addSection received them; copySections reads them by index.
     */
    private SectionList sections;
    /**
     * Parallel to sections: visibleBefore and visibleAfter hold, at the same index, the nearest
     * visible section at or before, and at or after, each section.
     */
    private SectionList visibleBefore;
    private SectionList visibleAfter;

    /**
     * Cell of kind 2 that carries an element's background color and border adornment.
     */
    final class BGCell extends ElementCell {

        BGCell( CellAttribute attr, int sx, int ex, int sy, int ey, int o ) {
            super( attr, sx, ex, sy, ey, o, 2 );
        }

        BGCell( CellAttribute attr, int sx, int ex, int sy, SectionRow sy2, SectionRow ey2 ) {
            super( attr, sx, ex, sy, sy2, ey2, 2 );
        }
    }

    /**
     * Mutable top, bottom and flags of one sheet row; its static accessors take the instance as
     * their first argument, and addFlags ORs new bits in and returns the combined value.
     */
    final class SectionRow {

        SectionRow( int t ) {
            top = t;
        }

        static int getTop( SectionRow _this ) {
            return _this.top;
        }

        static int setTop( SectionRow _this, int _top ) {
            _this.top = _top;
            return _top;
        }

        static int getFlags( SectionRow _this ) {
            return _this.flags;
        }

        static int setBottom( SectionRow _this, int _bottom ) {
            _this.bottom = _bottom;
            return _bottom;
        }

        static int getBottom( SectionRow _this ) {
            return _this.bottom;
        }

        static int addFlags( SectionRow _this, int _flags ) {
            return _this.flags |= _flags;
        }

        static int setFlags( SectionRow _this, int _flags ) {
            _this.flags = _flags;
            return _flags;
        }

        private int top;
        private int bottom;
        private int flags;
    }

    /**
     * Adds border lines for the cell's adornment over its column and row span; a cell without an
     * adornment adds nothing.
     */
    private void drawBorder( ElementCell cell ) {
        BorderAdornment a = cell.adornment;
        if ( a != null ) {
            addAdornmentLines( a, cell.colStart, cell.colEnd, cell.startRow, cell.endRow, cell.merged );
        }
    }

    /**
     * getBorderSpan, getBorderIndex and getBorderCount read the vertical grid at [colIndex][row];
     * an empty slot yields 0, -1 and 0, while an allocated LayoutGrid reports a count of at least
     * its default 1.
     */
    private int getBorderSpan( int colIndex, int row ) {
        int span = 0;
        if ( verticalGrids[colIndex][row] != null ) {
            span = LayoutGrid.getSpan( verticalGrids[colIndex][row] );
        }
        return span;
    }

    private int getBorderIndex( int colIndex, int row ) {
        int index = -1;
        if ( verticalGrids[colIndex][row] != null ) {
            index = LayoutGrid.getIndex( verticalGrids[colIndex][row] );
        }
        return index;
    }

    private int getBorderCount( int colIndex, int row ) {
        int count = 0;
        if ( verticalGrids[colIndex][row] != null ) {
            count = LayoutGrid.getCount( verticalGrids[colIndex][row] );
        }
        return count;
    }

    /**
     * Same lookups on the horizontal grid at [row][col], with the same fallbacks of 0 span, -1
     * index and 0 count for an empty slot.
     */
    private int getBgSpan( int row, int col ) {
        int span = 0;
        if ( horizontalGrids[row][col] != null ) {
            span = LayoutGrid.getSpan( horizontalGrids[row][col] );
        }
        return span;
    }

    private int getBgIndex( int row, int col ) {
        int index = -1;
        if ( horizontalGrids[row][col] != null ) {
            index = LayoutGrid.getIndex( horizontalGrids[row][col] );
        }
        return index;
    }

    private int getBgCount( int row, int col ) {
        int count = 0;
        if ( horizontalGrids[row][col] != null ) {
            count = LayoutGrid.getCount( horizontalGrids[row][col] );
        }
        return count;
    }

    /**
     * Only sets the flag that marks the slot as cleared; span, index and count stay readable
     * afterwards.
     */
    private void clearBgGrid( int row, int col ) {
        if ( horizontalGrids[row][col] != null ) {
            LayoutGrid.setFlag( horizontalGrids[row][col], true );
        }
    }

    /**
     * Marks a vertical grid slot as cleared without resetting its fields; an empty slot is left
     * alone.
     */
    private void clearBorderGrid( int row, int col ) {
        if ( verticalGrids[row][col] != null ) {
            LayoutGrid.setFlag( verticalGrids[row][col], true );
        }
    }

    /**
     * Writes the collected text of the current element as a value cell and advances to the next line.
     */
    private void flushText( int alignment, boolean wrapText, boolean lastLine ) {
        // tmpRow becomes the VCell format argument; range stays null in buffered mode, where the
        // row block found in lineBuffer carries the text.
        int tmpRow = 0;
        String range = null;
        if ( buffered ) {
            if ( lineBuffer.size() == 0 ) {
                return;
            }
            // lineStarts is passed only when it holds entries, otherwise null.
            IntList idx = lineStarts.size() != 0 ? lineStarts : null;
            tmpRow = findRowBlock( lineBuffer, idx, adornmentPending );
        } else {
            if ( textBuffer.length() == 0 ) {
                return;
            }
            range = textBuffer.toString();
        }

        // On the last line the cell reaches down to the element bottom; for example elementY 100,
        // height 300 and currentY 250 give mx 150, which replaces a lineHeight of 100.
        int h = lineHeight;
        if ( lastLine ) {
            Element ditem = getCurrentElement();
            int mx = elementY + ditem.getHeight() - currentY;
            if ( mx > lineHeight ) {
                h = mx;
            }
        }
        // Style, text rotation of the current element and alignment form the attribute shared by
        // both cells below.
        CellAttribute attr = new CellAttribute( cellStyle, CellUtil
                .getTextRotation( ( TextProperties ) getCurrentElement() ), alignment,
                0 );
        VCell block = new VCell( attr, range, valueType, tmpRow, backColor, columnStart, columnEnd,
                currentY, h, getCurrentElement().evalHyperlinkUrl( this ),
                getCurrentElement().getHyperlinkType(), false );
        registerValueCell( block );
        addCell( block );

        // Top border only on the first line and bottom border only on the last, so the inner lines
        // of a multi-line element get side borders alone.
        int ltop = 0;
        if ( firstLine ) {
            ltop = getCurrentElement().evalTopLineStyle( this );
        }
        int bottom = 0;
        if ( lastLine ) {
            bottom = getCurrentElement().evalBottomLineStyle( this );
        }
        BorderAdornment.initWidths( borderAdornment, getCurrentElement().evalLeftLineStyle( this ), ltop,
                getCurrentElement().evalRightLineStyle( this ), bottom,
                getCurrentElement().evalForeColor( this ), false,
                getCurrentElement().evalShadowOffset( this ) );
        addAdornmentLines( borderAdornment, columnStart, columnEnd, block.startRow, block.endRow, false );
        // currentY advances by lineHeight even when h was stretched on the last line.
        currentY += lineHeight;
        growHeight += lineHeight;
        // Outside a header, an empty cell of content type 21, one line high, follows the text
        // cell; its left and right widths are set to 0 before its lines are added.
        if ( !inHeader ) {
            block = new VCell( attr, null, 21, 0, backColor, columnStart, columnEnd, currentY,
                    lineHeight, getCurrentElement().evalHyperlinkUrl( this ),
                    getCurrentElement().getHyperlinkType(), false );
            registerValueCell( block );
            addCell( block );
            BorderAdornment.setLeftValue( borderAdornment, 0 );
            BorderAdornment.setRightValue( borderAdornment, 0 );
            addAdornmentLines( borderAdornment, columnStart, columnEnd, block.startRow,
                    block.endRow, false );
            currentY += lineHeight;
            growHeight += lineHeight;
        }
        // Empties the buffer that was used, so the next call starts with no leftover text.
        if ( buffered ) {
            if ( lineStarts != null ) {
                lineStarts.clear();
            }
            if ( lineBuffer != null ) {
                lineBuffer.clear();
            }
        } else {
            if ( textBuffer != null ) {
                textBuffer.setLength( 0 );
            }
        }
    }

    /**
     * Creates a cell for the background and border of the component and inserts it at the given index;
     * null if the component has neither.
     */
    private BGCell createBgCell( ReportComponent e, int y, int o ) {
        // A cell is created only if there is a back color other than -1, or a fore color other
        // than -1 with at least one non-zero line style; components that are not Elements have fg
        // -1, so only a back color qualifies them. Example: bg -1, fg 0 and all styles 0 gives
        // null.
        BGCell cell = null;
        int bg = e.evaluateBackColor( this );
        int fg;
        int top;
        int bottom;
        int left;
        int right;
        int shadowOffset;
        if ( e instanceof Element ) {
            Element ditem = (Element) e;
            fg = ditem.evalForeColor( this );
            top = ditem.evalTopLineStyle( this );
            bottom = ditem.evalBottomLineStyle( this );
            left = ditem.evalLeftLineStyle( this );
            right = ditem.evalRightLineStyle( this );
            shadowOffset = ditem.evalShadowOffset( this );
        } else {
            fg = -1;
            top = 0;
            bottom = 0;
            left = 0;
            right = 0;
            shadowOffset = 0;
        }
        if ( bg != -1
                || ( fg != -1 && ( top != 0 || bottom != 0 || left != 0 || right != 0 ) ) ) {
            cell = new BGCell( null, bg, -1, -1, y, -1 );
            cell.adornment = new BorderAdornment( left, top, right, bottom, fg, false, shadowOffset );
        }
        if ( cell != null ) {
            // Column span and start row are set after construction, and the cell is then inserted
            // at index o in the top-level list.
            setCellPositions( cell, e );
            cell.startRow = getOrCreateRow( y, 1 );
            insertCell( cell, o );
        }
        return cell;
    }

    /**
     * Runs only on the top-level context when cells exist. If grouping is deferrable and the cache
     * holds exactly one cell, it only marks itself deferred and keeps the list. Otherwise it runs
     * rows, grid allocation, layout cells, grid assignment and border rows in that order, sets the
     * page break and empties the list, the cache and currentRow for the next section.
     */
    private void sortAndGroup( boolean deferrable ) {
        if ( parentLevel == 0 && cellList3 != null && cellList3.size() != 0 ) {
            if ( deferrable && hasOneSectionCell() ) {
                deferred = true;
                return;
            }
            if ( pendingTexts == null ) {
                pendingTexts = new IntList();
            } else {
                pendingTexts.clear();
            }
            cellCursor.clear();
            finalizeRows();
            allocateLayoutGrid();
            buildLayoutCells();
            assignCellGrids();
            buildBorderRows();
            setPageBreak( rowList2.size(), true );
            cellList3.clear();
            if ( cellCache != null ) {
                cellCache.clear();
            }
            currentRow = null;
        }
    }

    /**
     * After the base processing, drops cells added past sectionCellCount if a row is still open,
     * then removes the section's background cell.
     */
    final void endSection( Section section, boolean last ) throws ReportException {
        super.endSection( section, last );
        if ( currentRow != null ) {
            trimCells( sectionCellCount );
        }
        if ( sectionBgCell != null ) {
            removeCell( sectionBgCell );
        }
    }

    /**
     * Nested contexts forward to the parent. With a list of size 3, index 1 inserts at position 1,
     * index 3 or -1 appends, and index 4 is logged as a warning and dropped.
     */
    private void insertCell( ElementCell cell, int index ) {
        if ( parentLevel != 0 ) {
            ( (ExcelDocumentContext) getParent2() ).insertCell( cell, index );
        } else {
            if ( cellList3 == null ) {
                cellList3 = new com.inet.report.list.ObjectList();
            }
            int bound = cellList3.size();
            if ( index > bound ) {
                ReportLogger.logWarning( "index=" + index + "< 0  or > max index=" + cellList3.size() );
            } else {
                if ( index < bound && index >= 0 ) {
                    cellList3.insert( cell, index );
                } else {
                    cellList3.add( cell );
                }
            }
        }
    }

    /**
     * Removes the first occurrence found by indexOf; an absent list or an unknown cell is logged
     * as an error and changes nothing.
     */
    private void removeCell( ElementCell cell ) {
        if ( parentLevel != 0 ) {
            ( (ExcelDocumentContext) getParent2() ).removeCell( cell );
        } else {
            if ( cellList3 == null ) {
                ReportLogger.logError( "empty cell container" );
                return;
            }
            int idx = cellList3.indexOf( cell );
            if ( idx == -1 ) {
                ReportLogger.logError( "cell not found" );
                return;
            }
            cellList3.remove( idx );
        }
    }

    /**
     * With start positions found, colStart comes from MPositions.lookup and colEnd falls back to
     * colStart when no end positions exist. Otherwise both come from the component's transient
     * state, which must be a FormatState or the cast throws.
     */
    private void setCellPositions( ElementCell cell, ReportComponent e ) {
        MPositions mx = findPositions( e, true );
        if ( mx != null ) {
            cell.colStart = MPositions.lookup( mx, curRow, curCol, columnOffset2 );
            mx = findPositions( e, false );
            cell.colEnd = mx == null ? cell.colStart : MPositions.lookup( mx, curRow, curCol, columnOffset2 );
        } else {
            FormatState state = (FormatState) e.transientState;
            cell.colStart = state.columnIndex;
            cell.colEnd = state.lastIndex;
        }
    }

    /**
     * Counts cells of the top-level list; 0 when no list exists yet.
     */
    private int getCellCount() {
        if ( parentLevel != 0 ) {
            return ( (ExcelDocumentContext) getParent2() ).getCellCount();
        }
        return cellList3 == null ? 0 : cellList3.size();
    }

    /**
     * Cuts the top-level list back to the given size; with no list it does nothing.
     */
    private void trimCells( int size ) {
        if ( parentLevel != 0 ) {
            ( (ExcelDocumentContext) getParent2() ).trimCells( size );
        } else if ( cellList3 != null ) {
            cellList3.setSize( size );
        }
    }

    /**
     * The renderer must be an ExcelDocumentContext, otherwise the cast throws.
     */
    final void prepareSubreport( ReportRenderer renderer, Subreport subreport ) {
        registerSubreport( (ExcelDocumentContext) renderer, subreport );
    }

    /**
     * Nested contexts first copy the parent's origin, so the result is relative to the top-level
     * origin; origin 500 and y 720 give 220.
     */
    private int toLocalY( int y ) {
        if ( parentLevel != 0 ) {
            localOriginY = ( (ExcelDocumentContext) getParent2() ).localOriginY;
        }
        return y - localOriginY;
    }

    /**
     * Maps every section of the target to the nearest visible section before and after it;
     * a hidden section maps to such a neighbour, or to itself if there is none.
     */
    private void copySections( ExcelDocumentContext target ) {
        target.visibleBefore = new SectionList( sections.size() );
        target.visibleAfter = new SectionList( sections.size() );
        Section lastSection = null;
        for ( int i = 0; i < target.sections.size(); i++ ) {
            Section current = target.sections.get( i );
            Section toPut;
            if ( !( current.isSuppress() && current.getSuppressFormula() == null ) && current.height != 0 ) {
                toPut = current;
                lastSection = current;
            } else {
                toPut = lastSection != null ? lastSection : current;
            }
            target.visibleBefore.add( toPut );
            // Filled with null first so that the backward pass can set each index; set takes the
            // value before the index.
            target.visibleAfter.add( null );
        }

        Section nextSection = null;
        for ( int i = target.sections.size() - 1; i >= 0; i-- ) {
            Section current = target.sections.get( i );
            Section toPut;
            if ( !( current.isSuppress() && current.getSuppressFormula() == null ) && current.height != 0 ) {
                toPut = current;
                nextSection = current;
            } else {
                toPut = nextSection != null ? nextSection : current;
            }
            target.visibleAfter.set( toPut, i );
        }
    }

    /**
     * Adds each section to the area's report context. When the area is suppressed without a
     * formula, each section is also marked suppressed with no formula, so copySections later
     * treats it as hidden.
     */
    private void collectAreaSections( Area area ) {
        for ( int i = 0; i < area.sections.length; i++ ) {
            Section section = area.sections[i];
            addSection( section, (ExcelDocumentContext) area.report );
            if ( area.isSuppress() && area.getSuppressFormula() == null ) {
                section.setSuppress( true );
                section.setSuppressFormula( null );
            }
        }
    }

    private static void addSection( Section section, ExcelDocumentContext output ) {
        if ( output.sections == null ) {
            output.sections = new SectionList();
        }
        output.sections.add( section );
    }

    final int getBodyWidth() {
        return bodyWidth;
    }

    final int getAvailableWidth() {
        return availableWidth;
    }

    /**
     * Compares the upper-cased name with ReportDefaults.fontFamilyNames and returns the fontNames
     * entry at the same index, so both arrays must line up; an unmatched name is returned
     * unchanged.
     */
    private static String normalizeName( String name ) {
        String fontName = name.toUpperCase();
        String[] normFontNames = ReportDefaults.fontFamilyNames;
        for ( int i = 0; i < normFontNames.length; i++ ) {
            if ( normFontNames[i].equals( fontName ) ) {
                return fontNames[i];
            }
        }
        return name;
    }

    /**
     * Nested contexts report the top-level sheet row count.
     */
    private int getRowCount() {
        if ( parentLevel != 0 ) {
            return ( (ExcelDocumentContext) getParent2() ).getRowCount();
        }
        return sheetRowCount;
    }

    final int getColumnCount() {
        return lastColumn + 1;
    }

    private static final void initCellTruncate() {
        cellTruncateDefault =
                !( "false".equals( ReportLogger.configProperties.getProperty( "xls.celltruncate", "true" ) ) );
    }

    /**
     * Only the exact strings "true" and "false" override the default; any other value, or a
     * missing property, keeps it. Any Throwable while reading is logged as a warning, and the
     * value already set stays in place.
     */
    private void loadCellTruncate() {
        cellTruncate = cellTruncateDefault;
        try {
            Properties p = getEngine().getUserProperties();
            if ( p != null ) {
                String val = p.getProperty( "celltruncate" );
                if ( val != null ) {
                    if ( "true".equals( val ) ) {
                        cellTruncate = true;
                    } else if ( "false".equals( val ) ) {
                        cellTruncate = false;
                    }
                }
            }
        } catch ( Throwable ex ) {
            ReportLogger.logWarning( "xls export : can't read user properties " + ex.getMessage() );
        }
    }

    final String getSheetName() {
        return sheetName;
    }

    /**
     * Creates a cell for the background and border of the component and appends it;
     * null if the component has neither.
     */
    private BGCell createBgCellAt( ReportComponent e, int rowsDelta ) {
        BGCell cell = null;
        int bg = e.evaluateBackColor( this );
        int fc = -1;
        int dp = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        int shadowOffset = 20;
        if ( e instanceof Element ) {
            Element ditem = (Element) e;
            fc = ditem.evalForeColor( this );
            dp = ditem.evalTopLineStyle( this );
            bottom = ditem.evalBottomLineStyle( this );
            left = ditem.evalLeftLineStyle( this );
            right = ditem.evalRightLineStyle( this );
            shadowOffset = ditem.evalShadowOffset( this );
        }
        if ( bg != -1 || ( ( fc != -1 ) && ( dp != 0 || bottom != 0 || left != 0 || right != 0 ) ) ) {
            cell = new BGCell( null, bg, -1, -1, rowsDelta, -1 );
            cell.adornment =
                    new BorderAdornment( left, dp, right, bottom, fc, false, shadowOffset );
        }
        if ( cell != null ) {
            setCellPositions( cell, e );
            cell.startRow = getOrCreateRow( rowsDelta, 1 );
            addCell( cell );
        }
        return cell;
    }

    /**
     * True only when the cache exists and holds exactly one entry.
     */
    private boolean hasOneSectionCell() {
        return cellCache != null && cellCache.size() == 1;
    }

    static int nextId() {
        return idCounter++;
    }

    /**
     * Static bridges that give the nested types access to this context's state; getCellRow ignores
     * the instance and delegates to computeCellRow.
     */
    static int getLocalY( ExcelDocumentContext _this, int _y ) {
        return _this.toLocalY( _y );
    }

    static LayoutCell[][] setCells2( ExcelDocumentContext _this, LayoutCell[][] _cells2 ) {
        _this.cells2 = _cells2;
        return _cells2;
    }

    static LayoutCell[][] getCells2( ExcelDocumentContext _this ) {
        return _this.cells2;
    }

    static int getLocalOriginY( ExcelDocumentContext _this ) {
        return _this.localOriginY;
    }

    static LayoutGrid[][] setBorderGrids( ExcelDocumentContext _this, LayoutGrid[][] _verticalGrids ) {
        _this.verticalGrids = _verticalGrids;
        return _verticalGrids;
    }

    static LayoutGrid[][] getBorderGrids( ExcelDocumentContext _this ) {
        return _this.verticalGrids;
    }

    static LayoutGrid[][] setBgGrids( ExcelDocumentContext _this, LayoutGrid[][] _horizontalGrids ) {
        _this.horizontalGrids = _horizontalGrids;
        return _horizontalGrids;
    }

    static LayoutGrid[][] getBgGrids( ExcelDocumentContext _this ) {
        return _this.horizontalGrids;
    }

    static int getCellRow( ExcelDocumentContext _this, int _startRow, int _colIndex ) {
        return computeCellRow( _startRow, _colIndex );
    }

    static int addFontRecord( ExcelDocumentContext _this, AbstractFontElement _e ) {
        return _this.addFontRecord( _e );
    }

    static int computeElementValue( ExcelDocumentContext _this, AbstractValueElement _r, int _value ) {
        return _this.computeElementValue( _r, _value );
    }

    /**
     * Working arrays for border lines along one span, plus first and last index and count
     * summaries and flags for vertical and horizontal lines.
     */
    final class BorderAdornmentArray {

        private int[ ] widths;
        private int[ ] indexes;
        private int[ ] spans;
        private int[ ] lastIndexes;
        private int firstIndex;
        private int lastIndex;
        private int firstCount;
        private int lastCount;
        private boolean hasVertical = false;
        private boolean hasHorizontal = false;
        private int count;

        /**
         * Reallocates only when the arrays are missing or too short, so they can be longer than
         * count; only the first count entries are reset (widths 0, indexes -1, spans 0,
         * lastIndexes -1), and readers must stop at getCount.
         */
        private void resetArrays( int count ) {
            if ( widths == null || widths.length < count ) {
                widths = new int[count];
                indexes = new int[count];
                spans = new int[count];
                lastIndexes = new int[count];
            }
            for ( int i = 0; i < count; i++ ) {
                widths[i] = 0;
                indexes[i] = -1;
                spans[i] = 0;
                lastIndexes[i] = -1;
            }
            this.count = count;
        }

        static void resetArrays( BorderAdornmentArray _this, int _count ) {
            _this.resetArrays( _count );
        }

        static boolean setVertical( BorderAdornmentArray _this, boolean _v ) {
            _this.hasVertical = _v;
            return _v;
        }

        static int[] getWidths( BorderAdornmentArray _this ) {
            return _this.widths;
        }

        static int[] getIndexes( BorderAdornmentArray _this ) {
            return _this.indexes;
        }

        static int[] getSpans( BorderAdornmentArray _this ) {
            return _this.spans;
        }

        static int[] getLastIndexes( BorderAdornmentArray _this ) {
            return _this.lastIndexes;
        }

        static int setCount( BorderAdornmentArray _this, int _count ) {
            _this.count = _count;
            return _count;
        }

        static boolean setHorizontal( BorderAdornmentArray _this, boolean _h ) {
            _this.hasHorizontal = _h;
            return _h;
        }

        static int setFirstIndex( BorderAdornmentArray _this, int firstIndex ) {
            _this.firstIndex = firstIndex;
            return firstIndex;
        }

        static int setLastIndex( BorderAdornmentArray _this, int lastIndex ) {
            _this.lastIndex = lastIndex;
            return lastIndex;
        }

        static int setFirstCount( BorderAdornmentArray _this, int _cx ) {
            _this.firstCount = _cx;
            return _cx;
        }

        static int getCount( BorderAdornmentArray _this ) {
            return _this.count;
        }

        static int setLastCount( BorderAdornmentArray _this, int _c2 ) {
            _this.lastCount = _c2;
            return _c2;
        }

        static int getFirstIndex( BorderAdornmentArray _this ) {
            return _this.firstIndex;
        }

        static int getLastIndex( BorderAdornmentArray _this ) {
            return _this.lastIndex;
        }

        static int getFirstCount( BorderAdornmentArray _this ) {
            return _this.firstCount;
        }

        static int getLastCount( BorderAdornmentArray _this ) {
            return _this.lastCount;
        }

        static boolean isVertical( BorderAdornmentArray _this ) {
            return _this.hasVertical;
        }

        static boolean isHorizontal( BorderAdornmentArray _this ) {
            return _this.hasHorizontal;
        }
    }

    /**
     * Grid slot state: span and index start at 0 and -1, count starts at 1, and flag marks the
     * slot as cleared. isValid needs a non-zero span and an index other than -1.
     */
    final class LayoutGrid {

        private int span = 0;
        private int index = -1;
        private int count = 1;
        private boolean flag = false; // true=cleared

        private void reset() {
            span = 0;
            index = -1;
            count = 1;
            flag = false;
        }

        private boolean isValid() {
            return span != 0 && index != -1;
        }

        static void reset( LayoutGrid _this ) {
            _this.reset();
        }

        static boolean isValid( LayoutGrid _this ) {
            return _this.isValid();
        }

        static int setSpan( LayoutGrid _this, int _span ) {
            _this.span = _span;
            return _span;
        }

        static int setIndex( LayoutGrid _this, int _index ) {
            _this.index = _index;
            return _index;
        }

        static boolean isFlag( LayoutGrid _this ) {
            return _this.flag;
        }

        static int getSpan( LayoutGrid _this ) {
            return _this.span;
        }

        static int getIndex( LayoutGrid _this ) {
            return _this.index;
        }

        static boolean setFlag( LayoutGrid _this, boolean _flag ) {
            _this.flag = _flag;
            return _flag;
        }

        static int getCount( LayoutGrid _this ) {
            return _this.count;
        }
    }

    /**
     * One entry per layout position: the cell placed there, whether it is merged or visible, and
     * its grid index, which starts at -1 for none.
     */
    final class LayoutCell {

        private ElementCell element;
        private boolean merged = false;
        private boolean visible = true;
        private int gridIndex = -1;

        private void reset() {
            element = null;
            merged = false;
            visible = true;
            gridIndex = -1;
        }

        static void reset( LayoutCell _this ) {
            _this.reset();
        }

        static ElementCell getElement( LayoutCell _this ) {
            return _this.element;
        }

        static boolean setVisible( LayoutCell _this, boolean _visible ) {
            _this.visible = _visible;
            return _visible;
        }

        static boolean setMerged( LayoutCell _this, boolean _merged ) {
            _this.merged = _merged;
            return _merged;
        }

        static ElementCell setElement( LayoutCell _this, ElementCell _element ) {
            _this.element = _element;
            return _element;
        }

        static int setGridIndex( LayoutCell _this, int _gridIndex ) {
            _this.gridIndex = _gridIndex;
            return _gridIndex;
        }

        static boolean isVisible( LayoutCell _this ) {
            return _this.visible;
        }

        static int getGridIndex( LayoutCell _this ) {
            return _this.gridIndex;
        }

        static boolean isMerged( LayoutCell _this ) {
            return _this.merged;
        }
    }

    /**
     * Cell of kind 1 carrying a value, its content type, a format, a hyperlink and a wrap flag;
     * the second constructor leaves wrapText at false.
     */
    final class VCell extends ElementCell {

        Object content;
        int contentType;
        int format;
        String hyperlinkUrl;
        int hyperlinkType;
        boolean wrapText;

        VCell( CellAttribute attr, Object content, int contentType, int f, int sx, int ex, int sy, int ey, int o,
                String url, int linkType, boolean wrapText ) {
            super( attr, sx, ex, sy, ey, o, 1 );
            this.content = content;
            this.contentType = contentType;
            this.format = f;
            this.hyperlinkUrl = url;
            this.hyperlinkType = linkType;
            this.wrapText = wrapText;
        }

        VCell( CellAttribute attr, Object content, int contentType, int f, int sx, int ex, int sy, SectionRow sy2,
                SectionRow ey2, String url, int linkType ) {
            super( attr, sx, ex, sy, sy2, ey2, 1 );
            this.content = content;
            this.contentType = contentType;
            this.format = f;
            this.hyperlinkUrl = url;
            this.hyperlinkType = linkType;
        }
    }

    /**
     * Cell of kind 3 for a drawn line; it has no attribute, stores its line width and starts out
     * visible.
     */
    final class LineCell extends ElementCell {

        private int lineWidth;
        private boolean visible = true;

        LineCell( int sx, int lw, int ex, int sy, SectionRow sy2, SectionRow ey2 ) {
            super( null, sx, ex, sy, sy2, ey2, 3 );
            lineWidth = lw;
        }

        static boolean setVisible( LineCell _this, boolean _visible ) {
            _this.visible = _visible;
            return _visible;
        }

        static boolean isVisible( LineCell _this ) {
            return _this.visible;
        }

        static int getLineWidth( LineCell _this ) {
            return _this.lineWidth;
        }
    }
}
