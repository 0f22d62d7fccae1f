package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ObjectList;
import com.inet.report.list.ObjectMap;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.Properties;

/**
 * Cache for reports that stores the pages and the report information in a database.
 */
class DatabaseCache extends Cache {

    /**
     * Value for locked reports
     */
    static int LOCKED = 1;

    /**
     * Value for unlocked reports
     */
    static int UNLOCKED = 0;

    private Connection connection; // The connection to the
    // cache-database

    private int cacheSize = 100000000; // The default value = 100MB.

    private PreparedStatement touchStatement;

    private PreparedStatement lookupStatement;

    private PreparedStatement countStatement;

    static final Object deleteLock = new Object();

    static int activeDeletes = 0;

    private boolean available = true;

    private boolean initialized;

    Statement statement = null;

    // -- for id generation ---------------------------------------------

    private static final Object idLock = new Object(); // Object to synchronize on

    int nextId; // The next ID to return


    /**
     * {@inheritDoc}
     */
    @Override
    final Connection stopThreads() throws ReportException {
        initializeDatabase();//make sure the database is initialized
        return createConnection();
    }


    /**
     * creates a Connection for use with executeQuery() executeUpdate() statements
     * 
     * @return Connection
     * @throws ReportException
     */
    Connection createConnection() throws ReportException {
        try {
            if (ReportViewerSupport.getCacheDbDriverClass() != null) {
                Driver driver = (Driver)ReportViewerSupport.loadClassByName(ReportViewerSupport.getCacheDbDriverClass()).newInstance();
                Properties properties = new Properties();
                properties.put("user", ReportViewerSupport.getCacheDbUsername());
                properties.put("password", ReportViewerSupport.getCacheDbPassword());
                return driver.connect(ReportViewerSupport.getCacheDbUrl(), properties);
            }
            return DriverManager.getConnection(ReportViewerSupport.getCacheDbUrl(), ReportViewerSupport.getCacheDbUsername(), ReportViewerSupport.getCacheDbPassword());
        } catch (Throwable th) {
            throw ReportExceptionFactory.createReportExceptionCause(null, "CacheDBErr", ReportViewerSupport.getCacheDbUrl(), th);
        }
    }


    final Connection getSharedConnection() throws ReportException {
        Connection conn = connection;
        // first check for reuse
        if (conn != null) {
            try {
                // The shared connection is reused only while it is open and still in auto-commit
                // mode. Otherwise a new one is created and the three prepared statements are
                // rebuilt.
                if (!conn.isClosed() && conn.getAutoCommit()) {
                    return conn;
                }
            } catch (Throwable th) {
                // ignore
            }
        }

        // create a new connection
        synchronized (this) {
            if (connection != null) {
                try {
                    if (!connection.isClosed() && connection.getAutoCommit()) {
                        return connection;
                    }
                } catch (Throwable th) {
                    // ignore
                }
            }
            try {
                connection = createConnection();
                touchStatement = connection.prepareStatement("update CCCACHE set ZEIT = ? where ID = ?");
                try {
                    // JDBC query timeouts are given in seconds, so 5000 here means 5000 seconds.
                    // The same value is used for every statement in this class.
                    touchStatement.setQueryTimeout(5000);
                } catch (SQLException se) {
                    // the driver does not support timeouts
                }
                lookupStatement = connection.prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE WHERE HASHCODE=? AND  VGEN=? ");
                try {
                    lookupStatement.setQueryTimeout(5000);
                } catch (SQLException se) {
                    // the driver does not support timeouts
                }
                countStatement = connection.prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE > 0");
                try {
                    countStatement.setQueryTimeout(5000);
                } catch (SQLException se) {
                    // the driver does not support timeouts
                }
            } catch (Throwable th) {
                // handleError closes the connection and always throws, so the return below is
                // reached only on success.
                handleError(th);
            }
            return connection;
        }
    }


    /**
     * Clears connection and touchStatement so that the next getSharedConnection builds them again.
     * lookupStatement and countStatement are not reset here.
     */
    private void handleError(Throwable th) throws ReportException {
        if (connection != null) {// disconnect from database
            if (touchStatement != null) {
                try {
                    touchStatement.close();
                } catch (Throwable th1) {
                    // ignore
                } finally {
                    touchStatement = null;
                }
            }
            try {
                connection.close();
            } catch (Throwable th1) {
                // ignore
            } finally {
                connection = null;
            }
        }
        // Always throws. Callers rely on this to leave their catch block.
        throw ReportExceptionFactory.createWrapException(null, th);
    }


    /**
     * Checked once without the lock for speed, then again under the lock, so only one thread
     * creates the tables and starts the timeout thread and the writer.
     */
    final void initializeDatabase() throws ReportException {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            try {
                final String version = "" + Engine.getMajorVersion() + "." + Engine.getMinorVersion();
                Connection connection = getSharedConnection();
                if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug("[DBCache] DATABSE_PRODUCT:  " + connection.getMetaData().getDatabaseProductName());
                }
                if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug("[DBCache] DATABSE_VERSION:  " + connection.getMetaData().getDatabaseProductVersion());
                }
                statement = connection.createStatement();
                try {
                    statement.setQueryTimeout(5000);
                } catch (SQLException se) {
                    // the driver does not support timeouts
                }
                ResultSet rs = connection.getMetaData().getTypeInfo();
                ObjectMap dataTypes = new ObjectMap();
                while (rs.next()) {
                    String name = rs.getString(1);
                    int type = rs.getShort(2);
                    // Column 12 of DatabaseMetaData.getTypeInfo is UNSIGNED_ATTRIBUTE. Unsigned
                    // types are skipped so that IDs and sizes use signed columns.
                    boolean unsigned = rs.getBoolean(12); // UNSIGNED_ATTRIBUTE
                    if (!unsigned && name != null) { // is valid
                        // find most important data types
                        switch (type) {
                            case Types.TIMESTAMP:
                                dataTypes.put("TIMESTAMP", name);
                                break;
                            // Some drivers report DATETIME with type code 11 instead of
                            // Types.TIMESTAMP. That name is accepted as the timestamp type.
                            case 11: // DATETIME types reported with code 11
                                if (name.toUpperCase().equals("DATETIME")) {
                                    dataTypes.put("TIMESTAMP", name);
                                }
                                break;
                            case Types.INTEGER:
                                // Once a type literally named INT has been seen, later INTEGER
                                // entries do not replace it. Otherwise the last INTEGER type
                                // reported wins.
                                if (!"INT".equalsIgnoreCase((String)dataTypes.get("INT"))) {
                                    dataTypes.put("INT", name);
                                }
                                break;
                            case Types.SMALLINT:
                                dataTypes.put("SMALLINT", name);
                                break;
                            case Types.TINYINT:
                                dataTypes.put("TINYINT", name);
                                break;
                            case Types.VARBINARY:
                                // The same rule applies here: a type literally named VARBINARY is
                                // kept once it has been found.
                                if (!"VARBINARY".equalsIgnoreCase((String)dataTypes.get("VARBINARY"))) {
                                    dataTypes.put("VARBINARY", name);
                                }
                                break;
                            case Types.LONGVARBINARY:
                                dataTypes.put("LONGVARBINARY", name);
                                break;
                        }
                    }
                }
                rs.close();
                // Fallback names for types the driver did not report. Creating a table with such a
                // name can still fail, and that failure is only logged.
                if (dataTypes.get("INT") == null) {
                    dataTypes.put("INT", "INT");
                }
                if (dataTypes.get("TINYINT") == null) {
                    // TINYINT falls back to SMALLINT, then to INT. The ISFINISH, SCHEDULE and
                    // ISLOCKED columns only need small values.
                    Object intSubst = dataTypes.get("SMALLINT");
                    if (intSubst == null) {
                        intSubst = dataTypes.get("INT");
                    }
                    dataTypes.put("TINYINT", intSubst);
                }
                if (dataTypes.get("VARCHAR") == null) {
                    dataTypes.put("VARCHAR", "VARCHAR");
                }
                if (dataTypes.get("LONGVARBINARY") == null) {
                    dataTypes.put("LONGVARBINARY", "LONGVARBINARY");
                }
                if (dataTypes.get("TIMESTAMP") == null) {
                    dataTypes.put("TIMESTAMP", "TIMESTAMP");
                }
                if (dataTypes.get("VARBINARY") == null) {
                    dataTypes.put("VARBINARY", "VARBINARY");
                }
                // The database flavour is inferred from the VARBINARY type name the driver
                // reports, together with the product name for MySQL.
                final boolean isDB2 = ((String)dataTypes.get("VARBINARY")).indexOf("BIT DATA") != -1;
                final boolean isMysql = connection.getMetaData().getDatabaseProductName().toLowerCase().startsWith("mysql");
                final boolean isMicrosoft = ((String)dataTypes.get("VARBINARY")).indexOf("VARCHAR() BYTE") != -1;
                // The REPORT and FORMAT columns hold up to 510 bytes. For example, a reported type
                // name of VARBINARY gives "VARBINARY(510)".
                String varchar510 = isDB2 ? "VARCHAR (510) FOR BIT DATA" : (String)dataTypes.get("VARBINARY") + "(510)";
                if (isMysql) {
                    // On MySQL, TINYBLOB and MEDIUMBLOB are used in place of the sized binary type
                    // and the long binary type.
                    varchar510 = "TINYBLOB";
                    dataTypes.put("LONGVARBINARY", "MEDIUMBLOB");
                }
                if (isMicrosoft) {
                    varchar510 = "VARCHAR(510) BYTE";
                }

