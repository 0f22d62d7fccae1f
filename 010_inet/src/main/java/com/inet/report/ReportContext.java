package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.font.FontUtils;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.graphics.GraphicsBase;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.report.chart.ChartConverter;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.config.ConfigKey;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.ElementTextStyles;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.ValueRenderUtils;
import com.inet.report.renderer.base.AreaRenderer;
import com.inet.report.renderer.base.BreakListener;
import com.inet.report.renderer.base.BreakQueue;
import com.inet.report.renderer.base.CrossTabCell;
import com.inet.report.renderer.base.CustomCell;
import com.inet.report.renderer.base.ElementCell;
import com.inet.report.renderer.base.FieldCell;
import com.inet.report.renderer.base.FieldSectionListener;
import com.inet.report.renderer.base.GraphicCell;
import com.inet.report.renderer.base.GroupLayoutTree;
import com.inet.report.renderer.base.GroupRenderer;
import com.inet.report.renderer.base.LineEntry;
import com.inet.report.renderer.base.PageBreakSignal;
import com.inet.report.renderer.base.Phase;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderQueue;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SectionListener;
import com.inet.report.renderer.base.TextCell;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.thread.ThreadPool;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.FilterRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.StopException;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.PromptUtils;
import com.inet.shared.utils.MemoryStream;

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
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * Abstract class representing one report and the rendering state.
 */
public abstract class ReportContext<T extends ReportContext> extends FieldRegistry implements ReportContext2, com.inet.report.layout.LayoutGraphics, LayoutProvider, Runnable
{

  /**
   * Shared zero-length array that storeResult stores as the group tree when rendering ended
   * without a failure and no tree was set, so the pages carry a present but empty tree instead of
   * null.
   */
  public static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * Gates the keep-together check in finishPage: while true, findPendingBreak is asked at every
   * page end whether a group or area must be rolled back and repeated on the next page.
   */
  private boolean autoPaging = true;
  /**
   * Set on a subreport by fetchData when it already has a base row source or has no data source
   * name; layoutSubreport then does not run loadData for it, even when the prompt values changed.
   */
  private boolean noDataSource = false;

  /**
   * The rendered pages
   */
  private PagesList pages;
  /**
   * Informs other threads if the engine has been finished.
   */
  private boolean finished;

  /**
   * Set when an area or section requests a new page before or after itself; renderArea consumes it
   * at the next section by advancing to a new column or page, startNewPage clears it, and
   * renderArea clears it after each section check.
   */
  private transient boolean pageBreakPending;
  /**
   * Set to <code>true</code> when the current page has been finished.
   */
  private transient boolean pageFinished;

  /**
   * True from the end of the report header on page one until visible content arrives; while set,
   * deferArea queues sections in deferredSections, and flushDeferred places the page header and
   * the queued sections and switches it off.
   */
  private transient boolean deferredLayout;
  /**
   * List of all sections that have been skipped during deferred layout mode.
   */
  private transient ArrayList<RenderCell> deferredSections;

  /**
   * Current row recorded by recordRowIndex after each placed section; finishPage rewinds
   * reportData to this row while it lays out pageHeaderLayout, so formulas there see the last row
   * that reached the page, and then restores the real row.
   */
  private int lastRowIndex;

  /**
   * Requests restarting the page numbering: set by sections or areas with reset-page-number-after,
   * consumed by the next startNewPage through updatePageNumbers. It is part of RenderState and is
   * also rolled back through lastNeedsNewPage.
   */
  private boolean needsNewPage;
  /**
   * Set for all subreport engines to the main engine.
   */
  private final ReportContext parentReport;

  /**
   * Height of pageHeaderLayout as computed by computeBodyHeight; renderCount is the printable
   * height minus this value.
   */
  private int headerHeight;

  /**
   * True when a suppress or underlay-follow formula of pageHeaderLayout is evaluated after the
   * records are read; renderArea then recomputes the body height after each section that fits,
   * because the footer height can depend on what is on the page.
   */
  private boolean hasPageFormulas;

  /**
   * SummaryGrid charts collected by addPendingChart; replaceCharts converts them and recurses into
   * subreports.
   */
  private transient ArrayList pendingCharts;

  /**
   * Copy of needsNewPage taken in beginSectionLayout, so beginSectionRender can undo a numbering
   * reset requested by a section that is being rolled back.
   */
  private transient boolean lastNeedsNewPage = false;
  /**
   * Number of points from one column to the next.
   */
  private transient int columnStride;
  /**
   * Number of points from left to right of a column.
   */
  private transient int columnWidth;

  /**
   * Offset of the current column from the left edge, a multiple of columnStride; getColumnIndex
   * divides it by columnStride, so a stride of 3200 and an offset of 6400 give column index 2.
   */
  private transient int columnOffset;

  /**
   * Y at which the current row of columns started, or -1 while no column layout is active;
   * advanceColumn sends pageY back to it when stepping into the next column.
   */
  private transient int columnStartY;

  /**
   * Deepest pageY reached by any column of the current column row, or -1; resumeColumn and
   * across-then-down layout continue below it.
   */
  private transient int maxColumnY;
  /**
   * Width of the printable area.
   */
  private transient int printableWidth;

  /**
   * Column state saved by resumeColumn when a non-column area interrupts the columns and written
   * back by resumeColumnRestore if that area placed nothing; computeSectionHeight sets
   * savedColumnOffset to -1 once an underlay section with height is placed, which turns the
   * restore off.
   */
  private transient int savedColumnOffset;

  private transient int savedColumnStartY;

  private transient int savedMaxColumnY;

  private transient int savedPageY;

  /**
   * Receives pageX in resumeColumn and is written back into pageX by resumeColumnRestore.
   */
  private transient int savedColumnY;

  /**
   * Set by waitUntilFinished or when a subreport's data fetch was stopped; the subreport's
   * startNewPage then throws CancelException, which ends its run, and layoutSubreport skips the
   * subreport.
   */
  private transient boolean cancelled;

  /**
   * Returned by isHeaderDrawn and set by initLayout from isDeferredLayoutMode or by
   * setHasDataSource; getPageOfText throws TotalPageCountException while it is false.
   */
  private transient boolean hasDataSource;

  /**
   * Value returned by getPageIndex; initLayout starts it at 1 and setPageCounter changes it.
   * getPageOfText prints it as the total page count.
   */
  private transient int pageCounter;

  /**
   * TotalPageCountException entries for fields that wait for a total page count; updatePageNumbers
   * fills their forcedTotalPages when numbering restarts, and a section rollback truncates the
   * list to savedWatchCount.
   */
  private ObjectList watchedFields;

  /**
   * Size of watchedFields when the current section started its layout, or -1 before any section;
   * beginSectionRender truncates the list to it on rollback so entries added by the discarded
   * layout disappear.
   */
  private int savedWatchCount = -1;

  private boolean usesTotalPages;

  /**
   * Detail rows and group footers rendered since the body of the page began; flushDeferred resets
   * it to 0. findPendingBreak compares it and the copy inside each group snapshot to see whether a
   * keep-together group already shares the page with earlier content. Subreport threads also
   * increment the main renderer's counter before they notify.
   */
  private transient int rowsInPage;

  /**
   * Group tree node that must be opened when the next section other than type 25 or 26 is laid
   * out, or -1; set by type 31 areas and by section rollbacks that trimmed the tree.
   */
  private transient int pendingGroupTreeNode;

  /**
   * True only while renderRepeatedHeaders lays out repeated group headers; reported by
   * isRenderingSections.
   */
  private transient boolean layingOutSections;

  /**
   * Set while a group footer renders whose header repeats but not inside the footer;
   * renderRepeatedHeaders then leaves out the innermost header of its range, and createBreakSignal
   * clears it.
   */
  private transient boolean keepGroupTogether;

  /**
   * Compatibility level 8 or higher; processLineEntries then restarts open lines of type 28
   * sections at 0 instead of -1 when they continue on a new page.
   */
  private transient boolean compatibilityEight;

  /**
   * Formula and line state saved at the start of each section's element layout; beginSectionRender
   * restores it when the section is rolled back.
   */
  private transient RenderState transactionState;

  private boolean pageNumberingEnabled = true;

  /**
   * Open line entries per section; its saveState, restoreState, commit and rollback calls follow
   * the section transactions so lines spanning several sections survive rollbacks.
   */
  private transient LineItemList elementMap;

  /**
   * Reset by startNewPage; renderWatermark and finishWatermark receive it on main-report pages
   * when a watermark is licensed.
   */
  final MemoryStream watermarkStream = new MemoryStream();

  /**
   * Reset by startNewPage; renderJavaBean passes it to computeBorderBounds and drawElement.
   */
  MemoryStream pageStream = new MemoryStream();

  /**
   * Vertical position in the page body where the next section goes; startNewPage sets it to 0 and
   * placed sections add their heights.
   */
  private transient int pageY;

  /**
   * Horizontal start of the next section: the column offset, plus the group indent when
   * hierarchical grouping is on.
   */
  private transient int pageX;

  /**
   * Absolute position of this subreport on the parent page, set by the parent in
   * setSubreportOffsets; createGraphics adds it to every element position.
   */
  private int subreportOffsetX;

  private int subreportOffsetY;

  /**
   * Width of the hosting subreport element; used as the render width of non-column sections in a
   * subreport, and temporarily reduced by pageX under hierarchical grouping.
   */
  int subreportWidth;

  /**
   * Set from outside through setGroupTree; nodes are opened and closed with page numbers and Y
   * positions as group headers and footers render.
   */
  private transient GroupTree groupTree;

  /**
   * Drilldown instance parsed by applyDrillDownParameters.
   */
  int drillInstance;

  /**
   * Drilldown group parsed by applyDrillDownParameters, lowered by one for the main report.
   */
  private transient int drillGroup;

  /**
   * Requested drilldown group minus the number of leading non-group entries kept in front of it,
   * set by applyDrillDownParameters.
   */
  int drillGroupOffset;

  /**
   * Text " AND  ( condition ) " built from the decoded drilldown sf parameter; empty when there is
   * none.
   */
  String selectionSuffix = "";

  /**
   * Index of the next group tree node: 1 when the data has a root node and 0 otherwise, increased
   * by one for each rendered group header while a tree exists.
   */
  private transient int groupTreeNode;

  /**
   * Valid size of the group tree at the start of computeSectionHeight, so a rollback can drop the
   * nodes that section opened.
   */
  private transient int groupTreeMark;

  /**
   * Set after runMainLoop has consumed the last row.
   */
  private boolean afterLast;

  transient Statement statement;

  /**
   * One renderer per entry of the groups array, built by initLayout; the page, report and details
   * pairs are in here too, and the layout fields below point into them.
   */
  private transient GroupRenderer[] groupRenderers;

  /**
   * headerLayout and pageHeaderLayout are the header and the footer of the page pair (pair type
   * 24), as initLayout assigns them; renderPageFooterAndHeader and finishPage swap them out
   * temporarily.
   */
  private transient AreaRenderer headerLayout;
  private transient AreaRenderer pageHeaderLayout;
  /**
   * Header and footer of the report pair (pair type 27); initLayout needs both to exist.
   */
  private transient AreaRenderer reportHeaderLayout;
  private transient AreaRenderer reportFooterLayout;

  /**
   * Header of the details pair (pair type 33), rendered once per row.
   */
  private transient AreaRenderer detailLayout;

  /**
   * Every section cell of all layouts in the order initLayout collects them; processLineEntries
   * scans it for open lines.
   */
  private transient RenderCell[] allSections;

  /**
   * Records where underlay sections end; alignAreaToGroupLayout pushes pageY below them and it is
   * reset at each page start and footer layout.
   */
  private transient GroupLayoutTree groupLayoutTree;

  /**
   * Listeners fired with 1 by flushDeferred and with 2 by finishPage; renderArea registers one for
   * bottom-aligned areas.
   */
  private transient BreakQueue breakQueue;

  /**
   * Watermark area built once by getWatermarkArea and cached.
   */
  private AreaRenderer watermarkArea;

  private Random random = new Random();

  /**
   * True when the report has a positive labelWidth and formats with multiple columns;
   * isRegionApplicable returns false for every region while it is false.
   */
  transient boolean hasSubreportLayout;

  /**
   * One snapshot per group index from firstGroupIndex on, saved before the group header;
   * findPendingBreak restores one to move a keep-together group to the next page. Entries below
   * firstGroupIndex stay null.
   */
  private transient RenderState[] groupStates;

  /**
   * Snapshot for keep-together and bottom-aligned areas; restored when such an area must restart
   * on the next page or move down the page.
   */
  private transient RenderState pageStateSnapshot;

  /**
   * True while the area in renderArea must be kept together and did not start at the body start;
   * findPendingBreak then rolls back to pageStateSnapshot and throws PageBreakSignal(0).
   */
  private transient boolean pageBreakPendingNow;

  /**
   * Set to 0 at the start of the first part of each section.
   */
  transient int subreportIndex;

  /**
   * ReportException from starting a subreport query in fetchData; layoutSubreport rethrows it into
   * its own error handling, which renders a placeholder instead.
   */
  private transient ReportException subreportError;

  private transient Element currentElement = null;

  /**
   * Subreport element hosting this renderer, set by the parent in layoutSubreport;
   * canBreakBeforeSection reads the type of its section.
   */
  private transient Subreport currentSubreport;

  private transient MemoryStream lineStream = null;

  /**
   * Prompt values of the last subreport execution; shouldReexecutePrompts compares against them
   * and updates them.
   */
  private Object[] promptValues;

  /**
   * Section whose elements are being laid out; restoreRenderState calls restoreLayout on it.
   */
  transient Section currentSection;

  private transient RenderCell currentSectionRenderer;

  /**
   * Group whose header or footer renders right now; updateGroupStartY reads its indent array.
   */
  private transient Group currentGroup;

  /**
   * Error limit shared by all instances and kept current by the configuration listener in the
   * static block; finishPage fails the main report when more errors than this were recorded.
   */
  private static int maxErrors;

  /**
   * Set by runMainLoop when any group uses hierarchical grouping; section positions then include
   * the group indent.
   */
  private boolean hierarchicalGrouping;

  /**
   * Index of the first real group: 2 for a main report and 1 for a subreport, matching the leading
   * entries of the groups array that group loops and the drilldown code skip.
   */
  private final int firstGroupIndex;

  /**
   * Group index from which headers must render again after a PageBreakSignal; runMainLoop turns it
   * back into a groupBound.
   */
  private int firstPendingGroup;

  /**
   * Loaded on first use by getChartResourceBundle.
   */
  private transient ResourceBundle chartResources;

  /**
   * Guards the one-time lookup in getTimeZone; timeZone stays null when no client zone is
   * configured.
   */
  private transient boolean timeZoneLoaded;

  private transient TimeZone timeZone;

  /**
   * Grouped and sorted rows of this report; getDataAccess hands the same object out.
   */
  private final GroupedRowSource reportData = new GroupedRowSource( this );

  /**
   * Listeners registered on group sections and called before the first part of each section is
   * laid out.
   */
  private ArrayList<SectionListener> sectionListeners;

  /**
   * Fired by runTrigger after rendering.
   */
  private Trigger trigger;

  /**
   * Set by applyRightToLeft from the orientation of the bundle locale.
   */
  private transient boolean rightToLeft;

  /**
   * Configured page after which the engine stops, read at the start of each run.
   */
  private static final ConfigValue<Integer> STOP_AFTER_PAGE;

  /**
   * Bookkeeping for this render in the queue: start time for the wait warning, progress phase and
   * completion.
   */
  private final RenderQueue renderQueue = new RenderQueue();

  /**
   * Created on first call to getFetchController.
   */
  private transient com.inet.report.database.fetch.FetchController fetchController;

  static
  {
    // Recomputes maxErrors whenever either key changes; with TOLERATE_ERRORS on, the limit is
    // Integer.MAX_VALUE, which no int error count can exceed, so finishPage then raises no
    // MaxError.
    new ConfigValues( new ConfigKey[] { ConfigKey.MAXIMUM_ERRORS, ConfigKey.TOLERATE_ERRORS } )
    {
      @Override
      protected void changed()
      {
        if( (Boolean)get( ConfigKey.TOLERATE_ERRORS ) )
        {
          maxErrors = Integer.MAX_VALUE;
        }
        else
        {
          maxErrors = (Integer)get( ConfigKey.MAXIMUM_ERRORS );
        }
      }
    };
    // Read through the configuration each time run starts, so changes apply to the next report.
    STOP_AFTER_PAGE = new ConfigValue( ConfigKey.STOP_AFTER_PAGE );
  }

  protected ReportContext()
  {
    // Delegates to the main-report constructor without variable scopes.
    this( (com.inet.report.formula.VariableScopes)null );
  }

  /**
   * Creates a main report renderer.
   *
   * @param scopes This can be null.
   */
  protected ReportContext( com.inet.report.formula.VariableScopes scopes )
  {
    super( null, scopes );
    // A main report skips two leading entries of the groups array, a subreport one.
    firstGroupIndex = 2;
    parentReport = null;
    // Main reports keep no parent; getMainRenderer returns null for them.
    pendingCharts = new ArrayList<>();
  }

  /**
   * Creates a subreport engine.
   *
   * @param parent Main engine
   */
  protected ReportContext( T parent )
  {
    // A subreport shares the parent's variable scopes.
    super( parent, parent.variableScopes );
    firstGroupIndex = 1;
    parentReport = parent;
    // Each subreport gets its own Engine that wraps this renderer.
    setEngine( new Engine( this ) );
    pendingCharts = new ArrayList<>();
  }

  /**
   * Starts the rendering in the thread pool.
   *
   * @param runnable The rendering.
   * @see #shutdown()
   */
  public final void startRendering( Runnable runnable )
  {
    // Main reports and subreports go to separate queues of the shared pool; each gets a
    // RenderSession bound to this renderer.
    if( isMainReport() )
    {
      ThreadPool.DEFAULT.startMainReport( runnable, new RenderSession( this ) );
    }
    else
    {
      ThreadPool.DEFAULT.startSubReport( runnable, new RenderSession( this ) );
    }
  }

  public static void shutdown()
  {
    // Stops the pool shared by all renderers, not just this one.
    ThreadPool.DEFAULT.shutdown();
  }

  /**
   * Returns true while repeated group headers are rendered.
   *
   * @return true if sections are being rendered.
   */
  public boolean isRenderingSections()
  {
    return layingOutSections;
  }

  /**
   * Implemented by every renderer that adds state.
   *
   * @return the state.
   */
  protected abstract RenderState createPageState();

  protected Object resolveElementState( Element element, TotalPageCountException tp ) throws ReportException
  {
    // Default for renderers that keep no element state.
    return null;
  }

  /**
   * Stores the current transaction.
   *
   * @param state the state to store
   */
  final void saveRenderState( RenderState state )
  {
    // Marks the snapshot live; findPendingBreak only inspects active snapshots and
    // clearTransaction turns this off.
    state.active = true;
    // Stores the current page number so restoreRenderState can refuse a restore once the page has
    // been finished.
    state.page = pageWidth;
    state.groupTreeNode = groupTreeNode;
    // Only the number of valid nodes is kept; a restore trims later nodes instead of copying the
    // tree.
    state.groupTreeSize = groupTree.getValidSize();
    state.rowsInPage = rowsInPage;
    state.groupCounter = reportData.getGroupCounter();
    state.row = reportData.getCurrentRow();
    state.needsNewPage = needsNewPage;
    // At the body start pageY equals stopPageNumber, so atPageStart marks content that cannot gain
    // anything by moving to a new page.
    state.atPageStart = pageY == stopPageNumber;
    state.pageY = pageY;
    elementMap.saveState( state );
    getFormulaContext().saveState( state.formulaState );

    onSaveState( state );
  }

  /**
   * Event method to store the renderer specific state.
   *
   * @param state the renderer specific state
   */
  protected abstract void onSaveState( RenderState state );

  /**
   * Restores a saved transaction.
   *
   * @param state the renderer specific state
   * @throws ReportException if the state could not be restored.
   */
  private final void restoreRenderState( RenderState state ) throws ReportException
  {
    // A snapshot from an earlier page cannot be undone because that page was already written.
    if( state.page != pageWidth )
    {
      throw new RuntimeException( "Transactions cannot be restored after page has been finished." );
    }

    // Subclasses can refuse the rollback; the method then returns without changing anything and
    // rendering continues where it is.
    if( !canRestoreState() )
    {
      BaseUtils.info( "Restore not allowed... Continue..." );
      return;
    }

    // The section being laid out is reset before the counters and the position are rewound.
    currentSection.restoreLayout( this, currentSectionRenderer );
    rowsInPage = state.rowsInPage;
    reportData.setGroupCounter( state.groupCounter );
    if( hasGroupTree() )
    {
      groupTreeNode = state.groupTreeNode;
      // The tree is only shrunk: nodes created after the snapshot become invalid, earlier nodes
      // stay.
      if( groupTree.getValidSize() > state.groupTreeSize )
      {
        groupTree.setValidSize( state.groupTreeSize );
      }
    }
    reportData.setCurrentRow( state.row );
    needsNewPage = state.needsNewPage;
    pageY = state.pageY;
    elementMap.restoreState( state );
    getFormulaContext().restoreState( state.formulaState );

    onRestoreState( state );

    // Restoring a group snapshot marks that group's headers as pending, so runMainLoop renders
    // them again after the PageBreakSignal.
    if( state.groupIndex >= firstGroupIndex )
    {
      firstPendingGroup = state.groupIndex;
    }
  }

  /**
   * Returns if the last section rendering can be rolled back.
   *
   * @return true if it is safe to restore the last section
   */
  protected abstract boolean canRestoreState();

  /**
   * Event method to restore the renderer specific state.
   *
   * @param state the renderer specific state
   */
  protected abstract void onRestoreState( RenderState state );

  /**
   * Clear the current transaction without restoring it.
   *
   * @param state the state
   */
  final void clearTransaction( RenderState state )
  {
    // The snapshot stays filled, but findPendingBreak ignores it from now on.
    state.active = false;
  }

  /**
   * Creates the renderer for a subreport.
   *
   * @return the renderer for subreports.
   */
  @Nonnull
  protected abstract ReportContext createChildRenderer();

  public boolean hasGroupTree()
  {
    // Delegates to the row source; many group tree calls below only run when this is true.
    return getReportData().hasGroupTree();
  }

  public int getDrillDownGroup()
  {
    return drillGroup;
  }

