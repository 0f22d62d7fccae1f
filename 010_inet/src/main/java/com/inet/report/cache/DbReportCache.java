/*
 * Stores report cache entries in a relational database: CCCACHE holds one row per entry (key
 * parts, state, size, lock flag and the ZEIT timestamp), CCDATA holds the page rows for an entry
 * ID, and CCPROPS holds name/value settings. init must succeed before lookups; it picks column
 * types from driver metadata, creates missing tables, wipes rows from another major.minor version,
 * purges expired and orphaned rows and starts the background threads. getConnection reconnects
 * lazily and re-prepares the shared statements that findEntry, loadAllEntries and updateTimestamp
 * use. Deletes go through deleteEntryById, which removes an ID from both tables, and non-system
 * deletes are serialized on the static lock while pendingDeletes is above zero.
 */
package com.inet.report.cache;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.RenderEngine;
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
 * This cache class use a relational database  as cache storage. In new setups it initializes the 
 * database and thereby creates the tables CCCACHE, CCPROPS, CCDATA  
 * 
 */
class DbReportCache extends CacheBase {

    /**
     * Written as CACHE_SIZE (100 * 1000000 = 100000000) only when init creates a new CCPROPS
     * table; nothing else in this class reads it.
     */
    private int maxCacheSize = 100 * 1000000;

    // serializes deletes on the CCCACHE table
    final static Object lock = new Object();

    // The cache database connection
    private Connection connection;

    /**
     * valid turns false only in isValid after init fails and is never set back to true;
     * initialized is set only at the very end of a fully successful init.
     */
    private boolean valid = true, initialized;

    /**
     * Created by init for the table probes and CREATE TABLE calls; deleteOrphanRows also closes it
     * in its finally block.
     */
    private Statement statement;

    /**
     * deleteReport waits on lock while this counter is above zero; nothing in this class changes
     * it.
     */
    static int pendingDeletes;

    /**
     * This and the next three statements are prepared together by getConnection and replaced on
     * each reconnect, so they always belong to the current connection.
     */
    private PreparedStatement updateTimeStatement;

    private PreparedStatement selectEntryStatement;

    /**
     * Counts an entry's CCDATA rows with PAGE > 0; negativePageCountStatement counts those with
     * PAGE < 0, and the two numbers are kept apart on the entry.
     */
    private PreparedStatement positivePageCountStatement;

    private PreparedStatement negativePageCountStatement;

    /**
     * Initializes the cache and creates a new connection to the cache database
     * @return Connection to the database
     * @throws ReportException
     */
    Connection connectAndInit() throws ReportException {
        // init runs first so the tables exist before the caller gets its own connection; that
        // connection is new and separate from the shared one.
        init();
        return createConnection();
    }

    /**
     * Creates a database connection
     * 
     * @return Database Connection 
     * @throws ReportException if the creation fails
     * @see DbReportCache#getConnection() 
     */
    Connection createConnection() throws ReportException {
        try {
            // With a configured driver class the driver is loaded and asked to connect directly,
            // passing user and password as properties; without one, DriverManager picks a
            // registered driver for the URL.
            if (CacheSettings.getDriverClass() != null) {
                Driver d = (Driver)LoaderUtils.classForName(CacheSettings.getDriverClass(), this).newInstance();

                Properties props = new Properties();
                props.put("user", CacheSettings.getUser());
                props.put("password", CacheSettings.getPassword());

                return d.connect(CacheSettings.getUrl(), props);
            } else {
                return DriverManager.getConnection(CacheSettings.getUrl(), CacheSettings.getUser(), CacheSettings.getPassword());
            }
        } catch (Throwable t) {
            // Any failure, including class loading or instantiation errors, becomes a CacheDBErr
            // report exception that carries the URL.
            throw ReportExceptionFactory.createReportExceptionWithCause(t, ErrorCode.CacheDBErr, new Object[] {
                    CacheSettings.getUrl()
            });
        }

    }

    /**
     * Get report cache database connection, reconnects if the current connection is closed or not in auto commit mode
     *
     * @return reconnected Database Connection
     * @throws ReportException
     */
    Connection getConnection() throws ReportException {

        // Lock-free fast path: an open connection in auto-commit mode is reused; any exception
        // while checking it is ignored and falls through to the synchronized rebuild.
        Connection con2 = connection;

        try {
            if (con2 != null && !con2.isClosed() && con2.getAutoCommit()) {
                return con2;
            }
        } catch (Throwable t) {
        }

        // Checked again under the lock so that only one thread replaces the connection when
        // several find it unusable at the same time.
        synchronized (this) {
            if (connection != null) {
                try {
                    if (!connection.isClosed() && connection.getAutoCommit()) {
                        return connection;
                    }
                } catch (Throwable t) {
                }
            }

            try {
                // con2 gets the new connection too, so the method returns the same object it
                // stored in the field.
                con2 = connection = createConnection();
                updateTimeStatement = connection.prepareStatement("update CCCACHE set ZEIT = ? where ID = ?");
                try {
                    // A driver that rejects the query timeout throws SQLException, which is
                    // ignored so the statement is still used without a timeout; the same pattern
                    // repeats for every statement in this class.
                    updateTimeStatement.setQueryTimeout(5000);
                } catch (SQLException t) {
                }

                // Rows are found by the integer hash and VGEN only; findEntry then compares the
                // full key because different keys can share a hash code.
                selectEntryStatement = connection
                        .prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE WHERE HASHCODE=? AND  VGEN=? ");
                try {
                    selectEntryStatement.setQueryTimeout(5000);
                } catch (SQLException t) {
                }

                positivePageCountStatement = connection.prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE > 0");
                try {
                    positivePageCountStatement.setQueryTimeout(5000);
                } catch (SQLException t) {
                }

                negativePageCountStatement = connection.prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE < 0");
                try {
                    negativePageCountStatement.setQueryTimeout(5000);
                } catch (SQLException t) {
                }
            } catch (Throwable t) {
                // Any failure while connecting or preparing drops the connection and throws, so
                // the next call starts over.
                handleConnectionError(t);
            }

        }
        return con2;
    }

