/*
 * Keeps rendered report entries in three database tables: CCCACHE holds one metadata row per
 * entry, CCDATA holds page rows keyed by the same ID, and CCPROPS holds name/value settings such
 * as the schema version and the ID counter. initialize must run before the lookup methods; it
 * obtains the shared connection through getConnection, which also prepares the touch, lookup and
 * page-count statements that findEntry, loadAllEntries and markAccessed reuse. initialize then
 * creates missing tables from the driver's type names, purges stale and orphaned rows, and starts
 * a timeout thread and two DbWriter instances. Entries are read back by findEntry and
 * loadAllEntries and removed through removeEntry, deleteReport and deleteEntry, which delete by ID
 * from both tables.
 */
package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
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
 * A persistent database cache implementation.  Stores rendered reports in a
 * relational database.
 */
class DbCache extends AbstractCache {
    /** Database value for true. */
    static final int TRUE = 1;

    /** Database value for false. */
    static final int FALSE = 0;

    /** Query timeout for table operations. */
    static final int QUERY_TIMEOUT = 5000;

    /**
     * Shared connection behind the prepared statements below; getConnection replaces it when it is
     * closed, not in auto-commit mode, or fails its check, and closeAndThrow sets it to null after
     * an error so the next call reopens it.
     */
    private Connection connection;

    /**
     * Prepared "update CCCACHE set ZEIT" statement with the time stamp as parameter 1 and the
     * entry ID as parameter 2; markAccessed synchronizes on it because one instance is shared by
     * every caller.
     */
    private PreparedStatement touchStatement;

    /**
     * Selects candidate rows by HASHCODE and VGEN; findEntry binds the key's hash code and VGen,
     * then filters the rows again in Java because different keys can share a hash code.
     */
    private PreparedStatement lookupStatement;

    /**
     * Counts CCDATA rows with PAGE above zero for one ID; shared by loadAllEntries and findEntry.
     */
    private PreparedStatement positivePageCountStatement;

    /**
     * Counts CCDATA rows with PAGE below zero for one ID; a row with PAGE equal to zero is counted
     * by neither statement.
     */
    private PreparedStatement negativePageCountStatement;

    /** used to synchronize deletes. */
    static final Object deleteLock = new Object();

    /**
     * Static, so it is shared by every DbCache instance; removeEntry waits on deleteLock in
     * one-second steps while this count is above zero.
     */
    static int activeDeleteCount = 0;

    /**
     * Written to the CACHE_SIZE property only when initialize creates the CCPROPS table.
     */
    private int cacheSize = 100000000;

    /**
     * Result of isValid; the shown code only ever sets it to false, after initialize throws.
     */
    private boolean valid = true;

    /**
     * Set only at the end of a successful initialize, so a failed initialization is tried again on
     * the next call.
     */
    private boolean initialized = false;

    /**
     * Statement initialize uses to probe for tables, create them and clear them after a version
     * change.
     */
    private Statement schemaStatement;

    
    /**
     * Runs initialize first so the tables and helper threads exist, then opens a new connection
     * that is not stored in the connection field; closing it is left to the caller.
     */
    Connection openConnection() throws ReportException {
        initialize();
        return createConnection();
    }

    /**
     * When a driver class is configured, it is loaded and instantiated directly and connect is
     * called with user and password properties, bypassing DriverManager registration; otherwise
     * DriverManager resolves the URL. Every failure, including class loading and instantiation
     * errors, is wrapped in a ReportException with CacheDBErr and the URL.
     */
    Connection createConnection() throws ReportException {
        try {
            Connection connection;

            if (CacheConfig.getDriverClass() != null) {
                Driver driver = (Driver) BaseUtils.classForName(CacheConfig.getDriverClass()).newInstance();

                Properties props = new Properties();
                props.put("user", CacheConfig.getUser()); //$NON-NLS-1$
                props.put("password", CacheConfig.getPassword()); //$NON-NLS-1$

                connection = driver.connect(CacheConfig.getUrl(), props);
            } else {
                connection = DriverManager.getConnection(CacheConfig.getUrl(),
                        CacheConfig.getUser(), CacheConfig.getPassword());
            }

            return connection;
        } catch (Throwable exc) {
            throw ReportExceptionFactory.createReportExceptionWithCause(exc, ErrorCode.CacheDBErr,
                    new Object[] { CacheConfig.getUrl() });
        }
    }

    /**
     * A connection counts as usable only when it is open and in auto-commit mode; any exception
     * during that check counts as unusable. The first check runs without locking; the same check
     * is repeated inside synchronized(this) so that only one thread reopens the connection and
     * prepares the shared statements.
     */
    Connection getConnection() throws ReportException {
        // Reads the field once so the unlocked check tests one reference even if another thread
        // replaces the field meanwhile.
        Connection conn = connection;

        if (conn != null) {
            try {
                if (!conn.isClosed() && conn.getAutoCommit()) {
                    return conn;
                }
            } catch (Throwable exc) {
                // Fall through; it's not a working connection.
            }
        }

        synchronized (this) {
            if (connection != null) {
                try {
                    if (!connection.isClosed() && connection.getAutoCommit()) {
                        return connection;
                    }
                } catch (Throwable exc) {
                    // Fall through; it's not a working connection.
                }
            }

            // We have a bad connection or no connection.  Reopen.
            try {
                // Assigns the field and the local together so the method returns the new
                // connection. If any preparation below throws, closeAndThrow closes the connection
                // and nulls the field, so no connection with only part of its statements prepared
                // stays in use.
                conn = connection = createConnection();
                touchStatement = connection.prepareStatement("update CCCACHE set ZEIT = ? where ID = ?"); //$NON-NLS-1$
                try {
                    // Each setQueryTimeout sits in its own try so a driver that rejects timeouts
                    // still gets every statement prepared; JDBC takes this value in seconds, so
                    // 5000 means 5000 seconds.
                    touchStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException exc) {
                    // The driver may not support a query timeout.
                }

                lookupStatement = connection
                        .prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE WHERE HASHCODE=? AND  VGEN=? "); //$NON-NLS-1$
                try {
                    lookupStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException exc) {
                    // The driver may not support a query timeout.
                }

                positivePageCountStatement = connection.prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE > 0"); //$NON-NLS-1$
                try {
                    positivePageCountStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException exc) {
                    // The driver may not support a query timeout.
                }

                negativePageCountStatement = connection.prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE < 0"); //$NON-NLS-1$
                try {
                    negativePageCountStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException exc) {
                    // The driver may not support a query timeout.
                }
            } catch (Throwable exc) {
                // closeAndThrow ends with a throw, so the return below is reached only when every
                // statement was prepared.
                closeAndThrow(exc);
            }

            return conn;
        }
    }

