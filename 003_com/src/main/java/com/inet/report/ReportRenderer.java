/*
 * Lays out report pages on a worker thread. run fetches the data, then walks the rows; row flags
 * decide which group headers and footers to render around the per-row band. renderBand lays out
 * each section part, breaks to a new column or page when content overflows, and draws lines that
 * span sections from the segments kept in transactionBuffer. Keep-together and print-at-bottom
 * rules work by saving a RenderState before a band and restoring it, which raises
 * GroupBreakException so the caller renders that band again. Each subreport has its own
 * sub-renderer thread, which hands one page at a time to its parent through wait/notify.
 * Subclasses supply the output primitives, and finished pages go to a ReportPageStore.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.chart.ChartConverter;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.font.FontMapper;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.layout.ElementPainter;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutFont;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;
import com.inet.report.list.PageDataStore;
import com.inet.report.list.ReportPageStore;
import com.inet.report.permissions.PermissionException;
import com.inet.report.renderer.AlignAttributes;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.base.Band;
import com.inet.report.renderer.base.BandPart;
import com.inet.report.renderer.base.FieldUsageHook;
import com.inet.report.renderer.base.GroupBreakException;
import com.inet.report.renderer.base.GroupRenderer;
import com.inet.report.renderer.base.LineSegment;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.RendererObserver;
import com.inet.report.renderer.base.SectionHook;
import com.inet.report.renderer.base.StageDispatcher;
import com.inet.report.renderer.base.StageListener;
import com.inet.report.renderer.base.UnderlayTracker;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.renderer.thread.RenderThreadPool;
import com.inet.report.rowsource.CollationComparator;
import com.inet.report.rowsource.DatabaseRowSource;
import com.inet.report.rowsource.RowCursor;
import com.inet.report.rowsource.RowLimitException;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceFactory;
import com.inet.report.statistic.FetchStatistics;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageUtil;
import com.inet.report.util.PageBuffer;
import com.inet.report.util.ValueFormatter;

import java.awt.ComponentOrientation;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.sql.Date;
import java.sql.Statement;
import java.sql.Time;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Implements the basic layout algorithms. Details of the layout elements are implemented in the sub classes.
 */
