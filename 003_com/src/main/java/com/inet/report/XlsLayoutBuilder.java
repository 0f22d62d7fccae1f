/*
 * Computes the column grid for an xls export by collecting horizontal cell boundaries of all
 * report elements into one shared position list and turning them into column indices and widths.
 * export drives a fixed sequence. A first run over every area records start and end positions and
 * fresh cell formats. Crosstab columns are then added and aligned. A last run converts each stored
 * position into column indices. Finally the gaps between positions become grid sizes that are
 * handed to the format context. Subreports are laid out recursively through the same methods and,
 * unless on demand, write into the same position list.
 */
package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.ElementList;

import java.awt.Color;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Builds the layout information for the xls export. The {@link XlsFormatContext} is modified.
 */
public class XlsLayoutBuilder implements Serializable
{

    private static final boolean CORRECT_11550 = true;

    /**
     * Selects the pass that layoutReport passes down to layoutSection: the first run records
     * positions and creates cell formats, and the last run reads them back as column indices.
     */
    private static final int FIRST_RUN = 0;

    private static final int LAST_RUN = 1;

    private static final int PAGE_XPOS = 0;

    private static final int VALUE_NUMBER_MS = 4;

    private static final boolean CHECK_ON_DEMAND = true;

    private XlsFormatContext report; // the report

    /**
     * Position list shared by the whole export: the constructor registers it with the report, and
     * the first run registers it with non on-demand subreport contexts. The code treats it as
     * ascending, using its last entry as the maximum and neighbour differences as column widths.
     */
    private ColumnBounds positions; // x positions (gridlines columns)

    /**
     * Filled by buildGridSizes with one converted width per gap between neighbouring positions;
     * entries after the last gap keep the -1 set in the constructor.
     */
    private int gridSizes[]; // grid sizes according to positions

    /**
     * Element lists collected per section in the first run, before pending elements are removed,
     * and handed back to their section in the last run.
     */
    private Hashtable<Section, ElementList> sectionCaches = new Hashtable<Section, ElementList>();

    /**
     * Created together with crossTabSlots, columnTable and layoutRows when the first crosstab
     * element is met, so all four are null in a report without crosstabs.
     */
    private ObjectList crossTabs; // list of crosstabs

    /**
     * One slot array per crosstab, in the same order as crossTabs, holding row label positions and
     * later their indices in positions.
     */
    private IntArrayList crossTabSlots; // slot positions of crosstabs

    /**
     * Positions spaced one columnWidth apart, built leftwards from the right end by
     * addColumnBoundaries and cleared again at the end of mapColumnIndices.
     */
    private ColumnBounds columnTable; // all slots of crosstabs

    /**
     * For each columnTable entry, the index of that x position in positions, as filled by
     * mapColumnIndices.
     */
    private int[] columnIndices; // indices of each crosstab x slots in
    // positions

    private IntArrayList layoutRows; // array with indices of columns, one entry
    // for each crosstab

    private int columnWidth = -1; // width of the crosstab data columns

    /**
     * Set to the positions index of the last columnTable entry; stays -1 when there are no
     * crosstabs.
     */
    private int lastPosIndex = -1; // index of the last crosstab column in positions

    /**
     * Twice the margin of the first crosstab's cell 0; added to every row label width in
     * computeRowWidths.
     */
    private int cellPadding; // use in calculating of column width

    /**
     * Created lazily in setupMultiLabel and shared with the contexts that use label layout;
     * findLayout returns null while it has not been created.
     */
    private Hashtable<ReportComponent, XlsFormatContext.IndexTable> componentLayouts;

    /**
     * Maps a component to the index table of the element whose start marks its end, so both end on
     * the same column in label layouts.
     */
    private Hashtable<ReportComponent, XlsFormatContext.IndexTable> componentEndLayouts;

    /**
     * Elements dropped during the first run of one section; removePendingElements deletes them
     * from that section and clears the list.
     */
    private ElementList pendingElements = null;

    /**
     * Cleared when a section starts its last run and filled with each element laid out in that
     * run.
     */
    private ObjectList deferredElements = new ObjectList();

    /**
     * All grid sizes start at -1 and the empty position list is registered as the report's break
     * list before any layout adds to it.
     */
    XlsLayoutBuilder( XlsFormatContext report )
    {
        this.report = report;
        gridSizes = new int[256];
        for( int i = 0; i < gridSizes.length; i++ )
        {
            gridSizes[i] = -1;
        }
        positions = new ColumnBounds();
        report.setBreaks( positions );
    }

    /**
     * The order matters: crosstab columns can only be fitted after the first run has gathered all
     * other positions, and the last run and buildGridSizes must see the final list, because
     * indexes are looked up in it.
     */
    void export()
    {
        layoutReport( report, 0, 0, FIRST_RUN, -1, null, -1 );
        trimPositions();
        layoutCrossTabs();
        layoutReport( report, 0, 0, LAST_RUN, -1, null, -1 );
        buildGridSizes();
        report.setLayout( gridSizes, layoutRows, columnWidth, lastPosIndex );
    }

    /**
     * Lays out the areas in report order and threads the running y position through them,
     * returning the y reached. The page footer comes after the report footer, and group headers
     * and footers are used only for groups that have a field.
     */
    private int layoutReport( XlsFormatContext context, int paX, int paY, int paRun, int contentSize,
            XlsFormatContext.IndexTable indexTable, int columnWidth )
    {
        if( context.reportHeader != null )
        {
            paY = layoutArea( context.reportHeader, paX, paY, paRun, contentSize, indexTable, columnWidth );
        }

        if( context.pageHeader != null )
        {
            int endY = layoutArea( context.pageHeader, paX, paY, paRun, contentSize, indexTable, columnWidth );
            paY = endY;
        }

        // Group headers go from the outermost group inwards, in array order.
        for( int cnntP = 0; cnntP < context.getGroupArray().length; cnntP++ )
        {
            Group group = context.getGroupArray()[cnntP];
            if( group.getField() != null && group.header != null )
            {
                paY = layoutArea( group.header, paX, paY, paRun, contentSize, indexTable, columnWidth );
            }
        }

        paY = layoutArea( context.detail, paX, paY, paRun, contentSize, indexTable, columnWidth );

        // lay out the group footers from the innermost group outwards
        int startLevel = context.getGroupArray().length;
        // Trace with groups 0, 1 and 2 where group 1 has no footer: c = 2 writes footer 2 and sets
        // startLevel to 2; c = 1 is skipped; c = 0 walks j = 1 down to 0, skips group 1 and writes
        // footer 0. Each qualifying footer is written once, innermost first.
        for( int c = context.getGroupArray().length - 1; c >= 0; c-- )
        {
            Group current = context.getGroupArray()[c];
            if( current.getField() != null && current.footer != null )
            {
                for( int j = startLevel - 1; j >= c; j-- )
                {
                    Group g = context.getGroupArray()[j];
                    if( g.getField() != null && g.footer != null )
                    {
                        paY = layoutArea( g.footer, paX, paY, paRun, contentSize, indexTable, columnWidth );
                    }
                }
                startLevel = c;
            }
        }

        if( context.reportFooter != null )
        {
            int endY = layoutArea( context.reportFooter, paX, paY, paRun, contentSize, indexTable, columnWidth );
            paY = endY;
        }
        if( context.pageFooter != null )
        {
            paY = layoutArea( context.pageFooter, paX, paY, paRun, contentSize, indexTable, columnWidth );
        }
        return paY;
    }

