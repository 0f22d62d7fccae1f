package com.inet.report.database.base;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseCSV;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

/**
 * A factory to create the database classes which handles database specific details to access the database.
 *
 */
public class DatabaseFactory {

    private static DatabaseFactory cachedFactory = null;

    /**
     * Get the default factory to create new database instances.
     *
     * @return the factory, never null.
     */
    public static DatabaseFactory getInstance() {
        if( cachedFactory == null ) {
            cachedFactory = createFactory();
        }
        return cachedFactory;
    }

    private static DatabaseFactory createFactory() {
        String className = System.getProperty("extension.databaseFactory");
        if( className == null ) {
            return new DatabaseFactory();
        }
        DatabaseFactory extensionFactory = null;
        try {
            extensionFactory = (DatabaseFactory)LoaderUtils.classForName(className).newInstance();
        } catch (Exception e) {
            if (BaseUtils.isDebug())
            {
                BaseUtils.debug("Could not load databaseFactory : " + className);
                BaseUtils.debug(e);
            }
            extensionFactory = new DatabaseFactory();
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Using databaseFactory: " + extensionFactory.getClass().getName());
        }
        return extensionFactory;
    }

    /**
     * Factory method which creates a Database instance of a Datasource.
     * if a DataSourceConfiguration is set the DatabaseClassName form the Configuration is used<br>
     * else the {@link DatabaseFactory#createDatabaseClass(Connection)} is used.
     *
     * @param datasource the datasource to create a Database instance to work with.
     * @return a Database instance to work with.
     * @throws ReportException in case of an error
     */
    public Database createDatabaseClass(Datasource datasource) throws ReportException {
        // Use the classname if a specific databasename is set at the dataSourceConfiguration
        DataSourceConfiguration dataSourceConfiguration = datasource.getDataSourceConfiguration();
        if (dataSourceConfiguration != null) {
            String databaseClassName = dataSourceConfiguration.getDatabaseClassname();
            if (databaseClassName != null && databaseClassName.trim().length() != 0) {
                try {
                    return (Database)LoaderUtils.classForName(databaseClassName).newInstance();
                } catch (Exception e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Could not load database class: " + databaseClassName);
                        BaseUtils.debug(e);
                    }
                }
            }
        }
        return createDatabaseClass(datasource.getConnection());
    }

    /**
     * determines the correct database class, using the database product name of the connection.
     *
     * @param connection The connection with the the JDBC metadata.
     * @return a Database instance to handle database specific details.
     */
    public Database createDatabaseClass(Connection connection) {
        Database databaseClass = null;
        String dbName = "unknown database";
        try {
            try {
                DatabaseMetaData dbmd = connection.getMetaData();
                dbName = dbmd.getDatabaseProductName();
            } catch (Throwable th) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("DatabaseMetaData did not return info about database product name, caused by: " + th.toString());
                }
            }
            dbName = dbName.toLowerCase();

            // encode the class path with the internal name of the database classes
            // if one class is not resolvable replace it with the default database class
            String className = null;
            if (dbName.contains("oracle") && dbName.contains("xml")) {
                className = "com.inet.report.DatabaseSunopsis";
            } else if (dbName.startsWith("oracle")) {
                className = "com.inet.report.DatabaseOracle";
            } else if (dbName.startsWith("informix")) {
                className = "com.inet.report.DatabaseInformix";
            } else if (dbName.startsWith("mysql") || dbName.startsWith("mariadb")) {
                className = "com.inet.report.DatabaseMysql";
            } else if (dbName.startsWith("access")) {
                className = "com.inet.report.DatabaseAccess";
            } else if (dbName.startsWith("versant")) {
                className = "com.inet.report.DatabaseVersant";
            } else if (dbName.startsWith("microsoft sql server")) {
                className = "com.inet.report.DatabaseSqlServer";
            } else if (dbName.startsWith("adaptive server") || dbName.startsWith("sql server") || dbName.startsWith("sybase")) {
                className = "com.inet.report.DatabaseSybase";
            } else if (dbName.startsWith("sap db")) {
                className = "com.inet.report.DatabaseSAPDB";
            } else if (dbName.startsWith("db2") || dbName.startsWith("qdb2")) {
                className = "com.inet.report.DatabaseDB2";
            } else if (dbName.startsWith("postgresql")) {
                className = "com.inet.report.DatabasePostgreSql";
            } else if (dbName.indexOf("derby") != -1) {
                className = "com.inet.report.DatabaseCloudscape";
            } else if (dbName.startsWith("sunopsis")) {
                className = "com.inet.report.DatabaseSunopsis";
            } else if (dbName.startsWith("interbase")) {
                className = "com.inet.report.DatabaseInterbase";
            } else if (dbName.startsWith("excel")) {
                className = "com.inet.report.DatabaseExcel";
            } else if (dbName.startsWith("smallsql")) {
                className = "com.inet.report.DatabaseSmallSQL";
            } else if (dbName.startsWith("hsql")) {
                className = "com.inet.report.DatabaseHSQL";
            } else if (dbName.startsWith("openedge")) {
                className = "com.inet.report.DatabaseOpenEdge";
            }

            if (className != null) {
                databaseClass = (Database)LoaderUtils.classForName(className).newInstance();
            } else {
                /*
                 * try to handle databases by the usesLocalFilePerTable() metadata
                 */
                boolean usesLocalFile = false;
                try {
                    usesLocalFile = connection.getMetaData().usesLocalFilePerTable();
                } catch (Exception ex) {
                    BaseUtils.printStackTrace(ex);
                }
                if (usesLocalFile) {
                    databaseClass = new DatabaseCSV();
                    BaseUtils.info("UseLocalFilePerTable: " + usesLocalFile);
                }
            }

        } catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
        }

        if (databaseClass == null) {
            databaseClass = new Database();
            BaseUtils.info("No database class defined for database product:" + dbName);
        }

        return databaseClass;
    }



}
