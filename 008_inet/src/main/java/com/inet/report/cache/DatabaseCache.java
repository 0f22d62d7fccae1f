/*
 * Keeps rendered report cache entries in a relational database reached over JDBC. Table CCCACHE
 * holds one metadata row per entry, CCDATA holds page data keyed by entry ID and page number, and
 * CCPROPS holds name/value settings, while the in-memory entry map comes from the base class.
 * initializeSchema runs once per instance: it opens the shared connection, creates missing tables
 * with column types chosen from the driver's type metadata, wipes the tables when the stored
 * engine version differs, purges expired and orphaned rows, starts a daemon expiry thread and
 * installs a CacheWriter. One shared connection and its prepared statements serve most queries;
 * handleFailure drops that connection after an error and getSharedConnection rebuilds it on the
 * next call. Non-forced deletes wait for the entry's lock flag and for the static deleteLock and
 * pendingOperations pair, then remove rows from both tables and cancel buffered writes.
 */
package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Connection state is per instance, while deleteLock, pendingOperations and idLock are static and
 * so shared by every instance in the JVM.
 */
class DatabaseCache extends AbstractReportCache {
    /**
     * These are the values written to the ISLOCKED column; rows read back are compared against
     * LOCKED, so any stored value other than 1 counts as unlocked.
     */
    static int LOCKED = 1;
    static int UNLOCKED = 0;

    /**
     * The connection for the DB
     */
    private Connection                connection;

    /** the max size for the cache content */
    private int                       cacheSize               = 100000000;
    /**
     * Prepared Statement, to update the access time of an entry in the cache
     */
    private PreparedStatement         touchStatement;

    /**
     * Prepared Statement, to make a checkup at the cache
     */
    private PreparedStatement         queryStatement;

    /**
     * Prepared Statement, to get the pagecount from a cacheEntry
     */
    private PreparedStatement         pageCountStatement;

    /**
     * Counts CCDATA rows with a negative PAGE for one ID; like the other prepared statements it is
     * created together with the shared connection and replaced whenever that connection is
     * rebuilt.
     */
    private PreparedStatement         negativePageCountStatement;

    /** Zugriffsregelung auf Datenbank paralell an und Löschen */
    static final Object               deleteLock              = new Object();

    /** Anzahl der laufenden Datenbankoperationen */
    static int                        pendingOperations       = 0;

    /**
     * true may the encoder work normal, false have the plugin make problems.
     */
    private boolean                   available               = true;

    /**
     * Is set to true once initializeSchema has completed.
     */
    private boolean                   initialized             = false;

    /**
     *
     * gets a NEW connection that is connected to the DB, and initialize the
     * schema if necessary.
     *
     * @return the new Connection
     * @throws ReportException
     *             if the DB could not initialize.
     */
    Connection getConnection() throws ReportException {
        // Schema setup runs on the shared connection before this separate connection is opened;
        // once setup has succeeded, the initialized flag makes the call return at once.
        initializeSchema();
        return createConnection();
    }

    /**
     *
     * @return a new connection
     * @throws ReportException
     */
    Connection createConnection() throws ReportException {

        // With a configured driver class, that driver is instantiated and asked directly,
        // bypassing DriverManager registration; otherwise DriverManager picks a driver for the
        // URL. Any failure, including class loading, becomes a ReportException under the key
        // CacheDBErr that names the URL.
        try {
            if (CacheConfig.getDbDriverClass() != null) {
                Driver d = (Driver)BaseUtils.loadClass(CacheConfig.getDbDriverClass()).newInstance();
                Properties props = new Properties();
                props.put("user", CacheConfig.getDbUsername());
                props.put("password", CacheConfig.getDbPassword());
                Connection connection = d.connect(CacheConfig.getDbUrl(), props);
                return connection;
            } else {
                Connection connection = DriverManager.getConnection(CacheConfig.getDbUrl(),
                        CacheConfig.getDbUsername(), CacheConfig.getDbPassword());
                return connection;
            }
        } catch (Throwable ex) {

            throw EngineReportExceptionFactory.createReportExceptionCause(null, "CacheDBErr", CacheConfig.getDbUrl(), ex);
        }
    }

    /**
     *
     * returns the shared connection that is connected to the db and creates
     * it if necessary.
     *
     * @return the connection
     * @throws ReportException
     *             if the connection could not be created.
     */
    Connection getSharedConnection() throws ReportException {
        // The first check runs without a lock on a local copy, so a live auto-commit connection is
        // returned without synchronizing; an exception from isClosed or getAutoCommit just falls
        // through to rebuilding.
        Connection ret = connection;
        if (ret != null) {
            try {
                if (!ret.isClosed()) {
                    if (ret.getAutoCommit()) {
                        return ret;
                    }
                }
            } catch (Throwable t) {
            }
        }
        // The same test repeats inside the lock because another thread may have rebuilt the
        // connection while this one waited. A connection that is closed or has auto-commit turned
        // off is replaced rather than reused.
        synchronized (this) {
            if (connection != null) {
                try {
                    if (!connection.isClosed()) {
                        if (connection.getAutoCommit()) {
                            return connection;
                        }
                    }
                } catch (Throwable t) {
                }
            }
            try {
                // The connection and all four prepared statements are assigned together here;
                // updateAccessTime, getTableInformation and loadAllEntries use these fields
                // without checking them again.
                connection = createConnection();
                // ZEIT holds the last access time, which both the expiry thread and
                // initializeSchema compare against the cache timeout.
                touchStatement = connection.prepareStatement("update CCCACHE set ZEIT = ? where ID = ?");
                try {
                    // JDBC reads setQueryTimeout in seconds, so 5 * 1000 asks for 5000 seconds; a
                    // driver that rejects timeouts throws SQLException, which is ignored so the
                    // statement still runs without one.
                    touchStatement.setQueryTimeout(5 * 1000);
                } catch (SQLException e) {
                }
                // Rows are found by HASHCODE and VGEN only; several reports can share a hash, so
                // callers must still compare report, format and parameters of each row.
                queryStatement = connection
                        .prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE WHERE HASHCODE=? AND  VGEN=? ");
                try {
                    queryStatement.setQueryTimeout(5 * 1000);
                } catch (SQLException e) {
                }
                // PAGE > 0 and PAGE < 0 are counted separately, so rows with PAGE 0 fall into
                // neither count.
                pageCountStatement = connection.prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE > 0");
                try {
                    pageCountStatement.setQueryTimeout(5 * 1000);
                } catch (SQLException e1) {
                }
                negativePageCountStatement = connection
                        .prepareStatement("SELECT count(*) FROM CCDATA WHERE ID=? AND PAGE < 0");
                try {
                    negativePageCountStatement.setQueryTimeout(5 * 1000);
                } catch (SQLException e1) {
                }
                return connection;
            } catch (Throwable ex) {
                // handleFailure closes and nulls the connection and then always throws, so the
                // return after it is not reached and the next call starts from a fresh connection.
                handleFailure(ex);
                return connection;
            }
        }
    }