  /**
   * Applies the drilldown parameters: updates the record selection and reduces the group list to the requested group.
   *
   * @param drillDownValues the drilldown properties
   */
  void applyDrillDownParameters( Properties drillDownValues )
  {
    BaseUtils.info( "Execute DrillDown: " + drillDownValues );
    // Integer.valueOf throws NumberFormatException when instance or group is missing or not a
    // number.
    drillInstance = Integer.valueOf( drillDownValues.getProperty( "instance" ) );
    drillGroup = Integer.valueOf( drillDownValues.getProperty( "group" ) );
    if( isMainReport() )
    {
      // The main report has one more leading group entry, so its stored drill group is one lower
      // than the requested value.
      drillGroup--;
    }
    // With ignore-filtering the data counts as filtered, which makes the next check replace the
    // selection formula.
    if( getReportProperties().isIgnoreFiltering() )
    {
      reportData.setFiltering( true );
    }
    // A new selection formula with formulaType 1 is created when none exists or the data is
    // already filtered.
    if( getRecordSelectionFormula() == null || reportData.isFiltering() )
    {
      setRecordSelectionFormula( new FormulaField( this ) );
      getRecordSelectionFormula().formulaType = 1;
    }
    getRecordSelectionFormula().name = "Record_Selection";
    try
    {
      // sf carries an encoded selection condition; decoding errors are logged and the drilldown
      // continues without a condition.
      String sf = drillDownValues.getProperty( "sf" );
      if( sf != null )
      {
        String condition = " ( " + ReportKeyFactory.decode( sf ) + " ) ";
        selectionSuffix = " AND " + condition;
        // Example: existing formula {a}>1 and decoded condition {b}=2 give "({a}>1\n ) AND  (
        // {b}=2 ) ".
        if( getRecordSelectionFormula().getFormula() != null && getRecordSelectionFormula().getFormula().trim().length() != 0
            && !getReportProperties().isIgnoreFiltering() )
        {
          StringBuilder b = new StringBuilder();
          b.append( '(' );
          b.append( getRecordSelectionFormula().getFormula() );
          b.append( "\n ) AND " );
          b.append( condition );
          getEngine().setSF( b.toString() );
        }
        else
        {
          getEngine().setSF( condition );
        }
      }
    }
    catch( Exception ex )
    {
      BaseUtils.printStackTrace( ex );
    }
    Group[] groups = getGroupsArray();
    // The raw property is parsed again because drillGroup may already have been decremented.
    int userGroup = Integer.parseInt( drillDownValues.getProperty( "group" ) );
    if( userGroup >= 0 && userGroup < groups.length )
    {
      // Example: main layout with 6 groups and userGroup 3 gives groupDiff 2, drillGroupOffset 1
      // and len 5, holding groups 0 and 1 and then 3, 4 and 5.
      int groupDiff = isMainLayout() ? 2 : 1;
      drillGroupOffset = userGroup - groupDiff;
      int len = groups.length - userGroup + groupDiff;

      // References are dropped on all old groups before the array is replaced and set again on the
      // kept ones.
      for( int i = 0; i < groups.length; i++ )
      {
        groups[i].resetReferences();
      }

      Group[] newGroups = new Group[len];
      int idx = 0;
      newGroups[idx++] = groups[0];
      if( isMainLayout() )
      {
        newGroups[idx++] = groups[1];
      }
      for( int i = userGroup; i < groups.length; i++ )
      {
        newGroups[idx++] = groups[i];
      }
      setGroups( newGroups );

      for( int i = 0; i < newGroups.length; i++ )
      {
        newGroups[i].setReferences();
      }
      return;
    }
    // Negative or too large group values end here.
    throw new IllegalArgumentException( "Drilldown parameter 'group' is out of range: " + userGroup );
  }

  /**
   * Tests if the specified group is the innermost group.
   *
   * @param group Index of the group to test.
   * @return <code>true</code> if the group is the innermost group.
   */
  public boolean isInnermostGroup( int group )
  {
    // A group is innermost only when no later group has a field and the report has no sort fields.
    boolean isInner = true;
    for( int i = group + 1; getGroupsArray() != null && i < getGroupsArray().length; i++ )
    {
      if( getGroupsArray()[i].getField() != null )
      {
        isInner = false;
      }
    }
    // sortFields must not be null here, or length throws.
    if( isInner && sortFields.length != 0 )
    {
      isInner = false;
    }
    return isInner;
  }

  /**
   * Returns if all database rows have been processed.
   *
   * @return <code>true</code> if all rows have been processed.
   */
  public boolean isAfterLast()
  {
    return afterLast;
  }

  /**
   * Returns the chart localization resources.
   *
   * @return the resource bundle
   * @throws MissingResourceException When there is no resource file.
   */
  ResourceBundle getChartResourceBundle()
  {
    // Loaded once for printLocale and cached; a missing bundle is rethrown with the chart message.
    if( chartResources == null )
    {
      try
      {
        chartResources = ResourceBundle.getBundle( "com.inet.report.chart.LanguageResources", printLocale );
      }
      catch( MissingResourceException e )
      {
        // The key is reported as null because no single key was being looked up.
        throw new MissingResourceException( "Chart localization resources is missing.", e.getClassName(), null );
      }
    }
    return chartResources;
  }

  /**
   * Returns the value of the formula, considering its evaluation time.
   *
   * @param f The formula field.
   * @param fi An additional field passed to the formula.
   * @return the value of the formula
   * @throws ReportException When formula fails to compute.
   */
  Object resolveFormulaValue( FormulaField f, Field fi ) throws ReportException
  {
    // Evaluation time 0 with a separate owner returns the owner object itself instead of
    // evaluating.
    int evTime = f.resolveEvaluateTime( true );
    if( evTime == 0 && f.getOwner() != f )
    {
      return f.getOwner();
    }
    // Time 1 with stored row values reads the slot of the current 1-based row: row 3 reads
    // values[2], rows outside the array give null.
    if( evTime == 1 && f.getRowValues() != null )
    {
      Object[] values = f.getRowValues();
      int idx = getReportData().getCurrentRow() - 1;
      if( idx >= 0 && idx < values.length )
      {
        return values[idx];
      }
      return null;
    }
    // Other cases evaluate the formula now with fi as the additional field.
    return f.evaluate( fi, null );
  }

  /**
   * Returns a localized text with the page number and the total page count.
   *
   * @return the text
   * @throws TotalPageCountException If the page count is not available yet.
   */
  public String getPageOfText()
  {
    // Until isHeaderDrawn is true the count is not available; layoutSectionElements catches the
    // exception and reserves the full element height.
    if( !isHeaderDrawn() )
    {
      throw new TotalPageCountException( this );
    }
    // Digits follow the client locale and the report's numeral language.
    NumberFormat nf = NumberFormat.getNumberInstance( clientLocale );
    FormatFactory.setZeroDigit( nf, clientLocale, getNumeralLanguage() );
    // The current number is pageWidth minus pageHeight, where pageHeight holds the page after
    // which numbering last restarted: pageWidth 7 after a restart at page 4 prints 3.
    return Msg.getMsg( clientLocale, "PageOf", nf.format( pageWidth - pageHeight ), nf.format( getPageIndex() ) );
  }

  /**
   * Returns the field type for the given field prefix.
   *
   * @param prefix the field name with its prefix character
   * @return the field type or -1 for an empty value.
   */
  public static int fieldTypeOf( String prefix )
  {
    // Any other first character counts as a database field name (type 14); null or empty gives -1.
    if( prefix != null && prefix.length() != 0 )
    {
      switch( prefix.charAt( 0 ) )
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
    return -1;
  }

  /**
   * Finds a field by its name with type prefix.
   *
   * @param throwIfMissing if true an exception is thrown if the field could not be found.
   * @param label the name with prefix.
   * @return the found field or null.
   * @throws ReportException if the field could not be found.
   */
  public Field findField( boolean throwIfMissing, String label ) throws ReportException
  {
    // For type 14 the whole label is the name, otherwise the prefix character is removed; the
    // lookup itself never throws and a missing field throws here only when requested.
    if( label != null && label.length() != 0 )
    {
      int type = fieldTypeOf( label );
      String name = type == 14 ? label : label.substring( 1 );
      Field field = findFieldOfType( false, type, name );
      if( field == null && throwIfMissing )
      {
        throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, name, Field.getTypeName( type ) );
      }
      return field;
    }
    return null;
  }

