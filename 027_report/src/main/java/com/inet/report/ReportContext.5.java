package com.inet.report;

import com.inet.report.formula.ReferenceSet;
import com.inet.report.list.IntList;
import com.inet.report.pool.ThreadPool;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Statement;
import java.util.ResourceBundle;

/**
 * Base class of the report renderers.
 */
public abstract class ReportContext extends CalendarFactory implements Runnable, ChartDataSource {

    static final byte[] EMPTY_BYTES = new byte[0];

    private int currentPage = 0;

    private transient boolean stopped;

    private int copies = 1;

    private boolean pageStarted;

    private boolean inSubReport;

    private int cachedHeight;

    private boolean groupRefreshPending;

    private transient int groupNodeCount;

    private transient int groupTreeRevision;

    private com.inet.report.list.ObjectList currentLine;

    private boolean finished2;

    private int depth;

    private boolean hasSuppressFormula;

    private int columnIndex;

    private int accumulatedHeight;

    private int resetPosition;

    private int elementIndex;

    private int availableHeight;

    private int pageCount3;

    private transient boolean inGroupRestore;

    private transient boolean cancelled;

    private boolean autoRelease = true;

    private transient boolean dirty2;

    private int elementCounter;

    private String connectionKey = null;

    final static ThreadPool subReportThreadPool = new ThreadPool("SubReportThreadPool", 0);

    /**
     * The thread pool for the engines
     */
    final static ThreadPool engineThreadPool = new ThreadPool("EngineThreadPool");

    GroupTree groupTree;

    transient int crossTabCount = 0;

    private int lastGroupIndex = -1;

    final com.inet.report.util.ByteWriter lock = new com.inet.report.util.ByteWriter();

    private ReportException lastError2;

    String label = "";

    transient Statement statement;

    private final int engineKind;

    private int committedSavePoint;

    private boolean hasGroupOffsets = false;

    private transient RendererSavePoint currentSavePoint;

    transient boolean hasPadding;

    /** Indicates if the current rendered pass has been restarted due to a state restore. */
    private transient boolean needsReset;

    transient boolean restorePending;

    private Group currentGroup;

    boolean filtered;

    int columnOffset;

    int depth2;

    int currentY;

    int depth3;

    private transient RendererSavePoint[] savePoints;

    private boolean allowNewPage = true;

    private boolean previousPending = false;

    private Object[] cachedValues = null;

    Font font;

    FontMetrics fontMetrics;

    private Area currentArea;

    transient ThreadPool.WorkerThread workerThread;

    /**
     * Thrown to unwind rendering back to a save point. index carries the group index.
     */
    static final class RestoreSavePointException extends Exception {

        int index;

        RestoreSavePointException( int index ) {
            this.index = index;
        }
    }

    static class RendererSavePoint implements Serializable {

        boolean dirty;

        int pageId;

        int groupIndex;

        int endX;

        int endY;

        int elementPosition;

        int offsetY;

        boolean keepTogether;

        int elementCount;

        AbstractLineElement[] elements = new AbstractLineElement[20];

        int[] elementRows = new int[20];

        int[] elementCols = new int[20];

        boolean hasFooter;

        boolean footerWritten;

        int repeatCount;

        final ReferenceSet formulaState = new ReferenceSet();
    }

    /**
     * Initializes the renderer before the rendering of a report starts.
     *
     * @throws ReportException
     *             if the initialization fails
     */
    abstract void initRendering() throws ReportException;

