package com.inet.report.cache;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Report cache that stores its entries in a JDBC database.
 */

class DBCache extends BaseCache {

    /**
     * Values stored in the ISLOCKED column.
     */
    static final int TRUE = 1;
    static final int FALSE = 0;
    /**
     * Used as the argument to Statement.setQueryTimeout, which JDBC defines in seconds.
     */
    static final int QUERY_TIMEOUT = 5000;

    private Connection globalConnection;

    // How many reports should we keep around?
    // must fit in an INT
    private int c_size = 100000000;
    /**
     * These names are also written literally in several SQL strings below, so renaming a table
     * means editing both places.
     */
    private static final String TABLE_CACHE = "CCCACHE";
    private static final String TABLE_DATA = "CCDATA";
    private static final String TABLE_PROPS = "CCPROPS";

    // properties for CcPROPS

    private static final String PROP_CC_VERSION = "CC_VERSION";
    private static final String PROP_CACHE_SIZE = "CACHE_SIZE";
    private static final String PROP_CACHE_LIVETIME = "CACHE_LIVETIME";
    private static final String PROP_NEXT_ID = "NEXT_ID";

    /**
     * Updates the time when an element in the persistent cache is used.
     */
    private PreparedStatement updateTime;

    /**
     * Retrieves the content of the persistent cache header information.
     */
    private PreparedStatement getCacheEntryInfo;

    /**
     * Retrieves the count of the page in the persistent cache.
     */
    private PreparedStatement pageCount;

    /**
     * Retrieves the count of the fonts in the persistent cache.
     */
    private PreparedStatement fontCount;

    /**
     * Semaphore between the delete statements and the initialization phase of a database cache write command.
     */
    static final Object DELETE_SEMAPHORE = new Object();

    /**
     * Shared by all DBCache instances. deleteReport reads it under DELETE_SEMAPHORE and waits
     * until it reaches 0.
     */
    static int activeWriterCount;

    /**
     * Is this cache valid. If not this is set to false.
     */
    private boolean isValid = true;

    private boolean isInit;

    private Statement statement;

    /**
     * Creates a Database connection from the information provided in the system properties and the data source associated with that DBCache. The Database has to be initialized.
     * getConnection is the better choice here because creating a connection should be avoided if possible.
     *
     * @return the Database connection for the associated DataSource
     * @throws ReportException thrown if the connection could not be created.
     */
    Connection createConnection() throws ReportException {
        // Returns a new connection, separate from the shared one, which the caller must close. The
        // cache is initialized first.
        initCache();
        return createConnectionWithoutInit();
    }