public abstract class ReportRenderer extends ImageFactory
    implements RenderContext, FieldContext, ElementPainter, Runnable
{
    private static final String SPACE = " ";

    /**
     * Shared zero-length array; publishResult stores it as the document info when there is no
     * group tree or when serializing the tree fails.
     */
    static final byte[] EMPTY_BYTES = {};

    /**
     * When false, finishPage skips checkGroupPageBreak, so no keep-together rollback can happen;
     * renderBand clears it only around the forced page breaks it issues for continued crosstabs
     * and sets it back right after each one.
     */
    private boolean          groupBreakEnabled     = true;

    /**
     * True if the data of this renderer is already attached and must not be fetched again.
     */
    private boolean          dataShared             = false;

    /**
     * Page store this renderer writes into; run either reuses and clears the engine's cached store
     * or creates a new one, isStarted treats a non-null value as started, and renderSubreport sets
     * it to null before restarting a sub-renderer.
     */
    private ReportPageStore pages;

    /**
     * Set in the finally part of run and by finishPage on the last page; stopAndWait and
     * renderSubreport read it to know whether the worker still produces pages.
     */
    private boolean          finished;

    /**
     * Request to break before the next section. Set by new-page-before and new-page-after
     * settings, consumed at the next section in renderBand or finishFirstPage, and cleared in
     * beginPage.
     */
    private transient boolean        needsPageBreak;

    /**
     * True between finishPage and the next beginPage. finishPage refuses to run twice on one page,
     * and renderBand opens the new page lazily when it finds this set before a visible section.
     */
    private transient boolean        pageFinished;

    /**
     * True from the end of finishFirstPage until flushDeferredSections. While set, bands whose
     * sections are all hidden are queued in deferredSections instead of being laid out, so the top
     * of page 1 is only settled once real content appears.
     */
    private transient boolean        deferredRender;

    /**
     * Parts queued by addDeferredSections; flushDeferredSections places them at the current y and
     * empties the list.
     */
    private transient ArrayList<BandPart> deferredSections;

    /**
     * Row number noted by recordRowIndex after each laid-out section. finishPage switches the data
     * cursor to it while rendering the bottom band and writing the page, then restores the live
     * row.
     */
    private int              savedRowIndex;

    /**
     * Set when a band or part asks to reset the page number after it; beginPage then makes the new
     * page the pageNumberBase and clears it. It is also stored in and restored from
     * RenderState.resetPageNumber.
     */
    private boolean                   newRecord;

    /**
     * Value of newRecord captured by savePreviousFlags before a part is laid out, so
     * renderPartWithState can undo a reset request made by a part whose layout is discarded.
     */
    private transient boolean         previousNewRecord       = false;

    /**
     * Reference to the parent report renderer
     */
    private final ReportRenderer      parentRenderer;

    /**
     * Height reserved at the page bottom for the sections of pageHeaderBand, computed by
     * recalcPageLayout and subtracted from the paper height to get contentBottom.
     */
    private int                       bottomAreaHeight;

    /**
     * True when the bottom band or one of its sections has a hide or underlay-follow formula for
     * which isFormulaTrue holds; renderBand then measures the bottom band again after parts,
     * because the reserved height can change.
     */
    private boolean                   hasDynamicArea;

    /**
     * List of charts in the report.
     */
    private transient ArrayList       charts;

    private transient boolean         previousNewRecordSet    = false;

    /**
     * Horizontal step from one column to the next: the configured column width plus the horizontal
     * gap, or the whole content width when that sum is not positive. Set by computeColumnWidths.
     */
    private int              columnWidth;

    /**
     * Left edge of the current column relative to the first one, a multiple of columnWidth;
     * getColumnIndex divides it back into an index.
     */
    private int              columnOffset;

    /**
     * Y where the current run of columns started, so each new column resumes at that height; -1
     * means no column run is open. saveContinuationState resets it when a full-width band follows.
     */
    private int              continuationY;

    /**
     * Largest y reached by any finished column of the current run, -1 when there is none; an
     * across-then-down row wrap and saveContinuationState continue below it.
     */
    private int              maxColumnY;

    /**
     * Paper width minus left and right margins; advanceColumnOrPage checks it before opening
     * another column.
     */
    private int              pageContentWidth;

    /**
     * Snapshot written by saveContinuationState and read back by restoreSavedState when a
     * full-width band used no space. A negative value, set by renderPartHeight after a non-empty
     * underlay part, blocks the restore.
     */
    private int              savedColumnOffset;

    private int              savedContinuationY;

    private int              savedMaxColumnY;

    /**
     * Together with savedX, the position before saveContinuationState moved to the left edge below
     * the columns.
     */
    private int              savedY;

    private int              savedX;

    /**
     * Read only by sub-renderers in beginPage, which then throw RenderStoppedException. Set by
     * stopAndWait, or by renderSubreport when the data fetch was cut off; cleared at the start of
     * run.
     */
    private transient boolean stopRequested;

    /**
     * Until set, getPageOfLabel throws FieldEvaluationException, so a field that shows the total
     * page count cannot be evaluated yet.
     */
    private boolean          pageCountKnown;

    /**
     * Total shown as the second number of the page-of label.
     */
    private int              pageOffset;

    /**
     * FieldEvaluationException objects collected during layout. layoutPartElements notes its size
     * in deferredErrorMark so a rollback can drop errors of the discarded attempt, and beginPage
     * fills in their page numbers.
     */
    private ObjectList               deferredErrors;

    /**
     * Size of deferredErrors before the current part was laid out; stays -1 until a part is laid
     * out while a deferred error list exists.
     */
    private int                      deferredErrorMark      = -1;

    private boolean                  paginationTriggered;

    /**
     * Counts rows and group footers rendered since the top of the page. flushDeferredSections sets
     * it to 0, saveTransaction stores it, and checkGroupPageBreak uses 0 to spot a group header
     * with nothing after it. A sub-renderer increments its parent's counter each time it hands
     * control back.
     */
    private transient int            pendingRowCount;

    /**
     * Group tree position captured when a band of area type 31 starts; the next laid-out section
     * of a type other than 25 or 26 extends the group tree from it, and it is then cleared.
     */
    private transient int            treeNodeOffset;

    /**
     * True only while renderGroupRange repeats group headers at the top of a page.
     */
    private transient boolean        groupRepeating;

    /**
     * Set while the footer renders for a group that repeats its header but not in its footer;
     * renderGroupRange then repeats one header level fewer.
     */
    private transient boolean        keepGroupFooter;

    /**
     * True when the compatibilityLevel property is at least 8; renderSectionElements then restarts
     * lines of sections of type 28 at y 0 after a page break.
     */
    private transient boolean        legacyLayout;

    /**
     * Evaluator and line buffer snapshot taken before each part is laid out; renderPartWithState
     * restores it to discard an attempt.
     */
    private transient RenderState    scratchState;

    private boolean                  cacheEnabled            = true;

    /**
     * Holds one LineSegment per line element that spans sections or extends to the bottom. It is
     * saved and restored together with the evaluator, so a discarded layout also forgets the lines
     * it opened.
     */
    private transient TransactionBuffer transactionBuffer;

    /**
     * Output of the current page; cleared in beginPage and handed to the watermark and onBeginPage
     * hooks.
     */
    final PageBuffer        pageBuffer              = new PageBuffer();

    /**
     * Buffer for JavaBean element output, cleared at every page start and filled by renderBean.
     */
    PageBuffer        beanBuffer              = new PageBuffer();

    /**
     * Current vertical layout position
     */
    transient int                    currentY;

    /**
     * Left edge of the current column, including the hierarchical group indent when updateColumnX
     * applies one.
     */
    transient int                    currentX;

    /**
     * X-Offset of the sub-report rendering.
     */
    int                       subreportOffsetX;

    /**
     * Vertical counterpart of subreportOffsetX, set by the parent in setSubreportOffset;
     * createGraphics adds both to element positions.
     */
    int                       subreportOffsetY;

    /**
     * Width of the subreport element hosting this renderer. A sub-renderer lays out its sections
     * with it, reduced by the hierarchical indent while such a section renders.
     */
    int            availableWidth;

    private GroupTree groupTree;

    /**
     * Taken from the instance parameter of a drill-down request.
     */
    int            drillInstance;

    /**
     * Group level from the drill-down request, lowered by one on the main renderer.
     */
    private int              drillGroup;

    /**
     * Number of group levels removed above the drilled group, computed in applyDrillDown.
     */
    int            drillLevel;

    /**
     * Drill-down selection as an AND clause with a leading space; stays empty when the request has
     * no selection.
     */
    String                     filterClause           = "";

    /**
     * Position in the group tree for the next node; run starts it at 0 or 1 and writeGroupHeaders
     * advances it after each rendered header.
     */
    private int              groupTreeIndex;

    /**
     * This flag is set if the row source has no more rows to offer.
     */
    private boolean                  lastRecordReached;

    transient Statement              activeStatement;

    /**
     * One renderer per group array slot, with the same indices as the group array; built in
     * setupRenderers and reset at every page start.
     */
    private transient GroupRenderer[]                areaRenderers;

    /**
     * Header band of the group with area type 24. flushDeferredSections renders it at the top of
     * each page; finishFirstPage hides it while the first-page band renders.
     */
    private transient Band             titleBand;

    /**
     * Footer band of the group with area type 24; finishPage lays it out at the page bottom and
     * recalcPageLayout measures it.
     */
    private transient Band             pageHeaderBand;

    /**
     * Header band of the group with area type 27, rendered once on page 1 by finishFirstPage.
     */
    private transient Band             detailBand;

    /**
     * Footer band of the group with area type 27, rendered once in run after the last row.
     */
    private transient Band             detailSplitBand;

    /**
     * Header band of the group with area type 33, rendered for every row by writeFooterRow.
     */
    private transient Band             footerBand;

    /**
     * All parts in a fixed order: title, bottom band, the two area type 27 bands, group headers,
     * group footers and the per-row band. renderSectionElements walks it to close lines at breaks.
     */
    private transient BandPart[]             allRenderers;

    /**
     * Records where underlay parts end, so adjustForLayoutGrid can move following content below
     * them.
     */
    private transient UnderlayTracker                layoutGrid;

    /**
     * Dispatches layout stages to StageListeners: stage 1 fires once a page top is filled, stage 2
     * when a page is about to be finished.
     */
    private transient StageDispatcher                 renderQueue;

    /**
     * Watermark band, built once by createWatermarkBand.
     */
    private Band               overlayBand;

    /**
     * Source of the random colour bits used for the watermark text.
     */
    private Random                   randomSource           = new Random();

    /**
     * True if the report uses a multiple column layout.
     */
    transient boolean     columnLayout;

    /**
     * Stored render states of the group headers, used to restore the state on a group page break.
     */
    private transient RenderState[]              groupRenderStates;

    /**
     * State saved at the start of a keep-together or print-at-bottom band. Restoring it undoes
     * that band, so it can be laid out again on the next page or lower on the same page.
     */
    private transient RenderState                 pageEndMark;

    /**
     * Set by renderBand when a keep-together band starts below the page top, and cleared by
     * renderArea. If a page finishes while it is set, checkGroupPageBreak restores pageEndMark and
     * returns a GroupBreakException with index 0.
     */
    private transient boolean        pageBreakPending;

    /**
     * True while layoutPartElements is laying out a crosstab element.
     */
    private transient boolean        crossTabInProgress;

    transient boolean                         crossTabSplitting;

    /**
     * Copied from the crosstab's layoutDirty flag and cleared when the crosstab is not continued.
     * While set, renderBand keeps a split part on the page instead of breaking because of its
     * height.
     */
    private transient boolean        crossTabCarry;

    /**
     * Reset to 0 at the first slice of each part in layoutPartElements.
     */
    transient int                       elementsOffset;

    /**
     * Connection error of a sub-renderer's data source, stored by prepareAndFetchData2.
     * renderSubreport throws it when it restarts that renderer and then draws an empty subreport,
     * so the main report keeps rendering.
     */
    private transient ReportException       subreportError;

    /**
     * The currently rendered element.
     */
    private transient Element        currentElement          = null;

    /**
     * Subreport element this sub-renderer is currently filling; set by renderSubreport and read by
     * needsNewColumn.
     */
    private transient Subreport              currentSubreport;

    private transient PageBuffer                  currentBuffer           = null;

    /**
     * The prompt values from the last execution.
     */
    private Object[]                 promptValues;

    /**
     * Section being laid out; restoreTransaction executes it again before rolling back.
     */
    transient Section                        currentSection;

    private transient BandPart          currentRenderer;

    /**
     * Group whose header or footer is being rendered; updateColumnX takes the hierarchical indent
     * from it.
     */
    private transient Group          currentGroup;

    /**
     * Error limit: finishPage stops the main report once the error count exceeds it. It is
     * unlimited unless TolerateErrors is false.
     */
    private transient int                    maxErrors;

    /**
     * True when any group uses hierarchical grouping; currentX then follows the accumulated indent
     * of the current row.
     */
    private boolean                  hierarchicalGrouping;

    /**
     * First group index whose headers and footers are written: 2 for the main renderer, 1 for a
     * sub-renderer. Row flags are offset by it, so flag 1 refers to this index.
     */
    private final int                baseGroupIndex;

    /**
     * The next group level to draw the header.
     */
    private int                      renderedGroupIndex;

    /**
     * Chart resources for resourceLocale, loaded on first use.
     */
    private transient ResourceBundle         resourceBundle;

    /**
     * Marks that getTimeZone has done its one lookup; the lookup is not repeated even when it
     * found nothing.
     */
    private transient boolean        timeZoneLoaded;

    private transient TimeZone       timeZone;

    /**
     * Row cursor of this renderer, created with a reference back to it.
     */
    private final DataCursor dataCursor     = new DataCursor( this );

    /**
     * Hooks that are told about every section before its layout; created for each run by
     * initSectionHooks.
     */
    private ArrayList<SectionHook> sectionHooks;

    /**
     * Main renderer: no parent, and group headers and footers start at group index 2.
     */
    ReportRenderer()
    {
        baseGroupIndex = 2;
        parentRenderer = null;
        charts = new ArrayList<>();
    }

    /**
     * Sub-renderer: keeps the parent, starts groups at index 1 and gets its own Engine.
     */
    ReportRenderer( ReportRenderer parentRenderer )
    {
        super( parentRenderer );
        baseGroupIndex = 1;
        this.parentRenderer = parentRenderer;
        setEngine( new Engine( this ) );
        charts = new ArrayList<>();
    }

    /**
     * Main renderers go through the shared pool's normal queue and sub-renderers through
     * executePriority; a parent waits for its sub-renderer inside renderSubreport. Each task is
     * watched by a RendererObserver for this renderer.
     */
    public final void runAsync( Runnable r )
    {
        if( isMainRenderer() )
        {
            RenderThreadPool.INSTANCE.execute( r, new RendererObserver( this ) );
        }
        else
        {
            RenderThreadPool.INSTANCE.executePriority( r, new RendererObserver( this ) );
        }
    }

    /**
     * Shuts down the pool shared by all renderers.
     */
    public static void shutdown()
    {
        RenderThreadPool.INSTANCE.shutdown();
    }

    public boolean isGroupRepeating()
    {
        return groupRepeating;
    }

    /**
     * Subclasses return a fresh state; run creates one per group level plus pageEndMark, and
     * renderBean creates one per bean it paints directly.
     */
    protected abstract RenderState createRenderState();

    /**
     * Fallback evaluation hook; this base version returns null.
     */
    protected Object evaluateElement( Element element, FieldEvaluationException originalException ) throws ReportException
    {
        return null;
    }

    /**
     * Saves everything a later rollback must put back: page, pending row count, group number, row,
     * page-number reset flag, whether y is at the page top, y, open line segments and evaluator
     * state. A state saved on one page can only be restored on that same page.
     */
    final void saveTransaction( RenderState state )
    {
        state.saved = true;
        state.page = currentPage;
        state.rowCount = pendingRowCount;
        state.groupNumber = dataCursor.getGroupNumber();
        state.row = dataCursor.getRow();
        state.resetPageNumber = newRecord;
        state.atPageTop = currentY == contentTop;
        state.y = currentY;
        transactionBuffer.save( state );
        getEvaluator().saveState( state.evaluatorState );
        afterSaveTransaction( state );
    }

    protected abstract void afterSaveTransaction( RenderState state );

    /**
     * Rolls back to a saved state. It throws if the page has changed since the save and returns
     * quietly when canRestore refuses; the current section is executed again before anything is
     * restored.
     */
    private final void restoreTransaction( RenderState state ) throws ReportException
    {
        if( state.page != currentPage )
        {
            throw new RuntimeException( "Transactions cannot be restored after page has been finished." );
        }
        if( canRestore() == false )
        {
            BaseUtils.info( "Restore not allowed... Continue..." );
            return;
        }
        currentSection.execute( this, currentRenderer );
        pendingRowCount = state.rowCount;
        dataCursor.setGroupNumber( state.groupNumber );
        // Only group-level states carry a tree position; restoring one moves the group tree back
        // from the current position to the saved one before the row is reset.
        if( state.groupLevel >= baseGroupIndex )
        {
            int groupTreePos = getGroupTreeIndex(); // remember the group tree position
            setGroupTreeIndex( state.treeIndex );
            groupTree.restorePosition( state.treeIndex, groupTreePos );
        }
        dataCursor.setRow( state.row );
        newRecord = state.resetPageNumber;
        currentY = state.y;
        transactionBuffer.restore( state );
        getEvaluator().restoreState( state.evaluatorState );
        afterRestoreTransaction( state );
        // After a group state is restored, headers are written again starting from that group's
        // level.
        if( state.groupLevel >= baseGroupIndex )
        {
            renderedGroupIndex = state.groupLevel;
        }
    }

    protected abstract boolean canRestore();

    protected abstract void afterRestoreTransaction( RenderState state );

    /**
     * Marks the state unused so checkGroupPageBreak ignores it; nothing is restored.
     */
    final void releaseTransaction( RenderState state )
    {
        state.saved = false;
    }

    protected abstract ReportRenderer createSubRenderer();

    /**
     * Set the settings from the database properties to the configuration of the given database.
     *
     * @param ds The destination database.
     * @param prefix The property name prefix.
     * @param dynamicDatabase passed to the configuration setters
     */
    static void applyDatabaseSettings( Database ds, String prefix, boolean dynamicDatabase )
    {
        // Each setting is read from CrossTabColorUtil.databaseProperties under the prefix plus a
        // fixed key and applied only when present. Boolean settings are true only for the exact
        // string true, so TRUE or yes count as false. Example: prefix db. reads db.alias,
        // db.supportsWhere and the others.
        DatabaseConfiguration dc = ds.configuration;
        String alias = CrossTabColorUtil.databaseProperties.get( prefix + "alias" );
        if( alias != null )
        {
            dc.setAliasToken( alias, dynamicDatabase );
        }
        String sql92 = CrossTabColorUtil.databaseProperties.get( prefix + "supportsSQL92syntax" );
        if( sql92 != null )
        {
            dc.setUseSQL92syntax( "true".equals( sql92 ), true, dynamicDatabase );
        }
        String parenthesise = CrossTabColorUtil.databaseProperties.get( prefix + "supportsParenthesiseInJoin" );
        if( parenthesise != null )
        {
            dc.setUseParenthesiseForJoin( "true".equals( parenthesise ), dynamicDatabase );
        }
        String where = CrossTabColorUtil.databaseProperties.get( prefix + "supportsWhere" );
        if( where != null )
        {
            dc.setUseWhereClause( "true".equals( where ), dynamicDatabase );
        }
        String orderBy = CrossTabColorUtil.databaseProperties.get( prefix + "supportsOrderBy" );
        if( orderBy != null )
        {
            dc.setUseOrderBy( "true".equals( orderBy ), dynamicDatabase );
        }
        String lowerCase = CrossTabColorUtil.databaseProperties.get( prefix + "quoteLowerCase" );
        if( lowerCase != null )
        {
            dc.setUseQuoteLowerCase( "true".equals( lowerCase ), dynamicDatabase );
        }
        String quote = CrossTabColorUtil.databaseProperties.get( prefix + "identifierQuoteString" );
        if( quote != null )
        {
            dc.setIdentifierQuoteString( quote, dynamicDatabase );
        }
        String escape = CrossTabColorUtil.databaseProperties.get( prefix + "escapeEverything" );
        if( escape != null )
        {
            dc.setUseEscapeEverything( "true".equals( escape ), dynamicDatabase );
        }
    }

    /**
     * Delegates to the data cursor.
     */
    public boolean hasGroupTree()
    {
        return getDataCursor().hasGroupTree();
    }

    public int getDrillGroup()
    {
        return drillGroup;
    }

    /**
     * Prepare the report layout for this drill down.
     *
     * @param params the request parameter
     */
    void applyDrillDown( Properties params )
    {
        BaseUtils.info( "Execute DrillDown: " + params );
        // Both numbers are parsed with Integer.valueOf, so a missing or non-numeric instance or
        // group parameter throws NumberFormatException before the layout is touched.
        drillInstance = Integer.valueOf( params.getProperty( "instance" ) );
        drillGroup = Integer.valueOf( params.getProperty( "group" ) );
        // On the main renderer the stored drill group is one lower than the value in the request.
        if( isMainRenderer() )
        {
            drillGroup--;
        }
        if( getReportProperties().isIgnoreFiltering() )
        {
            dataCursor.setIgnoreSelection( true );
        }
        // Without a selection formula, or when selection is ignored, a fresh formula field becomes
        // the record selection, so the drill-down filter below always has a target.
        if( getRecordSelection() == null || dataCursor.isSelectionIgnored() )
        {
            setRecordSelection( new FormulaField( this ) );
            getRecordSelection().formulaType = 1;
        }
        getRecordSelection().name = "Record_Selection";
        try
        {
            // sf carries the drill-down selection encoded by ReportKeyFactory; it is decoded,
            // wrapped in parentheses and either ANDed after the existing selection formula or used
            // alone. A decoding failure is only logged and leaves the selection unchanged.
            String drillSf = params.getProperty( "sf" );
            if( drillSf != null )
            {
                String selection = " ( " + ReportKeyFactory.decode( drillSf ) + " ) ";
                filterClause = " AND " + selection;
                if( getRecordSelection().getFormula() != null && getRecordSelection().getFormula().trim().length() != 0
                    && !getReportProperties().isIgnoreFiltering() )
                {
                    StringBuffer dualSelection = new StringBuffer();
                    dualSelection.append( '(' );
                    dualSelection.append( getRecordSelection().getFormula() );
                    dualSelection.append( "\n ) AND " );
                    dualSelection.append( selection );
                    getEngine().setSF( dualSelection.toString() );
                }
                else
                {
                    getEngine().setSF( selection );
                }
            }
        }
        catch( Exception x )
        {
            BaseUtils.printStackTrace( x );
        }
        // Removes the group levels above the drilled one. Example: 6 groups with a page group and
        // group 4 requested give drillLevel 4-2=2, len 6-4+2=4, and the new array holds groups 0,
        // 1, 4 and 5.
        int groupLevel = Integer.parseInt( params.getProperty( "group" ) );
        drillLevel = groupLevel - ( hasPageGroup() ? 2 : 1 );
        int len = getGroupArray().length - groupLevel + ( hasPageGroup() ? 2 : 1 );
        // References are detached before the array is rebuilt and attached again afterwards, so
        // each group refers to its place in the new array.
        for( int i = 0; i < getGroupArray().length; i++ )
        {
            getGroupArray()[i].resetReferences();
        }
        Group[] newGr = new Group[len];
        int p = 0;
        newGr[p++] = getGroupArray()[0];
        if( hasPageGroup() )
        {
            newGr[p++] = getGroupArray()[1];
        }
        for( int i = groupLevel; i < getGroupArray().length; i++ )
        {
            newGr[p++] = getGroupArray()[i];
        }
        setGroupArray( newGr );
        for( int i = 0; i < getGroupArray().length; i++ )
        {
            getGroupArray()[i].setReferences();
        }
    }

    public boolean hasNoFieldsAfter( int groupId )
    {
        // Returns true only when no group after groupId has a field and there are no SQL
        // expression fields; a null group array counts as having no group fields.
        boolean lastHasField = true;
        for( int i = groupId + 1; getGroupArray() != null && i < getGroupArray().length; i++ )
        {
            if( getGroupArray()[i].getField() != null )
            {
                lastHasField = false;
            }
        }
        return lastHasField && ( sqlExpressionFields.length == 0 );
    }

    /**
     * Returns <code>true</code> if all rows have been processed.
     *
     * @return <code>true</code> if all rows have been processed
     */
    public boolean isAfterLast()
    {
        return lastRecordReached;
    }

    /**
     * Get the resource bundle for chart internationalization.
     *
     * @return ResourceBundle the resource bundle
     */
    ResourceBundle getChartResources()
    {
        // Loaded once per renderer; a missing bundle is rethrown with a clearer message, keeping
        // the class name and passing no key.
        if( resourceBundle == null )
        {
            try
            {
                resourceBundle = ResourceBundle.getBundle( "com.inet.report.chart.LanguageResources", resourceLocale );
            }
            catch( MissingResourceException mre )
            {
                throw new MissingResourceException( "Chart localization resources is missing.", mre.getClassName(), null );
            }
        }
        return resourceBundle;
    }

    Object evaluateFormulaField( FormulaField ff, Field field ) throws ReportException
    {
        // Picks a shortcut by the resolved evaluate time. With 0 and a different value owner, the
        // owner object itself is returned. With 1 and cached row values, the current row is read,
        // where rows start at 1: row 3 reads index 2, and a row outside the array gives null.
        // Otherwise the formula is evaluated.
        int et = ff.resolveEvaluateTimeQuiet( true );
        if( et == 0 && ff.getValueOwner() != ff )
        {
            return ff.getValueOwner();
        }
        if( et == 1 && ff.getRowValues() != null )
        {
            Object[] arr = ff.getRowValues();
            int pos = getDataCursor().getRow() - 1;
            if( pos >= 0 && pos < arr.length )
            {
                return arr[pos];
            }
            return null;
        }
        return ff.evaluate( field, null );
    }

    public String getPageOfLabel()
    {
        // Throws FieldEvaluationException until the page count is known, so the caller can defer
        // the field. The page is counted from pageNumberBase: currentPage 5 with base 2 shows 3,
        // in the page locale's digits, against getPageOffset as total.
        if( isPageCountKnown() == false )
        {
            throw new FieldEvaluationException( this );
        }
        NumberFormat nf = NumberFormat.getNumberInstance( pageLocale );
        FormatFactory.applyZeroDigit( nf, pageLocale, digitStyle );
        return LocalizedMessages.getMsg( pageLocale, "PageOf", nf.format( currentPage - pageNumberBase ), nf.format( getPageOffset() ) );
    }

    /**
     * Returns the field type from the prefix.
     *
     * @param name The field name with prefix.
     * @return The field type or -1 for a null name.
     */
    public static int getFieldTypeFromPrefix( String name )
    {
        // Only null maps to -1; an empty string throws StringIndexOutOfBoundsException at charAt.
        if( name == null )
        {
            return -1;
        }
        // The first character picks the code: '#' 11, '%' 17, '?' 16, '@' 13, anything else 14
        // with the whole name kept.
        switch( name.charAt( 0 ) )
        {
        case '#':
            return 11;
        case '%':
            return 17;
        case '?':
            return 16;
        case '@':
            return 13;
        default:
            return 14;
        }
    }

    /**
     * Find the registered field object for the specified name with prefix.
     *
     * @param throwException If true an exception is thrown if we cannot resolve the field.
     * @param field The field name with prefix.
     * @param allowDifferentPrefix If true a name without prefix is also searched in the database fields.
     * @param useDollarAsWildcard unused
     * @return The found field or null.
     * @throws ReportException The abstraction for any runtime exception.
     */
    public Field findFieldByName( boolean throwException, String field, boolean allowDifferentPrefix, boolean useDollarAsWildcard )
                                                                                                                                    throws ReportException
    {
        // Example: @Total gives type 13, the prefix is removed and formula fields are searched for
        // Total. A name without a known prefix keeps type 14 and its full text.
        int type = getFieldTypeFromPrefix( field );
        String fname = field;
        if( type != 14 )
        {
            fname = field.substring( 1 );
        }
        Field ret = findFieldByType( false, type, fname );
        // Only for type 14: if nothing was found, getFields().getDatabaseField is asked and its
        // answer is returned even when null, without an exception.
        if( ret == null && type == 14 && allowDifferentPrefix )
        {
            return getFields().getDatabaseField( fname );
        }
        if( ret == null && throwException )
        {
            Object[] args = new Object[]{fname, Field.getTypeName( type )};
            throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, args );
        }
        return ret;
    }

    /**
     * Returns the field object.
     *
     * @param throwException If true an exception is thrown if we cannot resolve the field.
     * @param type The field type.
     * @param field The field name.
     * @return The found field or null if we have no name match.
     * @throws ReportException The abstraction for any runtime exception.
     */
    Field findFieldByType( boolean throwException, int type, String field ) throws ReportException
    {
        // A null or empty name gives null without an exception, even when throwException is set.
        if( field == null || field.length() == 0 )
        {
            return null;
        }
        Field[] arr = null;
        switch( type )
        {
        // Each typed case strips its own prefix once more if it is still there, then picks the
        // array to search: 11 summary, 13 formula, 16 prompt and 17 running total fields.
        case 11:
            if( field.startsWith( "#" ) )
            {
                field = field.substring( 1 );
            }
            arr = summaryFields;
            break;
        case 13:
            if( field.startsWith( "@" ) )
            {
                field = field.substring( 1 );
            }
            arr = formulaFields;
            break;
        case 14:
        {
            // Type 14 answers directly from the database fields and never throws. A non-zero
            // aliasIndex names the real field as index plus one, so aliasIndex 3 returns the field
            // at index 2.
            DatabaseField dbf = getDatabaseFields().getField( field );
            if( dbf != null && dbf.aliasIndex != 0 )
            {
                return getDatabaseFields().getField( dbf.aliasIndex - 1 );
            }
            return dbf;
        }
        case 16:
            if( field.startsWith( "?" ) )
            {
                field = field.substring( 1 );
            }
            arr = getPromptFields();
            break;
        case 17:
            if( field.startsWith( "%" ) )
            {
                field = field.substring( 1 );
            }
            arr = runningTotalFields;
            break;
        default:
        }
        // Case-insensitive name match, first hit wins. Unknown type codes leave arr null and
        // return null without an exception.
        if( arr != null )
        {
            for( int i = 0; i < arr.length; i++ )
            {
                if( field.equalsIgnoreCase( arr[i].name ) )
                {
                    return arr[i];
                }
            }
            if( throwException )
            {
                Object[] args = new Object[]{field, Field.getTypeName( type )};
                throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, args );
            }
        }
        return null;
    }

    /**
     * Returns the index of a field object in its field list. The record selection formula has the index -1, the group selection formula -2.
     *
     * @param t If true an exception is thrown if we cannot resolve the field.
     * @param field The field.
     * @return The index or -1.
     * @throws ReportException The abstraction for any runtime exception.
     */
    int indexOfField( boolean t, Field field ) throws ReportException
    {
        // Matches by identity, not by name. The two selection formulas are checked before the type
        // switch, so they get -1 and -2 whatever their type.
        if( field == null )
        {
            throw new NullPointerException();
        }
        if( field == getRecordSelection() )
        {
            return -1;
        }
        if( field == getGroupSelection() )
        {
            return -2;
        }
        Field[] arr = null;
        switch( field.type )
        {
        case 11:
            arr = summaryFields;
            break;
        case 12:
            arr = specialFields;
            break;
        case 13:
            arr = formulaFields;
            break;
        case 14:
            // Database fields answer through their list's indexOf, not through the loop below.
            return getDatabaseFields().indexOf( ( DatabaseField ) field );
        case 15:
            arr = sqlExpressionFields;
            break;
        case 16:
            arr = getPromptFields();
            break;
        case 17:
            arr = runningTotalFields;
            break;
        default:
        }
        if( arr != null )
        {
            for( int i = 0; i < arr.length; i++ )
            {
                if( field == arr[i] )
                {
                    return i;
                }
            }
        }
        if( t )
        {
            Object[] args = new Object[]{field.name, Field.getTypeName( field.type )};
            throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, args );
        }
        return -1;
    }

    /**
     * Returns the field object for a summary field.
     *
     * @param throwException If true an exception is thrown if we cannot resolve the source fields.
     * @param summaryType The summary operation.
     * @param field The summary source field.
     * @param field2nd the second source field. Can be null.
     * @param group The group field name. Can be null.
     * @param sectionWillBePrinted The section where the group is printed.
     * @return The summary field or null if we cannot find the definition object.
     * @throws ReportException The abstraction for any runtime exception.
     */
    public Field findSummaryField( boolean throwException, int summaryType, String field, String field2nd, String group, int sectionWillBePrinted ) throws ReportException
    {
        // Resolves the first source, the second source and the group name by prefix the same way
        // findFieldByName does.
        int type = getFieldTypeFromPrefix( field );
        if( type != 14 )
        {
            field = field.substring( 1 );
        }
        Field refField = findFieldByType( throwException, type, field );
        // A prompt source that does not allow multiple values short-circuits: that prompt field is
        // looked up again and returned instead of any summary.
        if( type == 16 && refField != null && !( ( PromptField ) refField ).allowMultipleValues )
        {
            return findFieldByType( throwException, type, field );
        }
        int type2 = 0;
        if( field2nd != null )
        {
            type2 = getFieldTypeFromPrefix( field2nd );
            if( type2 != 14 )
            {
                field2nd = field2nd.substring( 1 );
            }
            Field refField2nd = findFieldByType( throwException, type2, field2nd );
            if( type2 == 16 && refField2nd != null && !( ( PromptField ) refField2nd ).allowMultipleValues )
            {
                return findFieldByType( throwException, type2, field2nd );
            }
        }
        int typeGrp = 0;
        if( group != null )
        {
            typeGrp = getFieldTypeFromPrefix( group );
            if( typeGrp != 14 )
            {
                group = group.substring( 1 );
            }
        }
        // The first summary with the same operation whose first source matches by name and type
        // wins. The second source only has to match when both the request and the candidate have
        // one.
        for( int i = 0; summaryFields != null && i < summaryFields.length; i++ )
        {
            SummaryField sf = summaryFields[i];
            if( summaryType == sf.summaryOperation )
            {
                Field cmp1st = sf.getField();
                Field cmp2nd = sf.getField2nd();
                if( cmp1st != null && field.equalsIgnoreCase( cmp1st.name ) && cmp1st.type == type
                    && ( cmp2nd == null || field2nd == null || ( field2nd.equalsIgnoreCase( cmp2nd.name ) && cmp2nd.type == type2 ) ) )
                {
                    // A summary without a group matches only a request without a group. One with a
                    // group matches a request without a group when that group has no field, or a
                    // request whose group name, type and section-to-print all agree.
                    Group grp = sf.getGroup();
                    if( grp == null )
                    {
                        if( group == null )
                        {
                            return sf;
                        }
                    }
                    else
                    {
                        Field cmp = grp.getField();
                        if( group == null && cmp == null )
                        {
                            return sf;
                        }
                        if( group != null && cmp != null && grp.getSectionWillBePrinted() == sectionWillBePrinted
                            && group.equalsIgnoreCase( cmp.name ) && cmp.type == typeGrp )
                        {
                            return sf;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Startup the worker thread.
     *
     * @throws ReportException if the thread could not be started
     */
    public final void startEngineThread() throws ReportException
    {
        // If the pool refuses the task, the engine is put into a finished state here: the cached
        // page store is stopped and dropped, this renderer is marked finished, lastError is copied
        // to the engine when it has none, and waiters are notified before the error is rethrown
        // wrapped.
        try
        {
            BaseUtils.info( "engineThreadPool.start(this)" );
            runAsync( this );
        }
        catch( Throwable e )
        {
            ReportPageStore reportStore = getEngine().cachedPages;
            if( reportStore != null )
            {
                reportStore.stop();
            }
            getEngine().cachedPages = null;
            setFinished( true );
            getEngine().finish();
            if( getEngine().lastException == null )
            {
                getEngine().lastException = lastError;
            }
            getEngine().notify();
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Starts a group tree node at the given index and continues with the parent nodes as long as they are invalid.
     */
    final void extendGroupTree( int groupIndex )
    {
        // Starts the node at groupIndex, then moves outward through lower indices while the node
        // there is invalid. Example: groupIndex 3 with node 2 invalid and node 1 valid starts
        // nodes 3 and 2. Positions are page y plus the top margin.
        do
        {
            groupTree.startNode( groupIndex, currentPage, currentY + getReportProperties().getMarginTop(), contentBottom + getReportProperties().getMarginTop(), -1 );
        } while( --groupIndex >= 0 && groupTree.isInvalid( groupIndex, -1 ) );
    }

    /**
     * Prepares the formulas and the queries and fetches the data of this report and connects the sub reports.
     */
    private void prepareAndFetchData2() throws ReportException
    {
        BaseUtils.info( "prepareAndFetchData" );
        DataCursor ic = getDataCursor();
        try
        {
            ic.resetState();
            // Row caching stays off while queries are built and is switched on again in finally,
            // whatever happens.
            ic.setCacheEnabled( false );
            CollationComparator.updateCollation();
            DatabaseTables tables = getDatabaseTables();
            Datasource dsOwner = tables.getDatasource( 0 );
            // From compatibility level 9 on, the new aggregation and ascending sort are used.
            if( CrossTabColorUtil.getIntProperty( "compatibilityLevel", 10 ) >= 9 )
            {
                ic.useNewAggregation();
                ic.useAscendingSort();
            }
            // Three cases: shared row data is already attached; a data source is configured and
            // there are used fields and tables; or neither, which installs an empty row set and
            // fails only if fields are used.
            if( ic.getSharedData() != null && tables.getRowList() != null )
            {
                dsOwner.setDatabase( new Database() );
                ic.setPresorted( false );
                // The query is built unsorted first; when SQL expressions exist it is built again
                // as presorted.
                ic.buildQuery();
                if( ic.hasSqlExpressions() )
                {
                    ic.setPresorted( true );
                    ic.buildQuery();
                }
                ic.setGroupSelection( getGroupSelection() );
                ic.prepare();
            }
            else if( hasUsedFields() && dsOwner.getDataSourceConfigurationName() != null && dsOwner.getDataSourceConfigurationName().length() != 0
                     && tables.getTableCount() != 0 )
            {
                getDatabaseTables().selectDatasource( 0 );
                if( CrossTabColorUtil.useDatasourceManager() )
                {
                    DataSourceConnector.runWithDatasources( this, dsOwner.getDataSourceConfigurationName() );
                }
                else
                {
                    getDatabaseTables().connect();
                }
                ic.setPresorted( false );
                ic.buildQuery();
                if( ic.hasSqlExpressions() )
                {
                    ic.setPresorted( true );
                    ic.buildQuery();
                }
                ic.setGroupSelection( getGroupSelection() );
                ic.prepare();
                dsOwner.getDatabase();
                // Connections are closed at once unless the rows are read from a
                // DatabaseRowSource, which still needs them.
                if( !( ic.getRowSource() instanceof DatabaseRowSource ) )
                {
                    Database.closeConnections( tables );
                }
            }
            else
            {
                BaseUtils.info( "No datasource name or no database request required" );
                ic.setIgnoreSelection( true );
                RowCursor empty = new RowCursor( new Object[0][], ic );
                ic.setRowData( empty );
                ic.setRowSource( empty );
                dsOwner.setDatabase( new Database() );
                if( hasUsedFields() )
                {
                    Object[] args = new Object[0];
                    throw ReportExceptionFactory.createReportException( ErrorCode.stopRendering_noDataSet, args );
                }
                ic.setPresorted( true );
            }
            // Sub-renderers only get settings and connections here; their queries run later in
            // renderSubreport. A connection error is parked in subreportError instead of stopping
            // the main report.
            if( subRenderers != null )
            {
                for( int i = 0; i < subRenderers.size(); i++ )
                {
                    ReportRenderer subReport = subRenderers.get( i );
                    DataCursor subIc = subReport.getDataCursor();
                    subReport.setRenderSettings( getRenderSettings() );
                    subReport.getSummaryInfo().setLastSaved( getSummaryInfo().getLastSaved() );
                    DatabaseTables tables2 = subReport.getDatabaseTables();
                    Datasource dsOwner2 = tables2.getDatasource( 0 );
                    if( subIc.getSharedData() != null && tables2.getRowList() != null )
                    {
                        // dataShared keeps renderSubreport from fetching data again for this
                        // sub-renderer.
                        subReport.dataShared = true;
                        dsOwner2.setDatabase( new Database() );
                    }
                    else if( tables2.getDatasourceCount() != 0 && dsOwner2.getDataSourceConfigurationName().length() != 0 )
                    {
                        try
                        {
                            if( !CrossTabColorUtil.useDatasourceManager() )
                            {
                                tables2.connect();
                            }
                            else
                            {
                                DataSourceConnector.runWithDatasources( subReport, dsOwner2.getDataSourceConfigurationName() );
                            }
                        }
                        catch( ReportException ex )
                        {
                            subReport.subreportError = ex;
                        }
                    }
                    else
                    {
                        BaseUtils.info( "No datasource name for sub-report." );
                        subReport.dataShared = true;
                        RowCursor empty = new RowCursor( new Object[0][], subIc );
                        subIc.setRowData( empty );
                        subIc.setRowSource( empty );
                        dsOwner2.setDatabase( new Database() );
                    }
                }
            }
        }
        catch( RowLimitException x )
        {
            // A row limit means the engine was stopped; the fetch ends with a log entry and
            // rendering goes on with what was fetched.
            BaseUtils.error( "Data fetching procedure was broken because the engine was stopped." );
        }
        catch( OutOfMemoryError oom )
        {
            // Running out of memory is turned into a ReportException that names this report id.
            throw ReportExceptionFactory.createReportExceptionWithCause( "prepareAndFetchData():" + id, oom );
        }
        finally
        {
            ic.setCacheEnabled( true );
        }
    }

    /**
     * Renders the report in the background thread.
     */
    public synchronized void run()
    {
        try
        {
            Engine eng = getEngine();
            // Only the main renderer measures its queue time: the change of the last recorded
            // start time across recordEvent, warned about above 5000 and shown divided by 1000 as
            // seconds.
            if( isMainRenderer() )
            {
                long m = eng.startTimes.get( eng.startTimes.size() - 1 ).longValue();
                eng.recordEvent( "start report " + this.id );
                if( BaseUtils.isWarn() )
                {
                    m = eng.startTimes.get( eng.startTimes.size() - 1 ).longValue() - m;
                    if( m > 5000L )
                    {
                        BaseUtils.warning( "Report has been in queue for " + m / 1000L + " seconds. Currently "
                                + RenderThreadPool.INSTANCE.getQueueSize() + " reports are in the queue." );
                    }
                }
            }
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            int maxPageForConfig = 0;
            try
            {
                // stopAfterPage from the configuration: a non-numeric value only prints a stack
                // trace and a negative one is clamped, both leaving 0.
                maxPageForConfig = Integer.parseInt( config.get( "stopAfterPage", "0" ) );
            }
            catch( NumberFormatException ex )
            {
                ex.printStackTrace();
            }
            if( maxPageForConfig < 0 )
            {
                maxPageForConfig = 0; // prohibit negative values
            }
            // maxPages -1 is unlimited and ignores the configuration; 0 applies the configured
            // limit as is; any other value is capped by a non-zero configured limit. Example:
            // maxPages 50 with config 20 stops after page 20; with config 0 the engine gets no
            // limit here, while beginPage still enforces maxPages.
            switch( maxPages )
            {
            case -1:
                break;
            case 0:
                eng.stopAfterPage( maxPageForConfig );
                break;
            default:
                if( maxPageForConfig != 0 )
                {
                    eng.stopAfterPage( Math.min( maxPages, maxPageForConfig ) );
                }
                break;
            }
            // pageHeights gets one entry per written page; renderSubreport reads it by page
            // position.
            pageHeights = new IntList();
            if( eng.cachedPages != null )
            {
                eng.cachedPages.clear();
                pages = eng.cachedPages;
            }
            else
            {
                eng.cachedPages = pages = new PageDataStore();
            }
            // Only the main renderer fetches data here; renderSubreport prepares the data of a
            // sub-renderer before scheduling it.
            if( isMainRenderer() )
            {
                eng.documentPageCount = 0;
                this.prepareAndFetchData2();
            }
            // The group tree starts at position 0 when the engine type is defined, otherwise at 1.
            setGroupTreeIndex( eng.isTypeDefined() ? 0 : 1 );
            currentPage = 0;
            dataCursor.setGroupNumber( 1 );
            stopRequested = false;
            columnLayout = getReportProperties().columnWidth > 0 && getReportProperties().multipleColumns;
            dataCursor.setRow( 0 );
            lastError = null;
            // Moves onto the first row; renderMainLoop calls next() only after each row, in a
            // do-while loop.
            dataCursor.getRowSource().next();
            if( isMainRenderer() )
            {
                applyTranslations();
            }
            onReportStart();
            setupRenderers();
            onRenderStart();
            computeColumnWidths();
            // One state per group level from baseGroupIndex on; lower slots stay null and are
            // never used.
            groupRenderStates = new RenderState[getGroupArray().length];
            for( int i = baseGroupIndex; i < groupRenderStates.length; i++ )
            {
                groupRenderStates[i] = createRenderState();
                groupRenderStates[i].groupLevel = i;
                groupRenderStates[i].treeIndex = getGroupTreeIndex();
            }
            renderedGroupIndex = baseGroupIndex;
            pageEndMark = createRenderState();
            // With suppress-if-no-rows and no rows, every area is suppressed. j counts the
            // non-null areas still to go, so null slots in the area list are skipped without
            // ending the loop.
            if( getReportProperties().isSuppressIfNoRows() && dataCursor.getRowCount() == 0 )
            {
                int aCnt = eng.getAreaCount();
                for( int i = 0, j = aCnt; j > 0; i++ )
                {
                    Area area = eng.getArea( i );
                    if( area != null )
                    {
                        area.setSuppress( true );
                        j--;
                    }
                }
            }

            BaseUtils.logMemory( "beforeRendering" );
            // renderPage opens page 1, then all rows are processed.
            renderPage();
            renderMainLoop();
            BaseUtils.logMemory( "afterRendering" );
            dataCursor.getRowSource().finish();
            // The footer band of area type 27 renders once, after all rows.
            renderBand( detailSplitBand );
            // Sections still deferred at the end are placed now so they are not lost.
            if( deferredRender )
            {
                flushDeferredSections();
            }
            if( pageFinished == false )
            {
                // The last page is closed unless it is empty. An empty page after page 1 is
                // dropped by lowering currentPage and clamping every group tree node's page range
                // to it.
                if( currentPage == 1 || currentY > contentTop || currentX > 0 )
                {
                    pageBreakPending = false;
                    advanceColumnOrPage( false, false, false, false );
                }
                else
                {
                    // the last page is empty, correct the page index of the group tree nodes
                    currentPage--;
                    for( int i = 0; i < groupTree.getLength(); i++ )
                    {
                        GroupTreeNode node = groupTree.getNode( i );
                        if( node.toPage > currentPage )
                        {
                            node.toPage = currentPage;
                        }
                        if( node.fromPage > currentPage )
                        {
                            node.fromPage = currentPage;
                        }
                    }
                }
            }
        }
        catch( RenderStoppedException x )
        {
            // A stop cancels a running database query and prepares the pages produced so far.
            if( dataCursor.getRowSource() instanceof DatabaseRowSource )
            {
                ( ( DatabaseRowSource ) dataCursor.getRowSource() ).cancel();
            }
            pages.prepare();
        }
        catch( Throwable e )
        {
            // Other failures keep the first error in lastError; an error message shorter than 10
            // characters is replaced by the exception's toString.
            try
            {
                if( lastError == null )
                {
                    lastError = e;
                }
                BaseUtils.printStackTrace( e );
                getEngine().setErrorMsg( e.getMessage() );
                if( getEngine().getErrorMsg() == null || getEngine().getErrorMsg().length() < 10 )
                {
                    getEngine().setErrorMsg( e.toString() );
                }
            }
            catch( Throwable ex )
            {
            }
        }
        finally
        {
            // Runs on every outcome: marks this renderer finished, hands over the result and wakes
            // the threads waiting for it.
            setFinished( true );
            if( isMainRenderer() )
            {
                getEngine().documentPageCount = currentPage;
                FetchStatistics.setPageCount( currentPage );
                // Sub-renderers that have started and are not finished are stopped and waited for
                // before cleanup.
                if( subRenderers != null )
                {
                    for( int i = 0; i < subRenderers.size(); i++ )
                    {
                        ReportRenderer subReport = subRenderers.get( i );
                        if( subReport.isFinished() == false && subReport.pages != null )
                        {
                            subReport.stopAndWait();
                        }
                    }
                }
                try
                {
                    finishRendering();
                }
                catch( Exception e )
                {
                    BaseUtils.printStackTrace( e );
                    if( lastError == null )
                    {
                        lastError = e;
                    }
                }
                BaseUtils.info( "engine isFinish" );
                getEngine().recordEvent( "finish report " + this.id );
                if( getEngine().lastException == null )
                {
                    getEngine().lastException = lastError;
                }
                // publishResult and the notify run under finishLock; then engine.finish and
                // notifyAll run under the engine's own lock, in this order.
                synchronized( getEngine().finishLock )
                {
                    publishResult();
                    getEngine().finishLock.notify();
                }
                synchronized( getEngine() )
                {
                    getEngine().finish();
                    getEngine().notifyAll();
                }
            }
            else
            {
                // A sub-renderer counts its handoff in the parent's pendingRowCount and wakes the
                // parent waiting in renderSubreport.
                synchronized( this )
                {
                    if( isMainRenderer() == false )
                    {
                        getParentRenderer().pendingRowCount++;
                    }
                    // the parent renderer thread can continue
                    notify();
                }
            }
        }
    }

    /**
     * Publish the result of a terminated report to the page store.
     */
    void publishResult()
    {
        // Nothing is published before run has set a page store.
        if( pages == null )
        {
            return;
        }
        synchronized( getEngine() )
        {
            // On error, the wrapped exception is serialized and passed to setFontList. Otherwise
            // the serialized group tree, or an empty array, goes to setDocumentInfo; a
            // serialization failure is kept in lastError, but the empty array is still stored.
            if( lastError != null )
            {
                ReportException reportEx = ReportExceptionFactory.createReportExceptionWithCause( lastError );
                pages.setFontList( IOFunctions.serialize( reportEx ) );
            }
            else
            {
                byte[] gd = EMPTY_BYTES;
                try
                {
                    if( groupTree != null )
                    {
                        gd = groupTree.serialize();
                    }
                }
                catch( Throwable e )
                {
                    BaseUtils.printStackTrace( e );
                    if( lastError == null )
                    {
                        lastError = e;
                    }
                }
                pages.setDocumentInfo( gd );
            }
        }
    }

    private void renderMainLoop() throws ReportException, Exception
    {
        try
        {
            getEngine().recordEvent( "start render report " + this.id );
            // The root node of the group tree opens at the current position when the engine type
            // is not defined.
            if( hasGroupTree() && !getEngine().isTypeDefined() )
            {
                groupTree.startNode( 0, currentPage, currentY, contentBottom + getReportProperties().getMarginTop(), renderedGroupIndex - baseGroupIndex );
            }

            // One hierarchical group is enough to switch on indent handling for the whole report.
            for( int i = 0; i < getGroupCount(); i++ )
            {
                if( getGroup( i ).getHierarchicalGrouping() )
                {
                    hierarchicalGrouping = true;
                    break;
                }
            }

            if( hierarchicalGrouping )
            {
                // accumulate the indent values of the hierarchical groups per record
                for( int record = 0; record < dataCursor.getRowCount(); record++ )
                {
                    /**
                     * Turns per-group indents into running sums per record across the hierarchical
                     * groups. Example: a record with indents 100 and 300 in two groups stores 100
                     * and 400.
                     */
                    int logicalIndex = 0;
                    for( int i = 0; i < getGroupCount(); i++ )
                    {
                        Group group = getGroup( i );
                        if( group.getHierarchicalGrouping() && group.indexList != null )
                        {
                            logicalIndex += group.indexList[record];
                            group.indexList[record] = logicalIndex;
                        }
                    }
                }
            }

            do
            {
                // Row flags describe group changes: the flag of row-1 tells which groups start at
                // the current row, the flag of row which groups end after it. 0 means none; n
                // means from group baseGroupIndex+n-1 inward, so with base 2 flag 2 starts at
                // index 3. Rows past the flag array count as 1, all groups.
                int lastGrouping = dataCursor.getRow() - 1 < dataCursor.getRowSource().getRowFlags() ? ( int ) dataCursor.getRowSource().getFlags( dataCursor.getRow() - 1 )
                                                                                                    : 1;
                // The row is retried until it goes through without a GroupBreakException.
                for( boolean finished = false; finished == false; )
                {
                    try
                    {
                        if( lastGrouping > 0 )
                        {
                            writeGroupHeaders( baseGroupIndex + lastGrouping - 1 );
                        }
                        writeFooterRow();
                        byte b = dataCursor.getRow() < dataCursor.getRowSource().getRowFlags() ? dataCursor.getRowSource().getFlags( dataCursor.getRow() ) : ( byte ) 1;
                        if( b > 0 )
                        {
                            writeGroupFooters( baseGroupIndex + b - 1 );
                            dataCursor.setGroupNumber( dataCursor.getGroupNumber() + 1 );
                        }
                        finished = true;
                    }
                    catch( GroupBreakException z )
                    {
                        // A group break has restored an earlier state; headers restart at
                        // renderedGroupIndex, which restoreTransaction set to the level of the
                        // broken group.
                        lastGrouping = renderedGroupIndex - baseGroupIndex + 1;
                    }
                }
            }
            while( dataCursor.getRowSource().next() );
            lastRecordReached = true;
            if( hasGroupTree() && !getEngine().isTypeDefined() )
            {
                groupTree.finishNode( 0, currentPage, getReportProperties().getPaperHeight(), renderedGroupIndex - baseGroupIndex );
                groupTree.check();
                return;
            }
            // Without a group tree, a lone invalid root node is marked finished on page 0 at
            // position 0.
            if( groupTree.getLength() == 1 )
            {
                GroupTreeNode gti = groupTree.getNode( 0 );
                if( gti.state == GroupTreeNode.INVALID_STATE )
                {
                    gti.state = GroupTreeNode.FINISHED_STATE;
                    gti.fromPage = 0;
                    gti.toPage = 0;
                    gti.fromPosition = 0;
                    gti.toPosition = 0;
                    gti.setYToCurrentPage( 0 );
                }
            }
        }
        catch( OutOfMemoryError oom )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( "mainLoop:" + id, oom );
        }
    }

    /**
     * Searches for the last group start in the row flags.
     *
     * @param parentId The parent we are searching from
     * @return the number of rows since the parent group started
     */
    private final int countRowsSinceGroup( int parentId )
    {
        // Counts rows backwards from the row before the current one until a flag starts a group at
        // level parentId+1 or outside it. Without any flags the answer is 1. Example: flags
        // [1,0,0,2,0], current row 5, parentId 1: index 4 counts, index 3 has flag 2, which is not
        // above 2, and stops the count at 1.
        int reps = 0;
        parentId++;
        if( dataCursor.getRowSource().getRowFlags() == 0 )
        {
            return 1;
        }
        for( int i = dataCursor.getRow() - 1; i >= 0; i-- )
        {
            byte v = dataCursor.getRowSource().getFlags( i );
            if( v != 0 && v <= parentId )
            {
                break;
            }
            ++reps;
        }
        return reps;
    }

    /**
     * Decides with the keepTogether property of the group whether a page break is required before the group.
     *
     * @param group The group to check
     * @param parentId The group index
     * @return true if the group must be moved
     */
    private final boolean isGroupDue( Group group, int parentId )
    {
        // keepTogether 0 never moves the group and a negative value always does. A positive value
        // moves it while fewer rows than that have been rendered since the group started:
        // keepTogether 3 after 2 rows gives true. The group index becomes a flag level by
        // subtracting baseGroupIndex.
        int keepTogether = group.keepTogether;
        if( keepTogether == 0 )
        {
            return false;
        }
        if( keepTogether < 0 )
        {
            return true;
        }
        return keepTogether > countRowsSinceGroup( parentId - baseGroupIndex );
    }

    /**
     * Writes the group headers starting with the given group index.
     *
     * @param baseIndex the first group index
     * @throws GroupBreakException if a group must be moved to the next page
     * @throws ReportException on rendering errors
     */
    private void writeGroupHeaders( int baseIndex ) throws ReportException, GroupBreakException
    {
        // The last group slot is never written here.
        final int last = getGroupArray().length - 1;
        for( int i = baseIndex; i < last; i++ )
        {
            GroupRenderer ar = areaRenderers[i];
            Group g = ar.getGroup();
            currentGroup = g;
            if( g.getField() != null && g.header != null )
            {
                // The state is saved before the header renders, so a keep-together check at a
                // later page end can roll back to just before it.
                RenderState state = groupRenderStates[i];
                saveTransaction( state );
                state.treeIndex = getGroupTreeIndex();
                // A valid tree node at the current position is unexpected and only logged.
                if( hasGroupTree() && !groupTree.isInvalid( getGroupTreeIndex(), i - baseGroupIndex + 1 ) )
                {
                    BaseUtils.warning( "RendererBase.writeGroupHeaders " + getGroupTreeIndex() + " " + groupTree.getNode( getGroupTreeIndex() ) );
                }
                state.headerDone = false;
                // The next inner group's renderer is reset so its bands start fresh under the new
                // header.
                areaRenderers[i + 1].reset();
                renderBand( ar.getHeader() );
                state.headerDone = true;
                if( hasGroupTree() )
                {
                    setGroupTreeIndex( getGroupTreeIndex() + 1 );
                }
            }
            // Advanced even for groups without a field or header.
            renderedGroupIndex = i + 1;
        }
    }

    private void renderGroupRange( int groupMin, int groupMax ) throws ReportException
    {
        // While a group footer renders, the innermost level of the range is left out.
        if( keepGroupFooter )
        {
            groupMax--;
        }
        groupRepeating = true;
        for( int i = groupMin; i < groupMax; i++ )
        {
            GroupRenderer ar = areaRenderers[i];
            Group g = ar.getGroup();
            // Only groups that repeat their header; the state is saved first, so later checks
            // treat the repeated header as the group start.
            if( g.repeatGroupHeader && g.getField() != null && g.header != null )
            {
                saveTransaction( groupRenderStates[i] );
                int old = currentY;
                try
                {
                    renderArea( ar.getHeader(), contentBottom - currentY );
                }
                catch( GroupBreakException z )
                {
                    // A group break can't be handled here and is wrapped in a ReportException.
                    throw ReportExceptionFactory.createReportExceptionWithCause( z );
                }
                // The repeated header's height is added to contentTop, so content below it counts
                // as the page top for keep-together and needsNewColumn checks.
                contentTop += currentY - old;
            }
        }
        groupRepeating = false;
    }

    /**
     * Writes the group footers from the innermost group down to the given group index.
     *
     * @param baseIndex the last group index
     * @throws GroupBreakException if a group must be moved to the next page
     * @throws ReportException on rendering errors
     */
    private void writeGroupFooters( int baseIndex ) throws ReportException, GroupBreakException
    {
        // Walks from the innermost group slot outward to baseIndex, the reverse order of
        // writeGroupHeaders.
        for( int i = getGroupArray().length - 2; i >= baseIndex; i-- )
        {
            GroupRenderer ar = areaRenderers[i];
            Group group = ar.getGroup();
            currentGroup = group;
            if( group.getField() != null && group.footer != null )
            {
                if( group.repeatGroupHeader && !group.repeatGroupHeaderInFooter )
                {
                    keepGroupFooter = true;
                }
                renderBand( ar.getFooter() );
                keepGroupFooter = false;
                if( hasGroupTree() )
                {
                    // The tree node opened by this group's header is closed at the current y plus
                    // the top margin; a position past the end of the tree is only logged.
                    int pos = groupRenderStates[i].treeIndex;
                    if( pos < groupTree.getLength() )
                    {
                        groupTree.finishNode( pos, currentPage, currentY + getReportProperties().getMarginTop(), i - baseGroupIndex + 1 );
                        treeNodeOffset = 0;
                    }
                    else if( BaseUtils.isDebug() )
                    {
                        if( pos == groupTree.getLength() )
                        {
                            BaseUtils.debug( "Group tree node lost. pos=" + pos + " len=" + groupTree.getLength() );
                        }
                        else
                        {
                            BaseUtils.debug( "Group tree node lost. pos=" + pos + " len=" + groupTree.getLength() );
                        }
                    }
                }
                // Footers count as rendered rows for checkGroupPageBreak.
                pendingRowCount++;
                // A group with a keep-together setting drops its saved state once its footer is
                // out, so it can no longer be moved.
                if( group.keepTogether != 0 )
                {
                    releaseTransaction( groupRenderStates[i] );
                }
            }
            // Left at baseIndex, from where the next headers start.
            renderedGroupIndex = i;
        }
    }

    /*
     * Write the current row. Called only from the main loop.
     */
    private void writeFooterRow() throws Exception
    {
        renderBand( footerBand );
        pendingRowCount++;
    }

    private void setupRenderers()
    {
        initSectionHooks();
        // Builds one GroupRenderer per group slot and picks the special bands by area type: 24
        // gives the title and bottom bands, 27 the first-page and after-last bands, 33 the per-row
        // band.
        areaRenderers = new GroupRenderer[getGroupArray().length];
        for( int i = 0; i < areaRenderers.length; i++ )
        {
            Group g = getGroupArray()[i];
            if( g != null )
            {
                if( isPagedOutput() )
                {
                    addGroupBands( g );
                }
                GroupRenderer ar = areaRenderers[i] = new GroupRenderer( g );
                switch( g.getAreaType() )
                {
                case 24:
                    titleBand = ar.getHeader();
                    pageHeaderBand = ar.getFooter();
                    break;
                case 27:
                    detailBand = ar.getHeader();
                    detailSplitBand = ar.getFooter();
                    break;
                case 33:
                    footerBand = ar.getHeader();
                    break;
                default:
                }
            }
        }
        // Requires groups of area types 27 and 33, whose bands are used here without a null check;
        // the area type 24 bands are optional.
        ArrayList tmp = new ArrayList<>();
        if( titleBand != null )
        {
            titleBand.collectParts( tmp );
            pageHeaderBand.collectParts( tmp );
        }
        detailBand.collectParts( tmp );
        detailSplitBand.collectParts( tmp );
        // Group slots from 2 up to the one before last add their headers first, then their
        // footers.
        for( int i = 2; i < areaRenderers.length - 1; i++ )
        {
            areaRenderers[i].getHeader().collectParts( tmp );
        }
        for( int i = 2; i < areaRenderers.length - 1; i++ )
        {
            areaRenderers[i].getFooter().collectParts( tmp );
        }
        footerBand.collectParts( tmp );
        allRenderers = ( BandPart[] ) tmp.toArray( new BandPart[tmp.size()] );
        layoutGrid = new UnderlayTracker( areaRenderers );
        renderQueue = new StageDispatcher();

        // MaximumErrors caps errors unless TolerateErrors, true by default, makes the limit
        // unlimited.
        this.legacyLayout = CrossTabColorUtil.getIntProperty( "compatibilityLevel", 10 ) >= 8;
        this.maxErrors = CrossTabColorUtil.getIntProperty( "MaximumErrors", Integer.MAX_VALUE );
        if( CrossTabColorUtil.getBooleanProperty( "TolerateErrors", true ) )
        {
            this.maxErrors = Integer.MAX_VALUE;
        }
        ArrayList sections = getAllSections();
        int numSections = sections.size();
        for( int i = 0; i < numSections; i++ )
        {
            // Prepares the elements of every section for this run.
            Section s = ( Section ) sections.get( i );
            ElementList el = s.getElementList();
            int numElements = el.size();
            for( int j = 0; j < numElements; j++ )
            {
                Element e = el.getElement( j );
                switch( e.type )
                {
                case 35:
                {
                    Text t = ( Text ) e;
                    // A text element without paragraphs gets one empty paragraph so its layout
                    // always has a part.
                    if( t.paragraphs.length == 0 )
                    {
                        t.addParagraph().addTextPart( "" );
                    }
                    t.normalize( true );
                    break;
                }
                case 37:
                case 38:
                {
                    AbstractLineElement l = ( AbstractLineElement ) e;
                    // A line without an end section ends in its own section. For a line crossing
                    // sections, the start and end section types decide between lineLayoutDone,
                    // lineDirty or neither.
                    if( l.getEndSection() == null )
                    {
                        l.setEndSection( s );
                    }
                    int esType = l.getEndSection().type;
                    if( s.type != esType )
                    {
                        switch( s.type )
                        {
                        case 25:
                            switch( esType )
                            {
                            case 26:
                                l.lineLayoutDone = true;
                                break;
                            case 29:
                                break;
                            default:
                                l.lineDirty = true;
                            }
                            break;
                        case 28:
                            switch( esType )
                            {
                            case 25:
                            case 29:
                                break;
                            case 26:
                                l.lineLayoutDone = true;
                                break;
                            default:
                                l.lineDirty = true;
                            }
                            break;
                        default:
                            if( esType == 26 )
                            {
                                l.lineLayoutDone = true;
                            }
                        }
                    }
                    break;
                }
                case 49:
                {
                    // make the elements of the crosstab description relative to the crosstab
                    CrossTab ct = ( CrossTab ) e;
                    // Crosstab description elements are shifted by the crosstab position, and
                    // lines also at their end point; each call subtracts the offset again.
                    Element[] ctElements = ct.getDescriptionSection().getElements();
                    for( int k = 0; k < ctElements.length; k++ )
                    {
                        ctElements[k].x -= ct.x;
                        ctElements[k].y -= ct.y;
                        if( ctElements[k] instanceof AbstractLineElement )
                        {
                            AbstractLineElement l2 = ( AbstractLineElement ) ctElements[k];
                            l2.setX2( l2.getX2() - ct.x );
                            l2.setY2( l2.getY2() - ct.y );
                        }
                    }
                    break;
                }
                default:
                }
            }
        }
        // Fresh scratch state and line buffer for this run.
        scratchState = new RenderState();
        transactionBuffer = new TransactionBuffer();
    }

    private void addGroupBands( Group group )
    {
        // Registers each section of the header and, if present, of the footer with all section
        // hooks.
        notifySectionHooks( group.getHeader() );
        if( group.getFooter() != null )
        {
            notifySectionHooks( group.getFooter() );
        }
    }

    private void notifySectionHooks( Area area )
    {
        for( int i = 0; i < area.getSectionCount(); i++ )
        {
            Section s = area.getSection( i );
            for( SectionHook shh : sectionHooks )
            {
                shh.register( s );
            }
        }
    }

    private void initSectionHooks()
    {
        // Field usage is tracked only for paged output formats.
        sectionHooks = new ArrayList<>();
        if( isPagedOutput() )
        {
            sectionHooks.add( new FieldUsageHook( this, getFields() ) );
        }
    }

    private boolean isPagedOutput()
    {
        // Case-insensitive prefix check: no format, or a format starting with xls, csv, data, htm
        // or xml, is not paged.
        String format = getEngine().format;
        if( format == null )
        {
            return false;
        }
        format = format.toLowerCase();
        return !format.startsWith( "xls" ) && !format.startsWith( "csv" ) && !format.startsWith( "data" ) && !format.startsWith( "htm" )
               && !format.startsWith( "xml" );
    }

    protected void onReportStart() throws ReportException
    {
    }

    protected abstract void onRenderStart() throws ReportException;

    protected abstract void onReportFinish() throws PermissionException, ReportException;

    private void applyTranslations() throws ReportException
    {
        // Without a translation bundle nothing is translated and no right-to-left mirroring
        // happens.
        Translations translations = getTranslations();
        ResourceBundle resources = CrossTabColorUtil.getTranslationBundle( this );
        if( resources == null )
        {
            return;
        }
        boolean useParagraph = translations == null ? false : translations.isUseParagraph();
        new Translator( getEngine() ).translate( resources, useParagraph );
        mirrorForRightToLeft( resources );
    }

    private final void mirrorForRightToLeft( ResourceBundle resources ) throws ReportException
    {
        // Layouts are mirrored only for locales whose orientation is right to left.
        boolean rightToLeft = ComponentOrientation.getOrientation( resources.getLocale() ) == ComponentOrientation.RIGHT_TO_LEFT;
        if( !rightToLeft )
        {
            return;
        }
        ArrayList list = getAllSections();
        int l = list.size();
        for( int j = 0; j < l; j++ )
        {
            Section s = ( Section ) list.get( j );
            int width;
            // The mirror width is the column width for regions laid out in columns, otherwise the
            // content width.
            if( isBreakableRegion( ( Region ) ( Area ) s.getParent() ) )
            {
                width = getReportProperties().columnWidth;
            }
            else
            {
                width = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
            }
            ElementList el = s.getElementList();
            int ll = el.size();
            for( int i = 0; i < ll; i++ )
            {
                Element e = el.getElement( i );
                switch( e.type )
                {
                case 37:
                case 38:
                    // Lines swap their ends: x 1000 and x2 3000 in width 10000 become x 7000 and
                    // x2 9000.
                    AbstractLineElement line = ( AbstractLineElement ) e;
                    int x2 = line.getX2();
                    line.setX2( width - line.x );
                    line.x = width - x2;
                    break;
                default:
                    // Other elements flip their box: x 1000 with width 2000 in width 10000 becomes
                    // x 7000.
                    e.x = width - e.x - e.width;
                }
            }
        }
        // The left and right margins are swapped to match.
        int margin = getReportProperties().getMarginLeft();
        getReportProperties().setMarginLeft( getReportProperties().getMarginRight() );
        getReportProperties().setMarginRight( margin );
    }

    /**
     * Test if we require layout and rendering for the specified region.
     *
     * @param region The section or area definition.
     * @return True if rendering is required.
     */
    boolean isRegionVisible( Region region )
    {
        // While the engine type is defined, suppression on define is asked instead of the normal
        // suppression.
        if( getEngine().isTypeDefined() )
        {
            return !region.isSuppressedOnDefine( this );
        }
        return !region.isSuppressed( this );
    }

    boolean isAreaVisible( Area ra )
    {
        // Hidden when the area or any of its sections is suppressed without a suppress formula;
        // conditional suppression is not looked at here.
        boolean suppress = ( ra.isSuppress() && ra.getSuppressFormula() == null );
        Section[] arr = ra.sections;
        for( int i = 0; i < arr.length; i++ )
        {
            suppress |= ( arr[i].isSuppress() && arr[i].getSuppressFormula() == null );
        }
        return ( suppress == false );
    }

    /**
     * Cleanup of temporary objects. This method is called as last operation after the report rendering.
     *
     * @throws ReportException The abstraction for any runtime exceptions
     */
    final void finishRendering() throws ReportException
    {
        // Report-level finishing runs only for id 0 or a renderer that has started; failures in
        // sub-renderers or onReportFinish are only logged.
        if( id == 0 || isStarted() )
        {
            try
            {
                if( subRenderers != null )
                {
                    for( int i = 0; i < subRenderers.size(); i++ )
                    {
                        subRenderers.get( i ).finishRendering();
                    }
                }
                onReportFinish();
            }
            catch( Throwable x )
            {
                BaseUtils.warning2( x );
            }

            try
            {
                if( dataCursor.getRowSource() != null )
                {
                    Engine eng = getEngine();
                    int count = dataCursor.getRowSource().getRowCount();
                    // recordCount -1 means not yet set: the first report sets it, later ones add
                    // their rows.
                    if( eng.recordCount == -1 )
                    {
                        eng.recordCount = count;
                    }
                    else
                    {
                        eng.recordCount += count;
                    }
                }
            }
            catch( NullPointerException x )
            {
                try
                {
                    BaseUtils.printStackTrace( x );
                }
                catch( Throwable ex )
                {
                }
            }
        }
        // Cleanup runs in every case: sub-renderers and row data are dropped, open connections
        // closed and the row list cleared.
        subRenderers = null;
        dataCursor.setRowSource( ( RowSource ) null );
        dataCursor.setRowData( null );
        if( getDatabaseTables().getDatasource( 0 ).hasValidConnection() )
        {
            Database.closeConnections( getDatabaseTables() );
        }
        getDatabaseTables().setRowList( ( FieldList ) null );
    }

    private final boolean isFormulaTrue( FormulaField ff )
    {
        try
        {
            // True only for a non-null formula whose resolved evaluate time is positive; any
            // ReportException counts as false.
            return ( ff != null && ff.resolveEvaluateTimeQuiet( true ) > 0 );
        }
        catch( ReportException dontCare )
        {
            return false;
        }
    }

    /**
     * Calculates the height of the bottom area and the resulting content bottom.
     */
    private final void recalcPageLayout()
    {
        // Sums the heights of the visible non-underlay sections of pageHeaderBand; an underlay
        // section reaches from the running sum down its own height, and the larger value wins.
        // Example: sections 300, underlay 500, 200 give a sum of 500 and an underlay end of 800,
        // so 800 is reserved.
        bottomAreaHeight = 0;
        hasDynamicArea = false;
        if( pageHeaderBand != null )
        {
            Area a = pageHeaderBand.getArea();
            a.prepareSections();
            if( isFormulaTrue( a.hideFormula ) )
            {
                hasDynamicArea = true;
            }
            if( isRegionVisible( a ) )
            {
                int maxY = 0;
                for( int i = 0; i < pageHeaderBand.getSectionCount(); i++ )
                {
                    BandPart po = pageHeaderBand.getPart( i );
                    Section section = po.getSection();
                    if( isFormulaTrue( section.hideFormula ) || isFormulaTrue( section.getUnderlayFollowFormula() ) )
                    {
                        hasDynamicArea = true;
                    }
                    if( isRegionVisible( section ) )
                    {
                        if( po.isUnderlay( this ) )
                        {
                            maxY = Math.max( maxY, bottomAreaHeight + section.height );
                        }
                        else
                        {
                            bottomAreaHeight += section.height;
                        }
                    }
                }
                bottomAreaHeight = Math.max( bottomAreaHeight, maxY );
            }
        }
        // contentBottom is the paper height minus top and bottom margins and the reserved height;
        // without the band 0 is reserved.
        contentBottom = getReportProperties().getPaperHeight() - getReportProperties().getMarginTop() - getReportProperties().getMarginBottom() - bottomAreaHeight;
    }

    private final void computeColumnWidths()
    {
        // Example: column width 3000 and gap 500 give a step of 3500; with no column width and no
        // gap the step is the content width.
        pageContentWidth = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
        int layoutPageWidth = getReportProperties().columnWidth + getReportProperties().columnGapX;
        if( layoutPageWidth > 0 )
        {
            columnWidth = layoutPageWidth;
        }
        else
        {
            columnWidth = pageContentWidth;
        }
    }

    protected abstract void writePage( boolean last ) throws ReportException;

    private final void finishPage( boolean nextPage, boolean moveToTop ) throws ReportException, GroupBreakException
    {
        // A page can only be finished once.
        if( pageFinished )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.PageAlreadyFinished );
        }
        // The main renderer stops with MaxError once errors exceed maxErrors, carrying the message
        // and cause of the last error.
        if( isMainRenderer() )
        {
            EngineStatus status = getEngine().getStatus();
            int errors = status.getErrorCount();
            if( errors > maxErrors )
            {
                EngineError ee = status.getError( errors - 1 );
                ReportException re = ReportExceptionFactory.createReportException( ErrorCode.MaxError, Integer.valueOf( maxErrors ), ee.getMessage() );
                re.setCause( ee.getCause() );
                throw re;
            }
        }

        // Stage 2 lets listeners, such as print-at-bottom bands, react before the page is closed.
        renderQueue.fireStage( 2 );
        GroupBreakException breakException = null;
        // The keep-together check may restore earlier state; its exception is held back and thrown
        // only after this page is written.
        if( groupBreakEnabled )
        {
            breakException = checkGroupPageBreak();
        }
        // The bottom band and page output see the row of the last laid-out section, not the row
        // that caused the break.
        int oldRow = dataCursor.getRow();
        dataCursor.setRow( savedRowIndex );

        // Column state is closed unless the layout is fixed or the bottom band itself is laid out
        // in columns.
        if( !isLayoutFixed() && !( pageHeaderBand != null && isBreakableRegion( ( Region ) pageHeaderBand.getArea() ) ) )
        {
            saveContinuationState();
        }

        // A sub-renderer's page ends where its content ends.
        if( !isMainRenderer() )
        {
            contentBottom = currentY;
        }

        // Lines still open in sections outside columns are drawn to the page end.
        renderSectionElements( false, false );

        if( pageHeaderBand != null )
        {
            // The bottom band is measured again; if the content top has reached contentBottom
            // nothing fits and rendering fails.
            recalcPageLayout();
            if( contentTop >= contentBottom )
            {
                Object[] args = new Object[0];
                throw ReportExceptionFactory.createReportException( ErrorCode.PageHF_toLarge, args );
            }
            // Placed at contentBottom unless the layout is fixed.
            if( isLayoutFixed() == false )
            {
                currentY = contentBottom;
            }
            renderArea( pageHeaderBand, bottomAreaHeight );
        }

        if( ConfigurationState.getWatermark() != null && isMainRenderer() )
        {
            renderWatermark( pageBuffer );
        }
        // nextPage false marks this as the last page and the renderer as finished.
        this.writePage( nextPage );
        dataCursor.setRow( oldRow );
        if( nextPage == false )
        {
            setFinished( true );
        }

        if( !isMainRenderer() && nextPage )
        {
            // hand over to the parent renderer and wait for the next request
            synchronized( this )
            {
                // A sub-renderer with more pages hands this page to its parent and blocks until
                // renderSubreport asks for the next one or stopAndWait wakes it.
                getParentRenderer().pendingRowCount++;
                notify();
                try
                {
                    wait();
                }
                catch( InterruptedException e )
                {
                }
            }
        }
        getEngine().documentPageCount = currentPage;
        pageFinished = true;
        // With moveToTop the next page is opened at once.
        if( moveToTop )
        {
            renderPage();
        }
        if( breakException != null )
        {
            throw breakException;
        }
    }

    private final void breakToNextColumn( boolean inColumns, boolean overflow ) throws ReportException, GroupBreakException
    {
        // Always requests a new page and a move to the top if the columns are used up.
        advanceColumnOrPage( true, true, inColumns, overflow );
    }

    private final void advanceColumnOrPage( boolean nextPage, boolean moveToTop, boolean inColumns, boolean overflow )
                                                                                                                      throws ReportException,
                                                                                                                      GroupBreakException
    {
        // Stays in columns when the region uses them, except for an overflow in across-then-down
        // order, or an overflow in a column that has no content yet because y still equals
        // continuationY.
        if( inColumns && ( !overflow || !getReportProperties().acrossThenDown ) && ( !overflow || continuationY != currentY ) )
        {
            columnOffset += columnWidth;
            // Another column fits while its right edge stays within the content width. Example:
            // content width 10000, column width 3000, step 3500: from x 0 or 3500 the next column
            // fits (right edges 6500 and 10000), from x 7000 it does not (13500).
            if( currentX + columnWidth + getReportProperties().columnWidth > pageContentWidth )
            {
                // Across then down: a new row of columns starts below the tallest column, and the
                // page is finished only if that row already lies below contentBottom.
                if( getReportProperties().acrossThenDown )
                {
                    maxColumnY = Math.max( maxColumnY, currentY );
                    currentY = continuationY = maxColumnY;
                    columnOffset = 0;
                    boolean footerNeeded = currentY > contentBottom;
                    renderSectionElements( true, footerNeeded );
                    if( hierarchicalGrouping )
                    {
                        updateColumnX();
                    }
                    else
                    {
                        currentX = 0;
                    }
                    if( footerNeeded )
                    {
                        finishPage( nextPage, moveToTop );
                    }
                }
                else
                {
                    // Down then across: the last column ends the page.
                    renderSectionElements( true, true );
                    finishPage( nextPage, moveToTop );
                }
                return;
            }
            // Next column: lines of the old column are closed, x moves one step, and y goes back
            // to where the columns started.
            renderSectionElements( true, false );
            currentX += columnWidth;
            maxColumnY = Math.max( maxColumnY, currentY );
            currentY = continuationY;
            return;
        }
        // Deferred sections are placed before the page is finished so they are not lost.
        if( deferredRender )
        {
            flushDeferredSections();
        }
        // Outside columns, lines in column regions are also closed at the page end.
        if( !inColumns )
        {
            renderSectionElements( true, true );
        }
        finishPage( nextPage, moveToTop );
        if( hierarchicalGrouping )
        {
            updateColumnX();
        }
    }

    private GroupBreakException checkGroupPageBreak() throws ReportException
    {
        // Checks every saved group state from this page. A due group is moved when rows were
        // counted before its save point and it did not start at the page top, or when its header
        // is done but no row followed it on this page.
        for( int i = hasPageGroup() ? 2 : 1; i < getGroupArray().length - 1; i++ )
        {
            Group group = getGroupArray()[i];
            RenderState state = groupRenderStates[i];
            if( state.saved && group.getField() != null && group.header != null )
            {
                boolean needsNewPage = isGroupDue( group, i );
                if( needsNewPage && state.rowCount > 0 && !state.atPageTop && state.page == currentPage )
                {
                    return createGroupBreak( i );
                }
                if( needsNewPage && state.headerDone && !state.atPageTop && pendingRowCount == 0 && state.page == currentPage )
                {
                    return createGroupBreak( i );
                }
            }
        }
        // Otherwise a pending keep-together band is rolled back and reported as group index 0,
        // which renderBand catches to redo the band.
        if( pageBreakPending )
        {
            pageBreakPending = false;
            restoreTransaction( pageEndMark );
            return new GroupBreakException( 0 );
        }
        return null;
    }

    private void renderSectionElements( boolean columnBreak, boolean pageBreak ) throws ReportException
    {
        // A column break restarts lines at continuationY, a page break at -1, which
        // flushDeferredSections later replaces with the top of the new page.
        int fromY = columnBreak && !pageBreak ? continuationY : -1;
        for( BandPart pa : allRenderers )
        {
            Section sec = pa.getSection();
            // Only sections not of type 26 whose column layout matches the kind of break.
            if( sec.type != 26 && columnBreak == isBreakableRegion( sec ) )
            {
                Iterator it = transactionBuffer.iterator( sec );
                while( it.hasNext() )
                {
                    LineSegment tri = ( LineSegment ) it.next();
                    AbstractLineElement le = tri.getLine();
                    // Lines that extend to the bottom of their own section only get their start
                    // moved; onPartFinished draws them.
                    if( le.isExtendToBottomOfSectionWhenPrinting() && le.getParent() == sec )
                    {
                        tri.setStartY( fromY );
                        continue;
                    }
                    // A dirty line whose end lies above its start is extended to contentBottom,
                    // unless its part is closed, in which case it is skipped.
                    if( le.lineDirty )
                    {
                        if( tri.getEndY() < tri.getStartY() )
                        {
                            if( pa.isClosed() )
                            {
                                continue;
                            }
                            tri.setEndY( contentBottom );
                        }
                        if( le.type == 37 )
                        {
                            drawLineSegment( le.x, tri.getStartY(), le.getX2(), tri.getEndY(), ( Line ) le, false );
                        }
                        else
                        {
                            drawElementSegment( le.x, tri.getStartY(), le.getX2(), tri.getEndY(), le, true );
                        }
                    }
                    else if( le.type == 37 )
                    {
                        // Other lines are drawn down to contentBottom.
                        drawLineSegment( le.x, tri.getStartY(), le.getX2(), contentBottom, ( Line ) le, false );
                    }
                    else
                    {
                        drawElementSegment( le.x, tri.getStartY(), le.getX2(), contentBottom, le, true );
                    }
                    // Lines starting in a section of type 25 end with the page and are removed
                    // from the buffer.
                    if( le.startSection.type == 25 )
                    {
                        it.remove();
                        continue;
                    }
                    if( legacyLayout && fromY == -1 && le.startSection.type == 28 )
                    {
                        tri.setStartY( 0 );
                    }
                    else
                    {
                        tri.setStartY( fromY );
                    }
                    // The end is reset to -1 for the next page or column.
                    tri.setEndY( -1 );
                }
            }
        }
    }

    /**
     * Restore the state of the group and create the group page break exception.
     *
     * @throws ReportException if the restore fails
     */
    private GroupBreakException createGroupBreak( int groupIndex ) throws ReportException
    {
        // Rolls back to just before the group's header and invalidates the saved states of this
        // and every inner group, marking their tree index with -100, so none of them can trigger
        // another break.
        GroupBreakException be = new GroupBreakException( groupIndex );
        restoreTransaction( groupRenderStates[groupIndex] );
        for( int i = groupIndex; i < getGroupArray().length - 1; i++ )
        {
            if( groupRenderStates[i].saved )
            {
                groupRenderStates[i].saved = false;
                groupRenderStates[i].treeIndex = -100;
            }
        }
        keepGroupFooter = false;
        return be;
    }

    protected void onPageStart()
    {
    }

    private final void beginPage() throws ReportException, RenderStoppedException
    {
        if( isMainRenderer() )
        {
            // The main renderer stops once maxPages pages exist; a sub-renderer stops when a stop
            // was requested.
            if( maxPages != 0 && currentPage >= maxPages )
            {
                throw new RenderStoppedException( ErrorCode.CancledByUser, Integer.valueOf( currentPage ) );
            }
        }
        else if( stopRequested )
        {
            throw new RenderStoppedException( "", 0 );
        }
        // Page-local layout state is reset; -1 marks that no column run is open.
        pageBuffer.reset();
        needsPageBreak = false;
        pageFinished = false;
        beanBuffer.reset();
        currentY = 0;
        currentX = 0;
        columnOffset = 0;
        continuationY = -1;
        maxColumnY = -1;
        // A pending page-number reset makes this page the new numbering base; deferred errors
        // without a page first get their page relative to the old base.
        if( newRecord )
        {
            if( getDeferredErrors() != null )
            {
                for( int i = 0; i < getDeferredErrors().size(); i++ )
                {
                    FieldEvaluationException ex = ( FieldEvaluationException ) getDeferredErrors().elementAt( i );
                    if( ex.page == -1 )
                    {
                        ex.page = currentPage - pageNumberBase;
                    }
                }
            }
            pageNumberBase = currentPage;
            newRecord = false;
        }
        GroupRenderer[] arrs = this.areaRenderers;
        for( GroupRenderer ar : arrs )
        {
            ar.reset();
        }
        // currentPage counts from 1; recalcPageLayout then sets contentBottom for this page.
        currentPage++;
        recalcPageLayout();
        onPageStart();
        if( ConfigurationState.getWatermark() != null && isMainRenderer() )
        {
            onBeginPage( pageBuffer );
        }
    }

    private final void finishFirstPage() throws ReportException, GroupBreakException
    {
        // Runs only for page 1.
        int oldBottom = this.contentBottom;
        Band pageFooter = this.pageHeaderBand;
        // With suppressFirstPageFooter the bottom band is hidden and its reserved height given to
        // content while the first band renders.
        if( getReportProperties().suppressFirstPageFooter )
        {
            this.pageHeaderBand = null;
            this.contentBottom += bottomAreaHeight;
        }
        // titleBand is cleared while detailBand renders, so a page opened from inside that band
        // does not get a title.
        Band theTitle = titleBand;
        titleBand = null;
        renderBand( detailBand );
        titleBand = theTitle;
        // If detailBand filled the page, a new page is opened.
        if( pageFinished )
        {
            renderPage();
        }
        try
        {
            // A requested page break is honoured at once when the page already has content.
            if( needsPageBreak && !isLayoutFixed() && currentY > contentTop )
            {
                breakToNextColumn( false, false );
                return;
            }
        }
        finally
        {
            // The bottom band and its layout are restored on every path.
            pageHeaderBand = pageFooter;
            recalcPageLayout();
        }
        // Once past page 1, nothing is deferred.
        if( currentPage > 1 )
        {
            recalcPageLayout();
            return;
        }
        this.contentBottom = oldBottom;
        // Still on page 1: top content stays deferred until deferBandIfNeeded sees visible
        // content.
        deferredRender = true;
    }

    /**
     * Defers the sections of the band while the rendering of the first page is deferred.
     *
     * @param band The band definition
     * @param visible true if the band is visible
     * @throws ReportException The general abstraction for all runtime exceptions.
     */
    private void deferBandIfNeeded( Band band, boolean visible ) throws ReportException, GroupBreakException
    {
        if( !deferredRender )
        {
            return;
        }
        // A visible band, or a pending break, with any visible section or new-page setting flushes
        // the queue; otherwise all its sections are queued.
        if( visible || needsPageBreak )
        {
            for( int i = 0; i < band.getSectionCount(); i++ )
            {
                BandPart part = band.getPart( i );
                if( isRegionVisible( part.getSection() ) || part.isNewPageBefore( this ) || part.isNewPageAfter( this ) )
                {
                    flushDeferredSections();
                    return;
                }
            }
        }
        addDeferredSections( band );
    }

    private void addDeferredSections( Band band )
    {
        if( deferredSections == null )
        {
            deferredSections = new ArrayList<>();
        }
        for( int i = 0; i < band.getSectionCount(); i++ )
        {
            BandPart part = band.getPart( i );
            deferredSections.add( part );
        }
    }

    /**
     * Renders the page header, the repeated group headers and the deferred sections at the top of the page.
     *
     * @throws ReportException The general abstract class for all runtime-exceptions
     */
    private final void flushDeferredSections() throws ReportException, GroupBreakException
    {
        int first = currentY;
        boolean showHead = true;
        // On later pages of a section of type 28, a continued crosstab past its first column keeps
        // titleBand from rendering.
        if( currentSection != null && currentSection.type == 28 && currentPage > 1 )
        {
            Element[] els = currentSection.getElements();
            for( int i = 0; i < els.length; i++ )
            {
                Element e = els[i];
                if( e.isSuppressed( this ) == false )
                {
                    switch( e.type )
                    {
                    case 49:
                        if( e.continued && ( ( CrossTab ) e ).lastColumnIndex > 0 )
                        {
                            showHead = false;
                            i = els.length;
                        }
                        break;
                    default:
                    }
                }
            }
        }

        if( titleBand != null && showHead )
        {
            renderArea( titleBand, contentBottom - currentY );
        }
        // contentTop becomes the height taken by the title.
        contentTop = currentY - first;
        layoutGrid.reset();
        pendingRowCount = 0;

        // Open group headers are repeated, except while the first page is still deferred.
        if( deferredRender == false )
        {
            renderGroupRange( baseGroupIndex, renderedGroupIndex );
        }
        // lines which are open at the top of the page start below the page header
        ArrayList eList = getAllSections();
        // Lines still open from the previous page, whose start is below 0, start below the top
        // content.
        for( int i = 0; i < eList.size(); i++ )
        {
            Section sec = ( Section ) eList.get( i );
            Iterator it = transactionBuffer.iterator( sec );
            while( it.hasNext() )
            {
                LineSegment tri = ( LineSegment ) it.next();
                if( tri.getStartY() < 0 )
                {
                    tri.setStartY( currentY );
                }
            }
        }
        updateFormulaFields( formulaFields, 0 );
        contentTop = currentY - first;
        // Queued parts are placed at the current y with zero height and added to the line buffer;
        // their lines start no higher than this y.
        if( deferredSections != null )
        {
            for( int i = 0; i < deferredSections.size(); i++ )
            {
                BandPart p = deferredSections.get( i );
                Section s = p.getSection();
                s.y = currentY;
                if( s.type != 26 )
                {
                    onPartFinished( p, 0, false );
                    transactionBuffer.addPart( p );
                }
                Iterator it = transactionBuffer.getIterator();
                while( it.hasNext() )
                {
                    LineSegment tri = ( LineSegment ) it.next();
                    if( tri.getLine().getParent() == s && tri.getStartY() < currentY )
                    {
                        tri.setStartY( currentY );
                    }
                }
            }
            deferredSections.clear();
        }
        deferredRender = false;
        // Stage 1 tells listeners that the page top is filled.
        renderQueue.fireStage( 1 );
    }

    private final void renderPage() throws ReportException, GroupBreakException
    {
        // Page 1 goes through finishFirstPage; later pages start by flushing deferred sections and
        // repeating headers.
        beginPage();
        if( currentPage == 1 )
        {
            finishFirstPage();
            return;
        }
        flushDeferredSections();
    }

    protected void setPages( ReportPageStore reportPageStore )
    {
        pages = reportPageStore;
    }

    protected ReportPageStore getPages()
    {
        return pages;
    }

    protected void writePageData( PageBuffer data, int index ) throws ReportException
    {
        // The index is appended to pageHeights, which renderSubreport reads as the height of the
        // page at that position.
        pageHeights.addElement( index );
        byte[] arr = data.toByteArray();
        // The main renderer publishes under the engine lock and notifies a waiting reader.
        if( isMainRenderer() )
        {
            synchronized( getEngine() )
            {
                pages.setGroupTree2( arr );
                getEngine().notify();
            }
        }
        else
        {
            pages.setGroupTree2( arr );
        }
        Thread.yield();
    }

    protected byte[] getStoredPageData( int pos )
    {
        return pages.getPageData( pos );
    }

    protected void setPageData( int index, byte[] byt )
    {
        pages.setPageData2( byt, index );
    }

    protected void setPageStream( int index, PageBuffer buff )
    {
        setPageData( index, buff.toByteArray() );
    }

    protected int getPageCount()
    {
        return pages.size();
    }

    /**
     * The data is always stored in the page store of the main report.
     */
    protected void appendPage( PageBuffer data )
    {
        // Sub-renderers write into their parent's store.
        if( isMainRenderer() )
        {
            pages.setFontIndex( data.toByteArray() );
        }
        else
        {
            parentRenderer.pages.setFontIndex( data.toByteArray() );
        }
    }

    protected void insertPage( PageBuffer pageData, int insertAt )
    {
        if( isMainRenderer() )
        {
            pages.setFontData2( pageData.toByteArray(), insertAt );
        }
        else
        {
            parentRenderer.pages.setFontData2( pageData.toByteArray(), insertAt );
        }
    }

    private void renderPartWithState( BandPart p, boolean runExecPhase ) throws ReportException
    {
        // Discards a layout attempt: the section is executed again, newRecord and the deferred
        // errors return to their values before the attempt, evaluator and line buffer are restored
        // from scratchState, and formula caches are invalidated.
        if( runExecPhase )
        {
            p.getSection().execute( this, p );
            newRecord = previousNewRecord;
            if( getDeferredErrors() != null && deferredErrorMark != -1 )
            {
                getDeferredErrors().setSize( deferredErrorMark );
            }
            getEvaluator().restoreState( scratchState.evaluatorState );
            transactionBuffer.restore( scratchState );
            updateFormulaFields( formulaFields, 0 );
        }
        onRenderPart( p, runExecPhase );
    }

    protected void onRenderPart( BandPart p, boolean runExecution ) throws ReportException
    {
    }

    private final void renderArea( Band band, int layoutHeight ) throws ReportException, GroupBreakException
    {
        // Lays out a band without page or column breaking, used for the title, repeated headers,
        // bottom band and watermark; layoutHeight caps each part.
        Area sectionArea = band.getArea();
        updateFormulaFields( formulaFields, 0 );
        sectionArea.prepareSections();
        if( hierarchicalGrouping )
        {
            // With hierarchical grouping, only area types 5, 6 and 2 get the indent; other areas
            // start at x 0.
            int type = sectionArea.getType();
            if( type != 5 && type != 6 && type != 2 )
            {
                currentX = 0;
            }
            else
            {
                updateColumnX();
            }
        }
        if( isRegionVisible( sectionArea ) )
        {
            adjustForLayoutGrid( band );
            boolean isBreakSpaceLayout = isBreakableRegion( ( Region ) sectionArea );
            int pageLimit = layoutHeight;
            boolean keepLayoutState = false;
            boolean restoreState = false;
            // A full-width band leaves an open column run and may return into it if it took no
            // space.
            if( isBreakSpaceLayout == false )
            {
                restoreState = saveContinuationState();
            }
            else
            {
                // Fixed-height columns set the limit one column height below.
                keepLayoutState = hasColumnSpacing();
                if( keepLayoutState )
                {
                    pageLimit = currentY + getReportProperties().columnHeight;
                }
            }
            int startY = currentY;
            int sp = currentPage;
            pageBreakPending = false;
            // A single section inherits the band's print-at-bottom setting.
            if( sectionArea.sections.length == 1 )
            {
                sectionArea.sections[0].setAtBottomOfPage( band.isPrintAtBottom( this ) );
            }
            for( int i = 0; i < band.getSectionCount(); i++ )
            {
                BandPart part = band.getPart( i );
                Section section = part.getSection();
                section.x = currentX;
                section.y = currentY;
                if( isRegionVisible( section ) )
                {
                    // Sections of type 26 are laid out with their own height, others with what is
                    // left of layoutHeight.
                    int h = renderPartHeight( part, section.type == 26 ? section.height : layoutHeight + startY - currentY,
                                              0, isBreakSpaceLayout, keepLayoutState );
                    currentY += h;
                    recordRowIndex( section );
                }
                else
                {
                    // Hidden sections are still processed for formulas and lines.
                    renderPartNoSplit( part );
                }
                transactionBuffer.addPart( part );
            }
            // After space was used, fixed-height columns jump to their limit, and column bands add
            // the vertical gap and move on in across-then-down order; if no space was used, the
            // column state is restored.
            if( currentY != startY || currentPage != sp )
            {
                if( keepLayoutState )
                {
                    currentY = pageLimit;
                }
                if( isBreakSpaceLayout )
                {
                    currentY += getReportProperties().columnGapY;
                    if( getReportProperties().acrossThenDown )
                    {
                        breakToNextColumn( isBreakSpaceLayout, false );
                    }
                }
            }
            else if( restoreState )
            {
                restoreSavedState();
            }
        }
        else
        {
            renderBandParts( band, true );
        }
        if( band.isResetPageNumberAfter( this ) )
        {
            newRecord = true;
        }
    }

    boolean evaluateValueElement( AbstractValueElement ve )
    {
        return ve.isEvaluable( this );
    }

    /**
     * Test if the layout is fixed. Sub classes can override it.
     *
     * @return True if the layout is fixed.
     */
    protected boolean isLayoutFixed()
    {
        return false;
    }

    private final void renderPartAtPosition( BandPart p, int layoutHeight, int threadCount, boolean isBreakSpaceLayout,
                                             boolean keepLayoutState ) throws ReportException
    {
        Section s = p.getSection();
        // For a print-at-bottom part, on its first slice and when the layout is not fixed, the
        // first layout is discarded and the part laid out again so that its bottom lands on
        // contentBottom. Example: contentBottom 15000 and height 1200 put it at y 13800.
        if( p.isPrintAtBottom( this ) && isLayoutFixed() == false && layoutHeight > 0 && threadCount == 0 )
        {
            // move the section to the bottom of the page
            renderPartWithState( p, true );
            currentY = contentBottom - layoutHeight;
            s.y = currentY;
            s.x = currentX;
            currentY += renderPartHeight( p, layoutHeight + 1, 0, isBreakSpaceLayout, keepLayoutState );
            recordRowIndex( s );
        }
        else
        {
            recordRowIndex( s );
        }
    }

    /**
     * Returns the current column index. 0 means the first or no column
     *
     * @return The column index.
     */
    final int getColumnIndex()
    {
        // Example: columnOffset 7000 with a step of 3500 is column 2.
        return columnOffset / columnWidth;
    }

    /**
     * Check if the region is laid out in multiple columns.
     *
     * @param specialArea The region.
     * @return true if the column layout is active for this region.
     */
    final boolean isBreakableRegion( Region specialArea )
    {
        // With column layout on, area type 34 always uses columns; types 31 and 32 only with
        // formatGroupsWithColumns.
        if( specialArea == null )
        {
            return false;
        }
        if( columnLayout == false )
        {
            return false;
        }
        if( specialArea.type == 34 )
        {
            return true;
        }
        return getReportProperties().formatGroupsWithColumns && ( specialArea.type == 31 || specialArea.type == 32 );
    }

    private final boolean saveContinuationState()
    {
        // Does nothing when no column run is open.
        if( continuationY == -1 )
        {
            return false;
        }
        savedColumnOffset = columnOffset;
        savedContinuationY = continuationY;
        savedMaxColumnY = maxColumnY;
        savedY = currentY;
        savedX = currentX;

        // Returns to the left edge, below the tallest column minus the vertical gap renderBand
        // added after it. Example: maxColumnY 5200 and gap 200 give y 5000. Without a finished
        // column the gap is subtracted from y unless y still equals continuationY.
        columnOffset = 0;
        if( hierarchicalGrouping )
        {
            updateColumnX();
        }
        else
        {
            currentX = 0;
        }
        if( maxColumnY > 0 )
        {
            currentY = maxColumnY - getReportProperties().columnGapY;
        }
        else if( currentY != continuationY )
        {
            currentY -= getReportProperties().columnGapY;
        }
        continuationY = -1;
        maxColumnY = -1;
        return true;
    }

    private final void restoreSavedState()
    {
        // A negative savedColumnOffset, set after an underlay part, prevents returning into the
        // columns.
        if( savedColumnOffset >= 0 )
        {
            columnOffset = savedColumnOffset;
            continuationY = savedContinuationY;
            maxColumnY = savedMaxColumnY;
            currentY = savedY;
            currentX = savedX;
        }
    }

    private final boolean hasColumnSpacing()
    {
        // True when columns have a fixed height.
        return columnLayout && getReportProperties().columnHeight > 0;
    }

    private final boolean needsNewColumn()
    {
        // Whether a break makes progress. The main renderer breaks only when content is already on
        // the page. A sub-renderer also when its parent has content, never under fixed-height
        // columns of the parent, and at its own top only when the subreport's section is not of
        // type 4.
        if( isMainRenderer() )
        {
            return currentY > contentTop;
        }
        return ( currentY > contentTop || parentRenderer.needsNewColumn() ) && !parentRenderer.hasColumnSpacing()
               && ( currentY > contentTop || ( ( Section ) currentSubreport.getParent() ).getType() != 4 );
    }

    private void updateColumnX()
    {
        // The indent comes from the current group's accumulated list at the current row, which
        // starts at 1, plus the column offset.
        if( currentGroup != null && hierarchicalGrouping && currentGroup.indexList != null )
        {
            currentX = currentGroup.indexList[getDataCursor().getRow() - 1] + columnOffset;
        }
        else
        {
            currentX = columnOffset;
        }
    }

    /**
     * Render a band with all its sections and handle the page and column breaks.
     *
     * @param band The band to render.
     */
    private final void renderBand( final Band band ) throws ReportException, GroupBreakException
    {
        Area sectionArea = band.getArea();
        updateFormulaFields( formulaFields, 0 );
        sectionArea.prepareSections();
        boolean visible = isRegionVisible( sectionArea );
        // new-page-before on a band with content above it, except in area type 25, requests a
        // break.
        if( band.isNewPageBefore( this ) && currentY > contentTop && sectionArea.type != 25 )
        {
            needsPageBreak = true;
        }
        // On page 1 the band may be queued instead of rendered.
        deferBandIfNeeded( band, visible );
        if( hierarchicalGrouping )
        {
            int type = sectionArea.getType();
            if( type == 5 || type == 6 || type == 2 )
            {
                updateColumnX();
            }
        }
        // Area type 31 remembers the tree position, so its first laid-out section extends the
        // group tree.
        if( sectionArea.type == 31 && hasGroupTree() )
        {
            treeNodeOffset = getGroupTreeIndex();
        }
        if( visible )
        {
            adjustForLayoutGrid( band );
            boolean isBreakSpaceLayout = isBreakableRegion( ( Region ) sectionArea );
            int pageLimit = this.contentBottom;
            boolean keepLayoutState = false;
            boolean restoreState = false;
            if( isBreakSpaceLayout == false )
            {
                // Column handling as in renderArea.
                restoreState = saveContinuationState();
            }
            else
            {
                keepLayoutState = hasColumnSpacing();
                if( keepLayoutState )
                {
                    pageLimit = currentY + getReportProperties().columnHeight;
                    // A fixed-height column that would pass contentBottom first moves to the next
                    // column or page.
                    if( pageLimit > this.contentBottom && currentY > contentTop )
                    {
                        if( continuationY == -1 )
                        {
                            continuationY = currentY;
                        }
                        if( pageFinished )
                        {
                            renderPage();
                        }
                        else
                        {
                            breakToNextColumn( isBreakSpaceLayout, true );
                        }
                        pageLimit = currentY + getReportProperties().columnHeight;
                    }
                }
            }
            // Marks where the band starts, so later checks can tell whether it produced output.
            band.markStart( currentY, currentPage );
            // A keep-together band below the page top saves pageEndMark; if the page ends inside
            // it, checkGroupPageBreak rolls it back.
            boolean needsBreak = pageBreakPending = currentY > contentTop && sectionArea.isKeepTogether( this );
            // Print-at-bottom bands with several sections are rendered, measured, and then redone
            // lower on the page.
            boolean supportCanceling = band.isPrintAtBottom( this ) && band.getSectionCount() > 1 && !isLayoutFixed();
            if( pageBreakPending || supportCanceling )
            {
                saveTransaction( pageEndMark );
            }
            StageListener atSectionEnd = null;
            if( supportCanceling )
            {
                // The listener moves pageEndMark and the band mark to the top of each new page
                // (stage 1) and removes itself at a page end when the band has output (stage 2).
                atSectionEnd = new StageListener()
                {
                    public void stageReached( int currentStage )
                    {
                        switch( currentStage )
                        {
                        case 1:
                            saveTransaction( ReportRenderer.this.pageEndMark );
                            band.markStart( ReportRenderer.this.currentY, ReportRenderer.this.currentPage );
                            ReportRenderer.this.renderQueue.remove( this );
                            break;
                        case 2:
                            if( !band.isAtMark( ReportRenderer.this.currentY, ReportRenderer.this.currentPage ) )
                            {
                                ReportRenderer.this.renderQueue.remove( this );
                            }
                            break;
                        default:
                        }
                    }
                };
                renderQueue.add( atSectionEnd );
            }
            // The loop runs again after a rollback, for a print-at-bottom relayout or a
            // keep-together break with index 0.
            while( true )
            {
                try
                {
                    int sectionCount = band.getSectionCount();
                    for( int i = 0; i < sectionCount; i++ )
                    {
                        BandPart part = band.getPart( i );
                        Section section = part.getSection();
                        // A section breaks before itself when asked, unless it is type 25, the
                        // first section of type 28, at the page top, or the page is already
                        // finished.
                        if( ( part.isNewPageBefore( this ) || needsPageBreak ) && section.type != 25 && ( section.type != 28 || i != 0 )
                            && currentY > contentTop && !pageFinished )
                        {
                            if( isLayoutFixed() )
                            {
                                adjustForLayoutGrid( band );
                            }
                            else
                            {
                                advanceColumnOrPage( true, false, false, false );
                            }
                        }
                        needsPageBreak = false;
                        if( isRegionVisible( section ) )
                        {
                            // A new page left pending is opened before visible content.
                            if( pageFinished )
                            {
                                renderPage();
                                if( !keepLayoutState )
                                {
                                    pageLimit = this.contentBottom;
                                }
                            }
                            int savedSectionWidth = 0;
                            // The hierarchical indent narrows the section while it renders; the
                            // width is restored after the part.
                            if( hierarchicalGrouping )
                            {
                                if( isMainRenderer() )
                                {
                                    savedSectionWidth = section.width;
                                    section.width -= currentX;
                                }
                                else
                                {
                                    savedSectionWidth = availableWidth;
                                    availableWidth -= currentX;
                                }
                            }
                            int threadCount = 0;
                            // A split part is laid out slice by slice; threadCount is the height
                            // already laid out.
                            do
                            {
                                int h = 0;
                                section.x = currentX;
                                section.y = currentY;
                                // A part starting below the limit gets height 0 and goes straight
                                // to the break logic.
                                if( currentY <= pageLimit )
                                {
                                    h = renderPartHeight( part, pageLimit - currentY, threadCount, isBreakSpaceLayout, keepLayoutState );
                                    // A dynamic bottom band is measured again while the part still
                                    // fits.
                                    if( hasDynamicArea && !keepLayoutState && currentY + part.getHeight() <= pageLimit )
                                    {
                                        recalcPageLayout();
                                        pageLimit = this.contentBottom;
                                    }
                                    // Fixed-height columns cut the part at the column limit.
                                    if( keepLayoutState )
                                    {
                                        if( part.isSplit() )
                                        {
                                            section.execute( this, part );
                                        }
                                        if( h > pageLimit - currentY )
                                        {
                                            h = pageLimit - currentY;
                                            part.setHeight( h );
                                        }
                                    }
                                }
                                // the condition for a page break, a crosstab can be the trigger
                                boolean hadCrossTabBreak = part.isSplit() && section.isKeepTogether( this );
                                if( ( crossTabInProgress && crossTabSplitting ) || crossTabCarry )
                                {
                                    hadCrossTabBreak = false;
                                }
                                if( ( !crossTabCarry && currentY + part.getHeight() > pageLimit ) || hadCrossTabBreak )
                                {
                                    // When a break makes progress, the attempt is discarded, the
                                    // break done and the part laid out again at the new position;
                                    // if it still overflows or splits, it is recorded and another
                                    // break follows.
                                    if( needsNewColumn() )
                                    {
                                        if( isBreakSpaceLayout && continuationY == -1 )
                                        {
                                            continuationY = currentY;
                                        }
                                        // A crosstab that overflowed gets autoSizeFlag, so its
                                        // next layout turns wrapping on.
                                        if( crossTabInProgress && !crossTabCarry )
                                        {
                                            Element[] ar = section.getElements();
                                            for( int i1 = 0; i1 < ar.length; i1++ )
                                            {
                                                Element e = ar[i1];
                                                if( e.isSuppressed( this ) == false )
                                                {
                                                    switch( e.type )
                                                    {
                                                    case 49:
                                                        ( ( CrossTab ) e ).autoSizeFlag = true;
                                                        break;
                                                    default:
                                                    }
                                                }
                                            }
                                        }
                                        renderPartWithState( part, true );
                                        breakToNextColumn( isBreakSpaceLayout, true );
                                        if( !keepLayoutState )
                                        {
                                            pageLimit = this.contentBottom;
                                        }
                                        section.y = currentY;
                                        section.x = currentX;
                                        int movedHeight;
                                        currentY += movedHeight = renderPartHeight( part, pageLimit - currentY, threadCount, isBreakSpaceLayout, keepLayoutState );
                                        if( currentY <= pageLimit && ( !part.isSplit() || crossTabCarry )
                                            && ( !part.isSplit() || !crossTabCarry || currentY + part.getHeight() <= pageLimit ) )
                                        {
                                            renderPartAtPosition( part, movedHeight, threadCount, isBreakSpaceLayout, keepLayoutState );
                                        }
                                        else
                                        {
                                            recordRowIndex( section );
                                            breakToNextColumn( isBreakSpaceLayout, true );
                                            if( !keepLayoutState )
                                            {
                                                pageLimit = this.contentBottom;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // No progress possible: the part keeps its height and the
                                        // break follows.
                                        currentY += h;
                                        recordRowIndex( section );
                                        breakToNextColumn( isBreakSpaceLayout, true );
                                        if( !keepLayoutState )
                                        {
                                            pageLimit = this.contentBottom;
                                        }
                                    }
                                }
                                else
                                {
                                    // The part fits.
                                    currentY += h;
                                    if( part.isSplit() )
                                    {
                                        // A carried crosstab that overflowed or produced nothing
                                        // is redone on a new page with group breaks disabled.
                                        if( crossTabCarry && ( currentY > pageLimit || h == 0 ) )
                                        {
                                            renderPartWithState( part, true );
                                            groupBreakEnabled = false;
                                            breakToNextColumn( false, false );
                                            if( !keepLayoutState )
                                            {
                                                pageLimit = this.contentBottom;
                                            }
                                            groupBreakEnabled = true;
                                            section.y = currentY;
                                            section.x = currentX;
                                            currentY += h = renderPartHeight( part, pageLimit - currentY, threadCount, false, keepLayoutState );
                                            if( currentY <= pageLimit )
                                            {
                                                recordRowIndex( section );
                                            }
                                        }
                                        else
                                        {
                                            recordRowIndex( section );
                                        }
                                        boolean pageIsFinished = true;
                                        // For export renderers or a carried crosstab, a continued
                                        // crosstab past its first column decides the break itself,
                                        // and the generic break below is skipped.
                                        if( this instanceof ExportRenderer || crossTabCarry )
                                        {
                                            Element[] ar = section.getElements();
                                            for( int i1 = 0; i1 < ar.length; i1++ )
                                            {
                                                Element e = ar[i1];
                                                if( e.isSuppressed( this ) == false )
                                                {
                                                    switch( e.type )
                                                    {
                                                    case 49:
                                                        if( e.continued && ( ( CrossTab ) e ).lastColumnIndex > 0 )
                                                        {
                                                            if( !( ( CrossTab ) e ).layoutDirty )
                                                            {
                                                                groupBreakEnabled = false;
                                                                breakToNextColumn( false, false );
                                                                if( !keepLayoutState )
                                                                {
                                                                    pageLimit = this.contentBottom;
                                                                }
                                                                groupBreakEnabled = true;
                                                            }
                                                            else
                                                            {
                                                                if( crossTabCarry && currentY > pageLimit )
                                                                {
                                                                    ( ( CrossTab ) e ).lastColumnIndex--;
                                                                }
                                                                if( currentY + part.getHeight() > pageLimit )
                                                                {
                                                                    groupBreakEnabled = false;
                                                                    breakToNextColumn( false, false );
                                                                    if( !keepLayoutState )
                                                                    {
                                                                        pageLimit = this.contentBottom;
                                                                    }
                                                                    groupBreakEnabled = true;
                                                                }
                                                            }
                                                            pageIsFinished = false;
                                                        }
                                                        break;
                                                    default:
                                                    }
                                                }
                                                if( pageIsFinished == false )
                                                {
                                                    break;
                                                }
                                            }
                                        }
                                        // Before breaking for the rest of a split part, line
                                        // segments ending above the laid-out height are dropped
                                        // unless they extend to the bottom.
                                        if( pageIsFinished )
                                        {
                                            Iterator it = transactionBuffer.iterator( section );
                                            while( it.hasNext() )
                                            {
                                                AbstractLineElement ae = ( ( LineSegment ) it.next() ).getLine();
                                                if( h > ae.getY2() && !ae.isExtendToBottomOfSectionWhenPrinting() )
                                                {
                                                    it.remove();
                                                }
                                            }
                                            breakToNextColumn( isBreakSpaceLayout, true );
                                            if( !keepLayoutState )
                                            {
                                                pageLimit = this.contentBottom;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // An unsplit part may move to the page bottom.
                                        renderPartAtPosition( part, h, threadCount, isBreakSpaceLayout, keepLayoutState );
                                    }
                                }
                                // The part's lines join the buffer and its height adds to the
                                // slice offset.
                                transactionBuffer.addPart( part );
                                threadCount += part.getHeight();
                            }
                            while( part.isSplit() );
                            // new-page-after is ignored on the last section of type 29 and on
                            // sections of type 26.
                            if( part.isNewPageAfter( this ) && ( section.type != 29 || i != sectionCount - 1 ) && section.type != 26 )
                            {
                                needsPageBreak = true;
                            }
                            part.setLastRecord( dataCursor.getRowSource().isLast() || dataCursor.getRowCount() == 0 );
                            if( hierarchicalGrouping )
                            {
                                if( isMainRenderer() )
                                {
                                    section.width = savedSectionWidth;
                                }
                                else
                                {
                                    availableWidth = savedSectionWidth;
                                }
                            }
                        }
                        else
                        {
                            renderPartNoSplit( part );
                        }
                    }
                    if( supportCanceling && currentY != band.getMarkY() && currentPage == band.getMarkPage() )
                    {
                        adjustForLayoutGrid( band );
                        // render the band again at the bottom of the page
                        int scopedY = pageLimit - ( currentY - band.getMarkY() );
                        if( scopedY > band.getMarkY() )
                        {
                            restoreTransaction( pageEndMark );
                            currentY = scopedY;
                            contentTop = scopedY;
                            needsPageBreak = false;
                            continue;
                        }
                    }
                }
                catch( GroupBreakException e )
                {
                    // Index 0 comes from this band's keep-together rollback; the band is redone on
                    // the new page, extending the group tree for area type 5. Other indices belong
                    // to groups and are passed on.
                    if( e.groupIndex == 0 && needsBreak )
                    {
                        if( sectionArea.getType() == 5 && hasGroupTree() )
                        {
                            extendGroupTree( getGroupTreeIndex() );
                        }
                        continue;
                    }
                    throw e;
                }
                finally
                {
                    // The listener is removed whatever the outcome.
                    renderQueue.remove( atSectionEnd );
                }
                if( isBreakSpaceLayout )
                {
                    adjustForLayoutGrid( band );
                }
                // Column state is closed the same way as in renderArea.
                if( band.isAtMark( currentY, currentPage ) == false )
                {
                    if( keepLayoutState )
                    {
                        currentY = pageLimit;
                    }
                    if( isBreakSpaceLayout )
                    {
                        currentY += getReportProperties().columnGapY;
                        if( getReportProperties().acrossThenDown )
                        {
                            breakToNextColumn( isBreakSpaceLayout, false );
                        }
                    }
                }
                else if( restoreState )
                {
                    restoreSavedState();
                }
                break;
            }
        }
        else
        {
            // Invisible bands are still processed without layout.
            renderBandParts( band, false );
        }
        // Band-level new-page-after is ignored for area types 29 and 26.
        if( band.isNewPageAfter( this ) && sectionArea.type != 29 && sectionArea.type != 26 )
        {
            needsPageBreak = true;
        }
        if( band.isResetPageNumberAfter( this ) )
        {
            newRecord = true;
        }
    }

    /**
     * Moves the current position below the underlay sections of the band.
     *
     * @param band The band to check.
     */
    private void adjustForLayoutGrid( Band band )
    {
        // Moves down only when an underlay of this band ends lower and the current x is not right
        // of where that underlay was registered.
        Point e = layoutGrid.getEnd( band );
        if( e != null && currentY < e.y && currentX <= e.x )
        {
            currentY = e.y;
        }
    }

    /**
     * Called before each part is laid out; subclasses may extend it.
     */
    protected void savePreviousFlags( BandPart part, int h )
    {
        previousNewRecord = newRecord;
    }

    protected abstract void renderPartLayout( BandPart part, int width, int height );

    protected abstract void onPartLaidOut( BandPart part, int foundHeight );

    /**
     * Do the layout of the specified part and set the height of the part.
     *
     * @param part The part to layout.
     * @param fromY The available height.
     * @param yOffset The offset inside the section.
     * @param isBreakSpaceLayout True if the part is laid out in columns.
     * @param keepLayoutState True if the column has a fixed height.
     * @return the used height
     */
    private final int renderPartHeight( BandPart part, int fromY, int yOffset,
                                        boolean isBreakSpaceLayout, boolean keepLayoutState ) throws ReportException
    {
        Section s = part.getSection();
        // Hooks are told only at the first slice of a part.
        if( yOffset == 0 )
        {
            for( SectionHook hook : sectionHooks )
            {
                hook.beforeLayout( s );
            }
        }
        // Column parts use the column width and open a column run if none is open; others get the
        // paper width minus margins and the section's x.
        if( isBreakSpaceLayout )
        {
            s.width = getReportProperties().columnWidth;
            if( continuationY == -1 )
            {
                continuationY = currentY;
            }
        }
        else
        {
            s.width = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft()
                      - getReportProperties().getMarginRight() - s.x;
        }
        int h = layoutPartElements( part, fromY, yOffset, isBreakSpaceLayout, keepLayoutState );
        part.setHeight( h );
        // Underlay parts take no vertical space: their end is registered in layoutGrid and 0 is
        // returned; a non-empty underlay also blocks restoring saved column state.
        if( part.isUnderlay( this ) )
        {
            layoutGrid.add( currentX, currentY + h, part );
            if( h > 0 )
            {
                savedColumnOffset = -1;
            }
            return 0;
        }
        return h;
    }

    /*
     * Lays out the elements of the part and renders it.
     */
    private final int layoutPartElements( BandPart part, int fromY, int yOffset, boolean isBreakSpaceLayout,
                                          boolean keepLayoutState ) throws ReportException
    {
        Section s = part.getSection();
        // A section of height 0 without elements is finished at once.
        if( s.height == 0 && part.getElementCount() == 0 )
        {
            onPartFinished( part, 0, false );
            if( part.isResetPageNumberAfter( this ) )
            {
                newRecord = true;
            }
            return 0;
        }
        // Snapshot for renderPartWithState, so this attempt can be discarded.
        getEvaluator().saveState( scratchState.evaluatorState );
        transactionBuffer.save( scratchState );
        if( getDeferredErrors() != null )
        {
            deferredErrorMark = getDeferredErrors().size();
        }
        int height = 0;
        int lineY2 = 0;
        int h = 0;
        boolean renderEmpty = false;
        // A part that arrives already split lays out its remaining slice; the split flag is
        // computed again below.
        boolean directRendering = part.isSplit();
        part.setSplit( false );
        // Pending group tree extension from an area type 31 band.
        if( treeNodeOffset > 0 && s.type != 25 && s.type != 26 )
        {
            extendGroupTree( treeNodeOffset );
        }
        currentRenderer = part;
        currentSection = s;
        savePreviousFlags( part, fromY );
        // Suppress-if-blank applies only to the first slice; the part stays blank until an element
        // with a value is seen.
        boolean suppressBlank = yOffset == 0 && part.isSuppressBlank( this );
        boolean stillBlank = suppressBlank;
        if( !suppressBlank )
        {
            // Height starts at the section height minus what earlier slices took. If that exceeds
            // the available height and a break makes progress, the attempt is discarded and the
            // full height returned to force the break; otherwise it is clamped.
            height = Math.max( 0, s.height - yOffset );
            if( height > fromY )
            {
                if( needsNewColumn() && !keepLayoutState )
                {
                    renderPartWithState( part, true );
                    return height;
                }
                height = fromY;
            }
        }
        if( yOffset == 0 )
        {
            elementsOffset = 0;
        }
        boolean isCrossTab = false;
        for( int i = 0; i < part.getElementCount(); i++ )
        {
            crossTabInProgress = false;
            Element el = part.getElementPart( i ).getElement();
            int oldY = el.y;
            if( el instanceof AbstractLineElement )
            {
                lineY2 = ( ( AbstractLineElement ) el ).getY2();
            }
            isCrossTab = el.type == 49;
            // Elements already finished in an earlier slice are skipped; others are shifted up by
            // yOffset, except crosstabs, and put back after the loop.
            if( !directRendering || el.continued || el.y > yOffset )
            {
                // shift the elements if the section is continued from a previous page
                if( !isCrossTab )
                {
                    el.y = Math.max( 0, el.y - yOffset );
                    if( el instanceof AbstractLineElement )
                    {
                        ( ( AbstractLineElement ) el ).setY2( Math.max( 0, lineY2 - yOffset ) );
                    }
                }
                // Only visible elements starting inside the section width, and under
                // suppress-if-blank only when the part has unconditional content.
                if( el.isSuppressed( this ) == false && el.x < s.width && ( !suppressBlank || part.hasUnconditionalContent() ) )
                {
                    // An element starting below the available height splits the part; an element
                    // of type 42 that crosses the limit, starts below y 0 and is smaller than
                    // contentBottom is continued.
                    if( el.y > fromY && !suppressBlank )
                    {
                        part.setSplit( true );
                    }
                    else if( el.type == 42 && contentBottom > el.height && el.y + el.height > fromY && el.y > 0 )
                    {
                        el.continued = true;
                        part.setSplit( true );
                    }
                    else
                    {
                        switch( el.type )
                        {
                        case 35:
                        {
                            // Text gets the available height minus its border padding; an
                            // evaluation failure reserves its full box.
                            int padding = BorderUtil.getExtraHeight( el );
                            try
                            {
                                h = layoutText( ( Text ) el, fromY - el.y - padding );
                            }
                            catch( FieldEvaluationException x )
                            {
                                h = el.y + el.height + padding;
                            }
                            // Text keeps the part blank only if none of its field parts has a
                            // value.
                            if( stillBlank && h > 0 )
                            {
                                stillBlank = hasNoValidFields( ( Text ) el );
                            }
                            break;
                        }
                        case 36:
                        {
                            int padding = BorderUtil.getExtraHeight( el );
                            try
                            {
                                // Field elements are measured like text; any height makes the part
                                // not blank.
                                h = layoutFieldElement( ( FieldElement ) el, fromY - el.y - padding );
                            }
                            catch( FieldEvaluationException x )
                            {
                                h = el.y + el.height + padding;
                            }
                            if( h > 0 )
                            {
                                stillBlank = false;
                            }
                            break;
                        }
                        case 37:
                        case 38:
                        {
                            AbstractLineElement le = ( AbstractLineElement ) el;
                            le.continued = false;
                            if( ( s != le.getEndSection() && le.getEndSection() != null ) || le.isExtendToBottomOfSectionWhenPrinting() )
                            {
                                // the line ends in another section, buffer it
                                LineSegment trPer = transactionBuffer.getSegment( le );
                                if( trPer.getStartY() < 0 )
                                {
                                    trPer.setStartY( s.y + el.y );
                                }
                                break;
                            }
                            if( le.type == 37 )
                            {
                                drawLine( s.y, ( Line ) el );
                                break;
                            }
                            drawLineElement( s.y, le );
                            if( CrossTabColorUtil.isExtendedBorders() )
                            {
                                // With extended borders, a box also counts its drop shadow height.
                                h = le.getY2() + ( BorderUtil.hasDropShadow( le ) ? 75 : 0 );
                            }
                            break;
                        }
                        case 39:
                            // The subreport gets the available height minus its border padding.
                            h = renderSubreport( ( Subreport ) el, fromY - el.y - BorderUtil.getExtraHeight( el ) );
                            if( h > 0 )
                            {
                                stillBlank = false;
                            }
                            break;
                        case 42:
                            el.continued = false;
                            h = layoutGenericElement( el );
                            stillBlank = false;
                            break;
                        case 46:
                            el.continued = false;
                            h = layoutPicture( ( Picture ) el );
                            break;
                        case 48:
                            h = layoutDatabasePicture( ( DatabasePicture ) el );
                            if( h > 0 )
                            {
                                stillBlank = false;
                            }
                            break;
                        case 49:
                        {
                            // Crosstab layout records whether the crosstab carries over and
                            // consumes an autoSizeFlag left by an earlier overflow.
                            CrossTab ct = ( CrossTab ) el;
                            crossTabInProgress = true;
                            ct.defaultPadding = s.type;
                            ct.layoutPending = s.type != 31 && s.type != 32;
                            h = layoutCrossTab( ct, fromY - el.y );
                            stillBlank = false;
                            crossTabCarry = ct.layoutDirty;
                            if( ct.autoSizeFlag )
                            {
                                ct.wrapEnabled = true;
                                ct.autoSizeFlag = false;
                            }
                            if( el.continued == false )
                            {
                                crossTabCarry = false;
                            }
                            break;
                        }
                        case 68:
                            renderBean( ( JavaBean ) el, fromY - el.y - BorderUtil.getExtraHeight( el ) );
                            stillBlank = false;
                            break;
                        case 70:
                            layoutSignature( ( SignatureForm ) el );
                            break;
                        default:
                        }
                        // The part height is the lowest element bottom; a carried crosstab on its
                        // last column may lower it.
                        if( h > height )
                        {
                            height = h;
                        }
                        if( el.continued && isCrossTab && crossTabCarry && ( ( CrossTab ) el ).lastColumnIndex == 1 && h < height )
                        {
                            height = h;
                        }
                        if( el.continued )
                        {
                            part.setSplit( true );
                        }
                    }
                }
                else if( el.type == 36 && el.field.type == 13 )
                {
                    // Hidden formula field elements are still evaluated; a failure is dropped from
                    // the deferred errors.
                    try
                    {
                        getDataCursor().evaluate( false, el.field );
                    }
                    catch( FieldEvaluationException x )
                    {
                        getDeferredErrors().removeElement( x );
                    }
                }
            }
            // Positions shifted above are put back.
            el.y = oldY;
            if( el instanceof AbstractLineElement )
            {
                ( ( AbstractLineElement ) el ).setY2( lineY2 );
            }
        }
        // Sections of type 25 and 26 never split.
        if( part.isSplit() && ( s.type == 25 || s.type == 26 ) )
        {
            part.setSplit( false );
            for( int i = 0; i < part.getElementCount(); i++ )
            {
                part.getElementPart( i ).getElement().continued = false;
            }
        }
        // A blank suppressed part takes no space.
        if( stillBlank )
        {
            part.setSplit( false );
            height = 0;
        }
        // Parts that are not split and hold no crosstab take at least their design height.
        if( height > 0 && height < s.height - yOffset && !directRendering && !isCrossTab && !part.isSplit() )
        {
            height = s.height - yOffset;
        }
        // Clamped to the available height unless a break could make progress.
        if( height > fromY && !needsNewColumn() )
        {
            height = fromY;
        }
        // Parts with zero height where space was available, and blank parts, are rolled back
        // instead of rendered.
        if( ( fromY != 0 && height <= 0 ) || stillBlank )
        {
            renderPartWithState( part, false );
            renderEmpty = true;
        }
        else
        {
            int sectionWidth;
            // Render width: the section width on the main renderer, else the column width or the
            // subreport's width.
            if( isMainRenderer() )
            {
                sectionWidth = s.width;
            }
            else if( isBreakSpaceLayout )
            {
                sectionWidth = getReportProperties().columnWidth;
            }
            else
            {
                sectionWidth = availableWidth;
            }
            renderPartLayout( part, sectionWidth, height );
            if( treeNodeOffset > 0 && s.type != 25 && s.type != 26 )
            {
                treeNodeOffset = 0;
            }
        }

        onPartFinished( part, height, renderEmpty );
        // A part rendered with no height pulls the start of its own lines back to the section top.
        if( height == 0 )
        {
            Iterator it = transactionBuffer.getIterator();
            while( it.hasNext() )
            {
                LineSegment trPer = ( LineSegment ) it.next();
                if( trPer.getLine().startSection == s && trPer.getStartY() > s.y )
                {
                    trPer.setStartY( s.y );
                }
            }
        }
        if( renderEmpty == false )
        {
            onPartLaidOut( part, height );
        }
        if( part.isResetPageNumberAfter( this ) )
        {
            newRecord = true;
        }
        return height;
    }

    /**
     * Test if the field parts of the text have no value.
     *
     * @param text The text element.
     * @return false if a field part has a value or can't be evaluated.
     */
    private boolean hasNoValidFields( Text text )
    {
        // Walks field parts (part type 60); a null value continues, while a value or any exception
        // answers false.
        for( int i = 0; i < text.getParagraphCount(); i++ )
        {
            Paragraph par = text.getParagraph( i );
            for( int j = 0; j < par.getPartCount(); j++ )
            {
                if( par.getPart( j ).getType() == 60 )
                {
                    Field f = ( ( FieldPart ) par.getPart( j ) ).getField();
                    try
                    {
                        if( dataCursor.evaluate( false, f ) == null )
                        {
                            continue;
                        }
                        return false;
                    }
                    catch( Exception x )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Processes a section which is not laid out.
     *
     * @param part The part to process.
     */
    protected void renderPartNoSplit( BandPart part ) throws ReportException
    {
        // Hidden parts still move with the position, evaluate formula field elements and open
        // cross-section lines, so later sections find their starts.
        Section s = part.getSection();
        s.x = currentX;
        s.y = currentY;
        Element[] ar = s.getElements();
        for( int i = 0; i < ar.length; i++ )
        {
            Element e = ar[i];
            switch( e.type )
            {
            case 36:
                if( e.field.type == 13 )
                {
                    try
                    {
                        dataCursor.evaluate( false, e.field );
                    }
                    catch( FieldEvaluationException x )
                    {
                        getDeferredErrors().removeElement( x );
                    }
                }
                break;
            case 37:
            case 38:
                if( e.isSuppressed( this ) == false && e.x < currentX + s.width )
                {
                    AbstractLineElement al = ( AbstractLineElement ) e;
                    if( s != al.getEndSection() && al.getEndSection() != null )
                    {
                        LineSegment trPer = transactionBuffer.getSegment( al );
                        if( trPer.getStartY() < 0 )
                        {
                            trPer.setStartY( s.y );
                        }
                    }
                }
                break;
            default:
            }
        }
        part.setLastRecord( dataCursor.getRowSource().isLast() || dataCursor.getRowCount() == 0 );
        // While deferring, finishing is left to flushDeferredSections.
        if( deferredRender == false )
        {
            onPartFinished( part, 0, false );
            transactionBuffer.addPart( part );
        }
        // new-page-after on a hidden section still requests a break, except on the last section of
        // type 29 and on type 26.
        if( part.isNewPageAfter( this ) )
        {
            int pos = s.indexOf();
            int last = ( ( Area ) s.getParent() ).getSectionCount();
            if( ( s.type != 29 || pos != last - 1 ) && s.type != 26 )
            {
                needsPageBreak = true;
            }
        }
        if( part.isResetPageNumberAfter( this ) )
        {
            newRecord = true;
        }
    }

    private void renderBandParts( Band band, boolean fromRowSetup ) throws ReportException
    {
        for( int i = 0; i < band.getSectionCount(); i++ )
        {
            BandPart part = band.getPart( i );
            // Coming from renderArea, new-page-before is ignored.
            if( !fromRowSetup && part.isNewPageBefore( this ) )
            {
                needsPageBreak = true;
            }
            renderPartNoSplit( part );
        }
    }

    /**
     * Draws the buffered lines of the section of the part.
     *
     * @param part The rendered part.
     * @param h The rendered section height.
     * @param isRenderEmpty true if the part was rendered empty
     */
    protected void onPartFinished( BandPart part, int h, boolean isRenderEmpty ) throws ReportException
    {
        Section s = part.getSection();
        // Ends or draws the buffered lines of this section. Dirty lines that continue elsewhere
        // only get their end set; others are drawn from their start to the laid-out height, their
        // own y2 or the section bottom, whichever applies.
        Iterator it = transactionBuffer.iterator( s );
        while( it.hasNext() )
        {
            LineSegment tri = ( LineSegment ) it.next();
            AbstractLineElement ae = tri.getLine();
            boolean continueLine = ae.getEndSection() != ae.startSection;
            if( ae.lineDirty && continueLine )
            {
                tri.setEndY( ae.isExtendToBottomOfSectionWhenPrinting() ? currentY + h : s.y + Math.min( ae.getY2(), h ) );
            }
            else
            {
                int fromY = tri.getStartY();
                int toY;
                if( ae.isExtendToBottomOfSectionWhenPrinting() )
                {
                    if( ae.type == 37 )
                    {
                        // A bottom-extending line with equal y and y2 is drawn as a horizontal
                        // line bottomGap above the end, and skipped while the part is split.
                        boolean lineStart = ae.y == ae.getY2() && !continueLine;
                        if( lineStart && part.isSplit() )
                        {
                            continue;
                        }
                        fromY = lineStart ? currentY + h - ae.bottomGap : tri.getStartY();
                        toY = lineStart ? fromY : currentY + h;
                    }
                    else
                    {
                        toY = currentY + h;
                        // The drop shadow height is taken off the box's bottom.
                        if( CrossTabColorUtil.isExtendedBorders() && BorderUtil.hasDropShadow( ae ) )
                        {
                            toY -= 75;
                        }
                    }
                }
                else if( ae.getY2() > h )
                {
                    toY = s.y + h;
                }
                else
                {
                    toY = s.y + ae.getY2();
                }
                if( toY > fromY || !continueLine )
                {
                    if( ae.type == 37 )
                    {
                        drawLineSegment( ae.x, fromY, ae.getX2(), toY, ( Line ) ae, false );
                    }
                    else
                    {
                        drawElementSegment( ae.x, fromY, ae.getX2(), toY, ae, true );
                    }
                    // Lines starting in a section of type 25 are done; when this section is of
                    // type 29 they are also hidden for good.
                    if( ae.startSection.type == 25 )
                    {
                        if( s.type == 29 )
                        {
                            ae.hidden = true;
                            ae.hideFormula = null;
                        }
                        it.remove();
                        continue;
                    }
                }
            }
            // Lines of this section that don't continue are removed once the part is complete.
            if( !continueLine && !part.isSplit() )
            {
                it.remove();
            }
        }
    }

    protected void recordRowIndex( Section s )
    {
        // Only the row is noted here; subclasses may use the section.
        savedRowIndex = dataCursor.getRow();
    }

    protected abstract int layoutText( Text t, int height ) throws ReportException;

    protected abstract int layoutFieldElement( FieldElement fe, int height ) throws ReportException;

    final void drawLine( int sectionY, Line line )
    {
        // Converts section-relative y to page y.
        drawLineSegment( line.getX(), line.getY() + sectionY, line.getX2(), line.getY2() + sectionY, line, false );
    }

    protected abstract void drawLineSegment( int fromX, int fromY, int toX, int toY, Line l, boolean markBB );

    final void drawLineElement( int sectionY, AbstractLineElement ael ) throws ReportException
    {
        drawElementSegment( ael.getX(), ael.getY() + sectionY, ael.getX2(), ael.getY2() + sectionY, ael, false );
    }

    protected abstract void drawElementSegment( int fromX, int fromY, int toX, int toY, Element e, boolean markBB ) throws ReportException;

    protected abstract int layoutPicture( Picture p ) throws ReportException;

    protected abstract int layoutGenericElement( Element r );

    protected abstract int layoutDatabasePicture( DatabasePicture p ) throws ReportException;

    final byte[] getPageData( int pageNo ) throws ReportException
    {
        // A render error is rethrown to readers.
        if( lastError != null )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( lastError );
        }
        // Page numbers are clamped into 1 to size, with an info log: 0 becomes 1, and 12 with 10
        // pages stored becomes 10.
        int requested = pageNo;
        if( pageNo > pages.size() )
        {
            pageNo = pages.size();
        }
        if( pageNo < 1 )
        {
            pageNo = 1;
        }
        if( requested != pageNo )
        {
            BaseUtils.info( "Warning: corrected page# " + requested + " to page# " + pageNo );
        }
        return pages.getPageData( pageNo );
    }

    /**
     * Sets the position of the sub renderer to the position of the subreport element.
     *
     * @param r The sub renderer.
     * @param sub The subreport element.
     */
    protected void setSubreportOffset( ReportRenderer r, Subreport sub )
    {
        // Offsets include margins; in column layout the parent's own subreport offset is added to
        // y.
        r.subreportOffsetX = sub.x + currentX + getReportProperties().getMarginLeft();
        r.subreportOffsetY = sub.y + currentY + getReportProperties().getMarginTop();
        r.availableWidth = sub.width;
        if( columnLayout )
        {
            r.subreportOffsetY += this.subreportOffsetY;
        }
    }

    /**
     * Draw the subreport page content.
     *
     * @param sub The subreport renderer.
     * @param sr The subreport element.
     * @param height The height for the subreport page.
     * @param repeatLastPage true if the subreport element was continued
     * @param pageData The content of the subreport page.
     */
    protected abstract void drawSubreportPage( ReportRenderer sub, Subreport sr, int height, boolean repeatLastPage, byte[] pageData ) throws ReportException;

    /**
     * Reset the row cache of the formula fields.
     *
     * @param fields The array of formula field objects.
     * @param pageIndex passed to the fields
     */
    void updateFormulaFields( FormulaField[] fields, int pageIndex )
    {
        // A null array is ignored.
        if( fields == null )
        {
            return;
        }
        for( int i = 0; i < fields.length; i++ )
        {
            fields[i].invalidateRowCache( pageIndex );
        }
    }

    private void clearPartFlags( BandPart part )
    {
        Element[] ar = part.getSection().getElements();
        for( int i = 0; i < ar.length; i++ )
        {
            ar[i].continued = false;
        }
        part.setSplit( false );
    }

    private void clearBandFlags( Band band )
    {
        for( int i = 0; i < band.getSectionCount(); i++ )
        {
            BandPart part = band.getPart( i );
            if( part.isSplit() )
            {
                clearPartFlags( part );
            }
        }
    }

    /**
     * Clear the split flags of all bands.
     */
    private void clearAllLayoutFlags()
    {
        // Clears split and continued flags, so a restarted sub-renderer starts without leftovers.
        Band[] arr = new Band[]{titleBand, pageHeaderBand, detailBand, detailSplitBand, footerBand};
        for( int i = 0; i < arr.length; i++ )
        {
            Band band = arr[i];
            if( band != null )
            {
                clearBandFlags( band );
            }
        }
        if( areaRenderers == null )
        {
            return;
        }
        for( int i = 0; i < areaRenderers.length; i++ )
        {
            GroupRenderer ar = areaRenderers[i];
            if( ar != null )
            {
                clearBandFlags( ar.getHeader() );
                if( ar.getFooter() != null )
                {
                    clearBandFlags( ar.getFooter() );
                }
            }
        }
    }

    private final boolean shouldReexecutePrompts()
    {
        // Decides whether a subreport's query must run again. The first call always says yes and
        // records the prompt values. Without prompts later calls say no; with prompts, yes only
        // when a value differs from the recorded one by the evaluator's comparator, and the record
        // is then updated.
        if( getPromptFields() == null )
        {
            if( promptValues == null )
            {
                promptValues = new Object[0];
                return true;
            }
            BaseUtils.info( "do not re-execute (no prompts and second call)" );
            return false;
        }
        if( promptValues == null )
        {
            promptValues = new Object[getPromptFields().length];
            for( int i = 0; i < getPromptFields().length; i++ )
            {
                promptValues[i] = getPromptFields()[i].getValue();
            }
            return true;
        }
        boolean required = false;
        for( int i = 0; i < getPromptFields().length; i++ )
        {
            if( getEvaluator().getComparator().compare( getPromptFields()[i].getValue(), promptValues[i] ) != 0 )
            {
                promptValues[i] = getPromptFields()[i].getValue();
                required = true;
            }
        }
        if( required )
        {
            return true;
        }
        BaseUtils.info( "do not re-execute (all prompts have the same value)" );
        return false;
    }

    /**
     * Renders the next page of a subreport.
     *
     * @param sub the subreport element
     * @param fixedDocumentHeight the available height
     * @return the used height
     * @throws ReportException general abstraction for runtime exceptions
     */
    final int renderSubreport( Subreport sub, int fixedDocumentHeight ) throws ReportException
    {
        setCurrentElement( sub );
        int id = 0;
        // continued on entry means this element resumes a subreport from a previous page.
        boolean hadPendingLayoutErrors = sub.continued;
        ReportRenderer sr = null;
        // The matching sub-renderer is found by report id; without one the element gets height 0.
        for( int j = 0; j < subRenderers.size(); j++ )
        {
            ReportRenderer r = subRenderers.get( j );
            if( r.id == sub.reportId )
            {
                sr = r;
                sr.currentSubreport = sub;
                sr.subreportIndex = j;
                id = j;
                break;
            }
        }
        if( sr == null )
        {
            return 0;
        }
        if( sub.links != null )
        {
            // On-demand subreports are not rendered. A title is taken from the title formula, the
            // report title or the file name; linked prompt values are set; and a key holding the
            // subreport index and prompt values is stored for a link. The element keeps its design
            // height.
            if( sub.onDemand )
            {
                if( sub.titleFormula != null )
                {
                    try
                    {
                        sub.text = ( String ) sub.titleFormula.evaluate( ( Field ) null, ( Object ) null );
                    }
                    catch( Exception x )
                    {
                        BaseUtils.printStackTrace( x );
                    }
                }
                if( sub.text == null )
                {
                    sub.text = sr.getSummaryInfo().getReportTitle();
                    if( sub.text == null )
                    {
                        sub.text = sr.reportLocation.getFile();
                    }
                }
                StringBuffer js = new StringBuffer();
                js.append( "type=0&subreport=" );
                js.append( id );
                for( int i = 0; i < sub.links.length; i++ )
                {
                    SubreportLink sl = sub.links[i];
                    try
                    {
                        sl.getPromptField().value = dataCursor.evaluate( false, sl.mainField );
                    }
                    catch( Exception x )
                    {
                        BaseUtils.printStackTrace( x );
                    }
                }
                if( sr.getPromptFields() != null )
                {
                    for( int i = 0; i < sr.getPromptFields().length; i++ )
                    {
                        PromptField pf = sr.getPromptFields()[i];
                        js.append( "&prompt" ).append( i ).append( '=' ).append( ValueFormatter.format( pf.getValue(), pf.valueType ) );
                    }
                }
                sub.onDemandKey = ReportKeyFactory.encode( js.toString() );
                drawSubreportPage( sr, sub, sub.height, false, null );
                return sub.y + sub.height + BorderUtil.getExtraHeight( sub );
            }
            // Embedded subreports have no margins. Link values from the current row become prompt
            // values, and prompts without a link are filled by linkPromptValues.
            sr.getReportProperties().setMarginTop( 0 );
            sr.getReportProperties().setMarginRight( 0 );
            sr.getReportProperties().setMarginLeft( 0 );
            sr.getReportProperties().setMarginBottom( 0 );
            Engine.patchSubreportSelection( sub );
            if( sr.getPromptFields() != null )
            {
                ObjectList prompt = new ObjectList( sr.getPromptFields().length );
                for( int i = 0; i < sr.getPromptFields().length; i++ )
                {
                    prompt.addElement( sr.getPromptFields()[i] );
                }
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "pass " + sub.links.length + " prompts" );
                }
                for( int i = 0; i < sub.links.length; i++ )
                {
                    SubreportLink sl = sub.links[i];
                    try
                    {
                        PromptField pf = sl.getPromptField();
                        pf.value = dataCursor.evaluate( false, sl.mainField );
                        prompt.removeElement( pf );
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "pass prompt: " + pf.getName() + "=" + sl.mainField.getName() );
                        }
                    }
                    catch( Exception x )
                    {
                        BaseUtils.printStackTrace( x );
                    }
                }
                linkPromptValues( sr, sub, prompt );
            }
        }
        // No room left: the element is marked continued with no page, so it starts over on the
        // next page.
        if( fixedDocumentHeight <= 0 )
        {
            sub.continued = true;
            sub.page = -1;
            return 0;
        }
        // A can-grow subreport may use all available height as its paper height; otherwise the
        // paper height is the element height.
        boolean maxHeightLimit = ScalingAttributes.isCanGrow( sub );
        if( maxHeightLimit )
        {
            sr.getReportProperties().setPaperHeight( fixedDocumentHeight );
        }
        else
        {
            sr.getReportProperties().setPaperHeight( sub.height );
        }
        sr.computeColumnWidths();
        this.setSubreportOffset( sr, sub );
        synchronized( sr )
        {
            // A new instance (not resuming, or resuming without pages) restarts the sub-renderer;
            // otherwise the running one is asked for its next page.
            if( !hadPendingLayoutErrors || sub.page <= 0 )
            {
                if( sr.isFinished() == false && sr.pages != null )
                {
                    sr.stopAndWait();
                }
                sr.pages = null;
                sr.setFinished( false );
                DataCursor tmpRS = sr.getDataCursor();
                try
                {
                    Database db = sr.getDatabaseTables().getDatasource( 0 ).getDatabase();
                    boolean presorted = false;
                    tmpRS.setCacheEnabled( false );
                    // Parked connection errors are thrown now and end in the catch below, which
                    // draws an empty subreport.
                    if( subreportError != null )
                    {
                        throw subreportError;
                    }
                    if( sr.subreportError != null )
                    {
                        throw sr.subreportError;
                    }
                    // Data is fetched again when per-instance report data is used without JDBC, or
                    // when prompts changed and the data is not shared; otherwise the cached rows
                    // are reused as presorted.
                    if( !db.useJdbcDriver() && db.getReportDataPerInstance() )
                    {
                        db.getReportData( sr.getEngine(), sr.getDatabaseTables().getDatasource( 0 ).getDataSourceConfigurationName() );
                    }
                    else if( !sr.dataShared && sr.shouldReexecutePrompts() )
                    {
                        db.getReportData( sr.getEngine(), sr.getDatabaseTables().getDatasource( 0 ).getDataSourceConfigurationName() );
                    }
                    else
                    {
                        tmpRS.setRowSource( RowSourceFactory.createCached( tmpRS.getSharedData(), tmpRS ) );
                        presorted = true;
                    }
                    sr.clearAllLayoutFlags();
                    updateFormulaFields( sr.formulaFields, 1 );
                    sr.getEvaluator().reset();
                    tmpRS.resetState();
                    tmpRS.clearCache();
                    try
                    {
                        tmpRS.setPresorted( presorted );
                        tmpRS.buildQuery();
                        if( tmpRS.hasSqlExpressions() )
                        {
                            tmpRS.setPresorted( true );
                            tmpRS.buildQuery();
                        }
                        tmpRS.setGroupSelection( sr.getGroupSelection() );
                    }
                    catch( RowLimitException x )
                    {
                        // A row limit means the engine stopped; the sub-renderer is marked
                        // stopped.
                        BaseUtils.error( "Data fetching procedure was broken because the engine was stopped." );
                        sr.stopRequested = true;
                        sub.continued = false;
                        return 0;
                    }
                    tmpRS.setCacheEnabled( true );
                    // With suppress-if-no-rows and no rows, the subreport is skipped.
                    if( sr.getReportProperties().isSuppressIfNoRows() && tmpRS.getRowCount() == 0 )
                    {
                        BaseUtils.info( "SKIP SUBREPORT" );
                        sub.continued = false;
                        return 0;
                    }
                    sr.getReportProperties().setPaperWidth( sub.width );
                    sub.page = 0;
                    // The sub-renderer runs on the priority queue while this thread waits on it;
                    // it notifies after each page or at the end.
                    RenderThreadPool.INSTANCE.executePriority( sr, new RendererObserver( sr ) );
                    try
                    {
                        sr.wait();
                    }
                    catch( InterruptedException ex )
                    {
                    }
                }
                catch( Exception x )
                {
                    if( sr.getSummaryInfo().getReportTitle() != null && sr.getSummaryInfo().getReportTitle().length() > 0 )
                    {
                        BaseUtils.info( "Unable to execute sub-report: '" + sr.getSummaryInfo().getReportTitle() + "'" );
                    }
                    else
                    {
                        BaseUtils.info( "Unable to execute sub-report" );
                    }
                    BaseUtils.printStackTrace( x );
                    drawSubreportPage( sr, sub, sub.height, false, null );
                    sub.continued = false;
                    return 0;
                }
                finally
                {
                    tmpRS.setCacheEnabled( true );
                }
            }
            else
            {
                // Resuming: the sub-renderer blocked in finishPage is woken, and this thread waits
                // for its next page.
                if( sr.pages == null )
                {
                    throw new RuntimeException( "Internal error, pages is null for " + sr );
                }
                if( !sr.isFinished() )
                {
                    sr.notify();
                    try
                    {
                        sr.wait();
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            }
        }
        if( sr.stopRequested )
        {
            sub.continued = false;
            return 0;
        }
        int h;
        byte[] content;
        try
        {
            // Height of the delivered page, at least the element height. sub.page advances and the
            // page is read by the new 1-based number; any failure, such as no entry at that
            // position, ends the subreport.
            h = Math.max( sr.pageHeights.elementAt( sub.page++ ), sub.height );
            content = sr.getPageData( sub.page );
        }
        catch( Throwable x )
        {
            if( BaseUtils.isDebug() && !( x instanceof ArrayIndexOutOfBoundsException ) )
            {
                BaseUtils.debug( x );
            }
            onSubreportError( sr, sub );
            sub.continued = false;
            return 0;
        }
        // More pages follow when the sub-renderer is still running or has stored pages beyond this
        // one.
        boolean move = maxHeightLimit && ( sr.isFinished() == false || sr.pages.size() - 1 > sub.page );
        // A keep-together subreport that would continue and does not start at the page top is
        // pushed to the next page.
        if( move && !hadPendingLayoutErrors && currentY > contentTop && sub.isKeepTogether( this ) )
        {
            sub.continued = true;
            sub.page = -1;
            onSubreportError( sr, sub );
            return 0;
        }
        this.drawSubreportPage( sr, sub, h, hadPendingLayoutErrors, content );
        // On its last page the element's y offset is added.
        if( sub.continued == false && h > 0 )
        {
            h += sub.y;
        }
        // Tells the caller whether another slice follows.
        sub.continued = move;
        return h + BorderUtil.getExtraHeight( sub );
    }

    protected void onSubreportError( ReportRenderer ro, Subreport se )
    {
    }

    /**
     * Sets the values of the not linked prompts of the subreport from the prompts of this report or from the subreport links.
     *
     * @param subReport The sub renderer.
     * @param subreport The subreport element.
     * @param values the not linked prompt fields
     */
    private void linkPromptValues( ReportRenderer subReport, Subreport subreport, ObjectList values )
    {
        // Only prompts with a stored procedure parameter name are filled: first from a main report
        // prompt of the same name ignoring case, otherwise from the link at the same position i as
        // in the list of unlinked prompts.
        for( int i = 0; i < values.size(); i++ )
        {
            PromptField pf = ( PromptField ) values.elementAt( i );
            if( pf.sprocParameterName != null )
            {
                boolean prompted = false;
                for( int j = 0; getPromptFields() != null && j < getPromptFields().length; j++ )
                {
                    if( getPromptFields()[j].name.equalsIgnoreCase( pf.name ) )
                    {
                        prompted = true;
                        pf.value = getPromptFields()[j].value;
                        BaseUtils.info( "linking prompt value " + getPromptFields()[j].value + " from main report prompt field >" + getPromptFields()[j].name
                                        + "< to subreport prompt field >" + getPromptFields()[j].name + "<" );
                        break;
                    }
                }
                if( prompted == false && subreport.links != null && i < subreport.links.length )
                {
                    pf.value = subreport.links[i].getPromptField().value;
                    BaseUtils.info( "linking link value " + pf.value + " from subreport link nr " + i + " to subreport prompt field >"
                                    + pf.name + "<" );
                }
            }
        }
    }

    /**
     * Sends a stop request to this renderer and waits until it has finished.
     */
    synchronized void stopAndWait()
    {
        // Loops because the sub-renderer may wake this thread after a page without having
        // finished.
        while( !isFinished() )
        {
            stopRequested = true;
            notify();
            try
            {
                wait();
            }
            catch( InterruptedException ne )
            {
            }
        }
    }

    /**
     * Normalizes a file URL: backslashes are replaced by slashes.
     *
     * @param t the URL
     * @return the normalized URL or the given string if it can't be resolved
     */
    static String resolveFileUrl( String t )
    {
        // Other schemes are returned untouched; spaces after file: are skipped, and a URL with
        // nothing after them or after the slashes is returned unchanged.
        if( !t.startsWith( "file:" ) )
        {
            return t;
        }
        int numSlashCnt = 0;
        boolean delimiter = false;
        char num = '\0';
        int posx = 5;
        int len = t.length();
        for( ; posx < len && ( num = t.charAt( posx ) ) == ' '; posx++ )
        {
        }
        if( posx >= len )
        {
            BaseUtils.info( "URL for the file is not defined" );
            return t;
        }
        for( ; posx < len && ( num = t.charAt( posx ) ) == '/'; posx++ )
        {
            numSlashCnt++;
        }
        if( posx >= len )
        {
            BaseUtils.info( "URL for file is not defined" );
            return t;
        }
        int localStart = posx;
        StringBuffer sb = new StringBuffer();
        switch( numSlashCnt )
        {
        case 1:
        case 2:
            break;
        case 3:
            if( num == '\\' )
            {
                if( posx < len - 1 && t.charAt( posx + 1 ) == '\\' )
                {
                    localStart--;
                    posx += 2;
                    break;
                }
                BaseUtils.info( "Cannot resolve URL" );
                return t;
            }
            break;
        default:
            BaseUtils.info( "Cannot resolve URL: " + t );
            return t;
        }
        sb.append( t.substring( 0, localStart ) );
        // Backslashes become slashes; a second colon makes the URL unresolvable and the input is
        // returned.
        for( ; posx < len; posx++ )
        {
            char pasteMe = t.charAt( posx );
            if( pasteMe == '\\' )
            {
                pasteMe = '/';
            }
            else if( pasteMe == ':' )
            {
                if( delimiter )
                {
                    BaseUtils.info( "Cannot resolve URL: " + t );
                    return t;
                }
                delimiter = true;
            }
            sb.append( pasteMe );
        }
        return sb.toString();
    }

    /**
     * Converts an object to a string.
     *
     * @param object the object to convert
     * @return the string representation
     */
    Object formatValue( Object object )
    {
        if( object == null )
        {
            return null;
        }
        // java.sql Date and Time are checked before java.util.Date because they extend it.
        if( object instanceof Date )
        {
            return DateFormat.getDateInstance( DateFormat.SHORT ).format( object );
        }
        if( object instanceof Time )
        {
            return DateFormat.getTimeInstance( DateFormat.SHORT ).format( object );
        }
        if( object instanceof java.util.Date )
        {
            return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ).format( object );
        }
        // FormulaCurrency is checked before Number and keeps its own toString.
        if( object instanceof FormulaCurrency )
        {
            return object.toString();
        }
        // Numbers show at least two decimals in numberLocale, for example 3 as 3.00 in an English
        // locale.
        if( object instanceof Number )
        {
            NumberFormat nf = NumberFormat.getNumberInstance( numberLocale );
            nf.setMinimumFractionDigits( 2 );
            return nf.format( object );
        }
        return object.toString();
    }

    public FontMetrics getFontMetrics( AbstractFontElement el )
    {
        return el.getFontMetrics( this );
    }

    public LayoutFont getFont( String family, int style, int size, String mapAttribute ) throws ReportException
    {
        // Font names go through FontMapper unless mapping is disabled; the font comes from the
        // session's font cache.
        if( !CrossTabColorUtil.isFontMappingDisabled() )
        {
            family = FontMapper.map( family );
        }
        return RenderSessionHolder.getSession().getFontCache().getFont( family, style, size, false );
    }

    protected final void setCurrentElement( Element e )
    {
        currentElement = e;
    }

    protected Element getCurrentElement()
    {
        return currentElement;
    }

    protected final void setCurrentBuffer( PageBuffer pos )
    {
        currentBuffer = pos;
    }

    protected PageBuffer getCurrentBuffer()
    {
        return currentBuffer;
    }

    public abstract void paintLayoutBox( LayoutChunk el, int x, int y, int w );

    protected void onElementBounds( int width, int height, int dx, int dy, Element currentElement )
    {
    }

    void positionElement( int x, int y, int width, int height, Element el ) throws ReportException
    {
    }

    protected void onElementWithBuffer( int width, int height, int dx, int dy, Element currentElement, PageBuffer pc )
    {
    }

    public void addLink( int x, int y, int w, int h, String url, String img )
    {
    }

    void onBeanPrepare()
    {
    }

    /**
     * Enlarges the bounds of the element by its borders and positions it.
     *
     * @return The bottom of the element.
     */
    int layoutElementWithBorders( int x, int y, int width, int height, Element el, PageBuffer data ) throws ReportException
    {
        // Returns the bottom of the element without its border, plus an extension only with
        // extended borders. Example: x 100, width 1000 with left and right borders becomes x 65,
        // width 1070.
        int elementHeight = y + height;
        if( BorderUtil.hasBorder( el ) )
        {
            if( BorderUtil.getLeftLineStyle( el ) != 0 )
            {
                x -= 35;
                width += 35;
            }
            if( BorderUtil.getTopLineStyle( el ) != 0 )
            {
                y -= 35;
                height += 35;
            }
            int rightStyle = BorderUtil.getRightLineStyle( el );
            int bottomStyle = BorderUtil.getBottomLineStyle( el );
            boolean dropShadow = BorderUtil.hasDropShadow( el );
            if( rightStyle != 0 )
            {
                width += 35;
            }
            // A drop shadow without a right or bottom border adds 15 on that side.
            if( rightStyle == 0 && dropShadow )
            {
                width += 15;
            }
            if( bottomStyle != 0 )
            {
                height += 35;
            }
            if( bottomStyle == 0 && dropShadow )
            {
                height += 15;
            }
            positionElement( x, y, width, height, el );
            if( CrossTabColorUtil.isExtendedBorders() )
            {
                elementHeight += BorderUtil.getBottomExtension( bottomStyle, dropShadow );
            }
        }
        return elementHeight;
    }

    int getBottomAreaHeight()
    {
        return bottomAreaHeight;
    }

    protected abstract int layoutCrossTab( CrossTab ct, int maxY ) throws PermissionException, ReportException;

    protected Graphics2D createGraphics()
    {
        return null;
    }

    protected boolean canDrawGraphics()
    {
        return true;
    }

    /**
     * Returns a graphics object translated and clipped to the element, or null if the renderer doesn't support graphics.
     */
    public Graphics2D createGraphics( Element el, int h )
    {
        // Renderers whose createGraphics returns null don't draw graphics.
        int w = el.getWidth();
        Graphics2D g = createGraphics();
        if( g == null )
        {
            return null;
        }
        if( !( g instanceof Graphics2D ) )
        {
            return null;
        }
        if( g instanceof AbstractGraphics2D )
        {
            // Positions are divided by 15 for the graphics space; the clip is the element box with
            // w and h divided by 15.
            AffineTransform af = AffineTransform.getTranslateInstance( ( el.x + currentX + subreportOffsetX ) / 15.0,
                                                                       ( el.y + currentY + subreportOffsetY ) / 15.0 );
            AbstractGraphics2D rg2d = ( AbstractGraphics2D ) g;
            Shape clip = af.createTransformedShape( new Rectangle( 0, 0, w / 15, h / 15 ) );
            rg2d.transform( af );
            rg2d.setUserClip( clip );
            g = rg2d;
        }
        if( el instanceof TextProperties )
        {
            int deg = ( ( TextProperties ) el ).getTextRotation();
            if( deg != 0 )
            {
                // 90 and 270 swap width and height and rotate around a point set by half the
                // rotated size. Example: w 3000, h 1500 at 90 become w 1500, h 3000, with dx and
                // dy both 50. Other angles are logged and rotated around the box center.
                if( deg == 90 || deg == 270 )
                {
                    int twidth = w;
                    w = h;
                    h = twidth;
                }
                int dx = w / 15 / 2;
                int dy = h / 15 / 2;
                switch( deg )
                {
                case 90:
                    dy = dx;
                    break;
                case 270:
                    dx = dy;
                    break;
                default:
                    BaseUtils.warning( "Illegal rotation value in Element " + el );
                }
                g.rotate( -Math.toRadians( deg ), dx, dy );
            }
        }
        return g;
    }

    /**
     * Render the JavaBean on a graphics context.
     *
     * @param bean The JavaBean instance.
     */
    protected void drawBean( JavaBean bean )
    {
        // The graphics object is disposed even when the bean throws.
        Graphics2D g = createGraphics();
        if( g == null )
        {
            return;
        }
        try
        {
            bean.draw( g );
        }
        finally
        {
            g.dispose();
        }
    }

    private void drawBeanAsImage( JavaBean bean, RenderState state )
    {
        try
        {
            // Rolls back whatever the failed direct paint changed; a failed rollback is only
            // logged.
            restoreTransaction( state );
        }
        catch( ReportException ex )
        {
            if( BaseUtils.isWarn() )
            {
                BaseUtils.warning2( ex );
            }
        }
        bean.setPaintToImage( true );
        drawBean( bean );
    }

    final void renderBean( JavaBean el, int threadCount ) throws ReportException
    {
        // The bean's bordered bounds are registered in beanBuffer.
        layoutElementWithBorders( el.getX(), el.getY(), el.getWidth(), el.getHeight(), el, beanBuffer );
        onElementWithBuffer( el.x, el.y, el.width, el.height, el, beanBuffer );
        onBeanPrepare();
        // Direct painting is tried first with a saved state; a ClassCastException or
        // PaintException then restarts painting into an image. A bean that already paints into an
        // image rethrows.
        boolean imageFallBack = el.isPaintToImage();
        RenderState state = null;
        if( !imageFallBack )
        {
            state = createRenderState();
            saveTransaction( state );
        }
        try
        {
            drawBean( el );
        }
        catch( ClassCastException ex )
        {
            // retry painting to an image
            if( imageFallBack )
            {
                throw ex;
            }
            drawBeanAsImage( el, state );
        }
        catch( AbstractGraphics2D.PaintException ex )
        {
            if( imageFallBack )
            {
                throw ex;
            }
            drawBeanAsImage( el, state );
        }
    }

    int layoutSignature( SignatureForm sis ) throws IllegalStateException, ReportException
    {
        return 0;
    }

    boolean hasCustomPaperSize()
    {
        // True unless the paper size code is 8 and the orientation 0.
        return getReportProperties().getPaperSize() != 8 || getReportProperties().getPaperOrientation() != 0;
    }

    protected void onBeginPage( PageBuffer into ) throws ReportException
    {
    }

    protected void renderWatermark( PageBuffer targetPage ) throws ReportException
    {
        // Draws the watermark band from the page top over the full height including the bottom
        // area, then restores the position.
        int oldCy = currentY;
        try
        {
            currentY = 0;
            renderArea( createWatermarkBand(), contentBottom + bottomAreaHeight );
        }
        catch( GroupBreakException gexpBreak )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( gexpBreak );
        }
        finally
        {
            currentY = oldCy;
        }
    }

    private Band createWatermarkBand() throws ReportException
    {
        if( overlayBand == null )
        {
            Area sa = new Area( 26, this );
            Section s = sa.addSection();
            // One rotated text every 2100 from x 1050 while x plus 250 stays inside the paper.
            // Example: paper width 12000 gives texts at 1050, 3150, 5250, 7350, 9450 and 11550.
            for( int x = 1050; x + 250 < getReportProperties().getPaperWidth(); x += 2100 )
            {
                Text t = s.addText( x, 0, 250, 2100 );
                t.setTextRotation( 90 );
                Paragraph para = t.addParagraph();
                TextPart textPart = para.addTextPart( ConfigurationState.getWatermark() );
                para.setHorAlign( 2 );
                // Each text gets a random value below 16777216 ORed with 0x7F000000 as its font
                // colour.
                textPart.setFontColor( randomSource.nextInt( 16777216 ) | 0x7F000000 );
                textPart.setFontName( "sansserif" );
            }
            // Built once and reused, with the owner of detailBand.
            overlayBand = new Band( detailBand.getOwner(), sa );
        }
        return overlayBand;
    }

    final void setGroupTreeIndex( int groupTreeIndex )
    {
        this.groupTreeIndex = groupTreeIndex;
    }

    final int getGroupTreeIndex()
    {
        return groupTreeIndex;
    }

    boolean hasUsedFields()
    {
        // True when any database or running total field is used, or a used summary field is
        // query-relevant.
        boolean found = false;
        if( getDatabaseFields() != null )
        {
            for( int i = 0; i < getDatabaseFields().size(); i++ )
            {
                if( getDatabaseFields().getField( i ).isUsed() )
                {
                    found = true;
                    break;
                }
            }
        }
        if( found == false && runningTotalFields != null )
        {
            for( int i = 0; i < runningTotalFields.length; i++ )
            {
                if( runningTotalFields[i].isUsed() )
                {
                    found = true;
                    break;
                }
            }
        }
        if( found == false && summaryFields != null )
        {
            for( int i = 0; i < summaryFields.length; i++ )
            {
                if( summaryFields[i].isQueryRelevant() && summaryFields[i].isUsed() )
                {
                    return true;
                }
            }
        }
        return found;
    }

    public boolean hasSingleDatasource()
    {
        return getDatabaseTables().getConnectionCount() == 1;
    }

    public boolean isOldSqlServer()
    {
        // Parses the major version before the first dot, so 6.50 gives 6. An unparsable version
        // gives false, and the product name must match exactly in lower case.
        int dotIndex = databaseVersion.indexOf( "." );
        if( dotIndex == -1 )
        {
            dotIndex = databaseVersion.length();
        }
        String versionStr = databaseVersion.substring( 0, dotIndex );
        int version;
        try
        {
            version = Integer.parseInt( versionStr );
        }
        catch( Throwable x )
        {
            return false;
        }
        return databaseProductName.equals( "microsoft sql server" ) && version < 7;
    }

    public final String getExportFormat()
    {
        return getEngine().format;
    }

    protected Text createSubreportText( Subreport sub )
    {
        // Builds a text element for the subreport with the same box, borders, background, growth
        // and rotation, and one part in the element's font; the font size is multiplied by 20.
        String t = sub.text;
        if( t == null )
        {
            t = "";
        }
        Text text = new Text( this, null );
        text.addParagraph();
        Paragraph p = text.paragraphs[0];
        p.addTextPart( t );
        p.alignment = ScalingAttributes.getHorAlign( sub );
        TextPart part = ( TextPart ) p.parts[0];
        text.x = sub.x;
        text.y = sub.y;
        text.width = sub.width;
        text.height = sub.height;
        text.bottomLineStyle = BorderUtil.getBottomLineStyle( sub );
        text.topLineStyle = BorderUtil.getTopLineStyle( sub );
        text.leftLineStyle = BorderUtil.getLeftLineStyle( sub );
        text.rightLineStyle = BorderUtil.getRightLineStyle( sub );
        text.borderColor = BorderUtil.getBorderColor( sub );
        text.setBackColor( BorderUtil.getBackColor( sub ) );
        text.canGrow = sub.isCanGrow();
        text.canGrowCount = sub.getCanGrowCount();
        text.dropShadow = BorderUtil.hasDropShadow( sub );
        text.setTextRotation( sub.getTextRotation() );
        text.setGlyphOrientation( sub.getGlyphOrientation() );
        part.fontName = sub.getFontName( this );
        part.fontColor = sub.getFontColor( this );
        part.bold = sub.isBold();
        part.italic = sub.isItalic();
        part.underline = sub.isUnderline( this );
        part.strikeout = sub.isStrikeout( this );
        part.fontSize = sub.getFontSize( this ) * 20;
        return text;
    }

    String buildSubreportUrl( String hash, Subreport sub ) throws ReportException
    {
        Properties opt = getEngine().getUserProperties();
        String u;
        if( opt != null )
        {
            // Copies the user properties without export_fmt. The result is the server, application
            // context, context, a ? and the relevant parameters, then the subreport key and the
            // init hash; without properties it starts with ?.
            Properties opt2 = ( Properties ) opt.clone();
            opt2.remove( "export_fmt" );
            u = opt2.getProperty( "http_server_port" ) + opt2.getProperty( "application_context", "" ) + opt2.getProperty( "context", "/" ) + "?"
                + ReportKeyFactory.getRelevantParamsNoSort( opt2 );
        }
        else
        {
            u = "?";
        }
        return u + "&subreport_ondemand=" + sub.onDemandKey + "&init=" + hash;
    }

    public FormulaField createFormulaField()
    {
        return new FormulaField( this );
    }

    /**
     * Computes the bounds of a picture within the frame with the scaling and alignment settings of the element.
     *
     * @param el the picture element
     * @param image the image, can be null
     * @param frame the frame of the element, can be changed
     * @return the picture bounds
     */
    Rectangle computePictureBounds( AbstractPictureElement el, Image image, Rectangle frame )
    {
        double aspectRatio = 1.0;
        int imageWidth = 0;
        int imageHeight = 0;
        double vOffsetFactor;
        // Alignment code 2 centres and 3 aligns to the end, for both directions; anything else
        // aligns to the start.
        switch( AlignAttributes.getVerAlign( el ) )
        {
        case 2:
            vOffsetFactor = 0.5;
            break;
        case 3:
            vOffsetFactor = 1.0;
            break;
        default:
            vOffsetFactor = 0.0;
        }
        double hOffsetFactor;
        switch( ScalingAttributes.getHorAlign( el ) )
        {
        case 2:
            hOffsetFactor = 0.5;
            break;
        case 3:
            hOffsetFactor = 1.0;
            break;
        default:
            hOffsetFactor = 0.0;
        }
        double widthFactor = el.getWidthRenderingFactor();
        double heightFactor = el.getHeightRenderingFactor();
        // Without an image, aspect ratio 1 and size 0 are used.
        if( image != null )
        {
            aspectRatio = ( double ) image.getWidth( ImageUtil.OBSERVER ) / image.getHeight( ImageUtil.OBSERVER );
            if( !( image instanceof BufferedImage ) )
            {
                ImageUtil.waitForImage( image );
            }
            imageWidth = image.getWidth( ImageUtil.OBSERVER );
            imageHeight = image.getHeight( ImageUtil.OBSERVER );
        }
        int scaledHeight;
        int scaledWidth;
        // Option 6 fits the image into the frame keeping its aspect ratio. Example: frame
        // 3000x2000, image 400x200 with ratio 2: 2 is not below 1.5, so the picture is 3000x1500.
        if( el.getScalingOption() == 6 )
        {
            if( aspectRatio < frame.getWidth() / frame.getHeight() )
            {
                scaledHeight = frame.height;
                scaledWidth = ( int ) ( aspectRatio * scaledHeight );
            }
            else
            {
                scaledWidth = frame.width;
                scaledHeight = ( int ) ( scaledWidth / aspectRatio );
            }
        }
        else
        {
            // Other options take width and height from the frame, except that options 1 and 3 use
            // the image width and options 1 and 2 the image height, times the rendering factor and
            // 15.
            if( el.getScalingOption() != 3 && el.getScalingOption() != 1 )
            {
                scaledWidth = frame.width;
            }
            else
            {
                scaledWidth = 15 * ( int ) ( imageWidth * widthFactor );
            }
            if( el.getScalingOption() != 2 && el.getScalingOption() != 1 )
            {
                scaledHeight = frame.height;
            }
            else
            {
                scaledHeight = 15 * ( int ) ( imageHeight * heightFactor );
            }
            // Options 4 and 2 derive a width scaling factor, and 4 also sets the height from the
            // aspect ratio; options 5 and 3 do the same starting from the height.
            if( el.getScalingOption() == 4 || el.getScalingOption() == 2 )
            {
                double factor = scaledWidth / ( imageWidth * 15 * 1.0 );
                el.setWidthScalingFactor( factor );
                if( el.getScalingOption() == 4 )
                {
                    scaledHeight = ( int ) ( scaledWidth / aspectRatio );
                    el.setHeightScalingFactor( factor );
                }
            }
            if( el.getScalingOption() == 5 || el.getScalingOption() == 3 )
            {
                double factor = scaledHeight / ( imageHeight * 15 * 1.0 );
                el.setHeightScalingFactor( factor );
                if( el.getScalingOption() == 5 )
                {
                    scaledWidth = ( int ) ( scaledHeight * aspectRatio );
                    el.setWidthScalingFactor( factor );
                }
            }
        }
        // The frame grows to the picture when can-grow applies and shrinks when can-shrink
        // applies; the offsets then place the picture by alignment. Example: vertical centre with
        // a frame kept at 2000 and a picture of 1500 gives frame.y+250.
        if( ( frame.width < scaledWidth && ScalingAttributes.isCanGrow( el ) )
            || ( frame.width > scaledWidth && AlignAttributes.isCanShrink( el ) ) )
        {
            frame.width = scaledWidth;
        }
        if( ( frame.height < scaledHeight && ScalingAttributes.isCanGrow( el ) )
            || ( frame.height > scaledHeight && AlignAttributes.isCanShrink( el ) ) )
        {
            frame.height = scaledHeight;
        }
        int hOffset = ( int ) ( frame.x + hOffsetFactor * frame.width - hOffsetFactor * scaledWidth );
        int vOffset = ( int ) ( frame.y + vOffsetFactor * frame.height - vOffsetFactor * scaledHeight );
        return new Rectangle( hOffset, vOffset, scaledWidth, scaledHeight );
    }

    protected Image clipImage( Image image, Rectangle bounds, Rectangle overlap )
    {
        if( image == null )
        {
            return null;
        }
        if( !( image instanceof BufferedImage ) )
        {
            ImageUtil.waitForImage( image );
        }
        // Cuts image pixels in proportion where the overlap passes the printable area (main
        // renderer) or the paper (sub-renderer), trimming bounds and overlap in place. Example:
        // printable width 10000, overlap x 8000 with width 4000, image 400 px keeps
        // 400*2000/4000=200 px.
        int iw = image.getWidth( ImageUtil.OBSERVER );
        int ih = image.getHeight( ImageUtil.OBSERVER );
        int nw = iw;
        int nh = ih;
        int prWidth = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
        int prHeight = getReportProperties().getPaperHeight() - getReportProperties().getMarginTop()
                       - getReportProperties().getMarginBottom();
        if( isMainRenderer() )
        {
            if( overlap.x + overlap.width > prWidth )
            {
                nw = nw * ( prWidth - overlap.x ) / overlap.width;
                overlap.width = prWidth - bounds.x;
                bounds.width = overlap.width;
            }
        }
        else if( overlap.x + overlap.width > getReportProperties().getPaperWidth() )
        {
            nw = nw * ( getReportProperties().getPaperWidth() - overlap.x ) / overlap.width;
            overlap.width = getReportProperties().getPaperWidth() - bounds.x;
            bounds.width = overlap.width;
        }
        if( isMainRenderer() )
        {
            if( overlap.y + overlap.height > prHeight )
            {
                nh = nh * ( prHeight - overlap.y ) / overlap.height;
                overlap.height = prHeight - bounds.y;
                bounds.height = overlap.height;
            }
        }
        else if( overlap.y + overlap.height > getReportProperties().getPaperHeight() )
        {
            nh = nh * ( getReportProperties().getPaperHeight() - overlap.y ) / overlap.height;
            overlap.height = getReportProperties().getPaperHeight() - bounds.y;
            bounds.height = overlap.height;
        }
        // Returns the image unchanged when nothing is cut, and null when nothing stays visible.
        if( nh > 0 && nw > 0 )
        {
            if( nw >= iw && nh >= ih )
            {
                return image;
            }
            return ImageUtil.crop( image, nw, nh, 1, 1 );
        }
        return null;
    }

    protected boolean needsAdditionalPages()
    {
        // Column layout never needs them. Otherwise main reports that are not on demand need more
        // than 3 group slots, and all others need more than 2 group slots and on-demand mode.
        if( getReportProperties().columnWidth != 0 && getReportProperties().multipleColumns )
        {
            return false;
        }
        if( isMainRenderer() && !isOnDemand() )
        {
            return getGroupArray().length > 3;
        }
        return getGroupArray().length > 2 && isOnDemand();
    }

    protected TransactionBuffer getTransactionBuffer()
    {
        return transactionBuffer;
    }

    private void setFinished( boolean finished )
    {
        this.finished = finished;
    }

    boolean isFinished()
    {
        return finished;
    }

    boolean isStarted()
    {
        // True once run, or renderSubreport, has given this renderer a page store.
        return this.pages != null;
    }

    public ReportRenderer getParentRenderer()
    {
        return parentRenderer;
    }

    protected void setPageCountKnown( boolean pageCountKnown )
    {
        this.pageCountKnown = pageCountKnown;
    }

    boolean isPageCountKnown()
    {
        return this.pageCountKnown;
    }

    void setPageOffset( int offset )
    {
        this.pageOffset = offset;
    }

    int getPageOffset()
    {
        return pageOffset;
    }

    public void setPaginationTriggered( boolean paginationTriggered )
    {
        this.paginationTriggered = paginationTriggered;
    }

    public boolean isPaginationTriggered()
    {
        return paginationTriggered;
    }

    void setCacheEnabled( boolean cacheEnabled )
    {
        this.cacheEnabled = cacheEnabled;
    }

    boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    void setDeferredErrors( ObjectList deferredErrors )
    {
        this.deferredErrors = deferredErrors;
    }

    protected ObjectList getDeferredErrors()
    {
        return deferredErrors;
    }

    protected boolean shouldAcceptLayout( String text, FontStyleKey defaultFont )
    {
        return true;
    }

    void addChart( ChartElement chart )
    {
        charts.add( chart );
    }

    void replaceCharts()
    {
        for( int count = 0; count < charts.size(); count++ )
        {
            ChartConverter.replaceChart( ( ChartElement ) charts.get( count ) );
        }
        if( subRenderers != null )
        {
            for( int i = 0; i < subRenderers.size(); i++ )
            {
                subRenderers.get( i ).replaceCharts();
            }
        }
    }

    public boolean isUnlimitedPages()
    {
        return maxPages == -1;
    }

    public TimeZone getTimeZone()
    {
        // Looked up only once, from the timezone user property when time zones are enabled;
        // otherwise it stays null.
        if( timeZoneLoaded == false )
        {
            timeZoneLoaded = true;
            if( CrossTabColorUtil.isTimeZoneEnabled() )
            {
                try
                {
                    Properties props = getEngine().getUserProperties();
                    if( props != null )
                    {
                        String timeZoneID = props.getProperty( "timezone" );
                        if( timeZoneID != null && timeZoneID.length() > 0 )
                        {
                            timeZone = TimeZone.getTimeZone( timeZoneID );
                        }
                    }
                }
                catch( ReportException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        return timeZone;
    }

    public final DataCursor getDataCursor()
    {
        return dataCursor;
    }

    protected GroupTree getGroupTree()
    {
        return groupTree;
    }

    public void setGroupTree( GroupTree groupTree )
    {
        this.groupTree = groupTree;
    }

    public int getBaseGroupIndex()
    {
        return baseGroupIndex;
    }

    public FieldList getRowList()
    {
        return getDatabaseTables().getRowList();
    }

    public boolean isExportOnly()
    {
        return false;
    }
}