    private void renderLoop() throws ReportException, Exception {
        try {
            getEngine().logStep( "start render report " + subreportId );
            // The root group tree node is opened only when rows remain and the drill-down flag is
            // not set. The matching close below uses the same condition.
            if( hasMoreRows() && !getEngine().typeChanged ) {
                groupTree.startNode( 0, printWidth, currentY, errorCount + pageWidth, committedSavePoint - engineKind );
            }
            for( int i = 0; i < groupsB.length; i++ ) {
                if( groupsB[i].getHierarchicalGrouping() ) {
                    hasGroupOffsets = true;
                    break;
                }
            }

            if( hasGroupOffsets ) {
                // accumulate the section indexes of the hierarchical groups
                for( int column = 0; column < getGroupCount(); column++ ) {
                    // Running sum per column over the hierarchical groups, so each group stores
                    // its offset from the groups before it. Values 2 and 3 in one column become 2
                    // and 5. The sum starts at zero again for each column.
                    int paramCount = 0;
                    for( int i = 0; i < groupsB.length; i++ ) {
                        Group group = groupsB[i];
                        if( group.getHierarchicalGrouping() && group.sectionIndexes != null ) {
                            paramCount += group.sectionIndexes[column];
                            group.sectionIndexes[column] = paramCount;
                        }
                    }
                }
            }

            do {
                int level = getFieldCount() - 1 < pageSections.size() ? pageSections.get( getFieldCount() - 1 ) : 1;
                boolean done = false;
                while( !done ) {
                    try {
                        if( level > 0 ) {
                            writeGroupHeaders( engineKind + level - 1 );
                        }
                        renderBody();
                        level = getFieldCount() < pageSections.size() ? pageSections.get(
                            getFieldCount() ) : 1;
                        if( level > 0 ) {
                            writeGroupFooters( engineKind + level - 1 );
                            copies = getCopies() + 1;
                        }
                        done = true;
                    } catch( RestoreSavePointException ex ) {
                        // Resume at the level of the last committed save point: engineKind + level
                        // - 1 then equals committedSavePoint. With engineKind 1 and
                        // committedSavePoint 3, level becomes 3 and the headers are rendered again
                        // from group 3.
                        level = committedSavePoint - engineKind + 1;
                        done = false;
                    }
                }
            } while( hasNextRow() );
            if( hasMoreRows() && !getEngine().typeChanged ) {
                groupTree.finishNode( 0, printWidth, totalHeight, committedSavePoint - engineKind );
                groupTree.rebuildHierarchy();
            } else if( groupTree.size() == 1 ) {
                SortColumn sc = groupTree.getNode( 0 );
                // When no root node was opened, a single node still invalid is marked finished
                // with zero extents.
                if( sc.state == SortColumn.invalidState ) {
                    sc.state = SortColumn.finishedState;
                    sc.fromX = 0;
                    sc.toX = 0;
                    sc.fromY = 0;
                    sc.toY = 0;
                    sc.yToCurrentPage = 0;
                }
            }
        } catch( OutOfMemoryError oome ) {
            throw ReportExceptionFactory.createWrapException( getEngine(), "mainLoop:" + subreportId, oome );
        }

    }

    private void renderBody() throws Exception {
        renderAreaWithBreaks( footerArea );
        groupNodeCount++;
    }