    /**
     * Adds the value returned by layoutSection for each section of a visible area to y and returns
     * the new y.
     */
    private int layoutArea( Area area, int paRootX, int paY, int paRun, int contentSize,
            XlsFormatContext.IndexTable indexTable, int columnWidth )
    {
        // Only a fixed suppress flag without a formula skips the area; in drill-down mode the
        // drill-down flag and its formula are checked instead.
        boolean isSuppress = report.getEngine().isDrillDownMode()
            ? area.isSuppressOnDrillDown() && area.getSuppressOnDrillDownFormula() == null : area.isSuppress()
                && area.getSuppressFormula() == null;
        if( !isSuppress )
        {
            for( int i = 0; i < area.sections.length; i++ )
            {
                paY += layoutSection( area.sections[i], paRootX, paY, paRun, contentSize, indexTable, columnWidth );
            }
        }
        return paY;
    }

    /**
     * Searches the report's subreport contexts for the matching id and marks the context on demand
     * if the subreport is. The found context takes over the report's column start; if none matches
     * an error is logged and null is returned, which the caller then skips.
     */
    private XlsFormatContext findSubreport( Subreport subreport )
    {
        XlsFormatContext subContext = null;
        for( int i = 0; i < report.subreportContexts.size(); i++ )
        {
            XlsFormatContext c = (XlsFormatContext)report.subreportContexts.get( i );
            if( c.id == subreport.subreportId )
            {
                subContext = c;
                if( subreport.isOnDemand() )
                {
                    subContext.setOnDemand( true );
                }
                break;
            }
        }
        if( subContext == null )
        {
            BaseUtils.error( "xls export: subreport not found" );
        }
        else
        {
            subContext.setColumnStart( report.getColumnStart() );
        }
        return subContext;
    }

    /**
     * The list is created on first use, so it stays null for sections that drop nothing.
     */
    private void addPendingElement( Element element )
    {
        if( pendingElements == null )
        {
            pendingElements = new ElementList();
        }
        pendingElements.add( element );
    }

    /**
     * Removes each pending element that the section still contains. A failure is logged as a
     * warning so the remaining elements are still processed, and the list is cleared afterwards so
     * entries of one section are not applied to the next.
     */
    private void removePendingElements( Section section )
    {
        if( pendingElements != null )
        {
            for( int i = 0; i < pendingElements.size(); i++ )
            {
                Element element = pendingElements.getElement( i );
                try
                {
                    if( section.contains( element ) )
                    {
                        section.remove( element );
                    }
                }
                catch( Throwable ex )
                {
                    BaseUtils.warning2( ex );
                }
            }
            pendingElements.clear();
        }
    }

