package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.ElementList;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageLoader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

class XlsFormatHandler extends ReportContext
{
    boolean initialized;
    private ObjectList crossTabs;
    private IntArrayList breakIndexes;
    private int firstRow = -1;
    private int endPage = -1;
    private XlsWorkbook borderStyles;
    private String currencySymbol = "";
    private int columnCount2;
    private int defaultSpacing = 3;
    private int defaultLineWidth = 1;
    private int[] pageBreaks2;
    private ObjectList elements = null;
    private BoundaryList rowLayout;
    private int[] currentIndexes;
    private int baseY;
    private int baseX;
    private int maxColumnIndex;
    private int maxRowIndex;
    private Hashtable cellStyles;
    private Hashtable borderCache;
    private int pageIndex2;
    private int lineIndex;
    private transient StringBuffer textBuffer2;
    private static int defaultIndent = 3;
    private ObjectList sectionRows;
    private ObjectList cells2;
    private ArrayList imageCells;
    private transient SectionRow firstSectionRow;
    private int currentY2;
    private boolean fitToPage;
    private transient Image pendingImage;

    /**
     * Helper class to keep the change in rows of a section row
     */
    static class SectionRow
    {

        /**
         * Initialize the section row with the correct row index
         * 
         * @param index the index of the row
         */
        SectionRow( int index )
        {
            this.index = index;
        }

        /**
         * The index of the row
         */
        private int index;
        private int startPos;
        private int endPos;
        /**
         * the change in rows.
         */
        private int delta;
        /**
         * the cumulative delta of rows up to and including this SectionRow
         */
        private int cumulativeDelta;

    }

    /**
     * Zone of section rows which are spanned by image cells
     */
    private static class ImageZone
    {

        ImageZone( SectionRow start, SectionRow end )
        {
            startRow = start;
            endRow = end;
            // cells stays null until addCellToZone adds the first cell.
            segments = new Vector();
        }

        /**
         * the first SectionRow in this ImageZone
         */
        private SectionRow startRow;
        /**
         * the last SectionRow in this ImageZone
         */
        private SectionRow endRow;
        /**
         * the number of section rows in this zone
         */
        private int addedRows;
        /**
         * transient data for calculating the rows
         */
        private Vector segments;
        private int extraHeight;
        /**
         * cells with a row span which start in this zone
         */
        private Vector cells;
    }

    /**
     * Helper class to find SectionRows which end in rowSpanned cells
     */
    private static class Segment
    {

        /**
         * Creates a new instance
         * 
         * @param rowIndex The index of this Segment in the sectionRows list.
         * @param rowValue The index of the row at which this segment starts.
         */
        Segment( int rowIndex, int rowValue )
        {
            this.rowIndex = rowIndex;
            this.rowValue = rowValue;
        }

        /**
         * The index of this Segment in the sectionRows list.
         */
        private int rowIndex = -1;
        /**
         * The index of the row at which this segment starts.
         */
        private int rowValue;
        /**
         * The index of the row which follows this segment.
         */
        private int endPos;
        private int extraRows;
    }