    /**
     * Renders the report. Runs in a worker thread of the engine.
     */
    public synchronized void run() {
        try {
            Engine engine = getEngine();
            if( subreportId == 0 ) {
                final long t1 = engine.timer.now();
                engine.logStep( "start report " + subreportId );
                if( ReportViewerSupport.isWarningEnabled() ) {
                    final long t2 = engine.timer.now();
                    // Warns only above 5000 ms. The logged value is cut to whole seconds, so 7400
                    // ms reads as 7.
                    if( t2 - t1 > 1000 * 5 ) {
                        ReportViewerSupport.logError( "Report has been in queue for " + ((t2 - t1) / 1000)
                            + " seconds. Currently " + engineThreadPool.getTaskCount()
                            + " reports are in the queue." );
                    }
                }
            }
            listModel = new IntList();
            // The engine's list is reused and cleared, so the engine and this renderer share one
            // list instance.
            if( engine.cachedPages != null ) {
                engine.cachedPages.clear();
                sectionList = engine.cachedPages;
            } else {
                sectionList = engine.cachedPages = new com.inet.report.list.ByteArrayList();
            }

            if(subreportId == 0) {
                engine.documentPageCount = 0;
            }

            if( subreportId == 0 ) {
                // Slot 0 of the section list is reserved. writeResult later stores the group tree
                // data there.
                sectionList.add( null );
                prepareAndFetchData2();
            }
            setPageCountValue( engine.typeChanged ? 0 : 1 );
            printWidth = 0;
            copies = 1;
            stopped = false;

            linkSectionPairs();
            linkSections();

            hasPadding = reportProperties.columnWidth > 0 && reportProperties.multiColumn;
            skipGroup( 0 );

            lastError = null;

            hasNextRow();

            translateTexts();

            // run must execute on a ThreadPool.WorkerThread, otherwise this cast throws
            // ClassCastException.
            workerThread = (ThreadPool.WorkerThread)Thread.currentThread();

            initRendering();

            calculateAvailableHeight();

            // The array has one slot per group, but only indexes from engineKind upward get a save
            // point. Lower slots stay null.
            savePoints = new RendererSavePoint[groupsA.length];
            for( int i = engineKind; i < savePoints.length; i++ ) {
                savePoints[i] = createSavePoint();
                savePoints[i].groupIndex = i;
                savePoints[i].elementPosition = getPageCountValue();
            }
            committedSavePoint = engineKind;

            currentSavePoint = createSavePoint();

            if( reportProperties.isSuppressIfNoRows() ) {
                if( hasNoRows() ) {
                    int areaCount = engine.getAreaCount();
                    // areaCount goes down only for non-null areas, so null gaps in the area
                    // indexes are skipped.
                    for( int i = 0; areaCount > 0; i++ ) {
                        Area a = engine.getArea( i );
                        if( a != null ) {
                            a.setSuppress( true );
                            areaCount--;
                        }
                    }
                }
            }

            renderPass();
            ReportViewerSupport.logMemory( "beforeRendering" );

            renderLoop();
            ReportViewerSupport.logMemory( "afterRendering" );

            rewindRows();

            // reread the last group footer area
            renderAreaWithBreaks(groupFooterArea);

            if( !inSubReport ) {
                if( printWidth == 1 || currentY > pageCount || columnOffset > 0 ) {
                    needsReset = false;
                    layoutRow( false, false, false, false );
                } else {
                    // Otherwise the last page is dropped, and every group tree node is clamped so
                    // no from or to value points past the new page count.
                    printWidth--;
                    for( int i = 0; i < groupTree.size(); i++ ) {
                        SortColumn sortColumn = groupTree.getNode( i );
                        if( sortColumn.fromX > printWidth ) {
                            sortColumn.fromX = printWidth;
                        }
                        if( sortColumn.toX > printWidth ) {
                            sortColumn.toX = printWidth;
                        }
                    }
                }
            }
        } catch( LocalizedReportException ex ) {
            // Cancel, do nothing here
            if (pageSections instanceof com.inet.report.rowsource.BufferRowSource)
            {
                ((com.inet.report.rowsource.BufferRowSource)pageSections).close2();
            }
        } catch( final Throwable t ) {
            try {
                // Only the first error is kept, so later failures caused by it do not hide the
                // cause.
                if( lastError == null ) {
                    lastError = t; // collect only the first error
                }
                ReportViewerSupport.logTrace( t );
                getEngine().setErrorMsg( t.getMessage() );
                // Messages that are null or shorter than 10 characters are replaced by toString,
                // which adds the exception class name.
                if( getEngine().getErrorMsg() == null || getEngine().getErrorMsg().length() < 10 ) {
                    getEngine().setErrorMsg( t.toString() );
                }
            } catch (Throwable t2) {
                // ignore error while handling another error
            }
        } finally {
            finished2 = true;
            if( subreportId == 0 ) {
                getEngine().documentPageCount = printWidth;
                if( subreports != null ) {
                    for( int i = 0; i < subreports.size(); i++ ) {
                        ReportContext sub = subreports.get( i );
                        // Unfinished subreports that still hold a section list are released.
                        if( !sub.isFinished2() && sub.sectionList != null ) {
                            sub.releaseSubreport();
                        }
                    }
                }
                try {
                    closeResources(); // release the resources
                } catch( Exception t ) {
                    ReportViewerSupport.logTrace( t );
                    if( lastError == null ) {
                        lastError = t;
                    }
                }
                ReportViewerSupport.logMessage( "engine isFinish" );
                getEngine().logStep( "finish report " + subreportId );
                // An exception already recorded on the engine is kept. lastError is only used when
                // none exists.
                if( getEngine().pendingException == null ) {
                    getEngine().pendingException = lastError;
                }

                // The result is written and the waiting reader is notified under engine.lock. Only
                // after that is the engine finished and notifyAll called on the engine itself.
                synchronized( getEngine().lock ) {
                    writeResult();
                    getEngine().lock.notify();
                }
                synchronized( getEngine() ) {
                    getEngine().finish();
                    getEngine().notifyAll();
                }
            } else {
                // Wakes the thread waiting on this subreport's monitor and bumps the parent's
                // counter first.
                synchronized( this ) {
                    if( this.subreportId > 0 ) {
                        ((ReportContext)getParent2()).groupNodeCount++;
                    }
                    notify();
                }
            }
        }
    }

    /**
     * Write the report result to sectionList.
     */
    final void writeResult() {
        synchronized( getEngine() ) {
            if( lastError != null ) {
                byte[] errorMessage = null;
                try {
                    final ReportException exception = ReportExceptionFactory.createWrapException( getEngine(),
                        lastError );
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream os = new ObjectOutputStream( bos );
                    os.writeObject( exception );
                    os.close();
                    errorMessage = bos.toByteArray();
                } catch( IOException ex ) {
                    //ignore
                }
                try {
                    // If serialization failed, errorMessage is still null here. An out-of-range
                    // index from set is ignored.
                    sectionList.set( errorMessage, -1 );
                } catch( ArrayIndexOutOfBoundsException e ) {
                    // ignore
                }
            } else {
                // Without a group tree, or if encoding throws, slot 0 gets the shared empty array.
                // The error is then only kept in lastError.
                byte[] groupTreeData = EMPTY_BYTES;
                try {
                    if( groupTree != null ) {
                        // ReportEncoder instances store the tree with serializeWithHeader, all
                        // others with encodeGroups.
                        if( this instanceof ReportEncoder ) {
                            groupTreeData = groupTree.serializeWithHeader();
                        } else {
                            groupTreeData = groupTree.encodeGroups();
                        }
                    }
                } catch( Throwable e ) {
                    ReportViewerSupport.logTrace( e );
                    if( lastError == null ) {
                        lastError = e;
                    }
                }
                sectionList.set( groupTreeData, 0 );
            }
        }
    }