    /**
     * Closes the connection after a database error and rethrows the error
     *
     * @param t Occured Database error
     * @throws ReportException always, wrapping the error
     */
    private void handleConnectionError(Throwable t) throws ReportException {
        // Of the prepared statements only updateTimeStatement is closed here; nulling connection
        // makes the next getConnection build everything again.
        if (connection != null) {

            if (updateTimeStatement != null) {
                try {
                    updateTimeStatement.close();
                } catch (Throwable t1) {
                } finally {
                    updateTimeStatement = null;
                }
            }

            try {
                connection.close();
            } catch (Throwable t2) {
            } finally {
                connection = null;
            }
        }
        // Always throws, so callers that invoke it inside a catch never continue past that call.
        throw ReportExceptionFactory.createReportExceptionWithCause(t);
    }

    /* Thread which removes expired report cache entries */
    class CacheTimeoutThread extends Thread {

        CacheTimeoutThread() {
            super("DBCacheTimeoutThread");
            setPriority(5);
        }

        @Override
        public void run() {
            LogID.setID("DBTime");

            // Each round first ages entries known to the in-memory side, then scans CCCACHE
            // directly; an exception is printed and the loop goes on with the next round.
            while (!isInterrupted()) {
                try {
                    try {
                        // Waits a tenth of the timeout per round, e.g. a 600000 ms timeout gives a
                        // 60000 ms pause; an interrupt during the sleep ends the thread.
                        Thread.sleep(CacheSettings.getTimeout() / 10);
                    } catch (InterruptedException e) {
                        return;
                    }

                    Connection con = getConnection();

                    // Deletes with systemcall false, so a locked entry makes deleteReport poll
                    // until it is unlocked, blocking this thread meanwhile.
                    Iterator<ReportCacheKey> it = keyIterator();
                    while (it.hasNext()) {
                        @SuppressWarnings("null")
                        ReportCacheKey key = it.next();

                        com.inet.report.cache.CacheEntry ce = getCachedEntry(key);
                        if (ce != null && ce.isOlderThan(CacheSettings.getTimeout())) {
                            if (BaseUtils.isDebug())
                                BaseUtils.debug("EngineCacheTimeout expired for " + key);
                            deleteReport(ce, false);
                        }
                    }

                    Statement s;
                    s = con.createStatement();
                    try {
                        s.setQueryTimeout(5000);
                    } catch (SQLException t) {
                    }

                    // The second pass also catches rows that have no matching in-memory entry, for
                    // example rows written by another process sharing the database.
                    ResultSet rs = s.executeQuery("Select ID, ZEIT from CCCACHE");

                    while (rs.next()) {
                        java.sql.Timestamp ts = rs.getTimestamp(2);
                        // A null or non-positive ZEIT is never expired; otherwise a row stamped at
                        // T with a 600000 ms timeout is removed once the clock passes T + 600000.
                        if (ts != null && ts.getTime() > 0 && ts.getTime() + CacheSettings.getTimeout() < System.currentTimeMillis()) {
                            // Cache entry is to old, delete 
                            deleteEntryById(con, rs.getInt(1));
                        }
                    }
                    rs.close();
                    s.close();
                } catch (Exception t) {
                    BaseUtils.printStackTrace(t);
                }
            }
        }
    }

