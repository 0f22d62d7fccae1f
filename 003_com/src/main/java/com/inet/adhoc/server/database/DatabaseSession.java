package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseOracle;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.y;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds already connected {@link Datasource}'s by using a cache.
 */
public class DatabaseSession {

    /**
     * The constructor argument is 30 minutes in milliseconds, 1,800,000. Sessions are stored under
     * the data source configuration name.
     */
    private static final y datasourceCache = new y(TimeUnit.MINUTES.toMillis(30));

    /**
     * the datasource
     */
    private final Datasource datasource;

    private Map<String, DatabaseObjectSource> entries = new HashMap<String, DatabaseObjectSource>();

    static {
        // Runs once when the class loads. From then on, any property change or removal of a
        // configuration drops the cached session for that name, and the next getInstance builds a
        // new one.
        DataSourceConfigurationManager.addDataSourceConfigurationListener(new ConfigChangeListener());
    }

    private static class ConfigChangeListener implements DataSourceConfigurationChangeListener {

        @Override
        public void propertyChanged( DataSourceConfiguration configuration, String name, String oldValue,
                String newValue ) {
            // Locks the same object as the creation block in getInstance, so an eviction cannot
            // interleave with its check-and-put.
            synchronized( datasourceCache ) {
                datasourceCache.remove( configuration.getConfigurationName() );
            }
        }

        @Override
        public void removedDataSourceConfiguration( DataSourceConfiguration configuration ) {
            synchronized( datasourceCache ) {
                datasourceCache.remove( configuration.getConfigurationName() );
            }
        }

        @Override
        public void addedDataSourceConfiguration( DataSourceConfiguration configuration ) {
            // do nothing
        }
    }

    /**
     * create a new session for a specified database.
     * 
     * @param datasource the datasource of the database.
     */
    private DatabaseSession(Datasource datasource) {
        if (datasource == null) {
            throw new IllegalArgumentException("Parameter 'datasource' is null.");
        }
        this.datasource = datasource;
    }

    /**
     * create a instance of a databasesession for a specified datasource
     * 
     * @param datasourceName the name of the datasource for which the session should get created
     * @param password for the datasource, can be null if password is not required
     * @return a {@link DatabaseSession} to the resource
     * @throws RequiresPasswordException that a missing password is causing the exception
     */
    public static DatabaseSession getInstance( String datasourceName, String password )
            throws RequiresPasswordException {
        if (!DataSourceConfigurationManager.exists( datasourceName )) {
            throw new IllegalStateException( com.inet.report.i18n.a.getMsg( ErrorCode.dscNotDefined.name(), datasourceName ) );
        }

        // Double-checked lookup. The unlocked get serves the common hit. The second get under the
        // lock keeps two threads from both creating and putting a session for the same name. The
        // password is only used when a session is created; a cached session is returned whatever
        // password is passed.
        DatabaseSession session = ((DatabaseSession)datasourceCache.get( datasourceName ));
        if (session == null) {
            synchronized( datasourceCache ) {
                session = ((DatabaseSession)datasourceCache.get( datasourceName ));
                if (session == null) {
                    session = createDatabase( datasourceName, password );
                    datasourceCache.put( datasourceName, session );
                }
            }
        }

        return session;
    }

    /**
     * Remove a dataSourceConfiguration from the cache
     * 
     * @param configurationName the name of the configuration
     */
    public static void removeDatasource( String configurationName ) {
        datasourceCache.remove( configurationName );
    }

    /**
     * create a new connected session to the specified resource.
     * 
     * @param datasourceName the name of the datasource used to connect the session
     * @param password the password to set if the configuration has none
     * @return the session.
     */
    private static DatabaseSession createDatabase( String datasourceName, String password ) {
        Datasource datasource;
        Engine engine = RDC.createEmptyEngine();
        try {
            datasource = engine.getDatabaseTables().createDatasource( datasourceName );
        } catch( ReportException e ) {
            throw new IllegalStateException( e.getMessage(), e );
        }

        DataSourceConfiguration dataSourceConfiguration = datasource.getDataSourceConfiguration();
        boolean needPassword = dataSourceConfiguration.isNeedPassword();
        // The given password applies only when the configuration requires one and stores an empty
        // string. A stored password always takes precedence.
        if (needPassword && "".equals( dataSourceConfiguration.getPassword() )) {
            // the configuration has no stored password, use the given one
            datasource.setPassword( password );
        }
        return new DatabaseSession( datasource );
    }