    private final int countSectionsBelowLevel( int groupIndex ) {
        groupIndex = groupIndex + 1;
        int finalCount = 0;
        // With no section levels the count is 1, so a positive keepTogether of 1 does not force a
        // restore.
        if( pageSections.size() == 0 ) {
            return 1;
        }
        // Count the trailing section levels until one is non-zero and at or above groupIndex + 1.
        // Zero entries never stop the count. For levels [1,0,3,0], four fields and groupIndex 1,
        // the result is 3.
        for( int i = getFieldCount() - 1; i >= 0; i-- ) {
            byte newLevel = pageSections.get( i );
            if( newLevel != 0 && newLevel <= groupIndex ) {
                break;
            }
            finalCount++;
        }

        return finalCount;
    }

    /**
     * Returns <code>true</code>, if the group is kept together and does not fit with the following sections.
     *
     * @param group the group to check
     * @param groupIndex the index of the group
     */
    private final boolean needsRestore( Group group, int groupIndex ) {
        // Zero never restores and a negative value always restores. A positive value restores only
        // when it is larger than the number of following sections.
        int keepTogether = group.keepTogether;
        if( keepTogether == 0 ) {
            return false;
        }
        if( keepTogether < 0 ) {
            return true;
        }
        if( keepTogether > countSectionsBelowLevel( groupIndex - engineKind ) ) {
            return true;
        }
        return false;
    }

    private void writeGroupHeaders( int level ) throws ReportException, RestoreSavePointException {
        int last = groupsA.length - 1;
        for( int i = level; i < last; i++ ) {
            Group group = groupsA[i];
            currentGroup = group;
            if( group.groupField != null && group.header != null ) {
                final RendererSavePoint savePoint = savePoints[i];
                saveState( savePoint );
                savePoint.elementPosition = getPageCountValue();
                // The node at the current position is expected to be still invalid before its
                // header starts. Any other state is only logged.
                if( hasMoreRows() && !groupTree.isInvalid( getPageCountValue() ) ) {
                    ReportViewerSupport.logError( "RendererBase.writeGroupHeaders " + getPageCountValue() + " "
                        + groupTree.getNode( getPageCountValue() ) );
                }
                // hasFooter is false while the header renders and true only after it completes.
                // findRestorePoint rolls back through this flag only for completed headers.
                savePoint.hasFooter = false;
                // Clears the preview values of the next inner group, index + 1. This never passes
                // the last group because the loop stops before it.
                clearGroupElements( i );
                renderAreaWithBreaks(group.header);
                savePoint.hasFooter = true;
                if( hasMoreRows() ) {
                    setPageCountValue( getPageCountValue() + 1 );
                }
            }
            // Commit each group as soon as its header is done. A restore thrown by a later header
            // then restarts at the first header that is not finished.
            committedSavePoint = i + 1;
        }
    }

    /**
     * Renders the headers of the groups in the given range again, if the group header should be repeated.
     */
    private void renderGroupFooters( int startLevel, int endLevel ) throws ReportException {
        int index = endLevel;
        // While a footer is being rendered with cancelled set, the innermost group in the range is
        // left out. Its header is then not repeated above its own footer.
        if( cancelled ) {
            index--;
        }
        Group group;
        inGroupRestore = true;
        for( int i = startLevel; i < index; i++ ) {
            group = groupsA[i];
            if( group.repeatGroupHeader && group.groupField != null && group.header != null ) {
                saveState( savePoints[i] );
                int oldY = currentY;
                try {
                    // A restore is not allowed while repeated headers are rendered, so it is
                    // wrapped as a report exception.
                    renderArea(group.header, errorCount - currentY);
                } catch( RestoreSavePointException e1 ) {
                    throw ReportExceptionFactory.createWrapException( getEngine(), e1 );
                }
                int dy = currentY - oldY;
                // pageCount grows by the height the repeated header used, e.g. from y 100 to 130
                // adds 30.
                pageCount += dy;
            }
        }
        inGroupRestore = false;
    }