    /**
     * Drops the shared connection after a failure: closes the touch statement and the connection,
     * ignoring their close errors, nulls both fields, then throws the original throwable wrapped
     * in a ReportException. Callers follow it with "return null" because the compiler cannot see
     * that this void method never returns normally.
     */
    private void closeAndThrow(Throwable exc) throws ReportException {
        if (connection != null) {
            if (touchStatement != null) {
                try {
                    touchStatement.close();
                } catch (Throwable exc2) {
                    // Ignore.
                } finally {
                    touchStatement = null;
                }
            }

            try {
                connection.close();
            } catch (Throwable exc2) {
                // Ignore.
            } finally {
                connection = null;
            }
        }

        throw ReportExceptionFactory.createReportExceptionWithCause(exc);
    }


    /**
     * Periodically check the cache for timed-out reports.
     */
    class CacheTimeoutThread extends Thread {
        /**
         * Names the thread and gives it normal priority; initialize marks it as a daemon before
         * starting it.
         */
        CacheTimeoutThread() {
            super("DBCacheTimeoutThread"); //$NON-NLS-1$
            setPriority(Thread.NORM_PRIORITY);
        }

        /**
         * Wakes every tenth of the live time, for example every 60000 ms with a live time of
         * 600000 ms, and removes expired entries first from the in-memory map and then directly
         * from the database. An interrupt during the sleep ends the thread; any other exception is
         * printed and the loop continues with the next pass.
         */
        @Override
        public void run() {
            com.inet.report.logging.LogContext.setID("DBTime"); //$NON-NLS-1$

            while (!isInterrupted()) {
                try {
                    try {
                        sleep(CacheConfig.getLiveTime() / 10);
                    } catch (InterruptedException exc) {
                        return;
                    }

                    // Fetched once per pass; getConnection may hand back a reopened connection if
                    // the old one failed.
                    Connection connection = getConnection();

                    for (Iterator it = keyIterator(); it.hasNext();) {
                        ReportCacheKey key = (ReportCacheKey) it.next();
                        CacheEntry e = getEntry(key);

                        // An entry is removed only when it is older than the live time, finished,
                        // and countLocks reports no locks; removeEntry with force false still
                        // skips an entry whose locked flag is set.
                        if (e != null && e.isOlderThan(CacheConfig.getLiveTime()) && e.isFinished()
                                && countLocks(key) == 0) {
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("EngineCacheTimeout expired for " + key); //$NON-NLS-1$
                            }

                            removeEntry(e, false);
                        }
                    }

                    Statement stmt = connection.createStatement();
                    try {
                        stmt.setQueryTimeout(QUERY_TIMEOUT);
                    } catch (SQLException exc) {
                        // The driver may not support a query timeout.
                    }
                    // Catches expired rows that are not in memory: rows with SCHEDULE 0 whose ZEIT
                    // plus the live time lies before now are deleted by ID. A null or non-positive
                    // ZEIT is skipped. Example: ZEIT of 1000 ms and a live time of 600000 ms
                    // expire once the clock passes 601000 ms.
                    ResultSet rs = stmt.executeQuery("Select ID, ZEIT from CCCACHE where SCHEDULE = 0"); //$NON-NLS-1$
                    java.sql.Timestamp ts = null;
                    while (rs.next()) {
                        ts = rs.getTimestamp(2);
                        if (ts != null && ts.getTime() > 0) {
                            if ((ts.getTime() + CacheConfig.getLiveTime()) < System.currentTimeMillis()) {
                                deleteEntry(connection, rs.getInt(1));
                            }
                        }
                    }
                    rs.close();
                    stmt.close();
                } catch (Exception exc) {
                    BaseUtils.printStackTrace(exc);
                }
            }
        }
    }

    /**
     * Prepares schema and background work once per instance using double-checked locking on
     * initialized. In order it reads the driver's type names, creates CCCACHE, CCDATA and CCPROPS
     * where a probe select fails, clears the cache tables when CC_VERSION differs from the engine
     * version, stores the live time, purges stale rows, clears locks when not persistent, removes
     * orphans, and starts the timeout thread and writers. Any exception becomes a CacheNotInit
     * ReportException with a user-friendly message, and initialized stays false.
     */
    void initialize() throws ReportException {
        if (initialized) {
            return;
        }

        synchronized (this) {
            if (initialized) {
                return;
            }
            try {
                // Engine major and minor version joined by a dot; compared with CC_VERSION further
                // down.
                String version = Engine.getMajorVersion() + "." + Engine.getMinorVersion(); //$NON-NLS-1$

                // Going through getConnection also prepares the shared lookup and counting
                // statements before any entry lookup can use them.
                Connection conn = getConnection();

                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[DBCache] DATABSE_PRODUCT: " + " " + conn.getMetaData().getDatabaseProductName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[DBCache] DATABSE_VERSION: " + " " + conn.getMetaData().getDatabaseProductVersion()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

                // Identify the local database type names.

                schemaStatement = conn.createStatement();
                try {
                    schemaStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException exc) {
                    // The driver may not support a query timeout.
                }
                // getTypeInfo columns per JDBC: 1 is TYPE_NAME, 2 is DATA_TYPE, 12 is
                // AUTO_INCREMENT; auto-increment types and rows without a name are skipped.
                ResultSet rs = conn.getMetaData().getTypeInfo();
                // Maps a generic key such as "INT" to the name the driver reports for that SQL
                // type; the generic names are what the CREATE TABLE statements below look up.
                HashMap types = new HashMap(); // Map of SQL type to database type names.
                while (rs.next()) {
                    String name = rs.getString(1);
                    short sqlType = rs.getShort(2);
                    boolean autoIncrement = rs.getBoolean(12);

                    // Skip auto-increment types.
                    if (autoIncrement || name == null) {
                        continue;
                    }

                    // For most types the last matching name wins. INTEGER and VARBINARY keep a
                    // name once it equals the generic name ignoring case: if the driver reports
                    // "INT" then "INTEGER", "INT" stays; in the reverse order "INTEGER" is stored
                    // first and then replaced by "INT".
                    switch (sqlType) {
                        case Types.TINYINT:
                            types.put("TINYINT", name); //$NON-NLS-1$
                            break;
                        case Types.SMALLINT:
                            types.put("SMALLINT", name); //$NON-NLS-1$
                            break;
                        case Types.INTEGER:
                            if (!"INT".equalsIgnoreCase((String) types.get("INT"))) { //$NON-NLS-1$ //$NON-NLS-2$
                                types.put("INT", name); //$NON-NLS-1$
                            }
                            break;
                        case Types.VARBINARY:
                            if (!"VARBINARY".equalsIgnoreCase((String) types.get("VARBINARY"))) { //$NON-NLS-1$ //$NON-NLS-2$
                                types.put("VARBINARY", name); //$NON-NLS-1$
                            }
                            break;
                        case Types.LONGVARBINARY:
                            types.put("LONGVARBINARY", name); //$NON-NLS-1$
                            break;
                        case Types.TIMESTAMP:
                            types.put("TIMESTAMP", name); //$NON-NLS-1$
                            break;
                        case 11:
                            // ODBC 2 timestamp type code
                            if (name.toUpperCase().equals("DATETIME")) { //$NON-NLS-1$
                                types.put("TIMESTAMP", name); //$NON-NLS-1$
                            }
                            break;
                    }
                }
                rs.close();

                // Fall back to default type names where none were found.
                if (types.get("INT") == null) { //$NON-NLS-1$
                    types.put("INT", "INT"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (types.get("TINYINT") == null) { //$NON-NLS-1$
                    String val = (String) types.get("SMALLINT"); //$NON-NLS-1$
                    if (val == null) {
                        val = (String) types.get("INT"); //$NON-NLS-1$
                    }

                    types.put("TINYINT", val); //$NON-NLS-1$
                }
                if (types.get("VARCHAR") == null) { //$NON-NLS-1$
                    types.put("VARCHAR", "VARCHAR"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (types.get("LONGVARBINARY") == null) { //$NON-NLS-1$
                    types.put("LONGVARBINARY", "LONGVARBINARY"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (types.get("TIMESTAMP") == null) { //$NON-NLS-1$
                    types.put("TIMESTAMP", "TIMESTAMP"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (types.get("VARBINARY") == null) { //$NON-NLS-1$
                    types.put("VARBINARY", "VARBINARY"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // The three flags are found by substring in the VARBINARY name and by a "mysql"
                // prefix of the product name, compared in lower case.
                boolean useForBitData = ((String) types.get("VARBINARY")).indexOf("BIT DATA") != -1; //$NON-NLS-1$ //$NON-NLS-2$
                boolean isMySql = conn.getMetaData().getDatabaseProductName().toLowerCase().startsWith("mysql"); //$NON-NLS-1$
                boolean isVarcharByte = ((String) types.get("VARBINARY")).indexOf("VARCHAR() BYTE") != -1; //$NON-NLS-1$ //$NON-NLS-2$

                // Column type for REPORT and FORMAT: normally the VARBINARY name plus "(510)",
                // e.g. "VARBINARY(510)"; a "BIT DATA" name gives "VARCHAR (510) FOR BIT DATA";
                // MySQL gets TINYBLOB and MEDIUMBLOB for the long binary columns; a "VARCHAR()
                // BYTE" name overrides the REPORT type last, while LONGVARBINARY stays MEDIUMBLOB
                // on MySQL.
                String reportType = useForBitData ? "VARCHAR (510) FOR BIT DATA" : //$NON-NLS-1$
                        (String) types.get("VARBINARY") + "(510)"; //$NON-NLS-1$ //$NON-NLS-2$
                if (isMySql) {
                    reportType = "TINYBLOB"; //$NON-NLS-1$
                    types.put("LONGVARBINARY", "MEDIUMBLOB"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (isVarcharByte) {
                    reportType = "VARCHAR(510) BYTE"; //$NON-NLS-1$
                }

                try {
                    // The condition 1=0 returns no rows, so this only probes whether the table
                    // exists; only a failing probe leads to CREATE TABLE, and a failing CREATE is
                    // printed while initialization goes on.
                    schemaStatement.execute("select * from CCCACHE where 1=0"); //$NON-NLS-1$
                } catch (SQLException exc) {
                    try {
                        String createCacheTable = "CREATE TABLE CCCACHE" + //
                                " (HASHCODE " + ((String) types.get("INT")) + " NOT NULL" + //
                                ", REPORT " + reportType + " NOT NULL " + //
                                ", ISFINISH " + ((String) types.get("TINYINT")) + " NOT NULL " + //
                                ", DATASIZE " + ((String) types.get("INT")) + " NOT NULL " + //
                                ", VGEN " + ((String) types.get("INT")) + " NOT NULL " + //
                                ", FORMAT " + reportType + //
                                ", SCHEDULE " + ((String) types.get("TINYINT")) + " NOT NULL " + //
                                ", PARAMETER " + ((String) types.get("LONGVARBINARY")) + " NOT NULL " + //
                                ", ZEIT " + ((String) types.get("TIMESTAMP")) + //
                                " , ID " + ((String) types.get("INT")) + " NOT NULL primary key" + //
                                ", ISLOCKED " + ((String) types.get("TINYINT")) + " NOT NULL)"; //$NON-NLS-1$
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug(createCacheTable);
                        }

                        schemaStatement.execute(createCacheTable);
                    } catch (SQLException exc2) {
                        BaseUtils.printStackTrace(exc2);
                    }
                }

                try {
                    // CCDATA declares no primary key, so one ID can have many rows, one per PAGE
                    // value, which the page-count statements rely on.
                    schemaStatement.execute("select * from CCDATA where 1=0"); //$NON-NLS-1$
                } catch (SQLException exc) {
                    try {
                        String createDataTable = "CREATE TABLE CCDATA" + //
                                " (ID " + ((String) types.get("INT")) + " NOT NULL," + //
                                " PAGE " + ((String) types.get("INT")) + " NOT NULL" + //
                                ", DATA " + ((String) types.get("LONGVARBINARY")) + //
                                " )"; //$NON-NLS-1$
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug(createDataTable);
                        }

                        schemaStatement.execute(createDataTable);
                    } catch (SQLException exc2) {
                        BaseUtils.printStackTrace(exc2);
                    }
                }

                try {
                    // Initial properties are written only when CCPROPS itself is created, so an
                    // existing CCPROPS keeps its stored values, including CACHE_SIZE.
                    schemaStatement.execute("select * from CCPROPS where 1=0"); //$NON-NLS-1$
                } catch (SQLException exc) {
                    try {
                        String createPropsTable = "CREATE TABLE CCPROPS" + //
                                " (NAME " + ((String) types.get("VARCHAR")) + "(50) NOT NULL " + //
                                ", PROPVALUE " + ((String) types.get("VARCHAR")) + "(255) NOT NULL )"; //$NON-NLS-1$ //$NON-NLS-2$
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug(createPropsTable);
                        }

                        schemaStatement.execute(createPropsTable);
                        // The table is new, so updateProp finds no row and falls back to an
                        // insert.
                        updateProp(conn, "CC_VERSION", version); //$NON-NLS-1$
                        setIntProp(conn, "CACHE_SIZE", cacheSize); //$NON-NLS-1$
                        setIntProp(conn, "CACHE_LIVETIME", CacheConfig.getLiveTime()); //$NON-NLS-1$
                        setIntProp(conn, "NEXT_ID", 0); //$NON-NLS-1$
                    } catch (SQLException exc2) {
                        BaseUtils.printStackTrace(exc2);
                    }
                }

                // A missing CC_VERSION row also counts as a mismatch, because getProp returns null
                // and equalsIgnoreCase(null) is false; both cache tables are then emptied before
                // the new version is stored.
                if (!version.equalsIgnoreCase(getProp(conn, "CC_VERSION"))) { //$NON-NLS-1$
                    schemaStatement.execute("delete from CCCACHE"); //$NON-NLS-1$
                    schemaStatement.execute("delete from CCDATA"); //$NON-NLS-1$
                    updateProp(conn, "CC_VERSION", version); //$NON-NLS-1$
                }
                // Writes the configured live time back into CacheConfig and the CACHE_LIVETIME
                // property, overwriting the stored value.
                setCacheLiveTime(conn, CacheConfig.getLiveTime());

                // Startup purge with a positive live time. The cutoff is now minus the live time,
                // e.g. 10000000 minus 600000 gives 9400000. Persistent: rows with SCHEDULE other
                // than 2 and ZEIT before the cutoff. Not persistent: rows with SCHEDULE 2 before
                // the cutoff, plus rows with DATASIZE 0 or an ISFINISH other than 2 or 5 at any
                // age.
                if (CacheConfig.getLiveTime() > 0) {
                    String query;

                    if (CacheConfig.isPersistent()) {
                        query = "select ID from CCCACHE where SCHEDULE <> 2 and ZEIT < ?"; //$NON-NLS-1$
                    } else {
                        query = "select ID from CCCACHE where (SCHEDULE = 2 and ZEIT < ?) OR DATASIZE = 0 OR ISFINISH NOT IN (2,5)"; //$NON-NLS-1$
                    }

                    PreparedStatement ps = conn.prepareStatement(query);
                    try {
                        ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - CacheConfig.getLiveTime()));

                        ResultSet rs2 = ps.executeQuery();
                        try {
                            while (rs2.next()) {
                                deleteEntry(conn, rs2.getInt(1));
                            }
                        } finally {
                            rs2.close();
                        }
                    } finally {
                        ps.close();
                    }
                }

                Statement stmt = conn.createStatement();
                // In non-persistent mode every ISLOCKED flag is reset to FALSE at startup.
                if (!CacheConfig.isPersistent()) {
                    // clear isLocked.
                    stmt.execute("update CCCACHE set ISLOCKED = " + FALSE); //$NON-NLS-1$
                }
                // Orphans are CCDATA rows without a CCCACHE row and CCCACHE rows without any
                // CCDATA row. Four syntaxes are tried in order, JDBC escape, Oracle (+), plain
                // OUTER JOIN, then NOT IN subqueries; each later one runs only when the previous
                // one threw SQLException, and a failure of the last is ignored.
                boolean errOnDeleteOrphans = false;
                // try to remove the orphans with the JDBC outer join escape syntax
                try {
                    removeOrphansAnsi(conn);
                } catch (SQLException sqle) {
                    errOnDeleteOrphans = true;
                }
                // try to remove the orphans with the Oracle outer join syntax
                if (errOnDeleteOrphans) {
                    errOnDeleteOrphans = false;
                    try {
                        removeOrphansOracle(conn);
                    } catch (SQLException sqle) {
                        errOnDeleteOrphans = true;
                    }
                }
                // try to remove the orphans with a plain OUTER JOIN
                if (errOnDeleteOrphans) {
                    errOnDeleteOrphans = false;
                    try {
                        removeOrphansOuter(conn);
                    } catch (SQLException sqle) {
                        errOnDeleteOrphans = true;
                    }
                }
                // if all join queries failed then delete with subqueries
                if (errOnDeleteOrphans) {
                    try {
                        deleteOrphans(conn);
                    } catch (SQLException sqle) {
                        errOnDeleteOrphans = true;
                    }
                }
                // Started only with a positive live time and only while no timeout thread exists;
                // as a daemon it does not keep the JVM running.
                if ((CacheConfig.getLiveTime() > 0) && (cacheTimeoutThread == null)) {
                    cacheTimeoutThread = new CacheTimeoutThread();
                    cacheTimeoutThread.setDaemon(true);
                    cacheTimeoutThread.start();
                }

                // now we start two writer Threads.
                writer = new DbWriter(this);
                writer.start();

                // The writer field ends up holding the second DbWriter, which setSchedule uses.
                writer = new DbWriter(this);
                writer.start();

                // Set last, so a failure in any earlier step leaves the cache uninitialized and
                // retried on the next call.
                initialized = true;
            } catch (Exception exc) {
                Object[] error = new Object[1];
                error[0] = StringFunctions.getUserFriendlyErrorMessage(exc);
                throw ReportExceptionFactory.createReportExceptionWithCause(exc, ErrorCode.CacheNotInit, error);
            }
        }
    }

    /**
     * Inserts without checking for an existing row of the same name; updateProp calls it only
     * after its update did not change exactly one row.
     */
    private void insertProp(Connection conn, String name, String value) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO CCPROPS(NAME,PROPVALUE) VALUES (?,?)"); //$NON-NLS-1$
        try {
            ps.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException exc) {
            // The driver may not support a query timeout.
        }
        try {
            ps.setString(1, name);
            ps.setString(2, value);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Runs an UPDATE and falls back to INSERT when the update changed a count other than one or
     * threw. Example: the first write of CC_VERSION changes 0 rows, so a row is inserted; if two
     * rows already share the name, the count is 2 and a third row is inserted.
     */
    private void updateProp(Connection conn, String name, String value) throws SQLException {
        // try update, if nothing changed then insert
        boolean propSaved = false;
        PreparedStatement ps = conn.prepareStatement("UPDATE CCPROPS SET PROPVALUE=? WHERE NAME=?"); //$NON-NLS-1$
        try {
            ps.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException exc) {
            // The driver may not support a query timeout.
        }
        try {
            ps.setString(1, value);
            ps.setString(2, name);
            propSaved = ps.executeUpdate() == 1;
        } catch (SQLException e) {
            propSaved = false;
        } finally {
            ps.close();
        }

        if (!propSaved) {
            insertProp(conn, name, value);
        }
    }

    /**
     * Returns PROPVALUE from the first returned row, or null when no row matches; the result set
     * and statement are closed in finally even on the early return.
     */
    private String getProp(Connection conn, String name) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT PROPVALUE FROM CCPROPS WHERE NAME=?"); //$NON-NLS-1$

        try {
            ps.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException exc) {
            // The driver may not support a query timeout.
        }
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString(1);
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }

        return null;
    }

    /**
     * Trims and parses the stored text; a missing property yields -1 and a non-numeric value
     * throws NumberFormatException.
     */
    private int getIntProp(Connection conn, String name) throws SQLException {
        String value = getProp(conn, name);
        if (value != null) {
            value = value.trim();
        }
        return value == null ? -1 : Integer.parseInt(value);
    }

    /**
     * Stores the number as its decimal string through updateProp, so a missing row is inserted.
     */
    private void setIntProp(Connection conn, String name, int value) throws SQLException {
        updateProp(conn, name, String.valueOf(value));
    }

    // update the time stamp in the cache for the entry.
    @Override
    void markAccessed(ReportCacheKey key) {
        // Writes ZEIT only when isOlderThan reports the entry older than a twentieth of the live
        // time, e.g. 30000 ms for a live time of 600000 ms, which limits database writes for
        // frequently read entries. The value written is the entry's own getTime. Every failure,
        // including a null entry from getEntry, is swallowed.
        try {
            CacheEntry e = getEntry(key);

            if (e.isOlderThan(CacheConfig.getLiveTime() / 20)) {
                Timestamp t = new Timestamp(e.getTime());

                // The touch statement is shared, so this lock keeps threads from interleaving
                // their parameter binding and execution.
                synchronized (touchStatement) {
                    touchStatement.setTimestamp(1, t);
                    touchStatement.setInt(2, e.id);
                    touchStatement.execute();
                }
            }
        } catch (Throwable exc) {
            // Ignore it.  Setting the time stamp is not critical.
            return;
        }
        return;
    }

    // get the Key for this report with this parameters.
    // never return null, only a key
    @Override
    public synchronized ReportCacheKey getKey(Properties parameter, PropertiesChecker reportChecker,
            EngineFactory engineFactory, Object client) throws ReportException {

        // create the key.
        ReportCacheKey key = createKey(parameter, reportChecker, engineFactory, client);

        // getKey is synchronized, so the existence check and storeReport act as one step on this
        // instance and two callers with an equal key cannot both store it.
        if (exists(key)) {
            // we have this report in the cache.
            return key;
        }
        storeReport(key, parameter, reportChecker, engineFactory, client);
        return key;
    }

    /**
     * Also used by initialize; any failure goes through closeAndThrow and drops the shared
     * connection.
     */
    private void setCacheLiveTime(Connection conn, int liveTime) throws ReportException {
        CacheConfig.setLiveTime(liveTime);
        try {
            setIntProp(conn, "CACHE_LIVETIME", liveTime); //$NON-NLS-1$
        } catch (Throwable exc) {
            closeAndThrow(exc);
        }
    }

    // return true if the report with parameter is in the cache.
    @Override
    public boolean exists(ReportCacheKey key) {
        // Delegates to getEntry; a null entry means the key is absent.
        return (getEntry(key) != null);
    }

    // remove all unlocked, unscheduled entries of the report from the cache.
    @Override
    void deleteReport(String report) {
        // Deletes the database rows of every entry for the report whose ISLOCKED and SCHEDULE are
        // both 0; the method removes nothing from the in-memory map itself, and errors are printed
        // instead of thrown.
        try {
            PreparedStatement ps;
            Connection conn = getConnection();

            // Skip locked and scheduled entries.
            ps = conn.prepareStatement("SELECT ID FROM CCCACHE WHERE ISLOCKED = 0 AND SCHEDULE = 0 and REPORT = ?"); //$NON-NLS-1$
            try {
                ps.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException exc) {
                // The driver may not support a query timeout.
            }
            // REPORT holds encoded bytes, so the name is compared in the form
            // CacheManager.encodeReportName produces.
            ps.setBytes(1, CacheManager.encodeReportName(report));

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                deleteEntry(conn, rs.getInt(1));
            }
            rs.close();
        } catch (Exception exc) {
            BaseUtils.printStackTrace(exc);
        }
    }

    // load all entries from the database and insert them in the cache.
    // return all entries of the database.
    CacheEntry[] loadAllEntries() throws ReportException {
        // Reads every CCCACHE row, builds a CacheEntry with page counts from the two shared
        // counting statements, stores it with putEntry and returns all built entries. Any failure
        // drops the connection via closeAndThrow.
        ObjectList reports = new ObjectList();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        PreparedStatement statement;
        String reportName;
        String format;
        String identifier;
        long vgen;
        Timestamp ts;
        int finishState, schedule, dataSize, locked;
        int id, positivePages, negativePages;

        try {
            Connection connection = getConnection();

            stmt = connection
                    .prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE"); //$NON-NLS-1$
            try {
                stmt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException exc) {
                // The driver may not support a query timeout.
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Columns follow the SELECT order: 1 REPORT, 2 FORMAT, 3 PARAMETER, 4 ID, 5 ZEIT,
                // 6 ISFINISH, 7 SCHEDULE, 8 DATASIZE, 9 VGEN, 10 ISLOCKED.
                reportName = CacheManager.decodeString(rs.getBytes(1));
                byte[] tmp = rs.getBytes(2);
                format = CacheManager.decodeString(tmp);
                identifier = CacheManager.decodeString(rs.getBytes(3));
                // Compares references, not contents, so FORMAT becomes an empty string only when
                // getBytes returned the very array held in DbWriter.defaultFormat.
                if (tmp == DbWriter.defaultFormat) {
                    format = ""; //$NON-NLS-1$
                }
                vgen = rs.getLong(9);
                id = rs.getInt(4);
                ts = rs.getTimestamp(5);
                finishState = rs.getInt(6);
                schedule = rs.getInt(7);
                dataSize = rs.getInt(8);
                locked = rs.getInt(10);
                statement = positivePageCountStatement;

                // When the count query returns no row, the count stays 0.
                statement.setInt(1, id);
                ResultSet pos = statement.executeQuery();
                positivePages = 0;

                if (pos.next()) {
                    positivePages = pos.getInt(1);
                }
                statement = negativePageCountStatement;

                statement.setInt(1, id);
                ResultSet neg = statement.executeQuery();
                negativePages = 0;

                if (neg.next()) {
                    negativePages = neg.getInt(1);
                }
                ReportCacheKey key = new ReportCacheKey(reportName, format, identifier, vgen);
                CacheEntry ce = new CacheEntry(key);

                ce.id = id;
                // A stored lock counts only when ISLOCKED equals TRUE and ZEIT is later than the
                // value returned by allocateIdTime().
                ce.locked = (locked == TRUE && allocateIdTime() < ts.getTime()); // check if locked
                // property
                // still valid
                ce.setState(finishState);
                ce.positivePages = positivePages;
                ce.negativePages = negativePages;
                ce.fromDatabase = true;
                ce.dataSize = dataSize;
                ce.schedule = schedule;
                ce.setTime(ts.getTime());

                // SCHEDULE 2 is the value setSchedule stores for scheduled entries; such rows get
                // the key from key.create(true) before they are stored.
                if (ce.schedule == 2) {
                    key = key.create(true);
                    ce.setKey(key);
                }

                putEntry(key, ce);
                reports.addElement(ce);
            }
        } catch (Throwable exc) {
            closeAndThrow(exc);
            return null;
        } finally {
            // rs and stmt are still null when getConnection or the query failed; the
            // NullPointerException from close is absorbed by these catches.
            try {
                rs.close();
            } catch (Throwable exc) {
                // No cleanup possible.
            }
            try {
                stmt.close();
            } catch (Throwable exc) {
                // No cleanup possible.
            }
        }

        // Assemble all loaded entries into a CacheEntry's array.
        CacheEntry[] entries = new CacheEntry[reports.size()];
        reports.toArray(entries);

        return entries;
    }

    /**
     * Row holder that findEntry returns; its fields mirror the CCCACHE columns plus the page
     * counts from CCDATA.
     */
    class DbEntry {

        /**
         * CCCACHE.ID, the same ID that keys the CCDATA page rows.
         */
        int id;

        String report;

        String format;

        /**
         * Decoded PARAMETER column, matched against the key's identifier.
         */
        String parameter;

        /**
         * Number of CCDATA rows with PAGE above zero for this ID.
         */
        int positivePages;

        /**
         * Number of CCDATA rows with PAGE below zero for this ID.
         */
        int negativePages;

        int finishState;

        int schedule;

        int dataSize;

        /**
         * ZEIT in epoch milliseconds.
         */
        long time;

        long vgen;

        /**
         * True when ISLOCKED equals TRUE; unlike loadAllEntries, no time check is applied.
         */
        boolean locked;
    }

    /**
     * Binds the key's hash code and VGen, then walks the rows until one passes key.matchesStatus
     * on name, format, parameter and schedule and has a VGEN equal to the key's full long VGen.
     * The bind truncates VGen to int, so 4294967297 is bound as 1, and the long comparison then
     * drops rows that matched only the truncated value. Returns null when no row matches.
     */
    DbEntry findEntry(ReportCacheKey key) throws ReportException {
        ResultSet rs = null;
        String reportName;
        String format;
        String identifier;
        int schedule;
        long vgen;

        try {
            lookupStatement.setInt(2, (int) key.getVGen());
            lookupStatement.setInt(1, key.hashCode());
            rs = lookupStatement.executeQuery();
            while (rs.next()) {
                reportName = CacheManager.decodeString(rs.getBytes(1));
                byte[] tmp = rs.getBytes(2);
                format = CacheManager.decodeString(tmp);
                identifier = CacheManager.decodeString(rs.getBytes(3));
                if (tmp == DbWriter.defaultFormat) {
                    format = ""; //$NON-NLS-1$
                }
                schedule = rs.getInt(7);
                vgen = rs.getLong(9);
                if (!key.matchesStatus(reportName, format, identifier, schedule) || vgen != key.getVGen()) {
                    continue;
                }

                DbEntry ce = new DbEntry();

                ce.report = reportName;
                ce.format = format;
                ce.parameter = identifier;
                ce.id = rs.getInt(4);
                ce.time = rs.getTimestamp(5).getTime();
                ce.finishState = rs.getInt(6);
                ce.schedule = schedule;
                ce.dataSize = rs.getInt(8);
                ce.vgen = vgen;
                ce.locked = (rs.getInt(10) == TRUE);

                positivePageCountStatement.setInt(1, ce.id);
                rs = positivePageCountStatement.executeQuery();
                if (rs.next()) {
                    ce.positivePages = rs.getInt(1);
                }

                negativePageCountStatement.setInt(1, ce.id);
                rs = negativePageCountStatement.executeQuery();
                if (rs.next()) {
                    ce.negativePages = rs.getInt(1);
                }

                return ce;
            }

            return null;
        } catch (Throwable exc) {
            closeAndThrow(exc);
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Throwable exc) {
                // No cleanup possible.
            }
        }
    }

    // return all reports in the cache ( ReportKeys).
    @Override
    public ReportCacheKey[] getReports() throws ReportException {
        // Load the list of reports.

        ObjectList reports = new ObjectList();

        // Starts the list with every key from keyIterator, then goes through the entries loaded
        // from the database: an entry whose key is not yet listed is appended, and for a listed
        // key the loaded entry is stored with putEntry when its access time is at least that of
        // the entry currently stored.
        for (Iterator it = keyIterator(); it.hasNext();) {
            reports.addElement(it.next());
        }

        CacheEntry[] entries = loadAllEntries();

        for (int i = 0; i < entries.length; i++) {
            CacheEntry newEntry = entries[i];
            ReportCacheKey newKey = newEntry.getKey();

            boolean existed = false;
            CacheEntry oldEntry;

            for (int j = 0; j < reports.size(); j++) {
                oldEntry = getEntry((ReportCacheKey) reports.getObjectAt(j));
                if (reports.elementAt(j).equals(entries[i].getKey())) {
                    existed = true;
                    if (newEntry.getAccessTime() >= oldEntry.getAccessTime()) {
                        putEntry(newKey, newEntry);
                    }
                    break;
                }
            }

            if (!existed) {
                reports.addElement(newKey);
            }
        }

        // Assemble all unique keys into the report's array.
        int size = reports.size();
        // Each key appears once, in-memory keys first, then keys found only in the database.
        ReportCacheKey[] rt = new ReportCacheKey[size];

        for (int i = 0; i < size; i++) {
            rt[i] = (ReportCacheKey) reports.elementAt(i);
        }

        return rt;
    }

    // remove an entry from the cache.
    @Override
    void removeEntry(CacheEntry entry, boolean force) throws ReportException {
        // Forced removal deletes the rows at once, with no lock check and no in-memory cleanup.
        // Unforced removal of a locked entry is retried every 300 ms until it is unlocked or the
        // thread is interrupted; otherwise a running engine is stopped and given one second, then
        // under deleteLock the database lock is checked again, the rows are deleted, the key is
        // forgotten and unregistered, and a pending write of the entry is cancelled.
        try {
            Connection connection = getConnection();
            while (true) {
                // do not delete locked reports
                if (force || !entry.locked) {
                    if (!force) {
                        // stop a running engine before deleting.
                        Engine engine = entry.getEngine();
                        if (engine != null) {
                            engine.stop("DBCache.deleteReport"); //$NON-NLS-1$
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException exc) {
                                // Ignore.
                            }
                        }
                    }
                    ReportCacheKey key = entry.getKey();

                    if (force) {
                        // we don't lock for forced deletion
                        deleteEntry(connection, entry.id);
                        return;
                    }
                    synchronized (deleteLock) {
                        // wait releases deleteLock while other deletes are counted as active and
                        // checks again every second.
                        while (activeDeleteCount > 0) {
                            deleteLock.wait(1000);
                        }

                        Statement stat = connection.createStatement();
                        try {
                            stat.setQueryTimeout(QUERY_TIMEOUT);
                        } catch (SQLException exc) {
                            // The driver may not support a query timeout.
                        }
                        ResultSet rs = stat.executeQuery("SELECT ISLOCKED FROM CCCACHE WHERE ID= " + entry.id); //$NON-NLS-1$
                        if (rs.next()) {
                            // The ISLOCKED column can differ from entry.locked, so it is read
                            // again; a locked row ends the method without deleting anything.
                            boolean locked = (rs.getInt(1) == TRUE); // check if locked property still valid
                            if (locked) {
                                // the entry is locked
                                rs.close();
                                return;
                            }
                        }

                        stat.close();

                        // remove it.
                        deleteEntry(connection, entry.id);
                        forgetKey(key);

                        CacheManager.registry.remove(key);

                        // cancel a current write of this entry.
                        for (int i = 0; i < CacheManager.writers.size(); i++) {
                            CacheWriter.PendingWrite p = CacheManager.writers.get(i).getCurrentWrite();

                            // Compares by identity, so only a pending write for this same
                            // CacheEntry object is cancelled.
                            if (p != null && p.getEntry() == entry) {
                                p.cancel();
                            }
                        }
                        return;
                    }
                }

                // Reached only when the entry is locked and not forced; an interrupt ends the
                // method without deleting.
                try {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[DBCache] wait for unlock in delete"); //$NON-NLS-1$
                    }
                    // wait a bit
                    Thread.sleep(300);
                } catch (InterruptedException exc) {
                    return;
                }
            }
        } catch (Throwable exc) {
            closeAndThrow(exc);
        }
    }

    // delete the report from the database.
    private void deleteEntry(Connection connection, int id) {
        // Deletes the CCCACHE row and then the CCDATA rows for the ID as separate statements; SQL
        // errors are printed, not thrown, so callers go on with the next ID. If the CCDATA delete
        // fails, the page rows stay and a later initialize removes them as orphans.
        try {
            PreparedStatement stmt = connection.prepareStatement("delete from CCCACHE where ID = ?"); //$NON-NLS-1$
            try {
                stmt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException exc) {
                // The driver may not support a query timeout.
            }
            PreparedStatement stmt2 = connection.prepareStatement("delete from CCDATA where ID = ?"); //$NON-NLS-1$
            try {
                stmt2.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException exc) {
                // The driver may not support a query timeout.
            }

            try {
                stmt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException exc) {
                // The driver may not support a query timeout.
            }
            try {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[DBCache] remove entry with ID " + id + " from cache"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

                try {
                    stmt.setInt(1, id);
                    stmt.execute();

                    stmt2.setInt(1, id);
                    stmt2.execute();
                } catch (SQLException exc) {
                    BaseUtils.printStackTrace(exc);
                }
            } finally {
                stmt.close();
                stmt2.close();
            }
        } catch (SQLException exc) {
            BaseUtils.printStackTrace(exc);
        }
    }

    // delete all entries from the cache that were given by the query.
    // The query return table should contain one column of integer report IDs,
    // which are the keys of the report entries to be deleted.

    private void deleteByQuery(Connection connection, String command) throws SQLException {
        // The query's first column must hold integer IDs. deleteEntry prints its own errors, so
        // only a failure of the query itself reaches the caller, which is what lets initialize
        // fall back to the next join syntax.
        ResultSet rs = null;
        Statement stmt = null;

        try {
            // using the given command to get all the orphan entries and put them in a ResultSet
            stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException exc) {
                // The driver may not support a query timeout.
            }
            rs = stmt.executeQuery(command);
            // collect all the keys of the orphan enties and delete them from CCDATA, CCCACHE tables
            while (rs.next()) {
                deleteEntry(connection, rs.getInt(1));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    void applyLockState(CacheEntry entry, boolean state) throws ReportException {
        // Writes 1 or 0 into ISLOCKED for the entry's ID on the shared connection; entry.locked is
        // not changed here, and a failure drops the connection.
        int value = (state ? TRUE : FALSE);
        try {
            Connection connection = getConnection();
            Statement stmt = connection.createStatement();
            try {
                stmt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException exc) {
                // The driver may not support a query timeout.
            }
            try {
                stmt.executeUpdate("update CCCACHE set ISLOCKED =" + value + " where ID = " + entry.id); //$NON-NLS-1$ //$NON-NLS-2$
            } finally {
                stmt.close();
            }
        } catch (Throwable exc) {
            closeAndThrow(exc);
        }
    }

    /**
     * Static, so one lock covers every instance, while nextId belongs to each instance.
     */
    private static final Object idLock = new Object();

    /**
     * Next ID to hand out; a multiple of 100, including the starting 0, means the current block is
     * used up.
     */
    private int nextId = 0;

    // Entry IDs are reserved from the database in blocks of 100
    // through the LAST_ID property.
    int allocateId() {
        // Example: a stored LAST_ID of 250 rounds up to 300, LAST_ID becomes 400, and the calls
        // return 300 through 399 before reserving again. A missing LAST_ID reads as -1, (-1 + 99)
        // / 100 * 100 is 0, so IDs start at 0 and LAST_ID becomes 100. Failures surface as a
        // RuntimeException carrying only the message.
        synchronized (idLock) {
            if (nextId % 100 == 0) {

                // We need to allocate more IDs from the database.
                try {
                    Connection connection = getConnection();
                    nextId = getIntProp(connection, "LAST_ID"); //$NON-NLS-1$
                    nextId = (nextId + 99) / 100 * 100;
                    setIntProp(connection, "LAST_ID", nextId + 100); //$NON-NLS-1$
                } catch (Exception exc) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(exc);
                    }

                    throw new RuntimeException(exc.getMessage());
                }
            }

            return nextId++;
        }
    }

    /**
     * Subquery fallback: deletes CCDATA rows whose ID is not in CCCACHE, then CCCACHE rows that
     * have no CCDATA row at all.
     */
    private void deleteOrphans(Connection conn) throws SQLException {
        try {
            Statement stmt = conn.createStatement();
            try {
                stmt.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException exc) {
                // The driver may not support a query timeout.
            }
            stmt.executeUpdate("DELETE FROM CCDATA WHERE ID NOT IN ( SELECT ID FROM CCCACHE)"); //$NON-NLS-1$
            stmt.executeUpdate("DELETE FROM CCCACHE WHERE ID NOT IN (SELECT ID FROM CCDATA)"); //$NON-NLS-1$
        } finally {
            schemaStatement.close();
        }
    }

    /**
     * The {oj ...} escape lets the JDBC driver translate the outer join into its own syntax; the
     * left join finds page rows without a cache row and the right join finds cache rows without
     * pages.
     */
    private void removeOrphansAnsi(Connection conn) throws SQLException {
        // get the orphan entries with the JDBC escape for OUTER JOIN and delete the entries
        deleteByQuery(conn,
                "SELECT CCDATA.ID  FROM {oj CCDATA left  outer join CCCACHE on CCDATA.ID=CCCACHE.ID} WHERE CCCACHE.ID is null"); //$NON-NLS-1$
        deleteByQuery(conn,
                "SELECT CCCACHE.ID  FROM {oj CCDATA right outer join CCCACHE on CCDATA.ID=CCCACHE.ID} WHERE CCDATA.ID is null"); //$NON-NLS-1$
    }

    /**
     * Same two queries as removeOrphansAnsi, written as plain OUTER JOIN without the escape.
     */
    private void removeOrphansOuter(Connection conn) throws SQLException {
        // get the orphan entries with a plain OUTER JOIN and delete the entries
        deleteByQuery(conn,
                "SELECT CCDATA.ID   FROM CCDATA left  outer join CCCACHE on CCDATA.ID=CCCACHE.ID WHERE CCCACHE.ID is null"); //$NON-NLS-1$
        deleteByQuery(conn,
                "SELECT CCCACHE.ID  FROM CCDATA right outer join CCCACHE on CCDATA.ID=CCCACHE.ID WHERE CCDATA.ID  is null"); //$NON-NLS-1$
    }

    /**
     * (+) marks the side that may be missing, so each query keeps the rows that found no partner.
     */
    private void removeOrphansOracle(Connection conn) throws SQLException {
        // get the orphan entries with Oracle type of OUTER JOIN operations delete the entries
        deleteByQuery(conn,
                "SELECT CCDATA.ID  FROM CCDATA, CCCACHE WHERE CCDATA.ID=CCCACHE.ID(+) AND CCCACHE.ID is null"); //$NON-NLS-1$
        deleteByQuery(conn,
                "SELECT CCCACHE.ID FROM CCDATA, CCCACHE WHERE CCDATA.ID(+)=CCCACHE.ID AND CCDATA.ID is null"); //$NON-NLS-1$
    }

    @Override
    protected void finalize() {
        // Closes the shared connection when the cache object is finalized; close errors are
        // ignored.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException exc) {
                // No cleanup possible.
            }
        }
    }

    @Override
    public void setSchedule(ReportCacheKey key, boolean scheduled) throws ReportException {
        // An unknown key throws ReportException with code 2010. Otherwise the entry's schedule
        // becomes 2 or 0, and when the writer is a DbWriter the change is written through
        // updateSchedule; an SQL error drops the connection.
        if (!exists(key)) {
            throw new ReportException("[DBCache] The report can not be found in the Cache. report " + key.getReport(), //$NON-NLS-1$
                    2010);
        }
        CacheEntry e = getEntry(key);
        e.schedule = scheduled ? 2 : 0;

        if (writer instanceof DbWriter) {
            DbWriter w = (DbWriter) writer;

            try {
                w.updateSchedule(e);
            } catch (SQLException exc) {
                closeAndThrow(exc);
            }
        }
    }

    @Override
    void deleteReportQuietly(CacheEntry entry) {
        // Errors are swallowed and shown only in debug mode.
        try {
            removeEntry(entry, false);
        } catch (ReportException exc) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(exc);
            }
        }
    }

    @Override
    boolean isValid() {
        // Calls initialize each time, which returns at once after a success; once a call fails,
        // valid stays false even if a later call succeeds.
        try {
            initialize();
        } catch (Exception e) {
            valid = false; // oh, we could not initialize.
            BaseUtils.printStackTrace(e);
        }
        return valid;
    }

    @Override
    public void resetCacheTimeout(ReportCacheKey key) {
        // Uses the same path as a read access, so the database write happens only when
        // markAccessed finds the entry old enough.
        markAccessed(key);
    }

    /**
     * Replaces the statement that updates the time stamp of an entry.
     *
     * @param statement the statement to use for touch statement.
     */
    void setTouchStatement(PreparedStatement statement) {
        // getConnection overwrites this statement again whenever it reopens the connection.
        touchStatement = statement;
    }

}