    /**
     * Handles one section for the given run. In the first run it decides the usable width, caches
     * the element list, records start and end positions for the background and each element, and
     * drops elements that overlap their neighbour or lie beyond the column. In the last run it
     * converts those positions into column indices. paX and paY are the offset of the enclosing
     * subreport, and paIndexTable switches position recording into the index tables used by label
     * layouts.
     */
    private int layoutSection( Section section, int paX, int paY, int paRun, int contentSize,
            XlsFormatContext.IndexTable paIndexTable, int columnWidth )
    {

        // Only a fixed suppress flag without a formula counts as suppressed here, as in
        // layoutArea.
        boolean paSuppress = report.getEngine().isDrillDownMode()
            ? section.isSuppressOnDrillDown() && section.getSuppressOnDrillDownFormula() == null : section.isSuppress()
                && section.getSuppressFormula() == null;
        // from here on true if the section is visible
        paSuppress = !paSuppress;

        // Chosen below from the context's detail width in column layouts, then the width passed
        // from the enclosing report, then the section width.
        int columnContentSize = -1; // width available for the content

        int paAlign = 2;

        boolean checkCoords = false;

        int min = 0;
        XlsFormatContext ctx = (XlsFormatContext)section.context;

        switch( paRun )
        {
            case FIRST_RUN:
                // Cached so the last run can give this element list back to the section after
                // pending elements have been removed at the end of this run.
                ElementList eList = section.collectElements( 80, true, true );
                if( eList != null )
                {
                    sectionCaches.put( section, eList );
                }
                if( ctx.usesColumnLayout( section ) )
                {
                    // For a subreport context, id not 0, the column start is limited to the width
                    // given by the enclosing report.
                    if( contentSize > 0 && ctx.id != 0 )
                    {
                        ctx.setColumnStart( Math.min( contentSize, ctx.getColumnStart() ) );
                    }
                    columnContentSize = ctx.getReportProperties().detailWidth;
                    if( ctx.getReportProperties().labelLayout )
                    {
                        // Example: with paX 100, a row offset count of 2400 (detail width plus
                        // gap) and a column offset of 3, the sub column starts are 100, 2500 and
                        // 4900; they become a new dimension of the index table.
                        setupMultiLabel( ctx );
                        int[] subColumn = new int[ctx.getColOffset()];
                        for( int i = 0; i < subColumn.length; i++ )
                        {
                            subColumn[i] = paX + ctx.getRowOffsetCount() * i;
                        }
                        if( paIndexTable == null )
                        {
                            paIndexTable = new XlsFormatContext.IndexTable( 0 );
                        }
                        paIndexTable.appendDimension( subColumn, false );
                    }
                }
                // Example: a detail width of 6000 inside an enclosing width of 5000 is cut to
                // 5000; with no detail width the enclosing width is taken, and if that is also -1
                // the section width.
                if( columnContentSize == -1 || contentSize > 0 && columnContentSize > contentSize )
                {
                    columnContentSize = contentSize;
                }
                if( columnContentSize == -1 )
                {
                    columnContentSize = section.width;
                }
                // With an index table, positions go through the report's column bounds instead of
                // straight into positions.
                checkCoords = paIndexTable != null;
                // A coloured section needs its own cell range: it starts at paX and ends at paX
                // plus the subreport width when one was passed, otherwise plus the content width.
                if( paSuppress && hasVisibleBackground( section ) )
                {
                    section.customData = new CellFormat();
                    int x1 = paX;
                    int x2 = columnWidth != -1 ? columnWidth : columnContentSize;
                    if( checkCoords )
                    {
                        report.addColumnBound( section, x1, true, paIndexTable, columnContentSize );
                        report.addColumnBound( section, x1 + x2, false, paIndexTable, columnContentSize );
                    }
                    else
                    {
                        ( (CellFormat)section.customData ).setHorizontalAlign( positions.findOrInsert( x1, 160 ) );
                        ( (CellFormat)section.customData ).setVerticalAlign( positions.findOrInsert( x1 + x2, 160 ) );
                    }
                }
                break; // run 1
            default:
                // Each section starts its last run with an empty deferred list; a coloured section
                // converts its recorded background range to indices first.
                deferredElements.setSize( 0 );
                if( paSuppress && hasVisibleBackground( section ) )
                {
                    layoutComponent( section );
                }
                break;
        }

        // Per-row state for the loop: min1 is the y of the current row, -1 so the first element
        // starts a row; min2 is the absolute start of the previous element and min3 its line flag;
        // min4 is set when an element beyond the column was dropped; valueElement is the previous
        // element whose end is still open.
        int min1 = -1;
        int min2 = 0;
        int min3 = 0;
        boolean min4 = false;
        boolean writeEndBlank = true;
        Element valueElement = null;
        Element[] paElementList = section.getElements();

        // Trailing elements with a fixed suppress flag are cut off, so the last element handled
        // below is the last visible one.
        int endElement = paElementList.length;
        while( endElement > 0 && paElementList[endElement - 1].suppress
            && paElementList[endElement - 1].getSuppressFormula() == null )
        {
            endElement--;
        }

        // handling of a suppressed section: only lines that do not end in
        // this section are laid out
        if( !paSuppress )
        {
            // Line elements of type 37 and 38 that reach into another section still need their
            // position; if there are none, the hidden section adds nothing and returns 0.
            ObjectList endLines = new ObjectList();
            for( int i = 0; i < paElementList.length; i++ )
            {
                Element element = paElementList[i];
                if( !element.suppress || element.getSuppressFormula() != null )
                {
                    switch( element.type )
                    {
                        case 37:
                        case 38:
                            if( ( (AbstractLineElement)element ).getEndSection() != section )
                            {
                                endLines.addElement( element );
                            }
                            break;
                    }
                }
            }
            if( endLines.size() <= 0 )
            {
                return 0;
            }
            // The element list is replaced by the kept lines, so the loop below sees only them.
            endElement = endLines.size();
            paElementList = new Element[endElement];
            for( int i = 0; i < endElement; i++ )
            {
                paElementList[i] = (Element)endLines.elementAt( i );
            }
        }

        for( int elementIndex = 0; elementIndex < endElement; elementIndex++ )
        {
            boolean min6 = false;
            int min5 = 0;

            Element element = paElementList[elementIndex];

            // A statically suppressed element in the middle of the list is skipped without
            // touching the row state.
            if( element.suppress && element.getSuppressFormula() == null )
            {
                if( elementIndex == endElement - 1 )
                {
                    BaseUtils.error( "the last element in the section list is suppressed" );
                }
                continue;
            }

            // create a CellFormat for every element in the first run
            if( paRun == FIRST_RUN )
            {
                // Each element gets a new cell format in the first run; the last run reads the
                // positions stored in it.
                element.customData = new CellFormat();
            }

            switch( element.type )
            {
                // paAlign is taken from the first paragraph, and an alignment of 0 becomes 1.
                case 35:
                    if( paRun == FIRST_RUN )
                    {
                        Text textElement = (Text)element;
                        if( textElement.paragraphs != null && textElement.paragraphs.length != 0 )
                        {
                            paAlign = textElement.paragraphs[0].horAlign;
                        }
                        if( paAlign == 0 )
                        {
                            paAlign = 1;
                        }
                    }
                    break;
                // A field with no alignment gets 3 when its value type is one isNumericField
                // accepts and 1 otherwise; single cell reports also force 1 for non-numeric
                // fields.
                case 36:
                    if( paRun == FIRST_RUN )
                    {
                        paAlign = element.horAlign;
                        if( isNumericField( (FieldElement)element ) )
                        {
                            if( element.horAlign == 0 )
                            {
                                element.horAlign = 3;
                            }
                        }
                        else
                        {
                            if( element.horAlign == 0 || report.isSingleCell() )
                            {
                                element.horAlign = 1;
                            }
                        }
                    }
                    break;
                // Lines derive width and height from their end points. min6 marks type 37, and
                // min5 is set to 1 so that the next element in the row registers its start without
                // the range search.
                case 37:
                case 38:
                    if( paRun == FIRST_RUN )
                    {
                        element.width = ( (AbstractLineElement)element ).getX2() - element.x;
                        element.height = ( (AbstractLineElement)element ).getY2() - element.y;
                    }
                    min6 = element.type == 37;
                    min5 = 1;
                    break;
                case 39:
                    // Subreports are handled completely here: their decoration range is recorded
                    // or converted, their report is laid out recursively, and continue skips the
                    // row bookkeeping below.
                    Subreport subreport = (Subreport)element;
                    XlsFormatContext subContext = findSubreport( subreport );
                    if( subContext != null )
                    {
                        switch( paRun )
                        {
                            case FIRST_RUN:
                                if( !subContext.isOnDemand() )
                                {
                                    subContext.setBreaks( positions );
                                }
                                subContext.setXOffset( subreport.x );
                                // A subreport only needs its own cell range when it has a
                                // background, a framed outline or is on demand.
                                if( hasSubreportDecoration( subreport ) || subContext.isOnDemand() )
                                {

                                    int x1 = subreport.x;

                                    if( checkCoords )
                                    {
                                        report.addColumnBound( subreport, x1, true, paIndexTable, columnContentSize );
                                        report.addColumnBound( subreport, x1 + subreport.width, false, paIndexTable,
                                            columnContentSize );
                                    }
                                    else
                                    {
                                        ( (CellFormat)subreport.customData ).setHorizontalAlign( positions.findOrInsert(
                                            x1,
                                            160 ) );
                                        ( (CellFormat)subreport.customData ).setVerticalAlign( positions
                                            .findOrInsert( x1 + subreport.width, 160 ) );
                                    }
                                }
                                break;
                            default:
                                if( hasSubreportDecoration( subreport ) || subContext.isOnDemand() )
                                {
                                    layoutComponent( subreport );
                                }
                                break;
                        }
                        // Multiple columns are kept only for label layouts and need a positive
                        // detail width.
                        if( !subContext.getReportProperties().labelLayout )
                        {
                            subContext.getReportProperties().multipleColumns = false;
                        }
                        subContext.useMultipleColumns = subContext.getReportProperties().detailWidth > 0
                            && subContext.getReportProperties().multipleColumns;
                        // The subreport's content is laid out at its own offset within this
                        // section, using this column width and the subreport width as the width
                        // for its section backgrounds.
                        if( !subContext.isOnDemand() )
                        {
                            layoutReport( subContext, element.x + paX, element.y + paY, paRun, columnContentSize,
                                paIndexTable, subreport.width );
                        }
                        // The element before the subreport is closed at its own right edge because
                        // the subreport does not start a row entry.
                        if( writeEndBlank && valueElement != null && valueElement.type != 49 )
                        {
                            if( checkCoords )
                            {
                                report.addColumnBound( valueElement, valueElement.width, false, paIndexTable,
                                    columnContentSize );
                            }
                            else
                            {
                                ( (CellFormat)valueElement.customData ).setVerticalAlign( positions.findOrInsert( min2
                                    + valueElement.width, 160 ) );
                            }
                        }
                        min4 = false;
                    }
                    continue;
                // These element types make the report skip lines and then go through the normal
                // position bookkeeping.
                case 42:
                case 46:
                case 48:
                case 68:
                    report.setSkipLines( true );
                    break;
                // Crosstabs are only collected in the first run; their column positions are built
                // later by layoutCrossTabs.
                case 49:
                    if( paRun == FIRST_RUN )
                    {
                        if( crossTabs == null )
                        {
                            crossTabs = new ObjectList();
                            crossTabSlots = new IntArrayList();
                            columnTable = new ColumnBounds();
                            layoutRows = new IntArrayList();
                        }
                        ctx.setElements( crossTabs );
                        crossTabs.addElement( element );
                    }
                    break;
                default:
                    // Any other element type gets no position and does not change the row state.
                    continue;
            }

            switch( paRun )
            {
                case FIRST_RUN:
                    // calculate cell formatting, positions
                    boolean min7 = min6 && element.width == 0;

                    // Example: with a column width of 5000, an element at x 4500 and width 1000 is
                    // cut to width 500, and an element at x 5200 is dropped and set aside as
                    // pending.
                    if( checkCoords && columnContentSize != -1 )
                    {
                        // elements beyond the column are removed later
                        if( element.x > columnContentSize )
                        {
                            min4 = true;
                            addPendingElement( element );
                            break;
                        }
                        if( element.x + element.width > columnContentSize )
                        {
                            element.width = columnContentSize - element.x;
                        }
                    }
                    // min8 and min9 are the element's absolute start and end, shifted by the
                    // subreport offset paX.
                    int min8 = element.x + paX;
                    int min9 = min8 + element.width;

                    // A change of y starts a new row: this element's start is recorded and the
                    // previous element, still open, ends at its own start plus its width.
                    if( element.y != min1 )
                    {
                        // different row
                        min1 = element.y;

                        if( checkCoords )
                        {
                            report.addColumnBound( element, element.x, true, paIndexTable, columnContentSize );
                        }
                        else
                        {
                            ( (CellFormat)element.customData ).setHorizontalAlign( positions
                                .findOrInsert( min8, 160 ) );
                        }
                        if( writeEndBlank && valueElement != null && valueElement.type != 49 )
                        {
                            if( checkCoords )
                            {
                                report.addColumnBound( valueElement, valueElement.width, false, paIndexTable,
                                    columnContentSize );
                            }
                            else
                            {
                                ( (CellFormat)valueElement.customData ).setVerticalAlign( positions
                                    .findOrInsertInRange( min2 + valueElement.width, ( (CellFormat)valueElement.customData )
                                        .getHorizontalAlign(), 0, 160 ) );
                            }
                        }
                        min4 = false;
                        min2 = min8;
                        min3 = min5;
                    }
                    else
                    {
                        // same row
                        int min10 = Math.min( valueElement.width, element.width );
                        // The overlap limit is twice the smaller width, capped at 80, so it is at
                        // most 160. It compares the previous start with this element's start:
                        // previous start 1000 and this element starting at 1050, both wider than
                        // 80, give 50 < 160, so this element is dropped. Line elements are never
                        // dropped this way.
                        min10 = Math.min( min10, 80 );
                        // ignore elements that start too near to the start of the previous element
                        if( Math.abs( min2 - min8 ) < min10 * 2 && valueElement.type != 37
                            && valueElement.type != 38
                            && element.type != 37
                            && element.type != 38 )
                        {
                            addPendingElement( element );
                            break; // ignore element
                        }

                        // min11 is the absolute end of the previous element.
                        int min11 = min2 + valueElement.width;

                        if( checkCoords )
                        {
                            report.addColumnBound( element, element.x, true, paIndexTable, columnContentSize );
                        }
                        else
                        {
                            // After a line, or when this start is within 20 of the previous start,
                            // the plain lookup is used; otherwise the range search is given the
                            // previous start and the overlap limit.
                            if( min3 != 0 || min8 - min2 <= 20 )
                            {
                                ( (CellFormat)element.customData ).setHorizontalAlign( positions.findOrInsert(
                                    min8,
                                    160 ) );
                            }
                            else
                            {
                                ( (CellFormat)element.customData ).setHorizontalAlign( positions
                                    .findOrInsertInRange( min8, min2, min10, 160 ) );
                            }
                        }
                        // Example: previous element at 0 with width 1000 and this one at 1500
                        // gives a gap of 500, so the previous one ends at 1000; starting at 1100
                        // instead, the gap of 100 makes the previous element end where this one
                        // starts.
                        if( writeEndBlank )
                        {
                            if( Math.abs( min8 - min11 ) > 160 && valueElement.width > 160
                                && valueElement.type != 39 )
                            {
                                // longer gap or large previous element
                                if( checkCoords )
                                {
                                    report.addColumnBound( valueElement, valueElement.width, false, paIndexTable,
                                        columnContentSize );
                                }
                                else
                                {
                                    ( (CellFormat)valueElement.customData ).setVerticalAlign( positions.findOrInsert(
                                        min11,
                                        160 ) );
                                }
                            }
                            else
                            {
                                if( checkCoords )
                                {
                                    // In label layouts the shared end is stored by mapping the
                                    // previous element to this element's start table, which
                                    // layoutComponent reads back in the last run.
                                    XlsFormatContext.IndexTable layout = componentLayouts.get( element );
                                    componentEndLayouts.put( valueElement, layout );
                                }
                                else
                                {
                                    ( (CellFormat)valueElement.customData )
                                        .setVerticalAlign( ( (CellFormat)element.customData ).getHorizontalAlign() );
                                }
                            }
                        }
                        min2 = min8;
                        min3 = min5;
                        min4 = false;
                    }

                    // The last element has no successor to end against, so it closes itself: type
                    // 46 and type 37 use the plain lookup at its end, and other types search
                    // within a range from its start.
                    if( elementIndex == endElement - 1 && element.type != 49 )
                    {
                        // last element
                        if( checkCoords && element.type != 49 )
                        {
                            ctx.addColumnBound( element, element.width, false, paIndexTable, columnContentSize );
                        }
                        else
                        {
                            int min12 = ( (CellFormat)element.customData ).getHorizontalAlign();
                            if( element.type != 37 )
                            {
                                if( element.type == 46 )
                                {
                                    ( (CellFormat)element.customData ).setVerticalAlign( positions.findOrInsert(
                                        min9,
                                        160 ) );
                                }
                                else
                                {
                                    ( (CellFormat)element.customData ).setVerticalAlign( positions
                                        .findOrInsertInRange( min9, min12, 0, 160 ) );
                                }
                            }
                            else
                            {
                                ( (CellFormat)element.customData ).setVerticalAlign( positions.findOrInsert(
                                    min9,
                                    160 ) );
                            }
                        }
                    }
                    // This element becomes the open previous element; crosstabs end the row
                    // without a closing end, and a zero-width type 37 line ends where it starts.
                    valueElement = element;
                    writeEndBlank = element.type != 49;
                    if( element.type == 37 && min7 )
                    {
                        writeEndBlank = false;
                        if( checkCoords )
                        {
                            XlsFormatContext.IndexTable layout = componentLayouts.get( element );
                            componentEndLayouts.put( element, layout );
                        }
                        else
                        {
                            ( (CellFormat)element.customData )
                                .setVerticalAlign( ( (CellFormat)element.customData ).getHorizontalAlign() );
                        }
                    }
                    break;
                case LAST_RUN:
                    // The positions stored in the first run are turned into column indices here.
                    layoutComponent( element );
                    deferredElements.addElement( element );
                    break;
                default:
                    break;
            }
        }

        switch( paRun )
        {
            case LAST_RUN:
                // The last run gives the section back the element list cached in the first run.
                ElementList eList = sectionCaches.get( section );
                if( eList != null )
                {
                    section.replaceElements( eList );
                }
                break;
            default:
                // If an element beyond the column was dropped after the last kept element, that
                // kept element still has to be closed at its own right edge.
                if( min4 && valueElement != null && valueElement.type != 49 && writeEndBlank )
                {
                    if( checkCoords )
                    {
                        report.addColumnBound( valueElement, valueElement.width, false, paIndexTable,
                            columnContentSize );
                    }
                    else
                    {
                        ( (CellFormat)valueElement.customData ).setVerticalAlign( positions.findOrInsert( min2
                            + valueElement.width, 160 ) );
                    }
                }
                // Dropped elements are taken out of the section only after the loop, so the array
                // being iterated stays unchanged.
                removePendingElements( section );
                break;
        }
        return min;
    }