    /**
     * Compute the segments and the row counts of the given image zones.
     */
    private void computeZoneSegments( Vector zones )
    {
        // zones.elementAt( 0 ) below would throw on an empty vector.
        if( zones.size() == 0 )
        {
            return;
        }
        int zoneIndex = 0;
        ImageZone zone = (ImageZone)zones.elementAt( zoneIndex );
        boolean openZone = false;
        // cumulativeDelta as computed by computeCumulativeRows never exceeds the number of cells
        // in cells2. Starting here therefore makes the first row of a zone always set
        // compareValue.
        int compareValue = cells2.size();
        Segment segment = null;
        int openSectionSize = 0;
        for( int i = 0; i < sectionRows.size(); i++ )
        {
            SectionRow row = (SectionRow)sectionRows.elementAt( i );
            if( openZone )
            {
                // A segment covers one section row; its endPos is the index of the row that
                // follows it in sectionRows.
                if( segment != null && i == segment.rowIndex + 1 )
                {
                    segment.endPos = row.index;
                    segment = null;
                }
                // This end check runs before the start check below, so a row that closes one zone
                // can open the next, since adjacent zones share a row. The end row itself is not
                // counted in addedRows.
                if( row == zone.endRow )
                {
                    zone.addedRows = openSectionSize;
                    openSectionSize = 0;
                    openZone = false;
                    // continue with the next zone
                    zoneIndex++;
                    if( zoneIndex < zones.size() )
                    {
                        zone = (ImageZone)zones.elementAt( zoneIndex );
                        if( cells2 != null )
                        {
                            compareValue = cells2.size();
                        }
                    }
                }
            }

            if( row == zone.startRow )
            {
                openZone = true;
                compareValue = cells2.size();
                segment = new Segment( i, row.index );
                zone.segments.add( segment );
            }
            if( openZone )
            {
                openSectionSize++;
                // a lower cumulative delta restarts the segment search
                if( row.cumulativeDelta < compareValue )
                {
                    zone.segments.clear();
                    compareValue = row.cumulativeDelta;
                }
                // After this step, segments holds only the rows whose cumulativeDelta equals the
                // zone minimum, i.e. the rows crossed by the fewest image cells.
                if( row.cumulativeDelta == compareValue )
                {
                    // add a new segment for this row if there is none yet
                    boolean insert = false;
                    // The zone's start row may already have been added above; this check keeps it
                    // from being added twice when it is also a minimum row.
                    for( int j = 0; j < zone.segments.size(); j++ )
                    {
                        Segment existing = (Segment)zone.segments.elementAt( j );
                        if( existing.rowIndex == i && existing.rowValue == row.index )
                        {
                            insert = true;
                            break;
                        }
                    }
                    if( !insert )
                    {
                        segment = new Segment( i, row.index );
                        zone.segments.add( segment );
                    }
                }
            }
        }
    }

    /**
     * Compute the cumulative row delta of all section rows from the image cells.
     */
    private void computeCumulativeRows()
    {
        // delta is reset first so that repeated calls do not accumulate.
        for( int i = 0; i < sectionRows.size(); i++ )
        {
            SectionRow row = (SectionRow)sectionRows.elementAt( i );
            row.delta = 0;
        }
        // distribute the image Cells to the images
        for( int i = 0; i < cells2.size(); i++ )
        {
            ElementCell cell = (ElementCell)cells2.elementAt( i );
            // Only cells of kind 1 count; each adds 1 at its top row and removes 1 at its bottom
            // row.
            if( cell.kind == 1 )
            {
                cell.topSection.delta++;
                cell.bottomSection.delta--;
            }
        }
        int cumulativeDelta = 0;
        // The prefix sum gives the number of such cells open at each row. Example: cells spanning
        // rows 0-2 and 1-3 give deltas +1, +1, -1, -1 and cumulative values 1, 2, 1, 0.
        for( int i = 0; i < sectionRows.size(); i++ )
        {
            SectionRow row = (SectionRow)sectionRows.elementAt( i );
            cumulativeDelta += row.delta;
            row.cumulativeDelta = cumulativeDelta;
        }
    }

    /**
     * Builds image zones from the top and bottom rows of all image cells. The edges are sorted by
     * row index and a running sum of their deltas is kept. Each pair of consecutive edges while
     * the sum is positive becomes one zone, and a sum of 0 closes the region. Example: cell A
     * spans rows 1 to 3 and cell B rows 2 to 5. The edges 1(+1), 2(+1), 3(-1), 5(-1) yield zones
     * 1-2, 2-3 and 3-5, so neighbouring zones share their boundary row.
     */
    private Vector buildImageZones()
    {
        Vector zones = new Vector();
        // collect the start and end rows
        Vector rowTemp = new Vector();
        // addRowEdge adds to row.delta without resetting it, so the running sum below is only
        // right when every edge row starts with a delta of 0.
        for( int i = 0; i < imageCells.size(); i++ )
        {
            VCell cell = (VCell)imageCells.get( i );
            addRowEdge( cell.topSection, rowTemp, true );
            addRowEdge( cell.bottomSection, rowTemp, false );
        }
        SectionRow rowStart = null;
        int delta = 0;
        for( int i = 0; i < rowTemp.size(); i++ )
        {
            SectionRow row = (SectionRow)rowTemp.elementAt( i );
            if( rowStart == null )
            {
                if( delta != 0 )
                {
                    throw new RuntimeException( "xls: invalid row count: " + delta );
                }
                delta += row.delta;
                rowStart = row;
            }
            else
            {
                // add the current region as ImageZone
                zones.add( new ImageZone( rowStart, row ) );
                delta += row.delta;
                // A negative sum means a bottom edge was reached before its matching top edge.
                if( delta < 0 )
                {
                    throw new RuntimeException( "invalid count " + delta );
                }
                else if( delta == 0 )
                {
                    rowStart = null;
                }
                else
                {
                    // The region is still open, so the next zone starts at this row.
                    rowStart = row;
                }
            }
        }
        return zones;
    }