    /**
     * Initializes the cache database. This methods creates the cache tables CCCACHE, CCPROPS, CCDATA if they are
     * not existing.<p>
     * The timeout setting is stored and all expired cache entries are removed.
     * 
     * @throws ReportException 
     */
    void init() throws ReportException {
        // Double-checked test of initialized so repeated calls after success return without taking
        // the monitor.
        if (initialized)
            return;

        synchronized (this) {
            if (initialized)
                return;
            try {
                // Stored as CC_VERSION; a stored value that differs, or is missing, empties both
                // data tables further down.
                String cacheVersion = Engine.getMajorVersion() + "." + Engine.getMinorVersion();
                Connection con = getConnection();

                if (BaseUtils.isDebug())
                    BaseUtils.debug("[DBCache] DATABSE_PRODUCT:  " + con.getMetaData().getDatabaseProductName());
                if (BaseUtils.isDebug())
                    BaseUtils.debug("[DBCache] DATABSE_VERSION:  " + con.getMetaData().getDatabaseProductVersion());

                statement = con.createStatement();
                try {
                    statement.setQueryTimeout(5000);
                } catch (SQLException t) {
                }

                String varChar = "VARCHAR";
                String intName = "INT";
                String volatileChar = "VARBINARY";
                String leftIndex = "DATA";
                String tinyIntName = "SMALLINT";
                String timeStamp = "TIMESTAMP";

                // Maps the SQL type names the driver reports to the logical names used when
                // building CREATE TABLE statements; the string defaults above are replaced after
                // the loop.
                ResultSet rs = con.getMetaData().getTypeInfo();

                HashMap<String, String> typeMap = new HashMap<String, String>();

                while (rs.next()) {
                    String typeName = rs.getString(1);
                    short dataType = rs.getShort(2);
                    // Per JDBC getTypeInfo, column 1 is TYPE_NAME, column 2 DATA_TYPE and column
                    // 12 AUTO_INCREMENT, so auto-increment types are never chosen for a column.
                    if (!rs.getBoolean(12) && typeName != null) {
                        switch (dataType) {
                            case Types.LONGVARBINARY:
                                typeMap.put("LONGVARBINARY", typeName);
                                break;
                            case Types.VARBINARY:
                                // A type literally named VARBINARY (any case) is kept once seen;
                                // until then each later VARBINARY row replaces the previous name,
                                // and the same rule applies to INT below.
                                if (!"VARBINARY".equalsIgnoreCase(typeMap.get("VARBINARY"))) {
                                    typeMap.put("VARBINARY", typeName);
                                }
                                break;

                            case Types.INTEGER:
                                if (!"INT".equalsIgnoreCase(typeMap.get("INT"))) {
                                    typeMap.put("INT", typeName);
                                }
                                break;

                            case 11: // type code without java.sql.Types constant, only used if named DATETIME

                                    if (typeName.toUpperCase().equals("DATETIME")) {
                                        typeMap.put("TIMESTAMP", typeName);
                                    }
                                break;
                            case Types.TIMESTAMP:
                                typeMap.put("TIMESTAMP", typeName);
                                break;
                                
                            case Types.TINYINT:
                                typeMap.put("TINYINT", typeName);
                                break;

                            case Types.SMALLINT:
                                typeMap.put("SMALLINT", typeName);
                                break;

                        }
                    }
                }
                rs.close();
                rs = null;
                // Fallbacks when the driver reports nothing: INT and VARCHAR use their own names,
                // while TINYINT falls back to the SMALLINT name and then to the INT name, e.g. a
                // driver with only SMALLINT gives ISFINISH, SCHEDULE and ISLOCKED that type.
                if (typeMap.get("INT") == null) {
                    typeMap.put("INT", "INT");
                }
                if (typeMap.get("TINYINT") == null) {
                    tinyIntName = typeMap.get("SMALLINT");
                    if (tinyIntName == null) {
                        tinyIntName = typeMap.get("INT");
                    }
                    typeMap.put("TINYINT", tinyIntName);
                }
                if (typeMap.get("VARCHAR") == null) {
                    typeMap.put("VARCHAR", "VARCHAR");
                }
                if (typeMap.get("LONGVARBINARY") == null) {
                    typeMap.put("LONGVARBINARY", "LONGVARBINARY");
                }
                if (typeMap.get("TIMESTAMP") == null) {
                    typeMap.put("TIMESTAMP", "TIMESTAMP");
                }

                varChar = typeMap.get("VARCHAR");
                intName = typeMap.get("INT");
                tinyIntName = typeMap.get("TINYINT");
                volatileChar = typeMap.get("VARBINARY");
                leftIndex = typeMap.get("LONGVARBINARY");
                timeStamp = typeMap.get("TIMESTAMP");

                // Chooses the type for the 510-byte REPORT and FORMAT columns; later branches
                // override earlier ones, so the VARCHAR(510) BYTE form wins even over the product
                // check.
                boolean forBitData = volatileChar.indexOf("BIT DATA") != -1;
                boolean isMySQL = con.getMetaData().getDatabaseProductName().toLowerCase().startsWith("mysql");
                boolean forByteData = volatileChar.indexOf("VARCHAR() BYTE") != -1;
                String varBinaryFor510v;
                // For a VARBINARY type named "VARBINARY" this yields "VARBINARY(510)".
                if (forBitData) {
                    varBinaryFor510v = "VARCHAR (510) FOR BIT DATA";
                } else {
                    // binary fields with a size of 510
                    varBinaryFor510v = typeMap.get("VARBINARY") + "(510)";
                }

                if (isMySQL) {
                    // MySQL uses blob types for the binary fields
                    varBinaryFor510v = "TINYBLOB";
                    leftIndex = "MEDIUMBLOB";
                }

                if (forByteData) {
                    // the binary type needs the "varchar() byte" qualifier to specify the length
                    varBinaryFor510v = "VARCHAR(510) BYTE";
                }

                try {
                    // The select with 1=0 returns no rows and only fails when the table is
                    // missing; that failure is the signal to create it, and a failed CREATE is
                    // only printed.
                    statement.execute("select * from CCCACHE where 1=0");
                } catch (SQLException t) {
                    try {
                        String createCccacheSQL = "CREATE TABLE CCCACHE (" +
                                "HASHCODE " + intName + " NOT NULL, " +
                                "REPORT " + varBinaryFor510v + " NOT NULL , " +
                                "ISFINISH " + tinyIntName + " NOT NULL , " +
                                "DATASIZE " + intName + " NOT NULL , " +
                                "VGEN " + intName + " NOT NULL , " +
                                "FORMAT " + varBinaryFor510v + ", " +
                                "SCHEDULE " + tinyIntName + " NOT NULL , " +
                                "PARAMETER " + leftIndex + " NOT NULL , " +
                                "ZEIT " + timeStamp + " , " +
                                "ID " + intName + " NOT NULL primary key, " +
                                "ISLOCKED " + tinyIntName + " NOT NULL)";

                        if (BaseUtils.isDebug())
                            BaseUtils.debug(createCccacheSQL);
                        statement.execute(createCccacheSQL);
                    } catch (SQLException t1) {
                        BaseUtils.printStackTrace(t1);
                    }
                }

                try {
                    statement.execute("select * from CCDATA where 1=0");
                } catch (SQLException t) {
                    try {
                        String createCcDataSQL = "CREATE TABLE CCDATA (" +
                                "ID " + intName + " NOT NULL, " +
                                "PAGE " + intName + " NOT NULL , " +
                                "DATA " + leftIndex + " " +
                                ")";

                        if (BaseUtils.isDebug())
                            BaseUtils.debug(createCcDataSQL);
                        statement.execute(createCcDataSQL);
                    } catch (SQLException t1) {
                        BaseUtils.printStackTrace(t1);
                    }
                }

                try {
                    statement.execute("select * from CCPROPS where 1=0");
                } catch (SQLException t) {
                    try {
                        // NAME holds up to 50 and PROPVALUE up to 255 characters of the chosen
                        // VARCHAR type.
                        String createCcPropsSQL = "CREATE TABLE CCPROPS (NAME " + varChar + "(50) NOT NULL , " + "PROPVALUE "
                                + varChar + "(255) NOT NULL )";
                        if (BaseUtils.isDebug())
                            BaseUtils.debug(createCcPropsSQL);
                        statement.execute(createCcPropsSQL);

                        // Seeding happens only when CCPROPS was just created; an existing table
                        // keeps its values apart from CC_VERSION and CACHE_LIVETIME, which are
                        // written below.
                        updateProperty(con, "CC_VERSION", cacheVersion);
                        setIntProperty(con, "CACHE_SIZE", maxCacheSize);
                        setIntProperty(con, "CACHE_LIVETIME", CacheSettings.getTimeout());
                        setIntProperty(con, "NEXT_ID", 0);
                    } catch (SQLException t1) {
                        BaseUtils.printStackTrace(t1);
                    }
                }

                // delete entries from old release
                if (!cacheVersion.equalsIgnoreCase(getProperty(con, "CC_VERSION"))) {
                    // Unlike the table probes, these deletes are not caught locally, so a failure
                    // here aborts init with CacheNotInit.
                    statement.execute("delete from CCCACHE");
                    statement.execute("delete from CCDATA");
                    updateProperty(con, "CC_VERSION", cacheVersion);
                }

                // The live time is rewritten on every successful init, so CCPROPS reflects the
                // current timeout setting.
                setLiveTime(con, CacheSettings.getTimeout());

                PreparedStatement pstmt;

                // With a timeout of zero or less, no rows are expired at start and the timeout
                // thread is not started.
                if (CacheSettings.getTimeout() > 0) {
                    if (CacheSettings.isSharedDatabase()) {
                        // On a shared database only rows with an old ZEIT are removed; otherwise
                        // rows with DATASIZE = 0 or an ISFINISH value other than 2 or 5 go as
                        // well.
                        pstmt = con.prepareStatement("select ID from CCCACHE where ZEIT < ?");
                    } else {
                        pstmt = con.prepareStatement("select ID from CCCACHE where (ZEIT < ?) OR DATASIZE = 0 OR ISFINISH NOT IN (2,5)");
                    }
                    try {
                        // The cutoff is now minus the timeout; e.g. with 600000 ms, rows last
                        // stamped more than ten minutes ago are selected.
                        pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - CacheSettings.getTimeout()));
                        ResultSet idRs = pstmt.executeQuery();
                        try {
                            while (idRs.next()) {
                                deleteEntryById(con, idRs.getInt(1));
                            }
                        } finally {
                            idRs.close();
                        }
                    } finally {
                        pstmt.close();
                    }

                }

                Statement statement = con.createStatement();

                // remove all locks from database on start
                if (!CacheSettings.isSharedDatabase()) {
                    statement.execute("update CCCACHE set ISLOCKED = 0");
                }
                // remove orphaned rows of CCCACHE and CCDATA, trying several join syntaxes until one works
                boolean failed = false;
                try {
                    // Each variant throws SQLException when the database rejects its join syntax,
                    // which moves on to the next one: JDBC escape outer joins, then (+) notation,
                    // then plain outer joins, then NOT IN subqueries.
                    cleanOrphansLeftAndRight(con);
                } catch (SQLException t) {
                    failed = true;
                }
                if (failed) {
                    failed = false;
                    try {
                        cleanOrphansOracle(con);
                    } catch (SQLException t) {
                        failed = true;
                    }
                }

                if (failed) {
                    failed = false;
                    try {
                        cleanOrphansOuterJoin(con);
                    } catch (SQLException t) {
                        failed = true;
                    }
                }

                if (failed) {
                    try {
                        deleteOrphanRows(con);
                    } catch (SQLException t) {
                    }
                }

                // timeoutThread is created only when none exists yet and runs as a daemon, so it
                // does not keep the JVM alive.
                if (CacheSettings.getTimeout() > 0) {
                    if (timeoutThread == null) {
                        // thread for the timeout
                        timeoutThread = new CacheTimeoutThread();
                        timeoutThread.setDaemon(true);
                        timeoutThread.start();
                    }
                }
                maintenanceThread = new CacheMaintenanceThread(this);
                maintenanceThread.start();
                maintenanceThread = new CacheMaintenanceThread(this);
                maintenanceThread.start();
                // Set last, so a failure in any earlier step leaves it false and the next call to
                // init repeats the whole setup.
                initialized = true;
            } catch (Exception t) {
                // Every exception, SQL or otherwise, is wrapped as CacheNotInit with a readable
                // message of the cause.
                throw ReportExceptionFactory.createReportExceptionWithCause(t, ErrorCode.CacheNotInit, new Object[] {
                        StringFunctions.getUserFriendlyErrorMessage(t)
                });
            }
        }
    }

    /**
     * Adds a new NAME/PROPVALUE row without checking for an existing one; updateProperty calls it
     * only when its update did not hit exactly one row.
     */
    private void insertProperty(Connection con, String n, String v) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO CCPROPS(NAME,PROPVALUE) VALUES (?,?)");
        try {
            pstmt.setQueryTimeout(5000);
        } catch (SQLException t) {
        }
        try {
            pstmt.setString(1, n);
            pstmt.setString(2, v);
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }

    }

    /**
     * Upsert: updates first and inserts when needed; an SQLException from the update is swallowed
     * and also leads to an insert.
     */
    private void updateProperty(Connection con, String n, String v) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("UPDATE CCPROPS SET PROPVALUE=? WHERE NAME=?");
        try {
            pstmt.setQueryTimeout(5000);
        } catch (SQLException t) {
        }
        boolean success = false;
        try {
            pstmt.setString(1, v);
            pstmt.setString(2, n);
            // Any count other than 1 counts as failure, e.g. 0 for a name not stored yet, which
            // then inserts the row.
            if (pstmt.executeUpdate() == 1) {
                success = true;
            }
        } catch (SQLException ex) {
        } finally {
            pstmt.close();
        }
        if (!success) {
            insertProperty(con, n, v);
        }
    }

    /**
     * Returns the value of the first matching row, or null when no row has that name.
     */
    private String getProperty(Connection con, String n) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("SELECT PROPVALUE FROM CCPROPS WHERE NAME=?");
        try {
            pstmt.setQueryTimeout(5000);
        } catch (SQLException t) {
        }

        try {
            pstmt.setString(1, n);

            ResultSet rs = pstmt.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    return null;
                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    /**
     * Returns -1 for a missing property; the stored text is trimmed before parsing, and
     * non-numeric text throws NumberFormatException rather than SQLException.
     */
    int getIntProperty(Connection con, String n) throws SQLException {
        String s = getProperty(con, n);
        s = (s == null ? null : s.trim());
        return s == null ? -1 : Integer.parseInt(s);
    }

    /**
     * Stores the decimal text of v through updateProperty, so a missing row is inserted.
     */
    void setIntProperty(Connection con, String n, int v) throws SQLException {
        updateProperty(con, n, String.valueOf(v));
    }

    /**
     * Writes the entry's last access time to ZEIT only when the entry is older than a twentieth of
     * the timeout, e.g. 30000 ms for a 600000 ms timeout, which limits the number of updates.
     */
    @Override
    void updateTimestamp(ReportCacheKey key) {
        try {
            com.inet.report.cache.CacheEntry entry = getCachedEntry(key);
            if (entry.isOlderThan(CacheSettings.getTimeout() / 20)) {
                Timestamp time = new Timestamp(entry.getLastAccess());
                // The statement is shared between threads, so setting its parameters and executing
                // must happen under one monitor.
                synchronized (updateTimeStatement) {
                    updateTimeStatement.setTimestamp(1, time);
                    updateTimeStatement.setInt(2, entry.id);
                    updateTimeStatement.execute();
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Builds the key and, holding the object returned by acquireLock, starts an engine only when
     * no entry exists, so concurrent requests for one key start at most one engine.
     */
    @Override
    public ReportCacheKey getKey(Properties p, PropertiesChecker pc, EngineFactory engineFactory, Object user) throws ReportException {

        final ReportCacheKey key = createKey(p, pc, engineFactory, user);

        Object c = ReportCacheKey.acquireLock(key);

        try {
            synchronized (c) {

                if (exists(key)) {
                    if (BaseUtils.isDebug())
                        BaseUtils.debug("[DBCache] GetKey: Found Key in store");

                    return key;
                }

                if (BaseUtils.isDebug())
                    BaseUtils.debug("[DBCache] GetKey: Start Engine");

                startEngine(key, p, pc, engineFactory, user);

                if (BaseUtils.isDebug())
                    BaseUtils.debug("[DBCache] GetKey: Engine started");
            }
        } finally {
            // Released in finally so an exception from exists or startEngine does not leave the
            // key locked.
            ReportCacheKey.releaseLock(key);
        }
        return key;
    }

    /**
     * Database errors are routed through handleConnectionError, which closes the connection and
     * throws a ReportException.
     */
    private void setLiveTime(Connection con, int liveTime) throws ReportException {
        try {
            setIntProperty(con, "CACHE_LIVETIME", liveTime);
        } catch (Throwable t) {
            handleConnectionError(t);
        }
    }

    /**
     * Goes by the entry returned by getCachedEntry; it does not query CCCACHE itself.
     */
    @Override
    public boolean exists(ReportCacheKey key) {
        return getCachedEntry(key) != null;
    }

    /**
     * Deletes every unlocked row whose REPORT bytes equal the name encoded by
     * CacheRegistry.stringToBytes; locked rows stay, and errors are only printed.
     */
    @Override
    void deleteByReportName(String report) {
        try {
            Connection con = getConnection();
            
            PreparedStatement findEntryStatement = con.prepareStatement("SELECT ID FROM CCCACHE WHERE ISLOCKED = 0 and REPORT = ?");
        
            try {
                findEntryStatement.setQueryTimeout(5000);
            } catch (SQLException t) {
            }
            
            findEntryStatement.setBytes(1, CacheRegistry.stringToBytes(report));
            ResultSet rs = findEntryStatement.executeQuery();
            while (rs.next()) {
                deleteEntryById(con, rs.getInt(1));
            }
            rs.close();
        } catch (Exception t) {
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Reads every CCCACHE row, adds its page counts, registers each entry through putEntry and
     * returns them all; the shared count statements come from the getConnection call at the start.
     */
    CacheEntry[] loadAllEntries() throws ReportException {
        ObjectList<CacheEntry> entries = new ObjectList<CacheEntry>();

        ResultSet rs = null;
        PreparedStatement pstmt = null;
        Object l = null;
        try {
            Connection con = getConnection();
            pstmt = con.prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE");
            try {
                pstmt.setQueryTimeout(5000);
            } catch (SQLException t) {
            }

            rs = pstmt.executeQuery();

            while (rs.next()) {
                String report = CacheRegistry.bytesToString(rs.getBytes(1));
                byte[] fmForm = rs.getBytes(2);

                String format = CacheRegistry.bytesToString(fmForm);
                String hashCode = CacheRegistry.bytesToString(rs.getBytes(3));
                // Compared by reference with CacheMaintenanceThread.EMPTY, so the format becomes
                // an empty string only when the driver returned that same array object.
                if (fmForm == CacheMaintenanceThread.EMPTY) {
                    format = "";
                }
                long vGen = rs.getLong(9);

                int id = rs.getInt(4);
                java.sql.Timestamp timestamp = rs.getTimestamp(5);
                int state = rs.getInt(6);
                // Column 7 (SCHEDULE) is read but its value is not used.
                rs.getInt(7);
                int size = rs.getInt(8);
                boolean locked = rs.getInt(10) == 1;

                positivePageCountStatement.setInt(1, id);
                ResultSet prs = positivePageCountStatement.executeQuery();
                
                int positivePageCount = 0;
                if(prs.next()){
                    positivePageCount = prs.getInt(1);
                }
                
                negativePageCountStatement.setInt(1, id);
                ResultSet nrs = negativePageCountStatement.executeQuery();
                
                int negativePageCount = 0;
                if(nrs.next()){
                    negativePageCount = nrs.getInt(1);
                }
                ReportCacheKey key = new ReportCacheKey(report, hashCode, format, vGen);
                CacheEntry entry = new CacheEntry(key);

                entry.id = id;
                // A stored lock counts only when the row's timestamp is later than getStartTime(),
                // so a lock stamped before that start time is treated as released.
                entry.locked = locked && getStartTime() < timestamp.getTime();
                entry.setState(state);
                entry.positivePageCount = positivePageCount;
                entry.negativePageCount = negativePageCount;
                entry.stored = true;
                entry.dataSize = size;
                entry.setLastAccess(timestamp.getTime());
                // Each loaded entry replaces whatever putEntry held under the same key.
                putEntry(key, entry);

                entries.addElement(entry);
            }
        } catch (Throwable t) {
            // handleConnectionError always throws, so this method reports failure by exception and
            // not by returning null.
            handleConnectionError(t);
            return null;
        } finally {

            try {
                rs.close();
            } catch (Throwable t2) {
            }
            try {
                pstmt.close();
            } catch (Throwable t2) {
            }
        }
        CacheEntry[] entriesArray = new CacheEntry[entries.size()];
        entries.toArray(entriesArray);
        return entriesArray;
    }
    /**
     * Holds one CCCACHE row as read by findEntry, together with its positive and negative page
     * counts.
     */
    class EntryRecord {
        
        boolean locked;

        int id, dataSize, positivePageCount, negativePageCount, state;
        
        long vgen;
        
        long time;
        
        String report, format, parameter;
        
        
    }

    /**
     * Uses the shared prepared statements without calling getConnection, so getConnection must
     * have run on the current connection first; returns null when no row matches the full key.
     */
    EntryRecord findEntry(ReportCacheKey key) throws ReportException {
        String reportName, formatString, parameterString;

        ResultSet rs2 = null;
        ResultSet rs = null;
        
        try {
            // VGEN is bound as an int, so a VGEN value outside the int range is truncated before
            // the comparison.
            selectEntryStatement.setInt(2, (int)key.getVGen());
            selectEntryStatement.setInt(1, key.hashCode());

            rs2 = selectEntryStatement.executeQuery();

            while (rs2.next()) {
                reportName = CacheRegistry.bytesToString(rs2.getBytes(1));
                byte[] formatBytes = rs2.getBytes(2);
                formatString = CacheRegistry.bytesToString(formatBytes);
                parameterString = CacheRegistry.bytesToString(rs2.getBytes(3));
                if (formatBytes == CacheMaintenanceThread.EMPTY) {
                    formatString = "";
                }

                rs2.getInt(7);
                long vgen2 = rs2.getLong(9);

                // Rows sharing the hash code and VGEN are checked one by one; the first full match
                // of report, format, parameter and VGEN is returned.
                if (key.matches(reportName, formatString, parameterString, vgen2)) {

                    EntryRecord entry = new EntryRecord();
                    entry.report=reportName;
                    entry.format=formatString;
                    entry.parameter=parameterString;
                    
                    entry.id = rs2.getInt(4);
                    // ZEIT is nullable in the table; a null here raises an exception, which goes
                    // through handleConnectionError and throws.
                    entry.time = rs2.getTimestamp(5).getTime();
                    entry.state = rs2.getInt(6);
                    entry.dataSize = rs2.getInt(8);
                    entry.vgen = vgen2;
                    entry.locked = rs2.getInt(10) == 1;

                    positivePageCountStatement.setInt(1, entry.id);
                    rs = positivePageCountStatement.executeQuery();
                    
                    if(rs.next()){
                        entry.positivePageCount = rs.getInt(1);
                    }
                    
                    negativePageCountStatement.setInt(1, entry.id);
                    rs = negativePageCountStatement.executeQuery();
                    if(rs.next()){
                        entry.negativePageCount = rs.getInt(1);
                    }
                
                    return  entry;
                }
            }
            
        } catch (Throwable t) {
            handleConnectionError(t);
            return null;
        } finally {

            try {
                if(rs != null)
                    rs.close();
                else if(rs2 != null)
                    rs2.close();
            } catch (Throwable t2) {
            }
        }
        return null;
    }

    /**
     * Merges keys from keyIterator with the rows in CCCACHE and returns each distinct key once,
     * in-memory keys first and then keys found only in the database.
     */
    @Override
    public ReportCacheKey[] getReports() throws ReportException {

        ObjectList<ReportCacheKey> keys = new ObjectList<ReportCacheKey>();
        Iterator<ReportCacheKey> keysEnum = keyIterator();
        while (keysEnum.hasNext()) {
            keys.addElement(keysEnum.next());
        }
        // loadAllEntries has already stored each database entry through putEntry, so
        // getCachedEntry in the inner loop sees those entries.
        CacheEntry[] entries = loadAllEntries();
        for (int entriesIDX = 0; entriesIDX < entries.length; entriesIDX++) {
            CacheEntry entry = entries[entriesIDX];
            ReportCacheKey key = entry.getKey();
            boolean add = true;
            for (int i = 0; i < keys.size(); i++) {
                CacheEntry entryLocal = getCachedEntry(keys.getObjectAt(i));
                boolean e = keys.elementAt(i).equals(entries[entriesIDX].getKey());
                if (e) {
                    add = false;
                    // When a key exists on both sides, the database entry replaces the local one
                    // if it was created at the same time or later, e.g. created 2000 against 1500
                    // replaces it, 1000 against 1500 does not.
                    if (entry.getCreated() >= entryLocal.getCreated()) {
                        putEntry(key, entry);
                    }
                    break;
                }
            }
            if (add) {
                keys.addElement(key);
            }
        }
        ReportCacheKey[] keyArray = new ReportCacheKey[keys.size()];
        for (int i = 0; i < keyArray.length; i++) {
            keyArray[i] = keys.elementAt(i);
        }
        return keyArray;
    }

    /**
     * With systemcall true the rows are deleted by ID right away, ignoring the lock; otherwise the
     * method waits for the entry to be unlocked, stops its engine and deletes only if the database
     * row is not locked either.
     */
    @Override
    void deleteReport(com.inet.report.cache.CacheEntry entry, boolean systemcall) throws ReportException {
        try {
            Connection con = getConnection();
            while (true) {
                // entry.locked is read again on every pass, so the loop ends only once the flag is
                // cleared or the thread is interrupted while sleeping.
                if (systemcall || !entry.locked) {
                    if (!systemcall) {
                        // The running engine is stopped and given one second before its rows are
                        // removed.
                        RenderEngine engine = entry.getEngine();
                        if (engine != null) {
                            engine.stop("DBCache.deleteReport");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException t1) {
                            }
                        }
                    }
                    ReportCacheKey key = entry.getKey();

                    if (systemcall) {
                        deleteEntryById(con, entry.id);
                        return;
                    } else {
                        // Holding the static lock, the delete waits in one-second steps while
                        // pendingDeletes is above zero; wait releases the monitor meanwhile.
                        synchronized (lock) {
                            while (pendingDeletes > 0) {
                                lock.wait(1000);
                            }
                            deleteByKey(key);
                            Statement s = con.createStatement();
                            try {
                                s.setQueryTimeout(5000);
                            } catch (SQLException t) {
                            }

                            // The ISLOCKED value in the database is checked again because another
                            // process may have locked the row; if it is 1, the rows stay and the
                            // method returns.
                            ResultSet rs = s.executeQuery("SELECT ISLOCKED FROM CCCACHE WHERE ID= " + entry.id);
                            if (rs.next() && rs.getInt(1) == 1) {
                                rs.close();
                                return;
                            } else {
                                s.close();
                                deleteEntryById(con, entry.id);
                                // After the rows are gone, the key leaves keyTracker and every
                                // handle listener whose entry is this exact object is told of the
                                // deletion.
                                CacheRegistry.keyTracker.remove(key);
                                for (int i = 0; i < CacheRegistry.handles.size(); i++) {
                                    CacheHandle.CacheHandleListener listener = CacheRegistry.handles.get(i).getListener();
                                    if (listener != null) {
                                        if (listener.getEntry() == entry) {
                                            listener.entryDeleted();
                                        }
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
                // entry is locked so wait till it is unlocked
                try {
                    if (BaseUtils.isDebug())
                        BaseUtils.debug("[DBCache] wait for unlock in delete");
                    // Polls every 300 ms for the unlock; an interrupt ends the wait without
                    // deleting anything.
                    Thread.sleep(300);
                } catch (InterruptedException t) {
                    return;
                }
            }
        } catch (Throwable t) {
            handleConnectionError(t);
        }
        return;
    }

    /**
     * Removes the CCCACHE row and then every CCDATA row with the same ID; SQL errors are printed
     * and never thrown, so callers continue with the next ID.
     */
    private void deleteEntryById(Connection con, int id) {
        try {
            PreparedStatement pstmt = con.prepareStatement("delete from CCCACHE where ID = ?");
            try {
                pstmt.setQueryTimeout(5000);
            } catch (SQLException t) {
            }
            PreparedStatement pstmt2 = con.prepareStatement("delete from CCDATA where ID = ?");
            try {
                pstmt2.setQueryTimeout(5000);
            } catch (SQLException t) {
            }
            try {
                pstmt.setQueryTimeout(5000);
            } catch (SQLException t) {
            }
            try {
                if (BaseUtils.isDebug())
                    BaseUtils.debug("[DBCache] remove entry with ID " + id + " from cache");
    
                // Both deletes share one try block, so if the CCCACHE delete fails, the CCDATA
                // rows for that ID are not deleted either.
                try {
                    pstmt.setInt(1, id);
                    pstmt.execute();
                    pstmt2.setInt(1, id);
                    pstmt2.execute();
                } catch (SQLException t) {
                    BaseUtils.printStackTrace(t);
                }
            } finally {
                pstmt.close();
                pstmt2.close();
            }
        } catch (SQLException t) {
            BaseUtils.printStackTrace(t);
        }
    }
    
    /**
     * Runs a query whose first column holds entry IDs and deletes each ID from both tables; an
     * error in the query itself is thrown, which lets init try the next join syntax.
     */
    private void deleteEntriesByQuery(Connection con, String query) throws SQLException {

        ResultSet rs = null;
        Statement s = null;
        
        try {
            s = con.createStatement();
            try {
                s.setQueryTimeout(5000);
            } catch (SQLException t) {
            }

            rs = s.executeQuery(query);
            while (rs.next()) {
                deleteEntryById(con, rs.getInt(1));
            }
        } finally {
            if(rs != null){
                rs.close();
            }
            if(s != null){
                s.close();
            }
        }

    }

    /**
     * Sets ISLOCKED to 1 or 0 for the entry's ID; the values are ints concatenated into the SQL,
     * and errors are rethrown through handleConnectionError.
     */
    @Override
    void setLocked(com.inet.report.cache.CacheEntry entry, boolean locked) throws ReportException {
        int statusVal = locked ? 1 : 0;
        try {
            Statement s = getConnection().createStatement();
            try {
                s.setQueryTimeout(5000);
            } catch (SQLException t) {
            }

            try {
                s.executeUpdate("update CCCACHE set ISLOCKED =" + statusVal + " where ID = " + entry.id);
            } finally {
                s.close();
            }

        } catch (Throwable t) {
            handleConnectionError(t);
        }
    }

    /**
     * Last resort of the orphan cleanup in init; it uses NOT IN subqueries and deletes rows
     * directly instead of going through deleteEntryById.
     */
    private void deleteOrphanRows(Connection con) throws SQLException {
        try {
            Statement s = con.createStatement();
            try {
                s.setQueryTimeout(5000);
            } catch (SQLException t) {
            }

            s.executeUpdate("DELETE FROM CCDATA WHERE ID NOT IN ( SELECT ID FROM CCCACHE)");
            // This runs after CCDATA is cleaned, so it removes the CCCACHE rows that have no page
            // rows at all.
            s.executeUpdate("DELETE FROM CCCACHE WHERE ID NOT IN (SELECT ID FROM CCDATA)");
        } finally {
            statement.close();
        }
    }

    /**
     * Uses the JDBC {oj ...} outer join escape; the first query finds CCDATA IDs without a CCCACHE
     * row, the second finds CCCACHE IDs without any CCDATA row.
     */
    private void cleanOrphansLeftAndRight(Connection con) throws SQLException {
        deleteEntriesByQuery(con, "SELECT CCDATA.ID  FROM {oj CCDATA left  outer join CCCACHE on CCDATA.ID=CCCACHE.ID} WHERE CCCACHE.ID is null");
        deleteEntriesByQuery(con, "SELECT CCCACHE.ID  FROM {oj CCDATA right outer join CCCACHE on CCDATA.ID=CCCACHE.ID} WHERE CCDATA.ID is null");
    }

    /**
     * Same two orphan searches written as plain outer joins without the JDBC escape.
     */
    private void cleanOrphansOuterJoin(Connection con) throws SQLException {
        deleteEntriesByQuery(con, "SELECT CCDATA.ID   FROM CCDATA left  outer join CCCACHE on CCDATA.ID=CCCACHE.ID WHERE CCCACHE.ID is null");
        deleteEntriesByQuery(con, "SELECT CCCACHE.ID  FROM CCDATA right outer join CCCACHE on CCDATA.ID=CCCACHE.ID WHERE CCDATA.ID  is null");
    }

    /**
     * Same two orphan searches written with the (+) outer join notation, where the marked side may
     * be missing.
     */
    private void cleanOrphansOracle(Connection con) throws SQLException {
        deleteEntriesByQuery(con, "SELECT CCDATA.ID  FROM CCDATA, CCCACHE WHERE CCDATA.ID=CCCACHE.ID(+) AND CCCACHE.ID is null");
        deleteEntriesByQuery(con, "SELECT CCCACHE.ID FROM CCDATA, CCCACHE WHERE CCDATA.ID(+)=CCCACHE.ID AND CCDATA.ID is null");
    }

    /**
     * Closes the shared connection when this object is garbage collected; close errors are
     * ignored.
     */
    @Override
    protected void finalize() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e1) {
            }
        }
    }

    /**
     * Reports whether init has succeeded; after one failure the result stays false even if a later
     * init call succeeds.
     */
    @Override
    boolean isValid() {
        try {
            init();
        } catch (Exception t) {
            valid = false;
            BaseUtils.printStackTrace(t);
        }
        return valid;
    }

    /**
     * Shares the updateTimestamp threshold, so a recently accessed entry does not get its ZEIT
     * rewritten.
     */
    @Override
    public void resetCacheTimeout(ReportCacheKey key) {
        updateTimestamp(key);
    }
}