    /**
     * Inserts a position at 0 if the first position is far away from the left edge.
     */
    private void trimPositions()
    {
        // Example: a first position at 500 gets 0 inserted before it, giving a left margin column;
        // a first position at 150 is left alone.
        if( positions.size() > 0 && positions.elementAt( 0 ) - 0 > 200 )
        {
            positions.findOrInsert( 0, 0 );
        }
    }

    /**
     * Transform the crosstabs, build new xPositions and get the positions in columns of single columns
     */
    private void layoutCrossTabs()
    {
        // layout the crosstabs
        int size;
        // Without crosstabs only long gaps are split. Otherwise the boundaries are added and long
        // gaps split before the slots are adjusted and mapped, because mapColumnIndices looks up
        // indices in positions, and any later insertion would shift them.
        if( crossTabs == null || ( size = crossTabs.size() ) == 0 )
        {
            splitLongGaps();
            return;
        }

        int[] tableStart = new int[size];
        // Anzahl der Spalten
        int[] columns = new int[size];
        int[] tableColEnd = new int[size];

        collectCrossTabs( tableStart, columns, tableColEnd );

        addColumnBoundaries( tableStart );

        splitLongGaps();

        adjustColumns( tableStart, columns, tableColEnd );

        mapColumnIndices( tableStart, columns );
    }

