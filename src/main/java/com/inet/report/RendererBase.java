/*
 * Lays out a report page by page without producing any particular output format. A main renderer
 * fetches the data, walks the rows writing group headers, details and group footers area by area,
 * and breaks pages and label columns; subclasses turn sections, lines, boxes, pictures, charts and
 * cross tabs into output and finish each page. Position state (y_Offset, x_Offset, the column
 * offsets, currentPageHeaderHeight, printHeight_withoutFooter) is shared by all write methods and
 * is meant to be moved only through them. Keep-together and bottom-of-page rules work by taking
 * RendererSavePoint snapshots, then restoring one and throwing RestoreSavePointException so that
 * mainLoop or writeArea writes the same rows again. Subreports run as sub renderers on the thread
 * pool and hand over one page at a time through wait and notify on the sub renderer's monitor.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.report.chart.ChartConverter;
import com.inet.report.config.font.FontUtils;
import com.inet.config.ConfigKey;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.coredata.CoreUtils;
import com.inet.report.formula.VariableReferences;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.GraphicsProvider;
import com.inet.report.list.ByteArrayPagesList;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.ValuePropertiesUtils;
import com.inet.report.renderer.base.AreaPairState;
import com.inet.report.renderer.base.AreaState;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.CurrencyFieldPositioner;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.EngineState;
import com.inet.report.renderer.base.EngineStatisticsImpl;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.InteractiveSortingState;
import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.RendererEventManager;
import com.inet.report.renderer.base.RendererListener;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.RestoreSavePointException;
import com.inet.report.renderer.base.SectionPreparer;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.base.TextState;
import com.inet.report.renderer.base.UnderlayFollow;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.thread.ThreadPool;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.FilterRowSource;
import com.inet.report.rowsource.RowSourceBrokenException;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;
import com.inet.report.util.PromptUtils;

import java.awt.ComponentOrientation;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * Base implementation of the report renderers.
 */
public abstract class RendererBase<T extends RendererBase> extends Report implements Runnable, GraphicsProvider, IFieldData, FontLayoutProvider
{

    /**
     * Shared zero-length array; finishGroupTree hands it to the pages list when no group tree
     * bytes are produced, for example for any file format other than "java".
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * When true, finishPage runs keepGroupTogether before closing the page, so a pending group or
     * area rollback is found while the page can still be rewritten.
     */
    private boolean fini = true;

    /**
     * Set on a sub renderer by prepareAndFetchData when its rows come from a preset row source or
     * it has no datasource name; writeSubReport then skips fetchData and only re-filters the
     * original row source.
     */
    private boolean noDatabaseDLL = false;

    /**
     * Output page list; run takes it from the engine or creates a ByteArrayPagesList. A non-null
     * value is what isStarted tests, and writeSubReport nulls it before restarting a sub renderer.
     */
    private PagesList pages;

    /**
     * Set by run's finally block and by finishPage with keepPaper false; writeSubReport clears it
     * before restarting a sub renderer, and stopRenderer loops until it is true again.
     */
    private boolean finished;

    /**
     * true if a new page begins
     */
    private transient boolean newPage;

    /**
     * true if a page is finished (PageFooter). After this finish operation we
     * had to create a new page if it is a main engine
     */
    private transient boolean pageFinish;

    /**
     * referenced in pageHeader
     */
    private transient boolean isAfterReportHeader;

    /**
     * Sections of areas that were skipped before the page header was written; writePageHeader
     * moves them below the header, flushes their paint-later lines, then empties the list.
     */
    private transient ArrayList<SectionState> inVisibleSectionBeforePageHeader;

    /**
     * the position in the resultset where writeSectionFinish was called. It is
     * used to set the position in the resultset while the page is finished.
     * 
     * @see #finishPage
     * @see #writeSectionFinish
     */
    private int rowOfSectionFinish;

    /**
     * Pending request to restart page numbering, raised by an area or section; createNewPageStart
     * consumes it by calling resetPageNumber(currentPage) before the page counter is incremented.
     */
    private boolean resetPageNumber;

    /**
     * Null for a main renderer; a sub renderer uses it to write font data into the parent's pages
     * list and to raise the parent's detailsWritten.
     */
    private final RendererBase parent;

    /**
     * Height of the visible page footer sections as computed by calcPageFooterHeight;
     * printHeight_withoutFooter is the body height minus this value.
     */
    private int pageFooterHeight;

    /**
     * True when a suppress or underlay formula of the page footer is evaluated after reading
     * begins; writeArea then recalculates the footer height while sections are written, so the
     * body can grow when the footer shrinks.
     */
    private boolean dynamicPageFooterHeight;

    /**
     * Charts gathered by addOldChart; convertCharts replaces each of them and then recurses into
     * the subreports.
     */
    private transient ArrayList oldCharts;

    /**
     * Copy of resetPageNumber taken in writeSectionImpl, so resetSection can withdraw a reset
     * request raised by a section that is going to be written again.
     */
    private transient boolean lastResetPageNumber = false;

    /**
     * Label width plus the horizontal gap, or the full print width when that sum is zero or
     * negative; nextColumn steps currentColumnOffset and x_Offset by it.
     */
    private transient int columnWidth;

    private transient int labelWidth;

    /**
     * X offset of the current column, stepped by columnWidth; getCurrentColumn divides by
     * columnWidth, so an offset of 6000 with a column width of 3000 is column 2.
     */
    private transient int currentColumnOffset;

    /**
     * y_Offset is set to y_OffsetCurrentRow if y_OffsetNextRow hast to be
     * calculated
     */
    private transient int y_OffsetCurrentRow;

    /**
     * set to y_Offset at the begin of a row
     */
    private transient int y_OffsetNextRow;

    /**
     * Paper width minus the left and right margins, set in calcPageWidth; nextColumn wraps to a
     * new row or page once the next label would cross it.
     */
    private transient int printWidth;

    /**
     * Column state saved by resetMultiColumn when a single-column area interrupts a multi-column
     * region; restoreMultiColumn puts it back. writeSection sets it to -1 after a visible underlay
     * section, which disables that restore.
     */
    private transient int restoreCurrentColumnOffset;

    private transient int restoreY_OffsetCurrentRow;

    private transient int restoreY_OffsetNextRow;

    private transient int restoreY_Offset;

    private transient int restoreX_Offset;

    /**
     * Set by stopRenderer to stop a sub renderer; createNewPageStart then throws
     * PageLimitException in the sub renderer, and writeSubReport drops the subreport instead of
     * printing its page.
     */
    private transient boolean abort;

    /**
     * Whether the total page count is available; getPageNofM throws TotalPageException while it is
     * false. rendererBaseInit starts it at getHasSinglePage().
     */
    private transient boolean isRenderTotalPage;

    private transient int totalPageCount;

    /**
     * TotalPageException entries for output that waits for the total page count; resetPageNumber
     * patches their counts and resetSection truncates the list back to lastTotalPageElementCount.
     */
    private ObjectList totalPageElements;

    /**
     * Size of totalPageElements recorded at the start of each _writeSection; it stays -1 until
     * first recorded, which keeps resetSection from truncating the list.
     */
    private int lastTotalPageElementCount = -1;

    private boolean isUsingTotalPage;

    /**
     * count details that are printed after a page header or a group header
     */
    private transient int detailsWritten;

    /**
     * Group tree index of the last group header area; while it is positive, the next written
     * section of a type other than 25 or 26 marks group tree nodes up to this index, and
     * _writeSection then sets it back to 0.
     */
    private transient int newGroupHeaderPosition;

    /**
     * True only while writeRepeatGroupHeaders is writing headers again at the top of a page.
     */
    private transient boolean inRepeatedGroupHeader;

    /**
     * Set while the footer of a group that repeats its header, but not in its footer, is written;
     * writeRepeatGroupHeaders then leaves out that group's own header when the footer breaks the
     * page.
     */
    private transient boolean inGroupFooterWithRepeatedHeader;

    /**
     * True when the compatibility level is at least 8; finishMultiSectionLines then restarts lines
     * from sections of type 28 at y 0 of the next page instead of at the row bottom.
     */
    private transient boolean msoFromReportHeaderThroughPageHeader;

    /**
     * Save point holding only the formula variables and paint-later state of the section being
     * written; _writeSection refreshes it and resetSection restores it.
     */
    private transient RendererSavePoint sectionSavePoint;

    private boolean allowCTSplitting = true;

    /**
     * Lines and boxes that span sections or extend to the section bottom; they are drawn through
     * writePaintLater once their bottom is known.
     */
    private transient PaintLater paintLater;

    /**
     * Page output buffer, reset by createNewPageStart and passed to the watermark writers.
     */
    final MemoryStream outPage = new MemoryStream();

    /**
     * MemoryStream for a section
     */
    MemoryStream outSec = new MemoryStream();

    /**
     * Current vertical write position in the page body; the top margin is added only when
     * positions go into the group tree.
     */
    private transient int y_Offset;

    private transient int x_Offset;

    /**
     * for subreports
     */
    private int sub_x;

    /**
     * for subreports
     */
    private int sub_y;

    /**
     * Width of the subreport element, set by writeSubReportInit; a sub renderer uses it as section
     * width in _writeSection, and hierarchical grouping shrinks it by the indentation while a
     * section is written.
     */
    int sub_w;

    private transient GroupTree groupTree;

    /**
     * Instance position taken from the drill-down request in drillDown.
     */
    int previousPosition;

    /**
     * is -1 for the first group
     */
    private transient int currentGroupLevel;

    int previousGroupNumber;

    /**
     * Last drill-down selection in the form " AND  ( formula ) ", set in drillDown.
     */
    String previousSF = "";

    /**
     * position in group tree
     */
    private transient int groupTreeWritePosition;

    /**
     * Group tree valid size before writeSection started; resetSection truncates the tree back to
     * it, so nodes written by a discarded section are written again.
     */
    private transient int sectionSavedGroupTreeValidSize;

    /**
     * Set once mainLoop has processed the last row.
     */
    private boolean afterLast;

    transient Statement st;

    /**
     * One state per area pair, at the same index as getAreaPairs(); built by rendererBaseInit.
     */
    private transient AreaPairState[] areaPairStates;

    /**
     * Page header area state, taken from the area pair of type 24 in rendererBaseInit; stays null
     * without such a pair, and writeReportHeader nulls it for a moment while the report header is
     * written.
     */
    private transient AreaState pageHeader;

    private transient AreaState pageFooter;

    private transient AreaState reportHeader;

    private transient AreaState reportFooter;

    private transient AreaState detail;

    /**
     * All section states in the order page header, page footer, report header, report footer,
     * group headers, group footers, detail; finishMultiSectionLines walks them in that order.
     */
    private transient SectionState[] sections;

    private transient UnderlayFollow underlayFollow;

    /**
     * Broadcasts event 1 at the end of writePageHeader and event 2 at the start of finishPage;
     * writeArea listens for both when it moves an area to the bottom of the page.
     */
    private transient RendererEventManager eventManager;

    /**
     * Watermark area, built once by createWaterMarkArea and reused for every page.
     */
    private AreaState waterMarkArea;

    /**
     * Picks a new font colour for each watermark text in createWaterMarkArea.
     */
    private Random r = new Random();

    /**
     * True when the label width is positive and the report formats with multiple columns; set in
     * run and read by isMultiColumnRegion, isEtikette and writeSubReportInit.
     */
    transient boolean isMailingLabel;

    /**
     * One save point per area pair index from numberOfStaticGroups on, taken when a group header
     * starts; entries below that index stay null, and keepGroupTogether and rollbackGroup read
     * them.
     */
    private transient RendererSavePoint[] groupStartPoints;

    /**
     * Save point of the area being written, used when the area must be kept together or moved to
     * the bottom of the page.
     */
    private transient RendererSavePoint areaStartPoint;

    /**
     * True while an area that must be kept together is written below the top of the page;
     * keepGroupTogether clears it and restores areaStartPoint.
     */
    private transient boolean areaKeepTogether;

    transient boolean horizontalSplit; // Subreports

    /**
     * Set to 0 before the first slice of each section in _writeSection.
     */
    transient int showPageCT;

    /**
     * Connection failure caught from executeInitDB in prepareAndFetchData; writeSubReport throws
     * it when the subreport is started, so the error surfaces there instead of stopping the main
     * report.
     */
    private transient ReportException exceptionOnConnect;

    /**
     * currently processed element in fireEvent
     */
    private transient Element currElement = null;

    /**
     * currently processed subreport in fireEvent
     */
    private transient Subreport subreport;

    /**
     * currently processed memoryStream in fireEvent
     */
    private transient MemoryStream currMemoryStream = null;

    // used to identify if a subreport has to be reexecuted
    private Object[] lastPromptValues;

    /**
     * the <tt>Section</tt> that is currently painted
     */
    transient Section currentSection;

    private transient SectionState currentSectionState;

    /**
     * Group whose header or footer is being written; setCurrentX_Offset reads its indentation for
     * hierarchical grouping.
     */
    private transient Group currentGroup;

    /**
     * Error limit set by the static configuration listener; finishPage of a main renderer throws
     * once the engine's error count exceeds it.
     */
    private static int MAX_ERROR_COUNT_ALLOWED;

    /**
     * Set in mainLoop when any group uses hierarchical grouping; x offsets then follow per-row
     * indentation.
     */
    private boolean hasHierarchicalGrouping;

    /**
     * number of group that are in every report (header and footer) plus one
     */
    private final int numberOfStaticGroups;

    /**
     * the currently section level we are writting in.
     */
    private int currentSectionLevel;

    /**
     * Chart message bundle for clientLocale, loaded on first use.
     */
    private transient ResourceBundle chartLocalizationResources;

    /**
     * Makes getTimeZone look the zone up only once, even when the lookup leaves the zone null.
     */
    private transient boolean timezoneInit;

    private transient TimeZone timezone;

    /**
     * Row source, group numbers, summaries and field values of this renderer; save points store
     * and restore its row position and group number.
     */
    private final ReportDataHandler dataProvider = new ReportDataHandler( this );

    /**
     * Preparers run on every section before its first slice is written; initSectionPreparers adds
     * a CurrencyFieldPositioner only when isFixedCurrencySupported is true.
     */
    private ArrayList<SectionPreparer> sectionPreparers;

    /**
     * Optional trigger whose formula evalTrigger evaluates once rendering has finished.
     */
    private Trigger trigger;

    /**
     * Set by mirrorLayout when the language bundle's locale reads right to left.
     */
    private transient boolean isRTL;

    /**
     * Registers a listener on the two error settings; each change recomputes
     * MAX_ERROR_COUNT_ALLOWED.
     */
    static
    {
        // config values
        new ConfigValues( ConfigKey.MAXIMUM_ERRORS, ConfigKey.TOLERATE_ERRORS )
        {

            @Override
            protected void changed()
            {

                // With TOLERATE_ERRORS the limit becomes Integer.MAX_VALUE, so the errorCount
                // check in finishPage can never throw; otherwise the MAXIMUM_ERRORS value applies.
                if( (Boolean)get( ConfigKey.TOLERATE_ERRORS ) )
                    MAX_ERROR_COUNT_ALLOWED = Integer.MAX_VALUE;
                else
                    MAX_ERROR_COUNT_ALLOWED = (Integer)get( ConfigKey.MAXIMUM_ERRORS );
            }
        };
    }

    /**
     * Page limit from configuration; run combines it with stopEngineAt.
     */
    private static final ConfigValue<Integer> STOP_AFTER_PAGE = new ConfigValue<>( ConfigKey.STOP_AFTER_PAGE );

    /**
     * Queue and run times and progress of this renderer; run reads the queue start and addPage
     * reports progress.
     */
    private final EngineStatisticsImpl statistics = new EngineStatisticsImpl();

    /**
     * Create a main renderer with no specific formula syntax.
     */
    protected RendererBase()
    {
        // Delegates with no variable references.
        this( (VariableReferences)null );
    }

    /**
     * Create a main renderer with no specific formula syntax.
     * 
     * @param variables the global variables
     */
    protected RendererBase( VariableReferences variables )
    {
        super( null, variables );
        // A main renderer keeps two leading area pairs outside the data groups, a sub renderer
        // one; group header, footer and save point loops start at this index.
        numberOfStaticGroups = 2;
        parent = null;
        oldCharts = new ArrayList();
    }

    /**
     * Create a sub renderer
     * 
     * @param parent The parent of this renderer.
     */
    protected RendererBase( T parent )
    {
        // A sub renderer shares the parent's variable references and gets an Engine of its own.
        super( parent, parent.references );
        numberOfStaticGroups = 1;
        this.parent = parent;
        setEngine( new Engine( this ) );
        oldCharts = new ArrayList();
    }

    /**
     * Starts the runnable in the thread pool.
     * <p>
     * If this renderer is a main renderer the runnable is started as main
     * report, otherwise as sub report.
     * </p>
     *
     * @param runnable to start.
     */
    public final void start( Runnable runnable )
    {

        // Main renderers go to the main report queue, whose size the queue-time warning in run
        // reports; sub renderers go to the subreport queue.
        if( isMain() )
        {
            ThreadPool.DEFAULT.startMainReport( runnable, new RenderSession( this ) );
        }
        else
        {
            ThreadPool.DEFAULT.startSubReport( runnable, new RenderSession( this ) );
        }
    }

    /**
     * Shuts down the renderer thread pool.
     */
    public static void shutdown()
    {
        ThreadPool.DEFAULT.shutdown();
    }

    /**
     * Check if the last header was a repeating header
     * 
     * @return true, if the last Header is repeating
     */
    public boolean isInRepeatedGroupHeader()
    {
        return inRepeatedGroupHeader;
    }

    /**
     * Creates a new save point that can be updated and restored later.
     *
     * @return save point
     */
    protected abstract RendererSavePoint getSavePointInstance();

    /**
     * Hook for an element whose value needs the total page count; this default supplies no
     * replacement value.
     */
    protected Object handleTotalPageException( Element element, TotalPageException e ) throws ReportException
    {
        return null;
    }

    /**
     * Snapshots everything a rollback must rewind: page, group tree position and valid size,
     * details count, group number, row, page reset flag, y offset, paint-later state, formula
     * variables, then subclass state. Marks the save point valid so keepGroupTogether considers
     * it.
     */
    final void updateSavePoint( RendererSavePoint state )
    {

        state.isValid = true;
        state.savedCurrentPage = currentPage;
        state.savedGroupTreeWritePosition = groupTreeWritePosition;
        state.savedGroupTreeValidSize = groupTree.getValidSize();
        state.savedDetailsWritten = detailsWritten;
        state.savedCurrentGroupNumber = dataProvider.getCurrentGroupNumber();
        state.savedCurrentRow = dataProvider.getRowPosition();
        state.savedResetPageNumber = resetPageNumber;
        // keepGroupTogether does not roll back a group that started right under the page header,
        // since moving it to a new page would not give it more room.
        state.savedIsOnTopOfPage = y_Offset == currentPageHeaderHeight;
        state.savedY_Offset = y_Offset;
        paintLater.updateSavePoint( state );
        getFormula().storeVars( state.formulaVariables );
        updateSavePointImpl( state );
    }

    /**
     * Store all Informations needed for restoring the current state.
     * 
     * @param state the {@link RendererSavePoint} to update
     */
    protected abstract void updateSavePointImpl( RendererSavePoint state );

    /**
     * Restore a saved state.
     * <p>
     * A state can only be restored on the same page on which it was saved.
     * </p>
     *
     * @param state the {@link RendererSavePoint} to restore
     * @throws ReportException if an error occurred
     */
    private final void restoreSavePoint( RendererSavePoint state ) throws ReportException
    {

        // this is a safety measure
        // later jobs will not work if a old page is restored
        if( state.savedCurrentPage != currentPage )
            throw new RuntimeException( "Transactions cannot be restored after page has been finished." );

        // A subclass can refuse rewinds; rendering then continues forward from the current state
        // and the caller's rollback has no effect.
        if( !restoreSavePointAllowed() )
        {
            BaseUtils.info( "Restore not allowed... Continue..." );
            return;
        }

        // The half-written section is reset first so its elements start over when the rows are
        // written again.
        currentSection.reset( this, currentSectionState );
        detailsWritten = state.savedDetailsWritten;
        dataProvider.setCurrentGroupNumber( state.savedCurrentGroupNumber );

        if( hasGroupTree() )
        {
            // Group tree nodes added after the save point are dropped by shrinking the valid size;
            // a tree that has not grown is left as it is.
            groupTreeWritePosition = state.savedGroupTreeWritePosition;
            // restore group Tree
            if( groupTree.getValidSize() > state.savedGroupTreeValidSize )
                groupTree.setValidSize( state.savedGroupTreeValidSize );
        }

        // Rewinding the row position makes the following writes read the rows from the save point
        // on again.
        dataProvider.setRowPosition( state.savedCurrentRow );
        resetPageNumber = state.savedResetPageNumber;
        y_Offset = state.savedY_Offset;
        paintLater.restoreSavePoint( state );
        getFormula().restoreVars( state.formulaVariables );
        restoreSavePointImpl( state );
        // Only group save points carry a group number at or above numberOfStaticGroups, so
        // restoring one sets currentSectionLevel to that group; mainLoop derives from it which
        // headers to write again.
        if( state.savedGroupNo >= numberOfStaticGroups )
            currentSectionLevel = state.savedGroupNo;
    }

    /**
     * Subclass decides whether restoreSavePoint may rewind state at all.
     */
    protected abstract boolean restoreSavePointAllowed();

    /**
     * Restore a saved state.
     *
     * @param state the {@link RendererSavePoint} to restore
     */
    protected abstract void restoreSavePointImpl( RendererSavePoint state );

    /**
     * release a state
     *
     * @param state the {@link RendererSavePoint} to commit to
     */
    final void commitSavePoint( RendererSavePoint state )
    {
        // An invalid save point is skipped by keepGroupTogether, so a group whose footer is
        // written cannot cause a rollback any more.
        state.isValid = false;
    }

    @Nonnull
    protected abstract RendererBase createSubRenderer();

    /**
     * Copies database settings from Utils.PROPERTIES under the given key prefix; each key present
     * overrides one setting and a missing key leaves it unchanged. Boolean keys count as true only
     * for the exact text "true"; any other value sets false.
     */
    static void setConfig( Database db, String prefix, boolean disableDriverspecificFollowNoSQL92syntax )
    {

        DatabaseConfiguration config = db.getConfiguration();

        String alias;
        alias = Utils.PROPERTIES.get( prefix + "alias" );
        if( alias != null )
        {
            config.setAliasToken( alias, disableDriverspecificFollowNoSQL92syntax );
        }

        String supportsSQL92syntax;
        supportsSQL92syntax = Utils.PROPERTIES.get( prefix + "supportsSQL92syntax" );
        if( supportsSQL92syntax != null )
        {
            config.setUseSQL92syntax( "true".equals( supportsSQL92syntax ), true, disableDriverspecificFollowNoSQL92syntax );
        }

        String supportsParenthesiseInJoin;
        supportsParenthesiseInJoin = Utils.PROPERTIES.get( prefix + "supportsParenthesiseInJoin" );
        if( supportsParenthesiseInJoin != null )
        {
            config.setUseParenthesiseForJoin( "true".equals( supportsParenthesiseInJoin ), disableDriverspecificFollowNoSQL92syntax );
        }

        String supportsWhere;
        supportsWhere = Utils.PROPERTIES.get( prefix + "supportsWhere" );
        if( supportsWhere != null )
        {
            config.setUseWhereClause( "true".equals( supportsWhere ), disableDriverspecificFollowNoSQL92syntax );
        }

        String supportsOrderBy;
        supportsOrderBy = Utils.PROPERTIES.get( prefix + "supportsOrderBy" );
        if( supportsOrderBy != null )
        {
            config.setUseOrderBy( "true".equals( supportsOrderBy ), disableDriverspecificFollowNoSQL92syntax );
        }

        String quoteLowerCase;
        quoteLowerCase = Utils.PROPERTIES.get( prefix + "quoteLowerCase" );
        if( quoteLowerCase != null )
        {
            config.setUseQuoteLowerCase( "true".equals( quoteLowerCase ), disableDriverspecificFollowNoSQL92syntax );
        }

        String quoteSign;
        quoteSign = Utils.PROPERTIES.get( prefix + "identifierQuoteString" );
        if( quoteSign != null )
        {
            config.setIdentifierQuoteString( quoteSign, disableDriverspecificFollowNoSQL92syntax );
        }

        String escapeEverything;
        escapeEverything = Utils.PROPERTIES.get( prefix + "escapeEverything" );
        if( escapeEverything != null )
        {
            config.setUseEscapeEverything( "true".equals( escapeEverything ), disableDriverspecificFollowNoSQL92syntax );
        }
    }