    private void writeGroupFooters( int endLevel ) throws ReportException, RestoreSavePointException {
        int index = groupsA.length - 1;
        // Post-decrement, so the first group visited is groupsA.length - 2 and the last one is
        // endLevel. With length 5 and endLevel 1 the footers of groups 3, 2 and 1 are written,
        // innermost first.
        while( index-- > endLevel ) {
            Group group = groupsA[index];
            currentGroup = group;
            if( group.groupField != null && group.footer != null ) {
                // cancelled is set only for the duration of this footer and is reset right after
                // it.
                if( group.repeatGroupHeader && !group.repeatGroupHeaderWithinFooter ) {
                    cancelled = true;
                }
                renderAreaWithBreaks(group.footer);
                cancelled = false;
                if( hasMoreRows() ) {
                    int pos = savePoints[index].elementPosition;
                    if( pos < groupTree.size() ) {
                        // The group tree node opened by the matching header is closed at level
                        // index - engineKind + 1.
                        groupTree.finishNode( pos, printWidth, currentY + pageWidth, index - engineKind + 1 );
                        groupTreeRevision = 0;
                    } else if( ReportViewerSupport.isDetailEnabled() ) {
                        if( pos == groupTree.size() ) {
                            ReportViewerSupport.logDebug( "Group tree node lost. pos=" + pos + " len="
                                + groupTree.size() );
                        } else {
                            ReportViewerSupport.logDebug( "Group tree node lost. pos=" + pos + " len="
                                + groupTree.size() );
                        }
                    }
                }
                groupNodeCount++;
                // For kept-together groups the save point is invalidated after the footer, so
                // findRestorePoint no longer rolls back to a group that is complete.
                if( group.keepTogether != 0 ) {
                    invalidateSavePoint( savePoints[index] );
                }
            }
            // After a footer, the commit level drops to this group, so a later restore does not
            // reopen headers that are already closed.
            committedSavePoint = index;
        }
    }

    private void clearGroupElements( int index ) {
        Group group;
        group = groupsA[index + 1];
        if( group.header != null ) {
            clearAreaElements( group.header );
        }
        if( group.footer != null ) {
            clearAreaElements( group.footer );
        }
    }

    private void clearAreaElements( Area area ) {
        for( int i = 0; i < area.getSectionCount(); i++ ) {
            clearSectionElements( area.getSection( i ) );
        }
    }