    /**
     * Find indices of columns in xPositions and store these indices in layoutRow.
     * @param tableStart the start positions of the crosstabs, replaced by their indices
     * @param columns the number of row label columns of each crosstab
     */
    private void mapColumnIndices( int[] tableStart, int[] columns )
    {
        // Each crosstab start becomes its index in columnTable, and each columnTable entry gets
        // its index in positions; after the loop lastPosIndex holds the index of the last
        // columnTable entry.
        int xIdx;
        // find indexes in xPositions of columns of crosstabs
        for( int i = 0; i < tableStart.length; i++ )
        {
            xIdx = columnTable.indexOf( tableStart[i] );
            if( xIdx == -1 )
            {
                BaseUtils.error( "index out of bound in table " + i );
            }
            tableStart[i] = xIdx;
        }

        // find indexes in xPositions of columns of tables
        columnIndices = new int[columnTable.size()];
        xIdx = -1;
        for( int i = 0; i < columnTable.size(); i++ )
        {
            int xPos = columnTable.elementAt( i );
            xIdx = positions.indexOf( xPos );
            if( xIdx == -1 )
            {
                BaseUtils.error( "index out of bound in table " + i );
            }
            columnIndices[i] = xIdx;
        }
        lastPosIndex = xIdx;

        // build layoutRows
        for( int i = 0; i < crossTabSlots.size(); i++ )
        {
            int[] slots = crossTabSlots.elementAt( i );
            int numOfColumns = columns[i];
            // 1: artificial entry
            // opt: rowLabel
            // columns +
            // numbers of columns-colStartIndex
            int slotsSize = 1 + numOfColumns + columnTable.size() - 1;
            // A crosstab with no counted row label column but a defined first slot gets one extra
            // entry.
            if( numOfColumns == 0 && slots[0] > 0 )
            {
                // special handling for only one column
                slotsSize++;
            }
            int[] layoutRow = new int[slotsSize];
            int index = 0;
            int crossXPos = crossTabStart( i );
            layoutRow[index++] = crossXPos;

            int l = slots.length - 1;
            // The first and the last slot are not copied here; every other defined slot is
            // replaced by its index in positions.
            for( int j = 1; j < l; j++ )
            {
                if( slots[j] != -1 )
                {
                    xIdx = positions.indexOf( slots[j] );
                    if( xIdx == -1 )
                    {
                        BaseUtils.error( "index of row label " + j + " of table " + i + " = " + -1 );
                    }
                    slots[j] = xIdx;
                    layoutRow[index++] = xIdx; // Group column
                }
            }
            // add the data columns starting at the first column of this crosstab
            for( int j = tableStart[i]; j < columnTable.size(); j++ )
            {
                layoutRow[index++] = columnIndices[j];
            }
            layoutRows.addElement( layoutRow );
        }
        // Both are only needed while building layoutRows, and export reads neither of them again.
        crossTabSlots = null; // release memory
        columnTable = null; // release memory
    }

