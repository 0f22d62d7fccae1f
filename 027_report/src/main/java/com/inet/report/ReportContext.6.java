package com.inet.report;

import com.inet.report.FormulaContext;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.pool.ThreadPool;
import com.inet.report.util.ByteWriter;
import java.sql.Statement;

public abstract class ReportContext extends CalendarFactory implements Runnable, ChartDataSource {

    private boolean prepared;
    private boolean pageStarted;
    private boolean inSubReport;
    private boolean groupRefreshPending;
    private final ReportContext parent;
    private int depth;
    private boolean recheckFooter;
    private int columnIndex;
    private int accumulatedHeight;
    private int savedRow;
    private int elementIndex;
    private int pageHeight2;
    private int marginTop;
    private int marginLeft;
    private int savedPosition;
    private int endPage;

    static final ThreadPool subReportThreadPool = new ThreadPool( "SubReportThreadPool", 0 );

    private transient boolean stopped;
    private boolean finished;
    private ObjectList rowSelection;

    /**
     * A value of -1 means enterSection does not truncate the row selection.
     */
    private int lastPageIndex = -1;

    private transient int groupNodeCount;
    private transient int groupTreeRevision;

    private transient boolean cancelled;

    private final FormulaContext formulaContext2 = new FormulaContext();
    private int elementCounter;
    String label = "";
    transient Statement statement;
    private boolean allowsGrowth = false;
    final ByteWriter lock = new ByteWriter();
    ByteWriter pendingBuffer = new ByteWriter();
    int currentY;
    int columnOffset;
    int depth2;
    int depth3;
    int marginRight;
    transient boolean hasPadding;

    private transient RendererSavePoint[] savePoints;
    private transient RendererSavePoint currentSavePoint;
    private transient boolean needsReset;

    transient boolean crossTabActive;
    transient boolean dirty2;
    private transient boolean crossTabExpand;

    private ReportException lastError2;

    private final int engineKind;
    private int committedSavePoint;

    private boolean hasGroupOffsets = false;
    private Group currentGroup;

    private boolean allowNewPage = true;
    private boolean previousPending = false;
    transient Section currentSection;

    private Object[] cachedValues = null;
    private Element currentElement = null;
    private ByteWriter currentContext = null;

    IntList crossTabLayout;
    private Area currentArea;
    transient ThreadPool.WorkerThread workerThread;

    static final class RestoreSavePointException extends Exception {

        int index;

        RestoreSavePointException( int index ) {
            this.index = index;
        }
    }

    /**
     * The exception is returned, not thrown, so the caller decides where to throw it. Save points
     * from groupLevel up to the second-to-last group have their dirty2 flag cleared and endY set
     * to -100.
     */
    private RestoreSavePointException rollbackTo( int groupLevel ) throws ReportException {
        RestoreSavePointException savePointException = new RestoreSavePointException( groupLevel );
        restoreState( savePoints[groupLevel] );
        for( int i = groupLevel; i < groupsA.length - 1; i++ ) {
            if( savePoints[i].dirty2 ) {
                savePoints[i].dirty2 = false;
                savePoints[i].endY = -100;
            }
        }
        cancelled = false;

        return savePointException;
    }

    void prepareRender() { }