    private static void clearSectionElements( Section section ) {
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ ) {
            elements[i].previewValue = null;
        }
    }

    abstract void cleanupEngine();

    /**
     * Lookup the translation texts
     * 
     * @throws ReportException
     *             if the recursive checking will generate a stack overflow the checking will be canceled.
     */
    private void translateTexts() throws ReportException {
        final ResourceBundle bundle = ReportViewerSupport.getResourceBundle( locale );
        if( bundle == null ) {
            return; // we need a resource bundle for that task
        }
        try {
            int areaCount = rowSet.size();
            for( int i = 0; i < areaCount; i++ ) {
                Section sec = rowSet.getSection( i );
                Element[] elements = sec.getElements();
                for( int j = 0; j < elements.length; j++ ) {
                    Element element = elements[j];
                    switch( element.getType() ) {
                        case 35: {
                            Text text = (Text)element;
                            Paragraph[] paragraphs = text.paragraphs;
                            for( int k = 0; k < paragraphs.length; k++ ) {
                                Paragraph p = paragraphs[k];
                                // Paragraphs are normalized before their fragments are read, so
                                // the loop sees the normalized fragment array.
                                p.normalize();
                                AbstractFontElement[] fragements = p.fragments;
                                for( int l = 0; l < fragements.length; l++ ) {
                                    Element element2 = fragements[l];
                                    switch( element2.getType() ) {
                                        case 59:
                                            element2.label = ReportViewerSupport.getBundleString( bundle,
                                                element2.label );
                                            break;
                                    }
                                }
                            }
                        }
                            break;

                        case 42: // patch plot element title
                            Chart plot = (Chart)element;
                            plot.setTitle( ReportViewerSupport.getBundleString( bundle, plot.getTitle() ) );
                            plot.setSubTitle( ReportViewerSupport.getBundleString( bundle, plot.getSubTitle() ) );
                            plot.setFootnoteTitle( ReportViewerSupport.getBundleString( bundle, plot
                                .getFootnoteTitle() ) );
                            plot.setSerienTitle( ReportViewerSupport.getBundleString( bundle, plot.getSerienTitle() ) );
                            plot.setGroupTitle( ReportViewerSupport.getBundleString( bundle, plot.getGroupTitle() ) );
                            plot.setXAxisTitle( ReportViewerSupport.getBundleString( bundle, plot.getXAxisTitle() ) );
                            plot.setYAxisTitle( ReportViewerSupport.getBundleString( bundle, plot.getYAxisTitle() ) );
                            plot.setZAxisTitle( ReportViewerSupport.getBundleString( bundle, plot.getZAxisTitle() ) );
                            break;
                    }
                }
            }
            mirrorLayout( bundle );
        } catch( StackOverflowError stackOverflowError ) {
            throw ReportExceptionFactory.createReportExceptionCause( getEngine(), "translationStackOverflow", locale,
                stackOverflowError );
        }
    }

    /**
     * Rearrange the elements in the report for a layout from right to left
     */
    private final void mirrorLayout( ResourceBundle bundle ) {
        // filtered records whether the bundle locale is right to left. Nothing is moved for left
        // to right locales.
        filtered = ComponentOrientation.getOrientation( bundle.getLocale() ) == ComponentOrientation.RIGHT_TO_LEFT;
        if( !filtered ) {
            return;
        }

        final int areaCount = rowSet.size();
        for( int i = 0; i < areaCount; i++ ) {
            final Section sec = rowSet.getSection( i );
            final boolean inPageArea = needsSavePoint( (Area)sec.getParent() );
            final int paperWidth;
            if( inPageArea ) {
                paperWidth = this.reportProperties.columnWidth;
            } else {
                // Outside page areas the width is rightMargin minus both margins. The sum does not
                // change when the margins are swapped below.
                paperWidth = this.rightMargin - this.paperWidth - this.paperHeight;
            }

            final com.inet.report.list.ElementList2 list = sec.elements;
            final int elementCount = list.size();
            for( int j = 0; j < elementCount; j++ ) {
                final Element element = list.getElement( j );
                switch( element.type ) {
                    case 37:
                    case 38: {
                        AbstractLineElement el = (AbstractLineElement)element;
                        // Lines keep x less than or equal to x2 by swapping the two ends. With
                        // width 500, x 10 and x2 60 become x 440 and x2 490.
                        int tmp = el.x2;
                        el.x2 = paperWidth - el.xPosition;
                        el.xPosition = paperWidth - tmp;
                        break;
                    }
                    default: {
                        // Mirror the box around the width: with width 500, x 50 and width 100 the
                        // new x is 350.
                        element.xPosition = paperWidth - element.xPosition - element.width;
                        break;
                    }
                }
            }
        }
        // swap margins
        int tmp = this.paperWidth;
        this.paperWidth = paperHeight;
        paperHeight = tmp;
    }

    /**
     * Check the format text, if we want to suppress the current line.
     * 
     * @param area the area to check
     * @return true, if the area is visible, false if not.
     */
    final boolean isAreaRendered( Area area ) {
        if( getEngine().typeChanged ) {
            // During drill-down the drill-down suppress setting decides visibility instead of the
            // normal one.
            return !area.isSuppressOnDrillDownSet( this );
        } else {
            return !area.isSuppressSetFor( this );
        }
    }

    /**
     * Returns true if neither the area nor one of its sections is suppressed by a fixed suppress setting without
     * a formula.
     * 
     * @param area the area to check
     * @return true, if nothing is suppressed by a fixed setting
     */
    static boolean isAreaSuppressed( Area area ) {
        boolean suppressed = area.isSuppress() && area.getSuppressFormula() == null;
        Section[] sections = area.sections;
        for( int i = 0; i < sections.length; i++ ) {
            suppressed |= sections[i].isSuppress() && sections[i].getSuppressFormula() == null;
        }
        return !suppressed;
    }

    /** Releases the resources of this renderer and its subreports. */
    final void closeResources() {
        try {
            // Subreports are closed first. Their errors are only logged, so this renderer is still
            // cleaned up.
            if( subreports != null ) {
                for( int i = 0; i < subreports.size(); i++ ) {
                    ReportContext r = subreports.get( i );
                    r.closeResources();
                }
            }
        } catch( Throwable t ) {
            ReportViewerSupport.logThrowable( t );
        }

        cleanupEngine();

        try {
            if( subreportId == 0 && pageSections != null ) {
                // The record count is read before pageSections is set to null below.
                getEngine().recordCount = pageSections.getRecordCount();
            }
        } catch( NullPointerException t ) {
            // ignore
            try {
                ReportViewerSupport.logTrace( t );
            } catch( Throwable t1 ) {
                // ignore
            }
        }

        // release and free memory
        subreports = null;
        pageSections = null;
        pageLayout = null;

        Datasource db;
        Database database;
        db = databaseTables.getDatasource( 0 );
        if( db.hasValidConnection() ) {
            database = db.getDatabase();
            if( database != null ) {
                Database.releaseTables( databaseTables );
            }
        }
        setRowSource( (com.inet.report.list.FieldList)null );
    }

    private final boolean isFormulaTrue( FormulaField f ) {
        try {
            // A null formula, an exception or a result of 0 or less all count as false.
            if( f != null && f.attachTo( this ) > 0 ) {
                return true;
            }
        } catch( ReportException e ) {
            // ignore
        }
        return false;
    }

    private final void calculateFooterHeight() {
        depth = 0;
        hasSuppressFormula = false;
        if( pageHeaderArea != null ) {
            Area page = pageHeaderArea;
            if( isFormulaTrue( pageHeaderArea.suppressFormula ) ) {
                hasSuppressFormula = true;
            }
            if( isAreaRendered( page ) ) {
                int maxUnderlayHeight = 0;
                for( int i1 = 0; i1 < page.sections.length; i1++ ) {
                    Section sec = page.sections[i1];
                    if( isFormulaTrue( sec.suppressFormula ) || isFormulaTrue( sec.underlayFollowingSectionFormula ) ) {
                        hasSuppressFormula = true;
                    }
                    if( isAreaRendered( sec ) ) {
                        if( sec.isVisibleOnUnderlay( this ) ) {
                            // Underlay sections reach to depth + height but do not push the
                            // following sections down. Sections of 30, 50 (underlay) and 20 give
                            // depth 50 and an underlay reach of 80, so depth ends at 80.
                            maxUnderlayHeight = Math.max( maxUnderlayHeight, depth + sec.height );
                        } else {
                            depth += sec.height;
                        }
                    }
                }
                depth = Math.max( depth, maxUnderlayHeight );
            }
        }
        // errorCount is the y below which the page header part starts. finishPage rejects the page
        // when pageCount reaches it.
        errorCount = totalHeight - pageWidth - pageHeight - depth;
    }

    private final void calculateAvailableHeight() {
        availableHeight = rightMargin - paperWidth - paperHeight;
        int minOffset = reportProperties.columnWidth + reportProperties.columnSpacing;
        // The column step is the width plus the spacing when positive, e.g. 200 + 20 = 220.
        // Otherwise one column takes the full width.
        if( minOffset > 0 ) {
            columnIndex = minOffset;
        } else {
            columnIndex = availableHeight;
        }
    }

    /** Renders the content of the current page. */
    abstract void renderPageContent();

    /**
     * Processes the content of a page
     * 
     * @throws ReportException
     *             errors during page content processing
     * @throws RestoreSavePointException
     *             should the content of the page be reprocessed
     */
    final void finishPage( boolean endSection, boolean fromRow ) throws ReportException, RestoreSavePointException {
        // inSubReport is set at the end of this method. A second call before it is cleared is
        // rejected.
        if( inSubReport ) {
            throw new ReportException( "Invalid render state. Page already finish.", 0 );
        }
        // The restore point is found before the page is drawn. It is thrown only at the end, after
        // the page is complete.
        RestoreSavePointException ex = null;
        if( allowNewPage ) {
            ex = findRestorePoint();
        }

        final int l = getFieldCount();
        // Field count is changed for page rendering and set back to l after the content is
        // rendered.
        skipGroup(cachedHeight);
        final boolean hasSavePoint;
        if( !isPaginating() && !(hasSavePoint = needsSavePoint( pageHeaderArea )) ) {
            restoreMarker();
        }

        drawElements( false, false );

        if( pageHeaderArea != null ) {
            calculateFooterHeight();
            // Content already at or past the page header start cannot fit on any page, so
            // rendering stops with an error.
            if( pageCount >= errorCount ) {
                throw ReportExceptionFactory.createReportException( getEngine(), "PageHF_toLarge" );
            }
            if( !isPaginating() ) {
                currentY = errorCount;
            }
            renderArea( pageHeaderArea, depth );
        }
        // print the page
        if( pageSetup.getPageDevice() != null && subreportId == 0 ) {
            renderWithSavePoint();
        }
        renderPageContent();
        // restore current field count
        skipGroup(l);
        if( !endSection ) {
            finished2 = true;
        }
        if( subreportId > 0 && endSection ) {
            // run is synchronized on this, so wait releases this monitor until another thread
            // calls notify on this subreport.
            synchronized( this ) {
                ((ReportContext)getParent2()).groupNodeCount++;
                notify();
                try {
                    wait();
                } catch( InterruptedException ex1 ) {
                    /* */
                }
            }
        }

        getEngine().documentPageCount = printWidth; // update after rendering the page
        inSubReport = true;
        if( fromRow ) {
            renderPass();
        }
        if( ex != null ) {
            throw ex;
        }
    }

    private final void renderRow( boolean endSection, boolean suppress ) throws ReportException,
            RestoreSavePointException {
        layoutRow( true, true, endSection, suppress );
    }

    /**
     * Lays out the current row in the columns of the page and finishes the page if required.
     * 
     * @param table passed on as the first flag of finishPage
     * @param printLine passed on as the second flag of finishPage
     * @param fromRow if true, the row is placed in the next column when it fits
     * @param suppress restricts the placing in the next column
     * @throws ReportException
     * @throws RestoreSavePointException
     */
    private final void layoutRow( boolean table, boolean printLine, boolean fromRow, boolean suppress )
            throws ReportException, RestoreSavePointException {

        if( fromRow && (!suppress || !reportProperties.allowSplitRows)
            && (!suppress || resetPosition != currentY) ) {
            accumulatedHeight += columnIndex;
            // A new column is placed only while its right edge fits. With column width 200,
            // spacing 20 and available 600, the step is 220. Offset 0 fits (0 + 220 + 200 = 420).
            // Offset 220 does not (640 > 600), so the row is split or the page is finished.
            if( columnOffset + columnIndex + reportProperties.columnWidth > availableHeight ) {
                if( reportProperties.allowSplitRows ) {
                    // elementIndex keeps the lowest y reached in any column. After a column
                    // change, the next band starts below all of them.
                    elementIndex = Math.max( elementIndex, currentY );
                    currentY = resetPosition = elementIndex;
                    accumulatedHeight = 0;
                    final boolean complexLayout = (currentY > errorCount);
                    drawElements( true, complexLayout );
                    if( hasGroupOffsets ) {
                        computeGroupOffset();
                    } else {
                        columnOffset = 0;
                    }
                    if( complexLayout ) {
                        finishPage( table, printLine );
                        return;
                    }
                } else {
                    drawElements( true, true );
                    finishPage( table, printLine );
                }
                return;
            }
            drawElements( true, false );
            columnOffset += columnIndex;
            elementIndex = Math.max( elementIndex, currentY );
            currentY = resetPosition;
            return;
        }
        if( !fromRow ) {
            drawElements( true, true );
        }
        finishPage( table, printLine );
        if( hasGroupOffsets ) {
            computeGroupOffset();
        }
    }

    /**
     * Check certain global conditions for new page settings or pushing the content of the last row to a new column.
     * 
     * @return null, if there is currently no need for a restore, not null if there are some sections to restore
     * @throws ReportException
     */
    private RestoreSavePointException findRestorePoint() throws ReportException {
        // Only groups up to groupsA.length - 2 are checked, matching the range that
        // writeGroupHeaders fills.
        int startIndex = hasGroupRestorePoints() ? 2 : 1;
        for( int i = startIndex; i < groupsA.length - 1; i++ ) {
            Group group = groupsA[i];
            final RendererSavePoint savePoint = savePoints[i];
            if( savePoint.dirty && group.groupField != null && group.header != null ) {
                final boolean needsSave = needsRestore( group, i );
                if( needsSave && savePoint.endX > 0 && !savePoint.footerWritten ) {
                    // Roll back only while the save point is on the current page. An earlier page
                    // is already emitted and cannot be laid out again.
                    if( savePoint.pageId == printWidth ) {
                        return rollbackTo( i );
                    }
                }
                if( needsSave && savePoint.hasFooter && !savePoint.footerWritten ) {
                    if( groupNodeCount == 0 && savePoint.pageId == printWidth ) {
                        return rollbackTo( i );
                    }
                }
            }
        }
        // A pending reset is consumed here, so the state restore and the index 0 restart happen
        // once per request.
        if( needsReset ) {
            needsReset = false;
            restoreState( currentSavePoint );
            return new RestoreSavePointException( 0 );
        }
        return null;
    }

    private void drawElements( boolean table, boolean render ) {
        // Elements continued in a table column resume at resetPosition. In every other case they
        // get -1.
        int pos = (table && !render) ? resetPosition : -1;

        for( int i = 0; i < rowSet.size(); i++ ) {
            Section sec = rowSet.getSection( i );
            if( sec.type != 26 ) {
                if( table != needsSavePoint( (Area)sec ) ) {
                    continue;
                }
                elementCounter = 0;
                AbstractLineElement l;
                while( (l = nextLineElement( sec )) != null ) {
                    // Zero-height elements that belong to this section are not drawn.
                    if( (l.yPosition == l.y2) && (l.section == sec) ) {
                        continue;
                    }
                    if( l.layoutDirty ) {
                        // An end above the start is clamped to errorCount before drawing.
                        if( l.cachedSize < l.cachedIndex ) {
                            l.cachedSize = errorCount;
                        }
                        if( l.type == 37 ) {
                            drawLine( l.xPosition, l.cachedIndex, l.x2, l.cachedSize, (Line)l );
                        } else {
                            drawElement( l.xPosition, l.cachedIndex, l.x2, l.cachedSize, l );
                        }
                        // Finished elements leave the pending list. Open ones stay with a new
                        // start position.
                        removeLastLineElement();
                    } else {
                        if( l.type == 37 ) {
                            drawLine( l.xPosition, l.cachedIndex, l.x2, errorCount, (Line)l );
                        } else {
                            drawElement( l.xPosition, l.cachedIndex, l.x2, errorCount, l );
                        }
                        l.cachedIndex = pos;
                    }
                }
            }
        }
    }

}