    /**
     * Make all values top rightest on each column-slot, so column-distances (=column width) is equal everywhere.
     */
    private void adjustColumns( int[] tableStart, int[] columns, int[] tableColEnd )
    {
        // adjust crosstab x-position so that every column is 'columnWidth'
        // distant
        int columnSize;
        for( int i = 0; i < tableStart.length; i++ )
        {
            // colStartIndex becomes the first columnTable entry at or after the crosstab's start;
            // an error is logged when the start lies a full column width or more before that
            // entry.
            int[] slots = crossTabSlots.elementAt( i );
            // find the last crosstab column
            int start = tableStart[i];
            columnSize = columnTable.size();
            int colStartIndex = 0;
            while( colStartIndex < columnSize )
            {
                if( start > columnTable.elementAt( colStartIndex ) )
                {
                    colStartIndex++;
                    continue;
                }
                if( start <= columnTable.elementAt( colStartIndex ) - columnWidth )
                {
                    BaseUtils.error( "xls export : wrong column distance table " + i );
                }
                break;
            }

            // A start right of all entries is placed on the last entry.
            if( colStartIndex == columnSize && columnSize > 0 )
            {
                colStartIndex = columnSize - 1;
            }

            int startTab = columnTable.elementAt( colStartIndex );

            boolean indentLabel = ( (CrossTab)crossTabs.elementAt( i ) ).indentRowLabel;
            // Indented crosstabs keep their slots and simply start at the found column.
            if( indentLabel )
            {
                tableStart[i] = startTab;
                continue;
            }

            // Moves the slots so the crosstab's rightmost row label slot lands on the found
            // column.
            tableStart[i] = stretchColumn( slots, startTab - start, startTab, columns[i], tableColEnd[i],
                indentLabel );
            if( columns[i] >= 2 )
            {
                // indentLabel is false at this point, since indented crosstabs continued above, so
                // the search starts at the last slot.
                int colJ = indentLabel ? slots.length : slots.length - 1;

                int slotGap = 160;
                int lastPos = -1;
                // look for last column
                while( colJ >= 0 && ( lastPos = slots[colJ] ) <= 0 )
                {
                    colJ--;
                }

                // adjust all left columns
                for( int j = colJ - 1; j > 0; j-- )
                {
                    if( slots[j] > 0 )
                    {
                        if( !indentLabel && lastPos - slots[j] > 0 )
                        {
                        }
                        // When a slot lies within 160 of the last defined slot, the tolerance
                        // passed to findOrInsert is reduced to that distance minus 2.
                        if( !indentLabel && lastPos - slots[j] <= slotGap )
                        {
                            slotGap = lastPos - slots[j] - 2;
                        }
                        // remove small gaps at left side
                        slots[j] = positions.findOrInsert( slots[j], slotGap );
                        slotGap = 160; // reset to normal value
                    }
                }
            }
        }
    }

    /**
     * Build the grid size array by creating the differences between the x positions.
     */
    private void buildGridSizes()
    {
        // Example: positions 0, 1000 and 2500 give gridSizes[0] = toXlsWidth(1000) and
        // gridSizes[1] = toXlsWidth(1500).
        int last = 0;
        for( int i = 0, j = 0; i < positions.size(); i++ )
        {
            int next = positions.elementAt( i );
            if( i == 0 )
            {
                last = positions.elementAt( i );
            }
            else
            {
                gridSizes[j++] = XlsFormatContext.toXlsWidth( next - last );
                last = next;
            }
        }
    }

    /**
     * Sets up label layout once per context and does nothing without a detail width or multiple
     * columns. Example: a detail width of 2000 with a gap of 400 gives a row offset count of 2400,
     * and a column start of 7000 gives (7000 + 400) / 2400 = 3 labels per row. The shared layout
     * maps are created on first use and also given to the main report when this is a subreport
     * context.
     */
    private void setupMultiLabel( XlsFormatContext context )
    {
        if( context.getReportProperties().detailWidth == 0 || !context.getReportProperties().multipleColumns )
        {
            return;
        }
        if( context.getColOffset() != 0 )
        {
            // already done
            return;
        }

        int fullLabelWidth = context.getReportProperties().detailWidth + context.getReportProperties().horizontalGap;
        context.setRowOffsetCount( fullLabelWidth );

        int pgWidth = context.getColumnStart();
        if( pgWidth < fullLabelWidth )
        {
            BaseUtils.warning( "excel export: multilabel width is greater as page width" );
        }
        context.setColOffset( ( pgWidth + context.getReportProperties().horizontalGap ) / fullLabelWidth );

        if( componentLayouts == null )
        {
            componentLayouts = new Hashtable<ReportComponent, XlsFormatContext.IndexTable>();
            componentEndLayouts = new Hashtable<ReportComponent, XlsFormatContext.IndexTable>();
        }
        context.setComponentStyles( componentLayouts );
        context.setComponentFormats( componentEndLayouts );
        if( context.id != 0 )
        {
            report.setComponentStyles( componentLayouts );
            report.setComponentFormats( componentEndLayouts );
        }
    }

    private boolean hasVisibleBackground( Section section )
    {
        // A section counts as coloured when its back colour is not fully transparent or when a
        // formula supplies it.
        Color color = RDC.toJavaColor( section.getBackColor() );
        return color != null && color.getAlpha() != 0 || section.backColorFormula != null;
    }

    private boolean hasSubreportDecoration( Subreport subreport )
    {
        // True for a visible or formula background, or for a fore colour or colour formula
        // together with a line style or style formula on at least one of the four sides.
        Color color = RDC.toJavaColor( subreport.getBackColor() );
        return color != null && color.getAlpha() != 0
            || subreport.backColorFormula != null
            || ( subreport.foreColor != -1 || subreport.foreColorFormula != null )
            && ( subreport.leftLineStyle != 0 || subreport.leftLineStyleFormula != null
                || subreport.topLineStyle != 0 || subreport.topLineStyleFormula != null
                || subreport.rightLineStyle != 0 || subreport.rightLineStyleFormula != null
                || subreport.bottomLineStyle != 0 || subreport.bottomLineStyleFormula != null );
    }

