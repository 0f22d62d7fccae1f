/*
 * Renders reports: it connects the datasources, sorts and groups the rows of a row source,
 * computes summaries and running totals, builds a group tree, and then lays out areas and sections
 * page by page. Drawing is left to subclasses through abstract render and draw methods. run drives
 * the work in this order: prepareAndFetchData2 (main report only), renderPass for the first page,
 * renderLoop over the rows (group headers, body, group footers), the last page, then writeResult.
 * Save points taken before group headers let keep-together groups be rolled back with
 * RestoreSavePointException and laid out again. Layout state such as currentY, columnOffset,
 * pageCount, errorCount, lineElements and savePoints is shared by these methods, so their call
 * order matters. Subreports run as child contexts on a separate pool and hand pages to the parent
 * through wait and notify.
 */
package com.inet.report;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.base.DatabaseProvider;
import com.inet.report.formula.ReferenceSet;
import com.inet.report.list.ElementList2;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.pool.ConnectionPool;
import com.inet.report.pool.ThreadPool;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.UpdateableClassLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.DateValue;
import com.inet.report.rowsource.GroupSummaryKey;
import com.inet.report.rowsource.HierarchicalSortKey;
import com.inet.report.rowsource.OriginalSortKey;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.SpecifiedSortOrderKey;
import com.inet.report.rowsource.StringSortKey;
import java.io.File;
import java.sql.Time;
import java.util.Date;
import com.inet.report.util.ContextData;
import java.util.Arrays;
import java.util.MissingResourceException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.list.ByteArrayList;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import java.text.NumberFormat;
import java.util.TimeZone;
import java.awt.ComponentOrientation;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.rowsource.RowSourceFactory;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.TextRun;
import com.inet.report.pool.FontMetricsPool;
import com.inet.report.util.FontFamilyMapper;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.text.DateFormat;

/**
 * Subclasses supply output through the abstract draw and render methods, while this class owns
 * data access, sorting, summaries, the group tree and page layout. It runs as a Runnable on
 * engineThreadPool or subReportThreadPool, and it passes itself as the ChartDataSource to
 * getSummarySortValue.
 */
public abstract class ReportContext extends CalendarFactory implements Runnable, ChartDataSource {

  /**
   * The state of the renderer that can be saved and restored.
   */
  static class RendererSavePoint implements Serializable {
    /**
     * saveState sets this to true and invalidateSavePoint sets it to false. findRestorePoint only
     * considers save points whose flag is set.
     */
    boolean dirty;
    /**
     * Holds printWidth at save time; finishPage copies this counter into documentPageCount.
     * restoreState throws once the counter has moved on, and findRestorePoint only rolls back
     * while it still matches.
     */
    int pageId;
    /**
     * The group index, assigned once in run. restoreState rewinds the group tree node counter and
     * sets committedSavePoint only when this index is at least engineKind.
     */
    int groupIndex;
    /**
     * Copy of groupNodeCount at save time, that is, the rows and footers already on the page
     * before the header. findRestorePoint only rolls back through the first rule when this is
     * positive.
     */
    int endX;
    /**
     * Copy of copies at save time, written back by restoreState. rollbackTo overwrites it with
     * -100 on the deeper save points whose dirty2 flag it clears.
     */
    int endY;
    /**
     * Group tree node index of the header. run sets it and writeGroupHeaders sets it again.
     * writeGroupFooters reads it to finish the node, and restoreState reads it to invalidate the
     * later nodes.
     */
    int elementPosition;
    /**
     * Row position from getFieldCount at save time; restoreState passes it to skipGroup to move
     * the row source back.
     */
    int offsetY;
    /**
     * Copy of recordsRead, written back by restoreState.
     */
    boolean keepTogether;
    /**
     * Number of valid entries in the three parallel arrays below; the arrays may be longer than
     * this.
     */
    int elementCount;
    /**
     * Line elements that were open at save time. The capacity of 20 grows in saveState, and
     * elementRows and elementCols hold each element's cachedIndex and cachedSize at the same
     * index.
     */
    AbstractLineElement[] elements = new AbstractLineElement[20];
    int[] elementRows = new int[20];
    int[] elementCols = new int[20];
    boolean marked;
    /**
     * True when currentY equalled pageCount at save time, meaning nothing stood between the page
     * top block laid out by renderPass and this header. findRestorePoint never rolls back such a
     * save point.
     */
    boolean footerWritten;
    /**
     * currentY at save time, written back by restoreState.
     */
    int repeatCount;
    /**
     * Formula reference state filled by saveReferences and handed back to restoreReferences.
     */
    final ReferenceSet formulaState = new ReferenceSet();

    /**
     * False while writeGroupHeaders renders the header and true once the header is done. The
     * second rollback rule in findRestorePoint requires it to be true.
     */
    boolean hasFooter;
  }

  /**
   * Shared zero-length array. writeResult stores it as the group tree data when no tree exists or
   * encoding fails.
   */
  static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * Value behind setBusy and isBusy; isSinglePass and needsPagination read it.
   */
  private boolean finished;

  /**
   * Set for a subreport whose rows were preset or which has no database. renderSubreport then
   * rebuilds the subreport's rows from pageLayout instead of fetching again.
   */
  private boolean dataPreset = false;

  /**
   * Page being processed. prepareAndFetchData2 sets it to 0, and startExecute skips fetching the
   * report data when it is above 0.
   */
  private int currentPage = 0;

  /**
   * Set when run ends and when finishPage runs without endSection. renderSubreport and
   * waitForRelease test it to see whether a child is done, and renderSubreport clears it before
   * starting the child again.
   */
  private boolean finished2;

  /**
   * Request for a page break before the next section. It is set from allowsBreak when an area or
   * section asks for a new page, and renderAreaWithBreaks consumes it.
   */
  private boolean pageStarted;

  /**
   * finishPage sets this after writing a page and renderPass clears it. While it is set, a second
   * finishPage call throws, and renderAreaWithBreaks starts a new page with renderPass before the
   * next rendered section.
   */
  private boolean inSubReport;

  /**
   * Row position recorded by beginSection. finishPage moves the row source there while it renders
   * the page-bottom content, then moves it back.
   */
  private int cachedHeight;

  private boolean recordsRead;
  private final ReportContext parent;

  /**
   * Height of pageHeaderArea as computed by calculateFooterHeight. finishPage renders that area at
   * the bottom of each page, and this height is subtracted to get errorCount.
   */
  private int depth;

  /**
   * Set by calculateFooterHeight when a suppress or underlay formula of pageHeaderArea or of its
   * sections evaluates true.
   */
  private boolean hasSuppressFormula;

  /**
   * Horizontal step between columns: columnWidth plus columnSpacing when that sum is positive,
   * otherwise the whole availableHeight, so that one column fills the width.
   */
  private int columnIndex;

  /**
   * Horizontal offset of the current column within the row. layoutRow adds columnIndex for each
   * column, and getCurrentRow divides by it.
   */
  private int accumulatedHeight;

  /**
   * Y at which the open multi-column row began, or -1 when no row is open; restoreMarker uses it
   * to leave column mode.
   */
  private int savedRow;

  /**
   * Largest currentY reached by any column of the current row, or -1 when unset; the next row
   * starts below it.
   */
  private int elementIndex;

  /**
   * Printable width, computed as rightMargin minus paperWidth minus paperHeight. layoutRow tests
   * against it whether another column fits.
   */
  private int availableHeight;

  /**
   * pageHeight2 through endPage hold the column state taken by restoreMarker, so that
   * restoreSavedState can put it back when an area added nothing. A pageHeight2 of -1 blocks that
   * restore.
   */
  private int pageHeight2;

  private int marginTop;

  private int marginLeft;

  private int savedPosition;

  private int endPage;

  /**
   * Pool for every context whose subreportId is non-zero, as selected by getThreadPool.
   */
  static final ThreadPool subReportThreadPool = new ThreadPool("SubReportThreadPool", 0);

  /**
   * Pool for main report contexts; startEngine queues the main context here.
   */
  static final ThreadPool engineThreadPool = new ThreadPool("EngineThreadPool");
  /**
   * Set by waitForRelease to ask a child to stop. renderPass throws when it is set and subReportID
   * is non-zero, and renderSubreport draws nothing for a stopped child.
   */
  private transient boolean stopped;

  /**
   * Counter returned by getCopies, starting at 1. renderLoop advances it after each group footer
   * pass, and applyGroupSelection advances it for each evaluated row.
   */
  private int copies = 1;

  private boolean skipRecord;
  /**
   * Total set by setRowLimit. getPageOfText uses it as M, and special field 9 returns it.
   */
  private int pageCount3;

  /**
   * Row selection list returned by getRowSelection, holding CancelException entries whose
   * pageNumber renderPass fills in.
   */
  private ObjectList currentLine;

  /**
   * Size of the row selection captured when renderSection starts, so that enterSection can drop
   * entries added by a section that is laid out again.
   */
  private int lastPageIndex = -1;

  /**
   * Value behind setHasMoreRows and hasMoreRows2.
   */
  private boolean hasData;
  /**
   * Counts the rows and group footers rendered since the current page started. renderPass resets
   * it, renderBody and writeGroupFooters increment it, and a finishing subreport increments its
   * parent's count.
   */
  private transient int groupNodeCount;
  /**
   * Set from getProcessorCount when a type 31 area starts on a cluster. renderSection then calls
   * renderSections for that many tree levels before the next content section and resets it.
   */
  private transient int groupTreeRevision;
  /**
   * True while renderGroupFooters repeats group headers; isStopped reports this flag.
   */
  private transient boolean inGroupRestore;
  /**
   * Set while a group footer renders for a group whose header repeats outside the footer. A page
   * break during that footer then makes renderGroupFooters repeat one group fewer.
   */
  private transient boolean cancelled;
  /**
   * Formula evaluator state that enterSection passes to restore when a section is reset.
   */
  private final ReferenceSet formulaContext2 = new ReferenceSet();
  private boolean autoRelease = true;
  /**
   * Line and box elements that span more than one section. Each stays here, with its start in
   * cachedIndex, until its end section is laid out; elementCounter walks the list.
   */
  private final ElementList2 lineElements = new ElementList2();
  /**
   * Cursor for nextLineElement. removeLastLineElement removes the entry just before the cursor, so
   * both must be used in the same loop.
   */
  private int elementCounter;
  /**
   * Configuration prefix passed to createDatabase; initDatabase reuses it and falls back to an
   * empty string.
   */
  private String connectionKey = null;

  GroupTree groupTree;
  /**
   * Instance number taken from the drill-down options.
   */
  int instanceId;
  /**
   * Group level of a drill down: the logical group minus 2 for a single pass, otherwise minus 1.
   */
  int groupLevel;
  /**
   * Selection text appended by executeDrillDown, in the form " AND ( ... ) ".
   */
  String label = "";

  /**
   * Group tree node counter behind setPageCountValue and getPageCountValue. writeGroupHeaders
   * advances it for each header while the tree is built.
   */
  private int pageCount2;

  transient Statement statement;

  /**
   * Copied from the report properties in sortAndGroup and passed to the row source whenever values
   * are read.
   */
  private boolean convertNullValues;

  /**
   * Formula created on first use by nextRow for the local filters and registered with
   * databaseTables.
   */
  private FormulaField currentFormula;
  /**
   * Collects SortColumn nodes while the group tree is built; buildGroupTree sets it to null once
   * the tree exists.
   */
  private transient ObjectList currentRowSelection;
  /**
   * Set in sortAndGroup when a group sorts with direction 4. Together with childRunning it
   * triggers the second sort pass once summaries exist.
   */
  private boolean allowsGrowth = false;
  /**
   * True once calcSummaryFields has filled the summary arrays. Direction 4 sort keys are only
   * built while this and allowsGrowth are both set.
   */
  private boolean childRunning = false;

  /**
   * True when sortAndGroup finds a group that must be sorted in memory: direction 3, a
   * hierarchical group, or direction 4 on the second pass. getSummaryValue then builds sort keys
   * even if the database sorted.
   */
  private boolean initialized;

  /**
   * When set, getRowValue reads values from eventListener instead of the row source.
   */
  boolean dirty = false;

  ChartDataBuilder eventListener;

  private transient ResourceBundle chartResourceBundle;

  /**
   * Page buffer that renderPass resets at the start of each page.
   */
  final ByteWriter lock = new ByteWriter();

  /**
   * Buffer that renderPass resets for each page; drawBean passes it to drawBorderAndBackground and
   * registerElement.
   */
  ByteWriter pendingBuffer = new ByteWriter();

  /**
   * Vertical layout position on the current page. Sections advance it, and many steps save and
   * restore it around trial layouts.
   */
  int currentY;

  /**
   * Horizontal offset of the section being laid out, taken from the columns and from hierarchical
   * group indents.
   */
  int columnOffset;

  /**
   * depth2 and depth3 are the absolute x and y offsets of a subreport, set by
   * copySubreportPosition; createGraphics adds them when translating a bean.
   */
  int depth2;

  int depth3;

  /**
   * Width available to a subreport, taken from its element. renderAreaWithBreaks narrows it by
   * columnOffset for one section at a time.
   */
  int marginRight;

  /**
   * True when the report has a positive column width and multiple columns; needsSavePoint and
   * canUseReserve return false without it.
   */
  transient boolean hasPadding;

  /**
   * One save point per group index from engineKind up, created in run. writeGroupHeaders fills
   * them, and findRestorePoint and rollbackTo use them.
   */
  private transient RendererSavePoint[] savePoints;
  /**
   * Save point for a keep-together area. renderAreaWithBreaks saves into it, and findRestorePoint
   * restores it when needsReset is set.
   */
  private transient RendererSavePoint currentSavePoint;
  /**
   * Set by renderAreaWithBreaks when a keep-together area starts below the page top block;
   * findRestorePoint then rolls back to currentSavePoint once.
   */
  private transient boolean needsReset;

  /**
   * Set while renderSection renders a cross tab element; renderAreaWithBreaks combines it with
   * dirty2 to decide on keep-together.
   */
  transient boolean crossTabActive;

  transient boolean dirty2;

  /**
   * Whether the last cross tab rendered reported itself as modified and still initialized; this
   * changes how renderAreaWithBreaks breaks sections.
   */
  private transient boolean crossTabExpand;

  /**
   * crossTabCount and crossTabIndex are reset when a section starts at its top, and crossTabCount
   * then counts that section's cross tab elements.
   */
  transient int crossTabCount = 0;

  transient int crossTabIndex = 0;

  /**
   * Cache for computeRenderMode, -1 until first computed.
   */
  private int lastGroupIndex = -1;

  /**
   * Error from fetching a subreport's data in prepareAndFetchData2. renderSubreport rethrows it
   * inside its own try, so the subreport is drawn empty.
   */
  private ReportException lastError2;

  /**
   * 2 for a context made by the no-argument constructor and 1 for a child. It is the first save
   * point index and the offset between group indexes and group levels.
   */
  private final int engineKind;

  /**
   * Index one past the deepest group whose header is written. renderLoop and renderPass use it to
   * know where headers restart after a rollback and which headers to repeat after a page break.
   */
  private int committedSavePoint;

  /**
   * Set once renderLoop finds a hierarchical group; columnOffset then comes from
   * computeGroupOffset.
   */
  private boolean hasGroupOffsets = false;

  private Group currentGroup;

  /**
   * True when the locale of the resource bundle is right-to-left; set by mirrorLayout.
   */
  boolean filtered;

  /**
   * Cleared around the renderRow calls made for cross tabs, so that finishPage skips
   * findRestorePoint for those pages.
   */
  private boolean allowNewPage = true;

  /**
   * Value of groupRefreshPending as seen by markSectionDone; enterSection puts it back when a
   * section is reset.
   */
  private boolean previousPending = false;

  transient Section currentSection;

  /**
   * Prompt values of the last execution, compared by needsReexecute. An empty array marks a report
   * without prompts that has already run.
   */
  private Object[] cachedValues = null;

  transient Color backColor;
  /**
   * Background color packed as blue, green and red from high byte to low byte, or -1 when there is
   * none.
   */
  int backColorRgb = -1;

  Font font;

  FontMetrics fontMetrics;

  private Element currentElement = null;

  private ByteWriter currentContext = null;

  /**
   * List behind toPageIndex, which maps element numbers to positions.
   */
  IntList crossTabLayout;

  /**
   * Overlay area that getSubreportArea builds once.
   */
  private Area currentArea;

  /**
   * Source of random font colors for the overlay texts.
   */
  private Random random = new Random();

  /**
   * Worker thread running this context, taken in run; layoutText asks it for font descriptors.
   */
  transient ThreadPool.WorkerThread workerThread;


  /**
   * Returns the ThreadPool used to execute nested engines run in parallel.
   *
   * @return the ThreadPool used to execute nested engines run in parallel, not null.
   */
  public final ThreadPool getThreadPool() {
    // The main report (subreportId 0) uses engineThreadPool, and every subreport uses
    // subReportThreadPool.
    if (subreportId == 0) {
      return engineThreadPool;
    }
    return subReportThreadPool;
  }


  /**
   * Executes a nested engine task in the thread pool of this engine.
   *
   * @param r task to run, not null.
   */
  public final void execute(final Runnable r) {
    getThreadPool().execute(r);
  }


  /**
   * Both pools are static, so shutting them down affects every context in the process.
   */
  public static void shutdownThreadPools() {
    engineThreadPool.shutdown();
    subReportThreadPool.shutdown();
  }


  /**
   * Top-level context: engineKind is 2 and there is no parent.
   */
  ReportContext() {
    engineKind = 2;
    parent = null;
  }


  /**
   * Child context: engineKind is 1, the parent is passed on to CalendarFactory, and the child gets
   * its own Engine.
   */
  ReportContext(final ReportContext parent) {
    super(parent);
    engineKind = 1;
    this.parent = parent;
    setEngine(new Engine(this));
  }


  /**
   * Returns inGroupRestore, which is only true while renderGroupFooters repeats group headers at a
   * page top.
   */
  public final boolean isStopped() {
    return inGroupRestore;
  }

  /**
   * Subclasses return a save point type that can also carry the state handled by saveEngineState
   * and restoreEngineState.
   */
  abstract RendererSavePoint createSavePoint();

  /**
   * Default returns null; subclasses may resolve the element.
   */
  Object resolveElement(final Element element, final CancelException cex) {
    return null;
  }

  /**
   * Captures the layout state so that restoreState can rewind to it: counters, row position,
   * currentY, the open line elements with their cached positions, and formula references. The
   * subclass then adds its own state. Each save point field receives the value assigned here, and
   * restoreState reads it back from the same field.
   */
  final void saveState(RendererSavePoint savePoint) throws ReportException {
    savePoint.dirty = true;
    savePoint.pageId = printWidth;
    savePoint.endX = groupNodeCount;
    savePoint.endY = getCopies();
    savePoint.offsetY = getFieldCount();
    savePoint.keepTogether = recordsRead;
    // Records whether nothing was laid out below the page top block yet.
    savePoint.footerWritten = currentY == pageCount;
    savePoint.repeatCount = currentY;
    int ecount = lineElements.size();
    savePoint.elementCount = ecount;
    // Grows all three arrays together, with 10 spare slots; for 25 open elements they become 35
    // long. Smaller counts reuse the existing arrays, and entries past elementCount are ignored.
    if (ecount > savePoint.elements.length) {
      int newSize = ecount + 10;
      savePoint.elements = new AbstractLineElement[newSize];
      savePoint.elementRows = new int[newSize];
      savePoint.elementCols = new int[newSize];
    }
    // cachedIndex and cachedSize are copied because later layout changes them on these same
    // element objects.
    for (int i = 0; i < ecount; i++) {
      AbstractLineElement e = (AbstractLineElement) lineElements.getElement(i);
      savePoint.elements[i] = e;
      savePoint.elementRows[i] = e.cachedIndex;
      savePoint.elementCols[i] = e.cachedSize;
    }
    // Formula state is saved before the subclass state, and restoreState reads them back in the
    // same order.
    formulaEvaluator.saveReferences(savePoint.formulaState);
    saveEngineState(savePoint);
  }

  abstract void saveEngineState(RendererSavePoint savePoint);

  /**
   * Rewinds to a save point taken on the same page. Restoring across a finished page is refused
   * with a RuntimeException. Subclasses can veto through isRestorable, in which case the restore
   * is skipped and layout simply goes on.
   */
  final void restoreState(RendererSavePoint savePoint) throws ReportException {
    if (savePoint.pageId != printWidth) {
      throw new RuntimeException("Transactions cannot be restored after page has been finished.");
    }
    if (!isRestorable()) {
      ReportViewerSupport.logMessage((Object) "Restore not allowed... Continue...");
      return ;
    }
    // The element states of the current section are reset first, so partly rendered elements start
    // over.
    currentSection.resetElementStates(this);
    groupNodeCount = savePoint.endX;
    copies = savePoint.endY;
    // Only group save points rewind the group tree. Nodes from the saved index up to the current
    // counter are invalidated, so writeGroupHeaders can fill them again.
    if (savePoint.groupIndex >= engineKind) {
      int oldTreeNodeCount = getPageCountValue();
      setPageCountValue(savePoint.elementPosition);
      groupTree.invalidateRange(savePoint.elementPosition, oldTreeNodeCount);
    }
    // Moves the row source back to the row the save point was taken on.
    skipGroup(savePoint.offsetY);
    recordsRead = savePoint.keepTogether;
    currentY = savePoint.repeatCount;
    // Elements added after the save point lose their cached positions before the list is cleared,
    // so they are not drawn later with old coordinates.
    for (int i = 0; i < lineElements.size(); i++) {
      AbstractLineElement line = (AbstractLineElement) lineElements.getElement(i);
      line.cachedIndex = -1;
      line.cachedSize = -1;
    }
    lineElements.clearFrom(0);
    int ecount = savePoint.elementCount;
    // Saved elements get their saved positions back and are added in the saved order.
    for (int i = 0; i < ecount; i++) {
      AbstractLineElement line = savePoint.elements[i];
      line.cachedIndex = savePoint.elementRows[i];
      line.cachedSize = savePoint.elementCols[i];
      lineElements.add(line);
    }
    formulaEvaluator.restoreReferences(savePoint.formulaState);
    restoreEngineState(savePoint);
    // Commits the restored group level, so renderLoop knows from which header to start again.
    if (savePoint.groupIndex >= engineKind) {
      committedSavePoint = savePoint.groupIndex;
    }
  }

  abstract boolean isRestorable();

  abstract void restoreEngineState(RendererSavePoint savePoint);

  /**
   * Makes the save point unusable for findRestorePoint; its data stays.
   */
  final void invalidateSavePoint(RendererSavePoint savePoint) {
    savePoint.dirty = false;
  }


  /**
   * Subclasses create a child context of their own type for nested engines.
   */
  abstract ReportContext newChildEngine();


  /**
   * Creates and initializes the database instance.
   *
   * @param prefix the configuration prefix.
   * @return the database instance
   */
  final Database createDatabase(String prefix) {
    // The database class comes from the configuration key prefix + "class". Any failure to load or
    // instantiate it falls back to a plain Database after logging. The prefix is remembered in
    // connectionKey for initDatabase.
    Database db = null;
    connectionKey = prefix;
    String cls = null;
    try {
      cls = ReportViewerSupport.configProperties.getProperty(prefix + "class");
      if (cls != null) {
        db = (Database) ReportViewerSupport.loadClassByName(cls).newInstance();
      } else {
        db = new Database();
      }
    } catch (final Throwable ex) {
      ReportViewerSupport.logError("problem loading database class: " + cls);
      ReportViewerSupport.logTrace(ex);
      db = new Database();
    }
    ReportViewerSupport.logMessage((Object) ("Configured DB class: " + db.getClass()));
    // Configured values are applied without override.
    applyDatabaseConfig(db, prefix, false);
    return db;
  }

  /**
   * A driver library path under prefix + "driverLibrary" is added to the class path only when the
   * class loader is an UpdateableClassLoader; otherwise it is logged at detail level and skipped.
   */
  private static void loadDriverLibrary(final String prefix) {
    if (prefix != null) {
      // Load optional driver library
      String drvLibrary = ReportViewerSupport.configProperties.getProperty(prefix + "driverLibrary");
      if (drvLibrary != null && drvLibrary.length() > 0) {
        if (ReportViewerSupport.getClassLoader() instanceof UpdateableClassLoader) {
          ((UpdateableClassLoader) ReportViewerSupport.getClassLoader()).addUrlOrPath(drvLibrary);
        } else {
          if (ReportViewerSupport.isDetailEnabled()) {
            ReportViewerSupport.logDebug((Object) ("[UpdateableClassLoader] NO UpdateableClassLoader available: can not add " + drvLibrary + " to the classpath"));
          }
        }
      }
    }
  }

  /**
   * initializes the database
   *
   * @param datasource the {@link Datasource}
   * @throws ReportException in case of problems
   */
  final void initDatabase(final Datasource datasource) throws ReportException {
    // The provider decides the database class for the datasource. The datasource keeps an instance
    // it already has of that class, so that instance's configuration is not replaced.
    Database db = DatabaseProvider.getInstance().getDatabase(datasource);
    Database ds = datasource.getDatabase();
    if (ds == null || ds.getClass() != db.getClass()) {
      datasource.setDatabase(db == null ? new Database() : db);
    }

    ReportViewerSupport.logMessage((Object) ("Real DB class: " + db.getClass()));
    // Without an earlier createDatabase call, the unprefixed configuration keys are used.
    if (connectionKey == null) {
      connectionKey = "";
    }
    applyDatabaseConfig(datasource.getDatabase(), connectionKey, false);
  }