    Connection createConnectionWithoutInit() throws ReportException {
        try {
            // Connect to the database
            if (CacheUtils.getCacheDBClassName() != null) {
                // With a driver class configured, the driver is instantiated directly and
                // DriverManager registration is not needed.
                Driver drv = (Driver) LoaderUtils.classForName(CacheUtils.getCacheDBClassName()).newInstance();
                // Properties is a Hashtable, so a null user name or password throws
                // NullPointerException here. That is caught below and reported as CacheDBErr.
                Properties properties = new Properties();
                properties.put("user", CacheUtils.getCacheDBUserName());
                properties.put("password", CacheUtils.getCacheDBPassword());
                return drv.connect(CacheUtils.getCacheDBURL(), properties);
            } else {
                return DriverManager.getConnection(CacheUtils.getCacheDBURL(), CacheUtils.getCacheDBUserName(), CacheUtils.getCacheDBPassword());
            }
        } catch (Throwable e) {
            // Every failure, including Errors, is wrapped with the configured URL.
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.CacheDBErr, new Object[] { CacheUtils.getCacheDBURL() });
        }
    }

    /**
     * Returns the shared Database connection of this cache. If it is closed or a transaction is open, a new connection is created and the prepared statements are initialized.
     *
     * @return the Database connection for the associated DataSource
     * @throws ReportException thrown if the connection could not be created.
     */
    Connection getConnection() throws ReportException {
        //try to get the connection without synchronization
        Connection connection = globalConnection;
        // Fast path without locking. The field is read once into a local so both checks see the
        // same connection. A connection with auto-commit off counts as busy with a transaction; it
        // is replaced, not reused, and is not closed here.
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    if (connection.getAutoCommit()) {//no transaction is open
                        return connection;
                    }
                }
            } catch (Throwable e) {
            }
        }
        //fall back to the synchronized method
        synchronized (this) {
            // Checked again under the lock, because another thread may already have replaced the
            // connection.
            if (globalConnection != null) {
                try {
                    if (!globalConnection.isClosed()) {
                        if (globalConnection.getAutoCommit()) {//no transaction is open
                            return globalConnection;
                        }
                    }
                } catch (Throwable e) {
                }
            }
            try {
                // Prepared statements belong to the connection that created them, so all four are
                // recreated whenever the connection is.
                globalConnection = createConnectionWithoutInit();

                updateTime = globalConnection.prepareStatement("update CCCACHE set ZEIT = ? where ID = ?");
                try {
                    updateTime.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e) {
                    //not supported
                }

                getCacheEntryInfo = globalConnection.prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE WHERE HASHCODE=? AND  VGEN=? ");
                try {
                    getCacheEntryInfo.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e) {
                    //not supported
                }

                // Page rows have PAGE > 0 and font rows PAGE < 0. A row with PAGE 0 is counted in
                // neither.
                pageCount = globalConnection.prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE > 0");
                try {
                    pageCount.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e) {
                    //not supported
                }

                fontCount = globalConnection.prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE < 0");
                try {
                    fontCount.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e) {
                    //not supported
                }

            } catch (Throwable throwable) {
                // Any failure after connecting closes updateTime and the connection and clears the
                // field, so the next call rebuilds both.
                handleThrowable(throwable);//we can't re-use the generated statements
            }
            return globalConnection;
        }
    }

    /**
     * Always ends by throwing a ReportException, so code after a call to this method does not run.
     */
    private void handleThrowable(Throwable throwable) throws ReportException {
        if (globalConnection != null) {
            if (updateTime != null) {
                try {
                    updateTime.close();
                } catch (Throwable ignore) {
                } finally {
                    updateTime = null;
                }
            }
            try {
                globalConnection.close();
            } catch (Throwable ignore) {
            } finally {
                globalConnection = null;
            }
        }
        throw ReportExceptionFactory.createReportExceptionWithCause(throwable);
    }

    /**
     * This thread periodically checks for expired cache items in the classes HashTable and in the database, removing them as needed.
     */
    class TimeoutThread extends Thread {

        TimeoutThread() {
            super("DBCacheTimeoutThread");
            setPriority(Thread.NORM_PRIORITY);
        }

        @Override
        public void run() {
            LogID.setID("DBTime");//$NON-NLS-1$ log. id
            while (!isInterrupted()) {
                try {
                    try {
                        // Checks ten times per timeout period, e.g. every 60000 ms for a 600000 ms
                        // timeout. Timeouts below 10 ms give a zero sleep.
                        Thread.sleep(CacheUtils.getEnginePoolTimeout() / 10);
                    } catch (InterruptedException e) {
                        // Catching InterruptedException clears the interrupt flag, so the loop has
                        // to be left explicitly here.
                        break;
                    }
                    // First pass checks entries in memory. The second pass checks the database
                    // rows, including rows with no memory entry.
                    Connection c = getConnection();
                    // remove expired cache entries
                    Iterator<ReportCacheKey> it = enumKeys();
                    while (it.hasNext()) {
                        ReportCacheKey key = it.next();
                        CacheEntry entry = getCacheEntry(key);
                        if (entry != null && entry.isExpired(CacheUtils.getEnginePoolTimeout())) {
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("EngineCacheTimeout expired for " + key);//$NON-NLS-1$
                            }
                            // Waits in 300 ms steps for as long as the entry stays locked.
                            deleteReport(entry, false);
                        }
                    }

                    Statement stmt = c.createStatement();
                    try {
                        stmt.setQueryTimeout(QUERY_TIMEOUT);
                    } catch (SQLException e) {
                        //not supported
                    }
                    ResultSet rs = stmt.executeQuery("Select ID, ZEIT from CCCACHE");//$NON-NLS-1$
                    Timestamp tz = null;
                    while (rs.next()) {
                        tz = rs.getTimestamp(2);
                        // Rows with a null or zero ZEIT are never expired by this pass.
                        if (tz != null && tz.getTime() > 0 && tz.getTime() + CacheUtils.getEnginePoolTimeout() < System.currentTimeMillis()) {
                            deleteReport(c, rs.getInt(1));
                        }
                    }
                    rs.close();
                    stmt.close();
                } catch (Exception ex) {
                    BaseUtils.printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Initializes this DBCache: creates the cc tables if needed, removes expired and inconsistent entries and starts the timeout thread and the writers.
     * This method is synchronized so that the database is initialized only once.
     * 
     * @throws ReportException will throw an exception if the cache cannot be initialized.
     */
    void initCache() throws ReportException {
        // isInit is set only after everything succeeds, so a failed initialization is attempted
        // again on the next call.
        if (isInit) {
            return;
        }
        synchronized (this) {
            if (isInit) {
                return;
            }
            try {
                // get some database information
                String currentVersion = Engine.getMajorVersion() + "." + Engine.getMinorVersion();//$NON-NLS-1$

                // getConnection is used rather than createConnection, because createConnection
                // calls initCache again and would recurse inside this lock while isInit is still
                // false.
                Connection c = getConnection();
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[DBCache] DATABSE_PRODUCT:  " + c.getMetaData().getDatabaseProductName());//$NON-NLS-1$
                }
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[DBCache] DATABSE_VERSION:  " + c.getMetaData().getDatabaseProductVersion());//$NON-NLS-1$
                }

                statement = c.createStatement();
                try {
                    statement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e) {
                    //not supported
                }
                
                // get the types that work in this database
                ResultSet rs = c.getMetaData().getTypeInfo();
                HashMap<String, String> typeList = new HashMap<String, String>();

                // Per JDBC getTypeInfo, column 1 is TYPE_NAME, column 2 is DATA_TYPE and column 12
                // is AUTO_INCREMENT, so types the driver flags as auto-increment are skipped.
                while (rs.next()) {
                    String name = rs.getString(1);
                    short type = rs.getShort(2);
                    //don't use unsigned types:
                    if (!rs.getBoolean(12) && name != null) { //$NON-NLS-1$
                        switch (type) {
                        case Types.TIMESTAMP:
                            typeList.put("TIMESTAMP", name); //$NON-NLS-1$
                            break;
                        // Only a type named DATETIME is accepted under this code.
                        case 11: // some drivers report a DATETIME type with this code
                            if (name.toUpperCase().equals("DATETIME")) {
                                typeList.put("TIMESTAMP", name); //$NON-NLS-1$
                            }
                            break;

                        case Types.LONGVARBINARY:
                            typeList.put("LONGVARBINARY", name); //$NON-NLS-1$
                            break;

                        case Types.TINYINT:
                            typeList.put("TINYINT", name); //$NON-NLS-1$
                            break;

                        case Types.SMALLINT:
                            typeList.put("SMALLINT", name); //$NON-NLS-1$
                            break;

                        case Types.INTEGER:
                            // The name "INT" sticks once seen; otherwise each later INTEGER type
                            // overwrites the earlier one, so the last one reported wins.
                            if (!"INT".equalsIgnoreCase(typeList.get("INT"))) { //$NON-NLS-1$ //$NON-NLS-2$
                                typeList.put("INT", name); //$NON-NLS-1$
                            }
                            break;

                        case Types.VARBINARY:
                            // Same rule as INT: "VARBINARY" is kept once found, otherwise the last
                            // reported name wins.
                            if (!"VARBINARY".equalsIgnoreCase(typeList.get("VARBINARY"))) { //$NON-NLS-1$ //$NON-NLS-2$
                                typeList.put("VARBINARY", name); //$NON-NLS-1$
                            }
                            break;

                        default:
                            break;
                        }
                    }
                }
                rs.close();
                // Defaults for types the driver did not list. TINYINT falls back to SMALLINT, then
                // to INT.
                if (typeList.get("INT") == null) { //$NON-NLS-1$
                    typeList.put("INT", "INT"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (typeList.get("TINYINT") == null) { //$NON-NLS-1$
                    String type = typeList.get("SMALLINT"); //$NON-NLS-1$
                    if (type == null) {
                        type = typeList.get("INT"); //$NON-NLS-1$
                    }
                    typeList.put("TINYINT", type); //$NON-NLS-1$
                }
                if (typeList.get("VARCHAR") == null) { //$NON-NLS-1$
                    typeList.put("VARCHAR", "VARCHAR"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (typeList.get("LONGVARBINARY") == null) { //$NON-NLS-1$
                    typeList.put("LONGVARBINARY", "LONGVARBINARY"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (typeList.get("TIMESTAMP") == null) { //$NON-NLS-1$
                    typeList.put("TIMESTAMP", "TIMESTAMP"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (typeList.get("VARBINARY") == null) { //$NON-NLS-1$
                    typeList.put("VARBINARY", "VARBINARY"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                //we assume that VARBITs are defined as "VARBIT" + "FOR BIT DATA".
                boolean isVarBits = typeList.get("VARBINARY").indexOf("BIT DATA") != -1; //$NON-NLS-1$ //$NON-NLS-2$

                boolean isMySql = c.getMetaData().getDatabaseProductName().toLowerCase().startsWith("mysql"); 
                
                //some databases name their binary type "VARCHAR() BYTE"
                boolean isVarChar = typeList.get("VARBINARY").indexOf("VARCHAR() BYTE") != -1; //$NON-NLS-1$ //$NON-NLS-2$
                //always specify the maximum length
                String VARCHAR510 = (isVarBits) ? "VARCHAR (510) FOR BIT DATA" : typeList.get("VARBINARY") + "(510)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                if (isMySql) {
                    //MySql uses blob types for the binary columns
                    VARCHAR510 = "TINYBLOB";
                    typeList.put("LONGVARBINARY", "MEDIUMBLOB"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (isVarChar) {
                    //explicitly specify the max length 
                    VARCHAR510 = "VARCHAR(510) BYTE"; //$NON-NLS-1$
                }
                // create the cache table if needed
                try {
                    // A query matching no rows only tests that the table exists. An SQLException
                    // is taken to mean it is missing. Creation errors are only logged, and later
                    // statements will then fail.
                    statement.execute("select * from " + TABLE_CACHE + " where 1=0"); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (SQLException e) {
                    // create the table
                    try {
                        String execute = "CREATE TABLE " + TABLE_CACHE + " (HASHCODE " + typeList.get("INT") + " NOT NULL" + //$NON-NLS-1$ //$NON-NLS-2$
                                ", REPORT " + VARCHAR510 + " NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", ISFINISH " + typeList.get("TINYINT") + " NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", DATASIZE " + typeList.get("INT") + " NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", VGEN " + typeList.get("INT") + " NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", FORMAT " + VARCHAR510 + //$NON-NLS-1$
                                ", SCHEDULE " + typeList.get("TINYINT") + " NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", PARAMETER " + typeList.get("LONGVARBINARY") + " NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", ZEIT " + typeList.get("TIMESTAMP") + " " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", ID " + typeList.get("INT") + " NOT NULL primary key" + //$NON-NLS-1$ //$NON-NLS-2$
                                ", ISLOCKED " + typeList.get("TINYINT") + " NOT NULL" + //$NON-NLS-1$ //$NON-NLS-2$
                                ")";//$NON-NLS-1$
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug(execute);
                        }
                        statement.execute(execute);
                    } catch (SQLException e2) {
                        BaseUtils.printStackTrace(e2);
                    }
                }
                try {
                    statement.execute("select * from " + TABLE_DATA + " where 1=0"); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (SQLException e) {
                    // create the data table
                    try {
                        String execute = "CREATE TABLE " + TABLE_DATA + " (ID " + typeList.get("INT") + " NOT NULL" + //$NON-NLS-1$ //$NON-NLS-2$
                                ", PAGE " + typeList.get("INT") + " NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", DATA " + typeList.get("LONGVARBINARY") + //$NON-NLS-1$ //$NON-NLS-2$
                                " )";//$NON-NLS-1$
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug(execute);
                        }
                        statement.execute(execute);
                    } catch (SQLException e2) {
                        BaseUtils.printStackTrace(e2);
                    }
                }
                try {
                    statement.execute("select * from " + TABLE_PROPS + " where 1=0"); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (SQLException e) {
                    // create the props table if needed and add some default properties
                    try {
                        String execute = "CREATE TABLE " + TABLE_PROPS + " (NAME " + typeList.get("VARCHAR") + "(50) NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ", PROPVALUE " + typeList.get("VARCHAR") + "(255) NOT NULL " + //$NON-NLS-1$ //$NON-NLS-2$
                                ")";//$NON-NLS-1$
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug(execute);
                        }
                        statement.execute(execute);
                        // Defaults are written only when the properties table has just been
                        // created.
                        setStringProperty(c, PROP_CC_VERSION, currentVersion);
                        setIntProperty(c, PROP_CACHE_SIZE, c_size);
                        setIntProperty(c, PROP_CACHE_LIVETIME, CacheUtils.getEnginePoolTimeout());
                        setIntProperty(c, PROP_NEXT_ID, 0);
                    } catch (SQLException e2) {
                        BaseUtils.printStackTrace(e2);
                    }
                }
                //clear the cache if the version of the current engine did not write it:
                if (!currentVersion.equalsIgnoreCase(getStringProperty(c, PROP_CC_VERSION))) {
                    statement.execute("delete from " + TABLE_CACHE); //$NON-NLS-1$
                    statement.execute("delete from " + TABLE_DATA); //$NON-NLS-1$
                    setStringProperty(c, PROP_CC_VERSION, currentVersion);
                }

                // update timeout time
                setTimeout(c, CacheUtils.getEnginePoolTimeout());

                // Startup purge. A shared cache drops only rows older than the timeout. An
                // unshared cache also drops rows with DATASIZE 0 and every row whose ISFINISH is
                // not 2 or 5.
                if (CacheUtils.getEnginePoolTimeout() > 0) {//$NON-NLS-1$
                    PreparedStatement keyStatement;
                    if (CacheUtils.isCacheShared()) {
                        keyStatement = c.prepareStatement("select ID from " + TABLE_CACHE + " where ZEIT < ?"); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        keyStatement = c.prepareStatement("select ID from " + TABLE_CACHE + " where (ZEIT < ?) OR DATASIZE = 0 OR ISFINISH NOT IN (2,5)"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    try {
                        // Cutoff example: with a timeout of 600000 ms, rows whose ZEIT is more
                        // than ten minutes before now are deleted.
                        keyStatement.setTimestamp(1, new Timestamp(System.currentTimeMillis() - CacheUtils.getEnginePoolTimeout())); //$NON-NLS-1$
                        rs = keyStatement.executeQuery();
                        try {
                            while (rs.next()) {
                                deleteReport(c, rs.getInt(1));
                            }
                        } finally {
                            rs.close();
                        }
                    } finally {
                        keyStatement.close();
                    }
                }

                Statement stmt = c.createStatement();
                //cleanup from old servlet container runs
                if (!CacheUtils.isCacheShared()) {
                    // Locks left from an earlier run are cleared only when the cache is not
                    // shared, since in shared mode another instance may still hold them.
                    stmt.execute("update CCCACHE set ISLOCKED = 0");
                }

                // remove orphaned rows, trying several outer join syntaxes
                boolean needTryNewStrbByteMethod = false;
                try {
                    validateDBConsistenceUsingODBCJoin(c);
                } catch (SQLException e) {
                    needTryNewStrbByteMethod = true;
                }

                if (needTryNewStrbByteMethod) {
                    needTryNewStrbByteMethod = false;
                    try {
                        validateDBConsistenceUsingOracleJoin(c);
                    } catch (SQLException e) {
                        needTryNewStrbByteMethod = true;
                    }
                }

                // try basic sql server syntax.
                if (needTryNewStrbByteMethod) {
                    needTryNewStrbByteMethod = false;
                    try {
                        validateDBConsistenceUsingSQLServerJoin(c);
                    } catch (SQLException e) {
                        needTryNewStrbByteMethod = true;
                    }
                }
                // ensure we at least always try to validate the database. we use
                // a very simplistic way of validating.
                if (needTryNewStrbByteMethod) {
                    @SuppressWarnings("unused") boolean needTryNewStrbByteFinalFailSafeMethod = false;
                    try {
                        validateDBConsistenceSimple(c);
                    } catch (SQLException e) {
                        needTryNewStrbByteFinalFailSafeMethod = true;
                    }
                }

                // Started once per instance, and only when a positive timeout is set. It is a
                // daemon thread, so it does not keep the JVM running.
                if (CacheUtils.getEnginePoolTimeout() > 0 && timeOutThread == null) {
                    timeOutThread = new TimeoutThread();
                    timeOutThread.setDaemon(true);
                    timeOutThread.start();
                }

                //start two writer
                writer = new DBWriter(this);
                writer.start();

                writer = new DBWriter(this);
                writer.start();
                isInit = true;

            } catch (Exception e) {
                // Any failure during setup becomes CacheNotInit carrying a readable message.
                throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.CacheNotInit, new Object[] { StringFunctions.getUserFriendlyErrorMessage(e) });
            }
        }
    }

    private void addProperty(Connection conn, String key, String value) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement("INSERT INTO CCPROPS(NAME,PROPVALUE) VALUES (?,?)");//$NON-NLS-1$
        try {
            stmt.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException e) {
            //not supported
        }
        try {
            stmt.setString(1, key);
            stmt.setString(2, value);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Tries an update first. If it throws, or does not change exactly one row, a new row is
     * inserted.
     */
    private void setStringProperty(Connection conn, String key, String value) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement("UPDATE CCPROPS SET PROPVALUE=? WHERE NAME=?");//$NON-NLS-1$
        try {
            stmt.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException e) {
            //not supported
        }
        boolean doneOk = false;
        try {
            stmt.setString(1, value);
            stmt.setString(2, key);
            doneOk = stmt.executeUpdate() == 1;
        } catch (SQLException sqle) {
            //doneOk is false
        } finally {
            stmt.close();
        }
        if (!doneOk) {
            addProperty(conn, key, value);
        }
    }

    private String getStringProperty(Connection conn, String key) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement("SELECT PROPVALUE FROM CCPROPS WHERE NAME=?");//$NON-NLS-1$
        try {
            stmt.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException e) {
            //not supported
        }
        try {
            stmt.setString(1, key);
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString(1);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return null;
    }

    /**
     * Returns -1 for a missing property. A non-numeric value throws NumberFormatException.
     */
    int getIntProperty(Connection conn, String key) throws SQLException {
        String val = getStringProperty(conn, key);
        if (val != null) {
            val = val.trim();
        }
        return val == null ? -1 : Integer.parseInt(val);
    }

    void setIntProperty(Connection conn, String key, int value) throws SQLException {
        setStringProperty(conn, key, String.valueOf(value));
    }

    /**
     * Sets the time an entry was last used. The time is the number of milliseconds elapsed since January 1, 1970 00:00:00.000 GMT.
     *
     * @param key the key of the entry
     */
    void setReportTime(ReportCacheKey key) {
        try {
            CacheEntry entry = getCacheEntry(key);
            // The database time is written only when the entry is older than 1/20 of the timeout,
            // e.g. 30000 ms for 600000 ms, which limits updates. An unknown key or a database
            // error is silently ignored.
            if (entry.isExpired(CacheUtils.getEnginePoolTimeout() / 20)) {
                Timestamp tz = new Timestamp(entry.updateAccessTime());
                // The shared statement's parameters are set and executed under one lock so
                // concurrent callers cannot mix them.
                synchronized (updateTime) {
                    updateTime.setTimestamp(1, tz);
                    updateTime.setInt(2, entry.DBid);
                    updateTime.execute();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Creates the key for the given properties. If no entry exists for the key, an engine is started to produce the report.
     *
     * @param p the parameter to use for the report
     * @param options the other parameters which are used for the generation on demand
     * @param ef the EngineFactory to create an Engine to produce the report on demand
     * @param metaObject additional information passed to the key creation and the engine start
     * @return the key of the report
     * @throws ReportException
     */
    public ReportCacheKey getKey(Properties p, PropertiesChecker options, EngineFactory ef, Object metaObject) throws ReportException {
        //get the hashCode backwards compatible
        ReportCacheKey key = createKey(p, options, ef, metaObject);
        // The per-key semaphore makes the exists check and the engine start atomic, so one key
        // starts only one engine. It is always cleared, even if startEngine throws.
        Object sem = ReportCacheKey.getSemaphore(key);
        try {
            synchronized (sem) {
                if (exists(key)) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[DBCache] GetKey: Found Key in store");
                    }
                    return key;
                }
                // key does not exist, so start report
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[DBCache] GetKey: Start Engine");
                }
                startEngine(key, p, options, ef, metaObject);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[DBCache] GetKey: Engine started");
                }
            }
        } finally {
            ReportCacheKey.clearSemaphore(key);
        }

        return key;
    }

    private void setTimeout(Connection c, int time) throws ReportException {
        //because the expire time is maybe changed we have to update that:
            try {
                setIntProperty(c, PROP_CACHE_LIVETIME, time);
            } catch (Throwable e) {
                handleThrowable(e);
            }
        }

    /**
     * Determines whether a ReportCacheKey is present within the cache.
     *
     * @param key the key instance to check for existence.
     * @return true, if a cache entry for the key exists
     */
    public boolean exists(ReportCacheKey key) {
        CacheEntry result = getCacheEntry(key);
        return result != null;
    }

    /**
     * Removes all unlocked entries with the given report name from the persistent store.
     *
     * @param reportName the name of the report
     */
    @Override
    void deleteReportFromStore(String reportName) {
        try {
            Connection c = getConnection();
            PreparedStatement pkeyStatement = c.prepareStatement("SELECT ID FROM CCCACHE WHERE ISLOCKED = 0 and REPORT = ?");//$NON-NLS-1$
            try {
                pkeyStatement.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException e) {
                //not supported
            }
            // REPORT holds UTF-16 bytes, so the name is compared in that encoding. Locked rows are
            // left alone.
            pkeyStatement.setBytes(1, Writer.convertStringToUTF16(reportName));
            ResultSet rs = pkeyStatement.executeQuery();
            while (rs.next()) {
                deleteReport(c, rs.getInt(1));
            }
            rs.close();
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Reads all cache entries from the database and registers them in the memory cache.
     *
     * @return an array of the cache entries in the database
     * @throws ReportException an problem with the persistent cache occur
     */
    CacheEntry[] getCacheEntriesFromStore() throws ReportException {
        ObjectList list = new ObjectList();
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {

            pstmt = getConnection().prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE");//$NON-NLS-1$
            try {
                pstmt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException e) {
                //not supported
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String name = Writer.convertUTF16ToString(rs.getBytes(1));
                byte[] byteFormat = rs.getBytes(2);
                String format = Writer.convertUTF16ToString(byteFormat);
                String parameter = Writer.convertUTF16ToString(rs.getBytes(3));
                // Compares array identity with DBWriter.withoutFormat, not content.
                if (byteFormat == DBWriter.withoutFormat) {
                    format = "";
                }
                long vgen = rs.getLong(9);
                int id = rs.getInt(4);
                Timestamp time = rs.getTimestamp(5);
                int state = rs.getInt(6);
                rs.getInt(7);
                int size = rs.getInt(8);
                boolean locked = rs.getInt(10) == 1;
                pageCount.setInt(1, id);
                int pc = 0;
                ResultSet rsPageCount = pageCount.executeQuery();
                if (rsPageCount.next()) {
                    pc = rsPageCount.getInt(1);
                }
                fontCount.setInt(1, id);
                int fc = 0;
                ResultSet rsFontCount = fontCount.executeQuery();
                if (rsFontCount.next()) {
                    fc = rsFontCount.getInt(1);
                }

                ReportCacheKey key = new ReportCacheKey(name, parameter, format, vgen);
                CacheEntry entry = new CacheEntry(key);
                entry.DBid = id;
                // A lock flag survives only if the row was touched after this cache started. A
                // null ZEIT throws here and goes to handleThrowable.
                entry.locked = locked && getCacheStartTime() < time.getTime();
                entry.setState(state);
                entry.renderedPages = pc;
                entry.renderedFonts = fc;
                entry.isFinishWrittenToStore = true;
                entry.pagesSize = size;
                entry.setLastAccessTime(time.getTime());
                setCacheEntry(key, entry);
                list.addElement(entry);
            }
        } catch (Throwable e) {
            handleThrowable(e);
            return null;
        } finally {
            try {
                rs.close();
            } catch (Throwable exception) {
            }
            try {
                pstmt.close();
            } catch (Throwable exception) {
            }
        }
        CacheEntry[] entries = new CacheEntry[list.size()];

        list.toArray(entries);
        return entries;
    }

    class TableCacheInformation {
        boolean locked;
        int id;
        int totalPageSize;
        int pageCnt;
        int fontCnt;
        int finished;
        long vgen;
        long time;
        String report;
        String format;
        String parameter;
    }

    /*
     * get information from table cache if exists
     */
    TableCacheInformation getInformationFromTableCache(ReportCacheKey key) throws ReportException {
        ResultSet rs = null;
        ResultSet rsCount = null;
        try {

                // VGen is cast to int to fit the INT column, so values above Integer.MAX_VALUE
                // wrap. Hash codes can collide, so each row is confirmed with key.match, and the
                // first match is returned. Returns null when none matches.
                getCacheEntryInfo.setInt(2, (int) key.getVGen());
                getCacheEntryInfo.setInt(1, key.hashCode());
                // get the entry with the same hashCode and generate number.
                rs = getCacheEntryInfo.executeQuery();
                while (rs.next()) {
                    final String report = Writer.convertUTF16ToString(rs.getBytes(1));
                    final byte[] byteFormat = rs.getBytes(2);
                    String format = Writer.convertUTF16ToString(byteFormat);
                    final String parameter = Writer.convertUTF16ToString(rs.getBytes(3));
                    if (byteFormat == DBWriter.withoutFormat) {
                        format = "";
                    }
                    rs.getInt(7);
                    long vgen = rs.getLong(9);
                    if (key.match(report, format, parameter, vgen)) {
                        TableCacheInformation information = new TableCacheInformation();
                        information.report = report;
                        information.format = format;
                        information.parameter = parameter;
                        information.id = rs.getInt(4);
                        information.time = rs.getTimestamp(5).getTime();
                        information.finished = rs.getInt(6);
                        information.totalPageSize = rs.getInt(8);
                        information.vgen = vgen;
                        information.locked = rs.getInt(10)==1;
                        pageCount.setInt(1, information.id);
                        rsCount = pageCount.executeQuery();
                        if (rsCount.next()) {
                            information.pageCnt = rsCount.getInt(1);
                        }
                        fontCount.setInt(1, information.id);
                        rsCount = fontCount.executeQuery();
                        if (rsCount.next()) {
                            information.fontCnt = rsCount.getInt(1);
                        }
                        return information;
                    }
                }
        } catch (Throwable e) {
            handleThrowable(e);
        } finally {
            try {
                if(rs!=null){
                    rs.close();
                }
            } catch (Throwable exception2) {
            }
        }
        return null;
    }

    /**
     * Gets an array of the keys in the cache.
     *
     * @return the keys of all entries in memory and in the database
     * @throws ReportException
     */
    @Override
    public ReportCacheKey[] getReports() throws ReportException {
        ObjectList list = new ObjectList();
        CacheEntry newEntries[];

        // get all elements from the cacheList
        Iterator<ReportCacheKey> it = enumKeys();
        while (it.hasNext()) {
            list.addElement(it.next());
        }

        // add all elements from the database
        newEntries = getCacheEntriesFromStore();
        // When a key is in both memory and the database, the entry with the later access time goes
        // into memory. On a tie, the database entry wins.
        for (int i = 0; i < newEntries.length; i++) {
            CacheEntry entry = newEntries[i];
            ReportCacheKey key = entry.getKey();
            boolean found = false;
            for (int j = 0; j < list.size(); j++) {
                CacheEntry cEntry = getCacheEntry((ReportCacheKey) list.getObjectAt(j));
                if (list.elementAt(j).equals(newEntries[i].getKey())) {
                    found = true;
                    if (entry.getLastAccessTime() >= cEntry.getLastAccessTime()) {
                        setCacheEntry(key, entry);
                    }
                    break;
                }
            }
            if (!found) {
                list.addElement(key);
            }
        }

        ReportCacheKey[] elements = new ReportCacheKey[list.size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = (ReportCacheKey) list.elementAt(i);
        }
        return elements;
    }

    /**
     * Deletes an entry from cache.
     *
     * @param ce the cache entry that should be deleted
     * @param force delete the entry also if it is locked for example by an export
     * @throws ReportException if an error from the database occur
     */
    @Override
    void deleteReport(CacheEntry ce, boolean force) throws ReportException {
        try {
            Connection c = getConnection();
            while (true) {
                // Unless forced, a locked entry is rechecked every 300 ms through its in-memory
                // flag, until it is unlocked or the thread is interrupted.
                if (force || !ce.locked) {
                    if (!force) {
                        ReportGenerator eng = ce.getEngine();
                        if (eng != null) {
                            // After the running engine is stopped, deletion waits one second.
                            eng.stop("DBCache.deleteReport");
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException interruptedException) {
                            }
                        }
                    }
                    ReportCacheKey keyToRemove = ce.getKey();
                    // A forced delete removes only the database rows. The memory entry and writer
                    // buffers are left unchanged.
                    if (force) {
                        // just remove to prevent any delay
                        deleteReport(c, ce.DBid);
                        return;
                    }
                    synchronized (DELETE_SEMAPHORE) {
                        // The wait is limited to 1000 ms, so the count is rechecked at least once
                        // a second even without a notify.
                        while (activeWriterCount > 0) {
                            DELETE_SEMAPHORE.wait(1000L);//just for extra security: no active writer is running
                        }
                        removeCacheEntry(keyToRemove);
                        Statement st = c.createStatement();
                        try {
                            st.setQueryTimeout(QUERY_TIMEOUT);
                        } catch (SQLException e) {
                            //not supported
                        }
                        //check the lock in the database
                        ResultSet rs = st.executeQuery("SELECT ISLOCKED FROM CCCACHE WHERE ID= " + ce.DBid);//$NON-NLS-1$
                        if (rs.next()) {
                            if (rs.getInt(1) == TRUE) {
                                //locked for some reason -> do not delete
                                rs.close();
                                return;
                            }
                        }
                        st.close();
                        deleteReport(c, ce.DBid);
                        // Pending pages for this key are discarded, and any writer currently
                        // holding this entry is marked invalid.
                        Writer.BUFFER.deletePages(keyToRemove);
                        for (int i = 0; i < Writer.writers.size(); i++) {
                            WriterBuffer.BufferEntry bufferEntry = Writer.writers.get(i).getEntry();
                            if (bufferEntry != null) {
                                //we need to check if the entry to be deleted currently is in the buffer
                                if (bufferEntry.getCacheEntry() == ce) {
                                    bufferEntry.setInvalid();
                                }
                            }
                        }
                        return;
                    }
                }
                // pause for 300 ms if the report is locked.
                try {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[DBCache] wait for unlock in delete");//$NON-NLS-1$
                    }
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // interrupted: give up
                    break;
                }
            }
        } catch (Throwable e) {
            handleThrowable(e);
        }
    }

    /**
     * Deletes a report from the database tables of this cache.
     *
     * @param c the connection to use for the statements
     * @param reportId the database id of the entry that should be deleted
     */
    private void deleteReport(Connection c, int reportId) {
        try {
            // The cache row is deleted before the data rows, with no transaction around them. Data
            // rows left after a failure are removed by the startup consistency check. This method
            // never throws; errors are only logged.
            PreparedStatement delSt = c.prepareStatement("delete from " + TABLE_CACHE + " where ID = ?"); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                delSt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ex1) {
                //not supported
            }
            PreparedStatement delSt1 = c.prepareStatement("delete from " + TABLE_DATA + " where ID = ?"); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                delSt1.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ex1) {
                //not supported
            }
            try {
                delSt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ex1) {
                //not supported
            }
            try {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[DBCache] remove entry with ID " + (reportId) + " from cache");//$NON-NLS-1$ //$NON-NLS-2$
                }
                try {
                    delSt.setInt(1, reportId);
                    delSt.execute();

                    delSt1.setInt(1, reportId);
                    delSt1.execute();
                } catch (SQLException e) {
                    // an entry which is already removed may be tried to remove from database cache again
                    BaseUtils.printStackTrace(e);
                }
            } finally {
                delSt.close();
                delSt1.close();
            }
        } catch (SQLException ex) {
            BaseUtils.printStackTrace(ex);
        }
    }

    /**
     * The query's first column must be an entry ID. Each ID is deleted while the result set is
     * still open on the same connection.
     */
    private void deleteReports(Connection c, String selectStatement) throws SQLException {
        ResultSet rs = null;
        Statement st = null;
        try {
            st = c.createStatement();
            try {
                st.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException e) {
                //not supported
            }
            rs = st.executeQuery(selectStatement);
            while (rs.next()) {
                deleteReport(c, rs.getInt(1));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
    }

    /**
     * Locks or unlocks an cache entry.
     *
     * @param ce the cache entry whose locked state should be changed.
     * @param locked true to lock the entry or false to unlock
     * @throws ReportException if the entry could not locked for any reason
     */
    @Override
    void setLocked(CacheEntry ce, final boolean locked) throws ReportException {
        //lock index columns
        int l = locked ? TRUE : FALSE;
        try {

                Connection c = getConnection();
                Statement st = c.createStatement();
                try {
                    st.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e) {
                    //not supported
                }
                // Only the ISLOCKED column is changed; ce.locked is not updated here.
                try {
                    st.executeUpdate("update " + TABLE_CACHE + " set ISLOCKED =" + l + " where ID = " + ce.DBid);//$NON-NLS-1$//$NON-NLS-2$
                } finally {
                    st.close();
                }
        } catch (Throwable e) {
            handleThrowable(e);
        }
    }

    private void validateDBConsistenceSimple(Connection c) throws SQLException {
        try {
            Statement st = c.createStatement();
            try {
                st.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException e) {
                //not supported
            }
            // Data rows without a cache row are removed first. Then cache rows with no data row at
            // all are removed, so an entry with no stored pages is dropped too.
            st.executeUpdate("DELETE FROM CCDATA WHERE ID NOT IN ( SELECT ID FROM CCCACHE)");
            st.executeUpdate("DELETE FROM CCCACHE WHERE ID NOT IN (SELECT ID FROM CCDATA)");
        } finally {
            this.statement.close();
        }
    }

    private void validateDBConsistenceUsingODBCJoin(Connection c) throws SQLException {
        deleteReports(c, "SELECT " + TABLE_DATA + ".ID  FROM {oj " + TABLE_DATA + " left  outer join " + TABLE_CACHE + " on " + TABLE_DATA + ".ID=" + TABLE_CACHE + ".ID} WHERE " + TABLE_CACHE + ".ID is null");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        deleteReports(c, "SELECT " + TABLE_CACHE + ".ID  FROM {oj " + TABLE_DATA + " right outer join " + TABLE_CACHE + " on " + TABLE_DATA + ".ID=" + TABLE_CACHE + ".ID} WHERE " + TABLE_DATA + ".ID is null");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private void validateDBConsistenceUsingSQLServerJoin(Connection c) throws SQLException {
        deleteReports(c, "SELECT " + TABLE_DATA + ".ID   FROM " + TABLE_DATA + " left  outer join " + TABLE_CACHE + " on " + TABLE_DATA + ".ID=" + TABLE_CACHE + ".ID WHERE " + TABLE_CACHE + ".ID is null");//$NON-NLS-1$ //$NON-NLS-2$
        deleteReports(c, "SELECT " + TABLE_CACHE + ".ID  FROM " + TABLE_DATA + " right outer join " + TABLE_CACHE + " on " + TABLE_DATA + ".ID=" + TABLE_CACHE + ".ID WHERE " + TABLE_DATA + ".ID  is null");//$NON-NLS-1$ //$NON-NLS-2$
    }

    private void validateDBConsistenceUsingOracleJoin(Connection c) throws SQLException {
        deleteReports(c, "SELECT " + TABLE_DATA + ".ID  FROM " + TABLE_DATA + ", " + TABLE_CACHE + " WHERE " + TABLE_DATA + ".ID=" + TABLE_CACHE + ".ID(+) AND " + TABLE_CACHE + ".ID is null"); //$NON-NLS-1$ //$NON-NLS-2$
        deleteReports(c, "SELECT " + TABLE_CACHE + ".ID FROM " + TABLE_DATA + ", " + TABLE_CACHE + " WHERE " + TABLE_DATA + ".ID(+)=" + TABLE_CACHE + ".ID AND " + TABLE_DATA + ".ID is null");//$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * If we are going to destroy this class be sure to close the connection.
     */
    @Override
    protected void finalize() {
        if (globalConnection != null) {
            try {
                globalConnection.close();
            } catch (SQLException se) {
            }
        }
    }
        
    /**
     * Initializes the cache if needed and returns whether it is valid.
     */
    boolean isValid() {
        // Initialization is attempted on every call. Once a failure sets isValid to false, it
        // stays false.
        try {
            initCache();
        } catch (Exception e) {
            isValid = false;
            BaseUtils.printStackTrace(e);
        }
        return isValid;
    }

    @SuppressWarnings("hiding")
    public void resetCacheTimeout(ReportCacheKey key) {
        setReportTime(key);
    }

    /**
     * getConnection overwrites this statement whenever it rebuilds the connection.
     */
    void setUpdateTimeStatement(PreparedStatement updateTime) {
        this.updateTime = updateTime;
    }
}
