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

public abstract class ReportContext extends CalendarFactory implements Runnable, ChartDataSource {

  /**
   * The state of the renderer that can be saved and restored.
   */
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
    boolean marked;
    boolean footerWritten;
    int repeatCount;
    final ReferenceSet formulaState = new ReferenceSet();
  }

  static final byte[] EMPTY_BYTES = new byte[0];

  private boolean finished;

  private boolean dataPreset = false;

  private int currentPage = 0;

  private boolean finished2;

  private boolean pageStarted;

  private boolean inSubReport;

  private int cachedHeight;

  private boolean recordsRead;
  private final ReportContext parent;

  private int depth;

  private boolean hasSuppressFormula;

  private int columnIndex;

  private int accumulatedHeight;

  private int savedRow;

  private int elementIndex;

  private int availableHeight;

  private int pageHeight2;

  private int marginTop;

  private int marginLeft;

  private int savedPosition;

  private int endPage;

  static final ThreadPool subReportThreadPool = new ThreadPool("SubReportThreadPool", 0);

  static final ThreadPool engineThreadPool = new ThreadPool("EngineThreadPool");
  private transient boolean stopped;

  private int copies = 1;

  private boolean skipRecord;
  private int pageCount3;

  private ObjectList currentLine;

  private int lastPageIndex = -1;

  private boolean hasData;
  private transient int groupNodeCount;
  private transient int groupTreeRevision;
  private transient boolean inGroupRestore;
  private transient boolean cancelled;
  private final ReferenceSet formulaContext2 = new ReferenceSet();
  private boolean autoRelease = true;
  private final ElementList2 lineElements = new ElementList2();
  private int elementCounter;
  private String connectionKey = null;

  GroupTree groupTree;
  int instanceId;
  int groupLevel;
  String label = "";

  private int pageCount2;

  transient Statement statement;

  private boolean convertNullValues;

  private FormulaField currentFormula;
  private transient ObjectList currentRowSelection;
  private boolean allowsGrowth = false;
  private boolean childRunning = false;

  private boolean initialized;

  boolean dirty = false;

  ChartDataBuilder eventListener;

  private transient ResourceBundle chartResourceBundle;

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

  transient int crossTabCount = 0;

  transient int crossTabIndex = 0;

  private int lastGroupIndex = -1;

  private ReportException lastError2;

  private final int engineKind;

  private int committedSavePoint;

  private boolean hasGroupOffsets = false;

  private Group currentGroup;

  boolean filtered;

  private boolean allowNewPage = true;

  private boolean previousPending = false;

  transient Section currentSection;

  private Object[] cachedValues = null;

  transient Color backColor;
  int backColorRgb = -1;

  Font font;

  FontMetrics fontMetrics;

  private Element currentElement = null;

  private ByteWriter currentContext = null;

  IntList crossTabLayout;

  private Area currentArea;

  private Random random = new Random();

  transient ThreadPool.WorkerThread workerThread;


  /**
   * Returns the ThreadPool used to execute nested engines run in parallel.
   *
   * @return the ThreadPool used to execute nested engines run in parallel, not null.
   */
  public final ThreadPool getThreadPool() {
    // Top-level engines (subreportId 0) run on the engine pool, and nested engines run on the
    // separate subreport pool.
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
   * Both pools are static and shared by every engine in the process.
   */
  public static void shutdownThreadPools() {
    engineThreadPool.shutdown();
    subReportThreadPool.shutdown();
  }


  ReportContext() {
    // engineKind is 2 for a top-level engine and 1 for a child engine. restoreState compares save
    // point group indices against it.
    engineKind = 2;
    parent = null;
  }


  ReportContext(final ReportContext parent) {
    super(parent);
    engineKind = 1;
    this.parent = parent;
    // Each child engine gets its own Engine wrapper around this context.
    setEngine(new Engine(this));
  }


  public final boolean isStopped() {
    return inGroupRestore;
  }

  abstract RendererSavePoint createSavePoint();

  Object resolveElement(final Element element, final CancelException cex) {
    return null;
  }

  final void saveState(RendererSavePoint savePoint) throws ReportException {
    savePoint.dirty = true;
    savePoint.pageId = printWidth;
    savePoint.endX = groupNodeCount;
    savePoint.endY = getCopies();
    savePoint.offsetY = getFieldCount();
    savePoint.keepTogether = recordsRead;
    savePoint.footerWritten = currentY == pageCount;
    savePoint.repeatCount = currentY;
    int ecount = lineElements.size();
    savePoint.elementCount = ecount;
    // The arrays grow only when the line holds more elements than their capacity (20 at first).
    // For example, 25 elements give a new length of 35. The old contents are not copied, because
    // indices 0 .. ecount-1 are rewritten below.
    if (ecount > savePoint.elements.length) {
      int newSize = ecount + 10;
      savePoint.elements = new AbstractLineElement[newSize];
      savePoint.elementRows = new int[newSize];
      savePoint.elementCols = new int[newSize];
    }
    // The cached index and size are stored per element, because restoreState overwrites them on
    // every line element.
    for (int i = 0; i < ecount; i++) {
      AbstractLineElement e = (AbstractLineElement) lineElements.getElement(i);
      savePoint.elements[i] = e;
      savePoint.elementRows[i] = e.cachedIndex;
      savePoint.elementCols[i] = e.cachedSize;
    }
    formulaEvaluator.saveReferences(savePoint.formulaState);
    saveEngineState(savePoint);
  }

  abstract void saveEngineState(RendererSavePoint savePoint);

  /**
   * A save point can only be restored on the page where it was taken. If the subclass reports that
   * it is not restorable, the method logs and returns with nothing changed.
   */
  final void restoreState(RendererSavePoint savePoint) throws ReportException {
    if (savePoint.pageId != printWidth) {
      throw new RuntimeException("Transactions cannot be restored after page has been finished.");
    }
    if (!isRestorable()) {
      ReportViewerSupport.logMessage((Object) "Restore not allowed... Continue...");
      return ;
    }
    currentSection.resetElementStates(this);
    groupNodeCount = savePoint.endX;
    copies = savePoint.endY;
    // When the save point's group index reaches engineKind (2 for a top-level engine, 1 for a
    // child), the page count value is rolled back and that range of the group tree is invalidated.
    // Only then is the save point recorded as committed.
    if (savePoint.groupIndex >= engineKind) {
      int oldTreeNodeCount = getPageCountValue();
      setPageCountValue(savePoint.elementPosition);
      groupTree.invalidateRange(savePoint.elementPosition, oldTreeNodeCount);
    }
    skipGroup(savePoint.offsetY);
    recordsRead = savePoint.keepTogether;
    currentY = savePoint.repeatCount;
    // The cached index and size are cleared on every current line element before the list is
    // cleared. Elements added after the save point would otherwise keep stale values. Only the
    // saved ones get their values back.
    for (int i = 0; i < lineElements.size(); i++) {
      AbstractLineElement line = (AbstractLineElement) lineElements.getElement(i);
      line.cachedIndex = -1;
      line.cachedSize = -1;
    }
    lineElements.clearFrom(0);
    int ecount = savePoint.elementCount;
    for (int i = 0; i < ecount; i++) {
      AbstractLineElement line = savePoint.elements[i];
      line.cachedIndex = savePoint.elementRows[i];
      line.cachedSize = savePoint.elementCols[i];
      lineElements.add(line);
    }
    formulaEvaluator.restoreReferences(savePoint.formulaState);
    restoreEngineState(savePoint);
    if (savePoint.groupIndex >= engineKind) {
      committedSavePoint = savePoint.groupIndex;
    }
  }

  abstract boolean isRestorable();

  abstract void restoreEngineState(RendererSavePoint savePoint);

  final void invalidateSavePoint(RendererSavePoint savePoint) {
    savePoint.dirty = false;
  }


  abstract ReportContext newChildEngine();


  /**
   * Creates and initializes the database instance.
   *
   * @param prefix the configuration prefix.
   * @return the database instance
   */
  final Database createDatabase(String prefix) {
    Database db = null;
    // The prefix is remembered so that initDatabase later applies the same configuration keys.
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
    applyDatabaseConfig(db, prefix, false);
    return db;
  }

  private static void loadDriverLibrary(final String prefix) {
    if (prefix != null) {
      // Load optional driver library
      String drvLibrary = ReportViewerSupport.configProperties.getProperty(prefix + "driverLibrary");
      if (drvLibrary != null && drvLibrary.length() > 0) {
        // A driver library can only be added when the class loader can be updated. Otherwise it is
        // only logged.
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
    Database db = DatabaseProvider.getInstance().getDatabase(datasource);
    Database ds = datasource.getDatabase();
    // The datasource's database is replaced only when it is missing or of a different class. An
    // existing instance of the right class keeps its settings.
    if (ds == null || ds.getClass() != db.getClass()) {
      datasource.setDatabase(db == null ? new Database() : db);
    }

    ReportViewerSupport.logMessage((Object) ("Real DB class: " + db.getClass()));
    // With no prefix remembered, the unprefixed configuration keys are used.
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
    // Only keys that are present change the configuration. Any value other than "true" counts as
    // false.
    DatabaseConfiguration db2 = db.configuration;
    String s;
    // handle value alias
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "alias")) != null) {
      db2.setAliasToken(s, override);
    }
    // handle SQL dialect
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "supportsSQL92syntax")) != null) {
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
    if (s != null) {
      db2.setIdentifierQuoteString(s, override);
    }
    if ((s = ReportViewerSupport.configProperties.getProperty(key + "escapeEverything")) != null) {
      db2.setUseEscapeEverything("true".equals(s), override);
    }
  }

  private Connection openConnection(final String prefix, String url, final Datasource datasource) throws SQLException, ReportException {
    ReportViewerSupport.logMessage((Object) ("try connection: " + prefix + " / " + url));
    Connection con = null;
    final String user = datasource.getUsername(), password = datasource.getPassword();
    String driverName = ReportViewerSupport.configProperties.getProperty(prefix + "driver");
    Properties props = (Properties) ReportViewerSupport.configProperties.get(prefix + "properties");
    if (props == null) {
      props = new Properties();
    }
    // Configured "user" and "password" properties take precedence over the datasource credentials.
    // The datasource's extra properties are applied last and override everything.
    if (user != null && props.get("user") == null) {
      props.put("user", user);
    }
    if (password != null && props.get("password") == null) {
      props.put("password", password);
    }

    props.putAll(datasource.getExtraProperties());
    con = ConnectionPool.getInstance().getConnection(getEngine(), driverName, url, props);
    ReportViewerSupport.logMessage((Object) ("creating connection:" + con + " for engine: " + subreportId));
    return con;
  }

  private Connection openConfiguredConnection(final DataSourceConfiguration dsc, final String user, final String password) throws ReportException {
    String url = dsc.getUrl();
    Properties props = new Properties();
    String[] dcp = dsc.getDriverSpecificProperties();
    for (int i = 0; i < dcp.length; i++) {
      String property = dcp[i];
      String value = dsc.getProperty(property);
      // Empty driver-specific values are left out. The datasource user and password always
      // override configured ones.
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
    // Placeholders consumed by the URL are removed from props, so they are not also sent as
    // connection properties.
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
      int end = url.indexOf('}', pos);
      // If no '}' follows, end is -1 and the loop stops, leaving the rest of the URL unchanged.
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
    Database db = null;
    Connection con = null;

    String dll = datasource.getDll();

    ReportViewerSupport.logMessage((Object) ("dll: " + dll));
    if (dll == null) {
      throw new IllegalArgumentException(dll + " is not a valid database dll.");
    }

    // opens the connection for the configured data source configuration
    if (datasource.getDataSourceConfigurationName().length() > 0) {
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
          // A custom database class that does not use JDBC is attached without opening any
          // connection.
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
      // Only an explicitly empty identifier quote string makes the engine query it from the
      // connection. Both null and a configured value return here.
      if (dsc.getIdentifierQuoteString() == null || dsc.getIdentifierQuoteString().length() != 0) {
        return;
      }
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
      dsn = ReportViewerSupport.configProperties.getProperty(dll);
      ReportViewerSupport.logMessage((Object) ("configs: " + dsn));
      if (dsn == null || dsn.length() == 0) {
        // With no module configured for the dll, the "sql" module is used only when a connection
        // is set or the connection is not stale. Otherwise the error depends on whether any
        // configuration was loaded.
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
      String loginTimeoutStr = ReportViewerSupport.configProperties.getProperty("LoginTimeout");
      if (loginTimeoutStr != null && loginTimeoutStr.length() > 0) {
        try {
          // This sets the static DriverManager timeout, so it affects every JDBC login in the JVM.
          DriverManager.setLoginTimeout(Integer.parseInt(loginTimeoutStr));
        } catch (Throwable ex) {
          ReportViewerSupport.logMessage((Object) getEngine().getMsg("InvalidLoginTimeout", loginTimeoutStr));
          ReportViewerSupport.logTrace(ex);
        }
      }
      ReportException lastJDBCReportException = null;
      // 0 = no error, 1 = driver not found, 2 = invalid connection
      int lastJDBCException = 0;
      while (serializers.hasMoreTokens()) {
        String serializerprefix = serializers.nextToken() + '.';
        // if we have a jar library, try to load it...
        loadDriverLibrary(serializerprefix);
        if (datasource.isConnectionStale()) {
          // Instanciate new driver objects for each module
          db = createDatabase(serializerprefix);
          datasource.setDatabase(db);
        } else {
          // Re-use driver objects
          db = datasource.getDatabase();
        }
        if (!db.useJdbcDriver()) {
          continue;
        }
        if (datasource.hasValidConnection()) {
          con = datasource.getConnection();
          ReportViewerSupport.logMessage((Object) ("using set connection: " + con));
          break;
        }
        String url = null;
        if (datasource.getUrl().length() == 0) {
          url = ReportViewerSupport.configProperties.getProperty(serializerprefix + "url");
        } else {
          url = databaseTables.getDatasource(0).getUrl();
        }
        if (url == null || url.length() == 0) {
          continue;
        }

        // {1} is the catalog in the arguments below, so a URL that needs it fails early when the
        // catalog is empty.
        if (url.indexOf("{1}") != -1 && datasource.getCatalog().length() == 0) {
          throw ReportExceptionFactory.createReportException(getEngine(), "InvalidCatalog", url);
        }

        try {
          // The MessageFormat arguments are {0} host, {1} catalog, {2} user, {3} password and {4}
          // schema. If formatting fails, the URL is tried unformatted.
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
          datasource.setConnection(con);
          // Found correct driver
          lastJDBCReportException = null;
        } catch (Exception ex) {
          // Only the first failure sets the error level to 1 (driver not found; error code 219
          // counts as that too). The first failure after that becomes level 2 (invalid
          // connection), and from then on no later failure replaces the stored exception.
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
          continue;
        }
        break;
      }
      // A JDBC database without a connection throws the last recorded driver error. If every
      // module was skipped before a connection was tried, "NoDrv" is thrown instead.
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
          // The product version and product name are stored in lower case. If reading either one
          // fails, the exception text is stored in its place.
          md = con.getMetaData();
          try {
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
          initDatabase(datasource);
          if (datasource.hasValidConnection()) {
            db.initFromConnection(datasource);
            ReportViewerSupport.logMessage((Object) ("IdentifierQuoteString: >" + db.configuration.getIdentifierQuoteString() + "<"));
            return;
          }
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
    ReportViewerSupport.logMessage((Object) ("Start Execute"));
    for (int i = 0; i < databaseTables.getDatasourceCount(); i++) {
      Datasource dss = databaseTables.getDatasource(i);
      // Only datasources without a valid connection are connected. A connection that is already
      // set is reused.
      if (!dss.hasValidConnection()) {
        connectDatasource(dss);
      }
    }
    // Report data is read only before the first page is rendered.
    if (getCurrentPage() > 0) {
      return;
    }
    Database sw = databaseTables.getDatasource(0).getDatabase();
    String dll = databaseTables.getDatasource(0).getDll();
    // Data is read for the main report, or for a nested engine whose database neither uses JDBC
    // nor reads data per instance.
    if (subreportId == 0 || (!sw.useJdbcDriver() && !sw.getReportDataPerInstance())) {
      sw.getReportData(getEngine(), dll);
    }
  }


  public boolean hasMoreRows() {
    // A report that allows growth has no more rows unless a child is running.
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
    ReportViewerSupport.logMessage((Object) ("Execute DrillDown: " + options));
    // The "instance" and "group" options must hold integers, or the parse throws
    // NumberFormatException. A failure while decoding "sf" is only logged, and the groups are
    // still trimmed.
    instanceId = Integer.valueOf(options.getProperty("instance"));
    if (reportProperties.isIgnoreFiltering()) {
      hasGroupSelection = true;
    }
    if (recordFormula == null || hasGroupSelection) {
      recordFormula = new FormulaField(this);
      recordFormula.formulaType = 1;
    }
    recordFormula.name = "Record_Selection";
    // Append the selection formula for this drilldown
    try {
      String s = " ( " + ReportKeyFactory.decode(options.getProperty("sf")) + " ) ";
      label = " AND " + s;
      // The drill-down condition is ANDed onto an existing selection formula unless filtering is
      // ignored. In that case it replaces the formula.
      if (recordFormula.getFormula() != null && recordFormula.getFormula().trim().length() != 0
              && !reportProperties.isIgnoreFiltering()) {
        getEngine().setSF(recordFormula.getFormula() + "\nAND " + s);
      } else {
        getEngine().setSF(s);
      }
    } catch (Exception ex) {
      ReportViewerSupport.logTrace(ex);
    }
    int logical = Integer.parseInt(options.getProperty("group"));
    groupLevel = logical - (isSinglePass() ? 2 : 1);
    // For example, with five groups and group=3, the list becomes groupsA[0], groupsA[3] and
    // groupsA[4], and groupLevel is 2. In single pass groupsA[1] is also kept, which gives four
    // groups and a groupLevel of 1.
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
    // This returns 0 with a warning when the valid groups have not been built yet.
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
    // An index out of range gives null and a warning, not an exception.
    if (i >= 0 && i < getRecordNumber()) {
      retval = groupsB[i];
    } else {
      ReportViewerSupport.logWarning("wrong 'index' for validGroupsAreaPairs");
    }
    return retval;
  }

}