    /**
     * Returns all default view and primary tables.
     * 
     * @return all database entries to select from.
     * @throws ReportException if the entries can not retrieved.
     */
    public DatabaseObjectSource[] getEntries() throws ReportException {
        load();
        // Copying into a TreeMap orders the result by the concatenated catalog, schema and name
        // key instead of hash order.
        Set<Map.Entry<String, DatabaseObjectSource>> es = new TreeMap<String, DatabaseObjectSource>( entries ).entrySet();
        DatabaseObjectSource[] r = new DatabaseObjectSource[entries.size()];
        int i = 0;
        Iterator<Map.Entry<String, DatabaseObjectSource>> iterator = es.iterator();
        while( iterator.hasNext() ) {
            Object o = iterator.next();
            r[i++] = ((Map.Entry<?, DatabaseObjectSource>)o).getValue();
        }
        return r;
    }

    /**
     * load all entries from db and add them to the entries map
     * 
     * @throws ReportException
     */
    private synchronized void load() throws ReportException {
        // A non-empty map means loading already happened. If the database yields no usable
        // entries, the map stays empty and every call queries again. The method is synchronized,
        // so concurrent callers load only once.
        if (!entries.isEmpty()) {
            return;
        }

        String catalog = datasource.getCatalog();
        if ("".equals( catalog )) {
            catalog = null;
        }
        Connection con = null;
        try {
            // The connection is closed in the finally block even when loading throws. Close
            // failures are ignored so they cannot replace a loading error.
            con = datasource.getConnection();
            // Tables are loaded before procedures, so a procedure whose key matches a table or
            // view is skipped and the table entry is kept.
            loadTables( catalog );
            loadProcedures( catalog );
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch( Exception e ) {
                // ignore
            }
        }
    }