    /**
     * Adjust the column positions.
     * @param tableStarts the start positions of the crosstabs
     */
    private void addColumnBoundaries( int[] tableStarts )
    {
        // max is the last position, or 0 when none were recorded.
        int max = positions.size() > 0 ? positions.elementAt( positions.size() - 1 ) : 0;

        int start = tableStarts[0];
        int end = start;

        // find smallest and largest table start
        for( int i = 1; i < tableStarts.length; i++ )
        {
            if( tableStarts[i] > end )
            {
                end = tableStarts[i];
            }
            else if( tableStarts[i] < start )
            {
                start = tableStarts[i];
            }
        }

        // Example: with the last position at 10000 and a column width of 1500, a crosstab starting
        // at 10750 or later extends the positions to that start.
        if( end >= max + ( columnWidth / 2 ) )
        {
            // increase table to end of last cross tab column
            max = end;
            positions.addValue( max );
        }

        // build the column boundaries
        columnTable = new ColumnBounds();
        columnTable.addValue( max );

        // insert column limits including possible gap
        int newPos = max;
        // Example: max 10000, column width 1500 and smallest start 6000 add 8500 and 7000, then
        // stop because 6000 is less than 5500 + 1500.
        while( start <= newPos - columnWidth )
        {
            newPos -= columnWidth;
            int ai = positions.findOrInsert( newPos, 160 );
            columnTable.findOrInsert( ai, 0 );
        }
    }

    /** Collect data from crosstabs. */
    private void collectCrossTabs( int[] tableStart, int[] columns, int[] tableColEnd )
    {
        // For each crosstab, counts the defined row label slots after slot 0 and finds the
        // rightmost. That position becomes the crosstab's start and its slot index the end index,
        // falling back to slot 0 when no later slot is defined.
        int[] rowPos = null;

        for( int i = 0; i < crossTabs.size(); i++ )
        {
            CrossTab crossTab = (CrossTab)crossTabs.elementAt( i );
            if( i == 0 )
            {
                initColumnWidth( crossTab );
            }

            int[] itemWidths = computeRowWidths( crossTab );
            rowPos = computeRowPositions( crossTab, itemWidths );

            int maxIndex = 0;
            int maxPosition = 0;
            int columnCount = 0;

            for( int j = 1; j < rowPos.length; j++ )
            {
                if( rowPos[j] != -1 )
                {
                    columnCount++;
                    if( rowPos[j] > maxPosition )
                    {
                        maxPosition = rowPos[j];
                        maxIndex = j;
                    }
                }
            }

            if( maxIndex == 0 )
            {
                if( rowPos[0] != -1 )
                {
                    maxPosition = rowPos[0];
                }
                else
                {
                    BaseUtils.error( "excel export: first column position not defined" );
                }
            }

            columns[i] = columnCount;
            tableStart[i] = maxPosition;
            tableColEnd[i] = maxIndex;
            crossTabSlots.addElement( rowPos );
        }
    }

    /**
     * Init column width and cell padding. Will be initialized with the first crosstab.
     */
    private void initColumnWidth( CrossTab crossTab )
    {
        // Only the first crosstab sets these values; later crosstabs reuse the width of its last
        // column.
        if( columnWidth == -1 )
        {
            cellPadding = crossTab.getCell( 0 ).margin * 2;
            columnWidth = crossTab.columns[crossTab.columns.length - 1].width;
        }
    }

    /**
     * Returns the index in positions of the start recorded in the crosstab's cell format.
     */
    private int crossTabStart( int crossTabIdx )
    {
        CrossTab ct = (CrossTab)crossTabs.elementAt( crossTabIdx );
        return positions.indexOf( ( (CellFormat)ct.customData ).getHorizontalAlign() );
    }

    /**
     * Computes the correct positions of the columns. They may need to get adjusted after they are computed, because
     * there may be a gap remaining.
     */
    private int[] computeRowPositions( CrossTab crossTab, int[] width )
    {
        // if indentRowLabel is true then first slot is the width of the whole
        // RowLabelColumn
        // else first slot is the width of the first group field

        int slotSize = 0;
        // Indented crosstabs use two slots. Both are the start plus the common label width, and
        // when only one visible row exists the second copies the first.
        if( crossTab.indentRowLabel )
        {
            slotSize = 2;
        }
        else
        {
            slotSize = width.length;
        }
        if( slotSize == 0 )
        {
            return null;
        }

        int[] slots = new int[slotSize];
        int lastSlot = -1;
        if( crossTab.indentRowLabel )
        {
            int index = 0;
            for( int i = 0; i < width.length; i++ )
            {
                if( width[i] != 0 )
                {
                    slots[index++] = ( (CellFormat)crossTab.customData ).getHorizontalAlign() + width[i];
                    if( index == slotSize )
                    {
                        break;
                    }
                }
            }
            if( index < slotSize )
            {
                // no column position found
                slots[slotSize - 1] = slots[slotSize - 2];
            }
            return slots;
        }

        // Example: start 1000 and row widths 600, 800, 0 and 700 give slot 1 = 1800, slot 2 = -1
        // and slot 3 = 2500, while slot 0 is 1000 + 600 = 1600 and does not add to the running
        // sum.
        int xPos = ( (CellFormat)crossTab.customData ).getHorizontalAlign();
        int columnIndex = 0;
        boolean columnDefined = false;
        for( int i = 1; i < width.length; i++ )
        {
            if( width[i] != 0 )
            {
                xPos += width[i];
                slots[i] = xPos;
                columnDefined = true;
                continue;
            }
            slots[i] = -1;
        }

        // first column
        if( width[columnIndex] != 0 )
        {
            xPos = ( (CellFormat)crossTab.customData ).getHorizontalAlign() + width[columnIndex];
            slots[columnIndex] = xPos;
        }
        else
        {
            // With a hidden first row, slot 0 is -1 if a later slot exists; otherwise it falls
            // back to the first column's x offset.
            if( columnDefined )
            {
                slots[columnIndex] = -1;
            }
            else if( crossTab.columns.length > 0 && crossTab.columns[0].x > 0 )
            {
                xPos = ( (CellFormat)crossTab.customData ).getHorizontalAlign() + crossTab.columns[0].x;
                slots[columnIndex] = xPos;
            }
            else
            {
                BaseUtils.error( "Cannot set column 0 : no data available" );
            }
        }
        return slots;
    }

