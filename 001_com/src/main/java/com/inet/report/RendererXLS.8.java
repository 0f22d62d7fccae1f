package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory
{
    private String textDistribution = "staticlayout"; // {"staticlayout", "mergecells", "linebreak"}

    /**
     * Width in twips per column in crosstabs with implicit columns. Value -1 means that no crosstabs exist.
     */
    private int crossTabCellWidth = -1;

    //Elemente in einem Abschnitt wurden in separaten Zeilen ausgegeben
    private boolean writeTextInSingleRow;
    //Rahmen wurden genauso in separaten Zeilen ausgegegeben
    private boolean writeAdornmentInSingleRow;
    //gespeicherte cached Schriften
    private IntList fontsList;

    //XLS Dokument
    private XLSBiffDoc biff;

    //akkumlierter Text eines Elements
    private StringBuilder textsBuffer;

    //reference Y der aktuellen Elemente
    private int elem_y;
    //date aller aktuellen Zeilen
    private ObjectList pageRows = null;

    /**
     * the array of all y-coordinates in the whole page
     */
    private IntList yposs;
    //aktuelle Hintergrundfarbe
    private transient int currBackgroundColor;
    // wenn wahr - gespeicherter Text hat spezialen Wert (@STATIC:), muss um Index erweitert werden
    transient boolean useStaticString;
    //aktuelle Text Ausrichtung
    private transient int paragraphAlignment = 0;
    /** {@code true} if the top line of an text element should be writen. {@code false} if not*/
    private transient boolean writeTopLine;
    //maximale Hohe einer Zeile
    private transient int currRowHeight;
    //Elementhöhe (ist kann größer als die maximale Zeilenhöhe sein)
    private transient int currElemHeight;
    //Index auf Spalte, wo das aktuelle Elem startet
    private transient int cellXLSidx;
    //Index auf Spalte, wo das aktuelle Elem endet
    private transient int cellXLSidx2;
    //aktueller Zelltyp (String oder numerischer Wert)
    private transient int cellType;
    //Flag um Zeilenumbrüchen zu erkennen
    private transient boolean isOnlyLineBreak;
    //Anzahl der Zeilen in einem Element
    private transient int internalRowCount;

    // Arrays aller Texts einer Zeile in einem Element
    private StringList textsList = new StringList();

    // Höhe einzelner Zeilen in einem Element
    private List<Integer> elemRowHeights = new ArrayList<Integer>();

    //aktuelle Zeile
    private transient int currY;
    //buffer of all sectionRow
    private ObjectList sectionRows;

    //Mindest x-Wert des aktuellen Abschnitts, 255 als Start-Höchstwert.
    private int xiMinInSection = 255;
    /** Layout cells of the current section, each one may refer to the element cell it belongs to. */
    private transient LayoutCell[][] layoutCells;
    /** This array contains information about the top grids of a layout.
     */
    private transient LayoutGrid[][] layoutGridsTop;
    /** This array contains information about the left lines of a layout.
     */
    private transient LayoutGrid[][] layoutGridsLeft;

    /** Class which initialize informations about border lines around the elements*/
    private transient BorderAdornment currentBorderAdornment;

    // width of the last calculated area
    private int areaWidth;
    // height of the last calculated area
    private int areaHeight;


    /**
     * Cell attributes, needed to get appropriate client data and font index
     */
    class CellAttribute
    {
        // stored rotation of the cell
        private int rotation;
        // stored halign of the cell
        private int halign;

        /**
         * Starts false and is set after construction, in saveTextCellContent.
         */
        private boolean wrap;
        // stored font-ID
        private int fontID;
        // stored format-ID of the cell
        private int formatID;

        // constructor, sets the cell parameters and retreives the font and format ID
        CellAttribute(AbstractFontElement font, int valueType, int halign, int formatID)
        {
            this.rotation = TextPropertiesUtils.evalTextRotation((TextProperties) font);
            this.halign = halign;
            this.fontID = getFontID( font);
            // Value type 11 gets format 0 without calling getFormatID; any other type requires
            // font to be an AbstractValueElement. font must also implement TextProperties.
            this.formatID = valueType == 11 ? 0 : getFormatID( (AbstractValueElement) font, valueType, formatID);
        }

        CellAttribute(int halign, int rotation, int fontID, int formatID)
        {
            this.rotation = rotation;
            this.halign = halign;
            this.fontID = fontID;
            this.formatID = formatID;
        }


    } // class CellAttribute


    /**
     * pseudo client data for fills/borders
     */
    class LineCell extends ElementCell
    {
        private int lineStyleXLS;
        private boolean isVertical = true;

        LineCell(int lineColor,
                 int lineStyleXLS,
                 int left,
                 int right,
                 SectionRow top,
                 SectionRow bottom)
        {
            super(null, lineColor, left, right, top, bottom, 3, null, false);
            this.lineStyleXLS = lineStyleXLS;
        }

    } // class LineCell


    /**
     * A cell in the layout grid. It may refer to the element cell it belongs to; several layout cells may refer to the same element cell.
     */

    static class LayoutCell
    {
        // cell is part of this element
        private ElementCell ref;
        // is cell connected to left neighbour cell
        private boolean connected;
        // background color of the cell, -1 if not set
        private int bgColorVal;

        //the list of ElementCell who refer to the same object
        private ArrayList<VCell> imageRefs;

        private boolean isMainCell = false;

        LayoutCell()
        {
            this.connected = true;
            this.bgColorVal = -1;
        }

        /**
         * Reset the object from pool
         */
        private void refresh()
        {
            // Restores the constructor state so a pooled instance carries nothing over from its
            // previous use.
            ref = null;
            isMainCell = false;
            connected = true;
            bgColorVal = -1;
            imageRefs = null;
        }

    } // Class LayoutCell


    /**
     * Contains line information to be stored and whether it was already set.
     */
    static class LayoutGrid
    {
        private int lineStyle = 0;
        private int lineColor = -1;
        private int lineWidth = 1;

        private boolean isLineFromLeftOrTopCell_SetAlready = false;


        /**
         * Reset the object from pool
         */
        private void refresh()
        {
            lineStyle = 0;
            lineColor = -1;
            lineWidth = 1;
            isLineFromLeftOrTopCell_SetAlready = false;
        }

        /**
         * return <code>true</code> if the line and color attribute are set
         * @return <code>true</code> if the line and color attribute are set
         */
        private boolean isLineSet()
        {
            // A line counts only when both style and color are set; a style without a color is not
            // a set line.
            return lineStyle != 0 && lineColor != -1;
        }

    } // class LayoutGrid


    /**
     * insert cell to the line
     * @param rowIndex index of the row
     * @param content cell to insert
     */
    private void insertCellInPageRow( int rowIndex, XLSCellContent content )
    {
        // Each page row holds a singly linked list of cells sorted by ascending colind, headed by
        // the entry stored in pageRows.
        XLSCellContent listElement = (XLSCellContent)pageRows.elementAt( rowIndex );
        if ( listElement == null )
        {
            pageRows.setElementAt( content, rowIndex );
        }
        else
        {
            XLSCellContent prev = null;
            // A variableHeight flag on the old head must survive when a new head is put in front
            // of it.
            boolean isPrevWithHeight = listElement.variableHeight;

            for ( ; ; ) //linear seach for insert place
            {
                if(content.colind < listElement.colind)
                {
                    if (prev == null)
                    {//begin eines neuen Stacks
                        pageRows.setElementAt(content, rowIndex);
                        if (isPrevWithHeight)
                        {
                            content.variableHeight = true;
                        }
                    }
                    else
                    {
                        prev.next = content;
                        // A variableHeight flag on an inserted cell is also passed to its
                        // predecessor.
                        if (content.variableHeight)
                        {
                            prev.variableHeight = true;
                        }
                    }
                    content.next = listElement;
                    break;
                }
                else if ( content.colind == listElement.colind ) //Pic Reuse
                {
                    // A duplicate column keeps the cell already in the list. Only image content
                    // (value type -1731) is recorded there as a further reference; any other
                    // duplicate is dropped.
                    if(content.getValueType() == -1731)
                    {//Already added, just track the other refernces
                        listElement.addImageCell(content);
                    }
                    break;
                }
                else
                {
                    prev = listElement;
                    listElement = listElement.next;
                }
                if ( listElement == null )
                {//end of stack
                    // prev is not null here, since listElement only becomes null after advancing
                    // past prev.
                    prev.next = content;
                    break;
                }
            }

        }
    } // insertCellInPageRow()

    /**
     * Collects the top and bottom lines of a cell range and marks them as already defined.
     * @param scanRowIndex int
     * @param scanColIndex int
     * @param numberOfCells int
     * @param rowSpan int
     * @return BorderAdornmentArray
     */
    private BorderAdornmentArray getMainAdornmentArray( int scanRowIndex,
                                                        int scanColIndex,
                                                        int numberOfCells,
                                                        int rowSpan )
    {
        BorderAdornmentArray arr = new BorderAdornmentArray();
        arr.init( numberOfCells );
        arr.topRow = true;

        for ( int i = 0; i < numberOfCells; i++ )
        {
            arr.topLineStyle[i] = getTopStyle( scanRowIndex, scanColIndex + i );
            arr.topLineColor[i] = getTopColor( scanRowIndex, scanColIndex + i );
            // Marks each shared top and bottom grid line as already taken by this range.
            setTopLineAlreadyDefined( scanRowIndex, scanColIndex + i );

            // The bottom line of the range is the top line of the grid row just below it, at
            // scanRowIndex + rowSpan, so layoutGridsTop must have that row.
            arr.bottomLineStyle[i] = getTopStyle( scanRowIndex + rowSpan, scanColIndex + i );
            arr.bottomLineColor[i] = getTopColor( scanRowIndex + rowSpan, scanColIndex + i );
            setTopLineAlreadyDefined( scanRowIndex + rowSpan, scanColIndex + i );

            arr.numberOfCells = numberOfCells;
        }

        return arr;
    } // getMainAdornmentArray()


    /**
     * set both y1 lines and both x1 line (top, bottom, left, right) as already set
     * @param row
     * @param col
     */
    private void setLinesAlreadySet( int row, int col )
    {
        // Reads row + 1 and col + 1, so layoutGridsTop needs one row more and layoutGridsLeft one
        // column more than the cell grid.
        if (layoutGridsTop[row][col] != null)
        {
            layoutGridsTop[row][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
        if (layoutGridsTop[row + 1][col] != null)
        {
            layoutGridsTop[row + 1][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
        if (layoutGridsLeft[row][col] != null)
        {
            layoutGridsLeft[row][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
        if (layoutGridsLeft[row][col + 1] != null)
        {
            layoutGridsLeft[row][col + 1].isLineFromLeftOrTopCell_SetAlready = true;
        }
    } // setLinesAlreadySet()


    /**
     * Find the rectangle with the most area to be drawn starting with the passed cell index.
     * @param cell
     * @param horizontalRepeat
     * @param leftGrids - the grids to be respected - can be null
     * @param topGrids - the grids to be respected - can be null
     * @return the found rectangle, or {@code null} if none was found
     */
    private Rectangle getMaxLayoutRectangle( ElementCell cell,
                                             boolean horizontalRepeat,
                                             boolean verticalRepeat,
                                             LayoutGrid[][] leftGrids,
                                             LayoutGrid[][] topGrids )
    {
        Rectangle resultArea = null;
        int maxArea = 0;
        int startIndex = getLayoutColumnIndex( cell.colind1 );
        int endIndex = getLayoutColumnIndex( cell.colind2 );

        // try each position as possible start of the area, starting with the top,left position of the cell
        for ( int colIndex = startIndex; colIndex < endIndex; colIndex++ )
        {
            for ( int rowIndex = cell.rowind1; rowIndex < cell.rowind2; rowIndex++ )
            {
                LayoutCell layoutCell = layoutCells[rowIndex][colIndex];
                // Only positions owned by this cell or by an image cell can start the rectangle.
                if ( cell != layoutCell.ref && !isImageCell( layoutCell.ref ) )
                {
                    // there is another cell in the position, try next position
                    continue;
                }
                int candidateArea = calculateMaxArea( cell, rowIndex, colIndex, cell.rowind2 - 1, endIndex - 1, leftGrids, topGrids );
                // Strict > keeps the first start found on ties, scanning columns left to right
                // and, within a column, rows top to bottom. areaWidth and areaHeight must be
                // copied here, before the next calculateMaxArea call overwrites them.
                if ( candidateArea > maxArea )
                {
                    // set the new rectangle to return result
                    if ( resultArea == null )
                    {
                        resultArea = new Rectangle();
                    }
                    maxArea = candidateArea;
                    resultArea.x = colIndex;
                    resultArea.y = rowIndex;
                    resultArea.width = areaWidth;
                    resultArea.height = areaHeight;
                }
            }
        }
        // Null when every start position yields area 0. The rectangle holds layout indices: x is
        // the column, y the row, width a column count, height a row count.
        return resultArea;
    } // getMaxLayoutRectangle()


    /**
     * Calculate for each row from startRowIndex to lastRowIndex the number of cells to be written with the element.
     * Return the row with the largest area (width*height) for the first startRowIndex, update areaWidth and areaHeight.
     * @param cell Element
     * @param startRowIndex
     * @param startColIndex
     * @param lastRowIndex
     * @param lastColIndex
     * @param leftGrids - the grids to be respected - can be null
     * @param topGrids - the grids to be respected - can be null
     * @return the maximum area
     */
    private int calculateMaxArea( ElementCell cell,
                                  int startRowIndex,
                                  int startColIndex,
                                  int lastRowIndex,
                                  int lastColIndex,
                                  LayoutGrid[][] leftGrids,
                                  LayoutGrid[][] topGrids )
    {
        int maxArea = 0;

        // areaWidth and areaHeight are outputs counted in columns and rows. They stay 0 when no
        // positive area is found.
        areaWidth = 0;
        areaHeight = 0;
        // fill array with possible width of each row, starting from startColIndex
        int[] widths = new int[lastRowIndex - startRowIndex + 1];
        // walk through each row for possible the match
        for ( int rowIndex = startRowIndex; rowIndex <= lastRowIndex; rowIndex++ )
        {
            // walk through each column for possible the match until the first not matching or the last column was reached
            int colIndex;
            for ( colIndex = startColIndex; colIndex <= lastColIndex; colIndex++ )
            {
                // A row's width ends at the first column owned by another element (image cells
                // excepted), or at an internal grid line: a set top line below the start row or a
                // set left line right of the start column. A set line therefore splits the element
                // into separate rectangles.
                if ( cell != layoutCells[rowIndex][colIndex].ref && !isImageCell( layoutCells[rowIndex][colIndex].ref ) )
                {
                    // there is another cell in the position, stop the search
                    break;
                }
                else if ( rowIndex != startRowIndex && topGrids != null && topGrids[rowIndex][colIndex] != null
                    && topGrids[rowIndex][colIndex].isLineSet() )
                {
                    // top line is set in not start row
                    break;
                }
                else if ( colIndex != startColIndex && leftGrids != null && leftGrids[rowIndex][colIndex] != null
                    && leftGrids[rowIndex][colIndex].isLineSet() )
                {
                    // left line is set in not start column
                    break;
                }
            }
            widths[rowIndex - startRowIndex] = colIndex - startColIndex;
        }
        // Each row's width is clamped to the narrowest width of the rows above it, so any run of
        // rows from the start row forms a full rectangle. Example: widths [3, 4, 2, 3] become [3,
        // 3, 2, 2]. A zero width in the first row forces every width to zero and the result to 0.
        int startWidth = widths[0];
        // set each width smaller or equal to the previous one
        for ( int rowIndex = 1; rowIndex <= lastRowIndex - startRowIndex; rowIndex++ )
        {
            if ( widths[rowIndex] > startWidth )
            {
                widths[rowIndex] = startWidth;
            }
            else
            {
                startWidth = widths[rowIndex];
            }
        }
        int startRowY = yposs.elementAt( startRowIndex );
        int startColX = getXPosition( startColIndex );
        // now calculate the area for each row and return the maximum
        for ( int rowIndex = startRowIndex; rowIndex <= lastRowIndex; rowIndex++ )
        {
            // sectionRows must hold an entry after every scanned row, since the height below reads
            // the y of the next row; otherwise the error is logged and rendering aborts.
            if ( sectionRows.size() <= rowIndex + 1 )
            {
                BaseUtils.error( "invalid size: " + sectionRows.size() + " <= " + (rowIndex + 1) );
                throw new RuntimeException( "invalid size..." );
            }
            int height = yposs.elementAt( rowIndex + 1 ) - startRowY;
            // Area is measured in page units, not cells: the x span of the clamped width times the
            // y span from the start row to the bottom of this row. Example: x positions 0, 500,
            // 900 and width 2 give 900; with height 300 the area is 270000. Strict > keeps the
            // shorter height on ties.
            int area = (getXPosition( startColIndex + widths[rowIndex - startRowIndex] ) - startColX) * height;
            if ( area > maxArea )
            {
                maxArea = area;
                areaWidth = widths[rowIndex - startRowIndex];
                areaHeight = rowIndex + 1 - startRowIndex;
                // set the result area also in the parent renderer
                if ( id != 0 )
                {
                    // When id is nonzero, getParent() must return a RendererXLS or this cast
                    // fails.
                    RendererXLS xlsRenderer = (RendererXLS)getParent();
                    xlsRenderer.areaWidth = this.areaWidth;
                    xlsRenderer.areaHeight = this.areaHeight;
                }
            }
        }
        return maxArea;
    } // calculateMaxArea()


    private int getXPosition( int xi )
    {
        // xi is relative to the current section; adding xiMinInSection turns it into an index into
        // getXposs().
        xi += xiMinInSection; //in gespeicherte Sectionposition umrechnen
        int sectionCount = getXposs().size() - 1;

        // Columns past the last known x position are extrapolated with crossTabCellWidth per extra
        // column. Example: 11 positions (last index 10), xiMinInSection 2 and xi 10 give index 12,
        // so the result is xposs[10] + 2 * crossTabCellWidth.
        if ( xi > sectionCount ) //Crosstab Daten liegen außerhalb des bestimmten Template Bereichs
        {
            return getXposs().elementAt( sectionCount ) + crossTabCellWidth * (xi - sectionCount);
        }

        return getXposs().elementAt( xi );
    }


    static class BorderAdornmentArray
    {
        private boolean topRow = false; //wird bei Top-, bzw. Bottomrahmen gesetzt
        private boolean bottomRow = false;

        private int numberOfCells;

        private int[] topLineStyle;
        private int[] topLineColor;

        private int[] bottomLineStyle;
        private int[] bottomLineColor;

        private int leftLineStyle;
        private int leftLineColor;

        private int rightLineStyle;
        private int rightLineColor;


        private void init( int numCells )
        {
            // The four arrays are reused when long enough and share one length, so they may be
            // longer than numberOfCells; loops must stop at numberOfCells, not at the array
            // length.
            if ( topLineStyle == null || topLineStyle.length < numCells )
            {
                topLineStyle = new int[numCells];
                topLineColor = new int[numCells];
                bottomLineStyle = new int[numCells];
                bottomLineColor = new int[numCells];
            }

            // Only the entries in use are reset to no line (style 0, color -1).
            for ( int i = 0; i < numCells; i++ )
            {
                topLineStyle[i] = 0;
                topLineColor[i] = -1;
                bottomLineStyle[i] = 0;
                bottomLineColor[i] = -1;
            }
            numberOfCells = numCells;
        }

    } // class BorderAdornmentArray


    /**
     * Trag die Border in XF format ein. Das Format ohne Schrift
     * @param borderAdornm the border lines
     * @param backColor the background color, -1 if none
     * @return int
     * XF format number kann dann in richtigem Cell format Record verwendet werden.
     */
    private int getFormatForLayoutCell( BorderAdornment borderAdornm,
                                        int backColor )
    {
        // Layout cells carry no text, so font and number format stay at index 0.
        int fontIndex = 0; //default
        int formatindex = 0; //default
        int cellProtection = 1;
        int alignword = 0;
        int indentlevel = 0;
        int value_soll = -1;
        int value_ist = 0;
        // The background flag is 1 only when a background color is given.
        int colorExistFlag = backColor != -1 ? 1 : 0;

        int background = biff.getBgWord( backColor, -1, false );

        return getXF_ID( fontIndex,
            formatindex,
            cellProtection,
            alignword,
            indentlevel,
            ExcelXF.getBorderStylesWord( borderAdornm.leftLineStyleValue,
                borderAdornm.rightLineStyleValue,
                borderAdornm.topLineStyleValue,
                borderAdornm.bottomLineStyleValue ),
            biff.getLeftRightColorWord( borderAdornm.leftColorVal,
                borderAdornm.rightColorVal,
                false,
                false ),
            biff.getTopBottomColorDoubleWord( borderAdornm.topColorVal,
                borderAdornm.bottomColorVal,
                value_soll,
                value_ist,
                colorExistFlag ),
            background );
    } // getFormatForLayoutCell()


    private int[] getFormatArrayForConnectedCells( BorderAdornmentArray borderAdornmentArray, CellAttribute cellAttrib, int backColor )
    {
        // A null cellAttrib gives font 0, format 0, alignment 0, no rotation and no wrap.
        return getFormatArrayForConnectedCells( borderAdornmentArray, cellAttrib != null ? cellAttrib.fontID : 0, cellAttrib != null
            ? cellAttrib.formatID : 0, cellAttrib != null ? cellAttrib.halign : 0, cellAttrib != null ? cellAttrib.rotation : 0,
            cellAttrib != null ? cellAttrib.wrap : false, backColor );
    }

    /**
     * Merge border definitions und anderen Attributen und speichere als XF, gib die XF IDs zurück.
     * @param borderAdornmentArray the border lines of the cells
     * @param fontIndex
     * @param formatindex
     * @param alignment
     * @param rotation
     * @param wrap
     * @param backColor the background color, -1 if none
     * @return int[]
     */
    private int[] getFormatArrayForConnectedCells( BorderAdornmentArray borderAdornmentArray,
                                                   int fontIndex,
                                                   int formatindex,
                                                   int alignment,
                                                   int rotation,
                                                   boolean wrap,
                                                   int backColor )
    {
        // One XF ID per cell; cells with identical attributes share an ID through getXF_ID.
        int[] xfArray = new int[borderAdornmentArray.numberOfCells];
        int cellProtection = 1;
        int background = biff.getBgWord( backColor, -1, false );
        int alignword = ExcelXF.getAlignmentWordLineBox( alignment, 0, rotation, wrap );
        int indentlevel = ExcelXF.getIndentWordDefault();
        int colorExistFlag = backColor != -1 ? 1 : 0;

        for ( int i = 0; i < borderAdornmentArray.numberOfCells; i++ )
        {
            int leftLineStyle = 0;
            int leftLineColor = -1;

            int rightLineStyle = 0;
            int rightLineColor = -1;

            int topLineStyle = 0;
            int topLineColor = -1;

            int bottomLineStyle = 0;
            int bottomLineColor = -1;

            boolean isFill = false;
            int value_soll = -1;
            int value_ist = 0;
            boolean diag_ist = false;

            // The left line goes only on the first cell and the right line only on the last, so a
            // connected run shows one outer frame without lines between its cells.
            if ( i == 0 )
            {
                leftLineStyle = borderAdornmentArray.leftLineStyle;
                leftLineColor = borderAdornmentArray.leftLineColor;
            }

            if ( i == borderAdornmentArray.numberOfCells - 1 )
            {
                rightLineStyle = borderAdornmentArray.rightLineStyle;
                rightLineColor = borderAdornmentArray.rightLineColor;
            }

            // Top and bottom lines are taken from the arrays only when topRow or bottomRow is set.
            if ( borderAdornmentArray.topRow )
            {
                topLineStyle = borderAdornmentArray.topLineStyle[i];
                topLineColor = borderAdornmentArray.topLineColor[i];
            }

            if ( borderAdornmentArray.bottomRow )
            {
                bottomLineStyle = borderAdornmentArray.bottomLineStyle[i];
                bottomLineColor = borderAdornmentArray.bottomLineColor[i];
            }

            xfArray[i] = getXF_ID( fontIndex, formatindex, cellProtection, alignword, indentlevel, ExcelXF.getBorderStylesWord( leftLineStyle,
                rightLineStyle, topLineStyle, bottomLineStyle ), biff.getLeftRightColorWord( leftLineColor, rightLineColor, isFill,
                diag_ist ), biff.getTopBottomColorDoubleWord( topLineColor, bottomLineColor, value_soll, value_ist, colorExistFlag ),
                background );
        }
        return xfArray;
    } // getFormatArrayForConnectedCells()


    /**
     * Trage die Parametern an entsprechende Stelle in XF Array.
     * @return XF-ID (ab 15) für den Cell format Record.
     * Der Aufrufer muß  XF + ID als Zellattribute einfügen.
     */
    private int getXF_ID( int fontIndex,
                          int formatindex,
                          int cellProtection,
                          int alignword,
                          int indentlevel,
                          int borderstyle_left_right_top_bottom,
                          int leftRightColorDoubleWord,
                          int topBottomColorDoubleWord,
                          int backcolorEtc )
    {
        ObjectList xfArray = getXFs();
        // Linear search: any request identical in all nine values reuses the existing XF entry
        // instead of adding a new one.
        for ( int i = 0; i < xfArray.size(); i++ )
        {
            boolean same = ( (ExcelXF)xfArray.elementAt( i ) ).have( fontIndex, formatindex, cellProtection, alignword, indentlevel,
                borderstyle_left_right_top_bottom, leftRightColorDoubleWord, topBottomColorDoubleWord, backcolorEtc );
            if ( same )
            {
                // IDs are the list index plus 15, so the first entry in getXFs() is ID 15. New
                // entries are appended at the end, which keeps earlier IDs unchanged.
                return i + 15; //gefunden
            }
        }

        //Einfügen, wenn nicht gefunden
        ExcelXF newxf = new ExcelXF( fontIndex, formatindex, cellProtection, alignword, indentlevel, borderstyle_left_right_top_bottom,
            leftRightColorDoubleWord, topBottomColorDoubleWord, backcolorEtc );

        xfArray.addElement( newxf );

        // letzter Index in der Liste plus 15 = Index im XF Feld
        return ( xfArray.size() - 1 ) + 15;
    } // getXF_ID()


    /**
     * Implementation of border adornments.
     */
    private void saveBorder( BorderAdornment borderAdornm,
                             int cellXLSidx,
                             int cellXLSidx2,
                             SectionRow top,
                             SectionRow bottom,
                             boolean variableHeight )
    {
        // Requests all four sides; a one-row element therefore keeps its bottom line but not its
        // top line.
        saveBorders( borderAdornm, cellXLSidx, cellXLSidx2, top, bottom, variableHeight, true, true, false );
    }


    /**
     * Implementation of border adornments, optionally without top and bottom borders.
     */
    private void saveBorders( BorderAdornment borderAdornm,
                              int cellXLSidx,
                              int cellXLSidx2,
                              SectionRow top,
                              SectionRow bottom,
                              boolean variableHeight,
                              boolean drawTop,
                              boolean drawBottom,
                              boolean isCrossRowBorder )
    {
        if ( borderAdornm == null )
        {
            return;
        }

        boolean onlyOneRow = top == bottom;

        // cross row borders are stored with priority 1, all other borders with priority 2
        int borderPriority = 2;
        // Cross-row borders are passed to saveVCell with priority 1, all other borders with
        // priority 2.
        if ( isCrossRowBorder )
        {
            borderPriority = 1;
        }

        //top
        if ( drawTop && ( !drawBottom || !onlyOneRow ) && borderAdornm.topLineStyleValue != 0 )
        {
            LineCell cliData = new LineCell( borderAdornm.topColorVal, borderAdornm.getTopLineStyleXLS(), cellXLSidx, cellXLSidx2, top,
                top );
            cliData.isVertical = false;
            cliData.variableHeight = variableHeight;
            saveVCell( cliData, borderPriority );
        }

        // Vertical lines are stored only for elements spanning more than one row.
        if ( !onlyOneRow ) //left oder right
        {
            //left
            if ( borderAdornm.leftLineStyleValue != 0 )
            {
                // The left line occupies column cellXLSidx and the right line column cellXLSidx2,
                // each spanning all rows from top to bottom.
                LineCell cliData = new LineCell( borderAdornm.leftColorVal, borderAdornm.getLeftLineStyleXLS(), cellXLSidx, cellXLSidx,
                    top, bottom );
                cliData.isVertical = true;
                cliData.variableHeight = variableHeight;
                saveVCell( cliData, borderPriority );
            }

            //right
            if ( borderAdornm.rightLineStyleValue != 0 )
            {
                LineCell cliData = new LineCell( borderAdornm.rightColorVal, borderAdornm.getRightLineStyleXLS(), cellXLSidx2, cellXLSidx2,
                    top, bottom );
                cliData.isVertical = true;
                cliData.variableHeight = variableHeight;
                saveVCell( cliData, borderPriority );
            }
        }

        //bottom
        if ( drawBottom && borderAdornm.bottomLineStyleValue != 0 )
        {
            LineCell cliData = new LineCell( borderAdornm.bottomColorVal, borderAdornm.getBottomLineStyleXLS(), cellXLSidx, cellXLSidx2,
                bottom, bottom );
            cliData.isVertical = false;
            cliData.variableHeight = variableHeight;
            saveVCell( cliData, borderPriority );
        }

    } // saveBorders()


    /**
     * Implementation of border adornments for several rows.
     * @param cell
     */
    private void saveBorder( ElementCell cell )
    {
        BorderAdornment borderAdornm = cell.borderAdornm;
        if ( borderAdornm != null )
        {
            saveBorder( borderAdornm, cell.colind1, cell.colind2, cell.top, cell.bottom, cell.variableHeight );
        }
    } // saveBorder()


    /**
     * Get the left line style for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getLeftStyle( int row, int col )
    {
        int lineStyle = 0;
        if ( layoutGridsLeft[row][col] != null )
        {
            lineStyle = layoutGridsLeft[row][col].lineStyle;
        }
        return lineStyle;
    } // getLeftStyle()


    /**
     * Get the left line color for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getLeftColor( int row, int col )
    {
        int lineColor = -1;
        if ( layoutGridsLeft[row][col] != null )
        {
            lineColor = layoutGridsLeft[row][col].lineColor;
        }
        return lineColor;
    } // getLeftColor()


    /**
     * Get the left line width at this grid position
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getLeftLineWidth( int row, int col )
    {
        // With no grid entry the getters return style 0, color -1 and width 0; width 0 differs
        // from the default width 1 of an existing LayoutGrid.
        int lineWidth = 0;
        if ( layoutGridsLeft[row][col] != null )
        {
            lineWidth = layoutGridsLeft[row][col].lineWidth;
        }
        return lineWidth;
    } // getLeftLineWidth()


    /**
     * Get the top line style for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getTopStyle( int row, int col )
    {
        int lineStyle = 0;
        if ( layoutGridsTop[row][col] != null )
        {
            lineStyle = layoutGridsTop[row][col].lineStyle;
        }
        return lineStyle;
    } // getTopStyle()


    /**
     * Get the top line color for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getTopColor( int row, int col )
    {
        int lineColor = -1;
        if ( layoutGridsTop[row][col] != null )
        {
            lineColor = layoutGridsTop[row][col].lineColor;
        }
        return lineColor;
    } // getTopColor()


    /**
     * Get the top line width for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getTopLineWidth( int row, int col )
    {
        int lineWidth = 0;
        if ( layoutGridsTop[row][col] != null )
        {
            lineWidth = layoutGridsTop[row][col].lineWidth;
        }
        return lineWidth;
    } // getTopLineWidth()


    private void setTopLineAlreadyDefined( int row, int col )
    {
        if ( layoutGridsTop[row][col] != null )
        {
            layoutGridsTop[row][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
    }


    private void setLeftLineAlreadyDefined( int row, int col )
    {
        if ( layoutGridsLeft[row][col] != null )
        {
            layoutGridsLeft[row][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
    }


    /**
     * copy text elements to pageRows
     * @param currFontIndex
     * @param notLastLine
     */
    @SuppressWarnings( "resource" )
    private void saveTextCellContent( int currFontIndex, boolean notLastLine )
    {
        int staticStrIdx = 0;
        String sz = null;
        Object richStr = null;

        // Default format for plain text; in static-string mode getTextFormat replaces it.
        int currFormat = 49;

        if ( useStaticString )
        {
            // An empty line produces no cell and no border.
            if ( textsList.size() == 0 )
            {
                return;
            }

            //Just saving this one String
            IntList fontList = fontsList.size() == 0 ? null : fontsList;
            // An empty font list is passed as null.
            staticStrIdx = saveStaticTexts( textsList, fontList, false );
            currFormat = getTextFormat( textsList );
        }
        else
        {
            if ( textsBuffer.length() == 0 )
            {
                return;
            }

            // set output string
            sz = textsBuffer.toString();
        }

        CellAttribute cellAttr = new CellAttribute( paragraphAlignment, TextPropertiesUtils.evalTextRotation( (TextProperties)getCurrentElement() ),
            currFontIndex, currFormat );

        int realRowHeightForCurrLine = currRowHeight;
        int rowHeightOfWholeElem = realRowHeightForCurrLine;
        // Any textDistribution other than mergecells or linebreak is handled like staticlayout: no
        // wrap and no stretching by the summed row heights.
        if ( "mergecells".equals( textDistribution ) )
        {
            int elemShapeRowHeight = 0;
            if ( elemRowHeights != null )
            {
                for ( int i = 0; i < elemRowHeights.size(); i++ )
                {
                    elemShapeRowHeight += elemRowHeights.get( i );
                }
                // In mergecells mode the element's row heights are summed; a sum over 255 puts the
                // whole element height into this one row. Example: heights 200 and 120 give 320,
                // so this row is 320 high. Several internal rows alone only switch wrapping on.
                if ( elemShapeRowHeight > 255 || internalRowCount > 1 )
                {
                    if ( elemShapeRowHeight > 255 )
                    {
                        realRowHeightForCurrLine = elemShapeRowHeight; //alles in dieser Zeile verbreiten
                        rowHeightOfWholeElem = realRowHeightForCurrLine;
                    }
                    cellAttr.wrap = true; // wrap the last line
                }
            }
        }
        else if ( "linebreak".equals( textDistribution ) )
        {
            cellAttr.wrap = true;
        }
        if ( notLastLine )
        {
            // Except on the last line, the row is stretched to reach the bottom of the element.
            // Example: elem_y 1000, element height 600 and currY 1200 give 400, used if larger
            // than the row height.
            int height = elem_y + getCurrentElement().getHeight() - currY;
            if ( height > realRowHeightForCurrLine )
            {
                realRowHeightForCurrLine = height;
            }
        }

        int cellXLSidx2_curr = this.cellXLSidx2;

        // customData must be an ExcelCustomData; both cells of a line use its hyperlink flag.
        ExcelCustomData cliData = (ExcelCustomData)getCurrentElement().customData;

        VCell cell = new VCell( cellAttr, sz, cellType, staticStrIdx, currBackgroundColor, cellXLSidx, cellXLSidx2_curr, currY,
            realRowHeightForCurrLine, GeneralPropertiesUtils.evalHyperlinkURL( getCurrentElement() ), cliData.isHyperlinkAbsolute(), false );

        if ( writeTextInSingleRow && writeAdornmentInSingleRow )
        {
            // single rows: for these element types the next row becomes the bottom row
            switch ( getCurrentElement().type )
            {
                case 35:
                case 36:
                    cell.setNextRowAsBottomRow( true );
                    break;
            }
        }
        // Called before saveVCell and before cell.top and cell.bottom are read for the border
        // below.
        setVCellRowsInSection( cell );
        saveVCell( cell, 2 ); //Rahmen nach Eintragen der Daten
        // Records currRowHeight, not the stretched height of this cell.
        cell.setFontHeight( this.currRowHeight ); // Fonthoehe speichern
        // Only a merged height above 255 is stored; smaller heights are not recorded.
        if ( "mergecells".equals( textDistribution ) && rowHeightOfWholeElem > 255 )
        {
            //store this row height for autofit
            cell.setHeightOfMergedLines( rowHeightOfWholeElem );
        }

        //write border (on top and bottom of the text)
        BorderProperties props = (BorderProperties)getCurrentElement();
        // The top line is drawn only when writeTopLine is set.
        int topStyle = writeTopLine ? BorderPropertiesUtils.evalBdrStyleTop( props ) : 0;
        int bottomStyle = notLastLine ? BorderPropertiesUtils.evalBdrStyleBottom( props ) : 0;

        currentBorderAdornment.setAttributes( BorderPropertiesUtils.evalBdrStyleLeft( props ),
            topStyle,
            BorderPropertiesUtils.evalBdrStyleRight( props ),
            bottomStyle,
            BorderPropertiesUtils.evalForeColor( props ),
            BorderPropertiesUtils.getLineWidth( props ) );

        saveBorder( currentBorderAdornment, cellXLSidx, this.cellXLSidx2, cell.top, cell.bottom, false );

        //neue Zeile
        if ( "mergecells".equals( textDistribution ) )
        {
            // Only mergecells advances by the stretched height; other modes advance by
            // currRowHeight even when the cell was made taller.
            currY += realRowHeightForCurrLine;
            currElemHeight += realRowHeightForCurrLine;
        }
        else
        {
            currY += this.currRowHeight;
            currElemHeight += this.currRowHeight;
        }

        // Unless isOnlyLineBreak is set, each text line is followed by a row without text (value
        // type 21) that carries the left and right border, so one line advances currY by two rows.
        if ( !isOnlyLineBreak )
        { //normal case: eine Daten und eine Rahmenzeile
            //Rahmenzeile
            VCell cell2 = new VCell( cellAttr, null, 21, 0, currBackgroundColor, cellXLSidx, this.cellXLSidx2,
                currY, this.currRowHeight, GeneralPropertiesUtils.evalHyperlinkURL( getCurrentElement() ), cliData.isHyperlinkAbsolute(), false );
            setVCellRowsInSection( cell2 );
            saveVCell( cell2, 2 );

            //und nur Linke und Rechte Linien:
            currentBorderAdornment.topLineStyleValue = 0;
            currentBorderAdornment.bottomLineStyleValue = 0;
            saveBorder( currentBorderAdornment, cellXLSidx, this.cellXLSidx2, cell2.top, cell2.bottom, false );
            currY += this.currRowHeight; //2. Zeile
            currElemHeight += this.currRowHeight;
        } //Rahmenzeile

        //Register (aufraeumen):
        if ( useStaticString )
        {
            // Clears the storage of the current mode so the next line starts empty.
            if ( fontsList != null )
            {
                fontsList.clear();
            }
            if ( textsList != null )
            {
                textsList.clear();
            }
        }
        else
        {
            if ( textsBuffer != null )
            {
                textsBuffer.setLength( 0 );
            }
        }
    } // saveTextCellContent()


}