                // -- schedule table --
                try {
                    // A query with "where 1=0" returns no rows. It succeeds only if the table
                    // exists, so an exception means the table must be created.
                    statement.execute("select * from CCCACHE where 1=0");// fails if the table does not exist
                } catch (SQLException e) {
                    try {
                        String sql = "CREATE TABLE CCCACHE " + "(HASHCODE " + dataTypes.get("INT") + " NOT NULL" + ", REPORT " + varchar510 + " NOT NULL " + ", ISFINISH " + dataTypes.get("TINYINT") + " NOT NULL " + // the render status
                        ", DATASIZE " + dataTypes.get("INT") + " NOT NULL " + // the size of the data
                        ", VGEN " + dataTypes.get("INT") + " NOT NULL " + // the version to create the data
                        ", FORMAT " + varchar510 + // The virtual output format
                        ", SCHEDULE " + dataTypes.get("TINYINT") + " NOT NULL " + // the schedule state
                        ", PARAMETER " + dataTypes.get("LONGVARBINARY") + " NOT NULL " + // the parameter values for the cache
                        ", ZEIT " + dataTypes.get("TIMESTAMP") + " " + // the last usage of the entry
                        ", ID " + dataTypes.get("INT") + " NOT NULL primary key" + ", ISLOCKED " + dataTypes.get("TINYINT") + " NOT NULL" + // whether the report is locked
                        ")";

                        if (ReportViewerSupport.isDetailEnabled()) {
                            ReportViewerSupport.logDebug(sql);
                        }

                        // A failed CREATE is only logged. Later statements against the missing
                        // table will then fail.
                        statement.execute(sql);
                    } catch (SQLException sqle) {
                        ReportViewerSupport.logTrace(sqle);
                    }
                }

                // -- data table --
                try {
                    statement.execute("select * from CCDATA where 1=0");
                } catch (SQLException e) {
                    try {
                        String sql = "CREATE TABLE CCDATA " + "(ID " + dataTypes.get("INT") + " NOT NULL" + ", PAGE " + dataTypes.get("INT") + " NOT NULL " + ", DATA " + dataTypes.get("LONGVARBINARY") + " )";
                        if (ReportViewerSupport.isDetailEnabled()) {
                            ReportViewerSupport.logDebug(sql);
                        }
                        statement.execute(sql);
                    } catch (SQLException sqle) {
                        ReportViewerSupport.logTrace(sqle);
                    }
                }