    /**
     * Insert the SectionRow row in rows at the position where all rows are sorted increasing by the section
     * index.
     * 
     * @param row SectionRow
     * @param rows Vector with SectionRow
     * @param top is true if row is the start of a region.
     */
    private void addRowEdge( SectionRow row, Vector rows, boolean top )
    {
        // The delta changes before the duplicate check below. A row shared by several edges
        // therefore carries their net delta while appearing in rows only once, e.g. +1 - 1 = 0 for
        // a row where one image ends and another starts.
        if( top )
        {
            row.delta += 1;
        }
        else
        {
            row.delta -= 1;
        }
        // search the correct position in the vector
        int i = 0;
        // rows stays sorted by index without duplicates. The loop stops at the first larger index,
        // and an equal index returns without inserting.
        for( ; i < rows.size(); i++ )
        {
            SectionRow rowStart = (SectionRow)rows.elementAt( i );
            int index = rowStart.index;
            if( row.index == index )
            {
                return;
            }
            else if( row.index < index )
            {
                break;
            }
        }
        if( i < rows.size() )
        {
            rows.insertElementAt( row, i );
        }
        else
        {
            rows.add( row );
        }
    }

    /**
     * Zones are sorted and treated as half-open [startRow, endRow), so a row equal to a zone's end
     * row belongs to the next zone. Returns null for a row before the first zone, after the last
     * zone or in a gap between zones.
     */
    private ImageZone findZoneForRow( SectionRow row, Vector zones )
    {
        for( int i = 0; i < zones.size(); i++ )
        {
            ImageZone zone = (ImageZone)zones.elementAt( i );
            if( row.index < zone.endRow.index )
            {
                if( row.index >= zone.startRow.index )
                {
                    return zone;
                }
                else
                {
                    return null;
                }
            }
        }
        return null;
    }

    private void addCellToZone( VCell cell, Vector zones )
    {
        // && binds tighter than ||, so a cell with a rowSpanHint below 255 is rejected whatever
        // its span.
        if( cell.bottomSection.startPos - cell.topSection.startPos != 1 && !cell.last || cell.rowSpanHint < 255 )
        {
            // only cells which span one section row or are marked as last, with a row span hint of at least 255
            return;
        }
        boolean insert = false;
        // add the cell in the correct ImageZone
        ImageZone zone = findZoneForRow( cell.topSection, zones );
        if( zone == null )
        {
            return;
        }
        for( int i = 0; i < zone.segments.size(); i++ )
        {
            Segment segment = (Segment)zone.segments.elementAt( i );
            if( segment.rowIndex >= cell.bottomSection.startPos )
            {
                // no later segment can start inside the cell
                break;
            }
            else if( segment.rowIndex >= cell.topSection.startPos )
            {
                // a segment starts inside the cell
                insert = true;
                break;
            }
        }
        if( insert )
        {
            return;
        }
        if( zone.cells == null )
        {
            zone.cells = new Vector();
        }
        insert = false;
        // zone.cells stays sorted by topSection.index with at most one cell per start row. For
        // equal start rows the larger rowSpanHint replaces the kept cell, and a tie keeps the
        // earlier one.
        for( int i = 0; i < zone.cells.size(); i++ )
        {
            if( cell.topSection.index == ((VCell)zone.cells.elementAt( i )).topSection.index )
            {
                // both cells are starting in the same row. Keep only the cell with the largest rowSpan.
                if( cell.rowSpanHint > ((VCell)zone.cells.elementAt( i )).rowSpanHint )
                {
                    // Inserting at i and then removing at i + 1 replaces the element at i.
                    zone.cells.insertElementAt( cell, i );
                    zone.cells.remove( i + 1 );
                }
                return;
            }
            else if( cell.topSection.index < ((VCell)zone.cells.elementAt( i )).topSection.index )
            {
                // keep the cells sorted by their start row
                zone.cells.insertElementAt( cell, i );
                insert = true;
                break;
            }
        }
        if( !insert )
        {
            zone.cells.add( cell );
        }
    }

