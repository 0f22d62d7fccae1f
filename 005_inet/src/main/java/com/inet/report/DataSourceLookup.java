/*
 * Resolves a datasource's configured name to a JDBC connection through JNDI and attaches that
 * connection to the datasource. getConnection tries three name forms in turn against one shared
 * InitialContext. prepareConnection prefers a connection already set on the datasource and calls
 * getConnection only otherwise. On success it records the lowercased product name and version in
 * the report context, then installs a Database created for the datasource.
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

/**
 * Ermittelt Datenbankverbindungen über JNDI.
 *
 */
public class DataSourceLookup implements Serializable {


    /**
     * Created by the first getConnection call and reused by every later lookup, including both
     * fallback lookups.
     */
    static transient InitialContext initialContext=null;

    /**
     * For configuration name "sales" this tries "java:comp/env/jdbc/sales", then "jdbc/sales"
     * inside the "java:comp/env" context, then "java:jdbc/sales". Failures are logged, not thrown,
     * and null is returned when all three fail.
     */
    public static Connection getConnection( Datasource ds ) throws Exception {
      Connection con=null;
      String dsName = null;
      Object lookup=null;
      DataSource dataSource=null;
      String dataSourceConfigurationName = ds.getDataSourceConfigurationName();

      try {
        dsName = "java:comp/env/jdbc/"+dataSourceConfigurationName;
        //der InitialContext wird nur einmal erzeugt
        if (initialContext==null) {
          initialContext = new InitialContext();
        }
        dataSource  = (DataSource) initialContext.lookup(dsName);
          if (BaseUtils.isInfo()) BaseUtils.info("lookup of ds okay : "+dataSource);
          con = dataSource.getConnection();
      } catch( NameNotFoundException nn) {
          if (BaseUtils.isWarning()) BaseUtils.warning("datasource not found: >"+dsName+"<");
      } catch( NamingException ne) {
          if (BaseUtils.isWarning()) BaseUtils.warning("JNDI problems: "+ne.getMessage());
      } catch( Exception e) {
        BaseUtils.printStackTrace(e);
      }

      // The fallbacks test dataSource, not con. A DataSource that was found but whose
      // getConnection failed is therefore not retried under another name, and null is returned.
      if (dataSource==null) {
        //try again
        try {
          // Same name as the first attempt, but resolved in two steps: first the environment
          // context, then the relative name inside it.
          Object objCompEnv=initialContext.lookup("java:comp/env");
          Context contextCompEnv=(Context)objCompEnv;
          dataSource  = (DataSource) contextCompEnv.lookup("jdbc/"+dataSourceConfigurationName);
          BaseUtils.info("lookup of ds okay : "+dataSource);
          con = dataSource.getConnection();
        }catch( Exception ne) {
            BaseUtils.info("Could not find jdbc driver in environment:"+"java:comp/env->jdbc/"+dataSourceConfigurationName+" "+ne.getMessage());
        }
      }

      //letzter Versuch mit dem Präfix "java:jdbc/"
      if (dataSource==null) {
        try {
          dataSource  = (DataSource) initialContext.lookup("java:jdbc/"+dataSourceConfigurationName);
          BaseUtils.info("lookup of ds okay : "+dataSource);
          con = dataSource.getConnection();
        }catch( Exception ne) {
            BaseUtils.info("Could not find jdbc driver in environment:"+"java:jdbc/"+dataSourceConfigurationName+" "+ne.getMessage());
        }
      }


      return con;
    }



    static void prepareConnection( Datasource ds, ReportContext2 p_c) throws ReportException {
      Connection con=null;
      if (ds.hasValidConnection()) {
        con=ds.getConnection();
        BaseUtils.info("Using setConnection in Servlet: "+con);
      }

      if (con==null) {
        try {
          String dataSourceConfigurationName = ds.getDataSourceConfigurationName();
          // With an empty configuration name no lookup is made, and ds keeps its current data
          // factory.
          if (dataSourceConfigurationName.length()==0) {
            return;
          }
          con = getConnection( ds);
        } catch( Exception  e) {
          BaseUtils.info("Warning: "+e.getMessage());
          con = null;
        }
      }

      Database db = null;
      // This return also skips the default Database fallback below, so ds keeps its current data
      // factory when no connection was obtained.
      if (con==null) {
        BaseUtils.info("Warning: "+"No application server connection obtained, continue anyway with normal i-net Clear Reports database pool: ");
        return;
      } else {
        try {
          DatabaseMetaData dmd = con.getMetaData();

          try {
            // The version is stored lowercased, and a null version becomes the empty string. A
            // SQLException stores its text instead of aborting; the product name below follows the
            // same rules.
            p_c.databaseVersion = dmd.getDatabaseProductVersion();
            if (p_c.databaseVersion!=null)   {
              p_c.databaseVersion=p_c.databaseVersion.toLowerCase();
            } else {
              p_c.databaseVersion = "";
            }
          } catch( SQLException  e)  {
            p_c.databaseVersion = e.toString();
          }
          try {
            p_c.databaseName = dmd.getDatabaseProductName();
            if (p_c.databaseName!=null)  {
              p_c.databaseName=p_c.databaseName.toLowerCase();
            } else {
              p_c.databaseName = "";
            }
          } catch( SQLException  e) {
            p_c.databaseName = e.toString();
          }
          BaseUtils.info("Database Info: "+p_c.databaseName+", Version: "+p_c.databaseVersion);
          // The connection is stored on ds before the factory is created from ds. The result is
          // then cast to Database and initialised with ds.
          ds.setConnection(con);
          ds.setDataFactory(DatabaseFactory.getInstance().createDatabase(ds));
          db = (Database)ds.getDataFactory();
          db.initDatasource( ds);
        } catch( SQLException  e1) {
          BaseUtils.info("Warning: "+"No application server connection obtained, continue anyway with normal i-net Clear Reports database pool: "+e1.getMessage());
        }
      }
      // db is still null here only when a SQLException stopped the block above before db was
      // assigned. In that case a plain Database replaces the factory on ds.
      if (db == null) {
        BaseUtils.info("Warning: Using default database class for datasource name "+ds.getDataSourceConfigurationName());

        ds.setDataFactory(new Database());
      }
      // Only affects logging: the connection message is written when the usage count is zero or
      // below.
      if (p_c.getRuntimeInfo().getUsageCount() > 0) {
        return;
      }
      BaseUtils.info("creating connection:"+con+" for engine: "+p_c.engine);
    }
}
