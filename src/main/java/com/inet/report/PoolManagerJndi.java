/*
 * Obtains JDBC connections for report datasources through JNDI and attaches them to the
 * datasources of a renderer. executeInitDB walks all datasources, and initDatasourceConnection
 * either reuses a connection already set or asks getConnection for one. getConnection tries three
 * JNDI names in turn and shares one static InitialContext across all calls. If no connection is
 * found, the datasource is handed to the renderer's own DatabaseTables pool. Otherwise the
 * database product name and version are recorded and a database class is chosen. Data is fetched
 * last, unless getRDCGetConnection() is positive.
 */
package com.inet.report;

import com.inet.report.database.base.DatabaseFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class PoolManagerJndi implements Serializable {

    private static final long serialVersionUID = -7806212006231474853L;

    /**
     * Initial context, created on first use and reused for all lookups
     */
    static transient InitialContext ic = null;

    /**
     * Get Connection from initial context.
     * @param aDataSource the datasource whose configuration name is looked up
     * @return Connection
     */
    public static Connection getConnection(final Datasource aDataSource) throws Exception {
        DataSource ds = null;
        Connection c = null;
        String location = null;
        String name = null;
        final String dsName = aDataSource.getDataSourceConfigurationName();
        try {
            // First lookup form, e.g. name "Sales" gives "java:comp/env/jdbc/Sales".
            location = "java:comp/env/jdbc/" + dsName;
            if (ic == null) {
                ic = new InitialContext();
            }
            ds = (DataSource)ic.lookup(location);
            if (BaseUtils.isInfo()) {
                BaseUtils.info("lookup of ds okay : " + ds);
            }
            // If the lookup succeeds but getConnection() throws, ds stays non-null and both
            // fallbacks below are skipped, so null is returned.
            c = ds.getConnection();
        } catch (NameNotFoundException ee) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("datasource not found: >" + location + "<");
            }
        } catch (NamingException ex) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("JNDI problems: " + ex.getMessage());
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        // The fallbacks run only while no DataSource was found; they test ds, not c.
        if (ds == null) {
            try {
                name = "jdbc/" + dsName;
                // Look up the datasource through the default environment context.
                ds = (DataSource)((Context)ic.lookup("java:comp/env")).lookup(name);
                BaseUtils.info("lookup of ds okay : " + ds);
                c = ds.getConnection();
            } catch (Exception e) {
                BaseUtils.info("Could not find jdbc driver in environment:java:comp/env->jdbc/" + dsName + " " + e.getMessage());
            }
        }
        if (ds == null) {
            try {
                // Last form, e.g. "java:jdbc/Sales"; a failure is only logged and c stays null.
                name = "java:jdbc/" + dsName;
                ds = (DataSource)ic.lookup(name);
                BaseUtils.info("lookup of ds okay : " + ds);
                c = ds.getConnection();
            } catch (Exception e) {
                BaseUtils.info("Could not find jdbc driver in environment:" + name + " " + e.getMessage());
            }
        }
        return c;
    }

    /**
     * called by executeInitDB to init and create database connection
     * @throws ReportException
     */
    static void initDatasourceConnection(Datasource aDatasource, RendererBase aRendererBase) throws ReportException {
        Connection con = null;
        String dsName = "";
        // A connection set directly on the datasource wins over any JNDI lookup.
        if (aDatasource.hasValidConnection()) {
            // Datasource name or connection already set
            con = aDatasource.getConnection();
            BaseUtils.info("Using setConnection in Servlet: " + con);
        }
        if (con == null) {
            try {
                dsName = aDatasource.getDataSourceConfigurationName();
                // An empty configuration name means there is nothing to look up; the method
                // returns without touching the datasource or the renderer.
                if (dsName.length() == 0) {
                    return;
                }
                con = PoolManagerJndi.getConnection(aDatasource);
            } catch (Exception e) {
                BaseUtils.info("Warning: " + e.getMessage());
                con = null;
            }
        }
        Database db = null;
        // Without a JNDI or preset connection, the datasource is initialized by the renderer's
        // DatabaseTables instead, and the metadata steps below are skipped.
        if (con == null) {
            BaseUtils.info("Warning: No application server connection obtained, continue anyway with normal i-net Clear Reports database pool: ");
            if (con == null) {
                // first connect did not work:
                aRendererBase.getDbTables().initDatasourceConnection(aDatasource);
            }
            return;
        }
        try {
            DatabaseMetaData dbmd = con.getMetaData();
            try {
                String version = dbmd.getDatabaseProductVersion();
                // Stored lowercased, or "" for null; on SQLException the exception text is stored
                // in its place.
                aRendererBase.databaseProductVersion = version == null ? "" : version.toLowerCase();
            } catch (SQLException e) {
                aRendererBase.databaseProductVersion = e.toString();
            }
            try {
                String productName = dbmd.getDatabaseProductName();
                aRendererBase.databaseProductName = productName == null ? "" : productName.toLowerCase();
            } catch (SQLException e) {
                aRendererBase.databaseProductName = e.toString();
            }
            BaseUtils.info("Database Info: " + aRendererBase.databaseProductName + ", Version: "
                        + aRendererBase.databaseProductVersion);
            // The connection is stored first, so the datasource passed to the factory already
            // carries it.
            aDatasource.setConnection(con);
            aDatasource.setDatabase(DatabaseFactory.getInstance().createDatabaseClass(aDatasource));
            db = aDatasource.getDatabase();
            db.scanIdentifierQuoteString(aDatasource);
        } catch (SQLException e) {
            BaseUtils.info("Warning: No application server connection obtained, continue anyway with normal i-net Clear Reports database pool: "
                        + e.getMessage());
        }
        // db stays null when an SQLException occurs before the database class is set, e.g. in
        // getMetaData(); a plain Database is then used.
        if (db == null) {
            BaseUtils.info("Warning: Using default database class for datasource name " + aDatasource.getDataSourceConfigurationName());
            aDatasource.setDatabase(new Database());
        }
        // When getRDCGetConnection() is positive the method returns here; otherwise it only logs
        // the connection.
        if (aRendererBase.getDbTables().getRDCGetConnection() > 0) {
            return;
        }
        BaseUtils.info("creating connection:" + con + " for engine: " + aRendererBase.id);
    }

    /**
     * Initializes the connection of every datasource without a valid connection and fetches the data.
     * @param aReportEngine The renderer whose datasources are initialized.
     * @param anAppServerDatasource The datasource name; it is only logged.
     */
    static void executeInitDB(RendererBase aReportEngine, String anAppServerDatasource) throws ReportException {
        BaseUtils.info("Start execute with datasource");
        BaseUtils.info("datasource: " + anAppServerDatasource);
        DatabaseTables dbTables = aReportEngine.getDbTables();
        // Set connection for all Datasources
        Datasource aDatasource;
        for (int i = 0; i < dbTables.getDatasourceCount(); i++) {
            aDatasource = dbTables.getDatasource(i);
            // Datasources that already hold a valid connection are left as they are.
            if (!aDatasource.hasValidConnection()) {
                initDatasourceConnection(aDatasource, aReportEngine);
            }
        }
        // Data is fetched only when getRDCGetConnection() is not positive.
        if (dbTables.getRDCGetConnection() > 0) {
            return;
        }
        dbTables.fetchData();
    }
}