    /**
     * Get the workbook
     * 
     * @return the workbook
     */
    XlsWorkbook getWorkbook()
    {
        // Only the top-level handler holds the workbook in borderStyles. Nested handlers walk up
        // their parents, which must be XlsFormatHandler instances.
        if( nestingLevel == 0 )
        {
            return borderStyles;
        }
        return ((XlsFormatHandler)getParent()).getWorkbook();
    }

    /**
     * Prepare the section.
     * 
     * @param section the section
     * @throws ReportException if an error occurs
     */
    @Override
    void prepareSection( final Section section ) throws ReportException
    {
        section.left = originX;
        section.top = originY;
        // draw Lines
        int lines = 0;
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ )
        {
            Element element = elements[i];
            switch( element.type )
            {
                case 36:
                    if( element.field.fieldType == 13 )
                    {
                        try
                        {
                            // Evaluating the field here may throw PageTotal; the exception is then
                            // taken out of the error list so it is not kept there.
                            getFieldValue( false, element.field );
                        }
                        catch( PageTotal e )
                        {
                            getErrorList().removeElement( e );
                        }
                    }
                    break;
                case 37:
                case 38:
                    if( !element.isSuppressedIn( this ) && element.x < originX + section.height )
                    {
                        AbstractLineElement alElement = (AbstractLineElement)element;
                        // Only lines that continue into another section and have no cachedIndex
                        // yet are registered here.
                        if( section != alElement.endSection && alElement.endSection != null && alElement.cachedIndex < 0 )
                        {
                            addLineElement( alElement );
                            int endSection = alElement.endSection.type;
                            if( (section.type == 25 || section.type == 28) && endSection != 26 && endSection != 29 )
                            {
                                alElement.widthDirty = true;
                            }
                            if( section.type != 25 && endSection == 26 )
                            {
                                alElement.heightDirty = true;
                            }
                        }
                    }
                    break;
            }
        }
        ElementList internals = getLineElements();
        for( int i = 0; i < internals.size(); i++ )
        {
            AbstractLineElement alElement = (AbstractLineElement)internals.get( i );
            switch( alElement.type )
            {
                case 37:
                case 38:
                {
                    // Lines that do not end in this section stay skipped.
                    boolean skip = true;
                    if( section == alElement.endSection )
                    {
                        // A line ending here that was never visited has its flags cleared. A
                        // visited line is drawn unless it is still widthDirty while layout runs.
                        if( !alElement.isVisited() )
                        {
                            alElement.widthDirty = false;
                            alElement.heightDirty = false;
                            alElement.extendToBottomOfSectionWhenPrinting = false;
                        }
                        else
                        {
                            skip = alElement.widthDirty && !isLayoutSkipped();
                        }
                    }
                    if( !skip )
                    {
                        addLineToSection( section, alElement );
                        lines++;
                        alElement.widthDirty = false;
                        alElement.heightDirty = false;
                        alElement.extendToBottomOfSectionWhenPrinting = false;
                    }
                }
                break;
            }
        }
        // finishSection runs only for the top-level handler and only when a line was added.
        if( nestingLevel == 0 && lines > 0 )
        {
            finishSection( section );
        }
        endSection( section );
    }

    /**
     * Add a line with transformed element in a section.
     * 
     * @param section the section
     * @param alElement the original element
     */
    private void addLineToSection( Section section, AbstractLineElement alElement )
    {
        // Only type 38 produces a line. It is drawn at the section top (y and y2 are 0, shifted by
        // originY) with bounds copied from the element.
        switch( alElement.type )
        {
            case 38:
            {
                Line line = new Line( this, section );
                line.x = alElement.x;
                line.x2 = alElement.x2;
                line.y2 = 0;
                line.y = 0;
                line.bounds = new LayoutBounds();
                line.lineWidth = alElement.getLineWidth();
                line.lineStyle = alElement.getLineStyle();
                line.lineColor = alElement.getLineColor( this );
                ((LayoutBounds)line.bounds).copyFrom( (LayoutBounds)alElement.bounds );
                drawLine( line.x, line.y + originY, line.x2, line.y2 + originY, line, true );
                break;
            }
            default:
                break;
        }
    }

    /**
     * this method is overwritten to prevent calling the line drawing code in updateElements.
     * 
     * @param section the section with the content to layout
     * @param bottom ignored
     * @param isEndSection ignored
     */
    @Override
    void updateElements( final Section section, final int bottom, final boolean isEndSection )
    {
    }

    /**
     * Draw the section lines.
     * 
     * @param section the section
     * @param base the height to draw to
     */
    void drawSectionLines( Section section, int base )
    {
        ElementList internals = getLineElements();
        if( internals == null || internals.size() == 0 )
        {
            return;
        }
        // startY and bottom are relative to baseY; extendRow takes the absolute position, hence
        // the added baseY.
        int startY = currentY2 - baseY;
        int bottom = currentY2 + base - baseY;
        for( int i = 0; i < internals.size(); i++ )
        {
            if( firstSectionRow != null )
            {
                bottom = adjustedY( base );
            }
            // Rows are extended to the section bottom before any line is drawn, so every line end
            // has a row.
            extendRow( bottom + baseY );
        }
        for( int i = 0; i < internals.size(); i++ )
        {
            boolean skipLayout = false;
            AbstractLineElement alElement = (AbstractLineElement)internals.get( i );
            int drawY = startY + alElement.y;
            int drawY2 = bottom;
            boolean isStart = section == alElement.startSection;
            boolean isEnd = section == alElement.endSection;
            // This covers a horizontal line that starts and ends in the same section.
            boolean extendToBottom = alElement.y == alElement.y2 && alElement.endSection == alElement.startSection;
            if( extendToBottom && alElement.extendToBottomOfSectionWhenPrinting )
            {
                drawY2 = bottom;
                drawY = bottom;
                skipLayout = true;
            }
            else
            {
                if( isEnd )
                {
                    switch( section.type )
                    {
                        case 25:
                        case 26:
                        case 28:
                        case 29:
                            skipLayout = true;
                            break;
                        default:
                            skipLayout = isLayoutSkipped();
                    }
                }
                // When layout is skipped, the line ends at its own y2 rather than at the section
                // bottom.
                if( skipLayout && !alElement.extendToBottomOfSectionWhenPrinting )
                {
                    drawY2 = startY + alElement.y2;
                }
                // A line already started earlier, or continuing from another section, starts at
                // the section top.
                if( alElement.isVisited() || !isStart )
                {
                    drawY = startY;
                }
            }
            if( alElement.type == 37 )
            {
                drawLine( alElement.x, drawY, alElement.x2, drawY2, (Line)alElement, false );
            }
            else
            {
                layoutElement( alElement.x, drawY, alElement.x2, drawY2, alElement, !alElement.isVisited(), skipLayout, true );
            }
            // The flags are cleared so that prepareSection sees this line as neither width- nor
            // height-dirty.
            if( skipLayout )
            {
                alElement.widthDirty = false;
                alElement.heightDirty = false;
                alElement.extendToBottomOfSectionWhenPrinting = false;
            }
            alElement.setVisited( true );
        }
        endSection( section );
    }

    /**
     * True when there is no page source, when it is empty, or when it is done.
     */
    private boolean isLayoutSkipped()
    {
        return pageSource == null || pageSource.getCount() == 0 || pageSource.isDone();
    }

    /**
     * Get the list of all borders.
     * 
     * @return list of all borders
     */
    private ObjectList borderList()
    {
        XlsWorkbook wb = getWorkbook();
        return wb.getPalette();
    }

    /**
     * Get the current page index.
     * 
     * @return current page index
     */
    int getPageIndex2()
    {
        return pageIndex2;
    }

    /**
     * Set the current page index.
     * 
     * @param pageIndex2 the current page index
     */
    void setPageIndex2( int pageIndex2 )
    {
        this.pageIndex2 = pageIndex2;
    }

    /**
     * Set the next line index.
     * 
     * @param lineIndex the next line index
     */
    void setLineIndex( int lineIndex )
    {
        this.lineIndex = lineIndex;
    }

    /**
     * Get the next line index.
     * 
     * @return next line index
     */
    int getLineIndex()
    {
        return lineIndex;
    }

    /**
     * Set the hashtable containing the formats
     * 
     * @param cellStyles the hashtable contains the cellStyles
     */
    void setCellStyles( Hashtable cellStyles )
    {
        this.cellStyles = cellStyles;
    }

    /**
     * Get the hashtable containing the Cell Formats
     * 
     * @return the cellStyles
     */
    Hashtable getCellStyles()
    {
        return cellStyles;
    }

    /**
     * Set the hashtable containing the cached cell borders
     * 
     * @param borderCache the hashtable contains the border styles
     */
    void setCellFormats( Hashtable borderCache )
    {
        this.borderCache = borderCache;
    }

    /**
     * Get the BorderCache
     * 
     * @return the border cache
     */
    Hashtable getBorderCache()
    {
        return borderCache;
    }

    /**
     * @param fitToPage the value to set
     */
    void setFinished( boolean fitToPage )
    {
        this.fitToPage = fitToPage;
    }

    /**
     * @return the value set with setFinished
     */
    private boolean isFitToPage()
    {
        return fitToPage;
    }

    /**
     * @param currentIndexes the currentIndexes to set
     * @param pageBreaks the page break indexes to set
     * @param firstRow the firstRow to set
     * @param endPage the endPage to set
     */
    void setBreakInfo( int[] currentIndexes, IntArrayList pageBreaks, int firstRow, int endPage )
    {
        this.currentIndexes = currentIndexes;
        this.breakIndexes = pageBreaks;
        this.firstRow = firstRow;
        this.endPage = endPage;
    }

    /**
     * @param rowLayout the rowLayout to set
     */
    void setRowLayout( BoundaryList rowLayout )
    {
        this.rowLayout = rowLayout;
    }

    /**
     * @return the rowLayout
     */
    BoundaryList getRowLayout()
    {
        return rowLayout;
    }

    /**
     * @param elements the elements to set
     */
    void setElements( ObjectList elements )
    {
        this.crossTabs = elements;
    }

    /**
     * @return the firstRow
     */
    int getFirstRow()
    {
        return firstRow;
    }

    /**
     * Set the page breaks.
     * 
     * @param pageBreaks2 the page breaks
     */
    void setPageBreaks( int[] pageBreaks2 )
    {
        this.pageBreaks2 = pageBreaks2;
    }

    /**
     * Get the page breaks.
     * 
     * @return the page breaks
     */
    int[] getPageBreaks()
    {
        return pageBreaks2;
    }

    /**
     * @return the currentIndexes
     */
    int[] getCurrentIndexes()
    {
        return currentIndexes;
    }

    /**
     * Get the elements.
     * 
     * @return the elements
     */
    ObjectList getElements()
    {
        return elements;
    }

    /**
     * Paint the bean into an image and add it as image cell.
     * 
     * @param bean The bean to draw.
     */
    @Override
    void paintBean( JavaBean bean )
    {
        bean.setPaintToImage( false );
        // The image size is the bean size divided by 15, e.g. 1500 by 750 gives 100 by 50 pixels.
        // When no image is created, nothing is added.
        Image image = ImageTools.createBlankImage( bean.getWidth() / 15, bean.getHeight() / 15 );
        if( image != null )
        {
            Graphics g = image.getGraphics();
            g.setColor( Color.BLACK );
            bean.paintBackground( g );
            adjustElementBounds( bean );
            addImageCell( image, bean.x + originX + baseX, bean.y, bean.width, bean.height, bean, bean.getName( this ), false );
        }
    }

    private static boolean isHiddenCell( ElementCell existingCell )
    {
        return existingCell.kind == 1 && ((VCell)existingCell).marker == -1731;
    }

    /**
     * Test if the color has a transparency
     * 
     * @param argb the color
     * @return true if a transparency should be applied
     */
    static boolean isTransparent( int argb )
    {
        return ColorUtil.getTransparency( argb ) != 0;
    }

    /**
     * return a color which obey the transparency chanel.
     * 
     * @param rgb the color
     * @return -1 if the color has no transparency, else the rgb value without the alpha chanel
     */
    final static int colorOrNone( int rgb )
    {
        // Masked values lie in 0..0xFFFFFF, so the -1 returned for an opaque colour cannot clash
        // with a colour.
        if( isTransparent( rgb ) )
        {
            rgb &= 0x00FFFFFF;
        }
        else
        {
            rgb = -1;
        }
        return rgb;
    }

    /**
     * Draw the image in a region.
     * 
     * @param image the image
     * @param element the element
     * @return the y position after the picture
     */
    private int drawPicture( Image image, AbstractPictureElement element )
    {
        image = ImageLoader.cropImageToElement( image, element );
        Rectangle r = new Rectangle( element.x, element.y, element.width, element.height );
        Rectangle rFull = computePictureBounds( element, image, r );
        // Clamps the computed picture bounds to the element's rectangle: the origin is no smaller
        // and the size no larger.
        rFull.setBounds( Math.max( rFull.x, r.x ), Math.max( rFull.y, r.y ), Math.min( rFull.width, r.width ), Math.min( rFull.height, r.height ) );
        image = clipImage( image, r, rFull );
        // don't display small images
        if( !(r.width < 15 || r.height < 15) )
        {
            if( element.getScalingOption() != 0 && element.getScalingOption() != 6 )
            {
                // Scaling options 0 and 6 keep the image as it is. Otherwise a viewport is cut at
                // the element size divided by the rendering factor and by 15, e.g. width 3000 with
                // factor 1 gives 200 pixels.
                image = ImageLoader.createViewport( image, (int)(r.width / element.getWidthRenderingFactor() / 15.0), (int)(r.height / element.getHeightRenderingFactor() / 15.0), element.getViewportX( this ), element
                        .getViewportY( this ) );
            }
            if( image != null )
            {
                int w = rFull.width;
                int h = rFull.height;
                // x is shifted by the section origin and baseX; y by the current output position.
                int x = rFull.x + originX + baseX;
                int y = currentY2 + rFull.y;
                adjustElementBounds( element );
                addImageCell( image, x, y, w, h, element, element.getName( this ), true );
            }
        }
        return r.y + r.height;
    }

    /**
     * Splits y into point[0], the row index, and point[1], the offset inside that row; point needs
     * at least two entries. Rows after the last layout boundary are taken as 948 units high, up to
     * row 256. Example: last boundary 1000 at index 2 and y = 2500 give row 3 with offset 552,
     * since 1000 + 948 = 1948 <= 2500 < 2896.
     */
    private void splitPosition( int y, int[] point )
    {
        int lastSize = 0;
        int lastHeight = 0;
        if( rowLayout != null )
        {
            lastHeight = rowLayout.getLast();
            if( y == lastHeight )
            {
                point[0] = rowLayout.getSize() - 1;
                point[1] = 0;
                return;
            }
            else if( y < lastHeight )
            {
                for( int i = rowLayout.getSize() - 1; i >= 0; i-- )
                {
                    int b = rowLayout.get( i );
                    if( y >= b )
                    {
                        point[0] = i;
                        point[1] = y - b;
                        return;
                    }
                }
                // A y before the first boundary falls into row 0, with y itself as the offset.
                point[0] = 0;
                point[1] = y;
                return;
            }
            lastSize = rowLayout.getSize() - 1;
        }
        for( ; lastSize < 256; lastSize++ )
        {
            int thisHeight = lastHeight + 948;
            if( y < thisHeight )
            {
                break;
            }
            lastHeight = thisHeight;
        }
        // At the cap of 256 the offset is no longer bounded by 948.
        point[0] = lastSize < 256 ? lastSize : 256;
        point[1] = y - lastHeight;
    }

    /**
     * Set the current left Position of the Report.
     * 
     * @param left the current left position
     */
    void setMarginX( int left )
    {
        this.baseX = left;
    }

    /**
     * Rows past the layout are extrapolated in steps of 948 from the last boundary, the same step
     * splitPosition uses, but without its cap of 256. Example: 3 boundaries with the last at 1000
     * and row 5 give 1000 + 3 * 948 = 3844. An empty layout gives row * 948. rowLayout must not be
     * null here.
     */
    private int getRowOffset( int currentRow )
    {
        if( currentRow < rowLayout.getSize() )
        {
            return rowLayout.get( currentRow );
        }
        int startIndex = rowLayout.getSize() > 0 ? rowLayout.getSize() - 1 : 0;
        int offset;
        if( rowLayout.getSize() > 0 )
        {
            offset = rowLayout.get( startIndex ) + (currentRow - startIndex) * 948;
        }
        else
        {
            offset = (currentRow - startIndex) * 948;
        }
        return offset;
    }

    /**
     * The image is kept in pendingImage, and the returned graphics draw into it. Its size is the
     * element width and the given height, each divided by 15.
     */
    public Graphics2D createGraphics( Element element, int height )
    {
        pendingImage = ImageTools.createBlankImage( element.width / 15, height / 15 );
        return (Graphics2D)pendingImage.getGraphics();
    }

    /**
     * Format a number for the ExcelAPI
     * 
     * @param element the element with the number format
     * @param value the value which should be formated
     * @param kind the original type of the number
     * @return Object the formated number
     */
    private Object formatNumber( AbstractValueElement element, Object value, int kind )
    {
        int frac = Element.resolveValue( this, element.getNDecimalPlacesFormula(), element.getNDecimalPlaces(), element.getField() );
        int frac2 = element.getFormattedDigits( this );
        int roundingMode = Element.resolveValue( this, element.getRoundingModeFormula(), element.getRoundingMode(), element.getField() );
        boolean useSeparator = false;
        int minimumIntegerDigits = 1;
        boolean fill = false;
        boolean showZero = true;
        int spacing = 0;
        boolean reverseSign = false;
        int prefixSize = 0;
        String prefix = "";
        String decimalSeparatorValue = ".";
        String valueSuffix = "";
        String currency = "";
        String zeroString = "0";
        boolean rtlMode = false;
        int types = Element.resolveValue( this, element.getNumberFormatTypeFormula(), element.getNumberFormatType(), element.getField() );
        // Type 5 is formatted as type 4 with two more decimal places; type 6 is formatted as plain
        // type 4.
        if( types == 5 )
        {
            frac += 2;
            frac2 += 2;
            types = 4;
        }
        else if( types == 6 )
        {
            types = 4;
        }
        String num = FormatFactory.createNumberFormat( Locale.US, types, useSeparator, minimumIntegerDigits, fill, showZero, frac, frac2, roundingMode, spacing, reverseSign, prefixSize, prefix, decimalSeparatorValue, valueSuffix, currency, element
                .getField().precision, zeroString, rtlMode, -1 ).format( value );
        // remove thousands separator
        StringBuilder numSb = new StringBuilder();
        // Float.valueOf, Double.valueOf and new BigDecimal reject grouping commas, e.g. "1,234.50"
        // must become "1234.50".
        for( int i = 0; i < num.length(); i++ )
        {
            char ch = num.charAt( i );
            if( ch != ',' )
            {
                numSb.append( ch );
            }
        }
        num = numSb.toString();
        // Kind 1 returns a Float, kind 3 a BigDecimal and any other kind a Double. Text that is
        // still not a number throws NumberFormatException.
        switch( kind )
        {
            case 1:
                value = Float.valueOf( num );
                break;
            case 3:
                value = new BigDecimal( num );
                break;
            default:
                value = Double.valueOf( num );
                break;
        }
        return value;
    }

    /**
     * Strip '\'','*','/',':','?','\\' from the sheet name.
     * @return String The new Sheet Name.
     */
    private String stripInvalidChars( String s )
    {
        // All other characters are kept in order; a name made only of removed characters becomes
        // empty.
        StringBuffer newString = new StringBuffer();
        for( int i = 0; i < s.length(); i++ )
        {
            char ch = s.charAt( i );
            switch( ch )
            {
                case '?':
                case '*':
                case ':':
                case '/':
                case '\\':
                case '\'':
                    break;
                default:
                    newString.append( ch );
            }
        }
        return newString.toString();
    }

    /**
     * Get the number of columns
     * 
     * @return the number of columns
     */
    int getColumnCount2()
    {
        return columnCount2;
    }

    /**
     * Get the currency symbol
     * 
     * @return the currency symbol
     */
    String getCurrencySymbol()
    {
        return currencySymbol;
    }

    /**
     * Get the default space between columns
     * 
     * @return default space
     */
    int getDefaultSpacing()
    {
        return defaultSpacing;
    }

    /**
     * Get the default line width
     * 
     * @return default line width
     */
    int getDefaultLineWidth()
    {
        return defaultLineWidth;
    }
}