                // -- properties table --
                try {
                    statement.execute("select * from CCPROPS where 1=0");
                } catch (SQLException e) {
                    try {
                        String sql = "CREATE TABLE CCPROPS " + "(NAME " + dataTypes.get("VARCHAR") + "(" + 50 + ") NOT NULL " + ", PROPVALUE " + dataTypes.get("VARCHAR") + "(255)" + " NOT NULL " + ")";
                        if (ReportViewerSupport.isDetailEnabled()) {
                            ReportViewerSupport.logDebug(sql);
                        }
                        statement.execute(sql);
                        // The initial properties are written only when CCPROPS has just been
                        // created. On an existing table they are kept, except for CACHE_LIVETIME,
                        // which is set again below.
                        updateProperty(connection, "CC_VERSION", version);
                        setIntProperty(connection, "CACHE_SIZE", cacheSize);
                        setIntProperty(connection, "CACHE_LIVETIME", ReportViewerSupport.getEngineCacheTimeout());
                        // NEXT_ID is written here, but allocateId reads and writes LAST_ID.
                        setIntProperty(connection, "NEXT_ID", 0);
                    } catch (SQLException sqle) {
                        ReportViewerSupport.logTrace(sqle);
                    }
                }
                // A null or different CC_VERSION, such as after an engine upgrade, empties both
                // cache tables. Data rendered by another engine version is not reused.
                if (!version.equalsIgnoreCase(getProperty(connection, "CC_VERSION"))) { // version changed: clear the cache
                    statement.execute("delete from CCCACHE");
                    statement.execute("delete from CCDATA");
                    updateProperty(connection, "CC_VERSION", version);
                }
                // The configured timeout overrides any CACHE_LIVETIME stored by an earlier run.
                setCacheLiveTime(connection, ReportViewerSupport.getEngineCacheTimeout());
                if (ReportViewerSupport.getEngineCacheTimeout() > 0) { // remove outdated cache entries
                    PreparedStatement pstmt;
                    if (ReportViewerSupport.isDebug()) {
                        // In debug mode only unscheduled rows older than the timeout are removed,
                        // so unfinished entries survive for inspection.
                        pstmt = connection.prepareStatement("select ID from CCCACHE where SCHEDULE <> 2 and ZEIT < ?");
                    } else {
                        // Outside debug mode this also removes entries with DATASIZE 0 and entries
                        // that never reached ISFINISH 2, whatever their age, because no renderer
                        // is working on them after a restart. Scheduled rows (SCHEDULE 2) are
                        // removed only once they are older than the timeout.
                        pstmt = connection.prepareStatement("select ID from CCCACHE where (SCHEDULE = 2 and ZEIT < ?) OR DATASIZE = 0 OR ISFINISH<>2");
                    }
                    try {
                        pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - ReportViewerSupport.getEngineCacheTimeout()));
                        ResultSet rset = pstmt.executeQuery();
                        try {
                            Statement delstmt = connection.createStatement();
                            try {
                                delstmt.setQueryTimeout(5000);
                            } catch (SQLException se) {
                                // the driver does not support timeouts
                            }
                            try {
                                // The rows of each ID are deleted from both tables separately. A
                                // failure on one delete is logged and does not stop the rest.
                                while (rset.next()) {
                                    int id = rset.getInt(1);
                                    if (ReportViewerSupport.isDetailEnabled()) {
                                        ReportViewerSupport.logDebug("[DBCache] remove entry with ID " + id + " from cache");
                                    }
                                    try {
                                        delstmt.execute("delete from CCCACHE where ID = " + id);
                                    } catch (SQLException se) {
                                        ReportViewerSupport.logTrace(se);
                                    }
                                    try {
                                        delstmt.execute("delete from CCDATA where ID = " + id);
                                    } catch (SQLException se) {
                                        ReportViewerSupport.logTrace(se);
                                    }
                                }
                            } finally {
                                delstmt.close();
                            }
                        } finally {
                            rset.close();
                        }
                    } finally {
                        pstmt.close();
                    }
                }

                Statement stm = connection.createStatement();
                if (!ReportViewerSupport.isDebug()) {// unlock all reports
                    // Locks do not survive a restart outside debug mode, because no running
                    // session can hold them any more.
                    stm.execute("update CCCACHE set ISLOCKED = " + UNLOCKED);
                }
                boolean retry = false;
                try {
                    // The orphan cleanup tries different outer join syntaxes in turn: the ODBC
                    // escape, then Oracle (+), then ANSI, and finally NOT IN subqueries. Each
                    // variant is tried only when the previous one threw.
                    removeOrphansOuterJoin(connection);
                } catch (SQLException e1) {
                    retry = true;
                }
                if (retry) {
                    retry = false;
                    try {
                        removeOrphansOracle(connection);
                    } catch (SQLException e1) {
                        retry = true;
                    }
                }
                if (retry) {
                    retry = false;
                    try {
                        removeOrphansAnsi(connection);
                    } catch (SQLException e1) {
                        retry = true;
                    }
                }
                if (retry) {
                    try {
                        removeOrphans(connection);
                    } catch (SQLException e1) {
                        // ignore
                    }
                }
                // At most one timeout thread per instance. As a daemon thread it does not keep the
                // JVM alive.
                if (ReportViewerSupport.getEngineCacheTimeout() > 0) {
                    if (timeoutThread == null) {
                        timeoutThread = new TimeoutThread();
                        timeoutThread.setDaemon(true);
                        timeoutThread.start();// start thread to delete old entries
                    }
                }
                storeWriter = new DBWriter(this);
                storeWriter = new DBWriter(this);
                initialized = true;
            } catch (Exception e) {
                // Any failure leaves initialized false, so the next call runs the whole setup
                // again.
                throw ReportExceptionFactory.createReportExceptionCause(null, "cache could not initialize", e);
            }
        }
    }


    /**
     * Adds a new property to CCPROPS
     * 
     * @param connection the current database connection
     * @param key the property name
     * @param value the property value
     * @throws SQLException
     */
    private static void insertProperty(Connection connection, String key, String value) throws SQLException {
        PreparedStatement pstmt = connection.prepareStatement("INSERT INTO CCPROPS(NAME,PROPVALUE) VALUES (?,?)");
        try {
            pstmt.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        try {
            pstmt.setString(1, key);
            pstmt.setString(2, value);
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }


    /**
     * Sets a property in CCPROPS
     * 
     * @param connection the current database connection
     * @param key the property name
     * @param value the new property value
     * @throws SQLException 
     */
    private void updateProperty(Connection connection, String key, String value) throws SQLException {
        boolean updated;
        PreparedStatement pstmt = connection.prepareStatement("UPDATE CCPROPS SET PROPVALUE=? WHERE NAME=?");
        try {
            pstmt.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        try {
            pstmt.setString(1, value);
            pstmt.setString(2, key);
            // Upsert: when no row, or more than one row, is updated, or the UPDATE throws, an
            // INSERT is tried. With duplicate NAME rows this adds one more row.
            updated = pstmt.executeUpdate() == 1;
        } catch (SQLException e) {
            updated = false;
        } finally {
            pstmt.close();
        }
        if (!updated) {
            insertProperty(connection, key, value);
        }
    }


    /**
     * Gets a property from CCPROPS
     * 
     * @param connection the current database connection
     * @param key the propertyname
     * @return the current stored value for this property
     * @throws SQLException
     */
    private static String getProperty(Connection connection, String key) throws SQLException {
        PreparedStatement pstmt = connection.prepareStatement("SELECT PROPVALUE FROM CCPROPS WHERE NAME=?");
        try {
            pstmt.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        try {
            pstmt.setString(1, key);
            ResultSet rset = pstmt.executeQuery();
            try {
                String result = null;
                // When a name has several rows, only the first row returned is used. No row gives
                // null.
                if (rset.next()) {
                    result = rset.getString(1);
                }
                return result;
            } finally {
                rset.close();
            }
        } finally {
            pstmt.close();
        }
    }


    /**
     * Gets a property from CCPROPS as int
     * 
     * @param connection the current database connection
     * @param key the propertyname
     * @return the current stored value for this integer property; -1 if not existing
     * @throws SQLException
     */
    private int getIntProperty(Connection connection, String key) throws SQLException {
        String strValue = getProperty(connection, key);
        if (strValue != null) {
            strValue = strValue.trim();
        }
        // A missing property gives -1. A value that is not a number throws NumberFormatException,
        // which is not an SQLException.
        if (strValue == null) {
            return -1;
        }
        return Integer.parseInt(strValue);
    }


    /**
     * Sets a property in CCPROPS from int value
     * 
     * @param connection the current database connection
     * @param key the property name
     * @param value the new integer property value
     * @throws SQLException
     */
    private void setIntProperty(Connection connection, String key, int value) throws SQLException {
        updateProperty(connection, key, String.valueOf(value));
    }


    private void updateTimestamp(ReportCacheKey key) {
        try {
            CacheEntry entry = getEntry(key);
            // The row is touched only after an idle time of one twentieth of the cache timeout.
            // With a 600000 ms timeout, a read within 30000 ms of the last access skips the
            // database write.
            if (!entry.isExpired(ReportViewerSupport.getEngineCacheTimeout() / 20)) {
                return;// no need to update time stamp
            }
            // Stores the entry's in-memory last access time, not the current clock, so ZEIT in
            // CCCACHE follows the memory entry.
            Timestamp now = new Timestamp(entry.getLastAccess());
            // touchStatement is shared by all callers, so its parameters must be set and executed
            // under one lock. A null touchStatement, or any other failure, is swallowed by the
            // catch below.
            synchronized (touchStatement) {
                touchStatement.setTimestamp(1, now);
                touchStatement.setInt(2, entry.id);
                touchStatement.execute();
            }
        } catch (Throwable th) {
            // ignore
        }
    }


    /**
     * Returns a page of the through key identified report.
     * 
     * @param key The key of the report.
     * @param pagenr The page number.
     * @return The page data.
     * @throws com.inet.report.cache.PageOutOfRangeException
     * @throws com.inet.report.cache.KeyNotFoundException
     */
    public byte[] getPageAndWait(ReportCacheKey key, int pagenr) throws PageOutOfRangeException, KeyNotFoundException, ReportException {
        if (!exists(key)) {
            throw new KeyNotFoundException(key);
        }
        byte[] result;
        CacheRequest request = new CacheRequest(key, pagenr);
        // If the page is not yet available, fetchPage may still return it. Only a null result
        // makes this wait for the render to finish.
        if (isPageAvailable(request)) {
            result = fetchPage(key, pagenr);
        } else {
            result = fetchPage(key, pagenr); // if pages is not available fetchPage returns null
            if (result == null) {
                // Waits in slices of 5 seconds until the request reports finished. Interrupts are
                // swallowed and the wait goes on.
                while (!request.isFinished()) {
                    try {
                        synchronized (request) {
                            if (ReportViewerSupport.isDetailEnabled()) {
                                ReportViewerSupport.logDebug("[DBCache]getPageAndWait: waiting further 5sec until rendering is finish. page " + pagenr);
                            }
                            request.wait(5000);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                // the report is now finished, the pageNumber is valid
                CacheEntry entry = getEntry(key);
                PageList actualPages = entry.getPages();
                if (actualPages != null) {
                    if (entry.failed) { // the render process fails
                        // A failed render keeps its error report as page 1 of a two-element page
                        // list.
                        if (actualPages.size() == 2) { // the error report is in cache
                            return actualPages.getPage(1);
                        }
                        return "Error. Errormessage is not available.".getBytes();
                    } else { // report is finished
                        try {
                            result = actualPages.getPage(pagenr); // throws IndexOutOfBoundsException when out of list
                        } catch (IndexOutOfBoundsException exc) {
                            // The page list in memory may hold fewer pages than were stored, so
                            // the store is asked before the page is reported out of range.
                            result = storeWriter.readData(key, pagenr);
                            if (result == null) { // page not found in store
                                throw new PageOutOfRangeException(pagenr, actualPages.size() - 1);
                            }
                        }
                    }
                }
                // EMPTY_BYTES is compared by reference. It marks slots added only to pad the list,
                // whose data still has to come from the store.
                if (result == null || result == EMPTY_BYTES) { // the rendering is finished and the page is not in the list, so read it from the store
                    result = storeWriter.readData(key, pagenr);
                }
            }
        }
        updateTimestamp(key);
        return result;
    }


    final byte[] fetchPage(ReportCacheKey key, int pagenr) throws PageOutOfRangeException, KeyNotFoundException, ReportException {
        byte[] result = null;
        CacheEntry entry = getEntry(key);
        // Busy-waits in steps of 100 ms while the entry status is 3. Interrupts are only logged.
        while (entry.getStatus() == 3) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                ReportViewerSupport.logTrace(e);
            }
        }
        PageList actualPages = entry.getPages();
        if (actualPages != null) {
            if (entry.failed) { // report render fails
                if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug("[DBCache] getPage: return errorMsg");
                }
                if (actualPages.size() == 2) { // the error report is in cache
                    return actualPages.getPage(1);
                }
                return "Error. Errormessage is not available.".getBytes();
            } else { // report is finished
                // A page is served from memory only if the index is in range and the slot holds
                // real data, not null or the EMPTY_BYTES padding.
                if (actualPages.size() > pagenr && pagenr >= 0) {
                    result = actualPages.getPage(pagenr);
                    if (result != EMPTY_BYTES && result != null) {
                        return result;
                    }
                }
            }
        }
        if (entry.getStatus() == 2) { // the report is ready
            // For a finished report, pagenr may equal renderedPages. Only a page number above
            // renderedPages, or below 0, is out of range.
            if (entry.renderedPages < pagenr || pagenr < 0) { // out of range
                if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug("[DBCache] Exception in getPage() page:" + pagenr + ", " + " saved pages:" + entry.savedPages + ", " + " rendered pages:" + entry.renderedPages);
                }
                throw new PageOutOfRangeException(pagenr, entry.renderedPages);
            }
        } else { // the report is not yet finished
            // While rendering, null means "not yet". getPageAndWait then waits on the request
            // instead of getting an exception.
            if (pagenr > entry.renderedPages || entry.renderedPages == 0) {
                if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug("[DBCache]Page not yet rendered. " + "page: " + pagenr + ", " + " rendPages: " + entry.renderedPages);
                }
                return null; // wait until page is available
            }
        }
        // Polls every 50 ms until the page has been saved. Page 0 also waits until the whole
        // report has status 2.
        while (pagenr > entry.savedPages || (pagenr == 0 && entry.getStatus() != 2)) { // now wait until data is saved
            try {
                if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug("[DBCache]waiting 0.05sec until rendered. page " + pagenr + ", " + " ID " + getPageSizeInRam(key) + ", " + " saved pages:" + getTotalPagesInRam(key));
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        result = storeWriter.readData(key, pagenr);

        // reload the page list if it was cleared
        if (actualPages == null) {
            // Rebuilds the page list from the store when the list in memory was dropped, and puts
            // it back on the entry.
            actualPages = storeWriter.loadEntry(key, true).getPages();
            Cache.getEntry(key).setPages(actualPages);
        }

        if (result != null) {
            if (actualPages.size() <= pagenr) {
                // Pads with EMPTY_BYTES so that setPage can use pagenr as an index. For example,
                // size 3 and pagenr 5 adds slots 3, 4 and 5.
                for (int i = actualPages.size(); i <= pagenr; i++) { // fill the list up to the page with EMPTY_BYTES
                    actualPages.addPage(EMPTY_BYTES);
                }
            }
            actualPages.setPage(result, pagenr); // set the page to the list
        }

        if (result != null) {
            return result;
        }
        if (ReportViewerSupport.isDetailEnabled()) {
            ReportViewerSupport.logDebug("[DBCache] Exception in getPage(). data == null. no page found in store or in memory. " + "report is finished. " + pagenr + " " + actualPages);
        }
        throw new PageOutOfRangeException(pagenr, entry.savedPages);
    }

    /**
     * Retrieves the total page count of a report. Waits until the report is finished.
     * 
     * @param key the requested report
     * @return the number of pages
     * @throws KeyNotFoundException if the report is not in cache
     */
    public int getPageCountAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException {
        if (!exists(key)) {
            throw new KeyNotFoundException(key);
        }
        if (isFinishedInRam(key)) {// if report is rendered
            updateTimestamp(key);
            // A finished report's page count cannot change any more, so no waiting is needed.
            return getLoadedPagesInRam(key); // can't change anymore
        }
        CacheRequest request = new CacheRequest(key, 0);
        // The return value is ignored here. The call is used only for its side effect on the
        // request.
        isPageAvailable(request);
        while (!isFinishedInRam(key)) {
            try {
                synchronized (request) {
                    if (ReportViewerSupport.isDetailEnabled()) {
                        ReportViewerSupport.logDebug("[DBCache]getPageCountAndWait waiting further 5sec until rendering is finished ");
                    }
                    request.wait(5000);
                }
            } catch (InterruptedException e) {
            }
        }
        updateTimestamp(key);
        return getLoadedPagesInRam(key);
    }

    /**
     * Retrieves the total page size of a report. Waits until the virtual output format of report is finished.
     * 
     * @param key the requested report
     * @return the number of pages
     * @throws KeyNotFoundException if the report is not in cache
     */
    public int getTotalPageSizeAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException {
        if (!exists(key)) {
            throw new KeyNotFoundException(key); // throw original key
        }
        CacheRequest request = new CacheRequest(key, 0);
        synchronized (request) {
            // Waits while holding the request's monitor, so a notify on the request wakes this
            // loop.
            if (!isPageAvailable(request)) { // if the PageSize is known => isPageAvailable return true
                while (!isFinishedInRam(key)) {
                    try {
                        if (ReportViewerSupport.isDetailEnabled()) {
                            ReportViewerSupport.logDebug("[DBCache_Info]getTotalPageSizeAndWait waiting further 5sec until rendering is finished");
                        }
                        request.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            updateTimestamp(key);
            return getRunningCountInRam(key);
        }
    }

    /**
     * Creates the key for the properties if required and starts the report engine.
     * 
     * @throws ReportException
     */
    public synchronized ReportCacheKey getKey(Properties properties, PropertiesChecker checker, Object inputStream) throws ReportException {
        // Synchronized so that two callers with the same properties do not both start an engine
        // for one key.
        ReportCacheKey key = createKey(properties, checker, inputStream);// get the key
        if (exists(key)) {
            return key;
        }
        startEngine(key, properties, checker, inputStream);
        return key;
    }

    /**
     * Locks the report.
     */
    public void lock(ReportCacheKey key) throws KeyNotFoundException, ReportException {
        setLocked(key, true);
    }

    /**
     * Unlocks the report.
     */
    public void unlock(ReportCacheKey key) throws KeyNotFoundException, ReportException {
        setLocked(key, false);
    }

    /**
     * Sets the cache live time and stores it in CCPROPS.
     */
    final void setCacheLiveTime(Connection connection, int ms) throws ReportException {
        ReportViewerSupport.setEngineCacheTimeout(ms);
        try {
            setIntProperty(connection, "CACHE_LIVETIME", ms);
        } catch (Throwable th) {
            handleError(th);
        }
        return;
    }


    /**
     * @param key The key for the report.
     * @return True if, the report exists in the cache, else false.
     */
    public boolean exists(ReportCacheKey key) {
        // Only the in-memory map is consulted. Rows in CCCACHE that have not been loaded count as
        // absent.
        CacheEntry entry = Cache.getEntry(key);
        if (entry != null) {
            return true;
        }
        return false;
    }

    /**
     * Deletes a report from the cache.
     * 
     * @param name name of the report to delete
     * @throws ReportException
     */
    public void delete(String name) throws ReportException {
        Iterator entries = Cache.valueIterator();
        while (entries.hasNext()) {
            CacheEntry entry = (CacheEntry)entries.next();
            // Scheduled entries (schedule 2) are kept in memory, and the database delete below
            // removes only rows with SCHEDULE 0.
            if (entry.getKey().reportName.equals(name) && (entry.schedule != 2)) {
                deleteReport(entry, false);
            }
        }
        deleteByReportName(name);
    }

    /**
     * Deletes the report with the given report name from the DB cache.
     * 
     * @param name the name of the report
     */
    private void deleteByReportName(String name) {
        try {
            Connection connection = getSharedConnection();
            // Only unlocked, unscheduled rows are deleted.
            PreparedStatement select = connection.prepareStatement("SELECT ID FROM CCCACHE WHERE ISLOCKED = " + UNLOCKED + " AND SCHEDULE = " + 0 + " and REPORT = ?");
            try {
                select.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            // REPORT is stored as bytes, so the name must be converted the same way the writer
            // converts it for the comparison to match.
            select.setBytes(1, CacheWriter.toBytes(name));
            PreparedStatement deleteFromCC = connection.prepareStatement("DELETE FROM CCCACHE WHERE ID = ?");
            try {
                deleteFromCC.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            PreparedStatement deleteFromCCD = connection.prepareStatement("DELETE FROM CCDATA WHERE ID = ?");
            try {
                deleteFromCCD.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }

            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                deleteFromCC.setInt(1, id);
                deleteFromCCD.setInt(1, id);
                // Removes the CCCACHE row first and then its pages in CCDATA. An exception stops
                // the loop, and it is only logged.
                deleteFromCC.execute();
                deleteFromCCD.execute();
            }
            rs.close();
        } catch (Exception e) {
            ReportViewerSupport.logTrace(e);
        }
    }

    /**
     * Loads all entries of CCCACHE and puts them into the memory cache.
     */
    final CacheEntry[] loadAllEntries() throws ReportException {
        ObjectList list = new ObjectList();
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        CacheEntry entry = null;

        try {
            Connection connection = getSharedConnection();
            pstmt = connection.prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE");
            try {
                pstmt.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            rs = pstmt.executeQuery();

            while (rs.next()) {
                String repName = CacheWriter.fromBytes(rs.getBytes(1));
                String outputFormat = null;
                byte[] buf = rs.getBytes(2);
                outputFormat = CacheWriter.fromBytes(buf);
                String params = CacheWriter.fromBytes(rs.getBytes(3));
                // A reference comparison: the bytes are replaced by "" only if the driver returned
                // the very array DBWriter.defaultFormat.
                if (buf == DBWriter.defaultFormat) {
                    outputFormat = "";// cache entries have no format
                }
                long vgen = rs.getLong(9);
                int id = rs.getInt(4);
                Timestamp ts = rs.getTimestamp(5);
                int status = rs.getInt(6);
                int schedule = rs.getInt(7);
                int datasize = rs.getInt(8);
                boolean locked = rs.getInt(10) == LOCKED;
                // count the pages of report
                countStatement.setInt(1, id);
                // Counts only pages with PAGE > 0. The same count is used for both saved and
                // rendered pages of a loaded entry.
                ResultSet cntSet = countStatement.executeQuery();
                int pageCount = 0;
                if (cntSet.next()) {
                    pageCount = cntSet.getInt(1);
                }
                cntSet.close();
                // create the key for this report
                ReportCacheKey key = new ReportCacheKey(repName, outputFormat, params, vgen);
                // cache the entry
                entry = new CacheEntry(key);
                entry.id = id;
                entry.locked = locked;
                entry.setStatus(status);
                entry.savedPages = pageCount;
                entry.renderedPages = pageCount;
                entry.dataSize = datasize;
                entry.schedule = schedule;
                // ZEIT may be NULL in the table. A NULL value throws here, and the catch turns
                // that into a ReportException through handleError.
                long time = ts.getTime();
                entry.setLastAccess(time);// set the correct the time stamp
                if (entry.schedule == 2) {
                    // Scheduled entries are registered under the key form returned by
                    // create(true), so lookups for scheduled reports find them.
                    key = key.create(true);
                    entry.setKey(key);
                }
                Cache.putEntry(key, entry);// set always the same key
                list.add(entry);
            }
        } catch (Throwable e) {
            handleError(e);
            // Unreachable in practice, because handleError always throws.
            return null;
        } finally {
            try {
                rs.close();
            } catch (Throwable th) {
                // ignore
            }
            try {
                pstmt.close();
            } catch (Throwable th) {
                // ignore
            }
        }

        CacheEntry[] entries = new CacheEntry[list.size()];
        list.copyInto(entries);
        return entries;
    }

    /**
     * Gets general cache information for a report
     * 
     * @param key the report to get the information for
     * @return a TableCacheInformation instance with all data from table CCCACHE, (not only public data)
     * @throws ReportException 
     */
    final TableCacheInformation getCacheInformation(ReportCacheKey key) throws ReportException {
        ResultSet rs = null;
        try {
            // The lookup goes by hash code and data version. Hash collisions are resolved below by
            // comparing name, format, parameters and schedule.
            lookupStatement.setInt(2, (int)key.dataVersion);
            lookupStatement.setInt(1, key.hashCode());
            rs = lookupStatement.executeQuery();
            while (rs.next()) {
                String reportname = CacheWriter.fromBytes(rs.getBytes(1));
                byte[] buf = rs.getBytes(2);
                String format = CacheWriter.fromBytes(buf);
                if (buf == DBWriter.defaultFormat) {
                    format = "";
                }
                String params = CacheWriter.fromBytes(rs.getBytes(3));
                int schedule = rs.getInt(7);
                long vgen = rs.getLong(9); // the version of data
                if (key.matches(reportname, format, params, schedule)) {
                    // The version is compared again with long precision, because the query bound
                    // it truncated to int.
                    if (vgen == key.dataVersion) {// skip equal values but outdated
                        TableCacheInformation result = new TableCacheInformation();
                        result.id = rs.getInt(4);
                        result.timestamp = rs.getTimestamp(5).getTime();
                        result.status = rs.getInt(6);
                        result.schedule = schedule;
                        result.dataSize = rs.getInt(8);
                        result.locked = rs.getInt(10) == LOCKED;
                        // count the pages of report
                        countStatement.setInt(1, result.id);
                        rs = countStatement.executeQuery();
                        if (rs.next()) {
                            result.pageCount = rs.getInt(1);
                        }
                        return result;
                    }
                }
            }
        } catch (Throwable e) {
            handleError(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns all report keys from cache and from memory without duplicates.
     * 
     * @return the report keys
     */
    public ReportCacheKey[] getReports() throws ReportException {
        ObjectList list = new ObjectList();
        for (Iterator keyInRam = Cache.keyIterator(); keyInRam.hasNext();) {
            list.add(keyInRam.next());
        }
        // fill from the cache
        CacheEntry[] inCache = loadAllEntries();
        CacheEntry entry;
        for (int j = 0; j < inCache.length; j++) {
            entry = inCache[j];
            ReportCacheKey key = entry.getKey();
            boolean found = false;
            for (int i = 0; i < list.size(); i++) {
                CacheEntry entryInRam = getEntry((ReportCacheKey)list.elementAt(i));
                if (list.get(i).equals(inCache[j].getKey())) {
                    found = true;
                    // The database entry replaces the in-memory one only if it is at least as
                    // recent.
                    if (entry.getLastModified() >= entryInRam.getLastModified()) {
                        putEntry(key, entry);
                    }
                    break;
                }
            }
            if (!found) {
                list.add(key);
            }
        }
        ReportCacheKey[] result = new ReportCacheKey[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (ReportCacheKey)list.get(i);
        }
        return result;
    }

    /**
     * Removes the report from the cache unless it is scheduled.
     */
    public void delete(ReportCacheKey key) throws ReportException {
        CacheEntry entry = getEntry(key);
        if (entry != null) {
            // Entries with schedule 1 or 2 belong to scheduled jobs and are never removed by this
            // method.
            if (entry.schedule == 2 || entry.schedule == 1) {
                return;// cache entries with scheduled report jobs can not be deleted
            }
            deleteReport(entry, false);
        }
    }

    /**
     * @param entry The cache entry of the report.
     * @param force true to delete without waiting for the lock
     */
    final void deleteReport(CacheEntry entry, boolean force) throws ReportException {
        try {
            Connection connection = getSharedConnection();
            while (true) {
                // Without force, this loops every 30 ms until the entry is unlocked. An interrupt
                // ends the loop without deleting.
                if (force || !entry.locked) {
                    Engine engine;
                    if (!force) {
                        engine = entry.getEngine();
                        if (engine != null) {
                            engine.stop("DBCache.deleteReport");
                            try {
                                // Gives the stopped engine a second to finish before its rows are
                                // removed.
                                Thread.sleep(1000);// wait for one second
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                    ReportCacheKey key = entry.getKey();
                    if (force) {
                        // The forced path ignores the lock and leaves the memory cache and the
                        // writer buffers unchanged. It removes only the database rows.
                        Statement stmt = connection.createStatement();
                        try {
                            stmt.setQueryTimeout(5000);
                        } catch (SQLException se) {
                            // the driver does not support timeouts
                        }
                        try {
                            stmt.executeUpdate("delete from CCCACHE where ID = " + entry.id);
                            stmt.executeUpdate("delete from CCDATA where ID = " + entry.id);
                            stmt.close();
                        } catch (SQLException e) {
                        } finally {
                            stmt.close();
                        }
                        return;
                    }
                    synchronized (deleteLock) {
                        // Waits in steps of 1 second while other deletes are active, and holds
                        // deleteLock so that only one delete of this kind runs at a time.
                        while (activeDeletes > 0) {
                            deleteLock.wait(1000);
                        }
                        Statement stmt = connection.createStatement();
                        try {
                            stmt.setQueryTimeout(5000);
                        } catch (SQLException se) {
                            // the driver does not support timeouts
                        }
                        ResultSet rs = stmt.executeQuery("SELECT ISLOCKED FROM CCCACHE WHERE ID= " + entry.id);
                        // The lock is checked again in the database. Another process or thread may
                        // have locked the row after the in-memory check.
                        if (rs.next() && rs.getInt(1) == LOCKED) {
                            rs.close();
                            return; // locked by an other thread
                        }
                        stmt.executeUpdate("DELETE from CCCACHE where ID = " + entry.id);
                        try {
                            stmt.executeUpdate("DELETE from CCDATA where ID = " + entry.id);
                        } catch (SQLException e) {
                            ReportViewerSupport.logTrace(e);
                            // the table CCDATA is not exist => OK
                        }
                        stmt.close();

                        Cache.removeEntry(key);
                        for (int a = 0; a < CacheWriter.bufferPages.length; a++) {
                            if (CacheWriter.buffers[a] != null && CacheWriter.buffers[a].getKey().equals(key)) {
                                // -2 marks buffered pages of this report as no longer needed, so
                                // they are not written.
                                CacheWriter.bufferPages[a] = -2; // all pages are unneeded
                            }
                        }
                        for (int a = 0; a < CacheWriter.writers.size(); a++) {
                            DBWriter wr = (DBWriter)CacheWriter.writers.elementAt(a);
                            if (wr.entry != null && wr.entry == entry) {
                                // -2 makes the writer skip the remaining pages of the deleted
                                // entry.
                                wr.currentPage = -2; // skip all pages of report to write
                            }
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } catch (Throwable th) {
            handleError(th);
        }
    }


    /**
     * Sets the lock state of the specified report.
     * 
     * @param key The report key.
     * @param locked true to lock the report
     */
    private void setLocked(ReportCacheKey key, boolean locked) throws KeyNotFoundException, ReportException {
        if (!exists(key)) {
            throw new KeyNotFoundException(key);
        }
        CacheEntry entry = Cache.getEntry(key);
        // The memory flag is set before the database update, so a failed update leaves memory and
        // table out of step.
        entry.locked = locked;
        int islocked = locked ? LOCKED : UNLOCKED;
        try {
            Connection connection = getSharedConnection();
            Statement stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            try {
                stmt.executeUpdate("update CCCACHE set ISLOCKED =" + islocked + " where ID = " + entry.id);
            } finally {
                stmt.close();
            }
            updateTimestamp(key);
        } catch (Throwable th) {
            handleError(th);
        }
        return;
    }

    /**
     * Returns the next free ID. IDs are reserved in blocks of 100 through the property LAST_ID.
     */
    final int allocateId() {
        // idLock is static, so all instances share this lock, but nextId is per instance. The
        // CCPROPS read and write below are not atomic against other processes that use the same
        // database.
        synchronized (idLock) {
            // A new block is read from CCPROPS whenever nextId reaches a multiple of 100. This
            // includes the first call, because nextId starts at 0.
            if (nextId % 100 == 0) {
                try {
                    Connection connection = getSharedConnection();
                    nextId = getIntProperty(connection, "LAST_ID");
                    // Rounds the stored LAST_ID up to the next multiple of 100 and reserves the
                    // whole block. For example, 250 gives (250 + 99) / 100 * 100 = 300, LAST_ID
                    // becomes 400, and this instance hands out 300 to 399. A missing property
                    // reads as -1, which gives (98) / 100 * 100 = 0, so the first block is 0 to
                    // 99.
                    nextId = (nextId + 99) / 100 * 100;
                    setIntProperty(connection, "LAST_ID", nextId + 100);
                } catch (Exception e) {
                    ReportViewerSupport.logDebug(e);
                    // Callers get an unchecked exception here, not a ReportException, and nextId
                    // is left at whatever getIntProperty last assigned.
                    throw new RuntimeException(e.getMessage());
                }
            }
            return nextId++;
        }
    }


    /**
     * Removes any and all orphaned or unused entries in the database.
     * 
     * @throws SQLException
     */
    private void removeOrphans(Connection connection) throws SQLException {
        try {
            Statement deleteStm = connection.createStatement();
            try {
                deleteStm.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            // Removes pages without a cache row first, then cache rows without any pages. A cache
            // row whose pages were never written is removed too.
            deleteStm.executeUpdate("DELETE FROM CCDATA WHERE ID NOT IN ( SELECT ID FROM CCCACHE)");
        } catch (SQLException ex) {
            throw ex;
        } finally {
            statement.close();
        }

        try {
            Statement deleteStm = connection.createStatement();
            try {
                deleteStm.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            deleteStm.executeUpdate("DELETE FROM CCCACHE WHERE ID NOT IN (SELECT ID FROM CCDATA)");
        } catch (SQLException ex) {
            throw ex;
        } finally {
            statement.close();
        }
    }

    /**
     * Removes orphaned entries with the ODBC outer join escape syntax.
     */
    private void removeOrphansOuterJoin(Connection connection) throws SQLException {
        // Uses the ODBC {oj ...} escape for drivers that translate it.
        String sqlSelectDocumentdata = "SELECT CCDATA.ID  " + "FROM {oj CCDATA left  outer join CCCACHE on CCDATA.ID=CCCACHE.ID} " + "WHERE CCCACHE.ID = null";
        String sqlSelectDocs = "SELECT CCCACHE.ID  " + "FROM {oj CCDATA right outer join CCCACHE on CCDATA.ID=CCCACHE.ID} " + "WHERE CCDATA.ID  = null";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            rs = stmt.executeQuery(sqlSelectDocumentdata);
        } catch (SQLException ex) {
            throw ex;
        } finally {
            statement.close();
        }
        PreparedStatement pstmtDelDocumentData = connection.prepareStatement("DELETE FROM CCDATA WHERE ID = ?");
        try {
            pstmtDelDocumentData.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        while (rs.next()) {
            pstmtDelDocumentData.setInt(1, rs.getInt(1));
            pstmtDelDocumentData.execute();
        }
        rs.close();
        rs = null;
        stmt = null;
        try {
            stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            rs = stmt.executeQuery(sqlSelectDocs);
        } catch (SQLException ex) {
            throw ex;
        } finally {
            statement.close();
        }

        PreparedStatement pstmtDelDocs = connection.prepareStatement("DELETE FROM CCCACHE WHERE ID = ?");
        try {
            pstmtDelDocs.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        while (rs.next()) {
            pstmtDelDocs.setInt(1, rs.getInt(1));
            pstmtDelDocs.execute();
        }
        return;
    }

    /**
     * Removes orphaned entries with ANSI outer joins.
     */
    private void removeOrphansAnsi(Connection connection) throws SQLException {
        // Uses standard SQL joins with "is null".
        String sqlSelectDocumentdata = "SELECT CCDATA.ID   " + "FROM CCDATA left  outer join CCCACHE on CCDATA.ID=CCCACHE.ID " + "WHERE CCCACHE.ID is null";
        String sqlSelectDocs = "SELECT CCCACHE.ID  " + "FROM CCDATA right outer join CCCACHE on CCDATA.ID=CCCACHE.ID " + "WHERE CCDATA.ID  is null";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            rs = stmt.executeQuery(sqlSelectDocumentdata);
        } catch (SQLException ex) {
            throw ex;
        } finally {
            statement.close();
        }
        PreparedStatement pstmtDelDocumentData = connection.prepareStatement("DELETE FROM CCDATA WHERE ID = ?");
        try {
            pstmtDelDocumentData.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        while (rs.next()) {
            pstmtDelDocumentData.setInt(1, rs.getInt(1));
            pstmtDelDocumentData.execute();
        }
        rs.close();
        rs = null;
        stmt = null;
        try {
            stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            rs = stmt.executeQuery(sqlSelectDocs);
        } catch (SQLException ex) {
            throw ex;
        } finally {
            statement.close();
        }
        PreparedStatement pstmtDelDocs = connection.prepareStatement("DELETE FROM CCCACHE WHERE ID = ?");
        try {
            pstmtDelDocs.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        while (rs.next()) {
            pstmtDelDocs.setInt(1, rs.getInt(1));
            pstmtDelDocs.execute();
        }
        return;
    }

    /**
     * Removes orphaned entries with the Oracle (+) outer join syntax.
     */
    private void removeOrphansOracle(Connection connection) throws SQLException {
        // Uses Oracle's (+) outer join notation, which other databases reject. That failure moves
        // the chain on to the next variant.
        String sqlSelectDocumentdata = "SELECT CCDATA.ID  " + "FROM CCDATA, CCCACHE WHERE CCDATA.ID=CCCACHE.ID(+) " + "AND CCCACHE.ID is null";
        String sqlSelectDocs = "SELECT CCCACHE.ID " + "FROM CCDATA, CCCACHE WHERE CCDATA.ID(+)=CCCACHE.ID " + "AND CCDATA.ID is null";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            rs = stmt.executeQuery(sqlSelectDocumentdata);
        } catch (SQLException ex) {
            throw ex;
        } finally {
            statement.close();
        }
        PreparedStatement pstmtDelDocumentData = connection.prepareStatement("DELETE FROM CCDATA WHERE ID = ?");
        try {
            pstmtDelDocumentData.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        try {
            while (rs.next()) {
                pstmtDelDocumentData.setInt(1, rs.getInt(1));
                pstmtDelDocumentData.execute();
            }
            rs.close();
            rs = null;
        } catch (SQLException ex) {
            throw ex;
        } finally {
            pstmtDelDocumentData.close();
        }
        stmt = null;
        PreparedStatement pstmtDelDocs;
        try {
            stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(5000);
            } catch (SQLException se) {
                // the driver does not support timeouts
            }
            rs = stmt.executeQuery(sqlSelectDocs);
        } catch (SQLException ex) {
            throw ex;
        } finally {
            statement.close();
        }
        pstmtDelDocs = connection.prepareStatement("DELETE FROM CCCACHE WHERE ID = ?");
        try {
            pstmtDelDocs.setQueryTimeout(5000);
        } catch (SQLException se) {
            // the driver does not support timeouts
        }
        try {
            while (rs.next()) {
                pstmtDelDocs.setInt(1, rs.getInt(1));
                pstmtDelDocs.execute();
            }
        } catch (SQLException ex) {
            throw ex;
        } finally {
            pstmtDelDocs.close();
        }
        return;
    }


    /**
     * Finalizer to close the database connection.
     */
    protected void finalize() {
        // Closes the shared connection when the cache object is collected. Exceptions on close are
        // ignored.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
            }
        }
    }


    /**
     * Sets whether a report is scheduled or not.
     * 
     * @param key The report key.
     */
    public void setSchedule(ReportCacheKey key, boolean schedule) throws ReportException {
        if (!exists(key)) {
            throw new ReportException("[DBCache] The report can not be found in the Cache. " + "report " + key.reportName, 2010);
        }
        CacheEntry entry = getEntry(key);
        // Only 2 (scheduled) or 0 is written here. Value 1 is never set by this method.
        entry.schedule = schedule ? 2 : 0;
        if (storeWriter instanceof DBWriter) {
            DBWriter dbwriter = (DBWriter)storeWriter;
            try {
                dbwriter.updateEntry(entry);
            } catch (SQLException e) {
                handleError(e);
            }
        }
    }


    final void writeEntry(CacheEntry entry) {
        try {
            // Removes the entry's stored data unless it is locked.
            deleteReport(entry, false);// delete, when it not locked
        } catch (ReportException e) {
            if (ReportViewerSupport.isDetailEnabled()) {
                ReportViewerSupport.logDebug(e);
            }
        }
    }


    boolean isAvailable() {
        try {
            initializeDatabase();// make sure the database is initialized
        } catch (Exception e) {
            // Once initialization has failed, available stays false for this instance, even if a
            // later call succeeds.
            available = false;
            ReportViewerSupport.logTrace(e);
        }
        return available;
    }

    /**
     * Resets the timeout for getting a report from the cache to the current time.
     * 
     * @param key the reports key
     */
    public void resetCacheTimeout(ReportCacheKey key) {
        updateTimestamp(key);
    }

    /**
     * Snapshot of one CCCACHE row plus its CCDATA page count, including columns that are not
     * public.
     */
    final class TableCacheInformation {
        boolean locked;

        int id;

        int dataSize;

        int pageCount;

        int status;

        int schedule;

        long timestamp;
    }

    /**
     * Responsible for deleting outdated report from the database cache.
     */
    final class TimeoutThread extends Thread {
        /**
         * Keeps a reference to the enclosing cache, which does the deleting and owns the shared
         * connection.
         */
        private final DatabaseCache owner;

        TimeoutThread() {
            super("DBCacheTimeoutThread");
            owner = DatabaseCache.this;
            setPriority(Thread.NORM_PRIORITY);
        }

        public final void run() {
            // Any exception in one pass is only logged, and the loop continues. Only an interrupt
            // during the sleep ends the thread.
            while (!isInterrupted()) {
                try {
                    try {
                        // Polls at one tenth of the cache timeout, e.g. every 60000 ms for a
                        // 600000 ms timeout. The thread is started only when the timeout is above
                        // 0, so the sleep is never zero or negative at start.
                        Thread.sleep(ReportViewerSupport.getEngineCacheTimeout() / 10);
                    } catch (InterruptedException e) {
                        break;
                    }

                    Connection connection = owner.getSharedConnection();
                    for (Iterator keys = Cache.keyIterator(); keys.hasNext();) {
                        ReportCacheKey key = (ReportCacheKey)keys.next();
                        CacheEntry entry = Cache.getEntry(key);// timeout has expired
                        // Evicts an entry only when it is expired, its status is 2, and its RAM
                        // status is 0. deleteReport without force still leaves locked entries
                        // alone.
                        if (entry != null && entry.isExpired(ReportViewerSupport.getEngineCacheTimeout()) && entry.getStatus() == 2 && Cache.getStatusInRam(key) == 0) {
                            if (ReportViewerSupport.isDetailEnabled()) {
                                ReportViewerSupport.logDebug("EngineCacheTimeout expired for " + key);
                            }
                            owner.deleteReport(entry, false); // if locked don't delete
                        }
                    }
                    // delete outdated entries from CCCACHE
                    PreparedStatement deleteEntryStm = connection.prepareStatement("delete from CCCACHE where ID = ?");
                    try {
                        deleteEntryStm.setQueryTimeout(5000);
                    } catch (SQLException se) {
                        // the driver does not support timeouts
                    }
                    // delete outdated data from CCDATA
                    PreparedStatement deleteDataStm = connection.prepareStatement("delete from CCDATA where ID = ?");
                    try {
                        deleteDataStm.setQueryTimeout(5000);
                    } catch (SQLException se) {
                        // the driver does not support timeouts
                    }
                    Statement stm = connection.createStatement();
                    try {
                        stm.setQueryTimeout(5000);
                    } catch (SQLException se) {
                        // the driver does not support timeouts
                    }
                    // Only entries with SCHEDULE = 0 are aged out here. Scheduled rows stay until
                    // they are deleted explicitly.
                    ResultSet rs = stm.executeQuery("Select ID, ZEIT from CCCACHE where SCHEDULE = 0");
                    Timestamp ts = null;
                    while (rs.next()) { // test for cache entries, where no schedules are set
                        ts = rs.getTimestamp(2);
                        // A null ZEIT or a time of 0 or less is never treated as expired. Example:
                        // ZEIT 1000 with a 600000 ms timeout is deleted once the clock passes
                        // 601000.
                        if (ts != null && ts.getTime() > 0 && ts.getTime() + ReportViewerSupport.getEngineCacheTimeout() < System.currentTimeMillis()) {
                            deleteEntryStm.setInt(1, rs.getInt(1));
                            deleteEntryStm.execute();
                            deleteDataStm.setInt(1, rs.getInt(1));
                            deleteDataStm.execute();
                        }
                    }
                    rs.close();
                    deleteDataStm.close();
                    deleteEntryStm.close();
                    stm.close();
                } catch (Exception ex) {
                    ReportViewerSupport.logTrace(ex);
                }
            }
        }
    }
}