    /**
     * @return true if this report uses a groupTree
     */
    public boolean hasGroupTree()
    {
        // The data provider decides whether a group tree is kept.
        return getDataProvider().hasGroupTree();
    }

    public int getDrillDownGroupLevel()
    {
        return currentGroupLevel;
    }

    private static final String DRILLDOWNINFO_INSTANCE = "instance";

    private static final String DRILLDOWNINFO_GROUP = "group";

    private static final String DRILLDOWNINFO_SF = "sf";

    /**
     * Restructures the report for a drill-down request: reads instance and group level, adds the
     * stored selection formula, then keeps only the static area pairs and the pairs from the
     * chosen group on.
     */
    void drillDown( Properties drillDownInfo )
    {
        BaseUtils.info( "Execute DrillDown: " + drillDownInfo );

        // Integer.valueOf throws NumberFormatException when the property is missing or not a
        // number, which ends the drill-down.
        previousPosition = Integer.valueOf( drillDownInfo.getProperty( DRILLDOWNINFO_INSTANCE ) ).intValue();
        currentGroupLevel = Integer.valueOf( drillDownInfo.getProperty( DRILLDOWNINFO_GROUP ) ).intValue();
        // For a main renderer the stored level is one below the group index that was passed in.
        if( isMain() )
            currentGroupLevel--;

        // With filtering ignored, the data provider is told to filter later and a fresh record
        // selection formula is created.
        if( getReportProperties().isIgnoreFiltering() )
            dataProvider.setFilterLater( true );

        // search the record selection filter.
        // if it is not available, it will be create!
        if( getRecordSelectionFormula() == null || dataProvider.getFilterLater() )
        {
            setRecordSelectionFormula( new FormulaField( this ) );
            // A new record selection field is given formula type 1 before it is named below.
            getRecordSelectionFormula().formulaType = 1;
        }
        getRecordSelectionFormula().name = "Record_Selection";

        // Add () to the new record selection filter and then use the previous sf with AND
        // Only do this if we did not use ignoreFiltering
        try
        {
            String sf = drillDownInfo.getProperty( DRILLDOWNINFO_SF );
            if( sf != null )
            {

                // The decoded formula is wrapped in parentheses; previousSF keeps it with a
                // leading " AND ".
                sf = " ( " + ReportKeyFactory.decode( sf ) + " ) ";
                previousSF = " AND " + sf;

                // An existing, non-blank selection is combined only when filtering is not ignored:
                // for the formula "{a}=1" the engine gets "({a}=1\n ) AND  ( sf ) "; otherwise the
                // drill-down formula replaces it.
                if( getRecordSelectionFormula().getFormula() != null && getRecordSelectionFormula().getFormula().trim().length() != 0 && !getReportProperties().isIgnoreFiltering() )
                {

                    StringBuilder builder = new StringBuilder();
                    builder.append( '(' );
                    builder.append( getRecordSelectionFormula().getFormula() );
                    builder.append( "\n ) AND " );
                    builder.append( sf );

                    getEngine().setSF( builder.toString() );
                }
                else
                    getEngine().setSF( sf ); // set record Selection
            }
        }
        catch( Exception e )
        {
            // Any failure while building the selection is logged only; the area pairs are still
            // restructured below.
            BaseUtils.printStackTrace( e );
        }

        Group[] pairs = getAreaPairs();

        int group = Integer.parseInt( drillDownInfo.getProperty( DRILLDOWNINFO_GROUP ) );
        // The group index must point into the current area pairs, otherwise the drill-down is
        // rejected.
        if( group < 0 || group >= pairs.length )
            throw new IllegalArgumentException( "Drilldown parameter 'group' is out of range: " + group );

        // hasHeaderGroup is true if the 1st group is a page header group.
        boolean hasHeaderGroup = getHasPageAreaPair();

        int selectedGroup = group;
        // Example: group 4 with a page header pair gives previousGroupNumber 2; without one it
        // gives 3.
        previousGroupNumber = selectedGroup - (hasHeaderGroup ? 2 : 1);

        // the new structure starts with the selected group
        int grouppen = pairs.length - selectedGroup + (hasHeaderGroup ? 2 : 1);

        // reset the references of all groups
        for( int ii = 0; ii < pairs.length; ii++ )
        {
            // References of all pairs are cleared before the array is rebuilt and set again
            // afterwards, so no pair keeps links into the old structure.
            Group areaPair = pairs[ii];
            areaPair.resetReferences();
        }

        // copy groups starting at selectedGroup,
        Group[] newAreaPairs = new Group[grouppen];
        // The new array keeps pair 0, pair 1 when a page header pair exists, and the pairs from
        // the chosen group on: with 6 pairs, group 3 and a header pair it has 6 - 3 + 2 = 5
        // entries, pairs 0, 1, 3, 4, 5.
        int i = 0;

        newAreaPairs[i++] = pairs[0];

        // add header area pair if supportd
        if( hasHeaderGroup )
        {
            newAreaPairs[i++] = pairs[1];
        }

        for( int ii = selectedGroup; ii < pairs.length; ii++ )
        {
            newAreaPairs[i++] = pairs[ii];
        }

        // renew pairs array
        setAreaPairs( newAreaPairs );

        // ensure correct references to group and areaLink
        for( int ii = 0; ii < newAreaPairs.length; ii++ )
        {
            Group areaPair = newAreaPairs[ii];
            areaPair.setReferences();
        }
    }

    /**
     * A group counts as last only when no later area pair has a field and the report has no sorts.
     */
    public boolean isLastValidGroup( int group )
    {
        boolean returnValue = true;

        // test if there are group after this group. Group without a field are
        // no goups
        for( int nextg = group + 1; getAreaPairs() != null && nextg < getAreaPairs().length; nextg++ )
        {

            if( getAreaPairs()[nextg].getField() != null )
            {
                returnValue = false;
            }
        }

        // if there is a sort, this is not the last group.
        if( sorts.length != 0 )
            returnValue = false;

        return returnValue;
    }

    /**
     * @return true if the engine is after last
     */
    public boolean isAfterLast()
    {
        return afterLast;
    }

    /**
     * Loads the chart bundle for clientLocale on first use and keeps it; a missing bundle is
     * replaced by an empty one.
     */
    ResourceBundle getChartLocalizationResources()
    {
        if( chartLocalizationResources == null )
        {
            try
            {
                chartLocalizationResources = ResourceBundle.getBundle( "com.inet.report.chart.LanguageResources", clientLocale );
            }
            catch( MissingResourceException e )
            {
                // the build holds no chart texts: an empty bundle, so ChartUtils.getMsg shows $key$ like the other message classes
                chartLocalizationResources = new java.util.ListResourceBundle() {
                    @Override
                    protected Object[][] getContents()
                    {
                        return new Object[0][];
                    }
                };
            }
        }
        return chartLocalizationResources;
    }

    /**
     * Returns the value of a formula field for its evaluation time: a cached before-reading
     * result, the stored while-reading result of the current row, or a fresh evaluation.
     */
    Object getFormulaResult( FormulaField field, Field thisvar ) throws ReportException
    {
        int evalTime = field.getEvaluateTimeReal( true );
        // A before-reading result identical to the field object itself is not returned and falls
        // through to a later step.
        if( evalTime == 0 && field.getBeforeReadingResult() != field )
        {
            return field.getBeforeReadingResult();
        }
        if( evalTime == 1 && field.getWhileReadingResult() != null )
        {
            Object[] values = field.getWhileReadingResult();
            // Per-row results are indexed by row position minus one: row position 1 reads index 0;
            // a position outside the array yields null.
            int idx = getDataProvider().getRowPosition() - 1;
            if( idx >= 0 && idx < values.length )
            {
                return values[idx];
            }
            return null;
        }
        // Any other evaluation time, or missing cached results, evaluates the formula now.
        return field.eval( thisvar, null );
    }

    /**
     * Builds the localized "page n of m" text; n is counted from the last page number reset, e.g.
     * currentPage 7 with pageOffset 4 gives 3.
     */
    public String getPageNofM()
    {
        if( !isRenderTotalPage() )
            throw new TotalPageException( this );

        NumberFormat format = NumberFormat.getNumberInstance( ressourceLocale );
        // Sets the zero digit for the report's numeral language, so the numbers use that script's
        // digits.
        FormatFactory.setZeroDigit( format, ressourceLocale, getNumeralLanguage() );
        return Msg.getMsg( ressourceLocale, "PageOf", format.format( currentPage - pageOffset ), format.format( getTotalPageCount() ) );
    }

    /**
     * Maps the prefix character of a field reference to a type code; an empty or null name gives
     * -1 and any unprefixed name gives 14.
     */
    public static int getFieldTypeByName( String name )
    {
        if( name == null || name.length() == 0 )
            return -1;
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

    public Field getFieldByRefName( boolean throwException, String name ) throws ReportException
    {
        if( name == null || name.length() == 0 )
            return null;

        // with help of types we can get the name beginning with the 2nd char
        int type = getFieldTypeByName( name );

        // Prefixed names lose their first character, e.g. "@Total" becomes type 13 with name
        // "Total"; a type-14 name is kept whole.
        String fieldName = type == 14 ? name : name.substring( 1 );
        // get the field
        Field f = getFieldByName( false, type, fieldName );
        // Not found throws only when asked to; otherwise null comes back.
        if( f == null && throwException )
            throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, fieldName, Field.getTypeAsString( type ) );
        return f;
    }