    /**
     * load all tables from the specified catalog
     * 
     * @param catalog the name of the catalog, can be null dependent from dbms
     * @throws ReportException
     */
    private void loadTables( String catalog ) throws ReportException {
        ResultSet tables = null;
        try {
            Database database = datasource.getDatabase();
            tables = database.getTables( datasource, catalog );

            // The first next() both tests for an empty result and positions on the first row,
            // which is why a do-while follows. An empty catalog-filtered result is retried without
            // a catalog; if that is empty too, no tables are added but procedures are still
            // loaded.
            if (!tables.next()) {
                // nothing found, retry without a catalog
                tables.close();
                tables = database.getTables( datasource, null );
                if (!tables.next()) {
                    return;
                }
            }

            do {
                // Blank catalog and schema values become null, so the key and the entry never
                // carry whitespace-only parts.
                String entryCatalog = trimToNull( tables.getString( 1 ) );
                String schema = trimToNull( tables.getString( 2 ) );
                String value = tables.getString( 3 );
                String type = tables.getString( 4 );
                String key = DatabaseEntryPath.concatName( entryCatalog, schema, value );
                int entryType;
                // Only views, tables and system tables are kept. The continue in this do-while
                // still evaluates tables.next(), so skipping a type does not end the loop.
                if ("VIEW".equals( type )) {
                    entryType = 10;
                } else if ("TABLE".equals( type )) {
                    entryType = 0;
                } else if ("SYSTEM TABLE".equals( type )) {
                    entryType = 1;
                } else {
                    continue;
                }
                DatabaseObjectSource objectSource = new DatabaseObjectSource( datasource,
                                                                              entryCatalog,
                                                                              schema,
                                                                              value,
                                                                              entryType,
                                                                              2,
                                                                              false );
                // Only add entries which have a result set
                if (objectSource.hasResultSet()) {
                    // A later row with the same key replaces the earlier entry.
                    entries.put( key, objectSource );
                }
            } while (tables.next());

        } catch( Exception e ) {
            // Any failure is wrapped with the catalog that was requested. load then stops before
            // procedures are read.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.errorReadingTableStructure,
                                                                         catalog );
        } finally {
            // If getTables threw, tables is still null; the exception from closing it is swallowed
            // by closeResultSet.
            closeResultSet( tables );
        }
    }

    /**
     * load all procedures from the specified catalog
     * 
     * @param catalog the name of the catalog, can be null dependent from dbms
     * @throws ReportException
     */
    private void loadProcedures( String catalog ) throws ReportException {
        ResultSet procedures = null;
        try {
            Database database = datasource.getDatabase();
            boolean isOracle = database instanceof DatabaseOracle;
            procedures = database.getProcedures(datasource, catalog);

            while (procedures.next()) {
                String entryCatalog = trimToNull(procedures.getString(1));
                String schema = trimToNull(procedures.getString(2));
                String value = procedures.getString(3);
                String key = DatabaseEntryPath.concatName(entryCatalog, schema, value);
                int returnValue = procedures.getInt(8);

                // skip procedures which are already in the list
                if (entries.get(key) == null) {
                    DatabaseObjectSource e = new DatabaseObjectSource(datasource, entryCatalog, schema, value, 20, returnValue, isOracle);
                    if (!e.hasResultSet()) {
                        continue;
                    }
                    entries.put(key, e);
                }
            }

        } catch( SQLException e ) {
            // not all databases support getProcedures
            BaseUtils.info( "Procedures not supported by this datasource: " + e );
        } finally {
            closeResultSet( procedures );
        }
    }

    /**
     * trim the passed string but if the string is zero-length, it returns <code>null</code>.
     * 
     * @param text the string to wash.
     * @return the trimmed string or <code>null</code>.
     */
    private static String trimToNull( String text ) {
        // Examples: null stays null, "  " becomes null, " a " becomes "a".
        String result = text;
        if (result != null) {
            result = result.trim();
            if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * close a result set.
     * 
     * @param rs the result set to close.
     */
    private void closeResultSet( ResultSet rs ) {
        try {
            rs.close();
        } catch( Exception e ) {
            // ignore
        }
    }

    /**
     * test if the connected database is a oracle.
     * 
     * @return <code>true</code> if it's a oracle.
     */
    public boolean isOracle() {
        return datasource.getDatabase() instanceof DatabaseOracle;
    }

    /**
     * disconnect the session.
     * 
     * @throws ReportException
     */
    public void disconnect() throws ReportException {
        // The count is read once and index 0 is removed each time, because removal shifts the
        // remaining sources down. Reading index i instead would skip every other source.
        int count = datasource.getTableSourceCount();
        for( int i = 0; i < count; i++ ) {
            TableSource tableSource = datasource.getTableSource( 0 );
            datasource.removeTableSource( tableSource );
        }
        try {
            if (datasource.hasValidConnection()) {
                datasource.getConnection().close();
            }
        } catch( Exception e ) {
            // ignore it.
        }
    }

    /**
     * gets the internal {@link Datasource} object.
     * 
     * @return the datasource.
     */
    public Datasource getDatasource() {
        return datasource;
    }

    /**
     * search the session for a {@link DatabaseObjectSource} with the given full qualified name.
     * 
     * @param name the qualified name of the db object.
     * @return the found object or <code>null</code>.
     * @throws ReportException if the objects can not retrieved.
     */
    public DatabaseObjectSource findEntry( String name ) throws ReportException {
        // Goes through getEntries, so the first lookup triggers loading. The match is an exact,
        // case-sensitive comparison of the full name.
        DatabaseObjectSource[] entries = getEntries();
        for( DatabaseObjectSource entry : entries ) {
            if (entry != null && entry.getPath().getFullName().equals( name )) {
                return entry;
            }
        }
        return null;
    }

    /**
     * check if the datasource is open in the database session
     * 
     * @param name of the datasource
     * @return true if the datasource is open false otherwise
     */
    public static boolean contains( String name ) {
        // Only checks the cache; it neither creates nor connects a session.
        return datasourceCache.get( name ) != null;
    }

}