    /**
     * Starts a new page and lays out the areas at its top and bottom.
     * 
     * @throws ReportException
     * @throws RestoreSavePointException
     */
    final void renderPass() throws ReportException, RestoreSavePointException {
        // The page limit applies only to the main report. A subreport stops only through the
        // stopped flag.
        if( subReportID == 0 ) {
            if( pageLimit != 0 && pageNumber >= pageLimit ) {
                throw new LocalizedReportException( "CancledByUser", new Object[] {new Integer( pageNumber )},
                    getEngine().getMsg() );
            }
        } else if( stopped ) {
            throw new LocalizedReportException( "", 0 );
        }

        lock.reset();
        pageStarted = false;
        inSubReport = false;
        pendingBuffer.reset();
        currentY = 0;
        columnOffset = 0;
        accumulatedHeight = 0;

        // A value of -1 means no marker is recorded. restoreMarker tests savedRow against this.
        savedRow = -1;
        elementIndex = -1;

        // A reset of page numbers requested by the previous area takes effect here. Entries still
        // without a page number first get the number relative to the old start page.
        if( groupRefreshPending ) {
            if( getRowSelection() != null ) {
                for( int i = 0; i < getRowSelection().size(); i++ ) {
                    // Entries in the row selection are expected to be CancelException instances.
                    CancelException exception = (CancelException)getRowSelection().get( i );
                    if( exception.pageNumber == -1 ) {
                        exception.pageNumber = pageNumber - pageStartNumber;
                    }
                }
            }
            pageStartNumber = pageNumber;
            groupRefreshPending = false;
        }

        for( int i = 0; i < rowSet.size(); i++ ) {
            clearSectionElements( rowSet.get( i ) );
        }

        // The page number is increased before the footer height is computed, so the first page has
        // number 1.
        pageNumber++;
        calculateFooterHeight();

        prepareRender();

        if( rowSource.current() != null && subReportID == 0 ) {
            beforeRender();
        }

        if( pageNumber == 1 ) {
            int oldPageBottom = pageBottom;
            Area oldPageHeader = pageHeaderArea;
            // When the first page header is suppressed, its height is added to the usable page
            // bottom.
            if( reportProperties.suppressFirstPageHeader ) {
                pageHeaderArea = null;
                pageBottom += depth;
            }
            Area oldHeader = headerArea;
            headerArea = null;
            renderAreaWithBreaks( detailArea );
            headerArea = oldHeader;
            if( inSubReport ) {
                renderPass();
            }
            try {
                if( pageStarted && !isPaginating() && currentY > pageCount ) {
                    renderRow( false, false );
                    return;
                }
            } finally {
                pageHeaderArea = oldPageHeader;
                calculateFooterHeight();
            }

            // A page number above 1 here means rendering the detail area already moved on to
            // another page, so the rest of this pass is skipped.
            if( pageNumber > 1 ) {
                calculateFooterHeight();

                return;
            }
            pageBottom = oldPageBottom;
        }

        int oliy = currentY;
        boolean isSpanned = true;

        // a cross tab that still spans onto this page suppresses the header area
        if( currentSection != null && currentSection.type == 28 && pageNumber > 1 ) {
            Element[] elements = currentSection.getElements();
            for( int i = 0; i < elements.length; i++ ) {
                Element element;
                if( !(element = elements[i]).evaluateSuppress( this ) ) {
                    switch( element.type ) {
                        case 49:
                            if( element.initialized && ((CrossTab)element).pendingSpan > 0 ) {
                                isSpanned = false;
                                // Setting i to the array length ends the loop after the first
                                // cross tab that is still spanning.
                                i = elements.length;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if( headerArea != null && isSpanned ) {
            renderArea( headerArea, pageBottom - currentY );
        }
        // pageCount holds the height used by the page header area. Elsewhere, currentY > pageCount
        // means content exists below the header, which is the condition for allowing a page break.
        pageCount = currentY - oliy;

        for( int i = 0; i < rowSet.size(); i++ ) {
            Section section = rowSet.get( i );
            elementCounter = 0;
            if( section.getType() == 5 ) {
                Area parentArea;
                if( (parentArea = (Area)section.getParent()) == null ) {
                    parentArea = section;
                }
                if( parentArea.getLayoutInfo() == null || !parentArea.getLayoutInfo().fixed ) {
                    for( AbstractLineElement line; (line = nextLineElement( section )) != null; ) {
                        // Only lines without a start position get the current y. Positions set
                        // before stay as they are.
                        if( line.cachedIndex < 0 ) {
                            line.cachedIndex = currentY;
                        }
                    }
                }
            }
            // With cachedHeight at 0, getSectionPadding sees currentY < 0 as false, so no padding
            // from the previous page is carried over.
            section.cachedWidth = 0;
            section.cachedHeight = 0;

        }

        groupNodeCount = 0;
        renderGroupFooters( engineKind, committedSavePoint );

        for( int i = 0; i < rowSet.size(); i++ ) {
            Section section = rowSet.get( i );
            elementCounter = 0;
            for( AbstractLineElement line; (line = nextLineElement( section )) != null; ) {
                if( line.cachedIndex < 0 ) {
                    line.cachedIndex = currentY;
                }
            }

        }
        setFormulaFieldsLevel( formulaFields, 0 );
        pageCount = currentY - oliy;
    }

    final void writeBuffer( ByteWriter buffer, int lastY ) {
        listModel.setLastY( lastY );
        byte[] data = buffer.toByteArray();
        if( subReportID == 0 ) {
            // Sections of the main report are handed over under the engine's monitor, and notify
            // wakes one thread waiting on it. Subreports add without locking. yield gives the
            // consuming thread a chance to run.
            synchronized( getEngine() ) {
                sectionList.add( data );
                getEngine().notify();
            }
        } else {
            sectionList.add( data );
        }
        Thread.yield();
    }

    /**
     * This undoes what a partly laid out section changed before it is laid out again on the next
     * page. The page-number reset flag is restored from markSectionDone, the row selection is cut
     * back to lastPageIndex, and the formula state is restored.
     */
    void enterSection( Section section, boolean reset ) throws ReportException {
        if( reset ) {
            section.reset( this );
            groupRefreshPending = previousPending;
            if( getRowSelection() != null && lastPageIndex != -1 ) {
                getRowSelection().truncate( lastPageIndex );
            }
            formulaEvaluator.restore( formulaContext2 );
            setFormulaFieldsLevel( formulaFields, 0 );
        }
    }

    final void renderArea( Area area, int y ) throws ReportException, RestoreSavePointException {
        setFormulaFieldsLevel( formulaFields, 0 );

        if( hasGroupOffsets ) {
            int type;
            if( (type = area.getType()) == 5 || type == 6 || type == 2 ) {
                computeGroupOffset();
            } else {
                columnOffset = 0;
            }
        }

        if( isAreaRendered( area ) ) {
            boolean savePointRequired = needsSavePoint( area );
            int maxPosition = y;
            boolean paginating = false;
            boolean paddingUsed = false;

            if( !savePointRequired ) {
                paddingUsed = restoreMarker();
            } else if( (paginating = canUseReserve()) ) {
                // In reserve mode the area ends exactly at currentY plus reserveHeight, whatever
                // its content measured.
                maxPosition = currentY + reportProperties.reserveHeight;
            }

            int oliy = currentY;
            int oldPageNumber = pageNumber;

            needsReset = false;

            // A single section inherits the print-at-bottom setting of its area.
            if( area.sections.length == 1 ) {
                area.sections[0].setAtBottomOfPage( area.isPrintAtBottomOfPage( this ) );
            }

            for( int thisx = 0; thisx < area.sections.length; thisx++ ) {
                Section section = area.sections[thisx];

                getSectionPadding( section );

                section.xPosition = columnOffset;
                section.yPosition = currentY;

                if( !isAreaRendered( (Area)section ) ) {
                    skipSection( section );
                    clearLineElements( section );
                } else {
                    // A section of type 26 uses its own height. Otherwise the offset is what
                    // remains of y from the start of the area. For example, y 500, start 100 and
                    // currentY 160 give 440.
                    int offset = section.type == 26 ? section.height : y + oliy - currentY;
                    if( pageNumber == 1 && currentY > 0 && section.type == 25 ) {
                        int tempY = measureSection( section, offset, 0, savePointRequired, paginating );
                        if( section.cachedX > y ) {
                            // does not fit any more: continue on a new page and stop with this area
                            enterSection( section, true );
                            renderRow( savePointRequired, true );
                            break;
                        }
                        currentY += tempY;
                        beginSection( section );
                        clearLineElements( section );
                    } else {
                        currentY += measureSection( section, offset, 0, savePointRequired, paginating );
                        beginSection( section );
                        clearLineElements( section );
                    }
                }
            }
            // The spacing and reserve jump apply only if the area took space or caused a page
            // change. Otherwise the marker backup is restored.
            if( currentY != oliy || pageNumber != oldPageNumber ) {

                if( paginating ) {
                    currentY = maxPosition;
                }
                if( savePointRequired ) {
                    currentY += reportProperties.spacingAfter;
                    if( reportProperties.newPageAfter ) {
                        renderRow( savePointRequired, false );
                    }
                }
            } else if( paddingUsed ) {
                restoreSavedState();
            }
        } else {
            // For an area that is not rendered, the fields of type 36 elements are still
            // evaluated. A CancelException from them is taken out of the row selection.
            for( int i = 0; i < area.sections.length; i++ ) {
                Section section = area.sections[i];
                getSectionPadding( section );
                Element[] elements = section.getElements();
                for( int j = 0; j < elements.length; j++ ) {
                    Element element;
                    if( (element = elements[j]).type == 36 ) {
                        try {
                            getFieldValue( false, element.dataField );
                        } catch( CancelException e ) {
                            getRowSelection().removeElement( e );
                        }
                    }
                }
            }
        }

        // The reset is applied at the start of the next renderPass.
        if( area.isResetPageNumberAfter( this ) ) {
            groupRefreshPending = true;
        }
    }

    boolean shouldRenderElement( AbstractValueElement ve ) {
        return ve.isRendered( this );
    }

    boolean isPaginating() {
        return false;
    }

    boolean allowsBreak() {
        return true;
    }

    private final void layoutSection( Area area, Section section, int i, int compt, boolean flag, boolean flag1 ) throws ReportException {
        if( (area.isPrintAtBottomOfPage( this ) || section.isPrintAtBottomOfPage( this )) && !isPaginating() && i > 0 && compt == 0 ) {
            // move the section to the bottom of the page
            enterSection( section, true );
            currentY = pageBottom - i;
            section.yPosition = currentY;
            section.xPosition = columnOffset;
            currentY += measureSection( section, i + 1, 0, flag, flag1 );
        }
        beginSection( section );
    }

    final int getCurrentRow() {
        // columnIndex must not be 0, or the integer division throws ArithmeticException.
        return accumulatedHeight / columnIndex;
    }

    /**
     * Save points are needed only when hasPadding is set. Areas of type 34 always need one, and
     * types 31 and 32 need one only when includeGroupAreas is set.
     */
    final boolean needsSavePoint( Area area ) {
        if( area == null ) {
            return false;
        }

        if( !hasPadding ) {
            return false;
        }

        if( area.type == 34 ) {
            return true;
        }
        if( reportProperties.includeGroupAreas && (area.type == 31 || area.type == 32) ) {
            return true;
        }

        return false;
    }

    /**
     * This backs up the marker fields first, so restoreSavedState can undo the change if the area
     * prints nothing. currentY is moved back by the spacing that was added after the previous
     * area. A true result means the backup was taken.
     */
    private final boolean restoreMarker() {
        if( savedRow != -1 ) {
            pageHeight2 = accumulatedHeight;
            marginTop = savedRow;
            marginLeft = elementIndex;
            savedPosition = currentY;
            endPage = columnOffset;

            accumulatedHeight = 0;
            if( hasGroupOffsets ) {
                computeGroupOffset();
            } else {
                columnOffset = 0;
            }

            if( elementIndex > 0 ) {
                currentY = elementIndex - reportProperties.spacingAfter;
            } else if( currentY != savedRow ) {
                currentY -= reportProperties.spacingAfter;
            }

            savedRow = -1;
            elementIndex = -1;
            return true;
        }
        return false;
    }

    private final void restoreSavedState() {
        // A negative pageHeight2 marks the backup as invalid, and the current fields are then
        // kept.
        if( pageHeight2 >= 0 ) {
            accumulatedHeight = pageHeight2;
            savedRow = marginTop;
            elementIndex = marginLeft;
            currentY = savedPosition;
            columnOffset = endPage;
        }
    }

    private final boolean canUseReserve() {
        if( hasPadding && reportProperties.reserveHeight > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * columnOffsets is indexed by the record number minus one, so the record number must be at
     * least 1 and within the array. For example, offsets {0, 200}, record 2 and accumulatedHeight
     * 10 give 210.
     */
    private void computeGroupOffset() {
        if( currentGroup != null && hasGroupOffsets && currentGroup.columnOffsets != null ) {
            columnOffset = currentGroup.columnOffsets[getRecordNumber() - 1] + accumulatedHeight;
        } else {
            columnOffset = accumulatedHeight;
        }
    }

    final void renderAreaWithBreaks( Area area ) throws ReportException, RestoreSavePointException {
        setFormulaFieldsLevel( formulaFields, 0 );

        // A new page before the area is only flagged here. The section loop makes the actual
        // break, and only when content exists below the header.
        if( area.isNewPageBefore( this ) && currentY > pageCount && area.type != 25 ) {
            pageStarted = allowsBreak();
        }

        int type;
        if( hasGroupOffsets && ((type = area.getType()) == 5 || type == 6 || type == 2) ) {
            computeGroupOffset();
        }

        // In cluster mode, the processor count is remembered when an area of type 31 starts.
        if( area.type == 31 && isCluster() ) {
            groupTreeRevision = getProcessorCount();
        }

        if( isAreaRendered( area ) ) {
            boolean savePoint = needsSavePoint( area );
            int lowerLimit = pageBottom;
            boolean paginating = false;
            boolean paddingUsed = false;
            if( !savePoint ) {
                paddingUsed = restoreMarker();
            } else if( paginating = canUseReserve() ) {
                // If the reserved height does not fit on this page, the marker is set, a new page
                // starts, and the limit is computed again from the new position.
                lowerLimit = currentY + reportProperties.reserveHeight;
                if( lowerLimit > pageBottom ) {
                    if( savedRow == -1 ) {
                        savedRow = currentY;
                    }
                    renderRow( savePoint, true );
                    lowerLimit = currentY + reportProperties.reserveHeight;
                }
            }

            int oliy = currentY;
            int oldPageNumber = pageNumber;

            // Keep-together applies only when something already sits below the page header. In
            // that case the engine state is saved into currentSavePoint. A later
            // RestoreSavePointException with index 0 then lays the whole area out again from that
            // state.
            boolean renderA = needsReset = currentY > pageCount && area.isKeepTogether( this );
            if( needsReset ) {
                saveEngineState( currentSavePoint );
            }

            boolean retry;
            do { // a rollback to the save point of this area lays it out again
                retry = false;
                try {
                    int numberOfSections = area.sections.length;
                    for( int thisx = 0; thisx < numberOfSections; thisx++ ) {
                        Section section;
                        // The flagged break is made before the section, except in paginating mode,
                        // for type 25, for a first section of type 28, on a page holding only the
                        // header, or inside a subreport pass.
                        if( ((section = area.sections[thisx]).isNewPageBefore( this ) || pageStarted) && !isPaginating() && section.type != 25
                            && (section.type != 28 || thisx != 0) && currentY > pageCount && !inSubReport ) {
                            layoutRow( true, false, false, false );
                        }
                        // The flag is consumed here, whether or not the break was made.
                        pageStarted = false;

                        if( isAreaRendered( (Area)section ) ) {

                            if( inSubReport ) {
                                renderPass();
                                if( !paginating ) {
                                    lowerLimit = pageBottom;
                                }
                            }

                            int oldWidth = 0;
                            // With group offsets the usable width is narrowed by the column
                            // offset. This is section.width for the main report and marginRight
                            // for a subreport. Both are restored after the section.
                            if( hasGroupOffsets ) {
                                if( subReportID == 0 ) {
                                    oldWidth = section.width;
                                    section.width -= columnOffset;
                                } else {
                                    oldWidth = marginRight;
                                    marginRight -= columnOffset;
                                }
                            }

                            int compt = 0;
                            // A section that is still initialized after one pass did not fit
                            // completely, so the loop continues it on the next page. compt adds up
                            // the height already printed and is passed on as the offset for the
                            // next measurement.
                            do {
                                int i3 = getSectionPadding( section );

                                section.xPosition = columnOffset;
                                section.yPosition = currentY;

                                if( currentY + i3 <= lowerLimit ) {
                                    i3 = measureSection( section, lowerLimit - currentY, compt, savePoint, paginating );
                                    // If the section fits, the footer height is computed again and
                                    // the limit follows the new page bottom.
                                    if( recheckFooter && !paginating && currentY + section.cachedX <= lowerLimit ) {
                                        calculateFooterHeight();
                                        lowerLimit = pageBottom;
                                    }

                                    if( paginating ) {
                                        // the measured height may not exceed the rest of the reserved space
                                        if( section.initialized ) {
                                            section.reset( this );
                                        }
                                        if( i3 > lowerLimit - currentY ) {
                                            // For example, lowerLimit 700, currentY 600 and a
                                            // measured 150 are clipped to 100.
                                            section.cachedX = i3 = lowerLimit - currentY;
                                        }
                                    }
                                }

                                // An unfinished section that must stay together is moved. Cross
                                // tab states lift this rule.
                                boolean cr = section.initialized && section.isKeepTogether( this );
                                if( crossTabActive && dirty2 ) {
                                    cr = false;
                                }
                                if( crossTabExpand ) {
                                    cr = false;
                                }
                                // Because && binds tighter than ||, this reads as (no cross tab
                                // expansion and the section overflows) or the section must stay
                                // together.
                                if( !crossTabExpand && currentY + section.cachedX > lowerLimit || cr ) {
                                    // move the section to the next page
                                    if( currentY > pageCount ) {
                                        if( savePoint && savedRow == -1 ) {
                                            savedRow = currentY;
                                        }
                                        if( crossTabActive && !crossTabExpand ) {
                                            Element[] elements = section.getElements();
                                            for( int i5 = 0; i5 < elements.length; i5++ ) {
                                                Element element;
                                                if( !(element = elements[i5]).evaluateSuppress( this ) ) {
                                                    switch( element.type ) {
                                                        case 49:
                                                            ((CrossTab)element).hasCustomLayout = true;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        enterSection( section, true );

                                        renderRow( savePoint, true );
                                        if( !paginating ) {
                                            lowerLimit = pageBottom;
                                        }
                                        section.yPosition = currentY;
                                        section.xPosition = columnOffset;

                                        currentY += i3 = measureSection( section, lowerLimit - currentY, compt, savePoint, paginating );
                                        if( currentY <= lowerLimit && (!section.initialized || crossTabExpand)
                                            && (!section.initialized || !crossTabExpand || currentY + section.cachedX <= lowerLimit) ) {
                                            layoutSection( area, section, i3, compt, savePoint, paginating );
                                        } else {
                                            beginSection( section );
                                            renderRow( savePoint, true );
                                            if( !paginating ) {
                                                lowerLimit = pageBottom;
                                            }
                                        }
                                    } else {
                                        currentY += i3;
                                        beginSection( section );

                                        renderRow( savePoint, true );
                                        if( !paginating ) {
                                            lowerLimit = pageBottom;
                                        }
                                    }
                                } else {
                                    currentY += i3;
                                    if( section.initialized ) {
                                        if( crossTabExpand && (currentY > lowerLimit || i3 == 0) ) {
                                            enterSection( section, true );
                                            // allowNewPage is false only for the duration of this
                                            // renderRow call.
                                            allowNewPage = false;
                                            renderRow( false, false );
                                            if( !paginating ) {
                                                lowerLimit = pageBottom;
                                            }
                                            allowNewPage = true;
                                            section.yPosition = currentY;
                                            section.xPosition = columnOffset;
                                            currentY += i3 = measureSection( section, lowerLimit - currentY, compt, false, paginating );
                                            if( currentY <= lowerLimit ) {
                                                beginSection( section );
                                            }
                                        } else {
                                            beginSection( section );
                                        }
                                        // a cross tab that still has parts to print controls the page break itself
                                        boolean wip5 = true;

                                        if( this instanceof DocumentContext || crossTabExpand ) {
                                            Element elementArray2[] = section.getElements();
                                            for( int i5 = 0; i5 < elementArray2.length; i5++ ) {
                                                Element element;
                                                if( !(element = elementArray2[i5]).evaluateSuppress( this ) ) {
                                                    switch( element.type ) {
                                                        case 49:
                                                            if( element.initialized && ((CrossTab)element).pendingSpan > 0 ) {
                                                                if( !((CrossTab)element).modified ) {
                                                                    allowNewPage = false;
                                                                    renderRow( false, false );
                                                                    if( !paginating ) {
                                                                        lowerLimit = pageBottom;
                                                                    }
                                                                    allowNewPage = true;
                                                                } else {
                                                                    if( crossTabExpand && currentY > lowerLimit ) {
                                                                        ((CrossTab)element).pendingSpan--;
                                                                    }
                                                                    if( currentY + section.cachedX > lowerLimit ) {
                                                                        allowNewPage = false;
                                                                        renderRow( false, false );
                                                                        if( !paginating ) {
                                                                            lowerLimit = pageBottom;
                                                                        }
                                                                        allowNewPage = true;
                                                                    }
                                                                }
                                                                wip5 = false;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }

                                                if( !wip5 ) {
                                                    break;
                                                }
                                            }

                                        }
                                        if( wip5 ) {
                                            elementCounter = 0;
                                            for( AbstractLineElement line; (line = nextLineElement( section )) != null; ) {
                                                // Lines that end within the printed height and do
                                                // not extend to the bottom of the section are
                                                // dropped before the page break.
                                                if( i3 > line.y2 && !line.extendToBottomOfSectionWhenPrinting ) {
                                                    removeLastLineElement();
                                                }
                                            }

                                            renderRow( savePoint, true );
                                            if( !paginating ) {
                                                lowerLimit = pageBottom;
                                            }
                                        }
                                    } else {
                                        layoutSection( area, section, i3, compt, savePoint, paginating );
                                    }
                                }
                                clearLineElements( section );
                                compt += i3;
                            } while( section.initialized );

                            // Newpage-after is not flagged for the last section of type 29 or for
                            // type 26.
                            if( section.isNewPageAfter( this ) && (section.type != 29
                                || thisx != numberOfSections - 1) && section.type != 26 ) {
                                pageStarted = allowsBreak();
                            }

                            if( hasGroupOffsets ) {
                                if( subReportID == 0 ) {
                                    section.width = oldWidth;
                                } else {
                                    marginRight = oldWidth;
                                }
                            }
                        } else {
                            skipSection( section );
                            if( section.isNewPageAfter( this ) && (section.type != 29
                                || thisx != numberOfSections - 1) && section.type != 26 ) {
                                pageStarted = allowsBreak();
                            }
                        }
                    }
                } catch( RestoreSavePointException e ) {
                    RestoreSavePointException savePointException = e;
                    // Only a rollback to level 0 is handled here, and only when this area saved
                    // its state above. Any other level is rethrown so an outer caller can restore
                    // its own save point.
                    if( e.index != 0 || !renderA ) {
                        throw savePointException;
                    }
                    // Before retrying an area of type 5 in cluster mode, the processor count is
                    // set again.
                    if( area.getType() == 5 && isCluster() ) {
                        restoreProcessorCount( getProcessorCount() );
                    }
                    retry = true;
                }
            } while( retry );

            if( currentY != oliy || pageNumber != oldPageNumber ) {

                if( paginating ) {
                    currentY = lowerLimit;
                }
                if( savePoint ) {
                    currentY += reportProperties.spacingAfter;
                    if( reportProperties.newPageAfter ) {
                        renderRow( savePoint, false );
                    }
                }
            } else if( paddingUsed ) {
                restoreSavedState();
            }
        } else {
            for( int i = 0; i < area.sections.length; i++ ) {
                Section section;
                if( (section = area.sections[i]).isNewPageBefore( this ) && section.type != 25 ) {
                    pageStarted = allowsBreak();
                }
                getSectionPadding( section );
                Element[] elements = section.getElements();
                for( int j = 0; j < elements.length; j++ ) {
                    Element element;
                    if( (element = elements[j]).type == 36 ) {
                        try {
                            getFieldValue( false, element.dataField );
                        } catch( CancelException exception ) {
                            getRowSelection().removeElement( exception );
                        }
                    }
                }
            }

        }
        // The same exclusion holds at area level for types 29 and 26.
        if( area.isNewPageAfter( this ) && area.type != 29 && area.type != 26 ) {
            pageStarted = allowsBreak();
        }

        if( area.isResetPageNumberAfter( this ) ) {
            groupRefreshPending = true;
        }
    }

    /**
     * Padding moves currentY down to the bottom of an underlaid section recorded earlier. For
     * example, cachedHeight 300 and currentY 250 give a pad of 50 and currentY 300.
     */
    private final int getSectionPadding( Section section ) {
        if( section.laidOut && currentY < section.cachedHeight && columnOffset <= section.cachedWidth ) {
            int pad = section.cachedHeight - currentY;
            currentY += pad;
            return pad;
        }
        return 0;
    }

    void markSectionDone( Section section, int cprptComptOuterLoop ) {
        // This remembers the flag so enterSection can restore it when the section is laid out
        // again.
        previousPending = groupRefreshPending;
    }

    abstract void renderSectionLines( Section section, int y, int iterations );

    abstract void finishSection( Section section, int compt );

    private final int measureSection( Section section, int availableSize, int possibleOffset, boolean isRow, boolean xRelative ) throws ReportException {
        if( isRow ) {
            section.width = reportProperties.columnWidth;
            // Only the first row on a page sets the marker. Later rows keep it.
            if( savedRow == -1 ) {
                savedRow = currentY;
            }
        } else {
            // Outside a row, the width is derived from the paper size minus the left margin and
            // the section's x position.
            section.width = paperHeight - paperWidth - leftMargin - section.xPosition;
        }

        int cachedHeight = section.cachedX = computeSectionHeight( section, availableSize, possibleOffset, isRow, xRelative );
        // An underlaid section reports a height of 0 to the caller. Its real height goes into the
        // previous section's cachedHeight, where getSectionPadding later pushes the next section
        // below it. For example, currentY 100 and height 40 store 140.
        if( section.isVisibleOnUnderlay( this ) ) {
            // an underlaid section takes no height of its own
            if( section.previousSection != null ) {
                section.previousSection.cachedHeight = currentY + cachedHeight;
                section.previousSection.cachedWidth = columnOffset;
            }
            if( cachedHeight > 0 ) {
                // A real height invalidates the backup taken by restoreMarker, so
                // restoreSavedState will not restore it.
                pageHeight2 = -1;
            }
            cachedHeight = 0;
        }

        return cachedHeight;
    }
}