  /**
   * Initialize the configured values on the database instance.
   *
   * @param db       the database instance
   * @param key      the configuration prefix.
   * @param override passed to the setters of the database configuration.
   */
  static void applyDatabaseConfig(final Database db, final String key, final boolean override) {
    // Each setting is only applied when its key exists. Boolean keys count as true only for the
    // exact text "true", so "TRUE" or "yes" gives false. For the prefix "sql." the keys read are
    // "sql.alias", "sql.supportsSQL92syntax" and so on.
    DatabaseConfiguration db2 = db.configuration;
    String s;
    // handle value alias
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "alias")) != null) {
      db2.setAliasToken(s, override);
    }
    // handle SQL dialect
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "supportsSQL92syntax")) != null) {
      // The SQL-92 setter takes an extra flag, which is passed as true.
      db2.setUseSQL92syntax("true".equals(s), true, override);
    }
    // handle supports parenthesis in join
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "supportsParenthesiseInJoin")) != null) {
      db2.setUseParenthesiseForJoin("true".equals(s), override);
    }
    // handle WHERE and ORDER BY support
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "supportsWhere")) != null) {
      db2.setUseWhereClause("true".equals(s), override);
    }
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "supportsOrderBy")) != null) {
      db2.setUseOrderBy("true".equals(s), override);
    }
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "quoteLowerCase")) != null) {
      db2.setUseQuoteLowerCase("true".equals(s), override);
    }
    // indentifier quoting
    s = ReportViewerSupport.configProperties.getProperty(key + "identifierQuoteString");
    // An empty quote string is still applied, because only null is skipped.
    if (s != null) {
      db2.setIdentifierQuoteString(s, override);
    }
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "escapeEverything")) != null) {
      db2.setUseEscapeEverything("true".equals(s), override);
    }
  }

  /**
   * Builds the connection properties from the configured Properties object under prefix +
   * "properties". User and password are added only when not already present, and the datasource's
   * extra properties are applied last. The connection comes from the shared ConnectionPool.
   */
  private Connection openConnection(final String prefix, String url, final Datasource datasource) throws SQLException, ReportException {
    ReportViewerSupport.logMessage((Object) ("try connection: " + prefix + " / " + url));
    Connection con = null;
    final String user = datasource.getUsername(), password = datasource.getPassword();
    String driverName = ReportViewerSupport.configProperties.getProperty(prefix + "driver");
    Properties props = (Properties) ReportViewerSupport.configProperties.get(prefix + "properties");
    if (props == null) {
      props = new Properties();
    }
    if (user != null && props.get("user") == null) {
      props.put("user", user);
    }
    if (password != null && props.get("password") == null) {
      props.put("password", password);
    }

    // putAll runs last, so extra properties win over both the configured values and the
    // credentials.
    props.putAll(datasource.getExtraProperties());
    con = ConnectionPool.getInstance().getConnection(getEngine(), driverName, url, props);
    ReportViewerSupport.logMessage((Object) ("creating connection:" + con + " for engine: " + subreportId));
    return con;
  }

  /**
   * Only driver-specific properties with a non-empty value are copied. User and password, when
   * given, replace any copied value. adaptDriverUrl then fills the URL placeholders from these
   * properties and removes the keys it used.
   */
  private Connection openConfiguredConnection(final DataSourceConfiguration dsc, final String user, final String password) throws ReportException {
    String url = dsc.getUrl();
    Properties props = new Properties();
    String[] dcp = dsc.getDriverSpecificProperties();
    for (int i = 0; i < dcp.length; i++) {
      String property = dcp[i];
      String value = dsc.getProperty(property);
      if (value != null && value.length() > 0) {
        props.put(property, value);
      }
    }
    if (user != null) {
      props.put("user", user);
    }
    if (password != null) {
      props.put("password", password);
    }
    String adaptedUrl = adaptDriverUrl(url, props);
    Connection con = null;
    // the unadapted URL is logged, the adapted one may hold the password
    ReportViewerSupport.logMessage((Object) ("try connection: " + dsc.getConfigurationName() + " / " + url));
    try {
      con = ConnectionPool.getInstance().getConnection(getEngine(), dsc.getDriverClassname(), adaptedUrl, props);
      if (ReportViewerSupport.isInfoEnabled()) {
        ReportViewerSupport.logMessage((Object) ("creating connection:" + con + " for engine: " + subreportId));
      }
    } catch (SQLException ex) {
      // SQL errors are wrapped in a ReportException for the engine.
      throw ReportExceptionFactory.createWrapException(getEngine(), ex);
    }
    return con;
  }

  /**
   * Replaces placeholders in the driver url with values for the placeholder keys in the connection properties.
   *
   * @param url   the driver url with placeholders
   * @param props the connection properties.
   * @return the adapted URL
   */
  public static String adaptDriverUrl(String url, Properties props) {
    int pos = 0;
    while (url.indexOf('{', pos) != -1) {
      if (ReportViewerSupport.isDetailEnabled()) {
        ReportViewerSupport.logDebug((Object) ("[DataSourceConfiguration] adapt driver URL. " + url));
      }
      int start = url.indexOf('{', pos);
      // end is searched from pos, not from start. If a '}' appears before the next '{', or there
      // is none at all (end is -1), start > end stops the loop.
      int end = url.indexOf('}', pos);
      if (start > end) {
        break;
      }
      String value = url.substring(start + 1, end);
      String prop;
      if ((prop = props.getProperty(value)) != null) {
        if (ReportViewerSupport.isDetailEnabled()) {
          ReportViewerSupport.logDebug((Object) ("[DataSourceConfiguration] adapt driver URL. replace \"{" + value + "}\""));
        }
        props.remove(value);

        // After a replacement pos stays where it was, so a value inserted here is scanned again
        // for placeholders.
        url = url.substring(0, start) + prop + url.substring(end + 1, url.length());
      } else {
        pos = end + 1;
      }
    }

    return url;
  }

  /**
   * opens the given datasource
   *
   * @param datasource the datasource
   * @throws ReportException in case of problems
   */
  final void connectDatasource(final Datasource datasource) throws ReportException {
    // Opens the connection for a datasource along one of two paths: a named data source
    // configuration, or the older setup in which the dll key lists module prefixes to try in
    // order. On success the datasource holds a connection and a Database. Custom databases without
    // a JDBC driver return early without any connection.
    Database db = null;
    Connection con = null;

    String dll = datasource.getDll();

    ReportViewerSupport.logMessage((Object) ("dll: " + dll));
    // The dll is required on both paths.
    if (dll == null) {
      throw new IllegalArgumentException(dll + " is not a valid database dll.");
    }

    // opens the connection for the configured data source configuration
    if (datasource.getDataSourceConfigurationName().length() > 0) {
      // A datasource that already has a valid connection is left unchanged.
      if (datasource.hasValidConnection()) {
        // nothing to do here...
        return;
      }
      DataSourceConfiguration dsc = datasource.getDataSourceConfiguration();
      if (dsc == null) {
        throw ReportExceptionFactory.createReportException(getEngine(), "dscNotDefined", datasource.getDataSourceConfigurationName());
      }
      // create the configured database class
      if (dsc.getDatabaseClassname().trim().length() != 0) {
        try {
          db = (Database) ReportViewerSupport.loadClassByName(dsc.getDatabaseClassname()).newInstance();
          if (!db.useJdbcDriver()) {
            // a custom database without a JDBC driver
            datasource.setDatabase(db);
            return;
          }
        } catch (ClassCastException ex) {
          throw ReportExceptionFactory.createReportException(getEngine(), dsc.getDatabaseClassname() + " is not a com.inet.report.Database class.");
        } catch (Exception ex) {
          throw ReportExceptionFactory.createWrapException(getEngine(), ex);
        }
      }
      // load the JDBC driver class
      try {
        // A missing driver class is only logged; the connection attempt below then reports the
        // error.
        ReportViewerSupport.loadClassByName(dsc.getDriverClassname());
      } catch (ClassNotFoundException cnfe) {
        if (ReportViewerSupport.isDetailEnabled()) {
          ReportViewerSupport.logDebug((Object) cnfe);
        }
      }
      // try to connect...
      if (dsc != null) {
        con = openConfiguredConnection(dsc, datasource.getUsername(), datasource.getPassword());
        datasource.setConnection(con);
        // init the database...
        db = DatabaseProvider.getInstance().getDatabase(datasource);
        datasource.setDatabase(db);
      }
      // Returns unless the configured quote string is empty; an empty value asks for the quote
      // string to be read from the connection.
      if (dsc.getIdentifierQuoteString() == null || dsc.getIdentifierQuoteString().length() != 0) {
        return;
      }
      // Failures while reading from the connection are ignored, and the default quote string
      // stays.
      if (datasource.hasValidConnection()) {
        try {
          datasource.getDatabase().initFromConnection(datasource);
          ReportViewerSupport.logMessage((Object) ("IdentifierQuoteString: >" + datasource.getDatabase().configuration.getIdentifierQuoteString() + "<"));
        } catch (Exception e) {
          // ignore IdentifierQuoteString if datasource can not be queried
        }
      }
    } else {
      // old default style.
      String dsn = null;
      // The dll name is itself a configuration key whose value lists module prefixes. For example,
      // "a,b" tries the keys under "a." and then those under "b.".
      dsn = ReportViewerSupport.configProperties.getProperty(dll);
      ReportViewerSupport.logMessage((Object) ("configs: " + dsn));
      if (dsn == null || dsn.length() == 0) {
        // Without a module list, a datasource that has or may still use its own connection falls
        // back to the module "sql". Otherwise the error says whether any configuration was loaded
        // at all.
        if (datasource.hasValidConnection() || !datasource.isConnectionStale()) {
          dsn = "sql";
        } else if (ReportViewerSupport.configProperties.isEmpty()) {
          throw ReportExceptionFactory.createReportException(getEngine(), "ProNotFound", dll);
        } else {
          throw ReportExceptionFactory.createReportException(getEngine(), "NoDrv", dll);
        }
      }


      // Try all modules
      StringTokenizer serializers = new StringTokenizer(dsn, ",");
      // The login timeout is set globally on DriverManager; a non-numeric value is logged and
      // ignored.
      String loginTimeoutStr = ReportViewerSupport.configProperties.getProperty("LoginTimeout");
      if (loginTimeoutStr != null && loginTimeoutStr.length() > 0) {
        try {
          DriverManager.setLoginTimeout(Integer.parseInt(loginTimeoutStr));
        } catch (Throwable ex) {
          ReportViewerSupport.logMessage((Object) getEngine().getMsg("InvalidLoginTimeout", loginTimeoutStr));
          ReportViewerSupport.logTrace(ex);
        }
      }
      // The error reported at the end: an invalid-connection failure replaces a driver-not-found
      // one, and within each kind the first failure stays.
      ReportException lastJDBCReportException = null;
      // 0 = no error, 1 = driver not found, 2 = invalid connection
      int lastJDBCException = 0;
      while (serializers.hasMoreTokens()) {
        String serializerprefix = serializers.nextToken() + '.';
        // if we have a jar library, try to load it...
        loadDriverLibrary(serializerprefix);
        // A stale datasource gets a new Database for each module; otherwise the existing one is
        // reused for every module.
        if (datasource.isConnectionStale()) {
          // Instanciate new driver objects for each module
          db = createDatabase(serializerprefix);
          datasource.setDatabase(db);
        } else {
          // Re-use driver objects
          db = datasource.getDatabase();
        }
        // Modules whose database uses no JDBC driver are skipped.
        if (!db.useJdbcDriver()) {
          continue;
        }
        // A connection already set on the datasource is used as is and ends the search.
        if (datasource.hasValidConnection()) {
          con = datasource.getConnection();
          ReportViewerSupport.logMessage((Object) ("using set connection: " + con));
          break;
        }
        String url = null;
        // The datasource URL wins; otherwise the module's url key is read, and a module without
        // any URL is skipped.
        if (datasource.getUrl().length() == 0) {
          url = ReportViewerSupport.configProperties.getProperty(serializerprefix + "url");
        } else {
          url = datasource.getUrl();
        }
        if (url == null || url.length() == 0) {
          continue;
        }

        // A URL containing {1} needs a catalog, because that placeholder receives the catalog.
        if (url.indexOf("{1}") != -1 && datasource.getCatalog().length() == 0) {
          throw ReportExceptionFactory.createReportException(getEngine(), "InvalidCatalog", url);
        }

        try {
          String[] arguments = new String[]{
                  datasource.getHost(),
                  datasource.getCatalog(),
                  datasource.getUsername(),
                  datasource.getPassword(),
                  datasource.getSchema()
          };
          url = MessageFormat.format(url, arguments);
        } catch (Throwable ex) {
          ReportViewerSupport.logMessage((Object) ("Could not parse url: " + url));
          if (datasource.isConnecting()) {
            ReportViewerSupport.logTrace(ex);
          }
        }

        try {
          con = openConnection(serializerprefix, url, datasource);
          // Success clears any error recorded for earlier modules, and the loop ends below.
          datasource.setConnection(con);
          // Found correct driver
          lastJDBCReportException = null;
        } catch (Exception ex) {
          // A missing driver class, or a ReportException with this error code, counts as driver
          // not found; any other failure counts as an invalid connection.
          if (lastJDBCException < 1 && (ex instanceof ClassNotFoundException || (ex instanceof ReportException && ((ReportException) ex).getErrorCode() == 219))) {
            lastJDBCException = 1;
            String msg = ex.getMessage();
            lastJDBCReportException = ReportExceptionFactory.createReportException("DrvNotFound", new Object[]{msg, url}, getEngine().getMsg()).setCause(ex);
          } else if (lastJDBCException < 2) {
            lastJDBCException = 2;
            String msg = ex.getMessage();
            lastJDBCReportException = ReportExceptionFactory.createReportException("InvalidDbConn", new Object[]{url, msg}, getEngine().getMsg()).setCause(ex);
          }
          if (datasource.isConnecting() && ReportViewerSupport.isDetailEnabled()) {
            ReportViewerSupport.logDebug((Object) ex);
          }
          // Any failure moves on to the next module.
          continue;
        }
        break;
      }
      // After all modules, a JDBC database without a connection throws the highest-ranked error,
      // or NoDrv when no module produced an error.
      if (db.useJdbcDriver() && !datasource.hasValidConnection()) {
        if (lastJDBCReportException == null) {
          throw ReportExceptionFactory.createReportException(getEngine(), "NoDrv", dll);
        }
        if (datasource.isConnecting()) {
          ReportViewerSupport.logTrace(lastJDBCReportException);
        }
        throw lastJDBCReportException;
      }
      if (db.useJdbcDriver()) {

        DatabaseMetaData md = null;
        try {
          con = datasource.getConnection();
          md = con.getMetaData();
          try {
            // The product version is kept in lower case in title and the product name in
            // description; isOldSqlServer parses both. A failing call stores the exception text
            // instead.
            String title = md.getDatabaseProductVersion();
            this.title = (title == null) ? "" : title.toLowerCase();
          } catch (SQLException e) {
            title = e.toString();
          }
          // Get database productname from md
          try {
            String productname = md.getDatabaseProductName();
            description = (productname == null) ? "" : productname.toLowerCase();
          } catch (SQLException e) {
            description = e.toString();
          }

          ReportViewerSupport.logMessage((Object) ("Database Info: " + description + ", Version: " + title));
          datasource.getDataSourceConfiguration();
          // Applies the database class and configuration again now that a connection exists, then
          // reads the settings that depend on the connection.
          initDatabase(datasource);
          if (datasource.hasValidConnection()) {
            db.initFromConnection(datasource);
            ReportViewerSupport.logMessage((Object) ("IdentifierQuoteString: >" + db.configuration.getIdentifierQuoteString() + "<"));
            return;
          }
          // Reached when the datasource no longer has a valid connection; the scan is left for
          // later.
          ReportViewerSupport.logMessage((Object) "Source type not set, we will scan the source type later.");
        } catch (Throwable ex) {
          ReportViewerSupport.logTrace(ex);
        }
      }
    }
  }


  /**
   * Connects all datasources without a valid connection and reads the report data.
   *
   * @throws ReportException if the driver has returned an exception
   */
  final void startExecute() throws ReportException {
    // Connects every datasource that still lacks a valid connection. Then, only on page 0, it asks
    // the first datasource's database to fetch the report data. A subreport fetches here only when
    // its database uses no JDBC driver and does not fetch per instance; other subreports fetch
    // later in renderSubreport.
    ReportViewerSupport.logMessage((Object) ("Start Execute"));
    for (int i = 0; i < databaseTables.getDatasourceCount(); i++) {
      Datasource dss = databaseTables.getDatasource(i);
      if (!dss.hasValidConnection()) {
        connectDatasource(dss);
      }
    }
    if (getCurrentPage() > 0) {
      return;
    }
    Database sw = databaseTables.getDatasource(0).getDatabase();
    String dll = databaseTables.getDatasource(0).getDll();
    if (subreportId == 0 || (!sw.useJdbcDriver() && !sw.getReportDataPerInstance())) {
      sw.getReportData(getEngine(), dll);
    }
  }


  /**
   * Acts as the switch for building the group tree. It is false while sort by summary waits for
   * its second pass (allowsGrowth set without childRunning). Otherwise it is true only for the
   * main report, when group trees are enabled and the report properties mode is 0 or not enabled.
   */
  public boolean hasMoreRows() {
    if (allowsGrowth && !childRunning) {
      return false;
    } else if (ReportViewerSupport.isHasGroupTree() && subreportId == 0 && (reportProperties.mode == 0 || !reportProperties.enabled)) {
      return true;
    }
    return false;
  }


  /**
   * Sets up this engine for a drill down described by the given properties.
   *
   * @param options the options
   */
  final void executeDrillDown(final Properties options) {
    // Restricts this context to one drill-down branch using the options "instance", "sf" (an
    // encoded selection formula) and "group" (the logical group number). The record selection gets
    // the decoded formula ANDed to it. The group list keeps the leading fixed groups plus the
    // groups from the drilled level on.
    ReportViewerSupport.logMessage((Object) ("Execute DrillDown: " + options));
    instanceId = Integer.valueOf(options.getProperty("instance"));
    if (reportProperties.isIgnoreFiltering()) {
      hasGroupSelection = true;
    }
    // A new record formula replaces the old one when none exists or when group selection is in
    // effect.
    if (recordFormula == null || hasGroupSelection) {
      recordFormula = new FormulaField(this);
      recordFormula.formulaType = 1;
    }
    recordFormula.name = "Record_Selection";
    // Append the selection formula for this drilldown
    try {
      String s = " ( " + ReportKeyFactory.decode(options.getProperty("sf")) + " ) ";
      label = " AND " + s;
      // The existing formula is kept and extended unless filtering is ignored; otherwise the
      // drill-down condition alone becomes the selection.
      if (recordFormula.getFormula() != null && recordFormula.getFormula().trim().length() != 0
              && !reportProperties.isIgnoreFiltering()) {
        getEngine().setSF(recordFormula.getFormula() + "\nAND " + s);
      } else {
        getEngine().setSF(s);
      }
    } catch (Exception ex) {
      ReportViewerSupport.logTrace(ex);
    }
    // Example: 5 groups, group=3, single pass. The new array has 5 - 3 + 2 = 4 slots holding
    // groupsA[0], groupsA[1], groupsA[3] and groupsA[4], and groupLevel becomes 1. Without a
    // single pass it holds groupsA[0], groupsA[3] and groupsA[4].
    int logical = Integer.parseInt(options.getProperty("group"));
    groupLevel = logical - (isSinglePass() ? 2 : 1);
    Group[] grp = new Group[groupsA.length - logical + (isSinglePass() ? 2 : 1)];
    int index = 0;
    grp[index++] = groupsA[0];
    if (isSinglePass()) {
      grp[index++] = groupsA[1];
    }
    for (int i = logical; i < groupsA.length; i++) {
      grp[index++] = groupsA[i];
    }
    groupsA = grp;
  }


  /**
   * Returns the number of valid groups.
   *
   * @return the number of valid groups, 0 if not initialized
   */
  public final int getRecordNumber() {
    // sortAndGroup builds groupsB from the groups that have a value field; before that, this
    // returns 0.
    if (groupsB == null) {
      ReportViewerSupport.logWarning("validGroupsAreaPairs may not have been initialized");
      return 0;
    }
    return groupsB.length;
  }


  /**
   * Return the currently valid group.
   *
   * @param i the index, 0 .. getRecordNumber() - 1
   * @return the valid group object, or null for a wrong index
   */
  public final Group getValidGroup(final int i) {
    Group retval = null;
    // Out-of-range indexes are logged and give null instead of an exception.
    if (i >= 0 && i < getRecordNumber()) {
      retval = groupsB[i];
    } else {
      ReportViewerSupport.logWarning("wrong 'index' for validGroupsAreaPairs");
    }
    return retval;
  }


  /**
   * Return if a group isn't sorted
   * 
   * @param index the index of the groups
   * @return true if a group isn't sorted
   */
  public final boolean isUnsortedFrom( int index ) {
    // True only when no group after index has a field and the report has no sort fields.
    boolean unsorted = true;
    for( int i = index + 1; groupsA != null && i < groupsA.length; i++ ) {
      if( groupsA[i].getField() != null ) {
        unsorted = false;
      }
    }
    if( unsorted && sortFields.length != 0 ) {
      unsorted = false;
    }
    return unsorted;
  }

  /**
   * Returns the number of sort fields.
   * 
   * @return the number of sort fields
   */
  public final int getPageCount() {
    // A null sortFields only produces a warning here; the length access follows.
    if( sortFields == null ) {
      EngineLog.warning( "Array sorts may not have been initialized" );
    }
    return sortFields.length;

  }

  /**
   * Returns the sort value of the given valid group for the current record.
   * 
   * @param runEngine passed on to the evaluation of the group fields
   * @param index the index of the valid group
   * @return the sort value
   * @throws ReportException
   */
  public final Object getSummaryValue( boolean runEngine, int index ) throws ReportException {
    // Builds the sort key of one valid group for the current row. A date group yields a DateValue
    // holding the comparison result, the group value and the date. Strings become StringSortKey
    // when sorting is done in memory. Direction 3 gives the specified-order key, direction 4 with
    // summaries ready gives the summary key, and direction 2 gives an OriginalSortKey carrying the
    // row index. Hierarchical groups finally wrap the value together with the parent value.
    if( groupsB == null ) {
      EngineLog.warning( "validGroupsAreaPairs may not have been initialized" );
    }
    Group group = groupsB[index];
    Object value = null;
    // Date handling is skipped when the database already sorted and nothing forces an in-memory
    // sort.
    if( group.dateField != null && ( !databaseTables.sortedOnDatabase || initialized ) ) {// sorting
      value = getFieldValue( runEngine, group.dateField );
      if( value != null ) {
        DateValue date = new DateValue();
        date.setCompareValue( FormulaErrors.compareValues( group.getSectionWillBePrinted(), value ) );

        date.setGroupValue( getFieldValue( runEngine, group.valueField ) );

        // Numbers and strings are converted to a Date before setDate.
        if( value instanceof Number || value instanceof String ) {
          value = FormulaErrors.toDate( value );
        }
        date.setDate( (Date)value );
        value = date;
      }
    } else {
      value = getFieldValue( runEngine, group.valueField );
    }
    if( value instanceof String && ( !databaseTables.sortedOnDatabase || initialized ) ) {
      StringSortKey str = new StringSortKey();
      str.setValue( (String)value );
      value = str;
    }
    // Directions 3 and 4 return directly, so their keys never get the hierarchical wrapper.
    int dir = group.resolveSortDirection();
    if( dir == 3 ) {
      return getSpecifiedOrderValue( group );
    } else if( dir == 4 && childRunning
        && allowsGrowth ) {
      return getSummarySortValue( this, group, index, value );
    } else if( dir == 2 ) {
      value = wrapGroupValue( value, getFieldCount() );
    }
    if( group.getHierarchicalGrouping() ) {
      return getParentGroupValue( runEngine, value, index );
    } else {
      return value;
    }
  }

  /**
   * Always throws; this method never returns normally.
   */
  public final void reportError( String msg, Throwable cause ) throws ReportException {
    throw ReportExceptionFactory.createReportExceptionCause( getEngine(), msg, cause );
  }

  /**
   * Returns the value of the sort field at the given index for the current record.
   * 
   * @param record the index of the sort field
   * @return the value of the sort field
   * @throws ReportException
   */
  public final Object getGroupValue( int record ) throws ReportException {
    // Reads the sort field's inner field when present, otherwise its defaultField; errors do not
    // throw.
    if( sortFields == null ) {
      EngineLog.warning( "Array sorts may not have been initialized" );
    }
    Field field = sortFields[record];
    Field field2 = field.getField();
    if( field2 == null ) {
      return getFieldValue( false, field.defaultField );
    }
    return getFieldValue( false, field2 );
  }

  /**
   * Returns whether a record selection has to be applied.
   * 
   * @return boolean
   */
  public final boolean isAtEnd() {
    // Group selection on the top-level engine always requires a selection pass, even when
    // filtering is ignored.
    if( hasGroupSelection && getEngine().topLevel ) {
      return true;
    }
    if( reportProperties.isIgnoreFiltering() ) {
      return false;
    }
    return hasRecordSelection;
  }

  /**
   * Returns whether the current record is rejected by the record selection formula.
   * 
   * @return true if the record is rejected
   */
  public final boolean isSorted() {
    // Returns true to reject the row. Database filtering makes the check unnecessary unless a
    // group selection is active, and an empty formula rejects nothing.
    if( databaseTables.filteredOnDatabase && !hasGroupSelection ) {
      return false;
    }
    if( recordFormula != null && recordFormula.getFormula() != null
        && !recordFormula.isEmpty() ) {
      return evaluateSelection( recordFormula );
    }
    return false;
  }

  /**
   * Returns whether the records are filtered by the database or filtering is ignored.
   * 
   * @return boolean
   */
  public final boolean isFinished() {
    if( reportProperties.isIgnoreFiltering() ) {
      if( EngineLog.isDebug() ) {
        EngineLog.debug( (Object)"Property 'ignoreFiltering' was set." );
      }
    }
    // Filtering counts as done when it is ignored or when the database filtered.
    if( !reportProperties.isIgnoreFiltering() && !databaseTables.filteredOnDatabase ) {
      return false;
    }
    return true;
  }

  /**
   * Returns whether duplicate records have to be removed without the database.
   * 
   * @return boolean
   */
  public final boolean hasGroups() {
    // Distinct rows must be removed in memory only when requested and the database did not already
    // do it.
    if( reportProperties.isDistinct() && !databaseTables.distinctOnDatabase ) {
      return true;
    }
    return false;
  }

  /**
   * Returns the indexes of the distinct fields
   * 
   * @return IntList
   */
  public final IntList getSortList() {
    // Columns that cannot be found are left out, so the list can be shorter than distinctFields.
    DatabaseFieldList distinctList = databaseTables.distinctFields;
    if( distinctList == null || distinctList.size() == 0 ) {
      return new IntList( 0 );
    }
    IntList sortList = new IntList( distinctList.size() );
    for( int i = 0; i < distinctList.size(); i++ ) {
      DatabaseField distinctField = distinctList.get( i );
      try {
        int index = findColumnIndex( distinctField );
        sortList.add( index );
      } catch( ReportException re ) {
        if( EngineLog.isDebug() ) {
          EngineLog.debug( (Object)( "Ignore by Distinct. Column not found: " + distinctField.getName() ) );
        }
      }
    }
    return sortList;
  }

  public final boolean isConvertNulls() {
    return convertNullValues;
  }

  public final void setRowSource( RowSource rowSource ) {
    // The row source is held in pageSections, which all row navigation uses.
    pageSections = rowSource;
  }

  public final RowSource getRowSource() {
    return pageSections;
  }

  /**
   * Returns whether the current record is rejected by the local filter formula.
   * 
   * @return true if the record is rejected
   * @throws ReportException
   */
  public final boolean nextRow() throws ReportException {
    // Without local filters no row is rejected. Otherwise the shared filter formula is created
    // once and evaluated for each row.
    if( databaseTables.localFilters == null || databaseTables.localFilters.size() == 0 ) {
      return false;
    }
    if( currentFormula == null ) {
      currentFormula = new FormulaField( this );
      databaseTables.addFormula( currentFormula );
    }
    return evaluateSelection( currentFormula );
  }

  /**
   * Returns true when the formula rejects the current row. An empty formula counts as TRUE and a
   * null result as FALSE, so only a FALSE result rejects. A non-boolean result throws
   * SelectionFormulaException, and so does any evaluation failure. autoLayout is switched off
   * while the formula is evaluated.
   */
  private final boolean evaluateSelection( FormulaField formulaField ) {
    Object value = null;
    if( formulaField != null ) {
      boolean oldLayout = autoLayout;
      autoLayout = false;
      try {
        if( formulaField.getFormula() == null
            || FormulaField.normalizeText( formulaField ).length() == 0 ) {
          value = Boolean.TRUE;
        } else {
          value = formulaField.evaluate( getEngine().reportContext, null, null );
          if( value == null ) {
            value = Boolean.FALSE;
          }
        }
      } catch( Throwable cause ) {
        Database database = databaseTables.getDatasource( 0 ).getDatabase();
        // Parse failure details are logged once per database; the flag is then cleared.
        if( database.reportParseErrors ) {
          database.reportParseErrors = false;
          EngineLog.info( (Object)( "Could not parse FormulaField.  "
              + "Please report this bug to support@reports.example" ) );
          EngineLog.info( (Object)( "FormulaField:" + formulaField ) );
          EngineLog.printStackTrace( cause );
        }
        throw new SelectionFormulaException( formulaField.getFormula(), cause );
      }
      if( value != null ) {
        if( value instanceof Boolean ) {
          if( ( (Boolean)value ).booleanValue() != true ) {
            autoLayout = oldLayout;
            return true;
          }
        } else {
          throw new SelectionFormulaException( formulaField.getFormula(),
              "Selection Formula did not result in a boolean" );
        }
      }
      autoLayout = oldLayout;
    }
    return false;
  }

  /**
   * Applies the group selection formula to the sorted rows and removes the rows it rejects. Rows
   * are addressed with skipGroup(i + 1) because row positions are 1-based, and rows inside a group
   * that follow an accepted row are skipped. Example with group breaks 1,0,0,1,0: row 0 is
   * accepted, rows 1 and 2 are skipped, row 3 is rejected and deleted, and row 4 is evaluated
   * because the previous result was a rejection.
   */
  private final void applyGroupSelection( FormulaField formulaField ) throws ReportException {
    try {
      if( formulaField == null || formulaField.getFormula() == null
          || formulaField.getFormula().length() <= 0 || formulaField.isEmpty()
          || groupsB.length == 0 ) {
        return;
      }
      // copies numbers the evaluated rows from 1 while the formula runs, and is reset to 1 at the
      // end.
      copies = 1;
      Object value = null;
      boolean summarySelected = false;
      IntList summaryToDelete = new IntList( getGroupCount() );

      // The syntax value is saved and put back around setFormula, so normalizing the text keeps
      // it.
      int pos = formulaField.syntax;
      formulaField.setFormula( FormulaField.normalizeText( formulaField ) );
      formulaField.syntax = pos;

      for( int i = 0; i < pageSections.getRowCount(); i++ ) {
        skipGroup( i + 1 );
        // only the first row of a group and rows after a rejected row are evaluated
        if( pageSections.getGroupBreak( i ) == 0 && summarySelected ) {
          continue;
        }

        if( i > 0 ) {
          copies = getCopies() + 1;
        }
        try {
          value = formulaField.evaluate( this, null, null );

          if( value != null ) {
            if( value instanceof Boolean ) {
              if( !( (Boolean)value ).booleanValue() ) {
                summarySelected = false;
                summaryToDelete.add( i );
              } else {
                summarySelected = true;
              }
            } else {
              throw ReportExceptionFactory.createReportException( getEngine(),
                  "Invalid Group Selection Formula",
                  formulaField,
                  value );
            }
          } else {
            // A null result rejects the row just like false.
            summaryToDelete.add( i );
            summarySelected = false;
          }
        } catch( Exception formulaParseException ) {
          throw new SelectionFormulaException( formulaField.getFormula(),
              formulaParseException );
        }
      }

      // When rows were removed, the group tree is built again from a fresh node list, followed by
      // indentations and layout.
      if( summaryToDelete.size() != 0 ) {
        currentRowSelection = new ObjectList();
        // Remove Summaries not selected
        pageSections.removeRows( summaryToDelete );
        pageSections.reindex();
        buildGroupTree();
        updateIndentations();

        refreshLayout( layout, 1 );

      }
      // Returns to before the first row for the passes that follow.
      skipGroup( 0 );
      copies = 1;
    } catch( OutOfMemoryError oom ) {
      // Running out of memory here is reported as a ReportException.
      throw ReportExceptionFactory.createWrapException( getEngine(),
          "Filter GroupSelection failed",
          oom );
    }
  }

  /**
   * Creates a group tree node for group pos, with level pos + 1, element number pos + engineKind
   * and the selection text in sb. Sort keys are unwrapped to the displayed value. The node
   * remembers the current row position, so writeSummaries can return to that row. The node is
   * added to currentRowSelection, which must be set.
   */
  public final SortColumn buildElement( int pos, StringBuffer sb, boolean sorted, Object value ) {
    int elemNum = pos + engineKind;
    if( value instanceof StringSortKey ) {
      value = ( (StringSortKey)value ).getValue();
    }
    if( value instanceof DateValue ) {
      value = ( (DateValue)value ).getGroupValue();
    }
    SortColumn t = new SortColumn( this, pos + 1, elemNum, sb, sorted, value );
    t.setPageOffset( pageSections.getPosition() );
    currentRowSelection.add( t );
    return t;
  }

  /**
   * Builds the selection text and the node for one group value. tmpSb is prepended, conditions are
   * joined with " AND ", and appendValue writes the original value. The node label comes from the
   * unwrapped value, except that a specified-order key passes the key itself, the others bucket
   * passes its name, and custom group names or date values pass null.
   */
  public final Object formatValue( Object value, int pos, StringBuffer text, StringBuffer tmpSb )
      throws ReportException {
    Object value2 = value;
    // check if it is an indentation value
    int ii = 0;
    // A hierarchical key carries an indent, which is applied to the node at the end.
    if( value2 instanceof HierarchicalSortKey ) {
      HierarchicalSortKey hv = (HierarchicalSortKey)value2;
      ii = hv.getIndent();
      value2 = hv.getValue();
    }

    if( value2 instanceof OriginalSortKey ) {
      value2 = ( (OriginalSortKey)value2 ).getValue();
    }
    if( value2 instanceof GroupSummaryKey ) {
      GroupSummaryKey s2 = (GroupSummaryKey)value2;
      if( !s2.isOther() ) {
        value2 = s2.getValue();
      }
    }
    if( tmpSb != null ) {
      text.append( tmpSb );
    }
    if( text.length() != 0 ) {
      text.append( " AND " );
    }
    appendValue( value, pos, text ); // original value
    if( value2 instanceof SpecifiedSortOrderKey ) {
      value2 = buildElement( pos, text, true, value2 );
    } else if( value2 instanceof GroupSummaryKey && ( (GroupSummaryKey)value2 ).isOther() ) {
      value2 = buildElement( pos, text, true, getBySummaryOrder2( pos ).getOtherName() );
    } else if( hasCustomGroupName( pos ) ) {
      value2 = buildElement( pos, text, false, null );
    } else if( value2 instanceof DateValue ) {
      value2 = buildElement( pos, text, false, null );
    } else {
      value2 = buildElement( pos, text, true, value2 );
    }
    if( ii != 0 ) {
      ( (SortColumn)value2 ).setIndent( ii );
    }

    return value2;
  }

  /**
   * Sets the group section indent for the given section.
   * 
   * @param group the group index.
   * @param indentIndex the index of the indent.
   * @param start the start section index.
   * @param until the last section index that use this indent.
   */
  public final void drawBox( int group, int indentIndex, int start, int until ) {

    // Fills sectionIndexes[start..until) with indentIndex times the group's indentation; for index
    // 2 and indentation 300, each entry becomes 600. The array has one slot per row and is created
    // on first use, and renderLoop later turns it into running totals.
    Group p = groupsB[group];

    // the array is only created when needed
    if( p.sectionIndexes == null ) {
      p.sectionIndexes = new int[getGroupCount()];
    }

    for( int i = start; i < until; i++ ) {
      p.sectionIndexes[i] = indentIndex * p.getIndentation();
    }
  }

  /**
   * create group section from given group value Field-Style.<br>
   * The group section create a text for this value in the format<br>
   * <code>(formula = "value")</code> or if the value is null <code>IsNull(formula)</code> The
   * value will be converted to a string representation and escaped for using in a string.<br>
   * 
   * @param value the group value
   * @param index the group index
   * @param sb the buffer to create this line.
   * @throws ReportException
   */
  public final void appendValue( Object value, int index, StringBuffer sb )
      throws ReportException {

    // Writes a condition in parentheses that selects the rows of this group value. Specified order
    // writes the matching condition, or the negated conditions for the others bucket, and the
    // others bucket of sort by summary writes its name. Otherwise the key wrappers are removed and
    // the text becomes {field}=value, (formula)=value for date groups, or IsNull({field}) for
    // null.
    Group group = groupsB[index];
    int dir = group.resolveSortDirection();
    // For hierarchical groups the value is always a HierarchicalSortKey, as built by
    // getSummaryValue.
    if( group.getHierarchicalGrouping() ) {
      value = ( (HierarchicalSortKey)value ).getValue();
    }
    if( dir == 3
        && value instanceof SpecifiedSortOrderKey ) {
      SpecifiedSortOrderKey key = (SpecifiedSortOrderKey)value;
      // A descending key marks the others bucket, whose rows match none of the named conditions;
      // when there are no named conditions nothing is written.
      if( key.isDescending() ) {
        if( group.getSpecifiedOrder().getCount() != 0 ) {
          sb.append( '(' );
          group.getSpecifiedOrder().appendNotFormulas( sb );
          sb.append( ')' );
        }
      } else {
        sb.append( '(' );
        key.appendCondition( sb, group.getSpecifiedOrder() );
        sb.append( ')' );
      }
      return;
    } else if( dir == 4 && childRunning
        && allowsGrowth ) {
      GroupSummaryKey s = (GroupSummaryKey)value;
      value = s.getValue();
      if( s.isOther() ) {
        sb.append( '(' );
        sb.append( s.getOtherName() );
        sb.append( ')' );
        return;
      }
    }
    sb.append( '(' );
    // Values of direction 2 arrive wrapped in OriginalSortKey.
    if( dir == 2 ) {
      OriginalSortKey vv = (OriginalSortKey)value;
      value = vv.getValue();
    }
    if( value instanceof StringSortKey ) {
      value = ( (StringSortKey)value ).getValue();
    }
    if( value instanceof DateValue ) {
      value = ( (DateValue)value ).getDate();
    }

    if( value != null ) {
      // A date group compares its value formula instead of a field reference.
      if( group.dateField != null ) {
        sb.append( '(' );
        sb.append( ( (FormulaField)group.valueField ).getFormula() );
        sb.append( ')' );
      } else {
        sb.append( '{' );
        sb.append( group.valueField.getRefName() );
        sb.append( '}' );
      }
      sb.append( '=' );
      appendFormulaValue( value, sb );
    } else {
      sb.append( "IsNull({" );
      // A null value of a date group tests the date field itself.
      if( group.dateField == null ) {
        sb.append( group.valueField.getRefName() );
      } else {
        sb.append( group.dateField.getRefName() );
      }
      sb.append( "})" );
    }
    sb.append( ')' );
    return;
  }

  /**
   * Appends a value to the buffer, that is converted by the formula parser into the original
   * object. The value is a boolean, a number, a string, a date, or a java.util.Date. If the value
   * is a string the quotation marks will also be escaped. Any unexpected object will be converted
   * to a string representation.
   * 
   * @param value the value to convert.
   * @param sb the buffer, where this value will append
   */
  protected static void appendFormulaValue( Object value, StringBuffer sb ) {
    // Writes the value as formula literal text. Dates use the deprecated getters, which count
    // years from 1900 and months from 0, so 1900 and 1 are added; a month index of 0 is written as
    // 1. java.sql.Date and Time are tested before java.util.Date because they are subclasses of
    // it.
    if( value == null ) {
      sb.append( "null" );
    } else if( value instanceof java.lang.Boolean ) {
      sb.append( ( (Boolean)value ).booleanValue() ? "true" : "false" );
    } else if( value instanceof java.sql.Date ) {
      java.sql.Date date = (java.sql.Date)value;
      sb.append( "Date(" );
      sb.append( ( 1900 + date.getYear() ) );
      sb.append( ',' );
      sb.append( ( date.getMonth() + 1 ) ); // We get month 0 for January.
      sb.append( ',' );
      sb.append( date.getDate() );
      sb.append( ')' );
    } else if( value instanceof Time ) {
      Time time = (Time)value;
      sb.append( "Time(" );
      sb.append( time.getHours() );
      sb.append( ',' );
      sb.append( time.getMinutes() );
      sb.append( ',' );
      sb.append( time.getSeconds() );
      sb.append( ')' );
    } else if( value instanceof Date ) {
      Date date = (Date)value;
      sb.append( "DateTime(" );
      sb.append( ( 1900 + date.getYear() ) );
      sb.append( ',' );
      sb.append( ( date.getMonth() + 1 ) ); // We get month 0 for January.
      sb.append( ',' );
      sb.append( date.getDate() );
      sb.append( ',' );
      sb.append( date.getHours() );
      sb.append( ',' );
      sb.append( date.getMinutes() );
      sb.append( ',' );
      sb.append( date.getSeconds() );
      sb.append( ')' );
    } else if( value instanceof String ) {
      // Strings are split at quotes, with the quotes kept as tokens, and each text run is written
      // quoted on its own. Adjacent runs therefore show the quote doubled: O'Brien becomes
      // 'O''Brien'. An empty string becomes ''.
      String text = String.valueOf( value );
      StringTokenizer st = new StringTokenizer( text, String.valueOf( '\'' ), true );
      if( st.countTokens() == 0 ) {
        sb.append( '\'' ).append( '\'' );
      }
      boolean b = false;
      while( st.hasMoreTokens() ) {
        String s = st.nextToken();
        if( s.equals( String.valueOf( '\'' ) ) ) {
          if( b ) {
            sb.append( s ).append( '\'' );
          }
          b = true;
        } else {
          b = false;
          sb.append( '\'' ).append( s ).append( '\'' );
        }
      }
    } else {
      // Other types are written with toString.
      sb.append( value.toString() );
    }
    return;
  }

  /**
   * Build the group tree for this report.
   * 
   * @throws ReportException
   */
  final void buildGroupTree() throws ReportException {
    // Builds groupTree from the nodes collected in currentRowSelection. When a tree is wanted but
    // nothing was collected, the first row alone produces one node per valid group. A subreport
    // gets an extra root node named after the report title, or after the report file name when the
    // title is blank. Waiters on the engine lock are notified once the tree exists.
    int row = 0;
    if( hasMoreRows() && currentRowSelection.size() == 0 ) {
      skipGroup( 1 );
      allowsGrowth = false;
      StringBuffer sb = new StringBuffer();
      // fill all group rows
      for( int i = 0; i < groupsB.length; i++ ) {
        Object value = getSummaryValue( true, i );
        if( sb.length() != 0 ) {
          sb.append( " AND " );
        }
        appendValue( value, i, sb );
        buildElement( i, sb, false, null ).loadGroupValue( false );
      }
    }
    // Top-level engines have no root node, so their nodes start at index 0; otherwise they start
    // at index 1.
    if( getEngine().topLevel == true ) {
      groupTree = GroupTree.create( currentRowSelection.size() );
    } else {
      groupTree = GroupTree.create( currentRowSelection.size() + 1 );
      String name = getEngine().getSummaryInfo().getReportTitle();
      if( name == null || name.trim().length() == 0 ) {
        File f = new File( String.valueOf( baseUrl.getFile() ) );
        name = f.getName();
      }
      groupTree.setNode( row++, new SortColumn( this, name ) );
    }
    if( hasMoreRows() ) {
      for( int i = row; i < groupTree.size(); i++ ) {
        groupTree.setNode( i, (SortColumn)currentRowSelection.get( i - row ) );
      }
    }
    // The node list is dropped, so buildElement cannot be used again until a new list is set.
    currentRowSelection = null;

    synchronized( getEngine().engineLock ) {
      getEngine().engineLock.notifyAll();
    }
    // Back to before the first row.
    skipGroup( 0 );
  }

  /**
   * Write the summaries from the groupTree to all group values.
   */
  private void writeSummaries() {
    // Loads summary values into each tree node that remembers a row position, moving the row
    // source to that row first. Failures are only logged at debug level, and the finally block
    // always returns the row source to its start.
    if( summaryFields == null || summaryFields.length == 0 ) {
      return;
    }
    try {
      SortColumn node;
      int page;
      for( int i = 0; i < groupTree.size(); i++ ) {
        node = groupTree.getNode( i );
        page = node.getPageOffset();
        if( page != -1 ) {
          pageSections.moveTo( page );
          node.loadGroupValue( true );
        }
      }
    } catch( Exception summaryException ) {
      if( EngineLog.isDebug() ) {
        EngineLog.debug( (Object)"Write Summary to GroupTreeNode failed" );
      }
    } finally {
      skipGroup( 0 );
    }
  }

  /**
   * Returns childRunning, which is true once summaries have been calculated.
   */
  public final boolean isCancelled() {
    return childRunning;
  }

  /**
   * Prepares the groups and sorts the rows. With buildGroupTree false, the work starts from the
   * unsorted pageLayout; with true, the current row source is kept for the second pass of sort by
   * summary. groupsB receives the groups that have a value field. Rows are sorted in memory unless
   * the database or the ignore-sorting property already covers it, and the method ends by building
   * the group tree.
   */
  private final void sortAndGroup( boolean buildGroupTree ) throws ReportException {
    EngineLog.info( (Object)"Sort checkpoint reached." );
    EngineLog.checkpoint( "beforeSort" );
    convertNullValues = getEngine().getReportProperties().isConvertNullValuesToDefault();

    initialized = false;
    if( !buildGroupTree ) {
      pageSections = pageLayout;
    }

    if( pageSections == null ) {
      throw ReportExceptionFactory.createReportException( getEngine(),
          "No data from the database has been set." );
    }

    // Fresh list for the nodes that buildGroupTree collects.
    currentRowSelection = new ObjectList();
    ObjectList gv = new ObjectList();
    for( int i = 0; i < groupsA.length; i++ ) {
      Group p = groupsA[i];
      if( p.valueField != null ) {
        gv.add( p );
        // Hierarchical groups without a direction formula cannot use directions 3 or 4, so they
        // are switched to 0.
        if( p.getHierarchicalGrouping() && p.getGroupDirectionFormula() == null ) {
          if( p.getSort() == 3
              || p.getSort() == 4 ) {
            p.applySort( 0 );
          }
        }

        if( p.resolveSortDirection() == 3 ) {
          initialized = true;
        } else if( p.resolveSortDirection() == 4 ) {
          // Direction 4 needs summaries. On the second pass (childRunning) the sort must happen in
          // memory, and any cached summary order is dropped so it is computed again.
          allowsGrowth = true;
          if( childRunning ) {
            initialized = true;
            // refresh the group sort by summary arrays (if they already exist)
            if( p.getBySummaryOrder() != null ) {
              p.getBySummaryOrder().sortValues = null;
            }
          }
        } else if( p.getHierarchicalGrouping() ) {
          initialized = true;
        }
      }
    }
    groupsB = new Group[gv.size()];
    for( int i = 0; i < groupsB.length; i++ ) {
      Group p = (Group)gv.elementAt( i );
      groupsB[i] = p;
    }

    boolean sortOnRowSource = true;
    // The in-memory sort is skipped only when no group forces it and sorting was ignored or done
    // by the database; reindex then just rebuilds the row index.
    if( !initialized && ( reportProperties.isIgnoreSorting() || databaseTables.sortedOnDatabase ) ) {
      sortOnRowSource = false;
    }
    if( reportProperties.isIgnoreSorting() ) {
      if( EngineLog.isDebug() ) {
        EngineLog.debug( (Object)"Property 'ignoreSorting' was set." );
      }
    }
    if( sortOnRowSource ) {
      EngineLog.info( (Object)"Must sort on RowSource ..." );
      for( int i = 0; i < groupsA.length; i++ ) {
        Group p = groupsA[i];
        Field o = p.valueField;
        if( o != null ) {
          if( EngineLog.isDebug() ) {
            EngineLog.debug( (Object)( "Must sort groups: " + o.paramString() ) );
          }

        }
      }
      for( int i = 0; i < sortFields.length; i++ ) {
        Field o = sortFields[i];
        if( EngineLog.isDebug() ) {
          EngineLog.debug( (Object)( "Must sort fields: " + o.paramString() ) );
        }
      }

      pageSections.sort();

      EngineLog.info( (Object)"Sort on RowSource completed." );
    } else {
      EngineLog.info( (Object)"Sort on database succeeded." );
      pageSections.reindex();
    }
    skipGroup( 0 );
    buildGroupTree();
    EngineLog.checkpoint( "afterSort" );
  }

  /**
   * Gets the group sort index for the given (0-based) area.
   * @param index of the wanted group.
   * @return the integer representing the sort index
   */
  public final int getGroupIndex( int index ) {
    // Sort direction of the valid group, taken from its direction formula when one is set.
    return groupsB[index].resolveSortDirection();
  }

  public final boolean isGroupHeader( int index ) {
    return groupsB[index].getHierarchicalGrouping();
  }

  /**
   * Return the <code>BySummaryOrder</code> to the field by group <code>pos</code>.
   * 
   * @param pos index of the group.
   * @return return the BySummaryOrder.
   */
  public final BySummaryOrder getBySummaryOrder2( final int pos ) {
    // Invalid positions throw instead of returning null.
    if( groupsB == null || pos < 0 || pos >= groupsB.length ) {
      throw ArgumentErrors.argumentIsEmptyException( getEngine(), "BySummaryOrder not exist" );
    }
    return groupsB[pos].getBySummaryOrder();
  }

  public final boolean hasCustomGroupName( int pos ) {
    if( groupsB[pos].getCustomizeGroupNameField() == 0 ) {
      return false;
    }
    return true;

  }

  /**
   * Returns a key naming the first specified-order condition that is true for the current row,
   * with the condition's position as index. If none matches, other type 0 gives the others bucket
   * marked descending, type 2 gives the plain group value, and any other type gives null.
   */
  final Object getSpecifiedOrderValue( Group group ) throws ReportException {
    SpecifiedOrder specificOrder = group.getSpecifiedOrder();
    if( specificOrder == null ) {
      throw ReportExceptionFactory.createReportException( getEngine(),
          "Specified sort order is not defined for this group" );
    }
    SpecifiedSortOrderKey key = new SpecifiedSortOrderKey();
    for( int i = 0; i < specificOrder.getCount(); i++ ) {
      FormulaField formulaField = specificOrder.getFormulaField( i );
      if( formulaField != null ) {
        Object value =
            formulaField.evaluate( this,
                group.getField(),
                null );
        if( value != null && value instanceof Boolean && ( (Boolean)value ).booleanValue() ) {
          key.setName( specificOrder.getName( i ) );
          key.setIndex( i );
          return key;
        }
      }
    }
    int other = specificOrder.getOtherType();
    if( other == 0 ) {
      if( specificOrder.getOtherName() == null ) {
        EngineLog.error( "The name for other elements is null" );
      }
      key.setName( specificOrder.getOtherName() );
      key.setDescending( true );
      return key;
    } else if( other == 2 ) {
      return getFieldValue( false, group.valueField );
    }
    return null;
  }

  /**
   * Builds the sort-by-summary key for the current row. The order array is filled on first use by
   * initSortValues and indexed by the current row. An Integer there is the rank; a String is the
   * name of the others bucket, which gives null instead when the order's other setting is 1.
   */
  final Object getSummarySortValue( ChartDataSource chart, Group group, int group2, Object value )
      throws ReportException {
    BySummaryOrder bySummaryOrder = group.getBySummaryOrder();

    if( bySummaryOrder == null ) {
      throw ReportExceptionFactory.createReportException( getEngine(),
          "Group sort by summary is not defined for this group" );
    }
    if( bySummaryOrder.chartDataSource == null ) {
      bySummaryOrder.chartDataSource = chart;
    }

    if( bySummaryOrder.sortValues == null ) {
      bySummaryOrder.initSortValues( group2 );
    }
    GroupSummaryKey key = new GroupSummaryKey();
    key.setValue( value );
    Object o = bySummaryOrder.sortValues[chart.getFieldCount() - 1];
    if( o instanceof Integer ) {
      key.setOrder( ( (Integer)o ).intValue() );
    } else {
      if( bySummaryOrder.getOther() == 1 ) {
        return null;
      }
      key.setOther( true );
      key.setOtherName( (String)o );
    }
    return key;
  }

  /**
   * Stores one summary result in the group's order; with reset_row set, a new array of total slots
   * is started first.
   */
  public final void drawElement( int x, GroupSummaryKey key, int row, int group, boolean reset_row,
                   int total ) {
    BySummaryOrder bySummaryOrder = groupsB[x].getBySummaryOrder();
    if( reset_row ) {
      bySummaryOrder.sortValues = new Object[total];
    }
    bySummaryOrder.addSummary( key, row, group );
  }

  /**
   * Keeps the original row order: the index is the 0-based row, so row position 5 gives 4.
   */
  public static Object wrapGroupValue( Object value, int fieldCount ) {
    OriginalSortKey key = new OriginalSortKey();
    key.setValue( value );
    key.setIndex( fieldCount - 1 );
    return key;
  }

  /**
   * Wraps the group value together with the value of the parent field of the group.
   * 
   * @param runEngine passed on to the evaluation of the parent field
   * @param value the group value
   * @param group the index of the valid group
   * @return the hierarchical sort key
   * @throws ReportException
   */
  private Object getParentGroupValue( boolean runEngine, Object value, int group )
      throws ReportException {
    // Parent field and group field must be of the same class; otherwise an InvalidParentOfGroup
    // error is raised.
    Group p = groupsB[group];

    if( p.getParentField() == null ) {
      throw ReportExceptionFactory.createReportException( getEngine(),
          "Parent field is not defined for this group" );
    }

    if( p.getField().getClass() != p.getParentField().getClass() ) {
      throw ReportExceptionFactory.createReportException( getEngine(),
          "InvalidParentOfGroup",
          p.toString() );
    }

    Object parentValue = getFieldValue( runEngine, p.getParentField() );

    HierarchicalSortKey key = new HierarchicalSortKey();
    key.setValue( value );
    key.setParentValue( parentValue );
    return key;
  }

  /**
   * Returns the sort direction of the sort field at the given index.
   * 
   * @param pos the index of the sort field
   * @return the sort direction
   * @throws ReportException
   */
  public final int getGroupLevel( int pos ) throws ReportException {
    // Uses the direction formula when one is set, otherwise the fixed direction.
    if( sortFields == null ) {
      throw ReportExceptionFactory.createReportException( getEngine(),
          "Sorting order is not defined for this report" );
    }
    return sortFields[pos].getSortDirectionFormula() != null ?
        sortFields[pos].evaluateSortDirection() : sortFields[pos].sortDirection;
  }

  /**
   * Returns the object-value of this prompting field. If the prompting field has no values set, returns
   * <code>null</code>. For other fields the field value is returned.
   * @return the value
   * @throws ReportException
   */
  private Object getPromptValue( Field field ) throws ReportException {
    // A multi-value prompt supplies one value per row, indexed by the current row, so row position
    // 3 reads values[2]. A prompt without values gives null, and other fields are read normally.
    Object v = null;
    if( field instanceof PromptField ) {
      PromptField prompt = (PromptField)field;
      if( prompt.hasValues ) {
        Object[] obj = (Object[])prompt.values;
        v = obj[getFieldCount() - 1];
      }
    } else {
      v = getFieldValue( false, field );
    }
    return v;
  }

  private transient ResourceBundle chartResources;

  final ContextData contextData = new ContextData();

  private final int privateID;

  IntList indexList;

  /**
   * Calculates the summary fields
   *
   * @throws ReportException
   *             in case of an error
   */
  @SuppressWarnings( { "unchecked", "deprecation" } )
  final void calcSummaryFields() throws ReportException {
    // Fills the summary arrays, indexed by [summary][row]. rawValues holds results, valueIndexes
    // and valueCounts hold the row range of results computed later, and groupValues keeps the
    // field values those need. For each used summary it reads the field values of all rows, then
    // computes either one result per group (area type 30) or a running total, chosen by typeFlags.
    // Afterwards childRunning is set, so sort by summary can use the results.
    try {
      /* Initialize data structures needed */
      if( summaryFields == null ) {
        summaryFields = new SummaryField[0];
      }
      // getGroupCount() is used as the row count here, the same value hasNoRows tests for 0. While
      // stepping with hasNextRow, rows are addressed as getFieldCount() - 1.
      int groupCountPlus1 = getGroupCount();
      int summarySize = summaryFields.length;
      try {
        this.rawValues = new Object[summarySize][groupCountPlus1];
        this.valueIndexes = new int[summarySize][groupCountPlus1];
        this.valueCounts = new int[summarySize][groupCountPlus1];
        this.groupValues = new Object[2][summarySize][];
      } catch( OutOfMemoryError oome ) {
        throw ReportExceptionFactory.createReportExceptionCause( getEngine(), "calcSummaryFields", oome );
      }
      // Without rows the arrays stay empty, nothing is computed and childRunning is not set.
      if( groupCountPlus1 == 0 ) {
        return;
      }

      Object[] fieldValues = new Object[groupCountPlus1];
      Object[] fieldValues2 = null;
      Object[] groupCondition = new Object[groupCountPlus1 + 1];
      Object[] groupCondition2 = null;

      for( int i = 0; i < summarySize; i++ ) {

        SummaryField sf;
        sf = summaryFields[i];
        // Summaries done by the database, and unused summaries, keep null entries.
        if( sf.isExecutableOnDatabase() ) {
          continue;
        }
        if( !sf.isUsed() ) {
          continue;
        }

        Group group = sf.getGroup();

        Field f = sf.getField();
        Field f2 = sf.field2nd;

        // Only database, formula and SQL fields are summarized
        if( (!(f instanceof DatabaseField) && !(f2 instanceof DatabaseField)) && (!(f instanceof FormulaField) && !(f2 instanceof FormulaField))
          && (!(f instanceof SQLField) && !(f2 instanceof SQLField)) ) {
          continue;
        }

        // Skip SQL fields whose value type is not supported
        if( (f instanceof SQLField && !ReportLogger.isDatabaseCommand( f.getValueType() ))
          || (f2 instanceof SQLField && !ReportLogger.isDatabaseCommand( f2.getValueType() )) ) {
          continue;
        }

        // The field, which is used by the running total
        Field changeField = sf.changeField;

        if( f != null ) {
          // Create array here because it must run only once
          if( f2 != null && fieldValues2 == null ) {
            fieldValues2 = new Object[groupCountPlus1];
            groupCondition2 = new Object[groupCountPlus1 + 1];
          }
          int summaryFun = sf.summaryOperation;
          int groupCount = 0;

          /* Read all needed values */
          skipGroup( 0 );

          // Each row's value goes to its 0-based slot; prompts supply their per-row value through
          // getPromptValue.
          while( hasNextRow() ) {
            int groupIndex = getFieldCount() - 1;
            fieldValues[groupIndex] = getPromptValue( f );
            if( f2 != null ) {
              fieldValues2[groupIndex] = getPromptValue( f2 );
            }
          }

          // Group summaries compute one result per group range. The rows of a range are found by
          // scanning forward until a row status at or above the group level appears. Example with
          // level 1 and statuses 1,0,0,1,0: ranges [0,3) and [3,5).
          if( group != null && group.getAreaType() == 30 ) { // GroupSummary
            int groupActLevel;
            // Summaries whose group findGroupLevel cannot place are skipped, which only happens
            // when group errors are ignored.
            if( (groupActLevel = findGroupLevel( group )) < 0 ) {
              continue; // ignore summary
            }
            int currentStart = 0;
            if( f2 != null ) {
              groupCondition2[0] = fieldValues2[0];
            }
            groupCondition[groupCount++] = fieldValues[0];
            while( currentStart < groupCountPlus1 ) {

              int currentEnd = currentStart + 1;
              while( currentEnd < groupCountPlus1 ) {
                byte groupNum = pageSections.getRowStatus( currentEnd );
                if( groupNum != 0 && groupNum <= groupActLevel ) {
                  break;
                }
                currentEnd++;
              }

              switch( sf.typeFlags ) {
              // Flag 0x001: the function runs over the field values of the range, and every row of
              // the range gets the result.
              case 0x001: {
                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, currentStart, currentEnd,
                  sf.summaryNth );
                Arrays.fill( rawValues[i], currentStart, currentEnd, rs );
                currentStart = currentEnd;
                break;
              }
              // Flag 0x002: the function runs over the first values of the groups seen so far,
              // then the next group's first value is appended, giving a running result per group.
              case 0x002: {
                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                  sf.summaryNth );
                Arrays.fill( rawValues[i], currentStart, currentEnd, rs );
                currentStart = currentEnd;
                if( currentEnd < fieldValues.length ) {
                  if( f2 != null ) {
                    groupCondition2[groupCount] = fieldValues2[currentEnd];
                  }
                  groupCondition[groupCount] = fieldValues[currentEnd];
                  groupCount++;
                }
                break;
              }
              // Flag 0x202: like 0x002, except that the collected values restart when the next
              // group begins with a break at or above the reset group.
              case 0x202: {
                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                  sf.summaryNth );
                Arrays.fill( rawValues[i], currentStart, currentEnd, rs );
                currentStart = currentEnd;
                if( currentEnd < fieldValues.length ) {
                  int reset = findGroupLevel( sf.resetGroup );
                  boolean isFirst = (pageSections.getRowStatus( currentEnd ) != 0)
                    && (pageSections.getRowStatus( currentEnd ) <= reset);
                  if( isFirst ) {
                    groupCount = 0;
                  }
                  if( f2 != null ) {
                    groupCondition2[groupCount] = fieldValues2[currentEnd];
                  }
                  groupCondition[groupCount] = fieldValues[currentEnd];
                }
                groupCount++;
                break;
              }

              // Unknown flags advance one row, so the loop still ends.
              default:
                currentStart++;
                ReportLogger.logMessage( "Unknown Summary group data pool:" + sf.typeFlags + " " + sf );
              }
            }
          } else { // not group summary
            switch( sf.typeFlags ) {

            case 0x000: { // values are computed on demand by getSummaryValue
              // Row j covers rows 0 to j, so row 2 is later evaluated over [0, 3). The context
              // object itself marks the result as not yet computed.
              for( int j = 0; j < groupCountPlus1; j++ ) {
                valueIndexes[i][j] = 0;
                valueCounts[i][j] = j + 1;
                rawValues[i][j] = this; // not calculated mark for getSummaryValue
              }
              break;
            }
            case 0x001: { // Evaluate on change of a field
              // Without a change field the whole column is summarized once, and every row gets
              // that value.
              if( changeField == null ) {
                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, sf.summaryNth );
                Arrays.fill( rawValues[i], rs );
                break;
              }
              skipGroup( 0 );
              // The context object is the initial previous value, so the first row is compared
              // against an object that is not a field value.
              Object lastCondition = this;
              Object rs = null;
              while( hasNextRow() ) {
                Object condition = getFieldValue( false, changeField );
                // Only rows where the change field differs from the previous row add their value;
                // other rows repeat the last result.
                if( FormulaErrors.compareValues( lastCondition, condition ) != 0 ) {
                  if( f2 != null ) {
                    groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1];
                  }
                  groupCondition[groupCount++] = fieldValues[getFieldCount() - 1]; // count from 0
                  rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                    sf.summaryNth );
                  lastCondition = condition;
                }
                rawValues[i][getFieldCount() - 1] = rs;
              }
              break;
            }
            case 0x100: { // Reset on change of a field
              Object lastCondition = this;
              // start is the row where the reset field last changed, and each row is summarized
              // over [start, row].
              int start = 0;
              skipGroup( 0 );
              Field rf = sf.resetField;
              while( hasNextRow() ) {
                Object condition = getFieldValue( false, rf );
                if( FormulaErrors.compareValues( lastCondition, condition ) != 0 ) {
                  start = getFieldCount() - 1;
                  lastCondition = condition;
                }
                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, start, getFieldCount(),
                  sf.summaryNth );
                rawValues[i][getFieldCount() - 1] = rs;
              }
              break;
            }
            case 0x200: { // Reset on group break
              Group resetGroupObj = sf.resetGroup;
              int resetGroup;
              // The reset group index is indexOf() - 1; a missing group, or an index below 0,
              // skips this summary.
              if( (resetGroup = resetGroupObj == null ? 0 : resetGroupObj.indexOf() - 1) < 0 ) {
                continue;
              }
              // Rows are compared on the fields of groups 0 to resetGroup, and any difference
              // starts a new range at that row. For example, a break on row 4 makes rows 4 onward
              // summarize from row 4.
              Object[] actCondition = new Object[resetGroup + 1];
              Object[] lastCondition = new Object[resetGroup + 1];
              lastCondition[0] = this;
              int start = 0;
              skipGroup( 0 );
              while( hasNextRow() ) {
                for( int j = 0; j <= resetGroup; j++ ) {
                  actCondition[j] = getFieldValue( false, groupsB[j].field );
                }
                for( int j = 0; j <= resetGroup; j++ ) {
                  if( FormulaErrors.compareValues( lastCondition[j], actCondition[j] ) != 0 ) {
                    System.arraycopy( actCondition, 0, lastCondition, 0, resetGroup + 1 );
                    start = getFieldCount() - 1;
                    break;
                  }
                }
                valueIndexes[i][getFieldCount() - 1] = start;
                valueCounts[i][getFieldCount() - 1] = getFieldCount();
                rawValues[i][getFieldCount() - 1] = this;
                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, start, getFieldCount(),
                  sf.summaryNth );
                rawValues[i][getFieldCount() - 1] = rs;
              }
              break;
            }
            case 0x201: { // Evaluate on change of a field, reset on group break
              int resetGroup;
              if( (resetGroup = (sf.resetGroup).indexOf() - 1) < 0 ) {
                continue;
              }
              Object[] actCondition = new Object[resetGroup + 1];
              Object[] lastCondition = new Object[resetGroup + 1];
              lastCondition[0] = this;
              Object rs;
              // lastCondition0 holds the previous change-field value, while lastCondition tracks
              // the group fields separately.
              Object lastCondition0 = lastCondition[0];
              skipGroup( 0 );
              rs = null;
              while( hasNextRow() ) {
                Object condition = getFieldValue( false, changeField );
                for( int j = 0; j <= resetGroup; j++ ) {
                  actCondition[j] = getFieldValue( false, groupsB[j].field );
                }
                for( int j = 0; j <= resetGroup; j++ ) {
                  if( FormulaErrors.compareValues( lastCondition[j], actCondition[j] ) != 0 ) {
                    System.arraycopy( actCondition, 0, lastCondition, 0, resetGroup + 1 );
                    // A group break clears the collected values and evaluates the function over
                    // nothing to get the reset value.
                    groupCount = 0;
                    rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, 0,
                      sf.summaryNth );
                    break;
                  }
                }

                if( FormulaErrors.compareValues( lastCondition0, condition ) != 0 ) {
                  if( f2 != null ) {
                    groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1];
                  }
                  groupCondition[groupCount++] = fieldValues[getFieldCount() - 1]; // count from 0
                  rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                    sf.summaryNth );
                  lastCondition0 = condition;
                }
                rawValues[i][getFieldCount() - 1] = rs;
              }
              break;
            }
            case 0x203: { // Evaluate while the formula is true, reset on group break
              int resetGroup;
              if( (resetGroup = (sf.resetGroup).indexOf() - 1) < 0 ) {
                continue;
              }
              Object[] actCondition = new Object[resetGroup + 1];
              Object[] lastCondition = new Object[resetGroup + 1];
              lastCondition[0] = this;
              skipGroup( 0 );
              Object rs = null;
              while( hasNextRow() ) {
                Object condition = getFieldValue( false, changeField );
                for( int j = 0; j <= resetGroup; j++ ) {
                  actCondition[j] = getFieldValue( false, groupsB[j].field );
                }
                for( int j = 0; j <= resetGroup; j++ ) {
                  if( FormulaErrors.compareValues( lastCondition[j], actCondition[j] ) != 0 ) {
                    System.arraycopy( actCondition, 0, lastCondition, 0, resetGroup + 1 );
                    groupCount = 0;
                    rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, 0,
                      sf.summaryNth );
                    break;
                  }
                }
                // A null condition adds nothing, a non-boolean one is an error, and true adds the
                // row's value.
                if( condition != null ) {
                  if( !(condition instanceof Boolean) ) {
                    throw ReportExceptionFactory.createReportException( getEngine(), "[RunningTotal] 515 Invalid value of evaluate formula",
                      changeField, condition );
                  }
                  if( ((Boolean)condition).booleanValue() ) {

                    if( f2 != null ) {
                      groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1]; // count from 0
                    }
                    groupCondition[groupCount++] = fieldValues[getFieldCount() - 1];
                    rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                      sf.summaryNth );
                  }
                }
                rawValues[i][getFieldCount() - 1] = rs;
              }
              break;
            }
            case 0x003: { // Running Total: condition is true
              // Values are collected only on rows whose condition is true; the last result carries
              // over to the other rows.
              skipGroup( 0 );
              Object rs = null;
              while( hasNextRow() ) {
                Object condition = getFieldValue( false, changeField );
                if( condition instanceof Boolean || condition == null ) {
                  if( condition != null && ((Boolean)condition).booleanValue() ) {
                    if( f2 != null ) {
                      groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1]; // count from 0
                    }
                    groupCondition[groupCount++] = fieldValues[getFieldCount() - 1];
                    rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                      sf.summaryNth );
                  }
                } else {
                  throw ReportExceptionFactory.createReportException( getEngine(), "[RunningTotal] 3 Invalid value of evaluate formula",
                    changeField, condition );
                }
                rawValues[i][getFieldCount() - 1] = rs;
              }
              break;
            }
            case 0x300: { // Reset if return is true
              int start = 0;
              skipGroup( 0 );
              Field f1 = sf.resetField;
              while( hasNextRow() ) {
                Object condition = getFieldValue( false, f1 );
                // Only a true result restarts the range at this row.
                if( (condition instanceof Boolean || condition == null) && condition != null
                  && ((Boolean)condition).booleanValue() ) {
                  start = getFieldCount() - 1;
                }
                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, start, getFieldCount(),
                  sf.summaryNth );
                rawValues[i][getFieldCount() - 1] = rs;
              }
              break;
            }
            case 0x303: { // Running total: Reset
              skipGroup( 0 );
              Field rf = sf.resetField;
              Object rs = null;
              while( hasNextRow() ) {
                Object condition = getFieldValue( false, changeField );
                // The reset formula is checked first. True or null clears the collected values
                // before the current row's condition can add to them.
                Object conditionFirst = getFieldValue( false, rf );

                if( conditionFirst != null ) {
                  if( conditionFirst instanceof Boolean ) {
                    if( ((Boolean)conditionFirst).booleanValue() ) {
                      groupCount = 0;
                      rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, 0,
                        sf.summaryNth );
                    }
                  } else {
                    throw ReportExceptionFactory.createReportException( getEngine(), "[RunningTotal] 771 Invalid value of reset formula",
                      rf, conditionFirst );
                  }
                } else {
                  groupCount = 0;
                  rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, 0, sf.summaryNth );
                }

                if( condition != null ) {
                  if( condition instanceof Boolean ) {
                    if( ((Boolean)condition).booleanValue() ) {
                      if( f2 != null ) {
                        groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1]; // count from 0
                      }
                      groupCondition[groupCount++] = fieldValues[getFieldCount() - 1];
                      rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                        sf.summaryNth );
                    }
                  } else {
                    throw ReportExceptionFactory.createReportException( getEngine(), "[RunningTotal] 771 Invalid value of evaluate formula",
                      changeField, condition );
                  }
                }
                rawValues[i][getFieldCount() - 1] = rs;
              }
              break;
            }
            default:
              ReportLogger.logMessage( "Unknown RunningTotal:" + sf.typeFlags + " " + sf );
              // Every row gets the error text, so the problem shows in the report.
              for( int j = 0; j < rawValues[i].length; j++ ) {
                rawValues[i][j] = "Unknown RunningTotal:" + sf.typeFlags;
              }
              break;
            }
          }

          // Only the summary kinds computed later keep copies of the field values for
          // getSummaryValue(int, int).
          switch( sf.typeFlags ) {
          case 0x000:
          case 0x200:
            groupValues[0][i] = fieldValues.clone();
            if( f2 != null ) {
              groupValues[1][i] = fieldValues2.clone();
            }
            break;
          }
        }
      }
      // Marks that summaries exist and rewinds to the first row.
      childRunning = true;
      skipGroup( 0 );
      ReportLogger.logMemory( "afterCalcSummary" );
    } catch( Throwable t ) {
      // Any failure, errors included, leaves through rethrow.
      throw rethrow( t );
    }
  }

  /**
   * Find a group or parent group in the chain of groups of this context
   *
   * @param group the group to search for
   * @return level of group
   * @throws ReportException if group is not found.
   */
  private int findGroupLevel( Group group ) throws ReportException {
    // Level of a group relative to privateID: the group at index k gives k - privateID + 1, so
    // with privateID 1 a group at index 3 is level 3. The last entry is not searched, and the last
    // match wins. A group not found gives -1, or an exception unless the engine ignores group
    // errors.
    int groupActLevel = -1;
    for( int k = this.privateID; k < groupsA.length - 1; k++ ) {
      if( groupsA[k] == group ) {
        groupActLevel = k - this.privateID + 1;
      }
    }
    if( !getEngine().ignoreGroupErrors && groupActLevel < 0 ) {
      throw ReportExceptionFactory.createReportException( getEngine(), "Group not found. GroupField: " + group.field );
    }
    return groupActLevel;
  }

  public final boolean isFirstRowInPool() {
    return pageSections.isBeforeFirst();
  }

  public final boolean isLastRowInPool() {
    return pageSections.isAfterLast();
  }

  /**
   * Go to the next data object and return true if there is a next object.
   *
   * @return False if the last object has been passed.
   * @see #hasRowsRemaining()
   */
  /* default */final boolean hasNextRow() {
    // Advances the row source; the row position read by getFieldCount follows it.
    return pageSections.nextRow();
  }

  /* default */ final void rewindRows() {
    pageSections.reset();
  }

  public final boolean hasRowsRemaining() {
    // True while the current row position is below the row count.
    if( getFieldCount() < getGroupCount() ) {
      return true;
    }
    return false;
  }

  /**
   * Returns the localized resources of the charts, loaded on first use.
   *
   * @return the chart resource bundle
   */
  /* default */ final ResourceBundle getChartResources() {
    // Loaded once per context for its locale; a missing bundle is rethrown with a clearer message.
    if( chartResources == null ) {
      try {
        chartResources = ResourceBundle.getBundle( "com.inet.report.chart.LanguageResources", locale );
      } catch( MissingResourceException e ) {
        throw new MissingResourceException( "Chart localization resources is missing.", e.getClassName(), null );
      }
    }
    return chartResources;
  }

  /**
   * Returns the value of the given column in the current row.
   *
   * @param index the column index
   * @return the value
   * @throws ReportException if the value can not be read
   */
  /* default */ final Object getRowValue( int index ) throws ReportException {
    // With dirty set, values come from eventListener instead of the row source.
    if( dirty ) {
      return eventListener.getValueAt( index );
    }
    return pageSections.getValue( index, convertNullValues );
  }

  /**
   * Returns the index of a specific column.
   *
   * @param field Field to lookup
   * @return Result Column index
   * @throws ReportException if the column is not found
   */
  final int findColumnIndex( Field field ) throws ReportException {
    // Makes sure the first datasource has a database before resolving the column. If this fails
    // without a row source, a NoDataOrColumnsSet error naming the main report or the subreport
    // replaces the original error. Otherwise the available columns are logged below log level 10
    // and the error is rethrown.
    databaseTables.getDatasource( 0 ).getDatabaseEnsuringConnection( false );
    try {
      return Database.findColumnIndex( field, this, getRowSource2() );
    } catch( ReportException e ) {
      if( getRowSource2() == null ) {
        throw ReportExceptionFactory.createReportException( getEngine(), "NoDataOrColumnsSet",
          (subreportId == 0 ? "Mainreport" : ("Subreport id" + subreportId)), e.getMessage() );
      }
      if( getEngine().logLevel < 10 ) {
        ReportLogger.logMessage( "available columns:" );
        for( int i = 0; i < getRowSource2().getColumnCount(); i++ ) {
          if( getRowSource2().getColumn( i ) != null ) {
            ReportLogger.logMessage( '>' + getRowSource2().getColumn( i ).getName() + '<' );
          }
        }
      }
      throw e;
    }
  }

  /**
   * Returns a field value.
   *
   * @param hercule passed on to the lookup
   * @param field Field
   * @return Object FieldValue
   * @throws ReportException if the value can not be evaluated
   */
  public final Object getFieldValue( boolean hercule, Field field ) throws ReportException {
    return getFieldValue( hercule, field, false );
  }

  /**
   * Returns the summary value during runtime within the report.
   * <P>
   *
   * @throws ArrayIndexOutOfBoundsException
   *             when summairyIndex or currentRow are out of the index range
   * @param summairyIndex int Index of the summary value within the SummaryFields array
   * @param currentRow int current Index of the first data Fieldpool object
   * @return Object result value of the specified summary field
   */
  public final Object getSummaryValue( int summairyIndex, int currentRow ) {
    // Returns a summary result for a 0-based row. Entries marked with the context object are
    // computed on first access over the row range stored in valueIndexes and valueCounts, then
    // cached. Example: a 0x000 summary at row 2 is computed over [0, 3).
    if( rawValues == null ) {
      ReportLogger.logDebug( "Summary values have not yet been computed" );
      return null;
    }
    if( rawValues[summairyIndex][currentRow] == this ) { // not calculated
      SummaryField sf = summaryFields[summairyIndex];
      int indexCurrent = valueIndexes[summairyIndex][currentRow];
      int indexNext = valueCounts[summairyIndex][currentRow];
      Object[] fieldValues = groupValues[0][summairyIndex];
      Object[] fieldValues2 = null;
      if( groupValues[1] != null ) {
        fieldValues2 = groupValues[1][summairyIndex];
      }
      Object rs = formulaEvaluator.functions.evaluateFunction( sf.summaryOperation, fieldValues, fieldValues2, indexCurrent, indexNext, sf.summaryNth );
      rawValues[summairyIndex][currentRow] = rs;
      return rs;
    }
    return rawValues[summairyIndex][currentRow];
  }

  transient boolean currentDetailedPageIndex;

  transient int y3 = 0;

  /**
   * Returns the value of the specified Field.
   *
   * @param throwOnError indicates that any error should throw an exception
   * @param field with the field information
   * @param flag whether the value is read with the level raised by one
   * @return the value of the field
   * @throws ReportException if some error occurs
   */
  final Object getFieldValue(boolean throwOnError, Field field, boolean flag) throws ReportException {
    // Reads a field value for the current row, dispatching on the field type code. With flag set,
    // the row position moves one forward and is put back in finally, so callers see the next row's
    // value. CancelException always propagates. Other failures throw when throwOnError is set;
    // otherwise the field's value type is set to 11 and the engine's error message is returned as
    // the value.
    try {
      if (flag) {
        skipGroup(getFieldCount() + 1);
      }
      if (field == null) {
        return null;
      }
      switch (field.type) {
        case 11:
          // Database-computed summaries are read from their result column, whose index is cached
          // in sourceIndex after the first lookup.
          if (((SummaryField) field).isExecutableOnDatabase()) {
            int index;
            if ((index = field.sourceIndex) < 0) {
              index = field.sourceIndex = findColumnIndex(field);
            }
            return getRowValue(index);
          }
          // Summaries over multi-value prompts apply the function to the prompt value arrays
          // directly; a single-value prompt gives null.
          if (field.getField().type == 16 && (((SummaryField) field).getField2nd() == null || ((SummaryField) field).getField2nd().type == 16)) {
            final SummaryField summaryField = (SummaryField) field;
            final PromptField promptField = (PromptField) summaryField.getField();
            if (!promptField.allowMultipleValues) {
              return null;
            }
            Object[] a = (Object[]) promptField.promptValue; // 1st operator
            Object[] b = null; // 2nd operator
            if (summaryField.field2nd != null) {
              if (summaryField.field2nd.type != 16) {
                return null;
              }
              if (!((PromptField) summaryField.field2nd).allowMultipleValues) {
                return null;
              }
              b = (Object[]) ((PromptField) summaryField.field2nd).promptValue;
            }
            // b stays null when the summary has no second field
            int length = b == null ? a.length : Math.min(a.length, b.length);
            // With two arrays the shorter length is used, so lengths 5 and 3 evaluate over 3
            // entries.
            return formulaEvaluator.formulaState.evaluateFunction(summaryField.summaryOperation, a, b, 0, length, summaryField.summaryNth);
          }
          // Outside the rows, before the first or past the last, a summary gives null.
          if (getFieldCount() < 1 || getFieldCount() > getGroupCount()) {
            return null;
          }
          return getSummaryValue(field.indexOf(), getFieldCount() - 1);
        case 12:
          // Group name fields with specified order show the name of the first true condition, or
          // the others name.
          if (field.getGroup().resolveSortDirection() == 3) {
            SpecifiedOrder specifiedOrder = field.getGroup().getSpecifiedOrder();
            for (int i1 = 0; i1 < specifiedOrder.getCount(); i1++) {
              if (specifiedOrder.getFormulaField(i1) != null) {
                Object ret = specifiedOrder.getFormulaField(i1).evaluate(this, field.getGroup().getField(), null);
                if (ret != null && ret instanceof Boolean && (Boolean) ret) {
                  return specifiedOrder.getName(i1);
                }
              }
            }
            if (specifiedOrder.getOtherType() == 0) {
              return specifiedOrder.getOtherName();
            }
          }
          // Sort by summary shows the others name for rows whose order entry is a String.
          if (field.getGroup().resolveSortDirection() == 4 && childRunning && allowsGrowth && field.getGroup().getBySummaryOrder().groupValues[getFieldCount() - 1] instanceof String) {
            return field.getGroup().getBySummaryOrder().getOtherName();
          }
          // A custom group name formula is evaluated with the field of its owning group.
          if (field.getGroup().customizeGroupNameField > 0) {
            FormulaField formula2 = field.getGroup().groupNameFormula;
            if (formula2 == null) {
              return null;
            }
            Field currGroupField = null;
            if (formula2.ownerGroup != null)
            currGroupField = formula2.ownerGroup.field;
            return formula2.evaluate(this, currGroupField, null);
          }
          return getFieldValue(throwOnError, field.getGroup().field, false);
        case 17:
          // Before rows exist, an SQL field shows its expression in parentheses; otherwise it is
          // read from the row source like a database field.
          if (pageSections == null) {
            return "(" + ((SQLField) field).sqlExpression + ")";
          }
          // otherwise read from the row source like a database field
        case 14:
          // Without rows, the column's SQL identifier is returned instead of a value.
          if (pageSections == null) {
            // only show the name of the column, not the value
            DatabaseField df = (DatabaseField) field;
            Database database;
            if (df.tableSource != null) {
              database = df.tableSource.getDatasource().getDatabase();
            } else {
              database = databaseTables.getDatasource(0).getDatabase();
            }
            return database.getSqlIdentifier_Alias(databaseTables, field.name);
          }

          int index;
          if ((index = field.sourceIndex) < 0) {
            index = field.sourceIndex = findColumnIndex(field);
          }
          return getRowValue(index);
        case 13:
          final FormulaField f = (FormulaField) field;
          // With rows the formula is evaluated; without rows it is parsed, optimized and returned
          // as SQL text.
          if (pageSections != null) {
            return f.evaluate(this, null, null);
          }
          final FormulaEngine engine2 = new FormulaEngine(this);
          String txt = FormulaField.normalizeText(f);
          if (txt == null || txt.trim().length() <= 0) {
            return null;
          }
          final Expression rootExp2 = engine2.parseText(txt, f.getSyntax() == 1002, null, null);
          Expression exp2 = rootExp2.optimize(engine2);
          return exp2.toSql(engine2, databaseTables.getDatasource(0).getDatabase(), false, false);
        case 16:
          return ((PromptField) field).getValue();
        case 10:
          final SpecialField specialField = (SpecialField) field;
          switch (specialField.specialType) {
            // Special fields return dates, times, counters or report information depending on
            // their special type; for example types 0 and 4 give the current date, and type 6 the
            // current row position.
            case 0:
            case 4:
              return new java.sql.Date(getDate().getTime());
            case 1:
            case 5:
              return new Time(getDate().getTime());
            case 2:
              return new java.sql.Date(summaryInfo.getLastSaved().getTime());
            case 3:
              return new Time(summaryInfo.getLastSaved().getTime());
            case 6:
              return new Integer(getFieldCount());
            case 7:
              return new Integer(printWidth - printHeight);
            case 8:
              return new Integer(getGroupNumber());
            case 9:
              // The total is only known once the context is locked; before that a CancelException
              // is thrown, which the rendering code catches.
              if (!isLocked()) {
                throw new CancelException(this);
              }
              return new Integer(pageCount3);
            case 10:
              return summaryInfo.getReportTitle();
            case 11:
              return summaryInfo.getComments();
            case 12:
              return recordFormula != null ? recordFormula.getFormula() : null;
            case 13:
              return groupFormula != null ? groupFormula.getFormula() : null;
            case 14:
              return baseUrl.getFile();
            case 15:
              return summaryInfo.getAuthor();
            case 16:
              return new java.sql.Date(summaryInfo.getCreated().getTime());
            case 17:
              return getPageOfText();
            case 18:
              return new Integer(getGroupCount());
            case 19:
              return new Integer(1);
            case 20:
              return "";
            case 21:
              return new Integer(0);
            case 22:
              return "";
            case 23:
            case 24:
              // Shows the short and long zone names, both in daylight form when the zone uses
              // daylight time, followed by the zone id.
              TimeZone tz = TimeZone.getDefault();
              StringBuffer buf = new StringBuffer(tz.getDisplayName(tz.useDaylightTime(), TimeZone.SHORT, locale));
              buf.append(", ").append(tz.getDisplayName(tz.useDaylightTime(), TimeZone.LONG, locale));
              buf.append(", ").append(tz.getID());
              return buf.toString();
            case 25:
              return locale;
            default:
              return "Unknown SpecialField: " + specialField.specialType;
            }
        default:
          break;
      }
    } catch (CancelException ce) {
      throw ce;
    } catch (Throwable t) {
      if (throwOnError) {
        throw ReportExceptionFactory.createWrapException(getEngine(), t);
      }
      if (field != null) {
        field.valueType = 11;
      }
      ReportLogger.logTrace(t);
      getEngine().setErrorMsg(t.getMessage());
      return getEngine().getErrorMsg();
    } finally {
      if (flag) {
        skipGroup(getFieldCount() - 1);
      }
    }
    return null;
  }

  /**
   * Returns the text of the form: Page N of M
   *
   * @return the page of text
   */
  public final String getPageOfText() {
    // Needs the locked total. The current page is printWidth - printHeight and the total is
    // pageCount3, both formatted for the locale.
    if (!isLocked()) {
      throw new CancelException(this);
    }
    final NumberFormat nf = NumberFormat.getNumberInstance(locale);
    ReportLogger.configureNumberFormat(nf, locale, defaultPage);
    return getEngine().getMsg("PageOf", nf.format(printWidth - printHeight), nf.format(pageCount3));
  }

  /**
   * Get the field type ID from the prefixbyte of a fieldname
   *
   * @param name the fieldname with the prefix
   * @return the type code of the field, -1 for <code>null</code>; if the
   *         name has no prefix a database field (14) is assumed
   */
  public static int getFieldTypeCode(String name) {
    // Prefixes map to type codes: '@' 13, '%' 17, '?' 16, '#' 11, anything else 14. So "@Total"
    // gives 13 and "Customer.Name" gives 14.
    if (name == null) {
      return -1;
    }
    switch (name.charAt(0)) {
      case '@':
        return 13;
      case '%':
        return 17;
      case '?':
        return 16;
      case '#':
        return 11;
    }
    return 14;
  }

  /**
   * Find a field by a fieldname. The type is determined by the prefixbyte.
   *
   * @param throwOnError Indicates if an exception is thrown if the field is
   *            not found.
   * @param name The fieldname with the prefix, the prefix is used to
   *            determine the type of the field
   * @param deduceType If a database field is not found, it is searched in
   *        the database fields of the engine.
   * @return the retrieved field
   * @throws ReportException if the field is not found and throwException is
   *             set to true
   */
  public final Field findField(boolean throwOnError, String name, boolean deduceType) throws ReportException {
    // The prefix is removed for every type except 14. A database field not found among the
    // report's own fields may be looked up in the engine's fields.
    int type = getFieldTypeCode(name);
    if (type != 14) {
      name = name.substring(1);
    }
    Field f = findFieldOfKind(false, type, name);
    if (f == null && type == 14 && deduceType) {
      return getEngine().getFields().getDatabaseField(name);
    }
    if (f == null && throwOnError) {
      throw ReportExceptionFactory.createReportException(getEngine(), "FieldNotFound", name, Field.typeNameOf(type));
    }
    return f;
  }

  /**
   * Find the expert Field by name. The type is determined by the type
   * parameter. The prefix of the name of the field will be removed if it is
   * set.
   *
   * @param throwOnError Indicates if an exception is thrown if the field is
   *            not found.
   * @param type The type code of the field to find
   * @param name The fieldname without the '@', '%' or '?'
   * @return the field found or <code>null</code> if not field is found
   * @throws ReportException if the field is not found and throwException is
   *             set to true
   */
  final Field findFieldOfKind(boolean throwOnError, int type, String name) throws ReportException {
    // Expert fields match names case-insensitively after an optional prefix is removed. Database
    // fields come from formulaOptions, and a found field with a non-zero index is replaced by the
    // entry at index - 1.
    if (name == null || name.length() == 0) {
      return null;
    }
    Field[] fields = null;
    DatabaseField f0;
    switch (type) {
      case 13:
        if (name.startsWith("@")) {
          name = name.substring(1);
        }
        fields = formulaFields;
        break;
      case 17:
        if (name.startsWith("%")) {
          name = name.substring(1);
        }
        fields = sqlFields;
        break;
      case 16:
        if (name.startsWith("?")) {
          name = name.substring(1);
        }
        fields = promptFields;
        break;
      case 11:
        if (name.startsWith("#")) {
          name = name.substring(1);
        }
        fields = summaryFields;
        break;
      case 14:
        if ((f0 = formulaOptions.getFieldByName(name)) != null && f0.index != 0) {
          return formulaOptions.getField(f0.index - 1);
        }
        return f0;
    }
    if (fields != null) {
      for (int i = 0; i < fields.length; i++) {
        final Field f = fields[i];
        if (name.equalsIgnoreCase(f.name)) {
          return f;
        }
      }
      if (throwOnError) {
        throw ReportExceptionFactory.createReportException(getEngine(), "FieldNotFound", name, Field.typeNameOf(type));
      }
    }

    return null;
  }

  /**
   * Get the index of the field, if it is a expert field
   *
   * @param throwOnError Indicates if an exception is thrown if the field is
   *            not found.
   * @param f the field
   * @return the index of the field, -1 for the record selection formula, -2
   *         for the group selection formula, or -1 if the field is not found
   * @throws ReportException if the field is not found and throwException is
   *             set to true
   */
  final int indexOfField(boolean throwOnError, Field f) throws ReportException {
    // The record and group selection formulas have the fixed indexes -1 and -2; all other fields
    // are found by identity in the array for their type.
    if (f == null) {
      throw new NullPointerException();
    }
    if (f == recordFormula) {
      return -1;
    }
    if (f == groupFormula) {
      return -2;
    }
    Field[] fields = null;
    switch (f.type) {
      case 13:
        fields = formulaFields;
        break;
      case 11:
        fields = summaryFields;
        break;
      case 16:
        fields = promptFields;
        break;
      case 17:
        fields = sqlFields;
        break;
      case 12:
        fields = groupFields;
        break;
      case 15:
        fields = sortFields;
        break;
      case 14:
        return formulaOptions.indexOf((DatabaseField) f);
    }
    if (fields != null) {
      for (int i = 0; i < fields.length; i++) {
        if (f == fields[i]) {
          return i;
        }
      }
    }
    if (throwOnError) {
      throw ReportExceptionFactory.createReportException(getEngine(), "FieldNotFound", f.name, Field.typeNameOf(f.type));
    }
    return -1;
  }

  /**
   * Gets the value of field by its combined field name of database field or
   * expert fields
   *
   * @param throwOnError indicates whether the field must be found or an exception should be thrown
   * @param fieldname the combined field name
   * @return the value of the field or an error
   * @throws ReportException if the field field is not found and throwOnError is true
   */
  public final Object getNamedFieldValue(boolean throwOnError, String fieldname) throws ReportException {
    // The prefix decides the type and is removed before the lookup, except for database fields.
    int type = getFieldTypeCode(fieldname);
    if (type != 14) {
      fieldname = fieldname.substring(1);
    }
    return getFieldValueOfKind(throwOnError, type, fieldname);
  }

  /**
   * Gets the value of a given field
   *
   * @param throwOnError indicates whether the field must be found or an exception should be thrown
   * @param type the type of the field which value should be returned
   * @param name the name of the field without special prefix
   * @return the value of the field or the not found message if no field with this type and name is found
   * @throws ReportException on any error
   */
  public final Object getFieldValueOfKind(boolean throwOnError, int type, String name) throws ReportException {
    // A null name returns the type code as text, for example "13".
    if (name == null) {
      return Integer.toString(type);
    }
    // Without rows, a database field shows its SQL identifier instead of a value.
    if (type == 14 && pageSections == null && findFieldOfKind(false, type, name) != null) {
      DatabaseField f = (DatabaseField) findFieldOfKind(throwOnError, type, name);
      // only show the name of the column, not the value
      Database database;
      if (f.tableSource != null) {
        database = f.tableSource.getDatasource().getDatabase();
      } else {
        database = databaseTables.getDatasource(0).getDatabase();
      }
      return database.getSqlIdentifier_Alias(databaseTables, name);
    }
    Field d = findFieldOfKind(throwOnError, type, name);
    // A missing field yields the localized not-found message as the value, unless throwOnError is
    // set.
    if (d == null) {
      String msg = getEngine().getMsg("FieldNotFound", name, Field.typeNameOf(type));
      if (throwOnError) {
        throw ReportExceptionFactory.createReportException(getEngine(), msg);
      }
      return msg;
    }
    return getFieldValue(throwOnError, d);
  }

  /**
   * Find the summary field by some field information
   *
   *
   * @param throwOnError Indicates if an exception is thrown if the field is
   *            not found.
   * @param summaryType the summary operation of the searched summary field
   * @param sumName name of the number field, without field type prefix
   * @param sum2fname optional second field name of the summary field - us
   *            <code>null</code> if there is no second parameter for the
   *            search
   * @param groupname optional group field name of summary field - us
   *            <code>null</code> if there is no group for the search
   * @param will_be_printed Indicates that the group should (or shoud not be)
   *            printed
   * @return the found summary or <code>null</code>, if no summary is found
   * @throws ReportException if some error occurs
   */
  public final Field findSummaryField(boolean throwOnError, int summaryType, String sumName, String sum2fname, String groupname, int will_be_printed) throws ReportException {
    // Matches summaries by operation, first field name and type, optional second field, and group.
    // A group name also requires the same printed setting, and a summary without a group matches
    // only when no group name is given. A single-value prompt as first or second field returns the
    // prompt itself.
    int type1 = getFieldTypeCode(sumName);
    if (type1 != 14) {
      sumName = sumName.substring(1);
    }
    Field sum1fname = findFieldOfKind(throwOnError, type1, sumName);
    if (type1 == 16 && sum1fname != null) {
      if (!((PromptField) sum1fname).allowMultipleValues) {
        return findFieldOfKind(throwOnError, type1, sumName);
      }
    }
    Field sum2field = null;
    int type2 = 0;
    if (sum2fname != null) {
      type2 = getFieldTypeCode(sum2fname);
      if (type2 != 14) {
        sum2fname = sum2fname.substring(1);
      }
      sum2field = findFieldOfKind(throwOnError, type2, sum2fname);
      if (type2 == 16 && sum2field != null) {
        if (!((PromptField) sum2field).allowMultipleValues) {
          return findFieldOfKind(throwOnError, type2, sum2fname);
        }
      }
    }
    int groupfType = 0;
    if (groupname != null) {
      groupfType = getFieldTypeCode(groupname);
      if (groupfType != 14) {
        groupname = groupname.substring(1);
      }
    }
    for (int i = 0; summaryFields != null && i < summaryFields.length; i++) {
      Field summaryField = summaryFields[i];
      if (summaryType != ((SummaryField) summaryField).summaryOperation) {
        continue;
      }
      Field f1 = ((SummaryField) summaryField).getField();
      Field f2 = ((SummaryField) summaryField).getField2nd();
      if (f1 == null) {
        continue;
      }
      if (!sumName.equalsIgnoreCase(f1.name) || f1.type != type1) {
        continue;
      }
      if (f2 != null && sum2fname != null && (!sum2fname.equalsIgnoreCase(f2.name) || f2.type != type2)) {
        continue;
      }
      Group g = ((SummaryField) summaryField).getGroup();
      if (g == null) {
        // summary is over all records
        if (groupname == null) {
          return summaryField;
        }
      } else {
        Field gf = g.getField();
        if (groupname == null && gf == null) {
          return summaryField;
        }
        if (groupname != null && gf != null) {
          if (g.getSectionWillBePrinted() != will_be_printed) {
            continue;
          }
          if (!groupname.equalsIgnoreCase(gf.name) || gf.type != groupfType) {
            continue;
          }
          return summaryField;
        }
      }
    }
    return null;
  }

  /**
   * Starts the engine by adding it to the engine thread pool.
   * @throws ReportException if the engine cannot be started
   */
  public final void startEngine() throws ReportException {
    // Queues this context on engineThreadPool, where run does the work. If queuing fails, the
    // engine is marked finished with the failure, waiters are notified and the error is rethrown.
    try {
      ReportLogger.logMessage("engineThreadPool.start(this)");
      engineThreadPool.execute(this);
      return;
    } catch (Throwable t) {
      ByteArrayList il = getEngine().byteList;
      if (il != null) {
        il.trimToSize();
      }
      getEngine().byteList = null;
      finished2 = true;
      getEngine().finish();
      if (getEngine().failure == null) {
        getEngine().failure = renderFailure;
      }
      getEngine().notify();
      throw ReportExceptionFactory.createWrapException(getEngine(), t);
    }
  }

  /**
   * Starts the tree node at y and then, going up, each earlier node that is still invalid, so all
   * open ancestors get a start position.
   */
  final void renderSections(int y) {
    do {
      groupTree.startNode(y, printWidth, currentY + pageWidth, errorCount + pageWidth, -1);
    } while (--y >= 0 && groupTree.isInvalid(y));
  }

  /**
   * Returns the index of the first group whose sections are linked; it is
   * computed once: 2 for a single pass, else 1.
   * @return the start index
   */
  private int computeRenderMode() {
    // Computed once and cached.
    if (lastGroupIndex == -1) {
      lastGroupIndex = isSinglePass() ? 2 : 1;
    }
    return lastGroupIndex;
  }

  /**
   * Links sections within each group from the computed start index. A linked header section points
   * to the group's first footer section and a linked footer section to the first header section,
   * and the target is flagged. The last group entry is left out.
   */
  private void linkSectionPairs() {
    for (int j = computeRenderMode(); j < groupsA.length - 1; j++) {
      Group g = groupsA[j];
      if (g == null) {
        continue;
      }
      Area ah = g.header;
      Area af = g.footer;
      Section eh[] = ah.sections;
      Section ef[] = af.sections;

      for (int i = 0; i < eh.length; i++) {
        if (eh[i].linked) {
          ef[0].linkTarget = true;
          eh[i].linkedSection = ef[0];
        }
      }
      for (int i = 0; i < ef.length; i++) {
        if (ef[i].linked) {
          eh[0].linkTarget = true;
          ef[i].linkedSection = eh[0];
        }
      }
    }
  }

  /**
   * Linked sections of footerArea link to themselves.
   */
  private void linkSections() {
    Section ef[] = footerArea.sections;
    for (int i = 0; i < ef.length; i++) {
      Section f = ef[i];
      if (f.linked) {
        f.linkTarget = true;
        f.linkedSection = f;
      }
    }
  }

  /**
   * True for the main report while it is not busy.
   */
  final boolean isSinglePass() {
    return !isBusy() && subreportId == 0;
  }

  /**
   * Fetches and prepares the data before rendering. Preset rows are sorted and summarized
   * directly. A report without used fields, dll or tables gets an empty row source. Otherwise the
   * data is fetched, sorted and summarized, and sort by summary needs a second sort and summary
   * pass. Subreports then get the date and their data or an empty source, and their fetch errors
   * are kept for renderSubreport.
   */
  private void prepareAndFetchData2() throws ReportException {
    ReportLogger.logMessage("prepareAndFetchData");

    try {
      allowsGrowth = false;
      childRunning = false;
      autoLayout = false;
      if (pageLayout != null && getRowSource2() != null) {
        databaseTables.getDatasource(0).setDatabase(new Database());
        sortAndGroup(false);
        calcSummaryFields();
        // Second pass: sortAndGroup(true) keeps the current rows and can now use the summary
        // values.
        if (allowsGrowth && childRunning) {
          sortAndGroup(true);
          calcSummaryFields();
        }
        applyGroupSelection(groupFormula);
        writeSummaries();
      }
      else if (!hasUsedFields() || databaseTables.getDatasource(0).getDll() == null || databaseTables.getDatasource(0).getDll().length() == 0 || databaseTables.getTableCount() == 0) {
        // no database dll or no database request required
        ReportLogger.logMessage("No database dll or no database request required");
        pageLayout = pageSections = new ArrayRowSource(new Object[0][], this, true);
        databaseTables.getDatasource(0).setDatabase(new Database());
        // Used fields without any data source are an error.
        if (hasUsedFields()) {
          throw ReportExceptionFactory.createReportException(getEngine(), "stopRendering_noDataSet");
        }
        sortAndGroup(true);
      } else {
        // report with database fields in use
        setCurrentPage(0);
        if (ReportLogger.isForceReload()) {
          DatasourceConnector.executeReport(this, databaseTables.getDatasource(0).getDll());
        } else {
          startExecute();
        }
        sortAndGroup(false);
        calcSummaryFields();

        if (allowsGrowth && childRunning) {
          sortAndGroup(true);
          calcSummaryFields();
        }

        applyGroupSelection(groupFormula);
        writeSummaries();
        databaseTables.getDatasource(0).getDatabase();
        // Connections are closed here unless the row source still buffers from the database.
        if (!(pageSections instanceof BufferRowSource)) {
          Database.closeConnections(databaseTables);
        } 
      }

      if (subReports != null) {
        for (int i = 0; i < subReports.size(); i++) {
          final ReportContext subReportContext = subReports.get(i);
          subReportContext.setDate(getDate());
          subReportContext.summaryInfo.setLastSaved(summaryInfo.getLastSaved());
          if (subReportContext.pageLayout != null && subReportContext.getRowSource2() != null) {
            subReportContext.dataPreset = true;
            subReportContext.databaseTables.getDatasource(0).setDatabase(new Database());
          } else if (subReportContext.databaseTables.getDatasourceCount() == 0 || subReportContext.databaseTables.getDatasource(0).getDll().length() == 0) {
            // sub-report without database dll
            ReportLogger.logMessage("No database dll for sub-report.");
            subReportContext.dataPreset = true;
            subReportContext.pageLayout = subReportContext.pageSections = new ArrayRowSource(new Object[0][], subReportContext, subReportContext.hasRecordSelection);
            subReportContext.databaseTables.getDatasource(0).setDatabase(new Database());
          } else {
            // sub-report with database dll
            try {
              if (!ReportLogger.isForceReload()) {
                subReportContext.startExecute();
              } else {
                DatasourceConnector.executeReport(subReportContext, subReportContext.databaseTables.getDatasource(0).getDll());
              }

            } catch (ReportException e) {
              // Kept so that renderSubreport can draw the subreport empty instead of failing the
              // main report.
              subReportContext.lastError2 = e;
            }
          }
        }
      }
    } catch (OutOfMemoryError error) {
      throw ReportExceptionFactory.createWrapException(getEngine(), "prepareAndFetchData():" + subreportId, error);
    } finally {
      // autoLayout is switched back on however the method ends.
      autoLayout = true;
    }
  }

  private boolean groupRefreshPending;

  private int resetPosition;

  transient boolean restorePending;

  /**
   * Thrown to unwind layout to a save point. index is the group level to restart from, and 0 asks
   * for a keep-together area to be laid out again.
   */
  static final class RestoreSavePointException extends Exception {

    int index;

    RestoreSavePointException( int index ) {
      this.index = index;
    }
  }

  /**
   * Initializes the renderer before the rendering of a report starts.
   *
   * @throws ReportException
   *             if the initialization fails
   */
  abstract void initRendering() throws ReportException;

  /**
   * Renders all rows. Each row writes the headers from its break level, the body, and the footers
   * down to the next row's break level. A RestoreSavePointException restarts the row at the level
   * after committedSavePoint; with engineKind 2 and committedSavePoint 3 the level is 2, so
   * headers start again at index 3.
   */
  private void renderLoop() throws ReportException, Exception {
    try {
      getEngine().logStep( "start render report " + subreportId );
      // Opens the root tree node when the tree is built and the report type did not change.
      if( hasMoreRows() && !getEngine().typeChanged ) {
        groupTree.startNode( 0, printWidth, currentY, errorCount + pageWidth, committedSavePoint - engineKind );
      }
      for( int i = 0; i < groupsB.length; i++ ) {
        if( groupsB[i].getHierarchicalGrouping() ) {
          hasGroupOffsets = true;
          break;
        }
      }

      // Turns each hierarchical group's indents into running totals across the groups for every
      // row, so indents 300 and 600 in one row become 300 and 900.
      if( hasGroupOffsets ) {
        // accumulate the section indexes of the hierarchical groups
        for( int column = 0; column < getGroupCount(); column++ ) {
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
        // Break level of the current row; past the end of the levels, 1 is used.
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
            level = committedSavePoint - engineKind + 1;
            done = false;
          }
        }
      } while( hasNextRow() );
      // Closes the root node and builds the hierarchy; otherwise a single invalid node is marked
      // finished with zero coordinates.
      if( hasMoreRows() && !getEngine().typeChanged ) {
        groupTree.finishNode( 0, printWidth, totalHeight, committedSavePoint - engineKind );
        groupTree.rebuildHierarchy();
      } else if( groupTree.size() == 1 ) {
        SortColumn sc = groupTree.getNode( 0 );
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

  /**
   * footerArea is the per-row area here, and each call counts one more row on the page.
   */
  private void renderBody() throws Exception {
    renderAreaWithBreaks( footerArea );
    groupNodeCount++;
  }

  /**
   * Renders the report. Runs in a worker thread of the engine.
   */
  public synchronized void run() {
    // Worker entry point. The main report fetches its data first and reserves slot 0 of
    // sectionList for the group tree. Then the page state is reset, sections are linked, texts
    // translated, the renderer initialized, save points created for each group from engineKind,
    // and the first page started. After renderLoop the last area is rendered and the last page
    // finished or dropped, and the finally block publishes the result and notifies waiters.
    try {
      Engine engine = getEngine();
      if( subreportId == 0 ) {
        final long t1 = engine.timer.now();
        engine.logStep( "start report " + subreportId );
        if( ReportViewerSupport.isWarningEnabled() ) {
          final long t2 = engine.timer.now();
          // Warns when the main report waited more than 5 seconds in the queue.
          if( t2 - t1 > 1000 * 5 ) {
            ReportViewerSupport.logError( "Report has been in queue for " + ((t2 - t1) / 1000)
              + " seconds. Currently " + engineThreadPool.getTaskCount()
              + " reports are in the queue." );
          }
        }
      }
      listModel = new IntList();
      // Reuses the engine's page list when present; otherwise a new list is created and shared
      // with the engine.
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
        // Slot 0 is reserved here; writeResult later sets it to the group tree data.
        sectionList.add( null );
        prepareAndFetchData2();
      }
      // The tree node counter starts at 1, after the root, or at 0 when the report type changed.
      setPageCountValue( engine.typeChanged ? 0 : 1 );
      printWidth = 0;
      copies = 1;
      stopped = false;

      linkSectionPairs();
      linkSections();

      hasPadding = reportProperties.columnWidth > 0 && reportProperties.multiColumn;
      skipGroup( 0 );

      lastError = null;

      // Positions the row source on the first row before rendering starts.
      hasNextRow();

      translateTexts();

      workerThread = (ThreadPool.WorkerThread)Thread.currentThread();

      initRendering();

      calculateAvailableHeight();

      // One save point per group index from engineKind up; lower indexes stay null.
      savePoints = new RendererSavePoint[groupsA.length];
      for( int i = engineKind; i < savePoints.length; i++ ) {
        savePoints[i] = createSavePoint();
        savePoints[i].groupIndex = i;
        savePoints[i].elementPosition = getPageCountValue();
      }
      committedSavePoint = engineKind;

      currentSavePoint = createSavePoint();

      // With no rows and the suppress option set, every existing area of the engine is suppressed.
      // The loop counts down the non-null areas until all are handled.
      if( reportProperties.isSuppressIfNoRows() ) {
        if( hasNoRows() ) {
          int areaCount = engine.getAreaCount();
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

      // Rewinds the rows, then renders groupFooterArea after the last row.
      rewindRows();

      // reread the last group footer area
      renderAreaWithBreaks(groupFooterArea);

      if( !inSubReport ) {
        // The last page is finished when it is the first page, has content below the page top
        // block, or has open columns. Otherwise it is empty, so the page counter is decremented
        // and the tree nodes are clamped to the last real page.
        if( printWidth == 1 || currentY > pageCount || columnOffset > 0 ) {
          needsReset = false;
          layoutRow( false, false, false, false );
        } else {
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
      // Only the first error is kept. The message is replaced by the exception text when it is
      // missing or shorter than 10 characters.
      try {
        if( lastError == null ) {
          lastError = t; // collect only the first error
        }
        ReportViewerSupport.logTrace( t );
        getEngine().setErrorMsg( t.getMessage() );
        if( getEngine().getErrorMsg() == null || getEngine().getErrorMsg().length() < 10 ) {
          getEngine().setErrorMsg( t.toString() );
        }
      } catch (Throwable t2) {
        // ignore error while handling another error
      }
    } finally {
      finished2 = true;
      if( subreportId == 0 ) {
        // Main report: record the page count, release subreports still running, close resources,
        // then write the result under the engine lock and mark the engine finished.
        getEngine().documentPageCount = printWidth;
        if( subreports != null ) {
          for( int i = 0; i < subreports.size(); i++ ) {
            ReportContext sub = subreports.get( i );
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
        if( getEngine().pendingException == null ) {
          getEngine().pendingException = lastError;
        }

        synchronized( getEngine().lock ) {
          writeResult();
          getEngine().lock.notify();
        }
        synchronized( getEngine() ) {
          getEngine().finish();
          getEngine().notifyAll();
        }
      } else {
        // A subreport tells its parent it has finished by counting in the parent and waking it.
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
    // An error is stored serialized as a wrapped ReportException. Otherwise the group tree is
    // written to slot 0: in full form for a ReportEncoder, and as encoded groups for other
    // contexts. If encoding fails, EMPTY_BYTES is written and the error is recorded.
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
          sectionList.set( errorMessage, -1 );
        } catch( ArrayIndexOutOfBoundsException e ) {
          // ignore
        }
      } else {
        byte[] groupTreeData = EMPTY_BYTES;
        try {
          if( groupTree != null ) {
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

  /**
   * Counts rows back from the current one until a row with a break at or above the level; an empty
   * level list gives 1. Example: level argument 0 becomes 1, and statuses 1,0,0 at row position 3
   * give 2, because the row with the break stops the count.
   */
  private final int countSectionsBelowLevel( int groupIndex ) {
    groupIndex = groupIndex + 1;
    int finalCount = 0;
    if( pageSections.size() == 0 ) {
      return 1;
    }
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
    // keepTogether 0 never restores and a negative value always does. A positive value restores
    // when it exceeds the rows counted back to the group's break, so 3 with 2 rows restores.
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

  /**
   * Writes the headers from level down to the last group. Each header is preceded by saveState, so
   * findRestorePoint can return to it, and followed by advancing the tree node counter.
   * committedSavePoint ends one past the last group handled.
   */
  private void writeGroupHeaders( int level ) throws ReportException, RestoreSavePointException {
    int last = groupsA.length - 1;
    for( int i = level; i < last; i++ ) {
      Group group = groupsA[i];
      currentGroup = group;
      if( group.groupField != null && group.header != null ) {
        final RendererSavePoint savePoint = savePoints[i];
        saveState( savePoint );
        savePoint.elementPosition = getPageCountValue();
        // The node about to be used should still be invalid; otherwise the state is logged as an
        // error.
        if( hasMoreRows() && !groupTree.isInvalid( getPageCountValue() ) ) {
          ReportViewerSupport.logError( "RendererBase.writeGroupHeaders " + getPageCountValue() + " "
            + groupTree.getNode( getPageCountValue() ) );
        }
        savePoint.hasFooter = false;
        // Preview values of the next group's elements are cleared before this header renders.
        clearGroupElements( i );
        renderAreaWithBreaks(group.header);
        savePoint.hasFooter = true;
        if( hasMoreRows() ) {
          setPageCountValue( getPageCountValue() + 1 );
        }
      }
      committedSavePoint = i + 1;
    }
  }

  /**
   * Renders the headers of the groups in the given range again, if the group header should be repeated.
   */
  private void renderGroupFooters( int startLevel, int endLevel ) throws ReportException {
    // Repeats group headers at the top of a new page for the groups from startLevel up to
    // endLevel, one fewer while a footer of a repeating group is rendering. Each repeated header's
    // height is added to pageCount, so it counts as page top content. isStopped reports true
    // meanwhile.
    int index = endLevel;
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
          renderArea(group.header, errorCount - currentY);
        } catch( RestoreSavePointException e1 ) {
          throw ReportExceptionFactory.createWrapException( getEngine(), e1 );
        }
        int dy = currentY - oldY;
        pageCount += dy;
      }
    }
    inGroupRestore = false;
  }

  /**
   * Writes footers from the deepest group up to endLevel; with 5 groups and endLevel 2 that is
   * index 3, then index 2. Each footer finishes its tree node and counts toward groupNodeCount.
   * For keep-together groups it also invalidates the save point, so findRestorePoint no longer
   * rolls back into the completed group.
   */
  private void writeGroupFooters( int endLevel ) throws ReportException, RestoreSavePointException {
    int index = groupsA.length - 1;
    while( index-- > endLevel ) {
      Group group = groupsA[index];
      currentGroup = group;
      if( group.groupField != null && group.footer != null ) {
        // Page breaks during this footer do not repeat this group's header when it repeats outside
        // the footer.
        if( group.repeatGroupHeader && !group.repeatGroupHeaderWithinFooter ) {
          cancelled = true;
        }
        renderAreaWithBreaks(group.footer);
        cancelled = false;
        if( hasMoreRows() ) {
          int pos = savePoints[index].elementPosition;
          if( pos < groupTree.size() ) {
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
        if( group.keepTogether != 0 ) {
          invalidateSavePoint( savePoints[index] );
        }
      }
      committedSavePoint = index;
    }
  }

  /**
   * Clears the preview values in the header and footer of the group after index.
   */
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
    // Replaces the labels of fragments of type 59 and the chart titles with their translations
    // from the locale's bundle, then mirrors the layout for right-to-left locales. Without a
    // bundle nothing happens, and a stack overflow becomes a translationStackOverflow report
    // error.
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
    // Mirrors x positions across the usable width: an element at x 1000 with width 2000 in a width
    // of 10000 moves to 7000. Line types 37 and 38 swap and mirror their two x values, and the
    // margins are swapped at the end.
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
            int tmp = el.x2;
            el.x2 = paperWidth - el.xPosition;
            el.xPosition = paperWidth - tmp;
            break;
          }
          default: {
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
    // Drill-down reports use their own suppress setting.
    if( getEngine().typeChanged ) {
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
    // Returns true when neither the area nor any of its sections has a fixed suppress without a
    // formula.
    boolean suppressed = area.isSuppress() && area.getSuppressFormula() == null;
    Section[] sections = area.sections;
    for( int i = 0; i < sections.length; i++ ) {
      suppressed |= sections[i].isSuppress() && sections[i].getSuppressFormula() == null;
    }
    return !suppressed;
  }

  /** Releases the resources of this renderer and its subreports. */
  final void closeResources() {
    // Closes subreports first, then runs the subclass cleanup; the main report records its row
    // count. Row sources are dropped, and tables are released when the first datasource is still
    // connected.
    try {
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

  /**
   * True when attaching the formula gives a positive result; errors count as false.
   */
  private final boolean isFormulaTrue( FormulaField f ) {
    try {
      if( f != null && f.attachTo( this ) > 0 ) {
        return true;
      }
    } catch( ReportException e ) {
      // ignore
    }
    return false;
  }

  /**
   * Computes depth, the height of the page-bottom area, and from it errorCount, the lowest y for
   * content. Underlay sections overlap what follows: a normal section of 200 followed by an
   * underlay section of 300 gives depth max(200, 200 + 300) = 500.
   */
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
              maxUnderlayHeight = Math.max( maxUnderlayHeight, depth + sec.height );
            } else {
              depth += sec.height;
            }
          }
        }
        depth = Math.max( depth, maxUnderlayHeight );
      }
    }
    errorCount = totalHeight - pageWidth - pageHeight - depth;
  }

  /**
   * The column step falls back to the full width when no column width or spacing is set.
   */
  private final void calculateAvailableHeight() {
    availableHeight = rightMargin - paperWidth - paperHeight;
    int minOffset = reportProperties.columnWidth + reportProperties.columnSpacing;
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
    // Finishes the current page. It checks whether a rollback is needed, renders the page-bottom
    // area at errorCount with the row set to where the last section began, renders any page device
    // overlay and the page content, then restores the row. A subreport hands control to its parent
    // and waits. A rollback exception found at the start is thrown at the end, after the page was
    // written.
    if( inSubReport ) {
      throw new ReportException( "Invalid render state. Page already finish.", 0 );
    }
    RestoreSavePointException ex = null;
    if( allowNewPage ) {
      ex = findRestorePoint();
    }

    final int l = getFieldCount();
    // Page-bottom formulas see the row on which the last section began.
    skipGroup(cachedHeight);
    final boolean hasSavePoint;
    // Outside multi-column areas, any open column row is closed before drawing.
    if( !isPaginating() && !(hasSavePoint = needsSavePoint( pageHeaderArea )) ) {
      restoreMarker();
    }

    // Open lines that do not belong to column areas are drawn down to the page bottom.
    drawElements( false, false );

    if( pageHeaderArea != null ) {
      calculateFooterHeight();
      // The page top block must leave room for the bottom area.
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
    // The subreport waits here until its parent asks for the next page.
    if( subreportId > 0 && endSection ) {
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
    // Marks the page as finished, so the next section starts a new page through renderPass.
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

    // Places the finished row into the next column or ends the page. Example with column step
    // 3000, column width 2800 and width 9000: offsets 0 and 3000 still fit, but at 6000 the test
    // 6000 + 3000 + 2800 > 9000 holds and the row block ends.
    if( fromRow && (!suppress || !reportProperties.allowSplitRows)
      && (!suppress || resetPosition != currentY) ) {
      accumulatedHeight += columnIndex;
      if( columnOffset + columnIndex + reportProperties.columnWidth > availableHeight ) {
        // With split rows allowed, the next row starts below the lowest column, and the page only
        // ends once that position is past errorCount.
        if( reportProperties.allowSplitRows ) {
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
    // Not a row placement: open lines are drawn to the bottom, then the page is finished.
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
    // Looks for the first keep-together group whose header was saved on this page and whose
    // content must move. That is the case when rows stood on the page before the header and the
    // header did not start at the page top, or when the header is complete but nothing has been
    // rendered on this page since. Returning an exception rolls back; otherwise a pending
    // keep-together area is restored.
    int startIndex = hasGroupRestorePoints() ? 2 : 1;
    for( int i = startIndex; i < groupsA.length - 1; i++ ) {
      Group group = groupsA[i];
      final RendererSavePoint savePoint = savePoints[i];
      if( savePoint.dirty && group.groupField != null && group.header != null ) {
        final boolean needsSave = needsRestore( group, i );
        if( needsSave && savePoint.endX > 0 && !savePoint.footerWritten ) {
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
    if( needsReset ) {
      needsReset = false;
      restoreState( currentSavePoint );
      return new RestoreSavePointException( 0 );
    }
    return null;
  }

  /**
   * Draws the open lines of each section in the row set whose column mode matches table, skipping
   * type 26 sections. Layout-dirty lines end at their cached size and are removed. Other lines are
   * drawn to errorCount and continue on the next page from pos, which is the column row start or
   * -1.
   */
  private void drawElements( boolean table, boolean render ) {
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
          if( (l.yPosition == l.y2) && (l.section == sec) ) {
            continue;
          }
          if( l.layoutDirty ) {
            if( l.cachedSize < l.cachedIndex ) {
              l.cachedSize = errorCount;
            }
            if( l.type == 37 ) {
              drawLine( l.xPosition, l.cachedIndex, l.x2, l.cachedSize, (Line)l );
            } else {
              drawElement( l.xPosition, l.cachedIndex, l.x2, l.cachedSize, l );
            }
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

  private boolean prepared;

  private boolean recheckFooter;

  private ObjectList rowSelection;

  /**
   * Restores the group's save point, clears dirty2 on the deeper save points and sets their copies
   * to -100, then returns the exception for the caller to throw.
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

  /**
   * Hook that renderPass runs for each new page.
   */
  void prepareRender() { }

  /**
   * Starts a new page and lays out the areas at its top and bottom.
   * 
   * @throws ReportException
   * @throws RestoreSavePointException
   */
  final void renderPass() throws ReportException, RestoreSavePointException {
    // Starts a new page: checks the page limit or stop request, resets the page state, numbers the
    // page, computes the bottom limit and renders the page top. The first page renders detailArea
    // without headerArea and may leave out pageHeaderArea; later pages render headerArea unless a
    // cross tab still spans onto them. Finally the repeated group headers are rendered, and open
    // lines get their start on this page.
    if( subReportID == 0 ) {
      // With subReportID 0, rendering stops with CancledByUser once pageLimit pages exist.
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

    savedRow = -1;
    elementIndex = -1;

    // After a page number reset, row selection entries get page numbers relative to the reset, and
    // counting restarts.
    if( groupRefreshPending ) {
      if( getRowSelection() != null ) {
        for( int i = 0; i < getRowSelection().size(); i++ ) {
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

    pageNumber++;
    calculateFooterHeight();

    prepareRender();

    if( rowSource.current() != null && subReportID == 0 ) {
      beforeRender();
    }

    if( pageNumber == 1 ) {
      int oldPageBottom = pageBottom;
      Area oldPageHeader = pageHeaderArea;
      if( reportProperties.suppressFirstPageHeader ) {
        // The page-bottom area is left out of the first page, and its height is given to the
        // content.
        pageHeaderArea = null;
        pageBottom += depth;
      }
      Area oldHeader = headerArea;
      headerArea = null;
      renderAreaWithBreaks( detailArea );
      headerArea = oldHeader;
      // detailArea filled the page, so a new page is started.
      if( inSubReport ) {
        renderPass();
      }
      try {
        // Content below the page top is finished as a page of its own.
        if( pageStarted && !isPaginating() && currentY > pageCount ) {
          renderRow( false, false );
          return;
        }
      } finally {
        pageHeaderArea = oldPageHeader;
        calculateFooterHeight();
      }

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
    // pageCount is the height of the page top block; later steps use it to tell whether any
    // content follows.
    pageCount = currentY - oliy;

    for( int i = 0; i < rowSet.size(); i++ ) {
      Section section = rowSet.get( i );
      elementCounter = 0;
      // Open lines in type 5 sections without a fixed layout get their start at the page top.
      if( section.getType() == 5 ) {
        Area parentArea;
        if( (parentArea = (Area)section.getParent()) == null ) {
          parentArea = section;
        }
        if( parentArea.getLayoutInfo() == null || !parentArea.getLayoutInfo().fixed ) {
          for( AbstractLineElement line; (line = nextLineElement( section )) != null; ) {
            if( line.cachedIndex < 0 ) {
              line.cachedIndex = currentY;
            }
          }
        }
      }
      section.cachedWidth = 0;
      section.cachedHeight = 0;

    }

    groupNodeCount = 0;
    // Headers of open groups are repeated below the page top.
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

  /**
   * Appends a page to sectionList. With subReportID 0 the engine is notified, so readers can fetch
   * pages as they arrive.
   */
  final void writeBuffer( ByteWriter buffer, int lastY ) {
    listModel.setLastY( lastY );
    byte[] data = buffer.toByteArray();
    if( subReportID == 0 ) {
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
   * On reset, the section's state, the page-reset flag, the row selection and the formula state go
   * back to how they were before the section was tried, so it can be laid out again on the next
   * page.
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

  /**
   * Lays out an area within height y without page breaks inside it; used for the page top and
   * bottom blocks and for repeated headers.
   */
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
        maxPosition = currentY + reportProperties.reserveHeight;
      }

      int oliy = currentY;
      int oldPageNumber = pageNumber;

      needsReset = false;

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
          int offset = section.type == 26 ? section.height : y + oliy - currentY;
          // On the first page, a type 25 section that no longer fits moves to a new page, and the
          // remaining sections are skipped.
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
      // When the area added content, column areas get their spacing and any page break after;
      // otherwise the saved column state is put back.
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
      // Suppressed areas still evaluate formula field elements, and cancelled evaluations are
      // removed from the row selection.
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

    // A page number reset takes effect at the next page.
    if( area.isResetPageNumberAfter( this ) ) {
      groupRefreshPending = true;
    }
  }

  boolean shouldRenderElement( AbstractValueElement ve ) {
    return ve.isRendered( this );
  }

  /**
   * Subclasses return true when they lay out without pages, which skips many of the break rules.
   */
  boolean isPaginating() {
    return false;
  }

  boolean allowsBreak() {
    return true;
  }

  /**
   * Moves a bottom-aligned section to the page bottom and measures it again there, only for the
   * first part of the section.
   */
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

  /**
   * Current column index; offset 6000 with step 3000 gives 2.
   */
  final int getCurrentRow() {
    return accumulatedHeight / columnIndex;
  }

  /**
   * Column areas require columns to be enabled: area type 34, or group areas of types 31 and 32
   * when group areas are included.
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
   * Leaves column mode before a full-width area. It saves the column state, moves below the lowest
   * column less the spacing, and clears the marker. Returns whether a column row was open.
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

  /**
   * Puts the column state back when the area laid out nothing; this is blocked once an underlay
   * has set pageHeight2 to -1.
   */
  private final void restoreSavedState() {
    if( pageHeight2 >= 0 ) {
      accumulatedHeight = pageHeight2;
      savedRow = marginTop;
      elementIndex = marginLeft;
      currentY = savedPosition;
      columnOffset = endPage;
    }
  }

  /**
   * A reserve height only applies when columns are enabled.
   */
  private final boolean canUseReserve() {
    if( hasPadding && reportProperties.reserveHeight > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Hierarchical groups shift the column by their accumulated indent, indexed by the number of
   * valid groups minus one.
   */
  private void computeGroupOffset() {
    if( currentGroup != null && hasGroupOffsets && currentGroup.columnOffsets != null ) {
      columnOffset = currentGroup.columnOffsets[getRecordNumber() - 1] + accumulatedHeight;
    } else {
      columnOffset = accumulatedHeight;
    }
  }

  /**
   * Lays out an area section by section with page breaks. Each section is measured against
   * lowerLimit and moved to the next page when it does not fit or must be kept together, and it is
   * split over pages while section.initialized reports content left. A keep-together area that
   * starts below the page top is laid out again from currentSavePoint when findRestorePoint asks
   * for it.
   */
  final void renderAreaWithBreaks( Area area ) throws ReportException, RestoreSavePointException {
    setFormulaFieldsLevel( formulaFields, 0 );

    // A new page before the area only applies when content already follows the page top.
    if( area.isNewPageBefore( this ) && currentY > pageCount && area.type != 25 ) {
      pageStarted = allowsBreak();
    }

    int type;
    if( hasGroupOffsets && ((type = area.getType()) == 5 || type == 6 || type == 2) ) {
      computeGroupOffset();
    }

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

      // renderA remembers whether this area may be retried after a keep-together rollback.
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
            // A new page before the section, or a pending break, starts a new page unless the page
            // holds only its top block.
            if( ((section = area.sections[thisx]).isNewPageBefore( this ) || pageStarted) && !isPaginating() && section.type != 25
              && (section.type != 28 || thisx != 0) && currentY > pageCount && !inSubReport ) {
              layoutRow( true, false, false, false );
            }
            pageStarted = false;

            if( isAreaRendered( (Area)section ) ) {

              if( inSubReport ) {
                renderPass();
                if( !paginating ) {
                  lowerLimit = pageBottom;
                }
              }

              // Hierarchical indents narrow the section, or the subreport width, for this section
              // only; the old value is restored afterwards.
              int oldWidth = 0;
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
              // Repeats while the section has content left for another page; compt is the height
              // already printed.
              do {
                int i3 = getSectionPadding( section );

                section.xPosition = columnOffset;
                section.yPosition = currentY;

                // Padding from an underlay must still fit, and measuring then uses the remaining
                // space.
                if( currentY + i3 <= lowerLimit ) {
                  i3 = measureSection( section, lowerLimit - currentY, compt, savePoint, paginating );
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
                      section.cachedX = i3 = lowerLimit - currentY;
                    }
                  }
                }

                // Keep-together applies unless a cross tab is handling its own breaks.
                boolean cr = section.initialized && section.isKeepTogether( this );
                if( crossTabActive && dirty2 ) {
                  cr = false;
                }
                if( crossTabExpand ) {
                  cr = false;
                }
                // The section moves to a new page when it does not fit or must be kept together.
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
                    // At the page top the section cannot move, so it is placed and the page is
                    // finished after it.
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
                    // A cross tab that still expands forces a break and is measured again on the
                    // new page.
                    if( crossTabExpand && (currentY > lowerLimit || i3 == 0) ) {
                      enterSection( section, true );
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
                    // The page ends after the split section; lines that end above the printed part
                    // are removed first.
                    if( wip5 ) {
                      elementCounter = 0;
                      for( AbstractLineElement line; (line = nextLineElement( section )) != null; ) {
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
          // Only a keep-together restart (index 0) on an area that may retry is handled here;
          // other levels go up to renderLoop.
          if( e.index != 0 || !renderA ) {
            throw savePointException;
          }
          if( area.getType() == 5 && isCluster() ) {
            restoreProcessorCount( getProcessorCount() );
          }
          retry = true;
        }
      } while( retry );

      // Content was added: apply the reserve end, the spacing and any page break after; otherwise
      // restore the column state.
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
      // Suppressed areas still evaluate formula field elements and record requested page breaks.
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
    // Type 29 and type 26 areas do not request a break after themselves.
    if( area.isNewPageAfter( this ) && area.type != 29 && area.type != 26 ) {
      pageStarted = allowsBreak();
    }

    if( area.isResetPageNumberAfter( this ) ) {
      groupRefreshPending = true;
    }
  }

  /**
   * Moves below an underlaid section that ended lower in the same column, and returns the height
   * added.
   */
  private final int getSectionPadding( Section section ) {
    if( section.laidOut && currentY < section.cachedHeight && columnOffset <= section.cachedWidth ) {
      int pad = section.cachedHeight - currentY;
      currentY += pad;
      return pad;
    }
    return 0;
  }

  /**
   * Hook that records the page reset flag before a section is laid out.
   */
  void markSectionDone( Section section, int cprptComptOuterLoop ) {
    previousPending = groupRefreshPending;
  }

  abstract void renderSectionLines( Section section, int y, int iterations );

  abstract void finishSection( Section section, int compt );

  /**
   * Sets the section width for column or full-width layout, then gets the height from
   * computeSectionHeight. An underlaid section takes no height of its own; it records its bottom
   * on the previous section, so getSectionPadding can move below it later.
   */
  private final int measureSection( Section section, int availableSize, int possibleOffset, boolean isRow, boolean xRelative ) throws ReportException {
    if( isRow ) {
      section.width = reportProperties.columnWidth;
      if( savedRow == -1 ) {
        savedRow = currentY;
      }
    } else {
      section.width = paperHeight - paperWidth - leftMargin - section.xPosition;
    }

    int cachedHeight = section.cachedX = computeSectionHeight( section, availableSize, possibleOffset, isRow, xRelative );
    if( section.isVisibleOnUnderlay( this ) ) {
      // an underlaid section takes no height of its own
      if( section.previousSection != null ) {
        section.previousSection.cachedHeight = currentY + cachedHeight;
        section.previousSection.cachedWidth = columnOffset;
      }
      if( cachedHeight > 0 ) {
        pageHeight2 = -1;
      }
      cachedHeight = 0;
    }

    return cachedHeight;
  }

  private boolean started;

  private int renderCount;

  private final EvaluationContext formulaEvaluator2 = new EvaluationContext();

  int reportId;

  String reportName = "";

  private boolean firstPass = true;

  /**
   * Renders the elements of one section within the height left, starting top units into the
   * section. Elements below the limit are marked to continue on the next page, and the section is
   * marked initialized when any element has more to print. Line elements that span sections are
   * registered instead of drawn. Returns the height used.
   */
  private final int renderSection(Section section, int left, int top, boolean width, boolean skipAreaOverflow) throws ReportException {
    formulaEvaluator.setContext(formulaEvaluator2);
    if (getRows() != null) {
      lastPageIndex = getRows().size();
    }
    int max = 0;
    int lineY2 = 0;
    int m = 0;
    boolean sectionSkipped = false;
    boolean initialized = section.initialized;
    section.initialized = false;
    // Pending tree levels are started before the next content section.
    if (groupTreeRevision > 0 && section.type != 25 && section.type != 26) {
      renderSections(groupTreeRevision);
    }
    currentSection = section;
    markSectionDone(section, left);
    boolean startsSection = top == 0 && section.startsNewPage(this);
    // A section taller than the space left is cut to that space, or returns at once when the page
    // already has content and overflow is not allowed.
    if (!startsSection && (max = Math.max(0, section.height - top)) > left) {
      if (currentY > pageCount && !skipAreaOverflow) {
        return max;
      }
      max = left;
    }
    Element[] elements = section.getElements();
    // Cross tabs are counted only for the first part of a section.
    if (top == 0) {
      crossTabIndex = 0;
      crossTabCount = 0;
      for (int i = 0; i < elements.length; i++) {
        if (elements[i].type == 49) {
          crossTabCount++;
        }
      }
    }

    if (crossTabCount > 1 && crossTabIndex == 0 && top == 0 && this instanceof DocumentContext) {
      ((DocumentContext) this).linkSectionPairs();
    }

    boolean isCrossTab = false;

    for (int index = 0; index < elements.length; index++) {
      crossTabActive = false;
      Element element = elements[index];
      int yPosition = element.yPosition;
      if (element instanceof AbstractLineElement) {
        lineY2 = ((AbstractLineElement) element).y2;
      }

      isCrossTab = element.type == 49;
      // elements continued from a previous page are moved up by the part already printed
      if (element.initialized && !isCrossTab) {
        // yPosition and y2 are put back at the end of the loop.
        element.yPosition = Math.max(0, element.yPosition - top);
        if (element instanceof AbstractLineElement) {
          ((AbstractLineElement) element).y2 = Math.max(0, lineY2 - top);
        }
      }

      // With several cross tabs, a cross tab that follows an initialized one waits for it.
      if (isCrossTab && crossTabCount > 1) {
        boolean first = true;
        for (int previousIndex = index - 1; previousIndex >= 0; previousIndex--) {
          Element previous = elements[previousIndex];
          if (previous.type == 49 && previous.initialized) {
            first = false;
            break;
          }
        }

        if (!first) {
          element.initialized = true;
          continue;
        }
      }

      // On a continuation, only elements that still have content are rendered.
      if (!initialized || element.initialized) {
        if (!element.evaluateSuppress(this) && element.xPosition < section.width) {
          // Elements that start below the space left wait for the next page.
          if (element.yPosition > left) {
            element.initialized = true;
            section.initialized = true;
          } else if (element.type == 42 && errorCount > element.height && element.yPosition + element.height > left && element.yPosition > 0) {
            element.initialized = true;
            section.initialized = true;
          } else {
            switch (element.type) {
              case 35: {
                Text text = (Text) element;
                if (text.paragraphs.length == 0) {
                  text.addParagraph().addTextPart("");
                }
                try {
                  m = renderText(text, left - element.yPosition);
                } catch (CancelException ex) {
                  m = element.yPosition + element.height;
                }
                break;
              }
              case 36:
                try {
                  m = renderFieldElement((FieldElement) element, left - element.yPosition);
                } catch (CancelException ex) {
                  m = element.yPosition + element.height;
                }
                break;
              case 37:
              case 38: {
                AbstractLineElement line = (AbstractLineElement) element;
                line.initialized = false;
                // Lines that end in another section, or extend to the section bottom, are kept
                // open with their start; other lines are drawn now.
                if (section != line.endSection && line.endSection != null || line.extendToBottomOfSectionWhenPrinting) {
                  if (line.cachedIndex < 0) {
                    line.cachedIndex = section.yPosition + element.yPosition;
                    addLineElement(line);
                    if (line.endSection == null) {
                      line.endSection = section;
                    }

                    if (section.type == 25 && line.endSection.type != 26 && line.endSection.type != 29) {
                      line.layoutDirty = true;
                    }

                    if (section.type != 25 && line.endSection.type == 26) {
                      line.positionDirty = true;
                    }
                  }
                } else if (line.type == 37) {
                  renderLine(section.yPosition, (Line) element);
                } else {
                  renderLineElement(section.yPosition, line);
                }
                break;
              }
              case 39:
                m = renderSubreport((Subreport) element, left - element.yPosition);
                break;
              case 42: {
                Chart chart = (Chart) element;
                chart.enabled = section.type != 31 && section.type != 32;
                chart.initialized = false;
                m = renderChart(chart);
                break;
              }
              case 46:
                element.initialized = false;
                m = renderPicture((Picture) element);
                break;
              case 48:
                m = renderDatabasePicture((DatabasePicture) element);
                break;
              case 49: {
                CrossTab crossTab = (CrossTab) element;
                crossTabActive = true;
                crossTab.needsLayout = section.type != 31 && section.type != 32;
                m = renderCrossTab(crossTab, left - element.yPosition);
                crossTabExpand = crossTab.modified;
                if (crossTab.hasCustomLayout) {
                  crossTab.wrapEnabled = true;
                  crossTab.hasCustomLayout = false;
                }

                if (!element.initialized) {
                  crossTabExpand = false;
                }
                break;
              }
              case 68:
                drawBean((JavaBean) element);
                break;
              default:
                break;
            }

            if (m > max) {
              max = m;
            }

            if (element.initialized && isCrossTab && crossTabExpand && ((CrossTab) element).pendingSpan == 1 && m < max) {
              max = m;
            }

            if (element.initialized) {
              section.initialized = true;
            }
          }
        } else if (element.type == 36 && element.dataField.type == 13) {
          try {
            getFieldValue(false, element.dataField);
          } catch (CancelException ex) {
            getRows().removeElement(ex);
          }
        }
      }

      element.yPosition = yPosition;
      if (element instanceof AbstractLineElement) {
        ((AbstractLineElement) element).y2 = lineY2;
      }
    }

    // Type 25 and type 26 sections never continue on a next page.
    if (section.initialized && (section.type == 25 || section.type == 26)) {
      section.initialized = false;

      for (int i = 0; i < elements.length; i++) {
        elements[i].initialized = false;
      }
    }

    // A short result is raised to the section height, but for the main report it is capped to the
    // space left.
    if (max > 0 && max < section.height && !initialized && !isCrossTab && !section.initialized) {
      max = section.height;
      if (max > left && subreportId == 0 && (!startsSection || currentY == pageCount)) {
        max = left;
      }
    }

    // Something is drawn only when the section took height or no space was left.
    if (left == 0 || max > 0) {
      int sectionWidth;
      if (subreportId == 0) {
        sectionWidth = section.width;
      } else if (width) {
        sectionWidth = reportProperties.defaultHeight;
      } else {
        sectionWidth = marginRight;
      }

      renderSectionLines(section, sectionWidth, max);
      if (groupTreeRevision > 0 && section.type != 25 && section.type != 26) {
        groupTreeRevision = 0;
      }
    } else {
      enterSection(section, false);
      sectionSkipped = true;
    }

    placeSectionElements(section, max, sectionSkipped);

    // A section of height 0 pulls the start of its open lines up to the section top.
    if (max == 0) {
      for (int i = 0; i < lineElements.size(); i++) {
        AbstractLineElement line = (AbstractLineElement) lineElements.getElement(i);
        if (line.section == section && line.cachedIndex > section.yPosition) {
          line.cachedIndex = section.yPosition;
        }
      }
    }

    if (!sectionSkipped) {
      finishSection(section, max);
    }

    // Sections can request a page number reset.
    if (section.requiresGroupRefresh(this)) {
      groupRefreshPending = true;
    }

    return max;
  }

  /**
   * Handles a section that is skipped for layout: it positions the section, evaluates formula
   * fields, opens its spanning lines, and draws the lines that end in it at height 0.
   */
  private void layoutSection(Section section) throws ReportException {
    getSectionPadding(section);
    section.xPosition = columnOffset;
    section.yPosition = currentY;
    Element[] elements = section.getElements();
    for (int i = 0; i < elements.length; i++) {
      Element element;
      switch ((element = elements[i]).type) {
        case 36:
          if (element.dataField.type == 13) {
            try {
              getFieldValue(false, element.dataField);
            } catch (CancelException ex) {
              getRows().removeElement(ex);
            }
          }
          break;
        case 37:
        case 38:
          if (!element.evaluateSuppress(this) && element.xPosition < columnOffset + section.width) {
            AbstractLineElement line = (AbstractLineElement) element;
            if (section != line.endSection && line.endSection != null && line.cachedIndex < 0) {
              line.cachedIndex = section.yPosition;
              addLineElement(line);
              if (section.type == 25 && line.endSection.type != 26 && line.endSection.type != 29) {
                line.layoutDirty = true;
              }

              if (section.type != 25 && line.endSection.type == 26) {
                line.positionDirty = true;
              }
            }
          }
          break;
        default:
          break;
      }
    }

    placeSectionElements(section, 0, false);
    clearLineElements(section);
  }

  /**
   * Draws the lines that end in this section. Bottom-extending lines go to the section bottom,
   * with a horizontal one at the bottom edge. Layout-dirty lines only record their end, and other
   * lines are drawn from their start to their end, clipped to maxY. Lines whose start is already
   * at or below that end are skipped.
   */
  private void placeSectionElements(Section data, int maxY, boolean finished) {
    elementCounter = 0;
    AbstractLineElement element;
    while ((element = nextLineElement(data)) != null) {
      if (element.extendToBottomOfSectionWhenPrinting) {
        // line does extend next section border
        if (!finished && !data.initialized) {
          if (element.type == 37) {
            // a horizontal line that starts and ends in the same section is drawn at the section bottom
            boolean horizontal = element.yPosition == element.y2 && element.endSection == element.section;
            int fromY = horizontal ? currentY + maxY - element.lineWidth : element.cachedIndex;
            int untilY = horizontal ? fromY : currentY + maxY;
            drawLine(element.xPosition, fromY, element.x2, untilY, (Line) element);
          } else {
            drawElement(element.xPosition, element.cachedIndex, element.x2, currentY + maxY, element);
          }
        }
        if (data.initialized) {
          continue;
        }
        removeLastLineElement();
      } else if (element.layoutDirty) {
        // Only the end position is stored; drawElements draws these lines when the page ends.
        element.cachedSize = data.yPosition + element.y2;
      } else {
        int index = element.y2;
        // Example: a line with y2 500 and maxY 300 ends at the section top plus 300.
        if (index > maxY) {
          index = data.yPosition + maxY;
        } else {
          index += data.yPosition;
        }
        if (index <= element.cachedIndex) {
          continue;
        }
        if (element.type == 37) {
          drawLine(element.xPosition, element.cachedIndex, element.x2, index, (Line) element);
        } else {
          drawElement(element.xPosition, element.cachedIndex, element.x2, index, element);
        }
        // Type 29 sections suppress lines that started in type 25 sections after drawing them.
        if (data.type != 29 || element.section.type != 25) {
          continue;
        }
        element.suppress = true;
        element.suppressFormula = null;
      }
    }
  }

  void beginSection(Section section) {
    // Records the row position the section began on, for finishPage.
    cachedHeight = getFieldCount();
  }

  abstract int renderText(Text text, int height);

  abstract int renderFieldElement(FieldElement element, int height);

  /**
   * Draws the line with the section offset and returns the bottom of the line within the section.
   */
  final int renderLine(int offsetY, Line line) {
    drawLine(line.xPosition, line.yPosition + offsetY, line.x2, line.y2 + offsetY, line);
    return line.yPosition + line.height;
  }

  abstract int drawLine(int x1, int y1, int x2, int y2, Line line);

  final int renderLineElement(int offsetY, AbstractLineElement element) {
    drawElement(element.xPosition, element.yPosition + offsetY, element.x2, element.y2 + offsetY, element);
    return element.yPosition + element.height;
  }

  abstract int drawElement(int x1, int y1, int x2, int y2, Element element);

  abstract int renderPicture(Picture picture);

  abstract int renderChart(Chart chart);

  abstract int renderDatabasePicture(DatabasePicture picture);

  /**
   * Clamps the 1-based page number to the pages written: 7 with 5 pages gives 5, and 0 gives 1. A
   * stored error is thrown instead.
   */
  final byte[] getPageData(int page) throws ReportException {
    if (lastError != null) {
      throw ReportExceptionFactory.createWrapException(getEngine(), lastError);
    } else {
      int requested = page;
      if (page > sectionList.size()) {
        page = sectionList.size();
      }

      if (page < 1) {
        page = 1;
      }

      if (requested != page) {
        ReportLogger.logMessage((Object) ("Warning: corrected page# " + requested + " to page# " + page));
      }

      return sectionList.getPage(page - 1);
    }
  }

  /**
   * Places the child at the subreport element's absolute position; in column mode the parent's y
   * offset is added as well.
   */
  void copySubreportPosition(ReportContext child, Subreport subreport) {
    child.depth2 = subreport.xPosition + columnOffset + paperWidth;
    child.depth3 = subreport.yPosition + currentY + pageWidth;
    child.marginRight = subreport.width;
    if (hasPadding) {
      child.depth3 += depth3;
    }
  }

  abstract void applySubreportPage(ReportContext child, Subreport subreport, int height, byte[] page);

  /**
   * Invalidates cached formula results at the given level; a null array is ignored.
   */
  static void setFormulaFieldsLevel(FormulaField[] fields, int level) {
    if (fields == null) {
      return;
    }

    for (int i = 0; i < fields.length; i++) {
      fields[i].invalidateCache(level);
    }
  }

  private static void clearSectionFlags(Section section) {
    Element[] elements = section.getElements();

    for (int i = 0; i < elements.length; i++) {
      Element element;
      (element = elements[i]).initialized = false;
    }

    section.initialized = false;
  }

  private void clearAreaFlags(Area area) {
    for (int i = 0; i < area.sections.length; i++) {
      Section section;
      if ((section = area.sections[i]).initialized) {
        clearSectionFlags(section);
      }
    }
  }

  /**
   * Resets the continuation flags in all page areas and group areas; footers of group area type 33
   * are left alone.
   */
  private void clearAllFlags() {
    Area[] areas = new Area[]{headerArea, pageHeaderArea, detailArea, groupFooterArea, footerArea};

    for (int i = 0; i < areas.length; i++) {
      Area area;
      if ((area = areas[i]) != null) {
        clearAreaFlags(area);
      }
    }

    for (int i = 0; i < groupsA.length; i++) {
      Group group;
      if ((group = groupsA[i]) != null) {
        clearAreaFlags(group.header);
        if (group.getAreaType() != 33) {
          clearAreaFlags(group.footer);
        }
      }
    }
  }

  /**
   * Decides whether a subreport must fetch again. The first call always does, a report without
   * prompts never fetches again, and one with prompts only does when some prompt value differs
   * from the cached one. Changed values update the cache.
   */
  private final boolean needsReexecute() {
    if (promptFields == null) {
      if (cachedValues == null) {
        cachedValues = new Object[0];
        return true;
      } else {
        ReportLogger.logMessage((Object) "do not re-execute (no prompts and second call)");
        return false;
      }
    } else if (cachedValues == null) {
      cachedValues = new Object[promptFields.length];

      for (int i = 0; i < promptFields.length; i++) {
        cachedValues[i] = promptFields[i].getValue();
      }

      return true;
    } else {
      boolean changed = false;

      for (int i = 0; i < promptFields.length; i++) {
        if (FormulaErrors.compareValues(promptFields[i].getValue(), cachedValues[i]) != 0) {
          cachedValues[i] = promptFields[i].getValue();
          changed = true;
        }
      }

      if (changed) {
        return true;
      } else {
        ReportLogger.logMessage((Object) "do not re-execute (all prompts have the same value)");
        return false;
      }
    }
  }

  /**
   * Renders the subreport element for the current parent row and returns the height used.
   * On-demand subreports with links only get a link built from their prompt values. Otherwise
   * prompt values are linked; the first call for a row fetches, sorts and summarizes the child's
   * data and starts the child on subReportThreadPool, and later calls resume it. The child hands
   * over one page at a time through wait and notify.
   */
  final int renderSubreport(Subreport subreport, int availableHeight) {
    int childIndex = 0;
    boolean wasInitialized = subreport.initialized;
    ReportContext child = null;

    for (int i = 0; i < subreports.size(); i++) {
      ReportContext candidate;
      if ((candidate = subreports.get(i)).subreportId == subreport.reportId) {
        child = candidate;
        childIndex = i;
        break;
      }
    }

    // No child context matches the element, so nothing is drawn.
    if (child == null) {
      return 0;
    }

    if (subreport.links != null) {
      if (subreport.onDemand) {
        if (subreport.onDemandLinkLabel != null) {
          try {
            subreport.label = (String) subreport.onDemandLinkLabel.evaluate(this, null, null);
          } catch (Exception ex) {
            ReportLogger.logTrace(ex);
          }
        }

        if (subreport.label == null) {
          subreport.label = child.summaryInfo.getReportTitle();
        }

        // The link text names the subreport by its index and each prompt by its position.
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("type=0&subreport=");
        buffer.append(childIndex);

        for (int i = 0; i < subreport.links.length; i++) {
          SubreportLink link = subreport.links[i];

          try {
            PromptField promptField = link.getPromptField();
            promptField.promptValue = getFieldValue(false, link.mainField);
          } catch (Exception ex) {
            ReportLogger.logTrace(ex);
          }
        }

        if (child.promptFields != null) {
          for (int i = 0; i < child.promptFields.length; i++) {
            PromptField field = child.promptFields[i];
            buffer.append("&prompt").append(i).append('=').append(ReportLogger.formatValueByType(field.getValue(), field.valueType));
          }
        }

        subreport.hyperlinkUrl = ReportKeyFactory.createKey(buffer.toString());
        applySubreportPage(child, subreport, subreport.height, null);
        return subreport.yPosition + subreport.height;
      }

      // The child's page margins are cleared, since the parent places it.
      child.pageWidth = 0;
      child.paperHeight = 0;
      child.paperWidth = 0;
      child.pageHeight = 0;
      Engine.setSubreportLinksToSelection(subreport);
      if (child.promptFields != null) {
        ObjectList unlinked = new ObjectList(child.promptFields.length);

        // Prompts that no link fills are matched by linkPromptValues.
        for (int i = 0; i < child.promptFields.length; i++) {
          unlinked.add(child.promptFields[i]);
        }

        if (ReportLogger.isDetailEnabled()) {
          ReportLogger.logDebug((Object) ("pass " + subreport.links.length + " prompts"));
        }

        for (int i = 0; i < subreport.links.length; i++) {
          SubreportLink link = subreport.links[i];

          try {
            PromptField promptField = link.getPromptField();
            promptField.promptValue = getFieldValue(false, link.mainField);
            unlinked.removeElement(promptField);
            if (ReportLogger.isDetailEnabled()) {
              ReportLogger.logDebug((Object) ("pass prompt: " + promptField.getName() + "=" + link.mainField.getName()));
            }
          } catch (Exception ex) {
            ReportLogger.logTrace(ex);
          }
        }

        linkPromptValues(subreport, unlinked);
      }
    }

    // No space left, so the element continues from its start on the next page.
    if (availableHeight <= 0) {
      subreport.initialized = true;
      subreport.pendingIndex = -1;
      return 0;
    }

    boolean fitsHeight;
    // A subreport that may use the remaining page height gets it; otherwise it gets only its own
    // height.
    if (fitsHeight = subreport.fitsRemainingHeight(this)) {
      child.rightMargin = availableHeight;
    } else {
      child.rightMargin = subreport.height;
    }

    child.calculateAvailableHeight();
    copySubreportPosition(child, subreport);
    synchronized (child) {
      // Continuation: wake the running child for its next page, then wait.
      if (wasInitialized && subreport.pendingIndex > 0) {
        if (child.sectionList == null) {
          throw new RuntimeException("Internal error, pages is null for " + child);
        }

        if (!child.isFinished2()) {
          child.notify();
          try {
            child.wait();
          } catch (InterruptedException ex) {
          }
        }
      } else {
        // A child still running from an earlier row is stopped first.
        if (!child.isFinished2() && child.sectionList != null) {
          child.waitForRelease();
        }

        child.sectionList = null;
        child.finished2 = false;
        try {
          Database database = child.databaseTables.getDatasource(0).getDatabase();
          boolean sorted = false;
          child.autoLayout = false;
          if (lastError2 != null) {
            throw lastError2;
          }

          if (child.lastError2 != null) {
            throw child.lastError2;
          }

          // Data is fetched again for databases that fetch per instance, or when the prompts
          // changed; otherwise the child's rows are rebuilt from pageLayout.
          if (!database.useJdbcDriver() && database.getReportDataPerInstance()) {
            database.getReportData(child.getEngine(), child.databaseTables.getDatasource(0).getDll());
          } else if (!child.dataPreset && child.needsReexecute()) {
            database.getReportData(child.getEngine(), child.databaseTables.getDatasource(0).getDll());
          } else {
            child.pageSections = RowSourceFactory.create(child.pageLayout, child, false);
            sorted = true;
          }

          child.clearAllFlags();
          setFormulaFieldsLevel(child.formulaFields, 1);
          child.formulaEvaluator.finish();
          child.allowsGrowth = false;
          child.childRunning = false;
          // Same sort and summary passes as for the main report, including the second pass for
          // sort by summary.
          child.sortAndGroup(sorted);
          child.calcSummaryFields();
          if (child.allowsGrowth && child.childRunning) {
            child.sortAndGroup(true);
            child.calcSummaryFields();
          }

          child.applyGroupSelection(child.groupFormula);
          child.autoLayout = true;
          // A subreport with no rows that is set to suppress in that case takes no space.
          if (child.reportProperties.isSuppressIfNoRows() && child.hasNoRows()) {
            ReportLogger.logMessage((Object) "SKIP SUBREPORT");
            subreport.initialized = false;
            return 0;
          }

          child.leftMargin = subreport.width;
          subreport.pendingIndex = 0;
          // The child runs on its own thread, and this thread waits for its first page.
          subReportThreadPool.execute(child);

          try {
            child.wait();
          } catch (InterruptedException ex) {
          }
        } catch (Exception ex) {
          ReportLogger.logMessage((Object) "Unable to execute sub-report.");
          ReportLogger.logTrace(ex);
          applySubreportPage(child, subreport, subreport.height, null);
          subreport.initialized = false;
          return 0;
        } finally {
          child.autoLayout = true;
        }
      }
    }

    // A stopped child gives no page.
    if (child.stopped) {
      subreport.initialized = false;
      return 0;
    }

    int offset;
    byte[] page;
    try {
      // pendingIndex counts the pages taken so far; after the increment it is the 1-based number
      // of the page to fetch.
      offset = child.listModel.pageOffsetAt(subreport.pendingIndex++);
      page = child.getPageData(subreport.pendingIndex);
    } catch (Throwable ex) {
      if (ReportLogger.isDetailEnabled() && !(ex instanceof ArrayIndexOutOfBoundsException)) {
        ReportLogger.logDebug((Object) ex);
      }

      onSubreportFailed(child, subreport);
      subreport.initialized = false;
      return 0;
    }

    // the subreport continues on the next page if it has more pages than printed so far
    boolean continues = fitsHeight && (!child.isFinished2() || child.sectionList.size() > subreport.pendingIndex);
    // A subreport that continues, starts below other content and requires a page break moves to
    // the next page first.
    if (continues && !wasInitialized && currentY > pageCount && subreport.requiresPageBreak(this)) {
      subreport.initialized = true;
      subreport.pendingIndex = -1;
      onSubreportFailed(child, subreport);
      return 0;
    }

    applySubreportPage(child, subreport, offset, page);
    // The height of the first part includes the subreport's offset within the section.
    if (!subreport.initialized && offset > 0) {
      offset += subreport.yPosition;
    }

    subreport.initialized = continues;
    return offset;
  }

  void onSubreportFailed(ReportContext child, Subreport subreport) {
  }

  /**
   * For stored-procedure prompts, a main report prompt with the same name supplies the value;
   * otherwise the link at the same position does.
   */
  private void linkPromptValues(Subreport subreport, ObjectList fields) {
    for (int i = 0; i < fields.size(); i++) {
      PromptField field;
      if ((field = (PromptField) fields.get(i)).sprocParameterName != null) {
        boolean linked = false;

        for (int j = 0; promptFields != null && j < promptFields.length; j++) {
          if (promptFields[j].name.equalsIgnoreCase(field.name)) {
            linked = true;
            field.promptValue = promptFields[j].promptValue;
            ReportLogger.logMessage((Object) ("linking prompt value " + promptFields[j].promptValue + " from main report prompt field >" + promptFields[j].name + "< to subreport prompt field >" + promptFields[j].name + "<"));
            break;
          }
        }

        if (!linked && subreport.links != null && i < subreport.links.length) {
          field.promptValue = subreport.links[i].getPromptField().promptValue;
          ReportLogger.logMessage((Object) ("linking link value " + field.promptValue + " from subreport link nr " + i + " to subreport prompt field >" + field.name + "<"));
        }
      }
    }
  }

  /**
   * No rows when the row count is 0.
   */
  private boolean hasNoRows() {
    return getGroupCount() == 0;
  }

  /**
   * Asks the child to stop and waits until it has finished; every wake-up repeats the request.
   */
  final synchronized void waitForRelease() {
    while (!isFinished2()) {
      stopped = true;
      notify();

      try {
        wait();
      } catch (InterruptedException ex) {
      }
    }
  }

  private int sectionHeight;

  private boolean locked;

  /**
   * 
   * @param fileUrl
   * @return normalized url
   */
  static String normalizeFileUrl( String fileUrl ) {
    if( !fileUrl.startsWith( "file:" ) ) { //$NON-NLS-1$
      return fileUrl;
    }

    char c = 0;
    int u = 5;
    int e = fileUrl.length();
    while( u < e && ((c = fileUrl.charAt( u )) == ' ' ) ) {
      u++;
    }

    if( u >= e ) {
      ReportLogger.logMessage( "URL for the file is not defined" );
      return fileUrl;
    }
    int slashes = 0;
    while( (u < e) && ((c = fileUrl.charAt( u )) == '/') ) { //$NON-NLS-1$
      slashes++;
      u++;
    }

    if( u >= e ) {
      ReportLogger.logMessage( "URL for file is not defined" );
      return fileUrl;
    }

    int k = u;
    StringBuffer sb = new StringBuffer();

    switch( slashes ) {
      case 1: //e.g. file:/e:/reports/template.xml
        break;

      case 2: // e.g. file://e:/reports/template.xml or file://server/reports/template.xml
        break;

      case 3: // e.g. file:///e:/reports/template.xml or file:////server/reports/template.xml
        // Three slashes followed by two backslashes: one slash is dropped and the backslashes are
        // skipped, giving the two-slash form.
        if( c == '\\' ) //$NON-NLS-1$
        { //file:\\\<file_name>
          if( (u < (e - 1)) && (fileUrl.charAt( u + 1 ) == '\\') ) //$NON-NLS-1$
          {
            k--;
            u += 2;
          } else {
            // Error we do not know how to resolve the url
            ReportLogger.logMessage( "Cannot resolve URL" );
            return fileUrl;
          }
        }
        break;

      default: // unexpected
        ReportLogger.logMessage( "Cannot resolve URL: " + fileUrl );
        return fileUrl;
    }

    sb.append( fileUrl.substring( 0, k ) ); // append file:/ /

    boolean foundColon = false;
    char d;
    for( ; u < e; u++ ) {
      if( (d = fileUrl.charAt( u )) == '\\' ) //$NON-NLS-1$
      {
        d = '/';
      } else if( d == ':' ) {
        if( foundColon ) {
          ReportLogger.logMessage( "Cannot resolve URL: " + fileUrl ); // unexpected
          return fileUrl;
        }
        foundColon = true;
      }
      sb.append( d );
    }
    return sb.toString();
  }

  /**
   * Format string: if the Object is a Date, then it will use the format specified in the locale.
   *
   * @param value
   *            the value
   * @return the formatted string
   */
  static Object formatValue( Object value ) {
    // Formats with the default locale's short styles. Plain numbers get at least two fraction
    // digits, so 3 becomes 3.00 in an English locale.
    if( value == null ) {
      return null;
    } else if( value instanceof java.sql.Date ) {
      return DateFormat.getDateInstance( DateFormat.SHORT ).format( value );
    } else if( value instanceof Time ) {
      return DateFormat.getTimeInstance( DateFormat.SHORT ).format( value );
    } else if( value instanceof Date ) {
      return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ).format( value );
    } else if( value instanceof FormulaCurrency ) {
      return value.toString();
    } else if( value instanceof Number ) {
      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMinimumFractionDigits( 2 );
      return nf.format( value );
    } else {
      return value.toString();
    }
  }

  public final Color getBackColor() {
    return this.backColor;
  }

  /**
   * Sets the current background color. Drawing methods will not set the background color, so it should be done
   * explicity before drawing.
   *
   * @param color
   *            the new background color
   */
  public void setBackColor2( Color color ) {
    this.backColor = color;
    if( color == null ) {
      backColorRgb = -1;
    } else {
      // Packs the color with red in the low byte: red 255, green 0, blue 0 gives 255.
      backColorRgb = (color.getBlue() << 16) | (color.getGreen() << 8) | color.getRed();
    }
  }

  /**
   * Return the current font. Methods for string drawing might change the font and it should be set before
   * drawing the string.
   *
   * @return the current font
   */
  public final Font getFont() {
    ensureDefaultFont();
    return this.font;
  }

  /**
   * Sets the font into the context.
   *
   * @param font
   *            the new font
   */
  public void setFont( Font font ) {
    // Metrics are computed before the font is replaced, because fontMetricsFor compares against
    // the current font.
    if( !font.equals( this.font ) ) {
      this.fontMetrics = fontMetricsFor( font );
      this.font = font;
    }
  }

  /**
   * Falls back to a plain 10 point default font on first use.
   */
  private final void ensureDefaultFont() {
    if( this.font == null ) {
      Font defaultFont = new Font( "Arial", Font.PLAIN, 10 );
      this.fontMetrics = fontMetricsFor( defaultFont );
      this.font = defaultFont;
    }
  }

  /**
   * Returns the font metrics of the current font.
   *
   * @return the current font metrics
   */
  public final FontMetrics getFontMetrics() {
    ensureDefaultFont();
    return this.fontMetrics;
  }

  /**
   * Gets the font metrics for a specific font. If the font is the current font, the cached metrics are returned.
   *
   * @param font
   *            the font
   * @return the font metrics
   */
  private final FontMetrics fontMetricsFor( Font font ) {
    // A font equal to the current one reuses its cached metrics.
    if( !font.equals( this.font ) ) {
      return FontMetricsPool.getFontMetrics2( findFont( font.getName(), font.getStyle(), font.getSize() ) );
    } else {
      return fontMetrics;
    }
  }

  /**
   * Creates a font. This method can be overwritten to return another font or font size.
   *
   * @param name
   *            font name
   * @param style
   *            bold, etc
   * @param size
   *            font size
   * @return the font
   */
  public Font findFont( String name, int style, int size ) {
    return FontMetricsPool.getFont( name, style, size );
  }

  /**
   * Returns the font metrics to use for the given element.
   *
   * @param element
   *            the element in question
   * @return the font metrics to use on this element
   */
  public FontMetrics elementFontMetrics( AbstractFontElement element ) {
    return element.getFontMetrics( this );
  }

  /**
   * Creates a descriptor (for layouting) of a font in this context.
   *
   * @param name
   *            the typeface name of the font (like Arial)
   * @param style
   *            the style of the font (bold, etc), see Font.getStyle()
   * @param height
   *            the font height in twips (1440 for an inch)
   * @return the font descriptor which can be used for layouting.
   */
  public FontDescriptor layoutText( String name, int style, int height, String requestedFont ) {
    // Unless native fonts are used, the name is mapped to a logical family. The descriptor comes
    // from the worker thread, so run must already have set workerThread.
    if( !ReportLogger.isUseNativeFonts() ) {
      name = FontFamilyMapper.toLogicalFontFamily( name );
    }

    return workerThread.getFontDescriptor( name, style, height, false );
  }

  /**
   * Sets the current element. Should be called before genrating a ByteWriter for drawing.
   *
   * @param element
   *            may be null
   */
  protected final void setCurrentElement( Element element ) {
    this.currentElement = element;
  }

  /**
   * Get the current element that should be drawed.
   *
   * @return the current element or null.
   */
  protected final Element getCurrentElement() {
    return this.currentElement;
  }

  /**
   * Set the current context. This might be a record.
   *
   * @param context
   *            may be null.
   */
  protected final void setCurrentContext( ByteWriter context ) {
    this.currentContext = context;
  }

  /**
   * Get the current context that should be used for the current element.
   *
   * @return The current context or null
   */
  protected final ByteWriter getCurrentContext() {
    return this.currentContext;
  }

  /**
   * Draws the part of a line. The layouting is done.
   *
   * @param chunk
   *            the line part to draw
   * @param position
   *            the left position of the line
   * @param offset
   *            the top position of the line
   * @param height
   *            the height of the line (from ascent to descent)
   */
  public abstract void drawChunk( Chunk chunk, int position, int offset, int height );

  /**
   * Draws a line from position startX, startY to position endX, endY.
   *
   * @param startX
   *            the start left position
   * @param startY
   *            the start top position
   * @param endX
   *            the end left position
   * @param endY
   *            the end top position
   */
  void drawLine( int startX, int startY, int endX, int endY, Element element ) {
    // does nothing by default
  }

  /**
   * Converts a chart for the current report.
   *
   * @param chart the chart
   * @return the image of the chart, or null
   */
  Image convertChart( Chart chart ) {
    return null;
  }

  /**
   * Adds a line element to the list.
   *
   * @param element
   *            the line element
   */
  final void addLineElement( AbstractLineElement element ) {
    // Each element is added only once.
    if( !this.lineElements.contains( element ) ) {
      this.lineElements.add( element );
    }
  }

  /**
   * Removes the element last returned by the iteration over the line elements.
   */
  private final void removeLastLineElement() {
    // Removes the entry that nextLineElement returned last and moves the cursor back, so the loop
    // continues with the next entry; the removed element loses its cached positions.
    AbstractLineElement last = (AbstractLineElement)lineElements.removeAt( --elementCounter );
    last.cachedIndex = -1;
    last.cachedSize = -1;
  }

  /**
   * Removes the line elements ending in the given section that are not needed any longer.
   */
  private final void clearLineElements( Section end ) {
    // Lines that end in this section are dropped unless a later draw still needs them;
    // position-dirty lines only lose their start.
    this.elementCounter = 0;
    AbstractLineElement e;
    while( (e = nextLineElement( end )) != null ) {
      if( !e.layoutDirty && !e.positionDirty && !e.extendToBottomOfSectionWhenPrinting ) {
        // if it will never be used again
        removeLastLineElement();
      } else if( e.positionDirty ) {
        e.cachedIndex = -1;
      }
    }
  }

  /**
   * Returns the next open line whose end section is the given one, advancing elementCounter;
   * returns null once the list is exhausted.
   */
  private AbstractLineElement nextLineElement( Section end ) {
    AbstractLineElement e;
    while( this.elementCounter < this.lineElements.size() ) {
      e = (AbstractLineElement)this.lineElements.getElement( this.elementCounter++ );

      if( e.getEndSection() == end ) {
        return e;
      }
    }
    return null;
  }

  /**
   * Draws a rectangle without any filling.
   *
   * @param startX
   *            the start left position
   * @param startY
   *            the start top position
   * @param endX
   *            the end left position
   * @param endY
   *            the end top position
   */
  void drawRect( int startX, int startY, int endX, int endY, Element element ) {
    // does nothing by default
  }

  /**
   * Registers the area of an element together with the given information. Does nothing by default.
   *
   * @param startX the left position
   * @param startY the top position
   * @param endX the width
   * @param endY the height
   * @param element the element
   * @param info the information to link with the area
   */
  void registerElement( int startX, int startY, int endX, int endY, Element element, ByteWriter info ) {

  }

  /**
   * This method is called after an element was drawn. Does nothing by default.
   */
  void endElement() {
  }

  /**
   * Returns the position of an element number in crossTabLayout, adding it at the end when it is
   * new; -1 stays -1.
   */
  final int toPageIndex( int element ) {
    if( element == -1 ) {
      return -1;
    } else {
      int i;
      if( (i = crossTabLayout.indexOf( element )) >= 0 ) {
        return i;
      } else {
        crossTabLayout.add( element );
        return crossTabLayout.size() - 1;
      }
    }
  }

  /**
   * This method returns true, if the given element has decorations that need to be painted.
   * 
   * @param element the element
   * @return true, if decorations need to be painted, false otherwise
   */
  final boolean hasDecorations( Element element ) {
    // Bitwise OR makes sure all four line styles are evaluated.
    if( (element.evalLeftLineStyle( this ) | element.evalRightLineStyle( this ) | element.evalTopLineStyle( this )
        | element.evalBottomLineStyle( this )) != 0
        || element.evaluateBackColor( this ) != -1 || element.evalDropShadow( this ) ) {
      return true;
    }
    return false;
  }

  /**
   * Draw the border and background.
   *
   * @param startX
   *            the start left position
   * @param startY
   *            the start top position
   * @param endX
   *            the end left position
   * @param endY
   *            the end top position
   * @param element
   *            the element containing the border and background colors
   * @param info
   *            a ByteWriter to link the border with a special layout rectangle
   */
  void drawBorderAndBackground( int startX, int startY, int endX, int endY, final Element element, final ByteWriter info ) {
    // Widens the rectangle by 35 per side that has a line, and by 15 to the right or bottom for a
    // drop shadow where that side has no line. Example: lines on the left and right give startX -
    // 35 and endX + 70.
    if( hasDecorations( element ) ) {
      // adapt size in case there is a drop shadow or lines
      if( element.evalLeftLineStyle( this ) != 0 ) {
        startX -= 35;
        endX += 35;
      }
      if( element.evalTopLineStyle( this ) != 0 ) {
        startY -= 35;
        endY += 35;
      }
      if( element.evalRightLineStyle( this ) != 0 ) {
        endX += 35;
      }
      if( element.evalRightLineStyle( this ) == 0 && element.evalDropShadow( this ) ) {
        endX += 15;
      }
      if( element.evalBottomLineStyle( this ) != 0 ) {
        endY += 35;
      }
      if( element.evalBottomLineStyle( this ) == 0 && element.evalDropShadow( this ) ) {
        endY += 15;
      }

      drawRect( startX, startY, endX, endY, element );
    }
  }

  final int getDepth() {
    return this.depth;
  }

  /**
   * Adds a line of the given cross tab.
   *
   * @param crossTab
   *            the cross tab which we are currently painting
   * @param line
   *            the line position (in the cross tab)
   */
  abstract int addCrossTabLine( CrossTab crossTab, int line );

  /**
   * Returns the target to paint on.
   *
   * @return the paint target, by default this context
   */
  Object getTarget() {
    return this;
  }

  /**
   * This method tells that the particular context is renderable.
   * @return <code>true</code> if the context produces output.
   */
  boolean isRenderable() {
    return true;
  }

  /**
   * Returns a graphics object for drawing the element, or null when the target is not a
   * Graphics2D. A BaseGraphics2D target is translated to the element's page position, divided by
   * 15 to get pixels, and clipped to the element's size. Rotated text turns about a point: at 90
   * degrees, width 3000 and height 600 swap to 600 and 3000, giving x 20 and y 100, then y = x =
   * 20.
   */
  public Graphics2D createGraphics( Element element, int height ) {
    int width = element.getWidth();

    Object o;
    if( (o = getTarget()) == null ) {
      return null;
    } else if( !(o instanceof Graphics2D) ) {
      return null;
    }

    Graphics2D g2d;
    if( o instanceof BaseGraphics2D ) {
      AffineTransform clip = AffineTransform.getTranslateInstance(
          (element.xPosition + columnOffset + depth2) / 15, (element.yPosition + currentY + depth3) / 15 );
      BaseGraphics2D g2d2 = ((BaseGraphics2D)o);
      Shape shape = clip.createTransformedShape( new java.awt.Rectangle( 0, 0, width / 15, height / 15 ) );
      g2d2.transform( clip );
      g2d2.setShape( shape );
      g2d = g2d2;
    } else {
      g2d = (Graphics2D)o;
    }
    int rotation;
    if( element instanceof TextProperties && (rotation = ((TextProperties)element).getTextRotation()) != 0 ) {
      // The rotation point (x, y) in the final graphics MUST be the point we are anchoring the text!
      if( rotation == 90 || rotation == 270 ) {
        int tmp = width;
        width = height;
        height = tmp;
      }
      // usual case is for rectangular elements where half width or height is same as the rotation point
      int x = width / 15 / 2;
      int y = height / 15 / 2;
      switch( rotation ) {
        case 90:
          y = x;
          break;
        case 270:
          x = y;
          break;
        default:
          ReportLogger.logError( "Illegal rotation value in Element " + element );
          break;
      }
      g2d.rotate( -Math.toRadians( rotation ), x, y );
    }
    return g2d;
  }

  /**
   * Paints on the target, then disposes it when it is a Graphics.
   */
  void renderBean( JavaBean bean ) {
    Object o = getTarget();

    try {
      if( o instanceof Graphics2D || o instanceof Canvas2 ) {
        bean.paint( o );
      }
    } finally {
      if( o instanceof Graphics ) {
        ((Graphics)o).dispose();
      }
    }
  }

  /**
   * Restores the save point and paints the bean again on an image.
   *
   * @param bean the bean to paint
   * @param sp Save point to restore before calling {@link #renderBean(JavaBean)} again
   */
  private void renderBeanToImage( JavaBean bean, RendererSavePoint sp ) {
    try {
      restoreState( sp );
    } catch( ReportException e ) {
      if( ReportLogger.isWarningEnabled() ) {
        ReportLogger.logThrowable( e );
      }
    }
    bean.setPaintToImage( true );
    renderBean( bean );
  }

  /**
   * Draws the border, registers the bean, then paints it directly. If painting fails with a cast
   * error or an unsupported feature, the state saved beforehand is restored and the bean is
   * painted again as an image. A bean that already paints to an image rethrows instead.
   */
  final void drawBean( JavaBean bean ) {
    drawBorderAndBackground( bean.getX(), bean.getY(), bean.getWidth(), bean.getHeight(), bean, pendingBuffer );
    registerElement( bean.xPosition, bean.yPosition, bean.width, bean.height, bean, pendingBuffer );
    endElement();

    boolean paintToImage = bean.isPaintToImage();
    RendererSavePoint sp = null;
    if( !paintToImage ) {
      sp = createSavePoint();
      try {
        saveState( sp );
      } catch( ReportException e ) {
        if( ReportLogger.isWarningEnabled() ) {
          ReportLogger.logThrowable( e );
        }
      }
    }
    try {
      renderBean( bean );
    } catch( ClassCastException e ) {
      if( paintToImage ) {
        throw e;
      }
      renderBeanToImage( bean, sp );
    } catch( BaseGraphics2D.FeatureNotSupportedException e ) {
      if( paintToImage ) {
        throw e;
      }
      renderBeanToImage( bean, sp );
    }
  }

  void beforeRender() throws ReportException {

  }

  /**
   * Renders the overlay area from the top of the page and then restores currentY.
   */
  void renderWithSavePoint() throws ReportException {
    int saveY = currentY;
    try {
      currentY = 0;
      renderArea( getSubreportArea(), errorCount + depth );
    } catch( RestoreSavePointException e ) {
      throw ReportExceptionFactory.createWrapException( getEngine(), e );
    } finally {
      currentY = saveY;
    }
  }

  /**
   * @return the area with the rotated edition texts
   * @throws ReportException in case the internal creation fails
   */
  private Area getSubreportArea() throws ReportException {
    // Built once: rotated texts every 2100 units starting at 1050 across leftMargin, each 250
    // wide, showing the edition text in a random color. Nothing is added unless rightMargin is
    // above 2100.
    if( currentArea == null ) {
      currentArea = new Area( 26, this );
      Section section = currentArea.addSection();

      int increment = 2100;
      int wWidth = 250;
      if( increment < rightMargin ) {
        for( int i = 1050; i + wWidth < leftMargin; i += increment ) {
          Text text = section.addText( i, 0, wWidth, increment );
          text.setTextRotation( 90 );
          Paragraph p = text.addParagraph();
          TextPart part = p.addTextPart( License.getEdition() );
          p.setHorAlign( 2 );
          part.setFontColor( 0x7f000000 | random.nextInt( 0x1000000 ) );
          part.setFontName( "sansserif" );
        }
      }
    }
    return currentArea;
  }

  final void setPageCountValue( int pageCount ) {
    this.pageCount2 = pageCount;
  }

  final int getPageCountValue() {
    return this.pageCount2;
  }

  /**
   * Gets the value type of the field at the given position.
   *
   * @param field
   *            the zero-indexed field position
   * @return the value type
   * @throws ReportException in case the data base column is not supported
   */
  public final int getSortOrder( int field ) throws ReportException {
    // Value type of a column of the row source.
    return getRowSource2().getField( field ).getValueType();
  }

  /**
   * Test, that at least one of the fields is used.
   *
   * @return <code>true</code> in case the field are used
   */
  final boolean hasUsedFields() {
    // True when any database field, SQL field or enabled summary is used.
    boolean found = false;
    int i;
    if( formulaOptions != null ) {
      for( i = 0; !found && i < formulaOptions.size(); i++ ) {
        if( formulaOptions.get( i ).isUsed() ) {
          found = true;
          // we already have what we need
          break;
        }
      }
    }
    if( !found && sqlFields != null ) {
      for( i = 0; !found && i < sqlFields.length; i++ ) {
        if( sqlFields[i].isUsed() ) {
          return true;
        }
      }
    }
    if( !found && summaryFields != null ) {
      for( i = 0; !found && i < summaryFields.length; i++ ) {
        if( !summaryFields[i].isEnabled() ) {
          continue;
        } else {
          if( summaryFields[i].isUsed() ) {
            return true;
          }
        }
      }
    }
    return found;
  }

  /**
   * Test if record source is single source.
   * @return <code>true</code> in case of single source
   */
  public final boolean isSingleSource() {
    if( databaseTables.type == 1 ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Do the old SQL server, containing an SQL server version less than 7.x.
   *
   * @return true, if is old SQL server
   */
  public final boolean isOldSqlServer() {
    // Parses the major version from title, up to the first dot, and compares description with a
    // fixed product name; the version must be below 7. Example: "6.50" gives 6. A version that
    // cannot be parsed gives false.
    int endIndex = title.indexOf( "." );
    if( endIndex == -1 ) {
      // In the case that only one number is returned, i.e. 10,
      // the indexOf(".") gives -1.
      endIndex = title.length();
    }

    String version = title.substring( 0, endIndex );
    int versionValue = 0;
    try {
      versionValue = Integer.parseInt( version );
    } catch( Throwable ex ) {
      return false;
    }

    return description.equals( "microsoft sql server" ) && versionValue < 7;
  }

  /**
   * Gets the report title.
   * 
   * @return the report title
   */
  public final String getReportTitle2() {
    return getEngine().reportTitle;
  }

  /**
   * Create a text element with the text of the subreport.
   *
   * @param subreport a reference to the subreport element
   * @return a pointer to a new text element - resized and positioned exactly like the subreport.
   */
  final Text createSubreportText( Subreport subreport ) {
    // Creates a text element showing the subreport's base URL, copying the position, borders,
    // colors and font; the font size is multiplied by 20 for the text part.
    String text;
    if( (text = subreport.baseUrl) == null ) {
      text = "";
    }

    // create a qualified text element and copy settings from the original
    Text noscript = new Text( this, null );
    noscript.addParagraph();
    Paragraph p = noscript.paragraphs[0];
    p.addTextPart( text );
    p.horAlign = subreport.evalHorAlign( this );
    TextPart t = (TextPart)p.parts[0];

    //positioning and alignment
    noscript.xPosition = subreport.xPosition;
    noscript.yPosition = subreport.yPosition;
    noscript.width = subreport.width;
    noscript.height = subreport.height;
    noscript.bottomLineStyle = subreport.evalBottomLineStyle( this );
    noscript.topLineStyle = subreport.evalTopLineStyle( this );
    noscript.leftLineStyle = subreport.evalLeftLineStyle( this );
    noscript.rightLineStyle = subreport.evalRightLineStyle( this );
    noscript.foreColor = subreport.evalForeColor( this );
    noscript.setBackColor( subreport.evaluateBackColor( this ) );
    noscript.canGrow = subreport.isCanGrow();
    noscript.canGrowCount = subreport.getCanGrowCount();
    noscript.dropShadow = subreport.evalDropShadow( this );
    noscript.setTextRotation( subreport.getTextRotation() );
    noscript.setGlyphOrientation( subreport.getGlyphOrientation() );

    //font settings
    t.underline = subreport.evalUnderline( this );
    t.strikeout = subreport.evalStrikeout( this );
    t.bold = subreport.isBold();
    t.italic = subreport.isItalic();
    t.fontName = subreport.evalFontName( this );
    t.fontColor = subreport.evalFontColor( this );
    t.fontSize = subreport.evalFontSize( this ) * 20;
    return noscript;
  }

  /**
   * Builds the parameters for the subreport url.
   *
   * @param baseContext
   *            the base context
   * @return the current parameters
   */
  final String buildSubreportParams( String baseContext, Subreport subreport ) {
    // Builds the query string for a subreport URL from the engine's user properties. For "xls",
    // export_fmt is left out and then put back afterwards.
    String params = "";
    Properties prop = null;
    try {
      prop = getEngine().getUserProperties();
    } catch( Throwable t ) {
      t.printStackTrace();
    }
    if( prop != null ) {
      String orgParams;
      if( ReportLogger.isForceReload()
          && (orgParams = prop.getProperty( "context" )) != null && orgParams.length() > 0 ) {
        params = orgParams.substring( 1 ) + "?";
      }

      Object exportFmt = null;
      if( "xls".equals( baseContext ) ) {
        exportFmt = prop.remove( "export_fmt" );
      }
      params += ReportKeyFactory.getRelevantParamsNoSort( prop ) +
          "&subreport_ondemand=" + subreport.onDemandValue +
          "&init=" + baseContext;
      if( exportFmt != null ) {
        prop.put( "export_fmt", exportFmt );
      }
    }
    return params;
  }

  /**
   * Creates a new formula field for this context.
   *
   * @return the new formula object to use.
   */
  public final FormulaField createFormulaField() {
    return new FormulaField( this );
  }

  /**
   * This method is to get the right position and scaling factor of an image for the element.
   *
   * @param element the element to check
   * @param image the image for the element
   * @param bounds the calculated rectangle for a by <code>image</code> defined scaling
   * @return the position of this image
   */
  final Rectangle computePictureBounds( final AbstractPictureElement element, final Image image, Rectangle bounds ) {
    // Computes where and how large the image is drawn. Alignments map to no, half or full offset.
    // Option 6 fits the image into the bounds while keeping its ratio; the other options size it
    // by the scaling factors, at 15 units per pixel. Example: option 6, an image of 200x100 (ratio
    // 2) in 3000x3000 gives width 3000 and height 1500, and centered alignment moves y down by 750
    // when the element cannot shrink.
    double ratio = 1;
    double horAlign;
    double verAlign;
    switch( element.resolveVerAlign( this ) ) {
      case 2:
        verAlign = .5;
        break;
      case 3:
        verAlign = 1.;
        break;
      default:
        verAlign = 0.;
        break;
    }
    switch( element.evalHorAlign( this ) ) {
      case 2:
        horAlign = .5;
        break;
      case 3:
        horAlign = 1.;
        break;
      default:
        horAlign = 0.;
        break;
    }

    double widthSF = element.getWidthScalingFactor();
    double heightSF = element.getHeightScalingFactor();

    int wPic = 0;
    int hPic = 0;
    int width;
    int height;
    if( image != null ) {
      ratio = image.getWidth( dummyComponent ) / (double)image.getHeight( dummyComponent );

      // wait for images that are not completely loaded
      if( !(image instanceof BufferedImage) ) {
        ReportLogger.waitForImage( image );
      }
      wPic = image.getWidth( dummyComponent );
      hPic = image.getHeight( dummyComponent );
    }

    if( element.getScalingOption() == 6 ) {
      if( ratio < bounds.getWidth() / (double)bounds.getHeight() ) {
        height = bounds.height;
        width = (int)(height * ratio);
      } else {
        width = bounds.width;
        height = (int)(width / ratio);
      }
    } else {
      if( element.getScalingOption() == 3
          || element.getScalingOption() == 1 ) {
        width = 15 * (int)(wPic * widthSF);
      } else {
        width = bounds.width;
      }
      if( element.getScalingOption() == 2
          || element.getScalingOption() == 1 ) {
        height = 15 * (int)(hPic * heightSF);
      } else {
        height = bounds.height;
      }

      // scale one dimension at a time, dependent on current aspect ratio
      if( element.getScalingOption() == 4
          || element.getScalingOption() == 2 ) {
        widthSF = width / (wPic * 15 * 1.0);
        if( element.getScalingOption() == 4 ) {
          height = (int)(width / ratio);
          heightSF = widthSF;
        }
      }
      if( element.getScalingOption() == 5
          || element.getScalingOption() == 3 ) {
        heightSF = height / (hPic * 15 * 1.0);
        if( element.getScalingOption() == 5 ) {
          width = (int)(height * ratio);
          widthSF = heightSF;
        }
      }
    }
    // adjust width/height for can grow/shrink
    if( (bounds.width < width && element.evalCanGrow( this ))
        || (bounds.width > width && element.resolveCanShrink( this )) ) {
      // The bounds follow the image size when the element can grow or shrink in that direction.
      bounds.width = width;
    }
    if( (bounds.height < height && element.evalCanGrow( this ))
        || (bounds.height > height && element.resolveCanShrink( this )) ) {
      bounds.height = height;
    }

    int x = (int)(bounds.x + horAlign * bounds.width - horAlign * width);
    int y = (int)(bounds.y + verAlign * bounds.height - verAlign * height);

    // Set the result factors.
    element.setWidthScalingFactor( widthSF );
    element.setHeightScalingFactor( heightSF );

    return new Rectangle( x, y, width, height );
  }

  /**
   * Clip image with respect to the image and the dimensions of the report.
   *
   * @param image the image to clip
   * @param bounds the paint rectangle of the contents
   * @param clip the remaining rectangle which is filled by the image
   * @return the clipped image
   */
  final Image clipImage( final Image image, final Rectangle bounds, Rectangle clip ) {
    // Crops the image where it extends past the printable area (main report) or the subreport
    // size, keeping the visible fraction. A clip 1000 wide with 600 still visible keeps 60 percent
    // of the image width. Returns null when nothing is left.
    if( image == null ) {
      return null;
    }
    // wait for images that are not completely loaded
    if( !(image instanceof BufferedImage) ) {
      ReportLogger.waitForImage( image );
    }
    int fullWidth = image.getWidth( dummyComponent );
    int fullHeight = image.getHeight( dummyComponent );
    int xOffset = 1;
    int yOffset = 1;
    int width = fullWidth;
    int height = fullHeight;

    int printableWidth = (leftMargin - paperWidth - paperHeight);
    int printableHeight = (rightMargin - pageWidth - pageHeight);

    if( subreportId == 0 ) {
      if( clip.x + clip.width > printableWidth ) {
        width = (width * (printableWidth - clip.x)) / clip.width;
        clip.width = printableWidth - bounds.x;
        bounds.width = clip.width;
      }
    } else {
      if( clip.x + clip.width > leftMargin ) {
        width = (width * (leftMargin - clip.x)) / clip.width;
        clip.width = leftMargin - bounds.x;
        bounds.width = clip.width;
      }
    }

    if( subreportId == 0 ) {
      if( clip.y + clip.height > printableHeight ) {
        height = (height * (printableHeight - clip.y)) / clip.height;
        clip.height = printableHeight - bounds.y;
        bounds.height = clip.height;
      }
    } else {
      if( clip.y + clip.height > rightMargin ) {
        height = (height * (rightMargin - clip.y)) / clip.height;
        clip.height = rightMargin - bounds.y;
        bounds.height = clip.height;
      }
    }

    if( (height > 0) && (width > 0) ) {
      if( width < fullWidth || height < fullHeight ) {
        return ReportLogger.cropImageToViewport( image, width, height, xOffset, yOffset );
      } else {
        return image;
      }
    } else {
      // image is clipped completely (out of view)
      return null;
    }
  }

  /**
   * Decides from the group count whether pagination is needed.
   */
  protected final boolean needsPagination() {
    boolean needsIterator = subreportId > 0 || isBusy();
    if( needsIterator && (groupsA.length > 2 && isBusy()) ) {
      return true;
    } else if( !needsIterator && (groupsA.length > 3) ) {
      return true;
    } else {
      return false;
    }
  }

  final ElementList2 getLineElements() {
    return lineElements;
  }

  final boolean isFinished2() {
    return finished2;
  }

  final ReportContext getParent2() {
    return parent;
  }

  final void setBusy( boolean finished ) {
    this.finished = finished;
  }

  final boolean isBusy() {
    return this.finished;
  }

  /**
   * Number of copies the current document should be printed.
   *
   * @return the number of copies to print
   */
  public final int getCopies() {
    return this.copies;
  }

  /**
   * Sets the current page number (first is 0) that is processed.
   *
   * @param currentPage
   */
  final void setCurrentPage( int currentPage ) {
    this.currentPage = currentPage;
  }

  final int getCurrentPage() {
    return this.currentPage;
  }

  final void setLocked( boolean locked ) {
    this.locked = locked;
  }

  final boolean isLocked() {
    return locked;
  }

  final void setRowLimit( int rowLimit ) {
    this.pageCount3 = rowLimit;
  }

  final void setHasMoreRows( boolean hasMoreRows ) {
    this.hasData = hasMoreRows;
  }

  public final boolean hasMoreRows2() {
    return this.hasData;
  }

  final void setVisible( boolean visible ) {
    this.autoRelease = visible;
  }

  final boolean isVisible() {
    return this.autoRelease;
  }

  /**
   * Sets the selected rows.
   *
   * @param list
   *            the selected rows
   */
  final void setRowSelection( ObjectList list ) {
    this.currentLine = list;
  }

  /**
   * Gets the selected rows.
   *
   * @return the current rows
   */
  final ObjectList getRowSelection() {
    return this.currentLine;
  }

  /**
   * Returns whether the given text can be handled by this context. Always true by default.
   *
   * @param text the text
   * @param run the text run
   * @return true
   */
  boolean isTextSupported( String text, TextRun run ) {
    return true;
  }
}