    /**
     * Clears the shared connection state after an error so that getSharedConnection builds a new
     * one, then throws the cause wrapped by the engine exception factory. Errors while closing are
     * ignored, so the caller sees the original failure.
     */
    private void handleFailure(Throwable ex) throws ReportException {
        if (connection != null) {
            if (touchStatement != null) {
                try {
                    touchStatement.close();
                } catch (Throwable t) {
                    // nothing
                } finally {
                    touchStatement = null;
                }
            }
            try {
                connection.close();
            } catch (Throwable t) {
                // nothing;
            } finally {
                connection = null;
            }
        }
        throw EngineReportExceptionFactory.createWrapException(null, ex);
    }

    /**
     * removes entries from the cache and database that are older then the
     * configured max cache live time
     */
    class TimeoutThread extends Thread {

        /**
         * Runs at normal priority; initializeSchema marks it as a daemon before starting it, so it
         * does not keep the JVM alive.
         */
        TimeoutThread() {
            super("DBCacheTimeoutThread");
            this.setPriority(Thread.NORM_PRIORITY);
        }

        /**
         * Each round sleeps a tenth of the cache timeout, e.g. 60000 ms for a 600000 ms timeout,
         * then purges memory entries and then database rows. An interrupt during the sleep ends
         * the thread; any other exception is logged and the loop goes on with the next round.
         */
        @Override
        public void run() {
            while (!this.isInterrupted()) {
                try {
                    try {
                        Thread.sleep(CacheConfig.getEngineCacheTimeout() / 10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The shared connection is fetched again every round, so a connection dropped
                    // by handleFailure elsewhere is rebuilt here.
                    Connection c = getSharedConnection();

                    /* delete entries that are expired in the memory cache */
                    Iterator it = entryKeys();
                    while (it.hasNext()) {
                        final ReportCacheKey key = (ReportCacheKey)it.next();
                        CacheEntry entry = getEntry(key);
                        // Only background entries (schedule 2) that are expired and whose
                        // getEntryState is 0 are removed from memory here; deleteEntry runs
                        // without force, so it waits while the entry is locked.
                        if (entry != null //
                                && entry.isExpired(CacheConfig.getEngineCacheTimeout())
                                && (entry.getSchedule() == 2)
                                && (getEntryState(key) == 0)) {
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug((Object)("EngineCacheTimeout expired for " + key));
                            }
                            deleteEntry(entry, false);
                        }
                    }

                    /* find and delete outdated entries from the database */
                    PreparedStatement del = c.prepareStatement("delete from CCCACHE where ID = ?");
                    try {
                        del.setQueryTimeout(5 * 1000);
                    } catch (SQLException e) {
                    }
                    PreparedStatement datadelete = c.prepareStatement("delete from CCDATA where ID = ?");
                    try {
                        datadelete.setQueryTimeout(5 * 1000);
                    } catch (SQLException e) {
                    }
                    Statement s = c.createStatement();
                    try {
                        s.setQueryTimeout(5 * 1000);
                    } catch (SQLException e) {
                    }
                    // Database rows are checked separately and only for schedule 0. A row is
                    // outdated when ZEIT plus the timeout lies before now, e.g. ZEIT 1000 ms with
                    // a 600000 ms timeout is purged once the clock passes 601000 ms; rows with a
                    // null or non-positive ZEIT are kept.
                    ResultSet rs = s.executeQuery("Select ID, ZEIT from CCCACHE where SCHEDULE = 0");
                    while (rs.next()) {
                        Timestamp ts = rs.getTimestamp(2);

                        boolean deleteTheData = false;
                        if (ts != null && ts.getTime() > 0) {
                            if (ts.getTime() + CacheConfig.getEngineCacheTimeout() < System.currentTimeMillis()) {
                                deleteTheData = true;
                            }
                        }

                        if (deleteTheData) {
                            // The metadata row is deleted before the page rows, and both deletes
                            // use the ID read from the current result row.
                            del.setInt(1, rs.getInt(1));
                            del.execute();
                            datadelete.setInt(1, rs.getInt(1));
                            datadelete.execute();
                        }
                    }
                    rs.close();
                    datadelete.close();
                    del.close();
                    s.close();
                } catch (Exception ex) {
                    BaseUtils.error(ex);
                }
            }
        }
    }