  /**
   * Finds a field by a type and a name.
   *
   * @param throwIfMissing true to throw an exception if the field could not be found.
   * @param type the field type.
   * @param name the name of the field to find.
   * @return the field or null
   * @throws ReportException if a field of the given name could not be found.
   */
  Field findFieldOfType( boolean throwIfMissing, int type, String name ) throws ReportException
  {
    if( name != null && name.length() != 0 )
    {
      Field[] fields = null;
      switch( type )
      {
        case 11:
          // The prefix is removed again here, so "name" and "#name" both resolve.
          if( name.startsWith( "#" ) )
          {
            name = name.substring( 1 );
          }
          fields = summaryFields;
          break;
        case 13:
          if( name.startsWith( "@" ) )
          {
            name = name.substring( 1 );
          }
          fields = formulaFields;
          break;
        case 14:
        {
          // Database fields come from the record list; a nonzero fieldIndex redirects to the
          // record-list field at fieldIndex - 1.
          DatabaseField f = getRecordList().findByName( name );
          if( f != null && f.fieldIndex != 0 )
          {
            return getRecordList().getFieldAt( f.fieldIndex - 1 );
          }
          return f;
        }
        case 16:
          if( name.startsWith( "?" ) )
          {
            name = name.substring( 1 );
          }
          fields = getPromptFields();
          break;
        case 17:
          if( name.startsWith( "%" ) )
          {
            name = name.substring( 1 );
          }
          fields = sqlFields;
          break;
        default:
          break;
      }
      if( fields != null )
      {
        for( int i = 0; i < fields.length; i++ )
        {
          Field field = fields[i];
          // Names compare without case and the first match wins.
          if( name.equalsIgnoreCase( field.name ) )
          {
            return field;
          }
        }
        if( throwIfMissing )
        {
          Object[] args = { name, Field.getTypeName( type ) };
          throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, args );
        }
      }
      // Unknown types leave fields null and return null even when throwIfMissing is set.
      return null;
    }
    return null;
  }

  /**
   * Returns the index of the given field in this report. The record selection formula returns -1, the group selection
   * formula -2.
   *
   * @param exceptionThrown If <code>true</code> an exception is thrown if the field is not part of this report.
   * @param field The field.
   * @return the field index or -1.
   * @throws ReportException If the field is not part of this report.
   */
  int indexOfField( boolean exceptionThrown, Field field ) throws ReportException
  {
    if( field == null )
    {
      // Null is rejected before any lookup.
      throw new NullPointerException();
    }
    // The two selection formulas live outside the field lists and are reported with fixed negative
    // codes.
    if( field == getRecordSelectionFormula() )
    {
      return -1;
    }
    if( field == getGroupSelectionFormula() )
    {
      return -2;
    }

    Field[] fields = null;
    // Matching is by identity, not by name.
    switch( field.type )
    {
      case 11:
        fields = summaryFields;
        break;
      case 12:
        fields = groupFields;
        break;
      case 13:
        fields = formulaFields;
        break;
      case 14:
        // Database fields take their index from the record list.
        return getRecordList().indexOf( (DatabaseField)field );
      case 15:
        fields = sortFields;
        break;
      case 16:
        fields = getPromptFields();
        break;
      case 17:
        fields = sqlFields;
        break;
      default:
        break;
    }
    if( fields != null )
    {
      for( int i = 0; i < fields.length; i++ )
      {
        if( field == fields[i] )
        {
          return i;
        }
      }
    }

    if( exceptionThrown )
    {
      Object[] args = { field.name, Field.getTypeName( field.type ) };
      throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, args );
    }
    // Not found and not throwing returns -1.
    return -1;
  }

  /**
   * Finds a SummaryField with all parameters.
   *
   * @param exceptionThrown If <code>true</code> an exception is thrown if a referenced field could not be found.
   * @param op The summary operation.
   * @param field The summarized field with prefix.
   * @param field2nd A second field with prefix or null.
   * @param group The group field with prefix or null for a report wide summary.
   * @param section The section of the group where the summary is evaluated.
   * @param nth the nth value of the summary
   * @return the summary field or null
   * @throws ReportException If a referenced field could not be found.
   */
  public Field findSummaryField( boolean exceptionThrown, int op, String field, String field2nd, String group, int section, int nth )
      throws ReportException
  {
    // The summarized field keeps its prefix only when it is a database field.
    int fieldType = fieldTypeOf( field );
    if( fieldType != 14 )
    {
      field = field.substring( 1 );
    }
    Field f = findFieldOfType( exceptionThrown, fieldType, field );
    // A prompt field that does not allow multiple values is returned itself instead of a summary.
    if( fieldType == 16 && f != null && !((PromptField)f).allowMultipleValues )
    {
      return findFieldOfType( exceptionThrown, fieldType, field );
    }

    int field2ndType = 0;
    if( field2nd != null )
    {
      // The second field is resolved the same way and short-circuits the same way for single-value
      // prompts.
      field2ndType = fieldTypeOf( field2nd );
      if( field2ndType != 14 )
      {
        field2nd = field2nd.substring( 1 );
      }
      Field f2 = findFieldOfType( exceptionThrown, field2ndType, field2nd );
      if( field2ndType == 16 && f2 != null && !((PromptField)f2).allowMultipleValues )
      {
        return findFieldOfType( exceptionThrown, field2ndType, field2nd );
      }
    }

    int groupType = 0;
    if( group != null )
    {
      groupType = fieldTypeOf( group );
      if( groupType != 14 )
      {
        group = group.substring( 1 );
      }
    }

    // A summary matches when operation, nth value, summarized field name and type, optional second
    // field and group all agree; the first match wins.
    for( int i = 0; summaryFields != null && i < summaryFields.length; i++ )
    {
      SummaryField sf = summaryFields[i];
      if( op == sf.summaryOperation && sf.getSummaryNth() == nth )
      {
        Field checkFirst = sf.getField();
        Field checkSecond = sf.getField2nd();
        // When either side has no second field, the second field is not compared.
        if( checkFirst != null && field.equalsIgnoreCase( checkFirst.name ) && checkFirst.type == fieldType
            && (checkSecond == null || field2nd == null || field2nd.equalsIgnoreCase( checkSecond.name ) && checkSecond.type == field2ndType) )
        {
          Group checkGroup = sf.getGroup();
          // A report-wide summary only matches a request without group.
          if( checkGroup == null )
          {
            if( group == null )
            {
              return sf;
            }
          }
          else
          {
            Field groupField = checkGroup.getField();
            // A group without a field also matches a request without group.
            if( group == null && groupField == null )
            {
              return sf;
            }
            // A group must match by field name, field type and the section in which the summary
            // prints.
            if( group != null && groupField != null && checkGroup.getSectionWillBePrinted() == section
                && group.equalsIgnoreCase( groupField.name ) && groupField.type == groupType )
            {
              return sf;
            }
          }
        }
      }
    }
    // No match returns null even when exceptionThrown is set; it only affects the field lookups
    // above.
    return null;
  }

  /**
   * Starts the rendering.
   *
   * @throws ReportException If starting the rendering failed.
   */
  public final void startEngine() throws ReportException
  {
    try
    {
      BaseUtils.info( "engineThreadPool.start(this)" );
      // Hands this renderer to the pool; run executes on a pool thread.
      startRendering( this );
    }
    catch( Throwable e )
    {
      // If the start fails, the cached pages are stopped and dropped, the engine is marked
      // finished and its waiters are notified before the error is rethrown.
      Engine parent = getEngine();
      PagesList storedPages = parent.cachedPages;
      if( storedPages != null )
      {
        storedPages.stop();
      }
      parent.cachedPages = null;
      setFinished( true );
      parent.finish();
      if( parent.failure == null )
      {
        // The engine keeps the first recorded failure.
        parent.failure = failure;
      }
      synchronized( parent )
      {
        parent.notify();
      }
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * Opens the group tree nodes up to the given index.
   *
   * @param groupToAdd The last node index to open.
   */
  final void flushGroupTree( int groupToAdd )
  {
    // Opens every node from the current valid size up to groupToAdd with the page number, the body
    // Y plus top margin and the body height plus top margin; valid size 3 and groupToAdd 5 open
    // nodes 3, 4 and 5, and a smaller groupToAdd opens nothing.
    for( int node = groupTree.getValidSize(); node <= groupToAdd; node++ )
    {
      groupTree.openNode( node, pageWidth, pageY + getReportProperties().getMarginTop(), renderCount + getReportProperties().getMarginTop() );
      onGroupTreeNodeOpened( groupTree.getNode( node ) );
    }
  }

  protected void onGroupTreeNodeOpened( GroupTreeNode node )
  {
  }

  protected void onGroupNodeUpdate()
  {
  }

  private void fetchData() throws ReportException
  {
    // Only logs which kind of report is fetched.
    if( isOnDemand() )
    {
      BaseUtils.info( "Fetch data for ondemand report " + getSummaryInfo().getReportTitle() );
    }
    else
    {
      BaseUtils.info( "Fetch data for mainreport " + getEngine().getReportFile() );
    }
    GroupedRowSource engineData = getReportData();
    try
    {
      // Selection is disabled while rows are read and re-enabled in the finally block.
      engineData.resetState();
      engineData.setSelectionEnabled( false );
      DatabaseTables tables = getDatabaseTables();
      Datasource datasource = tables.getDatasource( 0 );
      // The compatibility level defaults to 15; level 9 and above prepares fetching and grouping
      // before any rows are read.
      if( ReportStartup.getIntProperty( ConfigKey.COMPATIBILITY_LEVEL.getKey(), 15 ) >= 9 )
      {
        engineData.prepareFetch();
        engineData.prepareGroups();
      }

      // A base row source with a field list means the rows were supplied directly, so no
      // connection is opened.
      if( engineData.getBaseRowSource() != null && engineData.getFieldList() != null )
      {
        datasource.setDatabase( new Database() );
        // A first sort(false) and processRows pass; when isSorted reports true, sort(true) and
        // processRows run a second time.
        engineData.sort( false );
        engineData.processRows();
        if( engineData.isSorted() )
        {
          engineData.sort( true );
          engineData.processRows();
        }
        // Group selection runs after grouping and sorting.
        engineData.applyGroupSelection( getGroupSelectionFormula() );
        engineData.completeFetch();
        if( com.inet.report.database.coredata.CoreDataPaths.isLogData() )
        {
          DatabaseCore.syncCoreDataTables( this );
        }
      }
      else if( hasUsedFields() && datasource.getDataSourceConfigurationName() != null
               && datasource.getDataSourceConfigurationName().length() != 0 && tables.countTableSources() != 0 )
      {
        datasource.getConnection();
        tables.setFetchState( 0 );
        engineData.loadData( tables, datasource );
        engineData.sort( false );
        engineData.processRows();
        if( engineData.isSorted() )
        {
          engineData.sort( true );
          engineData.processRows();
        }
        engineData.applyGroupSelection( getGroupSelectionFormula() );
        engineData.completeFetch();
        datasource.getDataFactory();
      }
      else
      {
        // Otherwise the report runs on an empty ArrayRowSource; if fields are used anyway,
        // rendering stops with stopRendering_noDataSet.
        BaseUtils.info( "No datasource name or no database request required" );
        engineData.setFiltering( true );
        ArrayRowSource s = new ArrayRowSource();
        engineData.setBaseRowSource( s );
        engineData.setRowSource( s );
        datasource.setDatabase( new Database() );
        if( hasUsedFields() )
        {
          throw ReportExceptionFactory.createReportException( ErrorCode.stopRendering_noDataSet );
        }
        engineData.sort( true );
      }

      // Subreports are not fetched here: those with their own data source only start their query,
      // and a ReportException from that is kept in subreportError for layoutSubreport.
      if( subReports != null )
      {
        for( int i = 0; i < subReports.size(); i++ )
        {
          ReportContext sub = subReports.get( i );
          BaseUtils.info( "Fetch data for subreport" + sub.id + " " + sub.getSummaryInfo().getReportTitle() );
          GroupedRowSource engineData2 = sub.getReportData();
          // Subreports share the report date and last-saved time of the main report.
          sub.setReportDate( getReportDate() );
          sub.getSummaryInfo().setLastSaved( getSummaryInfo().getLastSaved() );
          DatabaseTables subTables = sub.getDatabaseTables();
          Datasource subDataAccess = subTables.getDatasource( 0 );

          if( engineData2.getBaseRowSource() != null && engineData2.getFieldList() != null )
          {
            // Rows supplied directly mark the subreport as having no data source, so
            // layoutSubreport does not reload it.
            sub.noDataSource = true;
            subDataAccess.setDatabase( new Database() );
          }
          else if( subTables.getDatasourceCount() != 0 && subDataAccess.getDataSourceConfigurationName().length() != 0 )
          {
            try
            {
              subTables.startExecute();
            }
            catch( ReportException e )
            {
              sub.subreportError = e;
            }
          }
          else
          {
            BaseUtils.info( "No datasource name for sub-report." );
            sub.noDataSource = true;
            ArrayRowSource s = new ArrayRowSource();
            engineData2.setBaseRowSource( s );
            engineData2.setRowSource( s );
            subDataAccess.setDatabase( new Database() );
          }
        }
      }
      // Tables are released only when the row source is not a BufferRowSource.
      if( !(engineData.getRowSource() instanceof BufferRowSource) )
      {
        Database.releaseTables( tables );
      }
    }
    catch( StopException stop )
    {
      // A stopped engine ends the fetch without error; run continues with whatever rows were set.
      BaseUtils.error( "Data fetching procedure was broken because the engine was stopped." );
      return;
    }
    catch( OutOfMemoryError e )
    {
      // Out of memory becomes a ReportException tagged with this renderer's id.
      throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "prepareAndFetchData():" + id, e );
    }
    finally
    {
      // Runs on success, stop and failure alike.
      engineData.setSelectionEnabled( true );
    }
  }

  /**
   * Renders the report. At the end waiting threads are notified.
   */
  @Override
  public synchronized void run()
  {
    // The whole render is one try block; the finally block below marks the renderer finished and
    // wakes every waiting thread.
    try
    {
      Engine engine = getEngine();

      // warn if the main report was waiting in the queue longer than 5 seconds
      if( isMainReport() && BaseUtils.isWarning() )
      {
        // Queue time comes from the nanosecond timestamp recorded by the queue, where 0 means
        // none; 7,300,000,000 ns of waiting is 7300 ms and is reported as 7 seconds.
        long start = renderQueue.getQueueStartNanos();
        long duration = (System.nanoTime() - start) / 1000000L;
        if( start != 0L && duration > 5000L )
        {
          BaseUtils.warning( "Report has been in queue for " + duration / 1000L + " seconds. Currently "
                             + ThreadPool.DEFAULT.getMainQueueSize() + " reports are in the queue." );
        }
      }

      // Negative configured values are treated as 0.
      int stopAfter = (Integer)STOP_AFTER_PAGE.get();
      if( stopAfter < 0 )
      {
        stopAfter = 0;
      }
      // currentPage -1 sets no stop page; 0 applies the configured one; a positive request applies
      // the smaller of the two, unless the configured value is 0.
      switch( currentPage )
      {
        case -1:
          break;
        case 0:
          engine.stopAfterPage( stopAfter );
          break;
        default:
          if( stopAfter != 0 )
          {
            engine.stopAfterPage( Math.min( currentPage, stopAfter ) );
          }
          break;
      }

      // Collects the pageIndex argument of each addPage call; for subreports layoutSubreport reads
      // it back as the used height of each page.
      pageIndexes = new IntList();
      // Reuses the page list cached on the engine when present, otherwise creates and caches a new
      // one.
      if( engine.cachedPages != null )
      {
        pages = engine.cachedPages;
      }
      else
      {
        engine.cachedPages = pages = new com.inet.report.list.PagesListImpl();
      }
      // Only the main report translates, initializes the layouts of itself and all subreports, and
      // fetches data; a subreport run only clears its failure and pages because layoutSubreport
      // already prepared its rows.
      if( isMainReport() )
      {
        translateReport();
        onBeforeFetch();
        initLayout();
        engine.documentPageCount = 0;
        fetchData();
      }
      else
      {
        failure = null;
        pages.clear();
      }
      // Node 0 is the root when one exists, so the first group header takes node 1.
      groupTreeNode = reportData.hasRootNode() ? 1 : 0;
      pendingGroupTreeNode = -1;
      // pageWidth counts started pages from 0; startNewPage increments it, so the first page is
      // page 1.
      pageWidth = 0;
      reportData.setGroupCounter( 1 );
      cancelled = false;
      hasSubreportLayout = getReportProperties().labelWidth > 0 && getReportProperties().formatWithMultipleColumns;
      reportData.setCurrentRow( 0 );
      // The row source is moved onto the first row before loadReport; the do-while loop of
      // runMainLoop processes that row first.
      reportData.getRowSource().next();
      loadReport();
      computeColumnWidth();
      // Snapshots exist only from firstGroupIndex on.
      groupStates = new RenderState[getGroupsArray().length];
      for( int i = firstGroupIndex; i < groupStates.length; i++ )
      {
        groupStates[i] = createPageState();
        groupStates[i].groupIndex = i;
        groupStates[i].groupTreeNode = groupTreeNode;
      }
      firstPendingGroup = firstGroupIndex;
      pageStateSnapshot = createPageState();

      // With suppress-if-no-rows and an empty result every area is suppressed; the loop skips
      // empty slots until getAreaCount areas were found.
      if( getReportProperties().isSuppressIfNoRows() && reportData.getRowCount() == 0 )
      {
        int cnt = engine.getAreaCount();
        int idx = 0;
        while( cnt > 0 )
        {
          Area area = engine.getArea( idx );
          if( area != null )
          {
            area.setSuppress( true );
            cnt--;
          }
          idx++;
        }
      }

      BaseUtils.logTimestamp( "beforeRendering" );
      // renderPage starts page one and lays out the report header; runMainLoop then renders all
      // rows.
      renderPage();
      runMainLoop();
      BaseUtils.logTimestamp( "afterRendering" );

      reportData.getRowSource().release();

      // The report footer follows the last group footers.
      renderArea( reportFooterLayout );

      // When no visible content followed the report header, the page header and queued sections
      // are still pending and are placed now.
      if( deferredLayout )
      {
        flushDeferred();
      }
      if( !pageFinished )
      {
        // An unfinished last page that is not page one and holds nothing below the body start in
        // the first column is dropped and the group tree nodes are told the reduced page count;
        // otherwise the page is finished normally.
        if( pageWidth != 1 && pageY <= stopPageNumber && pageX <= 0 )
        {
          // the last page is empty, drop it
          pageWidth--;
          for( int i = 0; i < groupTree.getLength(); i++ )
          {
            groupTree.getNode( i ).updateBounds( pageWidth );
          }
        }
        else
        {
          // Cleared so findPendingBreak does not roll back while the last page is finished.
          pageBreakPendingNow = false;
          advanceColumn( false, false, false, false );
        }
      }

      // The trigger fires only when rendering reached this point without an exception.
      runTrigger();
    }
    catch( CancelException ex )
    {
      // A page limit or cancellation closes the row source and flags the pages, but is not
      // recorded as a failure.
      if( reportData.getRowSource() != null )
      {
        reportData.getRowSource().close();
      }
      pages.setPageLimitExceeded();
    }
    catch( Throwable e )
    {
      try
      {
        // Only the first failure is kept; the engine message falls back to toString when it is
        // null or shorter than 10 characters.
        if( failure == null )
        {
          failure = e;
        }
        BaseUtils.printStackTrace( e );
        getEngine().setErrorMsg( e.getMessage() );
        // ensure that the message is not too short
        if( getEngine().getErrorMsg() == null || getEngine().getErrorMsg().length() < 10 )
        {
          getEngine().setErrorMsg( e.toString() );
        }
      }
      catch( Throwable t )
      {
      }
    }
    finally
    {
      // Set before anyone is notified, so waiters that check isFinished see it.
      setFinished( true );

      if( isMainReport() )
      {
        Engine engine = getEngine();
        // The final page count goes to the engine and to the statistics.
        engine.documentPageCount = pageWidth;
        Accumulator.incPageCount( pageWidth );

        // Each unfinished subreport that has pages is cancelled and awaited, so no child thread
        // stays blocked in wait.
        if( subReports != null )
        {
          for( int i = 0; i < subReports.size(); i++ )
          {
            ReportContext sub = subReports.get( i );
            if( !sub.isFinished() && sub.pages != null )
            {
              sub.waitUntilFinished();
            }
          }
        }
        // With a failure the serialized exception goes into the pages; otherwise data is closed
        // and storeResult runs, and because a closeData failure is recorded first, storeResult
        // then stores that error instead of the empty tree.
        if( failure != null )
        {
          ReportException ex = ReportExceptionFactory.createReportExceptionWithCause( failure );
          pages.setErrorData( IOFunctions.serialize( ex ) );
        }
        else
        {
          try
          {
            closeData();
          }
          catch( Exception e )
          {
            BaseUtils.printStackTrace( e );
            if( failure == null )
            {
              failure = e;
            }
          }
          BaseUtils.info( "engine isFinish" );
          storeResult( true );
        }
        if( engine.failure == null )
        {
          engine.failure = failure;
        }
        // engine.lock is notified before the queue is closed and the engine finished and notified.
        synchronized( engine.lock )
        {
          engine.lock.notify();
        }
        renderQueue.finishExecution( true );
        synchronized( engine )
        {
          engine.finish();
          engine.notifyAll();
        }
      }
      else
      {
        // A subreport credits the main renderer's rowsInPage and wakes the parent thread waiting
        // on this renderer in layoutSubreport.
        renderQueue.finishExecution( false );
        synchronized( this )
        {
          ((ReportContext)getMainRenderer()).rowsInPage++;
          notify();
        }
      }
    }
  }

  private void runTrigger()
  {
    // Without a formula, or when evaluation fails (the error is logged), the trigger fires with
    // null.
    if( trigger != null )
    {
      FormulaField f = trigger.getFormula();
      Object val;
      if( f != null )
      {
        try
        {
          val = f.evaluate( (Field)null, (Object)null );
        }
        catch( ReportException e )
        {
          val = null;
          BaseUtils.error( e );
        }
      }
      else
      {
        val = null;
      }
      trigger.fire( val );
    }
  }

  void setTrigger( Trigger trigger )
  {
    this.trigger = trigger;
  }

  /**
   * Stores the error or an empty group tree in the pages.
   *
   * @param setEmptyGroupTree true to set an empty group tree if none is set
   */
  protected void storeResult( boolean setEmptyGroupTree )
  {
    // Without pages there is nowhere to store the result.
    if( pages == null )
    {
      return;
    }
    // Synchronized on the engine, like addPage, so readers see the error or the tree together with
    // the pages.
    synchronized( getEngine() )
    {
      if( failure != null )
      {
        ReportException ex = ReportExceptionFactory.createReportExceptionWithCause( failure );
        pages.setErrorData( IOFunctions.serialize( ex ) );
      }
      else if( setEmptyGroupTree && pages.getGroupTree() == null )
      {
        byte[] grpTree = EMPTY_BYTES;
        pages.setGroupTree( grpTree );
      }
    }
  }

  /**
   * The row and group render loop.
   */
  private void runMainLoop() throws ReportException, Exception
  {
    try
    {
      // The root node opens at the current page and closes after the last row, except for
      // drilldown engines.
      if( hasGroupTree() && !getEngine().isDrillDownEngine() )
      {
        groupTree.openNode( 0, pageWidth, pageY, renderCount + getReportProperties().getMarginTop() );
      }

      for( int i = 0; i < getGroupCount(); i++ )
      {
        if( getGroup( i ).getHierarchicalGrouping() )
        {
          hierarchicalGrouping = true;
          break;
        }
      }

      // pre-process the indent of a hierarchical structure.
      if( hierarchicalGrouping )
      {
        int groupCount = getGroupCount();
        Group[] groups = new Group[groupCount];
        for( int i = 0; i < groupCount; i++ )
        {
          groups[i] = getGroup( i );
        }

        // Turns each group's indent array into running sums over the group levels per row, so a
        // group's value is its indent plus that of all outer groups: outer 300 and inner 200
        // become 300 and 500. A group without an array gets one as soon as an outer group
        // contributed a positive indent.
        for( int row = 0; row < reportData.getRowCount(); row++ )
        {
          int sum = 0;
          for( int i = 0; i < groupCount; i++ )
          {
            Group g = groups[i];
            if( g.indexArray != null )
            {
              sum += g.indexArray[row];
              g.indexArray[row] = sum;
            }
            else if( sum > 0 )
            {
              g.indexArray = new int[reportData.getRowCount()];
              g.indexArray[row] = sum;
            }
          }
        }
      }

      // The group counter starts at 0 and is increased before each run of headers.
      reportData.setGroupCounter( 0 );
      do
      {
        // The row flags at index currentRow - 1 give the outermost group that starts with this
        // row, where 0 means none; beyond the stored positions the value is 1, so every header
        // renders.
        int groupBound = reportData.getCurrentRow() - 1 < reportData.getRowSource().getPositionCount()
            ? (int)reportData.getRowSource().getRowFlags( reportData.getCurrentRow() - 1 )
            : 1;

        boolean done = false;
        while( !done )
        {
          try
          {
            if( groupBound > 0 )
            {
              reportData.setGroupCounter( reportData.getGroupCounter() + 1 );
              // Example: main report with firstGroupIndex 2 and flag 2 renders headers from group
              // index 3 on.
              renderGroupHeaders( firstGroupIndex + groupBound - 1 );
            }

            renderDetailRow();

            // The flags of the following position tell how many groups end after this row; beyond
            // the stored positions the value is 1, so every footer renders.
            byte groupEnd = reportData.getCurrentRow() < reportData.getRowSource().getPositionCount()
                ? reportData.getRowSource().getRowFlags( reportData.getCurrentRow() )
                : (byte)1;

            if( groupEnd > 0 )
            {
              // Example: firstGroupIndex 2 and flag 1 render footers from the innermost group down
              // to index 2.
              renderGroupFooters( firstGroupIndex + groupEnd - 1 );
            }

            done = true;
          }
          catch( PageBreakSignal ex )
          {
            // A PageBreakSignal means a keep-together group was rolled back; the row is rendered
            // again from the headers of firstPendingGroup, so firstGroupIndex 2 and
            // firstPendingGroup 3 give groupBound 2 and headers from index 3.
            groupBound = firstPendingGroup - firstGroupIndex + 1;
          }
        }
      }
      while( reportData.getRowSource().next() );
      // The loop ended because the row source has no next row.
      afterLast = true;

      if( hasGroupTree() && !getEngine().isDrillDownEngine() )
      {
        // The root node closes at the paper height on the last page.
        groupTree.closeNode( 0, pageWidth, getReportProperties().getPaperHeight() );
        return;
      }
      // A tree holding only an invalid root gets an empty open and close at position 0, so it ends
      // up with a valid root.
      if( groupTree.getLength() == 1 && groupTree.isInvalid( 0 ) )
      {
        groupTree.openNode( 0, 0, 0, 0 );
        groupTree.closeNode( 0, 0, 0 );
      }
    }
    catch( OutOfMemoryError e )
    {
      // Out of memory becomes a ReportException tagged with this renderer's id.
      throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "mainLoop:" + id, e );
    }
  }

  /**
   * Computes the number of rows of the current group.
   *
   * @param groupIndex the group index (starting at 0).
   * @return the row count of the group or 1 if there are no positions.
   */
  private final int countGroupRows( int groupIndex )
  {
    // Walks back from the current row and counts positions until one whose nonzero flag is at or
    // below groupIndex + 1; flags 0, 0 and then 1 going back with groupIndex 0 count 2. Without
    // stored positions it returns 1.
    int count = 0;
    groupIndex++;
    if( reportData.getRowSource().getPositionCount() == 0 )
    {
      return 1;
    }
    for( int i = reportData.getCurrentRow() - 1; i >= 0; i-- )
    {
      byte flags = reportData.getRowSource().getRowFlags( i );
      if( flags != 0 && flags <= groupIndex )
      {
        break;
      }
      count++;
    }
    return count;
  }

  /**
   * Tests if the group should be kept together.
   *
   * @param group the group
   * @param groupIndex the group index
   * @return true if the group should be kept together.
   */
  private final boolean shouldKeepGroupTogether( Group group, int groupIndex )
  {
    // keepGroupTogether 0 turns the check off, a negative value keeps the group together
    // regardless of size, and a positive value keeps it together only while it exceeds the row
    // count: 5 with 3 rows keeps, 5 with 5 rows does not.
    int groupKeepRowCount = group.keepGroupTogether;
    if( groupKeepRowCount == 0 )
    {
      return false;
    }
    if( groupKeepRowCount < 0 )
    {
      return true;
    }
    return groupKeepRowCount > countGroupRows( groupIndex - firstGroupIndex );
  }

  /**
   * Renders headers from index from up to, but not including, the last entry of the groups array;
   * groups without field or header render nothing but still advance firstPendingGroup.
   */
  private void renderGroupHeaders( int from ) throws ReportException, PageBreakSignal
  {
    int count = getGroupsArray().length - 1;
    for( int i = from; i < count; i++ )
    {
      GroupRenderer t = groupRenderers[i];
      Group group = t.getGroup();
      currentGroup = group;
      if( group.getField() != null && group.header != null )
      {
        // Snapshot before the header, so findPendingBreak can restart the group on the next page.
        RenderState state = groupStates[i];
        saveRenderState( state );
        state.headerPrinted = false;

        groupRenderers[i + 1].renderSections();

        renderArea( t.getHeader() );

        // With headerPrinted set, findPendingBreak can detect a header left on a page that got no
        // row after it.
        state.headerPrinted = true;

        if( hasGroupTree() )
        {
          // Each rendered header uses one group tree node.
          groupTreeNode++;
        }
      }
      firstPendingGroup = i + 1;
    }
  }

  /**
   * Renders the group headers that are repeated on every page.
   *
   * @param from the first group index
   * @param count the end group index (exclusive)
   * @param skip true to render nothing
   * @throws ReportException if rendering failed
   */
  protected void renderRepeatedHeaders( int from, int count, boolean skip ) throws ReportException
  {
    // skip is true when flushDeferred ended deferred mode.
    if( skip )
    {
      return;
    }
    // While a footer of a group that repeats its header outside the footer renders, the innermost
    // header of the range is left out.
    if( keepGroupTogether )
    {
      count--;
    }
    layingOutSections = true;
    for( int i = from; i < count; i++ )
    {
      GroupRenderer t = groupRenderers[i];
      Group group = t.getGroup();
      if( group.repeatGroupHeader && group.getField() != null && group.header != null )
      {
        int pos = pageY;
        try
        {
          // The available height is the rest of the body below pageY.
          layoutArea( t.getHeader(), renderCount - pageY );
        }
        catch( PageBreakSignal ex )
        {
          // A page break inside a repeated header cannot be repeated and becomes a
          // ReportException.
          throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
        // stopPageNumber grows by each repeated header's height, so a header of 400 placed at
        // pageY 600 moves the body start down by 400.
        stopPageNumber += pageY - pos;
      }
    }
    layingOutSections = false;
  }

  private void renderGroupFooters( int to ) throws ReportException, PageBreakSignal
  {
    // Walks from the innermost group entry down to index to, inclusive: a main report with 5
    // entries and to 2 renders footers 3 and 2.
    int footer = getGroupsArray().length - 1;
    while( footer-- > to )
    {
      GroupRenderer t = groupRenderers[footer];
      Group group = t.getGroup();
      currentGroup = group;
      if( group.getField() != null && group.footer != null )
      {
        // A group that repeats its header but not in the footer sets keepGroupTogether while its
        // footer renders.
        if( group.repeatGroupHeader && !group.repeatGroupHeaderInFooter )
        {
          keepGroupTogether = true;
        }

        renderArea( t.getFooter() );

        keepGroupTogether = false;

        if( hasGroupTree() )
        {
          // Closes the node saved in the group's snapshot; flushGroupTree first makes sure it and
          // the nodes before it are open.
          int nodeIndex = groupStates[footer].groupTreeNode;
          if( nodeIndex < groupTree.getLength() )
          {
            flushGroupTree( nodeIndex );
            groupTree.closeNode( nodeIndex, pageWidth, pageY + getReportProperties().getMarginTop() );
            onGroupNodeUpdate();
            pendingGroupTreeNode = -1;
          }
          else if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( "Group tree node lost. pos=" + nodeIndex + " len=" + groupTree.getLength() );
          }
        }
        // Each footer counts as a row on the page.
        rowsInPage++;
        // Keep-together groups drop their snapshot once the footer is out, so a later page end
        // does not roll them back.
        if( group.keepGroupTogether != 0 )
        {
          clearTransaction( groupStates[footer] );
        }
      }
      // After the footer of index footer, headers from that index on are pending.
      firstPendingGroup = footer;
    }
  }

  private void renderDetailRow() throws Exception
  {
    renderArea( detailLayout );
    // Each detail row counts as a row on the page.
    rowsInPage++;
  }

  private void initLayout() throws ReportException
  {
    // Listeners must exist before registerGroupSections uses them.
    initSectionListeners();

    groupRenderers = new GroupRenderer[getGroupsArray().length];
    for( int i = 0; i < groupRenderers.length; i++ )
    {
      Group group = getGroupsArray()[i];
      if( group != null )
      {
        if( usesFieldListeners() )
        {
          registerGroupSections( group );
        }

        GroupRenderer t = groupRenderers[i] = new GroupRenderer( group );
        switch( group.getPairType() )
        {
          case 24: // page
            headerLayout = t.getHeader();
            pageHeaderLayout = t.getFooter();
            break;
          case 27: // report
            reportHeaderLayout = t.getHeader();
            reportFooterLayout = t.getFooter();
            break;
          case 33: // details
            detailLayout = t.getHeader();
            break;
          default:
            break;
        }
      }
    }

    // collect all sections
    ArrayList sections = new ArrayList<>();
    // Sections are collected as page pair, report pair, group headers, group footers and details;
    // the first and last group entries are skipped. pageHeaderLayout is added only when
    // headerLayout exists, while the report and detail layouts must exist.
    if( headerLayout != null )
    {
      headerLayout.addCells( sections );
      pageHeaderLayout.addCells( sections );
    }
    reportHeaderLayout.addCells( sections );
    reportFooterLayout.addCells( sections );

    int start = isMainLayout() ? 2 : 1;
    for( int i = start; i < groupRenderers.length - 1; i++ )
    {
      groupRenderers[i].getHeader().addCells( sections );
    }
    for( int i = start; i < groupRenderers.length - 1; i++ )
    {
      groupRenderers[i].getFooter().addCells( sections );
    }
    detailLayout.addCells( sections );

    allSections = (RenderCell[])sections.toArray( new RenderCell[sections.size()] );

    // Built from the renderers to track underlay positions per page.
    groupLayoutTree = new GroupLayoutTree( groupRenderers );

    breakQueue = new BreakQueue();

    // Level 8 or higher changes where continued lines restart, see processLineEntries.
    compatibilityEight = ReportStartup.getIntProperty( ConfigKey.COMPATIBILITY_LEVEL.getKey(), 15 ) >= 8;

    ArrayList allSectionList = getSections();
    int size = allSectionList.size();
    for( int i = 0; i < size; i++ )
    {
      Section section = (Section)allSectionList.get( i );
      List elements = section.getElementList();
      int elemCount = elements.size();

      for( int j = 0; j < elemCount; j++ )
      {
        Element elem = (Element)elements.get( j );
        switch( elem.type )
        {
          case 35: // text
          {
            Text text = (Text)elem;
            // a text element without paragraph gets an empty paragraph
            if( text.paragraphs.length == 0 )
            {
              // An empty paragraph with an empty text part is added so later code finds at least
              // one paragraph.
              text.addParagraph().addTextPart( "" );
            }
            // The main-report flag is passed on to normalize.
            text.normalize( isMainReport() );
            break;
          }
          case 37:
          case 38: // lines
          {
            AbstractLineElement line = (AbstractLineElement)elem;
            if( line.getEndSection() == null )
            {
              // A line without end section ends in its own section.
              line.setEndSection( section );
            }
            break;
          }
          case 49: // crosstab
          {
            CrossTab crossTabElement = (CrossTab)elem;
            Element[] elemArray = crossTabElement.getDescriptionSection().getElements();
            for( int n = 0; n < elemArray.length; n++ )
            {
              // Description elements become relative to the crosstab: a crosstab at x 1000 moves
              // an element at x 1200 to 200, and line end points shift the same way.
              elemArray[n].xPosition -= crossTabElement.xPosition;
              elemArray[n].y -= crossTabElement.y;
              if( elemArray[n] instanceof AbstractLineElement )
              {
                AbstractLineElement lineElement = (AbstractLineElement)elemArray[n];
                lineElement.setX2( lineElement.getX2() - crossTabElement.xPosition );
                lineElement.setY2( lineElement.getY2() - crossTabElement.y );
              }
            }
            // Listening is turned off after the coordinates were changed.
            crossTabElement.getChangeListener().setEnabled( false );
            break;
          }
          default:
            break;
        }
      }
    }

    transactionState = new RenderState();
    elementMap = new LineItemList();
    // Deferred layout renderers count as having a data source, which lets getPageOfText work.
    hasDataSource = isDeferredLayoutMode();
    pageCounter = 1;

    if( subReports != null )
    {
      // Subreports are initialized together with the main report, before any fetch.
      for( int i = 0; i < subReports.size(); i++ )
      {
        ReportContext sub = subReports.get( i );
        sub.onBeforeFetch();
        sub.initLayout();
      }
    }
  }

  private void registerGroupSections( Group group )
  {
    // Headers are registered for every group, footers only when present.
    registerAreaSections( group.getHeader() );
    if( group.getFooter() != null )
    {
      registerAreaSections( group.getFooter() );
    }
  }

  private void registerAreaSections( Area area )
  {
    for( int i = 0; i < area.getSectionCount(); i++ )
    {
      Section section = area.getSection( i );
      for( SectionListener listener : sectionListeners )
      {
        listener.register( section );
      }
    }
  }

  private void initSectionListeners()
  {
    sectionListeners = new ArrayList<>();
    if( usesFieldListeners() )
    {
      // Only renderers that use field listeners get one, bound to all fields of the report.
      sectionListeners.add( new FieldSectionListener( this, getFields() ) );
    }
  }

  /**
   * Returns true if section listeners should be registered for the fields.
   *
   * @return true if section listeners should be set.
   */
  protected abstract boolean usesFieldListeners();

  /**
   * Called before the data is fetched. Does nothing by default.
   *
   * @throws ReportException any exception
   */
  protected void onBeforeFetch() throws ReportException
  {
  }

  /**
   * Called before the rendering starts.
   *
   * @throws ReportException any exception
   */
  protected abstract void loadReport() throws ReportException;

  /**
   * Called when the data is closed after rendering.
   *
   * @throws ReportException any exception
   */
  protected abstract void finishFetch() throws ReportException;

  private void translateReport() throws ReportException
  {
    Translations translations = getTranslations();
    ResourceBundle bundle = ReportStartup.getEngineDefaultBundle( this );
    // Without a default bundle there is neither translation nor right-to-left mirroring.
    if( bundle == null )
    {
      return;
    }
    // The paragraph setting is taken from the translations when present.
    boolean useParagraph = translations == null ? false : translations.isUseParagraph();
    new Translator( getEngine() ).translate( bundle, useParagraph );
    applyRightToLeft( bundle );
  }

  private final void applyRightToLeft( ResourceBundle bundle ) throws ReportException
  {
    // Only a right-to-left locale of the bundle mirrors the layout.
    rightToLeft = ComponentOrientation.getOrientation( bundle.getLocale() ) == ComponentOrientation.RIGHT_TO_LEFT;
    if( !rightToLeft )
    {
      return;
    }

    ReportProperties properties = getReportProperties();
    ArrayList sections = getSections();
    int size = sections.size();
    for( int i = 0; i < size; i++ )
    {
      Section section = (Section)sections.get( i );
      int pos;
      // Column areas mirror within columnWidth, other areas within the paper width minus both
      // margins.
      if( isRegionApplicable( (Area)section.getParent() ) )
      {
        pos = columnWidth;
      }
      else
      {
        pos = properties.getPaperWidth() - properties.getMarginLeft() - properties.getMarginRight();
      }

      List elements = section.getElementList();
      int elemCount = elements.size();
      for( int j = 0; j < elemCount; j++ )
      {
        Element elem = (Element)elements.get( j );

        // mirror the position
        switch( elem.type )
        {
          case 37:
          case 38:
          {
            // Lines swap their ends: pos 10000 with x 1000 and x2 3000 gives x 7000 and x2 9000.
            AbstractLineElement lineElem = (AbstractLineElement)elem;
            int x2 = lineElem.getX2();
            lineElem.setX2( pos - lineElem.xPosition );
            lineElem.xPosition = pos - x2;
            break;
          }
          default:
            // Other elements mirror their box: pos 10000, x 1000 and width 2000 give 7000.
            elem.xPosition = pos - elem.xPosition - elem.getWidth();
            break;
        }

        // mirror the alignment
        switch( elem.type )
        {
          case 35:
          {
            Text text = (Text)elem;
            for( int n = 0; n < text.getParagraphCount(); n++ )
            {
              Paragraph paragraph = text.getParagraph( n );
              // Text paragraphs are mirrored as value type 11, the only type mirrorAlignment
              // changes.
              paragraph.setHorAlign( mirrorAlignment( paragraph.getHorAlign(), 11 ) );
            }
            break;
          }
          case 36:
          {
            FieldElement fieldElement = (FieldElement)elem;
            fieldElement.setHorAlign( mirrorAlignment( fieldElement.getHorAlign(), fieldElement.getField().getValueType() ) );
            break;
          }
          case 39:
          {
            Subreport sub = (Subreport)elem;
            // A subreport is mirrored inside its own width with zero side margins and recurses
            // into its elements.
            ReportContext subEngine = sub.getEngine().renderer;
            subEngine.getReportProperties().setPaperWidth( sub.getWidth() );
            subEngine.getReportProperties().setMarginLeft( 0 );
            subEngine.getReportProperties().setMarginRight( 0 );
            subEngine.applyRightToLeft( bundle );
            break;
          }
          default:
            break;
        }
      }
    }

    // swap the margins
    int margin = properties.getMarginLeft();
    // The left and right margins are exchanged.
    properties.setMarginLeft( properties.getMarginRight() );
    properties.setMarginRight( margin );
  }

  private int mirrorAlignment( int horAlign, int valueType )
  {
    // Only value type 11 is mirrored: alignments 0 and 1 become 3, 3 becomes 1, and everything
    // else is returned unchanged.
    if( valueType == 11 )
    {
      switch( horAlign )
      {
        case 0:
        case 1:
          return 3;
        case 3:
          return 1;
        default:
          break;
      }
    }
    return horAlign;
  }

  protected boolean isRightToLeft()
  {
    return rightToLeft;
  }

  boolean isRegionVisible( Region r )
  {
    // Drilldown engines use the drilldown suppression of the region.
    if( getEngine().isDrillDownEngine() )
    {
      return !r.isSuppressedInDrillDown( this );
    }
    return !r.isSuppressed( this );
  }

  final void closeData() throws ReportException
  {
    try
    {
      // Closing runs for id 0 or a renderer that has pages: subreports close first, then
      // finishFetch, then the row count is added to the engine's record count, where the first
      // count replaces the -1 marker.
      if( id == 0 || hasPages() )
      {
        if( subReports != null )
        {
          for( int i = 0; i < subReports.size(); i++ )
          {
            subReports.get( i ).closeData();
          }
        }
        finishFetch();
        try
        {
          if( reportData.getRowSource() != null )
          {
            Engine engine = getEngine();
            int rowCount = reportData.getRowSource().getRowCount();
            if( engine.recordCount == -1 )
            {
              engine.recordCount = rowCount;
            }
            else
            {
              engine.recordCount += rowCount;
            }
          }
        }
        catch( NullPointerException npe )
        {
          BaseUtils.printStackTrace( npe );
        }
      }
    }
    finally
    {
      // Runs even when closing was skipped: subreports, row sources and field list are dropped and
      // the tables released.
      subReports = null;
      reportData.setRowSource( (RowSource)null );
      reportData.setBaseRowSource( (RowSource)null );
      reportData.setFieldList( null );
      Database.releaseTables( getDatabaseTables() );
    }
  }

  /**
   * Returns <code>true</code> if the formula is evaluated later than while reading records.
   *
   * @param formula the formula to test.
   * @return <code>true</code> when this formula applies.
   */
  private final boolean isFormulaActive( FormulaField formula )
  {
    try
    {
      // Evaluation time above 0 means the formula is evaluated after reading records; failures
      // count as not active.
      return formula != null && formula.resolveEvaluateTime( true ) > 0;
    }
    catch( ReportException e )
    {
      return false;
    }
  }

  /**
   * Computes the body height of the page.
   */
  private final void computeBodyHeight()
  {
    // Visible stacked sections add up, while an underlay only extends the maximum: 300 stacked, an
    // underlay of 800 and 200 stacked give headerHeight 500 and maxExtend 1100, so 1100.
    headerHeight = 0;
    hasPageFormulas = false;
    if( pageHeaderLayout != null )
    {
      Area area = pageHeaderLayout.getArea();
      area.refreshSections();
      // Formula-driven suppression of the area or of a section marks the footer height as page
      // dependent.
      if( isFormulaActive( area.suppressFormula ) )
      {
        hasPageFormulas = true;
      }
      if( isRegionVisible( area ) )
      {
        int maxExtend = 0;
        for( int i = 0; i < pageHeaderLayout.getSectionCount(); i++ )
        {
          RenderCell cell = pageHeaderLayout.getSection( i );
          Section section = cell.getSection();
          if( isFormulaActive( section.suppressFormula ) || isFormulaActive( section.getUnderlayFollowFormula() ) )
          {
            hasPageFormulas = true;
          }
          if( isRegionVisible( section ) )
          {
            if( cell.isUnderlay() )
            {
              maxExtend = Math.max( maxExtend, headerHeight + section.getHeight() );
            }
            else
            {
              headerHeight += section.getHeight();
            }
          }
        }
        headerHeight = Math.max( headerHeight, maxExtend );
      }
    }

    int end;
    // A deferred-layout main report has no page end.
    if( isDeferredLayoutMode() && isMainReport() )
    {
      end = Integer.MAX_VALUE;
    }
    else
    {
      ReportProperties reportProperties = getReportProperties();
      end = reportProperties.getPaperHeight() - reportProperties.getMarginTop() - reportProperties.getMarginBottom();
    }
    // Example: paper height 15840, margins 720 and 720 and a footer height of 1100 give
    // renderCount 13300.
    renderCount = end - headerHeight;
  }

  private final void computeColumnWidth()
  {
    // Example: labelWidth 3000 and labelHorizontal 200 give stride 3200; a stride of zero or less
    // falls back to the printable width.
    printableWidth = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
    columnWidth = getReportProperties().labelWidth;
    columnStride = columnWidth + getReportProperties().labelHorizontal;
    if( columnStride <= 0 )
    {
      columnStride = printableWidth;
    }
  }

  protected abstract void writePage( boolean force ) throws ReportException;

  /**
   * Finishes the current page.
   *
   * @param finishPageAndContinue <code>true</code> if the rendering continues after this page.
   * @param startNewPage <code>true</code> to start a new page after finishing.
   * @throws ReportException Thrown when rendering failed.
   */
  private final void finishPage( boolean finishPageAndContinue, boolean startNewPage ) throws ReportException, PageBreakSignal
  {
    // A page may be finished only once per started page.
    if( pageFinished )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.PageAlreadyFinished );
    }

    if( isMainReport() )
    {
      // checks the error limit
      EngineStatus status = getEngine().getStatus();
      // Main report only: more errors than maxErrors abort rendering with the last error's message
      // and cause, so 11 errors with a limit of 10 throw MaxError.
      int errors = status.getErrorCount();
      if( errors > maxErrors )
      {
        EngineError error = status.getError( errors - 1 );
        ReportException ex = ReportExceptionFactory.createReportException( ErrorCode.MaxError, maxErrors, error.getMessage() );
        ex.initCause( error.getCause() );
        throw ex;
      }
    }

    // The pending break is found before the page is written, but thrown only at the end, after the
    // next page was started, so the rolled-back content lands on the new page.
    PageBreakSignal breakAndDontCont = null;
    if( autoPaging )
    {
      breakAndDontCont = findPendingBreak();
    }

    // Listeners whose area left its marked position stop listening.
    breakQueue.fire( 2 );

    // The real row is kept here and restored after writePage.
    int sectionRowOffset = reportData.getCurrentRow();
    reportData.setCurrentRow( lastRowIndex );

    // Columns end before the footer unless the footer itself is laid out in columns.
    if( !(pageHeaderLayout != null && isRegionApplicable( pageHeaderLayout.getArea() )) )
    {
      resumeColumn();
    }
    // A subreport page is only as high as its content.
    if( !isMainReport() )
    {
      renderCount = pageY;
    }

    // Open lines of non-column sections are drawn to the bottom of the body and set to restart on
    // the next page.
    processLineEntries( false, false );
    if( pageHeaderLayout != null )
    {
      // The footer is laid out from a clean underlay record and a fresh body height.
      groupLayoutTree.reset();
      computeBodyHeight();
      // If the body start has reached the body end, the footer cannot fit and PageHF_toLarge is
      // thrown.
      if( stopPageNumber >= renderCount )
      {
        Object[] args = new Object[0];
        throw ReportExceptionFactory.createReportException( ErrorCode.PageHF_toLarge, args );
      }
      if( !isDeferredLayoutMode() )
      {
        // The footer goes to the bottom of the body, except in deferred mode where it follows the
        // content.
        pageY = renderCount;
      }
      layoutArea( pageHeaderLayout, headerHeight );
    }
    else
    {
      // Without a footer, pageY is only pushed below report header underlays.
      alignAreaToGroupLayout( reportHeaderLayout );
    }

    // Watermarks appear only on main-report pages and only when the license defines one.
    if( LicenseKeyInfo.getCurrent().getWaterMark() != null && isMainReport() )
    {
      renderWatermark( watermarkStream );
    }

    writePage( finishPageAndContinue );

    reportData.setCurrentRow( sectionRowOffset );

    // The last page marks this renderer finished.
    if( !finishPageAndContinue )
    {
      setFinished( true );
    }

    // A subreport hands control back after each page: it credits the main renderer's rowsInPage,
    // wakes the parent in layoutSubreport and waits until the parent asks for the next page;
    // interrupts are ignored.
    if( !isMainReport() && finishPageAndContinue )
    {
      synchronized( this )
      {
        ((ReportContext)getMainRenderer()).rowsInPage++;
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

    // The engine sees the current count after each page.
    getEngine().documentPageCount = pageWidth;
    pageFinished = true;

    if( startNewPage )
    {
      renderPage();
    }

    if( breakAndDontCont != null )
    {
      throw breakAndDontCont;
    }
  }

  private final void finishPageAndContinue( boolean multiColumn, boolean reportFooter ) throws ReportException, PageBreakSignal
  {
    // Finishes the column or page and starts a new one, going through the column logic.
    advanceColumn( true, true, multiColumn, reportFooter );
  }

  /**
   * Advances to the next column or finishes the page.
   *
   * @param continuePage passed to finishPage as finishPageAndContinue
   * @param startNewPage passed to finishPage as startNewPage
   * @param multiColumn true if the current area is rendered in columns
   * @param reportFooter true if the column break is requested from the column area itself
   * @throws ReportException if rendering failed
   * @throws PageBreakSignal if a pending page break was detected
   */
  private final void advanceColumn( boolean continuePage, boolean startNewPage, boolean multiColumn, boolean reportFooter )
      throws ReportException, PageBreakSignal
  {
    // Moves to the next column for column areas only; a report-footer request in across-then-down
    // mode, or one made at the start of the column row, ends the page or row instead.
    if( multiColumn && (!reportFooter || !getReportProperties().acrossThenDown) && (!reportFooter || columnStartY != pageY) )
    {
      columnOffset += columnStride;
      // When no further column fits (printable 10000, stride 3200, width 3000 and pageX 6400 need
      // 12600), across-then-down starts a new row of columns below the tallest column and finishes
      // the page only if that row starts below renderCount; down-then-across finishes the page.
      if( pageX + columnStride + columnWidth > printableWidth )
      {
        if( getReportProperties().acrossThenDown )
        {
          maxColumnY = Math.max( maxColumnY, pageY );
          pageY = columnStartY = maxColumnY;
          columnOffset = 0;
          boolean mustFinish = pageY > renderCount;
          processLineEntries( true, mustFinish );
          if( hierarchicalGrouping )
          {
            updateGroupStartY();
          }
          else
          {
            pageX = 0;
          }
          if( mustFinish )
          {
            finishPage( continuePage, startNewPage );
          }
        }
        else
        {
          processLineEntries( true, true );
          finishPage( continuePage, startNewPage );
        }
        return;
      }
      // Lines in column sections close at the column bottom, pageX moves one stride right and
      // pageY returns to the top of the column row.
      processLineEntries( true, false );
      pageX += columnStride;
      maxColumnY = Math.max( maxColumnY, pageY );
      pageY = columnStartY;
      return;
    }
    // Leaving columns flushes deferred sections, closes lines of non-column sections and finishes
    // the page.
    if( deferredLayout )
    {
      flushDeferred();
    }
    if( !multiColumn )
    {
      processLineEntries( true, true );
    }
    maxColumnY = Math.max( maxColumnY, pageY );
    finishPage( continuePage, startNewPage );
    if( hierarchicalGrouping )
    {
      updateGroupStartY();
    }
  }

  /**
   * Called when the column layout was restored.
   *
   * @param columnStride the column stride
   * @param columnWidth the column width
   * @param printableWidth the printable width
   */
  protected void onPageBoundsChanged( int columnStride, int columnWidth, int printableWidth )
  {
  }

  /**
   * Called when the column layout was reset.
   */
  protected void onPageStartChanged()
  {
  }

  /**
   * Checks if there is any pending group that needs a page break.
   *
   * @return the signal indicating the page break or null.
   */
  private PageBreakSignal findPendingBreak() throws ReportException
  {
    // Scans groups from the outermost; the first active keep-together group that started on this
    // page below the body start is rolled back when rows were already on the page before it, or
    // when its header printed but no row followed yet.
    for( int i = isMainLayout() ? 2 : 1; i < getGroupsArray().length - 1; i++ )
    {
      Group group = getGroupsArray()[i];
      RenderState state = groupStates[i];
      if( state.active && group.getField() != null && group.header != null )
      {
        boolean keepTogether = shouldKeepGroupTogether( group, i );
        if( keepTogether && state.rowsInPage > 0 && !state.atPageStart && state.page == pageWidth )
        {
          return createBreakSignal( i );
        }
        if( keepTogether && state.headerPrinted && !state.atPageStart && rowsInPage == 0 && state.page == pageWidth )
        {
          return createBreakSignal( i );
        }
      }
    }
    // A keep-together area that did not finish on this page is undone and signalled with group
    // index 0, which renderArea catches to lay the area out again.
    if( pageBreakPendingNow )
    {
      pageBreakPendingNow = false;
      restoreRenderState( pageStateSnapshot );
      return new PageBreakSignal( 0 );
    }
    return null;
  }

  /**
   * Draws all open lines to the end of the page or column.
   *
   * @param columnArea true to process the sections of column areas, false for the other sections
   * @param finishAll true if the lines are finished at the bottom of the page
   * @throws ReportException if drawing failed
   */
  private void processLineEntries( boolean columnArea, boolean finishAll ) throws ReportException
  {
    // startY -1 makes lines restart at the next body start; a column change that is not final
    // restarts them at columnStartY.
    int startY = columnArea && !finishAll ? columnStartY : -1;
    for( RenderCell cell : allSections )
    {
      Section s = cell.getSection();
      // Type 26 sections are skipped, and only sections whose column mode matches columnArea are
      // handled.
      if( s.type != 26 && columnArea == isRegionApplicable( s ) )
      {
        Iterator iter = elementMap.getEntries( s );
        while( iter.hasNext() )
        {
          LineEntry entry = (LineEntry)iter.next();
          AbstractLineElement ele = entry.getLine();

          // Extend-to-bottom lines that have not started yet only get the new start.
          if( ele.isExtendToBottomOfSectionWhenPrinting() && entry.getStartY() < 0 )
          {
            entry.setStartY( startY );
            continue;
          }

          if( entry.hasEndY() )
          {
            // An end above the start means the line passed the page bottom: unless the cell skips
            // overflow lines, it is drawn down to renderCount.
            if( entry.getEndY() < entry.getStartY() )
            {
              if( cell.isSkipOverflowLines() )
              {
                continue;
              }
              entry.setEndY( renderCount );
            }
            drawLineEntry( entry, ele.xPosition, entry.getStartY(), ele.getX2(), entry.getEndY(), ele );
          }
          else
          {
            drawLineEntry( entry, ele.xPosition, entry.getStartY(), ele.getX2(), renderCount, ele );
          }

          // Lines owned by a type 25 section are drawn once here and dropped.
          if( ele.parentSection.type == 25 )
          {
            iter.remove();
            continue;
          }
          if( compatibilityEight && startY == -1 && ele.parentSection.type == 28 )
          {
            entry.setStartY( 0 );
          }
          else
          {
            entry.setStartY( startY );
          }
          // The end is reset so the next page computes its own.
          entry.setEndY( -1 );
        }
      }
    }
  }

  /**
   * Rolls back to the state of the given group and creates the page break signal.
   *
   * @param index the group index.
   * @return the signal
   * @throws ReportException if restoring failed
   */
  private PageBreakSignal createBreakSignal( int index ) throws ReportException
  {
    // Restores the group's snapshot, then deactivates that snapshot and every inner active one and
    // sets their node index to -100.
    PageBreakSignal signal = new PageBreakSignal( index );
    restoreRenderState( groupStates[index] );
    for( int i = index; i < getGroupsArray().length - 1; i++ )
    {
      if( groupStates[i].active )
      {
        groupStates[i].active = false;
        groupStates[i].groupTreeNode = -100;
      }
    }
    keepGroupTogether = false;
    return signal;
  }

  /**
   * Called when a new page starts.
   *
   * @throws ReportException any exception
   */
  protected void onPageStart() throws ReportException
  {
  }

  /**
   * Starts a new page.
   *
   * @throws CancelException if the page limit has been reached.
   */
  private final void startNewPage() throws ReportException, CancelException, PageBreakSignal
  {
    // Resets the per-page position, column and stream state.
    groupLayoutTree.reset();
    watermarkStream.reset();
    pageBreakPending = false;
    pageFinished = false;
    pageStream.reset();
    pageY = 0;
    pageX = 0;
    columnOffset = 0;
    columnStartY = -1;
    maxColumnY = -1;

    if( isMainReport() )
    {
      // With a positive page request already reached, one more page is started showing the
      // page-limit message, finished without continuing, and CancelException ends the run;
      // currentPage 5 at pageWidth 5 renders page 6 with the message.
      if( currentPage > 0 && pageWidth >= currentPage )
      {
        pageWidth++;
        onPageStart();
        layoutArea( createPageLimitArea(), renderCount + headerHeight );
        finishPage( false, false );
        throw new CancelException( ErrorCode.CancledByUser, Integer.valueOf( pageWidth ) );
      }
    }
    else if( cancelled )
    {
      // A cancelled subreport stops at its next page start.
      throw new CancelException( "", 0 );
    }
    if( needsNewPage )
    {
      // Numbering restarts when the previous page requested it.
      updatePageNumbers( pageWidth );
    }

    GroupRenderer[] renderers = groupRenderers;
    for( GroupRenderer groupRenderer : renderers )
    {
      groupRenderer.renderSections();
    }

    // The new page number is set before the body height and the page start hook.
    pageWidth++;
    computeBodyHeight();
    onPageStart();

    if( LicenseKeyInfo.getCurrent().getWaterMark() != null && isMainReport() )
    {
      // Main-report watermark, only when licensed.
      finishWatermark( watermarkStream );
    }
  }

  /**
   * Updates the watched total page count fields and resets the page numbering.
   *
   * @param prevPageNo the last page number
   */
  private void updatePageNumbers( int prevPageNo )
  {
    // Watched fields on pages up to prevPageNo get the page count of the finished numbering range;
    // those on later pages remember prevPageNo. A restart after page 3 and prevPageNo 8 give a
    // count of 5.
    if( getWatchedFields() != null )
    {
      int pageCount = prevPageNo - pageHeight;
      for( int i = 0; i < getWatchedFields().size(); i++ )
      {
        TotalPageCountException ex = (TotalPageCountException)getWatchedFields().elementAt( i );
        if( ex.forcedTotalPages == -1 )
        {
          if( ex.getPage() <= prevPageNo )
          {
            ex.forcedTotalPages = pageCount;
          }
          else
          {
            ex.setSavedPageIndex( prevPageNo );
          }
        }
      }
    }
    // pageHeight becomes the page after which the new numbering starts.
    pageHeight = prevPageNo;
    needsNewPage = false;
  }

  private final void renderPageFooterAndHeader() throws ReportException, PageBreakSignal
  {
    // Page one only: the report header goes first, with headerLayout cleared so no page header is
    // placed, and hidePageFooterInsideReportHeader gives the footer height to the body.
    int savedRenderCount = renderCount;
    AreaRenderer savedPageFooter = pageHeaderLayout;
    if( getReportProperties().hidePageFooterInsideReportHeader )
    {
      pageHeaderLayout = null;
      renderCount += headerHeight;
    }

    // the report header is rendered before the page header
    AreaRenderer savedPageHeader = headerLayout;
    headerLayout = null;
    renderArea( reportHeaderLayout );
    headerLayout = savedPageHeader;
    try
    {
      // A break requested after the report header ends the page at once and returns before
      // deferred mode starts.
      if( pageBreakPending && !isDeferredLayoutMode() && pageY > stopPageNumber && !pageFinished )
      {
        finishPageAndContinue( false, false );
        return;
      }
    }
    finally
    {
      // The footer layout is restored and the body height recomputed whether or not the page
      // ended.
      pageHeaderLayout = savedPageFooter;
      computeBodyHeight();
    }
    // The page header now waits until visible content arrives.
    deferredLayout = true;
    // When the report header ran onto later pages, the recomputed body height stays; on page one
    // the saved value is put back.
    if( pageWidth > 1 )
    {
      return;
    }
    renderCount = savedRenderCount;
  }

  private void deferArea( AreaRenderer toLayout, boolean visible ) throws ReportException, PageBreakSignal
  {
    // Outside deferred mode nothing is queued.
    if( !deferredLayout )
    {
      return;
    }

    // A visible area, or a pending break, flushes the deferred content once it has a visible
    // section or one with a page break before or after; otherwise all its sections are queued.
    if( visible || pageBreakPending )
    {
      for( int i = 0; i < toLayout.getSectionCount(); i++ )
      {
        RenderCell cell = toLayout.getSection( i );
        if( isRegionVisible( cell.getSection() ) || cell.isNewPageBefore() || cell.isNewPageAfter() )
        {
          flushDeferred();
          return;
        }
      }
    }

    addDeferredSections( toLayout );
  }

  private void addDeferredSections( AreaRenderer area )
  {
    if( deferredSections == null )
    {
      deferredSections = new ArrayList<>();
    }
    for( int i = 0; i < area.getSectionCount(); i++ )
    {
      RenderCell cell = area.getSection( i );
      deferredSections.add( cell );
    }
  }

  /**
   * Renders the page header and the repeated group headers and then the deferred sections.
   */
  private final void flushDeferred() throws ReportException, PageBreakSignal
  {
    // Places the page header at the current position, sets the body start below it, renders
    // repeated headers, starts open lines at the new position and ends the queued sections there.
    int startY = pageY;
    boolean wasDeferred = deferredLayout;
    deferredLayout = false;

    if( headerLayout != null )
    {
      layoutArea( headerLayout, renderCount - pageY );
    }
    // Example: page header from pageY 0 to 900 gives stopPageNumber 900.
    stopPageNumber = pageY - startY;
    rowsInPage = 0;

    // Repeated headers are skipped when this call ended deferred mode.
    renderRepeatedHeaders( firstGroupIndex, firstPendingGroup, wasDeferred );

    ArrayList sections = getSections();
    for( int i = 0; i < sections.size(); i++ )
    {
      Section s = (Section)sections.get( i );
      Iterator iter = elementMap.getEntries( s );
      while( iter.hasNext() )
      {
        LineEntry entry = (LineEntry)iter.next();
        // Lines that had no start begin below the headers.
        if( entry.getStartY() < 0 )
        {
          entry.setStartY( pageY );
        }
      }
    }
    // Formula caches are cleared because position dependent values changed.
    invalidateFormulas( formulaFields, 0 );

    // Set again so the body start includes the repeated headers.
    stopPageNumber = pageY - startY;
    if( deferredSections != null )
    {
      for( int i = 0; i < deferredSections.size(); i++ )
      {
        RenderCell cell = deferredSections.get( i );
        Section s = cell.getSection();
        // Queued sections are placed at the new start with zero height, and their lines are moved
        // down to at least pageY.
        s.y = pageY;
        if( s.type != 26 )
        {
          endSectionLayout( cell, 0, false );
          elementMap.commit( cell );
        }

        Iterator iter = elementMap.getIterator();
        while( iter.hasNext() )
        {
          LineEntry entry = (LineEntry)iter.next();
          if( entry.getLine().getParent() == s && entry.getStartY() < pageY )
          {
            entry.setStartY( pageY );
          }
        }
      }
      deferredSections.clear();
    }
    deferredLayout = false;
    // Listeners of bottom-aligned areas take a new snapshot at the new position.
    breakQueue.fire( 1 );
  }

  private final void renderPage() throws ReportException, PageBreakSignal
  {
    // Page one gets the report header and deferred mode; later pages place the page header and
    // repeated headers directly.
    startNewPage();
    if( pageWidth == 1 )
    {
      renderPageFooterAndHeader();
      return;
    }
    flushDeferred();
  }

  /**
   * Returns the rendered pages.
   *
   * @return The result pages or <code>null</code> if not set.
   */
  public PagesList getPages()
  {
    return pages;
  }

  /**
   * Adds the content of the stream as a page.
   *
   * @param stream the page stream
   * @param pageIndex the page index
   * @throws ReportException if the page could not be added
   */
  protected void setPageBytes( MemoryStream stream, int pageIndex ) throws ReportException
  {
    // Copies the stream content into a new page.
    addPage( stream.toByteArray(), pageIndex );
  }

  /**
   * Adds a rendered page.
   *
   * @param pagedata the page data in the specific file format
   * @param pageIndex The page index.
   * @throws ReportException if the page could not be added
   */
  protected void addPage( byte[] pagedata, int pageIndex ) throws ReportException
  {
    // Main-report pages are added under the engine lock with notify, so a thread waiting for pages
    // wakes; progress is the current row over the row count, so row 250 of 1000 reports 0.25.
    pageIndexes.addElement( pageIndex );
    if( isMainReport() )
    {
      renderQueue.setPhase( Phase.RENDERING, (float)getReportData().getCurrentRow() / getReportData().getRowCount() );
      synchronized( getEngine() )
      {
        pages.addPage( pagedata );
        getEngine().notify();
      }
    }
    else
    {
      pages.addPage( pagedata );
    }
    // Gives other threads a chance to read the new page.
    Thread.yield();
  }

  protected byte[] getStoredPageData( int pageNumber )
  {
    return pages.getPageData( pageNumber );
  }

  protected void setStoredPageData( int pageNumber, byte[] data )
  {
    pages.setPageData( data, pageNumber );
  }

  protected void storeStreamPage( int pageNumber, MemoryStream stream )
  {
    setStoredPageData( pageNumber, stream.toByteArray() );
  }

  protected int getPageCountPlusOne()
  {
    // Page count of the list plus one.
    return pages.getPageCount() + 1;
  }

  private void beginSectionRender( RenderCell cell, boolean rollback ) throws ReportException
  {
    // On rollback, the section layout, needsNewPage, watched fields, formula and line state are
    // undone, formula caches cleared and the group tree trimmed to groupTreeMark, whose node
    // becomes pending so it reopens with the next section.
    GroupTreeNode node = null;
    if( rollback )
    {
      cell.getSection().restoreLayout( this, cell );
      needsNewPage = lastNeedsNewPage;
      if( getWatchedFields() != null && savedWatchCount != -1 )
      {
        getWatchedFields().setSize( savedWatchCount );
      }
      getFormulaContext().restoreState( transactionState.formulaState );
      elementMap.restoreState( transactionState );
      invalidateFormulas( formulaFields, 0 );
      if( groupTree.getValidSize() > groupTreeMark )
      {
        groupTree.setValidSize( groupTreeMark );
        node = groupTree.getNode( groupTreeMark );
        pendingGroupTreeNode = groupTreeMark;
      }
    }
    onSectionRendered( cell, rollback, node );
  }

  protected void onSectionRendered( RenderCell cell, boolean rollback, GroupTreeNode node ) throws ReportException
  {
  }

  /**
   * Renders the sections of an area at a page dependent position.
   *
   * @param toLayout the area that holds the sections
   * @param maxHeight the available height
   */
  private final void layoutArea( AreaRenderer toLayout, int maxHeight ) throws ReportException, PageBreakSignal
  {
    // Places an area without page breaks at fixed position; used for the page footer, the page
    // header, repeated headers, the watermark and the page-limit message. Sections beyond
    // maxHeight are clipped by computeSectionHeight instead of being moved.
    Area area = toLayout.getArea();
    invalidateFormulas( formulaFields, 0 );
    area.refreshSections();

    if( hierarchicalGrouping )
    {
      // Areas of type 5, 6 and 2 take the group indent, other areas start at pageX 0.
      int areaType = area.getType();
      if( areaType != 5 && areaType != 6 && areaType != 2 )
      {
        pageX = 0;
      }
      else
      {
        updateGroupStartY();
      }
    }

    if( isRegionVisible( area ) )
    {
      alignAreaToGroupLayout( toLayout );
      boolean multiColumn = isRegionApplicable( area );
      int endY = maxHeight;
      boolean footerSpace = false;
      boolean resumed = false;
      if( !multiColumn )
      {
        resumed = resumeColumn();
      }
      else
      {
        // Column areas with fixed label height end at pageY plus labelHeight.
        footerSpace = hasReportFooterSpace();
        if( footerSpace )
        {
          endY = pageY + getReportProperties().labelHeight;
        }
      }

      int startY = pageY;
      int startPageNumber = pageWidth;
      pageBreakPendingNow = false;

      if( area.sections.length == 1 )
      {
        // A single-section area passes its bottom-of-page flag to that section.
        area.sections[0].setAtBottomOfPage( toLayout.isAtBottomOfPage() );
      }

      for( int idx = 0; idx < toLayout.getSectionCount(); idx++ )
      {
        RenderCell cell = toLayout.getSection( idx );
        Section s = cell.getSection();
        s.xPosition = pageX;
        s.y = pageY;

        if( isRegionVisible( s ) )
        {
          int length;
          // Underlaid type 25 sections may reach into the header: their length adds headerHeight.
          // Type 26 sections take their own height, others the space left: maxHeight 2000, startY
          // 500 and pageY 900 give 1600.
          if( s.type == 25 && cell.isUnderlay() )
          {
            length = headerHeight + maxHeight + startY - pageY;
          }
          else if( s.type == 26 )
          {
            length = s.getHeight();
          }
          else
          {
            length = maxHeight + startY - pageY;
          }
          int height = computeSectionHeight( cell, length, 0, multiColumn, footerSpace );
          pageY += height;
          recordRowIndex( s );
        }
        else
        {
          skipSection( cell );
        }
        // Line entries of the section are committed whether it was placed or skipped.
        elementMap.commit( cell );
      }

      // An area that placed nothing on the same page gives the column layout back.
      if( pageY == startY && pageWidth == startPageNumber )
      {
        if( resumed )
        {
          resumeColumnRestore();
        }
      }
      else
      {
        if( footerSpace )
        {
          // A fixed-height label always ends at its full height.
          pageY = endY;
        }
        if( multiColumn )
        {
          // Column labels add the vertical gap; across-then-down then steps to the next column.
          pageY += getReportProperties().labelVertical;
          if( getReportProperties().acrossThenDown )
          {
            finishPageAndContinue( multiColumn, false );
          }
        }
      }
    }
    else
    {
      skipArea( toLayout, true );
    }

    if( toLayout.isResetPageNumberAfter() )
    {
      // The next page restarts numbering.
      needsNewPage = true;
    }
  }

  boolean allowsFieldClipping( AbstractValueElement fe )
  {
    // Delegates to the value render utilities.
    return ValueRenderUtils.isAllowFieldClipping( fe );
  }

  /**
   * Returns <code>true</code> if the renderer lays out sections without page breaks.
   *
   * @return true for a flow layout
   */
  protected boolean isDeferredLayoutMode()
  {
    // Overridden by renderers that lay out without page breaks.
    return false;
  }

  private final void layoutSectionPart( RenderCell cell, int height, int alreadyPrinted, boolean multiColumn, boolean footerSpace )
      throws ReportException
  {
    Section s = cell.getSection();
    // A bottom-aligned section whose first part fits is rolled back and laid out again so it ends
    // at renderCount: height 600 with renderCount 14000 relays it at pageY 13400.
    if( cell.isAtBottomOfPage() && !isDeferredLayoutMode() && height > 0 && alreadyPrinted == 0 )
    {
      // move the section to the bottom of the page
      beginSectionRender( cell, true );
      pageY = renderCount - height;
      s.y = pageY;
      s.xPosition = pageX;
      pageY += computeSectionHeight( cell, height + 1, 0, multiColumn, footerSpace );
      recordRowIndex( s );
    }
    else
    {
      recordRowIndex( s );
    }
  }

  /**
   * Returns the current column index, zero in a single column report.
   *
   * @return the current column index.
   */
  final int getColumnIndex()
  {
    // columnStride is at least printableWidth when label settings give no stride, see
    // computeColumnWidth.
    return columnOffset / columnStride;
  }

  /**
   * Returns true if the region is rendered in multiple columns.
   *
   * @param region the region
   * @return true if the region is rendered in columns.
   */
  final boolean isRegionApplicable( Region region )
  {
    // Column layout needs multiple columns enabled; type 34 regions then use it, types 31 and 32
    // only when groups are formatted in columns too.
    if( !hasSubreportLayout )
    {
      return false;
    }
    if( region.type == 34 )
    {
      return true;
    }
    return getReportProperties().formatGroupsWithMultipleColumns && (region.type == 31 || region.type == 32);
  }

  /**
   * Ends the column layout and continues below the columns.
   *
   * @return true if a column layout was active.
   */
  private final boolean resumeColumn()
  {
    // Saves the column state and continues below the columns, taking off the gap added after the
    // last label: maxColumnY 5000 and labelVertical 200 give pageY 4800. Without a depth but with
    // movement, only the gap is taken off.
    if( columnStartY != -1 )
    {
      savedColumnOffset = columnOffset;
      savedColumnStartY = columnStartY;
      savedMaxColumnY = maxColumnY;
      savedPageY = pageY;
      savedColumnY = pageX;
      columnOffset = 0;
      if( hierarchicalGrouping )
      {
        updateGroupStartY();
      }
      else
      {
        pageX = 0;
      }
      if( maxColumnY > 0 )
      {
        pageY = maxColumnY - getReportProperties().labelVertical;
      }
      else if( pageY != columnStartY )
      {
        pageY -= getReportProperties().labelVertical;
      }
      columnStartY = -1;
      maxColumnY = -1;
      // Lets subclasses react to the end of the column layout.
      onPageStartChanged();
      return true;
    }
    return false;
  }

  /**
   * Restores the column layout saved by {@link #resumeColumn()}.
   */
  private final void resumeColumnRestore()
  {
    // A value of -1, set when an underlay section was placed, prevents the restore.
    if( savedColumnOffset >= 0 )
    {
      columnOffset = savedColumnOffset;
      columnStartY = savedColumnStartY;
      maxColumnY = savedMaxColumnY;
      pageY = savedPageY;
      pageX = savedColumnY;
      onPageBoundsChanged( columnStride, columnWidth, printableWidth );
    }
  }

  private final boolean hasReportFooterSpace()
  {
    // True only in column layout with a fixed label height.
    return hasSubreportLayout && getReportProperties().labelHeight > 0;
  }

  private final boolean canBreakBeforeSection()
  {
    // A main report can move a section only when it is below the body start, otherwise the section
    // is split on this page.
    if( isMainReport() )
    {
      return pageY > stopPageNumber;
    }
    // A subreport needs to be below its own start or have a parent that can break, the parent must
    // not use fixed label heights, and at its own start the host section must not be type 4.
    return (pageY > stopPageNumber || parentReport.canBreakBeforeSection()) && !parentReport.hasReportFooterSpace()
           && (pageY > stopPageNumber || ((Section)currentSubreport.getParent()).getType() != 4);
  }

  private void updateGroupStartY()
  {
    // pageX becomes the group indent of the current row plus the column offset: indexArray[2] of
    // 500 at row 3 with offset 3200 gives 3700.
    if( currentGroup != null && hierarchicalGrouping && currentGroup.indexArray != null )
    {
      pageX = currentGroup.indexArray[getReportData().getCurrentRow() - 1] + columnOffset;
    }
    else
    {
      pageX = columnOffset;
    }
  }

  /**
   * Renders an area with page breaks.
   *
   * @param toLayout the area
   * @throws ReportException if rendering failed
   * @throws PageBreakSignal if a page break must be repeated by a group
   */
  private final void renderArea( final AreaRenderer toLayout ) throws ReportException, PageBreakSignal
  {
    // Lays out an area with page breaks: sections may be split over pages, moved to the next page,
    // moved down to the page bottom or repeated after a keep-together rollback.
    Area area = toLayout.getArea();
    invalidateFormulas( formulaFields, 0 );
    area.refreshSections();

    boolean visible = isRegionVisible( area );

    // A new page before the area applies below the body start and not to type 25 areas.
    if( toLayout.isNewPageBefore() && pageY > stopPageNumber && area.type != 25 )
    {
      pageBreakPending = true;
    }

    // May queue the area instead of placing it while the page header is deferred.
    deferArea( toLayout, visible );

    if( hierarchicalGrouping )
    {
      int areaType = area.getType();
      if( areaType == 5 || areaType == 6 || areaType == 2 )
      {
        updateGroupStartY();
      }
    }

    // With a group tree, type 31 areas mark the current node as pending so it opens with their
    // first section.
    if( area.type == 31 && hasGroupTree() )
    {
      pendingGroupTreeNode = groupTreeNode;
    }

    if( visible )
    {
      alignAreaToGroupLayout( toLayout );

      boolean multiColumn = isRegionApplicable( area );
      int height = renderCount;
      boolean footerSpace = false;
      boolean resumed = false;
      if( !multiColumn )
      {
        resumed = resumeColumn();
      }
      else
      {
        footerSpace = hasReportFooterSpace();
        // In fixed-height labels that do not fit (pageY 13000 plus labelHeight 1500 against
        // renderCount 14000), the column or page advances first.
        if( footerSpace )
        {
          height = pageY + getReportProperties().labelHeight;
          if( height > renderCount && pageY > stopPageNumber )
          {
            if( columnStartY == -1 )
            {
              columnStartY = pageY;
            }
            if( pageFinished )
            {
              renderPage();
            }
            else
            {
              finishPageAndContinue( multiColumn, true );
            }
            height = pageY + getReportProperties().labelHeight;
          }
        }
      }

      // Position and page are remembered to tell later whether the area moved or placed anything.
      toLayout.markPosition( pageY, pageWidth );
      // A keep-together area below the body start takes a snapshot; repeat lets its own catch
      // block lay it out again.
      boolean repeat = pageBreakPendingNow = pageY > stopPageNumber && area.isKeepTogether( this );
      // Bottom-aligned areas with several sections outside deferred mode are laid out in place
      // first and moved down as a block afterwards.
      boolean enableContinuous = toLayout.isAtBottomOfPage() && toLayout.getSectionCount() > 1 && !isDeferredLayoutMode();
      if( pageBreakPendingNow || enableContinuous )
      {
        saveRenderState( pageStateSnapshot );
      }

      BreakListener listener = null;
      if( enableContinuous )
      {
        // On event 1 from flushDeferred the snapshot and mark move to the new position and the
        // listener stops; on event 2 from finishPage it stops once the area left its mark.
        listener = new BreakListener()
        {
          @Override
          public void onEvent( int state )
          {
            switch( state )
            {
              case 1:
                saveRenderState( pageStateSnapshot );
                toLayout.markPosition( pageY, pageWidth );
                breakQueue.remove( this );
                break;
              case 2:
                if( !toLayout.isAtMarkedPosition( pageY, pageWidth ) )
                {
                  breakQueue.remove( this );
                }
                break;
              default:
                break;
            }
          }
        };
        breakQueue.add( listener );
      }
      // Repeats the layout after a keep-together rollback or after moving the area down.
      while( true )
      {
        boolean relayout = false;
        try
        {
          int sectionCount = toLayout.getSectionCount();
          for( int idx = 0; idx < sectionCount; idx++ )
          {
            RenderCell cell = toLayout.getSection( idx );
            Section s = cell.getSection();
            // A requested or pending break advances the column or page, except for type 25
            // sections, the first type 28 section, at the body start or when the page is already
            // finished.
            if( (cell.isNewPageBefore() || pageBreakPending) && s.type != 25 && (s.type != 28 || idx != 0) && pageY > stopPageNumber
                && !pageFinished )
            {
              if( isDeferredLayoutMode() )
              {
                alignAreaToGroupLayout( toLayout );
              }
              else
              {
                advanceColumn( true, false, false, false );
              }
            }
            pageBreakPending = false;

            if( isRegionVisible( s ) )
            {
              // The previous section finished the page without starting the next one.
              if( pageFinished )
              {
                renderPage();
                if( !footerSpace )
                {
                  height = renderCount;
                }
              }
              int savedWidth = 0;
              // With hierarchical grouping the width shrinks by the indent and is restored after
              // the section.
              if( hierarchicalGrouping )
              {
                if( isMainReport() )
                {
                  savedWidth = s.width;
                  s.width -= pageX;
                }
                else
                {
                  savedWidth = subreportWidth;
                  subreportWidth -= pageX;
                }
              }
              // Splits a growing section over pages; yOffset is the height already printed.
              int yOffset = 0;
              do
              {
                int sectionHeight = 0;
                s.xPosition = pageX;
                s.y = pageY;
                // Below the limit nothing is computed and sectionHeight stays 0, so the break
                // branches below apply.
                if( pageY <= height )
                {
                  sectionHeight = computeSectionHeight( cell, height - pageY, yOffset, multiColumn, footerSpace );
                  // With page-dependent footer formulas the body height is recomputed after each
                  // section that fits.
                  if( hasPageFormulas && !footerSpace && pageY + cell.getLayoutHeight() <= height )
                  {
                    computeBodyHeight();
                    height = renderCount;
                  }
                  if( footerSpace )
                  {
                    // In fixed-height labels overflowing content is discarded and the height
                    // clipped to the label.
                    if( cell.hasMoreContent() )
                    {
                      s.restoreLayout( this, cell );
                    }
                    if( sectionHeight > height - pageY )
                    {
                      cell.setLayoutHeight( sectionHeight = height - pageY );
                    }
                  }
                }
                // A keep-together section that needs a second part is moved instead of split, but
                // only before its first part was printed.
                boolean enforceBreak = cell.hasMoreContent() && yOffset == 0 && s.isKeepTogether( this );
                if( pageY + cell.getLayoutHeight() <= height && !enforceBreak )
                {
                  pageY += sectionHeight;
                  // For a split section, lines that end inside the printed part and do not extend
                  // to the bottom stop here; then the page advances.
                  if( cell.hasMoreContent() )
                  {
                    recordRowIndex( s );
                    Iterator iter = elementMap.getEntries( s );
                    while( iter.hasNext() )
                    {
                      AbstractLineElement line = ((LineEntry)iter.next()).getLine();
                      if( sectionHeight > line.getY2() && !line.isExtendToBottomOfSectionWhenPrinting() )
                      {
                        iter.remove();
                      }
                    }
                    finishPageAndContinue( multiColumn, true );
                    if( !footerSpace )
                    {
                      height = renderCount;
                    }
                  }
                  else
                  {
                    layoutSectionPart( cell, sectionHeight, yOffset, multiColumn, footerSpace );
                  }
                }
                else if( canBreakBeforeSection() )
                {
                  // Moving the section: its layout is rolled back, the page finished, suppression
                  // evaluated again for the new page and the section laid out again at the top.
                  if( multiColumn && columnStartY == -1 )
                  {
                    columnStartY = pageY;
                  }
                  beginSectionRender( cell, true );
                  finishPageAndContinue( multiColumn, true );
                  if( !footerSpace )
                  {
                    height = renderCount;
                  }
                  s.refreshSections();
                  if( !isRegionVisible( s ) )
                  {
                    continue;
                  }
                  s.y = pageY;
                  s.xPosition = pageX;
                  int newHeight;
                  pageY += newHeight = computeSectionHeight( cell, height - pageY, yOffset, multiColumn, footerSpace );
                  // Fits now: finished in place; otherwise it is split from here.
                  if( pageY <= height && !cell.hasMoreContent() )
                  {
                    layoutSectionPart( cell, newHeight, yOffset, multiColumn, footerSpace );
                  }
                  else
                  {
                    recordRowIndex( s );
                    finishPageAndContinue( multiColumn, true );
                    if( !footerSpace )
                    {
                      height = renderCount;
                    }
                  }
                }
                else
                {
                  // the section is too large even for an empty page, render the part that fits
                  pageY += sectionHeight;
                  // The part that fits stays on this page and the rest continues on the next.
                  recordRowIndex( s );
                  finishPageAndContinue( multiColumn, true );
                  if( !footerSpace )
                  {
                    height = renderCount;
                  }
                }
                elementMap.commit( cell );
                // Each part adds its height to the printed total.
                yOffset += cell.getLayoutHeight();
              }
              while( cell.hasMoreContent() );

              // A break after the section applies except to the last type 29 section and type 26
              // sections.
              if( cell.isNewPageAfter() && (s.type != 29 || idx != sectionCount - 1) && s.type != 26 )
              {
                pageBreakPending = true;
              }
              cell.setLastRow( reportData.getRowSource().isLast() || reportData.getRowCount() == 0 );
              if( hierarchicalGrouping )
              {
                if( isMainReport() )
                {
                  s.width = savedWidth;
                }
                else
                {
                  subreportWidth = savedWidth;
                }
              }
            }
            else
            {
              skipSection( cell );
            }
          }
          // move the area to the bottom of the page if it was not split
          if( enableContinuous && pageY != toLayout.getMarkedY() && pageWidth == toLayout.getMarkedPage() )
          {
            alignAreaToGroupLayout( toLayout );
            // Example: height 14000, marked at 9000 and pageY 11000 give newY 12000, which is
            // below the mark, so the area is undone and laid out again from 12000.
            int newY = height - (pageY - toLayout.getMarkedY());
            if( newY > toLayout.getMarkedY() )
            {
              restoreRenderState( pageStateSnapshot );
              pageY = newY;
              // The new position counts as body start, so no further break is tried for this area.
              stopPageNumber = newY;
              pageBreakPending = false;
              relayout = true;
            }
          }
        }
        catch( PageBreakSignal ex )
        {
          // Signal 0 for this keep-together area starts a new page if needed and lays the area out
          // again; type 5 areas also open pending tree nodes. Other signals go up to runMainLoop.
          if( ex.groupIndex == 0 && repeat )
          {
            if( pageFinished )
            {
              renderPage();
            }
            if( area.getType() == 5 && hasGroupTree() )
            {
              flushGroupTree( groupTreeNode );
            }
            continue;
          }
          throw ex;
        }
        finally
        {
          // Removes the listener after every pass; with none, null is passed.
          breakQueue.remove( listener );
        }
        if( relayout )
        {
          continue;
        }
        if( multiColumn )
        {
          alignAreaToGroupLayout( toLayout );
        }
        // An area that placed something gets the label gap and column step; an empty one gives the
        // column layout back.
        if( !toLayout.isAtMarkedPosition( pageY, pageWidth ) )
        {
          if( footerSpace )
          {
            pageY = height;
          }
          if( multiColumn )
          {
            pageY += getReportProperties().labelVertical;
            if( getReportProperties().acrossThenDown )
            {
              finishPageAndContinue( multiColumn, false );
            }
          }
          break;
        }
        if( resumed )
        {
          resumeColumnRestore();
        }
        break;
      }
    }
    else
    {
      skipArea( toLayout, false );
    }

    if( toLayout.isNewPageAfter() && area.type != 29 && area.type != 26 )
    {
      pageBreakPending = true;
    }
    if( toLayout.isResetPageNumberAfter() )
    {
      needsNewPage = true;
    }
  }

  private void alignAreaToGroupLayout( AreaRenderer area )
  {
    Point coord = groupLayoutTree.getPosition( area );
    // pageY moves down to the bottom of an underlay recorded for this area, but only when pageX is
    // at or left of the underlay's x.
    if( coord != null && pageY < coord.y && pageX <= coord.x )
    {
      pageY = coord.y;
    }
  }

  protected void beginSectionLayout( RenderCell cell, int height )
  {
    // Saved so a rollback can undo a numbering reset of this section.
    lastNeedsNewPage = needsNewPage;
  }

  /**
   * Renders the laid out section.
   *
   * @param cell the section
   * @param width the width of the section
   * @param height the height of the section
   * @throws ReportException if rendering failed
   */
  protected abstract void renderSection( RenderCell cell, int width, int height ) throws ReportException;

  protected abstract void onSectionDone( RenderCell cell, int height );

  /**
   * Computes the height of the given section and renders it.
   *
   * @param cell the section
   * @param maxHeight the available height
   * @param alreadyPrinted the height of the section already printed on previous pages
   * @param multiColumn true if the section is rendered in columns
   * @param footerSpace true if the column area has a fixed height
   * @return the height used on the page
   */
  private final int computeSectionHeight( RenderCell cell, int maxHeight, int alreadyPrinted, boolean multiColumn, boolean footerSpace )
      throws ReportException
  {
    // Marks the tree size so a rollback can drop nodes this section opens.
    groupTreeMark = groupTree.getValidSize();
    Section s = cell.getSection();
    if( alreadyPrinted == 0 )
    {
      // Listeners run before the first part only.
      for( SectionListener listener : sectionListeners )
      {
        listener.beforeLayout( s );
      }
    }
    if( multiColumn )
    {
      // Column sections take the column width; the first one fixes the top of the column row.
      s.width = columnWidth;
      if( columnStartY == -1 )
      {
        columnStartY = pageY;
        onPageBoundsChanged( columnStride, columnWidth, printableWidth );
      }
    }
    else
    {
      // Other sections span the printable width from their x position.
      s.width = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight()
                - s.xPosition;
    }
    boolean deferredContent = cell.isDeferredContent();
    int height = layoutSectionElements( cell, maxHeight, alreadyPrinted, multiColumn, footerSpace );
    cell.setLayoutHeight( height );
    // Underlaid sections record their bottom for alignment and return 0 so following sections
    // overlap them; one with height disables the column restore.
    if( cell.isUnderlay() )
    {
      // underlaid sections do not move the position
      groupLayoutTree.add( pageX, pageY + height, cell );
      if( height > 0 )
      {
        savedColumnOffset = -1;
      }
      return 0;
    }
    // Deferred content takes no height now.
    if( deferredContent )
    {
      cell.setLayoutHeight( 0 );
    }
    return height;
  }

  private final int layoutSectionElements( RenderCell cell, int maxHeight, int alreadyPrinted, boolean multiColumn, boolean footerSpace )
      throws ReportException
  {
    Section s = cell.getSection();
    // Empty sections end at once with height 0 and may still request a numbering reset.
    if( s.getHeight() == 0 && cell.getElementCount() == 0 )
    {
      endSectionLayout( cell, 0, false );
      if( cell.isResetPageNumberAfter() )
      {
        needsNewPage = true;
      }
      return 0;
    }
    // Snapshot for beginSectionRender, in case this layout is rolled back.
    getFormulaContext().saveState( transactionState.formulaState );
    elementMap.saveState( transactionState );
    if( getWatchedFields() != null )
    {
      savedWatchCount = getWatchedFields().size();
    }

    int height = 0;
    int lineY2 = 0;
    int elementHeight = 0;
    boolean skipped = false;
    boolean hadMoreContent = cell.hasMoreContent();
    cell.setHasMoreContent( false );
    currentSectionRenderer = cell;
    currentSection = s;
    // Blank suppression applies to the first part only; isBlank starts true and content clears it.
    boolean suppressBlank = alreadyPrinted == 0 && cell.isSuppressBlank();
    boolean isBlank = suppressBlank;
    if( !suppressBlank )
    {
      // Example: a section 1000 high with 600 printed has 400 left.
      height = Math.max( 0, s.getHeight() - alreadyPrinted );
      if( height > maxHeight )
      {
        // Too tall but movable: the full height is returned without rendering, so the caller moves
        // the section to the next page.
        if( canBreakBeforeSection() && !footerSpace )
        {
          beginSectionLayout( cell, maxHeight );
          beginSectionRender( cell, true );
          return height;
        }
        height = maxHeight;
      }
    }
    // Opens a pending tree node now that real content is laid out.
    if( pendingGroupTreeNode >= 0 && s.type != 25 && s.type != 26 )
    {
      flushGroupTree( pendingGroupTreeNode );
    }
    beginSectionLayout( cell, maxHeight );
    if( alreadyPrinted == 0 )
    {
      subreportIndex = 0;
    }
    boolean crossTabContinues = false;
    for( int i = 0; i < cell.getElementCount(); i++ )
    {
      ElementCell elementCell = cell.getElementCell( i );
      Element element = elementCell.getElement();
      // y and the line end are saved because continued parts shift elements up temporarily; both
      // are restored at the end of the iteration.
      int y = element.y;
      if( element instanceof AbstractLineElement )
      {
        lineY2 = ((AbstractLineElement)element).getY2();
      }
      boolean isCrossTab = element.type == 49;
      // On a continued part, only dirty elements or those starting at or below the printed height
      // are processed.
      if( !hadMoreContent || element.dirty || element.y >= alreadyPrinted )
      {
        if( !isCrossTab )
        {
          // Elements of deferred content wait for a later part.
          if( cell.isDeferredContent() )
          {
            cell.setHasMoreContent( true );
            continue;
          }
          if( alreadyPrinted > 0 )
          {
            // move the element up by the already printed part
            int top = BorderRenderUtils.getTopBorderOffset( (BorderProperties)element );
            // Example: y 800 with 600 printed moves to 200, but not above the top border offset.
            element.y = Math.max( top, element.y - alreadyPrinted );
            if( element instanceof AbstractLineElement )
            {
              ((AbstractLineElement)element).setY2( Math.max( top, lineY2 - alreadyPrinted ) );
            }
          }
        }
        // Elements are laid out when not suppressed, starting inside the section width, and not
        // under blank suppression unless layout is forced.
        if( !RenderingHelper.isSuppress( element ) && element.xPosition < s.width && (!suppressBlank || cell.isForcedLayout()) )
        {
          // Elements starting below the available space continue on the next part.
          if( element.y >= maxHeight && !suppressBlank )
          {
            height = Math.max( height, maxHeight );
            cell.setHasMoreContent( true );
          }
          else if( element.type == 42 && renderCount > element.getHeight() && element.y + element.getHeight() > maxHeight && element.y > 0 )
          {
            // the chart is moved to the next page
            element.dirty = true;
            // A type 42 chart that would fit on an empty body but crosses the limit is marked
            // dirty and moved to the next part.
            cell.setHasMoreContent( true );
          }
          else
          {
            switch( element.getType() )
            {
              case 35:
              {
                int shadow = BorderRenderUtils.getDropShadowWidth( (BorderProperties)element );
                try
                {
                  elementHeight = renderTextElement( (TextCell)elementCell, maxHeight - element.y - shadow );
                }
                catch( TotalPageCountException ex )
                {
                  // Without the total page count yet, the full element height is reserved.
                  elementHeight = element.y + element.getHeight() + shadow;
                }
                if( isBlank && elementHeight > 0 )
                {
                  // A text counts as blank while all its field parts are null.
                  isBlank = checkTextPageNumber( (Text)element );
                }
                break;
              }
              case 36:
              {
                int shadow = BorderRenderUtils.getDropShadowWidth( (BorderProperties)element );
                try
                {
                  elementHeight = renderFieldElement( (FieldCell)elementCell, maxHeight - element.y - shadow );
                }
                catch( TotalPageCountException ex )
                {
                  elementHeight = element.y + element.getHeight() + shadow;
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
                line.dirty = false;
                // Lines ending in another section, or extending to the bottom, only record their
                // start; processLineEntries and endSectionLayout draw them later.
                if( s != line.getEndSection() && line.getEndSection() != null || line.isExtendToBottomOfSectionWhenPrinting() )
                {
                  LineEntry entry = elementMap.getEntry( line );
                  if( entry.getStartY() < 0 )
                  {
                    entry.setStartY( s.y + element.y );
                  }
                  break;
                }
                if( line.type == 37 )
                {
                  drawLineFrom( s.y, (Line)element );
                  break;
                }
                drawLineElementFrom( s.y, line );
                // At compatibility level 10 lines count their height, plus 75 with a drop shadow.
                if( ReportStartup.isCompatibilityLevelAtLeast10() )
                {
                  elementHeight = line.getY2() + (BorderRenderUtils.hasDropShadow( line ) ? 75 : 0);
                }
                break;
              }
              case 39:
                elementHeight = layoutSubreport( (Subreport)element,
                                                 maxHeight - element.y - BorderRenderUtils.getDropShadowWidth( (BorderProperties)element ) );
                if( elementHeight > 0 )
                {
                  isBlank = false;
                }
                break;
              case 42:
                element.dirty = false;
                elementHeight = renderChart( (Chart2)element );
                isBlank = false;
                break;
              case 46:
                element.dirty = false;
                elementHeight = renderElementAt( (GraphicCell)elementCell,
                                                 maxHeight - element.y - BorderRenderUtils.getDropShadowWidth( (BorderProperties)element ) );
                if( elementHeight > 0 )
                {
                  isBlank = false;
                }
                break;
              case 48:
                elementHeight = renderImageElement( (GraphicCell)elementCell,
                                                    maxHeight - element.y - BorderRenderUtils.getDropShadowWidth( (BorderProperties)element ) );
                if( elementHeight > 0 )
                {
                  isBlank = false;
                }
                break;
              case 49:
              {
                CrossTabCell crossTabCell = (CrossTabCell)elementCell;
                elementHeight = renderCrossTab( crossTabCell, maxHeight - element.y );
                CrossTabLayout layout = crossTabCell.getCrossTabLayout();
                if( layout != null )
                {
                  // The section continues while the crosstab has more columns.
                  crossTabContinues = !layout.isNextColumnZero();
                }
                isBlank = false;
                break;
              }
              case 68:
              {
                // Bean height includes the drop shadow offset above it.
                int beanY = element.y + BorderRenderUtils.getDropShadowWidth( (BorderProperties)element );
                renderJavaBean( (JavaBean)element, maxHeight - beanY );
                elementHeight = beanY + element.getHeight();
                isBlank = false;
                break;
              }
              case 70:
                elementHeight = renderItemHeight( elementCell );
                break;
              case 71:
                elementHeight = renderItemHeightAlt( elementCell );
                break;
              case 72:
                elementHeight = renderBarcodeHeight( (CustomCell)elementCell );
                break;
              default:
                // Unknown element types stop rendering.
                throw new IllegalStateException( "Unknown elment type: " + element.getType() );
            }
            if( elementHeight > height )
            {
              height = elementHeight;
            }
            // Dirty elements continue on the next part and make the section non-blank.
            if( element.dirty )
            {
              cell.setHasMoreContent( true );
              isBlank = false;
            }
          }
        }
        else if( element.type == 36 && element.getField().type == 13 )
        {
          // execute the formula of a suppressed field
          try
          {
            // Suppressed formula fields still evaluate; a wait for the total page count is dropped
            // since the value is not shown.
            getReportData().getFieldValue( false, element.getField() );
          }
          catch( TotalPageCountException ex )
          {
            getWatchedFields().removeElement( ex );
          }
        }
      }
      element.y = y;
      if( element instanceof AbstractLineElement )
      {
        ((AbstractLineElement)element).setY2( lineY2 );
      }
    }
    cell.setCrossTabContinues( crossTabContinues );
    // Type 25 and 26 sections do not continue; their dirty flags are cleared.
    if( cell.hasMoreContent() && (s.type == 25 || s.type == 26) )
    {
      cell.setHasMoreContent( false );
      for( int i = 0; i < cell.getElementCount(); i++ )
      {
        cell.getElementCell( i ).getElement().dirty = false;
      }
    }
    // Blank sections take no height.
    if( isBlank )
    {
      cell.setHasMoreContent( false );
      height = 0;
    }
    // A complete first part is padded to the section height: a 1000 high section with 700 of
    // content uses 1000.
    if( height > 0 && height < s.getHeight() - alreadyPrinted && !hadMoreContent && !cell.hasMoreContent() )
    {
      height = s.getHeight() - alreadyPrinted;
    }
    // Sections that cannot move are clipped to the space.
    if( height > maxHeight && !canBreakBeforeSection() )
    {
      height = maxHeight;
    }
    // Nothing to show: line entries roll back and the section is not rendered.
    if( maxHeight != 0 && height <= 0 || isBlank )
    {
      elementMap.rollback( cell );
      beginSectionRender( cell, false );
      skipped = true;
    }
    else
    {
      int width;
      // Main reports use the section width, subreport columns the column width, other subreport
      // sections the subreport width.
      if( isMainReport() )
      {
        width = s.width;
      }
      else if( multiColumn )
      {
        width = columnWidth;
      }
      else
      {
        width = subreportWidth;
      }
      renderSection( cell, width, height );
      if( pendingGroupTreeNode >= 0 && s.type != 25 && s.type != 26 )
      {
        pendingGroupTreeNode = -1;
      }
    }
    endSectionLayout( cell, height, skipped );
    // Lines of a zero-height section starting below its top are moved up to it.
    if( height == 0 )
    {
      Iterator iter = elementMap.getIterator();
      while( iter.hasNext() )
      {
        LineEntry entry = (LineEntry)iter.next();
        if( entry.getLine().parentSection == s && entry.getStartY() > s.y )
        {
          entry.setStartY( s.y );
        }
      }
    }
    if( !skipped )
    {
      onSectionDone( cell, height );
    }
    // A numbering reset on an empty continued part restarts at the previous page; otherwise the
    // next page restarts.
    if( cell.isLastPart() && cell.isResetPageNumberAfter() )
    {
      if( height == 0 && alreadyPrinted > 0 )
      {
        updatePageNumbers( pageWidth - 1 );
      }
      else
      {
        needsNewPage = true;
      }
    }
    return height;
  }

  /**
   * Checks if the text element has only field parts with null values.
   *
   * @param text the element to check.
   * @return false if a field part has a value
   */
  private boolean checkTextPageNumber( Text text )
  {
    // Returns true when all field parts (type 60) are null or the text has none; any value or
    // evaluation error returns false.
    for( int j = 0; j < text.getParagraphCount(); j++ )
    {
      Paragraph paragraph = text.getParagraph( j );
      for( int n = 0; n < paragraph.getPartCount(); n++ )
      {
        if( paragraph.getPart( n ).getType() == 60 )
        {
          Field field = ((FieldPart)paragraph.getPart( n )).getField();
          try
          {
            if( reportData.getFieldValue( false, field ) == null )
            {
              continue;
            }
            return false;
          }
          catch( Exception ex )
          {
            return false;
          }
        }
      }
    }
    return true;
  }

  protected void skipSection( RenderCell cell ) throws ReportException
  {
    // Skipped sections keep their position and still evaluate formula fields.
    Section s = cell.getSection();
    s.xPosition = pageX;
    s.y = pageY;

    Element[] elements = s.getElements();
    for( int n = 0; n < elements.length; n++ )
    {
      Element e = elements[n];
      switch( e.type )
      {
        case 36:
          if( e.getField().type == 13 )
          {
            try
            {
              reportData.getFieldValue( false, e.getField() );
            }
            catch( TotalPageCountException ex )
            {
              getWatchedFields().removeElement( ex );
            }
          }
          break;
        case 37:
        case 38:
          // Visible lines ending in another section start here.
          if( !RenderingHelper.isSuppress( e ) && e.xPosition < pageX + s.width )
          {
            AbstractLineElement line = (AbstractLineElement)e;
            if( s != line.getEndSection() && line.getEndSection() != null )
            {
              LineEntry entry = elementMap.getEntry( line );
              if( entry.getStartY() < 0 )
              {
                entry.setStartY( s.y );
              }
            }
          }
          break;
        default:
          break;
      }
    }

    cell.setLastRow( reportData.getRowSource().isLast() || reportData.getRowCount() == 0 );

    // Outside deferred mode the section ends with height 0.
    if( !deferredLayout )
    {
      endSectionLayout( cell, 0, false );
      elementMap.commit( cell );
    }

    // A break after the section applies except to the last type 29 section and type 26 sections.
    if( cell.isNewPageAfter() )
    {
      int pos = s.indexOf();
      int length = ((Area)s.getParent()).getSectionCount();
      if( (s.type != 29 || pos != length - 1) && s.type != 26 )
      {
        pageBreakPending = true;
      }
    }

    if( cell.isResetPageNumberAfter() )
    {
      needsNewPage = true;
    }
  }

  private void skipArea( AreaRenderer toLayout, boolean visible ) throws ReportException
  {
    // In invisible areas, sections with a break before still request the break.
    for( int idx = 0; idx < toLayout.getSectionCount(); idx++ )
    {
      RenderCell cell = toLayout.getSection( idx );
      if( !visible && cell.isNewPageBefore() )
      {
        pageBreakPending = true;
      }
      skipSection( cell );
    }
  }

  /**
   * Draws the lines that end in the given section.
   *
   * @param cell the section
   * @param height the rendered height of the section
   * @param skipped true if the section was not rendered
   * @throws ReportException if drawing failed
   */
  protected void endSectionLayout( RenderCell cell, int height, boolean skipped ) throws ReportException
  {
    // Multi-section lines that already have an end only update it; others are drawn now.
    Section s = cell.getSection();
    Iterator iter = elementMap.getEntries( s );
    while( iter.hasNext() )
    {
      LineEntry entry = (LineEntry)iter.next();
      AbstractLineElement ele = entry.getLine();
      boolean multiSection = ele.isMultiSectionElement();
      if( entry.hasEndY() && multiSection )
      {
        // Example: section at y 2000, line end 900 and height 600 gives end 2600.
        entry.setEndY( ele.isExtendToBottomOfSectionWhenPrinting() ? pageY + height : s.y + Math.min( ele.getY2(), height ) );
      }
      else
      {
        int startY = entry.getStartY();
        int endY;
        if( ele.isExtendToBottomOfSectionWhenPrinting() )
        {
          if( ele.type == 37 )
          {
            // Horizontal extend-to-bottom lines are drawn at the section bottom minus lineOffset,
            // or wait while the section continues.
            boolean horizontal = ele.y == ele.getY2() && !multiSection;
            if( horizontal && cell.hasMoreContent() )
            {
              entry.setStartY( -1 );
              continue;
            }
            startY = horizontal ? pageY + height - ele.lineOffset : entry.getStartY();
            endY = horizontal ? startY : pageY + height;
          }
          else
          {
            endY = pageY + height;
            if( ReportStartup.isCompatibilityLevelAtLeast10() && BorderRenderUtils.hasDropShadow( ele ) )
            {
              // At compatibility level 10 a drop shadow takes 75 off the end.
              endY -= 75;
            }
          }
          entry.setStartY( -1 );
        }
        else if( ele.getY2() > height )
        {
          endY = s.y + height;
        }
        else
        {
          endY = s.y + ele.getY2();
        }
        if( endY > startY || !multiSection )
        {
          drawLineEntry( entry, ele.xPosition, startY, ele.getX2(), endY, ele );
          // Type 25 lines ending in a type 29 section are suppressed afterwards.
          if( ele.parentSection.type == 25 )
          {
            if( s.type == 29 )
            {
              ele.suppress = true;
              ele.suppressFormula = null;
            }
            iter.remove();
            continue;
          }
        }
      }
      // Single-section lines are dropped once their section is complete.
      if( !multiSection && !cell.hasMoreContent() )
      {
        iter.remove();
      }
    }
  }

  protected void recordRowIndex( Section section )
  {
    // Records the current row as the last one that reached the page.
    lastRowIndex = reportData.getCurrentRow();
  }

  /**
   * Renders a text element.
   *
   * @param cell The text element to render.
   * @param maxHeight The maximum height of the element.
   * @return the height of the element.
   * @throws ReportException if rendering failed
   */
  protected int renderTextElement( TextCell cell, int maxHeight ) throws ReportException
  {
    // Defaults to renderLabel, which throws unless a subclass overrides one of the two.
    return renderLabel( cell.getElement(), maxHeight );
  }

  @Deprecated
  protected int renderLabel( Text ele, int maxHeight ) throws ReportException
  {
    throw new ReportException( "writeLabel not implemented", 0 );
  }

  /**
   * Renders a field element.
   *
   * @param cell The field element to render.
   * @param maxHeight The maximum height of the element.
   * @return the height of the element.
   * @throws ReportException if rendering failed
   */
  protected int renderFieldElement( FieldCell cell, int maxHeight ) throws ReportException
  {
    return renderField( cell.getElement(), maxHeight );
  }

  @Deprecated
  protected int renderField( FieldElement fe, int maxHeight ) throws ReportException
  {
    throw new ReportException( "writeField not implemented", 0 );
  }

  final void drawLineFrom( int sectionY, Line l )
  {
    // Converts section-relative y values to page positions.
    drawLineShape( l.getX(), l.getY() + sectionY, l.getX2(), l.getY2() + sectionY, l, false );
  }

  protected abstract void drawLineShape( int x1, int y1, int x2, int y2, Line l, boolean atEnd );

  final void drawLineElementFrom( int sectionY, AbstractLineElement l ) throws ReportException
  {
    drawLineElementShape( l.getX(), l.getY() + sectionY, l.getX2(), l.getY2() + sectionY, l, false );
  }

  protected abstract void drawLineElementShape( int x1, int y1, int x2, int y2, AbstractLineElement c, boolean atEnd ) throws ReportException;

  protected void drawLineEntry( @Nonnull LineEntry entry, int x1, int y1, int x2, int y2, @Nonnull AbstractLineElement line )
      throws ReportException
  {
    // Type 37 lines draw as Line shapes, others as element shapes at their end.
    if( line.type == 37 )
    {
      drawLineShape( x1, y1, x2, y2, (Line)line, false );
    }
    else
    {
      drawLineElementShape( x1, y1, x2, y2, line, true );
    }
  }

  protected abstract int renderElementAt( GraphicCell cell, int maxHeight ) throws ReportException;

  protected abstract int renderChart( Chart2 c );

  protected abstract int renderImageElement( GraphicCell cell, int maxHeight ) throws ReportException;

  /**
   * Returns the data of the given page. If an error occurred during rendering the error is thrown instead.
   *
   * @param pageIndex The 1 based index of the page.
   * @return The page data.
   * @throws ReportException if rendering failed.
   */
  final byte[] getPageData( int pageIndex ) throws ReportException
  {
    // A recorded failure is thrown instead of page data; out-of-range indices are clamped with a
    // log: 12 with 10 pages reads 10, and 0 reads 1.
    if( failure != null )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( failure );
    }
    int idx = pageIndex;
    if( pageIndex > pages.getPageCount() )
    {
      pageIndex = pages.getPageCount();
    }
    if( pageIndex < 1 )
    {
      pageIndex = 1;
    }
    if( idx != pageIndex )
    {
      BaseUtils.info( "Warning: corrected page# " + idx + " to page# " + pageIndex );
    }
    return pages.getPageData( pageIndex );
  }

  /**
   * Sets the position of the subreport renderer on the page.
   *
   * @param rpt The subreport renderer.
   * @param subreport The subreport element.
   */
  protected void setSubreportOffsets( T rpt, Subreport subreport )
  {
    ((ReportContext)rpt).subreportOffsetX = subreport.xPosition + pageX + getReportProperties().getMarginLeft();
    ((ReportContext)rpt).subreportOffsetY = subreport.y + pageY + getReportProperties().getMarginTop();
    // The offsets above add the parent's pageX or pageY and margins to the element position.
    rpt.subreportWidth = subreport.getWidth();
    // In column layout the parent's own y offset is added too.
    if( hasSubreportLayout )
    {
      ((ReportContext)rpt).subreportOffsetY += subreportOffsetY;
    }
  }

  protected abstract void renderSubreportPage( ReportContext rpt, Subreport subreport, int height, boolean continued, byte[] pageData )
      throws ReportException;

  void invalidateFormulas( FormulaField[] fields, int value )
  {
    // A null array leaves nothing to clear.
    if( fields == null )
    {
      return;
    }
    for( int i = 0; i < fields.length; i++ )
    {
      fields[i].invalidateCache( value );
    }
  }

  private void prepareSection( RenderCell cell )
  {
    // Resets a section that still held content.
    cell.getSection().restoreLayout( this, cell );
  }

  private void prepareArea( AreaRenderer area )
  {
    for( int idx = 0; idx < area.getSectionCount(); idx++ )
    {
      RenderCell cell = area.getSection( idx );
      if( cell.hasMoreContent() )
      {
        prepareSection( cell );
      }
    }
  }

  private void releaseSectionLayouts()
  {
    // Sections still holding content are reset before a subreport runs again.
    AreaRenderer[] layouts = { headerLayout, pageHeaderLayout, reportHeaderLayout, reportFooterLayout, detailLayout };
    for( int idx = 0; idx < layouts.length; idx++ )
    {
      AreaRenderer area = layouts[idx];
      if( area != null )
      {
        prepareArea( area );
      }
    }
    if( groupRenderers == null )
    {
      return;
    }
    for( int i = 0; i < groupRenderers.length; i++ )
    {
      GroupRenderer t = groupRenderers[i];
      if( t != null )
      {
        prepareArea( t.getHeader() );
        if( t.getFooter() != null )
        {
          prepareArea( t.getFooter() );
        }
      }
    }
  }

  /**
   * Checks if the prompt values have changed since the last call.
   *
   * @return true if the subreport must be executed again
   */
  private final boolean shouldReexecutePrompts()
  {
    // Without prompts, true on the first call only; with prompts, the first call stores the values
    // and later calls compare each one and return true when any changed.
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
    boolean changed = false;
    for( int i = 0; i < getPromptFields().length; i++ )
    {
      if( getFormulaContext().getComparator().compare( getPromptFields()[i].getValue(), promptValues[i], true ) != 0 )
      {
        promptValues[i] = getPromptFields()[i].getValue();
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
   * Lays out a subreport.
   *
   * @param subreport the subreport element
   * @param maxHeight the available height
   * @return the height used by the subreport.
   * @throws ReportException if rendering failed
   */
  final int layoutSubreport( Subreport subreport, int maxHeight ) throws ReportException
  {
    // Finds the subreport renderer by id; none returns 0.
    setCurrentElement( subreport );
    int subReportIndex = 0;
    boolean continued = subreport.dirty;
    ReportContext rpt = null;
    for( int i = 0; i < subReports.size(); i++ )
    {
      ReportContext r = subReports.get( i );
      if( r.id != subreport.subreportId )
      {
        continue;
      }
      rpt = r;
      rpt.currentSubreport = subreport;
      rpt.indexInParent = i;
      subReportIndex = i;
      break;
    }
    if( rpt == null )
    {
      return 0;
    }

    if( subreport.subreportLinks != null )
    {
      // On-demand subreports show a link text from the label formula, the title or the base URL
      // file, with a link of the subreport index and prompt values.
      if( subreport.onDemand )
      {
        if( subreport.onDemandLinkLabel != null )
        {
          try
          {
            subreport.text = (String)subreport.onDemandLinkLabel.evaluate( (Field)null, (Object)null );
          }
          catch( Exception ex )
          {
            BaseUtils.printStackTrace( ex );
          }
        }
        if( subreport.text == null )
        {
          subreport.text = rpt.getSummaryInfo().getReportTitle();
          if( subreport.text == null )
          {
            subreport.text = rpt.baseUrl.getFile();
          }
        }
        StringBuilder link = new StringBuilder();
        link.append( "type=0&subreport=" );
        link.append( subReportIndex );
        for( int i = 0; i < subreport.subreportLinks.length; i++ )
        {
          SubreportLink lk = subreport.subreportLinks[i];
          try
          {
            lk.getPromptField().value = reportData.getFieldValue( false, lk.linkedField );
          }
          catch( Exception ex )
          {
            BaseUtils.printStackTrace( ex );
          }
        }
        if( rpt.getPromptFields() != null )
        {
          for( int i = 0; i < rpt.getPromptFields().length; i++ )
          {
            PromptField p = rpt.getPromptFields()[i];
            String value = EncodingFunctions.encodeUrlParameter( PromptUtils.defaultPrompt( p.getValue(), p.valueType ) );
            link.append( "&prompt" ).append( i ).append( '=' ).append( value );
          }
        }
        subreport.hyperlinkUrl = EncodingFunctions.encodeUrlParameter( link.toString() );
        renderSubreportPage( rpt, subreport, subreport.getHeight(), false, null );
        return subreport.y + subreport.getHeight() + BorderRenderUtils.getDropShadowWidth( subreport );
      }

      // Inline subreports use zero margins.
      rpt.getReportProperties().setMarginTop( 0 );
      rpt.getReportProperties().setMarginRight( 0 );
      rpt.getReportProperties().setMarginLeft( 0 );
      rpt.getReportProperties().setMarginBottom( 0 );
      Engine.applySubreportLinks( subreport );
      // Linked prompts take values from the current row; unlinked ones are handled by
      // linkSubreportPrompts.
      if( rpt.getPromptFields() != null )
      {
        // prompts that are not set by subreport links
        ObjectList unlinkedPrompts = new ObjectList( rpt.getPromptFields().length );
        for( int j = 0; j < rpt.getPromptFields().length; j++ )
        {
          unlinkedPrompts.addElement( rpt.getPromptFields()[j] );
        }
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "pass " + subreport.subreportLinks.length + " prompts" );
        }
        for( int i = 0; i < subreport.subreportLinks.length; i++ )
        {
          SubreportLink lk = subreport.subreportLinks[i];
          try
          {
            PromptField prompt = lk.getPromptField();
            prompt.value = reportData.getFieldValue( false, lk.linkedField );
            prompt.valueSet = true;
            unlinkedPrompts.removeElement( prompt );
            if( BaseUtils.isDebug() )
            {
              BaseUtils.debug( "pass prompt: " + prompt.getName() + "=" + lk.linkedField.getName() );
            }
          }
          catch( Exception ex )
          {
            BaseUtils.printStackTrace( ex );
          }
        }
        linkSubreportPrompts( rpt, subreport, unlinkedPrompts );
      }
    }

    // not enough space left
    if( maxHeight <= 0 )
    {
      // Marks the subreport to restart on the next part.
      subreport.dirty = true;
      subreport.spareInt = -1;
      return 0;
    }

    // Growing subreports may use all space left, others keep the element height.
    boolean canGrow = RenderingHelper.canGrow( subreport );
    if( canGrow )
    {
      rpt.getReportProperties().setPaperHeight( maxHeight );
    }
    else
    {
      rpt.getReportProperties().setPaperHeight( subreport.getHeight() );
    }
    rpt.computeColumnWidth();
    setSubreportOffsets( (T)rpt, subreport );

    synchronized( rpt )
    {
      // A fresh start waits for a prior run, reloads data and starts the subreport thread, then
      // waits for its first page.
      if( !continued || subreport.spareInt <= 0 )
      {
        if( !rpt.isFinished() && rpt.pages != null )
        {
          rpt.waitUntilFinished();
        }
        rpt.pages = null;
        rpt.setFinished( false );

        GroupedRowSource engineData2 = rpt.getReportData();
        try
        {
          DatabaseTables subTables = rpt.getDatabaseTables();
          Datasource subDataAccess = subTables.getDatasource( 0 );
          boolean useBaseData = false;
          engineData2.setSelectionEnabled( false );
          engineData2.resetRowSource();
          // Errors stored earlier are rethrown into the catch, which renders a placeholder.
          if( subreportError != null )
          {
            throw subreportError;
          }
          if( rpt.subreportError != null )
          {
            throw rpt.subreportError;
          }

          DataFactory factory = subDataAccess.getDataFactory();
          boolean executed = false;
          // Three paths: per-instance factory data, reloading on changed prompts, or filtering the
          // base rows.
          if( !DatabaseUtils.useJdbcDriver( factory ) && factory.getReportDataPerInstance() )
          {
            DatabaseUtils.getReportData( factory, rpt.getEngine(), subDataAccess.getDataSourceConfigurationName() );
          }
          else if( factory.getReportDataPerInstance() && !rpt.noDataSource && rpt.shouldReexecutePrompts() )
          {
            engineData2.loadData( subTables, subDataAccess );
            executed = true;
          }
          else
          {
            if( engineData2.getFieldList() == null )
            {
              engineData2.setFieldList( new ArrayList<>() );
            }
            engineData2.setRowSource( FilterRowSource.createFiltered( engineData2.getBaseRowSource(), engineData2 ) );
            useBaseData = true;
          }
          rpt.releaseSectionLayouts();
          invalidateFormulas( rpt.formulaFields, 1 );
          rpt.getFormulaContext().resetVariables();
          engineData2.resetState();
          engineData2.prepareRows();

          try
          {
            engineData2.sort( useBaseData );
            if( !executed && com.inet.report.database.coredata.CoreDataPaths.isLogData() )
            {
              RowSource base = engineData2.getBaseRowSource();
              engineData2.setBaseRowSource( engineData2.getRowSource() );
              DatabaseCore.syncCoreDataTables( rpt );
              engineData2.setBaseRowSource( base );
            }
            engineData2.processRows();
            if( engineData2.isSorted() )
            {
              engineData2.sort( true );
              engineData2.processRows();
            }
            engineData2.applyGroupSelection( rpt.getGroupSelectionFormula() );
          }
          catch( StopException e )
          {
            BaseUtils.error( "Data fetching procedure was broken because the engine was stopped." );
            rpt.cancelled = true;
            onSubreportSkipped( rpt, subreport );
            subreport.dirty = false;
            return 0;
          }

          engineData2.setSelectionEnabled( true );

          // Empty subreports with suppress-if-no-rows are skipped.
          if( rpt.getReportProperties().isSuppressIfNoRows() && engineData2.getRowCount() == 0 )
          {
            BaseUtils.info( "SKIP SUBREPORT: " + rpt.getSummaryInfo().getReportTitle() );
            onSubreportSkipped( rpt, subreport );
            subreport.dirty = false;
            return 0;
          }

          rpt.getReportProperties().setPaperWidth( subreport.getWidth() );
          subreport.spareInt = 0;

          ThreadPool.DEFAULT.startSubReport( rpt, new RenderSession( rpt ) );
          try
          {
            // Woken when the subreport finishes a page or ends.
            rpt.wait();
          }
          catch( InterruptedException e )
          {
          }
        }
        catch( Exception ex )
        {
          // Any failure is logged and shown as a placeholder with height 0.
          if( rpt.getSummaryInfo().getReportTitle() != null && rpt.getSummaryInfo().getReportTitle().length() > 0 )
          {
            BaseUtils.info( "Unable to execute sub-report: '" + rpt.getSummaryInfo().getReportTitle() + "'" );
          }
          else
          {
            BaseUtils.info( "Unable to execute sub-report" );
          }
          BaseUtils.printStackTrace( ex );
          renderSubreportPage( rpt, subreport, subreport.getHeight(), false, null );
          subreport.dirty = false;
          return 0;
        }
        finally
        {
          engineData2.setSelectionEnabled( true );
        }
      }
      else
      {
        // A continued subreport renders its next page while this thread waits.
        if( rpt.pages == null )
        {
          throw new RuntimeException( "Internal error, pages is null for " + rpt );
        }
        if( !rpt.isFinished() )
        {
          // let the subreport render its next page
          rpt.notify();
          try
          {
            rpt.wait();
          }
          catch( InterruptedException ex )
          {
          }
        }
      }
    }

    if( rpt.cancelled )
    {
      onSubreportSkipped( rpt, subreport );
      subreport.dirty = false;
      return 0;
    }

    // More pages exist while the subreport runs or pages remain: 3 pages with spareInt 1 give
    // true.
    boolean morePages = canGrow && (!rpt.isFinished() || rpt.pages.getPageCount() - 1 > subreport.spareInt);
    int value;
    byte[] pageData;
    try
    {
      // The entry is the page height; after increment spareInt is the 1-based page number.
      int pageHeightValue = rpt.pageIndexes.elementAt( subreport.spareInt++ );
      if( pageHeightValue == 0 && !morePages && subreport.isSuppressIfBlank() )
      {
        onSubreportSkipped( rpt, subreport );
        subreport.dirty = false;
        return 0;
      }
      // At least the element height is used.
      value = Math.max( pageHeightValue, subreport.getHeight() );
      pageData = rpt.getPageData( subreport.spareInt );
    }
    catch( Throwable e )
    {
      // Missing pages count as skipped, logged only in debug mode.
      if( BaseUtils.isDebug() && !(e instanceof ArrayIndexOutOfBoundsException) )
      {
        BaseUtils.debug( e );
      }
      onSubreportSkipped( rpt, subreport );
      subreport.dirty = false;
      return 0;
    }
    // Keep-together subreports that need several pages start on the next page.
    if( morePages && !continued && pageY > stopPageNumber && subreport.isKeepTogether( this ) )
    {
      // start the subreport on the next page
      subreport.dirty = true;
      subreport.spareInt = -1;
      onSubreportSkipped( rpt, subreport );
      return 0;
    }
    renderSubreportPage( rpt, subreport, value, continued, pageData );
    // First parts add the element's y; continued ones start at the section top.
    if( !subreport.dirty && value > 0 )
    {
      value += subreport.y;
    }
    subreport.dirty = morePages;
    return value + BorderRenderUtils.getDropShadowWidth( subreport );
  }

  /**
   * Called when a subreport is not rendered.
   *
   * @param rpt the subreport renderer
   * @param subreport the subreport element
   * @throws ReportException if rendering failed
   */
  protected void onSubreportSkipped( ReportContext rpt, Subreport subreport ) throws ReportException
  {
  }

  /**
   * Sets the values of prompts that are not linked, from main report prompts with the same name or from the link at the
   * same position.
   */
  private void linkSubreportPrompts( ReportContext rpt, Subreport subreport, ObjectList unlinkedPrompts )
  {
    // Only stored-procedure prompts are filled: from a main prompt with the same name, else from
    // the link at the same position.
    for( int i = 0; i < unlinkedPrompts.size(); i++ )
    {
      PromptField prompt = (PromptField)unlinkedPrompts.elementAt( i );
      if( prompt.storedProcedureParameterName != null )
      {
        boolean changed = false;
        for( int j = 0; getPromptFields() != null && j < getPromptFields().length; j++ )
        {
          if( getPromptFields()[j].name.equalsIgnoreCase( prompt.name ) )
          {
            changed = true;
            prompt.value = getPromptFields()[j].value;
            BaseUtils.info( "linking prompt value " + getPromptFields()[j].value + " from main report prompt field >"
                            + getPromptFields()[j].name + "< to subreport prompt field >" + getPromptFields()[j].name + "<" );
            break;
          }
        }
        if( !changed && subreport.subreportLinks != null && i < subreport.subreportLinks.length )
        {
          prompt.value = subreport.subreportLinks[i].getPromptField().value;
          BaseUtils.info( "linking link value " + prompt.value + " from subreport link nr " + i + " to subreport prompt field >"
                          + prompt.name + "<" );
        }
      }
    }
  }

  /**
   * Cancels the subreport and waits until it is finished.
   */
  synchronized void waitUntilFinished()
  {
    // Repeats until the subreport reports finished; interrupts are ignored.
    while( !isFinished() )
    {
      cancelled = true;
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

  public FontMetrics getFontMetrics( AbstractFontElement fontNode )
  {
    return fontNode.getFontMetrics( this );
  }

  @Override
  public LayoutFont createLayout( String fontName, int fontSize, int style, String text ) throws ReportException
  {
    // Without native fonts, the name maps to a generic family.
    if( !ReportStartup.isUseNativeFonts() )
    {
      fontName = FontUtils.toGenericFamily( fontName );
    }
    return LayoutCacheProvider.getInstance().getLayoutCache().getLayout( fontName, fontSize, style, false );
  }

  protected final void setCurrentElement( Element e )
  {
    currentElement = e;
  }

  protected Element getCurrentElement()
  {
    return currentElement;
  }

  protected abstract void drawLayoutElement( com.inet.report.layout.LayoutElement element, int x, int y, int height );

  void drawBorder( int x, int y, int width, int height, BorderProperties bf ) throws ReportException
  {
  }

  protected void drawElement( int x, int y, int width, int height, Element e, MemoryStream stream )
  {
  }

  @Override
  public void drawText( int x1, int y1, int x2, int y2, String text, String font )
  {
  }

  /**
   * Called after an element was drawn.
   */
  void onElementDrawn()
  {
  }

  /**
   * Draws the border of an element.
   *
   * @param x the x position
   * @param y the y position
   * @param width the width
   * @param height the height
   * @param e the element with border attributes
   * @param stream the output stream
   * @return the bottom of the element
   * @throws ReportException if drawing failed
   */
  protected int computeBorderBounds( int x, int y, int width, int height, BorderProperties e, MemoryStream stream ) throws ReportException
  {
    // Each side with a border grows by 35, and a drop shadow without right or bottom border adds
    // 15: all borders on 1000 by 500 at 100,100 draw at 65,65 as 1070 by 570.
    int bottomY = y + height;
    if( BorderRenderUtils.hasBorder( e ) )
    {
      if( BorderRenderUtils.getLeftBorderStyle( e ) != 0 )
      {
        x -= 35;
        width += 35;
      }
      if( BorderRenderUtils.getTopBorderStyle( e ) != 0 )
      {
        y -= 35;
        height += 35;
      }
      int right = BorderRenderUtils.getRightBorderStyle( e );
      int bottom = BorderRenderUtils.getBottomBorderStyle( e );
      boolean dropShadow = BorderRenderUtils.hasDropShadow( e );
      if( right != 0 )
      {
        width += 35;
      }
      if( right == 0 && dropShadow )
      {
        width += 15;
      }
      if( bottom != 0 )
      {
        height += 35;
      }
      if( bottom == 0 && dropShadow )
      {
        height += 15;
      }
      drawBorder( x, y, width, height, e );
      if( ReportStartup.isCompatibilityLevelAtLeast10() )
      {
        // At compatibility level 10 the bottom adds border spacing.
        bottomY += Spacing.computeSpacing( bottom, dropShadow );
      }
    }
    return bottomY;
  }

  protected abstract int renderCrossTab( CrossTabCell cell, int maxHeight ) throws ReportException;

  /**
   * Returns the Graphics2D object to paint into.
   *
   * @return the graphics or null if not supported
   */
  protected Graphics2D getOutputGraphics()
  {
    return null;
  }

  protected boolean supportsGraphics()
  {
    return true;
  }

  /**
   * Returns the graphics created by {@link #getOutputGraphics()} translated to the position of the element.
   */
  @Override
  public Graphics2D createGraphics( Element item, int height )
  {
    // Only GraphicsBase gets translation and clip: positions are divided by 15.
    int width = item.getWidth();
    Graphics2D outputGraphics = getOutputGraphics();
    if( outputGraphics == null )
    {
      return null;
    }
    if( !(outputGraphics instanceof Graphics2D) )
    {
      return null;
    }

    Graphics2D graphics;
    if( outputGraphics instanceof GraphicsBase )
    {
      AffineTransform transformer = AffineTransform.getTranslateInstance( (item.xPosition + pageX + subreportOffsetX) / 15.0,
                                                                          (item.y + pageY + subreportOffsetY) / 15.0 );
      GraphicsBase base = (GraphicsBase)outputGraphics;
      Shape clip = transformer.createTransformedShape( new Rectangle( 0, 0, width / 15, height / 15 ) );
      base.transform( transformer );
      base.setDeviceClip( clip );
      graphics = base;
    }
    else
    {
      graphics = (Graphics2D)outputGraphics;
    }

    if( item instanceof TextProperties )
    {
      int rotation = ((TextProperties)item).getTextRotation();
      if( rotation != 0 )
      {
        // 90 and 270 swap width and height; 3000 by 1500 at 90 gives a pivot at 50,50.
        if( rotation == 90 || rotation == 270 )
        {
          int swap = width;
          width = height;
          height = swap;
        }
        int translateX = width / 15 / 2;
        int translateY = height / 15 / 2;
        switch( rotation )
        {
          case 90:
            translateY = translateX;
            break;
          case 270:
            translateX = translateY;
            break;
          default:
            // Other rotations log a warning and rotate around the center.
            BaseUtils.warning( "Illegal rotation value in Element " + item );
            break;
        }
        // counter clockwise rotation
        graphics.rotate( -Math.toRadians( rotation ), translateX, translateY );
      }
    }
    return graphics;
  }

  /**
   * Paints the java bean with the output graphics if the renderer supports it.
   *
   * @param bean the JavaBean to paint.
   */
  protected void paintJavaBean( JavaBean bean )
  {
    // The graphics are disposed after painting.
    Graphics2D g2d = getOutputGraphics();
    if( g2d == null )
    {
      return;
    }
    try
    {
      bean.draw( g2d );
    }
    finally
    {
      g2d.dispose();
    }
  }

  private void drawJavaBeanFallback( JavaBean bean, RenderState savedState )
  {
    try
    {
      // Restores the state taken before direct painting, then paints into an image.
      restoreRenderState( savedState );
    }
    catch( ReportException ex )
    {
      if( BaseUtils.isWarning() )
      {
        BaseUtils.warning( ex );
      }
    }
    bean.setPaintToImage( true );
    paintJavaBean( bean );
  }

  /**
   * Renders a java bean element.
   *
   * @param item the item to render.
   * @param maxHeight the available height.
   * @throws ReportException if rendering failed.
   */
  final void renderJavaBean( JavaBean item, int maxHeight ) throws ReportException
  {
    // Direct painting failing with ClassCastException or UnsupportedOperationException retries as
    // image; in image mode it rethrows.
    computeBorderBounds( item.getX(), item.getY(), item.getWidth(), item.getHeight(), (BorderProperties)item, pageStream );
    drawElement( item.xPosition, item.y, item.getWidth(), item.getHeight(), (Element)item, pageStream );
    onElementDrawn();
    boolean paintToImage = item.isPaintToImage();
    RenderState savedState = null;
    if( !paintToImage )
    {
      savedState = createPageState();
      saveRenderState( savedState );
    }
    try
    {
      paintJavaBean( item );
    }
    catch( ClassCastException e )
    {
      if( paintToImage )
      {
        throw e;
      }
      drawJavaBeanFallback( item, savedState );
    }
    catch( UnsupportedOperationException e )
    {
      if( paintToImage )
      {
        throw e;
      }
      drawJavaBeanFallback( item, savedState );
    }
  }

  protected int renderItemHeight( ElementCell item ) throws IllegalStateException, ReportException
  {
    return 0;
  }

  protected int renderItemHeightAlt( ElementCell item ) throws ReportException
  {
    return 0;
  }

  protected int renderBarcodeHeight( CustomCell item ) throws ReportException
  {
    return 0;
  }

  public boolean hasCustomPaperSize()
  {
    // Custom means format other than 8 or orientation other than 0.
    return getReportProperties().getPaperFormat() != 8 || getReportProperties().getPaperOrientation() != 0;
  }

  protected void finishWatermark( MemoryStream stream ) throws ReportException
  {
  }

  protected void renderWatermark( MemoryStream stream ) throws ReportException
  {
    // Lays out at the page top and restores pageY.
    int pos = pageY;
    try
    {
      pageY = 0;
      layoutArea( getWatermarkArea(), renderCount + headerHeight );
    }
    catch( PageBreakSignal ex )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( ex );
    }
    finally
    {
      pageY = pos;
    }
  }

  public AreaRenderer getWatermarkArea()
  {
    if( watermarkArea == null )
    {
      // Vertical texts every 2100 from 1050 while they fit: paper 12240 gives six texts.
      int step = 2100;
      int width = 250;
      Area area = new Area( 26, this );
      Section section = area.addSection();
      for( int x = 1050; x + width < getReportProperties().getPaperWidth(); x += step )
      {
        Text text = section.addText( x, 0, width, step );
        text.setTextRotation( 90 );
        Paragraph paragraph = text.addParagraph();
        TextPart part = paragraph.addTextPart( LicenseKeyInfo.getCurrent().getWaterMark() );
        paragraph.setHorAlign( 2 );
        // Each text gets a random color.
        part.setFontColor( random.nextInt( 16777216 ) | 0x7f000000 );
        part.setFontName( "sansserif" );
      }
      watermarkArea = new AreaRenderer( reportHeaderLayout.getOwner(), area );
    }
    return watermarkArea;
  }

  /**
   * @return the area with the page limit message
   */
  private AreaRenderer createPageLimitArea()
  {
    // Red-free message area built per use.
    Area area = new Area( 25, this );
    Section section = area.addSection();
    Paragraph paragraph = section.addText( 0, 0, section.getWidth(), 2000 ).addParagraph();
    paragraph.setHorAlign( 2 );
    TextPart part = paragraph.addTextPart( "Page limit exceeded." );
    part.setFontColor( 11316479 );
    part.setFontSize( 30 );
    part.setFontStyle( 1 );
    return new AreaRenderer( reportHeaderLayout.getOwner(), area );
  }

  boolean hasUsedFields()
  {
    // True when any record or SQL field is used.
    boolean hasUsed = false;
    if( getRecordList() != null )
    {
      for( int i = 0; i < getRecordList().size(); i++ )
      {
        if( getRecordList().getFieldAt( i ).isUsed() )
        {
          hasUsed = true;
          break;
        }
      }
    }
    if( !hasUsed && sqlFields != null )
    {
      for( int i = 0; i < sqlFields.length; i++ )
      {
        if( sqlFields[i].isUsed() )
        {
          return true;
        }
      }
      return hasUsed;
    }
    return hasUsed;
  }

  public boolean isSinglePage()
  {
    // Source type 1 counts as a single page.
    return getDatabaseTables().getSourceType() == 1;
  }

  public final String getInitParameter()
  {
    return getEngine().format;
  }

  /**
   * Creates the text element that represents an on-demand subreport.
   *
   * @param subreport the subreport element
   * @return the text element
   * @throws ReportException if creating failed
   */
  protected Text createSubreportText( Subreport subreport ) throws ReportException
  {
    // Copies position, borders, colors and font from the subreport.
    String text = subreport.text;
    if( text == null )
    {
      text = "";
    }
    Text subreportText = new Text( this, null );
    subreportText.addParagraph();
    Paragraph p = subreportText.paragraphs[0];
    p.addTextPart( text );
    p.horAlign = RenderingHelper.getHorAlign( subreport );
    TextPart part = (TextPart)p.parts[0];
    subreportText.xPosition = subreport.xPosition;
    subreportText.y = subreport.y;
    subreportText.width = subreport.getWidth();
    subreportText.height = subreport.getHeight();
    subreportText.bottomLineStyle = BorderRenderUtils.getBottomBorderStyle( subreport );
    subreportText.topLineStyle = BorderRenderUtils.getTopBorderStyle( subreport );
    subreportText.leftLineStyle = BorderRenderUtils.getLeftBorderStyle( subreport );
    subreportText.rightLineStyle = BorderRenderUtils.getRightBorderStyle( subreport );
    subreportText.foreColor = BorderRenderUtils.getForeColor( subreport );
    subreportText.setBackColor( BorderRenderUtils.getBackColor( subreport ) );
    subreportText.canGrow = subreport.isCanGrow();
    subreportText.canGrowCount = subreport.getCanGrowCount();
    subreportText.dropShadow = BorderRenderUtils.hasDropShadow( subreport );
    subreportText.setTextRotation( subreport.getTextRotation() );
    subreportText.setGlyphOrientation( subreport.getGlyphOrientation() );
    part.fontColor = subreport.getFontColor( this );
    part.fontName = ElementTextStyles.getFontName( subreport );
    part.bold = subreport.isBold();
    part.italic = subreport.isItalic();
    part.underline = subreport.isUnderline( this );
    part.strikeout = subreport.isStrikeout( this );
    // Font size in points times 20.
    part.fontSize = ElementTextStyles.getFontSizePoints( subreport ) * 20;

    Properties userProperties = getEngine().getUserProperties();
    // A hyperlink needs http_server_port and a command other than export.
    if( userProperties != null )
    {
      String serverPort = userProperties.getProperty( "http_server_port" );
      if( serverPort != null && !"export".equals( userProperties.get( "cmd" ) ) )
      {
        Properties properties = (Properties)userProperties.clone();
        properties.remove( "export_fmt" );
        subreportText.hyperlinkUrl = serverPort + properties.getProperty( "application_context", "" ) + properties.getProperty( "context", "/" )
                                     + "?" + ReportKeyFactory.getRelevantParamsNoSort( properties ) + "&subreport_ondemand="
                                     + subreport.hyperlinkUrl + "&init=" + getInitParameter();
      }
      else
      {
        subreportText.hyperlinkUrl = null;
      }
    }
    else
    {
      subreportText.hyperlinkUrl = null;
    }

    if( subreportText.hyperlinkUrl == null )
    {
      // Without a link the tooltip explains that no link exists.
      subreportText.setToolTipsText( Msg.getMsg( "NoSubReportLink" ) );
    }
    else
    {
      subreportText.setToolTipsText( RenderingHelper.getToolTipsText( subreport ) );
    }
    return subreportText;
  }

  /**
   * Cuts off the parts of the image that exceed the page.
   *
   * @param source the original image
   * @param clip the clip on the image
   * @param dest the bounds of the image on the page
   * @return the image or null if nothing is visible
   */
  protected Image fitImageToPage( Image source, Rectangle clip, Rectangle dest )
  {
    // Returns null for no source; shrinks width and height that exceed the page.
    if( source == null )
    {
      return null;
    }
    if( !(source instanceof BufferedImage) )
    {
      ImageUtils.waitForImage( source );
    }
    int imageWidth = source.getWidth( ImageUtils.placeholderComponent );
    int imageHeight = source.getHeight( ImageUtils.placeholderComponent );
    int width = imageWidth;
    int height = imageHeight;

    ReportProperties properties = getReportProperties();
    int paperWidth = properties.getPaperWidth();
    int paperHeight = properties.getPaperHeight();
    if( isMainReport() )
    {
      paperWidth -= properties.getMarginLeft() + properties.getMarginRight();
      paperHeight -= properties.getMarginTop() + properties.getMarginBottom();
    }

    if( dest.x + dest.width > paperWidth )
    {
      // Example: paper width 10000, dest x 8000 and width 4000, clip x 8000 give width 2000 and an
      // 800 wide image becomes 400.
      int newWidth = paperWidth - clip.x - pageX;
      width = width * newWidth / dest.width;
      dest.width = newWidth;
      clip.width = newWidth;
    }
    if( !isDeferredLayoutMode() && dest.y + dest.height + pageY > paperHeight )
    {
      int newHeight = paperHeight - clip.y - pageY;
      height = height * newHeight / dest.height;
      dest.height = newHeight;
      clip.height = newHeight;
    }

    // Unchanged images return as is; nothing visible returns null.
    if( height > 0 && width > 0 )
    {
      if( width >= imageWidth && height >= imageHeight )
      {
        return source;
      }
      return PictureUtil.createViewport( source, width, height, 1, 1 );
    }
    return null;
  }

  protected LineItemList getElementMap()
  {
    return elementMap;
  }

  private void setFinished( boolean finished )
  {
    this.finished = finished;
  }

  /**
   * Returns if the rendering has been finished.
   *
   * @return <code>true</code> when finished.
   */
  boolean isFinished()
  {
    return finished;
  }

  boolean hasPages()
  {
    return pages != null;
  }

  /**
   * Returns the main renderer.
   *
   * @return the main renderer or null for the main renderer itself
   */
  public T getMainRenderer()
  {
    // Null for the main report.
    return (T)parentReport;
  }

  protected void setHasDataSource( boolean hasDataSource )
  {
    this.hasDataSource = hasDataSource;
  }

  boolean isHeaderDrawn()
  {
    return hasDataSource;
  }

  void setPageCounter( int i )
  {
    pageCounter = i;
  }

  int getPageIndex()
  {
    return pageCounter;
  }

  public void setUsingTotalPage( boolean usesTotalPages )
  {
    this.usesTotalPages = usesTotalPages;
    // Requires pages to be set.
    pages.setUsingTotalPage();
  }

  public boolean isUsingTotalPage()
  {
    return usesTotalPages;
  }

  void setPageNumbering( boolean enabled )
  {
    pageNumberingEnabled = enabled;
  }

  void setWatchedFields( ObjectList fields )
  {
    watchedFields = fields;
  }

  protected ObjectList getWatchedFields()
  {
    return watchedFields;
  }

  protected boolean needsAlignment( String text, StyledFontKey fontKey )
  {
    return true;
  }

  void addPendingChart( SummaryGrid chart )
  {
    pendingCharts.add( chart );
  }

  void replaceCharts()
  {
    for( int i = 0; i < pendingCharts.size(); i++ )
    {
      ChartConverter.replaceChart( (SummaryGrid)pendingCharts.get( i ) );
    }
    if( subReports != null )
    {
      for( int i = 0; i < subReports.size(); i++ )
      {
        subReports.get( i ).replaceCharts();
      }
    }
  }

  public boolean isUnlimitedPages()
  {
    // -1 means no page limit.
    return currentPage == -1;
  }

  /**
   * Returns the time zone of the client if enabled.
   *
   * @return the time zone or null.
   */
  public TimeZone getTimeZone()
  {
    // Looked up once.
    if( !timeZoneLoaded )
    {
      timeZoneLoaded = true;
      if( ReportStartup.isUseClientTimezone() )
      {
        Properties properties = getEngine().getUserProperties();
        if( properties != null )
        {
          String zone = properties.getProperty( "timezone" );
          if( zone != null && zone.length() > 0 )
          {
            timeZone = TimeZone.getTimeZone( zone );
          }
        }
      }
    }
    return timeZone;
  }

  public GroupedRowSource getReportData()
  {
    return reportData;
  }

  protected GroupTree getGroupTree()
  {
    return groupTree;
  }

  public void setGroupTree( GroupTree groupTree )
  {
    this.groupTree = groupTree;
  }

  public int getFirstGroupIndex()
  {
    return firstGroupIndex;
  }

  public List<Field> getFieldList()
  {
    return getReportData().getFieldList();
  }

  public boolean isInteractive()
  {
    return false;
  }

  /**
   * Returns the position on the page relative to the body height.
   *
   * @return the progress
   */
  public double getProgress()
  {
    // Example: pageY 7000 of 14000 gives 0.5.
    return (double)pageY / renderCount;
  }

  void setCurrentColumnY( int x )
  {
    // Sets pageX.
    pageX = x;
  }

  protected int getCurrentColumnY()
  {
    return pageX;
  }

  protected void setCurrentPageY( int y )
  {
    pageY = y;
  }

  protected int getCurrentPageY()
  {
    return pageY;
  }

  protected void setSubreportOffsetX( int x )
  {
    subreportOffsetX = x;
  }

  protected int getSubreportOffsetX()
  {
    return subreportOffsetX;
  }

  protected void setSubreportOffsetY( int y )
  {
    subreportOffsetY = y;
  }

  protected int getSubreportOffsetY()
  {
    return subreportOffsetY;
  }

  /**
   * Sets the method provider also for the subreports.
   */
  @Override
  public void setMethodProvider( MethodProvider provider )
  {
    // Subreports of the main report get the same provider.
    super.setMethodProvider( provider );
    if( isMainReport() && subReports != null && subReports.size() > 0 )
    {
      for( ReportContext r : subReports )
      {
        r.getFormulaContext().setMethodProvider( provider );
      }
    }
  }

  public boolean isSupportedRenderer()
  {
    return true;
  }

  @Nonnull
  public RenderQueue getRenderQueue()
  {
    return renderQueue;
  }

  public com.inet.report.database.fetch.FetchController getFetchController()
  {
    if( fetchController == null )
    {
      fetchController = new com.inet.report.database.fetch.FetchController( this );
    }
    return fetchController;
  }

  @Override
  public FieldRegistry getParentRenderer()
  {
    return getMainRenderer();
  }

  @Override
  public DataAccess getDataAccess()
  {
    return getReportData();
  }
}