    /**
     * searches for given field and returns if no field found returns null
     * 
     * @param throwException true if an exception should be thrown if the field was not found
     * @param type associated type
     * @param fieldName associated fieldName with Reference String but without
     *            type code
     * @return Field the field what is searched for
     */
    Field getFieldByName( boolean throwException, int type, String fieldName ) throws ReportException
    {
        // Looks a field up by type and name, comparing names without regard to case; a leading
        // type prefix is removed first, so "#Sum" and "Sum" both match summary field "Sum".
        if( fieldName == null || fieldName.length() == 0 )
            return null;
        Field[] f = null;
        switch( type )
        {
            case 14:
                DatabaseField dbf = getDbFields().get( fieldName );
                // A database field with a non-zero linkID stands for another column; linkID is
                // one-based, so linkID 3 returns the element at index 2.
                if( dbf != null && dbf.linkID != 0 )
                {
                    return getDbFields().elementAt( dbf.linkID - 1 );
                }
                return dbf;
            case 11:
                if( fieldName.startsWith( "#" ) )
                {
                    fieldName = fieldName.substring( 1 );
                }
                f = summaryFields;
                break;
            case 13:
                if( fieldName.startsWith( "@" ) )
                {
                    fieldName = fieldName.substring( 1 );
                }
                f = fmFields;
                break;
            case 17:
                if( fieldName.startsWith( "%" ) )
                {
                    fieldName = fieldName.substring( 1 );
                }
                f = sqlFields;
                break;
            case 16:
                if( fieldName.startsWith( "?" ) )
                {
                    fieldName = fieldName.substring( 1 );
                }
                f = getPrompts();
                break;
        }
        // A type without a list, such as an unknown code, falls through to null without throwing
        // even when throwException is true.
        if( f != null )
        {
            for( int ii = 0; ii < f.length; ii++ )
            {
                Field field = f[ii];
                // must be ignoreCase
                if( fieldName.equalsIgnoreCase( field.name ) )
                {
                    return field;
                }
            }
            if( throwException )
            {
                Object[] args = new Object[] { fieldName, Field.getTypeAsString( type ) };
                throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, args );
            }
        }
        return null;
    }

    /**
     * Returns the position of a field in its own list by identity; the record selection formula
     * gives -1 and the group selection -2.
     */
    int getFieldIndexOfField( boolean throwException, Field field ) throws ReportException
    {
        if( field == null )
            throw new NullPointerException();

        if( field == getRecordSelectionFormula() )
            return -1;
        if( field == getGroupSelection() )
            return -2;

        Field[] f = null;
        switch( field.type )
        {
            case 14:
                // Database fields use the list's own indexOf.
                return getDbFields().indexOf( (DatabaseField)field );
            case 12:
                f = grFields;
                break;
            case 11:
                f = summaryFields;
                break;
            case 13:
                f = fmFields;
                break;
            case 17:
                f = sqlFields;
                break;
            case 16:
                f = getPrompts();
                break;
            case 15:
                f = sorts;
                break;
        }
        if( f != null )
        {
            for( int ii = 0; ii < f.length; ii++ )
            {
                Field test = f[ii];
                if( field == test )
                    return ii;
            }
        }
        // When the field is not in its list and no exception is wanted, -1 comes back, the same
        // value as for the record selection formula.
        if( throwException )
        {
            Object[] args = new Object[] { field.name, Field.getTypeAsString( field.type ) };
            throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, args );
        }
        return -1;
    }

    /**
     * Finds an existing summary field by operation, nth value, first and second field reference
     * and group reference; references carry their type prefix, which is stripped before names are
     * compared.
     */
    public Field getFieldBySummary( boolean throwException, int operation, String fieldRef, String fieldRef2nd, String groupRef, int coverage, int secondSummaryField )
            throws ReportException
    {
        int type = getFieldTypeByName( fieldRef );
        if( type != 14 )
            fieldRef = fieldRef.substring( 1 );
        Field field = getFieldByName( throwException, type, fieldRef );

        // A prompt that allows a single value only is returned as the field itself instead of a
        // summary.
        if( type == 16 && field != null && !((PromptField)field).allowMultipleValues )
            return getFieldByName( throwException, type, fieldRef );

        int type2nd = 0;
        Field field2nd = null;

        if( fieldRef2nd != null )
        {
            type2nd = getFieldTypeByName( fieldRef2nd );
            if( type2nd != 14 )
                fieldRef2nd = fieldRef2nd.substring( 1 );

            field2nd = getFieldByName( throwException, type2nd, fieldRef2nd );
            if( type2nd == 16 && field2nd != null && !((PromptField)field2nd).allowMultipleValues )
                return getFieldByName( throwException, type2nd, fieldRef2nd );
        }

        int typeGroupRef = 0;
        if( groupRef != null )
        {
            typeGroupRef = getFieldTypeByName( groupRef );
            if( typeGroupRef != 14 )
                groupRef = groupRef.substring( 1 );
        }

        for( int i = 0; summaryFields != null && i < summaryFields.length; i++ )
        {
            SummaryField summaryField = summaryFields[i];
            // Only summaries with the same operation and the same nth value are candidates.
            if( operation == summaryField.operation && summaryField.getSummaryNth() == secondSummaryField )
            {
                Field s1 = summaryField.getField();
                Field s2 = summaryField.getField2nd();

                if( s1 != null )
                {
                    // this is the fieldstring as parameter
                    if( fieldRef.equalsIgnoreCase( s1.name ) && s1.type == type )
                    {
                        // && binds tighter than ||: the second field matches when the summary has
                        // none, the caller gave none, or name and type both match.
                        if( s2 == null || fieldRef2nd == null || fieldRef2nd.equalsIgnoreCase( s2.name ) && s2.type == type2nd )
                        {
                            Group group = summaryField.getGroup();
                            // A summary without a group matches only a request without a group
                            // reference.
                            if( group == null )
                            {
                                if( groupRef == null )
                                    return summaryField;
                            }
                            else
                            {
                                Field groupField = group.getField();
                                // A group without a field behaves like no group: it matches only a
                                // request without a group reference.
                                if( groupRef == null && groupField == null )
                                {
                                    return summaryField;
                                }
                                // compare group
                                if( groupRef != null && groupField != null )
                                {
                                    // Grouped summaries also need equal coverage, the group's
                                    // getSectionWillBePrinted value, plus group field name and
                                    // type.
                                    if( group.getSectionWillBePrinted() == coverage && groupRef.equalsIgnoreCase( groupField.name ) && groupField.type == typeGroupRef )
                                    {
                                        return summaryField;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts the rendering of this report in the thread pool.
     */
    public final void render() throws ReportException
    {

        // Start failures are handled here: the pages list is stopped, the renderer marked finished
        // and the engine finished, so threads waiting for pages stop waiting.
        try
        {
            BaseUtils.info( "engineThreadPool.start(this)" );
            start( this );
        }
        catch( Throwable ex )
        {
            Engine myEngine = getEngine();
            PagesList myPages = myEngine.pages;
            if( myPages != null )
            {
                myPages.stop();
            }
            myEngine.pages = null;
            setFinished( true );
            myEngine.finish();
            if( myEngine.threadException == null )
            {
                // The first error recorded on the engine wins; the renderer's own error is copied
                // only when the engine has none.
                myEngine.threadException = threadException;
            }

            synchronized( myEngine )
            {
                // Wakes threads blocked on the engine monitor so they see the finished state.
                myEngine.notify();
            }

            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Gives every group tree node from the current valid size up to headerPos its start page and
     * y, including the top margin, and writes its header; e.g. valid size 3 and headerPos 5 touch
     * nodes 3, 4 and 5, while nodes already valid stay untouched.
     */
    final void markGroupTreeHeaderSection( int headerPos )
    {
        for( int i = groupTree.getValidSize(); i <= headerPos; i++ )
        {
            groupTree.setStart( i, currentPage, y_Offset + getReportProperties().getMarginTop(), printHeight_withoutFooter + getReportProperties().getMarginTop() );
            writeGroupTreeHeader( groupTree.get( i ) );
        }
    }

    /**
     * write the Group tree header for a groupTreeNode
     * 
     * @param node the Node to write the Header for
     */
    protected void writeGroupTreeHeader( GroupTreeNode node )
    {
    }

    /**
     * Hook called after a group tree node is finished in writeGroupFooters; the default writes
     * nothing.
     */
    protected void writeGroupTreeFooter()
    {
    }

    /**
     * Loads and prepares the main report's rows by one of three paths: a preset row source with
     * columns, a database fetch when fields need it and a datasource is configured, or an empty
     * row source. Then prepares the subreports' connections.
     */
    private void prepareAndFetchData() throws ReportException
    {

        boolean isOndemand = isOnDemand();
        if( isOndemand )
            BaseUtils.info( "Fetch data for ondemand report " + getSummaryInfo().getReportTitle() );
        else
            BaseUtils.info( "Fetch data for mainreport " + getEngine().getReportFile() );

        ReportDataHandler dp = getDataProvider();
        try
        {
            dp.resetSummaryData();
            // The last-value cache is off while data is prepared; the finally block turns it back
            // on whatever happens.
            dp.setUseLastValueCache( false );
            DatabaseTables dbTables = getDbTables();
            Datasource datasource = dbTables.getDatasource( 0 );

            // With the compatibility level (default 14) at 9 or higher, before-reading formulas
            // are evaluated and variables stored before any row is read.
            if( Utils.getIntProperty( ConfigKey.COMPATIBILITY_LEVEL.getKey(), 14 ) >= 9 )
            {
                dp.evaluateBeforeReading();
                dp.storeVariables();
            }

            if( dp.getOriginalRowSource() != null && dbTables.getDatabaseColumns() != null )
            {
                // Preset rows get an empty Database object; the rows are sorted with false,
                // summaries calculated, and when summary data then exists, sorted again with true
                // and recalculated.
                datasource.setDatabase( new Database() );
                // sort before summary fields will calculate
                dp.sortRowSource( false );
                dp.calcSummaryFields();

                if( dp.hasSummaryData() )
                {
                    dp.sortRowSource( true );
                    dp.calcSummaryFields();
                }

                // Group selection filtering runs only after all summaries are known, and the
                // summaries are then written into the group tree.
                dp.filterGroupSelection( getGroupSelection() );
                dp.writeSummaryInGroupTree();
                if( CoreUtils.isDebugData() )
                {
                    DatabaseCore.captureReportData( this );
                }
            }
            else if( needCreateStatement() && datasource.getDataSourceConfigurationName() != null && datasource.getDataSourceConfigurationName().length() != 0 && dbTables.getTableSourcesCount() != 0 )
            {
                // Fetches through the first datasource, then runs the same sort, summary, group
                // selection and group tree sequence as the preset-row path.
                dbTables.setRDCGetConnection( 0 );
                dp.fetchData( dbTables, datasource );
                // sort before summary fields will calculate
                dp.sortRowSource( false );
                dp.calcSummaryFields();

                if( dp.hasSummaryData() )
                {
                    dp.sortRowSource( true );
                    dp.calcSummaryFields();

                }
                dp.filterGroupSelection( getGroupSelection() );
                dp.writeSummaryInGroupTree();
                datasource.getDataFactory();
                // The connection is kept open when the row source is a BufferRowSource; any other
                // row source releases it here.
                if( !(dp.getRowSource() instanceof BufferRowSource) )
                {
                    Database.freeDbConnection( dbTables );
                }
            }
            else
            {
                BaseUtils.info( "No datasource name or no database request required" );
                // No database request: an empty ArrayRowSource is installed and filtering
                // deferred.
                dp.setFilterLater( true );
                dp.setOriginalRowSource( new ArrayRowSource( new Object[0][], dp ) );
                dp.setRowSource( dp.getOriginalRowSource() );
                datasource.setDatabase( new Database() );
                // Fields need a database but no datasource is configured, so rendering stops with
                // stopRendering_noDataSet.
                if( needCreateStatement() )
                {
                    // database access required but no data available
                    throw ReportExceptionFactory.createReportException( ErrorCode.stopRendering_noDataSet );
                }
                else
                {
                    dp.sortRowSource( true );
                }
            }

            // Subreports only get their connections prepared here; their rows are fetched when
            // writeSubReport reaches them, using the parent row values.
            if( subReports != null )
                for( int i = 0; i < subReports.size(); i++ )
                {
                    RendererBase rdx = subReports.get( i );
                    BaseUtils.info( "Fetch data for subreport" + rdx.id + " " + rdx.getSummaryInfo().getReportTitle() );

                    ReportDataHandler sr_dp = rdx.getDataProvider();

                    // A subreport shares the main report's current date and last-saved time.
                    rdx.setCurrentDate( getCurrentDate() );

                    rdx.getSummaryInfo().setLastSaved( getSummaryInfo().getLastSaved() );

                    DatabaseTables dc = rdx.getDbTables();
                    Datasource sr_datasource = dc.getDatasource( 0 );
                    if( sr_dp.getOriginalRowSource() != null && dc.getDatabaseColumns() != null )
                    {
                        // Preset rows for the subreport: writeSubReport will re-filter them
                        // instead of fetching.
                        rdx.noDatabaseDLL = true;
                        sr_datasource.setDatabase( new Database() );
                    }
                    else
                    {
                        // Without a datasource or a datasource name the subreport gets an empty
                        // row source.
                        if( dc.getDatasourceCount() == 0 || sr_datasource.getDataSourceConfigurationName().length() == 0 )
                        {
                            BaseUtils.info( "No datasource name for sub-report." );
                            rdx.noDatabaseDLL = true;
                            sr_dp.setOriginalRowSource( new ArrayRowSource( new Object[0][], sr_dp ) );
                            sr_dp.setRowSource( sr_dp.getOriginalRowSource() );
                            sr_datasource.setDatabase( new Database() );
                        }
                        else
                        {
                            try
                            {
                                dc.executeInitDB();
                            }
                            catch( ReportException ex )
                            {
                                // A connection failure is stored and rethrown only when the
                                // subreport is started, so the main report still renders.
                                rdx.exceptionOnConnect = ex;
                            }
                        }
                    }
                }
        }
        catch( RowSourceBrokenException e )
        {
            // A broken row source means the engine was stopped; the method returns quietly and
            // rendering proceeds with whatever was loaded.
            BaseUtils.error( "Data fetching procedure was broken because the engine was stopped." );
            return;
        }
        catch( OutOfMemoryError e )
        {
            // Out of memory is turned into a ReportException that names the renderer id.
            throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "prepareAndFetchData():" + id, e );
        }
        finally
        {
            dp.setUseLastValueCache( true );
        }
    }

    /**
     * implements Runnable. The report will render here
     * <p>
     * This method called in 2 cases:
     * <ul>
     * <li>If this renderer is a main renderer
     * {@link #render()} starts this method with {@link #isMain()} == true
     * <li>If this renderer is a sub renderer {@link #writeSubReport} starts this
     * method with {@link #isMain()} == false
     * </ul>
     * </p>
     */
    @Override
    public synchronized void run()
    {

        // Any Throwable is caught below so the finally block always marks the renderer finished
        // and wakes whoever waits for it.
        try
        {
            Engine myEngine = getEngine();
            // Reports the time spent in the queue; the difference is in milliseconds, and the
            // warning fires after more than 5000 ms.
            if( isMain() && BaseUtils.isWarning() )
            {
                long startTime = statistics.getEngineExecuteTime();
                long diff = (System.nanoTime() - startTime) / 1000000;
                if( startTime != 0 && diff > 5000 )
                {
                    BaseUtils.warning( "Report has been in queue for " + (diff / 1000) + " seconds. Currently " + ThreadPool.DEFAULT.getMainQueueSize() + " reports are in the queue." );
                }
            }
            // A negative configured page limit counts as 0, no limit.
            int stopAfter = STOP_AFTER_PAGE.get().intValue();
            if( stopAfter < 0 )
            {
                stopAfter = 0;
            }
            // stopEngineAt -1 means already stopped and is kept; 0 takes the configured limit; any
            // other value is lowered to the configured one when that is set, e.g. 50 and 20 give
            // 20, while 50 with 0 stays 50.
            switch( stopEngineAt )
            {
                case -1: // already stopped!
                    break;
                case 0: // replace only!
                    myEngine.stopAfterPage( stopAfter );
                    break;
                default: // replace only if minimum!
                    if( stopAfter != 0 )
                    {
                        myEngine.stopAfterPage( Math.min( stopEngineAt, stopAfter ) );
                    }
            }

            // Heights of the produced pages, in page order; writeSubReport reads them page by
            // page.
            pagesHeight = new IntList();
            if( myEngine.pages != null )
                pages = myEngine.pages;
            else
                myEngine.pages = pages = new ByteArrayPagesList();

            // Only a main renderer translates, initializes and fetches here; a sub renderer was
            // initialized by its parent's rendererBaseInit and its data prepared by
            // writeSubReport.
            if( isMain() )
            {
                translateMultiLanguageLabels();
                rendererPreInit();
                rendererBaseInit();
                myEngine.documentPageCount = 0;
                prepareAndFetchData();
            }
            else
            {
                // A restarted sub renderer drops the previous error and any pages from its last
                // run.
                threadException = null;
                // maybe pages contains some data
                pages.clear();
            }

            // The group tree write position starts at 1 when the tree has an extra root node.
            groupTreeWritePosition = dataProvider.groupTreeHasAdditionalRoot() ? 1 : 0;
            currentPage = 0;
            dataProvider.setCurrentGroupNumber( 1 ); // start count with 1

            abort = false;

            isMailingLabel = (getReportProperties().labelWidth > 0 && getReportProperties().formatWithMultipleColumns);
            // Row position 0 followed by next() places the row source on the first row before the
            // first area is written.
            dataProvider.setRowPosition( 0 );
            dataProvider.getRowSource().next();
            rendererInit();
            calcPageWidth();

            // A save point is prepared for every group index from numberOfStaticGroups on,
            // carrying its group number and the starting group tree position.
            groupStartPoints = new RendererSavePoint[getAreaPairs().length];
            for( int ii = numberOfStaticGroups; ii < groupStartPoints.length; ii++ )
            {

                groupStartPoints[ii] = getSavePointInstance();
                groupStartPoints[ii].savedGroupNo = ii;
                groupStartPoints[ii].savedGroupTreeWritePosition = groupTreeWritePosition;
            }
            currentSectionLevel = numberOfStaticGroups;

            areaStartPoint = getSavePointInstance();

            // With no rows and suppress-if-no-rows set, every area is suppressed; the loop walks
            // indices until count non-null areas have been handled, skipping null slots.
            if( getReportProperties().isSuppressIfNoRows() && dataProvider.getRowCount() == 0 )
            {
                int count = myEngine.getAreaCount();
                int i = 0;
                while( count > 0 )
                {
                    Area area = myEngine.getArea( i );
                    if( area != null )
                    {
                        area.setSuppress( true );
                        count--;
                    }
                    i++;
                }
            }

            BaseUtils.debugMemory( "beforeRendering" );
            // The first page starts with the report header.
            createNewPage();

            mainLoop();
            BaseUtils.debugMemory( "afterRendering" );

            // write the footer at dataset end.
            dataProvider.getRowSource().last();
            writeArea( reportFooter );

            // The report header was written but nothing after it triggered the page header, so it
            // is written now.
            if( isAfterReportHeader )
                writePageHeader();

            // it is only possible that pageFinish is true if a
            // pageFooter exist.
            // in other case we had to finish the last page
            if( !pageFinish )
            {
                // an empty last page is not created, correct the last page in the group tree
                if( currentPage != 1 && y_Offset <= currentPageHeaderHeight && x_Offset <= 0 )
                {

                    // An empty trailing page is dropped: not page 1, nothing written below the
                    // header and x at 0; the page counter goes back one and every group tree
                    // node's last page is corrected.
                    currentPage--;
                    for( int i = 0; i < groupTree.getLength(); i++ )
                        groupTree.get( i ).correctLastPage( currentPage );
                }
                else
                {
                    areaKeepTogether = false;
                    // Otherwise the last page is finished through nextColumn with keepPaper and
                    // andNext false, which also marks the renderer finished.
                    nextColumn( false, false, false, false );
                }
            }
            evalTrigger();
        }
        catch( PageLimitException ple )
        {
            // A page limit stops the buffered reader and flags the pages list instead of reporting
            // an error.
            if( dataProvider.getRowSource() instanceof BufferRowSource )
            {
                ((BufferRowSource)dataProvider.getRowSource()).shutdownReader();
            }
            pages.setPageLimitExceeded();
        }
        catch( Throwable ex )
        {
            try
            {
                // Only the first error is kept.
                if( threadException == null )
                    threadException = ex;
                BaseUtils.printStackTrace( ex );
                getEngine().setErrorMsg( ex.getMessage() );
                // A null message or one shorter than 10 characters is replaced by the exception's
                // toString, which adds the class name.
                if( getEngine().getErrorMsg() == null || getEngine().getErrorMsg().length() < 10 )
                {
                    getEngine().setErrorMsg( ex.toString() );
                }
            }
            catch( Throwable ex2 )
            {
                // out of mem. or another Error
            }
        }
        finally
        {
            setFinished( true ); // Mark Report as finish. This must be the
            // first instruction in finally-block

            if( isMain() )
            {
                Engine myEngine = getEngine();
                // The engine and the global page counter learn how many pages the main report
                // produced.
                myEngine.documentPageCount = currentPage;
                Accumulator.incPageCount( currentPage );
                if( subReports != null )
                {
                    for( int i = 0; i < subReports.size(); i++ )
                    {
                        RendererBase rdx = subReports.get( i );
                        // Sub renderers still waiting for their parent are stopped so their
                        // threads do not stay blocked.
                        if( !rdx.isFinished() && rdx.pages != null )
                        {
                            rdx.stopRenderer();
                        }
                    }
                }

                // With an error the serialized exception goes into the pages list; otherwise the
                // renderers are finished and the group tree is stored.
                if( threadException != null )
                {
                    ReportException ex = ReportExceptionFactory.createReportExceptionWithCause( threadException );
                    pages.setErrorData( IOFunctions.serialize( ex ) );

                }
                else
                {
                    try
                    {
                        executeFinish();
                    }
                    catch( Exception ex )
                    {
                        BaseUtils.printStackTrace( ex );
                        if( threadException == null )
                        {
                            threadException = ex;
                        }
                    }

                    BaseUtils.info( "engine isFinish" );
                    finishGroupTree( true );
                }
                if( myEngine.threadException == null )
                {
                    myEngine.threadException = threadException;
                }

                // Wakes any thread waiting for the group tree.
                synchronized( myEngine.groupTreeLock )
                {
                    myEngine.groupTreeLock.notify();
                }

                statistics.finishExecution( true );
                synchronized( myEngine )
                {
                    // Finishes the engine and wakes every thread waiting on it, inside its
                    // monitor.
                    myEngine.finish();
                    myEngine.notifyAll();
                }
            }
            else
            {
                statistics.finishExecution( false );
                synchronized( this )
                {
                    // detailsWritten will had to set to ensure correct
                    // keepTogether calc
                    ((RendererBase)getParent()).detailsWritten++;
                    // notify finish to Process in writeSubReport
                    notify();
                }
            }
        }
    }

    /**
     * Evaluates the trigger formula once after rendering; an evaluation error is logged and the
     * result becomes null.
     */
    private void evalTrigger()
    {
        if( trigger != null )
        {
            FormulaField f = trigger.getFormula();
            Object ret = null;
            if( f != null )
            {
                try
                {
                    ret = f.eval( null, null );
                }
                catch( ReportException ex )
                {
                    ret = null;
                    BaseUtils.error( ex );
                }
            }
            trigger.setResult( ret );
        }
    }

    void setTrigger( Trigger t )
    {
        trigger = t;
    }

    /**
     * mark this group tree as finished
     * 
     * @param allPages true if all pages where rendered
     */
    protected void finishGroupTree( boolean allPages )
    {
        if( pages == null )
            return;

        synchronized( getEngine() )
        {
            if( threadException != null ) // mark error
            {
                ReportException ex = ReportExceptionFactory.createReportExceptionWithCause( threadException );
                pages.setErrorData( IOFunctions.serialize( ex ) );
            }
            else if( allPages && pages.getGroupTree() == null )
            {
                byte[] bytes = EMPTY_BYTES;
                try
                {
                    // Group tree bytes are produced only for the "java" file format; every other
                    // format stores EMPTY_BYTES.
                    if( groupTree != null && "java".equals( getFileFormat() ) )
                    {
                        bytes = groupTree.getBytesViewer2();
                    }
                }
                catch( Throwable ex )
                {
                    BaseUtils.printStackTrace( ex );
                    // A failure while serializing is kept as the renderer's error if none was
                    // recorded, and the empty bytes are still stored.
                    if( threadException == null )
                        threadException = ex;
                }
                pages.setGroupTree( bytes );
            }
        }
    }

    /**
     * write all group headers, details and group footers of the report
     */
    private void mainLoop() throws ReportException, Exception
    {
        try
        {
            if( hasGroupTree() && !getEngine().isDrillDownEngine() )
            {
                // The root node of the group tree starts at the current page and position, except
                // for drill-down engines.
                groupTree.setStart( 0, currentPage, y_Offset, printHeight_withoutFooter
                        + getReportProperties().getMarginTop() );
            }

            // check hierarchical grouping
            for( int ii = 0; ii < getGroupCount(); ii++ )
            {
                if( getGroup( ii ).getHierarchicalGrouping() )
                {
                    hasHierarchicalGrouping = true;
                    break;
                }
            }

            if( hasHierarchicalGrouping )
            {
                int size = getGroupCount();
                Group[] areaPairs = new Group[size];
                for( int ii = 0; ii < size; ii++ )
                {
                    areaPairs[ii] = getGroup( ii );
                }

                // Turns per-group indentation into running sums per row: with group 0 at 2 and
                // group 1 at 3 for a row, group 1 becomes 5; a group without an array gets one
                // once the sum for some row is positive.
                for( int row = 0; row < dataProvider.getRowCount(); row++ )
                {
                    int indentation = 0;
                    for( int ii = 0; ii < size; ii++ )
                    {
                        Group pair = areaPairs[ii];
                        if( pair.indentationCount != null )
                        {
                            indentation += pair.indentationCount[row];
                            pair.indentationCount[row] = indentation;
                        }
                        else if( indentation > 0 )
                        {
                            pair.indentationCount = new int[dataProvider.getRowCount()];
                            pair.indentationCount[row] = indentation;
                        }
                    }
                }
            }

            // update current section number
            dataProvider.setCurrentGroupNumber( 0 );

            // LOOP over detail area
            for( ;; )
            {
                // The mark of the current row (row position minus one) tells how many group levels
                // change; rows beyond the mark array count as 1, and mark 0 writes no headers.
                int groupNo = dataProvider.getRowPosition() - 1 < dataProvider.getRowSource().getGroupChangeMarksLength()
                        ? (int)dataProvider.getRowSource().getGroupChangeMarksElement( dataProvider.getRowPosition() - 1 )
                        : 1;

                // Repeat detail and footer if a keep together caused a rollback
                for( boolean looponsame = false; !looponsame; )
                {
                    // A RestoreSavePointException from a keep-together rollback repeats this row;
                    // groupNo is taken from currentSectionLevel, e.g. level 3 with 2 static groups
                    // gives 2, so headers from index 3 on are written again.
                    try
                    {
                        // writes all headers until level (if groupNo <= 0 no
                        // new header will be written)
                        if( groupNo > 0 )
                        {
                            dataProvider.setCurrentGroupNumber( dataProvider.getCurrentGroupNumber() + 1 );
                            // The mark is a one-based group level: with two static groups, mark 1
                            // writes headers from area pair index 2, the outermost group.
                            writeGroupHeaders( groupNo + numberOfStaticGroups - 1 );
                        }
                        writeDetail();

                        // read the next groupNo and write the footers until this level
                        byte nextLevel = dataProvider.getRowPosition() < dataProvider.getRowSource().getGroupChangeMarksLength()
                                ? dataProvider.getRowSource().getGroupChangeMarksElement( dataProvider.getRowPosition() )
                                : 1;

                        // The next row's mark closes groups from the innermost up to that level;
                        // after the last row the default of 1 closes all of them.
                        if( nextLevel > 0 )
                        {
                            writeGroupFooters( nextLevel + numberOfStaticGroups - 1 );
                        }
                        // Leaving the retry loop happens only after a pass with no rollback.
                        looponsame = true;
                    }
                    catch( RestoreSavePointException e )
                    {
                        // a keep together occurred repeat only below current
                        // section (-> this will repeat detail)
                        groupNo = currentSectionLevel - numberOfStaticGroups + 1;
                    }
                }

                // The loop ends when the row source has no further row.
                if( !dataProvider.getRowSource().next() )
                {
                    break;
                }
            }

            afterLast = true;
            if( hasGroupTree() && !getEngine().isDrillDownEngine() )
            {
                // The root group tree node ends on the current page at the paper height.
                groupTree.setFinish( 0, currentPage, getReportProperties().getPaperHeight() );
            }
            else if( groupTree.getLength() == 1 && groupTree.isInvalid( 0 ) )
            {
                // for an empty report the group tree should be valid
                groupTree.setStart( 0, 0, 0, 0 );
                groupTree.setFinish( 0, 0, 0 );
            }
        }
        catch( OutOfMemoryError e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "mainLoop:" + id, e );
        }
    }

    /**
     * count the records that are written for a group
     * 
     * @return int the count of records for the given group
     */
    private final int getWrittenDetailsForGroup( int groupNo )
    {

        int detailCount = 0;
        groupNo = groupNo + 1;

        if( dataProvider.getRowSource().getGroupChangeMarksLength() == 0 )
            return 1;

        for( int i = dataProvider.getRowPosition() - 1; i >= 0; i-- )
        {
            byte actualGroup = dataProvider.getRowSource().getGroupChangeMarksElement( i );
            if( actualGroup != 0 && actualGroup <= groupNo )
                break;
            detailCount++;
        }
        return detailCount;
    }

    /**
     * true if group need to be kept together
     * 
     * @param group the group
     * @param groupNo the group number
     * @return true if group need to be kept together
     */
    private final boolean needKeepGroupTogether( Group group, int groupNo )
    {
        int count = group.keepGroupTogether;
        if( count == 0 )
        {
            return false;
        }
        else
        {
            if( count < 0 )
            {
                return true;
            }
            else
            {
                return count > getWrittenDetailsForGroup( groupNo - numberOfStaticGroups );
            }
        }
    }

    /**
     * writes all groupHeaders starting with the defined level
     * 
     * @param level writes all groups starting with this level
     */
    private void writeGroupHeaders( int level ) throws ReportException, RestoreSavePointException
    {

        int group_num = getAreaPairs().length - 1;
        for( int g = level; g < group_num; g++ )
        {

            AreaPairState areaPairState = areaPairStates[g];
            Group groupModel = areaPairState.getModel();
            currentGroup = groupModel;
            if( groupModel.getField() != null && groupModel.headerLink != null )
            {
                // save point for a rollback of the whole group
                RendererSavePoint rp = groupStartPoints[g];
                updateSavePoint( rp );
                // headerWritten goes false before and true after the header, letting
                // keepGroupTogether tell whether a header is alone on the page.
                rp.headerWritten = false;
                // The next level's remembered values are cleared so it starts fresh under this
                // header.
                areaPairStates[g + 1].resetLastValues();
                writeArea( areaPairState.getHeader() );
                rp.headerWritten = true;
                // Each written header moves the group tree write position on by one node.
                if( hasGroupTree() )
                    groupTreeWritePosition++;
            }
            // The level advances even for a group without a field or header.
            currentSectionLevel = g + 1;
        }
    }

    /**
     * Writes repeated headers for the open groups between min and max at the top of a new page;
     * nothing is repeated directly after the report header.
     */
    protected void writeRepeatGroupHeaders( int min, int max, boolean afterHeader ) throws ReportException
    {
        if( afterHeader )
            return; // dont repeat headers after page header
        if( inGroupFooterWithRepeatedHeader )
        {
            // Inside a footer whose header repeats only outside footers, that group is the last
            // open one, so max is lowered to leave it out.
            max--; // dont repeat own group header
        }
        inRepeatedGroupHeader = true;
        for( int g = min; g < max; g++ )
        {
            AreaPairState areaPairState = areaPairStates[g];
            Group groupModel = areaPairState.getModel();
            if( groupModel.repeatGroupHeader && groupModel.getField() != null && groupModel.headerLink != null )
            {
                int lastPageHeaderHeight = y_Offset;
                try
                {
                    // Each repeated header may use the room left above the footer.
                    writeAreaHF( areaPairState.getHeader(), printHeight_withoutFooter - y_Offset );
                }
                catch( RestoreSavePointException e )
                {
                    // A rollback inside a repeated header cannot be honoured, so it becomes a
                    // ReportException.
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
                // Repeated headers count toward the page header height, so "top of page" tests
                // treat content above them as header.
                currentPageHeaderHeight += y_Offset - lastPageHeaderHeight;
            }
        }
        inRepeatedGroupHeader = false;
    }

    /**
     * Write all Group footers from the innermost group down to the given level.
     */
    private void writeGroupFooters( int level ) throws ReportException, RestoreSavePointException
    {

        for( int g = getAreaPairs().length - 1; g-- > level; )
        {

            AreaPairState areaPairState = areaPairStates[g];
            Group groupModel = areaPairState.getModel();
            currentGroup = groupModel;
            if( groupModel.getField() != null && groupModel.footerLink != null )
            {
                // Marks footers of groups that repeat their header outside footers only;
                // writeRepeatGroupHeaders reads this flag.
                if( groupModel.repeatGroupHeader && !groupModel.repeatGroupHeaderAlsoInGroupFooter )
                    inGroupFooterWithRepeatedHeader = true;
                writeArea( areaPairState.getFooter() );
                inGroupFooterWithRepeatedHeader = false;
                if( hasGroupTree() )
                {
                    // The group tree node to finish is the one stored in the group's save point
                    // when its header was written.
                    int groupTreeIndex = groupStartPoints[g].savedGroupTreeWritePosition;
                    if( groupTreeIndex < groupTree.getLength() )
                    {
                        // Nodes not yet started are marked first so the finished node has a valid
                        // start.
                        markGroupTreeHeaderSection( groupTreeIndex );
                        groupTree.setFinish( groupTreeIndex, currentPage, y_Offset + getReportProperties().getMarginTop() );
                        writeGroupTreeFooter();
                        newGroupHeaderPosition = 0;
                    }
                    else
                    {
                        // A node index beyond the tree, e.g. after a rollback set it to -100 or
                        // removed nodes, is only logged in debug mode.
                        if( BaseUtils.isDebug() )
                            BaseUtils.debug( "Group tree node lost. pos=" + groupTreeIndex + " len=" + groupTree.getLength() );
                    }
                }
                // A footer counts as a written detail for keep-together decisions.
                detailsWritten++;
                if( groupModel.keepGroupTogether != 0 )
                {
                    // Once the footer is out, the group can no longer be rolled back.
                    commitSavePoint( groupStartPoints[g] );
                }
            }
            // After each footer the level drops to that group.
            currentSectionLevel = g;
        }
    }

    /**
     * Write the detail area of the current row.
     */
    private void writeDetail() throws Exception
    {
        // Each detail adds to the count keepGroupTogether and getWrittenDetailsForGroup depend on.
        writeArea( detail );
        detailsWritten++;
    }

    /**
     * Builds the area and section states, classifies the area pairs, prepares elements, creates
     * the paint-later store and recurses into the subreports.
     */
    private void rendererBaseInit() throws ReportException
    {
        initSectionPreparers();
        areaPairStates = new AreaPairState[getAreaPairs().length];
        for( int i = 0; i < areaPairStates.length; i++ )
        {
            Group group = getAreaPairs()[i];
            if( group != null )
            {
                if( isFixedCurrencySupported() )
                {
                    initSectionPreparerFor( group );
                }
                AreaPairState areaPairState = areaPairStates[i] = new AreaPairState( group );
                // Types 24, 27 and 33 supply the page, report and detail area states; other pairs
                // are groups.
                switch( group.getAreaPairType() )
                {
                    case 24:
                        pageHeader = areaPairState.getHeader();
                        pageFooter = areaPairState.getFooter();
                        break;
                    case 27:
                        reportHeader = areaPairState.getHeader();
                        reportFooter = areaPairState.getFooter();
                        break;
                    case 33:
                        detail = areaPairState.getHeader();
                        break;
                }
            }
        }

        // Page header and footer states are added only when a page pair exists; the report, group
        // and detail states follow in a fixed order.
        ArrayList sectionStates = new ArrayList();
        if( pageHeader != null )
        {
            pageHeader.addSectionStateTo( sectionStates );
            pageFooter.addSectionStateTo( sectionStates );
        }
        reportHeader.addSectionStateTo( sectionStates );
        reportFooter.addSectionStateTo( sectionStates );
        int firstGroup = getHasPageAreaPair() ? 2 : 1;
        // Group headers and footers are collected from the first non-static pair up to, but not
        // including, the last pair.
        for( int i = firstGroup; i < areaPairStates.length - 1; i++ )
        {
            areaPairStates[i].getHeader().addSectionStateTo( sectionStates );
        }
        for( int i = firstGroup; i < areaPairStates.length - 1; i++ )
        {
            areaPairStates[i].getFooter().addSectionStateTo( sectionStates );
        }
        detail.addSectionStateTo( sectionStates );
        this.sections = (SectionState[])sectionStates.toArray( new SectionState[sectionStates.size()] );

        underlayFollow = new UnderlayFollow( areaPairStates );
        eventManager = new RendererEventManager();
        // Compatibility level 8 or higher enables the report-header-through-page-header line
        // handling in finishMultiSectionLines.
        msoFromReportHeaderThroughPageHeader = Utils.getIntProperty( ConfigKey.COMPATIBILITY_LEVEL.getKey(), 14 ) >= 8;

        // prepare the elements of all sections
        ArrayList allSections = getSections();
        int size = allSections.size();
        for( int i = 0; i < size; i++ )
        {
            Section section = (Section)allSections.get( i );
            ElementList elementList = section.getElementList();
            int elementCount = elementList.size();
            for( int j = 0; j < elementCount; j++ )
            {
                Element element = elementList.elementAt( j );
                switch( element.type )
                {
                    case 35:
                    {
                        Text text = (Text)element;
                        // A type-35 text without paragraphs gets one empty part, so layout always
                        // has a paragraph to measure.
                        if( text.elements.length == 0 )
                        {
                            text.addParagraph().addTextPart( "" );
                        }
                        text.normalize( isMain() );
                        break;
                    }
                    case 37:
                    case 38:
                    {
                        AbstractLineElement line = (AbstractLineElement)element;
                        // A type-37 or 38 line without an end section ends in its own section.
                        if( line.getEndSection() == null )
                        {
                            line.setEndSection( section );
                        }
                        break;
                    }
                    case 49:
                    {
                        // make the positions of the description elements relative to the cross tab
                        CrossTab crossTab = (CrossTab)element;
                        // Description elements of a type-49 cross tab are moved relative to the
                        // cross tab, with end points for lines; its bounds checker is switched
                        // off.
                        Element[] elements = crossTab.getDescriptionSection().getElements();
                        for( int k = 0; k < elements.length; k++ )
                        {
                            elements[k].x -= crossTab.x;
                            elements[k].y -= crossTab.y;
                            if( elements[k] instanceof AbstractLineElement )
                            {
                                AbstractLineElement line = (AbstractLineElement)elements[k];
                                line.setX2( line.getX2() - crossTab.x );
                                line.setY2( line.getY2() - crossTab.y );
                            }
                        }
                        crossTab.getBoundsChecker().setEnabled( false );
                        break;
                    }
                }
            }
        }

        sectionSavePoint = new RendererSavePoint();
        paintLater = new PaintLater();
        // The total page count is known from the start only when the whole report fits on one
        // page.
        isRenderTotalPage = getHasSinglePage();
        totalPageCount = 1;
        if( subReports != null )
        {
            for( int i = 0; i < subReports.size(); i++ )
            {
                RendererBase rdx = subReports.get( i );
                // Subreports are initialized here, because their run skips initialization.
                rdx.rendererPreInit();
                rdx.rendererBaseInit();
            }
        }
    }

    /**
     * Preparers are initialized for the header and, when present, the footer of each group.
     */
    private void initSectionPreparerFor( Group group )
    {
        initSectionPreparerFor( group.getHeader() );
        if( group.getFooter() != null )
        {
            initSectionPreparerFor( group.getFooter() );
        }
    }

    private void initSectionPreparerFor( Area area )
    {
        for( int i = 0; i < area.getSectionCount(); i++ )
        {
            Section section = area.getSection( i );
            for( SectionPreparer preparer : sectionPreparers )
            {
                preparer.initSection( section );
            }
        }
    }

    /**
     * A CurrencyFieldPositioner is added only when the output format supports fixed currency
     * positions.
     */
    private void initSectionPreparers()
    {
        sectionPreparers = new ArrayList<>();
        if( isFixedCurrencySupported() )
        {
            sectionPreparers.add( new CurrencyFieldPositioner( this, getFields() ) );
        }
    }

    protected abstract boolean isFixedCurrencySupported();

    protected void rendererPreInit() throws ReportException
    {
    }

    protected abstract void rendererInit() throws ReportException;

    protected abstract void rendererFinish() throws ReportException;

    /**
     * Translates labels with the language bundle for this report and mirrors the layout for
     * right-to-left locales; without a bundle nothing changes.
     */
    private void translateMultiLanguageLabels() throws ReportException
    {
        Translations translations = getTranslations();
        ResourceBundle bundle = Utils.getLanguageResourceBundle( this );
        if( bundle == null )
        {
            return;
        }
        boolean useParagraph = translations == null ? false : translations.isUseParagraph();
        new Translator( getEngine() ).translate( bundle, useParagraph );
        mirrorLayout( bundle );
    }

    /**
     * Mirrors the layout horizontally if the locale of the bundle is right to left.
     * 
     * @param bundle the language resources
     * @throws ReportException if an error occurs
     */
    private final void mirrorLayout( ResourceBundle bundle ) throws ReportException
    {
        isRTL = ComponentOrientation.getOrientation( bundle.getLocale() ) == ComponentOrientation.RIGHT_TO_LEFT;
        if( !isRTL )
        {
            return;
        }
        ReportProperties rp = getReportProperties();
        ArrayList allSections = getSections();
        int size = allSections.size();
        for( int i = 0; i < size; i++ )
        {
            Section section = (Section)allSections.get( i );
            int width;
            // Multi-column sections mirror within the label width, others within the paper width
            // minus margins.
            if( isMultiColumnRegion( (Area)section.getParent() ) )
            {
                width = this.labelWidth;
            }
            else
            {
                width = rp.getPaperWidth() - rp.getMarginLeft() - rp.getMarginRight();
            }
            ElementList elementList = section.getElementList();
            int elementCount = elementList.size();
            for( int j = 0; j < elementCount; j++ )
            {
                Element element = elementList.elementAt( j );
                switch( element.type )
                {
                    case 37:
                    case 38:
                    {
                        // Lines and boxes swap their ends: width 10000, x 1000 and x2 3000 become
                        // x 7000 and x2 9000.
                        AbstractLineElement line = (AbstractLineElement)element;
                        int x2 = line.getX2();
                        line.setX2( width - line.x );
                        line.x = width - x2;
                        break;
                    }
                    default:
                        // Other elements keep their width: width 10000, x 1000 and element width
                        // 2000 give x 7000.
                        element.x = width - element.x - element.getWidth();
                        break;
                }
                switch( element.type )
                {
                    case 35:
                    {
                        Text text = (Text)element;
                        for( int k = 0; k < text.getParagraphCount(); k++ )
                        {
                            Paragraph paragraph = text.getParagraph( k );
                            // Text paragraphs mirror their alignment as value type 11.
                            paragraph.setHorAlign( mirrorAlign( paragraph.getHorAlign(), 11 ) );
                        }
                        break;
                    }
                    case 36:
                    {
                        FieldElement fieldElement = (FieldElement)element;
                        fieldElement.setHorAlign( mirrorAlign( fieldElement.getHorAlign(), fieldElement.getField().getValueType() ) );
                        break;
                    }
                    case 39:
                    {
                        Subreport sub = (Subreport)element;
                        // The subreport's renderer gets the element width as paper width and zero
                        // margins before it mirrors its own layout.
                        RendererBase renderer = sub.getEngine().renderer;
                        renderer.getReportProperties().setPaperWidth( sub.getWidth() );
                        renderer.getReportProperties().setMarginLeft( 0 );
                        renderer.getReportProperties().setMarginRight( 0 );
                        renderer.mirrorLayout( bundle );
                        break;
                    }
                }
            }
        }
        // Margins are swapped only after all elements have been moved.
        int marginLeft = rp.getMarginLeft();
        rp.setMarginLeft( rp.getMarginRight() );
        rp.setMarginRight( marginLeft );
    }

    /**
     * For value type 11, alignments 0 and 1 become 3 and 3 becomes 1; every other alignment and
     * value type stays as it is.
     */
    private int mirrorAlign( int align, int valueType )
    {
        if( valueType == 11 )
        {
            switch( align )
            {
                case 0:
                case 1:
                    return 3;
                case 3:
                    return 1;
            }
        }
        return align;
    }

    protected boolean isRTL()
    {
        return isRTL;
    }

    boolean getVisible( Region region )
    {
        // Drill-down engines apply the drill-down suppression instead of the normal one.
        if( getEngine().isDrillDownEngine() )
        {
            return !region.getSuppressOnDrillDown( this );
        }
        return !region.getSuppress( this );
    }

    /**
     * Counts only suppress flags without a formula; the area or any one of its sections suppressed
     * that way hides the area.
     */
    boolean getDrillDownVisible( Area area )
    {
        boolean suppressed = area.isSuppress() && area.getSuppressFormula() == null;
        Section[] areaSections = area.sections;
        for( int i = 0; i < areaSections.length; i++ )
        {
            suppressed |= areaSections[i].isSuppress() && areaSections[i].getSuppressFormula() == null;
        }
        return !suppressed;
    }

    /**
     * Finish the renderer and all sub renderers and release the data.
     */
    final void executeFinish() throws ReportException
    {
        try
        {
            // Only the main renderer or a sub renderer that has started is finished.
            if( id == 0 || isStarted() )
            {
                if( subReports != null )
                {
                    for( int i = 0; i < subReports.size(); i++ )
                    {
                        RendererBase rdx = subReports.get( i );
                        rdx.executeFinish();
                    }
                }

                rendererFinish();
                try
                {
                    if( dataProvider.getRowSource() != null )
                    {
                        Engine engine = getEngine();
                        // if -1, then this is the main Report
                        int count = dataProvider.getRowSource().getRowCount();
                        // An engine row count of -1 means no count yet, so the first renderer sets
                        // it and later ones add to it.
                        if( engine.rowCount == -1 )
                        {
                            engine.rowCount = count;
                        }
                        else
                        {
                            engine.rowCount += count;
                        }
                    }
                }
                catch( NullPointerException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        finally
        {
            // Runs even when finishing fails, so rows, subreports and the connection are released.
            subReports = null;
            dataProvider.setRowSource( null );
            dataProvider.setOriginalRowSource( null );
            Database.freeDbConnection( getDbTables() );
            getDbTables().setDatabaseColumns( null );
        }
    }

    /**
     * A formula counts as dynamic when evaluated after reading begins (evaluation time above 0);
     * errors or null count as not dynamic.
     */
    private final boolean isDynamicFormula( FormulaField ff )
    {
        try
        {
            return ff != null && ff.getEvaluateTimeReal( true ) > 0;
        }
        catch( ReportException ex )
        {
            return false;
        }
    }

    /**
     * Sums the visible page footer sections; an underlay section adds nothing to the running sum
     * but can push the result down. Sections of 300, an underlay of 500, then 200: the underlay
     * reaches 800 and the sum is 500, so the height is 800.
     */
    private final void calcPageFooterHeight()
    {

        pageFooterHeight = 0;
        dynamicPageFooterHeight = false;
        if( pageFooter != null )
        {
            Area model = pageFooter.getModel();
            model.resetPropertyFormulaCache();
            if( isDynamicFormula( model.suppressFormula ) )
                dynamicPageFooterHeight = true;
            if( getVisible( model ) )
            {
                int height = 0;
                for( int i = 0; i < pageFooter.getSectionCount(); i++ )
                {
                    SectionState sectionState = pageFooter.getSection( i );
                    Section sec = sectionState.getModel();
                    if( isDynamicFormula( sec.suppressFormula ) || isDynamicFormula( sec.getUnderlayFollowFormula() ) )
                        dynamicPageFooterHeight = true;
                    if( getVisible( sec ) )
                    {
                        if( sectionState.evalUnderlayFollow() )
                        {
                            height = Math.max( height, pageFooterHeight + sec.getHeight() );
                        }
                        else
                        {
                            pageFooterHeight += sec.getHeight();
                        }
                    }
                }
                pageFooterHeight = Math.max( pageFooterHeight, height );
            }
        }

        int headerHeight;

        // A single-page main report has no page limit, so the body height starts from
        // Integer.MAX_VALUE.
        if( (getHasSinglePage() && isMain()) )
        {
            headerHeight = Integer.MAX_VALUE;
        }
        else
        {
            ReportProperties rp = getReportProperties();
            headerHeight = rp.getPaperHeight() - rp.getMarginTop() - rp.getMarginBottom();
        }
        printHeight_withoutFooter = headerHeight - pageFooterHeight;
    }

    /**
     * Derives print, label and column widths from the report properties.
     */
    private final void calcPageWidth()
    {
        printWidth = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
        labelWidth = getReportProperties().labelWidth;
        columnWidth = labelWidth + getReportProperties().horizontal;
        if( columnWidth <= 0 )
        {
            columnWidth = printWidth;
        }
    }

    protected abstract void finishPageImpl( boolean keepPaper ) throws ReportException;

    /**
     * finish the current page: write the page footer and hand the page to the
     * renderer implementation.
     * 
     * @param keepPaper false if the renderer is finished with this page
     * @param andNext true if the next page should be created
     * @throws ReportException if an error occurs
     */
    private final void finishPage( boolean keepPaper, boolean andNext ) throws ReportException, RestoreSavePointException
    {
        // Finishing the same page twice is an error.
        if( pageFinish )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.PageAlreadyFinished );
        }

        // just for the main renderer
        if( isMain() )
        {
            EngineStatus engineStatus = getEngine().getStatus();
            int errorCount = engineStatus.getErrorCount();
            // Exceeding the error limit stops the main report with the last error as cause.
            if( errorCount > MAX_ERROR_COUNT_ALLOWED )
            {
                EngineError engineError = engineStatus.getError( errorCount - 1 );

                ReportException ex = ReportExceptionFactory.createReportException( ErrorCode.MaxError, MAX_ERROR_COUNT_ALLOWED, engineError.getMessage() );
                ex.setCause( engineError.getCause() );
                throw ex;
            }

        }

        RestoreSavePointException pendingRestoreSavePointException = null;

        if( fini )
            pendingRestoreSavePointException = keepGroupTogether();

        eventManager.fireStateChanged( 2 );

        // The footer is evaluated at the row where the last section was finished, then the real
        // row is restored.
        int saveCurrentPos = dataProvider.getRowPosition();

        dataProvider.setRowPosition( rowOfSectionFinish );

        // Multi-column state is closed unless the page footer itself is part of the multi-column
        // region.
        if( !((pageFooter != null) && isMultiColumnRegion( pageFooter.getModel() )) )
            resetMultiColumn();

        // A sub renderer's page is only as high as the content written so far.
        if( !isMain() )
            printHeight_withoutFooter = y_Offset;

        finishMultiSectionLines( false, false );

        if( pageFooter != null )
        {
            // the footer height is calculated on every page
            underlayFollow.reset();
            // The footer height is calculated on every page because suppression may change per
            // page.
            calcPageFooterHeight();

            // When header and footer leave no room the report cannot advance, so rendering stops
            // with PageHF_toLarge.
            if( currentPageHeaderHeight >= printHeight_withoutFooter )
            {
                Object[] args = new Object[] {};
                throw ReportExceptionFactory.createReportException( ErrorCode.PageHF_toLarge, args );
            }

            if( !getHasSinglePage() )
            {
                // The footer goes to the bottom of the body, not directly under the content.
                y_Offset = printHeight_withoutFooter;
            }
            writeAreaHF( pageFooter, pageFooterHeight );
        }
        else
        {
            // Without a page footer, underlay sections of the report header are still stopped.
            stopUnderlayFollow( reportHeader );
        }

        // a watermark invokes here
        if( LicenseKeyChecker.getInstance().getWaterMark() != null && isMain() )
        {
            writeWaterMarkAfterPage( outPage );
        }

        // Subclass output for the finished page is produced here.
        finishPageImpl( keepPaper );

        // reset the position.
        dataProvider.setRowPosition( saveCurrentPos );

        // keepPaper false marks the renderer finished with this page.
        if( !keepPaper )
            setFinished( true );

        if( !isMain() && keepPaper )
        {
            // Handover for sub renderers: the parent counts a detail, is woken in writeSubReport,
            // and this thread waits until the parent asks for the next page or stopRenderer wakes
            // it.
            synchronized( this )
            {
                // detailsWritten will had to set to ensure correct keepTogether
                // calc
                ((RendererBase)getParent()).detailsWritten++;
                notify();
                try
                {
                    this.wait();
                }
                catch( InterruptedException e )
                {
                }
            }
        }

        // The engine's page count follows each finished page.
        getEngine().documentPageCount = currentPage;

        pageFinish = true;

        // The next page is opened before a pending rollback is thrown, so the rewritten rows land
        // on it.
        if( andNext )
            createNewPage();

        if( pendingRestoreSavePointException != null )
        {
            // we need this exception to repeat on a higher level
            // this happens if a group footer was written before finishPage()
            // and keep together causes a rollback
            throw pendingRestoreSavePointException;
        }
    }

    /**
     * move to the next column or page.
     * 
     * @param allowMoveColumn true if a move to the next column is allowed
     * @param checkNextRow true if the next row should be checked
     * @see #finishPage
     */
    private final void nextColumn( boolean allowMoveColumn, boolean checkNextRow ) throws ReportException, RestoreSavePointException
    {
        nextColumn( true, true, allowMoveColumn, checkNextRow );
    }

    /**
     * Moves to the next column or page. A column move needs allowMoveColumn; with checkNextRow it
     * also needs down-then-across order and a row that has content (y different from the row
     * start).
     */
    private final void nextColumn( boolean keepPaper, boolean andNext, boolean allowMoveColumn, boolean checkNextRow ) throws ReportException, RestoreSavePointException
    {
        if( allowMoveColumn && (!checkNextRow || !getReportProperties().acrossThenDown) && !(checkNextRow && y_OffsetCurrentRow == y_Offset) )
        {
            // multi column
            currentColumnOffset += columnWidth;
            // Wrap check: print width 10000, column 3500 and label 3000: x 0 gives 6500 and x 3500
            // gives 10000, both fitting; x 7000 gives 13500 and wraps.
            if( x_Offset + columnWidth + labelWidth > printWidth )
            {
                if( getReportProperties().acrossThenDown )
                {
                    // Across then down: the next row starts below the deepest column of the
                    // current row.
                    y_OffsetNextRow = Math.max( y_OffsetNextRow, y_Offset );
                    y_Offset = y_OffsetCurrentRow = y_OffsetNextRow;
                    currentColumnOffset = 0;

                    // The page ends when the new row starts below the body.
                    boolean newpage = y_Offset > printHeight_withoutFooter;
                    finishMultiSectionLines( true, newpage );
                    // In hierarchical mode x includes the current group's indentation.
                    if( hasHierarchicalGrouping ) // for drilldown mode!
                    {
                        setCurrentX_Offset();
                    }
                    else
                    {
                        x_Offset = 0;
                    }

                    if( newpage )
                    {
                        // last column
                        finishPage( keepPaper, andNext );
                    }
                }
                else
                {
                    // last column
                    finishMultiSectionLines( true, true );
                    // Down then across: the last column is full, so the page ends.
                    finishPage( keepPaper, andNext );
                }
            }
            else
            {
                // on next column
                finishMultiSectionLines( true, false );
                // Next column: y returns to the top of the current row and the row's deepest
                // bottom is remembered.
                x_Offset += columnWidth;
                y_OffsetNextRow = Math.max( y_OffsetNextRow, y_Offset );
                y_Offset = y_OffsetCurrentRow;
            }
        }
        else
        {
            // normal next page
            if( isAfterReportHeader )
            {
                // Normal page break: a page header still owed after the report header is written
                // first.
                writePageHeader();
            }

            // Without column moves, running lines are finished as for a new page.
            if( !allowMoveColumn )
                finishMultiSectionLines( true, true );

            y_OffsetNextRow = Math.max( y_OffsetNextRow, y_Offset );
            finishPage( keepPaper, andNext );

            // The next page starts at the current group's indentation.
            if( hasHierarchicalGrouping ) // for drilldown mode!
                setCurrentX_Offset();
        }
    }

    /**
     * Hook called when a multi-column row starts or is restored; the default does nothing.
     */
    protected void startMultiColumnHook( int columnWidth, int labelWidth, int printWidth )
    {
    }

    /**
     * Hook called when multi-column state is left for a single-column area; the default does
     * nothing.
     */
    protected void endMultiColumnHook()
    {
    }

    /**
     * Checks all keep together attributes of the groups and the current area. If
     * a group or the area must be kept together then a rollback is made.
     * 
     * @return the exception for the rollback or null if no rollback was made
     * @throws ReportException if an error occurs
     */
    private RestoreSavePointException keepGroupTogether() throws ReportException
    {
        // test groups
        for( int g = getHasPageAreaPair() ? 2 : 1; g < getAreaPairs().length - 1; g++ )
        {
            // Groups start after the static pairs and exclude the last pair.
            Group groupModel = getAreaPairs()[g];
            RendererSavePoint rp = groupStartPoints[g];
            if( rp.isValid && groupModel.getField() != null && groupModel.headerLink != null )
            {
                boolean keepGroupTogether = needKeepGroupTogether( groupModel, g );

                // First rule: details were written before the group started, it did not start at
                // the top, and it started on this page.
                if( keepGroupTogether && rp.savedDetailsWritten > 0 && !rp.savedIsOnTopOfPage && rp.savedCurrentPage == currentPage )
                {
                    return rollbackGroup( g );
                }
                else if( keepGroupTogether && rp.headerWritten && !rp.savedIsOnTopOfPage && detailsWritten == 0 && rp.savedCurrentPage == currentPage )
                {
                    return rollbackGroup( g );
                }
            }
        }

        // test for keep together of the area
        if( areaKeepTogether )
        {
            // Area keep-together rewinds to the area start and signals it with area number 0,
            // which writeArea catches.
            areaKeepTogether = false;
            restoreSavePoint( areaStartPoint );
            return new RestoreSavePointException( 0 );
        }

        return null;
    }

    /**
     * Draws the pieces of running lines up to the current page or row end and sets where they
     * continue; bottom is the row start for a column move on the same page, otherwise -1.
     */
    private void finishMultiSectionLines( boolean isMultiColumnRegion, boolean newpage ) throws ReportException
    {
        int bottom = isMultiColumnRegion && !newpage ? y_OffsetCurrentRow : -1;

        for( SectionState sectionState : sections )
        {
            Section section = sectionState.getModel();
            // Sections of type 26 are skipped.
            if( section.type == 26 )
                continue;
            // Only lines in sections matching the requested region kind, single or multi column,
            // are handled.
            if( isMultiColumnRegion == isMultiColumnRegion( section ) )
            {
                Iterator iter = paintLater.getIterator( section );
                while( iter.hasNext() )
                {
                    PaintLaterState pl = (PaintLaterState)iter.next();
                    AbstractLineElement line = pl.getElement();

                    // A line that extends to the section bottom and has no start yet only gets its
                    // start set.
                    if( line.isExtendToBottomOfSectionWhenPrinting() && pl.getLastY() < 0 )
                    {
                        pl.setLastY( bottom );
                        continue;
                    }
                    if( pl.fromHighLevelToLow() )
                    {
                        // A line ending before its start on this page draws to the body bottom,
                        // unless its section already had its last instance.
                        if( pl.getLastY2() < pl.getLastY() )
                        {
                            if( sectionState.isWasLastInstance() )
                                continue;
                            pl.setLastY2( printHeight_withoutFooter );
                        }
                        writePaintLater( pl, line.x, pl.getLastY(), line.getX2(), pl.getLastY2(), line );
                    }
                    else
                    {
                        // Lines without a lower end on this page run to the body bottom.
                        writePaintLater( pl, line.x, pl.getLastY(), line.getX2(), printHeight_withoutFooter, line );
                    }
                    // Lines from type-25 sections end here; others continue on the next page from
                    // the new bottom.
                    if( line.parentSection.type == 25 )
                    {
                        iter.remove();
                    }
                    else
                    {
                        // Lines of type-28 sections restart at y 0 on the new page when that
                        // compatibility flag is set.
                        if( msoFromReportHeaderThroughPageHeader && bottom == -1 && line.parentSection.type == 28 )
                        {
                            pl.setLastY( 0 );
                        }
                        else
                        {
                            pl.setLastY( bottom );
                        }
                        pl.setLastY2( -1 );
                    }
                }
            }
        }
    }

    /**
     * Rewinds to the group's save point and invalidates it and every deeper group's save point.
     */
    private RestoreSavePointException rollbackGroup( int group ) throws ReportException
    {
        RestoreSavePointException pendingRestoreSavePointException = new RestoreSavePointException( group );

        RendererSavePoint rsp = groupStartPoints[group];
        restoreSavePoint( rsp );

        // all groups below the rollback group becomes invalid
        for( int ii = group; ii < getAreaPairs().length - 1; ii++ )
        {
            if( groupStartPoints[ii].isValid )
            {
                groupStartPoints[ii].isValid = false;
                // -100 keeps the group tree position from pointing at a real node.
                groupStartPoints[ii].savedGroupTreeWritePosition = -100;// make it invalid
            }
        }
        // The footer flag could stay set after an interrupted footer, so it is cleared.
        inGroupFooterWithRepeatedHeader = false;

        return pendingRestoreSavePointException;
    }

    /**
     * Hook for starting page output in the subclass; the default does nothing.
     */
    protected void createPageImpl() throws ReportException
    {
    }

    /**
     * Starts a new page and resets the position to x, y = 0.
     * 
     * @see #getSavePointInstance()
     */
    private final void createNewPageStart() throws ReportException, PageLimitException, RestoreSavePointException
    {

        // clear the underlay follow points from previous page
        underlayFollow.reset();
        // clear Page MemoryStream
        outPage.reset();
        newPage = false;
        pageFinish = false;
        outSec.reset();
        // align left as first column
        x_Offset = y_Offset = 0;

        currentColumnOffset = 0;
        // -1 marks that no multi-column row has started.
        y_OffsetCurrentRow = -1;
        y_OffsetNextRow = -1;

        if( isMain() )
        {
            // A main renderer over its page limit writes one extra page with a notice and stops
            // through PageLimitException, which run catches.
            if( stopEngineAt != 0 && currentPage >= stopEngineAt )
            {
                currentPage++;
                // start new page
                createPageImpl();

                // finish this page with page limit exceed message
                writeAreaHF( createPageLimitArea(), printHeight_withoutFooter + pageFooterHeight );
                finishPage( false, false );
                // exit with PageLimitException
                throw new PageLimitException( ErrorCode.CancledByUser, Integer.valueOf( currentPage ) );
            }
        }
        else
        {
            // A stopped sub renderer ends its run the same way.
            if( abort )
                throw new PageLimitException( "", 0 );
        }

        // The reset uses the page number before the increment below.
        if( resetPageNumber )
            resetPageNumber( currentPage );

        // Remembered values of every area pair are cleared per page.
        for( AreaPairState areaPairState : areaPairStates )
        {
            areaPairState.resetLastValues();
        }

        currentPage++;

        // update page header and footer height in the actual page
        calcPageFooterHeight();

        createPageImpl();

        // a watermark invokes here
        if( LicenseKeyChecker.getInstance().getWaterMark() != null && isMain() )
        {
            writeWaterMarkBeforePage( outPage );
        }
    }

    /**
     * Restarts page numbering after page counterZero and fixes pending total-page entries: with
     * counterZero 10 and pageOffset 3, entries on pages up to 10 get a total of 7, later ones an
     * offset of 10.
     */
    private void resetPageNumber( int counterZero )
    {
        if( getTotalPageElements() != null )
        {
            int restToPageCount = counterZero - pageOffset;
            // update TotalPageElement Output.
            for( int j = 0; j < getTotalPageElements().size(); j++ )
            {
                TotalPageException tpe = (TotalPageException)getTotalPageElements().elementAt( j );
                if( tpe.totalPageCount == -1 )
                {
                    if( tpe.getPage() <= counterZero )
                    {
                        // page before the reset
                        tpe.totalPageCount = restToPageCount;
                    }
                    else
                    {
                        tpe.setPageOffset( counterZero );
                    }
                }
            }
        }
        pageOffset = counterZero;
        resetPageNumber = false;
    }

    /**
     * Writes the report header with the page header held back, and optionally hides the page
     * footer inside it.
     */
    private final void writeReportHeader() throws ReportException, RestoreSavePointException
    {

        // if we suppress the page footer inside the report header set
        // it to NULL now.
        int lastY_Offset = printHeight_withoutFooter;
        AreaState temp = pageFooter;

        if( getReportProperties().hidePageFooterInsideReportHeader )
        {
            pageFooter = null;
            // Hidden footer: its height goes back to the body.
            printHeight_withoutFooter += pageFooterHeight;
        }

        AreaState tempPageHeaderArea = pageHeader;
        pageHeader = null;
        // With pageHeader null during the report header, nothing written there can emit the page
        // header.
        writeArea( reportHeader );
        pageHeader = tempPageHeaderArea;

        try
        {
            // A page break requested in the report header finishes the page while
            // isAfterReportHeader is still false.
            if( newPage && !getHasSinglePage() && y_Offset > currentPageHeaderHeight && !pageFinish )
            {
                nextColumn( false, false );
                return;
            }
        }
        finally
        {
            // The finally block restores the page footer and its height in both exits.
            pageFooter = temp;
            // restore original pageFooter/pageFooterHeight
            calcPageFooterHeight();
        }

        // report header is now printed
        isAfterReportHeader = true;

        // Only the first page restores the body height saved before the footer was hidden.
        if( currentPage > 1 )
            return;

        printHeight_withoutFooter = lastY_Offset;
    }

    /**
     * The page header waits until something visible or page breaking follows the report header;
     * invisible sections up to then are remembered and placed after the header later.
     */
    private void checkIfAfterReportHeader( AreaState area, boolean visible ) throws ReportException, RestoreSavePointException
    {
        if( !isAfterReportHeader )
            return;
        if( visible || newPage )
        {
            for( int sectionNo = 0; sectionNo < area.getSectionCount(); sectionNo++ )
            {

                SectionState sectionState = area.getSection( sectionNo );
                if( getVisible( sectionState.getModel() ) || sectionState.evalNewPageBefore() || sectionState.evalNewPageAfter() )
                {
                    writePageHeader();
                    return;
                }
            }
        }
        saveInVisisbleSectionsBeforePageHeader( area );
    }

    /**
     * Remembers every section of a skipped area so writePageHeader can move it below the header.
     */
    private void saveInVisisbleSectionsBeforePageHeader( AreaState area )
    {
        if( inVisibleSectionBeforePageHeader == null )
        {
            inVisibleSectionBeforePageHeader = new ArrayList<>();
        }
        for( int sectionNo = 0; sectionNo < area.getSectionCount(); sectionNo++ )
        {
            SectionState sectionState = area.getSection( sectionNo );
            inVisibleSectionBeforePageHeader.add( sectionState );
        }
    }

    /**
     * write the page header and the repeated group headers to the page
     * 
     * @throws ReportException if an error occurs
     */
    private final void writePageHeader() throws ReportException, RestoreSavePointException
    {

        int lastPageHeaderHeight = y_Offset;

        // The flag is read into a local and cleared so the header is written once; the local tells
        // writeRepeatGroupHeaders not to repeat right after the report header.
        boolean isAfterReportHeader = this.isAfterReportHeader;
        this.isAfterReportHeader = false;
        if( pageHeader != null )
        {
            writeAreaHF( pageHeader, printHeight_withoutFooter - y_Offset );
        }
        currentPageHeaderHeight = y_Offset - lastPageHeaderHeight;
        // Details are counted per page for keep-together rules.
        detailsWritten = 0;

        writeRepeatGroupHeaders( numberOfStaticGroups, currentSectionLevel, isAfterReportHeader );

        // update paintLaters that are before page header to the current offset
        ArrayList sections = getSections();
        for( int i = 0; i < sections.size(); i++ )
        {
            Section sec = (Section)sections.get( i );
            Iterator iter = paintLater.getIterator( sec );
            while( iter.hasNext() )
            {
                PaintLaterState p = (PaintLaterState)iter.next();
                // Running lines without a start on this page begin under the header.
                if( p.getLastY() < 0 )
                {
                    p.setLastY( y_Offset );
                }
            }
        }
        resetFields( fmFields, 0 );
        // Recomputed so the height includes the repeated group headers.
        currentPageHeaderHeight = y_Offset - lastPageHeaderHeight;

        if( inVisibleSectionBeforePageHeader != null )
        {
            for( int i = 0; i < inVisibleSectionBeforePageHeader.size(); i++ )
            {
                SectionState ss = inVisibleSectionBeforePageHeader.get( i );
                Section sec = ss.getModel();
                // Remembered sections are moved to the end of the header and their pending lines
                // flushed there.
                sec.y = y_Offset;

                if( sec.type != 26 )
                {
                    handlePaintLaiter( ss, 0, false );
                    paintLater.clear( ss );
                }
                Iterator iter = paintLater.getIterator();
                while( iter.hasNext() )
                {
                    PaintLaterState p = (PaintLaterState)iter.next();
                    if( p.getElement().getParent() == sec && p.getLastY() < y_Offset )
                    {
                        p.setLastY( y_Offset );
                    }
                }
            }
            inVisibleSectionBeforePageHeader.clear();
        }
        this.isAfterReportHeader = false;
        // Event 1 tells listeners in writeArea that a new page's header is written.
        eventManager.fireStateChanged( 1 );
    }

    /**
     * Starts a page and writes the report header on page 1, the page header on later pages.
     */
    private final void createNewPage() throws ReportException, RestoreSavePointException
    {
        createNewPageStart();

        // Print the report header first, then the page header
        if( currentPage == 1 )
        {
            writeReportHeader();
        }
        else
        {
            writePageHeader();
        }
    }

    protected void setPages( PagesList newPages )
    {
        pages = newPages;
    }

    protected PagesList getPages()
    {
        return pages;
    }

    protected void addPage( MemoryStream newPage, int newPageHeight ) throws ReportException
    {
        addPage( newPage.toByteArray(), newPageHeight );
    }

    /**
     * Records the page height; a main renderer also reports progress as row position over row
     * count and adds the page under the engine lock, waking page readers.
     */
    protected void addPage( byte[] newPage, int newPageHeight ) throws ReportException
    {
        pagesHeight.addElement( newPageHeight );
        if( isMain() )
        {
            statistics.updateProgress( EngineState.RENDERING, ((float)getDataProvider().getRowPosition()) / getDataProvider().getRowCount() );
            synchronized( getEngine() )
            {
                pages.addPage( newPage );
                getEngine().notify();
            }
        }
        else
        {
            pages.addPage( newPage );
        }

        // Gives other threads, such as page readers, a chance to run after each page.
        Thread.yield();
    }

    /**
     * @param pageIndex page to get (starting with 1)
     * @return the specified page
     */
    protected byte[] getPage( int pageIndex )
    {
        return pages.getPageData( pageIndex );
    }

    protected void setPage( int pageIndex, byte[] data )
    {
        pages.setPageData( data, pageIndex );
    }

    protected void setPage( int pageIndex, MemoryStream ms )
    {
        setPage( pageIndex, ms.toByteArray() );
    }

    /**
     * paged counted from 1 to N. so use pageCount instead of last
     * 
     * @return the Count of added pages plus one
     */
    protected int pageCount()
    {
        return pages.getPageCount() + 1;
    }

    /**
     * Font data of sub renderers goes to the main pages list.
     */
    protected void addFontData( MemoryStream fontBuffer )
    {
        if( isMain() )
            pages.addFontData( fontBuffer.toByteArray() );
        else
            parent.pages.addFontData( fontBuffer.toByteArray() );
    }

    protected void setFontData( MemoryStream fontData, int fontId )
    {
        if( isMain() )
            pages.setFontData( fontData.toByteArray(), fontId );
        else
            parent.pages.setFontData( fontData.toByteArray(), fontId );
    }

    /**
     * Rolls back a section that will be written again: element state, page number reset,
     * total-page entries, formula variables, paint-later state and group tree growth; with
     * shrinkAble false only the subclass hook runs.
     */
    private void resetSection( SectionState ss, boolean shrinkAble ) throws ReportException
    {
        if( shrinkAble )
        {
            Section sec = ss.getModel();
            sec.reset( this, ss );

            resetPageNumber = lastResetPageNumber;
            if( getTotalPageElements() != null && lastTotalPageElementCount != -1 )
                getTotalPageElements().setSize( lastTotalPageElementCount );

            getFormula().restoreVars( sectionSavePoint.formulaVariables );
            paintLater.restoreSavePoint( sectionSavePoint );
            resetFields( fmFields, 0 );

            if( groupTree.getValidSize() > sectionSavedGroupTreeValidSize )
                groupTree.setValidSize( sectionSavedGroupTreeValidSize );
        }
        resetSectionImpl( ss, shrinkAble );
    }

    /**
     * Hook for subclass section rollback; the default does nothing.
     */
    protected void resetSectionImpl( SectionState ss, boolean canShrink ) throws ReportException
    {
    }

    /**
     * Writes an area with a fixed maximum height, for example the page header or
     * page footer.
     */
    private final void writeAreaHF( AreaState pageHeaderState, int maxHight ) throws ReportException, RestoreSavePointException
    {

        Area pageHeaderModel = pageHeaderState.getModel();

        // update the header field for each page header
        resetFields( fmFields, 0 );

        pageHeaderModel.resetPropertyFormulaCache();
        // In hierarchical mode areas of type 5, 6 and 2 start at the group indentation, others at
        // x 0.
        if( hasHierarchicalGrouping )
        {
            int type = pageHeaderModel.getType();
            if( type == 5 || type == 6 || type == 2 )
            {
                setCurrentX_Offset();
            }
            else
            {
                x_Offset = 0;
            }
        }

        if( getVisible( pageHeaderModel ) )
        {
            stopUnderlayFollow( pageHeaderState );

            boolean isMultiColumnFooter = isMultiColumnRegion( pageHeaderModel );
            int areaStart = y_Offset;
            int maxAreaHeight = maxHight;

            boolean restoreMultiColumn = false;
            boolean isLabel = false;

            if( !isMultiColumnFooter )
            {
                restoreMultiColumn = resetMultiColumn();

            }
            else
            {

                // Labels cap the area at the label height below the current y.
                isLabel = isEtikette();
                if( isLabel )
                {
                    // update the max height of area if it is an etikette
                    maxAreaHeight = y_Offset + getReportProperties().labelHeight;
                }
            }

            int tempY_Offset = y_Offset;
            int pageNumber = currentPage;
            areaKeepTogether = false; // Reset flag for new area

            // A single-section area passes its bottom-of-page flag to that section.
            if( pageHeaderModel.sections.length == 1 )
            {
                pageHeaderModel.sections[0].setAtBottomOfPage( pageHeaderState.evalAtBottomOfPage() );
            }

            for( int i = 0; i < pageHeaderState.getSectionCount(); i++ )
            {
                SectionState currentSectionState = pageHeaderState.getSection( i );

                Section currentSection = currentSectionState.getModel();
                currentSection.x = x_Offset;
                currentSection.y = y_Offset;

                if( getVisible( currentSection ) )
                {
                    int maxSecHeight;
                    // Section height limits: type 25 with underlay may also use the footer height;
                    // without underlay it falls through to the default, e.g. limit 2000, area
                    // start 500 and y 900 give 1600; type 26 is limited to its own height.
                    switch( currentSection.type )
                    {
                        case 25:
                        if( currentSectionState.evalUnderlayFollow() )
                        {
                            maxSecHeight = maxHight + pageFooterHeight + (areaStart - y_Offset);
                            break;
                        }
                        default:
                        maxSecHeight = maxHight + (areaStart - y_Offset);
                        break;
                        case 26:
                        maxSecHeight = currentSection.getHeight();
                        break;
                    }

                    int realSecHeight = writeSection( currentSectionState, maxSecHeight, 0, isMultiColumnFooter, isLabel );

                    // underlayFollow set section height to 0
                    y_Offset = y_Offset + realSecHeight;
                    writeSectionFinish( currentSection );
                }
                else
                {

                    // update total page count
                    handleSuppressSection( currentSectionState );
                }
                paintLater.clear( currentSectionState );
            }
            // After content or a page change, labels take their full height and multi-column
            // regions add the vertical gap.
            if( y_Offset != tempY_Offset || currentPage != pageNumber )
            {
                if( isLabel )
                    y_Offset = maxAreaHeight;
                if( isMultiColumnFooter )
                {

                    y_Offset += getReportProperties().vertikal;
                    if( getReportProperties().acrossThenDown )
                    {
                        nextColumn( isMultiColumnFooter, false );
                    }
                }
            }
            else
            {
                // Nothing written: the interrupted multi-column state is restored.
                if( restoreMultiColumn )
                    restoreMultiColumn();
            }
        }
        else
        {
            // update total page count and flags for hierarch mode
            handleSuppressArea( pageHeaderState, true );

        }

        // A page number reset is raised even when the area is suppressed.
        if( pageHeaderState.evalResetPageNumber() )
        {
            resetPageNumber = true;
        }
    }

    boolean getAllowFieldClipping( AbstractValueElement valueElement )
    {
        return ValuePropertiesUtils.evalAllowFieldClipping( valueElement );
    }

    /**
     * This method must returns true if the report is printed on a single page
     * without page breaks.
     * 
     * @return true if this engine can print on one page
     */
    protected boolean getHasSinglePage()
    {
        return false;
    }

    /**
     * Moves the section to the bottom of the page if it has the flag at bottom
     * of page, and finishes the section.
     * 
     * @param currentSectionState the section
     * @param sectionHeight the height of the section
     * @param renderedSectionYIndex the already rendered height of the section
     * @param isMultiColumn true if multi column region
     * @param isLabel true if it is a label
     * @throws ReportException if an error occurs
     */
    private final void printAtBottomOfPage( SectionState currentSectionState, int sectionHeight, int renderedSectionYIndex, boolean isMultiColumn, boolean isLabel ) throws ReportException
    {

        Section currentSection = currentSectionState.getModel();
        if( currentSectionState.evalAtBottomOfPage() && !getHasSinglePage() && sectionHeight > 0 && renderedSectionYIndex == 0 )
        {
            resetSection( currentSectionState, true );

            y_Offset = printHeight_withoutFooter - sectionHeight;
            currentSection.y = y_Offset;
            currentSection.x = x_Offset;
            // One unit of extra height lets the rewrite fit the exact room.
            y_Offset += writeSection( currentSectionState, sectionHeight + 1, renderedSectionYIndex, isMultiColumn, isLabel );
            writeSectionFinish( currentSection );
        }
        else
            writeSectionFinish( currentSection );

    }

    /**
     * Returns the current column of this region
     * 
     * @return <tt>int</tt> which represents the current column of this region
     */
    final int getCurrentColumn()
    {
        return currentColumnOffset / columnWidth;
    }

    /**
     * Only mailing labels have multi-column regions: type 34 always, types 31 and 32 only when
     * groups are formatted with multiple columns.
     */
    final boolean isMultiColumnRegion( Region region )
    {
        if( !isMailingLabel )
            return false;
        if( region.type == 34 )
            return true;
        return (getReportProperties().formatGroupsWithMultipleColumn && (region.type == 31 || region.type == 32));
    }

    /**
     * Leaves an active multi-column row for a single-column area, saving the column state: x goes
     * to column 0 and y to the row's bottom minus the vertical gap, e.g. next row 5200 and gap 200
     * give 5000. Returns whether state was saved.
     */
    private final boolean resetMultiColumn()
    {
        if( y_OffsetCurrentRow != -1 )
        {
            restoreCurrentColumnOffset = currentColumnOffset;
            restoreY_OffsetCurrentRow = y_OffsetCurrentRow;
            restoreY_OffsetNextRow = y_OffsetNextRow;
            restoreY_Offset = y_Offset;
            restoreX_Offset = x_Offset;

            currentColumnOffset = 0;
            if( hasHierarchicalGrouping )
            {
                setCurrentX_Offset();
            }
            else
            {
                x_Offset = 0;
            }
            if( y_OffsetNextRow > 0 )
            {
                y_Offset = y_OffsetNextRow - getReportProperties().vertikal;
            }
            else
            {
                if( y_Offset != y_OffsetCurrentRow )
                {
                    y_Offset -= getReportProperties().vertikal;
                }
            }
            y_OffsetCurrentRow = -1;
            y_OffsetNextRow = -1;

            endMultiColumnHook();

            return true;
        }
        return false;
    }

    /**
     * Restores the saved column state unless it was disabled with -1.
     */
    private final void restoreMultiColumn()
    {
        if( restoreCurrentColumnOffset >= 0 )
        {
            currentColumnOffset = restoreCurrentColumnOffset;
            y_OffsetCurrentRow = restoreY_OffsetCurrentRow;
            y_OffsetNextRow = restoreY_OffsetNextRow;
            y_Offset = restoreY_Offset;
            x_Offset = restoreX_Offset;
            startMultiColumnHook( columnWidth, labelWidth, printWidth );
        }
    }

    /**
     * Labels with a fixed height.
     */
    private final boolean isEtikette()
    {
        return isMailingLabel && getReportProperties().labelHeight > 0;
    }

    /**
     * Moving to a new page helps only when content already sits below the header; for sub
     * renderers the parent's position, label mode and the containing section type are also
     * considered.
     */
    private final boolean isNoEndlessLoopOnNextPage()
    {
        if( isMain() )
        {
            return y_Offset > currentPageHeaderHeight;
        }
        return ((y_Offset > currentPageHeaderHeight || parent.isNoEndlessLoopOnNextPage()) && (!parent.isEtikette()) && // consider
        // ETIQUETTE
        // sections
        (y_Offset > currentPageHeaderHeight || ((Section)subreport.getParent()).getType() != 4));
    }

    /**
     * Hierarchical x is the current group's indentation for this row plus the column offset.
     */
    private void setCurrentX_Offset()
    {
        if( currentGroup != null && hasHierarchicalGrouping && currentGroup.indentationCount != null )
        {
            int startIndex = getDataProvider().getRowPosition() - 1;
            x_Offset = currentGroup.indentationCount[startIndex] + currentColumnOffset;
        }
        else
        {
            x_Offset = currentColumnOffset;
        }
    }

    /**
     * write the area with all its sections at the actual position
     * 
     * @param currentAreaState output area
     * @see #getSavePointInstance()
     * @see #restoreSavePoint(RendererSavePoint)
     */
    private final void writeArea( final AreaState currentAreaState ) throws ReportException, RestoreSavePointException
    {

        final Area currentArea = currentAreaState.getModel();

        // update the Field values for groupwriting
        resetFields( fmFields, 0 );
        // Formula values and cached property results are refreshed for each area instance.
        currentArea.resetPropertyFormulaCache();

        boolean printArea = getVisible( currentArea );

        // A new page before the area is taken only below the header and never for type 25.
        if( currentAreaState.evalNewPageBefore() && (y_Offset > currentPageHeaderHeight) && currentArea.type != 25 )
        {
            newPage = true;
        }

        checkIfAfterReportHeader( currentAreaState, printArea );

        if( hasHierarchicalGrouping )
        {
            int type = currentArea.getType();
            if( type == 5 || type == 6 || type == 2 )
            {
                setCurrentX_Offset();
            }
        }

        // A group header area (type 31) remembers its group tree position.
        if( currentArea.type == 31 && hasGroupTree() )
            newGroupHeaderPosition = groupTreeWritePosition;

        if( printArea )
        {
            stopUnderlayFollow( currentAreaState );

            // is handling with multi column
            boolean isMultiColumnRegion = isMultiColumnRegion( currentArea );

            int tempPrintHeight_withoutFooter = printHeight_withoutFooter;

            boolean isLabel = false;
            boolean restoreMultiColumn = false;

            if( !isMultiColumnRegion )
                restoreMultiColumn = resetMultiColumn();
            else
            {
                isLabel = isEtikette();
                if( isLabel )
                {
                    // create new page before write section
                    tempPrintHeight_withoutFooter = y_Offset + getReportProperties().labelHeight;
                    // A label that no longer fits below the current y moves to the next column or
                    // page first.
                    if( tempPrintHeight_withoutFooter > printHeight_withoutFooter && y_Offset > currentPageHeaderHeight )
                    {
                        if( y_OffsetCurrentRow == -1 )
                            y_OffsetCurrentRow = y_Offset;
                        if( pageFinish )
                        {
                            createNewPage();
                        }
                        else
                            nextColumn( isMultiColumnRegion, true );
                        tempPrintHeight_withoutFooter = y_Offset + getReportProperties().labelHeight;
                    }
                }
            }

            // save current area position
            currentAreaState.start( y_Offset, currentPage );

            // do not test on top of page
            boolean keepTogether = areaKeepTogether = y_Offset > currentPageHeaderHeight && currentArea.getKeepTogether( this );
            // Multi-section areas at the bottom of the page also need the area save point.
            boolean atBottomAndMultiSection = currentAreaState.evalAtBottomOfPage() && currentAreaState.getSectionCount() > 1 && !getHasSinglePage();
            if( areaKeepTogether || atBottomAndMultiSection )
            {
                updateSavePoint( areaStartPoint );
            }

            RendererListener larryBottomOfPage = null;
            if( atBottomAndMultiSection )
            {
                // moves the start point of the area if the area starts on a new page
                larryBottomOfPage = new RendererListener()
                {

                    @Override
                    public void stateChanged( int event )
                    {
                        switch( event )
                        {
                            case 1:
                            updateSavePoint( areaStartPoint );
                            currentAreaState.start( y_Offset, currentPage );
                            eventManager.removeRendererListener( this );
                            break;
                            case 2:
                            if( !currentAreaState.isOnStart( y_Offset, currentPage ) )
                                eventManager.removeRendererListener( this );
                            break;
                        }
                    }
                };
                eventManager.addRendererListener( larryBottomOfPage );
            }

            // Repeats the area after a keep-together rollback or a bottom-of-page move and ends
            // with break after a clean pass.
            while( true )
            {
                try
                {
                    int sectionCount = currentAreaState.getSectionCount();
                    for( int sectionNo = 0; sectionNo < sectionCount; sectionNo++ )
                    {
                        SectionState currentSectionState = currentAreaState.getSection( sectionNo );
                        Section currentSection = currentSectionState.getModel();
                        // Per-section page breaks skip type 25 and the first section of type 28,
                        // and only happen below the header.
                        if( (currentSectionState.evalNewPageBefore() || newPage) && currentSection.type != 25 && (currentSection.type != 28 || sectionNo != 0) &&
                                y_Offset > currentPageHeaderHeight && !pageFinish )
                        {
                            if( getHasSinglePage() )
                            {
                                stopUnderlayFollow( currentAreaState );
                            }
                            else
                                nextColumn( true, false, false, false );
                        }
                        newPage = false;

                        if( getVisible( currentSection ) )
                        {
                            if( pageFinish )
                            {
                                // A page finished by a previous section opens the next one before
                                // writing.
                                createNewPage();
                                if( !isLabel )
                                {
                                    // update max area height to next page
                                    tempPrintHeight_withoutFooter = printHeight_withoutFooter;
                                }
                            }

                            int tempSectionWidth = 0;
                            // In hierarchical mode the section width shrinks by the indentation
                            // and is restored after the section.
                            if( hasHierarchicalGrouping )
                            {
                                if( isMain() )
                                {
                                    tempSectionWidth = currentSection.width;
                                    currentSection.width -= x_Offset;
                                }
                                else
                                {
                                    tempSectionWidth = sub_w;
                                    sub_w -= x_Offset;
                                }
                            }

                            // the already rendered height of the section
                            int renderedSectionYIndex = 0;

                            do
                            {
                                int currentSectionHeight = 0;
                                currentSection.x = x_Offset;
                                currentSection.y = y_Offset;
                                // Nothing is written when y is already past the limit; the
                                // branches below then move on.
                                if( y_Offset <= tempPrintHeight_withoutFooter )
                                {
                                    currentSectionHeight = writeSection( currentSectionState, tempPrintHeight_withoutFooter - y_Offset, renderedSectionYIndex, isMultiColumnRegion, isLabel );

                                    // resize the page footer at runtime if it is dynamic
                                    if( dynamicPageFooterHeight && !isLabel && y_Offset + currentSectionState.getNeededHeight() <= tempPrintHeight_withoutFooter )
                                    {
                                        calcPageFooterHeight();
                                        tempPrintHeight_withoutFooter = printHeight_withoutFooter;
                                    }

                                    // a label can not exceed its height
                                    if( isLabel )
                                    {
                                        // Labels cannot continue, so an unfinished label section
                                        // is reset and clipped to the label height.
                                        if( currentSectionState.isWriteNotFinish() )
                                        {
                                            currentSection.reset( this, currentSectionState );
                                        }
                                        if( currentSectionHeight > tempPrintHeight_withoutFooter - y_Offset )
                                        {
                                            currentSectionState.setNeededHeight( currentSectionHeight = tempPrintHeight_withoutFooter - y_Offset );
                                        }
                                    }
                                }

                                // A section that must be kept together and would split on its
                                // first slice is treated as not fitting.
                                boolean writeNotFinishAndNeedsKeepTogether = currentSectionState.isWriteNotFinish() && renderedSectionYIndex == 0 && currentSection.getKeepTogether( this );

                                // The section fits: y advances; a split section finishes this
                                // slice, drops running lines that end in it and moves on.
                                if( y_Offset + currentSectionState.getNeededHeight() <= tempPrintHeight_withoutFooter && !writeNotFinishAndNeedsKeepTogether )
                                {
                                    y_Offset += currentSectionHeight;
                                    if( currentSectionState.isWriteNotFinish() )
                                    {
                                        writeSectionFinish( currentSection );
                                        Iterator iter = paintLater.getIterator( currentSection );
                                        while( iter.hasNext() )
                                        {
                                            AbstractLineElement line = ((PaintLaterState)iter.next()).getElement();
                                            if( currentSectionHeight > line.getY2() && !line.isExtendToBottomOfSectionWhenPrinting() )
                                            {
                                                iter.remove();
                                            }
                                        }
                                        nextColumn( isMultiColumnRegion, true );
                                        if( !isLabel )
                                        {
                                            tempPrintHeight_withoutFooter = printHeight_withoutFooter;
                                        }
                                    }
                                    else
                                    {
                                        // A finished section may still be moved to the bottom of
                                        // the page.
                                        printAtBottomOfPage( currentSectionState, currentSectionHeight, renderedSectionYIndex, isMultiColumnRegion, isLabel );
                                    }
                                }
                                else if( isNoEndlessLoopOnNextPage() )
                                {
                                    // write the section again on the next page
                                    if( isMultiColumnRegion && y_OffsetCurrentRow == -1 )
                                        y_OffsetCurrentRow = y_Offset;
                                    // It did not fit and the page has content: reset, move to the
                                    // next column or page and write it again there.
                                    resetSection( currentSectionState, true );
                                    nextColumn( isMultiColumnRegion, true );
                                    if( !isLabel )
                                    {
                                        tempPrintHeight_withoutFooter = printHeight_withoutFooter;
                                    }
                                    currentSection.resetPropertyFormulaCache();
                                    if( !getVisible( currentSection ) )
                                    {
                                        // A section that is invisible on the new page leaves this
                                        // slice; continue goes to the loop condition.
                                        continue;
                                    }
                                    currentSection.y = y_Offset;
                                    currentSection.x = x_Offset;
                                    int currentSectionHeightOnNewPage;
                                    y_Offset += currentSectionHeightOnNewPage = writeSection( currentSectionState, tempPrintHeight_withoutFooter - y_Offset, renderedSectionYIndex, isMultiColumnRegion, isLabel );
                                    if( y_Offset <= tempPrintHeight_withoutFooter && !currentSectionState.isWriteNotFinish() )
                                    {
                                        printAtBottomOfPage( currentSectionState, currentSectionHeightOnNewPage, renderedSectionYIndex, isMultiColumnRegion, isLabel );
                                    }
                                    else
                                    {
                                        writeSectionFinish( currentSection );
                                        nextColumn( isMultiColumnRegion, true );
                                        if( !isLabel )
                                        {
                                            tempPrintHeight_withoutFooter = printHeight_withoutFooter;
                                        }
                                    }
                                }
                                else
                                {
                                    // on top of the page, the section is cut
                                    y_Offset += currentSectionHeight;
                                    // At the top of the page the section is cut to fit, because a
                                    // new page would not give more room.
                                    writeSectionFinish( currentSection );
                                    nextColumn( isMultiColumnRegion, true );
                                    if( !isLabel )
                                    {
                                        tempPrintHeight_withoutFooter = printHeight_withoutFooter;
                                    }
                                }
                                // Pending lines of this slice are cleared and the rendered height
                                // adds up for the next slice.
                                paintLater.clear( currentSectionState );
                                renderedSectionYIndex += currentSectionState.getNeededHeight();
                            }
                            while( currentSectionState.isWriteNotFinish() );

                            // New page after a section, except the last section of type 29 or any
                            // type 26.
                            if( currentSectionState.evalNewPageAfter() && (currentSection.type != 29 || sectionNo != sectionCount - 1) && currentSection.type != 26 )
                            {
                                newPage = true;
                            }

                            // Remembers whether this instance was written for the last row, which
                            // finishMultiSectionLines checks.
                            currentSectionState.setWasLastInstance( dataProvider.getRowSource().isLast() || dataProvider.getRowCount() == 0 );

                            if( hasHierarchicalGrouping )
                            {
                                if( isMain() )
                                {
                                    currentSection.width = tempSectionWidth;
                                }
                                else
                                {
                                    sub_w = tempSectionWidth;
                                }
                            }
                        }
                        else
                        {
                            // update total page count and flags for hierarch mode
                            handleSuppressSection( currentSectionState );
                        }
                    }

                    // move the area to the bottom of the page
                    if( atBottomAndMultiSection && y_Offset != currentAreaState.getStartYOffset() && currentPage == currentAreaState.getStartCurrentPage() )
                    {
                        // Bottom-of-page move: content of 2100 written from y 900 on a body of
                        // 14000 is rewritten from 11900; currentPageHeaderHeight moves too so the
                        // area counts as at the top.
                        stopUnderlayFollow( currentAreaState );
                        int bottomStart = tempPrintHeight_withoutFooter - (y_Offset - currentAreaState.getStartYOffset());
                        if( bottomStart > currentAreaState.getStartYOffset() )
                        {
                            restoreSavePoint( areaStartPoint );
                            y_Offset = bottomStart;
                            currentPageHeaderHeight = bottomStart;
                            newPage = false;
                            continue;
                        }
                    }
                }
                catch( RestoreSavePointException e )
                {
                    // Area rollbacks (number 0) rewrite the area on the next page; group rollbacks
                    // are passed up to mainLoop.
                    if( e.areaNumber == 0 && keepTogether )
                    {
                        // the area is written again on the next page
                        if( pageFinish )
                        {
                            createNewPage();
                        }
                        // A group header area marks its group tree node on the new page.
                        if( currentArea.getType() == 5 && hasGroupTree() )
                        {
                            markGroupTreeHeaderSection( groupTreeWritePosition );
                        }
                        continue;
                    }
                    throw e;
                }
                finally
                {
                    // The bottom-of-page listener is removed after every pass.
                    eventManager.removeRendererListener( larryBottomOfPage );
                }

                if( isMultiColumnRegion )
                {
                    stopUnderlayFollow( currentAreaState );
                }
                if( !currentAreaState.isOnStart( y_Offset, currentPage ) )
                {
                    // Labels take their full height; multi-column regions add the vertical gap and
                    // move to the next column.
                    if( isLabel )
                    {
                        y_Offset = tempPrintHeight_withoutFooter;
                    }
                    if( isMultiColumnRegion )
                    {
                        y_Offset += getReportProperties().vertikal;
                        if( getReportProperties().acrossThenDown )
                        {
                            nextColumn( isMultiColumnRegion, false );
                        }
                    }
                }
                else if( restoreMultiColumn )
                {
                    restoreMultiColumn();
                }
                break;
            }
        }
        else
        {
            // A suppressed area keeps formulas and pending lines up to date.
            handleSuppressArea( currentAreaState, false );
        }

        // New page after the area except for types 29 and 26.
        if( currentAreaState.evalNewPageAfter() && currentArea.type != 29 && currentArea.type != 26 )
        {
            newPage = true;
        }

        if( currentAreaState.evalResetPageNumber() )
        {
            resetPageNumber = true;
        }
    }

    /**
     * Moves y below the recorded end of an underlay section when the current position is above it
     * and not to its right.
     */
    private void stopUnderlayFollow( AreaState areaState )
    {
        Point nextPosition = underlayFollow.getNextPosition( areaState );
        if( nextPosition != null && y_Offset < nextPosition.y && x_Offset <= nextPosition.x )
        {
            y_Offset = nextPosition.y;
        }
    }

    /**
     * Hook called before a section is written; subclasses must call it so resetSection can undo
     * page number resets.
     */
    protected void writeSectionImpl( SectionState sectionState, int maxHeight )
    {
        lastResetPageNumber = resetPageNumber;
    }

    protected abstract void writeSectionHeader( SectionState sectionState, int width, int height ) throws ReportException;

    protected abstract void writeSectionFooter( SectionState sectionState, int height );

    /**
     * Runs preparers on the first slice, sets the section width for the region kind, writes the
     * section and handles underlay sections.
     */
    private final int writeSection( SectionState sectionState, int maxHeight, int yIndex, boolean isMultiColumn, boolean isLabel ) throws ReportException
    {
        sectionSavedGroupTreeValidSize = groupTree.getValidSize();
        Section section = sectionState.getModel();
        if( yIndex == 0 )
        {
            for( SectionPreparer preparer : sectionPreparers )
            {
                preparer.prepareSection( section );
            }
        }
        if( isMultiColumn )
        {
            // Multi-column sections take the label width and start a row when none is active.
            section.width = labelWidth;
            if( y_OffsetCurrentRow == -1 )
            {
                y_OffsetCurrentRow = y_Offset;
                startMultiColumnHook( columnWidth, labelWidth, printWidth );
            }
        }
        else
        {
            section.width = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight() - section.x;
        }
        boolean printOnlyCrossTab = sectionState.isPrintOnlyCrossTab();
        // The returned height is stored as the needed height for the caller's fit checks.
        int height = _writeSection( sectionState, maxHeight, yIndex, isMultiColumn, isLabel );
        sectionState.setNeededHeight( height );
        if( sectionState.evalUnderlayFollow() )
        {
            // Underlay sections record where following content may continue and return 0.
            underlayFollow.setNextPosition( x_Offset, y_Offset + height, sectionState );
            if( height > 0 )
            {
                restoreCurrentColumnOffset = -1;
            }
            return 0;
        }
        // Sections that only continue a cross tab need no extra room.
        if( printOnlyCrossTab )
        {
            sectionState.setNeededHeight( 0 );
        }
        return height;
    }

    /**
     * Writes one slice of a section from yIndex on within maxHeight: each element is placed and
     * measured, the section height and blank state are derived, and the slice is skipped or
     * written with header and footer. Returns the height used.
     */
    private final int _writeSection( SectionState currentSectionState, int maxHeight, int yIndex, boolean isMultiColumn, boolean isLabel ) throws ReportException
    {
        Section section = currentSectionState.getModel();
        // An empty section of height 0 only updates pending lines and page number resets.
        if( section.getHeight() == 0 && currentSectionState.getElementCount() == 0 )
        {
            handlePaintLaiter( currentSectionState, 0, false );
            if( currentSectionState.evalResetPageNumber() )
            {
                resetPageNumber = true;
            }
            return 0;
        }
        // The section save point is refreshed so resetSection can undo this slice.
        getFormula().storeVars( sectionSavePoint.formulaVariables );
        paintLater.updateSavePoint( sectionSavePoint );
        if( getTotalPageElements() != null )
        {
            lastTotalPageElementCount = getTotalPageElements().size();
        }
        int sectionHeight = 0;
        int lineY2 = 0;
        int elementHeight = 0;
        boolean skipped = false;
        boolean wasWriteNotFinish = currentSectionState.isWriteNotFinish();
        currentSectionState.setWriteNotFinish( false );
        this.currentSectionState = currentSectionState;
        currentSection = section;
        // Suppress-blank is checked only on the first slice; the section counts as blank until an
        // element proves otherwise.
        boolean suppressBlank = yIndex == 0 && currentSectionState.evalSuppressBlank();
        boolean isBlank = suppressBlank;
        if( !suppressBlank )
        {
            // Remaining height: a section of 3000 with 1000 already written needs 2000; when that
            // exceeds maxHeight and the page has content, it is reset and the full need returned
            // so the caller moves it.
            sectionHeight = Math.max( 0, section.getHeight() - yIndex );
            if( sectionHeight > maxHeight )
            {
                if( isNoEndlessLoopOnNextPage() && !isLabel )
                {
                    writeSectionImpl( currentSectionState, maxHeight );
                    resetSection( currentSectionState, true );
                    return sectionHeight;
                }
                sectionHeight = maxHeight;
            }
        }
        // The first content section after a group header marks the group tree nodes.
        if( newGroupHeaderPosition > 0 && section.type != 25 && section.type != 26 )
        {
            markGroupTreeHeaderSection( newGroupHeaderPosition );
        }
        writeSectionImpl( currentSectionState, maxHeight );
        if( yIndex == 0 )
        {
            showPageCT = 0;
        }
        boolean crossTabNotFinished = false;
        for( int i = 0; i < currentSectionState.getElementCount(); i++ )
        {
            ElementState elementState = currentSectionState.getElement( i );
            Element element = elementState.getModel();
            // Element positions are changed per slice and restored at the end of the loop.
            int y = element.y;
            if( element instanceof AbstractLineElement )
            {
                lineY2 = ((AbstractLineElement)element).getY2();
            }
            boolean isCrossTab = element.type == 49;
            // Continuation slices write only unfinished elements or elements at or below yIndex.
            if( !wasWriteNotFinish || element.writeNotFinish || element.y >= yIndex )
            {
                if( !isCrossTab )
                {
                    // When only a cross tab continues, the other elements wait for the next slice.
                    if( currentSectionState.isPrintOnlyCrossTab() )
                    {
                        currentSectionState.setWriteNotFinish( true );
                        continue;
                    }
                    if( yIndex > 0 )
                    {
                        // move the element relative to the already rendered part
                        int topBorderSize = BorderPropertiesUtils.evalTopBorderSize( (BorderProperties)element );
                        // Continued elements move up by the written height, e.g. y 2500 with
                        // yIndex 2000 becomes 500, but not above their top border.
                        element.y = Math.max( topBorderSize, element.y - yIndex );
                        if( element instanceof AbstractLineElement )
                        {
                            ((AbstractLineElement)element).setY2( Math.max( topBorderSize, lineY2 - yIndex ) );
                        }
                    }
                }
                // Suppressed elements, elements right of the section width and static elements of
                // blank-suppressed sections are skipped.
                if( !GeneralPropertiesUtils.evalSuppress( element ) && element.x < section.width && (!suppressBlank || currentSectionState.isDynamicContent()) )
                {
                    // An element starting below the limit waits for the next slice.
                    if( element.y >= maxHeight && !suppressBlank )
                    {
                        sectionHeight = Math.max( sectionHeight, maxHeight );
                        currentSectionState.setWriteNotFinish( true );
                    }
                    else if( element.type == 42 && printHeight_withoutFooter > element.getHeight() && element.y + element.getHeight() > maxHeight && element.y > 0 )
                    {
                        // A type-42 chart that fits on a page but not here is moved whole to the
                        // next slice.
                        element.writeNotFinish = true;
                        currentSectionState.setWriteNotFinish( true );
                    }
                    else
                    {
                        switch( element.getType() )
                        {
                            case 35:
                            {
                                int bottomBorderHeight = BorderPropertiesUtils.evalBottomBorderHeight( (BorderProperties)element );
                                try
                                {
                                    // Text gets the room left below its top minus the bottom
                                    // border.
                                    elementHeight = writeLabel( (TextState)elementState, maxHeight - element.y - bottomBorderHeight );
                                }
                                catch( TotalPageException e )
                                {
                                    // Text that needs the total page count reserves its design
                                    // height.
                                    elementHeight = element.y + element.getHeight() + bottomBorderHeight;
                                }
                                if( isBlank && elementHeight > 0 )
                                {
                                    // Text that produced height is blank only if all its fields
                                    // are null.
                                    isBlank = isBlankText( (Text)element );
                                }
                                break;
                            }
                            case 36:
                            {
                                int bottomBorderHeight = BorderPropertiesUtils.evalBottomBorderHeight( (BorderProperties)element );
                                try
                                {
                                    elementHeight = writeField( (FieldElementState)elementState, maxHeight - element.y - bottomBorderHeight );
                                }
                                catch( TotalPageException e )
                                {
                                    elementHeight = element.y + element.getHeight() + bottomBorderHeight;
                                }
                                if( elementHeight > 0 )
                                {
                                    isBlank = false;
                                }
                                break;
                            }
                            case 37:
                            case 38:
                            {
                                AbstractLineElement line = (AbstractLineElement)element;
                                line.writeNotFinish = false;
                                // Lines that span sections or extend to the section bottom are
                                // queued with their start and drawn later.
                                if( section != line.getEndSection() && line.getEndSection() != null || line.isExtendToBottomOfSectionWhenPrinting() )
                                {
                                    // multi section lines are painted later
                                    PaintLaterState paintLaterState = paintLater.add( line );
                                    if( paintLaterState.getLastY() < 0 )
                                    {
                                        paintLaterState.setLastY( section.y + element.y );
                                    }
                                    break;
                                }
                                if( line.type == 37 )
                                {
                                    writeLine( section.y, (Line)element );
                                    break;
                                }
                                writeBox( section.y, line );
                                if( Utils.expandSectionWithElementBorders() )
                                {
                                    // With element borders expanding sections, a box with drop
                                    // shadow adds 75.
                                    elementHeight = line.getY2() + (BorderPropertiesUtils.evalDropShadow( line ) ? 75 : 0);
                                }
                                break;
                            }
                            case 39:
                                elementHeight = writeSubReport( (Subreport)element, maxHeight - element.y - BorderPropertiesUtils.evalBottomBorderHeight( (BorderProperties)element ) );
                                if( elementHeight > 0 )
                                {
                                    isBlank = false;
                                }
                                break;
                            case 42:
                                element.writeNotFinish = false;
                                elementHeight = writeChart( (Chart2)element );
                                isBlank = false;
                                break;
                            case 46:
                                element.writeNotFinish = false;
                                elementHeight = writePicture( (PictureState)elementState, maxHeight - element.y - BorderPropertiesUtils.evalBottomBorderHeight( (BorderProperties)element ) );
                                if( elementHeight > 0 )
                                {
                                    isBlank = false;
                                }
                                break;
                            case 48:
                                elementHeight = writeBlob( (PictureState)elementState, maxHeight - element.y - BorderPropertiesUtils.evalBottomBorderHeight( (BorderProperties)element ) );
                                if( elementHeight > 0 )
                                {
                                    isBlank = false;
                                }
                                break;
                            case 49:
                            {
                                CrossTabState crossTabState = (CrossTabState)elementState;
                                elementHeight = writeCrossTab( crossTabState, maxHeight - element.y );
                                CrosstabModelIterator iterator = crossTabState.getCrosstabModelIterator();
                                if( iterator != null )
                                {
                                    // The section stays unfinished while the cross tab has pages
                                    // left.
                                    crossTabNotFinished = !iterator.isLeftPage();
                                }
                                isBlank = false;
                                break;
                            }
                            case 68:
                            {
                                int top = element.y + BorderPropertiesUtils.evalBottomBorderHeight( (BorderProperties)element );
                                writeJavaBean( (JavaBean)element, maxHeight - top );
                                // A type-68 bean always takes its full design height.
                                elementHeight = top + element.getHeight();
                                isBlank = false;
                                break;
                            }
                            case 70:
                                elementHeight = writeSignature( elementState );
                                break;
                            case 71:
                                elementHeight = writeFormField( elementState );
                                break;
                            case 72:
                                elementHeight = writeInteractiveSorting( (InteractiveSortingState)elementState );
                                break;
                            default:
                                // Unknown element types are a programming error.
                                throw new IllegalStateException( "Unknown elment type: " + element.getType() );
                        }
                        // The section height is the deepest element bottom.
                        if( elementHeight > sectionHeight )
                        {
                            sectionHeight = elementHeight;
                        }
                        if( element.writeNotFinish )
                        {
                            currentSectionState.setWriteNotFinish( true );
                            isBlank = false;
                        }
                    }
                }
                else if( element.type == 36 && element.getField().type == 13 )
                {
                    // evaluate the formula also if the element is suppressed
                    try
                    {
                        // Suppressed formula fields are still evaluated so running values stay
                        // correct; a pending total-page entry is removed since nothing is printed.
                        getDataProvider().getFieldValueByField( false, element.getField() );
                    }
                    catch( TotalPageException e )
                    {
                        getTotalPageElements().removeElement( e );
                    }
                }
            }
            // Restores the element's design position after this slice.
            element.y = y;
            if( element instanceof AbstractLineElement )
            {
                ((AbstractLineElement)element).setY2( lineY2 );
            }
        }
        // Sections whose only unfinished element is a cross tab write just the cross tab next.
        currentSectionState.setPrintOnlyCrossTab( crossTabNotFinished );
        // Sections of type 25 and 26 never continue; their unfinished flags are cleared.
        if( currentSectionState.isWriteNotFinish() && (section.type == 25 || section.type == 26) )
        {
            currentSectionState.setWriteNotFinish( false );
            for( int i = 0; i < currentSectionState.getElementCount(); i++ )
            {
                currentSectionState.getElement( i ).getModel().writeNotFinish = false;
            }
        }
        // Blank sections take no height.
        if( isBlank )
        {
            currentSectionState.setWriteNotFinish( false );
            sectionHeight = 0;
        }
        // A complete slice is at least as high as the rest of the design height.
        if( sectionHeight > 0 && sectionHeight < section.getHeight() - yIndex && !wasWriteNotFinish && !currentSectionState.isWriteNotFinish() )
        {
            sectionHeight = section.getHeight() - yIndex;
        }
        // Height is clipped only when a new page would not help.
        if( sectionHeight > maxHeight && !isNoEndlessLoopOnNextPage() )
        {
            sectionHeight = maxHeight;
        }
        // A zero-height slice with room or a blank slice is skipped and its element state reset.
        if( maxHeight != 0 && sectionHeight <= 0 || isBlank )
        {
            paintLater.clearExtendToBottomOfSectionWhenPrinting( currentSectionState );
            resetSection( currentSectionState, false );
            skipped = true;
        }
        else
        {
            int width;
            // Main renderers use the section width, multi-column regions the label width, sub
            // renderers the subreport width.
            if( isMain() )
            {
                width = section.width;
            }
            else if( isMultiColumn )
            {
                width = labelWidth;
            }
            else
            {
                width = sub_w;
            }
            writeSectionHeader( currentSectionState, width, sectionHeight );
            if( newGroupHeaderPosition > 0 && section.type != 25 && section.type != 26 )
            {
                newGroupHeaderPosition = 0;
            }
        }
        handlePaintLaiter( currentSectionState, sectionHeight, skipped );
        // A zero-height section pulls pending line starts back to the section top.
        if( sectionHeight == 0 )
        {
            Iterator iter = paintLater.getIterator();
            while( iter.hasNext() )
            {
                PaintLaterState p = (PaintLaterState)iter.next();
                if( p.getElement().parentSection == section && p.getLastY() > section.y )
                {
                    p.setLastY( section.y );
                }
            }
        }
        if( !skipped )
        {
            writeSectionFooter( currentSectionState, sectionHeight );
        }
        // Page numbering resets once the section is fully written; a continuation slice of height
        // 0 resets at the previous page.
        if( currentSectionState.isWriteFinish() && currentSectionState.evalResetPageNumber() )
        {
            if( sectionHeight == 0 && yIndex > 0 )
            {
                resetPageNumber( currentPage - 1 );
            }
            else
            {
                resetPageNumber = true;
            }
        }
        return sectionHeight;
    }

    /**
     * Text is blank when each field part is null; any value or error ends the check, and text
     * without field parts is blank.
     */
    private boolean isBlankText( Text text )
    {
        for( int i = 0; i < text.getParagraphCount(); i++ )
        {
            Paragraph paragraph = text.getParagraph( i );
            for( int j = 0; j < paragraph.getPartCount(); j++ )
            {
                if( paragraph.getPart( j ).getType() == 60 )
                {
                    Field field = ((FieldPart)paragraph.getPart( j )).getField();
                    try
                    {
                        if( dataProvider.getFieldValueByField( false, field ) == null )
                        {
                            // A null field moves on to the next part: any value or any error
                            // means not blank. Text without field parts is blank.
                            continue;
                        }
                        return false;
                    }
                    catch( Exception e )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Handles a suppressed section: formula fields are still evaluated, spanning lines queued,
     * pending lines flushed after the report header, and page break and reset flags kept.
     */
    protected void handleSuppressSection( SectionState sectionState ) throws ReportException
    {
        Section section = sectionState.getModel();
        section.x = x_Offset;
        section.y = y_Offset;
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ )
        {
            Element element = elements[i];
            switch( element.type )
            {
                case 36:
                    if( element.getField().type == 13 )
                    {
                        try
                        {
                            dataProvider.getFieldValueByField( false, element.getField() );
                        }
                        catch( TotalPageException e )
                        {
                            // Nothing is printed, so the pending total-page entry is removed.
                            getTotalPageElements().removeElement( e );
                        }
                    }
                    break;
                case 37:
                case 38:
                    if( !GeneralPropertiesUtils.evalSuppress( element ) && element.x < x_Offset + section.width )
                    {
                        AbstractLineElement line = (AbstractLineElement)element;
                        if( section != line.getEndSection() && line.getEndSection() != null )
                        {
                            PaintLaterState p = paintLater.add( line );
                            if( p.getLastY() < 0 )
                            {
                                p.setLastY( section.y );
                            }
                        }
                    }
                    break;
            }
        }
        // The last-instance flag is updated as if the section were written.
        sectionState.setWasLastInstance( dataProvider.getRowSource().isLast() || dataProvider.getRowCount() == 0 );
        if( !isAfterReportHeader )
        {
            handlePaintLaiter( sectionState, 0, false );
            paintLater.clear( sectionState );
        }
        if( sectionState.evalNewPageAfter() )
        {
            int index = section.indexOf();
            int sectionCount = ((Area)section.getParent()).getSectionCount();
            // New page after a suppressed section, except the last section of type 29 or any type
            // 26.
            if( (section.type != 29 || index != sectionCount - 1) && section.type != 26 )
            {
                newPage = true;
            }
        }
        if( sectionState.evalResetPageNumber() )
        {
            resetPageNumber = true;
        }
    }

    /**
     * Handles each section of a suppressed area; new-page-before flags count unless ignored.
     */
    private void handleSuppressArea( AreaState areaState, boolean ignoreNewPageBefore ) throws ReportException
    {
        for( int i = 0; i < areaState.getSectionCount(); i++ )
        {
            SectionState sectionState = areaState.getSection( i );
            if( !ignoreNewPageBefore && sectionState.evalNewPageBefore() )
            {
                newPage = true;
            }
            handleSuppressSection( sectionState );
        }
    }

    /**
     * Draws or updates pending lines of a section once its height is known: lines running downward
     * record their end; others draw from their start to the section bottom or their own end. Lines
     * that do not span sections are removed once the section is finished.
     */
    protected void handlePaintLaiter( SectionState sectionState, int sectionHeight, boolean skipped ) throws ReportException
    {
        Section section = sectionState.getModel();
        Iterator iter = paintLater.getIterator( section );
        while( iter.hasNext() )
        {
            PaintLaterState p = (PaintLaterState)iter.next();
            AbstractLineElement line = p.getElement();
            boolean multiSectionElement = line.isMultiSectionElement();
            if( p.fromHighLevelToLow() && multiSectionElement )
            {
                // Lines running downward end at the section bottom or at their own end within it.
                p.setLastY2( line.isExtendToBottomOfSectionWhenPrinting() ? y_Offset + sectionHeight : section.y + Math.min( line.getY2(), sectionHeight ) );
            }
            else
            {
                int lastY = p.getLastY();
                int bottom;
                if( line.isExtendToBottomOfSectionWhenPrinting() )
                {
                    if( line.type == 37 )
                    {
                        // Horizontal lines at the bottom are drawn at the section bottom minus the
                        // line width, and not in unfinished slices.
                        boolean horizontal = line.y == line.getY2() && !multiSectionElement;
                        if( horizontal && sectionState.isWriteNotFinish() )
                        {
                            p.setLastY( -1 );
                            continue;
                        }
                        lastY = horizontal ? y_Offset + sectionHeight - line.lineWidth : p.getLastY();
                        bottom = horizontal ? lastY : y_Offset + sectionHeight;
                    }
                    else
                    {
                        bottom = y_Offset + sectionHeight;
                        if( Utils.expandSectionWithElementBorders() && BorderPropertiesUtils.evalDropShadow( line ) )
                        {
                            // Drop shadow room is taken off the box bottom.
                            bottom -= 75;
                        }
                    }
                    p.setLastY( -1 );
                }
                else if( line.getY2() > sectionHeight )
                {
                    // A line deeper than the slice ends at the slice bottom.
                    bottom = section.y + sectionHeight;
                }
                else
                {
                    bottom = section.y + line.getY2();
                }
                // Multi-section lines are drawn only when they reach below their start.
                if( bottom > lastY || !multiSectionElement )
                {
                    writePaintLater( p, line.x, lastY, line.getX2(), bottom, line );
                    if( line.parentSection.type == 25 )
                    {
                        // Lines from type-25 sections end in a type-29 section and are suppressed
                        // for further instances.
                        if( section.type == 29 )
                        {
                            line.suppress = true;
                            line.suppressFormula = null;
                        }
                        iter.remove();
                        continue;
                    }
                }
            }
            if( !multiSectionElement && !sectionState.isWriteNotFinish() )
            {
                iter.remove();
            }
        }
    }

    /**
     * Remembers the row at which the last section finished; finishPage evaluates the page footer
     * at this row.
     */
    protected void writeSectionFinish( Section section )
    {
        rowOfSectionFinish = dataProvider.getRowPosition();
    }

    /**
     * Delegates to the element overload, which throws unless a subclass overrides one of them.
     */
    protected int writeLabel( TextState textState, int maxHeight ) throws ReportException
    {
        return writeLabel( textState.getModel(), maxHeight );
    }

    @Deprecated
    protected int writeLabel( Text text, int maxHeight ) throws ReportException
    {
        throw new ReportException( "writeLabel not implemented", 0 );
    }

    /**
     * Delegates to the element overload, which throws unless a subclass overrides one of them.
     */
    protected int writeField( FieldElementState fieldState, int maxHeight ) throws ReportException
    {
        return writeField( fieldState.getModel(), maxHeight );
    }

    @Deprecated
    protected int writeField( FieldElement fieldElement, int maxHeight ) throws ReportException
    {
        throw new ReportException( "writeField not implemented", 0 );
    }

    /**
     * Line positions are made page-relative by adding the section y.
     */
    final void writeLine( int sectionY, Line line )
    {
        writeLine( line.getX(), line.getY() + sectionY, line.getX2(), line.getY2() + sectionY, line, false );
    }

    protected abstract void writeLine( int x1, int y1, int x2, int y2, Line line, boolean paintLater );

    /**
     * Box positions are made page-relative by adding the section y.
     */
    final void writeBox( int sectionY, AbstractLineElement box ) throws ReportException
    {
        writeBox( box.getX(), box.getY() + sectionY, box.getX2(), box.getY2() + sectionY, box, false );
    }

    protected abstract void writeBox( int x1, int y1, int x2, int y2, AbstractLineElement box, boolean paintLater ) throws ReportException;

    /**
     * Pending elements of type 37 are drawn as lines, all others as boxes with the paint-later
     * flag.
     */
    protected void writePaintLater( @Nonnull PaintLaterState state, int x1, int y1, int x2, int y2, @Nonnull AbstractLineElement element ) throws ReportException
    {
        if( element.type == 37 )
        {
            writeLine( x1, y1, x2, y2, (Line)element, false );
        }
        else
        {
            writeBox( x1, y1, x2, y2, element, true );
        }
    }

    protected abstract int writePicture( PictureState pictureState, int maxHeight ) throws ReportException;

    protected abstract int writeChart( Chart2 chart );

    protected abstract int writeBlob( PictureState pictureState, int maxHeight ) throws ReportException;

    /**
     * Returns a produced page, clamping the number to the produced range: with 5 pages, 7 gives 5
     * and 0 gives 1; a recorded error is thrown instead.
     */
    final byte[] getPageData( int page ) throws ReportException
    {
        if( threadException != null )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( threadException );
        }
        int requestedPage = page;
        if( page > pages.getPageCount() )
        {
            page = pages.getPageCount();
        }
        if( page < 1 )
        {
            page = 1;
        }
        if( requestedPage != page )
        {
            BaseUtils.info( "Warning: corrected page# " + requestedPage + " to page# " + page );
        }
        return pages.getPageData( page );
    }

    /**
     * Places the sub renderer at the absolute page position of the subreport element including
     * margins; on labels the parent's own y offset is added.
     */
    protected void writeSubReportInit( T subRenderer, Subreport subreport )
    {
        ((RendererBase)subRenderer).sub_x = subreport.x + x_Offset + getReportProperties().getMarginLeft();
        ((RendererBase)subRenderer).sub_y = subreport.y + y_Offset + getReportProperties().getMarginTop();
        subRenderer.sub_w = subreport.getWidth();
        if( isMailingLabel )
        {
            ((RendererBase)subRenderer).sub_y += sub_y;
        }
    }

    protected abstract void writeSubReportImpl( RendererBase subRenderer, Subreport subreport, int height, boolean writeNotFinish, byte[] pageData ) throws ReportException;

    /**
     * Resets cached formula values; a null array is allowed.
     */
    void resetFields( FormulaField[] fields, int mode )
    {
        if( fields == null )
        {
            return;
        }
        for( int i = 0; i < fields.length; i++ )
        {
            fields[i].resetValueCache( mode );
        }
    }

    private void _resetSection( SectionState sectionState )
    {
        sectionState.getModel().reset( this, sectionState );
    }

    private void _resetArea( AreaState areaState )
    {
        for( int i = 0; i < areaState.getSectionCount(); i++ )
        {
            SectionState sectionState = areaState.getSection( i );
            if( sectionState.isWriteNotFinish() )
            {
                _resetSection( sectionState );
            }
        }
    }

    /**
     * Resets only sections that are still mid-write, in every area of the renderer.
     */
    private void resetAllElements()
    {
        AreaState[] states = { pageHeader, pageFooter, reportHeader, reportFooter, detail };
        for( int i = 0; i < states.length; i++ )
        {
            AreaState areaState = states[i];
            if( areaState != null )
            {
                _resetArea( areaState );
            }
        }
        if( areaPairStates == null )
        {
            return;
        }
        for( int i = 0; i < areaPairStates.length; i++ )
        {
            AreaPairState areaPairState = areaPairStates[i];
            if( areaPairState != null )
            {
                _resetArea( areaPairState.getHeader() );
                if( areaPairState.getFooter() != null )
                {
                    _resetArea( areaPairState.getFooter() );
                }
            }
        }
    }

    /**
     * Checks if the data of this subreport must be fetched again because the
     * prompt values have changed.
     * 
     * @return true if the data must be fetched
     */
    private final boolean mustFetchDataForSubreport()
    {
        if( getPrompts() == null )
        {
            if( lastPromptValues == null )
            {
                lastPromptValues = new Object[0];
                return true;
            }
            BaseUtils.info( "do not re-execute (no prompts and second call)" );
            return false;
        }
        if( lastPromptValues == null )
        {
            lastPromptValues = new Object[getPrompts().length];
            for( int i = 0; i < getPrompts().length; i++ )
            {
                lastPromptValues[i] = getPrompts()[i].getValue();
            }
            return true;
        }
        boolean changed = false;
        for( int i = 0; i < getPrompts().length; i++ )
        {
            if( getFormula().getFormulaUtils().compareImpl( getPrompts()[i].getValue(), lastPromptValues[i], true ) != 0 )
            {
                lastPromptValues[i] = getPrompts()[i].getValue();
                changed = true;
            }
        }
        if( changed )
        {
            return true;
        }
        BaseUtils.info( "do not re-execute (all prompts have the same value)" );
        return false;
    }

    /**
     * Write a subreport. If the subreport can grow the next page of the sub
     * renderer is written.
     * 
     * @param subreport the subreport element
     * @param availableHeight the available height on the page
     * @return the height of the subreport or 0
     * @throws ReportException if an error occurs
     */
    final int writeSubReport( Subreport subreport, int availableHeight ) throws ReportException
    {
        setCurrentElement( subreport );
        int subreportIndex = 0;
        boolean writeNotFinish = subreport.writeNotFinish;
        RendererBase subRenderer = null;
        // The sub renderer is found by report id; without one nothing is written.
        for( int i = 0; i < subReports.size(); i++ )
        {
            RendererBase candidate = subReports.get( i );
            if( candidate.id != subreport.rptId )
            {
                continue;
            }
            subRenderer = candidate;
            subRenderer.subreport = subreport;
            subRenderer.rptNum = i;
            subreportIndex = i;
            break;
        }
        if( subRenderer == null )
        {
            return 0;
        }
        if( subreport.links != null )
        {
            // On-demand subreports only write a label and a link whose query carries the subreport
            // index and prompt values.
            if( subreport.onDemand )
            {
                if( subreport.onDemLab != null )
                {
                    try
                    {
                        subreport.text = (String)subreport.onDemLab.eval( null, null );
                    }
                    catch( Exception e )
                    {
                        BaseUtils.printStackTrace( e );
                    }
                }
                // The label falls back to the subreport title and then its file name.
                if( subreport.text == null )
                {
                    subreport.text = subRenderer.getSummaryInfo().getReportTitle();
                    if( subreport.text == null )
                    {
                        subreport.text = subRenderer.reportUrl.getFile();
                    }
                }
                StringBuilder builder = new StringBuilder();
                builder.append( "type=0&subreport=" );
                builder.append( subreportIndex );
                for( int i = 0; i < subreport.links.length; i++ )
                {
                    SubreportLink link = subreport.links[i];
                    try
                    {
                        // Linked prompts get the parent's field values for the link.
                        link.getPromptField().value = this.dataProvider.getFieldValueByField( false, link.from );
                    }
                    catch( Exception e )
                    {
                        BaseUtils.printStackTrace( e );
                    }
                }
                if( subRenderer.getPrompts() != null )
                {
                    for( int i = 0; i < subRenderer.getPrompts().length; i++ )
                    {
                        PromptField field = subRenderer.getPrompts()[i];
                        String value = EncodingFunctions.encodeUrlParameter( PromptUtils.defaultPrompt( field.getValue(), field.valueType ) );
                        builder.append( "&prompt" ).append( i ).append( '=' ).append( value );
                    }
                }
                subreport.hyperlinkUrl = EncodingFunctions.encodeUrlParameter( builder.toString() );
                writeSubReportImpl( subRenderer, subreport, subreport.getHeight(), false, null );
                // The label uses the element's height plus bottom border.
                return subreport.y + subreport.getHeight() + BorderPropertiesUtils.evalBottomBorderHeight( subreport );
            }
            // Embedded subreports render without margins.
            subRenderer.getReportProperties().setMarginTop( 0 );
            subRenderer.getReportProperties().setMarginRight( 0 );
            subRenderer.getReportProperties().setMarginLeft( 0 );
            subRenderer.getReportProperties().setMarginBottom( 0 );
            Engine.setSubreportLinksToSF( subreport );
            // Prompts not set by links are candidates for stored procedure values.
            if( subRenderer.getPrompts() != null )
            {
                ObjectList unlinkedPrompts = new ObjectList( subRenderer.getPrompts().length );
                for( int i = 0; i < subRenderer.getPrompts().length; i++ )
                {
                    unlinkedPrompts.addElement( subRenderer.getPrompts()[i] );
                }
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "pass " + subreport.links.length + " prompts" );
                }
                for( int i = 0; i < subreport.links.length; i++ )
                {
                    SubreportLink link = subreport.links[i];
                    try
                    {
                        PromptField promptField = link.getPromptField();
                        promptField.value = this.dataProvider.getFieldValueByField( false, link.from );
                        promptField.valueSet = true;
                        unlinkedPrompts.removeElement( promptField );
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "pass prompt: " + promptField.getName() + "=" + link.from.getName() );
                        }
                    }
                    catch( Exception e )
                    {
                        BaseUtils.printStackTrace( e );
                    }
                }
                addSPParameterToSubreport( subRenderer, subreport, unlinkedPrompts );
            }
        }
        // No room: the subreport waits for the next page and restarts, as currentPage -1 forces a
        // fresh start.
        if( availableHeight <= 0 )
        {
            subreport.writeNotFinish = true;
            subreport.currentPage = -1;
            return 0;
        }
        // A growing subreport may use all available height, otherwise only its element height.
        boolean canGrow = GeneralPropertiesUtils.evalCanGrow( subreport );
        if( canGrow )
        {
            subRenderer.getReportProperties().setPaperHeight( availableHeight );
        }
        else
        {
            subRenderer.getReportProperties().setPaperHeight( subreport.getHeight() );
        }
        subRenderer.calcPageWidth();
        writeSubReportInit( (T)subRenderer, subreport );
        // The sub renderer's monitor is held for the handshake; its wait calls release it while
        // the sub renderer runs.
        synchronized( subRenderer )
        {
            // Fresh start when not continuing or when a continuation has no page yet.
            if( !writeNotFinish || subreport.currentPage <= 0 )
            {
                // start the sub renderer
                if( !subRenderer.isFinished() && subRenderer.pages != null )
                {
                    subRenderer.stopRenderer();
                }
                subRenderer.pages = null;
                subRenderer.setFinished( false );
                ReportDataHandler subDataProvider = subRenderer.getDataProvider();
                try
                {
                    DatabaseTables dbTables = subRenderer.getDbTables();
                    Datasource datasource = dbTables.getDatasource( 0 );
                    boolean sortOnly = false;
                    subDataProvider.setUseLastValueCache( false );
                    subDataProvider.removeFormulaCachedValues();
                    if( exceptionOnConnect != null )
                    {
                        throw exceptionOnConnect;
                    }
                    if( subRenderer.exceptionOnConnect != null )
                    {
                        throw subRenderer.exceptionOnConnect;
                    }
                    // Data comes per instance from the data factory, from a fetch when prompts
                    // changed, or by re-filtering the rows already loaded.
                    DataFactory dataFactory = datasource.getDataFactory();
                    if( !DatabaseUtils.useJdbcDriver( dataFactory ) && dataFactory.getReportDataPerInstance() )
                    {
                        DatabaseUtils.getReportData( dataFactory, subRenderer.getEngine(), datasource.getDataSourceConfigurationName() );
                    }
                    else if( !subRenderer.noDatabaseDLL && subRenderer.mustFetchDataForSubreport() )
                    {
                        subDataProvider.fetchData( dbTables, datasource );
                    }
                    else
                    {
                        if( dbTables.getDatabaseColumns() == null )
                        {
                            dbTables.setDatabaseColumns( new FieldList() );
                        }
                        subDataProvider.setRowSource( FilterRowSource.createReportRowSource( subDataProvider.getOriginalRowSource(), subDataProvider ) );
                        sortOnly = true;
                    }
                    // Elements, formulas, variables and summaries start clean for each instance.
                    subRenderer.resetAllElements();
                    resetFields( subRenderer.fmFields, 1 );
                    subRenderer.getFormula().resetGlobalVars();
                    subDataProvider.resetSummaryData();
                    subDataProvider.resetSummaryValues();
                    try
                    {
                        // Same sort, summary and group selection order as for the main report.
                        subDataProvider.sortRowSource( sortOnly );
                        subDataProvider.calcSummaryFields();
                        if( subDataProvider.hasSummaryData() )
                        {
                            subDataProvider.sortRowSource( true );
                            subDataProvider.calcSummaryFields();
                        }
                        subDataProvider.filterGroupSelection( subRenderer.getGroupSelection() );
                    }
                    catch( RowSourceBrokenException e )
                    {
                        BaseUtils.error( "Data fetching procedure was broken because the engine was stopped." );
                        subRenderer.abort = true;
                        breakSubreport( subRenderer, subreport );
                        subreport.writeNotFinish = false;
                        return 0;
                    }
                    subDataProvider.setUseLastValueCache( true );
                    // No rows with suppress-if-no-rows set prints nothing.
                    if( subRenderer.getReportProperties().isSuppressIfNoRows() && subDataProvider.getRowCount() == 0 )
                    {
                        BaseUtils.info( "SKIP SUBREPORT: " + subRenderer.getSummaryInfo().getReportTitle() );
                        breakSubreport( subRenderer, subreport );
                        subreport.writeNotFinish = false;
                        return 0;
                    }
                    subRenderer.getReportProperties().setPaperWidth( subreport.getWidth() );
                    subreport.currentPage = 0;
                    // The sub renderer runs until finishPage or run's end notifies this thread.
                    ThreadPool.DEFAULT.startSubReport( subRenderer, new RenderSession( subRenderer ) );
                    try
                    {
                        subRenderer.wait();
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
                catch( Exception e )
                {
                    if( subRenderer.getSummaryInfo().getReportTitle() != null && subRenderer.getSummaryInfo().getReportTitle().length() > 0 )
                    {
                        BaseUtils.info( "Unable to execute sub-report: '" + subRenderer.getSummaryInfo().getReportTitle() + "'" );
                    }
                    else
                    {
                        BaseUtils.info( "Unable to execute sub-report" );
                    }
                    BaseUtils.printStackTrace( e );
                    // Failure: the element is written without page data and takes no height.
                    writeSubReportImpl( subRenderer, subreport, subreport.getHeight(), false, null );
                    subreport.writeNotFinish = false;
                    return 0;
                }
                finally
                {
                    subDataProvider.setUseLastValueCache( true );
                }
            }
            else
            {
                // continue the sub renderer with the next page
                if( subRenderer.pages == null )
                {
                    throw new RuntimeException( "Internal error, pages is null for " + subRenderer );
                }
                if( !subRenderer.isFinished() )
                {
                    subRenderer.notify();
                    try
                    {
                        subRenderer.wait();
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            }
        }
        // An aborted sub renderer prints nothing.
        if( subRenderer.abort )
        {
            breakSubreport( subRenderer, subreport );
            subreport.writeNotFinish = false;
            return 0;
        }
        // More pages follow when the subreport can grow and the sub renderer is still running or
        // pages remain unread.
        boolean hasMorePages = canGrow && (!subRenderer.isFinished() || subRenderer.pages.getPageCount() - 1 > subreport.currentPage);
        int height;
        byte[] pageData;
        try
        {
            // Reads the height at index currentPage, then currentPage becomes the one-based page
            // number: 0 reads height 0 and page 1.
            int pageHeight = subRenderer.pagesHeight.elementAt( subreport.currentPage++ );
            // A blank last page of a suppress-if-blank subreport prints nothing.
            if( pageHeight == 0 && !hasMorePages && subreport.isSuppressIfBlank() )
            {
                breakSubreport( subRenderer, subreport );
                subreport.writeNotFinish = false;
                return 0;
            }
            height = Math.max( pageHeight, subreport.getHeight() );
            pageData = subRenderer.getPageData( subreport.currentPage );
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() && !(e instanceof ArrayIndexOutOfBoundsException) )
            {
                BaseUtils.debug( e );
            }
            breakSubreport( subRenderer, subreport );
            subreport.writeNotFinish = false;
            return 0;
        }
        // Keep-together: a subreport with more pages that starts below the header moves to the
        // next page.
        if( hasMorePages && !writeNotFinish && y_Offset > currentPageHeaderHeight && subreport.getKeepTogether( this ) )
        {
            // start the subreport on the next page
            subreport.writeNotFinish = true;
            subreport.currentPage = -1;
            breakSubreport( subRenderer, subreport );
            return 0;
        }
        writeSubReportImpl( subRenderer, subreport, height, writeNotFinish, pageData );
        if( !subreport.writeNotFinish && height > 0 )
        {
            height += subreport.y;
        }
        // More pages make the section continue on the next page.
        subreport.writeNotFinish = hasMorePages;
        return height + BorderPropertiesUtils.evalBottomBorderHeight( subreport );
    }

    /**
     * Hook called when a subreport is dropped; the default does nothing.
     */
    protected void breakSubreport( RendererBase subRenderer, Subreport subreport ) throws ReportException
    {
    }

    /**
     * Sets the values of the stored procedure prompts of the subreport that are
     * not linked.
     */
    private void addSPParameterToSubreport( RendererBase subRenderer, Subreport subreport, ObjectList unlinkedPrompts )
    {
        for( int i = 0; i < unlinkedPrompts.size(); i++ )
        {
            PromptField field = (PromptField)unlinkedPrompts.elementAt( i );
            if( field.sprocName != null )
            {
                boolean linked = false;
                for( int j = 0; getPrompts() != null && j < getPrompts().length; j++ )
                {
                    if( getPrompts()[j].name.equalsIgnoreCase( field.name ) )
                    {
                        linked = true;
                        field.value = getPrompts()[j].value;
                        BaseUtils.info( "linking prompt value " + getPrompts()[j].value + " from main report prompt field >" + getPrompts()[j].name + "< to subreport prompt field >"
                                + getPrompts()[j].name + "<" );
                        break;
                    }
                }
                if( !linked && subreport.links != null && i < subreport.links.length )
                {
                    field.value = subreport.links[i].getPromptField().value;
                    BaseUtils.info( "linking link value " + field.value + " from subreport link nr " + i + " to subreport prompt field >" + field.name + "<" );
                }
            }
        }
    }

    /**
     * Wakes the sub renderer until it reports finished; wait releases this monitor so it can run.
     */
    synchronized void stopRenderer()
    {
        while( !isFinished() )
        {
            abort = true;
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

    public FontMetrics getFontMetrics( AbstractFontElement element )
    {
        return element.getFontMetricsPixel( this );
    }

    /**
     * Font names are mapped unless native fonts are in use.
     */
    @Override
    public FontLayout getFontLayout( String name, int style, int size, String encoding ) throws ReportException
    {
        if( !Utils.isUseNativeFonts() )
        {
            name = FontUtils.getFontMapping( name );
        }
        return FontCacheLocator.get().getFontCache().getFontLayout( name, style, size, false );
    }

    protected final void setCurrentElement( Element cs )
    {
        currElement = cs;
    }

    protected Element getCurrentElement()
    {
        return currElement;
    }

    protected final void setCurrentMemoryStream( MemoryStream cms )
    {
        currMemoryStream = cms;
    }

    protected MemoryStream getCurrentMemoryStream()
    {
        return currMemoryStream;
    }

    /**
     * Draws a chunk of text.
     * 
     * @param textline the text chunk
     * @param xpos the x position
     * @param ypos the y position
     * @param align the alignment
     */
    protected abstract void drawChunk( Chunk textline, int xpos, int ypos, int align );

    protected void setToolTip( int x, int y, int w, int h, Element currentElement )
    {
    }

    void writeBoxBackground( int x, int y, int w, int h, BorderProperties fc ) throws ReportException
    {

    }

    protected void setHyperlinkClip( int x, int y, int w, int h, Element obj, MemoryStream out )
    {
    }

    @Override
    public void setHyperlinkClip( int x, int y, int w, int h, String url, String tooltip )
    {
    }

    void resetHyperlinkClip()
    {
    }

    /**
     * Draws the background grown by the borders: 35 per bordered side, 15 for drop shadow where no
     * border. x 100, y 200, w 1000, h 300 with all borders becomes 65, 165, 1070, 370. Returns y +
     * h, plus the bottom border height when sections expand with borders.
     */
    protected int writeBackBox( int x, int y, int w, int h, BorderProperties fc, MemoryStream out ) throws ReportException
    {

        int newYOffset = y + h;
        // if the background is visible, expand it with the size of the borders
        if( BorderPropertiesUtils.isBackBoxVisible( fc ) )
        {
            int left = BorderPropertiesUtils.evalBdrStyleLeft( fc );
            int top = BorderPropertiesUtils.evalBdrStyleTop( fc );
            if( left != 0 )
            {
                x -= 35;
                w += 35;
            }
            if( top != 0 )
            {
                y -= 35;
                h += 35;
            }

            int right = BorderPropertiesUtils.evalBdrStyleRight( fc );
            int bottom = BorderPropertiesUtils.evalBdrStyleBottom( fc );
            boolean dropShadow = BorderPropertiesUtils.evalDropShadow( fc );

            if( right != 0 )
                w += 35;
            if( right == 0 && dropShadow )
                w += 15;

            if( bottom != 0 )
                h += 35;
            if( bottom == 0 && dropShadow )
                h += 15;

            writeBoxBackground( x, y, w, h, fc );

            if( Utils.expandSectionWithElementBorders() )
            {
                newYOffset += BorderUtils.getBottomBorderHeight( bottom, dropShadow );
            }
        }
        return newYOffset;
    }

    int getPageFooterHeight()
    {
        return pageFooterHeight;
    }

    /**
     * Write a cross tab.
     * 
     * @param crossTabState the cross tab to write
     * @param availableHeightOnPage the available height on the page
     * @return the needed height
     * @throws ReportException if an error occurs
     */
    protected abstract int writeCrossTab( CrossTabState crossTabState, int availableHeightOnPage ) throws ReportException;

    /**
     * Subclasses without Graphics2D output return null, which disables bean drawing.
     */
    protected Graphics2D getGraphics()
    {
        return null;
    }

    protected boolean supportsGraphics2D()
    {
        return true;
    }

    /**
     * Gives an element a Graphics2D translated to its page position divided by 15 and clipped to
     * its area; rotated text is turned about a point derived from its size.
     */
    @Override
    public Graphics2D getGraphics2D( Element element, int actualAvailableHeightOnPage )
    {
        int height = actualAvailableHeightOnPage;

        int width = element.getWidth();

        Graphics2D graphics = getGraphics();
        if( graphics == null )
            return null;
        if( !(graphics instanceof Graphics2D) )
            return null;
        Graphics2D g2dLocal;
        if( graphics instanceof GraphicsBase )
        {
            // Element x 1500 with no offsets translates by 100.
            AffineTransform at = AffineTransform.getTranslateInstance( (element.x + x_Offset + sub_x) / 15d, (element.y + y_Offset + sub_y) / 15d );

            GraphicsBase gb = (GraphicsBase)graphics;
            Shape clipRect = at.createTransformedShape( new Rectangle( 0, 0, width / 15, height / 15 ) );
            gb.transform( at );
            gb.setDeviceClip( clipRect );
            g2dLocal = gb;
        }
        else
        {
            g2dLocal = graphics;
        }
        if( element instanceof TextProperties )
        {
            TextProperties properties = (TextProperties)element;
            final int degrees = properties.getTextRotation();
            if( degrees != 0 )
            {
                // Width 3000 and height 1500 at 90 degrees swap, giving x 50 and y 100; case 90
                // uses y 50, so the rotation is about (50, 50).
                int w = width;
                int h = height;
                if( degrees == 90 || degrees == 270 )
                {
                    int t = w;
                    w = h;
                    h = t;
                }
                int x = w / 15 / 2;
                int y = h / 15 / 2;
                switch( degrees )
                {
                    case 90:
                    y = x;
                    break;
                    case 270:
                    x = y;
                    break;
                    default:
                    BaseUtils.warning( "Illegal rotation value in Element " + element );
                    break;
                }
                g2dLocal.rotate( -Math.toRadians( degrees ), x, y );
            }
        }
        return g2dLocal;
    }

    /**
     * Draws the bean on the renderer's graphics and disposes it afterwards.
     */
    protected void writeJavaBeanImpl( JavaBean jb )
    {
        Graphics2D g2d = getGraphics();
        if( g2d == null )
        {
            return;
        }
        try
        {
            jb.draw( g2d );
        }
        finally
        {
            g2d.dispose();
        }
    }

    /**
     * Rewinds the failed drawing and paints the bean as an image instead.
     */
    private void handleFallback( JavaBean jb, RendererSavePoint bean )
    {
        try
        {
            restoreSavePoint( bean );
        }
        catch( ReportException e )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( e );
            }
        }
        // lets try to reproduce in image
        jb.setPaintToImage( true );
        writeJavaBeanImpl( jb );
    }

    /**
     * Takes a save point before drawing so a failed direct drawing can be rewound and repeated as
     * an image; a failure while already painting to an image is rethrown.
     */
    final void writeJavaBean( JavaBean jb, int actualAvailableHeightOnPage ) throws ReportException
    {
        writeBackBox( jb.getX(), jb.getY(), jb.getWidth(), jb.getHeight(), jb, outSec );
        setHyperlinkClip( jb.x, jb.y, jb.getWidth(), jb.getHeight(), jb, outSec );
        resetHyperlinkClip();
        boolean paintToImage = jb.isPaintToImage();
        RendererSavePoint sp = null;
        if( !paintToImage )
        {
            sp = getSavePointInstance();
            updateSavePoint( sp );
        }
        try
        {
            writeJavaBeanImpl( jb );
        }
        catch( ClassCastException cce )
        { // if the driver don't support Graphics2D
            if( paintToImage )
            {
                throw cce;
            }
            handleFallback( jb, sp );
        }
        catch( GraphicsBase.FeatureNotSupportedException fnse )
        { // if a certain feature is not supported by the driver
            if( paintToImage )
            {
                throw fnse;
            }
            handleFallback( jb, sp );
        }
    }

    /**
     * Hook returning height 0; output formats with signature support override it.
     */
    protected int writeSignature( ElementState state ) throws IllegalStateException, ReportException
    {
        return 0;
    }

    protected int writeFormField( ElementState state ) throws ReportException
    {
        return 0;
    }

    protected int writeInteractiveSorting( InteractiveSortingState state ) throws ReportException
    {
        return 0;
    }

    /**
     * Returns true if the template version of this report is not 8.0
     * 
     * @return <tt>boolean</tt> true if the template version is not 8.0
     */
    public boolean isCRReport()
    {
        return !((getReportProperties().getTemplateMajorVersion() == 8) && (getReportProperties().getTemplateMinorVersion() == 0));
    }

    /**
     * write a watermark before the page
     * 
     * @param out . os to write to
     * @throws ReportException if an error occurs
     */
    protected void writeWaterMarkBeforePage( MemoryStream out ) throws ReportException
    {
    }

    /**
     * write a watermark after the page
     * 
     * @param out the os to write to
     * @throws ReportException if an error occurs
     */
    protected void writeWaterMarkAfterPage( MemoryStream out ) throws ReportException
    {

        int backupY = y_Offset;
        try
        {
            y_Offset = 0;
            writeAreaHF( createWaterMarkArea(), printHeight_withoutFooter + pageFooterHeight );
        }
        catch( RestoreSavePointException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            y_Offset = backupY;
        }
    }

    /**
     * Builds the watermark area once: rotated texts every 2100 starting at 1050 while x + 250 is
     * within the paper width, e.g. width 12000 gives texts at 1050, 3150, 5250, 7350, 9450 and
     * 11550.
     */
    public AreaState createWaterMarkArea()
    {

        if( waterMarkArea == null )
        {

            Area fArea = new Area( 26, this );
            Section secActual = fArea.addSection();
            for( int x = 1050; x + 250 < getReportProperties().getPaperWidth(); x += 2100 )
            {
                Text text = secActual.addText( x, 0, 250, 2100 );
                text.setTextRotation( 90 );

                Paragraph paragraph = text.addParagraph();
                TextPart loginfo = paragraph.addTextPart( LicenseKeyChecker.getInstance().getWaterMark() );
                paragraph.setHorAlign( 2 );
                loginfo.setFontColor( r.nextInt( 0x1000000 ) | 0x7F000000 );
                loginfo.setFontName( "sansserif" );
            }
            waterMarkArea = new AreaState( reportHeader.getParent(), fArea );
        }
        return waterMarkArea;
    }

    /**
     * Builds the area printed on the extra page when the page limit is reached.
     */
    private AreaState createPageLimitArea()
    {
        Area area = new Area( 25, this );
        Section section = area.addSection();
        Text text = section.addText( 0, 0, section.getWidth(), 2000 );
        Paragraph p = text.addParagraph();
        p.setHorAlign( 2 );
        TextPart tp = p.addTextPart( "Page limit exceeded." );
        tp.setFontColor( 0xACACFF );
        tp.setFontSize( 30 );
        tp.setFontStyle( 1 );
        return new AreaState( reportHeader.getParent(), area );
    }

    /**
     * A statement is needed when any database field, SQL field or database-evaluated summary is
     * used.
     */
    boolean needCreateStatement()
    {
        boolean needexcecute = false;
        int count = 0;
        if( getDbFields() != null )
            count = getDbFields().size();
        for( int i = 0; i < count; i++ )
        {

            if( getDbFields().elementAt( i ).isUsed() )
            {
                needexcecute |= true;
                break;
            }
        }
        if( !needexcecute && sqlFields != null )
        {
            for( int i = 0; i < sqlFields.length; i++ )
            {
                if( sqlFields[i].isUsed() )
                {
                    needexcecute |= true;
                    break;
                }
            }
        }

        if( !needexcecute && summaryFields != null )
        {
            for( int i = 0; i < summaryFields.length; i++ )
            {
                if( summaryFields[i].isExecuteOnDB() && summaryFields[i].isUsed() )
                    return true;
            }
        }
        return needexcecute;
    }

    public boolean getConvertDateTimeToDate()
    {
        return (getDbTables().getConvertDateTime() == 1);
    }

    /**
     * Parses the major version before the first dot, e.g. "6.50" gives 6, and compares the product
     * name; a version that does not parse gives false.
     */
    public boolean isSqlServer6x()
    {
        String version = databaseProductVersion;
        int p = version.indexOf( "." );
        if( p == -1 )
            p = version.length();
        String substr = version.substring( 0, p );
        int dbmajorVer = 0;
        try
        {
            dbmajorVer = Integer.parseInt( substr );
        }
        catch( Throwable e )
        {
            return false;
        }

        boolean mssql = databaseProductName.equals( "microsoft sql server" );
        return mssql && dbmajorVer < 7;
    }

    /**
     * @return the format of the report execution
     */
    public final String getFileFormat()
    {
        return getEngine().exportFormat;
    }

    /**
     * Creates the label of an on demand subreport with a hyperlink to the subreport.
     * 
     * @param subre the on demand subreport
     * @return the label
     */
    protected Text getSubreportOnDemandLabel( Subreport subre ) throws ReportException
    {
        String content = subre.text;
        if( content == null )
            content = "";
        Text txt2txt = new Text( this, null );
        txt2txt.addParagraph();
        Paragraph p = txt2txt.elements[0];
        p.addTextPart( content );
        p.align = GeneralPropertiesUtils.evalHorAlign( subre );
        TextPart txt = (TextPart)p.elements[0];
        txt2txt.x = subre.x;
        txt2txt.y = subre.y;
        txt2txt.width = subre.getWidth();
        txt2txt.height = subre.getHeight();
        txt2txt.bottomLineStyle = BorderPropertiesUtils.evalBdrStyleBottom( subre );
        txt2txt.topLineStyle = BorderPropertiesUtils.evalBdrStyleTop( subre );
        txt2txt.leftLineStyle = BorderPropertiesUtils.evalBdrStyleLeft( subre );
        txt2txt.rightLineStyle = BorderPropertiesUtils.evalBdrStyleRight( subre );
        txt2txt.foreColor = BorderPropertiesUtils.evalForeColor( subre );
        txt2txt.setBackColor( BorderPropertiesUtils.evalBackColor( subre ) );

        txt2txt.canGrow = subre.isCanGrow();
        txt2txt.canGrowCount = subre.getCanGrowCount();
        txt2txt.dropShadow = BorderPropertiesUtils.evalDropShadow( subre );
        txt2txt.setTextRotation( subre.getTextRotation() );
        txt2txt.setGlyphOrientation( subre.getGlyphOrientation() );

        // add font-properties to the textpart
        txt.fontColor = subre.getFontColor( this );
        txt.fontName = FontPropertiesUtils.evalFontName( subre );
        txt.isBold = subre.isBold();
        txt.isItalic = subre.isItalic();
        txt.isUnderline = subre.getFontUnderline( this );
        txt.isStrikeout = subre.getFontStrikeout( this );
        // The font size is multiplied by 20.
        txt.fontSize = FontPropertiesUtils.evalFontSize( subre ) * 20;

        Properties recuestParams = getEngine().getUserProperties();
        if( recuestParams != null ) // on web
        {
            String httpHost = recuestParams.getProperty( "http_server_port" );
            if( httpHost != null && !"export".equals( recuestParams.get( "cmd" ) ) )
            {
                recuestParams = (Properties)recuestParams.clone();
                // remove fileformat
                recuestParams.remove( "export_fmt" );

                txt2txt.hyperlinkUrl = httpHost + recuestParams.getProperty( "application_context", "" ) + recuestParams.getProperty( "context", "/" ) + "?"
                        + ReportKeyFactory.getRelevantParamsNoSort( recuestParams ) + "&subreport_ondemand=" + subre.hyperlinkUrl
                        + "&init=" + getFileFormat();
            }
            else
            {
                txt2txt.hyperlinkUrl = null;
            }
        }
        else
        {
            txt2txt.hyperlinkUrl = null;
        }
        // Without a link, formats other than RendererJava2 show a tooltip saying that no link
        // exists.
        if( txt2txt.hyperlinkUrl == null && getClass() != RendererJava2.class )
            txt2txt.setToolTipsText( Msg.getMsg( "NoSubReportLink" ) );
        else
            txt2txt.setToolTipsText( GeneralPropertiesUtils.evalToolTip( subre ) );
        return txt2txt;
    }

    public FormulaField createFormulaField()
    {
        return new FormulaField( this );
    }

    /**
     * Cuts an image that runs past the paper and scales the kept part: paper width 10000 and
     * drawRect x 8000 width 4000 with clipRect.x 8000 leave 2000, so an image 400 wide is cut to
     * 200. Returns null if nothing remains.
     */
    protected Image clipPageOverhang( Image image, Rectangle clipRect, Rectangle drawRect )
    {
        if( image == null )
            return null;

        if( !(image instanceof BufferedImage) )
            ImageUtils.waitForImage( image );

        // wait because getting dimensions should returns correct dim and no -1,-1!
        int width = image.getWidth( ImageUtils.OBSERVER );
        int height = image.getHeight( ImageUtils.OBSERVER );
        int newWidth = width;
        int newHeight = height;
        final ReportProperties rp = getReportProperties();
        int paperWidth = rp.getPaperWidth();
        int paperHeight = rp.getPaperHeight();
        if( isMain() )
        {
            paperWidth -= (rp.getMarginLeft() + rp.getMarginRight());
            paperHeight -= (rp.getMarginTop() + rp.getMarginBottom());
        }
        if( drawRect.x + drawRect.width > paperWidth )
        {
            // picture width is to large
            int drawWidth = paperWidth - clipRect.x - x_Offset;
            newWidth = newWidth * drawWidth / drawRect.width;
            drawRect.width = drawWidth;
            clipRect.width = drawWidth;
        }
        // Height is cut only for paged output.
        if( !getHasSinglePage() && drawRect.y + drawRect.height + y_Offset > paperHeight )
        {
            // picture height is to large
            int drawHeight = paperHeight - clipRect.y - y_Offset;
            newHeight = newHeight * drawHeight / drawRect.height;
            drawRect.height = drawHeight;
            clipRect.height = drawHeight;
        }

        if( newHeight <= 0 || newWidth <= 0 )
        {
            return null;
        }
        if( newWidth < width || newHeight < height )
        {
            // clip image
            return PicturePropertiesUtils.cropImageToViewPort( image, newWidth, newHeight, 1, 1 );

        }
        return image;
    }

    /**
     * Labels never get a group tree; sub and on-demand renderers need more than 2 pairs and
     * on-demand mode; main renderers more than 3 pairs.
     */
    protected boolean needsGroupTree()
    {
        if( getReportProperties().labelWidth != 0 && getReportProperties().formatWithMultipleColumns )
        {
            return false;
        }
        if( !isMain() || isOnDemand() )
        {
            return getAreaPairs().length > 2 && isOnDemand();
        }
        return getAreaPairs().length > 3;
    }

    protected PaintLater getPaintLater()
    {
        return paintLater;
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
        return pages != null;
    }

    /**
     * Returns the parent of this renderer
     * 
     * @return <tt>T</tt> which represents the parent of this renderer
     */
    @Override
    public T getParent()
    {
        return (T)parent;
    }

    /**
     * Set the renderer to render a total page count on double pass rendering
     * 
     * @param isRenderTotalPage
     */
    protected void setRenderTotalPage( boolean isRenderTotalPage )
    {
        this.isRenderTotalPage = isRenderTotalPage;
    }

    boolean isRenderTotalPage()
    {
        return isRenderTotalPage;
    }

    void setTotalPageCount( int totalPageCount )
    {
        this.totalPageCount = totalPageCount;
    }

    int getTotalPageCount()
    {
        return totalPageCount;
    }

    /**
     * Sets whether the total page count is used and marks the pages list.
     * 
     * @param isUsingTotalPage true if the total page count is used
     */
    public void setUsingTotalPage( boolean isUsingTotalPage )
    {
        this.isUsingTotalPage = isUsingTotalPage;
        pages.setUsingTotalPage();
    }

    /**
     * @return True if totalPageCount, currentpage etc are resolved
     */
    public boolean isUsingTotalPage()
    {
        return isUsingTotalPage;
    }

    void setAllowCTSplitting( boolean allowCTSplitting )
    {
        this.allowCTSplitting = allowCTSplitting;
    }

    boolean isAllowCTSplitting()
    {
        return allowCTSplitting;
    }

    void setTotalPageElements( ObjectList totalPageElements )
    {
        this.totalPageElements = totalPageElements;
    }

    protected ObjectList getTotalPageElements()
    {
        return totalPageElements;
    }

    protected boolean isFontContextValid( String element, FontContext string )
    {
        return true;
    }

    void addOldChart( OldChart chart )
    {
        oldCharts.add( chart );
    }

    void convertCharts()
    {
        for( int i = 0; i < oldCharts.size(); i++ )
        {
            ChartConverter.replaceChart( (OldChart)oldCharts.get( i ) );
        }
        if( subReports != null )
        {
            for( int i = 0; i < subReports.size(); i++ )
            {
                subReports.get( i ).convertCharts();
            }
        }
    }

    public boolean isEngineStopped()
    {
        return stopEngineAt == -1;
    }

    /**
     * get the TimeZone for the client
     * 
     * @return the TimeZone of the client
     */
    public TimeZone getTimeZone()
    {
        if( !timezoneInit )
        {
            timezoneInit = true;
            if( Utils.isUseClientTimezone() )
            {
                Properties recuestParams = getEngine().getUserProperties();
                if( recuestParams != null )
                {
                    String timeZoneId = recuestParams.getProperty( "timezone" );
                    if( timeZoneId != null && timeZoneId.length() > 0 )
                    {
                        timezone = TimeZone.getTimeZone( timeZoneId );
                    }
                }
            }
        }
        return timezone;
    }

    /**
     * Returns the DataProvider used by this renderer.
     * 
     * @return the dataProvider
     */
    @Override
    public ReportDataHandler getDataProvider()
    {
        return dataProvider;
    }

    protected GroupTree getGroupTree()
    {
        return groupTree;
    }

    public void setGroupTree( GroupTree groupTree )
    {
        this.groupTree = groupTree;
    }

    public int getNumberOfStaticGroups()
    {
        return numberOfStaticGroups;
    }

    public FieldList getDatabaseColumns()
    {
        return getDbTables().getDatabaseColumns();
    }

    public boolean isSupportsGroupTree()
    {
        return false;
    }

    /**
     * Fraction of the body height used so far, e.g. 3000 of 12000 gives 0.25.
     */
    public double getSectionPosition()
    {
        return y_Offset / (double)printHeight_withoutFooter;
    }

    void setXOffset( int x_offset )
    {
        this.x_Offset = x_offset;
    }

    protected int getXOffset()
    {
        return x_Offset;
    }

    protected void setYOffset( int y_offset )
    {
        this.y_Offset = y_offset;
    }

    protected int getYOffset()
    {
        return y_Offset;
    }

    protected void setSubX( int x )
    {
        sub_x = x;
    }

    protected int getSubX()
    {
        return sub_x;
    }

    protected void setSubY( int y )
    {
        sub_y = y;
    }

    protected int getSubY()
    {
        return sub_y;
    }

    /**
     * Set a MethodProvider
     * 
     * @param provider a MethodProvider
     */
    @Override
    public void setMethodProvider( MethodProvider provider )
    {
        super.setMethodProvider( provider );
        if( isMain() && subReports != null && subReports.size() > 0 )
        {
            for( RendererBase subReportRenderer : subReports )
            {
                subReportRenderer.getFormula().setMethodProvider( provider );
            }
        }
    }

    public boolean usesFractionalMetricsForHTML()
    {
        return true;
    }

    @Nonnull
    protected AreaPairState[] getAreaPairStates()
    {
        return areaPairStates;
    }

    @Nonnull
    public EngineStatisticsImpl getStatistics()
    {
        return statistics;
    }
}