    /**
     * Double-checked on the initialized flag: the unsynchronized read skips the lock after
     * success, and the second check inside the lock stops two threads from both running setup.
     * initialized is set only at the very end, so a failed attempt is retried on the next call.
     */
    void initializeSchema() throws ReportException {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            try {
                // Major and minor version joined by a dot, e.g. "9.1"; it is stored as CC_VERSION
                // and compared below to decide whether the cache must be emptied.
                String engineVersion = Engine.getMajorVersion() + "." + Engine.getMinorVersion();

                Connection c = getSharedConnection();

                // just for information
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object)("[DBCache] DATABSE_PRODUCT:  " + c.getMetaData().getDatabaseProductName()));
                }
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object)("[DBCache] DATABSE_VERSION:  " + c.getMetaData().getDatabaseProductVersion()));
                }

                // sharedStatement is a field, so the table probes and DDL below all go through it.
                sharedStatement = c.createStatement();
                try {
                    sharedStatement.setQueryTimeout(5 * 1000);
                } catch (SQLException e) {
                }

                // The driver's type list is mapped from logical names (INT, TINYINT, SMALLINT,
                // LONGVARBINARY, VARBINARY, TIMESTAMP) to the names this database uses in DDL;
                // column 1 is the type name and column 2 the java.sql.Types code.
                ResultSet rs = c.getMetaData().getTypeInfo();
                HashMap typeToSQLDataType = new HashMap();
                while (rs.next()) {
                    String tn = rs.getString(1);
                    short st = rs.getShort(2);
                    {
                        if (rs.getBoolean(12))
                            continue; // => unsigned not valid
                        if (tn == null)
                            continue;
                    }
                    switch (st) {

                        case (java.sql.Types.INTEGER):
                            // Once a type named exactly INT (in any case) has been recorded it
                            // stays; until then each later INTEGER type overwrites the earlier
                            // one. E.g. "INTEGER" then "INT" gives INT, and "INT" then "MEDIUMINT"
                            // keeps INT.
                            if (!"INT".equalsIgnoreCase((String)typeToSQLDataType.get("INT"))) {
                                typeToSQLDataType.put("INT", tn);
                            }
                            break;
                        case (java.sql.Types.TINYINT):
                            typeToSQLDataType.put("TINYINT", tn);
                            break;
                        case (java.sql.Types.SMALLINT):
                            typeToSQLDataType.put("SMALLINT", tn);
                            break;
                        case (java.sql.Types.LONGVARBINARY):
                            typeToSQLDataType.put("LONGVARBINARY", tn);
                            break;
                        case (java.sql.Types.VARBINARY):
                            // Same rule for VARBINARY: a type literally named VARBINARY wins over
                            // other names that report the VARBINARY code.
                            if (!"VARBINARY".equalsIgnoreCase((String)typeToSQLDataType.get("VARBINARY"))) {
                                typeToSQLDataType.put("VARBINARY", tn);
                            }
                            break;
                        case (java.sql.Types.TIMESTAMP):
                            typeToSQLDataType.put("TIMESTAMP", tn);
                            break;
                        case 11:
                            // For this code only a type named DATETIME is taken, and it replaces
                            // any TIMESTAMP name recorded before it.
                            if (tn.toUpperCase().equals("DATETIME")) {
                                typeToSQLDataType.put("TIMESTAMP", tn);
                            }
                            break;
                        default:
                            break;
                    }
                }
                rs.close();
                // Logical names the driver did not report fall back to standard SQL names. TINYINT
                // falls back first to the SMALLINT name and then to the INT name, e.g. a driver
                // with SMALLINT but no TINYINT gets SMALLINT columns for the flag fields.
                if (typeToSQLDataType.get("INT") == null) {
                    typeToSQLDataType.put("INT", "INT");
                }
                if (typeToSQLDataType.get("TINYINT") == null) {
                    String tmp = (String)typeToSQLDataType.get("SMALLINT");
                    if (tmp == null)
                        tmp = (String)typeToSQLDataType.get("INT");
                    typeToSQLDataType.put("TINYINT", tmp);
                }
                if (typeToSQLDataType.get("VARCHAR") == null) {
                    typeToSQLDataType.put("VARCHAR", "VARCHAR");
                }
                if (typeToSQLDataType.get("LONGVARBINARY") == null) {
                    typeToSQLDataType.put("LONGVARBINARY", "LONGVARBINARY");
                }
                if (typeToSQLDataType.get("TIMESTAMP") == null) {
                    typeToSQLDataType.put("TIMESTAMP", "TIMESTAMP");
                }
                if (typeToSQLDataType.get("VARBINARY") == null) {
                    typeToSQLDataType.put("VARBINARY", "VARBINARY");
                }
                final boolean isBitData = ((String)typeToSQLDataType.get("VARBINARY")).indexOf("BIT DATA") != -1;
                boolean isMysql = c.getMetaData().getDatabaseProductName().toLowerCase().startsWith("mysql");
                boolean isPointBASE = ((String)typeToSQLDataType.get("VARBINARY")).indexOf("VARCHAR() BYTE") != -1;

                // sizeBinData is the column type for REPORT and FORMAT: by default the VARBINARY
                // name with length 510, e.g. "VARBINARY(510)"; a name containing BIT DATA gives
                // "VARCHAR (510) FOR BIT DATA", and a product name starting with mysql gives
                // TINYBLOB plus MEDIUMBLOB for page data. The isPointBASE check runs last and so
                // overrides the other choices.
                String sizeBinData = isBitData ? "VARCHAR (510) FOR BIT DATA" : ((String)typeToSQLDataType
                        .get("VARBINARY"))
                        + "(510)";
                if (isMysql) {
                    sizeBinData = "TINYBLOB"; //there must be used the existing fixed size of VARBINARY. but Mysql did not have
                    typeToSQLDataType.put("LONGVARBINARY", "MEDIUMBLOB");
                }
                if (isPointBASE) {
                    sizeBinData = "VARCHAR(510) BYTE";
                }
                //if table CCCACHE does not exists, create new.
                try {
                    // A select with an always-false condition returns no rows and fails only when
                    // the table is missing, so its SQLException is the signal to create the table.
                    // A failing CREATE is logged rather than thrown, and later statements on that
                    // table then fail instead.
                    sharedStatement.execute("select * from CCCACHE where 1=0");
                } catch (SQLException e) {
                    try {
                        // ID is the primary key that CCDATA.ID refers to; ISFINISH, SCHEDULE and
                        // ISLOCKED hold small codes such as 2 or LOCKED/UNLOCKED, and only FORMAT
                        // and ZEIT may be null.
                        String ddl = "CREATE TABLE CCCACHE (HASHCODE " + typeToSQLDataType.get("INT") + " NOT NULL, "
                                + "REPORT " + sizeBinData + " NOT NULL , "
                                + "ISFINISH " + typeToSQLDataType.get("TINYINT") + " NOT NULL , "
                                + "DATASIZE " + typeToSQLDataType.get("INT") + " NOT NULL , "
                                + "VGEN " + typeToSQLDataType.get("INT") + " NOT NULL , "
                                + "FORMAT " + sizeBinData + ", "
                                + "SCHEDULE " + typeToSQLDataType.get("TINYINT") + " NOT NULL , "
                                + "PARAMETER " + typeToSQLDataType.get("LONGVARBINARY") + " NOT NULL , "
                                + "ZEIT " + typeToSQLDataType.get("TIMESTAMP") + " , "
                                + "ID " + typeToSQLDataType.get("INT") + " NOT NULL primary key, "
                                + "ISLOCKED " + typeToSQLDataType.get("TINYINT") + " NOT NULL)";
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug((Object)ddl);
                        }
                        sharedStatement.execute(ddl);
                    } catch (SQLException sqle) {
                        BaseUtils.error(sqle);
                    }
                }
                //if table CCDATA does not exists, create new.
                try {
                    sharedStatement.execute("select * from CCDATA where 1=0");
                } catch (SQLException e) {
                    try {
                        // CCDATA has no key; one entry spans many rows, one per PAGE value, with
                        // positive and negative PAGE numbers counted separately by the page count
                        // statements.
                        String ddl = "CREATE TABLE CCDATA (ID " + typeToSQLDataType.get("INT") + " NOT NULL, "
                                + "PAGE " + typeToSQLDataType.get("INT") + " NOT NULL , "
                                + "DATA " + typeToSQLDataType.get("LONGVARBINARY") + " )";
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug((Object)ddl);
                        }
                        sharedStatement.execute(ddl);
                    } catch (SQLException sqle) {
                        BaseUtils.error(sqle);
                    }
                }
                //if table CCPROPS does not exists, create new.
                try {
                    sharedStatement.execute("select * from CCPROPS where 1=0");
                } catch (SQLException e) {
                    try {
                        // CCPROPS is seeded only when it is created here, so an existing table
                        // keeps its values. Each seed goes through updateProperty, whose update
                        // matches no row in the new table and so inserts one.
                        String ddl = "CREATE TABLE CCPROPS (NAME " + typeToSQLDataType.get("VARCHAR")
                                + "(50) NOT NULL , PROPVALUE " + typeToSQLDataType.get("VARCHAR") + "(255) NOT NULL )";
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug((Object)ddl);
                        }
                        sharedStatement.execute(ddl);
                        updateProperty(c, "CC_VERSION", engineVersion);
                        setIntProperty(c, "CACHE_SIZE", cacheSize);
                        setIntProperty(c, "CACHE_LIVETIME", CacheConfig.getEngineCacheTimeout());
                        setIntProperty(c, "NEXT_ID", 0);
                    } catch (SQLException sqle) {
                        BaseUtils.error(sqle);
                    }
                }

                // if the engine version has changed, the complete cache must be deleted
                if (!engineVersion.equalsIgnoreCase(getProperty(c, "CC_VERSION"))) {
                    sharedStatement.execute("delete from CCCACHE");
                    sharedStatement.execute("delete from CCDATA");
                    updateProperty(c, "CC_VERSION", engineVersion);
                }
                // store the configured cache live time
                setCacheLiveTime(c, CacheConfig.getEngineCacheTimeout());
                // With a zero or negative timeout, nothing is purged here and no expiry thread is
                // started below.
                if (CacheConfig.getEngineCacheTimeout() > 0) {
                    PreparedStatement psi;
                    // With caching enabled, stale rows other than background ones are purged; with
                    // it disabled, stale background rows are purged along with rows that have no
                    // data or are not finished (ISFINISH other than 2). Stale means ZEIT before
                    // now minus the timeout, e.g. now 900000 ms and timeout 600000 ms give a
                    // cut-off of 300000 ms.
                    if (CacheConfig.isEnabled()) {
                        psi = c.prepareStatement("select ID from CCCACHE where SCHEDULE <> 2 and ZEIT < ?");
                    } else {
                        psi = c.prepareStatement("select ID from CCCACHE where (SCHEDULE = 2 and ZEIT < ?) OR DATASIZE = 0 OR ISFINISH<>2");
                    }
                    try {
                        psi.setTimestamp(1, new Timestamp(System.currentTimeMillis() - CacheConfig.getEngineCacheTimeout()));
                        final ResultSet rs2 = psi.executeQuery();
                        try {
                            final Statement statement = c.createStatement();
                            try {
                                statement.setQueryTimeout(5 * 1000);
                            } catch (SQLException e1) {
                            }
                            try {
                                while (rs2.next()) {
                                    final int id = rs2.getInt(1);
                                    if (BaseUtils.isDebug()) {
                                        BaseUtils.debug((Object)("[DBCache] remove entry with ID " + id + " from cache"));
                                    }
                                    try {
                                        // Each delete has its own catch, so a failing CCCACHE
                                        // delete still lets the CCDATA delete and the remaining
                                        // rows go ahead.
                                        statement.execute("delete from CCCACHE where ID = " + id);
                                    } catch (SQLException e) {
                                        BaseUtils.error(e);
                                    }
                                    try {
                                        statement.execute("delete from CCDATA where ID = " + id);
                                    } catch (SQLException e) {
                                        BaseUtils.error(e);
                                    }
                                }
                            } finally {
                                statement.close();
                            }
                        } finally {
                            rs2.close();
                        }
                    } finally {
                        psi.close();
                    }
                }
                final Statement statement = c.createStatement();

                // With caching disabled, ISLOCKED is reset to UNLOCKED on every row.
                if (!CacheConfig.isEnabled()) {
                    statement.execute("update CCCACHE set ISLOCKED = " + UNLOCKED);
                }
                // try the SQL dialects one after another until one succeeds
                boolean removeFailed = false;
                // The order is the JDBC {oj} escape syntax, then (+) joins, then plain outer
                // joins, then NOT IN subqueries; each is tried only if the previous one threw
                // SQLException, and a failure of the last one is ignored.
                try {
                    removeOrphanRowsOj(c);
                    removeFailed = false;
                } catch (SQLException e) {
                    removeFailed = true;
                }
                if (removeFailed) {
                    removeFailed = false;
                    try {
                        removeOrphanRowsOracle(c);
                        removeFailed = false;
                    } catch (SQLException e1) {
                        removeFailed = true;
                    }
                }
                if (removeFailed) {
                    removeFailed = false;
                    try {
                        removeOrphanRowsLeftJoin(c);
                        removeFailed = false;
                    } catch (SQLException e2) {
                        removeFailed = true;
                    }
                }
                if (removeFailed) {
                    removeFailed = false;
                    try {
                        removeDanglingRows(c);
                    } catch (SQLException e1) {
                        removeFailed = true;
                    }
                }
                // The null check limits each instance to one expiry thread.
                if ((CacheConfig.getEngineCacheTimeout() > 0) && (timeoutThread == null)) {
                    timeoutThread = new TimeoutThread();
                    timeoutThread.setDaemon(true);
                    timeoutThread.start();
                }
                // The writer is created only after the schema exists, and initialized is set last,
                // so any failure above leaves the instance uninitialized.
                store = new CacheWriter(this);
                store = new CacheWriter(this);
                initialized = true;
            } catch (Exception ex) {
                // Every exception during setup that was not caught above, SQL errors included, is
                // reported as a ReportException with this message and the original cause.
                throw EngineReportExceptionFactory.createReportExceptionCause(null, "cache could not initialize", ex);
            }
        }
    }

    /**
     * Adds a CCPROPS row without looking for an existing one; it is reached through updateProperty
     * when the update did not change exactly one row.
     */
    private void insertProperty(Connection c, String name, String value) throws SQLException {
        PreparedStatement ps = c.prepareStatement("INSERT INTO CCPROPS(NAME,PROPVALUE) VALUES (?,?)");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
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
     * Works as an upsert: the update runs first, and if it changes any count of rows other than
     * one or throws, the pair is inserted instead. E.g. for NEXT_ID on a fresh CCPROPS the update
     * counts 0 rows, so an insert follows; an error in that insert reaches the caller.
     */
    private void updateProperty(Connection c, String name, String value) throws SQLException {
        PreparedStatement ps = c.prepareStatement("UPDATE CCPROPS SET PROPVALUE=? WHERE NAME=?");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
        }
        boolean success = false;
        try {
            ps.setString(1, value);
            ps.setString(2, name);
            int cnt = ps.executeUpdate();
            if (cnt == 1) {
                success = true;
            }
        } catch (SQLException sqle) {
            success = false;
        } finally {
            ps.close();
        }
        if (!success) {
            insertProperty(c, name, value);
        }
    }

    /**
     * Returns PROPVALUE of the first matching row, or null when the name is absent; the statement
     * and the result set are closed in finally blocks even on errors.
     */
    private String getProperty(Connection c, String name) throws SQLException {
        PreparedStatement ps = c.prepareStatement("SELECT PROPVALUE FROM CCPROPS WHERE NAME=?");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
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
            return null;
        } finally {
            ps.close();
        }
    }

    /**
     * A missing property reads as -1; surrounding blanks are trimmed, and a non-numeric value
     * throws NumberFormatException from Integer.parseInt.
     */
    private int getIntProperty(Connection c, String name) throws SQLException {
        String str = getProperty(c, name);
        if (str != null)
            str = str.trim();
        return str == null ? -1 : Integer.parseInt(str);
    }

    /**
     * Integers are stored as decimal text, e.g. 100 becomes "100", because PROPVALUE is a VARCHAR
     * column.
     */
    private void setIntProperty(Connection c, String name, int value) throws SQLException {
        updateProperty(c, name, String.valueOf(value));
    }

    /**
     * Makes the given entry to last accessed.
     *
     * @param key
     *            the key for the report
     */
    @Override
    void updateAccessTime(ReportCacheKey key) {
        // The database write happens only when entry.isExpired is true for a twentieth of the
        // timeout, e.g. 30000 ms of a 600000 ms timeout, and then stores the entry's access time
        // in ZEIT. Every error is swallowed, including the NullPointerException from a key with no
        // memory entry, so callers never see a failure.
        try {
            CacheEntry entry = getEntry(key);
            if (entry.isExpired(CacheConfig.getEngineCacheTimeout() / 20)) {
                final Timestamp timeStamp = new Timestamp(entry.getAccessTime());
                // touchStatement is one shared prepared statement, so binding its parameters and
                // executing it are guarded together, keeping threads from mixing each other's
                // values.
                synchronized (touchStatement) {
                    touchStatement.setTimestamp(1, timeStamp);
                    touchStatement.setInt(2, entry.id);
                    touchStatement.execute();
                }
            }
        } catch (Throwable ex) {
            // nothing

        }
    }

    /**
     * Returns a cache key for the given report name and parameters. If the key
     * does non exists in the cache, it's added to.
     *
     * @param key
     *            a propertie with the report-name
     * @param pcheck
     *            the PropertiesChecker
     * @return the key for this report name
     */
    @Override
    public synchronized ReportCacheKey getKey(Properties key, PropertiesChecker pcheck, Object parent)
            throws ReportException {
        // The method is synchronized, so the existence check and startEngine run as one step per
        // instance; a key already in memory is returned without starting anything.
        ReportCacheKey result = createKey(key, pcheck, parent);
        if (exists(result)) {
            return result;
        }

        startEngine(result, key, pcheck, parent);
        return result;
    }

    /**
     * Both lock and unlock go through setLocked, which changes the in-memory flag and the ISLOCKED
     * column and throws KeyNotFoundException for keys not held in memory.
     */
    @Override
    public void lock(ReportCacheKey reportKey) throws KeyNotFoundException, ReportException {
        setLocked(reportKey, true);
    }

    @Override
    public void unlock(ReportCacheKey reportKey) throws KeyNotFoundException, ReportException {
        setLocked(reportKey, false);
    }

    /**
     * CacheConfig is updated before the database write, so it holds the new value even when that
     * write fails; such a failure closes the shared connection and throws.
     */
    void setCacheLiveTime(Connection connection, int live) throws ReportException {
        CacheConfig.setEngineCacheTimeout(live);
        try {
            setIntProperty(connection, "CACHE_LIVETIME", live);
        } catch (Throwable t) {
            handleFailure(t);
        }
    }

    /**
     * Created in initializeSchema on the shared connection and used there for table probes and
     * DDL.
     */
    Statement sharedStatement = null;

    /**
     * looks vor a report in the cache
     *
     * @param reportKey
     *            the key of the report
     * @return true if a cache key for this report is found. false otherwise
     */
    @Override
    public boolean exists(ReportCacheKey reportKey) {
        // Only the in-memory map is consulted; rows present in CCCACHE but not loaded into memory
        // are not found.
        CacheEntry entry = getEntry(reportKey);
        return entry != null;
    }

    /**
     * Removes all entries for the given Report from the database that have
     * schedule 0 and are not locked.
     *
     * @param report
     *            the Report that should be delete
     */
    @Override
    void removeReport(String report) {
        // Every unlocked schedule-0 row for the report is removed from both tables by ID. Errors
        // are logged rather than thrown, and memory entries are left untouched.
        try {
            Connection c = getSharedConnection();
            PreparedStatement ps = c.prepareStatement("SELECT ID FROM CCCACHE WHERE ISLOCKED = " + UNLOCKED
                    + " AND SCHEDULE = " + 0 + " and REPORT = ?");
            try {
                ps.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            // REPORT is stored as bytes, so the name is converted with CacheWriter2.stringToBytes
            // before binding.
            ps.setBytes(1, CacheWriter2.stringToBytes(report));
            PreparedStatement deleteInCache = c.prepareStatement("DELETE FROM CCCACHE WHERE ID = ?");
            try {
                deleteInCache.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            PreparedStatement deleteInData = c.prepareStatement("DELETE FROM CCDATA WHERE ID = ?");
            try {
                deleteInData.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                final int id = rs.getInt(1);

                deleteInCache.setInt(1, id);
                deleteInData.setInt(1, id);
                deleteInCache.execute();
                deleteInData.execute();
            }
            rs.close();
        } catch (Exception ex) {
            BaseUtils.error(ex);
        }
    }

    /**
     * This method is reads all cache entries from the database.
     *
     * @return a new array with the read CacheEntry-Objects
     * @throws ReportException
     *             if a error occurs
     */
    CacheEntry[] loadAllEntries() throws ReportException {
        // Reads every CCCACHE row, counts its positive and negative CCDATA pages, builds a
        // CacheEntry, puts it into the memory map and collects it into the array. An error goes
        // through handleFailure, which throws, so a partial array is never returned.
        ObjectList list = new ObjectList();
        ResultSet byteResult = null;
        PreparedStatement st = null;
        try {
            Connection c = getSharedConnection();

            st = c
                    .prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM CCCACHE");
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }

            // first get the id, the page content.
            byteResult = st.executeQuery();
            while (byteResult.next()) {
                final String report = CacheWriter2.bytesToString(byteResult.getBytes(1));
                final byte[] formatbytes = byteResult.getBytes(2);
                String format = CacheWriter2.bytesToString(formatbytes);
                final String paramString = CacheWriter2.bytesToString(byteResult.getBytes(3));
                if (formatbytes == CacheWriter.EMPTY_BYTES) {
                    format = "";
                }
                final long vGen = byteResult.getLong(9);
                final int id = byteResult.getInt(4);
                final java.sql.Timestamp sqlTime = byteResult.getTimestamp(5);
                int isFinished = byteResult.getInt(6);
                int schedule = byteResult.getInt(7);
                int dataSize = byteResult.getInt(8);
                final boolean locked = byteResult.getInt(10) == LOCKED;

                // Get the Pagecount of the report.
                pageCountStatement.setInt(1, id);
                // Both count statements belong to the shared connection; each count result is
                // closed before the statement is run again for the next row.
                final ResultSet rs = pageCountStatement.executeQuery();
                int pageCount = 0;
                if (rs.next()) {
                    pageCount = rs.getInt(1);
                }
                rs.close();

                //Negative pages?
                negativePageCountStatement.setInt(1, id);
                final ResultSet rs2 = negativePageCountStatement.executeQuery();
                int negativePageCount = 0;
                if (rs2.next()) {
                    negativePageCount = rs2.getInt(1);
                }
                rs2.close();
                //updates CacheEntry content
                ReportCacheKey cacheKey = new ReportCacheKey(report, paramString, format, vGen);
                CacheEntry cacheEntry = new CacheEntry(cacheKey);
                cacheEntry.id = id;
                cacheEntry.locked = locked;
                cacheEntry.setFinishState(isFinished);
                cacheEntry.pageCount = pageCount;
                cacheEntry.negativePageCount = negativePageCount;
                cacheEntry.finished = true;
                cacheEntry.dataSize = dataSize;
                cacheEntry.schedule = schedule;
                cacheEntry.setModifiedTime(sqlTime.getTime());
                // entries cached in the background get a derived key
                if (cacheEntry.schedule == 2) {
                    cacheKey = cacheKey.create(true);
                    cacheEntry.setKey(cacheKey);
                }
                putEntry(cacheKey, cacheEntry);
                list.addElement(cacheEntry);
            }
        } catch (Throwable ex) {
            handleFailure(ex);
        } finally {
            try {
                byteResult.close();
            } catch (Throwable t) {
            }
            try {
                st.close();
            } catch (Throwable t) {
            }
        }
        CacheEntry[] ret = new CacheEntry[list.size()];
        list.toArray(ret);
        return ret;
    }

    /** The row information of a cache entry from CCCACHE and CCDATA */
    class TableCacheInformation {

        /**
         * TRUE if the cache is locked
         */
        boolean locked;

        /**
         * The cache id
         */
        int id;

        /**
         * The Data size of the cache
         */
        int dataSize;

        /**
         * count of pages.
         */
        int pageCount;

        /**
         * count of pages with a negative page number.
         */
        int negativePageCount;

        /**
         * the finish state of the generation, 2 if it is done
         */
        int finishState;

        /**
         * the schedule of the entry, 2 if the report is cached in the background
         */
        int schedule;

        /**
         * the VGEN value of the entry
         */
        long vGen;

        /**
         * the time stored with the entry
         */
        long time;

        /**
         * report name
         */
        String report;

        /**
         * report format
         */
        String format;

        /**
         * report parameters
         */
        String parameters;
    }

    /**
     * gets all information from CCCACHE and count rows in CCDATA
     *
     * @param key
     *            the cache key
     * @return table cache information or null
     * @throws ReportException
     */
    TableCacheInformation getTableInformation(ReportCacheKey key) throws ReportException {
        // Looks up one entry by the key's hash code and VGEN through the shared queryStatement;
        // VGEN is narrowed to int for the query, and the full long value is compared again for
        // each row.
        ResultSet byteResult = null;
        try {
            queryStatement.setInt(2, (int)key.getVGen());
            queryStatement.setInt(1, key.hashCode());
            byteResult = queryStatement.executeQuery();
            // Rows with the same hash can belong to other reports, so each is checked with
            // key.matches on report, format, parameters and schedule, plus VGEN; the first match
            // is returned and a miss yields null.
            while (byteResult.next()) {
                final String report = CacheWriter2.bytesToString(byteResult.getBytes(1));
                final byte[] formatbytes = byteResult.getBytes(2);
                String format = CacheWriter2.bytesToString(formatbytes);
                final String paramString = CacheWriter2.bytesToString(byteResult.getBytes(3));
                if (formatbytes == CacheWriter.EMPTY_BYTES) {
                    format = "";
                }
                final int schedule = byteResult.getInt(7);
                final long vGen = byteResult.getLong(9);
                if (key.matches(report, format, paramString, schedule) && (vGen == key.getVGen())) {
                    //fill cache File information to tableCacheInformation object
                    TableCacheInformation ret = new TableCacheInformation();
                    ret.report = report;
                    ret.format = format;
                    ret.parameters = paramString;
                    ret.id = byteResult.getInt(4);

                    ret.time = byteResult.getTimestamp(5).getTime();
                    ret.finishState = byteResult.getInt(6);
                    ret.schedule = schedule;
                    ret.dataSize = byteResult.getInt(8);
                    ret.vGen = vGen;
                    ret.locked = byteResult.getInt(10) == LOCKED;
                    // Get the Pages count of the report.
                    pageCountStatement.setInt(1, ret.id);
                    byteResult = pageCountStatement.executeQuery();
                    if (byteResult.next()) {
                        ret.pageCount = byteResult.getInt(1);
                    }
                    //Get the count of the negative pages
                    negativePageCountStatement.setInt(1, ret.id);
                    byteResult = negativePageCountStatement.executeQuery();
                    if (byteResult.next()) {
                        ret.negativePageCount = byteResult.getInt(1);
                    }
                    return ret;
                }
            }
        } catch (Throwable ex) {
            // Errors close the shared connection through handleFailure and reach the caller as a
            // ReportException.
            handleFailure(ex);
        } finally {
            try {
                if (byteResult != null) {
                    byteResult.close();
                }
            } catch (Throwable t) {
            }
        }
        return null;
    }

    /**
     * Returns all Report-Keys in the DatabaseCache, including all reportkey
     * form memory.
     *
     * @return all report-keys.
     */
    @Override
    public ReportCacheKey[] getReports() throws ReportException {

        // Starts with every key from the memory map, then merges in the keys of all database rows
        // from loadAllEntries, which has already put each loaded row into the memory map.
        ObjectList list = new ObjectList();
        Iterator it = entryKeys();
        while (it.hasNext()) {
            list.addElement(it.next());
        }

        CacheEntry[] loadedEntries = loadAllEntries();
        for (int i = 0; i < loadedEntries.length; i++) {
            CacheEntry loadedEntry = loadedEntries[i];
            ReportCacheKey key = loadedEntry.getKey();
            boolean isInList = false;

            // Linear search over the merged list, so the merge costs about memory size times row
            // count comparisons. A key found in both keeps the loaded entry when its modified time
            // is equal or newer, e.g. 2000 ms from the database against 1500 ms in memory; keys
            // found only in the database are appended.
            for (int itPos = 0; itPos < list.size(); itPos++) {
                CacheEntry equalEntry = (CacheEntry)getEntry((ReportCacheKey)list.getObjectAt(itPos));
                if (list.elementAt(itPos).equals(loadedEntries[i].getKey())) {
                    isInList = true;

                    if (loadedEntry.getModifiedTime() >= equalEntry.getModifiedTime()) {
                        putEntry(key, loadedEntry);
                    }
                    break;
                }
            }
            if (!isInList) {
                list.addElement(key);
            }
        }
        ReportCacheKey[] ret = new ReportCacheKey[list.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (ReportCacheKey)list.elementAt(i);
        }

        return ret;
    }

    /**
     * deletes the data and the meta data of the entry in memory and in the DB.
     *
     * @param entry
     *            the CacheEntry that should deleted
     * @param force
     *            ignores the lock and deletes the entry from the database
     *            directly.
     * @throws ReportException
     *             if an error occurs
     */
    @Override
    void deleteEntry(CacheEntry entry, boolean force) throws ReportException {
        // Force mode deletes the rows in both tables by ID at once and returns, without waiting
        // for locks, stopping the engine or removing the memory entry. Normal mode waits for the
        // lock, stops any running engine, waits for pending operations, checks the lock again in
        // the database, and only then deletes the rows, the memory entry and the pending writes.
        try {
            Connection conn = getSharedConnection();

            //entry could be locked by another Thread, so wait until it is
            //not locked.
            while (force == false && entry.locked) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
            }
            //stop the engine
            if (!force) {
                Engine e = entry.getEngine();
                if (e != null) {
                    e.stop("DBCache.deleteReport");
                    /* give the engine time to stop */
                    try {
                        // An interrupt during this pause is ignored and the deletion goes on.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                }
            }

            final ReportCacheKey key = entry.getKey();

            if (force) {
                Statement st = conn.createStatement();
                try {
                    st.setQueryTimeout(5 * 1000);
                } catch (SQLException e) {
                }
                // In force mode a failing delete ends the call silently.
                try {
                    st.executeUpdate("delete from CCCACHE where ID = " + entry.id);
                    st.executeUpdate("delete from CCDATA where ID = " + entry.id);
                    st.close();
                } catch (SQLException sqle) {
                    return;
                } finally {
                    st.close();
                }
                return;
            }

            // Holding deleteLock while waiting keeps other non-forced deletes out; wait(1000)
            // releases the monitor and rechecks pendingOperations at least once a second, even
            // without a notify.
            synchronized (deleteLock) {
                while (pendingOperations > 0) {
                    deleteLock.wait(1000);
                }

                Statement st = conn.createStatement();
                try {
                    st.setQueryTimeout(5 * 1000);
                } catch (SQLException e) {
                }
                //check again for lock, the entry could have changed during
                //waiting for the write operations on database
                ResultSet rs = st.executeQuery("SELECT ISLOCKED FROM CCCACHE WHERE ID= " + entry.id);
                // If the row is locked by now, nothing is deleted and the memory entry stays.
                if (rs.next()) {
                    if (rs.getInt(1) == LOCKED)
                        {
                            rs.close();
                            return;
                        }
                }

                // A failing CCCACHE delete aborts the rest through handleFailure, while a failing
                // CCDATA delete is only logged, so memory cleanup still happens.
                st.executeUpdate("DELETE from CCCACHE where ID = " + entry.id);
                try {
                    st.executeUpdate("DELETE from CCDATA where ID = " + entry.id);
                } catch (SQLException sqle) {
                    BaseUtils.error(sqle);
                }
                st.close();
                removeEntry(key);
                // Buffered writes queued for this key are cancelled, and so is any writer
                // currently handling this very entry object, compared by identity.
                CacheWriter2.buffer.cancelEntries(key);
                for (int i = 0; i < CacheWriter2.writers.size(); i++) {
                    CacheWriter2 cw = (CacheWriter2)CacheWriter2.writers.get(i);
                    WriteBuffer.BufferEntry writing = cw.getBufferEntry();
                    if (writing != null) {
                        if (writing.getCacheEntry() == entry) {
                            writing.cancel();
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            handleFailure(ex);
        }
    }

    /**
     * The memory flag changes first, then ISLOCKED for the entry's ID; the access time is
     * refreshed afterwards through updateAccessTime.
     */
    private void setLocked(ReportCacheKey reportKey, boolean x) throws KeyNotFoundException, ReportException {
        if (!exists(reportKey)) {
            throw new KeyNotFoundException(reportKey);
        }
        CacheEntry entry = getEntry(reportKey);
        entry.locked = x;
        int val = x ? LOCKED : UNLOCKED;
        try {
            Connection conn = getSharedConnection();
            Statement st = conn.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            try {
                st.executeUpdate("update CCCACHE set ISLOCKED =" + val + " where ID = " + entry.id);
            } finally {
                st.close();
            }
            updateAccessTime(reportKey);
        } catch (Throwable ex) {
            handleFailure(ex);
        }
    }

    /**
     * Static, so ID allocation is serialized across all instances in the JVM even though
     * nextIdInBlock belongs to each instance.
     */
    private static final Object idLock = new Object();

    /**
     * Next ID to hand out; it starts at 0, so the first allocateId call fetches a block.
     */
    int                         nextIdInBlock;

    /**
     * Allocate the next ID from the CCPROPS table. If necessary it reads a block
     * of 100 ID's from the properties
     *
     * @return the allocated ID
     */
    int allocateId() {
        // IDs come in blocks of 100: when nextIdInBlock is a multiple of 100, LAST_ID is read and
        // rounded up to a multiple of 100, and that value plus 100 is written back. E.g. LAST_ID
        // 250 gives 300, stores 400 and returns 300, then 301 up to 399; a missing LAST_ID reads
        // as -1, which rounds to 0 and stores 100. Failures become a RuntimeException that carries
        // only the message.
        synchronized (idLock) {
            if (nextIdInBlock % 100 == 0) {
                try {
                    final Connection cc = getSharedConnection();
                    nextIdInBlock = getIntProperty(cc, "LAST_ID");
                    nextIdInBlock = ((nextIdInBlock + 99) / 100) * 100;
                    setIntProperty(cc, "LAST_ID", nextIdInBlock + 100);
                } catch (Exception ex) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug((Object)ex);
                    }
                    throw new RuntimeException(ex.getMessage());
                }
            }
            return nextIdInBlock++;
        }
    }

    /**
     * Last fallback for orphan cleanup, using NOT IN subqueries: first CCDATA rows whose ID has no
     * CCCACHE row, then CCCACHE rows with no CCDATA row at all. An SQLException from either step
     * is rethrown.
     */
    private void removeDanglingRows(Connection c) throws SQLException {
        try {
            Statement st = c.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            st.executeUpdate("DELETE FROM CCDATA WHERE ID NOT IN ( SELECT ID FROM CCCACHE)");
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            sharedStatement.close();
        }
        try {
            Statement st;
            st = c.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            st.executeUpdate("DELETE FROM CCCACHE WHERE ID NOT IN (SELECT ID FROM CCDATA)");
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            sharedStatement.close();
        }
    }

    /**
     * Finds orphans with the JDBC {oj ...} outer-join escape, which the driver translates into its
     * own outer-join syntax. CCDATA IDs missing from CCCACHE are deleted from CCDATA first, then
     * CCCACHE IDs missing from CCDATA are deleted from CCCACHE; an SQLException sends
     * initializeSchema on to the next form.
     */
    private void removeOrphanRowsOj(Connection c) throws SQLException {

        String someidsdata = "SELECT CCDATA.ID  FROM {oj CCDATA left  outer join CCCACHE on CCDATA.ID=CCCACHE.ID} WHERE CCCACHE.ID is null";
        String someidscache = "SELECT CCCACHE.ID  FROM {oj CCDATA right outer join CCCACHE on CCDATA.ID=CCCACHE.ID} WHERE CCDATA.ID is null";
        ResultSet rs;
        try {
            Statement st = c.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            rs = st.executeQuery(someidsdata);
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            sharedStatement.close();
        }
        PreparedStatement ps = c.prepareStatement("DELETE FROM CCDATA WHERE ID = ?");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
        }
        while (rs.next()) {
            ps.setInt(1, rs.getInt(1));
            ps.execute();
        }
        rs.close();

        try {
            Statement st = c.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            rs = st.executeQuery(someidscache);
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            sharedStatement.close();
        }
        ps = c.prepareStatement("DELETE FROM CCCACHE WHERE ID = ?");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
        }
        while (rs.next()) {
            ps.setInt(1, rs.getInt(1));
            ps.execute();
        }
    }

    /**
     * Runs the same two passes as plain LEFT and RIGHT OUTER JOIN without the escape; it is tried
     * after the (+) form fails.
     */
    private void removeOrphanRowsLeftJoin(Connection c) throws SQLException {
        String someidsdata = "SELECT CCDATA.ID   FROM CCDATA left  outer join CCCACHE on CCDATA.ID=CCCACHE.ID WHERE CCCACHE.ID is null";
        String someidscache = "SELECT CCCACHE.ID  FROM CCDATA right outer join CCCACHE on CCDATA.ID=CCCACHE.ID WHERE CCDATA.ID  is null";
        ResultSet rs;
        try {
            Statement st = c.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            rs = st.executeQuery(someidsdata);
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            sharedStatement.close();
        }
        PreparedStatement ps = c.prepareStatement("DELETE FROM CCDATA WHERE ID = ?");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
        }
        while (rs.next()) {
            ps.setInt(1, rs.getInt(1));
            ps.execute();
        }
        rs.close();

        try {
            Statement st = c.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            rs = st.executeQuery(someidscache);
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            sharedStatement.close();
        }
        ps = c.prepareStatement("DELETE FROM CCCACHE WHERE ID = ?");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
        }
        while (rs.next()) {
            ps.setInt(1, rs.getInt(1));
            ps.execute();
        }
    }

    /**
     * Runs the same two passes in the (+) outer-join notation; here each delete statement is
     * closed in a finally block.
     */
    private void removeOrphanRowsOracle(Connection c) throws SQLException {
        String someidsdata = "SELECT CCDATA.ID  FROM CCDATA, CCCACHE WHERE CCDATA.ID=CCCACHE.ID(+) AND CCCACHE.ID is null";
        String someidscache = "SELECT CCCACHE.ID FROM CCDATA, CCCACHE WHERE CCDATA.ID(+)=CCCACHE.ID AND CCDATA.ID is null";
        ResultSet rs = null;
        try {
            Statement st = c.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            rs = st.executeQuery(someidsdata);
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            sharedStatement.close();
        }
        PreparedStatement ps = c.prepareStatement("DELETE FROM CCDATA WHERE ID = ?");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
        }
        try {
            while (rs.next()) {
                ps.setInt(1, rs.getInt(1));
                ps.execute();
            }
            rs.close();
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            ps.close();
        }

        try {
            Statement st = c.createStatement();
            try {
                st.setQueryTimeout(5 * 1000);
            } catch (SQLException e) {
            }
            rs = st.executeQuery(someidscache);
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            sharedStatement.close();
        }
        ps = c.prepareStatement("DELETE FROM CCCACHE WHERE ID = ?");
        try {
            ps.setQueryTimeout(5 * 1000);
        } catch (SQLException e) {
        }
        try {
            while (rs.next()) {
                ps.setInt(1, rs.getInt(1));
                ps.execute();
            }
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            ps.close();
        }
    }

    /**
     * Closes the shared connection when the cache object is garbage collected, ignoring close
     * errors.
     */
    @Override
    protected void finalize() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // nothing
            }
        }
    }

    @Override
    public void setSchedule(ReportCacheKey key, boolean schedule) throws ReportException {

        // Unknown keys give ReportException code 2010. true maps to schedule 2 and false to 0 in
        // memory first; the database is updated only when store is a CacheWriter, and an SQL
        // failure there goes through handleFailure.
        if (!exists(key)) {
            throw new ReportException("[DBCache] The report can not be found in the Cache. report " + key.getReport(),
                    2010);
        }
        CacheEntry entry = getEntry(key);
        entry.schedule = schedule ? 2 : 0;
        if (store instanceof CacheWriter) {
            CacheWriter cw = (CacheWriter)store;
            try {
                cw.updateSchedule(entry);
            } catch (SQLException sqle) {
                handleFailure(sqle);
            }
        }
    }

    /**
     * Deletes the entry from the cache and the database. Errors are only
     * logged in debug mode.
     */
    @Override
    void removeEntry(CacheEntry entry) {
        // Always takes the non-forced path, so it can block while the entry is locked and while
        // operations are pending.
        try {
            deleteEntry(entry, false);
        } catch (ReportException re) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object)re);
            }
        }
    }

    /**
     * returns true if the Report Engine can reach the database
     *
     * @return true if the Report Engine can reach the database, the false
     */
    @Override
    boolean isAvailable() {
        // available changes only from true to false, and only here, so after one failed
        // initialization this returns false for the rest of the instance's life even if a later
        // call succeeds. Each call retries initializeSchema until it has succeeded once.
        try {
            initializeSchema();
        } catch (Exception ex) {
            available = false;
            BaseUtils.error(ex);
        }
        return available;
    }

    /**
     * reset the cache timeout of the given report
     * @param key the Key of the report
     */
    @Override
    public void resetCacheTimeout(ReportCacheKey key) {
        // Follows the same rule as updateAccessTime, so ZEIT is written only when the entry's
        // isExpired test passes for a twentieth of the timeout, and errors are swallowed.
        updateAccessTime(key);
    }

}