    /**
     * Example: slots 1600, 1800, -1 and 2500, with stretch 400 towards a target of 2900 over two
     * columns, give 200 per column. Slot 1 becomes 2000 and slot 3 becomes 2900, and the remainder
     * 2900 - 2900 = 0 is added to the last index. A stretch of 160 or less, or a single column,
     * moves only the last slot.
     */
    private int stretchColumn( int[] slots, int stretch, int lastSlot, int columnCount, int lastIndex, boolean indentLabel )
    {
        if( columnCount > 1 && Math.abs( stretch ) > 160 )
        {
            int stretchPerColumn = stretch / columnCount;
            if( stretchPerColumn != 0 )
            {
                int lastStretched = 0;
                int correction = 0;
                // stretch all but the first slot
                for( int i = 1; i < slots.length; i++ )
                {
                    if( slots[i] > 0 )
                    {
                        correction += stretchPerColumn;
                        slots[i] = slots[i] + correction;
                        lastStretched = slots[i];
                    }
                }
                // the remaining stretch for the last slot
                stretch = lastSlot - lastStretched;
            }
        }
        // stretch last slot
        slots[lastIndex] += stretch;
        return slots[lastIndex];
    }

    /**
     * Returns the width of the label of each row of the crosstab, 0 for hidden rows.
     */
    private int[] computeRowWidths( CrossTab crossTab )
    {
        // Rows whose group label is suppressed, and row 0 when column grand totals are suppressed,
        // get width 0. Other rows take their field or text width plus the cell padding.
        int[] rows = new int[crossTab.rows.length];
        int maxRowLabelWidth = 0;
        int groupColCount = 0;
        for( int i = 0; i < rows.length; i++ )
        {
            // hide group label
            CrossTabRow row = crossTab.rows[i];
            if( row.isGroupLabelSuppressed( report ) || i == 0 && crossTab.isSuppressColumnGrandTotals( report ) )
            {
                rows[i] = 0;
                continue;
            }

            if( row.fieldElement != null )
            {
                rows[i] = row.fieldElement.width + cellPadding;
            }
            else if( row.text != null && row.text.width > 0 )
            {
                rows[i] = row.text.width + cellPadding;
            }
            else
            {
                BaseUtils.warning( "width  of row[" + i + "] not defined " + row.text );
                rows[i] = 0;
            }
            // Example: visible widths of 1100 and 900 with an indent size of 300 give 1100 and 900
            // + 300 = 1200, so every visible row gets 1200; hidden rows do not raise the indent
            // level.
            if( crossTab.indentRowLabel )
            {
                int startIndex = rows[i] + ( groupColCount * crossTab.indentRowLabelSize );
                if( startIndex > maxRowLabelWidth )
                {
                    maxRowLabelWidth = startIndex;
                }
                groupColCount++;
            }
        }
        if( crossTab.indentRowLabel )
        {
            for( int i = 0; i < rows.length; i++ )
            {
                if( rows[i] != 0 )
                {
                    rows[i] = maxRowLabelWidth;
                }
            }
        }
        return rows;
    }

    /**
     * Sets the column indices of the component from the precalculated positions.
     */
    private void layoutComponent( ReportComponent component )
    {
        // With an index table, its entries are applied to positions before the start index is
        // read. The end comes from the stored end table or from the index of the stored end
        // position. The start goes to setFontId, the end to setBackgroundColor, and the number of
        // columns between them minus one to setFontColor: a start of 3 and an end of 6 give 2.
        XlsFormatContext.IndexTable table = findLayout( component, true );
        CellFormat format = (CellFormat)component.customData;
        if( table != null )
        {
            table.applyIndexes( positions ); // make sure that the layout
            // exists
            format.setFontId( table.getIndex() );

            int endIndex;
            table = componentEndLayouts.get( component );
            if( table != null )
            {
                table.applyIndexes( positions );
                endIndex = table.getIndex();
            }
            else
            {
                endIndex = positions.indexOf( format.getVerticalAlign() );
            }

            if( endIndex > format.getFontId() )
            {
                format.setFontColor( endIndex - format.getFontId() - 1 );
                format.setBackgroundColor( endIndex );
            }
            else
            {
                // An end at or before the start collapses the component to a single column.
                format.setFontColor( 0 );
                format.setBackgroundColor( format.getFontId() );
            }
        }
        else
        {
            format.setFontId( positions.indexOf( format.getHorizontalAlign() ) );
            int endIndex;
            // Without an index table the stored start and end positions are looked up directly.
            if( component.type != 49 )
            {
                endIndex = positions.indexOf( format.getVerticalAlign() );
            }
            else
            {
                // For crosstabs the end comes from floorIndex of the start align plus the width, and
                // it never lies before the start.
                int end = positions.floorIndex( format.getHorizontalAlign() + component.width );
                endIndex = end >= format.getFontId() ? end : format.getFontId();
            }
            if( endIndex > format.getFontId() )
            {
                format.setBackgroundColor( endIndex );
                format.setFontColor( endIndex - format.getFontId() - 1 );
            }
            else
            {
                format.setFontColor( 0 );
                format.setBackgroundColor( format.getFontId() );
            }
        }
    }

    /**
     * Find the layout entry for a {@link ReportComponent}.
     */
    private XlsFormatContext.IndexTable findLayout( Object element, boolean forward )
    {
        // forward selects the start map, otherwise the end map; both are null until
        // setupMultiLabel creates them.
        if( forward )
        {
            if( componentLayouts == null )
            {
                return null;
            }
            return componentLayouts.get( element );
        }
        if( componentEndLayouts == null )
        {
            return null;
        }
        return componentEndLayouts.get( element );
    }

    /**
     * Determine if the field of the {@link FieldElement} has one of the value types that are right aligned by
     * default.
     */
    private boolean isNumericField( FieldElement propertiesElement )
    {
        // The listed value types count as right aligned unless the field's own type is 10 or 12; a
        // field element without a field is not numeric.
        if( propertiesElement.field != null )
        {
            int type = propertiesElement.field.getValueType();
            if( ( type == 6 || type == 4 || type == 7 || type == 8 )
                && ( propertiesElement.field.type != 10 && propertiesElement.field.type != 12 ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits all gaps between positions that are wider than 15000 into smaller columns.
     */
    private void splitLongGaps()
    {
        // Gaps are walked from the right, so inserting inside gap n leaves the indexes of all gaps
        // before it unchanged. Example: neighbours at 0 and 40000 get 15000 and 30000 inserted,
        // leaving a final gap of 10000.
        for( int n = positions.size() - 2; n >= 0; n-- )
        {
            int width = positions.elementAt( n + 1 ) - positions.elementAt( n );
            int pos = positions.elementAt( n );
            while( width > 15000 )
            {
                pos += 15000;
                width -= 15000;
                positions.findOrInsert( pos, 160 );
            }
        }
    }

}
